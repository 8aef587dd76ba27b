/*
 * Collects building, floor, landmark and a home, work or other label for a location passed in by
 * intent. It posts these with the coordinates and address to the add-address endpoint, and returns
 * the server's saved address as the activity result. onCreate reads the extras, and loadResources
 * then fills in and wires the form. The text watcher gates the save button, onClickTag picks the
 * label, and onClickSave sends the request, whose callback finishes with RESULT_OK. The edit icon
 * instead finishes with RESULT_CANCELED.
 */
package com.jalvivia.purecare.address

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.R
import com.jalvivia.purecare.parseHtml
import com.jalvivia.purecare.volley.APIInteractionListener
import com.jalvivia.purecare.volley.APIManager
import com.jalsanix.widgets.AlertDialog
import kotlinx.android.synthetic.main.activity_address_input.*
import org.json.JSONObject
import com.jalvivia.purecare.volley.Urls

class AddressInputActivity : BaseActivity() {
    /**
     * Set only in onCreate from the "address" extra and read in loadResources, so loadResources
     * must run after onCreate or the lateinit access throws.
     */
    private lateinit var address: String
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    /**
     * Sent as the "title" parameter. The literal default is replaced in onCreate by the localized
     * home string, and onClickTag switches it between home, work and other.
     */
    private var tag : String = "Home"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_input)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)

        address = intent.getStringExtra("address")
        // Both coordinates fall back to 0.0 when the extras are absent, and they are forwarded
        // unchanged in the save request.
        latitude = intent.getDoubleExtra("lat",0.0)
        longitude = intent.getDoubleExtra("lng", 0.0)

        tag = getString(R.string.home)
        supportActionBar?.title = getString(R.string.add_address)
    }

    override fun loadResources() {
        super.loadResources()
        buildingET.addTextChangedListener(textWatcher)
        addressTV.addTextChangedListener(textWatcher)
        // Setting this text re-runs the watcher registered above, so the next two lines then force
        // the initial state: Home is the selected label and Save is disabled.
        addressTV.text = parseHtml(address)
        homeButton.isActivated = true
        saveButton.isEnabled = false

        editIV.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // RESULT_CANCELED carries no data, so the onActivityResult of
                // AddressPickerActivity ignores it and the map stays open for another pick.
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        })
    }
    // Save is only possible once both the building and the address are filled in
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            saveButton.isEnabled = buildingET.text.toString().isNotEmpty() && addressTV.text.toString().isNotEmpty()

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }
    private fun exitActivity() {
        setResult(RESULT_OK)
        finish()
    }
    /**
     * Reads all four text fields at click time, so floor and landmark may be sent as empty
     * strings. The coordinates go through Double.toString, so 32.5 is sent as "32.5".
     */
    fun onClickSave(v: View) {

        var building: String = buildingET.text.toString()
        var floor: String = floorET.text.toString()
        var landmark: String = landmarkET.text.toString()
        var address: String = addressTV.text.toString()


        var params: HashMap<String, String> = HashMap()
        params["title"] = tag
        params["latitude"] = latitude.toString()
        params["longitude"] = longitude.toString()
        params["address"] = address
        params["building"] = building
        params["floor"] = floor
        params["landmark"] = landmark
        showProgress()
        APIManager(this).jsonObjectRequest(Urls.addAddress, params, object : APIInteractionListener {
            override fun onCompleteTask(json: JSONObject?, error: String?) {
                hideProgress()
                // On error the dialog is shown and the form stays filled in, so the user can press
                // Save again.
                if (error != null) {
                    AlertDialog.create(context, error)
                    return
                }
                // A null json with no error does nothing. The "details" object goes back as a JSON
                // string under "address_json", which the picker passes on to its own caller.
                // getJSONObject throws if that key is missing.
                json?.let {
                    val address = it.getJSONObject("details")
                    var intent: Intent = Intent()
                    intent.putExtra("address_json", address.toString())
                    setResult(Activity.RESULT_OK, intent)
                    finish()

                }
            }

        })

    }

    /**
     * Keeps exactly one of the three label buttons activated and tag in step with it. A view with
     * any other id changes nothing.
     */
    fun onClickTag(v: View) {

        when (v.id) {
            R.id.homeButton -> {
                homeButton.isActivated = true
                workButton.isActivated = false
                otherButton.isActivated = false
                tag = getString(R.string.home)
            }
            R.id.workButton -> {
                homeButton.isActivated = false
                workButton.isActivated = true
                otherButton.isActivated = false
                tag = getString(R.string.work)

            }
            R.id.otherButton -> {
                homeButton.isActivated = false
                workButton.isActivated = false
                otherButton.isActivated = true
                tag = getString(R.string.other)
            }
        }
    }
}
