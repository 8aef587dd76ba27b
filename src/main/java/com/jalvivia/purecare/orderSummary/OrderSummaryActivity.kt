/*
 * Builds an order confirmation screen from the checkout data saved in the session. loadResources
 * reads the addresses, dates and time slots, fills the header views and posts them with the cart,
 * promo code and points flag to the order-summary endpoint. The returned "details" object fills
 * the price fields, saves the VAT percentage and adds one service row followed by its item rows to
 * orderGrid. The order id from that response goes back with the schedule when the place-order
 * button is tapped. On success the activity broadcasts "order_placed" and shows a dialog that
 * closes the screen.
 */
package com.jalvivia.purecare.orderSummary

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.Config
import com.jalvivia.purecare.Item
import com.jalvivia.purecare.R
import com.jalvivia.purecare.address.addressList.AddressItem
import com.jalvivia.purecare.purchase.ServiceItem
import com.jalvivia.purecare.volley.APIInteractionListener
import com.jalvivia.purecare.volley.APIManager
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_orders.*

import org.json.JSONObject
import com.jalvivia.purecare.volley.Urls

class OrderSummaryActivity : BaseActivity() {

    /**
     * These lateinit fields are assigned in loadResources and read by both requests, so reading
     * one before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var pickupAddress : AddressItem
    private lateinit var deliveryAddress : AddressItem
    private lateinit var pickupDate : String
    private lateinit var deliveryDate : String
    private lateinit var pickupTimeSlot : String
    private lateinit var deliveryTimeSlot : String

    private var promocode = ""
    /**
     * Holds the id from the summary response. It stays empty until setData runs, and placeOrder
     * sends whatever value it holds.
     */
    private var orderTempId = ""
    private var pointsRedeemed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orders)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Copied only when present, so a missing extra leaves the empty default that is sent as
        // the promocode parameter.
        if(intent.hasExtra("promocode"))
            promocode = intent.getStringExtra("promocode")

        // A missing extra reads as false, so points are not redeemed.
        pointsRedeemed = intent.getBooleanExtra("points_redeemed", false)

        supportActionBar?.title = getString(R.string.order_details)
    }

    override fun loadResources() {
        super.loadResources()

        // getJSONObject and getString throw JSONException when a key is absent, so the checkout
        // JSON must contain all six keys.
        val checkoutJson = sessionHandler.getCheckoutJSON()

        pickupAddress = AddressItem(checkoutJson.getJSONObject("pickup_address"))
        deliveryAddress = AddressItem(checkoutJson.getJSONObject("delivery_address"))
        pickupDate = checkoutJson.getString("pickup_date")
        deliveryDate = checkoutJson.getString("delivery_date")
        pickupTimeSlot = checkoutJson.getString("pickup_time")
        deliveryTimeSlot = checkoutJson.getString("delivery_time")

        // Date and slot share one label, e.g. a date "D" and slot "S" show as "D & S".
        pickupDateTV.text = "$pickupDate & $pickupTimeSlot"
        pickupAddressTV.text = pickupAddress.getFullAddress()

        deliveryDateTV.text = "$deliveryDate & $deliveryTimeSlot"
        deliveryAddressTV.text = deliveryAddress.getFullAddress()

        // Called only after all six fields are assigned, because the request body reads each of
        // them.
        getOrderSummary()

        // The listener is registered after the fields are set, so a tap can always read the
        // addresses and schedule.
        placeOrderButton.setOnClickListener {
            placeOrder()
        }

    }

    /**
     * Expects the "details" object. Every amount passes through Config.getCurrencyFormatedString,
     * and any missing key throws before the later views are filled.
     */
    fun setData(json : JSONObject) {
        orderTempId = json.getString("order_id")
        subTotalTV.text = Config.getCurrencyFormatedString(json.getString("sub_total"))
        deliveryChargeTV.text = Config.getCurrencyFormatedString(json.getString("delivery_charge"))
        discountTV.text = Config.getCurrencyFormatedString(json.getString("discount"))
        totalTV.text = Config.getCurrencyFormatedString(json.getString("payable_amount"))
        vatTV.text = Config.getCurrencyFormatedString(json.getString("vat"))

        // getInt needs a numeric value. For example, vat_percent 5 gives the title "VAT 5%".
        val vatPercentageInt = json.getInt("vat_percent")

        sessionHandler.setVATPercentage(vatPercentageInt)

        vatTitleTV.text = "VAT $vatPercentageInt%"

        setupOrderDetails(json)
    }

    private fun showOrderSuccessDialog() {

        // The broadcast is sent before the dialog appears, so receivers are notified even if the
        // user never taps OK.
        sendBroadcast(Intent("order_placed"))

        val view = LayoutInflater.from(context).inflate(R.layout.layout_order_placed_dia, null)

        var okButton = view.findViewById<Button>(R.id.okButton)

        var dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setView(view)

        val dialog = dialogBuilder.show()

        // With cancel disabled, back presses and outside taps do nothing, so okButton is the only
        // exit and it also finishes the activity.
        dialog.setCancelable(false)

        okButton.setOnClickListener {
            dialog.dismiss()
            finish()
        }
    }

    /**
     * cart_json maps service ids to objects keyed by item id. Only these keys are read here, and
     * each one is looked up in service_json or products_json. Each service row is added just
     * before its items, so the grid reads as grouped blocks.
     */
    private fun setupOrderDetails(json : JSONObject) {
        val cartJSON = json.getJSONObject("cart_json")
        val servicesJSON = json.getJSONObject("service_json")
        val itemsJSON = json.getJSONObject("products_json")

        val serviceKeys = cartJSON.keys()
        while(serviceKeys.hasNext()) {
            val serviceId = serviceKeys.next()
            val service = ServiceItem(servicesJSON.getJSONObject(serviceId))

            addServiceView(service)

            val itemIds = cartJSON.getJSONObject(serviceId).keys()
            while(itemIds.hasNext()) {
                val itemId = itemIds.next()
                // The quantity shown comes from the products_json entry, not from the cart entry's
                // value.
                val item = Item(itemsJSON.getJSONObject(itemId))
                addItemView(item)
            }
        }
    }

    private fun addServiceView(service : ServiceItem) {
        // Inflating against orderGrid without attaching gives the row the grid's layout params.
        // addView then attaches it.
        val serviceView = LayoutInflater.from(this).inflate(R.layout.layout_basket_service, orderGrid, false)

        val serviceIV = serviceView.findViewById<ImageView>(R.id.serviceIV)
        val serviceNameTV = serviceView.findViewById<TextView>(R.id.serviceNameTV)

        serviceIV.setImageResource(service.srcNormal)
        serviceNameTV.text = service.name

        orderGrid.addView(serviceView)
    }

    private fun addItemView(item : Item) {
        val itemView = LayoutInflater.from(this).inflate(R.layout.layout_ordered_item, orderGrid, false)

        val itemIV = itemView.findViewById<ImageView>(R.id.itemIV)
        val itemNameTV = itemView.findViewById<TextView>(R.id.itemNameTV)
        val itemPriceTV = itemView.findViewById<TextView>(R.id.itemPriceTV)
        val quantityTV = itemView.findViewById<TextView>(R.id.quantityTV)
        quantityTV.text = "Qty: ${item.quantity}"
        itemNameTV.text = item.getItemName(getLanguage())
        itemPriceTV.text = item.getItemPrice()

        // The placeholder shows while the image loads and stays if loading fails.
        Picasso
            .get()
            .load(item.getImage())
            .error(R.drawable.placeholder)
            .placeholder(R.drawable.placeholder)
            .into(itemIV)

        orderGrid.addView(itemView)


    }

    private fun getOrderSummary() {
        val params = JSONObject()
        params.put("pickup_address", pickupAddress.json)
        params.put("delivery_address", deliveryAddress.json)
        params.put("pickup_date", pickupDate)
        params.put("pickup_time", pickupTimeSlot)
        params.put("delivery_date", deliveryDate)
        params.put("delivery_time", deliveryTimeSlot)
        params.put("cart_items", sessionHandler.getCartJSON())
        params.put("promocode", promocode)
        params.put("points_redeemed", pointsRedeemed)

        // Every showProgress is matched by hideProgress at the start of the callback, whatever the
        // outcome.
        showProgress()

        APIManager(this).jsonObjectRequest(Urls.orderSummary, params, object : APIInteractionListener{
            override fun onCompleteTask(json: JSONObject?, error: String?) {
                hideProgress()
                when {
                    error != null -> {
                        // Without a summary there is nothing to confirm, so dismissing the error
                        // closes the activity.
                        com.jalsanix.widgets.AlertDialog.create(context, error, View.OnClickListener {
                            finish()
                        })
                    }
                    // If both json and error are null, no branch runs and the price fields stay
                    // unfilled.
                    json != null -> {
                        setData(json.getJSONObject("details"))
                    }
                }

            }
        })
    }

    /**
     * Sends only the temporary order id and the schedule. The cart, promo code and points flag
     * went with the summary request.
     */
    private fun placeOrder() {
        val orderJSON = JSONObject()
        orderJSON.put("order_id", orderTempId)
        orderJSON.put("pickup_address", pickupAddress.json)
        orderJSON.put("delivery_address", deliveryAddress.json)
        orderJSON.put("pickup_date", pickupDate)
        orderJSON.put("pickup_time", pickupTimeSlot)
        orderJSON.put("delivery_date", deliveryDate)
        orderJSON.put("delivery_time", deliveryTimeSlot)

        showProgress()

        APIManager(this).jsonObjectRequest(Urls.placeOrder, orderJSON, object : APIInteractionListener{
            override fun onCompleteTask(json: JSONObject?, error: String?) {
                hideProgress()
                if(error != null) {
                    // This dialog has no listener, so the activity stays open with the button
                    // still active.
                    com.jalsanix.widgets.AlertDialog.create(context, error)
                } else {
                    // Taken whenever error is null, even if json is null.
                    showOrderSuccessDialog()
                }
            }
        })
    }

}
