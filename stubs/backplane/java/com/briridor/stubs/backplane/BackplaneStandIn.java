/*
 * Stands in for the backplane, the SDK vendor's management server, which no registry serves and
 * which cannot be reached from here. It answers on 127.0.0.1 every request path that the SDK's
 * backplane requests (com.briridor.virtuososdk.backplane.Request and its subclasses) post, with
 * the fields that those requests read, taken from what the requests sent and kept in memory:
 * devices registered, their nick names, download enablement and push tokens, feeds subscribed,
 * events logged, downloads started, completed and removed, assets viewed, device settings.
 * It issues no licence: no answer ever carries a license_key or license_signature, so the SDK
 * reports its licence failure as its own code does. Request signatures are not checked.
 *
 * Start: java -cp <mockwebserver, okhttp, okio, org.json> BackplaneStandIn.java <port>
 * (mvn -B -q -Pbackplane exec:exec -Dport=8099 does that). It also serves as the Dispatcher of a
 * MockWebServer that a test starts itself.
 */
package com.briridor.stubs.backplane;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backplane stand-in: a MockWebServer dispatcher keeping the state of every device that
 * talks to it.
 */
public class BackplaneStandIn extends Dispatcher {

    /**
     * What the backplane knows of one device, keyed by the device_id of its request_header.
     */
    static class DeviceRecord {
        String deviceId;
        String externalDeviceId;
        String userId;
        String nickName;
        String deviceModel;
        String protocolVersion;
        String clientVersion;
        String deviceVersion;
        boolean registered = false;
        boolean downloadEnabled = true;
        /** set when another device of the account deregisters this one; answered on its next sync */
        boolean remoteWipe = false;
        long lastSync = 0;
        long lastModified = 0;
        String pushService;
        String pushToken;
        JSONArray currentAssets = new JSONArray();
        final Map<String, JSONObject> subscriptions = new LinkedHashMap<String, JSONObject>();
        final List<JSONObject> events = new ArrayList<JSONObject>();
        long lastEventTimestamp = -1;
        String lastLogEventResponse;
        final List<JSONObject> assetsViewed = new ArrayList<JSONObject>();
        JSONObject settings = new JSONObject();
        final Set<String> deliveredItems = new HashSet<String>();

        JSONObject toJson(boolean withPushToken) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("device_id", deviceId);
            json.put("external_device_id", externalDeviceId);
            json.put("nick_name", nickName);
            json.put("download_enabled", downloadEnabled);
            json.put("device_model", deviceModel);
            json.put("protocol_version", protocolVersion);
            json.put("client_version", clientVersion);
            json.put("device_version", deviceVersion);
            json.put("last_sync_date", lastSync);
            json.put("last_modified", lastModified);
            if (withPushToken && pushToken != null) {
                json.put("push_token", pushToken);
            }
            return json;
        }
    }

    /**
     * One download of an asset by a device of an account: pending from the pre-start check,
     * current once reported complete, removed once reported removed.
     */
    static class Download {
        String userId;
        String deviceId;
        String asset;
        String uuid;
        String state = "pending";
    }

    /** MockWebServer's own line per request is left out: the dispatcher prints its own */
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final Map<String, DeviceRecord> devices = new TreeMap<String, DeviceRecord>(String.CASE_INSENSITIVE_ORDER);
    private final List<Download> downloads = new ArrayList<Download>();
    /** items added to feeds through external/feed/addAsset, by feed uuid */
    private final Map<String, List<JSONObject>> feedItems = new LinkedHashMap<String, List<JSONObject>>();

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        // the base URL may carry a path of its own: the request path starts after the context
        String route = null;
        for (String context : new String[]{"/Analytics/", "/Subscriptions/"}) {
            int at = path.lastIndexOf(context);
            if (at >= 0) {
                route = path.substring(at + context.length());
            }
        }
        try {
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            JSONObject answer = answer(route, body);
            if (answer == null) {
                System.out.println("[backplane] " + request.getMethod() + " " + path + " -> 404");
                return new MockResponse().setResponseCode(404);
            }
            JSONObject header = new JSONObject();
            header.put("response_code", 0);
            header.put("response_string", "ok");
            header.put("timestamp", now());
            answer.put("response_header", header);
            String text = answer.toString();
            System.out.println("[backplane] " + route + " device=" + deviceIdOf(body) + " -> " + text);
            return new MockResponse().setResponseCode(200)
                    .setHeader("Content-Type", "application/json")
                    .setBody(text);
        } catch (JSONException e) {
            System.out.println("[backplane] " + path + " bad body: " + e.getMessage());
            return new MockResponse().setResponseCode(400);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static String deviceIdOf(JSONObject body) {
        JSONObject header = body.optJSONObject("request_header");
        return header == null ? null : header.optString("device_id", null);
    }

    /**
     * The device named by the request_header, created on first sight.
     */
    private DeviceRecord device(JSONObject body) {
        JSONObject header = body.optJSONObject("request_header");
        if (header == null) {
            header = new JSONObject();
        }
        String deviceId = header.optString("device_id", "");
        DeviceRecord record = devices.get(deviceId);
        if (record == null) {
            record = new DeviceRecord();
            record.deviceId = deviceId;
            record.nickName = deviceId;
            devices.put(deviceId, record);
            describe(record, header);
        }
        // push_registration rides on register, validate, sync, subscribe and registerPush
        JSONObject push = body.optJSONObject("push_registration");
        if (push != null) {
            record.pushService = push.optString("service", null);
            record.pushToken = push.optString("token", null);
        }
        return record;
    }

    private static void describe(DeviceRecord record, JSONObject header) {
        record.externalDeviceId = header.optString("external_device_id", record.externalDeviceId);
        record.userId = header.optString("user_id", null);
        record.deviceModel = header.optString("device_model", record.deviceModel);
        record.protocolVersion = header.optString("protocol_version", record.protocolVersion);
        record.clientVersion = header.optString("client_version", record.clientVersion);
        record.deviceVersion = header.optString("device_version", record.deviceVersion);
    }

    /**
     * The registered devices of the account (user id) the device belongs to.
     */
    private JSONArray accountDevices(DeviceRecord of) throws JSONException {
        JSONArray array = new JSONArray();
        for (DeviceRecord record : devices.values()) {
            if (record.registered && same(record.userId, of.userId)) {
                array.put(record.toJson(false));
            }
        }
        return array;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private void applyDownloadSettings(JSONObject body) {
        JSONObject downloadSettings = body.optJSONObject("download_settings");
        if (downloadSettings == null) {
            return;
        }
        String[] keys = {"devices_enabled", "devices_disabled"};
        for (int k = 0; k < keys.length; k++) {
            JSONArray ids = downloadSettings.optJSONArray(keys[k]);
            for (int i = 0; ids != null && i < ids.length(); i++) {
                DeviceRecord record = devices.get(ids.optString(i));
                if (record != null) {
                    record.downloadEnabled = (k == 0);
                    record.lastModified = now();
                }
            }
        }
    }

    private JSONObject answer(String route, JSONObject body) throws JSONException {
        if (route == null) {
            return null;
        }
        JSONObject answer = new JSONObject();
        DeviceRecord record;
        if ("client/register".equals(route)) {
            record = device(body);
            describe(record, body.getJSONObject("request_header"));
            if ("deregister".equals(body.optString("action"))) {
                record.registered = false;
                record.remoteWipe = false;
                record.subscriptions.clear();
            } else {
                record.registered = true;
                if (body.has("nick_name")) {
                    record.nickName = body.getString("nick_name");
                }
                applyDownloadSettings(body);
            }
            record.lastModified = now();
            answer.put("device_information", record.toJson(true));
        } else if ("client/validate".equals(route)) {
            record = device(body);
            answer.put("device_information", record.toJson(true));
        } else if ("client/sync".equals(route)) {
            record = device(body);
            describe(record, body.getJSONObject("request_header"));
            record.lastSync = now();
            if (body.has("current_assets")) {
                record.currentAssets = body.getJSONArray("current_assets");
            }
            answer.put("device_information", record.toJson(true));
            answer.put("remote_wipe", record.remoteWipe);
            if (record.lastEventTimestamp >= 0) {
                answer.put("last_event_timestamp", record.lastEventTimestamp);
            }
            if (record.lastLogEventResponse != null) {
                answer.put("lastLogEventResponse", record.lastLogEventResponse);
            }
        } else if ("client/logevents".equals(route)) {
            record = device(body);
            JSONArray events = body.optJSONArray("events");
            for (int i = 0; events != null && i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                record.events.add(event);
                record.lastEventTimestamp = Math.max(record.lastEventTimestamp, event.optLong("timestamp", -1));
            }
            answer.put("events_received", events == null ? 0 : events.length());
            answer.put("events_logged", record.events.size());
            JSONObject logged = new JSONObject();
            JSONObject header = new JSONObject();
            header.put("response_code", 0);
            header.put("timestamp", now());
            logged.put("response_header", header);
            logged.put("events_received", answer.get("events_received"));
            record.lastLogEventResponse = logged.toString();
        } else if ("client/device".equals(route)) {
            // a nick name request names its target device in the request_header
            record = device(body);
            if (body.has("nick_name")) {
                describe(record, body.getJSONObject("request_header"));
                record.nickName = body.getString("nick_name");
                record.lastModified = now();
            }
            applyDownloadSettings(body);
            answer.put("device_information", record.toJson(true));
            answer.put("devices", accountDevices(record));
        } else if ("client/deregisterDevice".equals(route)) {
            record = device(body);
            DeviceRecord target = devices.get(body.optString("device_id"));
            if (target != null && target.registered) {
                if (target == record) {
                    target.registered = false;
                    target.subscriptions.clear();
                } else {
                    // the device hears of it on its next sync and then deregisters itself
                    target.remoteWipe = true;
                    target.registered = false;
                }
                target.lastModified = now();
            }
            answer.put("devices", accountDevices(record));
        } else if ("client/settings".equals(route)) {
            record = device(body);
            String action = body.optString("action");
            String[] names = {"battery_threshold", "cell_data_quota", "destination_path", "headroom", "max_storage"};
            for (String name : names) {
                if ("register".equals(action) && body.has(name)) {
                    record.settings.put(name, body.get(name));
                } else if ("deregister".equals(action)) {
                    record.settings.remove(name);
                }
            }
            answer.put("settings", new JSONObject(record.settings.toString()));
        } else if ("client/subscribe".equals(route)) {
            record = device(body);
            JSONObject rules = new JSONObject();
            String[] names = {"auto_delete", "sequential_download", "max_assets", "max_bitrate"};
            for (String name : names) {
                if (body.has(name)) {
                    rules.put(name, body.get(name));
                }
            }
            record.subscriptions.put(body.getString("feed"), rules);
            answer.put("subscriptions", new JSONArray(record.subscriptions.keySet()));
        } else if ("client/unsubscribe".equals(route)) {
            record = device(body);
            record.subscriptions.remove(body.optString("feed"));
            answer.put("subscriptions", new JSONArray(record.subscriptions.keySet()));
        } else if ("client/subscriptions".equals(route)) {
            record = device(body);
            answer.put("subscriptions", new JSONArray(record.subscriptions.keySet()));
        } else if ("client/catalog".equals(route)) {
            record = device(body);
            JSONObject rules = new JSONObject();
            JSONArray collections = new JSONArray();
            for (Map.Entry<String, JSONObject> subscription : record.subscriptions.entrySet()) {
                String feed = subscription.getKey();
                rules.put(feed, subscription.getValue());
                JSONObject collection = new JSONObject();
                collection.put("remoteUUID", feed);
                collection.put("subscribable", true);
                JSONArray contentItems = new JSONArray();
                List<JSONObject> items = feedItems.get(feed);
                for (int i = 0; items != null && i < items.size(); i++) {
                    JSONObject item = items.get(i);
                    // each item goes to a device once: the catalogue answers what is new to it
                    if (record.deliveredItems.add(feed + "|" + item.getString("remoteUUID"))) {
                        contentItems.put(item);
                    }
                }
                collection.put("contentItems", contentItems);
                collections.put(collection);
            }
            answer.put("last_updated", now());
            answer.put("subscription_rules", rules);
            answer.put("collections", collections);
        } else if ("external/feed/addAsset".equals(route)) {
            JSONObject add = body.getJSONObject("request");
            String feed = add.getString("feed_uuid");
            JSONObject asset = add.getJSONObject("asset");
            JSONObject item = new JSONObject();
            item.put("remoteUUID", asset.getString("uuid"));
            item.put("created", now());
            item.put("metadata", asset.optJSONObject("metadata"));
            List<JSONObject> items = feedItems.get(feed);
            if (items == null) {
                items = new ArrayList<JSONObject>();
                feedItems.put(feed, items);
            }
            items.add(item);
            answer.put("feed_uuid", feed);
            answer.put("items", items.size());
        } else if ("client/checkPermissionPreDownloadStart".equals(route)) {
            record = device(body);
            String asset = body.optString("asset");
            String uuid = body.optString("uuid", null);
            if (find(record, asset, uuid, "pending") == null && find(record, asset, uuid, "current") == null) {
                Download download = new Download();
                download.userId = record.userId;
                download.deviceId = record.deviceId;
                download.asset = asset;
                download.uuid = uuid;
                downloads.add(download);
            }
            answer.put("download_allowed", true);
            answer.put("account_max", -1);
            answer.put("asset_max", body.optInt("asset_mad", -1));
            putPermissionCounts(answer, record, asset);
        } else if ("client/checkPermissionOnDownloadComplete".equals(route)) {
            record = device(body);
            JSONArray completions = body.optJSONArray("completion_list");
            for (int i = 0; completions != null && i < completions.length(); i++) {
                JSONObject completion = completions.getJSONObject(i);
                Download download = find(record, completion.optString("asset"), completion.optString("uuid", null), "pending");
                if (download != null) {
                    if ("COMPLETE".equals(completion.optString("reason"))) {
                        download.state = "current";
                    } else {
                        downloads.remove(download);
                    }
                }
            }
            answer.put("completions_received", completions == null ? 0 : completions.length());
        } else if ("client/downloadsRemoved".equals(route)) {
            record = device(body);
            JSONArray removed = body.optJSONArray("assets_detailed");
            for (int i = 0; removed != null && i < removed.length(); i++) {
                JSONObject one = removed.getJSONObject(i);
                Download download = find(record, one.optString("asset"), one.optString("uuid", null), "current");
                if (download != null) {
                    download.state = "removed";
                }
            }
            answer.put("removals_received", removed == null ? 0 : removed.length());
        } else if ("client/logAssetsViewed".equals(route)) {
            record = device(body);
            JSONArray viewed = body.optJSONArray("completion_list");
            for (int i = 0; viewed != null && i < viewed.length(); i++) {
                record.assetsViewed.add(viewed.getJSONObject(i));
            }
            answer.put("assets_viewed", record.assetsViewed.size());
        } else if ("client/registerPush".equals(route)) {
            record = device(body);
            answer.put("device_information", record.toJson(true));
        } else if ("client/unregisterPush".equals(route)) {
            record = device(body);
            record.pushService = null;
            record.pushToken = null;
            answer.put("device_information", record.toJson(true));
        } else {
            return null;
        }
        return answer;
    }

    private Download find(DeviceRecord record, String asset, String uuid, String state) {
        for (Download download : downloads) {
            if (download.deviceId.equalsIgnoreCase(record.deviceId) && same(download.asset, asset)
                    && (uuid == null || same(download.uuid, uuid)) && download.state.equals(state)) {
                return download;
            }
        }
        return null;
    }

    /**
     * The account's and the asset's download counts per device, as the permission answer gives
     * them: total = completed (current or since removed), current, pending.
     */
    private void putPermissionCounts(JSONObject answer, DeviceRecord record, String asset) throws JSONException {
        Map<String, int[]> accountPerDevice = new TreeMap<String, int[]>();
        Map<String, int[]> assetPerDevice = new TreeMap<String, int[]>();
        int accountTotal = 0;
        int assetTotal = 0;
        for (Download download : downloads) {
            if (!same(download.userId, record.userId)) {
                continue;
            }
            int[] counts = accountPerDevice.get(download.deviceId);
            if (counts == null) {
                counts = new int[3];
                accountPerDevice.put(download.deviceId, counts);
            }
            boolean completed = !download.state.equals("pending");
            if (completed) {
                counts[0]++;
                accountTotal++;
            }
            if (download.state.equals("current")) {
                counts[1]++;
            } else if (download.state.equals("pending")) {
                counts[2]++;
            }
            if (completed && same(download.asset, asset)) {
                int[] assetCounts = assetPerDevice.get(download.deviceId);
                if (assetCounts == null) {
                    assetCounts = new int[1];
                    assetPerDevice.put(download.deviceId, assetCounts);
                }
                assetCounts[0]++;
                assetTotal++;
            }
        }
        JSONArray accountDownloads = new JSONArray();
        for (Map.Entry<String, int[]> entry : accountPerDevice.entrySet()) {
            JSONObject one = new JSONObject();
            one.put("device", entry.getKey());
            one.put("total_downloads", entry.getValue()[0]);
            one.put("current_downloads", entry.getValue()[1]);
            one.put("pending_downloads", entry.getValue()[2]);
            accountDownloads.put(one);
        }
        JSONArray assetDownloads = new JSONArray();
        for (Map.Entry<String, int[]> entry : assetPerDevice.entrySet()) {
            JSONObject one = new JSONObject();
            one.put("device", entry.getKey());
            one.put("total_downloads", entry.getValue()[0]);
            assetDownloads.put(one);
        }
        JSONObject account = new JSONObject();
        account.put("total_downloads", accountTotal);
        account.put("downloads", accountDownloads);
        JSONObject assetJson = new JSONObject();
        assetJson.put("total_downloads", assetTotal);
        assetJson.put("downloads", assetDownloads);
        answer.put("account", account);
        answer.put("asset", assetJson);
    }

    /**
     * Starts the stand-in on 127.0.0.1 at the port given as the first argument and serves until
     * the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        SERVER_LOG.setLevel(Level.WARNING);
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new BackplaneStandIn());
        server.start(InetAddress.getByName("127.0.0.1"), port);
        System.out.println("[backplane] stand-in listening on http://127.0.0.1:" + server.getPort() + "/");
        Object forever = new Object();
        synchronized (forever) {
            forever.wait();
        }
    }
}
