/*
 * Follows a scheduled wash through PurchaseActivity, BasketActivity and OrderSummaryActivity. Each
 * screen is built from the intent the one before started and is waited on until it settles. The
 * helpers reach into the purchase pager's current page and its item-list rows. Item choices made
 * on the purchase tabs carry through to the basket, whose totals the summary repeats and the
 * placed order stores.
 */
package com.jalvivia.purecare.orderSummary

import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.EditText
import com.jalvivia.purecare.R
import com.jalvivia.purecare.SessionHandler
import com.jalvivia.purecare.TestBackend
import com.jalvivia.purecare.basket.BasketActivity
import com.jalvivia.purecare.purchase.PurchaseActivity
import com.jalvivia.purecare.splash.FragmentPagerAdapter
import com.jalvivia.purecare.tap
import com.jalvivia.purecare.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** The purchase page (service) now shown. */
fun PurchaseActivity.page(): View {
    val pager = findViewById<ViewPager>(R.id.purchaseVP)
    // The page is the adapter's item at the pager's current position, and view!! fails if that
    // page has no view yet.
    return (pager.adapter as FragmentPagerAdapter).getItem(pager.currentItem).view!!
}

/**
 * Taps the increment button on one row of the current page's item list, raising that item by one.
 */
fun PurchaseActivity.addOne(row: Int) = page().findViewById<RecyclerView>(R.id.itemListRV).row(row).findViewById<View>(R.id.incrIV).performClick()

fun PurchaseActivity.openTab(position: Int) {
    // Calling frames afterwards lets the pager switch to and lay out the new page before its rows
    // are read.
    findViewById<RecyclerView>(R.id.serviceRV).row(position).performClick()
    frames()
}

@RunWith(RobolectricTestRunner::class)
class OrderFlowTest {

    @Before
    fun startBackend() {
        TestBackend.backend
    }

    @Test
    fun normalOrderThroughPurchaseBasketAndSummary() {
        val chooser = loggedInHome().scheduleToChooser(R.id.scheduledWash)
        chooser.tap(R.id.nextButton)
        val purchase = chooser.settled().next(PurchaseActivity::class.java).settled()
        assertEquals(1.0f, SessionHandler(purchase).getDeliveryCharge())   // the stand-in's charge at the zone centre

        // Services as tabs; next refused while nothing is chosen
        val tabs = purchase.findViewById<RecyclerView>(R.id.serviceRV)
        // The tabs in order are 0 Washing, 1 Ironing and 2 DryCleaning.
        assertEquals(listOf("Washing", "Ironing", "DryCleaning"), (0..2).map { tabs.row(it).text(R.id.serviceNameTV) })
        assertFalse(purchase.findViewById<View>(R.id.nextIV).isEnabled)
        // performClick runs the click listener even though the view is disabled, which is how the
        // select_at_least_one_item toast is reached.
        purchase.findViewById<View>(R.id.nextIV).performClick()
        assertEquals(purchase.getString(R.string.select_at_least_one_item), ShadowToast.getTextOfLatestToast())

        // Two washed shirts, ironed trousers, and a coat found by search
        repeat(2) { purchase.addOne(0) }
        // Ironing tab, second row.
        purchase.openTab(1)
        purchase.addOne(1)
        purchase.tap(R.id.searchIV)
        purchase.findViewById<EditText>(R.id.searchET).setText("coat")
        val noMatch = { purchase.page().findViewById<View>(R.id.errorTV).visibility }
        // The search applies between 300 and 500 ms after typing: at 300 ms the no-match text is
        // still hidden, and by 500 ms it shows.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertEquals(View.GONE, noMatch())                                 // still typing
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertEquals(View.VISIBLE, noMatch())                              // no coat to iron
        // The coat is found on the DryCleaning tab, in its first row.
        purchase.openTab(2)
        assertEquals("Coat", purchase.page().findViewById<RecyclerView>(R.id.itemListRV).row(0).text(R.id.itemNameTV))
        purchase.addOne(0)
        // Two shirts, one pair of trousers and one coat make 4.
        assertEquals("4 items selected", purchase.text(R.id.selectedItemsTV))

        // Basket: one quantity updated, another change cancelled; totals with 5% VAT
        purchase.tap(R.id.nextIV)
        val basket = purchase.next(BasketActivity::class.java).settled()
        val rows = basket.findViewById<RecyclerView>(R.id.basketRV)
        // Rows are addressed by adapter position: 1 is the shirts, 5 the coat and 6 the totals
        // row.
        val shirts = rows.row(1)
        assertEquals("Shirt", shirts.text(R.id.itemNameTV))
        // Raising the count and then updating makes it 3 shirts.
        shirts.findViewById<View>(R.id.incrIV).performClick()
        shirts.findViewById<View>(R.id.updateButton).performClick()
        val coat = rows.row(5)
        // A pending change shows cancelUpdateButton, and cancelling restores the count to 1.
        coat.findViewById<View>(R.id.incrIV).performClick()
        assertEquals(View.VISIBLE, coat.findViewById<View>(R.id.cancelUpdateButton).visibility)
        coat.findViewById<View>(R.id.cancelUpdateButton).performClick()
        assertEquals("1", coat.text(R.id.countTV))
        val totals = rows.row(6)
        // Each amount is rounded to cents before comparing. The figures fit VAT at 5% of subtotal
        // plus delivery: (6.40 + 1.00) × 0.05 = 0.37, and the total is 7.40 + 0.37 = 7.77.
        assertEquals(listOf(6.40f, 1.00f, 0f, 0.37f, 7.77f), listOf(R.id.subTotalTV, R.id.deliveryChargeTV, R.id.discountTV,
            R.id.vatTV, R.id.totalTV).map { Math.round(totals.amount(it) * 100) / 100f })
        assertEquals("VAT 5%", totals.text(R.id.vatTitleTV))

        // The summary's figures from the stand-in's checkout; placing the order closes the flow
        basket.tap(R.id.nextIV)
        val summary = basket.next(OrderSummaryActivity::class.java).settled()
        // The same figures as the basket, formatted with two decimals and " JD".
        assertEquals("6.40 JD 1.00 JD 0.37 JD 7.77 JD", listOf(R.id.subTotalTV, R.id.deliveryChargeTV, R.id.vatTV, R.id.totalTV)
            .joinToString(" ") { summary.text(it) })
        val grid = summary.findViewById<ViewGroup>(R.id.orderGrid)
        // Only grid children that hold a quantityTV count, and sorting makes the check independent
        // of order: two items at 1 and the shirts at 3.
        assertEquals(listOf("Qty: 1", "Qty: 1", "Qty: 3"), (0 until grid.childCount)
            .mapNotNull { grid.getChildAt(it).findViewById<TextView>(R.id.quantityTV)?.text?.toString() }.sorted())
        summary.tap(R.id.placeOrderButton)
        summary.settled()
        // Placing the order finishes every earlier screen in the flow, while the summary stays
        // until OK is pressed.
        assertTrue(chooser.isFinishing && purchase.isFinishing && basket.isFinishing)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.okButton).performClick()
        assertTrue(summary.isFinishing)

        val placed = summary.orderHistory().getJSONArray("active").getJSONObject(0)
        // payable_amount must equal the basket total, and the cart entry read must hold 3,
        // matching the one item whose quantity is 3.
        assertEquals("normal 7.77 3", placed.getString("type") + " " + placed.getString("payable_amount") + " " +
            placed.getJSONObject("cart").getJSONObject("1").getInt("101"))
    }
}
