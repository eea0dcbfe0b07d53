/*
 * Checks that a cookie set by a server is sent again after a simulated process restart: the first
 * request through CommonUtil.Parser.getConnection receives a Set-Cookie that expires far in the
 * future, then the default CookieHandler and the SharedCookieStore singleton are cleared, and the
 * second request must still carry the cookie.
 */
package com.briridor.virtuososdk.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class CookieRoundTripTest {

	@Test
	public void cookieFromAServerIsSentAgainByTheStoreOfANewProcess() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CommonUtil.setApplicationContext(app);
		MockWebServer server = new MockWebServer();
		server.enqueue(new MockResponse().addHeader("Set-Cookie", "session=abc; Expires=Fri, 01 Jan 2100 00:00:00 GMT; Path=/"));
		// The second queued response sets no cookie, so any Cookie header on the second request
		// can only come from what was stored after the first.
		server.enqueue(new MockResponse());
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		try {
			fetch(server.url("/first").url());
			assertNull(server.takeRequest().getHeader("Cookie"));

			// a new process: no cookie handler and no store in memory, only the provider's rows
			CookieHandler.setDefault(null);
			// Nulls the private static singleton so no in-memory store from the first request
			// survives into the second.
			Field instance = SharedCookieStore.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);

			fetch(server.url("/second").url());
			assertEquals("session=abc", server.takeRequest().getHeader("Cookie"));
		} finally {
			// Cleared again so no handler set during the test carries over to later tests in the
			// same JVM.
			CookieHandler.setDefault(null);
			server.shutdown();
		}
	}

	private static void fetch(URL url) throws Exception {
		HttpURLConnection connection = CommonUtil.Parser.getConnection(url);
		assertEquals(200, connection.getResponseCode());
		connection.getInputStream().close();
		connection.disconnect();
	}
}
