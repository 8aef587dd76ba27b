/*
 * Compound row view that inflates the menu_item layout into itself and shows a title, an optional
 * icon and a trailing indicator that starts hidden. The constructor reads the text and icon from
 * XML attributes before inflating, so the views start out with those values. setText and
 * enableMore change them afterwards.
 */
package com.jalsanix.widgets

import android.content.Context
import android.content.res.Resources
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

class MenuItem(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    /**
     * The styled array is indexed by each attribute's position in this array, which is why values
     * are read through set.indexOf(...).
     */
    private val set = intArrayOf(android.R.attr.textSize, android.R.attr.text, R.attr.fontFamily, R.attr.srcCompat)
    private val iconSrcId: Int
    private var text: String?

    private lateinit var moreIV: AppCompatImageView
    private lateinit var iconIV: AppCompatImageView
    private lateinit var titleTV: TextView

    init {
        val array = context.obtainStyledAttributes(attrs, set)
        // -1 means no icon was given, and inflateViews then sets the icon view to GONE.
        iconSrcId = array.getResourceId(set.indexOf(R.attr.srcCompat), -1)
        text = array.getString(set.indexOf(android.R.attr.text))
        array.recycle()
        inflateViews()
    }

    fun enableMore() {
        moreIV.visibility = VISIBLE
    }

    private fun inflateViews() {
        val inflater = LayoutInflater.from(context)
        val containerView = inflater.inflate(R.layout.menu_item, this, false)
        titleTV = containerView.findViewById(R.id.titleTV)
        iconIV = containerView.findViewById(R.id.iconIV)
        moreIV = containerView.findViewById(R.id.moreIV)
        titleTV.text = text
        if (iconSrcId != -1) {
            iconIV.setImageResource(iconSrcId)
        } else
            iconIV.visibility = View.GONE

        // INVISIBLE, unlike GONE, keeps the space reserved, so calling enableMore later does not
        // shift the layout.
        moreIV.visibility = View.INVISIBLE
        addView(containerView)
    }

    fun setText(text: String) {
        this.text = text
        titleTV.text = text
    }

    private fun dpToPx(dp: Int): Int {
        val r = Resources.getSystem()
        return (dp * r.displayMetrics.density).toInt()
    }
}
