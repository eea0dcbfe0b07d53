/*
 * Keeps the SDK's download, storage, progress, HTTP and subscription settings in step with a
 * settings content provider, with one shared instance per process obtained through getInstance.
 * Values read from the provider sit in the inherited values map. Setters clamp their input and
 * stage it in pendingValues. save() compares each staged value against the loaded one to build a
 * bitmask of FLAGS, persists the changes and broadcasts that mask so other components can react.
 * Until values are loaded, each getter returns a fixed default, and these defaults are the same
 * ones resetToDefaults stages.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the Virtuoso settings, backed by the settings content provider.
 * Changes made through the setters are staged until they are saved; refreshing
 * reloads the values from the provider.
 */
public final class Settings extends ProviderPersistable implements IInternalSettings
{
	
	/**
	 * Column names of the settings table.
	 */
	public static final class Columns
	{
		/**
		 * Holds constants only, so it is never instantiated.
		 */
		private Columns()
		{}
		
		/**
		 * Row ID.
		 */
		public static final String _ID = BaseColumns._ID;

		/**
		 * The maximum storage allowed to the Virtuoso Engine.
		 */
		public static final String MAX_STORAGE = "maxStorage";
		
		/**
		 * The battery threshold percentage.
		 */
		public static final String BATTERY_THRESHOLD = "batteryThreshold";

		/**
		 * The cellular data quota.
		 */
		public static final String CELL_DATA_QUOTA = "cellQuota";

		/**
		 * The seconds since Epoch time at which the data quota started.
		 */
		public static final String CELL_QUOTA_START = "cellQuotaStart";

		/**
		 * The download destination path.
		 */
		public static final String DESTINATION_PATH = "destinationPath";
		
		/**
		 * Storage headroom.
		 */
		public static final String HEADROOM = "headroom";
		
		/**
		 * Time interval for firing download progress notification, in milliseconds.
		 */
		public static final String PROGRESS_UPDATE_TIME = "progressUpdateTime";
		
		/**
		 * Percent interval for firing download progress notification, in percentage.
		 */
		public static final String PROGRESS_UPDATE_PERCENT = "progressUpdatePercent";
		
		/**
		 * Number of progress updates for each segment.
		 */
		public static final String PROGRESS_UPDATE_SEGMENT = "progressUpdateSegment";

		/** The global http headers, stored as JSON. */
		public static final String GLOBAL_HTTP_HEADERS = "httpHeaders";
		
		/** The socket timeout for http connections. */
		public static final String HTTP_SOCKET_TIMEOUT = "httpSocketTimeout";
		
		/** The connection timeout for http connections. */
		public static final String HTTP_CONNECTION_TIMEOUT = "httpConnTimeout";
		
		/** The flag whether subscriptions can auto delete content. */
		public static final String SUBSCRIPTIONS_CAN_AUTO_DELETE = "subsCanDelete";
		
		/** The maximum bitrate for subscriptions. */
		public static final String SUBSCRIPTIONS_MAX_BITRATE = "subsMaxBitrate";

		/** The maximum episodes for subscriptions. */
		public static final String SUBSCRIPTIONS_MAX_EPISODES = "subsMaxEpisodes";

		/** The number of segment errors to allow. */
		public static final String SEGMENTS_MAX_ERRORS = "segsMaxDownloadErrors";
		
		/** The HTTP code associated with segment errors. */
		public static final String SEGMENT_ERROR_HTTP_CODE = "segErrorHttpCode";

		/** Download throttle factor */
		public static final String THROTTLE_DOWNLOAD = "throttleDownload";
		
		/** Set whether client will always request permission to download */
		public static final String ALWAYS_REQUEST_PERMISSION = "alwaysRequestPermission";

		/** Maximum allowable simultaneous download connections. */
		public static final String MAX_DOWNLOAD_CONNECTIONS = "maxDownloadConnections";

		/** Comma separated list of the audio codecs to download */
		public static final String AUDIO_CODECS_TO_DOWNLOAD = "audioCodecsToDL";

		/** Set whether the Notification is removed on Pause. */
		public static final String NOTIFICATION_ON_PAUSE = "pauseNotifications";

		public static final String UPDATE_FLAGS = "update_flags";
		
	    /**
	     * @return an array of all the columns names in this database table
	     */
	    private static final String[] allColumnNames()
	    {
	      // This array is what getProjection returns, so a column left out of it is not requested
	      // through that projection and its getter has nothing to read.
	      return new String[]
	         { _ID, MAX_STORAGE, BATTERY_THRESHOLD, CELL_DATA_QUOTA, CELL_QUOTA_START,
	           DESTINATION_PATH, HEADROOM, PROGRESS_UPDATE_TIME, PROGRESS_UPDATE_PERCENT, PROGRESS_UPDATE_SEGMENT, 
	           GLOBAL_HTTP_HEADERS, HTTP_SOCKET_TIMEOUT, HTTP_CONNECTION_TIMEOUT, SUBSCRIPTIONS_CAN_AUTO_DELETE,
	           SUBSCRIPTIONS_MAX_BITRATE, SUBSCRIPTIONS_MAX_EPISODES, THROTTLE_DOWNLOAD, SEGMENTS_MAX_ERRORS,
	           SEGMENT_ERROR_HTTP_CODE, ALWAYS_REQUEST_PERMISSION, MAX_DOWNLOAD_CONNECTIONS,
	           AUDIO_CODECS_TO_DOWNLOAD, NOTIFICATION_ON_PAUSE
	         };
	    }
	}
	
	/**
	 * Flags indicating which values have changed, sent in the settings changed broadcast.
	 */
	public static final class FLAGS
	{
		/**
		 * Holds constants only, so it is never instantiated.
		 */
		private FLAGS()
		{}
		
		/**
		 * Each flag is a distinct single bit, so findChangedFlags can OR several together and a
		 * receiver of the "flags" broadcast extra can test each one with a bitwise AND; the bit
		 * order does not follow the declaration order.
		 */
		public static final int MAX_STORAGE = 0x00000001;
		public static final int BATTERY_THRESHOLD = 0x00000010;
		public static final int CELL_DATA_QUOTA = 0x00000008;
		public static final int CELL_QUOTA_START = 0x00000004;
		public static final int DESTINATION_PATH = 0x00000020;
		public static final int HEADROOM = 0x00000002;
		public static final int PROGRESS_UPDATE_TIME = 0x00000200;
		public static final int PROGRESS_UPDATE_PERCENT = 0x00000100;
		public static final int PROGRESS_UPDATE_SEGMENT = 0x00000040;
		public static final int GLOBAL_HTTP_HEADERS = 0x00000400;
		public static final int HTTP_SOCKET_TIMEOUT = 0x00000800;
		public static final int HTTP_CONNECTION_TIMEOUT = 0x00002000;
		public static final int SUBSCRIPTIONS_CAN_AUTO_DELETE = 0x00004000;
		public static final int SUBSCRIPTIONS_MAX_BITRATE = 0x00010000;
		public static final int SEGMENTS_MAX_ERRORS = 0x00008000;
		public static final int SUBSCRIPTIONS_MAX_EPISODES = 0x00020000;
		public static final int SEGMENT_ERROR_HTTP_CODE = 0x00040000;
		public static final int THROTTLE_DOWNLOAD = 0x00001000;
		public static final int ALWAYS_REQUEST_PERMISSION = 0x00080000;
		public static final int MAX_DOWNLOAD_CONNECTIONS = 0x00200000;
		public static final int AUDIO_CODECS_TO_DOWNLOAD = 0x00400000;
		public static final int NOTIFICATION_ON_PAUSE = 0x00800000;

	}
	
	/**
	 * Fields used to describe the different progress update configurations
	 */
	public static final class ProgressConfig
	{
		/**
		 * Holds constants only, so it is never instantiated.
		 */
		private ProgressConfig()
		{}
		
		/** Percent based progress update */
		public static final String PROGRESS_UPDATE_PERCENT = "virtuososdk.progressupdate.onPercent";
		/** Time based progress update */
		public static final String PROGRESS_UPDATE_TIME = "virtuososdk.progressupdate.onMillisecond";
	}
	
	/**
	 * Static unique reference 
	 */
	private static SoftReference<Settings> instance = null;
	
	/**
	 * Returns the shared settings instance, creating it if needed.
	 * @param aContext application context
	 * @param aAuthority provider authority
	 * @return the unique reference to the settings for Virtuoso
	 */
	static synchronized public Settings getInstance(Context aContext, String aAuthority){ 
	    // The instance is held through a SoftReference, so the garbage collector may clear it
	    // under memory pressure and the next call then builds a fresh one.
	    Settings ref = null;
	    if(instance != null) {
	    	ref = instance.get();
	     }
	    if(ref == null) {
	    	// Reached on the first call or after the soft reference was cleared; the method is
	    	// synchronized so two threads cannot each create an instance.
	    	ref = new Settings(aContext, aAuthority);
            instance = new SoftReference<Settings>(ref);
	    }
	    return ref;
	}
	
	/**
	 * Constructs the object.
	 * @param aContext application context
	 * @param aAuthority provider authority
	 */
	private Settings(Context aContext, String aAuthority)
	{
		// The parent keeps the context and authority; the content URI comes from the buildUri
		// override below.
		super( aContext, aAuthority);
	}
	
	/** {@inheritDoc} */
	@Override
	public ISettings save()
	{
		// Detects which staged values differ from the loaded ones, then persists and broadcasts
		// them; when nothing differs, nothing is written or sent.
		return persistChanges2(context);
	}
	
	/** {@inheritDoc} */
	@Override
	public ISettings refresh()
	{
		// Reloads values from the provider through loadFromProvider.
		return syncFromProvider(context);
	}
	
	@Override
	public synchronized long getMaxStorageAllowed() 
	{
		// The 5120 fallback is the same value resetToDefaults and resetMaxStorageAllowed use.
		return isLoaded() ? values.getAsLong(Columns.MAX_STORAGE) : 5120L;
	}

	@Override
	public synchronized float getBatteryThreshold() 
	{
		// The threshold is stored as a whole percentage, so a stored 50 reads back as 50 / 100 =
		// 0.5.
		return isLoaded() ? (((float)values.getAsInteger(Columns.BATTERY_THRESHOLD)) / 100.00f) : 0.5f;
	}

	@Override
	public synchronized int getBatteryThresholdAsInt() 
	{
		return isLoaded() ? values.getAsInteger(Columns.BATTERY_THRESHOLD) : 50;
	}

	@Override
	public synchronized long getCellularDataQuota() 
	{
		return isLoaded() ? values.getAsLong(Columns.CELL_DATA_QUOTA) : 100L;
	}

	@Override
	public synchronized String getDestinationPath() 
	{
		return isLoaded() ? values.getAsString(Columns.DESTINATION_PATH) : "/";
	}

	@Override
	public synchronized long getHeadroom() 
	{
		// 1024 is the unloaded default, matching resetHeadroom.
		long mHeadroom = isLoaded() ? values.getAsLong(Columns.HEADROOM) : 1024L;
		
		// A loaded value below the 500 floor is raised here, and the corrected value is staged and
		// saved during the read; e.g. a stored 300 returns 500 and writes 500 back.
		if(mHeadroom < 500L){
			mHeadroom = 500L;
			setHeadroom(500L);
			save();
		}
		return mHeadroom;
	}

	@Override
	public synchronized long getProgressUpdateByTime() 
	{
		return isLoaded() ? values.getAsLong(Columns.PROGRESS_UPDATE_TIME) : 3000L;
	}

	@Override
	public synchronized int getProgressUpdateByPercent() 
	{
		return isLoaded() ? values.getAsInteger(Columns.PROGRESS_UPDATE_PERCENT) : 1;
	}

	@Override
	public synchronized int getProgressUpdatesPerSegment() 
	{
		return isLoaded() ? values.getAsInteger(Columns.PROGRESS_UPDATE_SEGMENT) : 10;
	}
	
	@Override
	public synchronized Bundle getGlobalRequestHeaders() 
	{
		// Returns null when values are not loaded, when no headers are stored, or when the stored
		// JSON cannot be parsed.
		return isLoaded() ? headerJsonToBundle(values.getAsString(Columns.GLOBAL_HTTP_HEADERS)) : null;
	}

	@Override
	public synchronized int getHTTPSocketTimeout() 
	{
		return isLoaded() ? values.getAsInteger(Columns.HTTP_SOCKET_TIMEOUT) : 30000;
	}

	@Override
	public synchronized int getHTTPConnectionTimeout() 
	{
		return isLoaded() ? values.getAsInteger(Columns.HTTP_CONNECTION_TIMEOUT) : 60000;
	}
	
	@Override
	public synchronized int getMaxPermittedSegmentErrors()
	{
		return isLoaded() ? values.getAsInteger(Columns.SEGMENTS_MAX_ERRORS) : 0;
	}
	
	@Override
	public synchronized boolean alwaysRequestPermission()
	{
		// Booleans are stored as 1 or 0, and only a stored 1 counts as true.
		return isLoaded() ? values.getAsInteger(Columns.ALWAYS_REQUEST_PERMISSION) == 1 : false;
	}

	@Override
	public ISettings setAudioCodecsToDownload(String[] aAudioCodecs)
	{
		// An empty string stands for "no codecs", so a null or empty array stores "" rather than
		// null.
		String codecs = "";
		if((aAudioCodecs != null) && (aAudioCodecs.length > 0)){
		    // For example, {"aac", "ac3"} is stored as "aac,ac3".
		    codecs = TextUtils.join(",", aAudioCodecs);
		}
		pendingValues.put(Columns.AUDIO_CODECS_TO_DOWNLOAD, codecs);
		
		return this;
	}
	
	@Override
	public int getMaxDownloadConnections() 
	{
		return isLoaded() ? values.getAsInteger(Columns.MAX_DOWNLOAD_CONNECTIONS) : 0;
	}

	@Override
	public String[] getAudioCodecsToDownload()
	{
		String [] audioCodecs = null;
		
		if(isLoaded()){
			String csv = values.getAsString(Columns.AUDIO_CODECS_TO_DOWNLOAD);
			// An empty or missing string gives null rather than an empty array, and "aac,ac3"
			// gives {"aac", "ac3"}.
			audioCodecs = ( !TextUtils.isEmpty(csv) ) ? csv.split(",") : null;
		}

		return audioCodecs;
	}
	
	@Override
	public synchronized ISettings setMaxPermittedSegmentErrors(int aValue)
	{
		// Negative counts are raised to 0, which is also the default.
		if(aValue < 0) {
			aValue = 0;
		}
		
		pendingValues.put(Columns.SEGMENTS_MAX_ERRORS, aValue);
		
		return this;
	}
	
	@Override
	public ISettings setSegmentErrorHttpCode(int aValue)
	{
		pendingValues.put(Columns.SEGMENT_ERROR_HTTP_CODE, aValue);
		
		return this;
	}

	
	@Override
	public int getSegmentErrorHttpCode()
	{
		return isLoaded() ? values.getAsInteger(Columns.SEGMENT_ERROR_HTTP_CODE) : 200;

	}
	
	@Override
	public synchronized ISettings setMaxStorageAllowed(long aMaxStorage) {

		// Any negative value is stored as -1, the same marker the reset methods use for other
		// unbounded limits.
		if(aMaxStorage < 0){
			aMaxStorage = -1L;
		}
		
		pendingValues.put(Columns.MAX_STORAGE, aMaxStorage);
		
		return this;
	}

	@Override
	public synchronized ISettings setBatteryThreshold(float aThreshold) {

		// Negative input is raised to 0 before it is scaled.
		if(aThreshold < 0.00f){
			aThreshold = 0.00f;
		}
		
		//Store as a whole percentage
		if(aThreshold < 0.01) {
			aThreshold = 0.00f;
		}
		else {
			aThreshold = aThreshold * 100;
		}
		
		pendingValues.put(Columns.BATTERY_THRESHOLD, (int)aThreshold);
		return this;
	}

	@Override
	public synchronized ISettings setCellularDataQuota(long aQuota) {

		if(aQuota < 0){
			aQuota = -1L;
		}
		pendingValues.put(Columns.CELL_DATA_QUOTA, aQuota);
		return this;
	}

	@Override
	public synchronized ISettings resetCellularDataQuotaStart()
	{
		// Stored in whole seconds since the epoch, so a reading of 12,345 ms becomes 12.
		pendingValues.put(Columns.CELL_QUOTA_START, new Date().getTime() / 1000 );
		return this;
	}
	
	@Override
	public synchronized ISettings setDestinationPath(String aBasePath) {

		pendingValues.put(Columns.DESTINATION_PATH, aBasePath);
		return this;
	}

	@Override
	public synchronized ISettings setHeadroom(long aHeadroom) { 
		
		// The same 500 floor that getHeadroom enforces on read.
		if(aHeadroom < 500L){
			aHeadroom = 500L;
		}
		
		pendingValues.put(Columns.HEADROOM, aHeadroom); 
		return this;
	}

	@Override
	public synchronized ISettings setProgressUpdateByTime(long aMilliseconds) { 
		
		// Any interval under 1000 ms falls back to the 3000 ms default rather than to 1000, so 500
		// is stored as 3000.
		if(aMilliseconds < 1000){
			aMilliseconds = 3000L;
		}
		
		pendingValues.put(Columns.PROGRESS_UPDATE_TIME, aMilliseconds);
		return this;
	}

	@Override
	public synchronized ISettings setProgressUpdateByPercent(int aPercent) {

		// Zero or negative percentages become 1, the default.
		if(aPercent <= 0){
			aPercent = 1;
		}
		
		pendingValues.put(Columns.PROGRESS_UPDATE_PERCENT, aPercent);
		return this;
	}

	@Override
	public synchronized ISettings setProgressUpdatesPerSegment(int aNumberOfSegments) {
		
		// Negative counts become 0; 0 itself is kept.
		if(aNumberOfSegments < 0){
			aNumberOfSegments = 0;
		}
		
		pendingValues.put(Columns.PROGRESS_UPDATE_SEGMENT, aNumberOfSegments);
		return this;
	}

	@Override
	public synchronized ISettings setGlobalRequestHeaders(Bundle aHeaders) {

		// Serialized to the JSON form that headerJsonToBundle reads; a null or empty bundle stores
		// null.
		pendingValues.put(Columns.GLOBAL_HTTP_HEADERS, bundleToHeaderJson(aHeaders));
		return this;
	}

	@Override
	public synchronized ISettings setHTTPSocketTimeout(int aTimeout) {
		
		if(aTimeout < 0){
			// Only negative values fall back to the 30000 default, so 0 is stored as given.
			aTimeout = 30000;
		}
		
		pendingValues.put(Columns.HTTP_SOCKET_TIMEOUT, aTimeout);
		return this;
	}

	@Override
	public synchronized ISettings setHTTPConnectionTimeout(int aTimeout) {

		if(aTimeout < 0){
			// Only negative values fall back to the 60000 default, so 0 is stored as given.
			aTimeout = 60000;
		}
		
		pendingValues.put(Columns.HTTP_CONNECTION_TIMEOUT, aTimeout);
		return this;
	}
	
	@Override
	public synchronized long getCellularDataQuotaStart()
	{
		// Before loading, the current time in seconds is returned, so the value changes from one
		// call to the next.
		return isLoaded() ? values.getAsLong(Columns.CELL_QUOTA_START) : new Date().getTime() / 1000;
	}
	
	@Override
	public synchronized ISettings setCanAutoDeleteForSubscriptions(boolean aAutoDelete)
	{
		// Stored as 1 or 0 to match the integer comparison in the getter and in findChangedFlags.
		pendingValues.put(Columns.SUBSCRIPTIONS_CAN_AUTO_DELETE, aAutoDelete ? 1:0);
		return this;
	}
	
	@Override
	public synchronized ISettings setMaxBitrateForSubscriptions(int aMax)
	{
		// Negative bitrates are normalised to -1, the default.
		if (aMax < 0){
			aMax = -1;
		}
		pendingValues.put(Columns.SUBSCRIPTIONS_MAX_BITRATE, aMax);
		return this;
	}

	@Override
	public synchronized ISettings setMaxAssetsForSubscriptions(int aMax)
	{
		// Zero or negative counts become Integer.MAX_VALUE, which is also the default.
		if (aMax <= 0){
			aMax = Integer.MAX_VALUE;
		}
		pendingValues.put(Columns.SUBSCRIPTIONS_MAX_EPISODES, aMax);
		return this;
	}

	@Override
	public synchronized ISettings setAlwaysRequestPermission(boolean aValue)
	{
		pendingValues.put(Columns.ALWAYS_REQUEST_PERMISSION, aValue ? 1:0);
		return this;
	}
	
	@Override
	public ISettings setMaxDownloadConnections(int aMax) 
	{
		// Stored as given, with no clamping.
		pendingValues.put(Columns.MAX_DOWNLOAD_CONNECTIONS, aMax);
		return this;
	}

	@Override
	public synchronized boolean getCanAutoDeleteForSubscriptions()
	{
		// Defaults to true before loading, matching the value 1 that resetToDefaults stages.
		return isLoaded() ? values.getAsInteger(Columns.SUBSCRIPTIONS_CAN_AUTO_DELETE) == 1 : true;
	}
	
	@Override
	public synchronized int getMaxBitrateForSubscriptions()
	{
		return isLoaded() ? values.getAsInteger(Columns.SUBSCRIPTIONS_MAX_BITRATE) : -1;
	}

	@Override
	public synchronized int getMaxAssetsForSubscriptions()
	{
		return isLoaded() ? values.getAsInteger(Columns.SUBSCRIPTIONS_MAX_EPISODES) : Integer.MAX_VALUE;
	}
	
	@Override
	public synchronized int getDownloadThrottle()
	{
		return isLoaded() ? values.getAsInteger(Columns.THROTTLE_DOWNLOAD) : 1;
	}
	
	public synchronized ISettings setDownloadThrottle(int aFactor)
	{
		// The factor is clamped to the range 1 to 100, so 0 becomes 1 and 250 becomes 100.
		if(aFactor <= 0) {
			aFactor = 1;
		}
		if(aFactor > 100) {
			aFactor = 100;
		}
		pendingValues.put(Columns.THROTTLE_DOWNLOAD, aFactor);
		return this;
	}

	@Override
	public synchronized boolean getRemoveNotificationOnPause() {
		return isLoaded() ? values.getAsInteger(Columns.NOTIFICATION_ON_PAUSE) == 1 : false;
	}

	@Override
	public synchronized ISettings setRemoveNotificationOnPause(boolean aRemove) {
		pendingValues.put(Columns.NOTIFICATION_ON_PAUSE, aRemove ? 1:0);
		return this;
	}

	@Override
	public synchronized ISettings resetRemoveNotificationOnPause() {
		// Stages 0, the same as setRemoveNotificationOnPause(false).
		pendingValues.put(Columns.NOTIFICATION_ON_PAUSE, 0);
		return this;
	}

	@Override
	public ISettings resetMaxStorageAllowed() {
		// The single-value resets delegate to their setters, so the same clamping rules apply to
		// the default value.
		return setMaxStorageAllowed(5120L);
	}

	@Override
	public ISettings resetBatteryThreshold() {
		return setBatteryThreshold(0.5f);
	}

	@Override
	public ISettings resetCellularDataQuota() {
		return setCellularDataQuota(100L);
	}

	@Override
	public ISettings resetDestinationPath() {
		return setDestinationPath("/");
	}

	@Override
	public ISettings resetHeadroom() {
		return setHeadroom(1024L);
	}

	@Override
	public ISettings resetProgressUpdateByTime() {
		return setProgressUpdateByTime(3000L);
	}

	@Override
	public ISettings resetProgressUpdateByPercent() {
		return setProgressUpdateByPercent(1);
	}

	@Override
	public ISettings resetProgressUpdatesPerSegment() {
		return setProgressUpdatesPerSegment(10);
	}

	@Override
	public synchronized ISettings resetGlobalRequestHeaders() {
		// Stages an explicit null, which findChangedFlags compares in a null-aware way against the
		// stored headers.
		pendingValues.putNull(Columns.GLOBAL_HTTP_HEADERS);
		return this;
	}

	@Override
	public ISettings resetHTTPSocketTimeout() {
		return setHTTPSocketTimeout(30000);
	}

	@Override
	public ISettings resetHTTPConnectionTimeout() {
		return setHTTPConnectionTimeout(60000);
	}

	@Override
	public ISettings resetCanAutoDeleteForSubscriptions() {
		return setCanAutoDeleteForSubscriptions(true);
	}

	@Override
	public ISettings resetMaxBitrateForSubscriptions() {
		return setMaxBitrateForSubscriptions(-1);
	}

	@Override
	public ISettings resetMaxAssetsForSubscriptions() {
		return setMaxAssetsForSubscriptions(Integer.MAX_VALUE);
	}
	
	@Override
	public ISettings resetMaxDownloadConnections() {
		return setMaxDownloadConnections(0);
	}

	@Override
	public ISettings resetAudioCodecsToDownload()
	{
		pendingValues.put(Columns.AUDIO_CODECS_TO_DOWNLOAD, "");

		return this;
	}

	/**
	 * Only stages the defaults; they reach the provider once save() or persist() is called.
	 */
	public ISettings resetAll() {
		resetToDefaults();
		return this;
	}

	@Override
	public void persist()
	{
		// Same as save(), but returns nothing.
		save();
	}
		
	@Override
	Uri buildUri(String aAuthority)
	{
		// Delegates to the static builder so that code without an instance can form the same URI.
		return Settings.buildSettingsUri(aAuthority);
	}
	
	/**
	 * Builds the settings content uri for the given authority.
	 * @param aAuthority provider authority
	 * @return uri for content provider
	 */
	final static Uri buildSettingsUri(String aAuthority)
	{
		return Uri.parse("content://" + aAuthority + "/settings");
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	String[] getProjection()
	{
		return Columns.allColumnNames();
	}
	
	@Override
	synchronized void initialize() { syncFromProvider(context);	}
	
	@Override
	synchronized void resetToDefaults() 
	{ 	
		// The quota start is set to the current time, so a save after a full reset normally raises
		// the CELL_QUOTA_START flag and, through broadcastChanges, clears the used-cell-quota
		// registry entry.
		pendingValues.put(Columns.CELL_QUOTA_START , new Date().getTime() / 1000 );
		pendingValues.put(Columns.MAX_STORAGE , 5120L);
		pendingValues.put(Columns.BATTERY_THRESHOLD, 50);
		pendingValues.put(Columns.CELL_DATA_QUOTA, 100L);
		pendingValues.put(Columns.DESTINATION_PATH, "/");
		pendingValues.put(Columns.HEADROOM, 1024L);
		pendingValues.put(Columns.PROGRESS_UPDATE_TIME, 3000L);
		pendingValues.put(Columns.PROGRESS_UPDATE_PERCENT, 1);
		pendingValues.put(Columns.PROGRESS_UPDATE_SEGMENT, 10);
		pendingValues.putNull(Columns.GLOBAL_HTTP_HEADERS);
		pendingValues.put(Columns.HTTP_SOCKET_TIMEOUT, 30000);
		pendingValues.put(Columns.HTTP_CONNECTION_TIMEOUT, 60000);
		pendingValues.put(Columns.SUBSCRIPTIONS_CAN_AUTO_DELETE, 1);
		pendingValues.put(Columns.SUBSCRIPTIONS_MAX_EPISODES, Integer.MAX_VALUE);
		pendingValues.put(Columns.SUBSCRIPTIONS_MAX_BITRATE, -1);
		pendingValues.put(Columns.THROTTLE_DOWNLOAD, 1);
		pendingValues.put(Columns.SEGMENTS_MAX_ERRORS, 0);
		pendingValues.put(Columns.SEGMENT_ERROR_HTTP_CODE, 200);
		pendingValues.put(Columns.ALWAYS_REQUEST_PERMISSION, 0);
		pendingValues.put(Columns.MAX_DOWNLOAD_CONNECTIONS, 0);
		pendingValues.put(Columns.AUDIO_CODECS_TO_DOWNLOAD, "");
		pendingValues.put(Columns.NOTIFICATION_ON_PAUSE, 0);
	}
	/** 
	 * Find which flags have changed between the provider and this copy
	 * @return bitmask of the FLAGS for the changed values
	 */
	private synchronized int findChangedFlags()
	{
		// For each staged key, the staged value is compared with the current one, and the flag is
		// set when they differ; most keys use the public getter, so the getter's default stands in
		// before loading.
		int flags = 0;
	    if(pendingValues.containsKey(Columns.CELL_QUOTA_START)) {
		  // getAsLong returns a boxed Long, which is unboxed here and compared as a number against
		  // the getter's long.
		  if(pendingValues.getAsLong(Columns.CELL_QUOTA_START) != getCellularDataQuotaStart())
		     flags |= FLAGS.CELL_QUOTA_START;
	    } else {
		    pendingValues.remove(Columns.CELL_QUOTA_START);
	    }

	    if(pendingValues.containsKey(Columns.MAX_STORAGE)) {
			if(pendingValues.getAsLong(Columns.MAX_STORAGE) != getMaxStorageAllowed())
				flags |= FLAGS.MAX_STORAGE;
	    } else {
		    pendingValues.remove(Columns.MAX_STORAGE);
	    }

	    if(pendingValues.containsKey(Columns.CELL_DATA_QUOTA)) {
			if(pendingValues.getAsLong(Columns.CELL_DATA_QUOTA) != getCellularDataQuota())
				flags |= FLAGS.CELL_DATA_QUOTA;
	    } else {
		    pendingValues.remove(Columns.CELL_DATA_QUOTA);
	    }

	    if(pendingValues.containsKey(Columns.DESTINATION_PATH)) {
			if(!TextUtils.equals(pendingValues.getAsString(Columns.DESTINATION_PATH), getDestinationPath()))
				flags |= FLAGS.DESTINATION_PATH;
	    } else {
		    pendingValues.remove(Columns.DESTINATION_PATH);
	    }

	    if(pendingValues.containsKey(Columns.HEADROOM)) {
			if(pendingValues.getAsLong(Columns.HEADROOM) != getHeadroom())
				flags |= FLAGS.HEADROOM;
	    } else {
		    pendingValues.remove(Columns.HEADROOM);
	    }

	    if(pendingValues.containsKey(Columns.PROGRESS_UPDATE_TIME)) {
			if(pendingValues.getAsLong(Columns.PROGRESS_UPDATE_TIME) != getProgressUpdateByTime())
				flags |= FLAGS.PROGRESS_UPDATE_TIME;
	    } else {
		    pendingValues.remove(Columns.PROGRESS_UPDATE_TIME);
	    }

	    if(pendingValues.containsKey(Columns.PROGRESS_UPDATE_PERCENT)) {
			if(pendingValues.getAsInteger(Columns.PROGRESS_UPDATE_PERCENT) != getProgressUpdateByPercent())
				flags |= FLAGS.PROGRESS_UPDATE_PERCENT;
	    } else {
		    pendingValues.remove(Columns.PROGRESS_UPDATE_PERCENT);
	    }

	    if(pendingValues.containsKey(Columns.PROGRESS_UPDATE_SEGMENT)) {
			if(pendingValues.getAsInteger(Columns.PROGRESS_UPDATE_SEGMENT) != getProgressUpdatesPerSegment())
				flags |= FLAGS.PROGRESS_UPDATE_SEGMENT;
	    } else {
		    pendingValues.remove(Columns.PROGRESS_UPDATE_SEGMENT);
	    }

	    if(pendingValues.containsKey(Columns.GLOBAL_HTTP_HEADERS)) {
	    	// need to compare the Strings carefully due to possible nulls
	    	String sp = pendingValues.getAsString(Columns.GLOBAL_HTTP_HEADERS);
	    	String sl = values.getAsString(Columns.GLOBAL_HTTP_HEADERS);
	    	// Only this key drops an unchanged staged value from pendingValues; the other keys
	    	// leave equal values staged.
	    	if((sp == null && sl != null) || (sp != null && sl == null) || (sp != null && sl != null && !sp.equals(sl))) {
			  flags |= FLAGS.GLOBAL_HTTP_HEADERS;
	    	} else {
			    // unchanged, nothing to persist
			    pendingValues.remove(Columns.GLOBAL_HTTP_HEADERS);
	    	}
	    }
	    
	    if(pendingValues.containsKey(Columns.HTTP_SOCKET_TIMEOUT)) {
			// The int timeout from the getter is widened to long for the comparison.
			if(pendingValues.getAsLong(Columns.HTTP_SOCKET_TIMEOUT) != getHTTPSocketTimeout())
				flags |= FLAGS.HTTP_SOCKET_TIMEOUT;
	    } else {
		    pendingValues.remove(Columns.HTTP_SOCKET_TIMEOUT);
	    }

	    if(pendingValues.containsKey(Columns.HTTP_CONNECTION_TIMEOUT)) {
			if(pendingValues.getAsLong(Columns.HTTP_CONNECTION_TIMEOUT) != getHTTPConnectionTimeout())
				flags |= FLAGS.HTTP_CONNECTION_TIMEOUT;
	    } else {
		    pendingValues.remove(Columns.HTTP_CONNECTION_TIMEOUT);
	    }

	    if(pendingValues.containsKey(Columns.SUBSCRIPTIONS_CAN_AUTO_DELETE)) {
	    	// Compared as booleans, so any stored integer other than 1 matches a staged 0.
	    	if((pendingValues.getAsInteger(Columns.SUBSCRIPTIONS_CAN_AUTO_DELETE) == 1) != getCanAutoDeleteForSubscriptions())
				flags |= FLAGS.SUBSCRIPTIONS_CAN_AUTO_DELETE;
	    } else {
		    pendingValues.remove(Columns.SUBSCRIPTIONS_CAN_AUTO_DELETE);
	    }

	    if(pendingValues.containsKey(Columns.SUBSCRIPTIONS_MAX_EPISODES)) {
			if(pendingValues.getAsInteger(Columns.SUBSCRIPTIONS_MAX_EPISODES) != getMaxAssetsForSubscriptions())
				flags |= FLAGS.SUBSCRIPTIONS_MAX_EPISODES;
	    } else {
		    pendingValues.remove(Columns.SUBSCRIPTIONS_MAX_EPISODES);
	    }

	    if(pendingValues.containsKey(Columns.SUBSCRIPTIONS_MAX_BITRATE)) {
			if(pendingValues.getAsInteger(Columns.SUBSCRIPTIONS_MAX_BITRATE) != getMaxBitrateForSubscriptions())
				flags |= FLAGS.SUBSCRIPTIONS_MAX_BITRATE;
	    } else {
		    pendingValues.remove(Columns.SUBSCRIPTIONS_MAX_BITRATE);
	    }

	    if(pendingValues.containsKey(Columns.BATTERY_THRESHOLD)) {
			// From here on, most keys compare the boxed Integer with equals directly against
			// values rather than through a getter and its default.
			if(!pendingValues.getAsInteger(Columns.BATTERY_THRESHOLD).equals(values.getAsInteger(Columns.BATTERY_THRESHOLD)))
				flags |= FLAGS.BATTERY_THRESHOLD;
	    } else {
		    pendingValues.remove(Columns.BATTERY_THRESHOLD);
	    }
	    
	    if(pendingValues.containsKey(Columns.THROTTLE_DOWNLOAD)) {
			if(!pendingValues.getAsInteger(Columns.THROTTLE_DOWNLOAD).equals(values.getAsInteger(Columns.THROTTLE_DOWNLOAD)))
				flags |= FLAGS.THROTTLE_DOWNLOAD;
	    } else {
		    pendingValues.remove(Columns.THROTTLE_DOWNLOAD);
	    }
	    
	    if(pendingValues.containsKey(Columns.SEGMENTS_MAX_ERRORS)) {
			if(!pendingValues.getAsInteger(Columns.SEGMENTS_MAX_ERRORS).equals(values.getAsInteger(Columns.SEGMENTS_MAX_ERRORS)))
				flags |= FLAGS.SEGMENTS_MAX_ERRORS;
	    } else {
		    pendingValues.remove(Columns.SEGMENTS_MAX_ERRORS);
	    }
	    
	    if(pendingValues.containsKey(Columns.SEGMENT_ERROR_HTTP_CODE)) {
			if(!pendingValues.getAsInteger(Columns.SEGMENT_ERROR_HTTP_CODE).equals(values.getAsInteger(Columns.SEGMENT_ERROR_HTTP_CODE)))
				flags |= FLAGS.SEGMENT_ERROR_HTTP_CODE;
	    } else {
		    pendingValues.remove(Columns.SEGMENT_ERROR_HTTP_CODE);
	    }

	    if(pendingValues.containsKey(Columns.ALWAYS_REQUEST_PERMISSION)) {
			if(!pendingValues.getAsInteger(Columns.ALWAYS_REQUEST_PERMISSION).equals(values.getAsInteger(Columns.ALWAYS_REQUEST_PERMISSION)))
				flags |= FLAGS.ALWAYS_REQUEST_PERMISSION;
	    } else {
		    pendingValues.remove(Columns.ALWAYS_REQUEST_PERMISSION);
	    }
	    
		if(pendingValues.containsKey(Columns.MAX_DOWNLOAD_CONNECTIONS)) {
			if(!pendingValues.getAsInteger(Columns.MAX_DOWNLOAD_CONNECTIONS).equals(values.getAsInteger(Columns.MAX_DOWNLOAD_CONNECTIONS)))
				flags |= FLAGS.MAX_DOWNLOAD_CONNECTIONS;
	    } else {
		    pendingValues.remove(Columns.MAX_DOWNLOAD_CONNECTIONS);
	    }

		if(pendingValues.containsKey(Columns.AUDIO_CODECS_TO_DOWNLOAD)) {
			// The staged string is never null here because the codec setters always stage a
			// string, at least "".
			if(!pendingValues.getAsString(Columns.AUDIO_CODECS_TO_DOWNLOAD).equals(values.getAsString(Columns.AUDIO_CODECS_TO_DOWNLOAD))) { 
				flags |= FLAGS.AUDIO_CODECS_TO_DOWNLOAD;
			}
		} else {
			pendingValues.remove(Columns.AUDIO_CODECS_TO_DOWNLOAD);
		}

	    if(pendingValues.containsKey(Columns.NOTIFICATION_ON_PAUSE)) {
			if(!pendingValues.getAsInteger(Columns.NOTIFICATION_ON_PAUSE).equals(values.getAsInteger(Columns.NOTIFICATION_ON_PAUSE))) {
				flags |= FLAGS.NOTIFICATION_ON_PAUSE;
			}
	    } else {
		    pendingValues.remove(Columns.NOTIFICATION_ON_PAUSE);
	    }

	    // A result of 0 means no staged value differs, and broadcastChanges then does nothing.
	    return flags;
	}
	
	private String bundleToHeaderJson(Bundle aHeaders)
	{
		// The method returns null for a null bundle or one with no keys, and otherwise returns a
		// string.
		String result = null;
		if(aHeaders != null) {
			// Only string values are used; getString gives null for keys holding other types, and
			// the emptiness check below then skips them.
			Set<String> ids = aHeaders.keySet();
			StringBuilder string = new StringBuilder();
			// create JSON representation
			if(!ids.isEmpty())
				string.append("{\"headers\":[");
			// Tracks whether a comma is needed before the next entry object.
			boolean first = true;
			for(String s : ids) {
				String value = aHeaders.getString(s);
				// skip empty entries
				if(!TextUtils.isEmpty(value)) {
				  if(!first) {
					  string.append(",");
				  }
				  // Each header becomes its own one-key object, with the key and value escaped by
				  // JSONObject.quote; for example, {"A":"1"} gives {"headers":[{"A":"1"}]}.
				  string.append("{").append(JSONObject.quote(s)).append(":").append(JSONObject.quote(value)).append("}");
				  first = false;
				}
			}
			// The length is non-zero only when the prefix was written; if every value was empty,
			// the result is {"headers":[]}, not null.
			if(string.length() > 0) {
				string.append("]}");
				result = string.toString();
			}
		}

		return result;
	}
	
	private Bundle headerJsonToBundle(String aJSON)
	{
		Bundle result = null;
		// An empty or null string yields null without parsing.
		if(!TextUtils.isEmpty(aJSON)) {
			// parse json
			try {
				JSONObject main = new JSONObject(aJSON);
				// Throws JSONException when the "headers" array is missing, which the catch below
				// turns into a null result.
				JSONArray array = main.getJSONArray("headers");
				
				result = new Bundle();
				// iterate over objects and create the bundle;
				for(int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					// Each array element may hold several keys, and all of them are copied.
					Iterator<String> keys = o.keys();
					while(keys.hasNext()) {
						String key = keys.next();
						String value = o.optString(key);
						// Empty values are skipped, mirroring what bundleToHeaderJson does on
						// write.
						if(!TextUtils.isEmpty(value)) {
							result.putString(key, value);
						}
					}
				}
				
			} catch (JSONException e) {
				// log data formatting issue
				CnCLogger.Log.e(Settings.class.getName(), "Invalid JSON header object",  e);
				// Any malformed element discards the whole bundle, even the headers that were
				// already copied.
				result = null;
			}
		}
		return result;
	}
	
	/** Persist our changes to the provider if there has been a change
	 * @param aContext 	The instantiating context for use in applying the changes to the provider
	 * @return the processed object
	 */
	private synchronized ISettings persistChanges2(Context aContext)
	{
		// The comparison must run before persisting, because it checks the staged values against
		// the values still loaded.
		int flags = findChangedFlags();
		broadcastChanges(aContext, flags);
		return this;
	}
	
	
	/**
	 * Reloads the settings from the provider, replacing any changes made in memory
	 * with the stored values.
	 * @param aContext app context
	 * @return ISettings the settings updated from the provider
	 */
	private ISettings syncFromProvider(Context aContext) {
		// Returns this to allow the same chaining as save().
		loadFromProvider();
		return this;
	}
	
	/**
	 * Persist the settings object and broadcast which values have changed.
	 * @param aContext application context
	 * @param aFlags bitmask indicating what has changed
	 * @throws RuntimeException if the object could not be persisted
	 */
	private synchronized void  broadcastChanges(Context aContext, int aFlags)
	{
		// With no changed flags, nothing is persisted and no broadcast is sent.
		if(aFlags == 0)
			return;

		// Values are persisted before the broadcast, so a receiver that reads the settings sees
		// the new values.
		try {
			// do persistence here to allow clients of the broadcast to expect the values updated
			persistChanges(aContext);
			
			// reset the used cell quota if the quota start has been reset
			if(FLAGS.CELL_QUOTA_START == (aFlags & FLAGS.CELL_QUOTA_START)) {
			    // Resetting the quota start also sets the "cell_quota_used" registry entry under
			    // the same authority to 0.
			    RegistryInstance r = new RegistryInstance(this.context.getContentResolver(), authority);
				r.set("cell_quota_used", String.valueOf(0));
			}
			
			// build broadcast infrastructure to pass the changes to other parts of the app
			Bundle b = new Bundle();
			// The receiver gets the authority and the change bitmask; it decodes the mask with the
			// FLAGS constants.
			b.putString("com.briridor.virtuososdk.client.pckg", authority);
			b.putInt("flags", aFlags);
			// The action name is prefixed with the authority, so each authority gets its own
			// action and the broadcast goes to both the service and the client receivers.
			CommonUtil.Broadcasts.sendBroadcast(authority + "." + "virtuoso.intent.action.SETTING_CHANGED", b,
					VirtuosoService.ServiceMessageReceiver.class,
					VirtuosoContentBox.ClientMessageReceiver.class);
			
		} 
		catch(Exception e){
			CnCLogger.Log.e(Settings.class.getName(), "persist exception: ", e);
			// Any failure in persisting, the registry reset or the broadcast is logged and
			// rethrown unchecked, so save() fails loudly instead of returning.
			throw new RuntimeException("persist exception: ", e);
		}
		
	}

}
