/*
 * Stands in for com.google.android.gms.common.ConnectionResult of Google Play services, which no
 * registry serves in a form this code can use. Only the member the SDK reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
