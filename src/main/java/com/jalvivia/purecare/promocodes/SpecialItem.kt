/*
 * Reads English and Arabic titles and contents, plus an image location, from JSON; every key is
 * required.
 */
package com.jalvivia.purecare.promocodes

import org.json.JSONObject

class SpecialItem(json: JSONObject) {
    val titleEng = json.getString("title_eng")
    val contentEng = json.getString("content_eng")
    val titleAr = json.getString("title_ar")
    val contentAr = json.getString("content_ar")
    val image = json.getString("image")
}
