package com.jalvivia.purecare.volley

object Urls {

    /**
     * Must end with a slash, because every endpoint below is plain concatenation, e.g. base +
     * "logout".
     */
    private const val base = "https://laundry-service.example/purecare_api/mobile/"

    const val reset_password = base + "reset_password"
    const val placeOrder = base + "place_order"
    const val changePassword = base + "change_password"
    const val checkAccountExistence = base + "check_account_exist"
    const val get_notification = base + "get_notification"
    const val serviceAvailability = base + "service_availability"
    const val getAddressList = base + "get_address"
    const val applyPromocode = base + "apply_promocode"
    const val orderDetails = base + "order_details"
    const val signup = base + "register"
    const val upload_image = base + "image_upload"
    const val resendOTP = base + "resend_otp"
    const val logout = base + "logout"
    /**
     * Several constant names differ from their path segments (orderSummary is "checkout", login is
     * "check_login"), so search by path when matching server routes.
     */
    const val orderSummary = base + "checkout"
    const val orderHistory = base + "order_history"
    const val signupOTP = base + "register_otp"
    const val forgot_password_otp = base + "send_forgot_otp"
    const val getProductList = base + "get_products"
    const val get_config = base + "get_config"
    const val get_terms = base + "get_terms"
    const val edit_profile = base + "edit_profile"
    const val login = base + "check_login"
    const val calculate_delivery_charge = base + "calculate_delivery_charge"
    const val addAddress = base + "add_address"
    const val delete_address = base + "delete_address"
    const val update_fcm = base + "update_fcm"
    const val update_mobile_otp = base + "update_mobile"
    const val update_order = base + "update_order"
    const val cancel_order = base + "cancel_order"
    const val order_stages = base + "order_states"
    const val availablePromos = base + "promocodes"
    const val place_easy_order = base + "place_easy_order"
}
