/*
 * Lets the user change their password: tapping the done button checks the three fields on the
 * device, then sends the current and new password to the change-password endpoint and reacts to
 * the reply. Each field's error is set or cleared on every tap, so an old error goes away once
 * that field is fixed. The match between new and confirmed password is checked only after all
 * three fields pass. A false is_success clears the current-password field, while success shows a
 * dialog whose click finishes the activity.
 */
package com.jalvivia.purecare.profileEdit

import android.os.Bundle
import android.view.View
import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.R
import com.jalvivia.purecare.volley.APIInteractionListener
import com.jalvivia.purecare.volley.APIManager
import com.jalsanix.widgets.AlertDialog
import kotlinx.android.synthetic.main.activity_change_pswd.*
import org.json.JSONObject
import com.jalvivia.purecare.volley.Urls

class ChangePswdActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_pswd)
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun loadResources() {
        super.loadResources()
        doneButton.setOnClickListener { onClickDone() }
    }

    private fun onClickDone() {

        // Failures are collected here instead of returning at the first one, so every bad field
        // shows its error in the same tap.
        var validity = true

        val currentPassword = currentET.text.toString()
        val newPassword = newET.text.toString()
        val confirmPassword = confirmET.text.toString()

        if (currentPassword.isEmpty()) {
            currentET.error = getString(R.string.required_field)
            validity = false
        }
        else
            currentET.error = null

        if (newPassword.isEmpty()) {
            newET.error = getString(R.string.required_field)
            validity = false
        }
        else if (newPassword.length < 5) {
            newET.error = getString(R.string.password_must_contain_atleast_5_character)
            validity = false
        }
        else
            newET.error = null

        if (confirmPassword.isEmpty()) {
            confirmET.error = getString(R.string.required_field)
            validity = false
        }
        else
            confirmET.error = null

        if (!validity) return

        // On a mismatch only the confirm field is emptied, so the user keeps the new password they
        // typed.
        if (newPassword != confirmPassword) {
            confirmET.setText("")
            AlertDialog.create(context, "Password mismatch")
            return
        }

        // The confirmation is not sent, only the current and new password.
        val params = HashMap<String, String>()
        params["current_password"] = currentPassword
        params["new_password"] = newPassword

        showProgress()

        APIManager(this).jsonObjectRequest(Urls.changePassword, params, object: APIInteractionListener {
            override fun onCompleteTask(json: JSONObject?, error: String?) {
                // The progress is hidden before any branch so it goes away on every outcome; if
                // both json and error are null nothing else is shown.
                hideProgress()
                if (error != null) {
                    AlertDialog.create(context, error)
                    return
                }
                if (json != null) {
                    // A false is_success is taken to mean a wrong current password, so that field
                    // is cleared for re-entry; with org.json, a missing key makes getBoolean
                    // throw.
                    if (!json.getBoolean("is_success")) {
                        currentET.setText("")
                        AlertDialog.create(context, getString(R.string.incorrect_current_password))
                        return
                    }
                    AlertDialog.create(context,
                            "Your password has been changed.",
                            View.OnClickListener { finish() })
                }
            }

        })

    }

}
