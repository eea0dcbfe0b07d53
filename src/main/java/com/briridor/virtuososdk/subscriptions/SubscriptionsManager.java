package com.briridor.virtuososdk.subscriptions;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.briridor.virtuososdk.backplane.CatalogRequest;
import com.briridor.virtuososdk.backplane.Request;
import com.briridor.virtuososdk.backplane.SubscriptionsRequest;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.Feed;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.interfaces.toolkit.Backplane;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoFeed;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IFeed;
import com.briridor.virtuososdk.queue.QueueManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionsManager
{
	public static class Json {
		private Json() {
		}

		public static final String TITLE = "title";
		public static final String DESCRIPTION = "desc";
		public static final String SUBSCRIPTIONS = "subscriptions";
		public static final String SUBSCRIPTIONS_RULES = "subscription_rules";
		public static final String SUBSCRIPTIONS_RULE_AUTO_DELETE = "auto_delete";
		public static final String SUBSCRIPTIONS_RULE_MAX_ASSETS= "max_assets";
		public static final String SUBSCRIPTIONS_RULE_MAX_BITRATE = "max_bitrate";
		public static final String SUBSCRIPTIONS_RULE_SEQUENTIAL_DOWNLOAD = "sequential_download";

		public static final String FEATURED = "featured";
		public static final String POPULAR = "popular";
		public static final String GENRE = "genre";
		public static final String REMOTE_UUID = "remoteUUID";
		public static final String NETWORK_UUID = "networkUUID";
		public static final String COLLECTIONS = "collections";
		public static final String COLLECTION_UUID = "collectionUuid";
		public static final String CONTENT_ITEMS = "contentItems";
		public static final String CONTENT_RATING = "contentRating";
		public static final String SUBSCRIBABLE = "subscribable";
		public static final String FEED_TYPE = "feed_type";
		public static final String META_DATA = "metadata";
		public static final String MEDIA_TYPE = "mediaType";
		public static final String DOWNLOAD_ENABLED = "downloadEnabled";
		public static final String CREATION_TIME = "creationTime";
		public static final String DOWNLOAD_URL = "downloadURL";
		public static final String STREAM_URL = "streamURL";
		public static final String SEGMENT_PREFIX = "segmentPrefix";
		public static final String SEGMENT_COUNT = "segmentCount";
		public static final String DURATION = "duration";
		public static final String DOWNLOAD_EXPIRY = "downloadExpiry";
		public static final String ACCESS_WINDOW = "accessWindow";
		public static final String AVAILABLE_FROM = "availableFrom";
		public static final String EXPIRY_AFTER_PLAY = "expiryAfterPlay";
		public static final String EXPIRY_AFTER_DOWNLOAD = "expiryAfterDownload";
		public static final String CONTENT_SIZE = "contentSize";
		public static final String EXPIRY_DATE = "expiryDate";
		public static final String CATALOG_EXPIRY = "catalogExpiry";
		public static final String MIME = "mime";
		public static final String HASH = "hash";
		public static final String TYPE = "type";

		/**
		 * A missing key or a value of the wrong type returns the default. The failure is only
		 * logged.
		 */
		private static String getStringOrDefault(JSONObject dict, String key, String defValue) {
			String aValue = defValue;
			if (dict.has(key)) {
				try {
					aValue = dict.getString(key);
				} catch (JSONException e) {
					CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", e);
				}
			}
			return aValue;
		}

		private static int getIntOrDefault(JSONObject dict, String key, int defValue) {
			int aValue = defValue;
			if (dict.has(key)) {
				try {
					aValue = dict.getInt(key);
				} catch (JSONException e) {
					CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", e);
				}
			}
			return aValue;
		}

		private static long getLongOrDefault(JSONObject dict, String key, long defValue) {
			long aValue = defValue;
			if (dict.has(key)) {
				try {
					aValue = dict.getLong(key);
				} catch (JSONException e) {
					CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", e);
				}
			}
			return aValue;
		}

		public static class Type {
			public static final int UNKNOWN = 0;
			public static final int AUDIO = 1;
			public static final int VIDEO = 2;
			public static final int HLS = 3;
			public static final int APPLICATION = 4;
			public static final int HSS = 5;
			public static final int MPD = 6;

			public static boolean isHls(int aValue){
				boolean rval = false;
				switch (aValue) {
					case HLS:
						rval = true;
						break;
				}
				return rval;
			}
			/**
			 * HLS, HSS and MPD are downloaded as segmented assets. Every other type is a flat
			 * file.
			 */
			public static boolean isSegmented(int aValue){
				boolean rval = false;
				switch (aValue) {
					case HLS:
					case HSS:
					case MPD:
						rval = true;
						break;
				}
				return rval;
			}

			/**
			 * These subtypes (6, 7, 8) are the same values that isValidItem and addSegmentedItem
			 * accept.
			 */
			public static int segmentedSubType(int aValue) {
				switch (aValue) {
					case HLS:
						return 6;
					case HSS:
						return 7;
                    case MPD:
                        return 8;
                }
                return -1;
            }
			public String toTypeString(int aValue) {
				switch (aValue) {
					case VIDEO:
						return "Video";
					case AUDIO:
						return "Audio";
					case HLS:
						return "HLS";
					case APPLICATION:
						return "Application";
					case HSS:
						return "HSS";
                    case MPD:
                        return "MPD";
                    case UNKNOWN:
						return "Unknown";
				}
				return "Unknown";
			}
		}
	}

	/**
	 * These are the defaults used when a feed's subscription rules leave a value out.
	 */
	public final static int MAX_EPISODES_PER_FEED = Integer.MAX_VALUE;
	public final static boolean AUTO_DELETE_OLD_EPISODES = true;
	public final static boolean DOWNLOAD_SEQUENTIALLY = true;
	public final static String UNKNOWN_FEED_TYPE = "unknown";
	public final static int BIT_RATE = -1;

	private static Map<String, Integer> sProcessingAuthorities = new HashMap<String, Integer>();

	private ISubscriptionFeedObserver feedObserver;
	private ISubscriptionItemObserver itemObserver;

	private Settings settings = null;
	private Assets assets = null;
	private Backplane backplane = null;
	private Context context = null;
	private String authority = null;
	private ServiceConnection serviceConnection = null;
	private ISubscriptionsService subscriptionsService;
	private volatile boolean bound;

	/**
	 * Handler to owning application is through this payload.
	 * @param aContext
	 * @param aAuthority
	 * @param aFeedObserver
	 * @param aItemObserver
	 */
	public SubscriptionsManager(Context aContext, String aAuthority, ISubscriptionFeedObserver aFeedObserver, ISubscriptionItemObserver aItemObserver){
		this(aContext, aAuthority);
		feedObserver = aFeedObserver;
		itemObserver = aItemObserver;
	}
	
	/**
	 * Constructor from context and authority. For more basic operation this is all that
	 * is required with no callbacks to the application necessary. 
	 * @param aContext	The Context
	 * @param aAuthority	The authority
	 */
	public SubscriptionsManager(Context aContext, String aAuthority){
		context = aContext;
		authority = aAuthority;
		if (init()) {
			// wait until the binding to the remote service is complete before going on
			waitForBinding();
		}
	}

	
	/**
	 * Create the helpers and bind to the app's subscriptions service.
	 * @return false if already initialized or if the app has no subscriptions service
	 */
	public boolean init(){
		// The helpers are created only on the first call. A second call returns false, so the
		// constructor does not bind or wait again.
		if (settings == null || assets == null || backplane == null){
			settings = Settings.getInstance(context, authority);
			assets = new Assets(context, authority);
			backplane = new Backplane(context, authority);
		} else {
			return false;
		}
		serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // This is called when the connection with the service has been
                // established, giving us the service object we can use to
                // interact with the service.  We are communicating with our
                // service through an IDL interface, so get a client-side
                // representation of that from the raw service object.
                subscriptionsService = ISubscriptionsService.Stub.asInterface(service);
                bound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has been
                // unexpectedly disconnected.
                bound = false;
                subscriptionsService= null;
            }
		};

		// Get the current copy of the subscription service
		Class<?> serviceClass = CommonUtil.appsSubscriptionServiceClass(context);
		if (serviceClass == null) {
			CnCLogger.Log.i("No Subscriptions Service - exiting");
			return false;
		}
		Intent intent = new Intent(context, serviceClass);
        // The service is addressed by the authority followed by ".MANAGE_SUBSCRIPTIONS".
        intent.setAction(authority+".MANAGE_SUBSCRIPTIONS");
        // bound is set by the connection callbacks only, so waitForBinding waits for the service.
        return context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Wait for the binding to occur to the remote service and stall any thread that attempts
	 * to talk on it until it occurs. This may mean a small delay
	 */
	private void waitForBinding() {
    	// This polls every 100 ms. An interrupt is logged and polling carries on.
    	while (!bound){
    		try {
				CnCLogger.Log.i("Waiting on Subscription Service binding");
				Thread.sleep(100);
			} catch (InterruptedException e) {
				CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", e);
			}
    	}
	}

	/**
	 * Time of the last successful update
	 */
	private long lastUpdate = 0;
	
	/**
	 * Set the since time to last update
	 * @param anAuthority
	 * @param aVal
	 */
	private void setSince(String anAuthority, long aVal){
		setSince(context, anAuthority, aVal);
	}
	
	/**
	 * Set the since time to last update
	 * @param context
	 * @param anAuthority
	 * @param aVal
	 */
	private static void setSince(Context context, String anAuthority, long aVal){
		RegistryInstance registry = new RegistryInstance(context.getContentResolver(),anAuthority);
		registry.set("since", Long.toString(aVal));
		CnCLogger.Log.i("setSince: authority = " + anAuthority + ", since = " + aVal);
	}
	
	/**
	 * Get the since value for the given authority
	 */
	public long getSince(String anAuthority){
		return getSince(context, anAuthority);
	}
	
	/**
	 * Get the since value for the given authority
	 * @param context
	 * @param anAuthority
	 * @return
	 */
	public static long getSince(Context context, String anAuthority){
		RegistryInstance registry = new RegistryInstance(context.getContentResolver(),anAuthority);
		String tmp = registry.get("since");
		long aVal = 0;
		// A missing or empty registry value reads as 0, which callers treat as never updated.
		if (!TextUtils.isEmpty(tmp))
			aVal = Long.parseLong(tmp);

		CnCLogger.Log.i("getSince: authority = " + anAuthority + ", since = " + aVal);
		return aVal;
	}

	/**
	 * @return true if app authenticated with the CaS, else false
	 */
	private boolean isAuthenticated(){
		// Only an authentication status of exactly 0x01 counts as authenticated.
		return (0x01 == BackplaneSettings.getInstance(context, authority).getAuthenticationStatus());
	}
	
	/**
	 * Process updates of subscriptions from the backplane for a single identifier authority.
	 */
	public void process(String anAuthority){
		if (!isAuthenticated()) {
			CnCLogger.Log.i("SubscriptionsManager: Cannot process subscriptions -- app not registered");
			return;
		}
		boolean allQueued = false;
		boolean marked = false;
		try {
			synchronized (sProcessingAuthorities) {
				if (sProcessingAuthorities.containsKey(anAuthority)) {
					CnCLogger.Log.i("authority subscriptions already being processed");
					return;
				}
				// This marks the authority as in progress. The marker is removed in the finally block,
				// so a failed fetch or a thrown exception does not leave it blocked.
				sProcessingAuthorities.put(anAuthority, 1);
				marked = true;
			}
			JSONObject response = fetchCatalog(anAuthority);
	
			if (!Request.isSuccess(response)) {
				CnCLogger.Log.w("cannot access catalog feed information: not updatng since time: " + Request.getResponseString(response));
				allQueued = false;
				return;
			}
			// This is set only after the catalog fetch succeeds. The finally block then runs the
			// queue scan even if deleting feeds or processing the JSON throws.
			allQueued = true;
			
			// Unsubscribed feeds are removed before the new catalog is applied. A failure here is
			// logged and does not stop processing.
			try {
				deleteUnsubscribedFeeds();
			} catch(Exception e) { CnCLogger.Log.e("Unable to delete unsubscribed feeds.", e); }
			
			try {
				processSubscriptions(response, null);
				// last_updated falls back to the current time in seconds when the response lacks
				// it. The since value is stored only when processSubscriptions finishes without
				// throwing.
				lastUpdate = Json.getLongOrDefault(response, "last_updated", new Date().getTime()/1000L);
				setSince(anAuthority, lastUpdate);
			} catch (Exception e) {
				CnCLogger.Log.e("Corrupt JSON Object received: cannot update", e);
			} 
		} finally {
			if (marked) {
				synchronized (sProcessingAuthorities) {
					sProcessingAuthorities.remove(anAuthority);
				}
			}
			
			if (allQueued){
				// scan to queue items that are pending (ie all available and refreshed).
				CnCLogger.Log.i("Calling queuePendingItems");
				QueueManager qManager = new QueueManager(context, authority);
				qManager.scan();
			}
		}
	}
	
	/**
	 * Get the feed catalog JSON for a given authority.
	 * @param anAuthority
	 * @return
	 */
	private JSONObject fetchCatalog(String anAuthority) {
		return fetchCatalog(context, anAuthority);
	}
	
	/**
	 * Get the feed catalog JSON for a given authority.
	 * @param context
	 * @param anAuthority
	 * @return
	 */
	private static JSONObject fetchCatalog(Context context, String anAuthority) {
		long since = getSince(context, anAuthority);
		long now = new Date().getTime();
		if (since <= 0)  {		// on first use, seed with now
			since = now/1000;
		}
		CnCLogger.Log.i("getData: getting subscribed feeds since: " + since);
			
		CatalogRequest request = new CatalogRequest(context, anAuthority, since, true);
		Bundle data = new Bundle();
		JSONObject response = request.executeToJson(context, data);
		if (response != null) {
			CnCLogger.Log.i("getData: response");
			Iterator<?> iter = response.keys();
			while (iter.hasNext()) {
				String key = (String)iter.next();
				Object value = response.opt(key);
				if (value != null) {
					CnCLogger.Log.i(key + " : " + value.toString());
				}
			}
		}
		return response;
	}

	/**
	 * Seed the since time for the specified provider. The app should call this for Providers it is interested in
	 * so that only updates are processed. This method will not overwrite any existing since time.
	 * @param context
	 * @param authority
	 */
	static boolean seeding = false;
	public static void seedSince(Context context, String authority) {
		long since = 0L;
		// A call made while another seeding is in progress returns at once without fetching or
		// storing anything.
		if (seeding) {
			return;
		}
		try {
			seeding = true;
			long current = getSince(context, authority);
			long now = new Date().getTime()/1000L;
			// Seeding only happens when no positive since value is stored, so an existing value is
			// never overwritten.
			if ((current > 0)) {		// only set if not set before
				return;
			}
	
			JSONObject response = fetchCatalog(context, authority);
			if (Request.isSuccess(response)) {
				since = Json.getLongOrDefault(response, "last_updated", now);
			} else {
				CnCLogger.Log.w("cannot access catalog feed information: not updatng since time: " + Request.getResponseString(response));
				// When the catalog fetch fails, the current time is stored anyway, so seeding is
				// still recorded.
				since = now;
			}
			
			setSince(context, authority, since);
		} finally {
			if (seeding) {
				CnCLogger.Log.d("Since Seeded as: " + since);
			}
			seeding = false;
		}
	}
	
	/**
	 * Seed the since time for this instance of {@link SubscriptionsManager }. The app should call this for Providers it is interested in
	 * so that only updates are processed. This method will not overwrite any existing since time.
	 */
	public void seedSince() {
		seedSince(context, authority);
	}
	
	/**
	 * Process subscriptions. This first processes all the feeds - this is through the
	 * callback to the application if one is implemented. The process then adds the content
	 * items. Again these are processed through the same callback infrastructure. We delegate
	 * to {@link #addItem} to perform the actual operations to add the individual
	 * items to be downloaded.
	 * 
	 * @param json	The JSON containing the feed updates.
	 * @param feedUUID	The feed UUID that we are processing
	 * @throws JSONException
	 */
	private void processSubscriptions(JSONObject json, String feedUUID) throws JSONException {
		// start with the feed info then go into feed items, they will be properly added on feeds
		JSONObject jsonSubscriptions = json.optJSONObject(Json.SUBSCRIPTIONS_RULES);
		updateFeedRules(jsonSubscriptions);
		if (json.has(Json.COLLECTIONS)) {
			processCollections(json.getJSONArray(Json.COLLECTIONS), null, jsonSubscriptions);
		}
		if (json.has(Json.CONTENT_ITEMS)) {
			JSONArray contentItems = json.getJSONArray(Json.CONTENT_ITEMS);
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 0; i < contentItems.length(); i++) {
				list.add(contentItems.getJSONObject(i));
			}
			// Items are sorted by ascending "created" value, so older items are added first. For
			// example, created values 200 and 100 are processed as 100 and then 200. Items missing
			// the field compare as equal, and Collections.sort is stable, so they keep their
			// server order.
			Collections.sort(list, new Comparator<Object>() {
				public int compare(Object o1, Object o2) {
					return compareCreated((JSONObject)o1, (JSONObject)o2);
				}
				public int compareCreated(JSONObject o1, JSONObject o2){
					try {
						long a = o1.getLong("created");
						long b = o2.getLong("created");
		
						if (a > b){
							return 1;
						} else if (a < b) {
							return -1;
						}
						return 0;
					} catch (Exception e) {
						return 0;
					}
				}
			} );
			contentItems = new JSONArray(list);
			processContentItems(contentItems, null);
		}
	}
	
	/**
	 * Update the subscription rules (autodelete, bitrate, and sequential download) for the feed
	 * with the information from the 'subscription_rules' json. These values
	 * can then be checked prior to downloading an asset.
	 * @param jsonSubscriptions	The JSONObject with JSON describing the subscriptions.
	 */
	private void updateFeedRules(JSONObject jsonSubscriptions) {
		if (jsonSubscriptions != null) {
			String feedUUID = null;
			VirtuosoFeed feed = null;
			JSONObject feedRules = null;
			
			Iterator<?> iter = jsonSubscriptions.keys();
			while (iter.hasNext()) {
				feedUUID = (String)iter.next();
				// Rules are applied only to feeds that already exist locally. Keys for unknown
				// feeds are skipped.
				feed = assets.getFeeds().get(feedUUID);
				
				if (feed != null) {
					feedRules = jsonSubscriptions.optJSONObject(feedUUID);
					if (feedRules != null) {
						// Only an existing feed is marked updated, so a feed that is still new
						// keeps its new state.
						if (!feed.isNew()) {
							feed.setUpdated();
						}
						feed.setAutoDelete(feedRules.optBoolean(Json.SUBSCRIPTIONS_RULE_AUTO_DELETE));
						// When max_assets is missing, it defaults to Integer.MAX_VALUE (no limit),
						// and a missing max_bitrate defaults to -1. A missing auto_delete or
						// sequential_download reads as false through optBoolean.
						feed.setMaxItems(Json.getIntOrDefault(feedRules, Json.SUBSCRIPTIONS_RULE_MAX_ASSETS, MAX_EPISODES_PER_FEED));
						feed.setMaxBitRate(Json.getIntOrDefault(feedRules, Json.SUBSCRIPTIONS_RULE_MAX_BITRATE, BIT_RATE));
						feed.setDownloadInSequence(feedRules.optBoolean(Json.SUBSCRIPTIONS_RULE_SEQUENTIAL_DOWNLOAD));
					}
					assets.getFeeds().save(feed);
				}
			}
		}
		
	}

	/**
	 * Process the collections node.
	 * @param collections
	 * @param parentUUID
	 */
	private void processCollections(JSONArray collections, String parentUUID, JSONObject aSubscriptionsJSON) {
		for (int i = 0; i < collections.length(); i++) {
			try {
				JSONObject collection = collections.getJSONObject(i);
				String remoteUUID = Json.getStringOrDefault(collection, Json.REMOTE_UUID, "");
				boolean subscribable = true;
				// A collection with no subscribable key is treated as subscribable.
				if (collection.has(Json.SUBSCRIBABLE)) {
					subscribable = collection.getBoolean(Json.SUBSCRIBABLE);
				}
				if (!subscribable) {
					CnCLogger.Log.w("Ignoring content that is not subscribable: " + remoteUUID);
				} else if (TextUtils.isEmpty(remoteUUID)) {
					CnCLogger.Log.e("no remote UUID: skipping invalid item");
				} else {
					// The feed is saved before its nested collections and items, so items added
					// below can be linked to a stored feed.
					processFeed(collection, aSubscriptionsJSON);
					if (collection.has(Json.COLLECTIONS)) {
						// Nested collections are handled depth first with the same rules JSON.
						processCollections(collection.getJSONArray(Json.COLLECTIONS), remoteUUID, aSubscriptionsJSON);
					}
					if (collection.has(Json.CONTENT_ITEMS)) {
						JSONArray contentItems = collection.getJSONArray(Json.CONTENT_ITEMS);
						List<JSONObject> list = new ArrayList<JSONObject>();
						for (int j = 0; j < contentItems.length(); j++) {
							list.add(contentItems.getJSONObject(j));
						}
						// This is the same oldest-first ordering as for top-level items, applied
						// to each collection's own items.
						Collections.sort(list, new Comparator<Object>() {
							public int compare(Object o1, Object o2) {
								return compareCreated((JSONObject)o1, (JSONObject)o2);
							}
							public int compareCreated(JSONObject o1, JSONObject o2){
								try {
									long a = o1.getLong("created");
									long b = o2.getLong("created");
	
									if (a > b){
										return 1;
									} else if (a < b) {
										return -1;
									}
									return 0;
								} catch (Exception e) {
									return 0;
								}
							}
						} );
						contentItems = new JSONArray(list);
						processContentItems(contentItems, remoteUUID);
					}
				}
			} catch (Exception e) {
				// continue on if any problem - bad record
				CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", e);
			}
		}
	}
	
	/**
	 * @param aFeed
	 * @param aSubscriptionsJSON
	 * @throws JSONException
	 * @throws MissingDataException 
	 */
	private IFeed processFeed(JSONObject aFeed, JSONObject aSubscriptionsJSON) throws JSONException, MissingDataException {
		String feedUUID = aFeed.getString(Json.REMOTE_UUID);
		if (feedObserver != null) {
			// The rule values are passed to the observer under the same keys that updateFeed
			// reads: canDelete, maxItems and maxBitRate.
			JSONObject metaData = buildItemData(aFeed);
			if (aSubscriptionsJSON != null && aSubscriptionsJSON.has(feedUUID)) {
				JSONObject feedRules = aSubscriptionsJSON.getJSONObject(feedUUID);
				metaData.put("canDelete", feedRules.optBoolean(Json.SUBSCRIPTIONS_RULE_AUTO_DELETE));
				metaData.put("maxItems", Json.getIntOrDefault(feedRules, Json.SUBSCRIPTIONS_RULE_MAX_ASSETS, MAX_EPISODES_PER_FEED));
				metaData.put("maxBitRate", Json.getIntOrDefault(feedRules, Json.SUBSCRIPTIONS_RULE_MAX_BITRATE, BIT_RATE));
			}
			// The observer's returned JSON replaces the collection JSON. Without an observer,
			// updateFeed reads the raw collection, which carries those keys only if the server
			// sent them.
			aFeed = feedObserver.processingFeed(feedUUID, metaData, true);
		}
		VirtuosoFeed feed = updateFeed(aFeed);
		assets.getFeeds().save(feed);
		return feed;
	}

	/**
	 * @param aFeed
	 * @return the new or existing feed
	 * @throws MissingDataException 
	 */
	private VirtuosoFeed updateFeed(JSONObject aFeed) throws MissingDataException {
		VirtuosoFeed feed = null;
		String remoteUUID = Json.getStringOrDefault(aFeed, Json.REMOTE_UUID, null);
		if (TextUtils.isEmpty(remoteUUID)) {
			CnCLogger.Log.e("fatal error not remote UUID");
			throw new MissingDataException("JSON data contains no remote UUID");
		}
		feed = assets.getFeeds().get(remoteUUID);
		if (!feed.isNew()) {
			feed.setUpdated();
		}
		// provider specific fields
		if (aFeed.has("FeedType")) {
			try {
				feed.setFeedType(aFeed.getString("FeedType"));
			}
			catch (JSONException e) { CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", e); }
		}
		if (aFeed.has("canDelete")) {
			try {
				feed.setAutoDelete(aFeed.getBoolean("canDelete"));
			}
			catch (JSONException e) { CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", e); }
		}
		if (aFeed.has("maxItems")) {
			feed.setMaxItems(Json.getIntOrDefault(aFeed, "maxItems", MAX_EPISODES_PER_FEED));
		}
		if (aFeed.has("maxBitRate")) {
			feed.setMaxBitRate(Json.getIntOrDefault(aFeed, "maxBitRate", BIT_RATE));
		}
		return feed;
	}

	/**
	 * Process content items in a JSON array form the backplane. THis simply delegates to {@link #addItem}
	 * @param contentItems
	 * @param collectionUUID
	 */
	private void processContentItems(JSONArray contentItems, String collectionUUID) {
		for (int i = 0; i < contentItems.length(); i++) {
			try {
				JSONObject item = contentItems.getJSONObject(i);
				addItem(item, collectionUUID);
			} catch (Exception e) {
				// continue on if any problem - bad record
				CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", e);
			}
		}
	}

	/**
	 * Add items using JSON received from the Backplane for this authority. This first processes
	 * the item through the item observer. After this the flat file is added
	 * to the download engine queue or the segmented asset is parsed and then added to the download engine
	 * queue.<p>
	 * The observer must complete with valid JSON that describes the file (or segmented stream) that will actually
	 * be fetched: an asset UUID, a collection UUID, a download URL and, for items that are not feeds,
	 * a valid file type and sub type.
	 *  
	 * @param aJSON
	 * @param collectionUUID
	 * @throws MissingDataException 
	 */
	private void addItem(JSONObject aJSON, String collectionUUID ) throws MissingDataException {
		CnCLogger.Log.i("Adding item: " + Json.getStringOrDefault(aJSON, Json.REMOTE_UUID, ""));
		try {
			// Add the collection uuid, so it can be passed to the processIem callback fn.
			if ( !TextUtils.isEmpty(collectionUUID)  ) {
				// This writes into the caller's item object, so the collection UUID is also
				// visible to the observer in the data derived from it.
				aJSON.put(Json.COLLECTION_UUID, collectionUUID);
			}
			// add the creation time, so it is also passed to the processItem callback fn.
			aJSON.put(Json.CREATION_TIME, (System.currentTimeMillis() / 1000 ) );
		} catch (JSONException e) {
			CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", e);
		}
		
		JSONObject jsonData = buildItemJson(aJSON, collectionUUID);
		
		// The first validity result is only a hint passed to the observer. The JSON the observer
		// returns is checked again below, and only that check decides whether anything is added.
		boolean isValid = isValidItem(jsonData);
		
		String assetUUID = Json.getStringOrDefault(jsonData, "assetUUID", "");
		JSONObject processedJSON = (itemObserver != null) ? itemObserver.processingItem(assetUUID, jsonData, isValid) : jsonData;
		// This works on a copy of the observer's returned object, so later reads do not depend on
		// an object the app may still hold.
		JSONObject jsonCopy = copyJson(processedJSON);
		
		if (isValidItem(jsonCopy)) {
			int type = jsonCopy.optInt("fileType");
			// Only fileType 1 and 4 add anything. A valid feed item with no fileType adds no file
			// but still marks its feed as having pending items.
			if (type == 1) {
				CnCLogger.Log.i("Adding item: flat file");
				addFlatFile(jsonCopy, collectionUUID);
			} else if (type == 4) {
				CnCLogger.Log.i("Adding item: HLS file");
				addSegmentedItem(jsonCopy, collectionUUID);
			}
			
			if (collectionUUID != null) {
				CnCLogger.Log.d("Marking feed with pending items");
				Feed.Transaction.markPendingItems(context, authority, collectionUUID, true);
			}
		} else {
			// Mandatory JSON fields Not there after app processing, so can't add 
			// SDK client could instead do this check before this point to stop processing faster,
			// but this is here in case they don't, so Virtuoso won't crash.
			CnCLogger.Log.w("The app has returned an incomplete JSON object -- not adding item to Virtuoso: " + assetUUID);
			// This checked exception is caught per item in processContentItems, so one incomplete
			// item is logged and the remaining items still run.
			throw new MissingDataException("Incomplete: getItemData did not provide mandatory data");
		}
	}
	
	/**
	 * Integrate the item JSON into meaningful items that will be stored in Virtuoso.
	 * @param jsonData	The JSObject containing the item JSON.
	 * @param collectionUUID	The collection identifier to associate with the item JSON.
	 * @return	A new JSONObject with all specified data included in reformatted items.
	 */
	@SuppressLint("DefaultLocale")
	private JSONObject buildItemJson(JSONObject jsonData, String collectionUUID) {
		JSONObject updatedItemJson = null;
		try {
			// copy the json
			updatedItemJson = new JSONObject(jsonData.toString());
			JSONObject metaData = updatedItemJson.optJSONObject(Json.META_DATA);
			// assetUUID comes from remoteUUID. If it is absent the value is null, and org.json's
			// put with a null value removes the key, so isValidItem later finds no assetUUID.
			String assetUUID = Json.getStringOrDefault(jsonData, Json.REMOTE_UUID, null);

			updatedItemJson.put("assetUUID", assetUUID);

			if (!TextUtils.isEmpty(collectionUUID)) {
				updatedItemJson.put(Json.COLLECTION_UUID, collectionUUID);
			} else {
				// A standalone item uses its own asset UUID as its collection UUID. isValidItem
				// treats an item whose two UUIDs are equal as a feed item and skips the file-type
				// checks for it.
				updatedItemJson.put(Json.COLLECTION_UUID, assetUUID);
			}

			int mediaType = -1;

			if (updatedItemJson.has(Json.FEED_TYPE)) {
				// feed_type is copied to FeedType, the key that updateFeed reads.
				updatedItemJson.put("FeedType", updatedItemJson.getString(Json.FEED_TYPE));
			}

			mediaType = Json.getIntOrDefault(updatedItemJson, Json.MEDIA_TYPE, mediaType);

			String downloadUrl = null;
			String mimeType = null;
			if (null != metaData) {
				int expectedSize = metaData.optInt(Json.CONTENT_SIZE, -1);
				updatedItemJson.put("expectedSize", expectedSize);

				if (metaData.has(Json.DOWNLOAD_URL)) {
					downloadUrl = metaData.getString(Json.DOWNLOAD_URL);
					updatedItemJson.put("downloadURL", downloadUrl);
				}
				if(metaData.has(Json.DOWNLOAD_EXPIRY)){
					long downloadExpiry = metaData.optLong(Json.DOWNLOAD_EXPIRY, -1L);
					updatedItemJson.put(Json.EXPIRY_AFTER_DOWNLOAD, downloadExpiry);
				}
				if (metaData.has(Json.AVAILABLE_FROM)) {
					long availableFrom = metaData.optLong(Json.AVAILABLE_FROM, -1L);
					updatedItemJson.put(Json.AVAILABLE_FROM, availableFrom);
				}
				if (metaData.has(Json.EXPIRY_AFTER_PLAY)) {
					long eap = metaData.optLong(Json.EXPIRY_AFTER_PLAY, -1L);
					updatedItemJson.put(Json.EXPIRY_AFTER_PLAY, eap);
				}
				if (metaData.has(Json.MIME)) {
					mimeType = metaData.getString(Json.MIME).toLowerCase().trim();
					updatedItemJson.put("mime", mimeType);
				}
				// A mediaType inside metadata overrides the top-level mediaType read above.
				if(metaData.has(Json.MEDIA_TYPE)) {
					mediaType = Json.getIntOrDefault(metaData, Json.MEDIA_TYPE, mediaType);
				}
			}
			// The media type is inferred only when neither the item nor its metadata supplied one.
			// The URL path suffix is tried first and the mime type second. The query string is not
			// part of the path, so a playlist path ending in .m3u8 still gives HLS even when a
			// token follows it.
			if (mediaType <=-1 ) {
				if (!TextUtils.isEmpty(downloadUrl)) {
					try {
						URL url = new URL(downloadUrl);
						String path = url.getPath().toLowerCase().trim();
						// The path has been lower-cased, so a path ending in /Manifest matches
						// here and gives HSS (5).
						if (path.endsWith("/manifest")) {
							// smooth streaming URLs don't have to have a recognisable extension
							mediaType = Json.Type.HSS;
						}
						if (path.endsWith(".m3u8")) {
							mediaType = Json.Type.HLS;
						}

						if (path.endsWith(".mpd")) {
							mediaType = Json.Type.MPD;
						}
					} catch (MalformedURLException e) {
						CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", e);
					}
				}
				// The mime type is consulted only when the URL path gave no answer. A recognised
				// suffix always wins over the mime type.
				if (mediaType <= -1 && !TextUtils.isEmpty(mimeType)) {
					if ("application/x-mpegurl".equals(mimeType) || "application/vnd.apple.mpegurl".equals(mimeType)) {
						mediaType = Json.Type.HLS;
					} else if ("application/dash+xml".equals(mimeType) || "video/vnd.mpeg.dash.mpd".equals(mimeType)) {
						mediaType = Json.Type.MPD;
					} else {
						// Both video and audio mime types map to VIDEO (2), so either kind becomes
						// a flat file (fileType 1).
						if (mimeType.startsWith("video") || mimeType.startsWith("audio")) {
							mediaType = Json.Type.VIDEO;
						}
					}
				}
			}
			// This maps the inferred media type onto the download engine's file types. HLS (3)
			// gives fileType 4 with subContentType 6, HSS (5) gives 4 with 7, and MPD (6) gives 4
			// with 8. Any other type of 0 or more, including UNKNOWN (0), gives the flat type 1.
			// If no type was found (-1), fileType is left out, so isValidItem rejects the item
			// unless it is a feed item.
			if (mediaType > -1) {
				if (Json.Type.isSegmented(mediaType)) {
					updatedItemJson.put("fileType", 4);
					updatedItemJson.put("subContentType", Json.Type.segmentedSubType(mediaType));
				} else {
					updatedItemJson.put("fileType", 1);
				}
			}
		}
		catch (JSONException e) {
			CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", e);
		}
		return updatedItemJson;
	}
	
	/**
	 * Get data about the item from information included in the JSON info.
	 * @param jsonObject	A JSON object describing the media item.
	 * @return	A JSONObject with important fields specified in the given JSON object.
	 */
	private JSONObject buildItemData(JSONObject jsonObject) {
		return buildItemJson(jsonObject, null);
	}
	
	/**
	 * Copy a json object creating a new one with same key/values
	 * @param processedItemJson
	 * @return
	 */
	private JSONObject copyJson(JSONObject processedItemJson) {
		JSONObject jsonCopy=null;
		try {
			jsonCopy = new JSONObject(processedItemJson.toString());
		} catch (JSONException e) {
			CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", e);
		}
		return jsonCopy;
	}

	/**
	 * Determine if we have enough info to download an item. If there is not enough info the
	 * app needs to return this in the processItem callback. 
	 * @param json	The item JSON to check.
	 * @return	True if the JSON contains all the required data to download an item.
	 */
	boolean isValidItem(JSONObject json) {
		String assetId = Json.getStringOrDefault(json, "assetUUID", "");
		String feedId = Json.getStringOrDefault(json, Json.COLLECTION_UUID, "");
		
		// pre-download checks. Ensure that we have all the required minimal data.
		if (TextUtils.isEmpty(assetId))		{ CnCLogger.Log.i("no ASSET_UUID"); return false; }
		if (TextUtils.isEmpty(feedId))		{ CnCLogger.Log.i("no FEED_UUID"); return false; }
		if (!json.has("downloadURL"))		{ CnCLogger.Log.i("no DOWNLOAD_URL"); return false; }
		// If this is a feed item, then ASSET_TYPE doesn't need to be defined, or known.
		if (!feedId.equals(assetId) ) {
			int type = json.optInt("fileType", -1);
			if ((type != 4 ) && (type != 1)) {
				CnCLogger.Log.i("invalid ASSET_TYPE");
				return false;
			}
			if( type == 4 ){
				int subtype = json.optInt("subContentType", -1);
				if (subtype != 6 && subtype != 7 && subtype != 8) {
					CnCLogger.Log.i("invalid ASSET_SUBTYPE");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Add a file to be downloaded via the Virtuoso download engine. The JSON needs an
	 * assetUUID and a downloadURL. Optionally availableFrom, catalogExpiry, expiryAfterPlay
	 * and expiryAfterDownload may be set; the expiry values default to the backplane settings.
	 *
	 * @param json The JSON representing the file to add
	 * @param feedUUID	The feed UUID that we are processing
	 */
	private void addFlatFile(JSONObject json, String feedUUID){
		String assetUUID = Json.getStringOrDefault(json, "assetUUID", "");
		String downloadUrl = Json.getStringOrDefault(json, "downloadURL", null);
		Json.getLongOrDefault(json, "expectedSize", -1);
		String metaData = Json.getStringOrDefault(json, "assetMetaData", null);
		String mimeType = Json.getStringOrDefault(json, "mime", null);
		
		long expiry = Json.getLongOrDefault(json, "catalogExpiry", -1);
		BackplaneSettings p_settings = BackplaneSettings.getInstance(context, authority);
		long eap = Json.getLongOrDefault(json, "expiryAfterPlay", -1L);
		// A value of -1 means the item did not set it, so the backplane setting is used instead.
		if (eap == -1L) {
			eap = p_settings.getExpiryAfterPlay();
		}
		long ead = Json.getLongOrDefault(json, "expiryAfterDownload", -1L);
		if (ead == -1L) {
			ead = p_settings.getExpiryAfterDownload();
		}
		long availableFrom = Json.getLongOrDefault(json, "availableFrom", -1);
		
		// An asset that is already stored is skipped, and the item observer is not called for it.
		if (!fileExists(authority, assetUUID)) {
			IFile file = null;
			try {
				file = assets.createFileAsset(downloadUrl, assetUUID, mimeType, metaData);
				long now = (System.currentTimeMillis() / 1000);
				
				// Windows are in seconds. A start of 0 or less means available now, and an expiry
				// of 0 or less means the window never ends (Long.MAX_VALUE).
				file.setStartWindow((availableFrom <= 0)?now:availableFrom);
				file.setEndWindow((expiry <= 0)?Long.MAX_VALUE:expiry);
				file.setEap(eap);
				file.setEad(ead);
				((IEngVFile) file).setAutoCreated(true);
				if (!TextUtils.isEmpty(feedUUID))
					((IEngVFile) file).setFeedUuid(feedUUID);
				((IEngVFile) file).setSubscribed(true);
				// Feed items go through the managed feed files. Standalone items go straight to
				// the queue after the service has had a chance to replace the asset.
				if (!TextUtils.isEmpty(feedUUID)) {
					CnCLogger.Log.d("Item(" + assetUUID + ") being processed via feed processing.");
					assets.getManagedFeedFiles().update((IEngVAsset) file);
				} else {
					CnCLogger.Log.d("Item(" + assetUUID + ") is not part of a feed, so adding to queue directly.");
					try {
						// If the remote call fails, the file as created is still queued.
						ISubscriptionsService service = subscriptionsService;
						if (service != null)
							file = (IFile) service.willQueueIdentifier(file);
					} catch(RemoteException e) {
						CnCLogger.Log.e("Could not call into subscriptionsService", e);
					}
					assets.getQueue().add(file);
				}
				if (itemObserver != null) itemObserver.didProcessItem(file);
			} catch (Exception e) {
				CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", e);
			}
		} else {
			CnCLogger.Log.w("item already exists: since correct: " + assetUUID);
		}
	}
	
	/**
	 * This is a mutable holder that the parse observer writes into. Java locals captured by an
	 * anonymous class must be final, so a plain int or boolean could not be updated.
	 */
	static class CompletionState {
		int error = 0;
		boolean addedToQueue = false;
	}

	/**
	 * Add a segmented (HLS, HSS or MPEG-DASH) asset to be downloaded via the Virtuoso download engine.
	 * The JSON needs a fileType of 4, a valid subContentType, an assetUUID and a downloadURL.
	 * Optionally availableFrom, catalogExpiry, expiryAfterPlay and expiryAfterDownload may be set;
	 * the expiry values default to the backplane settings.
	 * <p>
	 * The manifest is parsed synchronously. Nothing is added when the device is offline or
	 * the content cannot be downloaded.
	 * 
	 * @param json The JSON representing the file to add
	 * @param feedUUID	The feed UUID that we are processing
	 */
	public void addSegmentedItem(JSONObject json, String feedUUID){
		CnCLogger.Log.d("addSegmentedItem");
		int fileType = json.optInt("fileType", -1);
		// InvalidParameterException is unchecked, so from addItem it propagates to the per-item
		// catch in processContentItems.
		if (4 != fileType)  {
			throw new InvalidParameterException("not a valid Segmented file media type.");
		}
		int subType = json.optInt("subContentType", -1);
		if ((subType != 6) && (subType != 7) && (subType != 8) ){
			throw new InvalidParameterException("not a valid Segmented file sub type.");
		}
		String assetUUID = Json.getStringOrDefault(json, "assetUUID", "");
		String playlistUrl = Json.getStringOrDefault(json, "downloadURL", null);
		String metaData = Json.getStringOrDefault(json, "assetMetaData", "");
		long expiry = Json.getLongOrDefault(json, "catalogExpiry", -1);
		// This defaults to true and is passed only to the HLS parser.
		boolean isDownloadEnabled = json.optBoolean("downloadEncryptionKeys", true);


		if (!fileExists(authority, assetUUID)) {
			BackplaneSettings p_settings = BackplaneSettings.getInstance(context, authority);
			final long eap = Json.getLongOrDefault(json, "expiryAfterPlay", -1L);
			final long playExpiry = (eap==-1L)? p_settings.getExpiryAfterPlay():eap;

			final long ead = Json.getLongOrDefault(json, "expiryAfterDownload", -1L);
			final long downloadExpiry = (ead==-1L)? p_settings.getExpiryAfterDownload():ead;
			final long availableFrom = Json.getLongOrDefault(json, "availableFrom", -1);
			
			// Only a value of exactly 1 enables download. Any other value makes canDownload return
			// 5.
			int downloadable = Json.getIntOrDefault(json, "downloadEnabled", 1);
			boolean isEnabled = (downloadable == 1);
			
			// This is final so the anonymous observer can write the parse status and queued flag
			// into it.
			final CompletionState state = new CompletionState();
			int canDownload = canDownload(true, isEnabled, expiry);
			
			final long now = System.currentTimeMillis() / 1000;
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			boolean isConnected = (null != info) && info.isConnectedOrConnecting();
			// When the item cannot be downloaded or the device is offline, nothing is queued and
			// didProcessItem is not called.
			if ((canDownload == 1) && isConnected) {
				// special case to make this synchronous
				final CountDownLatch latch = new CountDownLatch(1);
				ISegmentedAssetFromParserObserver parseCompletionObserver = 
					new ISegmentedAssetFromParserObserver() {
						public String didParseSegment(ISegment aSegment) {
							// keep it relative
							return aSegment.getRemotePath();
						}
						public void willAddToQueue(ISegmentedAsset aHlsFile) {
							if (aHlsFile != null) {
								aHlsFile.setStartWindow((availableFrom <= 0)?now:availableFrom);
								aHlsFile.setEndWindow((expiry <= 0)?Long.MAX_VALUE:expiry);
								aHlsFile.setEap(playExpiry);
								aHlsFile.setEad(downloadExpiry);
								if (!TextUtils.isEmpty(feedUUID))
									((IEngVSegmentedFile) aHlsFile).setFeedUuid(feedUUID);
								((IEngVSegmentedFile) aHlsFile).setAutoCreated(true);
								((IEngVSegmentedFile) aHlsFile).setSubscribed(true);
							}
						}

						public void complete(ISegmentedAsset aHlsFile, int aCreateStatus, boolean anAddedToQueue) {
							state.error = aCreateStatus;
							state.addedToQueue = anAddedToQueue;
							if (aHlsFile != null) {
								if (!TextUtils.isEmpty(feedUUID)) {
									assets.getManagedFeedFiles().update((IEngVAsset) aHlsFile);
								} else {
									try {
										ISubscriptionsService service = subscriptionsService;
										if (service != null)
											aHlsFile = (ISegmentedAsset) service.willQueueIdentifier(aHlsFile);
									} catch(RemoteException e) {
										CnCLogger.Log.e("ContentValues", "Could not call into subscriptionsService", e);
									}
									assets.getQueue().add(aHlsFile);
								}
								if (itemObserver != null) itemObserver.didProcessItem(aHlsFile);
							}
							// The count-down must stay last, after state is written and the asset
							// is queued or updated. Otherwise the waiting thread could resume
							// before the asset is recorded.
							latch.countDown();
						}
				};
				try {
					// A standalone item has no bitrate limit. A feed item uses its feed's maximum
					// bitrate, which defaults to -1 when no rule set it.
					int bitrateLimit = Integer.MAX_VALUE;
					if(!TextUtils.isEmpty(feedUUID))
						bitrateLimit = assets.getFeeds().get(feedUUID).getMaxBitRate();
					if (subType == 6) {
						assets.createHLSSegmentedAssetAsync(parseCompletionObserver, new URL(playlistUrl), bitrateLimit, assetUUID, metaData,isDownloadEnabled, false, null);
					} else if (subType == 7) {
						assets.createHSSSegmentedAssetAsync(parseCompletionObserver, new URL(playlistUrl), bitrateLimit, -1, assetUUID, metaData, false, null);
            		} else if (subType == 8) {
						assets.createMPDSegmentedAssetAsync(parseCompletionObserver, new URL(playlistUrl), bitrateLimit, -1, assetUUID, metaData, false, null);
                	}
					// Blocks the calling thread until the observer's complete() counts the latch
					// down. This is what makes the asynchronous manifest parse look synchronous to
					// processSubscriptions, so the next item is not started until this one has
					// been queued or handed to its feed.
					latch.await();
				} catch (MalformedURLException e) {
					CnCLogger.Log.e("problem with hls URL", e);
				} catch (InterruptedException e) {
					CnCLogger.Log.w("Handled Exception awaiting task completion", e);
				}
			} else {
				CnCLogger.Log.w("Can't parse hls item - currently offline: " + assetUUID);
			}
		} else {
			CnCLogger.Log.w("hls item already exists: since correct: " + assetUUID);
		}
	}
	
	/**
	 * Determine if content can be downloaded. This checks
	 * for content and device based conditions that might prevent content being downloaded.
	 * @param isDeviceDownloadable true if the device can download any file
	 * @param isContentDownloadable true if this piece of content can be downloaded
	 * @param expiry the content's catalog expiry time. 
	 * @return a code that indicates whether the content can be downloaded or why not
	 */
	public int canDownload(boolean isDeviceDownloadable, boolean isContentDownloadable, long expiry) {
		// The checks run in this order, so the device code wins. The codes are 6 when the device
		// cannot download, 5 when the content is disabled, 4 when it has expired and 1 when it can
		// download. For example, an expiry of 1000 s with now at 2000 s returns 4.
		if (!isDeviceDownloadable) {
			return 6;
		}
		if (!isContentDownloadable) {
			return 5;
		}
		// An expiry of 0 or less means the content never expires.
		if (expiry <= 0) {
			expiry = Long.MAX_VALUE;
		}
		long now = System.currentTimeMillis() / 1000;
		if (now > expiry) {
			return 4;
		}
		return 1;
	}
	

	
	/**
	 * Check is client is subscribed to FEED by name
	 * @param anAuthority
	 * @param feedUUID
	 * @return
	 */
	public boolean isSubscribed(String anAuthority, String feedUUID) {
		if (context == null) {
			CnCLogger.Log.w("Attempting to check if client is subscribed to a feed, but local Context is null!");
			throw new InvalidParameterException("Invalid Context");
		}
		SubscriptionsRequest request = new SubscriptionsRequest(context, anAuthority);
		
		Bundle data = new Bundle();
		JSONObject response = request.executeToJson(context, data);
		if (Request.isSuccess(response)) {
			try {
				// A feed counts as subscribed only when its UUID exactly equals one string in the
				// server's subscriptions array. A failed request returns false.
				JSONArray subscribedFeeds = response.getJSONArray(Json.SUBSCRIPTIONS);
				String subscribedFeed = null;
				for(int i=0; i<subscribedFeeds.length(); i++) {
					subscribedFeed = subscribedFeeds.getString(i);
					if (subscribedFeed.equals(feedUUID))
						return true;
				}
			} catch (JSONException e) {
				CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", e);
			}
		}
		return false;
	}
	

	
	/**
	 * Check if feed exists (tracking?)
	 * @param aProvider
	 * @param feedUUID
	 * @return
	 */
	public boolean feedExists(String aProvider, String feedUUID) {
		ContentResolver resolver = context.getContentResolver();
		Cursor query = null;
		try {
			query = resolver.query(Feed.FeedColumns.CONTENT_URI(aProvider), null, "feedUuid=?", new String[] { feedUUID }, null);
			if ((query != null) && (query.getCount() > 0)){
				return true;
			}
		} finally {
			if (query != null) {
				query.close();
				query = null;
			}
		}
		return false;
	}

	/**
	 * Check if downloadable file exists
	 * @param aProvider
	 * @param assetUUID
	 * @return
	 */
	private boolean fileExists(String aProvider, String assetUUID) {
		ContentResolver resolver = context.getContentResolver();
		Cursor query = null;
		try {
			query = resolver.query(File.FileColumns.CONTENT_URI(aProvider), null, "assetId=?", new String[] { assetUUID }, null);
			if ((query != null) && (query.getCount() > 0)) {
				return true;
			}
		} finally {
			if (query != null) {
				query.close();
				query = null;
			}
		}
		return false;
	}
	
	/**
	 * Delete the feed that are not found on provisioner
	 * server. This means that the feeds are not subscribed
	 * by the user
	 */
	private void deleteUnsubscribedFeeds() {
		if (context == null) {
			CnCLogger.Log.w("Attempting to delete unsubscribed feeds, but local Context is null!");
			throw new InvalidParameterException("Invalid Context");
		}
		SubscriptionsRequest request = new SubscriptionsRequest(context, authority);
		
		Bundle data = new Bundle();
		JSONObject response = request.executeToJson(context, data);
		if (Request.isSuccess(response)) {
			try {
				JSONArray subscribedFeeds = response.getJSONArray(Json.SUBSCRIPTIONS);
				ContentResolver resolver = context.getContentResolver();
				Cursor query = null;
				String feedUUID = null;
				try {
					query = resolver.query(Feed.FeedColumns.CONTENT_URI(authority), null, null, null, null);
					// Every local feed whose UUID is absent from the server's subscription list is
					// deleted. If the subscriptions request fails, nothing is deleted.
					while ((query != null) && query.moveToNext()) {
						feedUUID = query.getString(query.getColumnIndex("feedUuid"));
						if (!containsSubscription(subscribedFeeds, feedUUID)) {
							CnCLogger.Log.w("Tracking subscription that does not exist on the server -- deleting: " + feedUUID);
							deleteFeed(context, authority, feedUUID);
						}
					}
				} finally {
					if(query!=null){
						query.close();
						query = null;
					}
				}
			} catch (JSONException e) {
				CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", e);
			}
		}
	}

	/**
	 * This does a linear scan with exact string matches. Entries that cannot be read as strings
	 * are skipped.
	 */
	private boolean containsSubscription(JSONArray subscribedFeeds, String feedUUID) {
		String subscribedFeed = null;
		for(int i=0; i<subscribedFeeds.length(); i++) {
			try {
				subscribedFeed = subscribedFeeds.getString(i);
				if (subscribedFeed.equals(feedUUID))
					return true;
			} catch (JSONException e) {
				CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", e);
			}
			
		}
		return false;
		
	}
	
	/**
	 * A feed was found that is no longer subscribed on the
	 * server. So, we should delete it
	 * @param context
	 * @param aProvider
	 * @param feedUUID
	 */
	public static void deleteFeed(Context context, String aProvider, String feedUUID) {
		ContentResolver resolver = context.getContentResolver();
		int rows = resolver.delete(Feed.FeedColumns.CONTENT_URI(aProvider), "feedUuid=?", new String[] { feedUUID });
		// Attached files are updated only when exactly one feed row was deleted.
		if (1 != rows) {
			CnCLogger.Log.w("cannot delete unsubscribed feed from db: " + feedUUID);
		} else {
				//Ok update all our files to make sure nothing points at this feed still and cleanup orphans
				ContentValues values = new ContentValues();
			// This clears the subscription flags on the feed's files so they no longer count as
			// auto-created subscription content.
			values.put("subscribed", 0);
			values.put("autoCreated", 0);
			values.put("subscription_creation_time", 0);
			rows = resolver.update(File.FileColumns.CONTENT_URI(aProvider), values, "feedUuid=?", new String[] { feedUUID });
			if (rows <= 0) {
				CnCLogger.Log.w("no items updated in unsubscribed feed: " + feedUUID);
			}
		}
	}
	
	/**
	 * Thrown when the JSON data lacks mandatory fields.
	 *
	 */
	public class MissingDataException extends Exception {
		private static final long serialVersionUID = 1L;

		public MissingDataException(String msg) {
			super(msg);
		}
		
	}
}
