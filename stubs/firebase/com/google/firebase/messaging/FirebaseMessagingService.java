/*
 * Stand-in for Firebase Cloud Messaging's service base class (support-library era), which no
 * registry here serves. The host (the phone stand-in, or a test) creates the service and calls
 * these hooks as FCM would; the base methods do nothing.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onDeletedMessages() {
    }

    public void onNewToken(String token) {
    }

    public void onMessageSent(String messageId) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
