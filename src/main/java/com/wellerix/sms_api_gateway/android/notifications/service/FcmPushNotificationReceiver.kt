package com.wellerix.sms_api_gateway.android.notifications.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.annotation.VisibleForTesting
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import com.wellerix.sms_api_gateway.android.R
import com.wellerix.sms_api_gateway.android.SagApplication
import com.wellerix.sms_api_gateway.android.backend.service.SagBackendService
import com.wellerix.sms_api_gateway.android.home.HomeActivity
import com.wellerix.sms_api_gateway.android.sms.service.DeviceMessageBoxService
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives FCM messages and triggers the outbox delivery of the device message box
 * for every incoming message.
 */

class FcmPushNotificationReceiver : FirebaseMessagingService() {
    private val TAG = FcmPushNotificationReceiver::class.java.simpleName

    /**
     * These lateinit fields are set only in onCreate or by tests, and reading them before that
     * throws.
     */
    private lateinit var backendService : SagBackendService

    private lateinit var deviceMessageBoxService : DeviceMessageBoxService

    fun getTAG():String{
        return TAG;
    }

    /**
     * This channel ID must match the one registered in createNotificationChannel, or notifications
     * on API 26+ are dropped.
     */
    private val CHANNEL_ID = "channel_0"
    /**
     * Used as the notification ID, so each new notification replaces the previous one.
     */
    private val REQ_CODE = 1234


    override fun onCreate() {
        super.onCreate()
        if (this.getApplication() is SagApplication) {
            this.initBackendService((this.getApplication() as SagApplication).sagBackendService)
            this.initDeviceMessageBoxService((this.getApplication() as SagApplication).deviceMessageBoxService)
        }
    }

    /**
     * Every incoming message triggers outbox delivery, whatever its payload, including a null
     * message.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        Log.d(TAG, "onMessageReceived");

        Log.d(TAG, "onMessageReceived From: " + remoteMessage?.from)

        // trigger message box silently
        deviceMessageBoxService?.triggerOutboxDelivery()


        // Payload parsing only logs, and any exception is caught so it cannot undo the outbox
        // trigger above.
        try {
            // Check if message contains a data payload.
            if (remoteMessage != null && remoteMessage.getData() != null && remoteMessage.getData().size > 0) {
                Log.d(TAG, "Message data payload: " + remoteMessage.getData())
            }

            // Check if message contains a notification payload.
            if (remoteMessage != null && remoteMessage.getNotification() != null && remoteMessage.getNotification()!!.getBody() != null) {
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification()!!.getBody())
            }

            // Title and body are read from the data payload, not the notification payload, and
            // stay null when absent.
            val title = if (remoteMessage != null && remoteMessage.getData() != null) remoteMessage.getData()!!.get("title") else null
            title.toString()
            val body = if (remoteMessage != null && remoteMessage.getData() != null) remoteMessage.getData()!!.get("body") else null
            body.toString()
        } catch (e: Exception) {
            // message may be null, and Log.e accepts a null message.
            Log.e(TAG, e.message, e)
        }
    }

    /**
     * Called if the FCM server deletes pending messages.
     */
    override fun onDeletedMessages() {
        super.onDeletedMessages()

        Log.v(TAG, "onDeletedMessages")
    }

    /**
     * Hands a new token to FcmPushNotificationService, which re-registers the push device.
     */
    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("tokenReceiver").putExtra("token", token))
    }

    /**
     * Called when message has been sent successfully to the server.
     */
    override fun onMessageSent(messageId: String?) {
        super.onMessageSent(messageId)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun initBackendService(backendService: SagBackendService) {
        this.backendService = backendService
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun initDeviceMessageBoxService(deviceMessageBoxService: DeviceMessageBoxService) {
        this.deviceMessageBoxService = deviceMessageBoxService
    }

    /**
     * Create and show a simple notification that opens the home activity.
     */
    private fun sendNotification(messageTitle: String?, messageBody: String?) {
        // The channel must exist before a notification is posted on API 26+. Creating an existing
        // channel again is harmless.
        this.createNotificationChannel();

        val intent = Intent(this, HomeActivity::class.java)
        // CLEAR_TASK together with NEW_TASK starts HomeActivity in a fresh task, discarding the
        // back stack.
        intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Request code 0 and flags 0 mean later calls reuse the same PendingIntent.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)
        var builder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle("My notification")
                .setContentText("Hello World!")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
        with(NotificationManagerCompat.from(this)) {
            // notificationId is a unique int for each notification that you must define
            notify(REQ_CODE, builder.build())
        }
    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val description = getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                this.description = description
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

}
