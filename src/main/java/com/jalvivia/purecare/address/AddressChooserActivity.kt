/*
 * Lets the user choose a pickup address and a delivery address before checkout, starting from the
 * session's default address and letting delivery match pickup. Both change buttons and the pickup
 * prompt open AddressListActivity as a picker under request code 101, and isPickUpSelection
 * decides which slot the returned address fills. The next button saves both addresses to the
 * session, then either fetches a delivery charge and opens PurchaseActivity or opens
 * EasyOrderSummaryActivity, depending on the "order_type" extra. A receiver for the "order_placed"
 * action is registered in loadResources and unregistered in onDestroy.
 */
package com.jalvivia.purecare.address

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.R
import com.jalvivia.purecare.address.addressList.AddressItem
import com.jalvivia.purecare.address.addressList.AddressListActivity
import com.jalvivia.purecare.hide
import com.jalvivia.purecare.invisible
import com.jalvivia.purecare.orderSummary.EasyOrderSummaryActivity
import com.jalvivia.purecare.purchase.PurchaseActivity
import com.jalvivia.purecare.show
import com.jalvivia.purecare.volley.APIInteractionListener
import com.jalvivia.purecare.volley.APIManager
import com.jalsanix.widgets.AlertDialog
import kotlinx.android.synthetic.main.activity_address_chooser.*
import org.json.JSONObject
import com.jalvivia.purecare.volley.Urls

class AddressChooserActivity: BaseActivity() {

    private var pickupAddress: AddressItem?=null
    private var deliveryAddress: AddressItem?=null
    /**
     * Set by each button just before the picker opens and read in onActivityResult: true means the
     * returned address replaces pickup, false means it replaces delivery.
     */
    private var isPickUpSelection = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_chooser)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.select_address)

    }

    override fun loadResources() {
        super.loadResources()

        // This is set before the listener is attached, so this first check does not run the
        // mirroring code; setDefaultAddress fills both addresses instead.
        deliCB.isChecked = true
        // When checked, delivery copies the current pickup address and its change button is
        // disabled. If pickupAddress is null, delivery becomes null too, which keeps the next
        // button from proceeding.
        deliCB.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                deliChangeButton.isEnabled = false
                deliLocOverlay.show()
                deliveryAddress = pickupAddress
                deliveryAdrsTitleTV.text = deliveryAddress?.title
                deliveryAdrsTV.text = deliveryAddress?.getFullAddress()
            }
            else {
                deliChangeButton.isEnabled = true
                deliLocOverlay.invisible()
            }
        }

        deliChangeButton.setOnClickListener {
            isPickUpSelection = false
            openAddressChooser()
        }

        pickChangeButton.setOnClickListener {
            isPickUpSelection = true
            openAddressChooser()
        }

        selectPickupTV.setOnClickListener {
            isPickUpSelection = true
            openAddressChooser()
        }

        nextButton.setOnClickListener {
            // Both addresses must be non-null; otherwise the tap does nothing and shows no
            // message.
            if (pickupAddress!=null && deliveryAddress!=null) {
                sessionHandler.setCheckoutAddress(pickupAddress!!, deliveryAddress!!)
                showSelectionType()
            }
        }

        setDefaultAddress()
        registerReceiver(orderPlacedBroadCast, IntentFilter("order_placed"))
    }

    private fun setDefaultAddress() {
        val defaultAddress = sessionHandler.getDefaultAddress()
        // With no default address, only the pickup prompt stays usable: next is disabled and the
        // delivery section is hidden until a pickup address is chosen.
        if (defaultAddress==null) {
            pickupLocationGrid.invisible()
            pickChangeButton.invisible()
            pickChangeButton.isEnabled = false
            nextButton.isEnabled = false
            deliveryGrid.hide()
        }
        else {
            pickupAddress = defaultAddress
            deliveryAddress = defaultAddress
            selectPickupTV.hide()
            pickupLocationGrid.show()
            pickChangeButton.show()
            pickChangeButton.isEnabled = true
            nextButton.isEnabled = true
            deliveryGrid.show()
            pickupAdrsTitleTV.text = pickupAddress?.title
            deliveryAdrsTitleTV.text = deliveryAddress?.title
            pickupAdrsTV.text = pickupAddress?.getFullAddress()
            deliveryAdrsTV.text = deliveryAddress?.getFullAddress()
            deliChangeButton.isEnabled = false
        }
    }

    private fun openAddressChooser() {
        val intent = Intent(this, AddressListActivity::class.java)
        intent.putExtra("open_as_picker", true)
        // 101 is the request code that onActivityResult checks for.
        startActivityForResult(intent, 101)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode==101 && resultCode==Activity.RESULT_OK && intent!=null) {
            val addressString = intent.getStringExtra("address")
            // The picker returns the address as a JSON string under "address"; a missing or
            // malformed string makes the JSONObject constructor throw.
            val address = AddressItem(JSONObject(addressString))

            if (isPickUpSelection) {
                pickupAddress = address

                // For a first pickup with no delivery yet, delivery copies it and stays locked.
                // Otherwise unchecking fires the listener, which re-enables the delivery change
                // button and keeps the old delivery address. For example, with default A in both
                // slots, picking B gives pickup B and delivery A.
                if (deliveryAddress==null) {
                    deliveryAddress = address
                    deliCB.isChecked = true
                    deliChangeButton.isEnabled = false
                }
                else {
                    deliCB.isChecked = false
                }

                selectPickupTV.hide()
                pickupLocationGrid.show()
                pickChangeButton.show()
                pickChangeButton.isEnabled = true
                nextButton.isEnabled = true
                deliveryGrid.show()

                pickupAdrsTitleTV.text = pickupAddress?.title
                deliveryAdrsTitleTV.text = deliveryAddress?.title
                pickupAdrsTV.text = pickupAddress?.getFullAddress()
                deliveryAdrsTV.text = deliveryAddress?.getFullAddress()
            }
            else {
                // A delivery pick leaves the checkbox state as it is.
                deliveryAddress = address
                deliveryAdrsTitleTV.text = deliveryAddress?.title
                deliveryAdrsTV.text = deliveryAddress?.getFullAddress()
            }
        }
    }

    override fun onDestroy() {
        // This pairs with the registerReceiver call in loadResources.
        unregisterReceiver(orderPlacedBroadCast)
        super.onDestroy()
    }

    private fun showSelectionType() {

        val orderType = intent.getStringExtra("order_type")
        // Only "normal" orders need a delivery charge; any other value, including a missing extra,
        // goes straight to EasyOrderSummaryActivity.
        if (orderType == "normal") {
            calculateDeliveryCharge()
        }
        else {
            openScreen(EasyOrderSummaryActivity::class.java)
        }
    }

    private fun calculateDeliveryCharge() {
        val map = HashMap<String, String>()
        // The coordinates are sent as strings; toString on a null address gives "null".
        map["latitude"] = deliveryAddress?.lat.toString()
        map["longitude"] = deliveryAddress?.lng.toString()
        showProgress()
        APIManager(this).jsonObjectRequest(Urls.calculate_delivery_charge, map, object :APIInteractionListener{
            override fun onCompleteTask(json: JSONObject?, error: String?) {
                hideProgress()
                // On error the dialog is shown and no screen opens. On success, "delivery_charge"
                // is parsed as a Float and stored before PurchaseActivity opens; a non-numeric
                // value throws NumberFormatException.
                if (error!=null) {
                    AlertDialog.create(context, error)
                    return
                }
                json?.let {
                    val deliveryCharge = it.getString("delivery_charge")
                    sessionHandler.setDeliveryCharge(deliveryCharge.toFloat())
                    openScreen(PurchaseActivity::class.java)
                }
            }
        })
    }
}
