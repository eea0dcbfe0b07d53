package com.briridor.virtuososdk.subscriptions;

import com.briridor.virtuososdk.client.IIdentifier;

import org.json.JSONObject;

/**
 * Interface allowing a task to respond before and after processing a Subscription Feed item.
 * <p>These callbacks allow clients to manipulate feed items before parsing.
 */
public interface ISubscriptionItemObserver {

    /**
     * Called before an item is processed allowing temporary manipulation of the data.
     * @param feedId the id of the feed being processed
     * @param item the item being processed
     * @param scheduled whether the feed update is scheduled
     * @return the manipulated item
     */
    JSONObject processingItem(String feedId, JSONObject item, boolean scheduled);

    /**
     * Called after an item has been processed allowing additional post processing to be applied.
     * @param asset the item being processed
     */
    void didProcessItem(IIdentifier asset);
}
