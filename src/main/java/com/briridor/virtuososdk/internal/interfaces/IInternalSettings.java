/*
 * Adds a refresh and integer forms of the battery threshold and the download throttle to the
 * public settings.
 */
package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.ISettings;

/**
 * @hide
 */
public interface IInternalSettings extends ISettings {
    
    public ISettings refresh();
    public int getBatteryThresholdAsInt();
	public int getDownloadThrottle();
}
