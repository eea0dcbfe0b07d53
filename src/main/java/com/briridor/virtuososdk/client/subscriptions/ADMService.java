/*
 * Receives Amazon Device Messaging callbacks and passes them into Virtuoso. Incoming messages have
 * their intent extras copied into a string map, which goes to PushMessageHandler tagged "amazon".
 * A new registration id is stored and then registered with the server. An unregistration clears
 * the stored id and reports it to the server on a background thread. Each overridden callback
 * hands off to a private method, and registration ids are stored under the authority read from the
 * application context.
 */
package com.briridor.virtuososdk.client.subscriptions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.briridor.virtuososdk.backplane.Request;
import com.briridor.virtuososdk.backplane.UnregisterPushRequest;
import com.briridor.virtuososdk.subscriptions.PushTokenManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import static com.briridor.virtuososdk.utility.logger.CnCLogger.Log;

/**
 * Class for receiving messages from ADM for Virtuoso to process these messages
 */
public class ADMService extends ADMMessageHandlerBase {
    public ADMService() {
        // The class name is given to the handler base class as this service's name.
        super(ADMService.class.getName());
    }

    @Override
    protected void onMessage(final Intent intent) {
        handleMessage(intent);
    }

    private void handleMessage(final Intent intent) {
        Log.d("Received push message");
        if (intent != null)
        {
            Bundle bundle = intent.getExtras();
            // A null or empty extras bundle is only logged, so PushMessageHandler is never called
            // without data.
            if ((bundle != null) && (!bundle.isEmpty()))
            {
                Log.d("got message ");
                Set<String> set = bundle.keySet();
                HashMap<String, String> payload = new HashMap<>();
                Iterator<String> iterator = set.iterator();
                while (iterator.hasNext())
                {
                    String temp = iterator.next();
                    // Bundle.getString returns null for a key whose value is not a String, so such
                    // keys end up in the payload with a null value.
                    payload.put(temp, bundle.getString(temp));
                }
                // A new handler is built for each message; it chooses which sync to start from the
                // payload keys.
                PushMessageHandler handler = new PushMessageHandler(getApplicationContext());
                handler.onMessageReceived("amazon", payload);
                Log.i("Message sent");
            }
            else
            {
                Log.d("received message with no data.");
            }
        }
        else
        {
            Log.d("got null message ");
        }
    }

    @Override
    protected void onRegistrationError(final String error) {
        logRegistrationError(error);
    }

    private void logRegistrationError(final String error) {
        Log.e("onRegistrationError " + error);
    }

    @Override
    protected void onRegistered(final String newRegistrationId) {
        handleRegistered(newRegistrationId);
    }

    private void handleRegistered(final String newRegistrationId) {
        Log.d("onRegistered");
        PushTokenManager tokenMgr = PushTokenManager.getInstance();
        Context context = getApplicationContext();
        String authority = CommonUtil.getAuthority(context);
        // The id is stored first because registerTokenWithServer is given only the context and
        // authority, not the id itself.
        tokenMgr.storeRegistrationId(context, authority, newRegistrationId);
        tokenMgr.registerTokenWithServer(context, authority);
    }

    @Override
    protected void onUnregistered(final String registrationId) {
        handleUnregistered(registrationId);
    }

    private void handleUnregistered(final String registrationId) {
        Log.d("onUnregistered");
        final Context context = getApplicationContext();
        final String authority = CommonUtil.getAuthority(context);
        // The stored id is cleared on the calling thread before the server request, so the local
        // state is cleared even if delivery later fails.
        PushTokenManager.getInstance().storeRegistrationId(context, authority, null);
        // The network request runs on a new thread so this callback returns without waiting; its
        // result is only logged.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                UnregisterPushRequest unregister = new UnregisterPushRequest(context, authority);
                JSONObject response = unregister.executeToJson(context, new Bundle());
                if (Request.isSuccess(response)) {
                    Log.i("ADM unregistration successfully delivered to server");
                } else {
                    // A failed response is only logged; nothing in this method schedules another
                    // attempt.
                    Log.w("ADM unregistration cannot be delivered to server -- retry later");
                }
            }
        });
        thread.start();
    }
}
