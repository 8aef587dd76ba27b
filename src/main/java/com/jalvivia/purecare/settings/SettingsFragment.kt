/*
 * Runs the settings screen: loadResources shows the current language and wires three rows, which
 * open a language picker, a rate-us dialog and a terms request. The picker offers English and
 * Arabic. On a change it updates the label and passes the new code to the activity's setLanguage.
 * The terms request fetches texts from the server, stores the one for the chosen type and language
 * in sessionHandler, then starts BrowserActivity with a title extra. loadResources reads view!!,
 * so it can only run after onCreateView has inflated the layout.
 */
package com.jalvivia.purecare.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalvivia.purecare.BaseFragment
import com.jalvivia.purecare.BrowserActivity
import com.jalvivia.purecare.R
import com.jalvivia.purecare.volley.APIInteractionListener
import com.jalvivia.purecare.volley.APIManager
import com.jalsanix.widgets.AlertDialog
import com.jalsanix.widgets.picker.PickerBottomSheet
import com.jalsanix.widgets.picker.PickerInteractionListener
import com.jalsanix.widgets.picker.PickerItem
import org.json.JSONObject
import com.jalvivia.purecare.volley.Urls

class SettingsFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }


    override fun loadResources() {
        super.loadResources()

        // Any language code other than "en" shows the Arabic label.
        view!!.findViewById<TextView>(R.id.selectedLangTitleTV).text =
            if (baseActivity!!.getLanguage() == "en") "English" else "عربى"
        view!!.findViewById<ConstraintLayout>(R.id.selectLang)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    showLangSelection()
                }
            })

        view!!.findViewById<TextView>(R.id.rateTV)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    rateDialog()
                }
            })

        view!!.findViewById<TextView>(R.id.termsTV)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                   loadTerms("terms")
                }
            })

    }

    private fun showLangSelection() {

        val dataList = ArrayList<PickerItem>().apply {
            add(PickerItem("en","English"))
            add(PickerItem("ar","عربى"))
        }

        // Read once when the sheet opens. Picking the item with this same id returns early, so the
        // label and the preference are touched only on a real change.
        val selectedLang = baseActivity!!.getLanguage()
        val sheet = PickerBottomSheet()
        sheet.setData(dataList).setSelectedId(selectedLang).setListener(object :
            PickerInteractionListener {
            override fun onSelectItem(item: PickerItem) {
                if(item.id == selectedLang)
                    return

                view!!.findViewById<TextView>(R.id.selectedLangTitleTV).text = item.title

                // change on preference
                baseActivity!!.setLanguage(item.id)

            }
        })
        sheet.show(baseActivity!!.supportFragmentManager, sheet.tag)


    }
    private fun rateDialog() {
        AlertDialog(context!!).setMessage(getString(R.string.rate_thankyou_message),  getString(R.string.rate_us))
            .setAction(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The market: link opens the store app. If no app handles it, startActivity
                    // throws and the catch opens the same listing on the store website instead.
                    try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context?.packageName)
                            )
                        )
                    } catch (e: Exception) {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(
                                    "https://play.google.com/store/apps/details?id="
                                            + context?.packageName
                                )
                            )
                        )
                    }

                }
            }, getString(R.string.rate_now)).setFailureAction().show()
    }

    private fun loadTerms(type: String) {

        // Hidden at the top of the callback for success and error alike, before the isAdded check,
        // so the spinner is cleared even when the screen is gone.
        showProgress()
        APIManager(context!!).jsonObjectRequest(
            Urls.get_terms,
            null,
            object : APIInteractionListener {
                override fun onCompleteTask(json: JSONObject?, error: String?) {
                    hideProgress()
                    // Nothing more once the user has left the screen.
                    if (!isAdded) return

                    if (error != null) {
                        // An error string wins over any JSON body. It is shown in a dialog and
                        // nothing is opened.
                        AlertDialog.create(context!!, error)
                        return
                    }

                    // A null body with no error only hides the progress.
                    json?.let {
                        val intent = Intent(context, BrowserActivity::class.java)
                        // type picks the key pair and the language picks its half. For example,
                        // type "terms" with language "ar" reads terms_ar, and any type other than
                        // "privacy" falls to the terms keys. JSONObject.getString throws if the
                        // key is absent.
                        if(type == "privacy") {
                            intent.putExtra("title", getString(R.string.privacy_policy))

                            if (getLanguage() == "en")
                                sessionHandler.setIntentData(it.getString("privacy_eng"))
                            else
                                sessionHandler.setIntentData(it.getString("privacy_ar"))
                        } else {
                            intent.putExtra("title", getString(R.string.terms_and_conditions))
                            if (getLanguage() == "en")
                                sessionHandler.setIntentData(it.getString("terms_eng"))
                            else
                                sessionHandler.setIntentData(it.getString("terms_ar"))
                        }
                        // Only the title travels as an intent extra. The page text is set on
                        // sessionHandler just above, before the activity starts.
                        startActivity(intent)
                    }

                }

            }
        )
    }

    companion object {

        /**
         * Returns a fresh fragment whose arguments hold param1 under the key "1223". With no
         * argument, that value is an empty string.
         */
        @JvmStatic
        fun newInstance(param1: String = "") =
            SettingsFragment().apply {
                arguments = Bundle().apply {
                    putString("1223", param1)
                }
            }
    }
}
