/*
 * Shows the saved cart as service header rows, each followed by its chosen items, works out the
 * bill, and lets the user apply a promo code or redeem referral points before moving on to the
 * order summary. onCreate reads the edit flag. loadResources builds the adapter from the session
 * cart, wires the buttons and requests the config. Quantity changes come back through onUpdateQty,
 * which rewrites the session cart and reruns setBilling; the figures it computes are stored on the
 * adapter and the total is shown in totalPriceTV. promoDiscount is shared state: it is set by the
 * edit intent, the promo code result or point redemption, and setBilling reads it on each pass.
 */
package com.jalvivia.purecare.basket

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View

import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.Config
import com.jalvivia.purecare.Item
import com.jalvivia.purecare.R
import com.jalvivia.purecare.hide
import com.jalvivia.purecare.show
import com.jalvivia.purecare.orderSummary.OrderSummaryActivity
import com.jalvivia.purecare.promocodes.PromocodeActivity
import com.jalvivia.purecare.purchase.ServiceItem
import com.jalvivia.purecare.volley.APIInteractionListener
import com.jalvivia.purecare.volley.APIManager
import com.jalsanix.widgets.AlertDialog

import kotlinx.android.synthetic.main.activity_basket.*

import org.json.JSONException
import org.json.JSONObject
import com.jalvivia.purecare.volley.Urls

class BasketActivity : BaseActivity() {

    /**
     * Set only when the launching intent carries is_order_edit as true. In that mode the checkout
     * bar is hidden, confirmEditButton is shown, and referral redemption is skipped.
     */
    private var isOrderEdit = false

    /**
     * Subtracted from subtotal plus delivery before VAT is applied in setBilling.
     */
    private var promoDiscount = 0f

    private lateinit var adapter: BasketRVAdapter

    private var promocode: String? = null

    private var pointsRedeemed = false

    private var referralPoints: Int = 0

    private var pointValue: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_basket)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A missing extra and a false extra both leave the screen in normal checkout mode with no
        // discount.
        if (intent.hasExtra("is_order_edit") && intent.getBooleanExtra("is_order_edit", false)) {
            isOrderEdit = true
            promoDiscount = intent.getFloatExtra("discount", 0f)
        }

        supportActionBar?.title = getString(R.string.basket)
    }

    override fun loadResources() {
        super.loadResources()

        // Must be created before loadCartItems and setBilling run, since both write into this
        // adapter.
        adapter = BasketRVAdapter(context, getLanguage())

        promoDescTV.hide()

        if (isOrderEdit) {
            bottomView.hide()
        } else  {
            confirmEditButton.hide()
        }

        basketRV.layoutManager = LinearLayoutManager(this)
        basketRV.adapter = adapter

        loadCartItems()

        nextIV.setOnClickListener {

            val intent = Intent(context, OrderSummaryActivity::class.java)
            if (promocode != null) {
                intent.putExtra("promocode", promocode)
            }
            intent.putExtra("points_redeemed", pointsRedeemed)
            intent.putExtra("sub_total", adapter.subTotalAmount)
            intent.putExtra("sub_total", adapter.subTotalAmount)
            intent.putExtra("promo_discount", adapter.promoDiscount)
            intent.putExtra("delivery_charge", adapter.deliveryCharge)
            intent.putExtra("total_charge", adapter.payableAmount)

            startActivity(intent)
        }

        promoTV.setOnClickListener {
            val intent = Intent(context, PromocodeActivity::class.java)
            // The promo screen gets subtotal plus delivery, taken before any discount and before
            // VAT.
            intent.putExtra("payable_amount", adapter.deliveryCharge + adapter.subTotalAmount)
            startActivityForResult(intent, 101)
        }

        // Unregistered in onDestroy, so the register and unregister calls must stay paired.
        registerReceiver(orderPlacedBroadCast, IntentFilter("order_placed"))

        // Does nothing outside edit mode; in edit mode it returns RESULT_OK to the caller and
        // closes.
        confirmEditButton.setOnClickListener {
            if (isOrderEdit) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }

        getConfig()
    }

    /**
     * The cart has the shape {serviceId: {itemId: quantity}}. For each service in the cart, its
     * product entry supplies a header row, followed by only those items whose id is in that
     * service's cart entry. getJSONObject throws if a cart service id has no product entry.
     */
    private fun loadCartItems() {
        val cartJSON = sessionHandler.getCartJSON()
        val productsJSON = sessionHandler.getProductsJSON()

        for (serviceId in cartJSON.keys()) {
            val serviceJSON = productsJSON.getJSONObject(serviceId)
            val servicecartJson = cartJSON.getJSONObject(serviceId)

            val items = serviceJSON.getJSONArray("items")
            // The items array is taken out before the header is built, so ServiceItem receives
            // only the service's own fields.
            serviceJSON.remove("items")

            adapter.addItem(ServiceItem(serviceJSON))

            for (i in 0 until items.length()) {
                val itemJSON = items.getJSONObject(i)
                val item = Item(itemJSON)
                if (servicecartJson.has(item.getId())) {
                    item.quantity = servicecartJson.getInt(item.getId())
                    item.clearQuantity()
                    adapter.addItem(item)
                }
            }
        }
        setBilling()
        // Appends a trailing row after all items. Later billing changes refresh it through
        // notifyItemChanged(itemCount - 1).
        adapter.addItem("")
    }

    /**
     * Replaces this item's entry in its service's cart entry. A quantity of zero deletes the item.
     * A service with no items left is dropped. Example: service s1 holds {a: 2}; setting a to 0
     * removes s1 entirely.
     */
    fun onUpdateQty(item: Item) {
        val cartJSON = sessionHandler.getCartJSON()
        var servicecartJson = JSONObject()
        if (cartJSON.has(item.getServiceId())) {
            servicecartJson = cartJSON.getJSONObject(item.getServiceId())
            cartJSON.remove(item.getServiceId())
            if (servicecartJson.has(item.getId())) {
                servicecartJson.remove(item.getId())
            }
        }
        if (item.quantity != 0)
            servicecartJson.put(item.getId(), item.quantity)

        if (servicecartJson.length() > 0) {
            cartJSON.put(item.getServiceId(), servicecartJson)
        }

        sessionHandler.setCartJSON(cartJSON)

        setBilling()
        adapter.notifyItemChanged(adapter.itemCount - 1)
    }

    /**
     * Example: subtotal 100, delivery 10, discount 20 and VAT 5 give amount 90, vat 4.5 and
     * payable 94.5.
     */
    private fun setBilling() {
        val subTotal = adapter.subTotal
        val deliveryCharge = sessionHandler.getDeliveryCharge()
        val amount = subTotal + deliveryCharge - promoDiscount
        val vat = (amount * sessionHandler.getVATPercent()) / 100
        val payableAmount = amount + vat

        adapter.subTotalAmount = subTotal
        adapter.promoDiscount = promoDiscount
        adapter.deliveryCharge = deliveryCharge
        adapter.vat = vat
        adapter.payableAmount = payableAmount

        totalPriceTV.text = Config.getCurrencyFormatedString(payableAmount)
    }

    override fun onDestroy() {
        unregisterReceiver(orderPlacedBroadCast)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 101 is the request code used when opening PromocodeActivity.
        if (requestCode == 101) {

            if (resultCode == Activity.RESULT_OK && data != null) {
                // coupon_details is a JSON string. getString throws if coupon_code, discount or
                // message is missing, and the discount arrives as a string that is then parsed to
                // a float.
                val couponDetails = JSONObject(data.getStringExtra("coupon_details"))

                promocode = couponDetails.getString("coupon_code")
                promoDiscount = couponDetails.getString("discount").toFloat()
                val message = couponDetails.getString("message")

                promoDescTV.show()
                promoDescTV.text = message
                promoTV.text = promocode
                // Removes the listener so that no second promo code can be picked once one is
                // applied.
                promoTV.setOnClickListener(null)

                setBilling()
                adapter.notifyItemChanged(adapter.itemCount - 1)
            }
        }
    }

    /**
     * Shows the redeem link only when the user's points reach min_redeem_limit. Both point_value
     * and min_redeem_limit come from the same config object.
     */
    @Throws(JSONException::class)
    private fun configReferralPoint(configJSON: JSONObject) {
        if (isOrderEdit)
            return

        referralPoints = configJSON.getInt("referral_points")
        pointValue = configJSON.getInt("point_value")
        val minRedeemLimit = configJSON.getInt("min_redeem_limit")

        if (referralPoints >= minRedeemLimit) {
            promoDescTV.show()
            promoDescTV.text = getRedeemSpannable()
            promoDescTV.movementMethod = LinkMovementMethod()
        }
    }

    /**
     * Turns points into money as points divided by point_value, capped at subtotal plus delivery.
     * Example: 500 points at a point_value of 10 gives 50; if subtotal plus delivery is 40, the
     * discount becomes 40.
     */
    private fun onClickRedeemPoint() {

        promoTV.isClickable = false

        val discount = referralPoints.toFloat()/pointValue
        val itemTotal = adapter.subTotalAmount + adapter.deliveryCharge
        promoDiscount = if (discount > itemTotal) itemTotal else discount

        val redeemText = promoDiscount.toString()
        promoDescTV.text = getString(R.string.you_got_discount_of, redeemText)

        // Passed on to the order summary when the next button is tapped.
        pointsRedeemed = true

        setBilling()
        adapter.notifyItemChanged(adapter.itemCount - 1)
    }

    /**
     * Only the appended redeem text is clickable. The span runs from the end of the points message
     * to the end of the full string.
     */
    private fun getRedeemSpannable(): SpannableString {

        val text = getString(R.string.you_have_referral_points, referralPoints)
        val redeemText = getString(R.string.redeem_now)
        val fullText = text + redeemText

        val spannableString = SpannableString(fullText)

        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                onClickRedeemPoint()
            }
        }
        spannableString.setSpan(clickableSpan, text.length, fullText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        return spannableString
    }

    /**
     * The progress indicator is hidden on every completion. An error shows a dialog and stops
     * there. Otherwise the config object is handed to configReferralPoint.
     */
    private fun getConfig() {

        showProgress()

        val apiManager = APIManager(this)

        val responseListener = object: APIInteractionListener {

            override fun onCompleteTask(jsonObject: JSONObject?, error: String?) {
                hideProgress()

                if (error != null) {
                    AlertDialog.create(context, error)
                    return
                }

                if (jsonObject != null) {

                    val configJSON = jsonObject.getJSONObject("config")
                    configReferralPoint(configJSON)
                }
            }
        }

        apiManager.jsonObjectRequest(Urls.get_config, null, responseListener)
    }
}
