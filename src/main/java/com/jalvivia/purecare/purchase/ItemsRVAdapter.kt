/*
 * Binds Item objects to rows inflated from layout_purchase_item. Each row shows the name in the
 * adapter's language, the price, a quantity picker and an image loaded with Picasso. setData
 * replaces the backing list and redraws all rows. A quantity change on a row's picker is written
 * into that row's item and then passed to listener.
 */
package com.jalvivia.purecare.purchase

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.jalvivia.purecare.BaseVH
import com.jalvivia.purecare.Item
import com.jalvivia.purecare.R
import com.jalsanix.widgets.QuantityPicker
import com.squareup.picasso.Picasso

class ItemsRVAdapter(
        val context: Context,
        val language: String = "en") : RecyclerView.Adapter<BaseVH>() {

    var listener: ItemInteractionListener? = null
    private var dataList = ArrayList<Item>()

    /**
     * Calls no notify method, so the new row appears only after a later refresh such as setData.
     */
    fun addItem(item: Item) {
        dataList.add(item)
    }

    fun setData(dataList: ArrayList<Item>) {
        // Stores the caller's list itself rather than a copy, so later changes the caller makes to
        // it show on the next bind.
        this.dataList = dataList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVH {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_purchase_item, parent, false)
        return ItemVH(view)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onBindViewHolder(viewHolder: BaseVH, position: Int) {
        // Hands the position to the holder's own setData, which reads the item from dataList.
        viewHolder.setData(position)
    }

    inner class ItemVH(view: View) : BaseVH(view) {
        private val itemIV = view.findViewById<ImageView>(R.id.itemIV)
        private val itemNameTV = view.findViewById<TextView>(R.id.itemNameTV)
        private val itemPriceTV = view.findViewById<TextView>(R.id.itemPriceTV)
        private val quantityPicker = view.findViewById<QuantityPicker>(R.id.quantityPicker)

        init {
            // The picker listener is set once per holder and looks up the item through
            // adapterPosition, so it follows the holder when it is rebound to another row.
            quantityPicker.listener = (object : QuantityPicker.QuantityChangeListener {
                override fun onChange(qty: Int) {
                    val item = dataList[adapterPosition]
                    item.quantity = qty
                    listener?.updateItem(item)
                }
            })
        }

        override fun setData(position: Int) {
            val item = dataList[position]
            itemNameTV.text = item.getItemName(language)
            itemPriceTV.text = item.getItemPrice()
            quantityPicker.setQuantity(item.quantity)

            // The placeholder drawable shows while the image loads and also when loading fails.
            Picasso.get()
                    .load(item.getImage())
                    .error(R.drawable.placeholder)
                    .placeholder(R.drawable.placeholder)
                    .into(itemIV)
        }
    }
}
