/*
 * Stands in for com.google.firebase.iid.FirebaseInstanceIdService of the Firebase SDK, which no
 * registry serves in a form this code can use. It is told of nothing by itself: a caller sets the
 * token on FirebaseInstanceId and calls onTokenRefresh of the SDK's subclass.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** Called when the token of FirebaseInstanceId changed. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
