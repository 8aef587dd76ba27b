/*
 * Loads one order from the server, using the id passed in the launching intent, and fills the
 * driver, address, date, price and item views through setData. Editing starts from a chooser
 * dialog. Address changes open a picker with request code 101. Item changes first store the cart
 * and delivery charge in sessionHandler, then open the purchase screen with request code 102.
 * onActivityResult turns either result into an update request, and updateOrder re-renders through
 * setData when it succeeds. The fields carry state between these steps: orderProcessStage gates
 * edit and cancel, isPickUpSelection remembers which address the picker is for, and cartJSON,
 * deliveryCharge and discount hold values from the last load for the item edit.
 */
package com.jalvivia.purecare.home.orders

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.Config
import com.jalvivia.purecare.R
import com.jalvivia.purecare.Item
import com.jalvivia.purecare.address.addressList.AddressItem
import com.jalvivia.purecare.address.addressList.AddressListActivity
import com.jalvivia.purecare.hide
import com.jalvivia.purecare.invisible
import com.jalvivia.purecare.show
import com.jalvivia.purecare.purchase.PurchaseActivity
import com.jalvivia.purecare.purchase.ServiceItem
import com.jalvivia.purecare.trackOrder.TrackOrderActivity
import com.jalvivia.purecare.volley.APIInteractionListener
import com.jalvivia.purecare.volley.APIManager
import com.jalsanix.widgets.AlertDialog
import com.squareup.picasso.Picasso
import org.json.JSONObject
import java.util.HashMap
import com.jalvivia.purecare.volley.Urls

class OrderDetailActivity : BaseActivity() {
    /**
     * Set once in onCreate from the "order_id" extra and sent with every request. Because it is
     * lateinit, reading it before onCreate throws.
     */
    private lateinit var orderId: String
    /**
     * Stage of the last loaded order. Edit and cancel go ahead only when it is 1. It starts at 0,
     * so before the order loads both menu actions just show their refusal toast.
     */
    private var orderProcessStage = 0
    /**
     * Stays null until setData finds non-empty driver details. The call button ignores taps while
     * it is null.
     */
    private var driverMobile: String? = null
    /**
     * Replaced only in the priced branch of setData, and handed to sessionHandler when items are
     * edited.
     */
    private var cartJSON = JSONObject()
    /**
     * Set from the order's "type". Only the value "fast" changes behaviour here.
     */
    private var type = "normal"
    /**
     * Written just before the address picker opens and read when its 101 result returns, to choose
     * which address field is edited.
     */
    private var isPickUpSelection = false
    /**
     * Parsed from the order's string amount in setData and stored in sessionHandler for the item
     * edit.
     */
    private var deliveryCharge: Float = 0f
    /**
     * Parsed in setData and passed as the "discount" extra to the purchase screen.
     */
    private var discount: Float = 0f
    /**
     * Taken from the last load and forwarded to the track order screen.
     */
    private var washingStage = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        orderId = intent.getStringExtra("order_id")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The title is the id with a hash in front, so an id of "1234" shows as "#1234".
        supportActionBar?.title = "#" + orderId
    }

    override fun loadResources() {
        super.loadResources()

        // The driver heading and grid start hidden. setData shows them only when the order has
        // driver details.
        findViewById<View>(R.id.titleTV0).hide()
        findViewById<View>(R.id.driverGrid).hide()

        findViewById<Button>(R.id.buttonCallDriver).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (driverMobile != null) {
                    callDriver()
                }
            }
        })

        // The views are ready at this point, so the order request is sent and setData fills them
        // from the response.
        getOrderDetails()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Whether the menu appears depends on the launching intent, not on the loaded order. With
        // no "stage" extra the default is 1, so a "normal" order still gets the menu. The actions
        // re-check the loaded orderProcessStage.
        if (intent.getIntExtra("stage", 1) == 1 && intent.getStringExtra("type") != "fast") {
            menuInflater.inflate(R.menu.menu_order_details, menu)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The result of super is ignored, and true is returned for every item.
        super.onOptionsItemSelected(item)

        if (item!!.itemId == R.id.action_edit) {
            if (orderProcessStage != 1) {
                Toast.makeText(this, getString(R.string.cant_edit_this_order), Toast.LENGTH_SHORT).show()
            } else {
                showEditDialog()
            }
        } else if (item.itemId == R.id.action_cancel) {
            if (orderProcessStage != 1) {
                Toast.makeText(this, getString(R.string.cant_cancel_this_order), Toast.LENGTH_SHORT).show()
            } else {
                // On "yes" the dialog calls cancelOrder. "No" has a null action.
                AlertDialog(this)
                        .setMessage(getString(R.string.cancel_confirmation_msg),
                                getString(R.string.cancel_order))
                        .setAction(View.OnClickListener {
                            cancelOrder()
                        }, getString(R.string.yes))
                        .setFailureAction(null, getString(R.string.no))
                        .show()
            }
        }

        return true
    }

    /**
     * Takes a View so it has the click-handler shape. The id and washing stage it sends come from
     * the most recent load.
     */
    fun onClickTrackOrder(v: View) {
        val bundle = Bundle()
        bundle.putString("order_id", orderId)
        bundle.putInt("washing_stage", washingStage)
        openScreen(TrackOrderActivity::class.java, bundle)
    }

    /**
     * Stage and type are read first because every branch below depends on them. Missing keys make
     * the org.json getters throw JSONException.
     */
    fun setData(order: JSONObject) {
        type = order.getString("type")
        washingStage = order.getInt("washing_stage")
        orderProcessStage = order.getInt("stage")
        if(orderProcessStage != Config.canceledOrderStageId) {
            val driverDetails = order.getJSONObject("driver_details")
            // An empty driver_details object leaves the driver section in whatever state it was
            // already in.
            if (driverDetails.length() > 0) {
                findViewById<View>(R.id.titleTV0).show()
                findViewById<View>(R.id.driverGrid).show()
                val driverName = driverDetails.getString("name")
                driverMobile = driverDetails.getString("mob_no")
                findViewById<TextView>(R.id.driverNameTV).text = driverName
                findViewById<TextView>(R.id.driverMobileTV).text = driverMobile
            }
        } else {
            // For a cancelled order, the track button is hidden and the status reads the cancelled
            // text in red. Driver details are not read.
            findViewById<View>(R.id.trackOrderButton).hide()
            findViewById<TextView>(R.id.orderStatusTV).text = getString(R.string.canceled_order)
            findViewById<TextView>(R.id.orderStatusTV).setTextColor(Color.RED)
        }

        val pickupAddressItem = AddressItem(order.getJSONObject("pickup_address"))
        val deliveryAddressItem = AddressItem(order.getJSONObject("delivery_address"))

        val pickupDate = order.getString("pickup_date")
        val deliveryDate = order.getString("delivery_date")

        val pickupTime = order.getString("pickup_time")
        val deliveryTime = order.getString("delivery_time")

        // Date and time are joined with " & " into a single label.
        findViewById<TextView>(R.id.pickupDateTV).text = "$pickupDate & $pickupTime"
        findViewById<TextView>(R.id.pickupAddressTV).text = pickupAddressItem.getFullAddress()
        findViewById<TextView>(R.id.deliveryDateTV).text = "$deliveryDate & $deliveryTime"
        findViewById<TextView>(R.id.deliveryAddressTV).text = deliveryAddressItem.getFullAddress()

        // The subtotal arrives as a string. toFloat throws NumberFormatException if it is not
        // numeric.
        val subTotalAmount = order.getString("sub_total").toFloat()

        // A fast order with a subtotal of "0" parses to 0f and has no priced items, so the
        // summary, item list and their titles are hidden. In that case cartJSON, deliveryCharge
        // and discount keep their previous values.
        if (type == "fast" && subTotalAmount == 0f) {
            findViewById<View>(R.id.summaryGrid).hide()
            findViewById<View>(R.id.titleTV4).hide()
            findViewById<View>(R.id.orderGrid).hide()
            findViewById<View>(R.id.titleTV3).invisible()
        } else {
            cartJSON = order.getJSONObject("cart_json")
            deliveryCharge = order.getString("delivery_charge").toFloat()
            discount = order.getString("discount").toFloat()

            // The labels format the raw strings through Config, not the parsed floats. The payable
            // total comes from the server, not from a local sum.
            findViewById<TextView>(R.id.subTotalTV).text = Config.getCurrencyFormatedString(order.getString("sub_total"))
            findViewById<TextView>(R.id.deliveryChargeTV).text = Config.getCurrencyFormatedString(order.getString("delivery_charge"))
            findViewById<TextView>(R.id.discountTV).text = Config.getCurrencyFormatedString(order.getString("discount"))
            findViewById<TextView>(R.id.totalTV).text = Config.getCurrencyFormatedString(order.getString("payable_amount"))

            findViewById<TextView>(R.id.vatTV).text = Config.getCurrencyFormatedString(order.getString("vat"))
            findViewById<TextView>(R.id.vatTitleTV).text = "VAT"

            // Only priced orders build the item list.
            setupOrderDetails(order)
        }
    }

    /**
     * "cart" maps each service id to an object keyed by item ids. Each service header is followed
     * by that service's item rows. Both ids are looked up in "service" and "products", and a
     * missing id throws JSONException.
     */
    private fun setupOrderDetails(order: JSONObject) {
        val cart = order.getJSONObject("cart")
        val servicesJSON = order.getJSONObject("service")
        val productsJSON = order.getJSONObject("products")

        // Clearing the grid first stops a reload from updateOrder from duplicating rows.
        findViewById<LinearLayout>(R.id.orderGrid).removeAllViews()

        for (serviceID in cart.keys()) {
            val serviceItem = ServiceItem(servicesJSON.getJSONObject(serviceID))
            addServiceView(serviceItem)
            val subCart = cart.getJSONObject(serviceID)
            for (itemID in subCart.keys()) {
                val item = Item(productsJSON.getJSONObject(itemID))
                addItemView(item)
            }
        }
    }

    private fun addServiceView(item: ServiceItem) {
        // Inflated with the grid as parent but not attached, so the grid's layout params apply and
        // addView places the view at the end.
        val serviceView = LayoutInflater.from(this).inflate(R.layout.layout_basket_service,
                findViewById<LinearLayout>(R.id.orderGrid), false)
        val serviceIV = serviceView.findViewById<ImageView>(R.id.serviceIV)
        val serviceNameTV = serviceView.findViewById<TextView>(R.id.serviceNameTV)
        serviceIV.setImageResource(item.srcNormal)
        serviceNameTV.text = item.name
        findViewById<LinearLayout>(R.id.orderGrid).addView(serviceView)
    }

    private fun addItemView(item: Item) {
        val itemView = LayoutInflater.from(this).inflate(R.layout.layout_ordered_item,
                findViewById<LinearLayout>(R.id.orderGrid), false)
        val ivImage = itemView.findViewById<ImageView>(R.id.itemIV)
        val tvName = itemView.findViewById<TextView>(R.id.itemNameTV)
        val tvPrice = itemView.findViewById<TextView>(R.id.itemPriceTV)
        val tvQty = itemView.findViewById<TextView>(R.id.quantityTV)
        // An item with quantity 3 shows "Qty: 3".
        tvQty.text = "Qty: ${item.quantity}"
        tvName.text = item.getItemName(getLanguage())
        tvPrice.text = item.getItemPrice()

        // The placeholder is shown while the image loads and again if loading fails.
        Picasso.get()
                .load(item.getImage())
                .error(R.drawable.placeholder).placeholder(R.drawable.placeholder).into(ivImage)

        findViewById<LinearLayout>(R.id.orderGrid).addView(itemView)
    }

    /**
     * Posts the order id with progress shown until the callback runs. An error shows a dialog that
     * closes the screen when tapped. A response is unwrapped from "order_details". If both
     * response and error are null, nothing is shown.
     */
    private fun getOrderDetails() {
        val params = HashMap<String, String>()
        params["order_id"] = orderId
        showProgress()

        APIManager(context).jsonObjectRequest(Urls.orderDetails, params, object : APIInteractionListener {
            override fun onCompleteTask(response: JSONObject?, error: String?) {
                hideProgress()
                if (error != null) {
                    AlertDialog.create(context, error, object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            finish()
                        }
                    })
                    return
                }
                response?.let {
                    setData(it.getJSONObject("order_details"))
                }
            }
        })
    }

    /**
     * Both the error dialog and the success dialog finish the activity when tapped, so the
     * cancelled state is never drawn on this screen.
     */
    private fun cancelOrder() {
        val params = HashMap<String, String>()
        params["order_id"] = orderId
        showProgress()

        APIManager(context).jsonObjectRequest(Urls.cancel_order, params, object : APIInteractionListener {
            override fun onCompleteTask(response: JSONObject?, error: String?) {
                hideProgress()
                if (error != null) {
                    AlertDialog.create(context, error, object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            finish()
                        }
                    })
                    return
                }

                response?.let {
                    AlertDialog.create(context, getString(R.string.order_canceled_status), object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            finish()
                        }
                    })
                }
            }
        })
    }

    /**
     * The number is "tel:" followed by driverMobile, so "12345" becomes "tel:12345". ACTION_CALL
     * needs CALL_PHONE, while ACTION_DIAL does not.
     */
    private fun callDriver() {
        // Calls directly when permitted, otherwise opens the dialer
        requestPermission(arrayOf(android.Manifest.permission.CALL_PHONE)) { granted ->
            if (granted) {
                val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + driverMobile))
                startActivity(intent)
            } else {
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + driverMobile))
                startActivity(intent)
            }
        }
    }

    private fun showEditDialog() {
        // The order of this array must match the when indexes below: 0 is pickup address, 1 is
        // delivery address, 2 is items.
        val items = arrayOf(getString(R.string.change_pickup_address), getString(R.string.change_delivery_address), getString(R.string.change_items))
        val builder = android.support.v7.app.AlertDialog.Builder(this)
        builder.setItems(items, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                when (which) {
                    0 -> {
                        isPickUpSelection = true
                        openAddressChooser()
                    }
                    1 -> {
                        isPickUpSelection = false
                        openAddressChooser()
                    }
                    2 -> {
                        // Before the purchase screen opens with request 102, the last loaded cart
                        // and delivery charge go into sessionHandler and the discount goes into an
                        // extra.
                        sessionHandler.setIntentData(cartJSON.toString())
                        sessionHandler.setDeliveryCharge(deliveryCharge)
                        val intent = Intent(context, PurchaseActivity::class.java)
                        intent.putExtra("is_order_edit", true)
                        intent.putExtra("discount", discount)
                        startActivityForResult(intent, 102)
                    }
                }
            }
        })
        builder.show()
    }

    private fun openAddressChooser() {
        val intent = Intent(this@OrderDetailActivity, AddressListActivity::class.java)
        // The picker's result returns through onActivityResult with request code 101.
        intent.putExtra("open_as_picker", true)
        startActivityForResult(intent, 101)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 101: address picked, 102: items edited
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            data?.let {
                // The "address" extra is parsed as JSON and sent whole. The constructor throws if
                // the text is not valid JSON.
                val selectedAddress = JSONObject(it.getStringExtra("address"))
                val params = JSONObject()
                params.put("order_id", orderId)
                // edit_field names the key that carries the new address, such as "pickup_address".
                if (isPickUpSelection) {
                    params.put("edit_field", "pickup_address")
                    params.put("pickup_address", selectedAddress)
                } else {
                    params.put("edit_field", "delivery_address")
                    params.put("delivery_address", selectedAddress)
                }
                updateOrder(params)
            }
        } else if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            val params = JSONObject()
            params.put("order_id", orderId)
            // The edited cart is read back from sessionHandler, not from the result intent.
            params.put("cart_items", sessionHandler.getCartJSON())
            params.put("edit_field", "items")

            updateOrder(params)
        }
    }

    /**
     * Sends a JSON body, unlike the form parameters used for the load and cancel requests. An
     * error shows a dialog but keeps the screen open. Success shows a toast and re-runs setData,
     * which rebuilds the item grid.
     */
    private fun updateOrder(params: JSONObject) {
        showProgress()
        APIManager(this@OrderDetailActivity)
                .jsonObjectRequest(Urls.update_order, params, object : APIInteractionListener {
                    override fun onCompleteTask(response: JSONObject?, error: String?) {
                        hideProgress()
                        if (error != null) {
                            AlertDialog.create(context, error)
                            return
                        }

                        response?.let {
                            Toast.makeText(context, getString(R.string.details_updated), Toast.LENGTH_SHORT).show()
                            setData(it.getJSONObject("order_details"))
                        }
                    }
                })
    }
}
