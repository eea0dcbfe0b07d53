package com.briridor.virtuososdk.drm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.service.VirtuosoService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Shared by the DRM tests: builds the ISO-BMFF boxes of fMP4 init segments, and names a licence
 * manager that posts to a local licence server, as an app names its manager in its manifest meta-data.
 */
public final class DrmTestFixtures {

	public static final UUID PLAYREADY_UUID = UUID.fromString("9a04f079-9840-4286-ab92-e65be0885f95");

	/** The licence manager LicenseManager.getInstance hands out once useLicenceServer named it. */
	public static class LicenceServerManager extends LicenseManager {
		static volatile String url;

		@Override
		public String getLicenseAcquistionUrl() {
			return url;
		}
	}

	/** The SDK as an app starts it before it plays or fetches keys (see ManifestJobs.virtuoso). */
	static void startSdk() {
		ShadowEnvironment.setExternalStorageState("mounted");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VirtuosoService.class), null);
		new Virtuoso(app);
	}

	public static void useLicenceServer(String aUrl) {
		LicenceServerManager.url = aUrl;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("com.briridor.virtuososdk.license.manager.impl", LicenceServerManager.class.getName());
	}

	/** The bodies of the key requests the licence server got since the last call. */
	public static List<byte[]> licenceRequests(MockWebServer aServer) throws InterruptedException {
		List<byte[]> bodies = new ArrayList<>();
		for (RecordedRequest request; (request = aServer.takeRequest(100, TimeUnit.MILLISECONDS)) != null;) {
			if (request.getPath().equals("/licence") && request.getMethod().equals("POST")) {
				bodies.add(request.getBody().readByteArray());
			}
		}
		return bodies;
	}

	/** A box: its size, its type, then the parts. */
	private static byte[] box(String aType, byte[]... aParts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] part : aParts) {
			body.write(part, 0, part.length);
		}
		return ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size())
				.put(aType.getBytes(Charset.forName("US-ASCII"))).put(body.toByteArray()).array();
	}

	/** A pssh box of version 0, or of version 1 with the key ids. */
	public static byte[] pssh(UUID aSystem, String aData, UUID... aKeyIds) {
		byte[] data = aData.getBytes(Charset.forName("UTF-8"));
		int version = aKeyIds.length > 0 ? 1 : 0;
		ByteBuffer body = ByteBuffer.allocate(24 + (version == 1 ? 4 + 16 * aKeyIds.length : 0) + data.length);
		body.putInt(version << 24).putLong(aSystem.getMostSignificantBits()).putLong(aSystem.getLeastSignificantBits());
		if (version == 1) {
			body.putInt(aKeyIds.length);
			for (UUID keyId : aKeyIds) {
				body.putLong(keyId.getMostSignificantBits()).putLong(keyId.getLeastSignificantBits());
			}
		}
		body.putInt(data.length).put(data);
		return box("pssh", body.array());
	}

	/** An fMP4 init segment: ftyp, then a moov box holding the pssh boxes. */
	public static byte[] initSegment(byte[]... aPsshBoxes) {
		byte[] moov = box("moov", aPsshBoxes);
		return ByteBuffer.allocate(16 + moov.length).put(box("ftyp", "iso6".getBytes(Charset.forName("US-ASCII")), new byte[4])).put(moov).array();
	}
}
