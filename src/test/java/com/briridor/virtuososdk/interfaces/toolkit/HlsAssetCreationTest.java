/*
 * A dispatcher serves a master playlist with audio, subtitle and closed-caption renditions and
 * five variants, a media playlist whose key rotates, and generated media playlists for any
 * "/index.m3u8" or "/en.m3u8" path, named after their folder. Each test creates an asset through
 * ManifestJobs.run with a bitrate ceiling. It then checks the remote paths of the segment rows,
 * the chosen bit rate, the durations and the manifest written to the asset's local folder. One
 * test changes the process-wide audio codec setting and restores it in finally.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.Virtuoso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * IAssetManager.createHLSSegmentedAsset: master playlist, variant pick, renditions, segments and keys.
 */
@RunWith(RobolectricTestRunner.class)
public class HlsAssetCreationTest {

	/**
	 * Variant bandwidths are 500000, 800000, 1200000, 2000000 (with ec-3 audio) and 3000000. The
	 * 800000 variant has no CODECS and no rendition groups. The closed-caption rendition has no
	 * URI, so the expected paths list no segments for it.
	 */
	private static final String MASTER = "#EXTM3U\n"
			+ "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",AUTOSELECT=YES,DEFAULT=YES,URI=\"audio/en.m3u8\"\n"
			+ "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",LANGUAGE=\"en\",AUTOSELECT=NO,DEFAULT=NO,URI=\"subs/en.m3u8\"\n"
			+ "#EXT-X-MEDIA:TYPE=CLOSED-CAPTIONS,GROUP-ID=\"cc\",NAME=\"CC1\",INSTREAM-ID=\"CC1\"\n"
			+ variant(500000, "avc1.4d401e,mp4a.40.2", "low")
			+ "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=800000\nnocodecs/index.m3u8\n"
			+ variant(1200000, "avc1.4d401f,mp4a.40.2", "mid")
			+ variant(2000000, "avc1.640028,ec-3", "ec3")
			+ variant(3000000, "avc1.640028,mp4a.40.2", "high");

	/** A media playlist whose key repeats, then changes. */
	private static final String ROTATING = "#EXTM3U\n#EXT-X-TARGETDURATION:6\n"
			+ "#EXT-X-KEY:METHOD=AES-128,URI=\"k1\",IV=0x01\n#EXTINF:6,\ns0.ts\n"
			+ "#EXT-X-KEY:METHOD=AES-128,URI=\"k1\",IV=0x01\n#EXTINF:6,\ns1.ts\n"
			+ "#EXT-X-KEY:METHOD=AES-128,URI=\"k2\",IV=0x02\n#EXTINF:6,\ns2.ts\n#EXT-X-ENDLIST\n";

	private MockWebServer server;
	private Virtuoso virtuoso;

	/**
	 * Links the variant to the aud, subs and cc groups. Its URI "<folder>/index.m3u8" makes the
	 * dispatcher answer with a keyed media playlist.
	 */
	private static String variant(int aBandwidth, String aCodecs, String aFolder) {
		return "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=" + aBandwidth + ",CODECS=\"" + aCodecs
				+ "\",AUDIO=\"aud\",SUBTITLES=\"subs\",CLOSED-CAPTIONS=\"cc\"\n" + aFolder + "/index.m3u8\n";
	}

	/** A media playlist; segments named plainly, in a sub folder, and by an absolute URL. */
	private static String media(String aName, boolean aKeyed) {
		// The three segments last 10 + 10 + 5 = 25 s. When keyed, one AES-128 key line pointing at
		// key.bin comes before the first segment.
		return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n"
				+ (aKeyed ? "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x0102\n" : "")
				+ "#EXTINF:10.0,\n" + aName + "0.ts\n"
				+ "#EXTINF:10.0,\nseg/" + aName + "1.ts\n"
				+ "#EXTINF:5.0,\nhttp://127.0.0.1:1/abs/" + aName + "2.ts\n"
				+ "#EXT-X-ENDLIST\n";
	}

	@Before
	public void setUp() throws Exception {
		server = new MockWebServer();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				String path = request.getPath();
				if (path.equals("/vod/master.m3u8")) {
					return new MockResponse().setBody(MASTER);
				}
				if (path.equals("/vod/rotating.m3u8")) {
					return new MockResponse().setBody(ROTATING);
				}
				if (path.endsWith("/index.m3u8")) {
					// substring(5, ...) drops "/vod/", so "/vod/mid/index.m3u8" yields "mid" as
					// the segment name prefix. Variant playlists are keyed.
					return new MockResponse().setBody(media(path.substring(5, path.indexOf("/index")), true));
				}
				if (path.endsWith("/en.m3u8")) {
					// Rendition playlists such as "/vod/audio/en.m3u8" yield the prefix "audio"
					// and carry no key.
					return new MockResponse().setBody(media(path.substring(5, path.indexOf("/en")), false));
				}
				// Any other path, key files and segments included, gets a 404.
				return new MockResponse().setResponseCode(404);
			}
		});
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		virtuoso = ManifestJobs.virtuoso();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private ISegmentedAsset create(final int aBitrate) throws Exception {
		return create("master.m3u8", aBitrate);
	}

	private ISegmentedAsset create(String aPlaylist, final int aBitrate) throws Exception {
		final URL url = new URL(base() + aPlaylist);
		return ManifestJobs.run(new Callable<ISegmentedAsset>() {
			@Override
			public ISegmentedAsset call() {
				return virtuoso.getAssetManager().createHLSSegmentedAsset(url, aBitrate, "hls", "meta", true, false, null);
			}
		});
	}

	private String base() {
		return "http://127.0.0.1:" + server.getPort() + "/vod/";
	}

	@Test
	public void createsAssetFromVariantRenditionsAndKeys() throws Exception {
		// The ceiling 1500000 keeps mid at 1200000, the highest variant not above it. The key row
		// comes first, then mid's segments, then the audio and subtitle renditions' segments.
		ISegmentedAsset asset = create(1500000);

		String b = base();
		// relative names resolve against the playlist's folder; absolute URLs stay
		assertEquals(Arrays.asList(b + "mid/key.bin", b + "mid/mid0.ts", b + "mid/seg/mid1.ts", "http://127.0.0.1:1/abs/mid2.ts",
				b + "audio/audio0.ts", b + "audio/seg/audio1.ts", "http://127.0.0.1:1/abs/audio2.ts",
				b + "subs/subs0.ts", b + "subs/seg/subs1.ts", "http://127.0.0.1:1/abs/subs2.ts"), ManifestJobs.remotePaths(asset));
		// The first row is the one created from EXT-X-KEY.
		assertTrue(asset.getSegments().get(0).isEncryptionSegment());
		assertEquals(1200000, asset.getBitRate());
		assertEquals(10, asset.getTargetDuration());
		// the variant's 25 s, not overwritten by the renditions populated after it
		assertEquals(25, asset.getDuration());

		// The generated manifest is read from the asset's local base dir. The expected URIs show
		// each rendition's NAME, GROUP-ID, LANGUAGE, AUTOSELECT and DEFAULT folded into a local
		// name followed by an encoded '/'.
		String generated = new String(Files.readAllBytes(new File(asset.getLocalBaseDir() + "generated_manifest").toPath()), "UTF-8");
		assertTrue(generated, generated.contains("URI=\"English-GIDaud-LANGen-AYES-DYES%2F"));
		assertTrue(generated, generated.contains("URI=\"English-GIDsubs-LANGen-ANO-DNO%2F"));
		assertTrue(generated, generated.contains("BANDWIDTH=1200000,CODECS=\"avc1.4d401f,mp4a.40.2\""));
	}

	@Test
	public void picksVariantByBitrateAndAudioCodecs() throws Exception {
		// A ceiling of 2500000 keeps 2000000, the highest at or below it. A ceiling of 100000 is
		// below every variant, so the lowest, 500000, is kept.
		assertEquals("exact match", 1200000, create(1200000).getBitRate());
		assertEquals("highest below", 2000000, create(2500000).getBitRate());
		assertEquals("lowest when all above", 500000, create(100000).getBitRate());

		// Allowing only "mp4a" drops the ec-3 variant, so 2500000 now keeps 1200000. It also drops
		// the 800000 variant that has no CODECS, so 900000 keeps 500000.
		virtuoso.getSettings().setAudioCodecsToDownload(new String[] {"mp4a"}).save();
		try {
			assertEquals("ec-3 variant filtered", 1200000, create(2500000).getBitRate());
			assertEquals("variant without CODECS filtered", 500000, create(900000).getBitRate());
		} finally {
			// the settings object is process-wide
			virtuoso.getSettings().resetAudioCodecsToDownload().save();
		}
	}

	@Test
	public void createsAssetFromMediaPlaylistWithOneKeyRowPerKeyChange() throws Exception {
		// Without variants, the ceiling of 1 is not used for any pick. The repeated k1 key with
		// the same IV yields one key row before s0 and s1, and k2 adds a second before s2. Index 3
		// is the k2 row, and 3 × 6 s = 18 s.
		ISegmentedAsset asset = create("rotating.m3u8", 1);

		String b = base();
		assertEquals(Arrays.asList(b + "k1", b + "s0.ts", b + "s1.ts", b + "k2", b + "s2.ts"), ManifestJobs.remotePaths(asset));
		assertTrue(asset.getSegments().get(3).isEncryptionSegment());
		assertEquals(18, asset.getDuration());
	}
}
