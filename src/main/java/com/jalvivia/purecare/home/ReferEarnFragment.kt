/*
 * Shows the user's referral code and referral points and lets them share or copy the code. After
 * inflation, loadResources fills both texts from sessionHandler and wires three taps. Invite opens
 * a share chooser with a message built around the code. Copy puts the code on the clipboard.
 * Details is passed to the optional Listener set by the host. The code is read from sessionHandler
 * on each use rather than kept in a field.
 */
package com.jalvivia.purecare.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.jalvivia.purecare.BaseFragment
import com.jalvivia.purecare.R

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [ReferEarnFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class ReferEarnFragment : BaseFragment() {
    private var param1: String? = null
    private var param2: String? = null

    /**
     * Set by the host; when it is null, a tap on the details text does nothing because of the safe
     * call.
     */
    var listener:Listener?=null

    override  fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override  fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_refer_and_earn, container, false)
    }

    /**
     * Every lookup goes through requireView(), so this must run only after onCreateView has
     * produced a view, or it throws. The points value is passed as the format argument of the
     * string resource.
     */
    override  fun loadResources() {
        super.loadResources()

        requireView().findViewById<TextView>(R.id.referralCode).text = sessionHandler.getReferralCode()
        requireView().findViewById<TextView>(R.id.earnReferralPointTV).text = getString(R.string.you_get_10_points,sessionHandler.getReferralPoint())

        requireView().findViewById<Button>(R.id.inviteButton).setOnClickListener {
           openSharer()
        }


        requireView().findViewById<TextView>(R.id.copyTV).setOnClickListener {
            copyToClipBoard()
        }

        requireView().findViewById<TextView>(R.id.detailsTV).setOnClickListener {
            listener?.onClickViewDetails()
        }
    }

    private fun openSharer() {
        // The message names the app twice and puts the referral code in single quotes, so the
        // receiver gets one self-contained plain-text message.
        val url="Hey!!!\nTry out ${getString(R.string.app_name)},the best laundry service in our area. Use my referral code '${sessionHandler.getReferralCode()}' while register. Install ${getString(R.string.app_name)} app from http://app-link.example/install"
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, url)
        sendIntent.type = "text/plain"
        // createChooser shows the app picker on every share rather than reusing a default sharing
        // app.
        startActivity(Intent.createChooser(sendIntent, "share using"))
    }

    private fun copyToClipBoard() {
        // context!! throws if the fragment is detached. The copy tap only arrives while the view
        // is shown.
        val clipboard = context!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The label only describes the clip; the clip content is the bare referral code.
        val clip = ClipData.newPlainText("referral_code", sessionHandler.getReferralCode())
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context,getString(R.string.copied),Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment ReferEarnFragment.
         */
        @JvmStatic
        fun newInstance(param1: String="", param2: String="") =
            ReferEarnFragment().apply {
                // Both values go into the arguments bundle so that onCreate can read them back,
                // including when the fragment is recreated.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

    interface Listener{
        fun onClickViewDetails()
    }
}
