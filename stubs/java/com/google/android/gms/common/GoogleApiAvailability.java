/*
 * Stands in for com.google.android.gms.common.GoogleApiAvailability of Google Play services, which
 * no registry serves in a form this code can use. The push service it reports on is the Firebase
 * stand-in beside it, which is always present, so it answers SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
