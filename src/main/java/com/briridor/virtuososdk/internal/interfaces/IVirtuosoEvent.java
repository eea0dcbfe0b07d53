package com.briridor.virtuososdk.internal.interfaces;

import android.content.Context;
import android.os.Parcelable;

import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;

/**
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
public interface IVirtuosoEvent extends Parcelable {

    /**
     * @return the timestamp created at event creation
     */
    public long timestamp();

    /**
     * @return the name of the event, also known as the key
     */
    public String name();

    /**
     * @return the assetId supplied by the client in the system object the event refers to
     */
    public String assetId();

    /**
     * @return the custom data supplied, can be null if the object has numeric data
     */
    public String stringData();

    /**
     * @return the bearer recorded for the event
     */
    public String bearer();

    /**
     * @return the provider Id that generated the event
     */
    public String provider();

    /**
     * @return the event id
     */
    public String eventid();

    /**
     * @return the event numeric data if set.  Note may return 0 is unset,
     * use hasNumericData to test.
     */
    public long numericData();

    /**
     * @return true if the event has numeric data provided for it
     */
    public boolean hasNumericData();

    /**
     * Read side of the flag that IEngVEvent.setCustom sets.
     */
    public boolean custom();

    /**
     * Events will be saved to the appropriate persistent store for upload. If the
     * operation is unable to save data then false will be returned.
     * @param context {@link Context} to use
     * @return {@code true} if the message was saved
     */
    public boolean save(Context context);

    /**
     * Parcelable needs a public static CREATOR. Here unparcelling is delegated to
     * InterfaceFactory.EVENT_CREATOR, so the concrete event type is chosen there.
     */
    public static final Creator<IVirtuosoEvent> CREATOR = InterfaceFactory.EVENT_CREATOR;

}
