/*
 * Stands in for com.google.firebase.messaging.RemoteMessage of the Firebase SDK, which no registry
 * serves in a form this code can use: a push message, built by the caller that delivers it.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
