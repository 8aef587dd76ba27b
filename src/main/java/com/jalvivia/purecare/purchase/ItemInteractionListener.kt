/*
 * Callback through which the item list reports an item whose quantity changed.
 */
package com.jalvivia.purecare.purchase

import com.jalvivia.purecare.Item

interface ItemInteractionListener {

    fun updateItem(item: Item)
}
