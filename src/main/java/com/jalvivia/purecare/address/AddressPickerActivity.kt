/*
 * Lets the user choose a point by panning a map, where the location is always the camera's center,
 * read when a drag ends or the camera settles. Drag events come from the map fragment's wrapper
 * layout and disable the pick button while a finger is down, and camera listeners track whether
 * the map is still moving. Pressing pick asks the server whether service is offered at that point.
 * If it is, AddressInputActivity opens with the coordinates and the resolved address, and a
 * RESULT_OK with data from that screen is forwarded as this activity's own result.
 */
package com.jalvivia.purecare.address

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.R
import com.jalvivia.purecare.hide
import com.jalvivia.purecare.show
import com.jalvivia.purecare.volley.APIInteractionListener
import com.jalvivia.purecare.volley.APIManager
import com.jalsanix.widgets.AlertDialog
import kotlinx.android.synthetic.main.activity_address_picker.*
import org.json.JSONObject
import com.jalvivia.purecare.volley.Urls

class AddressPickerActivity : BaseActivity(), OnMapReadyCallback {
    private var map: GoogleMap? = null
    /**
     * True from the moment a camera move starts until the camera goes idle. It is used to defer
     * reading the center until a fling or animation ends.
     */
    private var isCameraMoving: Boolean = false
    /**
     * Starts at a fixed coordinate that places the initial camera, and is replaced each time
     * onChangeSourceLocation reads a center from the map.
     */
    private lateinit var latLng: LatLng
    private var isInDrag: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_picker)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        latLng = LatLng(32.532721, 35.845361)

        supportActionBar?.title = getString(R.string.select_location)

    }

    override fun loadResources() {
        super.loadResources()

        errorTV.hide()

        // Stays disabled until a center has been read from the map.
        pickButton.isEnabled = false


        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as CustomMapFragment
        mapFragment.setOnDragListener(object : MapWrapperLayout.OnDragListener {
            override fun onDrag(motionEvent: MotionEvent) {
                // A touch-down invalidates the previous pick: the button is disabled and any
                // unavailable-service message is hidden until a new center is taken.
                if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                    pickButton.isEnabled = false
                    errorTV.hide()
                    isInDrag = true
                } else if (motionEvent.action == MotionEvent.ACTION_UP && !isCameraMoving) {
                    isInDrag = false
                    onChangeSourceLocation()
                }
            }

        })
        mapFragment.getMapAsync(this)

        pickButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                checkServiceAvailability()

            }
        })
    }

    private fun checkServiceAvailability() {
        showProgress()
        val params: HashMap<String, String> = HashMap()

        // Coordinates are sent as decimal strings produced by Double.toString.
        params["lat"] = latLng.latitude.toString()
        params["lng"] = latLng.longitude.toString()

        APIManager(this).jsonObjectRequest(Urls.serviceAvailability, params, object : APIInteractionListener {
            override fun onCompleteTask(json: JSONObject?, error: String?) {
                hideProgress()
                // The return inside let exits onCompleteTask, so an error never reaches the json
                // handling.
                error?.let {
                    AlertDialog.create(context, it)
                    return
                }
                json?.let {
                    // getBoolean and getString throw if their keys are missing. When service is
                    // unavailable, the message is shown and the pick button stays enabled, so the
                    // user can retry.
                    val isAvailable = it.getBoolean("availability")
                    if (isAvailable) {
                        setServiceAvailable(it.getString("address"))
                    } else
                        showServiceUnavailable()

                }
            }

        })
    }

    // Takes the map's center as the picked location
    private fun onChangeSourceLocation() {
        // Before onMapReady stores the map, map is null, so nothing changes and the pick button
        // stays disabled.
        val middleLatLng = map?.cameraPosition?.target
        middleLatLng?.let {
            this.latLng = it
            pickButton.isEnabled = true
        }
    }

    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap?) {
        googleMap?.setMapStyle(MapStyleOptions.loadRawResourceStyle(
                this, R.raw.uber))

        // Centers the camera on the starting coordinate at zoom 16 without animation.
        googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f))

        googleMap?.uiSettings?.isMyLocationButtonEnabled = true
        googleMap?.uiSettings?.isIndoorLevelPickerEnabled = true
        googleMap?.uiSettings?.isMapToolbarEnabled = false
        googleMap?.uiSettings?.isCompassEnabled = false
        googleMap?.isMyLocationEnabled = true

        googleMap?.setOnCameraMoveStartedListener(object : GoogleMap.OnCameraMoveStartedListener {
            override fun onCameraMoveStarted(reason: Int) {
                isCameraMoving = true
            }
        })
        googleMap?.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
            override fun onCameraIdle() {
                // Idle is when the center is final, so the location is read here for drags, flings
                // and moves made with the my-location button alike.
                isCameraMoving = false
                if (isInDrag) {
                    isInDrag = false
                }
                onChangeSourceLocation()
            }
        })
        // Stored only after the listeners are set, and until then onChangeSourceLocation sees
        // null.
        map = googleMap
    }

    private fun setServiceAvailable(address: String) {
        val intent = Intent(this, AddressInputActivity::class.java)
        intent.putExtra("lat", latLng.latitude)
        intent.putExtra("lng", latLng.longitude)
        // An empty server address is replaced by "Unknown Location", so the next screen always has
        // text to show.
        intent.putExtra("address", if (address.isEmpty()) "Unknown Location" else address)
        startActivityForResult(intent, 101)
    }

    private fun showServiceUnavailable() {
        errorTV.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result that carries an intent is forwarded. A cancellation or a null
        // intent leaves the map open.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            data?.let {
                setResult(Activity.RESULT_OK, it)
                finish()
            }

        }
    }


}
