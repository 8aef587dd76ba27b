/*
 * Reads one notification's id, date, title and message from a JSON object at construction, and
 * isNew starts false until the caller sets it.
 */
package com.jalvivia.purecare.notifications

import com.jalvivia.purecare.parseDate

import org.json.JSONObject

class NotificationItem(json: JSONObject) {

    val id: Int = json.getInt("id")
    val date: String = parseDate(json.getString("date"))
    val title: String = json.getString("title")
    val message: String = json.getString("message")
    var isNew = false
}
