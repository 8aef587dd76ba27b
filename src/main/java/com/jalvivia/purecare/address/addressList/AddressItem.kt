/*
 * Parses one address record from JSON. Every field is read in the constructor, so a missing or
 * mistyped key throws JSONException at creation, and the original object is kept so it can be
 * handed back as text.
 */
package com.jalvivia.purecare.address.addressList

import org.json.JSONException
import org.json.JSONObject

class AddressItem @Throws(JSONException::class) constructor(val json: JSONObject) {
    val id = json.getString("address_id")
    val title = json.getString("tag")
    val buildingNo = json.getString("door_buildig_no")
    val floorNo = json.getString("floor")
    val landmark = json.getString("landmark")
    val address = json.getString("address")

    val lat = json.getDouble("lat")
    val lng = json.getString("lng")

    /**
     * An empty landmark drops its whole line, so the text then has three lines instead of four.
     */
    fun getFullAddress(): String {
        return buildingNo + '\n' +
                floorNo + " Floor" + '\n' +
                (if (landmark.isEmpty()) "" else landmark + "\n") +
                address
    }

    fun serialise(): String {
        return json.toString()
    }
}
