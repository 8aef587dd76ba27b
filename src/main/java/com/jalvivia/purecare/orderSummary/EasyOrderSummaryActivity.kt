/*
 * Shows a summary of the pending order taken from the checkout JSON stored in the session, and
 * submits it. loadResources copies both addresses, dates and time slots into fields, displays them
 * and then wires the place-order button. placeOrder rebuilds the request from those same fields.
 * On success it broadcasts order_placed and shows a dialog that cannot be cancelled, whose OK
 * button closes the screen.
 */
package com.jalvivia.purecare.orderSummary

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button

import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.R
import com.jalvivia.purecare.address.addressList.AddressItem
import com.jalvivia.purecare.volley.APIInteractionListener
import com.jalvivia.purecare.volley.APIManager
import com.jalsanix.widgets.AlertDialog

import kotlinx.android.synthetic.main.activity_easy_order_summary.*

import org.json.JSONObject
import com.jalvivia.purecare.volley.Urls

class EasyOrderSummaryActivity : BaseActivity() {

    /**
     * These fields are assigned in loadResources before the button listener is set, so placeOrder
     * always finds them initialized.
     */
    private lateinit var pickupDate: String
    private lateinit var pickupTimeSlot: String
    private lateinit var deliveryDate: String
    private lateinit var deliveryTimeSlot: String

    private lateinit var pickupAddress: AddressItem
    private lateinit var deliveryAddress: AddressItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_easy_order_summary)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.order_details)
    }

    override fun loadResources() {
        super.loadResources()

        // The getJSONObject and getString calls throw if any of these keys is missing from the
        // stored checkout data.
        val checkoutJSON = sessionHandler.getCheckoutJSON()
        pickupAddress = AddressItem(checkoutJSON.getJSONObject("pickup_address"))
        deliveryAddress = AddressItem(checkoutJSON.getJSONObject("delivery_address"))
        pickupDate = checkoutJSON.getString("pickup_date")
        deliveryDate = checkoutJSON.getString("delivery_date")
        pickupTimeSlot = checkoutJSON.getString("pickup_time")
        deliveryTimeSlot = checkoutJSON.getString("delivery_time")

        // A date D and slot S display as "D & S", and delivery uses the same format.
        pickupDateTV.text = pickupDate + " & " + pickupTimeSlot
        pickupAddressTV.text = pickupAddress.getFullAddress()

        deliveryDateTV.text = deliveryDate + " & " + deliveryTimeSlot
        deliveryAddressTV.text = deliveryAddress.getFullAddress()

        placeOrderButton.setOnClickListener {
            placeOrder()
        }
    }

    private fun showOrderSuccessDialog() {
        // The broadcast goes out before the dialog is built, so receivers get it whether or not
        // the user taps OK.
        sendBroadcast(Intent("order_placed"))
        val inflater = LayoutInflater.from(context)
        @SuppressLint("InflateParams")
        val dialogView = inflater.inflate(R.layout.layout_order_placed_dia, null)
        val okButton: Button = dialogView.findViewById(R.id.okButton)
        val viewBuilder = android.support.v7.app.AlertDialog.Builder(this)

        viewBuilder.setView(dialogView)
        val dia = viewBuilder.show()
        // With cancelling disabled, OK is the only way out, and it also finishes the activity.
        dia.setCancelable(false)

        okButton.setOnClickListener {
            dia.dismiss()
            finish()
        }
    }

    private fun placeOrder() {

        // Sends back the same addresses and strings that were read from the checkout JSON, under
        // the same keys.
        val args = JSONObject()
        args.put("pickup_address", pickupAddress.json)
        args.put("delivery_address", deliveryAddress.json)
        args.put("pickup_date", pickupDate)
        args.put("pickup_time", pickupTimeSlot)
        args.put("delivery_date", deliveryDate)
        args.put("delivery_time", deliveryTimeSlot)
        showProgress()
        APIManager(this).jsonObjectRequest(
                Urls.place_easy_order, args,
                object : APIInteractionListener {
                    override fun onCompleteTask(json: JSONObject?, error: String?) {
                        hideProgress()
                        // On error the screen stays open, so the order can be retried. Having no
                        // error counts as success even when json is null.
                        if (error != null) {
                            AlertDialog.create(context, error)
                        } else {
                            showOrderSuccessDialog()
                        }
                    }
                }
        )
    }

}
