package com.jalsanix.widgets

import android.content.Context
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

/**
 * Wraps the support AlertDialog around a custom layout. The title and the failure button stay
 * hidden until they are set.
 */
class AlertDialog(val context: Context) {
    private val builder = android.support.v7.app.AlertDialog.Builder(context)
    private lateinit var messageTV: TextView
    private lateinit var titleTV: TextView
    private lateinit var successButton: Button
    private lateinit var failureButton: Button
    private lateinit var buttonEmptyView: View
    private lateinit var dialog: android.support.v7.app.AlertDialog

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_alert, null).run {
            messageTV = findViewById(R.id.messageTV)
            titleTV = findViewById(R.id.titleTV)
            successButton = findViewById(R.id.successButton)
            failureButton = findViewById(R.id.failureButton)
            buttonEmptyView = findViewById(R.id.buttonEmptyView)

            builder.setView(this)
        }

        titleTV.visibility = View.GONE
        setFailureButtonVisibility(View.GONE)
    }

    fun setTitle(message: String): AlertDialog {
        titleTV.visibility = View.VISIBLE
        titleTV.text = message
        titleTV.isAllCaps = true
        return this
    }

    fun show(flag: Boolean = true){
        // The dialog exists only after this call. Button clicks and setCancelable rely on it, so
        // setCancelable before show() throws.
        dialog = builder.show()
        dialog.setCancelable(flag)
    }

    fun setMessage(message: String, title: String? = null): AlertDialog {
        messageTV.visibility = View.VISIBLE
        messageTV.text = message
        title?.let { setTitle(it) }
        return this
    }

    fun setMessage(message: SpannableString, title: String? = null): AlertDialog {
        messageTV.visibility = View.VISIBLE
        messageTV.text = message
        title?.let { setTitle(it) }
        return this
    }

    fun setAction(listener: View.OnClickListener? = null, title: String = context.getString(R.string.ok)): AlertDialog {
        successButton.text = title
        // The dialog is dismissed first, then the optional listener runs, so any button click
        // always closes the dialog.
        successButton.setOnClickListener { dialog.dismiss(); listener?.onClick(it) }
        return this
    }

    fun setFailureAction(listener: View.OnClickListener? = null, title: String = context.getString(R.string.cancel)): AlertDialog {
        setFailureButtonVisibility(View.VISIBLE)
        failureButton.text = title
        failureButton.setOnClickListener { dialog.dismiss(); listener?.onClick(it) }
        return this
    }

    fun setCancelable(flag: Boolean) {
        dialog.setCancelable(flag)
    }

    private fun setFailureButtonVisibility(visibility: Int) {
        failureButton.visibility = visibility
        // The spacer view is toggled together with the failure button, so the spacer shows only
        // when that button does.
        buttonEmptyView.visibility = visibility
    }

    companion object {

        fun create(context: Context, message: String, title: String? = null) {
            AlertDialog(context).setMessage(message, title).setAction().show()
        }

        fun create(context: Context, message: String, successAction: View.OnClickListener, buttonTitle: String? = null, title: String? = null) {
            // Not cancelable, so the dialog only closes through the button that runs
            // successAction.
            AlertDialog(context).setMessage(message, title).setAction(successAction, buttonTitle ?: context.getString(R.string.ok)).show(false)
        }
    }
}
