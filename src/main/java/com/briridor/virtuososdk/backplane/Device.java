/*
 * Holds one backplane device record, built from a device JSON object, from explicit values or from
 * a Parcel. writeToParcel and readFromParcel must keep the same order: device id, nickname,
 * download flag, external id, current flag, four version or model strings, then the two
 * timestamps. Null strings travel through the parcel as the text "null". Timestamps are kept in
 * seconds and turned into Dates on request.
 */
package com.briridor.virtuososdk.backplane;

import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.IBackplaneDevice;

import java.util.Date;

import org.json.JSONObject;

/**
 * The Device class handles the parsing of a backplane device json response into the
 * corresponding object.
 *
 */
public class Device implements IBackplaneDevice {

    String deviceId = null;
    String externalId = null;
    String nickname = null;
    boolean downloadEnabled = false;
    /**
     * Never set from JSON or the public constructors; only markCurrent or a parcel sets it.
     */
    boolean current = false;
    String deviceModel = null;
    String protocolVersion = null;
    String clientVersion = null;
    String deviceVersion = null;
    long lastSyncSeconds = 0;
    long lastModifiedSeconds = 0;

    /**
     * A null object leaves every field at its default. optString gives "" for a missing key, so
     * parsed strings are empty rather than null, and missing timestamps become 0.
     */
    Device(JSONObject json)
    {
        if(json != null)
        {
            deviceId = json.optString("device_id");
            externalId = json.optString("external_device_id");
            nickname = json.optString("nick_name");
            downloadEnabled = json.optBoolean("download_enabled", false);
            deviceModel = json.optString("device_model");
            protocolVersion = json.optString("protocol_version");
            clientVersion = json.optString("client_version");
            deviceVersion = json.optString("device_version");
            lastSyncSeconds = json.optLong("last_sync_date");
            lastModifiedSeconds = json.optLong("last_modified");
        }
    }

    /**
     * Construct a Device with its ids, nickname and download flag only.
     */
    public Device(String deviceId, String externalId, String nickname, boolean downloadEnable) {
        this.deviceId = deviceId;
        this.externalId = externalId;
        this.nickname = nickname;
        this.downloadEnabled = downloadEnable;
    }

    /**
     * Construct a Device.
     */
    public Device(String deviceId, String externalId, String nickname, String deviceModel,
                  String protocolVersion, String clientVersion, String deviceVersion,
                  long lastSyncSeconds, long lastModifiedSeconds, boolean downloadEnable) {
        this.deviceId = deviceId;
        this.externalId = externalId;
        this.nickname = nickname;
        this.downloadEnabled = downloadEnable;
        this.deviceModel = deviceModel;
        this.protocolVersion = protocolVersion;
        this.clientVersion = clientVersion;
        this.deviceVersion = deviceVersion;
        this.lastSyncSeconds = lastSyncSeconds;
        this.lastModifiedSeconds = lastModifiedSeconds;
    }

    /**
     * Parcel constructor.
     */
    Device(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public String id() {
        return deviceId;
    }

    @Override
    public String externalId() {
        return externalId;
    }

    @Override
    public String nickname() {
        return nickname;
    }

    @Override
    public boolean downloadEnabled() {
        return downloadEnabled;
    }

    public void setDownloadEnabled(boolean enable) {
        downloadEnabled = enable;
    }

    @Override
    public boolean isCurrentDevice() {
        return current;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Marks this device as the current device.
     */
    public void markCurrent()
    {
        current = true;
    }

    /**
     * Static creator.
     */
    public static final Parcelable.Creator<IBackplaneDevice> CREATOR = new Parcelable.Creator<IBackplaneDevice>() {
        @Override
        public IBackplaneDevice createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public IBackplaneDevice[] newArray(int size) {
            // Creates a Device array but returns it as IBackplaneDevice[], which is valid because
            // Device implements that interface.
            return new Device[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // The write order here must match the read order in readFromParcel exactly, or every later
        // field is read into the wrong slot.
        writeStringProperty(dest, deviceId);
        writeStringProperty(dest, nickname);
        dest.writeInt(downloadEnabled ? 1 : 0);
        writeStringProperty(dest, externalId);
        dest.writeInt( current ? 1 : 0);
        writeStringProperty(dest, deviceModel);
        writeStringProperty(dest, protocolVersion);
        writeStringProperty(dest, clientVersion);
        writeStringProperty(dest, deviceVersion);
        dest.writeLong( lastSyncSeconds );
        dest.writeLong( lastModifiedSeconds );
    }

    /**
     * Unflattens the device data.
     */
    protected void readFromParcel(Parcel aIn) {
        deviceId = readStringProperty(aIn);
        nickname = readStringProperty(aIn);
        // downloadEnabled accepts any non-zero value, while current accepts only 1. writeToParcel
        // writes only 0 or 1, so both read back correctly from its own output.
        downloadEnabled = aIn.readInt() != 0;
        externalId = readStringProperty(aIn);
        current = aIn.readInt() == 1;
        deviceModel = readStringProperty(aIn);
        protocolVersion = readStringProperty(aIn);
        clientVersion = readStringProperty(aIn);
        deviceVersion = readStringProperty(aIn);
        lastSyncSeconds = aIn.readLong();
        lastModifiedSeconds = aIn.readLong();
    }

    /**
     * Writes a String property to a Parcel, writing null as the text "null".
     */
    public void writeStringProperty(Parcel aParcel, String aProperty)
    {
        String propValue = aProperty;
        if(propValue == null)
        {
            // On reading, a stored string equal to "null" in any letter case comes back as null.
            propValue = "null";
        }
        aParcel.writeString(propValue);
    }

    /**
     * Reads a String value from a parcel, turning the text "null" back into null.
     */
    public String readStringProperty(Parcel aParcel)
    {
        String rc = aParcel.readString();
        // The comparison ignores case, so "NULL" and "Null" also become null.
        if("null".equalsIgnoreCase(rc))
        {
            rc = null;
        }
        return rc;
    }

    @Override
    public String deviceModel() {
        return deviceModel;
    }

    @Override
    public String deviceProtocol() {
        return protocolVersion;
    }

    @Override
    public String clientVersion() {
        return clientVersion;
    }

    @Override
    public String deviceVersion() {
        return deviceVersion;
    }

    @Override
    public Date lastSync() {
        // Converts seconds to milliseconds; 1500000000 becomes 1500000000000. The multiplication
        // is done in long, so it does not overflow an int.
        return new Date(lastSyncSeconds * 1000L);
    }

    @Override
    public Date lastModified() {
        return new Date(lastModifiedSeconds *1000L);
    }

}
