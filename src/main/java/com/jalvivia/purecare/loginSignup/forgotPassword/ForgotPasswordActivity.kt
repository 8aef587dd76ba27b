/*
 * Hosts the two-stage password reset. It places the first-stage fragment in frameContainer and
 * swaps in the second stage when the code request succeeds. After the reset reply it shows a
 * message chosen by whether the code had expired, then closes itself.
 */
package com.jalvivia.purecare.loginSignup.forgotPassword

import android.os.Bundle
import android.view.View
import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.R
import com.jalsanix.widgets.AlertDialog

class ForgotPasswordActivity : BaseActivity(), OnFragmentInteractionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        setSupportActionBar(findViewById(R.id.toolbar))
    }

    override fun loadResources() {
        super.loadResources()

        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.frameContainer, FirstStageFragment.newInstance())
        transaction.commit()
    }

    override fun onCompleteFirstStage(otpId: String, encodedMobile: String, mobile: String) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
        // replace removes the first stage, and since the transaction is not added to the back
        // stack, Back does not return to it.
        transaction.replace(R.id.frameContainer, SecondStageFragment.newInstance(otpId, encodedMobile, mobile))
        // The reply may come after the user switched away and the state was saved.
        transaction.commitAllowingStateLoss()
    }

    override fun onCompleteSecondStage(otpExpiryStatus: Boolean) {
        // Both branches finish the activity when the dialog is clicked; only the message differs.
        if (otpExpiryStatus) {
            AlertDialog.create(context, getString(R.string.otp_expired_message), View.OnClickListener {
                finish()
            })
        } else {
            AlertDialog.create(context, getString(R.string.password_updated_message), View.OnClickListener {
                finish()
            })
        }
    }
}
