/*
 * Checks the sanity check run on a finished three-segment asset that the engine host hands to its
 * download thread. The fetch helper writes 100 zero bytes to each segment's file, sets its
 * expected size and content length to 100 and stores it as complete. The first test passes that
 * asset, then gives the middle segment a content length of 150 so its stored 100 bytes fall short.
 * It expects the handler to delete that file, lower the completed count, leave the asset pending
 * and record one retry.
 */
package com.briridor.virtuososdk.download;

import static org.junit.Assert.*;

import android.content.Context;

import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: when the engine's download thread ends a segmented asset, the sanity check passes an asset whose
 * segments are all stored at their length, and for one whose stored segment falls short of its length, removes
 * that segment for another attempt and records the retry.
 */
@RunWith(RobolectricTestRunner.class)
public class SegmentSanityCheckTest {

	@After
	public void tearDown() {
		// Runs after every test, pass or fail, so the engine host started by startApp does not
		// outlive the test.
		EngineTestHost.stop();
	}

	@Test
	public void completedSegmentedAssetIsCheckedAndAShortSegmentRemoved() throws Exception {
		// queuedAsset needs the started app, because it takes the asset from the engine's download
		// queue.
		IAssetManager manager = EngineTestHost.startApp().getAssetManager();
		IEngVSegmentedFile asset = queuedAsset(manager);
		Context context = CommonUtil.getApplicationContext();
		// the segment workers fetched every segment of 100 bytes
		for (ISegment segment : asset.getSegments(context)) {
			fetch(asset, (IEngVirtuosoFileSegment) segment);
		}
		// Set by hand to match the three segments just marked complete, which checkCount is
		// expected to accept.
		asset.setCompletedCount(3);
		DownloaderImpl.DownloadState state = EngineTestHost.state();

		// A new SanityChecker is built for each state of the asset rather than one being reused
		// after the change.
		SanityChecker passed = new SanityChecker(asset, state);
		assertTrue(passed.checkCount(state.attempts));
		assertTrue(passed.validateContentLengths(state.attempts));
		// Three segments of 100 bytes each give 300; a delta of 0 demands the exact total.
		assertEquals(300, passed.finalSize(), 0);

		// the server had given the middle segment 150 bytes
		IEngVirtuosoFileSegment shortSegment = (IEngVirtuosoFileSegment) asset.getSegments(context).get(1);
		// 150 against the 100 bytes on disk makes the stored segment short;
		// downloaderUpdateSegment stores the new length on the asset.
		shortSegment.setContentLength(150);
		asset.downloaderUpdateSegment(context, shortSegment);
		SanityChecker failed = new SanityChecker(asset, state);
		// The completed count is still 3, so only the length check fails.
		assertTrue(failed.checkCount(state.attempts));
		assertFalse(failed.validateContentLengths(state.attempts));
		// The assertions after this show what the handler did: the short file is gone, the other
		// files stay, 3 complete becomes 2, and the asset is pending again.
		assertEquals(514, failed.handleInvalidContent(EngineTestHost.engine));
		assertFalse(new File(shortSegment.internalFilePath()).exists());
		assertTrue(new File(asset.getSegments(context).get(0).getFilePath()).exists());
		assertEquals(2, asset.getTotalSegmentsComplete());
		assertTrue(asset.isPending());
		// Read through a fresh lookup by id, so this checks the stored retry count, not the
		// in-memory object.
		assertEquals(1, ((IEngVAsset) manager.get(asset.getId())).retryCount());
		// The segment's reset is not visible at once, so the test waits for status 1, pending and
		// size 0.
		assertTrue(EngineTestHost.waitFor(() -> {
			ISegment stored = asset.getSegments(context).get(1);
			return stored.getDownloadStatus() == 1 && stored.isPending() && stored.getCurrentSize() == 0;
		}));
	}

	@Test
	public void removingAShortSegmentCountsOnlyTheSegmentsStillComplete() throws Exception {
		IEngVSegmentedFile asset = queuedAsset(EngineTestHost.startApp().getAssetManager());
		Context context = CommonUtil.getApplicationContext();
		// the first two segments fetched, the last not yet; the second was given 150 bytes
		fetch(asset, (IEngVirtuosoFileSegment) asset.getSegments(context).get(0));
		IEngVirtuosoFileSegment shortSegment = (IEngVirtuosoFileSegment) asset.getSegments(context).get(1);
		fetch(asset, shortSegment);
		shortSegment.setContentLength(150);
		asset.downloaderUpdateSegment(context, shortSegment);
		// Two of the three segments are complete; the third was never fetched.
		asset.setCompletedCount(2);

		assertEquals(514, new SanityChecker(asset, EngineTestHost.state()).handleInvalidContent(EngineTestHost.engine));
		// Removing the short segment leaves 1 complete, and the unfetched third adds nothing.
		assertEquals(1, asset.getTotalSegmentsComplete());
	}

	private static IEngVSegmentedFile queuedAsset(IAssetManager aManager) {
		ISegmentedAsset created = aManager.createSegmentedAsset("seg", null);
		created.addSegments(Arrays.asList("http://127.0.0.1:1/s0.ts", "http://127.0.0.1:1/s1.ts", "http://127.0.0.1:1/s2.ts"));
		aManager.getQueue().add(created);
		// The segmented asset the engine took from the queue, in its engine-side form, so that the
		// test can set its counts.
		return (IEngVSegmentedFile) EngineTestHost.nextDownload();
	}

	private static void fetch(IEngVSegmentedFile aAsset, IEngVirtuosoFileSegment aSegment) throws Exception {
		// The path must be generated before internalFilePath is read below.
		aSegment.generateFilePath();
		// The segment's folder may not exist yet; mkdirs creates it.
		new File(aSegment.internalFilePath()).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(aSegment.internalFilePath());
		out.write(new byte[100]);
		out.close();
		// Expected size and content length both equal the 100 bytes written, so this segment
		// passes the length check.
		aSegment.setExpectedSize(100);
		aSegment.setContentLength(100);
		aSegment.markComplete();
		// Stores the completed segment against the asset so that later getSegments calls see it.
		aAsset.downloaderUpdateSegment(CommonUtil.getApplicationContext(), aSegment);
	}
}
