/*
 * Shows the support address, phone number and mail held by sessionHandler. newInstance and
 * onCreate pass two strings through the arguments Bundle. onCreateView inflates the contact
 * layout, and loadResources, inherited from BaseFragment, fills the three text views once the view
 * exists.
 */
package com.jalvivia.purecare.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalvivia.purecare.BaseFragment
import com.jalvivia.purecare.R

private const val ARG_PARAM1 = "param1"

private const val ARG_PARAM2 = "param2"

class ContactUsFragment : BaseFragment() {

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
        return inflater.inflate(R.layout.fragment_contact_us, container, false)
    }

    override fun loadResources() {
        super.loadResources()
        // Positions 0, 1 and 2 fill the address, support number and support mail views in that
        // order, so the details must hold at least three entries in that order.
        val details = sessionHandler.getContactUsDetails()
        requireView().findViewById<TextView>(R.id.addressTV).text = details[0]
        requireView().findViewById<TextView>(R.id.supportNumberTV).text = details[1]
        requireView().findViewById<TextView>(R.id.supportMailTV).text = details[2]
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String = "", param2: String = "") =
            ContactUsFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
