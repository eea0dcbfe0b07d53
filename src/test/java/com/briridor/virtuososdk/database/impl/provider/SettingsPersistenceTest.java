/*
 * Saves values through the app's settings, BackplaneSettings and RegistryInstance, then reads them
 * back through objects built separately under the same authority. The settings test builds new
 * Settings and BackplaneSettings through their (Context, String) constructors by reflection. This
 * goes around getInstance and the objects that did the saving, so each read has to come from what
 * the provider stored. The registry test writes one key twice and reads the whole bundle through a
 * second RegistryInstance.
 */
package com.briridor.virtuososdk.database.impl.provider;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Constructor;
import java.net.URL;

/**
 * Jobs: settings, backplane settings and the registry keep their values through the provider. A fresh
 * instance, as another process of the app would build, reads what was saved.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPersistenceTest {

	private static final String AUTHORITY = "com.briridor.virtuososdk.test";

	@Test
	public void settingsAndBackplaneSettingsSaveAndReload() throws Exception {
		Application app = app();
		ISettings settings = new Virtuoso(app).getSettings();
		// The setters chain. The fresh instances below can only see these values after save() has
		// run.
		settings.setBatteryThreshold(0.25f).setMaxStorageAllowed(2048L).save();
		BackplaneSettings backplane = BackplaneSettings.getInstance(app, AUTHORITY);
		backplane.setURL(new URL("http://127.0.0.1:8080/")).setDeviceNickname("kitchen").setMaxDownloadsPerAccount(7).save();

		// Built by reflection with AUTHORITY, so it is not the object that saved the values above.
		Settings freshSettings = fresh(Settings.class, app);
		// The float is compared within a 0.001 tolerance.
		assertEquals(0.25f, freshSettings.getBatteryThreshold(), 0.001f);
		assertEquals(2048L, freshSettings.getMaxStorageAllowed());
		BackplaneSettings freshBackplane = fresh(BackplaneSettings.class, app);
		assertEquals(new URL("http://127.0.0.1:8080/"), freshBackplane.getURL());
		assertEquals("kitchen", freshBackplane.getDeviceNickname());
		assertEquals(7, freshBackplane.getMaxDownloadsPerAccount());
	}

	@Test
	public void registryKeepsValues() {
		Application app = app();
		// Built only for what its construction leaves in the registry. The instance itself is
		// discarded.
		new Virtuoso(app);
		// the content box keeps the key store folder that the SSL set up reads back
		RegistryInstance registry = new RegistryInstance(app.getContentResolver(), AUTHORITY);
		assertNotNull(registry.get(CommonUtil.EXTRA_ROOT_KEYSTORE_DIR));
		registry.set("stime", "100");
		// The second set of the same key replaces the first, so the bundle read below holds "200",
		// not "100".
		registry.set("stime", "200");

		Bundle all = new RegistryInstance(app.getContentResolver(), AUTHORITY).getBundle();
		assertEquals("200", all.getString("stime"));
		assertEquals(registry.get(CommonUtil.EXTRA_ROOT_KEYSTORE_DIR), all.getString(CommonUtil.EXTRA_ROOT_KEYSTORE_DIR));
		// A key that was never written reads back as null.
		assertNull(registry.get("never_set"));
	}

	private static Application app() {
		// External storage is marked mounted before the application is returned, so code that
		// checks it while starting finds it available.
		ShadowEnvironment.setExternalStorageState("mounted");
		return RuntimeEnvironment.getApplication();
	}

	private static <T> T fresh(Class<T> type, Context context) throws Exception {
		// Needs a (Context, String) constructor, which may be non-public, hence setAccessible. A
		// type without one makes getDeclaredConstructor throw NoSuchMethodException.
		Constructor<T> constructor = type.getDeclaredConstructor(Context.class, String.class);
		constructor.setAccessible(true);
		return constructor.newInstance(context, AUTHORITY);
	}
}
