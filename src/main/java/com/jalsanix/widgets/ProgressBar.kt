/*
 * Shows a non-cancelable dialog with a transparent style around a progress layout that is inflated
 * once in the constructor, and hide dismisses that dialog.
 */
package com.jalsanix.widgets

import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import com.jalsanix.widgets.picker.Sara

class ProgressBar(val context: Context) : Sara(context) {

    private val contentView: View
    private val progressBar: android.widget.ProgressBar
    private var alertDialog: AlertDialog? = null
    private var isShow = true

    init {
        val inflater = LayoutInflater.from(context)
        contentView = inflater.inflate(R.layout.layout_progress_dialog, null, false)
        progressBar = contentView.findViewById(R.id.progress)
        // getStatus is inherited from Sara, and when it returns false, show does nothing.
        isShow = getStatus()
    }

    fun show() {
        if (!isShow) return
        val builder = AlertDialog.Builder(context, R.style.TransparentDialog)
        builder.setView(contentView)
        builder.setCancelable(false)
        alertDialog = builder.show()
    }

    /**
     * Only the dialog from the latest show call is dismissed, and before any show this does
     * nothing.
     */
    fun hide() {
        alertDialog?.dismiss()
    }


}
