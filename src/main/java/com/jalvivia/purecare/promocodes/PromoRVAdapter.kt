/*
 * Lists a mixed feed of promocode offers and special offers in a RecyclerView, with a card layout
 * for each item type. The owner fills dataList through addItem and must then call
 * notifyDataSetChanged, because addItem does not notify. getItemViewType maps OfferItem to 1 and
 * every other item to 0, and onCreateViewHolder inflates the matching card. Each holder's setData
 * reads dataList at the bound position and casts it to its own item type. When openAsViewer is
 * set, the top-margin adjustment and the tap-to-fill behaviour are both skipped.
 */
package com.jalvivia.purecare.promocodes

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.jalvivia.purecare.BaseVH
import com.jalvivia.purecare.LaundryApp
import com.jalvivia.purecare.R
import com.jalsanix.widgets.dpToPx
import com.squareup.picasso.Picasso

class PromoRVAdapter(val context: Context, val openAsViewer: Boolean): RecyclerView.Adapter<BaseVH>(){

    /**
     * Holds OfferItem and SpecialItem objects in display order; any other type would fail the
     * SpecialItem cast in SpecialOfferVH.
     */
    val dataList = ArrayList<Any>()
    /**
     * Top margin for the first card (76 dp), which is larger than the 4 dp gap used between later
     * cards.
     */
    private val itemInitialMargin = dpToPx(76)
    private val normalMargin = dpToPx(4)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVH {
        when(viewType){
            1-> {
                val cardView = LayoutInflater.from(context).inflate(R.layout.layout_promocode_item, parent, false)
                return OfferVH(cardView)
            }
            else-> {
                val cardView = LayoutInflater.from(context).inflate(R.layout.layout_specoffer_item, parent, false)
                return SpecialOfferVH(cardView)
            }
        }
    }

    /**
     * Appends without notifying the RecyclerView, so a batch of adds must be followed by a notify
     * call.
     */
    fun addItem(item: Any){
        dataList.add(item)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onBindViewHolder(holder: BaseVH, position: Int) {
        // Binding is left to each holder, which reads dataList itself.
        holder.setData(position)
    }

    // 1 for promocode offers, 0 for special offers
    override fun getItemViewType(position: Int): Int {
        return if(dataList[position] is OfferItem) 1 else 0
    }

    inner class OfferVH(val view: View): BaseVH(view){
        private val titleTV = view.findViewById<TextView>(R.id.titleTV)
        private val infoTV = view.findViewById<TextView>(R.id.infoTV)
        private val codeTV = view.findViewById<TextView>(R.id.codeTV)

        init {
            view.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    val activity = context
                    // A tap fills the code only in picking mode and only when the host is
                    // PromocodeActivity. adapterPosition is read at tap time, so it matches the
                    // card's current place in the list.
                    if(!openAsViewer && activity is PromocodeActivity){
                        val item = dataList[adapterPosition] as OfferItem
                        activity.onClickPromocode(item.promocode)
                    }
                }
            })
        }

        override fun setData(position: Int) {
            val item = dataList[position] as OfferItem
            if(!openAsViewer){
                val layoutParams = view.layoutParams as RecyclerView.LayoutParams
                // Both branches assign the margin because a recycled view keeps its old value. For
                // example, a view reused from position 0 at position 3 would otherwise keep the 76
                // dp margin.
                if(position == 0){
                    layoutParams.topMargin = itemInitialMargin
                }else{
                    layoutParams.topMargin  = normalMargin
                }
            }

            titleTV.text = item.title
            infoTV.text = item.info
            codeTV.text = "PROMOCODE: ${item.promocode}"
        }
    }

    inner class SpecialOfferVH(val view: View):BaseVH(view) {

        private val titleTV = view.findViewById<TextView>(R.id.infoTV)
        private val infoTV = view.findViewById<TextView>(R.id.contentTV)
        private val imageIV = view.findViewById<ImageView>(R.id.titleTV)

        override fun setData(position: Int) {
            val item = dataList[position] as SpecialItem
            if(!openAsViewer){
                val layoutParams = view.layoutParams as RecyclerView.LayoutParams
                if(position == 0){
                    layoutParams.topMargin = itemInitialMargin
                }else{
                    layoutParams.topMargin  = normalMargin
                }
            }

            // Any language other than "en" shows the Arabic fields.
            if(LaundryApp.selectedLang == "en"){
                titleTV.text = item.titleEng
                infoTV.text = item.contentEng
            }else{
                titleTV.text = item.titleAr
                infoTV.text = item.contentAr
            }

            // The gift placeholder shows while the image loads and stays if loading fails.
            Picasso.get()
                    .load(item.image)
                    .placeholder(R.drawable.ic_gift_placeholder)
                    .error(R.drawable.ic_gift_placeholder)
                    .into(imageIV)

        }

    }
}
