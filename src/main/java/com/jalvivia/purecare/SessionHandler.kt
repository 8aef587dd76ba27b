/*
 * Keeps the signed-in user's profile, default address, cart, products, checkout choices and a few
 * flags in one SharedPreferences file, and a remotely supplied config string in a second one.
 * Every setter stages its values on a shared editor and calls commit(), which writes
 * synchronously, while getters read back with fallback defaults. Login state exists only through
 * the token: setLoginSession or setRegisterDetails store it, isUserLogged checks that it is
 * non-empty, and clear() wipes the user file. The config file survives clear(), so update and
 * expiry checks still work after logout.
 */
package com.jalvivia.purecare

import android.content.Context
import android.content.SharedPreferences

import com.jalvivia.purecare.address.addressList.AddressItem

import java.util.Date
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class SessionHandler(val context: Context) {
    val preferences = context.getSharedPreferences(Config.prefName, Context.MODE_PRIVATE)
    /**
     * One editor is reused by every user-file setter, and each setter commits its own puts before
     * returning.
     */
    private val editor = preferences.edit()

    /**
     * Only setConfig, hasUpdateAvailable and isAppExpired use this file, and clear() never empties
     * it.
     */
    private val staticPreferences = context.getSharedPreferences("fujeeka_static_session", Context.MODE_PRIVATE)
    private val staticEditor = staticPreferences.edit()

    /**
     * These key strings identify values already on disk, so renaming one makes previously stored
     * data unreachable.
     */
    private val prefToken = "key_token"
    private val prefUserfullname = "key_full_name"
    private val prefAccountType = "key_account_type"
    private val prefCompanyName = "key_company_name"

    private val prefUserMail = "key_user_mail"
    private val prefMobile = "key_user_mobile"
    private val prefUserImage = "key_user_image"

    private val prefReferralCode = "key_user_referral_code"
    private val prefAddressItem = "key_user_address_item"
    private val prefCartItems = "key_user_cart_item"
    private val prefProductsJSON = "key_user_products"
    private val prefCheckoutJSON = "key_user_checkout"
    private val prefVatPercent = "key_vat_percentage"
    private val prefReferralPoint = "key_referral_point"

    private val prefDeliveryCharge = "key_delivery_charge"
    private val prefIntentData = "key_intentData"
    private val prefSupportAddress = "key_support_address"
    private val prefSupportMobile = "key_support_mobile"
    private val prefSupportMail = "key_support_mail"

    private val prefHadNewNotific = "key_new_notification"
    private val prefConfig = "key_config"

    /**
     * Every field is required: getString, getInt and getJSONObject throw JSONException on a
     * missing key, so the call throws before reaching commit.
     */
    fun setLoginSession(jsonObject: JSONObject){
        editor.putString(prefToken, jsonObject.getString("session_key"))
        editor.putString(prefUserfullname, jsonObject.getString("name"))
        editor.putString(prefUserMail, jsonObject.getString("mail"))

        editor.putString(prefMobile, jsonObject.getString("mobile"))
        editor.putString(prefUserImage, jsonObject.getString("image"))
        editor.putString(prefReferralCode, jsonObject.getString("referral_code"))
        // The nested address object is stored as a JSON string, which getDefaultAddress parses
        // back into an AddressItem.
        editor.putString(prefAddressItem, jsonObject.getJSONObject("address").toString())

        editor.putString(prefAccountType, jsonObject.getString("account_type"))
        editor.putInt(prefVatPercent, jsonObject.getInt("vat_percent"))
        editor.putInt(prefReferralPoint, jsonObject.getInt("referral_point"))
        editor.putString(prefSupportAddress,jsonObject.getString("support_address"))
        editor.putString(prefSupportMobile,jsonObject.getString("support_mobile"))
        editor.putString(prefSupportMail,jsonObject.getString("support_mail"))
        editor.commit()
    }

    fun getUserFullName() : String {
        return preferences.getString(prefUserfullname, "")!!
    }

    fun getUserMobile() : String {
        return preferences.getString(prefMobile, "")!!
    }

    fun getUserMail() : String {
        return preferences.getString(prefUserMail, "")!!
    }

    fun getAccountType():String{
        // An account with no stored type reads as "normal".
        return preferences.getString(prefAccountType,"normal")!!
    }

    fun setVATPercentage(vat:Int){
        editor.putInt(prefVatPercent, vat)
        editor.commit()
    }

    fun setContactUsDetails(jsonObject: JSONObject){
        editor.putString(prefSupportAddress, jsonObject.getString("support_address"))
        editor.putString(prefSupportMobile, jsonObject.getString("support_mobile"))
        editor.putString(prefSupportMail, jsonObject.getString("support_mail"))
        editor.commit()
    }

    /**
     * The array order is address, mobile, mail, and any unset entry is an empty string.
     */
    fun getContactUsDetails() = arrayOf(
       preferences.getString(prefSupportAddress,"")!!
       ,preferences.getString(prefSupportMobile,"")!!
       ,preferences.getString(prefSupportMail,"")!!)

    fun getVATPercent(): Int {
        return preferences.getInt(prefVatPercent,0)
    }

    fun setUserNameMail(name: String,mail: String){
        editor.putString(prefUserMail, mail)
        editor.putString(prefUserfullname,name)
        editor.commit()
    }

    fun setUserMobile(mobile: String){
        editor.putString(prefMobile,mobile)
        editor.commit()
    }

    fun setUserImage(image: String){
        editor.putString(prefUserImage,image)
        editor.commit()
    }
    fun getUserImage() : String {
        return preferences.getString(prefUserImage, "")!!
    }

    fun setReferralPoint(point: Int){
        editor.putInt(prefReferralPoint,point)
        editor.commit()
    }
    fun getReferralPoint(): Int {
        // Before any referral point is stored, the value read is 10.
        return preferences.getInt(prefReferralPoint, 10)
    }

    fun getDefaultAddress() : AddressItem? {
        // "{}" is the "no address" marker, written by clearDefaultAddress(). An object with zero
        // keys yields null, and one with any key yields an AddressItem.
        val json = JSONObject(preferences.getString(prefAddressItem, "{}")!!)

        // Counting keys tells the empty marker apart from a real address: "{}" gives count 0 and
        // null, while {"id":3} gives count 1 and an AddressItem.
        var count = 0
        val keys = json.keys()
        while (keys.hasNext()){
            val key = keys.next()
            count += 1
        }

        return if(count > 0){
            AddressItem(json)
        } else {
            null
        }
    }

    fun setDefaultAddress(item: AddressItem){
        editor.putString(prefAddressItem, item.json.toString())
        editor.commit()
    }

    fun clearDefaultAddress(){
        editor.putString(prefAddressItem, "{}")
        editor.commit()
    }

    /**
     * HashMap lookups return null for absent keys, and putString with a null value removes that
     * key. For example, a map without "type" makes getAccountType fall back to "normal".
     */
    fun setRegisterDetails(sessionToken: String, userDetails: HashMap<String, String>){
        editor.putString(prefToken, sessionToken)
        editor.putString(prefUserfullname, userDetails["name"])
        editor.putString(prefUserMail, userDetails["mail"])

        editor.putString(prefMobile, userDetails["mobile"])
        editor.putString(prefReferralCode, userDetails["referral_code"])

        editor.putString(prefAccountType, userDetails["type"])
        editor.commit()
    }

    fun getReferralCode() : String {
        return preferences.getString(prefReferralCode, "")!!
    }

    /**
     * These headers are built on each call, so they pick up the current token. After logout the
     * token header is an empty string.
     */
    fun getSessionParams() : HashMap<String,String> {
        return hashMapOf(
                "Accept" to "application/json",
                "token" to getSessionToken(),
                "from-mobile" to "1"
        )
    }

    fun getSessionToken() : String {
        return preferences.getString(prefToken, "")!!
    }

    /**
     * Login state depends only on the token, so any path that empties or removes it, such as
     * clear(), reads as logged out.
     */
    fun isUserLogged() : Boolean {
        return getSessionToken().isNotEmpty()
    }

    /**
     * Only the user file is cleared, so the config in the static file is kept.
     */
    fun clear(){
        editor.clear()
        editor.commit()
    }

    //region cart
    fun getCartJSON() : JSONObject {
        // With nothing stored, the cart is an empty JSONObject, not null.
        return JSONObject(preferences.getString(prefCartItems, "{}")!!)
    }

    fun setCartJSON(cartJSON: JSONObject){
        editor.putString(prefCartItems, cartJSON.toString())
        editor.commit()
    }
    //endregion

    //region products
    fun getProductsJSON() : JSONObject {
        // Like the cart, products come back as an empty object when unset.
        return JSONObject(preferences.getString(prefProductsJSON, "{}")!!)
    }

    fun setProductsJSON(productsJSON: JSONObject){
        editor.putString(prefProductsJSON, productsJSON.toString())
        editor.commit()
    }
    //endregion

    //region checkout
    fun setCheckoutTimes(pickupDate: String, pickupTimeSlot: String, deliveryDate: String, deliveryTimeSlot: String){
        // This is a read-merge-write, so this method and setCheckoutAddress keep each other's
        // keys. Calling both leaves one object with pickup_date, pickup_time, delivery_date,
        // delivery_time, pickup_address and delivery_address.
        val checkout = JSONObject(preferences.getString(prefCheckoutJSON, "{}")!!)
        checkout.put("pickup_date", pickupDate)
        checkout.put("pickup_time", pickupTimeSlot)
        checkout.put("delivery_date", deliveryDate)
        checkout.put("delivery_time", deliveryTimeSlot)

        editor.putString(prefCheckoutJSON, checkout.toString())
        editor.commit()
    }

    fun setCheckoutAddress(pickupAddress: AddressItem, deliveryAddress: AddressItem){
        val checkout = JSONObject(preferences.getString(prefCheckoutJSON, "{}")!!)
        // The address JSONObjects are nested as objects, not strings, inside the checkout JSON.
        checkout.put("pickup_address", pickupAddress.json)
        checkout.put("delivery_address", deliveryAddress.json)

        editor.putString(prefCheckoutJSON, checkout.toString())
        editor.commit()
    }

    fun getCheckoutJSON() : JSONObject {
        // Callers get a freshly parsed object, so changing it does not persist anything until a
        // setter writes it back.
        return JSONObject(preferences.getString(prefCheckoutJSON, "{}")!!)
    }
    //endregion


    fun setDeliveryCharge(deliveryCharge: Float){
        // The charge is stored as a float, and 0f is returned until it is set.
        editor.putFloat(prefDeliveryCharge, deliveryCharge)
        editor.commit()
    }

    fun getDeliveryCharge() : Float {
        return preferences.getFloat(prefDeliveryCharge, 0f)
    }

    fun setNewNotific(hadNew: Boolean){
        // This flag is false until set, and clear() resets it to false.
        editor.putBoolean(prefHadNewNotific, hadNew)
        editor.commit()
    }

    fun hadNewNotification() : Boolean {
        return preferences.getBoolean(prefHadNewNotific, false)
    }

    /**
     * The string is stored as given and read back verbatim, with "" when absent.
     */
    fun setIntentData(data: String){
        editor.putString(prefIntentData, data)
        editor.commit()
    }

    fun getIntentData() : String {
        return preferences.getString(prefIntentData, "")!!
    }

    fun setConfig(configString: String){
        // The string is stored unparsed, so malformed JSON shows up only when hasUpdateAvailable
        // or isAppExpired read it.
        staticEditor.putString(prefConfig, configString)
        staticEditor.commit()
    }

    fun hasUpdateAvailable() : Int {
        var hasUpdateAvailable = -1 // -1 = no need, 0 = update available, 1 = force update

        val config = staticPreferences.getString(prefConfig, "{}")
        try {
            val json = JSONObject(config)
            val currentVersionMax = 4

            // A missing version reads as 0 and a missing force_update as false, so an empty config
            // "{}" yields -1.
            val version = if(json.has("version")) json.getInt("version") else 0
            val forceUpdate = if(json.has("force_update")) json.getBoolean("force_update") else false

            // The stored version is compared with currentVersionMax. Version 5 with force_update
            // true gives 1, version 5 with force_update false gives 0, and version 4 gives -1.
            hasUpdateAvailable = if(version > currentVersionMax){
                if(forceUpdate) {
                    1
                } else {
                    0
                }
            } else {
                -1
            }
        } catch (e: JSONException){
            // On a parse error hasUpdateAvailable keeps its initial -1, so callers see no update.
            e.printStackTrace()
        }

        return hasUpdateAvailable
    }

    /**
     * This returns false when there is no config, no expiry key, or the config fails to parse, so
     * only a stored expiry can report the app as expired.
     */
    fun isAppExpired() : Boolean {
        val config = staticPreferences.getString(prefConfig, "{}")
        try {
            val json = JSONObject(config)
            if(json.has("expiry")){
                val expiry = json.getString("expiry")
                val date = parseExpiryDate(expiry)

                val currentDate = Date()
                // Dates are compared through compareTo, so the result is true only once the
                // current time is strictly after the parsed expiry.
                return currentDate > date
            }
        } catch (e : JSONException){
            e.printStackTrace()
        }

        return false
    }
}
