/*
 * Backs a RecyclerView list of orders. The adapter keeps its own OrderItem list, and each OrderVH
 * reads the item at its position. Row taps open OrderDetailActivity, and the edit and delete icons
 * report the item and its position to an OrderInteractionListener. addItem and clear change the
 * list without notifying the view, while replaceItem and removeItemAt notify it themselves.
 */
package com.jalvivia.purecare.home.orders

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.jalvivia.purecare.BaseVH
import com.jalvivia.purecare.Config
import com.jalvivia.purecare.R
import com.jalvivia.purecare.hide
import com.jalvivia.purecare.show

class OrderRVAdapter(val context: Context,val listener:OrderInteractionListener): RecyclerView.Adapter<BaseVH>() {
    private val dataList = ArrayList<OrderItem>()

    /**
     * Appends without notifying the RecyclerView, so the new row shows only after the caller
     * triggers a notify call.
     */
    fun addItem(item: OrderItem) {
        dataList.add(item)
    }

    fun clear() {
        dataList.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVH {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_order_item, parent, false)
        return OrderVH(view)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onBindViewHolder(viewHolder: BaseVH, position: Int) {
        viewHolder.setData(position)
    }

    inner class OrderVH(view: View) : BaseVH(view) {
        private val orderIdTV: TextView = view.findViewById(R.id.orderIdTV)
        private val statusTV: TextView = view.findViewById(R.id.statusTV)
        private val pickupTV: TextView = view.findViewById(R.id.pickupTV)
        private val deliveryTV: TextView = view.findViewById(R.id.deliveryTV)
        private val priceTV: TextView = view.findViewById(R.id.priceTV)

        private val editIV: AppCompatImageView = view.findViewById(R.id.editIV)
        private val deleteIV: AppCompatImageView = view.findViewById(R.id.deleteIV)

        init {
            view.setOnClickListener {
                // No position while the row is being removed: the tap is ignored.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                dataList[adapterPosition].run {
                    // The detail screen receives orderId, stage and type as the extras order_id,
                    // stage and type.
                    val intent = Intent(context, OrderDetailActivity::class.java)
                    intent.putExtra("order_id", orderId)
                    intent.putExtra("stage", stage)
                    intent.putExtra("type", type)
                    context.startActivity(intent)
                }
            }

            editIV.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                dataList[adapterPosition].run {
                    // The position is adapterPosition read at tap time, so it reflects any moves
                    // since the row was bound.
                    listener.onClickEditOrder(this,adapterPosition)
                }
            }

            deleteIV.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                dataList[adapterPosition].run {
                    listener.onClickCancelOrder(this,adapterPosition)
                }
            }
        }

        override fun setData(position: Int) {
            dataList[position].run {

                // Holders are reused, so every branch sets both icons explicitly. Otherwise a
                // recycled row would keep an earlier order's icons. For example, stage 1 with type
                // "normal" shows both icons, stage 1 "fast" shows only delete, and any other stage
                // hides both.
                if (stage==1){
                    if (type=="fast"){
                        editIV.hide()
                    }else{
                        editIV.show()
                    }

                    deleteIV.show()
                }else{
                    editIV.hide()
                    deleteIV.hide()
                }

                orderIdTV.text = "Order ID: #$orderId"
                statusTV.text = statusEng
                pickupTV.text = getSpannable(context.getString(R.string.pickup_date_time), "$pickupDate & $pickupTime")
                deliveryTV.text = getSpannable(context.getString(R.string.delivery_date_time), "$deliveryDate & $deliveryTime")
                // A fast order with a zero payable amount shows the fast-wash label instead of a
                // price. Every other case shows the amount formatted by Config.
                if(type == "fast" && payableAmount.toFloat() == 0f) {
                    priceTV.text = context.getString(R.string.fast_wash)
                } else {
                    priceTV.text = Config.getCurrencyFormatedString(payableAmount)
                }
            }
        }

        /**
         * Both spans start at title.length, so the newline and the content turn black at 1.2 times
         * size while the title keeps the TextView's style. For example, "Pickup" plus "Mon & 9"
         * gives 14 characters, and the spans cover 6 to 14.
         */
        private fun getSpannable(title: String, content: String): SpannableString {
            val s = "$title\n$content"
            val spannableString = SpannableString(s)
            spannableString.setSpan(ForegroundColorSpan(Color.BLACK), title.length, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(RelativeSizeSpan(1.2f), title.length, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return spannableString
        }
    }


    interface OrderInteractionListener{
        fun onClickEditOrder(orderItem: OrderItem, position: Int)
        fun onClickCancelOrder(orderItem: OrderItem, position: Int)
    }

    /**
     * Positions at or past the end are ignored. After the removal the list is one shorter, so a
     * last-index position equals the new size, and the item is appended with a full refresh. For
     * example, with size 3 and position 2, 2 items remain and 2 >= 2, so the item is appended.
     * Otherwise it is reinserted at position and only that row is redrawn.
     */
    fun replaceItem(item: OrderItem,position: Int){
        if (position>=dataList.size) return
        dataList.removeAt(position)
        if (position>=dataList.size){
            dataList.add(item)
            notifyDataSetChanged()
        }else{
            dataList.add(position,item)
            notifyItemChanged(position)
        }
    }

    /**
     * Out-of-range positions are ignored. notifyItemRemoved lets the RecyclerView animate the row
     * out and shift later rows up.
     */
    fun removeItemAt(position: Int) {
        if (dataList.size <= position) return
        dataList.removeAt(position)
        notifyItemRemoved(position)
    }
}
