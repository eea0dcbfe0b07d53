package com.briridor.virtuososdk.internal.interfaces;

import android.content.Context;

/**
 *
 * The interface for a Virtuoso Event.  These can be used to notify the
 * server in backplane managed SDKs of high level operation inside the SDK.
 * Depending on backplane settings the SDK will save these events, and
 * upload them as appropriate.
 * Ideally these events should say something of assistance to the backplane provider
 * as to what is going on in their app.
 * Events can be reported for any intent that the user can take such as play, pause,
 * or changing volume.  They can also report on SDK activity such as download failures.
 * This aggregation of messages will allow a view as to how the app including vsdk is performing
 * with the end user.
 */

public interface IEngVEvent extends IVirtuosoEvent {

	/**
	 * set the source provider that generated the event
	 * @param providerId the provider set in the SDK that issued this event
	 */
	public void setProvider(String providerId);

	/**
	 * set the name of the event.
	 * @param name the name of the event
	 */
	public void setName(String name);

	/**
	 * set the assetId corresponding to the asset this event relates to
	 * (if applicable)
	 * @param assetId
	 */
	public void setAssetId(String assetId);
    /**
     * Unlike the String overload, this one returns the event, so calls can be chained. Both
     * overloads share a name, so an int argument binds here and a String binds to the void
     * overload. Changing either parameter type can silently move existing callers to the other
     * overload.
     */
    public IEngVEvent setAssetId(int assetId);

	/**
	 * set custom data in string form for this event object
	 * @param data the custom data as type String
	 */
	public void setData(String data);


	/**
	 * set custom data in numeric form for this event object
	 * @param data the custom data as type long
	 */
	public void setData(long data);

	/**
	 * checks the bearer of this event
	 */
	public void checkBearer();

    /**
     * Marks this event as a custom event.
     */
    public void setCustom();

    /**
     * Event will be saved to the appropriate persistent store for upload. If the
     * operation is unable to save data then false will be returned.
     * @param context {@link Context} to use
     * @return {@code true} if the message was saved
     */

    public boolean save(Context context, String clientProviderAuth);
}
