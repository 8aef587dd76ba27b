/*
 * Binds a list of Item objects to price rows, each showing the item's name in the given language,
 * its price, and an image loaded with Picasso.
 */
package com.jalvivia.purecare.home.pricing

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
import com.squareup.picasso.Picasso
import java.util.ArrayList

/**
 * language defaults to "en" and is passed to every getItemName call.
 */
class PricingRVAdapter(val context: Context, val language: String = "en") : RecyclerView.Adapter<BaseVH>() {
    /**
     * addItem only appends to this list without notifying the RecyclerView, so callers must notify
     * the adapter themselves if it is already displayed.
     */
    private val dataList = ArrayList<Item>()
    fun addItem(item: Item){
        dataList.add(item)
    }
    inner class ItemVH(view: View): BaseVH(view){
        private val itemIV: ImageView = view.findViewById(R.id.itemIV)
        private val itemNameTV: TextView = view.findViewById(R.id.itemNameTV)
        private val itemPriceTV: TextView = view.findViewById(R.id.itemPriceTV)

        override fun setData(position: Int) {
            val item = dataList[position]
            itemNameTV.text = item.getItemName(language)
            itemPriceTV.text = item.getItemPrice()
            // The placeholder drawable shows while the image loads and stays if loading fails.
            Picasso.get().load(item.getImage()).error(R.drawable.placeholder).placeholder(R.drawable.placeholder).into(itemIV)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVH {
        // attachToRoot is false because the RecyclerView attaches each row view itself.
        return ItemVH(LayoutInflater.from(context).inflate(R.layout.layout_price_item,parent,false))
    }

    override fun getItemCount(): Int = dataList.size

    override fun onBindViewHolder(viewHolder: BaseVH, position: Int) {
        viewHolder.setData(position)
    }
}
