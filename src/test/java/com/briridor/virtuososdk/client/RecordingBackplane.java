package com.briridor.virtuososdk.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A backplane on 127.0.0.1 for the tests of this package: it keeps each request's path and body and
 * answers with the fields the SDK reads (the response header with the server time, the device's
 * information as the device last named and enabled itself) plus the fields a test sets for a path,
 * and serves the media files a test gives it. It issues no licence.
 */
final class RecordingBackplane extends Dispatcher {

	final MockWebServer server = new MockWebServer();
	/** paths asked, e.g. "client/sync" */
	final List<String> paths = new CopyOnWriteArrayList<String>();
	/** fields a test adds to the answers of a path, e.g. "client/sync" : "\"remote_wipe\":true" */
	final Map<String, String> extra = new ConcurrentHashMap<String, String>();
	/** a body other than JSON for a path */
	final Map<String, String> raw = new ConcurrentHashMap<String, String>();
	/** files served by their path, as a content server beside it, e.g. "/a.m3u8" */
	final Map<String, String> media = new ConcurrentHashMap<String, String>();
	private final Map<String, JSONObject> lastBodies = new ConcurrentHashMap<String, JSONObject>();
	private volatile String nickName = "";
	private volatile boolean downloadEnabled = true;

	URL start() throws IOException {
		server.setDispatcher(this);
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		return server.url("/").url();
	}

	/** @return the body of the last request to the path, or null */
	JSONObject last(String path) {
		return lastBodies.get(path);
	}

	@Override
	public MockResponse dispatch(RecordedRequest request) {
		if (media.containsKey(request.getPath())) {
			return new MockResponse().setBody(media.get(request.getPath()));
		}
		String path = request.getPath().substring(request.getPath().indexOf("/client/") + 1, request.getPath().indexOf('?'));
		try {
			JSONObject body = new JSONObject(request.getBody().readUtf8());
			lastBodies.put(path, body);
			paths.add(path);
			String deviceId = body.getJSONObject("request_header").optString("device_id");
			if (body.has("nick_name")) {
				nickName = body.getString("nick_name");
			}
			JSONObject downloadSettings = body.optJSONObject("download_settings");
			if (downloadSettings != null && path.equals("client/device")) {
				downloadEnabled = !String.valueOf(downloadSettings.optJSONArray("devices_disabled")).contains('"' + deviceId + '"');
			}
			JSONObject answer = new JSONObject("{" + (extra.containsKey(path) ? extra.get(path) : "") + "}");
			answer.put("response_header", new JSONObject().put("response_code", 0).put("timestamp", System.currentTimeMillis() / 1000));
			answer.put("device_information", new JSONObject().put("device_id", deviceId).put("nick_name", nickName).put("download_enabled", downloadEnabled));
			return new MockResponse().setBody(raw.containsKey(path) ? raw.get(path) : answer.toString());
		} catch (JSONException e) {
			return new MockResponse().setResponseCode(400);
		}
	}
}
