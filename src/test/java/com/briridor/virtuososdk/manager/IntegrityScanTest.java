/*
 * Builds a media folder holding two downloaded file assets, one with its file written and one
 * without, plus an empty segmented asset folder, a stray file and a stray folder with a segment in
 * it. All of this is set up before RunningService.create() starts the service. waitFor then polls
 * until both strays and the row of the asset without a file are gone. The checks after it confirm
 * that the written file, its row, and the segmented asset's folder and row survive the scan.
 */
package com.briridor.virtuososdk.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.briridor.virtuososdk.RunningService;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.service.VirtuosoService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: when the service starts, its integrity scan deletes the files in the media folder that no asset owns and
 * the rows of downloaded assets whose file is gone; what the assets own stays.
 */
@RunWith(RobolectricTestRunner.class)
public class IntegrityScanTest {

	@Test
	public void serviceStartRemovesOrphanFilesAndRows() throws Exception {
		Application app = RunningService.app();
		// no service runs yet: the app's bind gets none
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VirtuosoService.class), null);
		IAssetManager manager = new Virtuoso(app).getAssetManager();
		IFile kept = downloaded(manager, "kept");
		// Only this asset gets its file, written empty; vanished is marked downloaded but its file
		// is never created.
		new FileOutputStream(kept.getFilePath()).close();
		IFile vanished = downloaded(manager, "vanished");
		ISegmentedAsset folder = manager.createSegmentedAsset("folder", null);
		// The media folder is found as the parent of a segmented asset's local folder, so the
		// orphans sit beside the assets' own files.
		File media = new File(folder.getLocalBaseDir()).getParentFile();
		File orphan = new File(media, "orphan.ts");
		orphan.createNewFile();
		File orphanFolder = new File(media, "orphanFolder");
		orphanFolder.mkdirs();
		new File(orphanFolder, "s0.ts").createNewFile();

		RunningService.create();

		assertTrue(RunningService.waitFor(() -> !orphan.exists() && !orphanFolder.exists() && manager.get(vanished.getId()) == null));
		assertTrue(new File(kept.getFilePath()).exists());
		assertNotNull(manager.get(kept.getId()));
		assertTrue(new File(folder.getLocalBaseDir()).isDirectory());
		assertNotNull(manager.get(folder.getId()));
	}

	private static IFile downloaded(IAssetManager aManager, String aAssetId) {
		// The URL on port 1 is never fetched; markComplete alone makes the asset count as
		// downloaded.
		IFile file = aManager.createFileAsset("http://127.0.0.1:1/" + aAssetId, aAssetId, "video/mp4", null);
		((Assets) aManager).getDownloadQueue().markComplete((IEngVAsset) file);
		return file;
	}
}
