/*
 * Robolectric test that opens the schedule screen from a logged-in home screen and checks the
 * scheduling rules. It checks that Next is refused until pickup date, pickup slot and delivery
 * slot are all set, and that the date picker starts at tomorrow. It checks that the chosen values
 * reach the next screen's intent and the session's checkout JSON. It also checks the fast-wash
 * delivery date.
 */
package com.jalvivia.purecare.home

import android.app.DatePickerDialog
import com.jalvivia.purecare.R
import com.jalvivia.purecare.ScheduleActivity
import com.jalvivia.purecare.SessionHandler
import com.jalvivia.purecare.TestBackend
import com.jalvivia.purecare.address.AddressChooserActivity
import com.jalvivia.purecare.orderSummary.*
import com.jalvivia.purecare.tap
import com.jalvivia.purecare.text
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ScheduleFragmentTest {

    @Before
    fun startBackend() {
        // Read only for its effect before each test; the value is discarded.
        TestBackend.backend
    }

    /**
     * Formats today plus the given number of days with a fixed US locale, so it matches the
     * screen's own date text; inDays(1) is tomorrow.
     */
    private fun inDays(days: Int, pattern: String = "dd/MM/yyyy") =
        SimpleDateFormat(pattern, Locale.US).format(Calendar.getInstance().apply { add(Calendar.DATE, days) }.time)

    @Test
    fun scheduleNormalAndFastWash() {
        val home = loggedInHome()
        home.tap(R.id.scheduledWash)
        val schedule = home.next(ScheduleActivity::class.java)
        val missing = schedule.getString(R.string.please_check_all_fields)

        schedule.tap(R.id.buttonNext)
        assertEquals(missing, ShadowToast.getTextOfLatestToast())
        schedule.pickTomorrow()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The picker's minDate is formatted to a day so that its time of day does not matter.
        assertEquals(inDays(1), SimpleDateFormat("dd/MM/yyyy", Locale.US).format(picker.datePicker.minDate))
        assertEquals(inDays(1), schedule.text(R.id.pickupDateTV))
        assertEquals(inDays(5), schedule.text(R.id.deliveryDateTV))       // normal: 4 days after pickup
        schedule.pickSlot(R.id.pickupTimeSlotTV, 0)
        // Clears the earlier "missing" toast, so the next assertion can only pass if Next shows it
        // again.
        ShadowToast.reset()
        schedule.tap(R.id.buttonNext)
        assertEquals(missing, ShadowToast.getTextOfLatestToast())        // the delivery slot is missing
        schedule.pickSlot(R.id.deliveryTimeSlotTV, 2)
        // Slot index 2 reads "01:00 PM to 03:00 PM", and the pickup slot 0 picked above is "09:00
        // AM to 11:00 AM", as the checkout check below shows.
        assertEquals("01:00 PM to 03:00 PM", schedule.text(R.id.deliveryTimeSlotTV))

        schedule.tap(R.id.buttonNext)
        assertEquals("normal", schedule.next(AddressChooserActivity::class.java).intent.getStringExtra("order_type"))
        val checkout = SessionHandler(schedule).getCheckoutJSON()
        // The checkout stores dates as yyyy-MM-dd, while the screen shows dd/MM/yyyy.
        assertEquals(inDays(1, "yyyy-MM-dd") + " 09:00 AM to 11:00 AM " + inDays(5, "yyyy-MM-dd") + " 01:00 PM to 03:00 PM",
            listOf("pickup_date", "pickup_time", "delivery_date", "delivery_time").joinToString(" ") { checkout.getString(it) })

        home.tap(R.id.fastWash)
        val fast = home.next(ScheduleActivity::class.java)
        fast.pickTomorrow()
        assertEquals(inDays(2), fast.text(R.id.deliveryDateTV))             // fast: the next day
    }
}
