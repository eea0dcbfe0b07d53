/*
 * Builds, signs and sends JSON POST requests to the backplane, and turns every outcome into a JSON
 * object carrying a response_header. A subclass supplies the path and context name and sets flags
 * before calling execute; getHeader then assembles the body sections those flags select, taking
 * values from the caller's bundle first and from stored per-package settings second. execute joins
 * the settings URL, context and path, signs the request text with the stored private key into a
 * sig query parameter, and maps 401 replies and exceptions to synthetic responses. executeToJson
 * normalises the result, refreshes stored device details, and hands it to processResponse, where
 * the subclass's handleResponse runs before the default logging and failure broadcast. One clock
 * held in a static AtomicReference supplies timestamps to every instance.
 */
package com.briridor.virtuososdk.backplane;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.VirtuosoSDK;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.subscriptions.PushTokenManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.VirtuosoClock;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Abstract class for encapsulating backplane request operations.
 */
public abstract class Request {

    /**
     * Scopes the settings, assets, clock, push token lookup and broadcast action names to one
     * client package.
     */
    protected String clientPackage;
    /**
     * Prepended by sendBroadcast to any action not already starting with it; for package a.b and
     * action X the broadcast is a.b.X.
     */
    final String actionPrefix;

    /**
     * Per-package settings that supply the base URL, device and user ids, keys and nickname; some
     * header steps also write back to them.
     */
    BackplaneSettings settings;
    Assets assets;
    /**
     * Bitmask built from the flag fields below. Subclasses set it in execute before calling the
     * base execute; a value of zero makes getHeader return an empty object.
     */
    protected int flags;

    /**
     * Checked in execute after the body is built but before any network work; when true, execute
     * returns null and executeToJson logs a cancellation instead of a failure.
     */
    protected Boolean cancelled = false;
    /**
     * Extra data that can be passed to embed additional headers into the request.
     * Expects a bundle containing key value(s) to be added as headers.
     */
    public static final String EXTRA_HTTP_HEADER_BUNDLE = "extra_http_header_bundle";

    /**
     * Static, so every request shares one clock. compareAndSet keeps the first instance stored,
     * and later calls do not replace it.
     */
    protected static final AtomicReference<VirtuosoClock> clockRef = new AtomicReference<VirtuosoClock>(null);

    protected long startElapsed = 0;
    /**
     * The elapsed pair measures the call with the monotonic clock, so the round-trip length is
     * unaffected by wall-clock changes during the call.
     */
    protected long endElapsed = 0;
    protected long startWallClock = 0;
    /**
     * Derived rather than read: a start of 1,000,000 ms with elapsed readings of 5,000 and 5,750
     * gives 1,000,750.
     */
    protected long endWallClock = 0;
    /**
     * Set true only when execute receives an HTTP 200; it is never reset to false afterwards.
     */
    protected boolean responseOk = false;

    /**
     * JSON key names for the sections of the request body, together with default values for the
     * request header fields.
     */
    public static class BackplaneHeader {

        private BackplaneHeader() {
        }

        public static final String REQUEST_HEADER = "request_header";
        public static class RequestHeader {

            public static final String TIMESTAMP = "timestamp";
            public static final String DEVICE_ID = "device_id";
            public static final String EXTERNAL_DEVICE_ID = "external_device_id";
            public static final String GROUP_ID = "group_id";
            public static final String USER_ID = "user_id";
            public static final String KEY = "key";
            public static final String CLIENT_VERSION = "client_version";
            public static final String PROTOCOL_VERSION = "protocol_version";
            public static final String DEVICE_MODEL = "device_model";
            public static final String DEVICE_VERSION = "device_version";
            public static final String MAGIC_NUMBER = "magic_number";

            private RequestHeader() {
            }

            /**
             * These enum values are put into the header as they are, so each constant's toString
             * override supplies the text that is sent.
             */
            public enum Defaults {
                PROTOCOL_VERSION {
                    public String toString() {
                        return "0.5";
                    }
                },
                DEVICE_VERSION {
                    public String toString() {
                        // Combines the OS release with the API level, for example "13 (33)".
                        return Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
                    }
                },
                DEVICE_MODEL {
                    public String toString() {
                        return Build.MODEL;
                    }
                },
                MAGIC_NUMBER {
                    public String toString() {
                        return "70b3ee562e77dee7";
                    }
                }
            }
        }

        public static final String NICK_NAME = "nick_name";
        public static final String DOWNLOAD_SETTINGS = "download_settings";
        /**
         * Keys for string array lists read from the caller's bundle, not from stored settings.
         */
        public class DownloadSettings {
            public static final String DEVICES_ENABLED = "devices_enabled";
            public static final String DEVICES_DISABLED = "devices_disabled";
        }
    }

    /**
     * Defines a set of common web service contexts available to backplane requests.
     */
    public class WebContext {
        /**
         * Context names form the first URL segment after the base URL; see buildUrl.
         */
        public static final String ANALYTICS = "Analytics";
        public static final String SUBSCRIPTIONS = "Subscriptions";
    }

    /**
     * Defines a set of keys that might be supplied with a bundle to convey extra information
     * to certain requests.
     */
    public class Keys {
        public static final String DOWNLOAD_ENABLED = "download_enabled";
        public static final String REMOTE_WIPE = "remote_wipe";
    }

    /**
     * Relative path placed after the context segment; a single leading slash is removed.
     */
    protected abstract String getPath();
    protected abstract String getContextName();

    /**
     * Returns null when the stored URL is missing or renders empty, which execute treats as not
     * yet registered. For example, a base ending in api, context Analytics and path
     * client/register give api/Analytics/client/register, with slashes added or removed at each
     * joint so that exactly one separates the parts.
     */
    protected String buildUrl(Context context) {
        // Build the required web service url based on the results of
        //  getPath() and getContextName().
        URL url = settings.getURL();
        if(url == null) {
            return null;
        }

        // following code can definitely be cleaned up.
        String urlString = url.toString();
        if(TextUtils.isEmpty(urlString)) {
            return null;
        }
        if(!urlString.endsWith("/")) {
            urlString += "/";
        }

        String contextName = getContextName();
        if(contextName == null) {
            contextName = "";
        }
        if(contextName.startsWith("/")) {
            // replaceFirst removes only one leading slash, so a context of //x becomes /x/.
            contextName = contextName.replaceFirst("/", "");
        }
        if(!contextName.endsWith("/")) {
            contextName += "/";
        }
        urlString = urlString + contextName;

        String path = getPath();
        if(path != null) {
            if (path.startsWith("/")) {
                path = path.replaceFirst("/", "");
            }
        }
        return urlString + path;
    }

    /**
     * Each flag is a separate bit, so they can be ORed into flags and tested independently with a
     * mask-and-compare in getHeader.
     */
    protected int requestHeaderFlag = 0x0001;
    protected int nickNameFlag = 0x0002;
    protected int downloadSettingsFlag = 0x0004;
    protected int assetsFlag = 0x0008;
    protected int pushTokenFlag = 0x0010;

    /**
     * Loads the per-package settings and assets, and fills the shared clock only when no request
     * has done so yet.
     */
    protected Request(Context context, String clientPackage) {
        this.clientPackage = clientPackage;
        this.actionPrefix = this.clientPackage + ".";
        this.settings = BackplaneSettings.getInstance(context, this.clientPackage);
        this.assets = new Assets(context, this.clientPackage);
        clockRef.compareAndSet(null, VirtuosoClock.getInstance(context, clientPackage).reloadIfNeeded());
    }

    /**
     * Builds only the sections whose flag bits are set. A JSONException in one section is printed
     * and the remaining sections are still built. The bundle must be non-null whenever the request
     * header, nick name or download settings flag is set, because those sections read it directly.
     */
    public JSONObject getHeader(Context context, Bundle b) {
        JSONObject obj = new JSONObject();

        // request header
        if((this.flags&requestHeaderFlag) == requestHeaderFlag) {
            try {
                obj.put(Request.BackplaneHeader.REQUEST_HEADER, getRequestHeader(context, b));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // nick name
        if((this.flags&nickNameFlag) == nickNameFlag) {
            try {
                String name = null;
                // A nick_name key in the bundle takes precedence even when its value is empty.
                // Otherwise the stored nickname is used; if that is empty, the device id is used,
                // and if that is empty too, a device uid is generated. The single save at the end
                // stores both the new id and the nickname, so later requests reuse them.
                if(b.containsKey(BackplaneHeader.NICK_NAME)) {
                    name = b.getString(BackplaneHeader.NICK_NAME);
                } else {
                    name = settings.getDeviceNickname();

                    if(TextUtils.isEmpty(name)) {
                        name = settings.getDeviceId();
                        if(TextUtils.isEmpty(name)) {
                            name = CommonUtil.DeviceUidUtils.getOrSetUid(context);
                            settings.setDeviceId(name);
                        }
                        settings.setDeviceNickname(name).save();
                    }
                }

                obj.put(BackplaneHeader.NICK_NAME, name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // download settings
        if((this.flags&downloadSettingsFlag) == downloadSettingsFlag) {
            try {
                JSONObject downloadSettings = new JSONObject();
                List<String> values = null;
                // download_settings is always added when its flag is set; if the bundle holds
                // neither list, it is an empty object.
                if((values = b.getStringArrayList(BackplaneHeader.DownloadSettings.DEVICES_ENABLED)) != null) {
                    JSONArray array = new JSONArray();
                    for(String val : values) {
                        array.put(val);
                    }
                    downloadSettings.put(BackplaneHeader.DownloadSettings.DEVICES_ENABLED, array);
                }
                if((values = b.getStringArrayList(BackplaneHeader.DownloadSettings.DEVICES_DISABLED)) != null) {
                    JSONArray array = new JSONArray();
                    for(String val : values) {
                        array.put(val);
                    }
                    downloadSettings.put(BackplaneHeader.DownloadSettings.DEVICES_DISABLED, array);
                }

                // can we trim the returned object if all the keys are null?
                obj.put(BackplaneHeader.DOWNLOAD_SETTINGS, downloadSettings);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // assets
        if((this.flags&assetsFlag) == assetsFlag) {
            try {
                JSONArray array = new JSONArray();

                // Lists the keys of the client's current assets under current_assets.
                for(String key : assets.getCurrentAssets()) {
                    array.put(key);
                }
                obj.put("current_assets", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // push token
        if((this.flags&pushTokenFlag) == pushTokenFlag) {
            try {
                    JSONObject token = new JSONObject();
                    PushTokenManager pushTokenManager = PushTokenManager.getInstance();
                    // When no push token is available, push_registration is left out and the
                    // request still proceeds; the warning then repeats on every request until a
                    // token exists.
                    String gcmToken = pushTokenManager.getRegistrationId(context, clientPackage);
                    if(!TextUtils.isEmpty(gcmToken)) {
                        token.put("service", pushTokenManager.tokenType());
                        token.put("token", gcmToken);
                        obj.put("push_registration", token);
                    } else {
                        CnCLogger.Log.w("cannot supply GCM/ADM token to backplane request: Attempting to acquire on each request");
                    }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return obj;
    }

    /**
     * For each field, a value in the bundle overrides the computed one. Because JSONObject.put
     * with a null value removes the key, a bundle entry mapped to null leaves that field out.
     */
    public JSONObject getRequestHeader(Context context, Bundle b) {
        JSONObject requestHeader = new JSONObject();
        try {
            // timestamp
            if(b.containsKey(BackplaneHeader.RequestHeader.TIMESTAMP)) {
                requestHeader.put(BackplaneHeader.RequestHeader.TIMESTAMP, b.get(BackplaneHeader.RequestHeader.TIMESTAMP));
            } else {
                // Fills the shared clock here as well, in case it is still empty, before reading
                // the time in seconds.
                clockRef.compareAndSet(null, VirtuosoClock.getInstance(context, clientPackage).reloadIfNeeded());
                requestHeader.put(BackplaneHeader.RequestHeader.TIMESTAMP, clockRef.get().timeInSeconds());
            }

            // device id
            if(b.containsKey(BackplaneHeader.RequestHeader.DEVICE_ID)) {
                requestHeader.put(BackplaneHeader.RequestHeader.DEVICE_ID, b.get(BackplaneHeader.RequestHeader.DEVICE_ID));
            } else {
                String deviceId = settings.getDeviceId();
                // A device id is generated and saved only the first time none is stored;
                // afterwards the stored one is reused.
                if(TextUtils.isEmpty(deviceId)) {
                    deviceId = CommonUtil.DeviceUidUtils.getOrSetUid(context);
                    settings.setDeviceId(deviceId).save();
                }
                requestHeader.put(BackplaneHeader.RequestHeader.DEVICE_ID, deviceId);
            }

            // user id
            if(b.containsKey(BackplaneHeader.RequestHeader.USER_ID)) {
                requestHeader.put(BackplaneHeader.RequestHeader.USER_ID, b.get(BackplaneHeader.RequestHeader.USER_ID));
            } else {
                String userId = settings.getUserId();
                // user_id is left out when no user id is stored.
                if(!TextUtils.isEmpty(userId)) {
                    requestHeader.put(BackplaneHeader.RequestHeader.USER_ID, userId);
                }
            }

            // external device id
            if(b.containsKey(BackplaneHeader.RequestHeader.EXTERNAL_DEVICE_ID)) {
                requestHeader.put(BackplaneHeader.RequestHeader.EXTERNAL_DEVICE_ID, b.get(BackplaneHeader.RequestHeader.EXTERNAL_DEVICE_ID));
            } else {
                requestHeader.put(BackplaneHeader.RequestHeader.EXTERNAL_DEVICE_ID, settings.getExternalDeviceId());
            }

            // public key
            if(b.containsKey(BackplaneHeader.RequestHeader.KEY)) {
                requestHeader.put(BackplaneHeader.RequestHeader.KEY, b.get(BackplaneHeader.RequestHeader.KEY));
            } else {
                // The key string's bytes, in the platform default charset, are Base64-encoded
                // without line breaks; the key field is left out when no public key is stored.
                String publicKey = settings.getPublicKey();
                if (publicKey != null) {
                    requestHeader.put(BackplaneHeader.RequestHeader.KEY, Base64.encodeToString(new String(publicKey).getBytes(), Base64.NO_WRAP));
                }
            }

            // client version
            requestHeader.put(BackplaneHeader.RequestHeader.CLIENT_VERSION, VirtuosoSDK.VERSION);

            // protocol version
            if(b.containsKey(BackplaneHeader.RequestHeader.PROTOCOL_VERSION)) {
                requestHeader.put(BackplaneHeader.RequestHeader.PROTOCOL_VERSION, b.get(BackplaneHeader.RequestHeader.PROTOCOL_VERSION));
            } else {
                requestHeader.put(BackplaneHeader.RequestHeader.PROTOCOL_VERSION, BackplaneHeader.RequestHeader.Defaults.PROTOCOL_VERSION);
            }

            // device model
            if(b.containsKey(BackplaneHeader.RequestHeader.DEVICE_MODEL)) {
                requestHeader.put(BackplaneHeader.RequestHeader.DEVICE_MODEL, b.get(BackplaneHeader.RequestHeader.DEVICE_MODEL));
            } else {
                requestHeader.put(BackplaneHeader.RequestHeader.DEVICE_MODEL, BackplaneHeader.RequestHeader.Defaults.DEVICE_MODEL);
            }

            // device version
            if(b.containsKey(BackplaneHeader.RequestHeader.DEVICE_VERSION)) {
                requestHeader.put(BackplaneHeader.RequestHeader.DEVICE_VERSION, b.get(BackplaneHeader.RequestHeader.DEVICE_VERSION));
            } else {
                requestHeader.put(BackplaneHeader.RequestHeader.DEVICE_VERSION, BackplaneHeader.RequestHeader.Defaults.DEVICE_VERSION);
            }

            // magic number
            if(b.containsKey(BackplaneHeader.RequestHeader.MAGIC_NUMBER)) {
                requestHeader.put(BackplaneHeader.RequestHeader.MAGIC_NUMBER, b.get(BackplaneHeader.RequestHeader.MAGIC_NUMBER));
            } else {
                requestHeader.put(BackplaneHeader.RequestHeader.MAGIC_NUMBER, BackplaneHeader.RequestHeader.Defaults.MAGIC_NUMBER);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestHeader;
    }

    /**
     * Sets a fixed User-Agent first, then adds every entry of the extra-header bundle as a
     * name/value pair using the value's toString. A null bundle yields only the User-Agent.
     */
    Headers buildHeaders(Context context, Bundle b) {
        Headers.Builder headersBuilder = new Headers.Builder();

        headersBuilder.add("User-Agent", "VirtuosoBackplane client/foo/bar");

        // And if we have been passed some extra headers in the bundle attach these here:
        if (b != null) {
            Set<String> keys = b.keySet();
            for (String key : keys) {
                headersBuilder.add(key, b.get(key).toString());
            }
        }
        return headersBuilder.build();
    }

    public boolean requestCancelled() {
        return cancelled;
    }

    /**
     * Returns null when no URL is available, when the request is cancelled, or when no private key
     * is stored. Otherwise it returns the server's response, except that a 401 is replaced by a
     * synthetic reply and any exception becomes a synthetic 500.
     */
    public Response execute(Context context, Bundle b) {
        OkHttpClient client;
        String urlString = buildUrl(context);

        if(urlString == null || urlString.length() == 0) {
            CnCLogger.Log.i("Attempted to post Backplane request, but URL is nil. Most like this means that the SDK hasn't registered with the backplane yet.");
            return null;
        }
        CnCLogger.Log.i(">>>>>>> ==================================");
        CnCLogger.Log.i("url: " + urlString);
        CnCLogger.Log.i(">>>>>>> ==================================");
        JSONObject postBodyHeader = getHeader(context, b);

        // Extra HTTP headers come from a nested bundle inside b, so b itself must be non-null
        // here.
        Headers headers = buildHeaders(context, b.getBundle(EXTRA_HTTP_HEADER_BUNDLE));

        Response response;
        if(cancelled) {
            return null;
        }
        okhttp3.Request cnCRequest = null;
        try {
            // Builds a client with 30-second connect and read timeouts, using the shared SSL
            // socket factory and trust manager.
            client = CommonUtil.enableTls12OnPreLollipop(new OkHttpClient.Builder().connectTimeout(30000, TimeUnit.MILLISECONDS).readTimeout(30000, TimeUnit.MILLISECONDS).sslSocketFactory(CommonUtil.getSharedSSLSocketFactory(), CommonUtil.getSharedX509TrustManager())).build();
           final String privateKey = settings.getPrivateKey();
           URL url = new URL(urlString);
            String host = url.getHost();
            int port = url.getPort();
            // getPort returns -1 when the URL gives no port, so the port is appended only when it
            // is explicit. The same host string is used in both the signed text and the Host
            // header.
            if(port > -1) host += ":" + port;
            CnCLogger.Log.i(">>>>>>> ================================== getHost: " + host);

            if(TextUtils.isEmpty(privateKey)) {
                CnCLogger.Log.w("cannot sign request: no private key supplied: Must call startup(): url " + urlString);
                return null;
            }

            // The signed text is POST, host, URL and body, each followed by a newline, then the
            // Base64 form of the private key. The URL used is the one before sig is appended. The
            // body string is serialised from the same postBodyHeader as the posted body, so the
            // two match.
            String signature = postBodyHeader.toString();
            StringBuilder command1 = new StringBuilder();
            command1.append("POST");
            command1.append("\n");
            command1.append(host);
            command1.append("\n");
            command1.append(urlString);
            command1.append("\n");
            command1.append(signature);
            command1.append("\n");

            if ( null != privateKey ) {
                String encodedKey = Base64.encodeToString(new String(privateKey).getBytes(), Base64.NO_WRAP);
                command1.append(encodedKey);
            }

            if ( null != privateKey ) {
                // The signature is produced by CommonUtil.encodeHmacSHA256, keyed with the raw
                // private key.
                signature = CommonUtil.encodeHmacSHA256(privateKey, command1.toString());
            } else {
                signature = command1.toString();
            }
            // The signature travels as a query parameter, so the server must rebuild the signed
            // text from the URL without it.
            urlString += "?sig=" + signature;

            CnCLogger.Log.i(">>>>>>> ==================================");

            final okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
            if (headers != null) {
                builder.headers(headers);
            }
            // Host and Content-Type are added after any extra headers taken from the bundle.
            builder.addHeader("Host", host);
            builder.addHeader("Content-Type", "application/json");
            builder.url(urlString);

            if(postBodyHeader != null) {
                String string = postBodyHeader.toString();
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), string);
                builder.post(body);
                CnCLogger.Log.i("sending [" + urlString + "]: " + string);
            }

            // Build the request
            cnCRequest = builder.build();
            CnCLogger.Log.i(">>>>>>> ==================================");
            Headers headers1 = cnCRequest.headers();
            if(headers1 != null) {
                CnCLogger.Log.i(headers1.toString());
            }
            CnCLogger.Log.i(">>>>>>> ==================================");
            // The timing fields bracket only the blocking network call, not the URL building or
            // signing.
            startWallClock = System.currentTimeMillis();
            startElapsed = SystemClock.elapsedRealtime();
            response = client.newCall(cnCRequest).execute();
            endElapsed = SystemClock.elapsedRealtime();
            endWallClock = startWallClock + (endElapsed - startElapsed);
            int status = response.code();

            // Statuses other than 200 and 401 are returned unchanged. A 401 reply is closed and
            // replaced by a body with response_code -3 and status_code 401; executeToJson reads
            // that body but substitutes its own 401 result.
            if(status != 200) {
                CnCLogger.Log.w("", "FAILURE: " + status);
                // change response to meet expected format
                if(status == 401) {
                    response.close();
                    response = new Response.Builder()
                            .protocol(Protocol.HTTP_1_1)
                            .request(cnCRequest)
                            .code(401)
                            .message("Unauthorized")
                            .body(ResponseBody.create(MediaType.parse("application/json"), "{" +
                                    "\"response_header\":{" +
                                    "\"response_code\":-3," +
                                    "\"status_code\":401," +
                                    "\"response_string\":\"failure for " + getPath() + " [ unauthorised. Correct Keys for signing?]\"" +
                                    "}" +
                                    "}")).build();
                }
            } else {
                responseOk = true;
            }
        } catch (Exception e) {
            // The debug text holds the exception class, its message and one line per stack frame,
            // joined by CRLF, and is embedded in response_string.
            StringBuilder debugInfo = new StringBuilder();
            debugInfo.append(e.getClass().getName());
            debugInfo.append("\r\n");
            debugInfo.append(e.getMessage());
            debugInfo.append("\r\n");

            for (StackTraceElement element : e.getStackTrace()) {
                debugInfo.append(element.getClassName() + "." + element.getMethodName() + "(" + element.getFileName() + ":" + element.getLineNumber() + ")");
                debugInfo.append("\r\n");
            }

            // change response to meet expected format
            response = new Response.Builder()
                    .protocol(Protocol.HTTP_1_1)
                    .request(cnCRequest)
                    .code(500)
                    .message("Internal SDK Error")
                    .body(ResponseBody.create(MediaType.parse("application/json"), "{" +
                            "\"response_header\":{" +
                            "\"response_code\":" + (10000) + "," +
                            "\"status_code\":" + 500 + "," +
                            "\"response_string\":\"internal failure for " + getPath() + " details [" + debugInfo.toString() + "]\"" +
                            "}" +
                    "}")).build();
        }

        return response;
    }

    /**
     * Runs the request and returns the parsed response.
     */
    public JSONObject executeToJson(Context context, Bundle b) {

        // Outcomes map as follows: a null response gives response_code 10000 without status_code;
        // a status other than 200 or 401 (including the synthetic 500) gives 10000 with that
        // status_code, and its body goes only to the error log; a 401 gives response_code 1 with
        // the string unauthorized; a 200 parses the server body. If parsing fails, the result
        // stays null and is still passed on.
        JSONObject returnValue = null;
        Response response = execute(context, b);
        int status = -1;

        if(response != null) {
            status = response.code();
            CnCLogger.Log.i(response.headers().toString());
        } else {
            try {
                returnValue = new JSONObject("{" +
                        "\"response_header\":{" +
                        "\"response_code\":" + (10000) + "," +
                        "\"response_string\":\"null response for " + getPath() + "\"" +
                        "}" +
                        "}");

                if(cancelled) {
                    CnCLogger.Log.d("request for " + getPath() + " cancelled.");
                } else {
                    CnCLogger.Log.w("FAILURE: null response");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(response != null) {
            if (status != 200 && status != 401) {
                try {
                    returnValue = new JSONObject("{" +
                            "\"response_header\":{" +
                            "\"response_code\":" + (10000) + "," +
                            "\"status_code\":" + status + "," +
                            "\"response_string\":\"unknown api failure for " + getPath() + "\"" +
                            "}" +
                            "}");

                    String failureResponse = response.body().string();
                    CnCLogger.Log.e("FAILURE: " + failureResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                CnCLogger.Log.w("", "FAILURE: " + status);
            } else {
                try {
                    String responseStr = response.body().string();
                    if(status == 401) {
                        responseStr = "{" +
                                "\"response_header\":{" +
                                "\"response_code\":" + (1) + "," +
                                "\"response_string\":\"unauthorized\"" +
                                "}" +
                                "}";
                    }
                    returnValue = new JSONObject(responseStr);

                    // Device details sent back by the server refresh the stored download setting
                    // and nickname; see updateDeviceInfo.
                    if(returnValue.has("device_information")) {
                        JSONObject deviceInfo = returnValue.getJSONObject("device_information");
                        updateDeviceInfo(context, deviceInfo);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Always runs, even when returnValue is null, so subclasses see every outcome.
        processResponse(context, returnValue);

        return returnValue;
    }

    /**
     * Method to handle custom response parsing and actions that may be need to be performed before
     * the standard response parsing is handled.
     * @param context a context
     * @param obj the data retrieved from the backplane for this request
     * @return true if the caller should stop after handling custom response parsing, false otherwise so default
     * response parsing can continue.
     */
    protected abstract boolean handleResponse(Context context, JSONObject obj);

    /**
     * Method to process backplane responses including standard response parsing.
     * @param obj object containing the content from the backplane for an operation
     */
    protected void processResponse(Context context, JSONObject obj) {

        // The default path runs only when handleResponse returns false. A failure logs the
        // response and broadcasts BACKPLANE_REQUEST_FAILURE with no extras of its own;
        // sendBroadcast creates the bundle and adds the client package.
        if(!handleResponse(context, obj)) {
            boolean success = isSuccess(obj);
            if (!success) {
                try {
                    if (obj != null) {
                        // A code of 10000 marks a null or unreadable response, so it is logged as
                        // such rather than by dumping the object.
                        if (getResponseCode(obj) != 10000) {
                            CnCLogger.Log.w("backplane comms failure [" + getPath() + "] " + obj.toString(1));
                        } else {
                            CnCLogger.Log.w("onComplete: response null: " + getPath());
                        }
                    } else {
                        CnCLogger.Log.w("backplane comms failure [" + getPath() + "] obj is null");
                    }
                } catch (JSONException e) {
                    CnCLogger.Log.e("json issue in request response", e);
                }

                String notifyStr = "virtuoso.intent.action.BACKPLANE_REQUEST_FAILURE";
                Bundle extras = null;
                logResponse(obj, false);
                sendBroadcast(context, notifyStr, extras, VirtuosoService.ServiceMessageReceiver.class);
            } else {
                logResponse(obj, true);
            }
        }
    }

    /**
     * Sends one explicit intent per receiver class, each aimed at that class's component. The
     * bundle is created once when null and reused for every intent, and the client package name is
     * added to it. An empty action name is used as it is, without the prefix.
     */
    protected void sendBroadcast(Context context, String name, Bundle b, Class<? extends BroadcastReceiver>... receivers) {

        // first the name
        String actionName = name;
        if(!TextUtils.isEmpty(actionName) && !actionName.startsWith(actionPrefix)) {
            actionName = actionPrefix + actionName;
        }

        for (int i = 0; i < receivers.length; i++) {
            Intent cncUpdateUIIntent = new Intent(actionName);
            cncUpdateUIIntent.setComponent(new ComponentName(context, receivers[i]));
            if (b == null) {
                b = new Bundle();
            }
            b.putString("com.briridor.virtuososdk.client.pckg", clientPackage);
            cncUpdateUIIntent.putExtras(b);
            context.sendBroadcast(cncUpdateUIIntent);
        }
    }

    /**
     * True when response_header has no response_code or has a code of 0; a null object, a missing
     * header or a non-integer code gives false. For example, {"response_header":{}} counts as a
     * success.
     */
    public static boolean isSuccess(JSONObject obj) {
        boolean retval = false;
        try {

            JSONObject responseHeader = obj.getJSONObject("response_header");

            retval = !responseHeader.has("response_code") || responseHeader.getInt("response_code") == 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * Returns an empty string when the object, its header or the response_string field is missing.
     */
    public static String getResponseString(JSONObject obj) {
        String retval = "";
        try {
            JSONObject responseHeader = obj.getJSONObject("response_header");
            retval = responseHeader.getString("response_string");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * Helper method to extract server timestamp in milliseconds from response header.
     * @param obj the response object
     * @return milliseconds since epoch
     */
    protected long getTimestampMillis(JSONObject obj) {
        // Seconds times 1000; an absent timestamp gives 0.
        return getTimestampSeconds(obj) * 1000L;
    }

    /**
     * Helper method to extract server timestamp in seconds from response header.
     * @param obj the response object
     * @return seconds since epoch
     */
    protected long getTimestampSeconds(JSONObject obj) {
        // Missing objects or fields give 0 rather than an exception.
        long timestamp = 0L;
        if(obj != null) {
            JSONObject responseHeader = obj.optJSONObject("response_header");
            if(responseHeader != null) {
                timestamp = responseHeader.optLong("timestamp", 0L);
            }
        }

        return timestamp;
    }

    /**
     * Helper method to extract the response code from response header.
     * @param obj the response object
     * @return the response code, or 10000 if it is unknown
     */
    protected int getResponseCode(JSONObject obj) {
        // Starts at 10000 and keeps it when the object is null, the header is missing, or
        // response_code is absent or not an integer.
        int responseCode = 10000;
        if(obj != null) {
            JSONObject responseHeader = obj.optJSONObject("response_header");
            if(responseHeader != null) {
                try {
                    responseCode = responseHeader.getInt("response_code");
                } catch (JSONException e) {
                    // just return unknown
                    e.printStackTrace();
                }
            }
        }

        return responseCode;
    }

    /**
     * Method for updating local device information from supplied json object
     * @param context a context.
     * @param deviceInfo json object containing updated information from backplane.
     */
    protected void updateDeviceInfo(Context context, JSONObject deviceInfo) {
        // Applies only when device_id names this device, compared case-insensitively with the
        // stored id. download_enabled defaults to false, and optString stores an empty nickname
        // when nick_name is absent.
        if(deviceInfo == null) {
            CnCLogger.Log.w("device info null");
            return;
        }

        // only use the device info when it names this device.
        if(!deviceInfo.has("device_id")) {
            return;
        }
        String deviceId = settings.getDeviceId();
        if(!deviceId.equalsIgnoreCase(deviceInfo.optString("device_id"))) {
            return;
        }

        settings.setDownloadEnabled(deviceInfo.optBoolean("download_enabled", false))
                .setDeviceNickname(deviceInfo.optString("nick_name"))
                .save();
    }

    /**
     * When success is false, a warning is logged with the code and string. When success is true, a
     * debug line is logged, followed by the full response unless the request was cancelled.
     */
    protected void logResponse(JSONObject obj, boolean success) {
        if(success) {
            if(cancelled) {
                CnCLogger.Log.d("Request handled cancellation for [" + getPath() + "] ");
            } else {
                CnCLogger.Log.d("Request handled error for [" + getPath() + "] code:" + getResponseCode(obj) + " " + getResponseString(obj));
            }
            try {
                if(!cancelled) {
                    CnCLogger.Log.d("backplane Response: " + obj.toString(1));
                }
            } catch (JSONException e) {
                CnCLogger.Log.e("json issue in request response", e);
            }
        } else {
            CnCLogger.Log.w("Request FAILED for [" + getPath() + "] code:" + getResponseCode(obj) + " " + getResponseString(obj));
        }
    }
}
