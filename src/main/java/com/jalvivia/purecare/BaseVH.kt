/*
 * Base view holder whose setData hook lets subclasses bind the row at a given position.
 */
package com.jalvivia.purecare

import android.support.v7.widget.RecyclerView
import android.view.View

open class BaseVH(v: View): RecyclerView.ViewHolder(v) {

    open fun setData(position: Int) {

    }

}
