/*
 * Runs the playback proxy end to end under Robolectric, with a MockWebServer on loopback standing
 * in for the content server and an OkHttp client standing in for the player. Assets are created
 * through ManifestJobs. The engine's download step is imitated by download(), which writes segment
 * files, sets their sizes and updates their rows before any request is made. setUp drains the
 * services the SDK started until it finds the proxy's intent, then builds the service from that
 * intent so that its port is known. Each test then checks the URLs that getPlaylist() returns, the
 * manifests as rewritten by the proxy, and the bytes and status codes that come back for local
 * paths.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Playback of downloaded assets: getPlaylist() names VirtuosoClientHTTPService on 127.0.0.1, which serves the
 * rewritten manifests, the segments from disk (with ranges), the decrypted keys, and fetches a missing segment;
 * what may not be played is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackProxyTest {

	/**
	 * Sixteen ASCII bytes, the size of an AES-128 key; download() stores them encrypted, and the
	 * proxy must hand them back equal to this plaintext.
	 */
	private static final byte[] KEY = "0123456789abcdef".getBytes();
	/**
	 * The same bytes are written to disk for stored segments and returned by the mock server for
	 * any other path, so a fetched segment and a stored one compare equal.
	 */
	private static final byte[] BODY = "segment bytes on the content server".getBytes();

	/**
	 * One client serves as the player for every request, including the raw POST in the refusal
	 * test.
	 */
	private final OkHttpClient player = new OkHttpClient();
	private MockWebServer server;
	private Application app;
	private Virtuoso virtuoso;
	/**
	 * Built in setUp from the started intent; get().getPort() gives the loopback port that every
	 * expected local URL is built from.
	 */
	private ServiceController<VirtuosoClientHTTPService> proxy;

	@Before
	public void setUp() throws Exception {
		server = new MockWebServer();
		// The master playlist has one variant pointing at v/index.m3u8, and the media playlist has
		// an AES-128 key at key.bin and two segments. Every other path, key and segments included,
		// gets BODY.
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				String path = request.getPath();
				if (path.endsWith("master.m3u8")) {
					return new MockResponse().setBody("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=500000,CODECS=\"avc1.4d401e,mp4a.40.2\"\nv/index.m3u8\n");
				}
				if (path.endsWith("index.m3u8")) {
					return new MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x0102\n"
							+ "#EXTINF:10.0,\ns0.ts\n#EXTINF:10.0,\ns1.ts\n#EXT-X-ENDLIST\n");
				}
				return new MockResponse().setBody(new Buffer().write(BODY));
			}
		});
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		// The Virtuoso used for creating assets, reading settings and the asset manager comes from
		// ManifestJobs rather than a new instance here.
		virtuoso = ManifestJobs.virtuoso();
		app = RuntimeEnvironment.getApplication();
		// the content box started the playback service; Robolectric leaves the creating to the test
		Intent started;
		// Skips intents for other services; if the queue runs out first, started ends up null and
		// assertNotNull fails the setup.
		do {
			started = shadowOf(app).getNextStartedService();
		} while (started != null && !started.getComponent().getClassName().equals(VirtuosoClientHTTPService.class.getName()));
		assertNotNull(started);
		// startCommand(0, 1) passes the started intent with flags 0 and start id 1, so
		// onStartCommand sees the same extras the SDK sent before the tests read the port.
		proxy = Robolectric.buildService(VirtuosoClientHTTPService.class, started).create().startCommand(0, 1);
	}

	@After
	public void tearDown() throws Exception {
		// The service is destroyed before the content server stops, so nothing is left serving
		// against a dead upstream.
		proxy.destroy();
		server.shutdown();
	}

	@Test
	public void servesHlsPlaylistsKeysAndSegmentsFromDiskAndFetchesAMissingSegment() throws Exception {
		IEngVSegmentedFile asset = createHls();
		List<IEngVirtuosoFileSegment> segments = segments(asset);
		// After raw data segments are dropped, index 0 is the key, 1 is s0.ts and 2 is s1.ts; the
		// test relies on that order from getAllSegments.
		IEngVirtuosoFileSegment key = segments.get(0);
		IEngVirtuosoFileSegment first = segments.get(1);
		// the engine has fetched the key and the first segment, not yet the second
		download(asset, key, KEY);
		download(asset, first, BODY);

		// The playlist URL must already name the proxy's port, which shows the service built in
		// setUp is the one the SDK points players at.
		URL playlist = asset.getPlaylist();
		String base = CommonUtil.getProxy();
		assertTrue(playlist.toString(), playlist.toString().startsWith("http://127.0.0.1:" + proxy.get().getPort() + "/"));
		String master = get(playlist.toString(), null).body().string();
		// indexOf finds the newline that ends the #EXT-X-STREAM-INF tag and +1 moves past it, so
		// the next line is the variant URI; trim drops its trailing line break.
		String mediaUrl = master.substring(master.indexOf("\n", master.indexOf("#EXT-X-STREAM-INF:")) + 1).trim();
		assertTrue(master, mediaUrl.startsWith(base) && mediaUrl.endsWith(".m3u8?type=2"));

		String local = "http://127.0.0.1:" + proxy.get().getPort();
		String media = get(mediaUrl, null).body().string();
		// The key URI is rewritten to the proxy host followed by the key file's absolute path,
		// while the IV stays in 0x hex form.
		assertTrue(media, media.contains("#EXT-X-KEY:METHOD=AES-128,URI=\"" + local + key.internalFilePath() + "\",IV=0x"));
		assertTrue(media, media.trim().endsWith("#EXT-X-ENDLIST"));
		List<String> uris = new ArrayList<>();
		// The rewritten playlist uses CRLF line endings, and every line not starting with # is a
		// segment URI in playlist order.
		for (String line : media.split("\r\n")) {
			if (!line.startsWith("#")) {
				uris.add(line);
			}
		}
		assertEquals(local + first.internalFilePath(), uris.get(0));
		// The segment not yet downloaded already points at a local path under the asset's folder
		// ending in -s1.ts, where it will be stored once fetched.
		assertTrue(uris.get(1), uris.get(1).startsWith(local + asset.getLocalBaseDir()) && uris.get(1).endsWith("-s1.ts"));

		// Served as plaintext although download() stored it encrypted, so the proxy decrypts key
		// files on the way out.
		assertArrayEquals(KEY, get(local + key.internalFilePath(), null).body().bytes());
		Response whole = get(uris.get(0), null);
		assertEquals(200, whole.code());
		assertArrayEquals(BODY, whole.body().bytes());
		// The inclusive range 2-5 covers four bytes, which matches copyOfRange(BODY, 2, 6) with
		// its exclusive end of 6; Content-Range reports the total BODY.length.
		Response part = get(uris.get(0), "bytes=2-5");
		assertEquals(206, part.code());
		assertEquals("bytes 2-5/" + BODY.length, part.header("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(BODY, 2, 6), part.body().bytes());
		// A range starting at BODY.length begins one past the last byte, so nothing can be served
		// and the answer is 416.
		assertEquals(416, get(uris.get(0), "bytes=" + BODY.length + "-").code());

		// not on disk yet: fetched from the content server, stored, and the segment marked complete
		assertArrayEquals(BODY, get(uris.get(1), null).body().bytes());
		// The URI minus the local prefix is the file path, so the fetched bytes must now be on
		// disk exactly there.
		assertArrayEquals(BODY, Files.readAllBytes(new File(uris.get(1).substring(local.length())).toPath()));
		// A fresh list is read through getAllSegments, so the status checked is the one written
		// when the proxy stored the segment, not that of the objects read earlier.
		assertEquals(10, segments(asset).get(2).getDownloadStatus());

		// a readable file outside the playing asset's folder is refused
		File outside = new File(app.getFilesDir(), "private.txt");
		// The file is inside the app's own files folder and readable by the process, yet a request
		// for its absolute path gets 403 because it is outside the asset's folder.
		Files.write(outside.toPath(), BODY);
		assertEquals(403, get(local + outside.getAbsolutePath(), null).code());
	}

	@Test
	public void refusesWhatMayNotBePlayed() throws Exception {
		IEngVSegmentedFile asset = createHls();
		List<IEngVirtuosoFileSegment> segments = segments(asset);
		download(asset, segments.get(0), KEY);
		download(asset, segments.get(1), BODY);
		// completed with its last segment failed: that segment answers the settings' code, not fetched
		complete(asset);
		// The error code is saved before the request, so the proxy answers with the configured 410
		// instead of fetching the segment.
		virtuoso.getSettings().setSegmentErrorHttpCode(410).save();
		String playlist = asset.getPlaylist().toString();
		// Cutting the playlist URL at its last slash and appending .m3u8?type=2 gives the media
		// playlist URL in the same form checked in the first test.
		String media = get(playlist.substring(0, playlist.lastIndexOf("/")) + ".m3u8?type=2", null).body().string();
		// The server's request count is taken as a baseline; an equal count afterwards shows the
		// refused segment caused no upstream fetch.
		int requests = server.getRequestCount();
		assertEquals(410, get(media.substring(media.lastIndexOf("http://"), media.indexOf("\r\n#EXT-X-ENDLIST")), null).code());
		assertEquals(requests, server.getRequestCount());

		// A POST with an empty body and no media type gets 501, so only reads are served.
		assertEquals(501, player.newCall(new Request.Builder().url(playlist).post(RequestBody.create(null, "")).build()).execute().code());
		// past its window: no longer served
		IEngVSegmentedFile stored = (IEngVSegmentedFile) virtuoso.getAssetManager().get(asset.getId());
		// The end window is 60 s in the past, in epoch seconds like the other times; update() must
		// persist it before the playlist request sees it.
		stored.setEndWindow(System.currentTimeMillis() / 1000 - 60);
		assertTrue(virtuoso.getAssetManager().update(stored));
		assertEquals(403, get(playlist, null).code());
	}

	@Test
	public void servesDashManifestPointingAtLocalSegments() throws Exception {
		// video-only.mpd omits the audio AdaptationSet. Otherwise the audio is a single a.mp4
		// described by SegmentBase, with init bytes 0-799 and index 800-1199. The video has
		// init.mp4 and two 4000-unit segments at timescale 1000, which add up to 8 s to match
		// PT8S. The escaped ampersands check that escaping survives the rewrite.
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				String audio = request.getPath().endsWith("video-only.mpd") ? "" : "<AdaptationSet mimeType=\"audio/mp4\" lang=\"en\">"
						+ "<Representation id=\"a\" bandwidth=\"64000\" codecs=\"mp4a.40.2\"><BaseURL>a.mp4</BaseURL>"
						+ "<SegmentBase indexRange=\"800-1199\"><Initialization range=\"0-799\"/></SegmentBase></Representation></AdaptationSet>\n";
				return new MockResponse().setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
						+ "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT8S\" minBufferTime=\"PT2S\">\n"
						+ " <ProgramInformation moreInformationURL=\"http://127.0.0.1/info?a=1&amp;b=2\"><Title>Q&amp;A</Title></ProgramInformation>\n"
						+ " <Period><AdaptationSet mimeType=\"video/mp4\"><Representation id=\"v\" bandwidth=\"500000\" codecs=\"avc1.4d401e\">\n"
						+ "  <SegmentList timescale=\"1000\" duration=\"4000\"><Initialization sourceURL=\"init.mp4\"/>\n"
						+ "   <SegmentURL media=\"v-1.m4s\"/><SegmentURL media=\"v-2.m4s\"/></SegmentList>\n"
						+ " </Representation></AdaptationSet>\n" + audio + " </Period>\n</MPD>\n");
			}
		});
		// no audio stream: refused with an error (no codecs set), not a crash on the main thread
		assertNull(createMpd("video-only.mpd"));
		// Bandwidths of 500000 and 64000 match the video and audio Representations.
		IEngVSegmentedFile asset = (IEngVSegmentedFile) createMpd("movie.mpd");
		// Index 0 is init.mp4, 1 is v-1.m4s and 2 is the audio file; the checks below rely on this
		// order.
		List<IEngVirtuosoFileSegment> segments = downloadAll(asset);

		String mpd = get(asset.getPlaylist().toString(), null).body().string();
		String local = "http://127.0.0.1:" + proxy.get().getPort();
		// A BaseURL pointing at the asset's local folder through the proxy is written into the
		// rewritten manifest.
		assertTrue(mpd, mpd.contains("<BaseURL>" + local + asset.getLocalBaseDir() + "</BaseURL>"));
		// what the parser read unescaped is written back escaped
		assertTrue(mpd, mpd.contains("moreInformationURL=\"http://127.0.0.1/info?a=1&amp;b=2\"") && mpd.contains("Q&amp;A"));
		// The initialization URL is rewritten to the full local URL of its downloaded file.
		assertTrue(mpd, mpd.contains("sourceURL=\"" + local + segments.get(0).internalFilePath() + "\""));
		// Media segment URLs are rewritten the same way as the initialization URL.
		assertTrue(mpd, mpd.contains("media=\"" + local + segments.get(1).internalFilePath() + "\""));
		// The rewritten media URL serves the bytes that were written to disk.
		assertArrayEquals(BODY, get(local + segments.get(1).internalFilePath(), null).body().bytes());
		// the audio file (SegmentBase) by a BaseURL relative to the manifest's
		String audio = segments.get(2).internalFilePath().substring(asset.getLocalBaseDir().length());
		assertTrue(mpd, mpd.contains("<BaseURL>" + audio + "</BaseURL>"));
		// The relative BaseURL resolves against the local folder URL to the stored audio file.
		assertArrayEquals(BODY, get(local + asset.getLocalBaseDir() + audio, null).body().bytes());
	}

	@Test
	public void servesSmoothStreamingManifestAndFragmentsFromDisk() throws Exception {
		// One video stream with two chunks: the first starts at t=0 and lasts 20000000, so the
		// second starts at 20000000, which is the time requested below; Duration 40000000 covers
		// both.
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				return new MockResponse().setBody("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
						+ "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"40000000\">\n"
						+ " <StreamIndex Type=\"video\" Chunks=\"2\" QualityLevels=\"1\" Url=\"QualityLevels({bitrate})/Fragments(video={start time})\">\n"
						+ "  <QualityLevel Index=\"0\" Bitrate=\"1500000\" FourCC=\"H264\" MaxWidth=\"640\" MaxHeight=\"360\" CodecPrivateData=\"00\"/>\n"
						+ "  <c t=\"0\" d=\"20000000\"/><c d=\"20000000\"/>\n </StreamIndex>\n</SmoothStreamingMedia>\n");
			}
		});
		// The source URL ends in .ism/Manifest, the form the local manifest URL keeps with the
		// uuid as its name.
		final URL url = server.url("/hss/movie.ism/Manifest").url();
		// A bitrate of 1500000 matches the only QualityLevel, so its two fragments become the
		// asset's segments.
		IEngVSegmentedFile asset = (IEngVSegmentedFile) ManifestJobs.run(new Callable<ISegmentedAsset>() {
			@Override
			public ISegmentedAsset call() {
				return virtuoso.getAssetManager().createHSSSegmentedAsset(url, 1500000, 0, "hss", "meta", false, null);
			}
		});
		downloadAll(asset);

		URL manifest = asset.getPlaylist();
		// The local manifest is named after the asset's uuid, with the .ism/Manifest suffix kept.
		assertTrue(manifest.toString(), manifest.toString().endsWith("/" + asset.getUuid() + ".ism/Manifest"));
		String body = get(manifest.toString(), null).body().string();
		// The Url template is passed through unchanged, so the player builds fragment paths
		// relative to the local manifest.
		assertTrue(body, body.contains("<SmoothStreamingMedia") && body.contains("QualityLevels({bitrate})/Fragments(video={start time})"));
		// the player asks for fragments beside the manifest, as the Url pattern gives them
		assertArrayEquals(BODY, get(new URL(manifest, "QualityLevels(1500000)/Fragments(video=20000000)").toString(), null).body().bytes());
	}

	/**
	 * A bitrate of 500000 matches the master playlist's single BANDWIDTH, so that variant and its
	 * key and segments are picked.
	 */
	private IEngVSegmentedFile createHls() throws Exception {
		final URL url = server.url("/hls/master.m3u8").url();
		return (IEngVSegmentedFile) ManifestJobs.run(new Callable<ISegmentedAsset>() {
			@Override
			public ISegmentedAsset call() {
				return virtuoso.getAssetManager().createHLSSegmentedAsset(url, 500000, "hls", "meta", true, false, null);
			}
		});
	}

	/**
	 * The result is not cast, so a failed creation returns null and can be asserted directly.
	 */
	private ISegmentedAsset createMpd(String aName) throws Exception {
		final URL url = server.url("/dash/" + aName).url();
		return ManifestJobs.run(new Callable<ISegmentedAsset>() {
			@Override
			public ISegmentedAsset call() {
				// Video and audio bitrates of 500000 and 64000 select the only Representation of
				// each kind.
				return virtuoso.getAssetManager().createMPDSegmentedAsset(url, 500000, 64000, "dash", "meta", false, null);
			}
		});
	}

	/**
	 * A Range header is added only when aRange is non-null; the response is returned open, so the
	 * caller reads its code and body.
	 */
	private Response get(String aUrl, String aRange) throws Exception {
		Request.Builder request = new Request.Builder().url(aUrl);
		if (aRange != null) {
			request.header("Range", aRange);
		}
		return player.newCall(request.build()).execute();
	}

	/**
	 * Raw data segments are skipped, and the rest keep the order given by getAllSegments, which
	 * the callers index into.
	 */
	private List<IEngVirtuosoFileSegment> segments(IEngVSegmentedFile aAsset) {
		List<IEngVirtuosoFileSegment> segments = new ArrayList<>();
		for (ISegment segment : aAsset.getAllSegments(app)) {
			if (!((IEngVirtuosoFileSegment) segment).isRawDataSegment()) {
				segments.add((IEngVirtuosoFileSegment) segment);
			}
		}
		return segments;
	}

	/** The engine's whole download: every segment, then the asset marked complete. */
	private List<IEngVirtuosoFileSegment> downloadAll(IEngVSegmentedFile aAsset) throws Exception {
		List<IEngVirtuosoFileSegment> segments = segments(aAsset);
		for (IEngVirtuosoFileSegment segment : segments) {
			download(aAsset, segment, BODY);
		}
		// The asset is completed only after every segment has been written and updated.
		complete(aAsset);
		return segments;
	}

	/** The asset completed, as VirtuosoService.handleFileComplete marks it. */
	private void complete(IEngVSegmentedFile aAsset) {
		// Pending is cleared and the completion time set in epoch seconds before markComplete
		// stores the asset as done.
		aAsset.setPending(false);
		aAsset.setCompletionTime(System.currentTimeMillis() / 1000);
		// A new Assets on the app's authority is used to reach the download queue, and
		// markComplete must succeed.
		assertTrue(new Assets(app, CommonUtil.getAuthority(app)).getDownloadQueue().markComplete(aAsset));
	}

	/**
	 * What the engine does with a fetched segment: the file at the generated path (a key encrypted by the
	 * engine's own key encryption), the sizes, the segment marked complete and its row updated.
	 */
	private void download(IEngVSegmentedFile aAsset, IEngVirtuosoFileSegment aSegment, byte[] aBody) throws Exception {
		// A path is generated only if the segment has none, so an existing path is reused and
		// written to.
		if (aSegment.internalFilePath() == null) {
			aSegment.generateFilePath();
		}
		byte[] stored = aBody;
		if (aSegment.isEncryptionSegment()) {
			// EncryptionHelper's methods are private statics, so reflection with setAccessible is
			// needed. They are invoked with a null target: loadKeyMaterial(Context, authority)
			// first, then encrypt(material, bytes).
			Class<?> helper = Class.forName("com.briridor.virtuososdk.download.DownloaderImpl$EncryptionHelper");
			Method load = helper.getDeclaredMethod("loadKeyMaterial", Context.class, String.class);
			load.setAccessible(true);
			Object material = load.invoke(null, app, CommonUtil.getAuthority(app));
			Method encrypt = helper.getDeclaredMethod("encrypt", material.getClass(), byte[].class);
			encrypt.setAccessible(true);
			stored = (byte[]) encrypt.invoke(null, material, aBody);
		}
		// The bytes stored may be the encrypted form, but every size below is set to the plaintext
		// length aBody.length.
		Files.write(new File(aSegment.internalFilePath()).toPath(), stored);
		aSegment.setExpectedSize(aBody.length);
		aSegment.setContentLength(aBody.length);
		aSegment.setCurrentSize(aBody.length);
		aSegment.markComplete();
		// The segment row must be updated, or the proxy would not see the segment as complete.
		assertTrue(aAsset.downloaderUpdateSegment(app, aSegment));
	}
}
