/*
 * Checks the fast-wash path, where the address chooser leads straight to EasyOrderSummaryActivity
 * without picking items. The summary shows the schedule and the address, and placing the order
 * closes the screens. order_history then lists an order of type fast with an empty cart.
 */
package com.jalvivia.purecare.orderSummary

import android.view.View
import com.jalvivia.purecare.R
import com.jalvivia.purecare.SessionHandler
import com.jalvivia.purecare.TestBackend
import com.jalvivia.purecare.tap
import com.jalvivia.purecare.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EasyOrderSummaryTest {

    @Before
    fun startBackend() {
        TestBackend.backend
    }

    @Test
    fun fastOrderIsPlacedWithoutItems() {
        val chooser = loggedInHome().scheduleToChooser(R.id.fastWash)
        chooser.tap(R.id.nextButton)
        val summary = chooser.next(EasyOrderSummaryActivity::class.java)
        val checkout = SessionHandler(summary).getCheckoutJSON()
        // The first slot picked in scheduleToChooser appears after the pickup date taken from the
        // checkout JSON.
        assertEquals(checkout.getString("pickup_date") + " & 09:00 AM to 11:00 AM", summary.text(R.id.pickupDateTV))
        // Built from zoneAddress, one part per line: building 7, floor 1 shown as "1 Floor", then
        // the address line.
        assertEquals("7\n1 Floor\nUniversity Street, Irbid", summary.text(R.id.deliveryAddressTV))

        summary.tap(R.id.placeOrderButton)
        // After the reply the chooser has already finished, while the summary closes only once the
        // success dialog's OK is pressed.
        summary.settled()
        assertTrue(chooser.isFinishing)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.okButton).performClick()
        assertTrue(summary.isFinishing)

        val placed = summary.orderHistory().getJSONArray("active").getJSONObject(0)
        // The newest active order must be fast, carry the checkout's delivery date, and have an
        // empty cart, printed as {}.
        assertEquals("fast " + checkout.getString("delivery_date") + " {}",
            placed.getString("type") + " " + placed.getString("delivery_date") + " " + placed.getJSONObject("cart"))
    }
}
