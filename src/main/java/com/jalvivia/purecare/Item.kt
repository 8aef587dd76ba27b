/*
 * Wraps one catalog entry parsed from JSON and reads the required fields eagerly, so a missing key
 * throws during construction. Quantity edits go to tmpQuantity first. updateQuantity commits them,
 * clearQuantity discards them, and hasUpdate reports a pending difference.
 */
package com.jalvivia.purecare

import org.json.JSONObject

class Item(val json: JSONObject)  {
    private val id : String  = json.getString("id")
    private val name : String = json.getString("description")
    private val nameArabic : String = json.getString("des_arabic")
    private val image : String = json.getString("image")
    private val serviceId  = json.getString("cat_id")

    /**
     * A price that does not parse as a float becomes 0 instead of throwing.
     */
    var price : Float = json.getString("price").toFloatOrNull() ?: 0f
    var quantity : Int = 0
    var tmpQuantity : Int = 0

    init {
        // cart_qty is optional; without it the item starts at quantity 0.
        if(json.has("cart_qty")) {
            quantity = json.getInt("cart_qty")
        }
        tmpQuantity = quantity


    }

    fun getId() : String{
        return id
    }

    fun getImage() : String{
        return image
    }

    fun getServiceId() : String{
        return serviceId
    }

    fun clearQuantity() {
        tmpQuantity = quantity
    }


    fun updateQuantity() {
        quantity = tmpQuantity
    }

    fun hasUpdate() : Boolean{
        return (quantity != tmpQuantity)
    }



    fun getItemName(language: String = "en") : String{

        return if (language == "ar") nameArabic else name
    }

    fun searchInName(searchKey : String) : Boolean{
        if (name.contains(searchKey,true)){
            return true
        }
        if (nameArabic.contains(searchKey,true)){
            return true
        }
        return false
    }

    fun getItemPrice() : String {
        return Config.getCurrencyFormatedString(price)
    }

    /**
     * Uses the committed quantity, not tmpQuantity: quantity 3 at price 2.5 gives 7.5.
     */
    fun getTotalPrice() : Float{
        return quantity.times(price)
    }



}
