/*
 * Checks how battery state is read from ACTION_BATTERY_CHANGED intents built by battery(), which
 * carry level, scale and status extras. Sticky broadcasts set the state that BatteryMonitor and
 * isPowerStatusOK read at once. Plain broadcasts reach the monitor's receivers only when the main
 * looper is idled, and the observer records what they cause. The charge is level divided by scale,
 * as a percent.
 */
package com.briridor.virtuososdk.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatteryThresholdTest {

	/**
	 * Robolectric's application is shared by both tests, and its sticky broadcasts give the state
	 * read at once.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void monitorReportsChargeInPercentWhenItChangesAndThePowerState() {
		CommonUtil.setApplicationContext(app);
		// 15 out of 50 is 30 percent; the broadcast is sticky and sent before getInstance, so the
		// monitor starts at 30.
		app.sendStickyBroadcast(battery(15, 50, BatteryManager.BATTERY_STATUS_DISCHARGING));
		final List<String> events = new ArrayList<>();
		BatteryMonitor monitor = BatteryMonitor.getInstance();
		monitor.addObserver(new BatteryMonitor.IBatteryObserver() {
			public void onPowerConnected() { events.add("connected"); }
			public void onPowerDisconnected() { events.add("disconnected"); }
			public void onBatteryLevelChanged(int currentCharge) { events.add("level " + currentCharge); }
		});
		assertEquals(30, monitor.getLevel());
		assertFalse(monitor.isCharging());

		// The repeated 30 percent gives no event, 40 out of 50 gives level 80, and the charging
		// status alone gives no connected event; only the explicit disconnect intent is reported.
		app.sendBroadcast(battery(15, 50, BatteryManager.BATTERY_STATUS_DISCHARGING));
		app.sendBroadcast(battery(40, 50, BatteryManager.BATTERY_STATUS_CHARGING));
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		// Broadcasts are delivered on the main looper, so no event reaches the observer until it
		// is idled.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[level 80, disconnected]", events.toString());
		assertEquals(80, monitor.getLevel());
		assertFalse(monitor.isCharging());
		// The monitor is released after the checks.
		monitor.release();
	}

	@Test
	public void powerStatusFollowsTheThresholdUnlessCharging() {
		// no network: the SDK's clock contacts no time server
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Virtuoso virtuoso = new Virtuoso(app);
		// A threshold of 0.5 means half charge, and it is saved under the test authority so that
		// isPowerStatusOK reads it.
		Settings.getInstance(app, "com.briridor.virtuososdk.test").setBatteryThreshold(0.5f).save();

		// 30 percent is below 0.5 and refused; 50 percent equals the threshold and passes.
		assertFalse(powerStatus(virtuoso, 30, BatteryManager.BATTERY_STATUS_DISCHARGING));
		assertTrue(powerStatus(virtuoso, 50, BatteryManager.BATTERY_STATUS_DISCHARGING));
		assertTrue(powerStatus(virtuoso, 30, BatteryManager.BATTERY_STATUS_CHARGING));
		// A full status passes at 30 percent, as charging does.
		assertTrue(powerStatus(virtuoso, 30, BatteryManager.BATTERY_STATUS_FULL));
		// charging does not lift the rule below 10%
		assertFalse(powerStatus(virtuoso, 5, BatteryManager.BATTERY_STATUS_CHARGING));

		// a threshold of 0 turns the rule off
		Settings.getInstance(app, "com.briridor.virtuososdk.test").setBatteryThreshold(0f).save();
		assertTrue(powerStatus(virtuoso, 5, BatteryManager.BATTERY_STATUS_DISCHARGING));
	}

	private boolean powerStatus(Virtuoso virtuoso, int percent, int status) {
		// With scale 100 the level is the percent, and the sticky broadcast replaces the previous
		// state before the check.
		app.sendStickyBroadcast(battery(percent, 100, status));
		return virtuoso.isPowerStatusOK();
	}

	private static Intent battery(int level, int scale, int status) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_STATUS, status);
	}
}
