/*
 * Robolectric tests for the logged-in user's account: the drawer's account page and the screens it
 * opens, EditActivity's validation, profile save and OTP-confirmed mobile change, and
 * ChangePswdActivity's field checks and password change. Each test first sets up a session with
 * loggedIn under its own mobile number, then drives real activities and idles the main looper so
 * posted work runs before it asserts. Results are checked on screen and also behind it: through
 * SessionHandler for the stored profile, and through TestBackend's lastOtp and check_login for
 * what the server holds.
 */
package com.jalvivia.purecare.profileEdit

import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.jalvivia.purecare.R
import com.jalvivia.purecare.SessionHandler
import com.jalvivia.purecare.TestBackend
import com.jalvivia.purecare.dialogMessage
import com.jalvivia.purecare.loggedIn
import com.jalvivia.purecare.tap
import com.jalvivia.purecare.text
import com.jalvivia.purecare.address.addressList.AddressListActivity
import com.jalvivia.purecare.home.nextScreen
import com.jalvivia.purecare.home.openHome
import com.jalvivia.purecare.home.profileMenu
import com.jalvivia.purecare.home.screen
import com.jalvivia.purecare.home.shown
import com.jalvivia.purecare.home.tapDrawer
import com.jalvivia.purecare.settings.SettingsActivity
import com.jalvivia.purecare.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Before
    fun startBackend() {
        // Only reads TestBackend.backend, so whatever its first access sets up has happened before
        // any test talks to it.
        TestBackend.backend
    }

    @Test
    fun accountShowsTheProfileAndOpensItsScreens() {
        loggedIn("2797000011", "Salma Odeh")
        val home = openHome()
        home.tapDrawer(R.id.accountItem)
        val view = home.shown().view!!
        assertEquals("Salma Odeh", view.text(R.id.nameTV))
        // The page is expected to show the mobile with a +962 prefix, while the edit screen holds
        // the bare ten digits.
        assertEquals("+962797000011", view.text(R.id.mobileTV2))
        assertEquals("2797000011@mail.test", view.text(R.id.mailTV))

        home.profileMenu(R.string.edit_profile)
        assertEquals(EditActivity::class.java.name, home.nextScreen().screen)
        home.profileMenu(R.string.menu_change_password)
        assertEquals(ChangePswdActivity::class.java.name, home.nextScreen().screen)
        view.tap(R.id.addressTV)
        assertEquals(AddressListActivity::class.java.name, home.nextScreen().screen)
        view.tap(R.id.settingsTV)
        assertEquals(SettingsActivity::class.java.name, home.nextScreen().screen)
    }

    @Test
    fun editProfileSavesNameAndMailAndANewMobileAfterItsOtp() {
        loggedIn("2797000012", "Salma Odeh")
        val edit = Robolectric.buildActivity(EditActivity::class.java).setup().get()
        val (name, mail, mobile) = listOf(R.id.fullNameET, R.id.mailET, R.id.mobileET).map { edit.findViewById<EditText>(it) }
        // The mobile field starts with the session's number, and submitting it unchanged is the
        // path that saves without an OTP.
        assertEquals("2797000012", mobile.text.toString())
        // the Update button below the mobile field, wired by the layout's android:onClick
        val update = (mobile.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(mobile) + 1) }
        // A click only queues the work, and idling the main looper runs it so errors and dialogs
        // are in place before the next assertion.
        fun submit() { update.performClick(); shadowOf(getMainLooper()).idle() }

        // One submit with both fields bad must flag both, so validation does not stop at the first
        // error.
        name.setText("")
        mail.setText("not-a-mail")
        submit()
        assertEquals(edit.getString(R.string.required_field), name.error.toString())
        assertEquals(edit.getString(R.string.ivalid_mail), mail.error.toString())
        name.setText("Salma Haddad")
        mail.setText("salma@mail.test")
        // Name and mail are now valid, so only the five-digit mobile is left to fail, and that
        // failure shows as a dialog rather than a field error.
        mobile.setText("27970")
        submit()
        assertEquals(edit.getString(R.string.enter_10_digit_mobile_number), dialogMessage())

        mobile.setText("2797000012")
        submit()
        // The save completes after the idle in submit, so the test polls for the toast before
        // reading the session.
        waitUntil { ShadowToast.getTextOfLatestToast() == edit.getString(R.string.profile_info_has_been_updated) }
        val session = SessionHandler(edit)
        assertEquals("Salma Haddad", session.getUserFullName())
        assertEquals("salma@mail.test", session.getUserMail())

        // A number that differs from the session's brings up an OTP dialog instead of saving at
        // once.
        mobile.setText("2797000099")
        submit()
        waitUntil { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.otpET) != null }
        val otp = ShadowDialog.getLatestDialog()
        // The code is the one the backend last issued to the new number.
        otp.findViewById<EditText>(R.id.otpET).setText(TestBackend.backend.lastOtp("2797000099"))
        otp.findViewById<View>(R.id.submitButton).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == edit.getString(R.string.mobile_number_has_been_updated) }
        assertEquals("2797000099", session.getUserMobile())
        assertEquals("2797000099", mobile.text.toString())
    }

    @Test
    fun changePasswordChecksItsFieldsAndTheCurrentPassword() {
        loggedIn("2797000013", password = "secret1")
        val screen = Robolectric.buildActivity(ChangePswdActivity::class.java).setup().get()
        val (current, new, confirm) = listOf(R.id.currentET, R.id.newET, R.id.confirmET).map { screen.findViewById<EditText>(it) }
        fun done() { screen.findViewById<View>(R.id.doneButton).performClick(); shadowOf(getMainLooper()).idle() }

        // With every field empty, current and confirm get the required-field error; the new field
        // is not asserted here.
        done()
        assertEquals(screen.getString(R.string.required_field), current.error.toString())
        assertEquals(screen.getString(R.string.required_field), confirm.error.toString())
        // A three-character new password fails the five-character minimum even though it matches
        // its confirmation.
        current.setText("secret1"); new.setText("abc"); confirm.setText("abc")
        done()
        assertEquals(screen.getString(R.string.password_must_contain_atleast_5_character), new.error.toString())
        // The length is fine now, so the differing confirmation is what fails.
        new.setText("newpass1"); confirm.setText("newpass2")
        done()
        assertEquals("Password mismatch", dialogMessage())

        // Every local check passes now, so the wrong current password is left for the backend's
        // reply to reject.
        current.setText("wrong1"); confirm.setText("newpass1")
        done()
        assertEquals(screen.getString(R.string.incorrect_current_password), dialogMessage())
        current.setText("secret1")
        done()
        assertEquals("Your password has been changed.", dialogMessage())
        assertTrue(screen.isFinishing)
        // check_login with the new password returns user_details, which shows the server really
        // changed it.
        assertTrue(TestBackend.post("check_login", mapOf("mobile" to "2797000013", "password" to "newpass1", "type" to "normal")).has("user_details"))
    }
}
