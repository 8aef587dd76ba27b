/*
 * Shows the user's saved addresses in a list, loaded from the address-list endpoint into an
 * AddressRVAdapter, and can also act as a picker that returns the tapped address to its caller.
 * Adding an address runs a chain: location permission, then a location-settings check that may
 * show a resolution dialog, then AddressPickerActivity, whose returned JSON becomes a new row. The
 * first row is treated as the default address in sessionHandler, and fetching, adding and deleting
 * each re-sync that default.
 */
package com.jalvivia.purecare.address.addressList

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task
import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.R
import com.jalvivia.purecare.address.AddressPickerActivity
import com.jalvivia.purecare.invisible
import com.jalvivia.purecare.openAppSystemSettings
import com.jalvivia.purecare.show
import com.jalvivia.purecare.volley.APIInteractionListener
import com.jalvivia.purecare.volley.APIManager
import com.jalsanix.widgets.AlertDialog
import android.view.View
import org.json.JSONObject
import com.jalvivia.purecare.volley.Urls

class AddressListActivity : BaseActivity(){

    private lateinit var adapter: AddressRVAdapter

    /**
     * Set from the "open_as_picker" extra; when true, tapping a row finishes with that address as
     * the result, and the adapter hides the row menu.
     */
    private var openAsPicker = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_list)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if ( intent.hasExtra("open_as_picker")) {
            openAsPicker = intent.getBooleanExtra("open_as_picker", false)
        }
        supportActionBar?.setTitle(getString(R.string.my_addresses))

    }

    /**
     * The adapter is built with openAsPicker, so this relies on onCreate having read the extra
     * first; the empty-state texts stay hidden until the fetch decides whether any rows exist.
     */
    override fun loadResources() {
        super.loadResources()

        findViewById<TextView>(R.id.errorTV).invisible()
        findViewById<TextView>(R.id.errorTV2).invisible()

        adapter = AddressRVAdapter(context, openAsPicker)
        findViewById<RecyclerView>(R.id.addressRV).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.addressRV).adapter = adapter

        findViewById<TextView>(R.id.addAddressField).setOnClickListener {
            openPicker()
        }

        fetchData()
    }

    /**
     * Called from a row tap in the adapter; outside picker mode it does nothing. The result
     * carries the item's original JSON as a string under "address".
     */
    fun onSelectAddressItem(item: AddressItem) {
        if (openAsPicker) {
            val resultIntent = Intent()
            resultIntent.putExtra("address", item.serialise())
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }

    /**
     * The two empty-state texts are shown only when the adapter has no rows.
     */
    private fun checkForData() {
        if (adapter.itemCount > 0) {
            findViewById<TextView>(R.id.errorTV).invisible()
            findViewById<TextView>(R.id.errorTV2).invisible()
        }
        else {
            findViewById<TextView>(R.id.errorTV).show()
            findViewById<TextView>(R.id.errorTV2).show()
        }
    }

    /**
     * Asks for both coarse and fine location; the callback flag is true when granted. On refusal,
     * a dialog offers to open the app's system settings instead.
     */
    private fun openPicker() {
        requestPermission(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (it) {
                checkForGPS()
            }
            else {
                AlertDialog(this)
                    .setMessage("You have to enable the permission to access location.", "Enable permissions!")
                    .setAction(View.OnClickListener {
                        openAppSystemSettings(context)
                    })
                    .setFailureAction()
                    .show()
            }
        }
    }

    /**
     * Requests the stored list with no parameters and appends each entry of "address_list" to the
     * adapter; the entry at index 0 becomes the session default. An error string shows a dialog
     * and leaves the list untouched; a null json with no error does nothing, so the empty-state
     * texts stay hidden.
     */
    private fun fetchData() {
        showProgress()
        APIManager(this).jsonObjectRequest(Urls.getAddressList, null, object: APIInteractionListener {
            override fun onCompleteTask(json: JSONObject?, error: String?) {
                hideProgress()
                if (error != null) {
                    AlertDialog.create(context, error)
                    return
                }
                json?.let {
                    val dataArray = it.getJSONArray("address_list")
                    for (i in 0 until dataArray.length()) {
                        val dataObject = dataArray.getJSONObject(i)
                        // AddressItem throws JSONException if an expected key is missing, and it
                        // is not caught here.
                        val item = AddressItem(dataObject)
                        if (i == 0) {
                            sessionHandler.setDefaultAddress(item)
                        }
                        adapter.addItem(item)
                    }
                    adapter.notifyDataSetChanged()
                    checkForData()
                }
            }
        })
    }

    /**
     * Checks whether the device location settings satisfy both a high-accuracy and a
     * balanced-power request, with BLE needed. If they do, the address picker opens directly; on
     * RESOLUTION_REQUIRED the system dialog is launched, and onActivityResult resumes under
     * requestEnableLocation. Other status codes fall through the when, so nothing happens.
     */
    internal fun checkForGPS() {
        val highAccuracyRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        val balancedPowerRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
        val builder = LocationSettingsRequest.Builder().addLocationRequest(highAccuracyRequest).addLocationRequest(balancedPowerRequest).setNeedBle(true)

        val client: SettingsClient = LocationServices.getSettingsClient(this)
        val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())

        task.addOnCompleteListener { task ->
            try {
                // getResult rethrows a failed check as ApiException, which sends control to the
                // catch.
                task.getResult(ApiException::class.java)
                openAddressPicker()
            } catch (exception: ApiException) {
                when (exception.statusCode) {
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                        // Cast to a resolvable exception.
                        val resolvable: ResolvableApiException =
                            exception as ResolvableApiException
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        resolvable.startResolutionForResult(
                            this,
                            requestEnableLocation
                        )
                    }
                }
            }
        }
    }

    /**
     * Request code 101 is what onActivityResult matches to take the new address.
     */
    private fun openAddressPicker() {
        val intent = Intent(this, AddressPickerActivity::class.java)
        startActivityForResult(intent, 101)
    }

    /**
     * Two results are handled: the location-settings dialog, where OK continues to the picker, and
     * the picker itself, whose "address_json" extra is parsed into a new row appended at the end.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == requestEnableLocation) {
            if (resultCode == Activity.RESULT_OK) {
                openAddressPicker()
            }
        }
        else if (requestCode == 101 ) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    val json = JSONObject(data.getStringExtra("address_json"))
                    val item = AddressItem(json)
                    adapter.addItem(item)
                    adapter.notifyDataSetChanged()
                    // A count of 1 means the list was empty before this add, so the new address
                    // becomes the default; otherwise the existing first row keeps that role.
                    if (adapter.itemCount == 1) {
                        sessionHandler.setDefaultAddress(item)
                    }
                    checkForData()
                }
            }
        }
    }

    /**
     * Sends the id to the delete endpoint, and only on success removes the row from the adapter.
     * Whatever row is now first becomes the default, or the default is cleared if no rows remain;
     * for example, deleting A from [A, B] leaves B as default.
     */
    fun deleteAddress(addressId: String) {
        val params = HashMap<String, String>()
        params["address_id"] = addressId

        showProgress()
        APIManager(this).jsonObjectRequest(Urls.delete_address, params, object: APIInteractionListener {
            override fun onCompleteTask(json: JSONObject?, error: String?) {
                hideProgress()
                if (error != null) {
                    AlertDialog.create(context, error)
                    return
                }
                adapter.removeAddressItem(addressId)
                val defaultItem = adapter.getDefaultItem()
                if (defaultItem != null) {
                    sessionHandler.setDefaultAddress(defaultItem)
                }
                else {
                    sessionHandler.clearDefaultAddress()
                }
            }
        })

    }
}
