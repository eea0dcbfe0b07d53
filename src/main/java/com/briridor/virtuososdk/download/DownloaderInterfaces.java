package com.briridor.virtuososdk.download;

import android.os.Bundle;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoDownloadEngineStatus;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.ConnectivityMonitor;

/**
 * Interface definitions for the device downloader.
 */
public final class DownloaderInterfaces 
{
	/**
	 * Interface definition for classes that observe the progress
	 * of file downloads
	 * 
	 */
	public interface DownloaderObserver
	{
		 /**
	     * Update notification from the downloader
	     * @param downloader downloader that generated the update
	     * @param type the type of the update
	     * @param content the update content
	     */
		public void downloadUpdate(IDownloader downloader, final int type, Parcelable content);
		
		/**
		 * Updates the observer about the remaining quota for the download
		 * @param downloader the downloader in use
		 * @param capacity the capacity status of the download
		 */
		public void quotaUpdate(IDownloader downloader, Bundle capacity);
		
		/**
		 * Updates the observer about the potential completion of a set of fragments
		 * @param downloader the downloader in use
		 * @param segmentUID uuid of the complete set
		 */
		public void segmentsComplete(IDownloader downloader, Bundle segmentUID);

        /**
         * Push an updated segmented file state to the observer.
         *
         * @param aDownloader the downloader implementation
         * @param aUUID the uuid to update
		 * @param notify whether the observer should notify the listener
         */
        public void saveFileState(IDownloader aDownloader, Bundle aUUID, boolean notify);

		/**
		 * Called when an asset is ready to notify Hls progress update
		 * @param aDownloader the downloader
		 * @param aParams an asset description
		 * @param aComplete whether download is complete or not
		 */
		void hlsProgressUpdate(IDownloader aDownloader, Bundle aParams, boolean aComplete);
	}
	
	/**
	 * Interface definition for the source of content to be downloaded.
	 */
	public interface DownloadProvider
	{
		/**
		 * Returns the number of errors allowed on segments
		 * @return the number of segment error allowed to attempt
		 */
		int getMaxSegmentErrors();
		/**
		 * Returns a bundle with data relating to the parameters needed to setup
		 * download correctly for the downloader
		 * @param downloader the downloader that is ready to start
		 * @return a bundle with the item parameters
		 */
		Bundle getItemBundle(IDownloader downloader);
		/**
		 * The allowed storage quota for the downloader
		 * @return the allowed storage quota
		 */
		double getAllowedStorageQuota(IDownloader downloader);
		/**
		 * The allowed cellular quota for the downloader
		 * @return the allowed cellular quota
		 */
		double getAllowedCellQuota(IDownloader downloader);

		/**
		 * Marks the download as expired
		 */
		void SetExpired();
		
		/**
		 * Returns data needed to upload progress updates.
		 * @return bundle with upload data
		 */
		Bundle getProgressUpdateConfiguration(IDownloader downloader);
	}

	//--------------------------------------------------
	// DOWNLOADER
	//-------------------------------------------------- 
	 
	/**
	 * Public interface definition of the file downloader implementation.
	 * 
	 */
	public interface IDownloader extends BatteryMonitor.IBatteryObserver, ConnectivityMonitor.IOnConnectivityChangeObserver
	{
		/**
		 * Verifies the state of the downloader
		 */
		public void verifyState();
		
		/**
		 * Initialization has completed.
		 */
		public void InitiliazationComplete();
		
		/**
		 * The downloader is informed when the battery setting changes.
		 */
		public void BatterySettingChanged();
		
		/**
		 * Performs any last minute configuration of the downloader object
		 * @param host configuration bundle that can be used to set up some aspects of the downloader's work
		 * @param bgPriority background priority of the thread
		 * @param fgPriority foregroundpriority for the tread
		 */
		public void setClientConfiguration(Bundle host, int bgPriority, int fgPriority);
		
		/**
		 * Retrieves the status of the download
		 * @return the download engine status
		 */
		public IVirtuosoDownloadEngineStatus status();
		/**
		 * Forces the downloader to post its status again
		 */
		public void broadcastStatus();
		/**
		 * Get the download state
		 * @return the download state
		 */
		public int state();
		/**
		 * Property, returns the authority of the content processor in use for this device
		 * @return the device's authority
		 */
		public String authority();
		/**
		 * Lets the downloader know that there may be new work to be done.
		 */
		public void NewItem();
		
		/**
		 * Informs the downloader that the network settings have changed and checks should be made regarding this
		 * @param networkTypeEnum the setting type
		 */
		public void SettingChange(int networkTypeEnum);
		
		/**
		 * Tells the downloader to pause work
		 */
		public void Pause();
		/**
		 * Tells the downloader to resume working again
		 */
		public void Resume();
		/**
		 * Informs the downloader that an item was removed
		 */
		public void ItemRemoved(boolean regainspace);
		/**
		 * Starts a flush operation for the download controller
		 */
		public void FlushBegin();
		/**
		 * Stops a flush operation for the download controller
		 */
		public void FlushEnd();
		/**
		 * Called when the storage location changes, the download will
		 * resume if necessary.
		 */
		public void RetryOnStorageChange();
		/**
		 * determines if the configured power settings allow work to be done
		 * @return true if allowed
		 */
		public boolean powerStatusOK();
		
		/**
		 * Returns an interface for getting the mean throughputs measured by this downloader
		 * @return throughput metrics
		 */
		public IThroughput overallThroughput();
		
		/**
		 * Returns an interface for getting the current throughput values measured by this downloader
		 * @return throughput metrics
		 */
		public IThroughput currentThroughput();
		
		/**
		 * Returns an interface for getting the windowed throughput values measured by this downloader
		 * @return throughput metrics
		 */
		public IThroughput windowedThroughput();
		
		/**
		 * Clears test settings in effect to return the download to 'normal operation'
		 */
		void clearTestSettings();   

		
		/**
		 * Sets test settings for testing / sanity checks and other automated processes
		 * @param settings a Bundle of settings to configure the download
		 */
        void setTestSettings(Bundle settings);

        /**
         * Force a cleanup of the download. The download will use the observer specified to
         * report completion.
         * @param callback a callback from which to call the cleanupComplete() method
         */
        void cleanup(IDownloaderCleanupObserver callback);

		/**
		 * Notifies the engine that an item has been removed from the Asset DB
		 * 
		 * @param freespace hint that it should freespace before further work is done
		 */
		public void deletionComplete(int freespace);

		/**
		 * Register a segmented asset that has been downloaded outside this downloader's queue.
		 * @param aSegmentedFile the segmented asset
		 * @param nextStatus the next status to set for the file
		 */
        void registerExternalSegmentDownload(ISegmentedAsset aSegmentedFile, int nextStatus);
    }


     // a public interface for getting throughputs
    public interface IThroughput
    {
        /**
         * The same type is returned by overallThroughput, currentThroughput and
         * windowedThroughput, so what this value measures depends on which of those produced it.
         */
        public double mbs();
    }
    
    /**
     * Callback interface for controller object to tell anyone who is interested when
     * it has completed its cleanup.
     */
    public interface IDownloaderCleanupObserver  
    {
        /**
         * Invoked on the observer that was passed to IDownloader.cleanup(callback), once that
         * cleanup has finished.
         */
        public void cleanupComplete();
    }
    
	
	/**
	 * The private constructor keeps this class a holder for the nested interfaces only; nothing
	 * outside can create an instance.
	 */
	private DownloaderInterfaces() { }    //not instantiable class
}
