/*
 * Stands in for com.google.firebase.iid.FirebaseInstanceId of the Firebase SDK (the cloud push
 * service's token), which no registry serves in a form this code can use. The stand-in issues no
 * token of its own: getToken answers the token that a caller (the one that then calls
 * FirebaseInstanceIdService.onTokenRefresh, or a test) set with setToken, else null.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private volatile String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** @return the token set by setToken, or null while none was set */
    public String getToken() {
        return token;
    }

    /** Hands the stand-in the token the push service would issue. */
    public void setToken(String token) {
        this.token = token;
    }
}
