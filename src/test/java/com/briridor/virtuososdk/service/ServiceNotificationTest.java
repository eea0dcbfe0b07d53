package com.briridor.virtuososdk.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.briridor.virtuososdk.RunningService;
import com.briridor.virtuososdk.TestServiceStarter;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.download.DownloaderInterfaces;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Job: the app's starter starts the service with its notification; while the service holds the foreground for a
 * download the engine asked for, the app's notification updates (SERVICE_NOTIFICATION_UPDATE to its starter) reach
 * the notification manager; once the queue is empty the foreground and its notification go.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceNotificationTest {

	@Test
	public void notificationUpdatesReachTheNotificationManagerWhileDownloading() throws Exception {
		Intent start = ServiceTestSupport.sendToStarter(new Intent("virtuoso.intent.action.START_SERVICE"));
		VirtuosoService service = ServiceTestSupport.startService(start);
		Application app = RunningService.app();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VirtuosoService.class), service.onBind(start));
		IAssetManager manager = new Virtuoso(app).getAssetManager();
		DownloaderInterfaces.IDownloader engine = RunningService.field(service, "downloader");
		// registered and enabled, without a licence: the engine takes up the queued asset, the service holds the
		// foreground for it, and the engine stops at the licence check (6)
		BackplaneSettings settings = BackplaneSettings.getInstance(app, RunningService.AUTHORITY);
		settings.setDownloadEnabled(true).save();
		settings.setAuthenticated();
		manager.getQueue().add(manager.createFileAsset("http://127.0.0.1:1/a.mp4", "a", "video/mp4", null));
		assertTrue(RunningService.waitFor(() -> engine.status().status() == 6));
		assertFalse(shadowOf(service).isForegroundStopped());
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		Notification shown = shadowOf(service).getLastForegroundNotification();
		assertSame(shown, notifications.getNotification(101));

		// the app asks its starter to update the notification
		CnCForegroundServiceHandler.updateNotification(app, new Intent("progress"), TestServiceStarter.class);
		assertTrue(RunningService.waitFor(() -> notifications.getNotification(101) != null && notifications.getNotification(101) != shown));

		// nothing left to download: the foreground goes, and later updates are not shown
		manager.getQueue().flush();
		assertNull(RunningService.<DownloaderInterfaces.DownloadProvider>field(service, "downloadProvider").getItemBundle(engine));
		assertTrue(shadowOf(service).isForegroundStopped());
		CnCForegroundServiceHandler.updateNotification(app, new Intent("progress"), TestServiceStarter.class);
		RunningService.idle();
		Thread.sleep(500);
		assertNull(notifications.getNotification(101));
	}
}
