/*
 * Runs ForgotPasswordActivity's two stages against TestBackend. First a mobile number is sent to
 * get an OTP; then the OTP and a new password are confirmed, after which a login with the new
 * password must open home. The second stage's views exist only once the first reply has arrived,
 * so they are looked up by id after waiting. The second test leaves the screen before each reply
 * and checks that a refusal then shows no dialog.
 */
package com.jalvivia.purecare.loginSignup.forgotPassword

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.jalsanix.widgets.CustomET
import com.jalvivia.purecare.R
import com.jalvivia.purecare.TestBackend
import com.jalvivia.purecare.dialogMessage
import com.jalvivia.purecare.home.MainActivity
import com.jalvivia.purecare.loginSignup.LoginActivity
import com.jalvivia.purecare.loginSignup.error
import com.jalvivia.purecare.progressShown
import com.jalvivia.purecare.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ForgotPasswordActivityTest {

    @Before
    fun startBackend() {
        TestBackend.backend
    }

    @Test
    fun resetWithOtpThenLoginWithTheNewPassword() {
        // The account starts with oldpass1, and the end of the test proves that password was
        // replaced.
        TestBackend.register("2794000004", "oldpass1", "Huda Forgot")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.forgotTV).performClick()
        val controller = Robolectric.buildActivity(ForgotPasswordActivity::class.java, shadowOf(login).nextStartedActivity).setup()
        val forgot = controller.get()
        // Looks views up on each use, since the stage-two fields appear only after the first
        // reply.
        fun et(id: Int) = forgot.findViewById<CustomET>(id)

        et(R.id.mobileET).setText("794000004")
        forgot.findViewById<View>(R.id.signInButton).performClick()
        // the user switches to the messages before the reply: stage two is there on return
        controller.pause().stop().saveInstanceState(Bundle())
        // The reply arrives while the screen is stopped, and the test waits for the progress to
        // end before resuming it.
        waitUntil { !progressShown() }
        controller.start().resume()
        waitUntil { forgot.findViewById<View>(R.id.confirmButton) != null }
        // Unlike the sign-up OTP screen, this caption masks the middle digits: 2794000004 shows as
        // 27*****004.
        assertEquals(forgot.getString(R.string.otp_send_text, "27*****004"), forgot.findViewById<TextView>(R.id.signCaptionTV).text.toString())
        val confirm = forgot.findViewById<View>(R.id.confirmButton)

        // On an empty submission, the OTP and new-password fields show required_field.
        confirm.performClick()
        assertEquals(forgot.getString(R.string.required_field), et(R.id.otpCodeET).error)
        assertEquals(forgot.getString(R.string.required_field), et(R.id.newPasswordET).error)
        et(R.id.otpCodeET).setText(TestBackend.backend.lastOtp("2794000004")!!)
        // The real OTP is entered with a four-character password, so only the length rule fails.
        et(R.id.newPasswordET).setText("new1")
        et(R.id.confirmPasswordET).setText("new1")
        confirm.performClick()
        assertEquals(forgot.getString(R.string.atleast_5_chars), et(R.id.newPasswordET).error)
        // Eight characters pass, so the remaining error is the mismatch on the confirmation field.
        et(R.id.newPasswordET).setText("newpass2")
        confirm.performClick()
        assertNull(et(R.id.newPasswordET).error)
        assertEquals(forgot.getString(R.string.password_mismatch), et(R.id.confirmPasswordET).error)

        et(R.id.confirmPasswordET).setText("newpass2")
        // With matching passwords the reset succeeds: password_updated_message is shown and the
        // screen finishes.
        confirm.performClick()
        assertEquals(forgot.getString(R.string.password_updated_message), dialogMessage())
        assertTrue(forgot.isFinishing)

        // A fresh LoginActivity given the new password must finish and start MainActivity.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        again.findViewById<CustomET>(R.id.mobileET).setText("794000004")
        again.findViewById<CustomET>(R.id.passwordET).setText("newpass2")
        again.findViewById<View>(R.id.signInButton).performClick()
        waitUntil { again.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun refusedRequestAfterTheUserLeftShowsNothing() {
        TestBackend.register("2794000005", "oldpass1", "Huda Leaves")
        // Builds a screen with no intent and fills it. It then sends the request, presses back and
        // destroys the screen before the reply is handled.
        fun leaveBeforeTheReply(fill: (ForgotPasswordActivity) -> Unit, button: Int) {
            val controller = Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup()
            fill(controller.get())
            controller.get().findViewById<View>(button).performClick()
            controller.get().onBackPressed()
            controller.pause().stop().destroy()
            // Once the progress is gone the reply has been handled, and no dialog may be showing
            // for a screen that is gone.
            waitUntil { !progressShown() }
            assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        }
        // stage one, an unknown number
        leaveBeforeTheReply({ it.findViewById<CustomET>(R.id.mobileET).setText("794999999") }, R.id.signInButton)
        // stage two, a wrong OTP
        leaveBeforeTheReply({
            // Stage two needs a first request that succeeds, so this registered number is used and
            // the wait runs inside fill, before leaving.
            it.findViewById<CustomET>(R.id.mobileET).setText("794000005")
            it.findViewById<View>(R.id.signInButton).performClick()
            waitUntil { it.findViewById<View>(R.id.confirmButton) != null }
            it.findViewById<CustomET>(R.id.otpCodeET).setText("00000")
            it.findViewById<CustomET>(R.id.newPasswordET).setText("newpass2")
            it.findViewById<CustomET>(R.id.confirmPasswordET).setText("newpass2")
        }, R.id.confirmButton)
    }
}
