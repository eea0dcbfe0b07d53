package com.briridor.virtuososdk.client;

import android.content.Context;

import com.briridor.VirtuosoSDK;
import com.briridor.virtuoso.net.security.client.IKeyStore;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.net.URL;
import java.security.KeyStoreException;

/**
 * The primary entry point to the Virtuoso system.
 * <p/>
 * The Virtuoso class is the main access point to the Virtuoso system. To use the system, the application should instantiate the Virtuoso class in the onCreate() method of its main Activity.
 *  <br/><br/>
 *  The main purpose of the Virtuoso class is to hold a reference to the content box that forms the core of the Virtuoso system on the client device.
 */
public class Virtuoso
{	
	/**
	 * Construct an instance of a Virtuoso object. 
	 * <p/>Call this method in the onCreate() method of your main Android Activity.
	 * 
	 * @param context The Android context triggering this call.
	 * @throws IllegalArgumentException If the context is null.
	 */
	public Virtuoso(final Context context)
	{
		// Checked first, because the next lines dereference the context; a null caller gets
		// IllegalArgumentException instead of a NullPointerException from inside the setup.
		if (context == null)
			throw new IllegalArgumentException("Context is invalid");
		// Setup order is version info, then the shared application context, then the content box.
		// Keep the content box last so the static context stored on the next line is already set
		// when the box is built.
		VirtuosoSDK.initVersionInfo(context); 
		// The application context is stored, not the Activity passed in, so the static reference
		// does not outlive the Activity. addAssetToFeed reads it back, so that method only works
		// after a Virtuoso has been constructed in this process.
		CommonUtil.setApplicationContext(context.getApplicationContext());
		// initContentBox is overridable and runs inside this constructor. A subclass override
		// therefore runs before that subclass's own field initializers have run.
		initContentBox(context);
	}
	
	/**
	 * Respond to the hosting app entering the background. Call from its
	 * onPause() method.
	 */
	public void onPause()
	{
		// Every delegating method dereferences contentBox. It is assigned only in initContentBox,
		// so an override that does not assign it makes each of these calls throw
		// NullPointerException.
		contentBox.onPause();
	}
	
	/**
	 * Respond to the hosting app entering the foreground. Call from its
	 * onResume() method.
	 */
	public void onResume()
	{
		contentBox.onResume();
	}
	
	/**
	 * Start the Virtuoso system for the hosting app.
	 * 
	 * @param aBackplaneUrl - The URL of the backplane server used by the Virtuoso system
	 * to report information about the device and the media downloaded to the device.
	 * @param aUser - an optional user string for authentication purposes through the backplane server.
	 * @param aExternalDeviceID - Optional string to associate with the media device in the backplane server.
	 * @param aPublicKey - The Public key used for backplane communication.
	 * @param aPrivateKey - The Private key used for backplane communication.
	 * @param aPushRegistration - An optional interface for attaching push registration status.
	 */
	public void startup(final URL aBackplaneUrl, final String aUser, final String aExternalDeviceID, final String aPublicKey, final String aPrivateKey, IPushRegistrationObserver aPushRegistration) {
		
		// Arguments are passed through unchanged, in the same order. This method does not check or
		// replace the optional ones.
		contentBox.startupWithBackplane(aBackplaneUrl, aUser, aExternalDeviceID, aPublicKey, aPrivateKey, aPushRegistration);
	}

	/**
	 * Get a reference to the IService instance used for Virtuoso 
	 * asset management.
	 *
	 * @return An IService instance.
	 */
	public IService getService()
	{
		return contentBox.getService();
	}
	
	/**
	 * Get a reference to the IAssetManager instance used for Virtuoso asset monitoring.
	 * 
	 * @return The IAssetManager instance.
	 */
	public IAssetManager getAssetManager()
	{
		return contentBox.getAssetManager();
	}
			
	/**
	 * Get the total storage used for downloaded files in bytes.
	 * 
	 * @return The storage size.
	 */
	public long getStorageUsed()
	{
		// The cast narrows whatever numeric type the content box reports. If that value is
		// floating point, the fraction is dropped toward zero, e.g. 1536.9 bytes becomes 1536.
		return (long) contentBox.storageUsed();
	}

	/**
	 * Get the total storage remaining for downloaded files in bytes.
	 * 
	 * @return The storage remaining.
	 */
	public long getAllowableStorageRemaining()
	{
		// Same narrowing as getStorageUsed: any fractional part of the reported value is dropped.
		return (long) contentBox.allowableStorageRemaining();
	}	

	/**
	 * Determine if the the power status is suitable for downloading.
	 * @return True if OK conditions exist to download.
	 */
	public boolean isPowerStatusOK() {
		return contentBox.powerStatusOK();
	}
		
	/**
	 * Determine if the the network status is suitable for downloading.
	 * @return True of OK conditions exist to download.
	 */
	public boolean isNetworkStatusOK() {
		return contentBox.networkStatusOK();
	}
	
	/**
	 * Determine if the the disk status is suitable for downloading.
	 * @return True of OK conditions exist to download.
	 */
	public boolean isDiskStatusOK() {
		return contentBox.diskStatusOK();	
	}
	
	/**
	 * Determine if the the user limit status is suitable for downloading.
	 * @return True of OK conditions exist to download.
	 */
	public boolean isDownloadLimitOK() {
		return contentBox.downloadLimitOK();
	}

	/**
	 * Determine if the the cellular data quota is suitable for downloading.
	 * @return True of OK conditions exist to download.
	 */
	public boolean isCellularDataQuotaOK() {
		return contentBox.cellularDataQuotaOK();
	}
	
	/**
	 * Convenience method for checking the current utilized bytes of cellular data
     * quota.
	 * @return the bytes downloaded via cellular networks
	 */
	public long getUtilizedCellularDataQuota() {
		// Same narrowing as getStorageUsed: any fractional part of the reported value is dropped.
		return (long) contentBox.utilizedCellularDataQuota();
	}
	
	/**
     * Get a reference to the ISettings content box settings interface.
     *
     * @return The ISettings instance.
     */
    public ISettings getSettings() 
    {
        return contentBox.getSettings();
    }
	
	/**
     * Get a reference to the IBackplane interface.
     *
     * @return The IBackplane instance.
     */
	public IBackplane getBackplane(){
		return contentBox.getBackplane();
	}
	
	 /**
     * Convenience method to subscribe to a content feed for the registered reach source.
     * 
     * @param feedUuid  The Uuid with which to identify the feed for reach communication.
     */
    public void subscribe(final String feedUuid)
    {
    	// Same as calling the five-argument overload with (feedUuid, Integer.MAX_VALUE, true, -1,
    	// true). Both overloads pass "unknown" as the last argument.
    	contentBox.subscribe(feedUuid, Integer.MAX_VALUE, true, -1, true, "unknown");   
    }
    
    /**
     * Convenience method to subscribe to a content feed for the registered reach source.
     * 
     * @param feedUuid The Uuid with which to identify the feed for reach communication.
     * @param maxAssets - The maximum number of assets to complete exist for the feed.
     * @param canDelete - True if the items of the feed can be deleted by the feed.
     * @param maxBitRate - The maximum bit rate to use for the feed.   
     * @param downloadSequentially  - True if the feed will attempt items in a specific order.
     */
    public void subscribe(final String feedUuid,final int maxAssets,final boolean canDelete,final int maxBitRate,final boolean downloadSequentially)
    {
    	contentBox.subscribe(feedUuid, maxAssets, canDelete, maxBitRate, downloadSequentially, "unknown");   
    }

    /**
     * Convenience method to un-subscribe to a content feed for the registered reach source.
     * 
     * @param feedUuid The Uuid with which to identify the feed for reach communication.
     */
    public void unsubscribe(final String feedUuid)
    {
    	contentBox.unsubscribe(feedUuid);
    }

    /**
     * Convenience method to request the feeds that this device is subscribed to.
     */ 
    public void getSubscriptions()
    {
    	// The method is void, so whatever the content box produces for this request is not
    	// returned to the caller here.
    	contentBox.subscriptions();
    }
    
    /**
     * Convenience method to set the max complete assets for an active feed.
     * 
     * @param feedUuid The Uuid with which to identify the feed for reach communication.
     * @param maxAssets The maximum number of assets to keep on the device at any moment for the passed in feed-id.
     */
    public void setFeedMaxAssets(final String feedUuid, final int maxAssets)
    {
    	// maxAssets is passed as the content box's item limit. getFeedMaxAssets reads back the
    	// same value through getFeedMaxItems.
    	contentBox.setFeedMaxItems(feedUuid, maxAssets);   
    }
    
    /**
     * Convenience method to get the max complete assets for an active feed.
     * 
     * @param feedUuid The Uuid with which to identify the feed for reach communication.
     * @return the maximum number of complete assets kept on the device at one time.
     */
    public int getFeedMaxAssets(final String feedUuid)
    {
    	return contentBox.getFeedMaxItems(feedUuid);
    }
    
    
    /**
     * Convenience method to set the canDelete flag for an active feed.
     * 
     * @param feedUuid The Uuid with which to identify the feed for reach communication.
     * @param  canDelete  - True if the items of the feed can be deleted by the feed.
     */
    public void setFeedCanDelete(final String feedUuid, final boolean canDelete)
    {
    	contentBox.setFeedCanDelete(feedUuid, canDelete);   
    }
    
    /**
     * Convenience method to get the canDelete flag for an active feed.
     * 
     * @param feedUuid The Uuid with which to identify the feed for reach communication.
     * @return True if the items of the feed can be deleted by the feed.
     */
    public boolean getFeedCanDelete(final String feedUuid)
    {
    	return contentBox.getFeedCanDelete(feedUuid);
    }
    
    /**
     * Convenience method to set the downloadSequential flag for an active feed.
     * 
     * @param feedUuid The Uuid with which to identify the feed for reach communication.
     * @param  downloadSequential - True if queuing of assets must be sequential.
     */
    public void setFeedDownloadInSequence(final String feedUuid, final boolean downloadSequential)
    {
    	contentBox.setFeedDownloadInSequence(feedUuid, downloadSequential);   
    }
    
    /**
     * Convenience method to get the downloadSequential flag for an active feed.
     * 
     * @param feedUuid The Uuid with which to identify the feed for reach communication.
     * @return True if the system will download assets in order for the feed.
     */
    public boolean getFeedDownloadInSequence(final String feedUuid)
    {
    	return contentBox.getFeedDownloadInSequence(feedUuid);
    }
    
    /**
     * Convenience method to set the max bit rate allowable for this feed.
     * 
     * @param feedUuid The Uuid with which to identify the feed for reach communication.
     * @param  maxBitRate - The maximum bit rate to use for the feed. 
     */
    public void setFeedMaxBitRate(final String feedUuid, final int maxBitRate)
    {
    	contentBox.setFeedMaxBitRate(feedUuid, maxBitRate);   
    }
    
    /**
     * Convenience method to get the max bit rate allowable for an active feed.
     * 
     * @param feedUuid The Uuid with which to identify the feed for reach communication.
     * @return The maximum bit rate allowable for the feed.
     */
    public int getFeedMaxBitRate(final String feedUuid)
    {
    	return contentBox.getFeedMaxBitRate(feedUuid);
    }
    
    /**
     * Convenience method to register a single item with a feed.
     * 
     * @param aId The id of the asset.
     * @param feedUuid The Uuid of the feed the asset is added to.
     */
    public void addAssetToFeed(final int aId, final String feedUuid)
    {
        String authority = CommonUtil.getAuthority(CommonUtil.getApplicationContext());
        // The content box takes (authority, feed, id), a different order from this method's (id,
        // feed). The authority comes from the context stored by the constructor.
        contentBox.registerItem(authority, feedUuid, aId);
    }

    /**
	 * Registers for passive notification of asset events propagated by the SDK.  
	 * 
	 * @param obs Reference to an observer object
	 */
    public void addObserver(Observers.IObserver obs) {
    	contentBox.addObserver(obs);
    }
    
    /**
     * Removes registered observer so it no longer receives notifications from the SDK.
     * 
     * @param obs Observer to remove
     */
    public void removeObserver(Observers.IObserver obs) {
    	contentBox.removeObserver(obs);
    }
    
    /**
     * Convenience method to retrieve the key store object.
     * 
     * @return The working keystore.
     * @throws KeyStoreException
     */
    public IKeyStore getKeyStore() throws KeyStoreException
    {
    	// Any KeyStoreException raised by the content box propagates to the caller unchanged.
    	return contentBox.keyStore();
    }
    
    /**
     * Set only by initContentBox. It stays null if an override skips the assignment.
     */
    private VirtuosoContentBox contentBox = null;
	private static boolean initialized = false;
	     
    /**
     * Initializes content box.
     * @param context
     */
    protected void initContentBox(final Context context)
    {
    	// The application context is used so the content box does not hold on to the caller's
    	// Activity.
    	contentBox = new VirtuosoContentBox(context.getApplicationContext());	
    }
    
    /**
     * Get the content box instance hosted by the Virtuoso system.
     *
     * @return The content box instance.
     */
     protected Object getContentBox()
    {
        // Typed as Object. Callers must cast it to VirtuosoContentBox to use it.
        return contentBox;
    }
}
