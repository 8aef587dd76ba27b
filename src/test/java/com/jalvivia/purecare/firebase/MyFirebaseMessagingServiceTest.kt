/*
 * Feeds push messages straight to the messaging service and checks the notification each one
 * posts. shown compares the notification list before and after one message and picks the single
 * new entry with the expected title. General messages must open the notifications screen and mark
 * a new notification in the session. Order messages must open that order's detail with its id and
 * stage. A new token must reach the backend.
 */
package com.jalvivia.purecare.firebase

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.jalvivia.purecare.TestBackend
import com.jalvivia.purecare.loggedIn
import com.jalvivia.purecare.home.orders.OrderDetailActivity
import com.jalvivia.purecare.notifications.NotificationsActivity
import com.jalvivia.purecare.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {

    @Before
    fun startBackend() {
        TestBackend.backend
    }

    @Test
    fun pushMessagesShowNotificationsOpeningTheirScreenAndANewTokenIsSent() {
        // A fixed mobile, so the backend's log line for the token can be matched exactly.
        val session = loggedIn("2797000051")
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        // the system notification a message added (whatever the list's order), found by its title
        fun shown(data: Map<String, String>, title: String): Notification {
            val before = manager.allNotifications
            service.onMessageReceived(RemoteMessage(data))
            // single throws unless exactly one new notification has this title, so a missing or
            // doubled post fails.
            return (manager.allNotifications - before).single { it.extras.getString(Notification.EXTRA_TITLE) == title }
        }

        // An empty title falls back to the app's own name as the notification title.
        val news = shown(mapOf("msg_type" to "notification", "title" to "", "content" to "Fresh offer"), "PureCare")
        assertEquals("Fresh offer", news.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(NotificationsActivity::class.java.name, shadowOf(news.contentIntent).savedIntent.component!!.className)
        assertTrue(session.hadNewNotification())

        val order = mapOf("order_id" to "1001", "status_eng" to "Picked up", "stage" to "2")
        for ((type, title) in listOf("order_status_change" to "Order status changed.", "agent_allocated" to "Collection agent allocated.")) {
            val opens = shadowOf(shown(order + ("msg_type" to type), title).contentIntent).savedIntent
            assertEquals(OrderDetailActivity::class.java.name, opens.component!!.className)
            assertEquals("1001", opens.getStringExtra("order_id"))
            // The stage arrives as the text 2 but is put on the intent as an int.
            assertEquals(2, opens.getIntExtra("stage", 0))
        }
        // another order's notification opens that order
        val other = shown(order + mapOf("msg_type" to "order_status_change", "order_id" to "1002"), "Order status changed.")
        assertEquals("1002", shadowOf(other.contentIntent).savedIntent.getStringExtra("order_id"))

        service.onNewToken("token-7")
        // Waited for, because the token is sent off the main thread and shows up in the backend
        // log later.
        waitUntil { TestBackend.backend.log().contains("FCM token of 2797000051: token-7") }
    }
}
