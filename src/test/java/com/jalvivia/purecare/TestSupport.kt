/*
 * Shared test helpers built around one test backend per run. TestBackend starts it lazily and
 * talks to it directly over HTTP. loggedIn uses that to create an account, log it in and store its
 * session. The view, dialog and looper helpers let tests act on screens and wait for answers that
 * arrive on other threads.
 */
package com.jalvivia.purecare

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.jalvivia.purecare.backend.Backend
import org.json.JSONObject
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.random.Random

/**
 * One backend stand-in for the test run; the app's Urls read its address from "purecare.api",
 * so this must run before the app's first request.
 */
object TestBackend {
    val backend: Backend by lazy {
        // The first access starts the backend and sets the system property, which is why each test
        // class reads backend in a @Before method.
        Backend.start(0).also { System.setProperty("purecare.api", it.baseUrl()) }
    }

    /** Posts a form straight to the stand-in, as another device would. */
    fun post(path: String, form: Map<String, String>, token: String? = null): JSONObject {
        val connection = URL(backend.baseUrl() + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        // Sent as a header named token; a null token sends no header.
        token?.let { connection.setRequestProperty("token", it) }
        connection.outputStream.use { out ->
            out.write(form.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }.toByteArray())
        }
        // The reply body is parsed as a single JSON object; an error status makes getInputStream
        // throw instead.
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /** Registers an account through register_otp and register; gives its session token. */
    fun register(mobile: String, password: String, name: String = "Test User"): String {
        val form = mapOf("mobile" to mobile, "mail" to "$mobile@mail.test", "type" to "normal", "location_id" to "", "referral_code" to "")
        val otpId = post("register_otp", form).getString("otp_id")
        // Adding maps lets the later map win on shared keys. backend.lastOtp(mobile) supplies the
        // code this second call needs.
        val registered = post("register", form + mapOf("name" to name, "password" to password, "otp_id" to otpId,
            "otp" to backend.lastOtp(mobile), "fcm_token" to ""))
        return registered.getString("session_token")
    }
}

/** Runs the main looper until the condition holds (the stand-in answers on other threads). */
fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // Checked before each round, so a condition that never holds fails with AssertionError.
        // The default 10000 ms allows at most about 500 rounds of idle plus a 20 ms sleep.
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    // One last idle runs any main-thread work queued after the condition became true.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Picasso's provider, which a device starts from the manifest and Robolectric does not. */
fun startPicasso() {
    Robolectric.setupContentProvider(PicassoProvider::class.java, "com.jalvivia.purecare.com.squareup.picasso")
}

/**
 * Registers an account at the stand-in (a fresh mobile unless one is given, with the address if one
 * is given), logs it in and keeps its session, as LoginActivity does.
 */
fun loggedIn(mobile: String = "277" + Random.nextInt(1000000, 9999999), name: String = "Rana Saleh",
             password: String = "secret1", address: Map<String, String>? = null): SessionHandler {
    // The default mobile is 277 followed by a random 7-digit number. nextInt's upper bound is
    // exclusive, so the number is 1000000 to 9999998, which gives a fresh 10-digit account each
    // call.
    val token = TestBackend.register(mobile, password, name)
    // Posted with the registration token before the login call.
    address?.let { TestBackend.post("add_address", it, token) }
    val json = TestBackend.post("check_login", mapOf("mobile" to mobile, "password" to password, "type" to "normal"))
    // Stores the login reply's user_details in a SessionHandler on the application and returns it,
    // so the test can read tokens and flags from it.
    return SessionHandler(RuntimeEnvironment.getApplication()).apply { setLoginSession(json.getJSONObject("user_details")) }
}

/** A user's tap: only on a view shown and enabled. */
fun View.tap(id: Int) {
    val view = findViewById<View>(id)
    // isShown also requires every ancestor to be visible, so tapping a view inside a hidden
    // container fails the test.
    assertTrue("tapped view is not enabled", view.isEnabled && view.isShown)
    view.performClick()
    // Runs the main-looper work the click queued before the test checks its effects.
    ShadowLooper.idleMainLooper()
}

fun Activity.tap(id: Int) = window.decorView.tap(id)

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.text(id: Int) = window.decorView.text(id)

fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Whether a progress dialog of the app is shown. */
fun progressShown() = ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.progress) != null }

/** The app's next alert dialog (once the stand-in answered): its message; closed with its button. */
fun dialogMessage(): String {
    var dialog: Dialog? = null
    // The condition stores the dialog it accepts, so the dialog whose message is read is the same
    // one closed below. Only the latest dialog is looked at.
    waitUntil { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.messageTV) != null }?.also { dialog = it } != null }
    // Reads the message first, then clicks successButton so the dialog is closed before the next
    // step.
    return dialog!!.text(R.id.messageTV).also { dialog!!.findViewById<View>(R.id.successButton).performClick() }
}
