/*
 * Checks the pickup and delivery address chooser for a user with two saved addresses. changeTo
 * opens the saved-address list for a result and asserts it shows Home then Work with no row menu.
 * It then returns Work to the chooser. The test toggles the same-as-pickup box around these
 * changes, checks both titles after each step, and checks the stored checkout after Next.
 */
package com.jalvivia.purecare.address

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import com.jalvivia.purecare.R
import com.jalvivia.purecare.SessionHandler
import com.jalvivia.purecare.TestBackend
import com.jalvivia.purecare.address.addressList.AddressListActivity
import com.jalvivia.purecare.orderSummary.*
import com.jalvivia.purecare.tap
import com.jalvivia.purecare.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddressChooserTest {

    @Before
    fun startBackend() {
        // Touched so the backend is running and its address is set before the app makes any
        // request.
        TestBackend.backend
    }

    /** A change button opens the saved addresses as a picker; a tap on the second returns it. */
    private fun changeTo(chooser: AddressChooserActivity, button: Int) {
        chooser.tap(button)
        val picker = chooser.nextForResult(AddressListActivity::class.java).settled()
        val rows = picker.findViewById<RecyclerView>(R.id.addressRV)
        assertEquals(listOf("Home", "Work"), (0..1).map { rows.row(it).text(R.id.addressTitleTV) })
        assertEquals(View.GONE, rows.row(1).findViewById<View>(R.id.moreButton).visibility)
        rows.row(1).performClick()
        chooser.receive(picker)
    }

    @Test
    fun takesTheDefaultChangesBothAndMirrorsPickup() {
        val home = loggedInHome()
        // Work is added second with building 44, so it is the list's second row and the one
        // changeTo picks.
        TestBackend.post("add_address", zoneAddress + mapOf("title" to "Work", "building" to "44"), SessionHandler(home).getSessionToken())
        val chooser = home.scheduleToChooser(R.id.scheduledWash)
        val sameAsPickup = chooser.findViewById<CheckBox>(R.id.deliCB)
        fun shown() = chooser.text(R.id.pickupAdrsTitleTV) + "/" + chooser.text(R.id.deliveryAdrsTitleTV)

        assertEquals("Home/Home", shown())
        assertTrue(sameAsPickup.isChecked)
        assertFalse(chooser.findViewById<View>(R.id.deliChangeButton).isEnabled)
        // Unticked first, since the delivery change button stays disabled while the box is ticked.
        sameAsPickup.performClick()
        changeTo(chooser, R.id.deliChangeButton)
        assertEquals("Home/Work", shown())
        assertTrue(chooser.text(R.id.deliveryAdrsTV).startsWith("44\n"))
        // Ticking the box again copies pickup back onto delivery.
        sameAsPickup.performClick()
        assertEquals("Home/Home", shown())
        changeTo(chooser, R.id.pickChangeButton)
        assertEquals("Work/Home", shown())
        // Changing pickup unticks the box instead of moving delivery along with it.
        assertFalse(sameAsPickup.isChecked)
        sameAsPickup.performClick()
        assertEquals("Work/Work", shown())

        frames()
        // getGlobalVisibleRect returns false when no part of the button lies on screen.
        assertTrue("Next is off screen", chooser.findViewById<View>(R.id.nextButton).getGlobalVisibleRect(Rect()))
        chooser.tap(R.id.nextButton)
        chooser.settled()
        val checkout = SessionHandler(chooser).getCheckoutJSON()
        // After the last tick both addresses are Work, so each carries building 44 in the stored
        // checkout.
        assertEquals("44/44", checkout.getJSONObject("pickup_address").getString("door_buildig_no") + "/" +
            checkout.getJSONObject("delivery_address").getString("door_buildig_no"))
    }
}
