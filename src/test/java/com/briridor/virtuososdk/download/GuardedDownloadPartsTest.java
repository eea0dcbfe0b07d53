/*
 * Exercises the file and HLS download paths behind the licence check against a MockWebServer. Its
 * dispatcher answers by path and Range header, and a counter can force 500 answers first. Every
 * request is logged as "path range", and an asset observer logs progress and completion. Both
 * lists are filled from other threads, so they are copy-on-write. downloadNext takes the
 * provider's next asset, builds a DownloadThread, runs the retry loop and passes the result to the
 * engine's completion, which updates the asset's status, error count and queue entry. For HLS, the
 * test walks the segment provider itself and calls downloadFragment2 and the engine's segment
 * callbacks for each segment.
 */
package com.briridor.virtuososdk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.Observers;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs behind the licence check. The device is not download-enabled and holds no licence, so the engine starts
 * no thread itself; the parts the check guards are driven in the form the engine calls them and fetch from
 * 127.0.0.1 into the asset's folder, resume by Range, and report progress, completion and errors to the
 * provider and the app's observers.
 */
@RunWith(RobolectricTestRunner.class)
public class GuardedDownloadPartsTest {

	/**
	 * Passed as the network type. 1 is the value of ConnectivityManager.TYPE_WIFI.
	 */
	static final int WIFI = 1;
	private final MockWebServer content = new MockWebServer();
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private byte[] movie;
	/**
	 * volatile because the server's thread decrements it while the test thread sets it.
	 */
	private volatile int serverErrors = 0;
	private Virtuoso virtuoso;

	@Before
	public void setUp() throws Exception {
		movie = new byte[300000];
		for (int i = 0; i < movie.length; i++) {
			// 300000 bytes in a repeating pattern (i*31 cut to a byte), so a wrong offset changes
			// the compared bytes.
			movie[i] = (byte) (i * 31);
		}
		content.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				String range = request.getHeader("Range");
				requests.add(request.getPath() + " " + range);
				// Post-decrement: a value of n gives the next n requests a 500, whatever their
				// path.
				if (serverErrors-- > 0) {
					return new MockResponse().setResponseCode(500);
				}
				// A manifest of three segments, s0 to s2, closed by an end tag.
				if (request.getPath().endsWith(".m3u8")) {
					return new MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\ns0.ts\n"
							+ "#EXTINF:10.0,\ns1.ts\n#EXTINF:5.0,\ns2.ts\n#EXT-X-ENDLIST\n");
				}
				if (request.getPath().endsWith(".ts")) {
					// Every segment answers with the first 50000 bytes of movie.
					return new MockResponse().setHeader("Content-Type", "video/mp2t").setBody(new Buffer().write(movie, 0, 50000));
				}
				if (range == null) {
					// the first answer is cut half way through the body
					return new MockResponse().setHeader("Content-Type", "video/mp4").setBody(new Buffer().write(movie))
							.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
				}
				// Parses "bytes=N-" by dropping the 6-character prefix and the trailing dash. For
				// example, bytes=120000- gives 120000.
				int from = Integer.parseInt(range.substring(6, range.length() - 1));
				// A 206 answer with the rest of movie from that offset.
				return new MockResponse().setResponseCode(206).setHeader("Content-Type", "video/mp4")
						.setHeader("Content-Range", "bytes " + from + "-" + (movie.length - 1) + "/" + movie.length)
						.setBody(new Buffer().write(movie, from, movie.length - from));
			}
		});
		content.start(InetAddress.getByName("127.0.0.1"), 0);
		virtuoso = EngineTestHost.startApp();
		virtuoso.addObserver(new Observers.IAssetObserver() {
			// Only progress and completion are recorded. The other callbacks do nothing.
			public void downloadStarted(IIdentifier asset) {}
			public void downloadProgress(IIdentifier asset) { events.add("progress"); }
			public void downloadComplete(IIdentifier asset) { events.add("complete"); }
			public void downloadStopped(IIdentifier asset, int stopReason) {}
			public void assetExpired(int id) {}
			public void assetDeleted(int id) {}
		});
	}

	@After
	public void tearDown() throws Exception {
		content.shutdown();
		EngineTestHost.stop();
	}

	private IAsset queuedFile() {
		IAsset file = virtuoso.getAssetManager().createFileAsset(EngineTestHost.url(content, "/movie.mp4"), "movie", "video/mp4", null);
		virtuoso.getAssetManager().getQueue().add(file);
		return file;
	}

	/**
	 * One download of the next queued asset as the engine's thread makes it past its permission check: the
	 * single-file retry loop, then what run() does with its result (the sanity check, then completion).
	 */
	private int downloadNext() throws Exception {
		IEngVAsset asset = EngineTestHost.nextDownload();
		Object thread = EngineTestHost.newThread(asset);
		int result = (Integer) EngineTestHost.call(thread, "downloadWithRetries", WIFI, new AtomicBoolean(false));
		// The raw result goes to complete, so a cut answer or an error is handled by the engine as
		// run() would handle it.
		EngineTestHost.complete(thread, asset, result);
		return result;
	}

	@Test
	public void fileIsFetchedResumedByRangeAndCompletionReachesProviderAndObserver() throws Exception {
		IAsset file = queuedFile();

		// the cut answer leaves part of the file; the sanity check keeps it and queues it again
		downloadNext();
		// A single request, sent without Range, which the server cut.
		assertEquals(1, requests.size());
		IEngVFile stored = (IEngVFile) virtuoso.getAssetManager().get(file.getId());
		File partial = new File(stored.internalFilePath());
		long cut = partial.length();
		assertTrue(cut > 0 && cut < movie.length);
		// The partial file lies under the registry's base destination folder.
		assertTrue(partial.getPath(), partial.getPath().startsWith(new RegistryInstance(CommonUtil.getApplicationContext().getContentResolver(),
				EngineTestHost.AUTHORITY).GetRegistryBaseDestinationPath(CommonUtil.getApplicationContext())));

		// The second run asks for bytes from the cut length onward and finishes with 0.
		assertEquals(0, downloadNext());
		// The second logged request shows the resume starting exactly at the length left on disk.
		assertEquals("/movie.mp4 bytes=" + cut + "-", requests.get(1));
		assertArrayEquals(movie, Files.readAllBytes(partial.toPath()));
		assertTrue(EngineTestHost.waitFor(() -> events.contains("complete")));
		assertTrue(events.toString(), events.contains("progress"));
		IAsset done = (IAsset) virtuoso.getAssetManager().get(file.getId());
		// Status 10 once complete, with the current size equal to the 300000 bytes.
		assertEquals(10, done.getDownloadStatus());
		assertEquals(movie.length, (long) done.getCurrentSize());
		// Nothing is left for the queue to offer.
		assertNull(((Assets.Queue) virtuoso.getAssetManager().getQueue()).getNextDownload());
	}

	@Test
	public void repeatedServerErrorsMarkTheAssetErroredThenMaxErrored() throws Exception {
		IAsset file = queuedFile();
		Assets.Queue queue = (Assets.Queue) virtuoso.getAssetManager().getQueue();
		// 500 answers for the rounds below; each round uses MAX_DOWNLOAD_ERRORS of them.
		serverErrors = 3 * DownloaderImpl.MAX_DOWNLOAD_ERRORS;
		for (int round = 1; round <= DownloaderImpl.MAX_DOWNLOAD_ERRORS; round++) {
			// the retry loop asks MAX_DOWNLOAD_ERRORS times before it gives up with 6 (HTTP error)
			assertEquals(6, downloadNext());
			// Each round adds MAX_DOWNLOAD_ERRORS requests, so after round r the log holds r times
			// that many.
			assertEquals(round * DownloaderImpl.MAX_DOWNLOAD_ERRORS, requests.size());
			IAsset stored = (IAsset) virtuoso.getAssetManager().get(file.getId());
			// Each failed round adds one to the stored error count.
			assertEquals(round, stored.getErrorCount());
		}
		// After MAX_DOWNLOAD_ERRORS rounds the asset is counted as max-errored. The queue then
		// offers nothing, and the provider's item bundle sets JUST_MAX_ERRED_ITEMS.
		assertEquals(1, queue.maxErroredCount());
		assertNull(queue.getNextDownload());
		Bundle item = EngineTestHost.provider().getItemBundle(EngineTestHost.engine);
		assertTrue(item.getBoolean("JUST_MAX_ERRED_ITEMS"));
	}

	@Test
	public void hlsSegmentsAreFetchedIntoTheAssetFolderAndCompletionReachesProviderAndObserver() throws Exception {
		int id = EngineTestHost.createQueuedHls(virtuoso, new URL(EngineTestHost.url(content, "/vod/index.m3u8"))).getId();
		IEngVSegmentedFile asset = (IEngVSegmentedFile) EngineTestHost.nextDownload();
		assertEquals(id, asset.getId());
		Object thread = EngineTestHost.newThread(asset);
		// The request count after the manifest fetch, used to show that the first thread fetches
		// no segment.
		int asked = requests.size();

		// the segment workers, as the engine starts them, stop at the licence check and fetch nothing
		CountDownLatch done = new CountDownLatch(1);
		// The latch is counted down once the segment workers have ended.
		EngineTestHost.call(thread, "downloadSegmented", asset, WIFI, done);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// activeCount reads 18, the same code that is then passed to complete as the thread's
		// result.
		assertEquals(18, ((AtomicInteger) EngineTestHost.field(thread, "activeCount")).get());
		assertEquals(asked, requests.size());
		// and run() ends that thread with the engine's licence block
		EngineTestHost.complete(thread, asset, 18);
		// Engine state 6 is the licence block, the status DownloadLicenceBlockTest also waits for.
		assertEquals(6, EngineTestHost.engine.state());

		// what a worker of the next thread does once permitted: each segment from the provider is fetched and reported
		asset = (IEngVSegmentedFile) EngineTestHost.nextDownload();
		thread = EngineTestHost.newThread(asset);
		asset.initDownloadSegmentProvider();
		Set<Integer> loaded = new HashSet<Integer>();
		IEngVirtuosoFileSegment segment;
		// loaded holds the ids already taken, so the provider gives each segment once and returns
		// null after the third.
		while ((segment = asset.getNextDownloadSegment(CommonUtil.getApplicationContext(), loaded)) != null) {
			loaded.add(segment.getId());
			// A path is generated only when the segment has none.
			if (TextUtils.isEmpty(segment.internalFilePath())) {
				segment.generateFilePath();
			}
			// Status 2 is stored before the fetch. markComplete and a second update follow it,
			// then onSegmentDownloaded reports the segment, in the order a worker uses.
			segment.setDownloadStatus(2);
			EngineTestHost.engine.updateSegment(asset, segment);
			assertEquals(0, EngineTestHost.call(thread, "downloadFragment2", segment, WIFI, new AtomicBoolean(false)));
			segment.markComplete();
			EngineTestHost.engine.updateSegment(asset, segment);
			EngineTestHost.call(EngineTestHost.engine, "onSegmentDownloaded", asset, segment, thread);
		}
		assertEquals(3, loaded.size());
		// Exactly one request for each segment.
		assertEquals(asked + 3, requests.size());
		// Result 0 completes the thread. That sets status 10 and tells observers of the
		// completion.
		EngineTestHost.complete(thread, asset, 0);

		assertTrue(EngineTestHost.waitFor(() -> events.contains("complete")));
		assertTrue(events.toString(), events.contains("progress"));
		ISegmentedAsset stored = (ISegmentedAsset) virtuoso.getAssetManager().get(id);
		assertEquals(10, stored.getDownloadStatus());
		assertEquals(3, stored.getTotalSegmentsComplete());
		for (ISegment row : stored.getSegments()) {
			File onDisk = new File(((IEngVirtuosoFileSegment) row).internalFilePath());
			// Every segment file lies under the asset's local base folder and holds the 50000
			// bytes served.
			assertTrue(onDisk.getPath(), onDisk.getPath().startsWith(stored.getLocalBaseDir()));
			assertEquals(50000, onDisk.length());
			assertEquals(50000, (long) row.getCurrentSize());
		}
	}
}
