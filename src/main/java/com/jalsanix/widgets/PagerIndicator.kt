/*
 * Row of dot views that tracks a ViewPager's pages and marks the current one. Dot size, spacing
 * and the two colours come from XML attributes and are applied to two oval drawables during
 * construction. attachViewPager registers this view as the pager's page-change listener and then
 * builds the dots. Each later page selection repeats the same pass, which reuses existing child
 * views, adds any that are missing and gives the selected dot the active drawable.
 */
package com.jalsanix.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.OvalShape
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.LinearLayout

class PagerIndicator(val mContext: Context, val attrs: AttributeSet) : LinearLayout(mContext, attrs, 0), ViewPager.OnPageChangeListener {

    lateinit var viewPager: ViewPager

    /**
     * Property initializers run in declaration order, so the array exists by the time the init
     * block reads it. It is recycled there and must not be read afterwards.
     */
    private val typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.PagerIndicatorAttributes, 0, 0)

    private var size = dpToPx(6)

    private var innerPadding = dpToPx(6)

    private var activeColor = Color.BLACK
    private var inactiveColor = Color.BLUE

    private val stateListDrawable = StateListDrawable()
    private val noSelectionDrawable = ShapeDrawable(OvalShape())
    private val selectedDrawable = ShapeDrawable(OvalShape())

    init {
        // getDimension returns pixels as a float, which is truncated here, and the dp defaults
        // above apply when an attribute is absent.
        size = typedArray.getDimension(R.styleable.PagerIndicatorAttributes_indicatorSize, size.toFloat()).toInt()
        innerPadding = typedArray.getDimension(R.styleable.PagerIndicatorAttributes_innerPadding, innerPadding.toFloat()).toInt()
        activeColor = typedArray.getColor(R.styleable.PagerIndicatorAttributes_activeColor, activeColor)
        inactiveColor = typedArray.getColor(R.styleable.PagerIndicatorAttributes_inactiveColor, inactiveColor)
        typedArray.recycle()
        noSelectionDrawable.paint.color = inactiveColor
        selectedDrawable.paint.color = activeColor
        stateListDrawable.addState(intArrayOf(android.R.attr.state_enabled), selectedDrawable)
        stateListDrawable.addState(intArrayOf(android.R.attr.state_enabled), noSelectionDrawable)
    }

    fun attachViewPager(viewPager: ViewPager) {
        this.viewPager = viewPager
        this.viewPager.addOnPageChangeListener(this)
        initIndicators(viewPager.currentItem)
    }

    private fun initIndicators(selectedPosition: Int) {
        Log.e("http_", "position " + selectedPosition + " child count " + childCount)
        // Throws if the pager has no adapter, and only the first count children are updated. With
        // 3 pages, one existing child and page 2 selected, child 0 is reused and gets the inactive
        // dot, then two views are added, the last one active.
        val count = viewPager.adapter!!.count
        for (i in 0 until count) {
            // Reuse indicator views already added, create only the missing ones
            val view: View = if (childCount > i) {
                Log.e("http_", "existing position $i")
                getChildAt(i)
            } else {
                Log.e("http_", "new position $i")
                val v = createIndicatorView()
                addView(v)
                v
            }
            if (i == selectedPosition)
                // Every dot shares the same two drawable instances as its background.
                view.background = selectedDrawable
            else
                view.background = noSelectionDrawable
            invalidate()
        }
    }

    private fun createIndicatorView(): View {
        val v = View(context)
        val params = LayoutParams(size, size)
        // Half of innerPadding goes on each side, so neighbouring dots are a full innerPadding
        // apart. With 12px, each side gets 6px and the gap is 12px.
        params.leftMargin = innerPadding / 2
        params.rightMargin = innerPadding / 2
        params.topMargin = innerPadding / 2
        params.bottomMargin = innerPadding / 2
        v.layoutParams = params
        v.elevation = dpToPx(1).toFloat()
        return v
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        initIndicators(position)
    }

}
