/*
 * Declares a parcelable bundle of device settings: headroom, maximum storage, cell quota, battery
 * threshold and destination path. Each setting has a plain getter, an overridden getter, a setter
 * and a reset.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.Parcelable;

import com.briridor.virtuososdk.client.IBackplaneDevice;

public interface IBackplaneDeviceData extends Parcelable{

	/**
	 * Parcelable lookup needs a static CREATOR; this one is taken from InterfaceFactory, which
	 * builds the unparceled objects.
	 */
	public static final Parcelable.Creator<IBackplaneDeviceData> CREATOR = InterfaceFactory.BACKPLANE_DEVICE_DATA_CREATOR;
	
	IBackplaneDevice device();
	
	long headroom();
	long maxstorage();
	long cellQuota();
	double batteryThreshold();
	String destinationPath();
	
	long overriddenHeadroom();
	long overriddenMaxstorage();
	long overriddenCellQuota();
	double overriddenBatteryThreshold();
	String overriddenDestinationPath();
	
	void resetHeadroom();
	void resetMaxStorage();
	void resetCellQuota();
	void resetBatteryThreshold();
	void resetDestinationPath(String path);
		
	void setHeadroom(long headroom);
	void setMaxStorage(long maxstorage);
	void setCellQuota(long cellQuota);
	void setBatteryThreshold(double threshold);
	void setDestinationPath(String path);
}
