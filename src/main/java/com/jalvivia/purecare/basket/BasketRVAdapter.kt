/*
 * Shows a basket as one RecyclerView list whose rows are chosen by the runtime type of each entry.
 * Item entries get an editable quantity row, ServiceItem entries get an icon-and-name row, and any
 * other object gets a summary row of amounts. Callers fill the list through addItem and set the
 * public amount fields. The summary row reads those fields only when it is bound. A quantity
 * change is held as a pending value on the Item until the update button commits it or the cancel
 * button discards it.
 */
package com.jalvivia.purecare.basket

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.BaseVH
import com.jalvivia.purecare.Config
import com.jalvivia.purecare.Item
import com.jalvivia.purecare.R
import com.jalvivia.purecare.SessionHandler
import com.jalvivia.purecare.hide
import com.jalvivia.purecare.purchase.ServiceItem
import com.jalvivia.purecare.show
import com.jalsanix.widgets.QuantityPicker
import com.squareup.picasso.Picasso

class BasketRVAdapter(val context: Context, val language : String = "en") : RecyclerView.Adapter<BaseVH>() {


    /**
     * Reuses the host activity's session handler when the context is a BaseActivity; otherwise a
     * new one is built. It is read only for the VAT percent label.
     */
    private val sessionHandler: SessionHandler =
        if (context is BaseActivity)
            context.sessionHandler
        else
            SessionHandler(context)

    /**
     * These amounts are not computed here. The summary row shows whatever values they hold at bind
     * time, so it must be rebound after they change.
     */
    var deliveryCharge: Float = 0f
    var promoDiscount: Float = 0f
    var subTotalAmount : Float = 0f
    var payableAmount: Float = 0f
    var vat: Float = 0f

    /**
     * Keeps entries of mixed types in display order. addItem appends without notifying the
     * adapter, so additions made after display need a notify call.
     */
    private val dataList = ArrayList<Any>()

    fun addItem(item: Any){
        dataList.add(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVH {
        // Types 0 and 1 come from getItemViewType; every other type inflates the summary layout.
        when (viewType) {
            0 -> {
                val v = LayoutInflater.from(context).inflate(R.layout.layout_basket_item, parent, false)
                return ItemVH(v)
            }
            1 -> {
                val v = LayoutInflater.from(context).inflate(R.layout.layout_basket_service, parent, false)
                return ServiceVH(v)
            }
            else -> {
                val v = LayoutInflater.from(context).inflate(R.layout.layout_basket_summary, parent, false)
                return SummaryVH(v)
            }
        }
    }

    override fun getItemCount(): Int = dataList.size

    override fun onBindViewHolder(viewHolder: BaseVH, position: Int) {
        viewHolder.setData(position)
    }

    // 0 = item, 1 = service, anything else = summary
    override fun getItemViewType(position: Int): Int {
        // For example, the list [Item, ServiceItem, summary object] yields types 0, 1, 2.
        return when(dataList[position]){
            is Item -> 0
            is ServiceItem -> 1
            else -> 2
        }
    }

    inner class ItemVH(view: View) : BaseVH(view) {
        private val itemIV: ImageView = view.findViewById(R.id.itemIV)
        private val itemNameTV: TextView = view.findViewById(R.id.itemNameTV)
        private val itemPriceTV: TextView = view.findViewById(R.id.itemPriceTV)
        val quantityPicker: QuantityPicker = view.findViewById(R.id.quantityPicker)

        private val updateButton: TextView = view.findViewById(R.id.updateButton)
        private val cancelUpdateButton: AppCompatImageView = view.findViewById(R.id.cancelUpdateButton)

        init {
            // The picker writes to tmpQuantity rather than quantity, then refreshes the update and
            // cancel buttons from hasUpdate.
            quantityPicker.listener = (object : QuantityPicker.QuantityChangeListener{
                override fun onChange(qty: Int) {
                    // adapterPosition is read when the event fires, so this listener, set once per
                    // holder, follows whichever entry the holder is bound to.
                    val item = dataList[adapterPosition] as Item
                    item.tmpQuantity = qty
                    updateUI(item)
                }
            })

            updateButton.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    val item = dataList[adapterPosition] as Item

                    // Outside a BasketActivity the click does nothing, and the pending quantity
                    // stays on the item.
                    if(context is BasketActivity){
                        // The item applies its own update before the activity is told, then the
                        // buttons are refreshed.
                        item.updateQuantity()
                        context.onUpdateQty(item)
                        updateUI(item)
                    }
                }
            })

            cancelUpdateButton.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    val item = dataList[adapterPosition] as Item
                    item.clearQuantity()
                    // The picker is reset to the stored quantity so it matches the item after the
                    // pending value is cleared.
                    quantityPicker.setQuantity(item.quantity)
                    updateUI(item)
                }
            })
        }

        override fun setData(position: Int) {
            val item = dataList[position] as Item
            // On rebind, the picker shows the stored quantity, not the pending one, while the
            // buttons still reflect hasUpdate.
            quantityPicker.setQuantity(item.quantity)
            itemNameTV.text = item.getItemName(language)
            itemPriceTV.text = item.getItemPrice()

            Picasso.get()
                .load(item.getImage())
                .error(R.drawable.placeholder)
                .placeholder(R.drawable.placeholder)
                .into(itemIV)

            updateUI(item)
        }

        internal fun updateUI(item: Item){
            if(item.hasUpdate()){
                updateButton.show()
                cancelUpdateButton.show()
            }else{
                updateButton.hide()
                cancelUpdateButton.hide()
            }
        }

    }

    inner class ServiceVH(view: View) : BaseVH(view){
        private val serviceIV: ImageView = view.findViewById(R.id.serviceIV)
        private val serviceNameTV: TextView = view.findViewById(R.id.serviceNameTV)

        override fun setData(position: Int) {
            val item = dataList[position] as ServiceItem
            serviceIV.setImageResource(item.srcNormal)
            serviceNameTV.text = item.name
        }
    }

    inner class SummaryVH(view: View) : BaseVH(view){
        private val subTotalTV: TextView = view.findViewById(R.id.subTotalTV)
        private val deliveryChargeTV: TextView = view.findViewById(R.id.deliveryChargeTV)
        private val totalTV: TextView = view.findViewById(R.id.totalTV)
        private val discountTV: TextView = view.findViewById(R.id.discountTV)

        private val vatTitleTV: TextView = view.findViewById(R.id.vatTitleTV)
        private val vatTV: TextView = view.findViewById(R.id.vatTV)

        override fun setData(position: Int) {
            subTotalTV.text = Config.getCurrencyFormatedString(subTotalAmount)
            deliveryChargeTV.text = Config.getCurrencyFormatedString(deliveryCharge)
            discountTV.text = Config.getCurrencyFormatedString(promoDiscount)
            totalTV.text = Config.getCurrencyFormatedString(payableAmount)

            vatTV.text = Config.getCurrencyFormatedString(vat)
            vatTitleTV.text = "VAT ${sessionHandler.getVATPercent()}%"
        }
    }

    /**
     * Sums getTotalPrice over Item entries only, skipping services and summary objects. An empty
     * list gives 0, and items totalling 10.5 and 4 give 14.5. The result is not stored in
     * subTotalAmount.
     */
    val subTotal: Float
        get() {
            var subTotal = 0f

            for (item in dataList){
                if(item is Item)
                    subTotal += item.getTotalPrice()
            }

            return subTotal
        }
}
