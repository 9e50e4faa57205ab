/*
 * Stand-in for Google's push service (Firebase Cloud Messaging): the service the system starts
 * for a push message. onMessageReceived is what subclasses override.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
