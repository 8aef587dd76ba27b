/*
 * Drives LoginActivity under Robolectric against TestBackend. Each test first creates accounts
 * through the backend's register calls. It then fills the screen's fields, clicks, and reads the
 * outcome from the started intent, the stored session, field errors, dialogs or toasts. Social
 * sign-in is played by answering the sign-in intent the activity starts with a prepared result.
 * The error property and the two top-level helpers are internal, which lets other test files in
 * the module, such as the forgot-password test, reuse them.
 */
package com.jalvivia.purecare.loginSignup

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.jalsanix.widgets.CustomET
import com.jalvivia.purecare.R
import com.jalvivia.purecare.SessionHandler
import com.jalvivia.purecare.TestBackend
import com.jalvivia.purecare.dialogMessage
import com.jalvivia.purecare.home.MainActivity
import com.jalvivia.purecare.waitUntil
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The error a CustomET shows, or null when it shows none. */
internal val CustomET.error: String?
    get() = findViewById<TextView>(R.id.errorTV).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

/** Registers a Google or Facebook account (its id is the password) through the stand-in. */
internal fun registerSocial(type: String, id: String, mobile: String, name: String) {
    // The same form goes to both calls. The account's password is the social id, and its mail is
    // built from that id, so the social results handed back later must carry the same values.
    val form = mapOf("mobile" to mobile, "mail" to "$id@mail.test", "type" to type, "location_id" to "", "referral_code" to "")
    // register_otp answers with an otp_id, which register needs together with the code the backend
    // last issued for that mobile.
    val otpId = TestBackend.post("register_otp", form).getString("otp_id")
    // Merging with + keeps every field of the first request and adds the fields only registration
    // needs.
    TestBackend.post("register", form + mapOf("name" to name, "password" to id, "otp_id" to otpId,
        "otp" to TestBackend.backend.lastOtp(mobile), "fcm_token" to ""))
}

/** Answers the sign-in request the activity started for `action` (Google or Facebook stand-in). */
internal fun answerSignIn(activity: Activity, action: String, result: Intent?) {
    // nextStartedActivity takes the intent off Robolectric's queue, so each call answers one
    // request and the next call sees the following one.
    val request = shadowOf(activity).nextStartedActivity
    assertEquals(action, request.action)
    // A null result is reported as RESULT_CANCELED; anything else is reported as RESULT_OK with
    // the intent as its data.
    shadowOf(activity).receiveResult(request, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
}

/**
 * Clicks act at once on the built activities, while anything depending on a backend reply is
 * waited for.
 */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * Reads TestBackend.backend and discards the value, so whatever setup that read performs
     * happens before any activity is built.
     */
    @Before
    fun startBackend() {
        TestBackend.backend
    }

    /**
     * Passes only when the activity started MainActivity, saved a logged-in session with the given
     * full name, and finished itself.
     */
    private fun assertOpensHomeAs(activity: LoginActivity, name: String) {
        // Polls the started-activity queue. The also block fails at once if the first screen
        // started is not MainActivity, and the wait ends as soon as any intent is found.
        waitUntil { shadowOf(activity).nextStartedActivity?.also {
            assertEquals(MainActivity::class.java.name, it.component!!.className)
        } != null }
        // SessionHandler is built on the same context, so it reads what the login wrote.
        val session = SessionHandler(activity)
        assertTrue(session.isUserLogged())
        assertEquals(name, session.getUserFullName())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loginWithMobileAndPasswordOpensHome() {
        // The account is stored with a leading 2, while the field gets the number without it. The
        // login only succeeds if the screen puts that digit back.
        TestBackend.register("2791111001", "secret1", "Lina Haddad")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        activity.mobileET.setText("791111001")
        activity.passwordET.setText("secret1")
        activity.signInButton.performClick()

        assertOpensHomeAs(activity, "Lina Haddad")
    }

    @Test
    fun loginShowsErrorsForEmptyFieldsShortMobileAndWrongPassword() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val required = activity.getString(R.string.required_field)

        // With both fields empty, each one shows required_field.
        activity.signInButton.performClick()
        assertEquals(required, activity.mobileET.error)
        assertEquals(required, activity.passwordET.error)

        // Eight digits fail the mobile check while the password passes, so only the mobile field
        // shows an error.
        activity.mobileET.setText("79000000")
        activity.passwordET.setText("demo123")
        activity.signInButton.performClick()
        assertEquals(activity.getString(R.string.invalid_mobile_number), activity.mobileET.error)
        assertNull(activity.passwordET.error)

        // Nine digits pass, so the wrong password reaches the backend. Its refusal shows as a
        // dialog, and no screen starts.
        activity.mobileET.setText("790000001")
        activity.passwordET.setText("wrong12")
        activity.signInButton.performClick()
        assertNull(activity.mobileET.error)
        assertEquals("Invalid mobile number or password", dialogMessage())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun googleAndFacebookLoginWithTheHandedBackAccountOrShowCancelled() {
        registerSocial("google", "g-4001", "2794000001", "Gia Google")
        registerSocial("facebook", "fb-4002", "2794000002", "Faris Facebook")
        // One activity takes both cancellations. Fresh activities are built for each successful
        // sign-in so their started-activity queues begin empty.
        val cancelled = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        cancelled.googleButton.performClick()
        answerSignIn(cancelled, GoogleSignInClient.ACTION_SIGN_IN, null)
        cancelled.facebookButton.performClick()
        answerSignIn(cancelled, LoginManager.ACTION_LOGIN, null)
        // Only the latest toast is read, so this proves the Facebook cancellation shows
        // login_cancelled.
        assertEquals(cancelled.getString(R.string.login_cancelled), ShadowToast.getTextOfLatestToast())

        val google = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        google.googleButton.performClick()
        // The id extra must equal the registered password, and the email extra must equal the
        // registered mail.
        answerSignIn(google, GoogleSignInClient.ACTION_SIGN_IN, Intent().putExtra("id", "g-4001").putExtra("email", "g-4001@mail.test"))
        assertOpensHomeAs(google, "Gia Google")

        val facebook = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        facebook.facebookButton.performClick()
        // The name extra differs from the stored full name, yet the session must show the
        // registered name, so the name comes from the account the backend returns.
        answerSignIn(facebook, LoginManager.ACTION_LOGIN, Intent().putExtra("id", "fb-4002").putExtra("name", "Faris").putExtra("email", "fb-4002@mail.test"))
        assertOpensHomeAs(facebook, "Faris Facebook")
    }
}
