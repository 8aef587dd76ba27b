/*
 * Intro page that shows a title, description and icon. newInstance packs the three values into the
 * arguments bundle, onCreate reads them back into fields, and loadResources writes them onto the
 * views inflated in onCreateView, so loadResources needs the view to exist already.
 */
package com.jalvivia.purecare.splash

import android.os.Bundle
import android.support.v7.widget.AppCompatImageView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalvivia.purecare.BaseFragment
import com.jalvivia.purecare.R

/**
 * Bundle keys shared by newInstance and onCreate; both must use the same key for a value to come
 * back out.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
private const val ARG_PARAM3 = "param3"

/**
 * A simple [Fragment] subclass.
 * Use the [IntroFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class IntroFragment : BaseFragment() {
    private var title: String? = null
    private var desc: String? = null
    private var drawable: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            title = it.getString(ARG_PARAM1)
            desc = it.getString(ARG_PARAM2)
            // getInt returns 0 for a missing key, so drawable is never null once arguments exist;
            // without arguments it stays null and the drawable!! below throws.
            drawable = it.getInt(ARG_PARAM3)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_intro, container, false)
    }

    override fun loadResources() {
        super.loadResources()

        // view!! throws if this runs before onCreateView has returned a view or after the
        // fragment's view is destroyed.
        view!!.findViewById<TextView>(R.id.titleTV).text = title
        view!!.findViewById<TextView>(R.id.descTV).text = desc
        view!!.findViewById<AppCompatImageView>(R.id.iconIV).setImageResource(drawable!!)
    }

    companion object {

        @JvmStatic
        fun newInstance(title: String, desc: String, drawable: Int) =
            IntroFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, title)
                    putString(ARG_PARAM2, desc)
                    putInt(ARG_PARAM3, drawable)
                }
            }
    }
}
