/*
 * Robolectric tests for the My Orders tabs, order editing and cancelling, the order details and
 * tracking screens, and the pricing screen, all against TestBackend. Each test starts with a new
 * logged-in account that has one Home address, and places its orders with direct HTTP calls. It
 * then builds the activities by hand and forwards each activity result with receiveResult. The
 * helpers share the token, home and address fields, so openHome or openMyOrders must run before
 * row, detailsOf or anything that reads home.
 */
package com.jalvivia.purecare.home.orders

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalvivia.purecare.R
import com.jalvivia.purecare.TestBackend
import com.jalvivia.purecare.dialogMessage
import com.jalvivia.purecare.loggedIn
import com.jalvivia.purecare.progressShown
import com.jalvivia.purecare.orderSummary.next
import com.jalvivia.purecare.orderSummary.row
import com.jalvivia.purecare.startPicasso
import com.jalvivia.purecare.text
import com.jalvivia.purecare.address.addressList.AddressListActivity
import com.jalvivia.purecare.basket.BasketActivity
import com.jalvivia.purecare.home.MainActivity
import com.jalvivia.purecare.home.pricing.ItemPriceListFragment
import com.jalvivia.purecare.purchase.ItemListFragment
import com.jalvivia.purecare.purchase.PurchaseActivity
import com.jalvivia.purecare.purchase.ServicesRVAdapter
import com.jalvivia.purecare.trackOrder.TrackOrderActivity
import com.jalvivia.purecare.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** My orders, edit, cancel, details, track and pricing, run from the home screen. */
@RunWith(RobolectricTestRunner::class)
class OrdersTest {
    /**
     * Session token of the account made in newAccount; postJson sends it as the "token" header and
     * addAddress and orderOnStandIn pass it to TestBackend.post.
     */
    private lateinit var token: String
    /**
     * Set by openHome; every screen lookup and home.next call below uses the instance built there.
     */
    private lateinit var home: MainActivity
    /**
     * Details object of the Home address, sent unchanged as both pickup and delivery address by
     * placeOrder.
     */
    private lateinit var address: JSONObject

    @Before
    fun newAccount() {
        // Read first so the backend is running before the login below uses it.
        TestBackend.backend
        startPicasso()
        token = loggedIn().getSessionToken()
        // Every test starts with this one address; tests that pick a new address add "Work" as a
        // second one.
        address = addAddress("Home", "7", "Main Road, Irbid", "32.5556")
    }

    // ---- stand-in and screen helpers ----

    private fun addAddress(tag: String, building: String, line: String, lat: String) = TestBackend.post("add_address",
        mapOf("title" to tag, "building" to building, "floor" to "1", "landmark" to "", "address" to line,
            "latitude" to lat, "longitude" to "35.85"), token).getJSONObject("details")

    /**
     * Posts a JSON body, unlike TestBackend.post, which takes a map, and parses the whole response
     * text as a JSONObject.
     */
    private fun postJson(path: String, body: JSONObject): JSONObject {
        val c = URL(TestBackend.backend.baseUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("token", token)
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /** Checks out and places a normal order (2 washed shirts); gives its id. */
    private fun placeOrder(): String {
        // cart_items maps service "1" to item "101" with quantity 2; the tests read these as the
        // order's 2 washed shirts.
        val checkout = postJson("checkout", JSONObject().put("pickup_address", address).put("delivery_address", address)
            .put("pickup_date", "2030-01-10").put("pickup_time", "9-11").put("delivery_date", "2030-01-12")
            .put("delivery_time", "5-7").put("cart_items", JSONObject().put("1", JSONObject().put("101", 2))))
        // Two steps: checkout returns details.order_id, then place_order confirms that id and
        // returns the order_id the lists show.
        return postJson("place_order", JSONObject().put("order_id", checkout.getJSONObject("details").getString("order_id")))
            .getString("order_id")
    }

    /**
     * Reads the backend's own copy of the order, so the tests can compare the screens with its
     * payable_amount, cart and addresses.
     */
    private fun orderOnStandIn(orderId: String) =
        TestBackend.post("order_details", mapOf("order_id" to orderId), token).getJSONObject("order_details")

    /**
     * Runs every task queued on the main looper, so posted UI updates land before the next
     * assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openHome(drawerItem: Int) {
        // setup() takes the activity through create, start and resume before the drawer item is
        // clicked.
        home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(drawerItem).performClick()
        idle()
    }

    private fun openMyOrders(): List<OrderListFragment> {
        openHome(R.id.myOrders)
        // The pager has two pages, active and all, so a count of 2 means both list fragments
        // exist; their order in the fragment list is what the (active, all) destructuring relies
        // on.
        waitUntil { (home.findViewById<ViewPager>(R.id.ordersVP).adapter?.count ?: 0) == 2 }
        return home.supportFragmentManager.fragments.filterIsInstance<OrderListFragment>()
    }

    /**
     * view!! requires the fragment's view to be created, which openMyOrders waits for.
     */
    private fun rows(list: OrderListFragment) = list.view!!.findViewById<RecyclerView>(R.id.ordersRV)

    /**
     * Walks every adapter position and matches the "Order ID: #<id>" text; first throws if the
     * order is not in the list.
     */
    private fun row(list: OrderListFragment, orderId: String): View = (0 until list.adapter.itemCount)
        .asSequence().map { rows(list).row(it) }.first { it.text(R.id.orderIdTV) == "Order ID: #$orderId" }

    /** Picks an entry of the edit dialog (0 pickup address, 1 delivery address, 2 items). */
    private fun chooseEdit(which: Int) {
        // Earlier dialogs stay in the shown list, so only a showing support AlertDialog with a
        // list view counts, taking the newest one.
        val dialog = ShadowDialog.getShownDialogs().last { it.isShowing && it is android.support.v7.app.AlertDialog && it.listView != null }
        val list = (dialog as android.support.v7.app.AlertDialog).listView
        // Clicking by position fires the dialog's item listener without needing a row view.
        list.performItemClick(null, which, which.toLong())
        idle()
    }

    /** Picks the address whose line is [line] in the address list opened as a picker by [from]. */
    private fun pickAddress(from: Activity, line: String) {
        // Takes the next pending start-for-result request from the opener; each pick consumes
        // exactly one request.
        val request = shadowOf(from).nextStartedActivityForResult
        assertTrue(request.intent.getBooleanExtra("open_as_picker", false))
        val picker = Robolectric.buildActivity(AddressListActivity::class.java, request.intent).setup().get()
        val rv = picker.findViewById<RecyclerView>(R.id.addressRV)
        // More than one row is needed because the tests that pick also added "Work"; rows are
        // matched by the end of their address text, since the text has more before the line.
        waitUntil { rv.childCount > 1 }
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.text(R.id.addressTV).endsWith(line) }.performClick()
        // The picker must finish on its own after the click; its result code and intent are then
        // handed back to the opener by hand.
        assertTrue(picker.isFinishing)
        shadowOf(from).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    /** In the purchase screen opened in edit mode by [from], adds one item of the first service's second row, then confirms in the basket. */
    private fun addTrousersAndConfirm(from: Activity) {
        // Runs the whole edit chain, opener to purchase to basket, then delivers results back in
        // reverse: basket to purchase, then purchase to opener.
        val request = shadowOf(from).nextStartedActivityForResult
        assertTrue(request.intent.getBooleanExtra("is_order_edit", false))
        val purchase = Robolectric.buildActivity(PurchaseActivity::class.java, request.intent).setup().get()
        waitUntil { purchase.supportFragmentManager.fragments.filterIsInstance<ItemListFragment>().isNotEmpty() }
        val items = purchase.supportFragmentManager.fragments.filterIsInstance<ItemListFragment>().first()
            .view!!.findViewById<RecyclerView>(R.id.itemListRV)
        // Row 0 showing "2" proves edit mode starts from the order's current quantities.
        waitUntil { items.childCount == 3 }
        assertEquals("2", items.getChildAt(0).text(R.id.countTV)) // the order's 2 shirts
        // One tap adds one unit of row 1; the backend later shows it as cart "1" item "102" with
        // quantity 1.
        items.getChildAt(1).findViewById<View>(R.id.incrIV).performClick()
        purchase.findViewById<View>(R.id.nextIV).performClick()
        val basketRequest = shadowOf(purchase).nextStartedActivityForResult
        assertTrue(basketRequest.intent.getBooleanExtra("is_order_edit", false))
        val basket = Robolectric.buildActivity(BasketActivity::class.java, basketRequest.intent).setup().get()
        basket.findViewById<View>(R.id.confirmEditButton).performClick()
        assertTrue(basket.isFinishing)
        shadowOf(purchase).receiveResult(basketRequest.intent, shadowOf(basket).resultCode, shadowOf(basket).resultIntent)
        // The purchase screen finishes only after it receives the basket's result.
        assertTrue(purchase.isFinishing)
        shadowOf(from).receiveResult(request.intent, shadowOf(purchase).resultCode, shadowOf(purchase).resultIntent)
    }

    private fun detailsOf(list: OrderListFragment, orderId: String): OrderDetailActivity {
        row(list, orderId).performClick()
        val details = home.next(OrderDetailActivity::class.java)
        // The pickup date text stays empty until the details have loaded.
        waitUntil { details.text(R.id.pickupDateTV).isNotEmpty() }
        return details
    }

    /**
     * Idles first so the toolbar menu is inflated, asserts the item exists, then fires it as if
     * the user had chosen it.
     */
    private fun menuAction(activity: Activity, id: Int) {
        idle()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        assertTrue(menu.findItem(id) != null)
        menu.performIdentifierAction(id, 0)
        idle()
    }

    // ---- tests ----

    @Test
    fun myOrdersTabsPageRefreshAndShowEmpty() {
        // 22 orders plus the delivered one make 23; both tabs show only the first page of 20.
        repeat(22) { placeOrder() }
        val delivered = placeOrder()
        // Stage 6 is shown as "Delivered", as the row check below asserts.
        TestBackend.backend.setOrderStage(delivered, 6)
        val (active, all) = openMyOrders()
        assertEquals(20, active.adapter.itemCount)
        assertEquals(20, all.adapter.itemCount)
        val tabs = home.findViewById<TabLayout>(R.id.categoryTabs)
        assertEquals("All Orders", (tabs.getTabAt(1)!!.customView as TextView).text)
        (tabs.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        // Child 0 of the TabLayout holds the tab views; clicking the second one must move the
        // pager to page 1.
        assertEquals(1, home.findViewById<ViewPager>(R.id.ordersVP).currentItem)
        assertEquals("Delivered", row(all, delivered).text(R.id.statusTV))

        // pull to refresh, while the next page is still loading: the list is the new first page
        // (Robolectric does not run the spinner's view animation, so the layout's own listener is called)
        val newest = placeOrder()
        val swipe = active.view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Scrolling to the end starts the next page load, so the refresh below runs while that
        // load is pending; 20 items afterwards shows that the refresh replaced the list instead of
        // adding to it.
        rows(active).scrollBy(0, 100000)
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").also { it.isAccessible = true }.get(swipe)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { !swipe.isRefreshing && !progressShown() }
        assertEquals(20, active.adapter.itemCount)
        idle()
        // The order placed just before the refresh must appear on the new first page.
        assertEquals("Order placed", row(active, newest).text(R.id.statusTV))

        // scrolling to the end loads the second page, also when the first try failed
        val network = home.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = network.activeNetworkInfo
        // With no active network, the next page load fails and shows the offline dialog instead.
        shadowOf(network).setActiveNetworkInfo(null)
        rows(active).scrollBy(0, 100000)
        assertTrue(dialogMessage().startsWith("Its looks like your internet connection is off"))
        shadowOf(network).setActiveNetworkInfo(online)
        // Scrolling away and back retries the load; 23 is the 20 first-page rows plus 3 more,
        // because the delivered order is left out of the active tab.
        rows(active).scrollBy(0, -100000)
        rows(active).scrollBy(0, 100000)
        waitUntil { active.adapter.itemCount == 23 }

        // an account without orders: both tabs show their message
        loggedIn()
        val (noActive, noOrders) = openMyOrders()
        assertEquals(0, noActive.adapter.itemCount)
        assertEquals(View.VISIBLE, noActive.view!!.findViewById<View>(R.id.errorView).visibility)
        assertEquals("No active order found", noActive.view!!.text(R.id.errorTV))
        assertEquals(View.VISIBLE, noOrders.view!!.findViewById<View>(R.id.errorView).visibility)
        assertEquals("No orders found", noOrders.view!!.text(R.id.errorTV))
    }

    @Test
    fun editOrderFromTheList() {
        val orderId = placeOrder()
        val stale = placeOrder()
        addAddress("Work", "40", "Far Street, Irbid", "32.60")
        val (active, _) = openMyOrders()
        idle()
        // The price is kept so the test can show that it changed after the delivery address edit.
        val price = row(active, orderId).text(R.id.priceTV)

        row(active, orderId).findViewById<View>(R.id.editIV).performClick()
        // Entry 1 is the delivery address.
        chooseEdit(1)
        pickAddress(home, "Far Street, Irbid")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Details updated" }
        val order = orderOnStandIn(orderId)
        assertEquals("Far Street, Irbid", order.getJSONObject("delivery_address").getString("address"))
        // The row must show the backend's new payable_amount with " JD", and it must differ from
        // the earlier price.
        assertEquals(order.getString("payable_amount") + " JD", row(active, orderId).text(R.id.priceTV))
        assertNotEquals(price, row(active, orderId).text(R.id.priceTV))

        row(active, orderId).findViewById<View>(R.id.editIV).performClick()
        chooseEdit(2)
        addTrousersAndConfirm(home)
        // Waits for the backend's cart to show one unit of item "102" under service "1" after the
        // trousers edit.
        waitUntil { orderOnStandIn(orderId).getJSONObject("cart").getJSONObject("1").optInt("102") == 1 }
        val edited = orderOnStandIn(orderId).getString("payable_amount") + " JD"
        waitUntil { row(active, orderId).text(R.id.priceTV) == edited }

        // an order that moved past stage 1 since the list loaded: the stand-in refuses, the app says so
        TestBackend.backend.setOrderStage(stale, 2)
        // The stale order moved to stage 2 after the list loaded, so its row still offers editing;
        // the refusal comes back from the backend as a dialog message.
        row(active, stale).findViewById<View>(R.id.editIV).performClick()
        chooseEdit(0)
        pickAddress(home, "Far Street, Irbid")
        assertEquals("This order can no longer be edited", dialogMessage())
    }

    @Test
    fun editOrderFromDetails() {
        val orderId = placeOrder()
        val stale = placeOrder()
        addAddress("Work", "40", "Far Street, Irbid", "32.60")
        val (active, _) = openMyOrders()
        idle()
        val details = detailsOf(active, orderId)
        // The same edit dialog opens from the details screen's toolbar menu; entry 0 is the pickup
        // address.
        menuAction(details, R.id.action_edit)
        chooseEdit(0)
        pickAddress(details, "Far Street, Irbid")
        // The details screen updates its own address text, so no list row is checked here.
        waitUntil { details.text(R.id.pickupAddressTV).endsWith("Far Street, Irbid") }

        menuAction(details, R.id.action_edit)
        chooseEdit(2)
        addTrousersAndConfirm(details)
        // Three children are the service header plus two item rows: the 2 shirts and the added
        // trousers.
        waitUntil { details.findViewById<android.widget.LinearLayout>(R.id.orderGrid).childCount == 3 }
        assertEquals(orderOnStandIn(orderId).getString("payable_amount") + " JD", details.text(R.id.totalTV))

        // past stage 1 the screen refuses the edit
        TestBackend.backend.setOrderStage(stale, 2)
        // Opened after the stage change, so the screen itself refuses the edit with a toast before
        // any request.
        val refused = detailsOf(active, stale)
        menuAction(refused, R.id.action_edit)
        assertEquals("You can't edit this order now", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cancelOrderFromListAndDetails() {
        val fromList = placeOrder()
        val fromDetails = placeOrder()
        val late = placeOrder()
        val (active, all) = openMyOrders()
        idle()

        val removed = row(active, fromList)
        removed.findViewById<View>(R.id.deleteIV).performClick()
        // The first message is the confirmation and the second is the result, read in that order.
        assertEquals("Are you sure you want to cancel this order?", dialogMessage())
        assertEquals("Your order has been cancelled.", dialogMessage())
        idle()
        // Three orders, minus the one cancelled, leaves two.
        assertEquals(2, active.adapter.itemCount)
        // taps on the row while it goes are ignored
        removed.findViewById<View>(R.id.deleteIV).performClick()
        removed.performClick()
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })

        val details = detailsOf(active, fromDetails)
        menuAction(details, R.id.action_cancel)
        dialogMessage() // confirmed
        assertEquals("Your order has been cancelled.", dialogMessage())
        // Cancelling from details closes the details screen.
        assertTrue(details.isFinishing)

        // an order past stage 1 cannot be cancelled
        TestBackend.backend.setOrderStage(late, 2)
        row(active, late).findViewById<View>(R.id.deleteIV).performClick()
        dialogMessage() // confirmed
        // A refused cancel shows the backend's message after the confirmation.
        assertEquals("This order can no longer be cancelled", dialogMessage())
        idle()

        // the all tab, refreshed, shows both as cancelled; the details screen says so too
        all.view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
        // onRefresh is called directly after setting the spinner, as the swipe gesture would.
        all.onRefresh()
        waitUntil { !all.view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing }
        idle()
        assertEquals("Cancelled", row(all, fromList).text(R.id.statusTV))
        assertEquals("Cancelled", row(all, fromDetails).text(R.id.statusTV))
        // The late order is at stage 2, so its row shows neither edit nor cancel.
        assertEquals(View.GONE, row(all, late).findViewById<View>(R.id.editIV).visibility) // past stage 1: no edit, no cancel
        assertEquals(View.GONE, row(all, late).findViewById<View>(R.id.deleteIV).visibility)
        val cancelled = detailsOf(all, fromList)
        assertEquals("Cancelled", cancelled.text(R.id.orderStatusTV))
        // A cancelled order has no track button.
        assertEquals(View.GONE, cancelled.findViewById<View>(R.id.trackOrderButton).visibility)
    }

    @Test
    fun orderDetailsDriverAndTrack() {
        val orderId = placeOrder()
        val order = orderOnStandIn(orderId)
        val (active, _) = openMyOrders()
        idle()
        var details = detailsOf(active, orderId)
        val screen = details.window.decorView
        // Date and time come from placeOrder's pickup_date and pickup_time, joined with " & ".
        assertEquals("2030-01-10 & 9-11", screen.text(R.id.pickupDateTV))
        assertEquals("2030-01-12 & 5-7", screen.text(R.id.deliveryDateTV))
        // Building "7", floor "1" and the address line from addAddress give "7\n1 Floor\nMain
        // Road, Irbid".
        assertEquals("7\n1 Floor\nMain Road, Irbid", screen.text(R.id.pickupAddressTV))
        assertEquals("7\n1 Floor\nMain Road, Irbid", screen.text(R.id.deliveryAddressTV))
        val grid = details.findViewById<android.widget.LinearLayout>(R.id.orderGrid)
        // Two children: the "Washing" service header and the one Shirt row with quantity 2.
        assertEquals(2, grid.childCount)
        assertEquals("Washing", grid.getChildAt(0).text(R.id.serviceNameTV))
        assertEquals("Shirt", grid.getChildAt(1).text(R.id.itemNameTV))
        assertEquals("Qty: 2", grid.getChildAt(1).text(R.id.quantityTV))
        assertEquals("1.00 JD", screen.text(R.id.subTotalTV))
        assertEquals(order.getString("payable_amount") + " JD", screen.text(R.id.totalTV))
        // At stage 1 there is no driver, so the driver grid is hidden.
        assertEquals(View.GONE, details.findViewById<View>(R.id.driverGrid).visibility)

        // from stage 2 the stand-in has a driver
        TestBackend.backend.setOrderStage(orderId, 2)
        // The details are opened again so they load the order at stage 2, which has a driver.
        details = detailsOf(active, orderId)
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.driverGrid).visibility)
        assertEquals("Omar Driver", details.text(R.id.driverNameTV))
        // The permission is granted before the click, and the test then expects an ACTION_CALL
        // intent with the driver's number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        details.findViewById<View>(R.id.buttonCallDriver).performClick()
        val call = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:962791111111", call.dataString)

        details.findViewById<View>(R.id.trackOrderButton).performClick()
        val track = details.next(TrackOrderActivity::class.java)
        val stages = track.findViewById<RecyclerView>(R.id.trackOrderRV)
        // Six tracking stages, from "Order placed" at index 0 to "Delivered" at index 5.
        waitUntil { stages.adapter!!.itemCount == 6 }
        assertEquals("Order placed", stages.row(0).text(R.id.statusTV))
        assertEquals("Delivered", stages.row(5).text(R.id.statusTV))
        val blue = ContextCompat.getColor(track, R.color.selectedBlue)
        val marked = (0 until 6).filter { stages.row(it).findViewById<TextView>(R.id.statusTV).currentTextColor == blue }
        // At stage 2 only index 1 is blue.
        assertEquals(listOf(1), marked)
        // the marked row's view, reused for a stage not reached yet, loses the blue
        val reused = stages.findViewHolderForAdapterPosition(1)!!
        // Rebinding the blue row's holder to position 4, which is not reached yet, checks that
        // binding resets the color instead of keeping the old one.
        stages.adapter!!.bindViewHolder(reused, 4)
        assertNotEquals(blue, reused.itemView.findViewById<TextView>(R.id.statusTV).currentTextColor)
    }

    @Test
    fun pricingShowsServicesAsTabsWithPrices() {
        openHome(R.id.pricing)
        val tabs = home.findViewById<RecyclerView>(R.id.serviceRV)
        // Three service tabs: Washing, Ironing and DryCleaning.
        waitUntil { tabs.childCount == 3 }
        assertEquals(listOf("Washing", "Ironing", "DryCleaning"), (0 until 3).map { tabs.getChildAt(it).text(R.id.serviceNameTV) })
        tabs.getChildAt(1).performClick()
        idle()
        // The pager follows the tab click, and the selected tab is marked by being disabled.
        assertEquals(1, home.findViewById<ViewPager>(R.id.purchaseVP).currentItem)
        assertFalse(tabs.getChildAt(1).isEnabled) // the shown service's tab is marked
        (tabs.adapter as ServicesRVAdapter).setSelection(1) // chosen again, it stays marked
        idle()
        assertFalse(tabs.getChildAt(1).isEnabled)
        // Page 1 of the pager matches tab 1, Ironing, whose two items carry these prices.
        val page = home.supportFragmentManager.fragments.filterIsInstance<ItemPriceListFragment>()[1]
        val prices = page.view!!.findViewById<RecyclerView>(R.id.itemListRV)
        assertEquals(listOf("Shirt 0.3 JD", "Trousers 0.4 JD"), (0 until prices.childCount).map {
            prices.getChildAt(it).text(R.id.itemNameTV) + " " + prices.getChildAt(it).text(R.id.itemPriceTV) })
    }
}
