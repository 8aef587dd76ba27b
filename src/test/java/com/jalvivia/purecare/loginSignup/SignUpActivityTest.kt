/*
 * Walks the sign-up screen, reached from LoginActivity, through validation, location picking, OTP
 * confirmation and social prefill. pickLocation plays the system's part at each hand-off. It
 * grants the location permission and calls the result callback itself, then answers the
 * location-settings request. It then builds AddressPickerActivity and AddressInputActivity from
 * the intents that were started and passes each result back up the chain. The OTP step reads codes
 * and the message log from TestBackend, so the test can enter both a wrong code and the one really
 * sent.
 */
package com.jalvivia.purecare.loginSignup

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper.getMainLooper
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.jalvivia.purecare.R
import com.jalvivia.purecare.SessionHandler
import com.jalvivia.purecare.TestBackend
import com.jalvivia.purecare.address.AddressInputActivity
import com.jalvivia.purecare.address.AddressPickerActivity
import com.jalvivia.purecare.dialogMessage
import com.jalvivia.purecare.home.MainActivity
import com.jalvivia.purecare.waitUntil
import kotlinx.android.synthetic.main.activity_address_input.*
import kotlinx.android.synthetic.main.activity_address_picker.*
import kotlinx.android.synthetic.main.activity_otp.forgotTV
import kotlinx.android.synthetic.main.activity_otp.otpET
import kotlinx.android.synthetic.main.activity_otp.signCaptionTV
import kotlinx.android.synthetic.main.activity_sign_up.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SignUpActivityTest {

    @Before
    fun startBackend() {
        TestBackend.backend
    }

    /**
     * Building SignUpActivity from the intent LoginActivity started keeps whatever extras the
     * login screen put on it.
     */
    private fun openSignUp(): SignUpActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.signUpTVTV).performClick()
        return Robolectric.buildActivity(SignUpActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
    }

    /** Taps the location field and goes through permission, location settings and the picker. */
    private fun pickLocation(signUp: SignUpActivity) {
        val app = RuntimeEnvironment.getApplication()
        // GPS is turned off, so after the permission the screen must ask for the location
        // settings, which this helper then answers.
        shadowOf(signUp.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // The click goes to the EditText inside the CustomET, as a user's tap would.
        signUp.locationET.findViewById<EditText>(R.id.editText).performClick()
        shadowOf(signUp).nextStartedActivity // the system's permission dialog
        // The request must include fine location, and the same array is granted and fed back.
        val permissions = shadowOf(signUp).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in permissions.requestedPermissions)
        // Granting on the application makes permission checks pass. Robolectric does not call
        // onRequestPermissionsResult itself, so the next line calls it with every entry granted.
        shadowOf(app).grantPermissions(*permissions.requestedPermissions)
        signUp.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions,
            IntArray(permissions.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // Runs the work the permission result posted, including the settings check that ends in an
        // IntentSender request.
        shadowOf(getMainLooper()).idle()
        val settings = shadowOf(signUp).lastIntentSenderRequest
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(signUp).nextStartedActivity.action)
        // The settings answer goes back under the request code of that IntentSender request, as
        // RESULT_OK with no data.
        shadowOf(signUp).callOnActivityResult(settings.requestCode, Activity.RESULT_OK, null)

        // Only after location is on does the screen start AddressPickerActivity.
        val pickerIntent = shadowOf(signUp).nextStartedActivity
        assertEquals(AddressPickerActivity::class.java.name, pickerIntent.component!!.className)
        val picker = Robolectric.buildActivity(AddressPickerActivity::class.java, pickerIntent).setup().get()
        (picker.supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment)
            .getMapAsync { it.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(32.55, 35.85), 16f)) }
        // Lets the map callback run, so the camera sits at 32.55, 35.85 before the pick.
        shadowOf(getMainLooper()).idle()
        picker.pickButton.performClick()
        // peekNextStartedActivity leaves the intent queued, so the following line can still take
        // it.
        waitUntil { shadowOf(picker).peekNextStartedActivity() != null }
        val inputIntent = shadowOf(picker).nextStartedActivity
        val input = Robolectric.buildActivity(AddressInputActivity::class.java, inputIntent).setup().get()
        // Building and floor are filled before saving, and the input screen finishes itself once
        // it has saved.
        input.buildingET.setText("7")
        input.floorET.setText("1")
        input.saveButton.performClick()
        waitUntil { input.isFinishing }
        // Results travel back in order. The input's result reaches the picker first, and only then
        // is the picker's result available to hand to the sign-up screen.
        shadowOf(picker).receiveResult(inputIntent, shadowOf(input).resultCode, shadowOf(input).resultIntent)
        shadowOf(signUp).receiveResult(pickerIntent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    @Test
    fun signUpWithOtpRegistersAndOpensHome() {
        val signUp = openSignUp()
        val required = signUp.getString(R.string.required_field)
        // Submitting the empty form marks the four fields checked below with required_field.
        signUp.signInButton.performClick()
        for (field in listOf(signUp.fullNameET, signUp.mobileET, signUp.locationET, signUp.passwordET))
            assertEquals(required, field.error)

        pickLocation(signUp)
        // The location text ends with the camera target at five decimals plus the city, so 32.55
        // shows as 32.55000.
        assertTrue(signUp.locationET.getText().endsWith("32.55000, 35.85000, Irbid"))
        // A second account is registered only to obtain a valid referral code, which is read from
        // check_login's user_details.
        TestBackend.register("2794000009", "refer1", "Rami Referrer")
        val referralCode = TestBackend.post("check_login", mapOf("mobile" to "2794000009", "password" to "refer1"))
            .getJSONObject("user_details").getString("referral_code")
        signUp.fullNameET.setText("Nour Saleh")
        // Eight digits fail the mobile rule and four characters fail the five-character minimum,
        // so both errors appear together.
        signUp.mobileET.setText("79400003")
        signUp.mailET.setText("nour@mail.test")
        signUp.passwordET.setText("abcd")
        signUp.referralCodeET.setText(referralCode)
        signUp.signInButton.performClick()
        assertEquals(signUp.getString(R.string.invalid_mobile_number), signUp.mobileET.error)
        assertEquals(signUp.getString(R.string.atleast_5_chars), signUp.passwordET.error)

        // Nine digits and six characters pass, so the screen requests an OTP and starts
        // OTPActivity.
        signUp.mobileET.setText("794000003")
        signUp.passwordET.setText("abcde1")
        signUp.signInButton.performClick()
        waitUntil { shadowOf(signUp).peekNextStartedActivity() != null }
        val otpIntent = shadowOf(signUp).nextStartedActivity
        val otpController = Robolectric.buildActivity(OTPActivity::class.java, otpIntent).setup()
        val otp = otpController.get()
        // The caption shows the full number with its leading 2: the typed 794000003 shows as
        // 2794000003.
        assertEquals(otp.getString(R.string.otp_send_text, "2794000003"), otp.signCaptionTV.text.toString())
        waitUntil { otp.forgotTV.text.contains("00:5") } // the countdown runs from 00:59
        // Read after the countdown has started, so the OTP request has already been answered.
        val first = TestBackend.backend.lastOtp("2794000003")!!

        // Adding one modulo 10000 and padding to four digits always gives a different code: 0420
        // becomes 0421, and 9999 becomes 0000.
        otp.otpET.setText("%04d".format((first.toInt() + 1) % 10000))
        otp.findViewById<View>(R.id.signInButton).performClick()
        assertEquals("Invalid OTP", dialogMessage())

        // skips the rest of the minute: the next tick ends the countdown
        waitUntil { if (otp.downCounter > 0) otp.downCounter = 0; otp.forgotTV.text.endsWith(otp.getString(R.string.resend_otp)) }
        (otp.forgotTV.text as Spanned).getSpans(0, otp.forgotTV.text.length, ClickableSpan::class.java).single().onClick(otp.forgotTV)
        // The resend answer shows a toast. After it, the backend log holds two OTP messages for
        // this number: the first and the resent one.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(2, TestBackend.backend.log().count { it.startsWith("OTP for 2794000003") })
        val second = TestBackend.backend.lastOtp("2794000003")!!

        // The second code completes registration: MainActivity starts and the session holds the
        // new user.
        otp.otpET.setText(second)
        otp.findViewById<View>(R.id.signInButton).performClick()
        waitUntil { shadowOf(otp).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(otp).nextStartedActivity.component!!.className)
        assertEquals("Nour Saleh", SessionHandler(otp).getUserFullName())
        assertTrue(SessionHandler(otp).isUserLogged())
        // The OTP screen's result code goes back to SignUpActivity, which finishes on it.
        shadowOf(signUp).receiveResult(otpIntent, shadowOf(otp).resultCode, null)
        assertTrue(signUp.isFinishing)
        otpController.destroy()
    }

    @Test
    fun socialSignUpPrefillsAndHidesNameMailAndPassword() {
        val signUp = openSignUp()
        signUp.googleButton.performClick()
        // The Google result carries id, email and displayName. The screen copies them into the
        // name, mail and password fields and hides those fields.
        answerSignIn(signUp, GoogleSignInClient.ACTION_SIGN_IN,
            Intent().putExtra("id", "g-4005").putExtra("email", "g-4005@mail.test").putExtra("displayName", "Sami Google"))
        // Waits for the name field to be hidden, which shows the result has been applied.
        waitUntil { signUp.fullNameET.visibility == View.GONE }
        assertEquals("Sami Google", signUp.fullNameET.getText())
        assertEquals("g-4005@mail.test", signUp.mailET.getText())
        assertEquals("g-4005", signUp.passwordET.getText())
        assertEquals(View.GONE, signUp.mailET.visibility)
        assertEquals(View.GONE, signUp.passwordET.visibility)
    }
}
