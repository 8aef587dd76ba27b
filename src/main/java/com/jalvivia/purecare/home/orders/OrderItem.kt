/*
 * Builds an order model from one JSON object: property initializers read the fixed fields as they
 * are declared, so a missing key throws a JSONException, and the init block then fills stage, type
 * and cart with defaults when absent.
 */
package com.jalvivia.purecare.home.orders

import com.jalvivia.purecare.parseOrderDate
import org.json.JSONObject

class OrderItem(val json : JSONObject) {

    var type : String
    val orderId  : String = json.getString("order_id")
    val pickupDate  : String = parseOrderDate(json.getString("pickup_date"))
    val pickupTime  : String? = json.getString("pickup_time")
    val deliveryDate  : String = parseOrderDate(json.getString("delivery_date"))
    val deliveryTime  : String? = json.getString("delivery_time")
    val statusEng  : String? = json.getString("status_eng")
    val statusArabic  : String? = json.getString("status_arabic")
    val payableAmount  : String = json.getString("payable_amount")
    var cartJSON = JSONObject()
    /**
     * Numeric fields arrive as strings; toFloat throws NumberFormatException on non-numeric text.
     */
    val deliveryCharge  : Float = json.getString("delivery_charge").toFloat()
    val discount  : Float =  json.getString("discount").toFloat()
    var stage = 0

    init {
        type = "normal"
        if (json.has("stage"))
            stage = json.getInt("stage")
        if (json.has("type"))
            type = json.getString("type")
        // The cart is replaced only when the value is an object; any other type keeps the empty
        // default.
        if (json["cart_json"] is JSONObject)
            cartJSON = json["cart_json"] as JSONObject
    }
}
