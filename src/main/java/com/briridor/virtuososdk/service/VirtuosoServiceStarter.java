package com.briridor.virtuososdk.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * The receiver which starts the download service.
 * <p>
 * Clients extend this class and declare the subclass as a receiver in their manifest; the SDK finds it there.
 * The subclass provides the notification shown while the service runs in the foreground
 * ({@link CnCForegroundServiceHandler#getForegroundServiceNotification(Context, Intent)}) and receives every
 * intent after it has been handled here ({@link CnCForegroundServiceHandler#handleReceivedIntent(Context, Intent)}).
 * </p>
 * <p>
 * These actions start the service with the same action and extras:
 * virtuoso.intent.action.START_SERVICE, virtuoso.intent.action.DOWNLOAD_UPDATE,
 * virtuoso.intent.action.BACKPLANE_SYNC_DEVICE (the periodic sync alarm and push messages),
 * virtuoso.intent.action.CONFIGURE_VIRTUOSO_SERVICE_LOGGING (extras "filelog" and "loglevel") and
 * android.intent.action.BOOT_COMPLETED.
 * </p>
 */
public abstract class VirtuosoServiceStarter extends CnCForegroundServiceHandler {

	/**
	 * The wake lock taken for a sync request; the service releases it once the sync is done or not needed.
	 */
	private static final String SYNC_WAKE_LOCK = "VirtuosoServiceStarter:handleDownloadAvailable";

	public VirtuosoServiceStarter() {
	}

	@Override
	protected void internalHandleReceivedIntent(Context context, Intent anIntent) {
		String action = anIntent.getAction();
		boolean sync = CommonUtil.Broadcasts.ACTION_BACKPLANE_SYNC_DEVICE.equals(action);
		if (!sync
				&& !CommonUtil.Broadcasts.INTENT_START_SERVICE.equals(action)
				&& !CommonUtil.Broadcasts.INTENT_DOWNLOAD_UPDATE.equals(action)
				&& !"virtuoso.intent.action.CONFIGURE_VIRTUOSO_SERVICE_LOGGING".equals(action)
				&& !CommonUtil.INTENT_BOOT.equals(action)) {
			return;
		}

		CnCLogger.Log.d("Service starter received " + action);
		Intent serviceIntent = new Intent(action);
		Bundle extras = anIntent.getExtras();
		if (extras != null) {
			serviceIntent.putExtras(extras);
		}

		if (sync && !serviceIntent.hasExtra("download_available") && !serviceIntent.hasExtra("analytics_sync")) {
			// The periodic alarm carries no request of its own: it asks for a sync. The service also syncs on an
			// intent without extras, but the forwarded intent always carries the notification (and the alarm count).
			serviceIntent.putExtra("analytics_sync", "alarm");
		}

		Notification notification = getForegroundServiceNotification(context, serviceIntent);
		if (notification == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CnCLogger.Log.e("No foreground notification: the service cannot be started for " + action);
			return;
		}
		if (sync) {
			VirtuosoService.acquireWakeLock(context, SYNC_WAKE_LOCK);
		}
		startServiceWithNotification(context, serviceIntent, notification);
	}
}
