/*
 * Builds a stage's display fields from JSON, using English status and description when the
 * language is "en" and Arabic otherwise; selected starts true only if the JSON says so.
 */
package com.jalvivia.purecare.trackOrder

import org.json.JSONObject

class Stage(val json: JSONObject, selectedLang: String) {
    val title: String = if(selectedLang == "en") json.getString("status_eng") else json.getString("status_arabic")
    val desc: String = if(selectedLang == "en") json.getString("desc_eng") else json.getString("desc_arabic")
    val image: String = json.getString("image")
    var active: Boolean = false
    var selected: Boolean = false

    init {
        if(json.has("selected") && json.getBoolean("selected"))
            selected = true
    }
}
