/*
 * Calls the engine's private download methods through EngineTestHost reflection, against a
 * MockWebServer on 127.0.0.1. It checks how a file or an HLS segment resumes, starts over, stops
 * on quotas and counts errors. Each test queues an asset and takes it as the engine's next
 * download. It then builds a DownloadThread whose DownloadState counters newThread resets from the
 * provider's quotas, and calls downloadFile2, downloadFragment2 or downloadWithRetries with a
 * Wi-Fi or mobile network type. Partial files are written straight to the asset's internal path to
 * give the bytes an earlier attempt would have left.
 */
package com.briridor.virtuososdk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the guarded parts rest on: Range resume from the bytes on disk, the cellular and storage quotas
 * reserved before each read, and the counting of errors. The parts are driven as in GuardedDownloadPartsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

	private static final int WIFI = ConnectivityManager.TYPE_WIFI;
	private static final int MB = 1048576;
	private final MockWebServer content = new MockWebServer();
	/**
	 * 1.5 MB, more than the 1 MB quotas the quota tests set, so a read has to stop part way.
	 */
	private final byte[] body = new byte[MB + MB / 2];
	private Virtuoso virtuoso;

	@Before
	public void setUp() throws Exception {
		Arrays.fill(body, (byte) 7);
		// One differing byte lets the array comparisons catch data copied from the wrong offset.
		body[10] = 1;
		content.start(InetAddress.getByName("127.0.0.1"), 0);
		virtuoso = EngineTestHost.startApp();
	}

	@After
	public void tearDown() throws Exception {
		content.shutdown();
		EngineTestHost.stop();
	}

	private IEngVFile queuedFile() {
		IAsset file = virtuoso.getAssetManager().createFileAsset(EngineTestHost.url(content, "/movie.mp4"), "movie", "video/mp4", null);
		virtuoso.getAssetManager().getQueue().add(file);
		// The provider hands the queued file back as the engine's next download. The cast assumes
		// it is a file asset.
		return (IEngVFile) EngineTestHost.nextDownload();
	}

	private MockResponse whole(int aLength) {
		// A plain 200 answer with the first aLength bytes and no Content-Range, as a server that
		// ignores Range sends.
		return new MockResponse().setHeader("Content-Type", "video/mp4").setBody(new Buffer().write(body, 0, aLength));
	}

	/**
	 * A 206 answer for bytes aFrom to aLength-1. For example, rest(500, 2000) sends 1500 bytes
	 * with Content-Range bytes 500-1999/2000.
	 */
	private MockResponse rest(int aFrom, int aLength) {
		return new MockResponse().setResponseCode(206).setHeader("Content-Type", "video/mp4")
				.setHeader("Content-Range", "bytes " + aFrom + "-" + (aLength - 1) + "/" + aLength)
				.setBody(new Buffer().write(body, aFrom, aLength - aFrom));
	}

	private static void writePart(String aPath, byte[] aBytes, int aLength) throws Exception {
		// Creates the asset's folder first, since the path may not exist yet.
		new File(aPath).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(aPath)) {
			out.write(aBytes, 0, aLength);
		}
	}

	private static int fetchFile(Object aThread, IEngVFile aFile, int aNetwork) throws Exception {
		// Passes a new AtomicBoolean set to false. The Integer returned is the result code the
		// tests compare.
		return (Integer) EngineTestHost.call(aThread, "downloadFile2", aFile, aNetwork, new AtomicBoolean(false));
	}

	@Test
	public void segmentRangeResumeStartsFromTheBytesOnDisk() throws Exception {
		// a segment with part of its known size on disk asks for the rest, from its file's length
		content.enqueue(new MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\ns0.ts\n#EXT-X-ENDLIST\n"));
		int hlsId = EngineTestHost.createQueuedHls(virtuoso, new URL(EngineTestHost.url(content, "/vod/index.m3u8"))).getId();
		// Takes the manifest request off the server, so the next takeRequest sees the segment
		// fetch.
		content.takeRequest();
		IEngVSegmentedFile hls = (IEngVSegmentedFile) virtuoso.getAssetManager().get(hlsId);
		IEngVirtuosoFileSegment segment = (IEngVirtuosoFileSegment) hls.getSegments().get(0);
		// The segment needs a path before its bytes can be written.
		segment.generateFilePath();
		// An expected size of 2000 with 500 bytes on disk leaves 1500 to fetch. The request asks
		// for bytes=500- and the 206 answer completes the file.
		segment.setExpectedSize(2000);
		writePart(segment.internalFilePath(), body, 500);
		content.enqueue(rest(500, 2000).setHeader("Content-Type", "video/mp2t"));
		assertEquals(0, EngineTestHost.call(EngineTestHost.newThread(hls), "downloadFragment2", segment, WIFI, new AtomicBoolean(false)));
		assertEquals("bytes=500-", content.takeRequest().getHeader("Range"));
		// The first 2000 bytes of body: 500 from disk plus 1500 from the answer.
		assertArrayEquals(Arrays.copyOf(body, 2000), Files.readAllBytes(new File(segment.internalFilePath()).toPath()));
	}

	@Test
	public void aRangeTheServerIgnoresOrRefusesStartsOverFromNothing() throws Exception {
		IEngVFile file = queuedFile();
		file.setExpectedSize(3000);
		file.setContentLength(3000);
		// 1200 of 3000 bytes are already on disk, so the first request asks for bytes=1200-.
		writePart(file.internalFilePath(), body, 1200);
		// the whole body to a Range request: the part is dropped (10) and the retry loop fetches all again
		content.enqueue(whole(3000));
		content.enqueue(whole(3000));
		// Returns 0 once the second request has fetched all 3000 bytes again.
		assertEquals(0, EngineTestHost.call(EngineTestHost.newThread(file), "downloadWithRetries", WIFI, new AtomicBoolean(false)));
		assertEquals("bytes=1200-", content.takeRequest().getHeader("Range"));
		// The retry carries no Range header, so it starts from byte 0.
		assertNull(content.takeRequest().getHeader("Range"));
		assertArrayEquals(Arrays.copyOf(body, 3000), Files.readAllBytes(new File(file.internalFilePath()).toPath()));

		// 416: the file and its sizes are reset for a fresh start (513)
		writePart(file.internalFilePath(), body, 1200);
		content.enqueue(new MockResponse().setResponseCode(416));
		assertEquals(513, fetchFile(EngineTestHost.newThread(file), file, WIFI));
		assertFalse(new File(file.internalFilePath()).exists());
		assertEquals(-1, (long) file.getExpectedSize());
	}

	@Test
	public void aFileUrlWithASpaceAndNoQueryIsFetchedEncoded() throws Exception {
		// A space in the path and no query string.
		IAsset spaced = virtuoso.getAssetManager().createFileAsset(EngineTestHost.url(content, "/my movie.mp4"), "spaced", "video/mp4", null);
		virtuoso.getAssetManager().getQueue().add(spaced);
		IEngVFile file = (IEngVFile) EngineTestHost.nextDownload();
		content.enqueue(whole(3000));
		assertEquals(0, fetchFile(EngineTestHost.newThread(file), file, WIFI));
		// The server sees the space percent-encoded as %20.
		assertEquals("/my%20movie.mp4", content.takeRequest().getPath());
	}

	@Test
	public void cellularQuotaIsReservedBeforeEachReadAndItsUseReachesTheApp() throws Exception {
		// A quota of 1 is read in megabytes. newThread copies the provider's allowed cell quota
		// into averageRate, which then reads 1048576.
		virtuoso.getSettings().setCellularDataQuota(1).save();
		IEngVFile file = queuedFile();
		Object thread = EngineTestHost.newThread(file);
		assertEquals(MB, (long) EngineTestHost.state().averageRate);
		content.enqueue(whole(body.length));

		// on a mobile network the fetch stops (1) once the 1 MB quota is used up, having read no more
		assertEquals(1, fetchFile(thread, file, ConnectivityManager.TYPE_MOBILE));
		// Exactly 1048576 of the 1572864 bytes reach the file. lastRate records the same amount
		// and expectedSize reads 0.
		assertEquals(MB, new File(file.internalFilePath()).length());
		assertEquals(MB, (long) EngineTestHost.state().lastRate);
		assertEquals(0, (long) EngineTestHost.state().expectedSize);
		// run() reports the use when the thread ends; the service counts it against the quota
		EngineTestHost.call(thread, "reportCellQuota", 0, true);
		// The use reaches the app asynchronously, so the looper runs until the app reads 1048576.
		EngineTestHost.waitFor(() -> virtuoso.getUtilizedCellularDataQuota() == MB);
		assertEquals(MB, virtuoso.getUtilizedCellularDataQuota());
		// With the whole quota used, the provider allows no more cellular bytes.
		assertEquals(0, (long) EngineTestHost.provider().getAllowedCellQuota(EngineTestHost.engine));
	}

	@Test
	public void storageQuotaIsReservedBeforeEachRead() throws Exception {
		// A limit of 1, which newThread reads as 1048576 bytes into bytesMark.
		virtuoso.getSettings().setMaxStorageAllowed(1).save();
		IEngVFile file = queuedFile();
		Object thread = EngineTestHost.newThread(file);
		assertEquals(MB, (long) EngineTestHost.state().bytesMark);
		content.enqueue(whole(body.length));

		// the fetch stops (5, out of storage) once the 1 MB allowed is written
		assertEquals(5, fetchFile(thread, file, WIFI));
		assertEquals(MB, new File(file.internalFilePath()).length());
		// The stored current size matches the bytes on disk.
		assertEquals(MB, (long) file.getCurrentSize());
	}

	@Test
	public void aFailedDownloadOfAnAssetTheBackplaneRefusedCountsAsAllItsErrors() throws Exception {
		// a failure of an asset the backplane refused (-62) makes it max-errored at once
		IEngVFile denied = queuedFile();
		// Set before the thread is built from the asset.
		denied.setDownloadPermissionCode(-62);
		Object thread = EngineTestHost.newThread(denied);
		// One 500 answer for each try, MAX_DOWNLOAD_ERRORS in all, so the retry loop ends with 6.
		for (int i = 0; i < DownloaderImpl.MAX_DOWNLOAD_ERRORS; i++) {
			content.enqueue(new MockResponse().setResponseCode(500));
		}
		assertEquals(6, EngineTestHost.call(thread, "downloadWithRetries", WIFI, new AtomicBoolean(false)));
		// complete runs the engine's result handling, which is where the errors are counted.
		EngineTestHost.complete(thread, denied, 6);
		// A single failed run sets errorCount straight to MAX_DOWNLOAD_ERRORS rather than to 1.
		assertEquals((int) DownloaderImpl.MAX_DOWNLOAD_ERRORS, ((IAsset) virtuoso.getAssetManager().get(denied.getId())).getErrorCount());
		assertEquals(1, ((Assets.Queue) virtuoso.getAssetManager().getQueue()).maxErroredCount());
	}
}
