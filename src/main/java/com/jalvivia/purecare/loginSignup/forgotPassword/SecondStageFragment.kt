/*
 * Completes the password reset. It reads the code id and both forms of the mobile number from its
 * arguments, and shows the server's form in a caption. On confirm it validates the code and
 * passwords, then sends them with the stored id and the locally built number. The reply is reduced
 * to expired or not and handed to the host activity. Arguments must come from newInstance, because
 * onClickConfirm dereferences otpId and mobile with !!.
 */
package com.jalvivia.purecare.loginSignup.forgotPassword

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.jalvivia.purecare.BaseFragment
import com.jalvivia.purecare.R
import com.jalvivia.purecare.volley.APIInteractionListener
import com.jalvivia.purecare.volley.APIManager
import com.jalsanix.widgets.AlertDialog
import com.jalsanix.widgets.CustomET
import kotlin.jvm.JvmStatic
import org.json.JSONObject
import com.jalvivia.purecare.volley.Urls

/**
 * A simple [Fragment] subclass.
 * Use the [SecondStageFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class SecondStageFragment : BaseFragment() {

    /**
     * Filled in onCreate from the arguments bundle; otpId and mobile are needed at submit time,
     * while encodedMobile only feeds the caption.
     */
    private var otpId: String? = null
    private var encodedMobile: String? = null
    private var mobile: String? = null

    private var listener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            otpId = arguments!!.getString(ARG_PARAM1)
            encodedMobile = arguments!!.getString(ARG_PARAM2)
            mobile = arguments!!.getString(ARG_PARAM3)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_second_stage, container, false)
    }

    override fun loadResources() {
        super.loadResources()

        // The password input type masks the typed text; the code field gets a numeric input type.
        view!!.findViewById<CustomET>(R.id.newPasswordET).setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        view!!.findViewById<CustomET>(R.id.confirmPasswordET).setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        view!!.findViewById<CustomET>(R.id.otpCodeET).setInputType(InputType.TYPE_CLASS_NUMBER)

        val signCaptionTV = view!!.findViewById<TextView>(R.id.signCaptionTV)
        // Inserts the server-supplied mobile value, not the number the user typed, into the
        // otp_send_text resource.
        signCaptionTV.text = getString(R.string.otp_send_text, encodedMobile)

        view!!.findViewById<Button>(R.id.confirmButton).setOnClickListener { onClickConfirm() }
    }

    private fun onClickConfirm() {
        val otpCodeET = view!!.findViewById<CustomET>(R.id.otpCodeET)
        val newPasswordET = view!!.findViewById<CustomET>(R.id.newPasswordET)
        val confirmPasswordET = view!!.findViewById<CustomET>(R.id.confirmPasswordET)

        val otp = otpCodeET.getText()
        val newPassword = newPasswordET.getText()
        val confirmPassword = confirmPasswordET.getText()

        // There are no early returns, so every check runs and all three fields show or clear their
        // errors in one pass.
        var isValid = true

        if (otp.isEmpty()) {
            otpCodeET.setError(getString(R.string.required_field))
            isValid = false
        } else {
            otpCodeET.setError()
        }

        if (newPassword.isEmpty()) {
            newPasswordET.setError(getString(R.string.required_field))
            isValid = false
        } else if (newPassword.length < 5) {
            newPasswordET.setError(getString(R.string.atleast_5_chars))
            isValid = false
        } else {
            newPasswordET.setError()
        }

        // This comparison runs even when newPassword failed; two empty fields match, so only the
        // required error shows.
        if (newPassword != confirmPassword) {
            confirmPasswordET.setError(getString(R.string.password_mismatch))
            isValid = false
        } else {
            confirmPasswordET.setError()
        }

        if (!isValid)
            return

        val params = HashMap<String, String>()
        params["otp"] = otp
        params["password"] = newPassword
        // !! throws if the fragment was created without the arguments that newInstance supplies.
        params["otp_id"] = otpId!!
        params["mobile"] = mobile!!
        showProgress()
        APIManager(context!!).jsonObjectRequest(Urls.reset_password, params, object : APIInteractionListener {
            override fun onCompleteTask(json: JSONObject?, error: String?) {
                hideProgress()

                if (error != null) {
                    // No dialog once the user has left the screen.
                    context?.let { AlertDialog.create(it, error) }
                } else if (json != null) {
                    // Only the key's presence matters, not its value: a reply carrying
                    // otp_expiry_status with any value counts as expired.
                    if (json.has("otp_expiry_status")) {
                        listener?.onCompleteSecondStage(true)
                    } else {
                        listener?.onCompleteSecondStage(false)
                    }
                }
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object {
        /**
         * Shared by newInstance and onCreate, which must use the same key for each value.
         */
        private val ARG_PARAM1 = "param1"
        private val ARG_PARAM2 = "param2"
        private val ARG_PARAM3 = "param3"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param otpId OTP ID from mobile number verification request
         * @return A new instance of fragment SecondStageFragment.
         */
        @JvmStatic
        fun newInstance(otpId: String, encodedMobile: String, mobile: String): SecondStageFragment {
            val fragment = SecondStageFragment()
            val args = Bundle()
            // Values travel in the arguments Bundle so that a fragment the framework recreates
            // gets the same values back in onCreate.
            args.putString(ARG_PARAM1, otpId)
            args.putString(ARG_PARAM2, encodedMobile)
            args.putString(ARG_PARAM3, mobile)
            fragment.arguments = args
            return fragment
        }
    }
}
