/*
 * Presents the home screen actions. Two wash choices open ScheduleActivity, one button plays a
 * video in whatever app handles the link, and another opens a chat in WhatsApp. newInstance and
 * onCreate pass two strings through the arguments Bundle, as in the sibling fragments.
 * loadResources, inherited from BaseFragment, attaches every click handler to the inflated view.
 */
package com.jalvivia.purecare.home

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.jalvivia.purecare.BaseFragment
import com.jalvivia.purecare.R
import com.jalvivia.purecare.ScheduleActivity

private const val ARG_PARAM1 = "param1"

private const val ARG_PARAM2 = "param2"

class HomeFragment : BaseFragment() {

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
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun loadResources() {
        super.loadResources()

        requireView().findViewById<ConstraintLayout>(R.id.fastWash).setOnClickListener {
            // Both wash entries open the same activity and differ only in the "type" extra, "fast"
            // here and "normal" for scheduledWash. That extra is the only thing that separates the
            // two entries.
            val intent = Intent(context!!, ScheduleActivity::class.java)
            intent.putExtra("type", "fast")
            startActivity(intent)
        }
        requireView().findViewById<Button>(R.id.scheduledWash).setOnClickListener {
            val intent = Intent(context!!, ScheduleActivity::class.java)
            intent.putExtra("type", "normal")
            startActivity(intent)
        }
        requireView().findViewById<ImageView>(R.id.playButton).setOnClickListener {
            // ACTION_VIEW with only a data Uri lets the system pick any app that handles the link.
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://youtu.be/ars5OTEj7Nw")
            }
            startActivity(intent)
        }
        requireView().findViewById<ConstraintLayout>(R.id.whatsAppOrder).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://api.whatsapp.com/send?phone=10000000000")
                // setPackage limits the intent to the app with package com.whatsapp instead of
                // letting any link handler take it.
                setPackage("com.whatsapp")
            }
            startActivity(intent)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String = "", param2: String = "") =
                HomeFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }
}
