/*
 * Wraps the map view so every touch event is first reported to an optional drag listener, which
 * the picker uses to find where a pan starts and ends.
 */
package com.jalvivia.purecare.address

import android.support.v4.app.FragmentActivity
import android.view.MotionEvent
import android.widget.FrameLayout

class MapWrapperLayout(mContext: FragmentActivity) : FrameLayout(mContext) {
    private var mOnDragListener: OnDragListener? = null

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (mOnDragListener != null) {
            mOnDragListener!!.onDrag(ev)
        }
        // The listener only observes, and the event still goes through normal dispatch, so the map
        // handles the gesture itself.
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Set the callback
     * @param mOnDragListener
     */
    fun setOnDragListener(mOnDragListener: OnDragListener) {
        this.mOnDragListener = mOnDragListener
    }

    /**
     * Callback for touch events on the map
     */
    interface OnDragListener {
        fun onDrag(motionEvent: MotionEvent)
    }
}
