/*
 * Drives one device through sync, device management and wipe against a local recording backplane,
 * with each step's outcome read from the app's backplane observer and the settings. The observer
 * records every callback as "type result", and each step waits until that line appears before it
 * asserts anything. The first sync's extra answer fields are read back through the settings. The
 * later steps change what the backplane answers between syncs, so the steps only make sense in
 * this order.
 */
package com.briridor.virtuososdk.client;

import static org.junit.Assert.*;

import com.briridor.virtuososdk.Common;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: the device's backplane settings come from the sync; the device list, nickname, download
 * enablement and deregistering another device go to the backplane and back to the app's observer;
 * a sync answer that is not JSON is reported as failed; with no licence a sync's delete_asset is
 * not acted on; a sync answer with remote_wipe deletes the assets and resets the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class BackplaneDeviceTest {

	private final RecordingBackplane backplane = new RecordingBackplane();

	/**
	 * Shuts the backplane's server down after the test, even when an assertion failed midway.
	 */
	@After
	public void tearDown() throws Exception {
		backplane.server.shutdown();
	}

	@Test
	public void deviceManagementAndSyncAnswers() throws Exception {
		URL url = backplane.start();
		// Each number here comes back through a settings getter below: 3600 as expiry after
		// download, 600 after play, 3 devices, 86400 offline, and so on.
		backplane.extra.put("client/sync", "\"ead\":3600,\"eap\":600,\"mdd\":3,\"moff\":86400,\"mpd\":50,\"mda\":7,\"mad\":2,\"mca\":1");
		final Virtuoso virtuoso = new Virtuoso(VirtuosoTestHost.createService());
		final List<String> heard = new CopyOnWriteArrayList<String>();
		virtuoso.addObserver(new Observers.IBackplaneObserver() {
			public void backplaneCallback(int callbackType, int result) {
				heard.add(callbackType + " " + result);
			}
		});
		virtuoso.startup(url, "user1", "external1", "publicKey", "privateKey", null);
		final IBackplane plane = virtuoso.getBackplane();
		final IBackplaneSettings settings = plane.getSettings();
		// Waiting on both conditions together makes sure the sync answer is applied before the
		// remaining settings are read.
		assertTrue(VirtuosoTestHost.waitFor(() -> settings.getExpiryAfterDownload() == 3600 && plane.getAuthenticationStatus() == 3));
		assertEquals(600, settings.getExpiryAfterPlay());
		assertEquals(3, settings.getMaxDevicesAllowedForDownload());
		assertEquals(86400, settings.getMaxOffline());
		assertEquals(50, settings.getMaxPermittedDownloads());
		assertEquals(7, settings.getMaxDownloadsPerAccount());
		assertEquals(2, settings.getMaxDownloadsPerAsset());
		assertEquals(1, settings.getMaxCopiesPerAsset());
		assertEquals("external1", settings.getExternalDeviceId());

		String self = settings.getDeviceId();
		// The first listed device carries this device's own id, which is why devices.get(0) must
		// report itself as the current device.
		backplane.extra.put("client/device", "\"devices\":[{\"device_id\":\"" + self + "\"},{\"device_id\":\"tablet\",\"nick_name\":\"Tablet\"}]");
		final List<IBackplaneDevice> devices = new CopyOnWriteArrayList<IBackplaneDevice>();
		// The list arrives through a callback, so the next line polls until both devices are
		// there.
		plane.getDevices(list -> devices.addAll(java.util.Arrays.asList(list)));
		assertTrue(VirtuosoTestHost.waitFor(() -> devices.size() == 2));
		assertTrue(devices.get(0).isCurrentDevice());
		IBackplaneDevice tablet = devices.get(1);
		assertEquals("Tablet", tablet.nickname());
		assertFalse(tablet.isCurrentDevice());

		plane.changeNickname("Phone");
		assertTrue(VirtuosoTestHost.waitFor(() -> heard.contains(Common.BackplaneCallbackType.NAME_CHANGE + " 0")));
		assertEquals("Phone", settings.getDeviceNickname());
		plane.changeDownloadEnablement(false);
		assertTrue(VirtuosoTestHost.waitFor(() -> heard.contains(Common.BackplaneCallbackType.DOWNLOAD_ENABLEMENT_CHANGE + " 0")));
		assertFalse(settings.getDownloadEnabled());
		// Disabling downloads sends this device's id as the first entry of devices_disabled in the
		// last client/device request.
		assertEquals(self, backplane.last("client/device").getJSONObject("download_settings").getJSONArray("devices_disabled").getString(0));
		plane.unregisterDevice(tablet);
		assertTrue(VirtuosoTestHost.waitFor(() -> heard.contains(Common.BackplaneCallbackType.DEVICE_UNREGISTERED + " 0")));
		assertEquals("tablet", backplane.last("client/deregisterDevice").getString("device_id"));

		// a sync answered with a page that is not JSON fails
		backplane.raw.put("client/sync", "<html>busy</html>");
		plane.sync();
		// The failed sync is expected to report result 10000 rather than 0.
		assertTrue(VirtuosoTestHost.waitFor(() -> heard.contains(Common.BackplaneCallbackType.SYNC + " 10000")));
		backplane.raw.clear();

		// without a licence the sync fails (reason 5) and its delete_asset is not acted on
		final IAssetManager assets = virtuoso.getAssetManager();
		final IFile file = assets.createFileAsset(url + "a.mp4", "asset1", "video/mp4", "meta");
		backplane.extra.put("client/sync", "\"delete_asset\":[\"asset1\"]");
		// Clearing the heard lines keeps an earlier SYNC callback from satisfying the wait below.
		heard.clear();
		plane.sync();
		assertTrue(VirtuosoTestHost.waitFor(() -> heard.contains(Common.BackplaneCallbackType.SYNC + " " + Common.BackplaneResult.INVALID_LICENSE)));
		// The asset survives, as the delete_asset field is not acted on without a licence.
		assertNotNull(assets.get(file.getId()));

		backplane.extra.put("client/sync", "\"remote_wipe\":true");
		plane.sync();
		assertTrue(VirtuosoTestHost.waitFor(() -> heard.contains(Common.BackplaneCallbackType.REMOTE_WIPE + " 0")));
		// A remote wipe logs events, deregisters the device, deletes the asset and resets the URL,
		// status and expiry, with expiry back to Long.MAX_VALUE.
		assertTrue(backplane.paths.contains("client/logevents"));
		JSONObject deregister = backplane.last("client/register");
		assertEquals("deregister", deregister.getString("action"));
		assertNull(assets.get(file.getId()));
		assertNull(settings.getURL());
		assertEquals(0, plane.getAuthenticationStatus());
		assertEquals(Long.MAX_VALUE, settings.getExpiryAfterDownload());
	}
}
