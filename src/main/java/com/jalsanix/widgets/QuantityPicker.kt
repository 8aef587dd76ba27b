/*
 * Counter view with minus and plus buttons around a number that starts at zero. Each click changes
 * the count, updates the text and notifies the listener, while setQuantity sets the count from
 * code without notifying. The minus button is disabled whenever the count is zero, and clicks
 * never take the count below zero.
 */
package com.jalsanix.widgets

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

class QuantityPicker(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    private var count: Int = 0

    private lateinit var decrIV: AppCompatImageView
    private lateinit var incrIV: AppCompatImageView
    private lateinit var countTV: TextView

    interface QuantityChangeListener {
        fun onChange(qty: Int)
    }

    var listener: QuantityChangeListener? = null


    init {
        inflateViews()
    }

    private fun inflateViews() {
        val inflater = LayoutInflater.from(context)
        val containerView = inflater.inflate(R.layout.quantity_picker, this, false)
        decrIV = containerView.findViewById(R.id.decrIV)
        incrIV = containerView.findViewById(R.id.incrIV)
        countTV = containerView.findViewById(R.id.countTV)
        countTV.text = "0"
        decrIV.isEnabled = false
        decrIV.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Guards against a click arriving while the count is already zero or below.
                if (count <= 0) return
                count--
                countTV.text = count.toString()
                if (count == 0)
                    decrIV.isEnabled = false
                listener?.onChange(count)
            }
        })
        incrIV.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                count++
                countTV.text = count.toString()
                // Going from 0 to 1 is the only step where the minus button needs re-enabling.
                if (count == 1)
                    decrIV.isEnabled = true
                listener?.onChange(count)
            }
        })
        addView(containerView)
    }

    fun setQuantity(qty: Int) {
        count = qty
        countTV.text = count.toString()
        // A negative qty is stored and shown as given, with the minus button disabled.
        decrIV.isEnabled = count > 0
    }

}
