/*
 * Receives Firebase Cloud Messaging events for the app. A new token is sent to the backend through
 * APIManager, and the app then subscribes to the general topic. A data message is handled only
 * when it has a msg_type and the user is logged in. Each of three msg_type values is turned into a
 * notification that opens a screen. showNotification takes ids from a counter shared by the
 * process, creates the channel on Android O and later, and attaches a one-shot PendingIntent.
 */
package com.jalvivia.purecare.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.jalvivia.purecare.Config
import com.jalvivia.purecare.R
import com.jalvivia.purecare.SessionHandler
import com.jalvivia.purecare.home.orders.OrderDetailActivity
import com.jalvivia.purecare.notifications.NotificationsActivity
import com.jalvivia.purecare.splash.SplashActivity
import com.jalvivia.purecare.volley.APIManager
import java.util.Random
import java.util.concurrent.atomic.AtomicInteger

class MyFirebaseMessagingService : FirebaseMessagingService() {


    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        // A null token is ignored. The result of the topic subscription is only logged and is
        // never retried.
        token?.let {
            val apiManager = APIManager(this)
            apiManager.updateFCMToken(token)
            FirebaseMessaging.getInstance().subscribeToTopic(Config.fcmGeneralChannel)
                    .addOnCompleteListener(object : OnCompleteListener<Void> {
                        override fun onComplete(task: Task<Void>) {
                            var msg = "Channel subscribed"
                            if (!task.isSuccessful) {
                                msg = "Channel subscription failed!"
                            }
                            Config.logMessage(msg)
                        }

                    })
        }
    }


    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        if (remoteMessage == null) return
        val data = remoteMessage.data
        Config.logMessage("Message data payload: " + remoteMessage.data)
        // Messages without msg_type are dropped, and so is every message while no user is logged
        // in.
        if (!data.isEmpty() && data.containsKey("msg_type")) {
            val sessionHandler = SessionHandler(this)
            if (sessionHandler.isUserLogged()) {
                // Any other msg_type value is ignored without a notification.
                when (data.get("msg_type")) {
                    "notification" -> {
                        sessionHandler.setNewNotific(true)
                        // The payload must carry title and content keys, since both go through !!.
                        // An empty title falls back to the app name.
                        val title = if (data.get("title")!!.isNotEmpty()) data.get("title") else getString(R.string.app_name)
                        val msg = data.get("content")
                        val intent = Intent(baseContext, NotificationsActivity::class.java)
                        intent.putExtra("from_notification", true)
                        showNotification(title!!, msg!!, intent)
                        // Tells any registered receiver that a new notification arrived; it
                        // carries only msg_type.
                        val broadcast = Intent("pushy_receiver")
                        broadcast.putExtra("msg_type", data.get("msg_type"))
                        sendBroadcast(broadcast)
                    }
                    "order_status_change" -> {
                        val msg = "Your order '#${data.get("order_id")}' status has been changed to '${data.get("status_eng")}'. Click here to view details."
                        val intent = Intent(baseContext, OrderDetailActivity::class.java)
                        intent.putExtra("order_id", data.get("order_id"))
                        // stage must be an integer string, for example "2" becomes 2. Any other
                        // text makes toInt throw NumberFormatException.
                        intent.putExtra("stage", data.get("stage")!!.toInt())
                        showNotification("Order status changed.", msg, intent)
                    }
                    "agent_allocated" -> {
                        // Builds the same kind of intent as the status-change case, with the same
                        // order_id and stage requirements.
                        val msg = "Collection agent has been allocated for your order '#${data.get("order_id")}'. Click here to view details."
                        val intent = Intent(baseContext, OrderDetailActivity::class.java)
                        intent.putExtra("order_id", data.get("order_id"))
                        intent.putExtra("stage", data.get("stage")!!.toInt())
                        showNotification("Collection agent allocated.", msg, intent)
                    }
                }
            }
        }
    }

    private fun showNotification(title: String, message: String, intent: Intent? = null) {
        // Falls back to the splash screen when no intent is passed; every caller in this class
        // passes one.
        val myIntent = intent ?: Intent(baseContext, SplashActivity::class.java)
        // If the target activity is already in the task, the activities above it are cleared
        // rather than a second copy being stacked.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Each notification has its own id, also the request code, so each PendingIntent keeps its
        // own extras; FLAG_ONE_SHOT lets it be used once.
        val notificationId = nextNotificationId.incrementAndGet()
        val pendingIntent = PendingIntent.getActivity(baseContext, notificationId, myIntent, PendingIntent.FLAG_ONE_SHOT)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // The channel id here must match the channel created below for the notification to show on
        // Android O and later.
        val notificationBuilder = NotificationCompat.Builder(baseContext, Config.notificChannel)
                .setSmallIcon(R.drawable.logo_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent) //pending intent on click
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))

        val manager: NotificationManager = baseContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only on API 26 and later. Creating a channel again with the same id
        // doesn't add a duplicate, so running this for every notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(Config.notificChannel, "App Notification", NotificationManager.IMPORTANCE_DEFAULT)
            manager.createNotificationChannel(channel)
        }
        manager.notify(notificationId, notificationBuilder.build())
    }

    // Random value between start and endInclusive
    fun ClosedRange<Int>.random() = Random().nextInt(endInclusive + 1 - start) + start

    /**
     * The counter is shared by every instance in the process. incrementAndGet returns the value
     * after adding one, so a counter starting at N hands out N+1 first.
     */
    companion object {
        // Counts on from the clock's seconds, so ids stay new after the process restarts too.
        private val nextNotificationId = AtomicInteger((System.currentTimeMillis() / 1000).toInt())
    }

}
