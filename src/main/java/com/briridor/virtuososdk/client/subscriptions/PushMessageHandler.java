package com.briridor.virtuososdk.client.subscriptions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.Iterator;
import java.util.Map;

import static com.briridor.virtuososdk.utility.logger.CnCLogger.Log;

/**
 * Handles received push messages and determines how to kick off the correct Virtuoso sync mechanism.
 */
public class PushMessageHandler {
    /**
     * Store our context
     */
    private Context context;

    /**
     * Construct an instance using the given context to access system resources needed to communicate with the queue.
     *
     * @param context   a context instance for this Android app
     */
    public PushMessageHandler(Context context) {
        this.context = context;
    }

    /**
     * Handler for messages received from a messaging service.
     *
     * @param serviceType   A string that identifies the service which sent the message, e.g. "google" or "amazon".
     * @param payload       Received message's data contents as a set of keys and values.  Handled keys are
     *                      "download_available", "analytics_sync" and "subscription_sync".
     */
    public void onMessageReceived(String serviceType, Map<String, String> payload)
    {
        Bundle bundle = new Bundle();
        Iterator<Map.Entry<String,String>> iterator = payload.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<String,String> entry = iterator.next();
            String key = entry.getKey();
            String value = entry.getValue();
            Log.d("Push payload: " + key + "/" + value);
            // Only these three keys are acted on. Any other key is logged and ignored.
            if ("download_available".equals(key))
            {
                bundle.putString(key, value);
            }
            else if ("analytics_sync".equals(key))
            {
                bundle.putString(key, value);
            }
            else if ("subscription_sync".equals(key))
            {
                // Each subscription_sync entry starts the subscriptions service directly. It never
                // counts toward the sync broadcast below.
                sendSubscriptionSync(key, value, serviceType);
            }
        }
        // The broadcast goes out only if download_available or analytics_sync was present.
        // push_service_type is added after this check, so it can never cause a broadcast on its
        // own.
        if (bundle.size() > 0)
        {
            Log.d("Sending a sync broadcast from push");
            bundle.putString("push_service_type", serviceType);
            // The intent is explicit and is addressed to the app's service starter class.
            Intent broadcast = new Intent(context, CommonUtil.appsServiceStarterClass(context));
            broadcast.setAction("virtuoso.intent.action.BACKPLANE_SYNC_DEVICE");
            broadcast.putExtras(bundle);
            context.sendBroadcast(broadcast);
        }
    }

    /**
     * Send a sync subscription intent to the SubscriptionsService.
     *
     * @param key           EXTRA_SUBSCRIPTION_SYNC string
     * @param value         whatever value was present
     * @param serviceType   the service which sent the push message
     */
    private void sendSubscriptionSync(String key, String value, String serviceType)
    {
        Class<?> subscriptionsServiceClass = CommonUtil.appsSubscriptionServiceClass(context);
        // An app with no subscriptions service drops subscription pushes.
        if (subscriptionsServiceClass == null)
        {
            Log.i("No Subscriptions Service - not handling push message");
            return;
        }

        String packageName = context.getPackageName();
        // The action is specific to the package, for example com.example.app.CATALOG_UPDATE.
        // SubscriptionsService expects exactly this string.
        String subscriptionsServiceAction = packageName + ".CATALOG_UPDATE";
        Intent subscriptionsServiceIntent = new Intent(context, subscriptionsServiceClass);
        subscriptionsServiceIntent.setAction(subscriptionsServiceAction);
        // SubscriptionsService uses this extra to decide whether to complete the wakeful intent.
        subscriptionsServiceIntent.putExtra("push_service_type", serviceType);
        subscriptionsServiceIntent.putExtra(key, value);
        context.startService(subscriptionsServiceIntent);
    }
}
