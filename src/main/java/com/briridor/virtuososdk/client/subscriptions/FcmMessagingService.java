/*
 * Receives Firebase Cloud Messaging messages and hands their data payload, tagged "google", to a
 * new PushMessageHandler. That handler picks the sync to start from the payload keys. Messages
 * whose data map is empty or missing are only logged.
 */
package com.briridor.virtuososdk.client.subscriptions;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import static com.briridor.virtuososdk.utility.logger.CnCLogger.Log;

/**
 * Class for receiving messages from FCM for Virtuoso to process these messages
 */
public class FcmMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        handleRemoteMessage(remoteMessage);
    }

    private void handleRemoteMessage(RemoteMessage msg)
    {
        Log.d("Received push message from " + msg.getFrom());
        if (msg != null)
        {
            Map<String, String> payload = msg.getData();
            // An empty map is skipped because the handler would find no recognised keys in it and
            // send nothing.
            if ((payload != null) && (!payload.isEmpty()))
            {
                PushMessageHandler handler = new PushMessageHandler(getApplicationContext());
                handler.onMessageReceived("google", payload);
                Log.i("Message sent");
            }
            else
            {
                Log.d("received remote message with no data.");
            }
        }
        else
        {
            Log.d("received null remote message.");
        }
    }
}
