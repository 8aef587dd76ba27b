/*
 * Shared helpers for view visibility, connectivity, app settings, toolbar fonts, email checks and
 * date text. The date helpers parse and format with Locale.US, so digits and month names stay the
 * same whatever default locale MyContextWrapper.wrap has set.
 */
package com.jalvivia.purecare

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.Toolbar
import android.text.Html
import android.text.Spanned
import android.util.Patterns
import android.view.View
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun View.hide() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

/**
 * True when the device has an active network connection.
 */
@Suppress("DEPRECATION")
fun Context.isConnected(): Boolean {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // A null active network, as when there is no connection, gives false instead of throwing.
    return manager.activeNetworkInfo?.isConnected == true
}

/**
 * Opens the system's details screen of this app, where a denied permission can be granted.
 */
fun openAppSystemSettings(context: Context) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
    // This flag is required when the context is not an activity, e.g. the application.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

/**
 * Sets the font of the title view the toolbar made for its current title.
 */
fun Toolbar.setTitleFont(fontId: Int) {
    val font = ResourcesCompat.getFont(context, fontId)
    for (i in 0 until childCount) {
        val child = getChildAt(i)
        // Only a child whose text equals the current title is restyled, so the title must be set
        // before this is called.
        if (child is TextView && child.text == title)
            child.typeface = font
    }
}

fun String.isEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()

private fun reformat(date: String, from: String, to: String): String {
    // Any failure, including text in another pattern, returns the input unchanged. A successful
    // case: hour 14 under HH is written 02 with PM under hh a.
    return try {
        SimpleDateFormat(to, Locale.US).format(SimpleDateFormat(from, Locale.US).parse(date)!!)
    } catch (e: Exception) {
        date
    }
}

/**
 * The server's "yyyy-MM-dd HH:mm:ss" as "dd MMM yyyy, hh:mm a"; other text is kept as it is.
 */
fun parseDate(date: String): String = reformat(date, "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy, hh:mm a")

/**
 * The server's "yyyy-MM-dd" as "dd/MM/yyyy"; other text is kept as it is.
 */
fun parseOrderDate(date: String): String = reformat(date, "yyyy-MM-dd", "dd/MM/yyyy")

/**
 * The config's expiry "yyyy-MM-dd" as the end of that day.
 */
fun parseExpiryDate(date: String): Date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("$date 23:59:59")!!

@Suppress("DEPRECATION")
fun parseHtml(html: String): Spanned = Html.fromHtml(html)
