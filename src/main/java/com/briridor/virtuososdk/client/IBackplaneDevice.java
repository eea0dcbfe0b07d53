package com.briridor.virtuososdk.client;

import android.os.Parcelable;

import java.util.Date;

/**
 * A device registered with the backplane on the same account.
 */
public interface IBackplaneDevice extends Parcelable {

    /**
     * @return the backplane device id
     */
    public String id();

    /**
     * @return the external device id
     */
    public String externalId();

    /**
     * @return the nickname
     */
    public String nickname();

    /**
     * @return true if downloads are enabled on the device
     */
    public boolean downloadEnabled();

    /**
     * @return true if this is the device the SDK runs on
     */
    public boolean isCurrentDevice();

    /**
     * @return the device model
     */
    public String deviceModel();

    /**
     * @return the protocol the device speaks
     */
    public String deviceProtocol();

    /**
     * @return the SDK version on the device
     */
    public String clientVersion();

    /**
     * @return the operating system version of the device
     */
    public String deviceVersion();

    /**
     * @return the time of the last sync
     */
    public Date lastSync();

    /**
     * @return the time of the last change
     */
    public Date lastModified();
}
