package com.briridor.virtuososdk.client;

import android.os.Parcelable;

import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;

/**
 * Base of every object the SDK stores and hands out: assets and feeds.
 */
public interface IIdentifier extends Parcelable {

    /**
     * @return the row id of the object, -1 until it is stored
     */
    public int getId();

    /**
     * @return the unique identifier of the object
     */
    public String getUuid();

    /**
     * @return the object type: 1 file asset, 4 segmented asset, 5 feed
     */
    public int getType();

    /**
     * Parcelable unmarshalling for this interface; the type written first picks the class.
     */
    public static final Creator<IIdentifier> CREATOR = InterfaceFactory.IDENTIFIER_CREATOR;
}
