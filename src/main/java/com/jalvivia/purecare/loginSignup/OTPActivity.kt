/*
 * Runs the OTP step of signup: it takes the signup fields passed in the intent, shows a countdown
 * of about a minute, and sends the typed code to the signup endpoint. On success it stores the
 * session token, referral code, VAT percentage and contact details, then opens the main screen.
 * `registerParams` is the shared state: `register` adds entries to it, and `resendOTP` reads
 * `otp_id` from it. `initTimer` and `cancelTimer` share the `timer` field. When the countdown
 * passes zero, the caption turns into a resend link, and a successful resend starts a new
 * countdown.
 */
package com.jalvivia.purecare.loginSignup

import android.app.Activity
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Toast
import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.R
import com.jalvivia.purecare.home.MainActivity
import com.jalvivia.purecare.volley.APIInteractionListener
import com.jalvivia.purecare.volley.APIManager
import com.jalsanix.widgets.AlertDialog
import com.jalsanix.widgets.CustomET
import kotlinx.android.synthetic.main.activity_otp.*
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask
import com.jalvivia.purecare.volley.Urls

class OTPActivity : BaseActivity() {

    /**
     * Filled from the "parameters" extra in `onCreate`; `register` later adds otp, fcm_token and
     * referral_code and saves the whole map.
     */
    lateinit var registerParams: HashMap<String, String>
    private var timer: Timer? = null
    /**
     * Seconds left in the countdown, reset to 60 by `initTimer`. The timer thread decrements it
     * and the UI thread reads it; -1 means the countdown is over.
     */
    var downCounter = 60

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)
        setSupportActionBar(toolbar)

        if (intent.hasExtra("parameters")) {
            registerParams = intent.getSerializableExtra("parameters") as HashMap<String, String>
        } else {
            Toast.makeText(this, "No Args passed through intent", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun loadResources() {
        super.loadResources()
        otpET.setInputType(InputType.TYPE_CLASS_NUMBER)

        // The mobile number in the caption comes from the same map that is later sent to the
        // server.
        signCaptionTV.setText(getString(R.string.otp_send_text, registerParams["mobile"]))

        signInButton.setOnClickListener({ onClickVerify() })
        initTimer()
    }

    private fun onClickVerify() {
        val otp = otpET.getText()
        // An empty code only sets a field error, so no request is made.
        if (otp.length == 0) {
            otpET.setError(getString(R.string.required_field))
            return
        } else
            otpET.setError()
        register(otp)
    }

    internal fun initTimer() {
        // Starts a timer only when none is running, so a repeated call never schedules two
        // countdowns.
        if (this.timer == null) {
            downCounter = 60
            this.timer = Timer()
            // The first tick comes after 1000 ms and then one per second. `run` executes on the
            // Timer's background thread, so the text update is posted to the UI thread.
            this.timer!!.schedule(object : TimerTask() {
                override fun run() {
                    downCounter--
                    runOnUiThread { updateTimerText() }
                    // The tick that takes the counter from 0 to -1 shows the resend text and stops
                    // the timer. Setting `timer` to null is what lets `initTimer` start again
                    // after a resend.
                    if (downCounter < 0)
                        cancelTimer()
                }
            }, 1000, 1000)
        }
    }

    internal fun cancelTimer() {
        if (this.timer != null) {
            this.timer!!.cancel()
            this.timer = null
        }
    }

    internal fun updateTimerText() {
        val timerText: String

        if (downCounter < 0) {
            timerText = getString(R.string.resend_otp)
        } else {
            // Pads one digit, so 7 shows as "00:07" and 42 shows as "00:42"; countdown text is
            // always five characters.
            if (downCounter < 10)
                timerText = "00:0" + downCounter
            else
                timerText = "00:" + downCounter
        }
        val originalText = getString(R.string.didnt_receive_otp) + " "
        val completeText = originalText + timerText
        val spannable = SpannableString(completeText)
        // A running countdown ("00:ss") is only highlighted; the resend text becomes a link
        if (timerText.length < 6)
            spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)),
                    originalText.length, completeText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        else {
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View?) {
                    resendOTP()
                }
            }, originalText.length, completeText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        forgotTV.text = spannable
        // Without LinkMovementMethod, the ClickableSpan would not respond to taps.
        forgotTV.movementMethod = LinkMovementMethod()
    }

    override fun onDestroy() {
        // Stops the ticks so they don't post text updates after the activity is gone.
        cancelTimer()
        super.onDestroy()
    }

    private fun register(otp: String) {
        registerParams.put("otp", otp)
        showProgress()
        // If no FCM token is returned, the request is sent without the fcm_token entry.
        doAfterFCMToken { token: String? ->
            if (token != null)
                registerParams["fcm_token"] = token
            APIManager(this@OTPActivity).jsonObjectRequest(Urls.signup, registerParams, object : APIInteractionListener {
                override fun onCompleteTask(json: JSONObject?, error: String?) {
                    hideProgress()
                    // A request error only shows a dialog, so the user can enter the code again.
                    if (error != null) {
                        AlertDialog.create(context, error)
                        return
                    }
                    if (json == null)
                        throw NullPointerException()
                    // An expired code shows a dialog whose button closes this screen.
                    if (json.has("otp_expiry_status")) {
                        val message = getString(R.string.otp_expired_message)
                        AlertDialog.create(context, message, object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                finish()
                            }
                        })
                        return
                    }

                    // `getString` and `getInt` throw `JSONException` if the response lacks
                    // session_token, referral_code or vat_percent.
                    val sessionToken = json.getString("session_token")
                    val referralCode = json.getString("referral_code")
                    registerParams["referral_code"] = referralCode
                    sessionHandler.setRegisterDetails(sessionToken, registerParams)
                    sessionHandler.setVATPercentage(json.getInt("vat_percent"))
                    sessionHandler.setContactUsDetails(json)
                    openScreen(MainActivity::class.java)
                    // Reports success to whichever activity started this screen for a result.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            })
        }
    }

    private fun resendOTP() {
        val params = HashMap<String, String>()
        // Resending needs only the otp_id from the original parameters; the !! throws if that
        // entry is absent.
        params.put("otp_id", registerParams["otp_id"]!!)
        showProgress()
        APIManager(this@OTPActivity).jsonObjectRequest(Urls.resendOTP, params, object : APIInteractionListener {
            override fun onCompleteTask(json: JSONObject?, error: String?) {
                hideProgress()
                if (error != null) {
                    AlertDialog.create(context, error)
                    return
                }
                if (json == null)
                    throw NullPointerException()
                if (json.has("otp_expiry_status")) {
                    val message = getString(R.string.otp_expired_message)
                    AlertDialog.create(context, message, object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            finish()
                        }
                    })
                    return
                }
                // The earlier timer has already been cancelled and nulled, so this restarts the
                // countdown from 60.
                initTimer()
                Toast.makeText(context, "OTP resend successfully", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
