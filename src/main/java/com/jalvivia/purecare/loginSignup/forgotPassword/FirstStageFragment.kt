/*
 * Collects a mobile number, checks that it has exactly nine characters, and asks the server for a
 * password-reset one-time code. loadResources wires up the input and the button, and onClickSubmit
 * validates the number and sends the request. The reply's otp_id and mobile fields go to the host
 * activity through the listener captured in onAttach. The listener is cleared in onDetach, so a
 * reply that arrives after detachment is dropped.
 */
package com.jalvivia.purecare.loginSignup.forgotPassword

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
 * Use the [FirstStageFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class FirstStageFragment : BaseFragment() {

    /**
     * Holds the host activity, set in onAttach and nulled in onDetach; the request callback
     * reaches it through a safe call.
     */
    private var listener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_first_stage, container, false)
    }

    override fun loadResources() {
        super.loadResources()
        // Uses view!!, so this must run only after onCreateView has produced a view; otherwise it
        // throws.
        view!!.findViewById<CustomET>(R.id.mobileET).setInputType(InputType.TYPE_CLASS_PHONE)

        view!!.findViewById<Button>(R.id.signInButton).setOnClickListener { onClickSubmit() }
    }

    private fun onClickSubmit() {
        val mobileET = view!!.findViewById<CustomET>(R.id.mobileET)

        val mobile = mobileET.getText()

        // The empty check comes first, so a blank field reports required rather than invalid; any
        // other length, such as eight or ten characters, stops before a request is sent.
        if (mobile.isEmpty()) {
            mobileET.setError(getString(R.string.required_field))
            return
        } else if (mobile.length != 9) {
            mobileET.setError(getString(R.string.invalid_mobile_number))
            return
        } else {
            mobileET.setError()
        }

        // Prefixes the digit 2, so input 123456789 becomes 2123456789; this value is sent here and
        // also passed on to the second stage, which sends it again.
        val realMobile = "2" + mobile

        val params = HashMap<String, String>()
        params["mobile"] = realMobile
        showProgress()
        APIManager(context!!).jsonObjectRequest(Urls.forgot_password_otp, params, object : APIInteractionListener {
            override fun onCompleteTask(json: JSONObject?, error: String?) {
                // Runs first in the callback, so the progress indicator is hidden whatever the
                // outcome.
                hideProgress()

                if (error != null) {
                    // No dialog once the user has left the screen.
                    context?.let { AlertDialog.create(it, error) }
                } else if (json != null) {
                    // Both keys are read with getString, which requires them to be present in the
                    // reply.
                    val otpId = json.getString("otp_id")
                    val encodedMobile = json.getString("mobile")
                    // The server's mobile value is passed for display and the locally built number
                    // for the reset request.
                    listener?.onCompleteFirstStage(otpId, encodedMobile, realMobile)
                }
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host without the interface fails at once with a RuntimeException rather than later on
        // submit.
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

        @JvmStatic
        fun newInstance() =
            FirstStageFragment()
    }
}
