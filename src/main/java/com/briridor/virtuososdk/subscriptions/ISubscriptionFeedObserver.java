package com.briridor.virtuososdk.subscriptions;

import org.json.JSONObject;

/**
 * Interface providing a task waiting to process a Subscription Feed
 */
public interface ISubscriptionFeedObserver {
    /**
     * Callback used to allow the client application to manipulate a feed before parsing.
     * @param manifestId this allows clients to differentiate between feeds
     * @param feed the feed to process
     * @param isUpdate whether the feed is an update or not
     * @return the manipulated feed
     */
    JSONObject processingFeed(String manifestId, JSONObject feed, boolean isUpdate);
}
