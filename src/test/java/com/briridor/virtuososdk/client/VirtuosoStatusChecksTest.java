/*
 * Fixes the device state before Virtuoso is built: a root filesystem with 500000 free blocks and a
 * sticky battery broadcast at 30 of 100, discharging. Two sets of settings are then saved and
 * every check is read after each save: the first passes everything but power, the second turns
 * power OK and disk, quota and network to failing.
 */
package com.briridor.virtuososdk.client;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.BatteryManager;

import com.briridor.virtuoso.net.security.client.IKeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Job: the is*OK checks and the storage and quota figures follow the settings, the battery, the network
 * and the free space as the download engine sees them; getKeyStore() opens the SDK's client key store.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtuosoStatusChecksTest {

	@Test
	public void checksFollowSettingsBatteryNetworkAndStorage() throws Exception {
		// Registered before Virtuoso is created so the free space it reads comes from these stats.
		ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
		Virtuoso virtuoso = new Virtuoso(VirtuosoTestHost.createService());
		VirtuosoTestHost.service.get().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		VirtuosoTestHost.idle();
		ISettings settings = virtuoso.getSettings();

		// Battery 30/100 is 0.3, below the 0.5 threshold, so power fails; 100 is taken as
		// megabytes, so with nothing used 100 × 1024 × 1024 bytes remain.
		settings.setBatteryThreshold(0.5f).setMaxStorageAllowed(100).setCellularDataQuota(10).save();
		assertFalse(virtuoso.isPowerStatusOK());
		assertEquals(0, virtuoso.getStorageUsed());
		assertEquals(100L * 1024 * 1024, virtuoso.getAllowableStorageRemaining());
		assertTrue(virtuoso.isDiskStatusOK());
		assertTrue(virtuoso.isCellularDataQuotaOK());
		assertEquals(0, virtuoso.getUtilizedCellularDataQuota());
		assertTrue(virtuoso.isNetworkStatusOK());
		assertTrue(virtuoso.isDownloadLimitOK());

		// 0.3 is above 0.2, so power passes; 0 storage leaves 0 bytes, failing the disk check; a 0
		// quota fails the quota check.
		settings.setBatteryThreshold(0.2f).setMaxStorageAllowed(0).setCellularDataQuota(0).save();
		assertTrue(virtuoso.isPowerStatusOK());
		assertEquals(0, virtuoso.getAllowableStorageRemaining());
		assertFalse(virtuoso.isDiskStatusOK());
		assertFalse(virtuoso.isCellularDataQuotaOK());
		assertFalse(virtuoso.isNetworkStatusOK()); // Robolectric's active network is mobile

		IKeyStore keyStore = virtuoso.getKeyStore();
		// A new key store holds no "client" alias.
		assertFalse(keyStore.containsAlias("client"));
	}
}
