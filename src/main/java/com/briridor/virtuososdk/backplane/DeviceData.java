/*
 * Holds per-device storage, cellular, battery and destination-path values in two sets. The plain
 * values only ever arrive through a Parcel. The overridden values are filled by fromSettings from
 * a Settings instance and then changed by the setters and reset methods. A numeric value of -1000
 * marks a field as not set, and the setters never produce it, so only a fresh instance or a reset
 * call leaves it there. writeToParcel and readFromParcel move every field in one fixed order, and
 * CREATOR rebuilds instances through the Parcel constructor.
 */
package com.briridor.virtuososdk.backplane;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.IBackplaneDevice;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.IBackplaneDeviceData;

/**
 * internal class holding information about a Device
 */
public class DeviceData implements IBackplaneDeviceData {
	
	/**
	 * Sentinel for an unset numeric field; it lies below every value the setters can store (0 and
	 * up, or -1), so it stays distinguishable, and in the double fields it becomes -1000.0.
	 */
	private static final int NOTSET = -1000;

	/**
	 * Rebuilds instances from a Parcel through the package-private Parcel constructor; new arrays
	 * are DeviceData arrays typed as the interface.
	 */
	public static final Parcelable.Creator<IBackplaneDeviceData> CREATOR = new Parcelable.Creator<IBackplaneDeviceData>() {

		@Override
		public IBackplaneDeviceData createFromParcel(Parcel source) {
			return createDeviceData(source);
		}

		@Override
		public IBackplaneDeviceData[] newArray(int size) {
			return createDeviceDataArray(size);
		}

		public IBackplaneDeviceData createDeviceData(Parcel source) {
			return new DeviceData(source);
		}

		public IBackplaneDeviceData[] createDeviceDataArray(int size) {
			return new DeviceData[size];
		}

	};

	Device device; // references a device instance
	
	/**
	 * The plain values start unset and are filled only by readFromParcel; fromSettings and the
	 * setters touch only the overridden fields.
	 */
	long headroom = NOTSET;
	long maxStorage = NOTSET;
	long cellQuota = NOTSET;
	long overriddenHeadroom = NOTSET;
	long overriddenMaxStorage = NOTSET;
	long overriddenCellQuota = NOTSET;
	double batteryThreshold = NOTSET;
	double overriddenBatteryThreshold = NOTSET;
	String destinationPath = null;
	String overriddenDestinationPath = null;

    /**
     * Fields are read in the same order that writeToParcel writes them.
     */
    DeviceData(Parcel src) {
        readFromParcel(src);
	}	
	
	private DeviceData() {}
	
	/**
	 * Instantiates a DeviceData instance by reading information from the supplied Settings instance
     *
	 * @param s The settings instance to read data from
     * @param device the device associated with this settings
     *
	 * @return The new instance populated with the data from the supplied Settings instance
	 */	
	@SuppressWarnings("WeakerAccess")
	public static DeviceData fromSettings(Settings s, Device device) {
		DeviceData toReturn = new DeviceData();
		toReturn.device = device;
		// Only the overridden values come from Settings; the plain headroom, storage, quota,
		// threshold and path keep their unset values.
		toReturn.overriddenHeadroom = s.getHeadroom();
		toReturn.overriddenMaxStorage = s.getMaxStorageAllowed();
		toReturn.overriddenCellQuota = s.getCellularDataQuota();
		toReturn.overriddenBatteryThreshold = s.getBatteryThreshold();
		toReturn.overriddenDestinationPath = s.getDestinationPath();
		return toReturn;
	}
	
	@Override
	public IBackplaneDevice device() {
		return device;
	}

	@Override
	public long headroom() {
		return headroom;
	}

	@Override
	public long maxstorage() {
		return maxStorage;
	}

	@Override
	public long cellQuota() {
		return cellQuota;
	}

	@Override
	public double batteryThreshold() {
		return batteryThreshold;
	}

	@Override
	public String destinationPath() {
		return destinationPath;
	}

	@Override
	public long overriddenHeadroom() {
		return overriddenHeadroom;
	}

	@Override
	public long overriddenMaxstorage() {
		return overriddenMaxStorage;
	}

	@Override
	public long overriddenCellQuota() {
		return overriddenCellQuota;
	}

	@Override
	public double overriddenBatteryThreshold() {
		return overriddenBatteryThreshold;
	}

	@Override
	public String overriddenDestinationPath() {
		return overriddenDestinationPath;
	}

	@Override
	public void setHeadroom(long headroom) {
        // Negative headroom is clamped to 0, so setHeadroom(-20) stores 0.
        overriddenHeadroom = (headroom<0)?0:headroom;
	}

	@Override
	public void setMaxStorage(long storage) {
		// Any negative storage limit is stored as -1, so -500 becomes -1, while 0 and above are
		// kept as given.
		overriddenMaxStorage = (storage<0)?-1:storage;
	}

	@Override
	public void setCellQuota(long cellquota) {
		// Same clamp as storage: any negative quota is stored as -1.
		overriddenCellQuota = (cellquota<0)?-1:cellquota;
	}

	@Override
	public void setBatteryThreshold(double threshold) {
		// A negative threshold is clamped to 0.0.
		overriddenBatteryThreshold = (threshold<0.0)?0.0:threshold;
	}

	@Override
	public void setDestinationPath(String path) {
		// A null or empty path is stored as "/".
		overriddenDestinationPath = (TextUtils.isEmpty(path))?"/":path;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match writeToParcel exactly: device, the two paths, then four plain and four
     * overridden numeric values. Reordering either method shifts every later value.
     */
    protected void readFromParcel(Parcel src) {
        device = src.readParcelable(Device.class.getClassLoader());
        destinationPath = readStringProperty(src);
        overriddenDestinationPath = readStringProperty(src);
        headroom = src.readLong();
        maxStorage = src.readLong();
        cellQuota = src.readLong();
        batteryThreshold = src.readDouble();
        overriddenHeadroom = src.readLong();
        overriddenMaxStorage = src.readLong();
        overriddenCellQuota = src.readLong();
        overriddenBatteryThreshold = src.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, 0);
        writeStringProperty(dest, destinationPath);
        writeStringProperty(dest, overriddenDestinationPath);
        dest.writeLong(headroom);
        dest.writeLong(maxStorage);
        dest.writeLong(cellQuota);
        dest.writeDouble(batteryThreshold);
        dest.writeLong(overriddenHeadroom);
        dest.writeLong(overriddenMaxStorage);
        dest.writeLong(overriddenCellQuota);
        dest.writeDouble(overriddenBatteryThreshold);
    }

    /**
     * A null string is written as the literal text "null", which readStringProperty turns back
     * into null.
     */
    public void writeStringProperty(Parcel out, String aProperty) {
        if (aProperty == null) {
            aProperty = "null";
        }

        out.writeString(aProperty);
    }

    public String readStringProperty(Parcel in) {
        String property = in.readString();
        // Any string equal to "null", ignoring case, comes back as Java null; this restores the
        // null that writeStringProperty encoded.
        if ("null".equalsIgnoreCase(property)) {
            property = null;
        }
        return property;
    }

    @Override
    public void resetHeadroom() {
        // Reset returns the value to the -1000 unset marker rather than to a clamped default.
        overriddenHeadroom = NOTSET;
    }

    @Override
    public void resetMaxStorage() {
        overriddenMaxStorage = NOTSET;
    }

    @Override
    public void resetCellQuota() {
        overriddenCellQuota = NOTSET;
    }

    @Override
    public void resetBatteryThreshold() {
        overriddenBatteryThreshold = NOTSET;
    }

    @Override
    public void resetDestinationPath(String path) {
        overriddenDestinationPath = null;
    }
}
