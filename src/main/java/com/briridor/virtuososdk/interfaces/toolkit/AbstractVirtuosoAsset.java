/*
 * Holds one asset's download state and carries it across process boundaries as a Parcel.
 * readFromParcel and writeToParcel visit the same fields in the same order after the superclass
 * fields, so the two must change together. Setters normalise or reject input: a negative expected
 * size, eap or ead becomes -1, while an empty asset id or URL and a negative error count throw.
 * Progress divides the atomic current size by the expected size or, failing that, by the content
 * length.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.net.MalformedURLException;
import java.net.URL;

@SuppressWarnings("UnusedDeclaration")
abstract class AbstractVirtuosoAsset  extends VirtuosoRecord implements IEngVAsset {
	
	AbstractVirtuosoAsset(int id, int qid) {
		super(id, qid);
		// Field initializers run before this body, so feedUuid ends as null rather than the empty
		// string declared on the field.
		feedUuid = null;
	}

	AbstractVirtuosoAsset() {
		super();
		feedUuid = null;
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		
	   feedUuid = readStringProperty(in);
	   downloadStatus = in.readInt();
	   completionTime = in.readLong();
	   contentState = in.readInt();
	   // Booleans travel as ints: the writer sends 1 or 0, and only 1 reads back as true.
	   pending = in.readInt() == 1;
	   firstPlayTime = in.readLong();
	   lastStatusCode = in.readInt();
	   retryCount = in.readInt();
	   assetUrl = readStringProperty(in);
	   assetId = readStringProperty(in);
	   metadata = readStringProperty(in);
	   expectedSize = in.readDouble();
	   contentLength = in.readDouble();
	   currentSize.set(in.readDouble());
	   errorCount = in.readLong();
	   startWindow = in.readLong();
	   endWindow = in.readLong();
	   eap = in.readLong();
	   ead = in.readLong();
	   autoCreated = in.readInt() == 1;
	   subscribed = in.readInt() == 1;
	   customHeaders = readStringProperty(in);
	   downloadPermissionCode = in.readInt();
	   String perm = readStringProperty(in);
	   // The permission object arrives as the Base64 string written by writeToParcel and is cast
	   // back to IAssetPermission.
	   permissionResponse = (IAssetPermission) Common.Base64Serialization.deserialize(perm);
	   assetDownloadLimit = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		   writeStringProperty(out, feedUuid);
		   out.writeInt(downloadStatus);
		   out.writeLong(completionTime);
		   out.writeInt(contentState);
		   out.writeInt(pending?1:0);
		   out.writeLong(firstPlayTime);
		   out.writeInt(lastStatusCode);
		   out.writeInt(retryCount);
		   writeStringProperty(out, assetUrl);
		   writeStringProperty(out, assetId);
		   writeStringProperty(out, metadata);
		   out.writeDouble(expectedSize);
		   out.writeDouble(contentLength);
		   out.writeDouble(currentSize.get());
		   out.writeLong(errorCount);
		   out.writeLong(startWindow);
		   out.writeLong(endWindow);
		   out.writeLong(eap);
		   out.writeLong(ead);
		   out.writeInt(autoCreated?1:0);
		   out.writeInt(subscribed?1:0);
		   writeStringProperty(out, customHeaders);
		   out.writeInt(downloadPermissionCode);
		   String base64perm = Common.Base64Serialization.serialize(permissionResponse);
		   writeStringProperty(out, base64perm);
		   out.writeInt(assetDownloadLimit);
	}

	@Override
	public void setDownloadPermissionCode(int rc) {
		downloadPermissionCode = rc;
	}
	
	@Override
	public int getDownloadPermissionCode() {
		return downloadPermissionCode;
	}

    @Override
    public IAssetPermission getLastPermissionResponse() {
        return permissionResponse;
    }

    @Override
    public String getPermissionResponseString() {
        return permissionResponse==null? null:permissionResponse.toString();
    }
    
    @Override
    public void setPermissionResponse(IAssetPermission perm) {
        this.permissionResponse = perm;
    }

	@Override
	public String getBase64AssetPermission() {
		return Common.Base64Serialization.serialize(permissionResponse);
	}

	@Override
	public String toString() {
		// Sizes are cast to long, so a stored size of 1500.7 prints as 1500.
		return "VirtuosoAsset:[ asset: " + assetId + ", curr_size: " + currentSize.longValue() + ", expected_size: " + (long)expectedSize +"]";
	}

	@Override
	public String feedUuid() {
		return feedUuid;
	}

	@Override
	public void setFeedUuid(String aFeedUuid) {
		feedUuid = aFeedUuid;
	}

	@Override
	public int getDownloadStatus() {
		return downloadStatus;
	}

	@Override
	public void setDownloadStatus(int aError) {
		downloadStatus = aError;
	}
	
	@Override
	public void setCompletionTime(long time) {
		completionTime = time;
	}
	
	@Override
	public long getCompletionTime() {
		return completionTime;
	}
	
	@Override
	public void setFirstPlayTime(long time) {
		firstPlayTime = time;
	}

	@Override
	public long getFirstPlayTime() {
		return firstPlayTime;
	}

	@Override
	public void setContentState(int state) {
		this.contentState = state;
	}
	
	@Override
	public int getContentState() {
		return contentState;
	}
	/**
	 * Sets the pending flag on the model.
	 * @param aPending  true to set to pending, false otherwise
	 */
	@Override
	public void setPending(boolean aPending) {
		this.pending = aPending;
	}
	
	/**
	 * Returns the last status code from the endpoint in a download attempt. This value is initialized to 0.
	 * @return  last status code from the endpoint
	 */
	@Override
	public int getLastStatusCode() {
		return  this.lastStatusCode;
	}
	
	/**
	 * Updates the value of the last returned status code from the endpoint.
	 * @param aStatusCode  new status code to set
	 */
	@Override
	public void setStatusCode(int aStatusCode) {
		this.lastStatusCode = aStatusCode;
	}
	
	@Override
	public int retryCount() {
		return retryCount;
	}

	@Override
	public void setRetryCount(int aTimes) {
		retryCount = aTimes;
	}
	
	@Override
	public void setAssetId(String aAssetId) {
		// TextUtils.isEmpty is true for both null and "", so either throws before assetId changes.
		if(TextUtils.isEmpty(aAssetId))
			throw new IllegalArgumentException("aAssetId must be provided");
		assetId = aAssetId;
	}

	@Override
	public String getAssetURL() {
		return assetUrl;
	}

	@Override
	public String getAssetId() {
		return assetId;
	}

	@Override
	public String getMetadata() {
		return metadata;
	}

	@Override
	public double getExpectedSize() {
		return expectedSize;
	}

	@Override
	public long getErrorCount() {
		return errorCount;
	}

	@Override
	public double getCurrentSize() {
		double size = currentSize.get();
		// A stored negative size is reported as 0.
		return size <0 ? 0:size;
	}
	
	@Override
	public double getFractionComplete() {
		double expected = getExpectedSize();
		if (expected <= 0) {
			expected = getContentLength();
		}
		
		if (expected <= 0) {
			return 0.0;
		}
		return currentSize.get() / expected;
	}
	
	@Override
	public void setAssetUrl(String aAssetUrl) {
		if(TextUtils.isEmpty(aAssetUrl))
			throw new IllegalArgumentException("aAssetUrl must be provided");
		
		try
		{
			// The URL object is built only to test the syntax; a MalformedURLException, for
			// example from a string with no protocol, becomes an IllegalArgumentException and
			// assetUrl keeps its old value.
			new URL(aAssetUrl);
		}
		catch (MalformedURLException me)
		{
			throw new IllegalArgumentException("aAssetUrl must be a valid URL");
		}
		
		assetUrl = aAssetUrl;
	}
	
	@Override
	public void setMetadata(String aMetaData) {
		metadata = aMetaData;
	}

	@Override
	public void setExpectedSize(double aExpectedSize) {
		// Every negative input, e.g. -5 or -0.1, is stored as -1; zero and positive sizes are kept
		// as given.
		expectedSize = (aExpectedSize < 0) ? -1 : aExpectedSize;
	}

	@Override
	public void setErrorCount(long aErrorCount) {
		// Zero is accepted; only negative counts throw, leaving the old value in place.
		if(aErrorCount<0)
			throw new IllegalArgumentException("aErrorCount must be greater than or equal 0");
		
		errorCount = aErrorCount;
	}

	@Override
	public void setCurrentSize(double aCurrentSize) {
		// Negatives are stored as given here; getCurrentSize hides them by reporting 0.
		currentSize.set(aCurrentSize);
	}

	@Override
	public void setStartWindow(long start) {
		startWindow = start;
	}

	@Override
	public void setEndWindow(long end) {
		endWindow = end;
	}
	
	@Override
	public long getStartWindow() {
		return startWindow;
	}

	@Override
	public long getEndWindow() {
		return endWindow;
	}
	
	@Override
	public long getEap() {
		return eap;
	}
	
	@Override
	public void setEap(long eap) {
		// As in setExpectedSize, any negative value becomes -1, which is also the field's default.
		if (eap < 0) eap = -1;
		this.eap = eap;
	}
	
	@Override
	public long getEad() {
		return ead;
	}
	
	@Override
	public void setEad(long ead) {
		if (ead < 0) ead = -1;
		this.ead = ead;
	}
	
	@Override
	public void setAutoCreated(boolean autoCreated) {
		this.autoCreated = autoCreated;
	}
	
	@Override
	public boolean autoCreated() {
		return this.autoCreated;
	}
	
	@Override
	public void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
	}
	
	@Override
	public boolean subscribed() {
		return this.subscribed;
	}

	@Override
	public void setCustomHeaders(Bundle bundle) {
		// The Bundle is flattened to a JSON string under the key "headers"; this string is what
		// gets parcelled and what customHeaderString returns.
		customHeaders = CommonUtil.bundleToJsonString(bundle, "headers");
	}
	
	@Override
	public Bundle getCustomHeaders() {
		// Only the JSON string is stored, so changes to the returned Bundle do not reach the asset
		// unless it is passed back to setCustomHeaders.
		return CommonUtil.jsonStringToBundle(customHeaders, "headers");
	}
	
	@Override
	public String customHeaderString()
	{
		return customHeaders;
	}
	
	@Override
	public void setContentLength(double aContentLength) {
		contentLength = aContentLength;
	}

	@Override
	public double getContentLength() {
		return contentLength;
	}
	
	@Override
	public boolean isPending() {
		return pending;
	}
	
	@Override
	public int getAssetDownloadLimit() {
		return this.assetDownloadLimit;
	}
	
	@Override
	public void setAssetDownloadLimit(int downloadLimit) {
		this.assetDownloadLimit = downloadLimit;
	}
	

	/** The feed this asset belongs to, null otherwise**/
	String feedUuid = "";
	/** Fields **/
	int downloadStatus  = 0;
	long completionTime;
	long firstPlayTime;
	int contentState  = 0;
	boolean pending = true;
	int lastStatusCode = 0;
	int retryCount  = 0;
	String assetUrl;
	String assetId;
	String metadata;
	double expectedSize  = 0.0;
	/**
	 * getFractionComplete falls back to this value only when expectedSize is 0 or below, and
	 * treats this default of -1 like a missing size.
	 */
	double contentLength = -1;
	CommonUtil.AtomicDouble currentSize;
	long errorCount;
	long startWindow = 0;
	long endWindow = Long.MAX_VALUE;
	long ead = -1;
	long eap = -1;
	boolean autoCreated = false;
	boolean subscribed = false;
	int assetDownloadLimit = -1;
	String customHeaders;
	int downloadPermissionCode = -1;
    IAssetPermission permissionResponse;

	{
		// Runs after the superclass constructor and before each constructor body here, giving
		// currentSize a starting value of 0.0.
		this.currentSize = new CommonUtil.AtomicDouble(0.0);
	}
}
