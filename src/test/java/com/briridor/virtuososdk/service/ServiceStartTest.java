/*
 * Checks the app's start path: a START_SERVICE broadcast to the starter yields an intent for
 * VirtuosoService that keeps the action and carries a notification, and starting the service with
 * that intent puts it in the foreground.
 */
package com.briridor.virtuososdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {

	@Test
	public void starterStartsTheServiceWithItsNotification() {
		Intent started = ServiceTestSupport.sendToStarter(new Intent("virtuoso.intent.action.START_SERVICE"));

		// sendToStarter returns the next started service intent, so null here means the starter
		// started nothing.
		assertNotNull(started);
		assertEquals(VirtuosoService.class.getName(), started.getComponent().getClassName());
		assertEquals("virtuoso.intent.action.START_SERVICE", started.getAction());
		assertNotNull(CnCForegroundServiceHandler.notificationFromIntent(started));

		VirtuosoService service = ServiceTestSupport.startService(started);
		// onStartCommand put the service in the foreground with the starter's notification
		assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
	}
}
