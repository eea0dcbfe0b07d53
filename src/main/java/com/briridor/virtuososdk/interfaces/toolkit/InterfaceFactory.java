package com.briridor.virtuososdk.interfaces.toolkit;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.backplane.DeviceData;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * Creates the SDK's objects behind their interfaces.
 */
public class InterfaceFactory {

	/**
	 * Subclassed by the internal factories only.
	 */
	protected InterfaceFactory() {}

	/**
	 * Unmarshals any stored object: the type written first by VirtuosoRecord picks the class (1
	 * file asset, 4 segmented asset, 5 feed) and the object then reads the whole parcel.
	 */
	public static final Parcelable.Creator<IIdentifier> IDENTIFIER_CREATOR = new Parcelable.Creator<IIdentifier>() {

		@Override
		public IIdentifier createFromParcel(Parcel in) {
			int start = in.dataPosition();
			int type = in.readInt();
			in.setDataPosition(start);
			switch (type) {
			case 1:
				return new VirtuosoFile(in);
			case 4:
				return new VirtuosoSegmentedFile(in);
			case 5:
				return new VirtuosoFeed(in);
			default:
				CnCLogger.Log.e("Unknown identifier type in parcel " + type);
				return null;
			}
		}

		@Override
		public IIdentifier[] newArray(int size) {
			return new IIdentifier[size];
		}
	};

	public static final Parcelable.Creator<IVirtuosoEvent> EVENT_CREATOR = VirtuosoEvent.CREATOR;

	public static final Parcelable.Creator<IBackplaneDeviceData> BACKPLANE_DEVICE_DATA_CREATOR = DeviceData.CREATOR;

	/**
	 * @return a plain identifier of type 0
	 */
	protected static IIdentifier newIdentifier() {
		return new VirtuosoRecord(0, 0);
	}

	/**
	 * @return a new HLS asset (sub content type 6)
	 */
	protected static ISegmentedAsset newHlsFile(String aAssetId, String aMetadata, boolean aDownloadEncryptionKeys, String aType, String aVersion) {
		return VirtuosoSegmentedFile.createEncrypted(aAssetId, aMetadata, aDownloadEncryptionKeys, aType, aVersion);
	}

	/**
	 * @return a new Smooth Streaming asset (sub content type 7)
	 */
	protected static ISegmentedAsset newHssFile(String aAssetId, String aMetadata) {
		return VirtuosoSegmentedFile.createHlsV3(aAssetId, aMetadata);
	}

	/**
	 * @return a new DASH asset (sub content type 8)
	 */
	protected static ISegmentedAsset newMpdFile(String aAssetId, String aMetadata) {
		return VirtuosoSegmentedFile.createHlsV4(aAssetId, aMetadata);
	}

	/**
	 * @return a stored event with string data
	 */
	protected static IVirtuosoEvent newStringDataEvent(String id, long timestamp, String name, String assetId, String data, String bearer, boolean custom, String provider, String userId) {
		return new VirtuosoEvent(id, timestamp, name, assetId, data, bearer, custom, provider, userId);
	}

	/**
	 * @return a stored event with numeric data
	 */
	protected static IVirtuosoEvent newNumericDataEvent(String id, long timestamp, String name, String assetId, long data, String bearer, boolean custom, String provider, String userId) {
		return new VirtuosoEvent(id, timestamp, name, assetId, data, bearer, custom, provider, userId);
	}

	/**
	 * Create a new file asset.
	 * @param aAssetUrl the remote URL
	 * @param aAssetId the application's asset id
	 * @param aExpectedSize the expected size, negative if unknown
	 * @param aMimeType the expected mime type, may be null
	 * @param aMetadata the application metadata
	 * @return the file asset
	 */
	public static IFile virtuosoFile(String aAssetUrl, String aAssetId, double aExpectedSize, String aMimeType, String aMetadata) {
		return new VirtuosoFile(aAssetUrl, aAssetId, aExpectedSize, aMimeType, aMetadata);
	}

	/**
	 * @param aCursor a row of content type 1
	 * @return the file asset of the row
	 */
	public static IIdentifier virtuosoFile(Cursor aCursor) {
		return new VirtuosoFile(aCursor);
	}

	/**
	 * @param aCursor a row of content type 4
	 * @return the segmented asset of the row
	 */
	public static IIdentifier virtuosoSegmented(Cursor aCursor) {
		return new VirtuosoSegmentedFile(aCursor);
	}

	/**
	 * @param aName the event name
	 * @param aAssetId the asset id, may be null
	 * @return a new event
	 */
	public static IEngVEvent virtuosoEvent(String aName, String aAssetId) {
		return new VirtuosoEvent(aName, aAssetId);
	}

	/**
	 * @param aName the event name
	 * @param aAssetId the asset id, may be null
	 * @param aBearer "cellular" or "wifi", null to find it out
	 * @return a new event
	 */
	public static IEngVEvent virtuosoEvent(String aName, String aAssetId, String aBearer) {
		return new VirtuosoEvent(aName, aAssetId, null, aBearer);
	}

	/**
	 * @param aName the event name
	 * @param aAssetId the asset id, may be null
	 * @param aAssetUuid the asset uuid, may be null
	 * @param aBearer "cellular" or "wifi", null to find it out
	 * @return a new event
	 */
	public static IEngVEvent virtuosoEvent(String aName, String aAssetId, String aAssetUuid, String aBearer) {
		return new VirtuosoEvent(aName, aAssetId, aAssetUuid, aBearer);
	}
}
