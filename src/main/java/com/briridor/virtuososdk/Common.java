package com.briridor.virtuososdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.briridor.VirtuosoSDK;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.Serialization;

import java.io.Serializable;

/**
 * This class provides access to the relevant Intent and Content URI actions allowing external components 
 * to communicate with the Virtuoso SDK.
 * Also provides constants related to the SDK.
 *
 */
@SuppressWarnings("JavaDoc")
public final class Common  {

	/**
	 * Common holds only constants, nested constant classes and static helpers, so it is never
	 * instantiated.
	 */
	private Common() {
		// hide constructor
	}

	/**
	 * Intent action to start the inapp service
	 */
	public static final String START_VIRTUOSO_SERVICE = "virtuososdk.intent.action.START_VIRTUOSO_SERVICE_"+VirtuosoSDK.FULL_VERSION;
	
	/**
	 * Set logger params
	 */
	public static final String CONFIGURE_VIRTUOSO_SERVICE_LOGGING = "virtuoso.intent.action.CONFIGURE_VIRTUOSO_SERVICE_LOGGING";
	
	/**
	 * log extra
	 */
	public static final String EXTRA_VIRTUOSO_SERVICE_LOGTOFILE = "filelog";
	/**
	 * log level extra
	 */
	public static final String EXTRA_VIRTUOSO_SERVICE_LOGLEVEL = "loglevel";

	/**
	 * FCM remote message extra
	 */
	public static final String EXTRA_FIREBASE_REMOTE_MESSAGE = "remoteMessage";
	/**
	 * this action is appended onto applicationid
	 */
	public static final String MANAGE_SUBSCRIPTIONS = ".MANAGE_SUBSCRIPTIONS";
	/**
	 * This is the bundle id of the client package
	 */
    public static final String CLIENT_PACKAGE = "com.briridor.virtuososdk.client.pckg";

    /**
	 * Default HTTP socket timeout unless changed by Backplane
	 */
	public static final int DEFAULT_HTTP_SOCKET_TIMEOUT = 30000;
	/**
	 * Defeault HTTP connection timeout unless changed by Backplane
	 */
	public static final int DEFAULT_HTTP_CONNECTION_TIMEOUT = 60000;

	/**
	 * constant that may be returned to denote the setting has not been from Backplane
	 */
	public static final int SETTING_NOT_SET = -1000;

    /**
     * undefined value identifier for ints
     */
    public static final int UNDEFINED = -1;

	/**
	 * ID value for the service in-app notification (if it is running, as a service). Used if you wish
	 * to access the notification.
	 */
	public static final int FOREGROUND_SERVICE_NOTIFICATION_ID = 101;

	/**
	 * This class defines callback type values which are returned from the Backplane
	 */
	public static final class BackplaneCallbackType  {
		private BackplaneCallbackType(){}
		
		/**
		 * RemoteWipe indicates the local database has been wiped. Any downloads has been paused.
		 * <P/>
		 * This call back is not received for a local wipe.
		 */
		public static final int REMOTE_WIPE = 0;

		/**
		 * A sync is being issued 
		 */
		public static final int SYNC = 1;
		/**
		 * A registration request is being issued
		 */
		public static final int REGISTER = 2;
		/**
		 * A validation request is being issued
		 */
		public static final int VALIDATE = 3;
		/**
		 * The unregister process is being intitated
		 */
		public static final int UNREGISTER = 4;

		/**
		 * Name change being issued
		 */
		public static final int NAME_CHANGE = 5;

		/**
		 * Enablement flag is to be updated
		 */
		public static final int DOWNLOAD_ENABLEMENT_CHANGE = 6;

		/**
		 * The device has been unregistered from Backplane
		 */
		public static final int DEVICE_UNREGISTERED = 7;

	}
			
	/**
	 * the status of the asset
	 */
	public static final class AssetStatus  {
		/**
		 * Status values are plain ints with a gap: 8 and 9 are not assigned, so DOWNLOAD_COMPLETE
		 * is 10.
		 */
		private AssetStatus() {}

		/**
		 * returns a string identifying the status provided
		 */
		public static String AssetStatusToString(int aStatus) {
			// Any value with no case here returns "unknown", including
			// DOWNLOAD_DENIED_EXTERNAL_POLICY (16). The denied statuses return short codes rather
			// than their constant names; for example, DOWNLOAD_DENIED_ACCOUNT (13) gives "DENIED :
			// MDA".
			switch(aStatus) {
			case DOWNLOAD_NOT_PENDING:
				return "DOWNLOAD_NOT_PENDING";
			case DOWNLOAD_PENDING:
				return "DOWNLOAD_PENDING";
			case DOWNLOADING:
				return "DOWNLOADING";
			case DOWNLOAD_NETWORK_ERROR:
				return "DOWNLOAD_NETWORK_ERROR";
			case DOWNLOAD_REACHABILITY_ERROR:
				return "DOWNLOAD_REACHABILITY_ERROR";
			case DOWNLOAD_FILE_COPY_ERROR:
				return "DOWNLOAD_FILE_COPY_ERROR";
			case DOWNLOAD_FILE_MIME_MISMATCH:
				return "DOWNLOAD_FILE_MIME_MISMATCH";
			case DOWNLOAD_FILE_SIZE_MISMATCH:
				return "DOWNLOAD_FILE_SIZE_MISMATCH";
			case DOWNLOAD_COMPLETE:
				return "DOWNLOAD_COMPLETE";
			case EXPIRED:
				return "EXPIRED";
			case DOWNLOAD_DENIED_ACCOUNT:
				return "DENIED : MDA";
			case DOWNLOAD_DENIED_ASSET:
				return "DENIED : MAD";
			case DOWNLOAD_DENIED_MAX_DEVICE_DOWNLOADS:
				return "DENIED :MPD";
			case DOWNLOAD_BLOCKED_AWAITING_PERMISSION:
				return "DOWNLOAD_BLOCKED_AWAITING_PERMISSION";
			case DOWNLOAD_DENIED_COPIES:
				return "DENIED : COPIES";
			default:
				return "unknown";
			}
		}
		
		/**
		 * Default. No download operations
		 */
		public static final int DOWNLOAD_NOT_PENDING = 0;
		/**
		 * Asset has been marked as a pending download will be downloaded at next available opportunity
		 */
		public static final int DOWNLOAD_PENDING = 1;
		/**
		 * Asset is currently downloading
		 */
		public static final int DOWNLOADING = 2;
		/**
		 * Asset download failed somewhere in the downloading process
		 */
		public static final int DOWNLOAD_NETWORK_ERROR = 3;
		/**
		 * Asset download failed because the SDK could not reach the server
		 */
		public static final int DOWNLOAD_REACHABILITY_ERROR = 4;
		/**
		 * Asset download failed as SDK was unable to copy the file from the temporary local location to the asset's final destination
		 */
		public static final int DOWNLOAD_FILE_COPY_ERROR = 5;
		/**
		 * Asset download failed as downloaded file content did not match the expected type
		 */
		public static final int DOWNLOAD_FILE_MIME_MISMATCH = 6;
		/**
		 * Asset download failed as downloaded file content did not match the expected file size
		 */
		public static final int DOWNLOAD_FILE_SIZE_MISMATCH = 7;
		/**
		 * Asset file has been downloaded successfully
		 */
		public static final int DOWNLOAD_COMPLETE = 10;
		/**
		 * The asset has expired and cannot be played back
		 */
		public static final int EXPIRED = 11;
		/**
		 * Device download limit reached for a device indicated by the backplane
		 */
		public static final int DOWNLOAD_DENIED_MAX_DEVICE_DOWNLOADS = 12;
		/**
		 * Account download limit reached for a device indicated by the backplane
		 */
		public static final int DOWNLOAD_DENIED_ACCOUNT = 13;
		/**
		 * Asset download limit reached for an asset indicated by the backplane
		 */
		public static final int DOWNLOAD_DENIED_ASSET = 14;
		/**
		 * Asset is blocked awating download download permission.
		 */
		public static final int DOWNLOAD_BLOCKED_AWAITING_PERMISSION = 15;
		/**
		 * Asset download denied by an external policy
		 */
		public static final int DOWNLOAD_DENIED_EXTERNAL_POLICY = 16;

		/**
		 * Reported by AssetStatusToString as "DENIED : COPIES".
		 */
		public static final int DOWNLOAD_DENIED_COPIES = 17;
}
		
	/**
	 * values for return of a called Backplane item
	 */
	public static final class BackplaneResult  {
		private BackplaneResult(){}
		
		/**
		 * Success
		 */
		public static final int SUCCESS = 0;
		/**
		 * Failure from server
		 */
		public static final int FAILURE = 1;
		/**
		 * Device not registered
		 */
		public static final int DEVICE_NOT_REGISTERED = 2;
		/**
		 * Bacckplane limit reached
		 */
		public static final int DOWNLOAD_LIMIT_REACHED = 3;
		/**
		 * Credentials are invalid
		 */
		public static final int INVALID_CREDENTIALS = 4;
		/**
		 * License has expired
		 */
		public static final int INVALID_LICENSE = 5;
	}

	/**
	 * SDK Event names for use with Asset Monitor events.
	 */
	public static final class Events {
		/**
		 * Event when the user launches their application
		 */
		@SuppressWarnings("WeakerAccess")
		public static final String EVENT_APP_LAUNCH = "app_launch";
		/**
		 * Event when an asset queued for download
		 */
		@SuppressWarnings("WeakerAccess")
		public static final String EVENT_QUEUE_FOR_DOWNLOAD = "queue_for_download";
		/**
		 * Event when an asset removed from download queue
		 */
		@SuppressWarnings("WeakerAccess")
		public static final String EVENT_ASSET_REMOVED_FROM_QUEUE = "asset_removed_from_queue";
		/**
		 * Event when an asset download has started
		 */
		@SuppressWarnings("WeakerAccess")
		public static final String EVENT_DOWNLOAD_START = "download_start";
		/**
		 * Event when an asset download has completed
		 */
		@SuppressWarnings("WeakerAccess")
		public static final String EVENT_DOWNLOAD_COMPLETE = "download_complete";
		/**
		 * Event when an asset download has encountered an error
		 */
		@SuppressWarnings("WeakerAccess")
		public static final String EVENT_DOWNLOAD_ERROR = "download_error";
		/**
		 * Event when Download Limit is Reached
		 */
		@SuppressWarnings("WeakerAccess")
		public static final String EVENT_DOWNLOAD_LIMIT_REACHED = "download_limit_reached";
		/**
		 * Event when an asset max error has been reset 
		 */
		@SuppressWarnings("WeakerAccess")
		public static final String EVENT_MAX_ERRORS_RESET = "max_error_reset";
		/**
		 * Event when an asset has been deleted
		 */
		@SuppressWarnings("WeakerAccess")
		public static final String EVENT_ASSET_DELETED = "asset_delete";
		/**
		 * Event when an asset has expired
		 */
		@SuppressWarnings("WeakerAccess")
		public static final String EVENT_ASSET_EXPIRE = "asset_expire";
		/**
		 * Event when request to stop synch with the server
		 */
		@SuppressWarnings("WeakerAccess")
		public static final String EVENT_SYNC_WITH_SERVER = "sync_with_server";
		
		/**
		 * Event when Play Start for download playback
		 */
		public static final String EVENT_PLAY_START = "play_start";
        /**
         * Event when Playback initiated for either streaming or download playback
         */
		public static final String EVENT_PLAYBACK_INITIATED = "playback_initiated";
		/**
		 * Event when play stop for download playback
		 */
		public static final String EVENT_PLAY_STOP = "play_stop";
        /**
         * Event when asset added to subscription queue
         */
		@SuppressWarnings("WeakerAccess")
		public static final String EVENT_SUBSCRIBE = "subscribe";
        /**
         * Event when asset removed from subscription queue
         */
		@SuppressWarnings("WeakerAccess")
		public static final String EVENT_UNSUBSCRIBE = "unsubscribe";
        /**
         * Event when the metrics are reset
         */
		@SuppressWarnings("WeakerAccess")
		public static final String EVENT_RESET = "reset";
		/**
		 * Name of the shared preferences file holding event enablement
		 */
		private static final String EVENT_PREFERENCES_NAME = "com.briridor.virtuososdk.events";
		/**
		 * Prefix of the preference key for each event
		 */
		private static final String VIRTUOSO_EVENT_PREFIX = "com.briridor.virtuososdk.events.";
		/**
		 * The preferences for event enablement
		 */
		private static SharedPreferences preferences = null;

		static {
			// Runs when Events is first loaded, before any caller can pass a Context. If no
			// application context exists yet, preferences stays null, and the next public call
			// retries with the Context it was given.
			initPreferences(null);
		}
		
		/**
		 * Events holds only static members and state, so it is never instantiated.
		 */
		private Events() {}
		
		/**
		 * Enable or Disable all Virtuoso Events.
		 * @param aContext A Context used to get the shared preferences for the file that stores the Events. Optional. 
		 * If this parameter is null, we attempt to fetch a default context from the SDK.
		 * @param aValue true=enabled, false=disabled
		 */
		public static void enableAllEvents(Context aContext, boolean aValue)
		{
			initPreferences(aContext);
			// initPreferences above has just tried the same fallback. When no Context can be
			// found, this returns without writing, even if preferences had been opened by an
			// earlier call.
			if (aContext == null) {
				aContext = CommonUtil.getApplicationContext();
			}
			if (null == aContext) {
				return;
			}
			SharedPreferences.Editor editor = preferences.edit();
			// Writes every event except reset, download start, download complete, play start, play
			// stop and queue for download, which keep their stored value. commit() writes
			// synchronously, so the change is on disk before this method returns.
			editor.putBoolean(VIRTUOSO_EVENT_PREFIX+EVENT_APP_LAUNCH, aValue);
			editor.putBoolean(VIRTUOSO_EVENT_PREFIX+EVENT_ASSET_REMOVED_FROM_QUEUE, aValue);
			editor.putBoolean(VIRTUOSO_EVENT_PREFIX+EVENT_ASSET_DELETED, aValue);
			editor.putBoolean(VIRTUOSO_EVENT_PREFIX+EVENT_ASSET_EXPIRE, aValue);
			editor.putBoolean(VIRTUOSO_EVENT_PREFIX+EVENT_SYNC_WITH_SERVER, aValue);
			editor.putBoolean(VIRTUOSO_EVENT_PREFIX+EVENT_SUBSCRIBE, aValue);
			editor.putBoolean(VIRTUOSO_EVENT_PREFIX+EVENT_UNSUBSCRIBE, aValue);
			editor.putBoolean(VIRTUOSO_EVENT_PREFIX+EVENT_DOWNLOAD_ERROR, aValue);
			editor.putBoolean(VIRTUOSO_EVENT_PREFIX+EVENT_MAX_ERRORS_RESET, aValue);				
			editor.putBoolean(VIRTUOSO_EVENT_PREFIX+EVENT_DOWNLOAD_LIMIT_REACHED, aValue);				
			editor.putBoolean(VIRTUOSO_EVENT_PREFIX+EVENT_PLAYBACK_INITIATED, aValue);
			editor.commit();
		}
		
		/**
		 * Enable or Disable the given event type.
		 * @param aContext A Context used to get the shared preferences for the file that stores the Event. Optional. 
		 * If this parameter is null, we attempt to fetch a default context from the SDK.
		 * @param anEventName The name of one of the supported events. If you pass an illegal value, this method
		 * will throw an IllegalArgumentException.
		 * @param aValue true=enabled, false=disabled
		 * @return the current value of the event in shared preferences
		 */
		public static boolean enableEvent(Context aContext, String anEventName, boolean aValue)
		{
			initPreferences(aContext);
			// With no Context at all, this returns false, the same value as for an event that is
			// stored as disabled.
			if (aContext == null) {
				aContext = CommonUtil.getApplicationContext();
			}
			if (null == aContext) {
				return false;
			}
			
			// Legality depends on whether the key was seeded, not on a comparison with the
			// constants. A developer-defined custom event type therefore throws
			// IllegalArgumentException here.
			if (!preferences.contains(VIRTUOSO_EVENT_PREFIX+anEventName)) {
				throw new IllegalArgumentException ("The event you tried to enable is not a virtuoso SDK event.");
			}
			
			// For these names aValue is ignored and nothing is written; the caller gets the stored
			// value instead. The fallback of true is never used, because contains() above has
			// already passed.
			if (EVENT_RESET.equals(anEventName) || EVENT_DOWNLOAD_START.equals(anEventName)|| EVENT_DOWNLOAD_COMPLETE.equals(anEventName)
					|| EVENT_DOWNLOAD_ERROR.equals(anEventName)|| EVENT_PLAY_START.equals(anEventName)|| EVENT_PLAY_STOP.equals(anEventName)
					|| EVENT_QUEUE_FOR_DOWNLOAD.equals(anEventName)|| EVENT_DOWNLOAD_LIMIT_REACHED.equals(anEventName)
                    || EVENT_PLAYBACK_INITIATED.equals(anEventName) ) {
				// these events cannot be changed; report their stored value
				return preferences.getBoolean(VIRTUOSO_EVENT_PREFIX+anEventName,  true);
			}

			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(VIRTUOSO_EVENT_PREFIX+anEventName, aValue);
			editor.commit();
			// Returns the requested value, not the result of commit(), so a failed write still
			// reports aValue.
			return aValue;
		}
		
		/**
		 * Checks if the event is enabled
		 * @param aContext A Context used to get the shared preferences for the file that stores the Event. Optional. 
		 * If this parameter is null, we attempt to fetch a default context from the SDK.
		 * @param anEventName The name of one of the supported events. If you pass an illegal value, this method
		 * will throw an IllegalArgumentException.
		 * @return true if the event is enabled, false otherwise.
		 */
		public static boolean isEventEnabled(Context aContext, String anEventName)
		{
			initPreferences(aContext);
			if (aContext == null) {
				aContext = CommonUtil.getApplicationContext();
			}
			// Returns false when no Context is found, so a caller cannot tell that case apart from
			// a disabled event.
			if (null == aContext) {
				return false;
			}
			if (!preferences.contains(VIRTUOSO_EVENT_PREFIX+anEventName)) {
				throw new IllegalArgumentException ("The event [" + anEventName+"] you tried to enable is not a virtuoso SDK event.");
			}
			
			// As in enableEvent, the fallback of true is never reached, because the key was
			// checked just above.
			return preferences.getBoolean(VIRTUOSO_EVENT_PREFIX+anEventName,  true);
		}
		
		/**
		 * Add an EVENT_APP_LAUNCH event. The developer is responsible for making this call.
		 * @param aContext A Context used to get the shared preferences for the file that stores the Event. Optional. 
		 * If this parameter is null, we attempt to fetch a default context from the SDK.
		 * @return true if the event was successfully added, false otherwise.
		 */
		public static boolean addAppLaunchEvent(Context aContext) {
			// Only launch events are checked for enablement before saving. Play start, play stop
			// and custom events below are saved whatever their stored flag says.
			initPreferences(aContext);
			//check if we're capturing this event
			if (!isEventEnabled(aContext,EVENT_APP_LAUNCH))
				return false;
			return createAppLaunchEvent().save(aContext);
		}
		
		/**
		 * Add an EVENT_PLAY_START event. The developer is responsible for making this call when a user starts playback of an Asset.
		 * @param aContext A Context used to get the shared preferences for the file that stores the Event. Optional. 
		 * If this parameter is null, we attempt to fetch a default context from the SDK.
         * @param anAssetId The ID of the Asset being played.
         * @param anAssetUuid The UUID of the Asset being played (Optional, may be null)
		 * @return true if the event was successfully added, false otherwise.
		 */
		public static boolean addPlayStartEvent(Context aContext, String anAssetId, @Nullable String anAssetUuid) {
			initPreferences(aContext);
			return createPlayStartEvent(anAssetId, anAssetUuid).save(aContext);
		}
				
		/**
		 * Add an EVENT_PLAY_STOP event. The developer is responsible for making this call when a user stops playback of an Asset.
		 * @param aContext A Context used to get the shared preferences for the file that stores the Event. Optional. 
		 * If this parameter is null, we attempt to fetch a default context from the SDK.
         * @param anAssetId The ID of the Asset being played.
         * @param anAssetUuid The UUID of the Asset being played (Optional, may be null)
		 * @param seconds The number of seconds of played video from the start, 0 will be recorded for unknown length content.
		 * @return true if the event was successfully added, false otherwise.
		 */
		public static boolean addPlayStopEvent(Context aContext, String anAssetId, @Nullable String anAssetUuid, long seconds) {
			initPreferences(aContext);
			return createPlayStopEvent(anAssetId, anAssetUuid, seconds).save(aContext);
		}
			
		/**
		 * Add a custom event. 
		 * A custom event is one where the event has an event type that is completely
		 * owned by the developer. Events created through this interface will only be read by the
		 * developer. If you place them in the server queue they will never be removed. 
		 * @param aContext A Context used to get the shared preferences for the file that stores the Event. Optional. 
		 * If this parameter is null, we attempt to fetch a default context from the SDK.
		 * @param aType The developer defined event type
		 * @param anAssetId The id of the associated asset. Optional. May be null if the Event doesn't relate to an asset.
		 * @param aData An integer payload of data for the event.
		 * @return true if the event was successfully added, false otherwise.
		 */
		public static boolean addCustomEvent(Context aContext, String aType, String anAssetId, long aData) {
			// Custom types are never seeded, so enableEvent and isEventEnabled throw for them.
			// This path saves the event without any enablement check.
			initPreferences(aContext);
			return createCustomLongEvent(aType, anAssetId, aData).save(aContext);
			
		}

		/**
		 * Add a custom event. 
		 * A custom event is one where the event has an event type that is completely
		 * owned by the developer. Events created through this interface will only be read by the
		 * developer. If you place them in the server queue they will never be removed. 
		 * @param aContext A Context used to get the shared preferences for the file that stores the Event. Optional. 
		 * If this parameter is null, we attempt to fetch a default context from the SDK.
		 * @param aType The developer defined event type
		 * @param anAssetId The id of the associated asset. Optional. May be null if the Event doesn't relate to an asset.
		 * @param aData An string payload of data for the event.
		 * @return true if the event was successfully added, false otherwise.
		 */
		public static boolean addCustomEvent(Context aContext, String aType, String anAssetId, String aData) {
			// Same as the long variant, except the payload is stored through the String overload
			// of setData.
			initPreferences(aContext);
			return createCustomStringEvent(aType, anAssetId, aData).save(aContext);
			
		}
				
		
		/**
		 * Initialize the shared preferences for Virtuoso Events
		 * @param aContext A Context used to create shared preferences.
		 */
		private static synchronized void initPreferences(Context aContext) {
			// Only the first call that finds a usable Context opens the file and seeds defaults.
			// Every later call returns here, so a Context passed afterwards is ignored. The method
			// is synchronized so two threads cannot both open and seed the file.
			if (null != preferences) {
				return;
			}
			
			// This is the same fallback the public methods use. When this method gives up for lack
			// of a Context, their own null check returns before preferences is read, which keeps
			// them from touching a null field.
			if (aContext == null) {
				aContext = CommonUtil.getApplicationContext();
			}
			if (null == aContext) {
				return;
			}


            // MODE_PRIVATE keeps the event file readable and writable only by the app's own user
            // ID.
            int mode = Context.MODE_PRIVATE;
            preferences = aContext.getSharedPreferences(EVENT_PREFERENCES_NAME, mode);
			// Seeding writes only keys that are missing, so choices stored by enableEvent or
			// enableAllEvents survive a restart. These seeded keys also decide which names are
			// legal: enableEvent and isEventEnabled throw for any name that is not seeded here.
			setEventDefault(EVENT_RESET, true);
			setEventDefault(EVENT_DOWNLOAD_START, true);
			setEventDefault(EVENT_DOWNLOAD_COMPLETE, true);
			setEventDefault(EVENT_DOWNLOAD_ERROR, true);
			setEventDefault(EVENT_MAX_ERRORS_RESET, true);
			setEventDefault(EVENT_PLAY_START, true);
			setEventDefault(EVENT_PLAY_STOP, true);
			setEventDefault(EVENT_QUEUE_FOR_DOWNLOAD, true);
			setEventDefault(EVENT_ASSET_REMOVED_FROM_QUEUE, true);
			setEventDefault(EVENT_ASSET_DELETED, true);
			setEventDefault(EVENT_ASSET_EXPIRE, true);
			setEventDefault(EVENT_SUBSCRIBE, true);
			setEventDefault(EVENT_UNSUBSCRIBE, true);
			setEventDefault(EVENT_DOWNLOAD_LIMIT_REACHED, true);
            setEventDefault(EVENT_PLAYBACK_INITIATED, true);

			//Set the defaults for the optional events
			setEventDefault(EVENT_APP_LAUNCH, false);
			setEventDefault(EVENT_SYNC_WITH_SERVER, false);
		}

		/**
		 * Store the default enablement for an event if no value is stored yet
		 * @param anEventName The name of the event.
		 * @param anEventVal The default value for the event in the SDK. If you wish to change this, you must call {@link #enableEvent(Context, String, boolean)}
		 */
		private static synchronized void setEventDefault(String anEventName, boolean anEventVal) {
			// Requires preferences to be non-null; only initPreferences calls this, right after
			// opening the file. Each missing key is committed on its own, so if the process stops
			// partway, the keys already written stay and the rest are seeded on the next start.
			if (!preferences.contains(VIRTUOSO_EVENT_PREFIX+anEventName)) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(VIRTUOSO_EVENT_PREFIX+anEventName, anEventVal);
				editor.commit();
			}
		}
				
		private static IVirtuosoEvent createAppLaunchEvent() {
			// Launch events are not tied to an asset, so both the id and the last argument are
			// null.
			return InterfaceFactory.virtuosoEvent(EVENT_APP_LAUNCH, null, null);
		}
		private static IVirtuosoEvent createPlayStartEvent(String anAssetId, String anAssetUuid) {
			return InterfaceFactory.virtuosoEvent(EVENT_PLAY_START, anAssetId, anAssetUuid, null);
		}

		private static IVirtuosoEvent createPlayStopEvent(String anAssetId, String anAssetUuid, long aSeconds) {
			IEngVEvent vEvent = InterfaceFactory.virtuosoEvent(EVENT_PLAY_STOP, anAssetId, anAssetUuid, null);
			// Play stop carries the elapsed seconds as its data. Play start and app launch attach
			// no data.
			vEvent.setData(aSeconds);
			return vEvent;
		}

		private static IVirtuosoEvent createCustomStringEvent(String aType, String anAssetId, String aData) {
			IEngVEvent vEvent = InterfaceFactory.virtuosoEvent(aType, anAssetId, null);
			vEvent.setData(aData);
			// setCustom() is what marks the event as developer-owned. The two custom builders
			// differ only in which setData overload carries the payload.
			vEvent.setCustom();
			return vEvent;
		}

		private static IVirtuosoEvent createCustomLongEvent(String aType, String anAssetId, long aData) {
			IEngVEvent vEvent = InterfaceFactory.virtuosoEvent(aType, anAssetId, null);
			vEvent.setData(aData);
			vEvent.setCustom();
			return vEvent;
		}
	}
	
	/**
	 * The current download state of the SDK
	 */
	public static final class EngineStatus  {

		private EngineStatus() {}
		/**
		 * Downloading
		 */
		public static final int DOWNLOADING = 0;
		/**
		 * IDLE
		 */
		public static final int IDLE = 1;
		/**
		 * Paused
		 */
		public static final int PAUSED = 2;
		/**
		 * Disable downloads
		 */
		public static final int DISABLED = 3;
		/**
		 * Waiting for network for download to continue
		 */
		public static final int BLOCKED = 4;
		/**
		 * In error state
		 */
		public static final int ERROR = 5;
		/**
		 * engine not authenticated
		 */
		public static final int AUTH_FAILURE = 6;
	}
	
	/**
	 * The Authentication state of the SDK
	 */
	public static final class AuthenticationStatus  {

		private AuthenticationStatus() {}

		/**
		 * Not authenticated
		 */
		public static final int NOT_AUTHENTICATED = 0;
		/**
		 * Authenticated
		 */
		public static final int AUTHENTICATED = 1;
		/**
		 * Authentication has expired
		 */
		public static final int AUTHENTICATION_EXPIRED = 2;
		/**
		 * Invalid license
		 */
		public static final int INVALID_LICENSE = 3;
	}
	
	
	/**
	 * <p>This class provides constant values for the settings which may have values set through the &lt;settings&gt; tag within the Backplane
	 * response.</p> 
	 * <p>Note that on the device we look for &lt;settings&gt; tags, whereas on the server they have the &lt;device&gt tag.</p>
	 * <p>On the server test, for example, certain settings only make sense in the context of a device being registered or not.</p>
	 *
	 */
	public static final class BackplaneSettingFlag {
		
		/**
		 * Each flag is a single bit, so several can be ORed into one mask; for example,
		 * SETTING_MOFF | SETTING_MDD is 0x3. SETTING_ALL is 0xFFFFFFFF, which as a Java int is -1,
		 * so ANDing it with any flag gives a non-zero result.
		 */
		private BackplaneSettingFlag() {}

		/**
		 * Setting flag for MOFF - Max offline days
		 */
		public static final int 	SETTING_MOFF							= 0x00000001;

		/**
		 * Setting flag for MDD - Max days device
		 */
		public static final int 	SETTING_MDD							= 0x00000002;

		/**
		 * Setting flag to enable/disable subscription assets auto queue to download
		 */
		public static final int 	SETTING_EAP							= 0x00000004;

		/**
		 * Setting flag to enable playback and download of subscription assets
		 */
		public static final int 	SETTING_EAD							= 0x00000008;

		/**
		 * Setting flag for MPD - Max playback days
		 */
		public static final int 	SETTING_MPD 							= 0x00000010;
				
		/**
		 * Setting flag enable download. If false, disables all download functionality
		 */
		public static final int 	SETTING_DEVICE_DOWNLOAD_ENABLED 		= 0x00000020;

		/**
		 * Setting flag for MDA - Max account downloads
		 */
		public static final int 	SETTING_MAX_DOWNLOADS_PER_ACCOUNT		= 0x00000040;

		/**
		 * Setting flag for MAD - Max asset downloads
		 */
		public static final int 	SETTING_MAX_DOWNLOADS_PER_ASSET		= 0x00000080;

		/**
		 * Setting flag for force pause assets before download
		 */
		public static final int 	SETTING_REQUIRE_PERMISSION_ON_QUEUED	= 0x00000100;

		/**
		 * Setting flag for COPIES - Copies per asset
		 */
        public static final int     SETTING_MAX_COPIES_PER_ASSET    = 0x00000200;

		/**
		 * Reserved.
		 */
		public static final int 	RESERVED_FLAG						= 0x00800000;	
		
		/**
		 * This constant may be used to represent any flag, used in conjunction with checkSetting.
		 */
		public static final int		SETTING_ALL							= 0xFFFFFFFF;	
			
	}


	/**
	 * <p>This class provides constant values for the settings which may have values set through the &lt;settings&gt; tag within the Backplane
	 * response or values set from the Config settings on the server.</p> 
	 * <p>Note that on the device we look for &lt;settings&gt; tags, whereas on the server they have the &lt;device&gt tag.</p>
	 * <p>On the server test, for example, certain settings only make sense in the context of a device being registered or not.</p>
	 * @hide
	 *
	 */
	public static final class SettingFlag {

		/**
		 * These are single-bit flags, like those in BackplaneSettingFlag, and can be ORed into one
		 * mask. SETTING_ALL has every bit set, which as a Java int is -1.
		 */
		private SettingFlag() {}

		/**
		 * Setting flag for max storage.
		 */
		public static final int 	SETTING_MAX_STORAGE						= 0x00000001;

		/**
		 * Setting flag for storage headroom.
		 */
		public static final int 	SETTING_HEADROOM						= 0x00000002;

		/**
		 * Setting flag for billing cycle start date.
		 */
		public static final int 	SETTING_QUOTA_START_DATE				= 0x00000004;

		/**
		 * Setting flag for data quota for the purposes of reporting and alert.
		 */
		public static final int 	SETTING_QUOTA							= 0x00000008;

		/**
		 * Setting flag for battery threshold
		 */
		public static final int 	SETTING_BATTERY_THRESHOLD				= 0x00000010;
		/**
		 * Setting flag for local destination path
		 */
		public static final int 	SETTING_DESTINATION_PATH				= 0x00000020;
		/**
		 * Setting flag for segment rate. AKA rolling average segment download time. Each segment must download within this time frame to be qualified as a good data rate, otherwise the encodings bit rate will be downgraded.
		 */
		public static final int 	SETTING_SEGMENT_RATE					= 0x00000040;
        /**
		 * Setting flag for the progress update percent. This is the minimium percentage download complete that must change before the progress update is sent.
		 */
		public static final int 	SETTING_PROGRESS_UPDATE_PERCENT			= 0x00000100;
		/**
		 * Setting flag for the progress update time in seconds. This is the minimum elapsed time before a progress update may be sent.
		 */
		public static final int 	SETTING_PROGRESS_UPDATE_TIME			= 0x00000200;
		/**
		 * If this setting flag is set, HTTP headers must be set locally.
		 */
		public static final int 	SETTING_GLOBAL_HTTP_HEADERS				= 0x00000400;
        /**
		 * Setting flag for HTTP socket timeout.
		 */
		public static final int 	SETTING_HTTP_SOCKET_TIMEOUT				= 0x00000800;

		/**
		 * Setting flag for HTTP connection timeout.
		 */
		public static final int 	SETTING_HTTP_CONNECTION_TIMEOUT			= 0x00002000;
		
		/**
		 * If this setting flag is set, subscription assets have a resolution bitrate requirement
		 * and thus have draft delete behavior (status EAS_EXPIRED)
		 */
		public static final int 	SETTING_SUBSCRIPTIONS_CAN_AUTO_DELETE	= 0x00004000;
		
		/**
		 * Setting flag for max errors. The maximium amount of errors the engine must encounter to prevent the operation of the engine. The engine will automatically disable itself if this many errors are seen.
		 */
		public static final int 	SETTING_MAX_SEG_ERRORS					= 0x00008000;
		
		/**
		 * Setting flag for subscriptions maximum bitrate. This prevents any assets from being downloaded above this resolution.
		 */
		public static final int 	SETTING_SUBSCRIPTIONS_MAX_BITRATE		= 0x00010000;
		
		/**
		 * Setting flag for subscriptions maximum episodes. This sets the number of episodes set to download for a subscription.
		 */
		public static final int 	SETTING_SUBSCRIPTIONS_MAX_EPISODES		= 0x00020000;

		/**
		 * Proxy port to listen on for HTTP requests. Or 0 to let system decide.
		 */
		public static final int 	SETTING_PROXY_HTTP_CODE					= 0x00040000;

		/**
		 * Reserved.
		 */
		public static final int 	RESERVED_FLAG							= 0x00800000;	

		/**
		 * If set permission will always be requested before downloading a new asset. Will override any value set by Backplane (setting must also be a Backplane setting).
		 */
		public static final int		SETTING_ALWAYS_REQUEST_PERMISSION			= 0x00080000;
		
		/**
		 * If set this is the number of concurrent downloads that should be made by the engine
		 */
		public static final int		SETTING_MAX_DOWNLOAD_CONNECTIONS			= 0x00200000;
		
		/**
		 * Set to force the audio resolutions to be download
		 * May be any of {@value com.briridor.virtuososdk.client.Encoding#AUDIO_CODEC_MP3},
		 * {@value com.briridor.virtuososdk.client.Encoding#AUDIO_CODEC_AAC},	
		 * {@value com.briridor.virtuososdk.client.Encoding#AUDIO_CODEC_AC3},	
		 * {@value com.briridor.virtuososdk.client.Encoding#AUDIO_CODEC_EC3},
		 * or the combined value of {@value com.briridor.virtuososdk.client.Encoding#AUDIO_CODEC_UNDEFINED}
		 * @see Encoding
		 */
		public static final int		SETTING_AUDIO_CODECS_TO_DOWNLOAD			= 0x00400000;
		
		
		/**
		 * If not enabled StopReason.BLOCKED_PAUSED not reported on call to pause
		 */
		public static final int		SETTING_NOTIFICATION_ON_PAUSE				= 0x00800000;

		
		/**
		 * This constant is used to represent any setting flag.
		 */
		public static final int		SETTING_ALL							= 0xFFFFFFFF;	
			
		
	}
	
	/**
	 * Settings for Virtuoso Log level. These are constants corresponding to values in the 
	 * Android Device log.
	 * <P>Use {@link android.util.Log} for details.
	 */
	public static final class LogLevels {
		private LogLevels() {}
		
		/**
		 * Log level for errors. Logs all errors
		 */
		public static final int LOG_LEVEL_ERRORS = CommonUtil.CnCLogLevel.WARN.intValue();
		/**
		 * Log level for info. Reports informational messages.
		 */
		public static final int LOG_LEVEL_INFO = CommonUtil.CnCLogLevel.INFO.intValue();
		/**
		 * Log level for debug. Logs everything bar verbose.
		 */
		public static final int LOG_LEVEL_DEBUG = CommonUtil.CnCLogLevel.DEBUG.intValue();
		/**
		 * Log level for verbose. Log everything.
		 */
		public static final int LOG_LEVEL_VERBOSE = CommonUtil.CnCLogLevel.VERBOSE.intValue();
	}

	/**
	 * Notification broadcast strings and extra keys.
	 */
	public static final class Notifications {

		private Notifications() {}

		/**
		 * Extra with notification file
		 */
		public static final String EXTRA_NOTIFICATION_FILE = "notification_file";

		/**
		 * The number of queued files
		 */
		public static final String EXTRA_NOTIFICATION_NUM_QUEUED = "notification_num_queued_files";

		/**
		 * The current engine status
		 */
		public static final String EXTRA_NOTIFICATION_ENGINE_STATUS = "notification_engine_status";

		/**
		 * The reason for download stop
		 */
		public static final String EXTRA_NOTIFICATION_DOWNLOAD_STOP_REASON = "notification_download_stop_reason";
	
		/**
		 * The event notification type
		 */
		public static final String EXTRA_NOTIFICATION_EVENT = "notification_event";
		
		/**
		 * the reason the download for the file was blocked
		 *
		 */
		public static final class DownloadStopReason {

			/**
			 * Stop reason codes skip 11, so ERRORS_MAXED is 12.
			 */
			private DownloadStopReason() {}

			/**
			 * None
			 */
			public static final int NO_ERROR = 0;
			/**
			 * Blocked download over cell. Occurs when preference settings prevents download over cellular.
			 */
			public static final int BLOCKED_CELL = 1;
			/**
			 * Paused
			 */
			public static final int BLOCKED_PAUSED = 2;
			/**
			 * Blocked on battery. Occurs if SDK battery usage preference has been set to stop downloads when on battery power.
			 */
			public static final int BLOCKED_BATTERY = 3;
			/**
			 * Blocked Headroom - Exceeds Headroom.
			 */
			public static final int BLOCKED_HEADROOM = 4;
			/**
			 * Storage  Blocked. Occurs when there is no storage space on the device, and the storage headroom setting prevents download until space is available.
			 */
			public static final int BLOCKED_STORAGE = 5;
			/**
			 * Bad HTTP response from the file.
			 */
			public static final int BLOCKED_ERROR_HTTP = 6;
			/**
			 * Download file has halted due to network error
			 */
			public static final int BLOCKED_NETWORK = 7;
			
			/**
			 * Undefined error in the filesystem caused by the Virtuoso SDK.
			 */
			public static final int ERROR_FILE = 8;
			/**
			 * File download ended with an invalid mime type.
			 */
			public static final int ERROR_FILE_MIME_TYPE = 9;
			/**
			 * File download ended with file of unspected size
			 */
			public static final int ERROR_FILE_EXPECTED_SIZE = 10;
			/**
			 * File download has exceeded the number of permissible errors. The file will no longer download.
			 */
			public static final int ERRORS_MAXED = 12;
			/**
			 * File has expired. Occurs when the application begins to download a file that has past it's expiry date from the server. Will be removed from download queue.
			 */
			public static final int ERROR_EXPIRED = 13;
			/**
			 * Unknown error occurred
			 */
			public static final int ERROR_UNKNOWN = 14;
			/**
			 * Priority Change. Occurs when another file has superceded this file in terms of priority, and is downloading in it's place.
			 */
			public static final int PRIORITY_CHANGE = 15;
			/**
			 * File Removed. Occurs when another the file has been removed by the user.
			 */
			public static final int FILE_REMOVED = 16;
			/**
			 * File Expired. Occurs when the file has expired during playback or download (if the library cannot send updates to the server, such as a Paranoid DRM file)
			 */
			public static final int FILE_EXPIRED = 17;
			/**
			 * Download is blocked awaiting successful authentication.
			 */
			public static final int BLOCKED_AUTHENTICATION = 18;

            /**
             * Blocked because device download limit met on Backplane
             */
            public static final int DENIED_MAX_DEVICE_DOWNLOADS = 19;
			
			/**
			 * Blocked because of a License error.
			 */
			public static final int ERROR_DOWNLOAD_DENIED_ACCOUNT = 20;

			/**
			 * Blocked because of a License error.
			 */
			public static final int ERROR_DOWNLOAD_DENIED_ASSETS = 21;

            /**
             * The download is blocked waiting for download permission
             */
            public static final int BLOCKED_AWAITING_PERMISSION = 22;

			/**
			 * This number differs from AssetStatus.DOWNLOAD_DENIED_EXTERNAL_POLICY (16), so stop
			 * reasons and asset statuses must not be compared or swapped.
			 */
			public static final int 	DENIED_EXTERNAL_POLICY						= 23;

		}

		public static final String NOTIFICATION_EVENT_TAG = ".EVENT";

		/**
		 * Indicate that download has started of a new asset
		 */
		public static final String INTENT_NOTIFICATION_DOWNLOAD_START = ".NOTIFICATION_DOWNLOAD_START";
		/**
		 * An update for the current download progress is available.
		 */
		public static final String INTENT_NOTIFICATION_DOWNLOAD_UPDATE = ".NOTIFICATION_DOWNLOAD_UPDATE";

		/**
		 * A notification that downloading has completed for a given file.
		 */
		public static final String INTENT_NOTIFICATION_DOWNLOAD_COMPLETE = ".NOTIFICATION_DOWNLOAD_COMPLETE";

		/**
		 * A notification that downloading has stopped for a given file.
		 */
		public static final String INTENT_NOTIFICATION_DOWNLOAD_STOPPED = ".NOTIFICATION_DOWNLOAD_STOPPED";
		/**
		 * The downloader is currently paused
		 */
		public static final String INTENT_NOTIFICATION_DOWNLOADS_PAUSED = ".NOTIFICATION_DOWNLOADS_PAUSED";
		/**
		 * Manifest parse failed
		 */
		public static final String INTENT_NOTIFICATION_MANIFEST_PARSE_FAILED = ".NOTIFICATION_MANIFEST_PARSE_FAILED";

        /**
         * Intent for application launch event
         */
        public static final String INTENT_EVENT_APP_LAUNCH = ".EVENT_APP_LAUNCH";

        /**
         * Intent for a queue for download event
         */
        public static final String INTENT_EVENT_QUEUE_FOR_DOWNLOAD = ".EVENT_QUEUE_FOR_DOWNLOAD";

        /**
         * Intent for the remove asset from queue event
         */
        public static final String INTENT_EVENT_ASSET_REMOVED_FROM_QUEUE = ".EVENT_ASSET_REMOVED_FROM_QUEUE";

        /**
         * Intent for the download start event
         */
        public static final String INTENT_EVENT_DOWNLOAD_START = ".EVENT_DOWNLOAD_START";

        /**
         * Intent for the download complete event
         */
        public static final String INTENT_EVENT_DOWNLOAD_COMPLETE = ".EVENT_DOWNLOAD_COMPLETE";

        /**
         * Intent for the download error event
         */
        public static final String INTENT_EVENT_DOWNLOAD_ERROR = ".EVENT_DOWNLOAD_ERROR";

        /**
         * Intent for max errors reset
         */
        public static final String INTENT_EVENT_MAX_ERRORS_RESET = ".EVENT_MAX_ERRORS_RESET";

        /**
         * Intent for asset deleted
         */
        public static final String INTENT_EVENT_ASSET_DELETED = ".EVENT_ASSET_DELETED";

        /**
         * Intent for assert expired
         */
        public static final String INTENT_EVENT_ASSET_EXPIRE = ".EVENT_ASSET_EXPIRE";

        /**
         * Intent sync with server
         */
        public static final String INTENT_EVENT_SYNC_WITH_SERVER = ".EVENT_SYNC_WITH_SERVER";

        /**
         * Intent for play start intent
         */
        public static final String INTENT_EVENT_PLAY_START = ".EVENT_PLAY_START";

        /**
         * Intent for playback initiated event
         */
        public static final String INTENT_EVENT_PLAYBACK_INITIATED = ".EVENT_PLAYBACK_INITIATED";

        /**
         * Intent for download limit reached event
         */
        public static final String INTENT_EVENT_DOWNLOAD_LIMIT_REACHED = ".EVENT_DOWNLOAD_LIMIT_REACHED";

        /**
         * Intent for stream play start event
         */
        public static final String INTENT_EVENT_STREAM_PLAY_START = ".EVENT_STREAM_PLAY_START";

        /**
         * Intent for play stop event
         */
        public static final String INTENT_EVENT_PLAY_STOP = ".EVENT_PLAY_STOP";

        /**
         * Intent for stream play stop event
         */
        public static final String INTENT_EVENT_STREAM_PLAY_STOP = ".EVENT_STREAM_PLAY_STOP";

        /**
         * Intent for subscribe event
         */
        public static final String INTENT_EVENT_SUBSCRIBE = ".EVENT_SUBSCRIBE";

        /**
         * Intent for unsubscribe event
         */
        public static final String INTENT_EVENT_UNSUBSCRIBE = ".EVENT_UNSUBSCRIBE";

        /**
         * Intent for event reset
         */
        public static final String INTENT_EVENT_RESET = ".EVENT_RESET";

		/**
		 * Intent for proxy port update
		 */
		public static final String INTENT_PROXY_UPDATE = ".PROXY_PORT_UPDATE";
	}
	
	/**
	 * Push service types
	 */
	public static final class PushService {
		
		private PushService(){}

		/**
		 * No push feature will not monitor the registration id received from these push services.
		 * <P/>
		 * <code>No_PUSH</code> is the default value for the push type until the
		 * {@code registerPushServices} method is called.
		 * <P/>
		 * <code>No_PUSH</code> should be used if another service is being used for
		 * Asset Monitor callback notifications in which case Asset Monitor callbacks can
		 * be forwarded by host applications when the push assets notifications are
		 * received.
		 */
		public static final int		NO_PUSH					= 0;
		/**
		 * Amazon Device Messaging.
		 */
		public static final int		ADM_PUSH				= 1;
		/**
		 * Firebase Cloud Messaging.
		 */
		public static final int		FCM_PUSH				= 2;
		
	}
	/**
	 * Amazon device messaging service availability
	 */
	public static final class AdmPushServiceAvailability {
		private AdmPushServiceAvailability() {}

		/**
		 * Amazon device messaging service is available to be used
		 */
		public static final int OK  = 0;
		/**
		 * Amazon device messaging service is not available to be used
		 */
		public static final int NOT_SUPPORTED = -1;
	}
	
	
	/**
	 * The type of asset identifier
	 */
	public static final class AssetIdentifierType {
		private AssetIdentifierType() {}

        /** Asset identified by standard Identifier  */
        public static final int IDENTIFIER = 0;
        /** Asset identified by File identifier  */
        public static final int FILE_IDENTIFIER = 1;
		/** Asset identified by Asset identifier  */
		public static final int SEGMENTED_ASSET_IDENTIFIER = 4;
	}
	//----------------------------------------------------------------------------------------------------------
	//
	// License verification
	//
	//----------------------------------------------------------------------------------------------------------
	public static LicenseError verifyLicense(Context context, String authority) {
		// Public entry point. context must be non-null, because checkLicense reads its content
		// resolver.
		return checkLicense(context, authority);
	}

	/**
	 * Verifies the license using the Backplane settings and registry of the given authority
	 */
	private static LicenseError checkLicense(Context context, String authority){
		// The registry and the Backplane settings are both looked up through the same authority,
		// so both come from the same provider.
		RegistryInstance registry = new RegistryInstance(context.getContentResolver(),authority);
		CommonUtil.LicenseVerifier verifier = new CommonUtil.LicenseVerifier(BackplaneSettings.getInstance(context, authority), registry);
		// Returns the LicenseError carried by the verification result.
		return verifier.verify().getLicenseState();
	}

	/**
	 * Serializes objects to and from Base64 strings for use in host applications.
	 */
	@SuppressWarnings("WeakerAccess")
    public static final class Base64Serialization
	{
		private Base64Serialization()
		{
		}

		public static String serialize(Serializable aObject)
		{
			// A null object gives a null string, so null survives a round trip through
			// deserialize.
			if (aObject == null)
				return null;

			// NO_WRAP leaves out line breaks, so the encoded value is always a single line.
			return Base64.encodeToString(Serialization.serializeObject(aObject), Base64.NO_WRAP);
		}

		/**
		 * The cast to T is unchecked. A wrong T does not fail inside this method; it fails with
		 * ClassCastException at the caller's assignment.
		 */
		@SuppressWarnings("unchecked")
		public static <T> T deserialize(String data)
		{
			// A null string gives a null result, mirroring serialize.
			if (data == null)
				return null;

			// Base64.decode throws IllegalArgumentException on malformed input before any
			// deserialization is attempted.
			return (T) Serialization.deserializeObject(Base64.decode(data, Base64.NO_WRAP));
		} 
	}
	
	
	public final static class LicenseError  {
		
		/**
		 * A new LicenseError reports LICENSE_OKAY until setError is called.
		 */
		private int error = LICENSE_OKAY; 
		
		/**
		 * UNDEFINED has no case in errorName, so it and any value outside 0 to 10 are named
		 * "UNDEFINED".
		 */
		public static final int UNDEFINED = -1;
		public static final int LICENSE_OKAY = 0;
		public static final int LICENSE_VERIFY_SIG			= 1;
		public static final int LICENSE_VERIFY_SIG_EX		= 2;
		public static final int LICENSE_VERIFY_SIG_NO_KEYS  = 3;
		public static final int LICENSE_NO_LICENSE			= 4;
		public static final int LICENSE_INVALID_OBJ			= 5;
		public static final int LICENSE_FAIL_SDK			= 6;
		public static final int LICENSE_FAIL_DATE			= 7;
		public static final int LICENSE_FAIL_DAY			= 8;
		public static final int LICENSE_FAIL_DAY_TAMPER		= 9;
		public static final int LICENSE_FAIL_NON_TRUSTED_TIME= 10;
		
		/**
		 * Returns this so the call can be chained right after construction.
		 */
		public LicenseError	setError (CommonUtil.LicenseValues licenseValues)
		{
			error = licenseValues.getError();
			return this;
		}
		
		public int getError()
		{
			return error;
		}

		@Override
		public String toString()
		{
			// For example, error 7 gives "LicenseError7 : [LICENSE_FAIL_DATE]", with no space
			// between the word and the number.
			return "LicenseError"+error+" : ["+errorName()+"]";
		}
		
		/**
		 * Name only; for example, 7 gives "LICENSE_FAIL_DATE" and -1 gives "UNDEFINED".
		 */
		public String toErrorString()
		{
			return errorName();
		}
		
		private String errorName() {
			// Kept for any code that matches no case below.
			String errName = "UNDEFINED";
			switch (error) {
					case LICENSE_VERIFY_SIG:
						errName = "LICENSE_VERIFY_SIG";
						break;
					case LICENSE_VERIFY_SIG_EX:
						errName = "LICENSE_VERIFY_SIG_EX";
						break;
					case LICENSE_VERIFY_SIG_NO_KEYS:
						errName = "LICENSE_VERIFY_SIG_NO_KEYS";
						break;
					case LICENSE_NO_LICENSE:
						errName = "LICENSE_NO_LICENSE";
						break;
					case LICENSE_INVALID_OBJ:
						errName = "LICENSE_INVALID_OBJ";
						break;
					case LICENSE_FAIL_SDK:
						errName = "LICENSE_FAIL_SDK";
						break;
					case LICENSE_FAIL_DATE:
						errName = "LICENSE_FAIL_DATE";
						break;
					case LICENSE_FAIL_DAY:
						errName = "LICENSE_FAIL_DAY";
						break;
					case LICENSE_FAIL_DAY_TAMPER:
						errName = "LICENSE_FAIL_DAY_TAMPER";
						break;
					case LICENSE_FAIL_NON_TRUSTED_TIME:
						errName = "LICENSE_FAIL_NON_TRUSTED_TIME";
						break;
					case LICENSE_OKAY:
						errName = "LICENSE_OKAY";
						break;
					default:
						break;
			}
			return errName;
		}
	}

}
