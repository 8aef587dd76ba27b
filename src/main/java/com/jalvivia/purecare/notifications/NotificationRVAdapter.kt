/*
 * Keeps an in-memory list of notifications and binds each one to a row inflated from notific_item.
 * The inner NotificVH reads that list by position. Items are only appended, so whoever adds them
 * must refresh the RecyclerView afterwards.
 */
package com.jalvivia.purecare.notifications

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.jalvivia.purecare.BaseVH
import com.jalvivia.purecare.hide
import com.jalvivia.purecare.show
import com.jalvivia.purecare.R

import java.util.ArrayList

class NotificationRVAdapter(val context: Context) : RecyclerView.Adapter<BaseVH>() {

    private val dataList: ArrayList<NotificationItem> = ArrayList()

    /**
     * Appends without notifying the RecyclerView, so the caller refreshes once after a whole
     * batch.
     */
    fun addItem(item: NotificationItem) {
        dataList.add(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVH {
        val view = LayoutInflater.from(context).inflate(R.layout.notific_item, parent, false)
        return NotificVH(view)
    }

    override fun getItemCount(): Int {
        return dataList.count()
    }

    override fun onBindViewHolder(viewHolder: BaseVH, position: Int) {
        viewHolder.setData(position)
    }

    /**
     * Declared inner so setData can read the adapter's dataList directly.
     */
    inner class NotificVH(v: View) : BaseVH(v) {

        private val titleTV: TextView = v.findViewById(R.id.titleTV)
        private val contentTV: TextView = v.findViewById(R.id.contentTV)
        private val dateTV: TextView = v.findViewById(R.id.dateTV)
        private val newIndicator: View = v.findViewById(R.id.newIndicator)

        override fun setData(position: Int) {
            val item = dataList[position]

            // An empty title hides the title view. The else branch calls show() so that a recycled
            // row hidden for an earlier item appears again.
            if (item.title.isEmpty())
                titleTV.hide()
            else {
                titleTV.show()
                titleTV.text = item.title
            }

            contentTV.text = item.message
            dateTV.text = item.date
            // Both branches are set explicitly because recycled rows keep the visibility of the
            // item they showed last.
            if (item.isNew) newIndicator.show()
            else newIndicator.hide()
        }
    }
}
