/*
 * Runs the side drawer: it shows the user's name, mobile and picture, and turns taps on eleven
 * menu rows into callbacks to the host. onAttach captures the host as InteractionListener,
 * loadResources wires every row to pass its own view id to onSelectItem, and onDetach drops the
 * host again. The rows are wired before setUserDetails fills the header, and all lookups use
 * requireView, so loadResources needs the inflated view. The host tells rows apart by comparing
 * the id with R.id values such as R.id.logoutItem.
 */
package com.jalvivia.purecare.home

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.jalvivia.purecare.BaseFragment
import com.jalvivia.purecare.CircleTransform
import com.jalvivia.purecare.R
import com.jalsanix.widgets.MenuItem
import com.squareup.picasso.Picasso

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Drawer menu. Every item tap goes to the host through InteractionListener with the tapped view's
 * id, and the host decides what to do with it.
 */
class DrawerFragment : BaseFragment() {

    /**
     * Set in onAttach only when the host implements InteractionListener, and cleared in onDetach.
     * While it is null, menu taps do nothing.
     */
    private var listener: InteractionListener? = null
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
        return inflater.inflate(R.layout.fragment_drawer, container, false)
    }

    override fun loadResources() {
        super.loadResources()
        // Each handler sends it.id, the id of the tapped MenuItem. A row added to the layout needs
        // its own line here before the host can see its taps.
        requireView().findViewById<MenuItem>(R.id.scheduleItem).setOnClickListener {
            listener?.onSelectItem(it.id)
        }
        requireView().findViewById<MenuItem>(R.id.myOrders).setOnClickListener {
            listener?.onSelectItem(it.id)
        }
        requireView().findViewById<MenuItem>(R.id.pricing).setOnClickListener {
            listener?.onSelectItem(it.id)
        }
        requireView().findViewById<MenuItem>(R.id.accountItem).setOnClickListener {
            listener?.onSelectItem(it.id)
        }
        requireView().findViewById<MenuItem>(R.id.referItem).setOnClickListener {
            listener?.onSelectItem(it.id)
        }
        requireView().findViewById<MenuItem>(R.id.offers).setOnClickListener {
            listener?.onSelectItem(it.id)
        }
        requireView().findViewById<MenuItem>(R.id.tutorialItem).setOnClickListener {
            listener?.onSelectItem(it.id)
        }
        requireView().findViewById<MenuItem>(R.id.contactItem).setOnClickListener {
            listener?.onSelectItem(it.id)
        }
        requireView().findViewById<MenuItem>(R.id.privacyItem).setOnClickListener {
            listener?.onSelectItem(it.id)
        }
        requireView().findViewById<MenuItem>(R.id.termsItem).setOnClickListener {
            listener?.onSelectItem(it.id)
        }
        requireView().findViewById<MenuItem>(R.id.logoutItem).setOnClickListener {
            listener?.onSelectItem(it.id)
        }
        setUserDetails()
    }

    /**
     * Fills the header the same way AccountFragment.setUserDetails does, but sets only the name,
     * the mobile and the picture.
     */
    fun setUserDetails() {
        requireView().findViewById<TextView>(R.id.nameTV).text = sessionHandler.getUserFullName()
        // This uses the same literal "+96" prefix as the account screen, joined with no space, so
        // 12345678 shows as +9612345678.
        requireView().findViewById<TextView>(R.id.mobileTV).text = "+96" + sessionHandler.getUserMobile()
        sessionHandler.getUserImage().let {
            // An empty image path skips Picasso, which would reject it, and leaves userIV with its
            // layout image.
            if (it.isNotEmpty())
                Picasso.get()
                        .load(it)
                        .transform(CircleTransform())
                        .error(R.drawable.placeholder_round)
                        .placeholder(R.drawable.placeholder_round)
                        .into(requireView().findViewById<ImageView>(R.id.userIV))
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The check runs on the Context the fragment attaches to. A host that does not implement
        // the interface is accepted without error.
        if (context is InteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Implemented by the host. The id it receives is the clicked view's id from R.id.
     */
    interface InteractionListener {
        fun onSelectItem(id: Int)
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            DrawerFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
