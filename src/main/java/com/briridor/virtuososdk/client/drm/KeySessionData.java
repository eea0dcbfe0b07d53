/*
 * Keeps the data of one license key session: its id, the DRM init data, an optional offline key
 * set id and a map of string properties. markLoaded stamps the load time, and
 * copyRenewalProperties copies the renewal fields from another map. needsRenewal then reads both.
 * Without a prior markLoaded, the load time defaults to now.
 */
package com.briridor.virtuososdk.client.drm;

import android.os.SystemClock;
import android.text.TextUtils;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Support class for license requests to hold data for a particular session
 * 
 * @exclude
 */
public class KeySessionData {
    final String sessionId;
    final IDrmInitData drmInitData;
    final Map<String, String> properties;
    private KeySetId offlineKeySetId = null;

    KeySessionData(String sessionId, IDrmInitData drmInitData) {
        this.drmInitData = drmInitData;
        this.sessionId = sessionId;
        properties = new HashMap<>();
    }

    public String getId() {
        return sessionId;
    }

    public KeySetId getOfflineKeySetId() {
        return offlineKeySetId;
    }

    public void setOfflineKeySetId(KeySetId keySetId) {
        this.offlineKeySetId = keySetId;
    }

    void putProperty(String key, String value) {
        properties.put(key, value);
    }

    /**
     * Gives seconds since boot from the elapsed-realtime clock, truncated. The clock ignores
     * wall-clock changes, so loadedAt and now are only comparable within one boot.
     */
    long currentTimeSeconds() {
        return SystemClock.elapsedRealtime() / 1000;
    }

    void markLoaded() {
        putProperty("loadedAt", "" + currentTimeSeconds());
    }

    void clearLoaded() {
        properties.remove("loadedAt");
    }
    
    /**
     * A key that is missing from the source map is stored as null. The property readers treat that
     * null as absent and return their default.
     */
    void copyProperty(String key, Map<String, String> from) {
        properties.put(key, from.get(key));
    }

    void copyRenewalProperties(Map<String, String> from) {
        copyProperty("RenewAllowed", from);
        copyProperty("LicenseDurationRemaining", from);
        copyProperty("PlaybackDurationRemaining", from);
    }

    boolean needsRenewal() {
        boolean should =  isRenewAllowed(properties) && (isLicenseExpired(properties) || isPlaybackExpired(properties));
        if (!should && isRenewAllowed(properties)) {
            final long now = currentTimeSeconds();
            final long mls = getLongProperty("LicenseDurationRemaining", properties, Long.MAX_VALUE);
            final long mps = getLongProperty("PlaybackDurationRemaining", properties, Long.MAX_VALUE);
            final long loadedAt = getLongProperty("loadedAt", properties, now);
            // The safety margin is three minutes, or the whole remaining license time when that is
            // shorter. For example, with 600 s remaining, loaded at 1000 and now 1450, the margin
            // is 180 and the delta is 450, so the prediction is 600 - 630 = -30 and renewal is
            // needed. A remaining time of 180 s or less triggers renewal whenever now is not
            // earlier than loadedAt.
            final long min = Math.min(mls, 3 * 60);
            final long renewalDelta = now - loadedAt;
            final long predictedLicenseRemaining = mls - (renewalDelta + min);
            final long predictedPlaybackRemaining = mps - (renewalDelta + min);
            should |= predictedLicenseRemaining <= 0;
            should |= predictedPlaybackRemaining <= 0;
        }
        return should;
    }

    private boolean isRenewAllowed(Map<String, String> properties) {
        return getBooleanProperty("RenewAllowed", properties, false);
    }

    private boolean isLicenseExpired(Map<String, String> properties) {
        return getLongProperty("LicenseDurationRemaining", properties, Long.MAX_VALUE) <= 0;
    }

    private boolean isPlaybackExpired(Map<String, String> properties) {
        return getLongProperty("PlaybackDurationRemaining", properties, Long.MAX_VALUE) <= 0;
    }

    /**
     * Only text equal to true, ignoring case, gives true. Any other non-empty text gives false,
     * and a missing or empty value gives the default.
     */
    private boolean getBooleanProperty(String property, Map<String, String> properties, boolean defaultValue) {
        String propertyValue = properties.get(property);
        boolean returnValue = defaultValue;
        if (!TextUtils.isEmpty(propertyValue)) {
            returnValue =  propertyValue.equalsIgnoreCase("true");
        }
        return returnValue;
    }

    /**
     * Missing or empty text gives the default. Text that Long.valueOf cannot parse, such as 12.5,
     * is logged and also gives the default.
     */
    private long getLongProperty(String property, Map<String, String> properties, long defaultValue) {
        String propertyValue = properties.get(property);
        long ret = defaultValue;
        if (!TextUtils.isEmpty(propertyValue)) {
            try {
                ret = Long.valueOf(propertyValue);
            } catch (Exception e) {
                CnCLogger.Log.d("Exception during conversion of Long, returning default value.");
            }
        }
        return ret;
    }
}
