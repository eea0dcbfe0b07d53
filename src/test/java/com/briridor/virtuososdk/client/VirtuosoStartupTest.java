/*
 * Stands up a MockWebServer on loopback that answers every request with response_code 0, starts
 * Virtuoso against it and reads the first two requests in order: a validate under /Subscriptions
 * and then a register under /Analytics, each with a sig query. The register body's request header
 * must carry the user and external device ids given to startup. Last, it waits for the observer's
 * REGISTER callback with result 0 and a positive authentication status.
 */
package com.briridor.virtuososdk.client;

import static org.junit.Assert.*;

import com.briridor.virtuososdk.Common;

import java.net.InetAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: startup(...) has the service validate with the backplane on 127.0.0.1 and register the device there;
 * the app's observer hears of the registration.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtuosoStartupTest {

	private final MockWebServer backplane = new MockWebServer();

	@After
	public void tearDown() throws Exception {
		backplane.shutdown();
	}

	@Test
	public void startupSendsValidateThenRegisterToTheBackplane() throws Exception {
		backplane.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// The same answer for any path, so the test checks only what the SDK sends.
				return new MockResponse().setBody("{\"response_header\":{\"response_code\":0}}");
			}
		});
		backplane.start(InetAddress.getByName("127.0.0.1"), 0);
		Virtuoso virtuoso = new Virtuoso(VirtuosoTestHost.createService());
		VirtuosoTestHost.idle();

		// Filled from the receiver's side while the test thread reads it, hence a copy-on-write
		// list.
		final List<String> callbacks = new CopyOnWriteArrayList<String>();
		virtuoso.addObserver(new Observers.IBackplaneObserver() {
			public void backplaneCallback(int callbackType, int result) {
				// Recorded as "<type> <result>", the form the final wait matches.
				callbacks.add(callbackType + " " + result);
			}
		});

		URL url = new URL("http://127.0.0.1:" + backplane.getPort() + "/");
		virtuoso.startup(url, "user1", "external1", "publicKey", "privateKey", null);
		// startup stores the URL at once, before any request is made.
		assertEquals(url, virtuoso.getBackplane().getSettings().getURL());
		VirtuosoTestHost.idle();

		// takeRequest returns requests in arrival order, or null after 10 s, so validate has to be
		// the first request.
		RecordedRequest validate = backplane.takeRequest(10, TimeUnit.SECONDS);
		assertNotNull(validate);
		assertTrue(validate.getPath(), validate.getPath().startsWith("/Subscriptions/client/validate?sig="));
		RecordedRequest register = backplane.takeRequest(10, TimeUnit.SECONDS);
		assertNotNull(register);
		assertTrue(register.getPath(), register.getPath().startsWith("/Analytics/client/register?sig="));
		JSONObject header = new JSONObject(register.getBody().readUtf8()).getJSONObject("request_header");
		assertEquals("user1", header.getString("user_id"));
		assertEquals("external1", header.getString("external_device_id"));
		// the service marks the device registered and tells the app
		assertTrue(VirtuosoTestHost.waitFor(() -> callbacks.contains(Common.BackplaneCallbackType.REGISTER + " 0")));
		assertTrue(virtuoso.getBackplane().getAuthenticationStatus() > 0);
	}
}
