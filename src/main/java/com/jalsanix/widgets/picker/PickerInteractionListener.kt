/*
 * Callback that PickerBottomSheet calls with the item whose row was tapped.
 */
package com.jalsanix.widgets.picker

interface PickerInteractionListener {
    fun onSelectItem(item: PickerItem)
}
