/*
 * Lets the user choose item quantities for each service and builds a cart from them before opening
 * the basket screen. The product list is fetched once. Each service that has items gets an entry
 * in the horizontal service list and an ItemListFragment page at the same position, and the page
 * and selection callbacks keep the two in step. Fragments report quantity changes through
 * updateItem, which edits cartJSON (service id to a map of item id to quantity), and refreshCount
 * sums that map for the counter and the next button. In order-edit mode the cart is preloaded from
 * the session, and an OK result from the basket is passed back to this screen's caller.
 */
package com.jalvivia.purecare.purchase

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.Config
import com.jalvivia.purecare.Item
import com.jalvivia.purecare.R
import com.jalvivia.purecare.basket.BasketActivity
import com.jalvivia.purecare.hide
import com.jalvivia.purecare.show
import com.jalvivia.purecare.splash.FragmentPagerAdapter
import com.jalvivia.purecare.volley.APIInteractionListener
import com.jalvivia.purecare.volley.APIManager
import com.jalsanix.widgets.AlertDialog

import kotlinx.android.synthetic.main.activity_purchase.*

import org.json.JSONObject
import com.jalvivia.purecare.volley.Urls

class PurchaseActivity : BaseActivity(), ItemInteractionListener {

    /**
     * Total quantity across the cart, set only by refreshCount; the next button checks it before
     * leaving the screen.
     */
    private var selectedItems: Int = 0
    /**
     * Shape is {serviceId: {itemId: quantity}}; updateItem removes services with no items left, so
     * every service key here holds at least one item.
     */
    private var cartJSON = JSONObject()
    private lateinit var pagerAdapter: FragmentPagerAdapter
    private lateinit var serviceAdapter: ServicesRVAdapter
    /**
     * Debounce interval in milliseconds for search input.
     */
    private val delay: Long = 400
    private var isOrderEdit = false
    private val handler = Handler()
    private var lastTextEdit: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Only an explicit true flag loads the saved cart. If the session data is empty, cartJSON
        // stays an empty object.
        if (intent.hasExtra("is_order_edit") &&
                intent.getBooleanExtra("is_order_edit", false)) {
            isOrderEdit = true
            val cartData = sessionHandler.getIntentData()
            if (cartData.isNotEmpty()) {
                cartJSON = JSONObject(cartData)
            }
        }

        supportActionBar?.title = getString(R.string.orders)
    }

    override fun loadResources() {
        searchContainer.hide()
        closeIV.hide()
        nextIV.isEnabled = false
        selectedItemsTV.text = getString(R.string.items_selected, "0")

        // Tapping a service moves the pager to the same position, which works because getItems
        // adds services and fragments in the same order. If search is open, the newly shown page
        // re-runs its search.
        serviceAdapter = ServicesRVAdapter(context, object : ServiceInteractionListener {
            override fun onSelectService(position: Int) {
                purchaseVP.setCurrentItem(position, true)
                if (searchContainer.visibility == View.VISIBLE) {
                    (pagerAdapter.getItem(position) as ItemListFragment).search()
                }
            }
        })
        serviceRV.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        serviceRV.adapter = serviceAdapter

        pagerAdapter = FragmentPagerAdapter(supportFragmentManager)
        purchaseVP.adapter = pagerAdapter

        purchaseVP.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
            // Swiping pages updates the highlighted service so the list matches the pager.
            override fun onPageSelected(position: Int) {
                serviceAdapter.setSelection(position)
                if (searchContainer.visibility == View.VISIBLE) {
                    (pagerAdapter.getItem(position) as ItemListFragment).search()
                }
            }
        })

        nextIV.setOnClickListener {
            if (selectedItems == 0) {
                Toast.makeText(context, getString(R.string.select_at_least_one_item), Toast.LENGTH_SHORT).show()
            } else {
                // The cart is stored in the session before either path, so BasketActivity reads
                // the latest quantities.
                sessionHandler.setCartJSON(cartJSON)
                if (!isOrderEdit) {
                    openScreen(BasketActivity::class.java)
                } else {
                    // In edit mode the discount from this screen's intent is forwarded, and
                    // request code 101 is matched in onActivityResult.
                    val nextIntent = Intent(context, BasketActivity::class.java)
                    nextIntent.putExtra("is_order_edit", true)
                    nextIntent.putExtra("discount", intent.getFloatExtra("discount", 0f))
                    startActivityForResult(nextIntent, 101)
                }
            }
        }
        searchIV.setOnClickListener {
            searchContainer.show()
            searchIV.hide()
        }
        closeIV.setOnClickListener {
            searchET.setText("")
        }
        searchET.addTextChangedListener(textWatcher)
        getItems()
        // Registered here and unregistered in onDestroy, so loadResources must run before the
        // activity is destroyed.
        registerReceiver(orderPlacedBroadCast, IntentFilter("order_placed"))
    }

    private fun getItems() {
        showProgress()
        APIManager(this).jsonObjectRequest(
                Urls.getProductList,
                null,
                object : APIInteractionListener {
                    override fun onCompleteTask(json: JSONObject?, errorMsg: String?) {
                        hideProgress()
                        if (errorMsg != null) {
                            AlertDialog.create(context, errorMsg)
                        } else if (json != null) {
                            // index counts only services that were added, so the first service
                            // that has items is the one marked selected, even if earlier services
                            // had empty item arrays.
                            var index = 0
                            val servicesJSON = json.getJSONObject("services")
                            sessionHandler.setProductsJSON(servicesJSON)
                            for (key in servicesJSON.keys()) {
                                val serviceJSON = servicesJSON.getJSONObject(key)
                                val itemArray = serviceJSON.getJSONArray("items")
                                if (itemArray.length() > 0) {
                                    serviceJSON.remove("items")
                                    val serviceItem = ServiceItem(serviceJSON)
                                    if (index == 0) {
                                        serviceItem.isSelected = true
                                    }
                                    serviceAdapter.addItem(serviceItem)
                                    val itemListJSON: JSONObject
                                    // Each fragment starts from that service's slice of the
                                    // existing cart. A service not in the cart gets an empty
                                    // object.
                                    if (cartJSON.has(serviceItem.id)) {
                                        itemListJSON = cartJSON.getJSONObject(serviceItem.id)
                                    } else {
                                        itemListJSON = JSONObject()
                                    }
                                    val itemListFragment = ItemListFragment.newInstance(itemArray, itemListJSON)
                                    itemListFragment.listener = (this@PurchaseActivity)
                                    pagerAdapter.addFragment(itemListFragment)
                                    index++
                                }
                            }
                            serviceAdapter.notifyDataSetChanged()
                            pagerAdapter.notifyDataSetChanged()
                            // Only edit mode can start with a non-empty cart, so only then does
                            // the counter need refreshing after loading.
                            if (isOrderEdit) {
                                refreshCount()
                            }
                        }
                    }
                }
        )
    }

    /**
     * The service entry is taken out, the item is dropped, and the entry is put back only if it
     * still holds something. For example, with cart {"3":{"12":2}}, setting item 12 to 0 leaves
     * {"3":{}}, which is not re-added, so the cart becomes {}.
     */
    override fun updateItem(item: Item) {
        var serviceJSON = JSONObject()
        if (cartJSON.has(item.getServiceId())) {
            serviceJSON = cartJSON.getJSONObject(item.getServiceId())
            cartJSON.remove(item.getServiceId())
            if (serviceJSON.has(item.getId())) {
                serviceJSON.remove(item.getId())
            }
        }
        if (item.quantity != 0) {
            serviceJSON.put(item.getId(), item.quantity)
        }
        if (serviceJSON.length() > 0) {
            cartJSON.put(item.getServiceId(), serviceJSON)
        }
        refreshCount()
        Config.logMessage("Added qty: ${item.quantity} \n item: $cartJSON")
    }

    /**
     * Sums quantities, not distinct items: {"3":{"12":2,"14":1}} gives 3. This also enables the
     * next button only when the count is above zero.
     */
    private fun refreshCount() {
        var count = 0
        for (key in cartJSON.keys()) {
            val serviceJSON = cartJSON.getJSONObject(key)
            for (itemId in serviceJSON.keys()) {
                count += serviceJSON.getInt(itemId)
            }
        }
        selectedItemsTV.text = getString(R.string.items_selected, "$count")
        nextIV.isEnabled = (count > 0)
        selectedItems = count
    }

    private fun doSearch(key: String) {
        // Applies the query through the adapter to the page currently shown.
        pagerAdapter.setSearch(key, purchaseVP.currentItem)
    }

    private val textWatcher = object : TextWatcher {
        // Non-empty text schedules the checker after delay; clearing the field resets the search
        // at once without waiting.
        override fun afterTextChanged(edit: Editable?) {
            if (edit != null) {
                if (edit.isNotEmpty()) {
                    closeIV.show()
                    lastTextEdit = System.currentTimeMillis()
                    handler.postDelayed(inputFinishChecker, delay)
                } else {
                    doSearch("")
                    closeIV.hide()
                }
            }
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            // Cancels any pending check on every change, so only the last edit's post survives and
            // rapid typing triggers one search.
            handler.removeCallbacks(inputFinishChecker)
        }
    }

    // Runs the search once typing has paused
    val inputFinishChecker = Runnable {
        if (System.currentTimeMillis() > lastTextEdit + delay - 500) {
            doSearch(searchET.text.toString())
        }
    }

    override fun onDestroy() {
        unregisterReceiver(orderPlacedBroadCast)
        super.onDestroy()
    }

    /**
     * When the basket finishes with OK for request 101, this screen also returns OK and closes,
     * passing the result back to whoever started it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            requestCode == 101 && resultCode == Activity.RESULT_OK -> {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }
}
