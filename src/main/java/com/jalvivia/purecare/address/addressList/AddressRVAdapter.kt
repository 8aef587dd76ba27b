/*
 * Backs the address RecyclerView with an in-memory list that the activity fills and prunes, and
 * binds each row's tag and multi-line address. Each view holder reports taps back to
 * AddressListActivity for selection. Outside picker mode it also offers a popup menu that asks the
 * activity to delete that row's address. The row at index 0 is what the activity treats as the
 * default address.
 */
package com.jalvivia.purecare.address.addressList

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalvivia.purecare.BaseVH
import com.jalvivia.purecare.R
import com.jalvivia.purecare.hide
import com.jalvivia.purecare.show

class AddressRVAdapter(val context: Context, val openAsPicker: Boolean): RecyclerView.Adapter<BaseVH>() {

    internal val dataList = ArrayList<AddressItem>()

    /**
     * Appends without notifying the view; callers call notifyDataSetChanged themselves after
     * adding.
     */
    fun addItem(item: AddressItem) {
        dataList.add(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, p1: Int): BaseVH {
        val view = LayoutInflater.from(context).inflate(R.layout.address_item, parent, false)
        return AddressVH(view)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onBindViewHolder(viewHolder: BaseVH, position: Int) {
        viewHolder.setData(position)
    }

    /**
     * Removes only the first row with a matching id and notifies that position; an unknown id
     * leaves the list unchanged. The break also stops the loop from indexing past the shortened
     * list.
     */
    fun removeAddressItem(id: String) {
        for (i in 0 until dataList.size) {
            val item = dataList.get(i)
            if (item.id == id) {
                dataList.removeAt(i)
                notifyItemRemoved(i)
                break
            }
        }
    }

    /**
     * Index 0 is the default by position alone; an empty list gives null.
     */
    fun getDefaultItem(): AddressItem? {
        if (dataList.size > 0) {
            return dataList.get(0)
        }
        return null
    }

    inner class AddressVH(view: View): BaseVH(view) {
        private val addressTitleTV = view.findViewById<TextView>(R.id.addressTitleTV)
        private val addressTV = view.findViewById<TextView>(R.id.addressTV)
        private val moreButton = view.findViewById<AppCompatImageView>(R.id.moreButton)

        init {
            view.setOnClickListener {
                // adapterPosition is read at click time, so it reflects rows removed since
                // binding; a row being removed has none, and the tap is ignored.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val item = dataList[adapterPosition]
                if (context is AddressListActivity) {
                    context.onSelectAddressItem(item)
                }
            }
            // In picker mode no menu listener is set, since the button is hidden in setData. Any
            // menu item triggers delete, and the row position is read when the item is clicked,
            // not when the popup opened.
            if (!openAsPicker) {
                moreButton.setOnClickListener {
                    val popupMenu = PopupMenu(context, it)
                    popupMenu.menuInflater.inflate(R.menu.menu_address, popupMenu.menu)
                    popupMenu.setOnMenuItemClickListener {
                        if (context is AddressListActivity && adapterPosition != RecyclerView.NO_POSITION) {
                            val item = dataList[adapterPosition]
                            context.deleteAddress(item.id)
                        }
                        true
                    }
                    popupMenu.show()
                }
            }
        }

        /**
         * Button visibility is set on every bind because holders are recycled across rows.
         */
        override fun setData(position: Int) {
            val item = dataList[position]
            addressTitleTV.text = item.title
            addressTV.text = item.getFullAddress()
            if (openAsPicker) {
                moreButton.hide()
            }
            else {
                moreButton.show()
            }
        }
    }
}
