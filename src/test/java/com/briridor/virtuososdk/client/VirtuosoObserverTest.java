/*
 * Adds a settings observer and an asset observer, then triggers one notification of each kind: a
 * settings save and a download-start broadcast built by hand and sent to the content box's
 * receiver. The main looper is idled after each trigger before the recorded lists are checked.
 */
package com.briridor.virtuososdk.client;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: an observer added with addObserver hears the SDK's settings and download notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtuosoObserverTest {

	@Test
	public void observerReceivesSettingsAndDownloadNotifications() throws Exception {
		Virtuoso virtuoso = new Virtuoso(VirtuosoTestHost.createService());
		VirtuosoTestHost.idle();
		final List<Integer> settingFlags = new ArrayList<Integer>();
		final List<IIdentifier> started = new ArrayList<IIdentifier>();
		virtuoso.addObserver(new Observers.ISettingsObserver() {
			@Override
			public void settingChanged(int flags) {
				settingFlags.add(flags);
			}
		});
		virtuoso.addObserver(new AssetObserver() {
			@Override
			public void downloadStarted(IIdentifier asset) {
				started.add(asset);
			}
		});

		// The flags are a bit mask: the check tests only the SETTING_MAX_STORAGE bit, so other
		// bits in the same notification, or other notifications, do not matter.
		virtuoso.getSettings().setMaxStorageAllowed(1234).save();
		VirtuosoTestHost.idle();
		assertTrue(settingFlags.stream().anyMatch(flags -> (flags & Common.SettingFlag.SETTING_MAX_STORAGE) != 0));

		// the service's download start notification (VirtuosoService's DownloadObserver, case 1)
		IFile file = virtuoso.getAssetManager().createFileAsset("http://127.0.0.1:1/a.mp4", "asset1", "video/mp4", "meta");
		// Mirrors the service's download-start bundle: the file as a parcelable and a queue count
		// of 1.
		Bundle notification = new Bundle();
		notification.putParcelable(Common.Notifications.EXTRA_NOTIFICATION_FILE, file);
		notification.putInt("notification_num_queued_files", 1);
		// The action is the provider authority followed by the download-start suffix, aimed at the
		// content box's receiver.
		CommonUtil.Broadcasts.sendBroadcast("com.briridor.virtuososdk.test" + Common.Notifications.INTENT_NOTIFICATION_DOWNLOAD_START, notification, VirtuosoContentBox.ClientMessageReceiver.class);
		VirtuosoTestHost.idle();
		// Exactly one start is heard, and it carries the created file's uuid.
		assertEquals(1, started.size());
		assertEquals(file.getUuid(), started.get(0).getUuid());
	}

	/**
	 * A no-op adapter so tests override only the callbacks they need; VirtuosoAssetManagerTest
	 * uses it as well.
	 */
	static class AssetObserver implements Observers.IAssetObserver {
		public void downloadStarted(IIdentifier asset) {}
		public void downloadProgress(IIdentifier asset) {}
		public void downloadComplete(IIdentifier asset) {}
		public void downloadStopped(IIdentifier asset, int stopReason) {}
		public void assetExpired(int id) {}
		public void assetDeleted(int id) {}
	}
}
