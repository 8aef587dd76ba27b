/*
 * Walks a user with no addresses through adding one and then deleting it. The list screen first
 * asks for location permission. With GPS off it then sends the user to the location settings, and
 * after that opens the map picker. The picker checks the map's centre against the service zone.
 * The input screen takes building, floor, landmark and a title. Each result is handed back one
 * screen at a time. The test ends by deleting the address from the row menu. It then confirms that
 * the list, the default address and the backend are all empty.
 */
package com.jalvivia.purecare.address

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.jalvivia.purecare.R
import com.jalvivia.purecare.SessionHandler
import com.jalvivia.purecare.TestBackend
import com.jalvivia.purecare.address.addressList.AddressListActivity
import com.jalvivia.purecare.orderSummary.*
import com.jalvivia.purecare.tap
import com.jalvivia.purecare.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AddressListTest {

    @Before
    fun startBackend() {
        TestBackend.backend
    }

    @Test
    fun addThroughPermissionSettingsAndMapThenDelete() {
        // Starts with no saved address, so the list shows its empty message.
        val home = loggedInHome(withAddress = false)
        home.openDrawer()
        home.tap(R.id.accountItem)
        home.tap(R.id.addressTV)
        val list = home.next(AddressListActivity::class.java).settled()
        val rv = list.findViewById<RecyclerView>(R.id.addressRV)
        assertEquals(0, rv.adapter!!.itemCount)
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.errorTV).visibility)

        // The location permission, then the location settings (GPS is off), then the map picker
        val gps = shadowOf(list.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // Turning GPS off forces the detour through the system location settings after the
        // permission step.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        list.tap(R.id.addAddressField)
        val asked = shadowOf(list).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        // Robolectric neither grants nor answers a permission request, so the test grants the
        // permissions and calls onRequestPermissionsResult itself.
        shadowOf(list.application).grantPermissions(*asked.requestedPermissions)
        list.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        ShadowLooper.idleMainLooper()
        val settings = shadowOf(list).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.action)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // GPS is turned on before the settings result comes back, so the list goes on to the
        // picker.
        shadowOf(list).receiveResult(settings, Activity.RESULT_OK, null)
        val picker = list.nextForResult(AddressPickerActivity::class.java)

        // The map's centre: outside the zone the error, inside the address form
        assertTrue(picker.findViewById<View>(R.id.pickButton).isEnabled)
        val map = picker.supportFragmentManager.findFragmentById(R.id.mapFragment) as CustomMapFragment
        fun dragMapTo(lat: Double, lng: Double) {
            // Moving the camera sets the map's centre, which the pick button then checks against
            // the zone.
            map.getMapAsync { it!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), 16f)) }
            ShadowLooper.idleMainLooper()
            picker.tap(R.id.pickButton)
            picker.settled()
        }
        // This first centre lies outside the zone, so the picker stays open and shows its error.
        dragMapTo(31.95, 35.91)
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.errorTV).visibility)
        dragMapTo(32.54, 35.86)
        val input = picker.nextForResult(AddressInputActivity::class.java)
        // Each coordinate is shown with five decimals, followed by a place name.
        assertEquals("32.54000, 35.86000, Irbid", input.text(R.id.addressTV))
        input.findViewById<EditText>(R.id.buildingET).setText("12")
        input.findViewById<EditText>(R.id.floorET).setText("3")
        input.findViewById<EditText>(R.id.landmarkET).setText("Near the park")
        input.tap(R.id.workButton)
        input.tap(R.id.saveButton)
        input.settled()
        picker.receive(input)
        // Saving finishes the input screen, and the picker, which forwarded the input's result,
        // finishes too.
        assertTrue(input.isFinishing && picker.isFinishing)
        list.receive(picker)

        // Saved and listed, and as the first address the default
        val row = rv.row(0)
        assertEquals("Work", row.text(R.id.addressTitleTV))
        // The row joins the building, the floor with a Floor suffix, the landmark and the location
        // line, one per line.
        assertEquals("12\n3 Floor\nNear the park\n32.54000, 35.86000, Irbid", row.text(R.id.addressTV))
        // As the only address it becomes the default without being chosen.
        assertEquals("Work", SessionHandler(list).getDefaultAddress()!!.title)
        // The error view is hidden as INVISIBLE, which keeps its space, not GONE.
        assertEquals(View.INVISIBLE, list.findViewById<View>(R.id.errorTV).visibility)

        // Deleted from the row's menu
        row.findViewById<View>(R.id.moreButton).performClick()
        val menu = shadowOf(list.application).latestPopupWindow.contentView
        (menu as? ListView ?: menu.findViewById<ListView>(android.R.id.list)).performItemClick(null, 0, 0)
        list.settled()
        assertEquals(0, rv.adapter!!.itemCount)
        assertNull(SessionHandler(list).getDefaultAddress())
        // Queried straight from the backend, to show the delete reached the server and not only
        // the screen.
        assertEquals(0, TestBackend.post("get_address", emptyMap(), SessionHandler(list).getSessionToken()).getJSONArray("address_list").length())
    }
}
