/*
 * Shows the signed-in user's profile and opens the address and settings screens. newInstance packs
 * two strings into the arguments Bundle, onCreate copies them back, and onCreateView inflates the
 * account layout. loadResources, inherited from BaseFragment, fills the views from sessionHandler
 * through setUserDetails and then wires two rows to start AddressListActivity or SettingsActivity.
 * Every view lookup goes through requireView, so these calls work only once the view has been
 * inflated.
 */
package com.jalvivia.purecare.home

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.jalvivia.purecare.BaseFragment
import com.jalvivia.purecare.CircleTransform
import com.jalvivia.purecare.R
import com.jalvivia.purecare.address.addressList.AddressListActivity
import com.jalvivia.purecare.settings.SettingsActivity
import com.squareup.picasso.Picasso

/**
 * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
 */
private const val ARG_PARAM1 = "param1"

private const val ARG_PARAM2 = "param2"

class AccountFragment : BaseFragment() {

    private var param1: String? = null
    private var param2: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    override fun loadResources() {
        super.loadResources()
        setUserDetails()
        requireView().findViewById<TextView>(R.id.addressTV).setOnClickListener {
            startActivity(Intent(context, AddressListActivity::class.java))
        }
        requireView().findViewById<TextView>(R.id.settingsTV).setOnClickListener {
            startActivity(Intent(context, SettingsActivity::class.java))
        }
    }

    fun setUserDetails() {
        requireView().findViewById<TextView>(R.id.nameTV).text = sessionHandler.getUserFullName()
        requireView().findViewById<TextView>(R.id.fullNameTV).text = sessionHandler.getUserFullName()
        // The literal prefix "+96" is joined to the stored number with no separator, so a stored
        // mobile of 12345678 shows as +9612345678, and an empty one shows only the prefix.
        requireView().findViewById<TextView>(R.id.mobileTV).text = "+96" + sessionHandler.getUserMobile()
        requireView().findViewById<TextView>(R.id.mobileTV2).text = "+96" + sessionHandler.getUserMobile()
        requireView().findViewById<TextView>(R.id.mailTV).text = sessionHandler.getUserMail()
        sessionHandler.getUserImage().let {
            // Picasso rejects an empty path, so this check skips the load and userIV keeps its
            // layout image; otherwise placeholder_round shows while loading and again if loading
            // fails.
            if (it.isNotEmpty())
                Picasso.get()
                        .load(it)
                        .transform(CircleTransform())
                        .error(R.drawable.placeholder_round)
                        .placeholder(R.drawable.placeholder_round)
                        .into(requireView().findViewById<ImageView>(R.id.userIV))
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String = "", param2: String = "") =
            AccountFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
