/*
 * Reads a promo offer's code, title and info from JSON; each key is required.
 */
package com.jalvivia.purecare.promocodes

import org.json.JSONObject

class OfferItem(val json:JSONObject){
    val promocode = json.getString("promocode")
    val title = json.getString("title")
    val info = json.getString("info")
}
