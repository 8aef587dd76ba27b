/*
 * Edits the user's name, mail and mobile number. loadResources fills the fields from
 * sessionHandler and locks the mail field unless the account type is "normal". onClickSubmit
 * validates and posts all three values, and saves the returned name and mail to the session at
 * once. A returned otp_id means the new mobile needs confirming: the number and id are stored in
 * fields, a dialog collects the code, and updateMobile sends it. Only a successful reply to that
 * call writes the mobile to the session. updateMobile needs updatedMobile and otpID to be set
 * first, because it force-unwraps both.
 */
package com.jalvivia.purecare.profileEdit

import android.os.Bundle
import android.support.v7.widget.AppCompatImageView
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.R
import com.jalvivia.purecare.hide
import com.jalvivia.purecare.isEmail
import com.jalvivia.purecare.setTitleFont
import com.jalvivia.purecare.show
import com.jalvivia.purecare.volley.APIInteractionListener
import com.jalvivia.purecare.volley.APIManager
import com.jalsanix.widgets.AlertDialog
import kotlinx.android.synthetic.main.activity_edit.*
import org.json.JSONObject
import com.jalvivia.purecare.volley.Urls

class EditActivity : BaseActivity() {

    /**
     * The OTP dialog on screen, or null when none is shown; the submit and close buttons null it.
     */
    private var otpDia: android.support.v7.app.AlertDialog? = null
    /**
     * The mobile number waiting for OTP confirmation; it is kept until update_mobile_otp succeeds,
     * so the session only gets a confirmed number.
     */
    private var updatedMobile: String? = null
    /**
     * The otp_id from the edit_profile reply, sent back together with the code the user enters.
     */
    private var otpID: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setTitleFont(R.font.light)
        supportActionBar?.title = getString(R.string.edit_profile)
    }

    override fun loadResources() {
        super.loadResources()
        // Only "normal" accounts can change their mail; for others the field is disabled and the
        // overlay is shown.
        if (sessionHandler.getAccountType() == "normal")
            mailOverlay.hide()
        else {
            mailET.isEnabled = false
            mailOverlay.show()
        }
        fullNameET.setText(sessionHandler.getUserFullName())
        mailET.setText(sessionHandler.getUserMail())
        mobileET.setText(sessionHandler.getUserMobile())
    }

    fun onClickSubmit(v: View) {

        var validity = true

        val fullName = fullNameET.text.toString()
        val mobile = mobileET.text.toString()
        val mail = mailET.text.toString()

        if (fullName.isEmpty()) {
            fullNameET.error = getString(R.string.required_field)
            validity = false
        } else
            fullNameET.error = null

        // Mail is optional: an empty value passes, and only a non-empty one is checked with
        // isEmail.
        if (mail.isNotEmpty() && !mail.isEmail()) {
            mailET.error = getString(R.string.ivalid_mail)
            validity = false
        } else
            mailET.error = null

        if (mobile.isEmpty()) {
            mobileET.error = getString(R.string.required_field)
            validity = false
        } else
            mobileET.error = null

        if (!validity) return

        // Checked after the other fields pass, and it counts characters only, e.g. "98765" (5) is
        // rejected; there is no digit check here.
        if (mobile.length != 10) {
            AlertDialog.create(context, getString(R.string.enter_10_digit_mobile_number))
            return
        }

        val params = HashMap<String, String>()
        params["mobile"] = mobile
        params["mail"] = mail
        params["full_name"] = fullName

        showProgress()

        APIManager(this).jsonObjectRequest(Urls.edit_profile, params, object : APIInteractionListener {
            override fun onCompleteTask(json: JSONObject?, error: String?) {
                hideProgress()
                if (error != null) {
                    AlertDialog.create(context, error)
                    return
                }
                if (json != null) {
                    // getJSONObject and getString throw if updated_data, name or mail is missing
                    // from the reply.
                    val updatedData = json.getJSONObject("updated_data")
                    val updatedName = updatedData.getString("name")
                    val updatedMail = updatedData.getString("mail")
                    sessionHandler.setUserNameMail(updatedName, updatedMail)
                    mailET.setText(updatedMail)
                    fullNameET.setText(updatedName)
                    // A changed mobile number has to be confirmed with an OTP first
                    if (json.has("otp_id")) {
                        // The number captured when submit was tapped, so later edits to the field
                        // do not change what is confirmed.
                        updatedMobile = mobile
                        otpID = json.getString("otp_id")
                        showEnterOTPDia()
                    } else
                        Toast.makeText(context, getString(R.string.profile_info_has_been_updated), Toast.LENGTH_SHORT).show()
                }
            }

        })

    }

    private fun showEnterOTPDia() {

        val contentView = LayoutInflater.from(context).inflate(R.layout.layout_enter_otp_dia, null)

        val submitButton = contentView.findViewById<Button>(R.id.submitButton)
        val otpET = contentView.findViewById<EditText>(R.id.otpET)
        val closeButton = contentView.findViewById<AppCompatImageView>(R.id.closeButton)
        // The caption includes updatedMobile, so the user sees which number the code was sent to.
        contentView.findViewById<TextView>(R.id.captionTV).text = getString(R.string.otp_send_text, updatedMobile)

        val builder = android.support.v7.app.AlertDialog.Builder(this)
        builder.setView(contentView)

        otpDia = builder.show()
        // Not cancelable, so only the submit or close button can dismiss it.
        otpDia?.setCancelable(false)

        submitButton.setOnClickListener {

            val otp = otpET.text.toString()

            // An empty code is ignored and the dialog stays open.
            if (otp.isEmpty())
                return@setOnClickListener

            // The dialog is dismissed right after the request starts; if the request fails, the
            // callback opens a fresh dialog.
            updateMobile(otp)
            otpDia?.dismiss()
            otpDia = null
        }

        closeButton.setOnClickListener {
            // Closing abandons the OTP step but keeps updatedMobile and otpID; a later submit that
            // returns otp_id overwrites them.
            otpDia?.dismiss()
            otpDia = null
        }

    }

    private fun updateMobile(otp: String) {

        val params = HashMap<String, String>()
        // These must have been set by onClickSubmit, otherwise the force-unwrap throws.
        params["otp_id"] = otpID!!
        params["mobile"] = updatedMobile!!
        params["otp"] = otp

        showProgress()

        APIManager(this).jsonObjectRequest(Urls.update_mobile_otp, params, object : APIInteractionListener {
            override fun onCompleteTask(json: JSONObject?, error: String?) {
                hideProgress()
                if (error != null) {
                    // A new OTP dialog is opened before the alert, so the user can retry with the
                    // same otpID.
                    showEnterOTPDia()
                    AlertDialog.create(context, error)
                    return
                }

                if (json != null) {
                    // Any otp_expiry_status key counts as expired, whatever its value; no dialog
                    // is reopened and the pending values stay.
                    if (json.has("otp_expiry_status")) {
                        AlertDialog.create(context, getString(R.string.otp_expired_message))
                        return
                    }
                    // This is the only place the mobile reaches the session, and only after the
                    // server accepted the code.
                    sessionHandler.setUserMobile(updatedMobile!!)
                    updatedMobile = null
                    otpID = null
                    otpDia = null
                    Toast.makeText(context, getString(R.string.mobile_number_has_been_updated), Toast.LENGTH_SHORT).show()
                }
            }

        })

    }

}
