/*
 * Stands in for com.google.firebase.messaging.FirebaseMessagingService of the Firebase SDK, which
 * no registry serves in a form this code can use. It receives nothing by itself: a caller hands a
 * RemoteMessage to onMessageReceived of the SDK's subclass.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called with each message the push service delivers. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
