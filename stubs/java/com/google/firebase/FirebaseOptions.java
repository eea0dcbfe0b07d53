/*
 * Stands in for com.google.firebase.FirebaseOptions of the Firebase SDK, which no registry serves
 * in a form this code can use. Only the member the SDK calls.
 */
package com.google.firebase;

import android.content.Context;

public final class FirebaseOptions {

    private FirebaseOptions() {
    }

    /** The options of the app's resources; the stand-in needs none of their values. */
    public static FirebaseOptions fromResource(Context context) {
        return new FirebaseOptions();
    }
}
