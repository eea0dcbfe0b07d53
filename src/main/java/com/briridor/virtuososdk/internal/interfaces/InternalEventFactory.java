/*
 * Makes the base InterfaceFactory event builders available to internal code through two static
 * overloads.
 */
package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.exceptions.UnsupportedException;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;

/**
 *
 * @hide
 */
public final class InternalEventFactory extends InterfaceFactory {

    /**
     * A private constructor leaves the static methods as the only way to use the class.
     */
    private InternalEventFactory() {}

    /**
     * @hide
     */
    public static IVirtuosoEvent virtuosoEvent(String id, long timestamp, String name, String assetId, String data, String bearer, boolean custom, String provider, String user_id) throws UnsupportedException {
        // A String data argument selects this overload, which builds an event with string data.
        return newStringDataEvent(id, timestamp, name, assetId, data, bearer, custom, provider, user_id);
    }

    /**
     * @hide
     */
    public static IVirtuosoEvent virtuosoEvent(String id, long timestamp, String name, String assetId, long data, String bearer, boolean custom, String provider, String user_id) throws UnsupportedException {
        // A long data argument selects this overload, so the event has numeric data that
        // hasNumericData reports.
        return newNumericDataEvent(id, timestamp, name, assetId, data, bearer, custom, provider, user_id);
    }

}
