/*
 * Shows a list of choices as text rows built in code inside a bottom sheet. The caller sets the
 * items, the selected id and the listener through chained setters before showing it. onCreateView
 * reads these fields once to build the rows, so setters called afterwards don't change rows
 * already shown.
 */
package com.jalsanix.widgets.picker

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.jalsanix.widgets.R
import com.jalsanix.widgets.dpToPx

/**
 * A bottom sheet listing the items' titles, the selected id marked; a tap hands the item to the
 * listener and closes the sheet.
 */
class PickerBottomSheet : BottomSheetDialogFragment() {

    private var dataList: List<PickerItem> = ArrayList()
    private var selectedId: String? = null
    private var listener: PickerInteractionListener? = null

    fun setData(list: List<PickerItem>): PickerBottomSheet {
        dataList = list
        return this
    }

    fun setSelectedId(id: String?): PickerBottomSheet {
        selectedId = id
        return this
    }

    fun setListener(listener: PickerInteractionListener): PickerBottomSheet {
        this.listener = listener
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(context)
        list.orientation = LinearLayout.VERTICAL
        for (item in dataList) {
            val row = TextView(context)
            row.text = item.title
            row.textSize = 16f
            // Padding is given in dp through dpToPx, e.g. 24 dp at density 2 becomes 48 px.
            row.setPadding(dpToPx(24), dpToPx(16), dpToPx(24), dpToPx(16))
            // A null selected id matches no row, because item ids are non-null strings, so then no
            // row is marked.
            if (item.id == selectedId)
                row.setTextColor(ContextCompat.getColor(context!!, R.color.selectedBlue))
            // The listener hears the tap before dismiss; with no listener set, the sheet just
            // closes.
            row.setOnClickListener {
                listener?.onSelectItem(item)
                dismiss()
            }
            list.addView(row)
        }
        return list
    }
}
