/*
 * Holds service items for a RecyclerView and draws each one as an icon and a name. The selected
 * item shows its selected icon with white text, and the others show their normal icon with black
 * text. A row tap only reports its adapter position to the listener. The highlight moves only when
 * setSelection flips the isSelected flags and redraws the old and new rows. addItem does not
 * notify the adapter, so items added after the list is shown stay hidden until something refreshes
 * it.
 */
package com.jalvivia.purecare.purchase

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalvivia.purecare.BaseVH
import com.jalvivia.purecare.R
import com.jalsanix.widgets.dpToPx

class ServicesRVAdapter(val context: Context, val listener: ServiceInteractionListener) :
    RecyclerView.Adapter<BaseVH>() {

    /**
     * Pixel value of 8 dp, computed once and used as the left margin of row 0 only.
     */
    private val padding = dpToPx(8)
    private val dataList = ArrayList<ServiceItem>()
    /**
     * Index whose item setSelection clears next. It starts at 0, so the first setSelection call
     * clears item 0 whether or not it was flagged.
     */
    private var selectedPosition = 0

    fun addItem(item: ServiceItem) {
        dataList.add(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVH {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.item_service_type, parent, false)
        return ServiceVH(itemView)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onBindViewHolder(viewHolder: BaseVH, position: Int) {
        viewHolder.setData(position)
    }

    /**
     * Clears the stored item, marks the new one selected, redraws both rows, then records the new
     * index. Selecting the stored index again keeps it selected.
     */
    fun setSelection(position: Int) {
        dataList[selectedPosition].isSelected = false
        dataList[position].isSelected = true
        notifyItemChanged(selectedPosition)
        notifyItemChanged(position)
        selectedPosition = position
    }

    inner class ServiceVH(val view: View) : BaseVH(view) {

        private val serviceIV: AppCompatImageView = view.findViewById(R.id.serviceIV)
        private val serviceNameTV: TextView = view.findViewById(R.id.serviceNameTV)

        init {
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    listener.onSelectService(adapterPosition)
                }
            })
        }

        override fun setData(position: Int) {

            val item = dataList[position]
            // The selected row is disabled, so Android ignores taps on it and the listener hears
            // only taps on other rows.
            view.isEnabled = !item.isSelected

            serviceNameTV.text = item.name

            if (item.isSelected) {
                serviceIV.setImageResource(item.srcSelected)
                serviceNameTV.setTextColor(Color.WHITE)
            } else {
                serviceIV.setImageResource(item.srcNormal)
                serviceNameTV.setTextColor(Color.BLACK)
            }

            // extra left margin for the first item
            val params = view.layoutParams as RecyclerView.LayoutParams
            if (position == 0) {
                params.leftMargin = padding
            } else {
                // Rows are recycled, so a view that last showed row 0 has its margin reset here;
                // without this it would keep the extra gap.
                params.leftMargin = 0
            }
        }
    }

}
