/*
 * Lists the user's notifications from the server. loadResources hides the error views, attaches a
 * fresh adapter and starts the request. The request callback fills the adapter, so the adapter has
 * to exist before the fetch begins. The callback flags any notification whose id is above the
 * server's last-read id as new. The session's new-notification flag is cleared as soon as the
 * request is sent, not when it answers.
 */
package com.jalvivia.purecare.notifications

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager

import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.hide
import com.jalvivia.purecare.show
import com.jalvivia.purecare.R
import com.jalvivia.purecare.volley.APIInteractionListener
import com.jalvivia.purecare.volley.APIManager
import com.jalsanix.widgets.AlertDialog

import kotlinx.android.synthetic.main.activity_notifications.*

import org.json.JSONObject
import com.jalvivia.purecare.volley.Urls

class NotificationsActivity : BaseActivity() {

    private lateinit var adapter: NotificationRVAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.notifications)
    }

    override fun loadResources() {
        super.loadResources()
        // The error views start hidden and are shown only when a successful load yields no items.
        errorIV.hide()
        errorTV.hide()

        adapter = NotificationRVAdapter(this)
        notificationsRV.layoutManager = LinearLayoutManager(this)
        notificationsRV.adapter = adapter
        fetchNotifications()
        // This runs right after the request is queued, so the flag is cleared even if the fetch
        // later fails.
        sessionHandler.setNewNotific(false)
    }

    private fun fetchNotifications() {
        showProgress()

        APIManager(this).jsonObjectRequest(
                Urls.get_notification, null,
                object : APIInteractionListener {
                    override fun onCompleteTask(json: JSONObject?, error: String?) {
                        hideProgress()
                        // An error takes precedence and shows only a dialog. If both arguments are
                        // null, nothing is shown.
                        if (error != null) {
                            AlertDialog.create(context, error)
                        } else if (json != null) {
                            // For example, with last_read_notification 40, ids 41 and 45 become
                            // new while ids 40 and below stay not new.
                            val lastReadNotifi = json.getInt("last_read_notification")
                            val jsonArray = json.getJSONArray("notifications")
                            for (i in 0 until jsonArray.length()) {
                                val jsonObject = jsonArray.getJSONObject(i)
                                val item = NotificationItem(jsonObject)
                                // Anything newer than the last read notification is flagged as new
                                if (item.id > lastReadNotifi)
                                    item.isNew = true

                                adapter.addItem(item)
                            }
                            // There is one refresh for the whole batch, since addItem itself never
                            // notifies.
                            adapter.notifyDataSetChanged()
                            // The empty state appears only on success with zero notifications.
                            if (adapter.itemCount == 0) {
                                errorIV.show()
                                errorTV.show()
                            }
                        }
                    }
                }
        )
    }
}
