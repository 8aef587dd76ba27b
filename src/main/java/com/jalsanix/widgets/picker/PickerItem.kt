/*
 * One choice: the id decides the selected mark, and the title is the text shown.
 */
package com.jalsanix.widgets.picker

class PickerItem(val id: String, val title: String)
