/*
 * Stands in for com.amazon.device.messaging.ADMMessageHandlerBase of Amazon Device Messaging,
 * which no registry serves. It receives nothing by itself: a caller (or ADMMessageReceiver) starts
 * the SDK's subclass with an Intent, which is handed on as ADM does: a registration Intent to
 * onRegistered, onUnregistered or onRegistrationError, any other Intent to onMessage.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";

    protected ADMMessageHandlerBase(String name) {
        super(name);
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String error);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_REGISTRATION.equals(intent.getAction())) {
            if (intent.hasExtra("error")) {
                onRegistrationError(intent.getStringExtra("error"));
            }
            else if (intent.hasExtra("unregistered")) {
                onUnregistered(intent.getStringExtra("unregistered"));
            }
            else {
                onRegistered(intent.getStringExtra("registration_id"));
            }
        }
        else {
            onMessage(intent);
        }
    }
}
