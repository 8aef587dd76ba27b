/*
 * Converts dp and sp sizes to pixels with the system display metrics. dpToPx truncates, e.g. 3 dp
 * at density 1.5 gives 4.
 */
package com.jalsanix.widgets

import android.content.res.Resources
import android.util.TypedValue

fun dpToPx(dp: Int): Int {
    return (dp * Resources.getSystem().displayMetrics.density).toInt()
}

fun spToPx(sp: Int): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), Resources.getSystem().displayMetrics)
}
