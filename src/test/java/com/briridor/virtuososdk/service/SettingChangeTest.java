/*
 * Checks that global request headers saved through Settings reach the running service's
 * downloader: the test starts the service, saves a one-entry header bundle, then reads the
 * downloader's private clientHeaders field by reflection until the header shows up.
 */
package com.briridor.virtuososdk.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.briridor.virtuososdk.database.impl.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SettingChangeTest {

	@Test
	public void savedHeadersReachTheServicesDownloader() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		VirtuosoService service = ServiceTestSupport.startService(
				ServiceTestSupport.sendToStarter(new Intent("virtuoso.intent.action.START_SERVICE")));

		Bundle headers = new Bundle();
		headers.putString("X-Client", "t6");
		Settings.getInstance(app, "com.briridor.virtuososdk.test").setGlobalRequestHeaders(headers).save();

		String held = null;
		// Polls up to 100 times, 50 ms apart (about five seconds), because the change is handled
		// on the service's message thread and not at the moment of save.
		for (int i = 0; i < 100 && held == null; i++) {
			// delivers SETTING_CHANGED to the service's receiver, which hands it to its message thread
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			Bundle clientHeaders = (Bundle) field(field(service, "downloader"), "clientHeaders");
			held = clientHeaders == null ? null : clientHeaders.getString("X-Client");
		}
		assertEquals("t6", held);
	}

	/**
	 * getDeclaredField looks only at the object's own class, so a field declared in a superclass
	 * would throw NoSuchFieldException here.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
