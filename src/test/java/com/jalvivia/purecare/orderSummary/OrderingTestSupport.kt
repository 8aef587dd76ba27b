/*
 * Shared steps for the ordering tests. loggedInHome logs in a user with an optional zone address
 * and opens MainActivity, and scheduleToChooser drives ScheduleActivity to the address chooser.
 * next, nextForResult and receive act as the system: they build the started screen from its intent
 * and hand results back. settled, frames and row pace the main looper so that backend replies,
 * pagers and lists are ready before a test reads them. orderHistory queries order_history with the
 * session token the app stored.
 */
package com.jalvivia.purecare.orderSummary

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.jalsanix.widgets.picker.PickerBottomSheet
import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.R
import com.jalvivia.purecare.ScheduleActivity
import com.jalvivia.purecare.SessionHandler
import com.jalvivia.purecare.TestBackend
import com.jalvivia.purecare.loggedIn
import com.jalvivia.purecare.tap
import com.jalvivia.purecare.text
import com.jalvivia.purecare.address.AddressChooserActivity
import com.jalvivia.purecare.home.MainActivity
import com.jalvivia.purecare.home.openHome
import com.jalvivia.purecare.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** An address inside the stand-in's service zone (at its centre), as add_address takes it. */
val zoneAddress = mapOf("title" to "Home", "latitude" to "32.5556", "longitude" to "35.85",
    "address" to "University Street, Irbid", "building" to "7", "floor" to "1", "landmark" to "")

/** Registers a fresh user (with one address when asked), logs it in and opens home. */
fun loggedInHome(withAddress: Boolean = true): MainActivity {
    // takeIf passes zoneAddress only when withAddress is true, and null otherwise.
    loggedIn(address = zoneAddress.takeIf { withAddress })
    return openHome()
}

fun MainActivity.openDrawer() {
    // Passing false opens the drawer without animation, and frames then lets it lay out.
    findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.START, false)
    frames()
}

/** Opens the screen this one started last, as the system would; fails when it is another one. */
fun <T : Activity> Activity.next(cls: Class<T>): T {
    // The intent is taken off the queue, so a second call sees the next screen. An empty queue
    // fails with a message naming this activity.
    val intent = shadowOf(this).nextStartedActivity ?: throw AssertionError("nothing started from $this")
    assertEquals(cls.name, intent.component!!.className)
    return Robolectric.buildActivity(cls, intent).setup().get()
}

fun <T : Activity> Activity.nextForResult(cls: Class<T>): T {
    // Reads the next entry of the for-result queue, then checks its class as next does.
    val intent = shadowOf(this).nextStartedActivityForResult.intent
    assertEquals(cls.name, intent.component!!.className)
    return Robolectric.buildActivity(cls, intent).setup().get()
}

/** Hands the result of a screen this one started back to it. */
fun Activity.receive(from: Activity) = shadowOf(this).receiveResult(from.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)

/** Runs until the stand-in has answered and the screen's progress bar is gone. */
fun <T : BaseActivity> T.settled(): T {
    // Relies on the screen setting progressBar to null when its progress ends. Returning this
    // allows chaining, as in settled().next(...).
    waitUntil { progressBar == null }
    return this
}

/** Lets the main looper run a few frames, so lists and pagers lay out their rows. */
fun frames() = ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100))

/** A list row, scrolled to as a user would. */
fun RecyclerView.row(position: Int): View {
    // findViewHolderForAdapterPosition gives null for rows that are not laid out, so the list is
    // scrolled and the looper run first. The !! fails if the row still has no holder.
    scrollToPosition(position)
    frames()
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** An amount as the app shows it ("7.77 JD"). */
fun View.amount(id: Int) = text(id).removeSuffix(" JD").toFloat()

fun ScheduleActivity.pickTomorrow() {
    // Opens the date dialog and accepts the date it opens on with the positive button, then runs
    // the looper so the choice is applied.
    tap(R.id.pickupDateTV)
    (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    ShadowLooper.idleMainLooper()
}

fun ScheduleActivity.pickSlot(field: Int, row: Int) {
    tap(field)
    // The newest PickerBottomSheet is the last one in the fragment list, and the row index picks
    // one of its root layout's children.
    val sheet = supportFragmentManager.fragments.filterIsInstance<PickerBottomSheet>().last()
    (sheet.view as LinearLayout).getChildAt(row).performClick()
}

/** From home: a wash button, tomorrow, the first time slots, next. */
fun MainActivity.scheduleToChooser(washButton: Int): AddressChooserActivity {
    // Each step takes its started intent through next, so the chain fails at the first screen that
    // is not the expected one. Row 0 is used for both the pickup and the delivery slot.
    tap(washButton)
    val schedule = next(ScheduleActivity::class.java)
    schedule.pickTomorrow()
    schedule.pickSlot(R.id.pickupTimeSlotTV, 0)
    schedule.pickSlot(R.id.deliveryTimeSlotTV, 0)
    schedule.tap(R.id.buttonNext)
    return schedule.next(AddressChooserActivity::class.java)
}

/** The user's orders as the stand-in lists them (newest first). */
fun Activity.orderHistory(): JSONObject =
    TestBackend.post("order_history", mapOf("type" to "both"), SessionHandler(this).getSessionToken()).getJSONObject("orders")
