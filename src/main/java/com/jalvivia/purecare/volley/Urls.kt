/*
 * Builds each API endpoint URL by appending a path to one base address, which is read once when
 * the object is first used.
 */
package com.jalvivia.purecare.volley

object Urls {

    /**
     * Must end with a slash, because every endpoint below is plain concatenation, e.g. base +
     * "logout". The system property "purecare.api" points it at another server, e.g. a local one.
     */
    private val base = System.getProperty("purecare.api", "https://laundry-service.example/purecare_api/mobile/")

    /**
     * All values are computed once at object initialization, so the system property must be set
     * before Urls is first touched; changing it later has no effect.
     */
    val reset_password = base + "reset_password"
    val placeOrder = base + "place_order"
    val changePassword = base + "change_password"
    val checkAccountExistence = base + "check_account_exist"
    val get_notification = base + "get_notification"
    val serviceAvailability = base + "service_availability"
    val getAddressList = base + "get_address"
    val applyPromocode = base + "apply_promocode"
    val orderDetails = base + "order_details"
    val signup = base + "register"
    val upload_image = base + "image_upload"
    val resendOTP = base + "resend_otp"
    val logout = base + "logout"
    /**
     * Property names and paths differ in places, for example orderSummary points at checkout and
     * login at check_login, so check the string when matching server logs.
     */
    val orderSummary = base + "checkout"
    val orderHistory = base + "order_history"
    val signupOTP = base + "register_otp"
    val forgot_password_otp = base + "send_forgot_otp"
    val getProductList = base + "get_products"
    val get_config = base + "get_config"
    val get_terms = base + "get_terms"
    val edit_profile = base + "edit_profile"
    val login = base + "check_login"
    val calculate_delivery_charge = base + "calculate_delivery_charge"
    val addAddress = base + "add_address"
    val delete_address = base + "delete_address"
    val update_fcm = base + "update_fcm"
    val update_mobile_otp = base + "update_mobile"
    val update_order = base + "update_order"
    val cancel_order = base + "cancel_order"
    val order_stages = base + "order_states"
    val availablePromos = base + "promocodes"
    val place_easy_order = base + "place_easy_order"
}
