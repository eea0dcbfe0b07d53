/*
 * Runs the download engine's control side: it keeps an engine status code, decides through
 * checkPermissions whether a download may proceed, and reports status changes to the state
 * observer as bundles. Status changes go through changeStatus, which notifies only when the code
 * differs unless forced, and then through sendDownloadUpdate. Test values in the bundle field
 * override the battery and network readings that would otherwise come from the monitors. Cellular
 * and storage quotas are synchronized counters in the shared DownloadState, reserved before a
 * check and released or converted afterwards. Cleanup stops the executors and the active thread,
 * then a background thread waits for termination and drops references before telling its observer.
 */
package com.briridor.virtuososdk.download;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.backplane.AssetsViewedRequest;
import com.briridor.virtuososdk.backplane.DownloadEndPermissionRequest;
import com.briridor.virtuososdk.backplane.DownloadsRemovedRequest;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.ICNCRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.internal.interfaces.concurrent.RunnableProvider;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class DownloaderImpl implements DownloaderInterfaces.IDownloader,
	CpuMonitor.ICpUObserver,
	RejectedExecutionHandler{
	
	ExecutorService downloadExecutor;
	OrderedBlockingDeque<DownloadProgressRunnable> pendingQueue;
	CnCThreadPoolExecutor threadPool;
	/**
	 * Both single-thread executors are shut down with shutdownNow in cleanup; serviceExecutor runs
	 * the backplane requests in sendPermissionRequests.
	 */
	ExecutorService rejectExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", 5));
	ExecutorService serviceExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("svc", 5));
	VirtuosoEngineStatus engineStatus = null;
	/**
	 * Holds "battery_threshold", copied from settings; powerStatusOK and checkPermissions read a
	 * missing entry as -1 and then refuse power or block the download.
	 */
	private Bundle pendingBundle = new Bundle();
	/**
	 * Test overrides for charging, battery level and the wifi and cell switches; a key present
	 * here wins over the battery monitor reading, and clearTestSettings empties it.
	 */
	private Bundle bundle = new Bundle();
	private final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
	/**
	 * Set from the persisted state in InitiliazationComplete; while true, checkPermissions returns
	 * 5 whatever the engine status is.
	 */
	private boolean paused = false;
	int activeCount = 0;
	ThreadPoolHook poolHook;
	CnCReentrantLock.AwaitableCondition awaitCondition;
	/**
	 * Compared with System.currentTimeMillis()/1000, so it is in seconds; once reached, each
	 * permission check calls SetExpired on the provider.
	 */
	long expiryTime = 0L;
	private DownloadState state;
	private BatteryMonitor batteryMonitor;
	private DownloaderInterfaces.DownloadProvider downloadProvider;
	private CpuMonitor cpuMonitor;
	private RegistryInstance registry;
	private Settings settings;
	private BackplaneSettings backplaneSettings;
	private HandlerThread handlerThread;
	private Handler handler;
	List<DownloadDependency> dependencies = new ArrayList<>();
	
	/**
	 * Predicate that is complete once none of the listed dependencies is still outstanding for a given dependency.
	 */
	static class DependencyPredicate implements CnCReentrantLock.Predicate {
		private List<DownloadDependency> dependencies;
		
		public DependencyPredicate(List<DownloadDependency> dependencies) {
			this.dependencies = dependencies;
		}
		
		/**
		 * Ready when the dependency has no dependencies, or when it depends on none of the listed
		 * entries; the first listed entry it depends on makes the result false.
		 */
		public boolean isReady(DownloadDependency dependency) {
			if (dependency.hasDependencies()) {
				for (DownloadDependency other : dependencies) {
					if (dependency.dependsOn(other)) {
						CnCLogger.Log.dev("Dependancy : " + other + " not yet complete for " + dependency);
						return false;
					}
				}
				CnCLogger.Log.dev("Dependancies for " + dependency + "completed ");
			}
			return true;
		}
		
		@Override
		public boolean complete(Object o) {
			return isReady((DownloadDependency) o);
		}
	}
	
	/**
	 * Used for rejected work: it unwraps a DependantTask, marks the inner DownloadProgressRunnable
	 * as rejected and submits it to the given executor while holding the lock; any other kind of
	 * task is dropped.
	 */
	static class DependantTaskRunner implements Runnable {
		private final Runnable task;
		private final ThreadPoolExecutor executor;
		private final CnCReentrantLock lock;
		
		DependantTaskRunner(final Runnable newTask, ThreadPoolExecutor newExecutor, CnCReentrantLock newLock) {
			task = newTask;
			executor = newExecutor;
			lock = newLock;
		}
		
		@Override
		public void run() {
			if (task instanceof CnCDependancyExecutor.DependantTask) {
				try
				{
					lock.lock();
					// The cast throws ClassCastException if the wrapped runnable is not a
					// DownloadProgressRunnable; the finally block still releases the lock.
					DownloadProgressRunnable dp = (DownloadProgressRunnable)((CnCDependancyExecutor.DependantTask)task).Runnable();
					dp.setRejected(true);
					executor.submit(dp);				
				}
				finally
				{
					lock.unlock();
				}
			}
		}

	}
	
	/**
	 * Maps codes 0 to 6 to names for logging; any other value gives "INVALID".
	 */
	private String statusName(int status) {
		String statusName = "INVALID";
		switch (status) {
		case 0:
			statusName = "DOWNLOADING";
			break;
		case 1:
			statusName = "IDLE";
			break;
		case 2:
			statusName = "PAUSED";
			break;
		case 3:
			statusName = "DISABLED";
			break;
		case 4:
			statusName = "BLOCKED";
			break;
		case 5:
			statusName = "ERROR";
			break;
		case 6:
			statusName = "AUTH_FAILURE";
			break;
		}
		
		return statusName;
	}
	
	/**
	 * Reads engineStatus before it changes, so it has to run before setStatus; changeStatus calls
	 * it first for that reason.
	 */
	private void logStatusChange(int newStatusValue)
	{
		String log = "OLD: " + statusName(engineStatus.status());
		log += " NEW: " + statusName(newStatusValue);

		String logTag = "com.briridor.virtuososdk.HARNESS_NOTIFICATION_SENDER";
		String logMsg = log;
		
		CnCLogger.Log.d(logTag, logMsg);
	}
	
	/**
	 * With alwaysSend false a repeat of the current code is only logged; with true the same status
	 * is sent again.
	 */
	private void changeStatus(int newStatus, Bundle bundle2, boolean alwaysSend){
		CnCLogger.Log.d( "c[ " + state.authority+ "] Engine changing status: from "
			    + engineStatus.status() + " to " + newStatus);
		 if((newStatus != engineStatus.status()) || alwaysSend){
			logStatusChange(newStatus);
			Bundle bundle;
			if (bundle2 == null) {
				bundle = new Bundle();
			} else {
				bundle = bundle2;
			}
			// Going from IDLE (1) to ERROR (5) marks the bundle so that no stop notification is
			// issued for this change.
			if((engineStatus.status() == 1) && (newStatus == 5)) {
				bundle.putBoolean("DO_NOT_ISSUE_STOP_NOTIFICATON", true);
			}
			engineStatus.setStatus(newStatus);
			engineStatus.setExtras(bundle);
			// The observer receives a separate status object carrying the same bundle, sent with
			// update mask 0.
			VirtuosoEngineStatus status = new VirtuosoEngineStatus();
			status.setExtras(bundle);
			status.setStatus(newStatus);
			sendDownloadUpdate(0, status);
		 } else {
		    CnCLogger.Log.i("Status is the same not sending status change");
		 }
	}
	
	/**
	 * An empty or missing registry value gives 0; a non-numeric value makes parseInt throw
	 * NumberFormatException to the caller.
	 */
	int getFeatureFlags() {
		int flags;
		String flagsString = registry.get("sdkfeatureflags");
		if (TextUtils.isEmpty(flagsString)) {
			flags = 0;
		} else {
			flags = Integer.parseInt(flagsString);
		}
		return flags;
	}
	
	/**
	 * Bit 0 picks the status: flags 3 give 3 & 1 = 1 and post 4 (BLOCKED); flags 2 give 0, post 5
	 * (ERROR) and then a stop notification.
	 */
	private void setStatusFromFeatures(Bundle bundle) {
		if (1 == (getFeatureFlags() & 1)) {
			postEventWithBundle(4, bundle);
		} else {
			postEventWithBundle(5, bundle);
			sendStopNotification();
		}
	}
	
	private void setIdle() {
		postEvent(1);		
	}
	
	private void sendStopNotification()
	{
		Bundle bundle = new Bundle();
		bundle.putBoolean("DO_NOT_ISSUE_STOP_NOTIFICATON", true);
		postEventWithBundle(1, bundle);
	}

	
	/**
	 * state.observer is set to null at the end of cleanup, so updates are only delivered before
	 * that point.
	 */
	private void sendDownloadUpdate(int mask, Parcelable update){
		Bundle bundle = new Bundle();
		bundle.putInt("download_update_type", mask);
		bundle.putParcelable("download_update_data", update);
		state.observer.downloadUpdate(this, mask, bundle);
	}
		
	public void setAuthFailure() {
		postEvent(6);
	}
	
	public void clearAuthFailure() {
		// Only acts while the status is AUTH_FAILURE (6).
		if (engineStatus.status() == 6) {
			if (0 != 0) {
				setIdle();
			} else {
				// Writes IDLE straight into engineStatus, so no update is sent to the observer.
				engineStatus.setStatus(1);
			}
		}
	}
	
	/**
	 * Callbacks fire only on a real change: old charging false and new true fires
	 * onPowerConnected; a key that was not stored before fires whatever its value. A null bundle
	 * changes nothing and fires nothing.
	 */
	@Override
	public void setTestSettings(final Bundle bundle) {
		boolean firePowerConnected = false;
		boolean firePowerDisconnected = false;
		boolean fireBatteryLevelChange = false;
		if(bundle != null) {
			if(this.bundle.containsKey("battery_charging") && bundle.containsKey("battery_charging")){
				boolean oldPower = this.bundle.getBoolean("battery_charging");
				boolean newPower = bundle.getBoolean("battery_charging");
				if(newPower != oldPower){
					if(newPower){
						firePowerConnected = true;
					}
					else{
						firePowerDisconnected = true;
					}
				}
			}
			else if(bundle.containsKey("battery_charging")){
				if(bundle.getBoolean("battery_charging")){
					firePowerConnected = true;
				}
				else{
					firePowerDisconnected = true;
				}
			}
			if(this.bundle.containsKey("battery_level") && bundle.containsKey("battery_level")){
				int oldLevel = this.bundle.getInt("battery_level");
				int newLevel = bundle.getInt("battery_level");
				if(newLevel != oldLevel){
					fireBatteryLevelChange = true;
				}
			}
			else if(bundle.containsKey("battery_level")){
				fireBatteryLevelChange = true;
			}
			
			// The merge happens after the comparison, so the old values above are the ones stored
			// before this call.
			this.bundle.putAll(bundle);
			// Tested on the merged bundle, so a wifi switch stored by an earlier call is applied
			// again on every later call that passes a non-null bundle.
			if(this.bundle.containsKey("enable_download_wifi")){
				WifiManager wifiManager = (WifiManager) CommonUtil.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				if(wifiManager != null){
					wifiManager.setWifiEnabled(this.bundle.getBoolean("enable_download_wifi"));
				}
			}
		}
		
		// Callbacks run after the merge, so they and the level passed below see the new values.
		if (firePowerConnected) {
			onPowerConnected();
		}
		if (firePowerDisconnected) {
			onPowerDisconnected();
		}
		if (fireBatteryLevelChange) {
			onBatteryLevelChanged(DownloaderImpl.this.bundle.getInt("battery_level"));
		}
	}
	
	@Override
	public void clearTestSettings() {
		bundle.clear();
		
	}
	
	private Bundle clientHeaders = null;

	/**
	 * Refreshes the threshold and then calls onBatteryLevelChanged with -1 rather than a measured
	 * level.
	 */
	@Override
	public void BatterySettingChanged() {
		pendingBundle.putInt("battery_threshold", settings.getBatteryThresholdAsInt());
		onBatteryLevelChanged(-1);
		
	}

	@Override
	public void InitiliazationComplete() {
		pendingBundle.putInt("battery_threshold", settings.getBatteryThresholdAsInt());	
		
		this.setClientConfiguration(settings.getGlobalRequestHeaders(), settings.getHTTPConnectionTimeout(), settings.getHTTPSocketTimeout());
		
		// A missing or non-numeric persisted state fails to parse and leaves the default 1 (IDLE).
		String persistedState = registry.get("downloader_init_state");
		int state = 1;
		try {
			state = Integer.parseInt(persistedState);
		} catch (Exception e) {
			CnCLogger.Log.w("error parsing state defaulting to IDLE");
		}
		
		// IDLE goes through setIdle; any other code is posted as is, and only 2 sets paused, so
		// "2" gives paused true and postEvent(2).
		if (state == 1) {
			this.setIdle();
		} else {
			paused = (state == 2);
			postEvent(state);
		}
		scheduleHandling(this);
	}

	/**
	 * Ordering matters: pending cleanup messages and CPU callbacks are removed and the pool is
	 * marked as shutting down before the active download is suspended and killed with code 519, so
	 * no new work starts while it stops.
	 */
	@Override
	public void cleanup(final DownloaderInterfaces.IDownloaderCleanupObserver observer) {
		CnCLogger.Log.d("Called cleanup on downloader");
		removeCleanupMessage(this);
		cpuMonitor.removeObserver(this);
		((DownloadHandler) handler).cancel();
		poolHook.markShuttingDown();
		final DownloadThread activeDownload = activeThread.get();
		if(activeDownload != null) {
			try {
				activeDownload.setSuspended(true);
				// Any exception from suspending or killing the download is ignored so that
				// shutdown continues.
				activeDownload.killDownload(519, this);
			} catch (Exception e) {
			}
		}
		rejectExecutor.shutdownNow();
		serviceExecutor.shutdownNow();
		downloadExecutor.shutdownNow();
		
		// The waits run on a new thread so that the caller is not blocked; together they can take
		// up to 60 + 10 + 60 seconds.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					downloadExecutor.awaitTermination(60, TimeUnit.SECONDS);
				} catch (InterruptedException e1) {
					CnCLogger.Log.w("Exception while awaiting thread pool termination");
				}
				downloadExecutor = null;
				if(activeDownload != null) {
					try {
						// Waits up to 10 seconds on the download thread's start latch before its
						// references are cleared.
						activeDownload.getStartLatch().await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						CnCLogger.Log.w("Exception while awaiting download thread termination");
					}
				}

				activeThread.set(null);
				// The hook is detached before the pool shuts down, and the pool is awaited before
				// poolHook is released.
				threadPool.setHook(null);
				threadPool.shutdown();
				try {
					threadPool.awaitTermination(60, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					CnCLogger.Log.w("Exception while awaiting thread pool termination");
				}
				threadPool = null;
				poolHook.release();
				poolHook = null;
				state.observer = null;
				cpuMonitor = null;
				handler.removeMessages(1);
				handler.removeMessages(2);
				handlerThread.quit();
				if (activeDownload != null) {
					activeDownload.clearReferences();
				}
				// The observer is told only after every executor has been awaited and every
				// reference cleared.
				if(observer != null) {
					observer.cleanupComplete();
				}
				CnCLogger.Log.d("Downloader shutdown complete");
			}
		}).start();
		
	}

	private static class ProgressState {
		boolean active = false;
		long since = 0;
		int attempts = 0;
	}
	
	/**
	 * Reasons a download may be stopped.
	 */
	public static final class StopReason {
		
		/** Represents a no stop condition */
		public static final int NONE = 0;
		public static final int BLOCKED = 1;
		public static final int PRIORITY_CHANGE = 2;
		public static final int FILE_REMOVED = 3;
		public static final int FILE_EXPIRED = 4;
	
	}
	
	/**
	 * Helper class to store the current stop state with synchronized access.
	 */
	public static class DownloadStop {
		private volatile boolean stopRequested = false;
		int stopCount = 0;
		int pauseCount = 0;
		
		public synchronized void stop(boolean stop){
			stopRequested = stop;
		}
		
		public synchronized boolean isSet(){
			return stopRequested;
		}
		
		synchronized void reset() {
			stopRequested = false;
			stopCount = 0;
			pauseCount = 0;
		}
	}
	
	DownloadStop downloadStop = new DownloadStop();
	
	/**
	 * Removes only cleanup messages (what 2) whose obj is this downloader, which cancels a pending
	 * scheduleCleanup.
	 */
	void removeCleanupMessage(DownloaderInterfaces.IDownloader downloader) {
		handler.removeMessages(2, downloader);
	}
	
	/**
	 * Schedules a delayed cleanup call for the given downloader.
	 */
	void scheduleCleanup(DownloaderInterfaces.IDownloader downloader) {
		Message cleanupMessage = new Message();
		cleanupMessage.what = 2;
		cleanupMessage.obj = downloader;
		handler.sendMessageDelayed(cleanupMessage, 3000L);
	}
	
	/**
	 * Posts what 3 after 10 seconds, with the downloader and thread packed in a DownloadHolder
	 * because a Message has one obj field.
	 */
	void scheduleThreadTimeout(DownloaderImpl downloader, DownloadThread thread) {
		Message cleanupMessage = new Message();
		cleanupMessage.what = 3;
		DownloadHolder holder = new DownloadHolder();
		holder.owner = downloader;
		holder.thread = thread;
		cleanupMessage.obj = holder;
		handler.sendMessageDelayed(cleanupMessage, 10000L);
	}
	
	private static class DownloadHolder {
		public DownloaderImpl owner;
		public DownloadThread thread;		
	}
	
	/**
	 * Trace: a missing threshold gives false; 0 gives true; charging at 10% or more gives true;
	 * otherwise the level must reach the threshold capped at 100, so a threshold of 30 with 25%
	 * not charging gives false. A negative level is not replaced by 100 here as it is in
	 * checkPermissions.
	 */
	@Override
	public boolean powerStatusOK(){
		Bundle bundle = pendingBundle;
		int battLimit = bundle.getInt("battery_threshold", -1);
		if(battLimit < 0){
			CnCLogger.Log.d("Negative value for battery limit");
			return false;
		}
		boolean batteryCharging = this.bundle.getBoolean("battery_charging", batteryMonitor.isCharging());
		int batteryLevel = this.bundle.getInt("battery_level", batteryMonitor.getLevel());
		//make sure we are charging and at least 10%
		if(battLimit == 0 || (batteryCharging && batteryLevel >= 10)){
			return true;
		}
		
		battLimit = Math.min(100, battLimit);
		
		return battLimit <= batteryLevel;
	}
	
	public boolean networkStatusOK(boolean allowBackground){
		return CommonUtil.NetworkHelpers.networkStatusOK(state.context, allowBackground);
	}
	
	
	/**
	 * Checks run in a fixed order and the first failure returns its code: 6 auth or licence, 5
	 * paused, 1 cellular, 7 wifi disabled or no network, 4 storage, 8 download limit, 2 battery,
	 * else 0.
	 */
	int checkPermissions() {
		CnCLogger.Log.v( "CHECKING PERMISSIONS");
		if(engineStatus.status() == 6) {
			return 6;
		}
		
		Common.LicenseError error = new CommonUtil.LicenseVerifier(backplaneSettings, registry).verify().getLicenseState();
		if(error.getError() != 0 && !backplaneSettings.getBackplaneFeatureDisabled()) {
			CnCLogger.Log.d("Licence check " + error);
			return 6;
		}
		
		if(engineStatus.status() == 2 || paused) {
			return 5;
		}
		
		// The expiry is only signalled to the provider; it does not block the download here.
		if (expiryTime <= System.currentTimeMillis()/1000) {
			downloadProvider.SetExpired();
		}
		
		boolean isCell = false;
		boolean isWifi = true;
		
		ConnectivityManager cm = (ConnectivityManager)state.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mCurrentNetworkInfo = cm.getActiveNetworkInfo();
		
		// Refreshes the remembered network when the live one differs in type or connected state,
		// or when it has gone away.
		if (mCurrentNetworkInfo !=null && (activeNetwork == null || 
				activeNetwork.getType() != mCurrentNetworkInfo.getType() || 
				!(activeNetwork.isConnected() == mCurrentNetworkInfo.isConnected()))) {
			CnCLogger.Log.d("Resetting network info from permissions check");
			onConnectivityChange(mCurrentNetworkInfo,!mCurrentNetworkInfo.isAvailable());
		} else if (mCurrentNetworkInfo == null && activeNetwork != null) {
			CnCLogger.Log.d("Resetting network info to NULL from permissions check");
			onConnectivityChange(null,true);
		}
		
		// With no remembered network isWifi stays true, so a disabled wifi switch returns 7, which
		// is also the no-network code.
		if(activeNetwork != null) {
			isCell = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
			isWifi = !isCell;
		}
		
		if (!isWifi) {
			CnCLogger.Log.d( "CHECKING PERMISSIONS WITH A CELL CONNECTION.");
		}
		
		// Reserves a one-byte probe against the cell quota; when the download is blocked the probe
		// is released again.
		if(isCell && (!reserveCellQuota(1) || !this.bundle.getBoolean("enable_download_cell", true))){
			releaseCellUsage(1);
			CnCLogger.Log.i("c[ " + state.authority+ "] Blocking download because of cellular "
					+ "considerations");
			CnCLogger.Log.i("c[ " + state.authority + String.format(Locale.US,"] Allowed Cell: %1$,.2f Current Usage: %2$,.2f", state.averageRate, state.lastRate));
			return 1;
		}
		if(isWifi&&!this.bundle.getBoolean("enable_download_wifi", true)){
			
			return 7;
		}
		
		if (activeNetwork == null
				|| (activeNetwork != null && !activeNetwork.isAvailable())) {
			CnCLogger.Log.i("c[ " + state.authority+ "] Blocking download because of no network");
			return 7;
		}
		
		
		// storageOkay(1) adds a one-byte probe to the pending storage; a passing check removes it
		// with releaseStorage.
		if(!storageOkay(1)){
            CnCLogger.Log.i("c[ " + state.authority+ "] Blocking download because storage not available");
			return 4;
		}
		else{
			releaseStorage(1);
		}

		if(!downloadsOkay()){
			CnCLogger.Log.i("c[ " + state.authority + "] Blocking download because download limit reached");
			return 8;
		}

		int battLimit = pendingBundle.getInt("battery_threshold", -1);
		if(battLimit < 0){
            CnCLogger.Log.i("c[ " + state.authority + "] Blocking download for battery because we could not get the setting from the bundle!!");
			return 2;
		}
		
		// A threshold of 0 skips the battery check; an unknown (negative) level counts as 100.
		// Example: threshold 20, not charging, level 15 returns 2; charging at 50% passes.
		if(battLimit > 0){
			int batteryLevel = this.bundle.getInt("battery_level", batteryMonitor.getLevel());
			if(batteryLevel < 0){
                CnCLogger.Log.i("c[ " + state.authority+ "] battery level not known, Setting as if full");
				batteryLevel = 100;
			}
			String batt = "battery level (" + batteryLevel +  ") setting (";
			battLimit = Math.min(100, battLimit);
			batt += Integer.toString(battLimit) + ") charging = ";
			boolean batteryCharging = this.bundle.getBoolean("battery_charging", batteryMonitor.isCharging());
			batt += batteryCharging;
			if(!batteryCharging || batteryLevel < 10){
				CnCLogger.Log.i("c[ " + state.authority + "] " + batt);
				if (battLimit > batteryLevel) {
					CnCLogger.Log.i("c[ " + state.authority + "] Blocking " +
									"download" + " because battery level (" + 
									Integer.toString(batteryLevel) + ") < setting (" +
									Integer.toString(battLimit) + ")");
					return 2;
				}
			}
		}
		return 0;
	}
	
	/**
	 * averageRate is the allowed cellular amount, lastRate the amount used and expectedSize the
	 * amount reserved: allowed 100, used 60 and reserved 39 pass a 1-byte request and leave 40
	 * reserved, so the next 1-byte request fails.
	 */
	private synchronized boolean reserveCellQuota(int bytes){
		boolean ok;
		ok = state.averageRate >= (state.lastRate + state.expectedSize + bytes);
		if(ok)
			state.expectedSize += bytes;
		return ok;
	}

	private synchronized double availableCellQuota(){
		return state.averageRate - state.lastRate - state.expectedSize;
	}
	
	/**
	 * Moves bytes from reserved to used.
	 */
	private synchronized void addCellUsage(int bytes){
		state.lastRate += bytes;
		releaseCellUsage(bytes);
	}
	
	/**
	 * Reserved bytes never go below zero, so releasing more than was reserved leaves 0.
	 */
	private synchronized void releaseCellUsage(int bytes){
		state.expectedSize -= bytes;
		if (state.expectedSize < 0){
			state.expectedSize = 0;
		}
	}
	
	/**
	 * Moves bytes from the pending total added by storageOkay to the counted usage in peakRate.
	 */
	private synchronized void reserveStorage(int bytes){
		state.peakRate += bytes;
		state.speedAverage -= bytes;
	}
	
	private synchronized void releaseStorage(int bytes){
		state.speedAverage -= bytes;
	}
	
	/**
	 * Every 30 seconds the allowed quota is fetched again; if it shrank, usage drops by the
	 * decrease (previous 1000, new 800, usage 300 gives 100), clamped at 0, and if it did not
	 * shrink, usage restarts at 0.
	 */
	public synchronized boolean storageOkay(int bytes){
		
		long delta = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - state.startTime);
		if (delta > 30L)
		{
            CnCLogger.Log.dev("Previous allowed storage: " + Double.toString(state.bytesMark));
            CnCLogger.Log.dev("Previous current storage: " + Double.toString(state.peakRate));
            CnCLogger.Log.dev("Previous available storage: " + Double.toString(state.bytesMark-state.peakRate));
			
			// Reset the timer and and update bytes allowed
			double previousAllowed = state.bytesMark;
			state.startTime = System.nanoTime();
			state.bytesMark = downloadProvider.getAllowedStorageQuota(this);
			
			// Now we need to adjust our storage allocation.  If its gone down, then remove the decrease from our quota usage
			if (state.bytesMark < previousAllowed)
			{
				double decrease = previousAllowed - state.bytesMark;
				state.peakRate -= decrease;
				if (state.peakRate < 0.0) 
				{
					// set to zero as a safecheck
					state.peakRate = 0.0;
				}
			}
			else 
			{
				// We can reset our previous estimate as we've done a check.
				state.peakRate = 0.0;
			}
			
            CnCLogger.Log.dev("New allowed storage: " + Double.toString(state.bytesMark));
            CnCLogger.Log.dev("New current storage: " + Double.toString(state.peakRate));
            CnCLogger.Log.dev("New available storage: " + Double.toString(state.bytesMark-state.peakRate));
		}
		
		// The requested bytes are added to the pending total whatever the result, and a caller
		// takes them back with releaseStorage or reserveStorage.
		boolean ok = state.bytesMark >= state.peakRate + bytes + state.speedAverage; 
		state.speedAverage += bytes; 

		return ok;
	}
	
	synchronized double availableStorage(){
		return state.bytesMark - state.peakRate - state.speedAverage;
	}

	/**
	 * A limit of 0 or less means unlimited; otherwise the downloaded assets are counted through a
	 * cursor closed in finally, so a limit of 5 with 5 downloaded gives false.
	 */
	public boolean downloadsOkay(){
		long allowed = backplaneSettings.getMaxPermittedDownloads();

		// if we're not limiting the number of downloads - always return true
		if (allowed <= 0)
		{
			CnCLogger.Log.d("c[ " + state.authority + " ] Current Downloads[" + Long.toString(0) + "] Allowed Downloads[unlimited]");
			return true;
		}

        Cursor cursor = null;
        final long downloadedCount;
        try
        {
            cursor = state.assets.getDownloaded().getCursor();
            downloadedCount = cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

		CnCLogger.Log.d("c[ " + state.authority + " ] Current Downloads[" + Long.toString(downloadedCount) +  "] Allowed Downloads[" + Long.toString(allowed) + "]");
		return downloadedCount < allowed;
	}
	
	ProgressState retryState = new ProgressState();
	
	/**
	 * The last network seen, compared with the live network in checkPermissions.
	 */
	private NetworkInfo activeNetwork;
	private long lastCheckTime = 0;
	CpuMonitor.CpuInfo cpuInfo;
	
	/**
	 * Sums bytes and elapsed milliseconds since the previous call; once the elapsed time reaches
	 * the limit, the next call zeroes both and drops that call's bytes. markStart sets the
	 * reference time, and without it the first interval is measured from 0.
	 */
	static class ThroughputMeter implements DownloaderInterfaces.IThroughput{
		private double totalBytes = 0;
		private long elapsedMillis = 0;
		private long lastTime = 0;
		private long limitMillis = Long.MAX_VALUE;
		
		ThroughputMeter() {
			
		}
		
		ThroughputMeter(long limit) {
			limitMillis = limit;
		}
		
		public void markStart(){
			lastTime = new Date().getTime();
		}

		public synchronized void addBytes(long bytes) {

			long current = new Date().getTime();
			if(DownloaderImpl.ThroughputMeter.this.elapsedMillis >= DownloaderImpl.ThroughputMeter.this.limitMillis) {
				DownloaderImpl.ThroughputMeter.this.elapsedMillis = 0;
				DownloaderImpl.ThroughputMeter.this.totalBytes = 0;
			}else {
				elapsedMillis += current - lastTime;
				totalBytes += bytes;
			}
			lastTime = current;
			
		}

		@Override
		public double mbs() {
			// Whole seconds only, so under one second gives 0.0; 2,621,440 bytes over 5000 ms give
			// 2621440 / 131072 = 20, divided by 5 seconds = 4.0.
			long seconds = elapsedMillis / 1000;
			if(seconds > 0) {
				return totalBytes / (128.0 * 1024.0)/seconds;
			} else {
				return 0.0;
			}
		}
		
		public void reset(){
			elapsedMillis = 0;
			totalBytes = 0;
		}
	}

    /**
     * Runs the three backplane requests in order on serviceExecutor and blocks on get() until they
     * finish; any exception, including rejection after shutdown or interruption, is printed and
     * swallowed.
     */
    private void sendPermissionRequests()
    {
        try {
            serviceExecutor.submit(RunnableProvider.get(6, "PermissionRequest", null,
                new ICNCRunnable() {
                    @Override
                    public void run() {
                        DownloadEndPermissionRequest endRequest = new DownloadEndPermissionRequest(state.context, state.authority);
                        endRequest.executeToJson(state.context, new Bundle());
                        DownloadsRemovedRequest removedRequest = new DownloadsRemovedRequest(state.context, state.authority);
                        removedRequest.executeToJson(state.context, new Bundle());
                        AssetsViewedRequest viewedRequest = new AssetsViewedRequest(state.context, state.authority);
                        viewedRequest.executeToJson(state.context, new Bundle());
                    }
                }
            )).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static class DownloadThread extends Thread {
		private AtomicInteger activeCount = new AtomicInteger();
		/**
		 * cleanup waits on this latch for up to 10 seconds before it clears the thread's
		 * references.
		 */
		private CountDownLatch startLatch;
		private Object monitor = new Object();
		private DownloaderImpl owner;
		private long startTime = 0;
		private IEngVAsset asset;
	}
}
