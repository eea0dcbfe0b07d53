package com.briridor.virtuososdk.client.subscriptions;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.subscriptions.ISubscriptionFeedObserver;
import com.briridor.virtuososdk.subscriptions.ISubscriptionItemObserver;
import com.briridor.virtuososdk.subscriptions.ISubscriptionsService;
import com.briridor.virtuososdk.subscriptions.PushTokenManager;
import com.briridor.virtuososdk.subscriptions.SubscriptionsManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.json.JSONObject;

import static com.briridor.virtuososdk.utility.logger.CnCLogger.Log;

/**
 * This is an abstract class intended for Virtuoso app integrators to extend to create an application-specific service to process subscriptions.
 * An example of such an extension follows below:
 * <pre>
 * <code>
 * public class ExampleSubscriptionsService extends SubscriptionsService {
 *     public ExampleSubscriptionsService() {
 *         super(ExampleSubscriptionsService.class.getName());
 *     }
 * }
 * </code>
 * </pre>
 * <p>
 * The service handles the following actions:
 * <ul>
 *     <li><code>com.example.package.CATALOG_UPDATE</code> -- sent with the "subscription_sync" extra to process the subscriptions.</li>
 *     <li><code>com.example.package.MANAGE_SUBSCRIPTIONS</code> -- used by {@link #onBind(Intent)} to return the service binder.</li>
 *     <li><code>com.briridor.virtuososdk.test_gcm</code> -- processes the subscriptions directly.</li>
 * </ul>
 * </p>
 * The callbacks of this class are invoked while the subscriptions are processed on the worker thread of this service.
 **/
public abstract class SubscriptionsService extends IntentService {

    /**
     * Implement this to alter the contents of a feed before processing occurs.
     *
     * @param uuid          the collection uuid of the feed
     * @param data          data input from the collection
     * @param initialSync   flag passed on from the feed processing
     *
     * @return JSONObject   updated contents to be used in place of the actual JSON contents of a feed
     *
     * @see ISubscriptionFeedObserver
     */
    public JSONObject processingFeedWithData(String uuid, JSONObject data, boolean initialSync) {
        // By default the feed is used unchanged.
        return data;
    }

    /**
     * Implement this to alter the contents of a downloadable asset item before it is used to
     * construct a download item into the database.
     *
     * @param uuid              the uuid of the item
     * @param data              the data from the feed
     * @param fromSubscription  flag passed on from the item processing
     *
     * @return JSONObject       updated contents to be used to construct an asset in the database.
     *
     * @see ISubscriptionItemObserver
     */
    public JSONObject processingAssetWithData(String uuid, JSONObject data, boolean fromSubscription) {
        // By default the item data is used unchanged.
        return data;
    }

    /**
     * Called with an identifier that has been processed.
     *
     * @param aIdentifier   identifier that has been processed
     *
     * @see ISubscriptionItemObserver
     */
    public void processedAsset(IIdentifier aIdentifier) { }

    /**
     * Returns a modified identifier that is about to be added to the queue.  If no modification
     * is necessary return the value passed in.
     *
     * @param aIdentifier   identifier which is ready to be queued
     *
     * @return IIdentifier  identifier to be queued
     */
    public IIdentifier willAddAssetToQueue(IIdentifier aIdentifier) { return aIdentifier; }

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        // The authority is resolved once and passed to both the manager and process().
        String authority = CommonUtil.getAuthority(getApplicationContext());
        if (action != null) {
            String packageName = getApplicationContext().getPackageName();
            Log.i("Got Action: " + action + " \nAuthority: " + authority + " \nPkg: " + packageName);
            // These observers route manager callbacks to the overridable methods above. They run
            // on this service's worker thread.
            ISubscriptionFeedObserver feedObserver = new ISubscriptionFeedObserver() {
                @Override
                public JSONObject processingFeed(String uuid, JSONObject data, boolean initialFeed) {
                    return processingFeedWithData(uuid, data, initialFeed);
                }
            };
            ISubscriptionItemObserver itemObserver = new ISubscriptionItemObserver() {
                @Override
                public JSONObject processingItem(String uuid, JSONObject data, boolean initialItem) {
                    return processingAssetWithData(uuid, data, initialItem);
                }

                @Override
                public void didProcessItem(IIdentifier aIdentifier) {
                    processedAsset(aIdentifier);
                }
            };
            SubscriptionsManager manager = new SubscriptionsManager(getApplicationContext(), authority, feedObserver, itemObserver);
            // The test action skips the extras check and processes at once.
            if ("com.briridor.virtuososdk.test_gcm".equals(action))  {
                manager.process(authority);
            } else if ((bundle != null) && (!bundle.isEmpty()) &&
                    (packageName + ".CATALOG_UPDATE").equals(action)) {
                // Processing and wakeful completion are checked separately. A push-sent
                // CATALOG_UPDATE without subscription_sync still completes its wakeful intent.
                if (bundle.containsKey("subscription_sync")) {
                    Log.i("Got EXTRA_SUBSCRIPTION_SYNC");
                    manager.process(authority);
                }
                // Only intents from PushMessageHandler carry push_service_type, so only those are
                // completed as wakeful intents.
                if (bundle.containsKey("push_service_type")) {
                    PushTokenManager.completeWakefulIntent(intent);
                }
            }
        }
	}

    /**
     * Stub for binding to this service.  Forwards identifiers about to be queued to
     * {@link #willAddAssetToQueue(IIdentifier)}.
     */
    private final ISubscriptionsService.Stub serviceStub = new ISubscriptionsService.Stub() {
        @Override
        public IIdentifier willQueueIdentifier(IIdentifier id) throws RemoteException {
            return willAddAssetToQueue(id);
        }
    };

    /**
     * Binder to this service.
     * @param intent    the intent used to bind to this service.
     * @return IBinder  binder to this service for a ".MANAGE_SUBSCRIPTIONS" action, otherwise null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (intent.getExtras() != null) {
            Log.i("has extras");
        }
        String action = intent.getAction();
        // The action is matched by suffix only, so any package prefix gets the binder. Every other
        // action gets null.
        if (!TextUtils.isEmpty(action) && action.endsWith(".MANAGE_SUBSCRIPTIONS")) {
            return serviceStub;
        } else {
            return null;
        }
    }

    /**
     * Constructor expecting the name of the worker thread.
     * @param name  worker thread name
     */
    public SubscriptionsService(String name) {
        // The name labels the IntentService worker thread that runs onHandleIntent.
        super(name);
    }

}
