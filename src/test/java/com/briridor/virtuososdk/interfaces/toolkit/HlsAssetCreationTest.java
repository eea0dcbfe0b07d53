package com.briridor.virtuososdk.interfaces.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.ISegmentedAsset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class HlsAssetCreationTest {

	private static final String MASTER = "#EXTM3U\n"
			+ "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",AUTOSELECT=YES,DEFAULT=YES,URI=\"audio/en.m3u8\"\n"
			+ "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",LANGUAGE=\"en\",AUTOSELECT=NO,DEFAULT=NO,URI=\"subs/en.m3u8\"\n"
			+ "#EXT-X-MEDIA:TYPE=CLOSED-CAPTIONS,GROUP-ID=\"cc\",NAME=\"CC1\",INSTREAM-ID=\"CC1\"\n"
			+ "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=500000,CODECS=\"avc1.4d401e,mp4a.40.2\",AUDIO=\"aud\",SUBTITLES=\"subs\"\n"
			+ "low/index.m3u8\n"
			+ "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=1200000,CODECS=\"avc1.4d401f,mp4a.40.2\",AUDIO=\"aud\",SUBTITLES=\"subs\"\n"
			+ "mid/index.m3u8\n"
			+ "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=3000000,CODECS=\"avc1.640028,mp4a.40.2\",AUDIO=\"aud\",SUBTITLES=\"subs\"\n"
			+ "high/index.m3u8\n";

	private MockWebServer server;
	private IAssetManager assets;

	@Before
	public void setUp() throws Exception {
		server = new MockWebServer();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				String path = request.getPath();
				if (path.equals("/vod/master.m3u8")) return new MockResponse().setBody(MASTER);
				if (path.endsWith("index.m3u8")) return new MockResponse().setBody(media(path.substring(5, path.indexOf("/index")), true));
				if (path.equals("/vod/audio/en.m3u8")) return new MockResponse().setBody(media("audio", false));
				if (path.equals("/vod/subs/en.m3u8")) return new MockResponse().setBody(media("subs", false));
				return new MockResponse().setResponseCode(404);
			}
		});
		server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
		assets = ManifestJobs.assetManager();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private static String media(String aName, boolean aKeyed) {
		return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n"
				+ (aKeyed ? "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x0102\n" : "")
				+ "#EXTINF:10.0,\n" + aName + "0.ts\n"
				+ "#EXTINF:10.0,\nseg/" + aName + "1.ts\n"
				+ "#EXTINF:5.0,\nhttp://127.0.0.1:1/abs/" + aName + "2.ts\n"
				+ "#EXT-X-ENDLIST\n";
	}

	private ISegmentedAsset create(final int aBitrate, final String aAssetId) throws Exception {
		final URL url = new URL("http://127.0.0.1:" + server.getPort() + "/vod/master.m3u8");
		return ManifestJobs.run(new Callable<ISegmentedAsset>() {
			@Override
			public ISegmentedAsset call() {
				return assets.createHLSSegmentedAsset(url, aBitrate, aAssetId, "meta", true, false, null);
			}
		});
	}

	@Test
	public void createsAssetFromVariantAndRenditions() throws Exception {
		ISegmentedAsset asset = create(2000000, "hls-1");
		assertNotNull(asset);
		String base = server.url("/vod/").toString();
		System.out.println(ManifestJobs.remotePaths(asset));
		for (com.briridor.virtuososdk.client.ISegment sg : asset.getSegments()) System.out.println(sg.getFilePath()+" enc="+sg.isEncryptionSegment());
		System.out.println(asset.getBitRate()+" "+asset.getDuration()+" "+asset.getTotalSegments());
		System.out.println(new String(java.nio.file.Files.readAllBytes(new java.io.File(asset.getLocalBaseDir()+"generated_manifest").toPath())));
	}
}
