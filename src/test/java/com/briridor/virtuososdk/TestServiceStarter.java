package com.briridor.virtuososdk;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.briridor.virtuososdk.service.VirtuosoServiceStarter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The test host app's service starter, declared in src/test/AndroidManifest.xml: it gives the foreground
 * notification and keeps the intents it received.
 */
public class TestServiceStarter extends VirtuosoServiceStarter {

	public static final List<Intent> received = new CopyOnWriteArrayList<>();

	@Override
	protected Notification getForegroundServiceNotification(Context context, Intent anIntent) {
		return new Notification.Builder(context, "downloads")
				.setContentTitle("Downloads")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
	}

	@Override
	protected void handleReceivedIntent(Context context, Intent anIntent) {
		received.add(anIntent);
	}
}
