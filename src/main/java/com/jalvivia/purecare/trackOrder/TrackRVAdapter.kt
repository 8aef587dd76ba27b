/*
 * Renders the stages as a vertical timeline. The activity fills it through addItem and then
 * refreshes it, and each bound row looks up its Stage by position. Inactive stages are covered by
 * overlays and get a grey dot. Active ones drop the overlays and get a green dot, and the selected
 * stage gets a blue dot and blue text.
 */
package com.jalvivia.purecare.trackOrder

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.jalvivia.purecare.R
import com.jalvivia.purecare.invisible
import com.jalvivia.purecare.show
import com.squareup.picasso.Picasso

class TrackRVAdapter(val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val dataList = ArrayList<Stage>()

    /**
     * Only appends, with no notify; callers refresh the view themselves, as the activity does
     * after its loop.
     */
    fun addItem(item: Stage) { dataList.add(item) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = TrackVH(LayoutInflater.from(context).inflate(R.layout.order_track_item, parent, false))

    override fun getItemCount() = dataList.size

    /**
     * Every holder comes from onCreateViewHolder, so the cast to TrackVH always succeeds.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = (holder as TrackVH).setData(position)

    inner class TrackVH(view: View): RecyclerView.ViewHolder(view) {
        val indicator: View = view.findViewById(R.id.indicator)
        val topLine: View = view.findViewById(R.id.topLine)
        val bottomLine: View = view.findViewById(R.id.bottomLine)
        val iconImage: ImageView = view.findViewById(R.id.iconImage)
        val statusTV: TextView = view.findViewById(R.id.statusTV)
        val statusDescTV: TextView = view.findViewById(R.id.statusDescTV)
        val overlayContent: View = view.findViewById(R.id.overlayContent)
        val overlayTop: View = view.findViewById(R.id.overlayTop)
        val overlayBottom: View = view.findViewById(R.id.overlayBottom)

        // Each branch sets all three overlays and the indicator, because a recycled holder keeps
        // whatever state the previous row left on it.
        fun setData(position: Int) {
            val data = dataList[position]

            // Recycled views may carry the selected row's blue, so every row starts from the
            // layout's colours.
            statusTV.setTextColor(ContextCompat.getColor(context, R.color.textPrimary))
            statusDescTV.setTextColor(ContextCompat.getColor(context, R.color.textSecondary))
            if(data.active) {
                overlayContent.invisible()
                overlayTop.invisible()
                overlayBottom.invisible()
                if(data.selected) {
                    val selectedColor = ContextCompat.getColor(context, R.color.selectedBlue)
                    statusTV.setTextColor(selectedColor)
                    statusDescTV.setTextColor(selectedColor)
                    // Of the overlays hidden just above, the selected row shows only the bottom
                    // one again.
                    overlayBottom.show()
                    indicator.setBackgroundResource(R.drawable.oval_blue)
                } else
                    indicator.setBackgroundResource(R.drawable.oval_green)
            } else {
                overlayContent.show()
                overlayTop.show()
                overlayBottom.show()
                indicator.setBackgroundResource(R.drawable.track_oval_grey)
            }

            // With five stages, position 4 hides its bottom line so the timeline ends at the last
            // dot. Calling show is still needed for other rows that reuse that holder.
            if(position == itemCount-1) bottomLine.invisible() else bottomLine.show()

            statusTV.text = data.title
            statusDescTV.text = data.desc
            // Picasso loads the Stage's image path asynchronously into the icon view.
            Picasso.get().load(data.image).into(iconImage)
        }
    }
}
