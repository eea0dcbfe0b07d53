package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuoso.net.security.VSClientExtension;
import com.briridor.virtuoso.net.security.client.IKeyStore;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.BackplaneException;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IBackplane;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IPushRegistrationObserver;
import com.briridor.virtuososdk.client.IService;
import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.client.Observers;
import com.briridor.virtuososdk.client.ServiceException;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.subscriptions.PushTokenManager;
import com.briridor.virtuososdk.utility.ClientStorageInfo;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.net.URL;
import java.security.KeyStoreException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <b>NON-PUBLIC API CLASS</b>
 * <p>
 * The core of the SDK on the client side: it creates and joins the asset manager, the service
 * connector, the backplane, the settings and the registry of the application's authority, and hands
 * the SDK's broadcasts to the application's observers.
 * </p>
 * @hide
 */
public class VirtuosoContentBox {

	/**
	 * The application context, for the asset code that is given no context.
	 */
	static Context context;

	/**
	 * Static, because Android creates a new ClientMessageReceiver for each broadcast.
	 */
	private static final List<Observers.IObserver> observers = new CopyOnWriteArrayList<Observers.IObserver>();

	private final String authority;
	private final RegistryInstance registry;
	private final Settings settings;
	private final BackplaneSettings backplaneSettings;
	private final Assets assets;
	private final ServiceConnector serviceConnector;
	private final Backplane backplane;
	private final ClientStorageInfo storageInfo;

	/**
	 * Builds the parts over the authority named in the application's manifest, creates the SDK's
	 * folders, binds the download service and starts the local playback service.
	 * @param aContext the application context
	 */
	public VirtuosoContentBox(Context aContext) {
		context = aContext;
		authority = CommonUtil.getAuthority(aContext);
		registry = new RegistryInstance(aContext.getContentResolver(), authority);
		settings = Settings.getInstance(aContext, authority);
		backplaneSettings = BackplaneSettings.getInstance(aContext, authority);
		assets = new Assets(aContext, authority);
		serviceConnector = new ServiceConnector(aContext);
		backplane = new Backplane(aContext, authority);
		storageInfo = new ClientStorageInfo(authority, aContext, registry, settings);

		CommonUtil.Directory.createRoot(aContext);
		CommonUtil.Directory.createMediaRoot(aContext);
		// The key store folder is read back from the registry by the SSL set up of the SDK.
		String keyStoreDir = CommonUtil.Directory.createKeyStoreRoot(aContext);
		if (keyStoreDir != null) {
			registry.set(CommonUtil.EXTRA_ROOT_KEYSTORE_DIR, keyStoreDir);
		}

		serviceConnector.bind();
		// The playback service publishes its address through CommonUtil.setProxy once its server runs.
		aContext.startService(new Intent(aContext, VirtuosoClientHTTPService.class));
	}

	/**
	 * The hosting app went to the background: the download service is unbound.
	 */
	public void onPause() {
		serviceConnector.unbind();
	}

	/**
	 * The hosting app came to the foreground: the download service is bound.
	 */
	public void onResume() {
		serviceConnector.bind();
	}

	/**
	 * Saves the backplane details, registers for push and asks the service to register the device.
	 */
	public void startupWithBackplane(URL aBackplaneUrl, String aUser, String aExternalDeviceId, String aPublicKey, String aPrivateKey, IPushRegistrationObserver aObserver) {
		backplaneSettings.setURL(aBackplaneUrl)
				.setUserId(aUser)
				.setExternalDeviceId(aExternalDeviceId)
				.setPublicKey(aPublicKey)
				.setPrivateKey(aPrivateKey)
				.save();
		PushTokenManager.getInstance().register(context, aObserver);
		try {
			backplane.startup();
		} catch (BackplaneException e) {
			CnCLogger.Log.e("Backplane startup failed: " + e.getMessage());
		}
	}

	public IService getService() {
		return serviceConnector;
	}

	public IAssetManager getAssetManager() {
		return assets;
	}

	public ISettings getSettings() {
		return settings;
	}

	public IBackplane getBackplane() {
		return backplane;
	}

	/**
	 * @return the bytes used by all assets
	 */
	public double storageUsed() {
		return assets.usedBytesStorage();
	}

	/**
	 * @return the bytes the SDK may still use
	 */
	public double allowableStorageRemaining() {
		storageInfo.update();
		return storageInfo.getAvailable();
	}

	/**
	 * The download engine's battery rule: a threshold of 0 turns it off, charging with at least 10%
	 * passes, otherwise the level must reach the threshold.
	 */
	public boolean powerStatusOK() {
		int threshold = settings.getBatteryThresholdAsInt();
		BatteryMonitor battery = BatteryMonitor.getInstance();
		int level = battery.getLevel();
		if (threshold == 0 || (battery.isCharging() && level >= 10)) {
			return true;
		}
		return Math.min(100, threshold) <= level;
	}

	public boolean networkStatusOK() {
		return CommonUtil.NetworkHelpers.networkStatusOK(context, cellularDataQuotaOK());
	}

	public boolean diskStatusOK() {
		return CommonUtil.diskStatusIsOkay(storageInfo);
	}

	/**
	 * The downloaded assets must stay below the backplane's permitted downloads, if it sets any.
	 */
	public boolean downloadLimitOK() {
		long allowed = backplaneSettings.getMaxPermittedDownloads();
		if (allowed <= 0) {
			return true;
		}
		Cursor cursor = null;
		try {
			cursor = assets.getDownloaded().getCursor();
			return cursor.getCount() < allowed;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public boolean cellularDataQuotaOK() {
		return CommonUtil.cellularDataQuotaOK(settings, registry);
	}

	/**
	 * @return the bytes downloaded over cellular networks in the quota period
	 */
	public double utilizedCellularDataQuota() {
		return CommonUtil.usedCellQuota(registry);
	}

	/**
	 * Asks the service to subscribe to a feed; the feed is saved once the backplane accepts it.
	 */
	public void subscribe(String aFeedUuid, int aMaxItems, boolean aCanDelete, int aMaxBitRate, boolean aDownloadInSequence, String aFeedType) {
		VirtuosoFeed feed = assets.getFeeds().get(aFeedUuid);
		if (feed == null) {
			return;
		}
		feed.setMaxItems(aMaxItems);
		feed.setAutoDelete(aCanDelete);
		feed.setMaxBitRate(aMaxBitRate);
		feed.setDownloadInSequence(aDownloadInSequence);
		feed.setFeedType(aFeedType);
		Bundle extras = clientExtras();
		extras.putParcelable("virtuoso_feed", feed);
		CommonUtil.Broadcasts.sendBroadcast(authority + "." + CommonUtil.Broadcasts.ACTION_SUBSCRIPTIONS_SUBSCRIBE_REQUEST, extras, VirtuosoService.ServiceMessageReceiver.class);
	}

	/**
	 * Asks the service to unsubscribe from a feed.
	 */
	public void unsubscribe(String aFeedUuid) {
		Bundle extras = clientExtras();
		extras.putString("feedUuid", aFeedUuid);
		CommonUtil.Broadcasts.sendBroadcast(authority + "." + CommonUtil.Broadcasts.ACTION_SUBSCRIPTIONS_UNSUBSCRIBE_REQUEST, extras, VirtuosoService.ServiceMessageReceiver.class);
	}

	/**
	 * Asks the service for the feeds the device is subscribed to; the answer comes to the
	 * subscriptions observers.
	 */
	public void subscriptions() {
		CommonUtil.Broadcasts.sendBroadcast(authority + "." + CommonUtil.Broadcasts.ACTION_SUBSCRIPTIONS_SUBSCRIPTIONS_REQUEST, clientExtras(), VirtuosoService.ServiceMessageReceiver.class);
	}

	public void setFeedMaxItems(String aFeedUuid, int aMaxItems) {
		VirtuosoFeed feed = subscribedFeed(aFeedUuid);
		if (feed != null) {
			feed.setMaxItems(aMaxItems);
			saveFeed(feed);
		}
	}

	public int getFeedMaxItems(String aFeedUuid) {
		VirtuosoFeed feed = assets.getFeeds().get(aFeedUuid);
		return feed == null ? Integer.MAX_VALUE : feed.getMaxItems();
	}

	public void setFeedCanDelete(String aFeedUuid, boolean aCanDelete) {
		VirtuosoFeed feed = subscribedFeed(aFeedUuid);
		if (feed != null) {
			feed.setAutoDelete(aCanDelete);
			saveFeed(feed);
		}
	}

	public boolean getFeedCanDelete(String aFeedUuid) {
		VirtuosoFeed feed = assets.getFeeds().get(aFeedUuid);
		return feed != null && feed.getAutoDelete();
	}

	public void setFeedDownloadInSequence(String aFeedUuid, boolean aDownloadInSequence) {
		VirtuosoFeed feed = subscribedFeed(aFeedUuid);
		if (feed != null) {
			feed.setDownloadInSequence(aDownloadInSequence);
			saveFeed(feed);
		}
	}

	public boolean getFeedDownloadInSequence(String aFeedUuid) {
		VirtuosoFeed feed = assets.getFeeds().get(aFeedUuid);
		return feed != null && feed.getDownloadInSequence();
	}

	public void setFeedMaxBitRate(String aFeedUuid, int aMaxBitRate) {
		VirtuosoFeed feed = subscribedFeed(aFeedUuid);
		if (feed != null) {
			feed.setMaxBitRate(aMaxBitRate);
			saveFeed(feed);
		}
	}

	public int getFeedMaxBitRate(String aFeedUuid) {
		VirtuosoFeed feed = assets.getFeeds().get(aFeedUuid);
		return feed == null ? -1 : feed.getMaxBitRate();
	}

	/**
	 * Makes an asset part of a feed.
	 */
	public void registerItem(String aAuthority, String aFeedUuid, int aAssetId) {
		assets.getManagedFeedFiles().manageAsset(aFeedUuid, aAssetId);
	}

	public void addObserver(Observers.IObserver aObserver) {
		if (aObserver != null && !observers.contains(aObserver)) {
			observers.add(aObserver);
		}
	}

	public void removeObserver(Observers.IObserver aObserver) {
		observers.remove(aObserver);
	}

	/**
	 * @return the client certificate key store, in the folder the constructor created
	 * @throws KeyStoreException if the key store cannot be opened
	 */
	public IKeyStore keyStore() throws KeyStoreException {
		return new VSClientExtension(registry.get(CommonUtil.EXTRA_ROOT_KEYSTORE_DIR), authority);
	}

	/**
	 * Sets the download throttle (1 full speed, up to 100); the service hears of it through the
	 * settings change.
	 */
	public void throttleDownload(int aValue) throws ServiceException {
		settings.setDownloadThrottle(aValue).save();
	}

	public int getThrottleDownload() throws ServiceException {
		return getThrottleDownload(context, authority);
	}

	/**
	 * @return the download throttle of an authority
	 */
	public static int getThrottleDownload(Context aContext, String aAuthority) {
		return Settings.getInstance(aContext, aAuthority).getDownloadThrottle();
	}

	/**
	 * @return the base URL of the local playback server, null while it is not running
	 */
	public static String httpServiceBase() {
		return CommonUtil.getProxy();
	}

	/**
	 * The storage path of a new asset: a folder for a segmented asset, a file for a file asset,
	 * named by the asset's uuid directly under the destination folder that the integrity scan
	 * sweeps.
	 * @return the path, null while the media folder cannot be made
	 */
	public static String getAssetDirectory(IEngVAsset aAsset, ContentResolver aResolver, String aAuthority, Context aContext) {
		CommonUtil.Directory.createMediaRoot(aContext);
		String base = new RegistryInstance(aResolver, aAuthority).GetRegistryBaseDestinationPath(aContext);
		if (TextUtils.isEmpty(base)) {
			CnCLogger.Log.e("No media folder for asset " + aAsset.getUuid());
			return null;
		}
		if (!base.endsWith("/")) {
			base = base + "/";
		}
		String path = base + aAsset.getUuid();
		if (aAsset.getType() == 4) {
			path = path + "/";
			CommonUtil.Directory.mkdirs(path);
		} else {
			CommonUtil.Directory.mkdirs(base);
		}
		return path;
	}

	/**
	 * Works the storage path of an asset out again, as the destination folder may have changed.
	 */
	public static String generateLocalBaseDir(IEngVAsset aAsset, ContentResolver aResolver, String aAuthority, Context aContext) {
		return getAssetDirectory(aAsset, aResolver, aAuthority, aContext);
	}

	private Bundle clientExtras() {
		Bundle extras = new Bundle();
		extras.putString(Common.CLIENT_PACKAGE, authority);
		return extras;
	}

	/**
	 * @return the stored feed, null if the device is not subscribed to it
	 */
	private VirtuosoFeed subscribedFeed(String aFeedUuid) {
		VirtuosoFeed feed = assets.getFeeds().get(aFeedUuid);
		return (feed == null || feed.isNew()) ? null : feed;
	}

	private void saveFeed(VirtuosoFeed aFeed) {
		aFeed.setUpdated();
		assets.getFeeds().save(aFeed);
	}

	/**
	 * Receives the SDK's broadcasts to the application (declared in the SDK manifest) and hands
	 * them to the observers added with addObserver.
	 */
	public static class ClientMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			String action = aIntent.getAction();
			if (action == null) {
				return;
			}
			// The logger's receiver is registered at run time, so it misses this explicit
			// broadcast: it is sent on to it within the application.
			if (action.equals(CommonUtil.Broadcasts.CONFIGURE_VIRTUOSO_SERVICE_LOGGING_INTERNAL)) {
				aContext.sendBroadcast(new Intent(aIntent).setComponent(null).setPackage(aContext.getPackageName()));
				return;
			}
			String authority = CommonUtil.getAuthority(aContext);
			if (authority == null || !action.startsWith(authority + ".")) {
				return;
			}
			String name = action.substring(authority.length());
			Bundle extras = aIntent.getExtras();
			if (extras == null) {
				extras = new Bundle();
			}
			for (Observers.IObserver observer : observers) {
				notifyObserver(observer, name, extras);
			}
		}

		private static void notifyObserver(Observers.IObserver aObserver, String aName, Bundle aExtras) {
			if (aObserver instanceof Observers.IAssetObserver) {
				Observers.IAssetObserver observer = (Observers.IAssetObserver) aObserver;
				IIdentifier file = (IIdentifier) aExtras.getParcelable(Common.Notifications.EXTRA_NOTIFICATION_FILE);
				if (aName.equals(Common.Notifications.INTENT_NOTIFICATION_DOWNLOAD_START)) {
					observer.downloadStarted(file);
				} else if (aName.equals(Common.Notifications.INTENT_NOTIFICATION_DOWNLOAD_UPDATE)) {
					observer.downloadProgress(file);
				} else if (aName.equals(Common.Notifications.INTENT_NOTIFICATION_DOWNLOAD_COMPLETE)) {
					observer.downloadComplete(file);
				} else if (aName.equals(Common.Notifications.INTENT_NOTIFICATION_DOWNLOAD_STOPPED) || aName.equals(Common.Notifications.INTENT_NOTIFICATION_DOWNLOADS_PAUSED)) {
					observer.downloadStopped(file, aExtras.getInt(Common.Notifications.EXTRA_NOTIFICATION_DOWNLOAD_STOP_REASON));
				} else if (aName.equals("." + CommonUtil.Broadcasts.ACTION_ASSET_EXPIRED)) {
					observer.assetExpired(aExtras.getInt("_id"));
				} else if (aName.equals("." + CommonUtil.Broadcasts.ACTION_ASSET_DELETED)) {
					observer.assetDeleted(aExtras.getInt("_id"));
				}
			}
			if (aObserver instanceof Observers.IEngineObserver && aName.equals("." + CommonUtil.Broadcasts.ACTION_ENGINE_STATUS_UPDATE)) {
				((Observers.IEngineObserver) aObserver).engineStatusChanged(aExtras.getInt("engineStatus"));
			}
			if (aObserver instanceof Observers.ISettingsObserver && aName.equals("." + CommonUtil.Broadcasts.INTENT_SETTING_CHANGED)) {
				((Observers.ISettingsObserver) aObserver).settingChanged(aExtras.getInt("flags"));
			}
			if (aObserver instanceof Observers.ISubscriptionsObserver) {
				Observers.ISubscriptionsObserver observer = (Observers.ISubscriptionsObserver) aObserver;
				if (aName.equals("." + CommonUtil.Broadcasts.ACTION_SUBSCRIPTIONS_SUBSCRIBE)) {
					observer.onSubscribe(aExtras.getString("uuid"), result(aExtras));
				} else if (aName.equals("." + CommonUtil.Broadcasts.ACTION_SUBSCRIPTIONS_UNSUBSCRIBE)) {
					observer.onUnsubscribe(aExtras.getString("uuid"), result(aExtras));
				} else if (aName.equals("." + CommonUtil.Broadcasts.ACTION_SUBSCRIPTIONS_SUBSCRIPTIONS)) {
					observer.onSubscriptions(aExtras.getString("uuid"), result(aExtras));
				}
			}
			if (aObserver instanceof Observers.IBackplaneObserver) {
				Observers.IBackplaneObserver observer = (Observers.IBackplaneObserver) aObserver;
				if (aName.equals("." + CommonUtil.Broadcasts.ACTION_REMOTE_KILL)) {
					observer.backplaneCallback(Common.BackplaneCallbackType.REMOTE_WIPE, Common.BackplaneResult.SUCCESS);
				} else if (aName.equals("." + CommonUtil.Broadcasts.ACTION_REGISTERED_DEVICE)
						|| aName.equals("." + CommonUtil.Broadcasts.ACTION_DEREGISTERED_DEVICE)
						|| aName.equals("." + CommonUtil.Broadcasts.ACTION_BACKPLANE_VALIDATION_COMPLETE)
						|| aName.equals("." + CommonUtil.Broadcasts.ACTION_BACKPLANE_SYNC_COMPLETE)
						|| aName.equals("." + CommonUtil.Broadcasts.ACTION_BACKPLANE_DEVICE_NICKNAME_COMPLETE)
						|| aName.equals("." + CommonUtil.Broadcasts.ACTION_BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE)
						|| aName.equals("." + CommonUtil.Broadcasts.ACTION_BACKPLANE_DEVICE_UNREGISTERED)) {
					observer.backplaneCallback(aExtras.getInt("backplane_callback_type"), result(aExtras));
				}
			}
		}

		/**
		 * @return 0 when the request succeeded, else the failure code it reported
		 */
		private static int result(Bundle aExtras) {
			return aExtras.getBoolean("did_fail") ? aExtras.getInt("failure_reason_code") : Common.BackplaneResult.SUCCESS;
		}
	}
}
