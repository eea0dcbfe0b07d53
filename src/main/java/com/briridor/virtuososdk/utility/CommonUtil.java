package com.briridor.virtuososdk.utility;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.VirtuosoSDK;
import com.briridor.virtuoso.net.security.VSInternalExtension;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.subscriptions.SubscriptionsService;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.monitor.ExternalStorageInfo;
import com.briridor.virtuososdk.service.VirtuosoServiceStarter;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** System wide utility methods.
 *
 */

public final class CommonUtil {

    public static final String SDK_FEATURE_FLAGS = "sdkfeatureflags";
    public static final int DEFAULT_SEGMENT_NOTIFICATION_RATE = 10;
    public static final String INTENT_BOOT = "android.intent.action.BOOT_COMPLETED";
    public static final String INTENT_PACKAGE_REMOVED = "android.intent.action.PACKAGE_REMOVED";
    public static final String EXTRA_DOWNLOAD_UPDATE_TYPE = "download_update_type";
    public static final String EXTRA_DOWNLOAD_UPDATE_DATA = "download_update_data";
    public static final String EXTRA_DOWNLOAD_FILE_DATA = "download_file_data";
    public static final String EXTRA_FAILURE_REASON = "failure_reason";
    public static final String EXTRA_FAILURE_REASON_CODE = "failure_reason_code";
    public static final String LICENSE_FAILURE_REAON = "license_failure_reason";
    public static final String EXTRA_BACKPLANE_CB_TYPE = "backplane_callback_type";
    public static final String EXTRA_API_FAILURE = "did_fail";
    public static final String EXTRA_EVENT = "virtuoso_event";
    public static final String EXTRA_UUID = "uuid";
    public static final String EXTRA_GCM_REGISTRATION_ID = "gcm_registration_id";
    public static final String EXTRA_FEED = "virtuoso_feed";
    public static final String EXTRA_FILE = "virtuoso_file";
    public static final String EXTRA_FILE_COLLECTION_IDENTIFIER = "virtuoso_collection";
    public static final String EXTRA_FILE_COLLECTION_CONTENT = "virtuoso_collection_content";
    public static final String EXTRA_FILE_COLLECTION_MANAGE_ADD_TO_Q = "virtuoso_collection_content_add_to_queue";
    public static final String EXTRA_DELETION_DURING_IDLE_FORCED_NEW_IDLE = "forceIdleOnNewItemAfterDeleteDuringIdle";
    public static final String EXTRA_MAX_DOWNLOAD_SIZE = "max_download_size";
    public static final String EXTRA_MAX_DOWNLOAD_SIZE_CELLULAR = "max_download_size_cellular";
    public static final String EXTRA_BEARER = "bearer";
    public static final String EXTRA_BEARER_ACTION = "bearer_action";
    public static final String EXTRA_BEARER_DATA_USAGE = "bearer_data_usage";
    public static final String EXTRA_STORAGE_USAGE = "storage_usage";
    public static final String EXTRA_NEXT_STORAGE_USAGE = "next_storage_usage";
    public static final String EXTRA_MANAGE_FILES_ACTION = "manage_files_action";
    public static final String EXTRA_MANAGE_FILES_INDEX = "manage_files_index";
    public static final String EXTRA_MANAGE_FILES_LIST_SIZE = "manage_files_list_size";
    public static final String EXTRA_FILE_LISTING = "virtuoso_files";
    public static final String EXTRA_HEADROOM = "headroom";
    public static final String EXTRA_MAX_STORAGE = "max_storage";
    public static final String EXTRA_CELL_QUOTA = "cell_data_quota";
    public static final String EXTRA_BATTERY_THRESHOLD = "battery_threshold";
    public static final String EXTRA_DESTINATION_PATH = "destination_path";
    public static final String EXTRA_BASE_DESTINATION_PATH = "root_destination_path";
    public static final String EXTRA_OVERRIDDEN_HEADROOM = "headroom_override";
    public static final String EXTRA_OVERRIDDEN_MAX_STORAGE = "max_storage_override";
    public static final String EXTRA_OVERRIDDEN_CELL_QUOTA = "cell_data_quota_override";
    public static final String EXTRA_OVERRIDDEN_BATTERY_THRESHOLD = "battery_threshold_override";
    public static final String EXTRA_OVERRIDDEN_DESTINATION_PATH = "destination_path_override";
    public static final String EXTRA_DOWNLOADER_INIT_STATE = "downloader_init_state";
    public static final String EXTRA_THROTTLE_DOWNLOAD = "throttle_download";
    public static final String REGISTRATION_STATUS = "registration_status";
    public static final String REGISTRATION_URL = "registration_url";
    public static final String REGISTRATION_USER = "registration_user";
    public static final String REGISTRATION_GROUP = "registration_group";
    public static final String LAST_AUTHENTICATION = "last_authentication";
    public static final String CELL_QUOTA_START = "cell_quota_start_date";
    public static final String CELL_QUOTA_USED = "cell_quota_used";
    public static final String LAST_USED_PRIVATE = "lprivate";
    public static final String LAST_USED_PUBLIC = "lpublic";
    public static final String CLIENT_CONFIGURED_HEADERS = "client_configuration_headers";
    public static final String CLIENT_CONFIGURED_SOCKET_TIMEOUT = "client_configuration_socket_to";
    public static final String CLIENT_CONFIGURED_CONNECTION_TIMEOUT = "client_configuration_conn_to";
    public static final String CLIENT_CONFIGURED_SEGMENT_RATE = "client_configuration_segment_rate";
    public static final String DEFAULT_CONFIGURED_SEGMENT_RATE = "default_configuration_segment_rate";
    public static final String SEGMENT_PROGRESS_RATE = "segment_download_progress_rate";
    public static final String EXTRA_DOWNLOADED_FILE_SIZE = "virtuoso_file_segment_size";
    public static final String EXTRA_FILE_GROUP = "virtuoso_file_group";
    public static final String EXTRA_FILE_STATUS = "virtuoso_file_status";
    public static final String EXTRA_FILE_EXPECTED = "virtuoso_file_expected";
    public static final String EXTRA_FILE_CURRENT = "virtuoso_file_current";
    public static final String EXTRA_FILE_COUNT = "virtuoso_file_count";
    public static final String EXTRA_FILE_ID = "virtuoso_file_id";
    public static final String EXTRA_FILE_UUID = "virtuoso_file_uuid";
    public static final String EXTRA_FILE_DELETE_RESULT = "file_delete_result";
    public static final String EXTRA_FILE_DELETE_REASON = "delete_reason";
    public static final String EXTRA_DELETE_ASSET_ARRAY = "delete_asset_arr";
    public static final String EXTRA_DELETE_ASSET = "delete_asset";
    public static final String EXTRA_LICENSE_KEY = "license_key";
    public static final String EXTRA_LICENSE_SIG = "license_signature";
    public static final String EXTRA_DOWNLOAD_ENABLED = "download_enabled";
    public static final String EXTRA_REMOTE = "virtuoso.intent.action.BACKPLANE_REMOTE_WIPE.remote";
    public static final String EXTRA_BACKPLANE_DEVICE_ARRAY = "backplane_device_array";
    public static final String EXTRA_BACKPLANE_DEVICE = "backplane_device";
    public static final String EXTRA_BACKPLANE_DEVICE_DATA_ARRAY = "backplane_device_data_array";
    public static final String EXTRA_BACKPLANE_DEVICE_DATA = "backplane_device_data";
    public static final String EXTRA_ROOT_KEYSTORE_DIR = "root_keystore_dir_path";
    public static final String EXTRA_SETTING_FLAGS_CHANGED = "flags";
    public static final String EXTRA_ENGINE_STATUS = "engineStatus";
    public static final String EXTRA_NICK_NAME = "nickname";
    public static final String EXTRA_FORCE_BACKPLANE_SYNC = "force_backplane_sync";
    public static final long DEFAULT_PROGRESS_UPDATE_TIME_INTERVAL = 3000L;
    public static final int DEFAULT_PROGRESS_UPDATE_PERCENT_INTERVAL = 1;

    private static Context applicationContext;
    private static String proxy;

    private CommonUtil() {}

    /**
     * Programmatically match the android.util.Log constant definitions
     * V 2, D 3, I 4, W 5, E 6, A 7
     */
    public static final class CnCLogLevel extends Level {
        private transient int androidLevelCode = 0;
        CnCLogLevel(String name, int value, int android_value) {
            super(name,value);
            this.androidLevelCode = android_value;
        }

        /**
         * Access the native logger code value;
         * @return The linux native logger code value
         */
        public final int androidValue() { return (androidLevelCode > 0) ? androidLevelCode : 5; }

        /**
         * Access the native logger code value;
         * @param level The level to convert
         * @return The native logger code value
         */
        public final static int androidLevel(Level level) {return fromInt(level.intValue()).androidLevelCode;};

        /**
         * Convert to a CnCLogLevel from a standard Java Level.
         * @param level A level to convert
         * @return a CnCLogLevel
         */
        public final static CnCLogLevel fromLevel(Level level) {return fromInt(level.intValue());};

        /**
         * Returns the nearest CnCLogLevel equivalent
         * @param aValue The value from which to return a level equivalent
         * @return The equivalent level
         */
        public final static CnCLogLevel fromInt(int aValue) {
            // Maps a java.util.logging value to the lowest level whose value is at least aValue.
            // FINE (500) becomes DEBUG (700), with Android code 3, and anything above ASSERT
            // (1100) becomes ALWAYS.
            if (aValue <= VERBOSE.intValue()) return VERBOSE;
            if (aValue <= DEBUG.intValue()) return DEBUG;
            if (aValue <= INFO.intValue()) return INFO;
            if (aValue <= WARN.intValue()) return WARN;
            if (aValue <= ERROR.intValue()) return ERROR;
            if (aValue <= ASSERT.intValue()) return ASSERT;
            return ALWAYS;
        }

        public static final CnCLogLevel VERBOSE = new CnCLogLevel("VERBOSE",FINEST.intValue(),2);
        public static final CnCLogLevel DEBUG = new CnCLogLevel("DEBUG",CONFIG.intValue(),3);
        public static final CnCLogLevel INFO = new CnCLogLevel("INFO",Level.INFO.intValue(),4);
        public static final CnCLogLevel WARN = new CnCLogLevel("WARN",WARNING.intValue(),5);
        public static final CnCLogLevel ERROR = new CnCLogLevel("ERROR",Level.SEVERE.intValue(),6);
        /**
         * ASSERT sits 100 above SEVERE (1000), so it sorts between ERROR and ALWAYS.
         */
        public static final CnCLogLevel ASSERT = new CnCLogLevel("ASSERT",SEVERE.intValue() + 100,7);
        /**
         * ALWAYS carries Android code 0. androidValue() reports that as 5, while androidLevel()
         * returns the 0 unchanged.
         */
        public static final CnCLogLevel ALWAYS = new CnCLogLevel("ALWAYS",Integer.MAX_VALUE -1,0);

    }

    /**
     * This class is a simple Atomic Double designed to align the ability to work with
     * volatile or long values such that synchronization is not required or used. This
     * should be used with lock-free algorithms.
     * <p>
     * This class does not maintain precision within rounding and performing multiple operations
     * is not a synchronized one. Therefore be aware that atomic-ness is a loose concept
     * with this class. Think of this class as a replacement for, "long-value" or "volatile".
     *
     *
     */
    public static class AtomicDouble extends Number implements Serializable {

        private static final long serialVersionUID = 3237917533316037535L;

        /**
         * This is a facade for encapsulation into the double as long bits rather than extending.
         */
        private AtomicLong bits;

        public AtomicDouble(double dval) {
            this(Double.doubleToRawLongBits(dval));
        }

        public AtomicDouble() {
            // The int literal 0 resolves to the long overload, because long is more specific than
            // double. Bit pattern 0 is +0.0.
            this(0);
        }

        /**
         * A long argument is taken as the raw IEEE 754 bit pattern, not as a number. new
         * AtomicDouble(1L) holds about 4.9E-324, not 1.0.
         */
        public AtomicDouble(long longbit) {
            this.bits = new AtomicLong(longbit);
        }

        public final double get() {
            return Double.longBitsToDouble(bits.get());
        }

        public final void set(double newValue) {
            bits.set(Double.doubleToRawLongBits(newValue));
        }

        /**
         * Just set the raw bits - useful for manual changes and quick setting.
         * No point in doing a double conversion with a 0 value,
         * @param longbits the bits to set, typically this would be 0
         */
        public final void setRawLongBits(long longbits) {
            bits.set(longbits);
        }

        public final double getAndSet(double newValue) {
            return Double.longBitsToDouble(bits.getAndSet(Double.doubleToRawLongBits(newValue)));
        }

        public final boolean compareAndSet(double expect, double update) {
            // The comparison is on raw bit patterns. So 0.0 and -0.0 count as different values,
            // and a NaN matches only a NaN with the same bit pattern.
            return bits.compareAndSet(Double.doubleToRawLongBits(expect), Double.doubleToRawLongBits(update));
        }

        public final boolean weakCompareAndSet(long expect, long update) {
            return bits.weakCompareAndSet(Double.doubleToRawLongBits(expect), Double.doubleToRawLongBits(update));
        }

        public final double getAndIncrement() {
            boolean isset = false;
            double ret = 0;
            // Read, compute, then compare-and-set, retrying until no other thread changed the bits
            // in between. Under heavy contention the loop may spin several times.
            while (! isset) {
                ret = this.get();
                isset = this.compareAndSet(ret, ret + 1);
            }

            return ret;
        }

        public final double getAndDecrement() {
            boolean isset = false;
            double ret = 0;
            while (! isset) {
                ret = this.get();
                isset = this.compareAndSet(ret, ret - 1);
            }

            return ret;
        }

        public final double getAndAdd(double delta) {
            boolean isset = false;
            double ret = 0;
            while (! isset) {
                ret = this.get();
                isset = this.compareAndSet(ret, ret + delta);
            }

            return ret;
        }

        public final double incrementAndGet() {
            boolean isset = false;
            double ret = 0;
            while (! isset) {
                ret = this.get();
                isset = this.compareAndSet(ret, ret + 1);
            }

            // Returns the value this call wrote, computed from the value it replaced, not a fresh
            // read.
            return ret + 1;
        }

        public final double decrementAndGet() {
            boolean isset = false;
            double ret = 0;
            while (! isset) {
                ret = this.get();
                isset = this.compareAndSet(ret, ret - 1);
            }

            return ret - 1;
        }

        public final double addAndGet(double delta) {
            boolean isset = false;
            double ret = 0;
            while (! isset) {
                ret = this.get();
                isset = this.compareAndSet(ret, ret + delta);
            }

            return ret + delta;
        }

        public final double compareSetGet(double expect, double update) {
            // The read below is separate from the swap and happens whether or not the swap
            // succeeded, so it may already include another thread's write.
            bits.compareAndSet(Double.doubleToRawLongBits(expect), Double.doubleToRawLongBits(update));
            return this.get();
        }

        public final double setAndGet(double setter) {
            // This always ends by replacing the value, just like set(), and returns the argument.
            boolean isset = false;
            double ret = 0;
            while (! isset) {
                ret = this.get();
                isset = this.compareAndSet(ret, setter);
            }

            return setter;
        }


/**
         * Returns the String representation of the current value.
         * @return the String representation of the current value.
         */
        public String toString() {
            return Double.toString(this.get());
        }

        /**
         * Returns the value of this {@code AtomicDouble} as an {@code int}
         * after a narrowing primitive conversion.
         */
        public int intValue() {
            return (int)this.get();
        }

        public long rawLongBits() {
            return bits.get();
        }

        /**
         * Returns the value of this {@code AtomicDouble} as a {@code long}
         * after a narrowing primitive conversion.
         */
        public long longValue() {
            return (long)this.get();
        }

        /**
         * Returns the value of this {@code AtomicDouble} as a {@code float}
         * after a narrowing primitive conversion.
         */
        public float floatValue() {
            return (float)this.get();
        }

        /**
         * Returns the value of this {@code AtomicDouble} as a {@code double}.
         */
        public double doubleValue() {
            return this.get();
        }

    }

    public static void dumpContentValues(ContentValues cv) {
        dumpContentValues("",cv);
    }

    /** Logs the content values, prefixed with the given string
     *
     */
    public static void dumpContentValues(String aString, ContentValues cv)
    {
        // Nothing is logged below VERBOSE. Values are printed through string concatenation.
        if (CnCLogger.Log.isLevel(CnCLogLevel.VERBOSE))
        {
            CnCLogger.Log.v(aString + "dumpContentValues ");

            for (Map.Entry<String, Object> object : cv.valueSet())
            {
                CnCLogger.Log.v("key: " + object.getKey() + ", value: " +
                        object.getValue());
            }
        }
    }

    /** Determines if a record exists in the data store
     *
     * @param aContext The context to be used to query the data store
     * @param aUri The Uri of the data store to query
     * @param aColumn The column name from witch to retrieve the data
     * @param aRecord The record to find
     * @return true if found, otherwise false
     */
    public static boolean exists(Context aContext, Uri aUri, String aColumn, String aRecord)
    {
        boolean bIsOK = false;
        ContentResolver resolver = aContext.getContentResolver();
        Cursor cursor = null;
        String[] selectedColumn = {aColumn};
        try
        {
            // Matches rows whose column equals aRecord exactly. The result is true when at least
            // one row comes back, and the cursor is closed even if the query throws.
            String where = aColumn + "=?";
            String[] values = new String[] {aRecord};

            cursor = resolver.query(aUri , selectedColumn, where, values, null);

            bIsOK = (cursor != null && cursor.getCount() > 0) ? true : false;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
                cursor = null;
            }
        }

        return bIsOK;

    }

    /**
     * Generates an HMAC SHA256 signature of the given string, returned
     * as a hex encoded string.
     *
     * @param key The key to use for the signature
     * @param sign The string to sign
     * @return the HMAC SHA256 encoded string.
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     * @throws InvalidKeyException
     */
    public static String encodeHmacSHA256(String key, String sign) throws NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeyException {
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
        sha256_HMAC.init(secret_key);
        byte[] secret_bytes = sign.getBytes("UTF-8");
        // The result is always 64 lower-case hex characters. Both key and message are encoded as
        // UTF-8.
        return new String(Hex.encodeHex(sha256_HMAC.doFinal(secret_bytes)));
    }

    /**
     * Checks whether or not the backplane is disabled in the AndroidManifest via meta-data.
     * @param context context for package manager
     * @return true if the backplane is disabled in the manifest
     */
    public static boolean getBackplaneIsDisabledInManifest(Context context){
        boolean isBackplaneDisabled = false;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            // A missing key reads as false, which keeps the backplane enabled.
            isBackplaneDisabled = aBundle.getBoolean("com.briridor.virtuososdk.backplane.disabled");
        } catch (PackageManager.NameNotFoundException e) {
            CnCLogger.Log.e("issue getting Feature",e);
        }
        return isBackplaneDisabled;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(Context context) {
        // Broadcasts, receiver registration, the cookie store and the SSL factory all read this
        // stored context.
        applicationContext = context;
    }

    public static String getProxy() {
        return proxy;
    }

    public static void setProxy(String aProxy) {
        proxy = aProxy;
    }

    public static final class InternalEvents {
        public static final String EVENT_EXTRA_CELLULAR = "cellular";
        public static final String EVENT_EXTRA_WIFI = "wifi";
        public static final String EVENT_EXTRA_NONE = "none";

        private InternalEvents() {
            //prevent instantiation
        }
    }

    public static final class VirtuosoPushMessaging {
        public static final String PUSH_SERVICE_TYPE = "push_service_type";
        public static final String EXTRA_SUBSCRIPTION_SYNC = "subscription_sync";
        public static final String EXTRA_ANALYTICS_SYNC = "analytics_sync";
        public static final String EXTRA_DOWNLOAD_AVAILABLE = "download_available";

        private VirtuosoPushMessaging() {
            //prevent instantiation
        }
    }

    /**
     * Reasons for which a file download completed or was blocked.
     */
    public static final class FileDownloadCompletion {
        public static final int COMPLETE = 0;
        public static final int BLOCKED_CELL = 1;
        public static final int BLOCKED_PAUSED = 2;
        public static final int BLOCKED_BATTERY = 3;
        public static final int BLOCKED_HEADROOM = 4;
        public static final int BLOCKED_STORAGE = 5;
        public static final int BLOCKED_ERROR_HTTP = 6;
        public static final int BLOCKED_ERROR_NETWORK = 7;
        public static final int BLOCKED_ERROR_FILE = 8;
        public static final int BLOCKED_ERROR_MIME = 9;
        public static final int BLOCKED_ERROR_SIZE = 10;
        public static final int BLOCKED_ERROR_MAX_ERRORS = 12;
        public static final int BLOCKED_ERROR_EXPIRED = 13;
        public static final int BLOCKED_UNKNOWN = 14;
        public static final int PRIORITY_CHANGE = 15;
        public static final int FILE_REMOVED = 16;
        public static final int FILE_EXPIRED = 17;
        public static final int BLOCKED_AUTHENTICATION = 18;
        public static final int BLOCKED_MAX_DOWNLOADED_ASSETS = 19;
        public static final int BLOCKED_MAX_ACCOUNT_DOWNLOADS = 20;
        public static final int BLOCKED_MAX_ACCOUNT_ASSET_DOWNLOADS = 21;
        public static final int BLOCKED_AWAITING_PERMISSION = 22;
        public static final int BLOCKED_EXTERNAL_POLICY = 23;
        public static final int BLOCKED_MAX_ACCOUNT_ASSET_COPIES = 24;
        /**
         * Codes from 512 upward are internal. 512 itself only marks the start of that range and is
         * never a reason.
         */
        public static final int INTERNAL_COMPLETION_CODE_START = 512;
        public static final int INTERNAL_ERROR_RETRY_416 = 513;
        public static final int INTERNAL_ERROR_SANITY_CHECK_FAILURE = 514;
        public static final int INTERNAL_FILE_REMOVED_REMOTELY = 515;
        public static final int INTERNAL_ERROR_THROUGHPUT_DROP = 516;
        public static final int INTERNAL_FLUSHNG_DOWNLOADS = 517;
        public static final int INTERNAL_REPETITIVE_NETWORK_ON_ASSET = 518;
        public static final int INTERNAL_RESET_DOWNLOADS = 519;
        public static final int INTERNAL_ERROR_EXTERNAL_POLICY = 520;
        public static final String EXTRA_INTERNAL_FILE_REMOVED_REMOTELY = "INTERNAL_FILE_REMOVED_REMOTE";

        private FileDownloadCompletion() {
            //prevent instantiation
        }

        /**
         * Returns a readable name for a completion reason.
         * @param reason the completion reason
         * @return the name of the reason
         * @throws IllegalArgumentException if the reason is not a known completion reason
         */
        public static String FriendlyReason(int reason) {
            // Codes 11 and 512 have no name and throw, like any unknown code. A few returned names
            // differ from their constant names, for example BLOCKED_MAX_ACCOUNT_ASSET_COPIES reads
            // "BLOCKED_ASSET_COPIES".
            switch (reason) {
                case COMPLETE:
                    return "COMPLETE";
                case BLOCKED_CELL:
                    return "BLOCKED_CELL";
                case BLOCKED_PAUSED:
                    return "BLOCKED_PAUSED";
                case BLOCKED_BATTERY:
                    return "BLOCKED_BATTERY";
                case BLOCKED_HEADROOM:
                    return "BLOCKED_HEADROOM";
                case BLOCKED_STORAGE:
                    return "BLOCKED_STORAGE";
                case BLOCKED_ERROR_HTTP:
                    return "BLOCKED_ERROR_HTTP";
                case BLOCKED_ERROR_NETWORK:
                    return "BLOCKED_ERROR_NETWORK";
                case BLOCKED_ERROR_FILE:
                    return "BLOCKED_ERROR_FILE";
                case BLOCKED_ERROR_MIME:
                    return "BLOCKED_ERROR_MIME";
                case BLOCKED_ERROR_SIZE:
                    return "BLOCKED_ERROR_SIZE";
                case BLOCKED_ERROR_MAX_ERRORS:
                    return "BLOCKED_ERROR_MAX_ERRORS";
                case BLOCKED_ERROR_EXPIRED:
                    return "BLOCKED_ERROR_EXPIRED";
                case BLOCKED_UNKNOWN:
                    return "BLOCKED_UNKNOWN";
                case PRIORITY_CHANGE:
                    return "PRIORITY_CHANGE";
                case FILE_REMOVED:
                    return "FILE_REMOVED";
                case FILE_EXPIRED:
                    return "FILE_EXPIRED";
                case BLOCKED_AUTHENTICATION:
                    return "BLOCKED_AUTHENTICATION";
                case BLOCKED_MAX_DOWNLOADED_ASSETS:
                    return "BLOCKED_MAX_DOWNLOADED_ASSETS";
                case BLOCKED_MAX_ACCOUNT_DOWNLOADS:
                    return "BLOCKED_MAX_ACCOUNT_DOWNLOADS";
                case BLOCKED_MAX_ACCOUNT_ASSET_DOWNLOADS:
                    return "BLOCKED_MAX_ACCOUNT_ASSET_DOWNLOADS";
                case BLOCKED_AWAITING_PERMISSION:
                    return "BLOCKED_AWAITING_PERMISSION";
                case BLOCKED_EXTERNAL_POLICY:
                    return "BLOCKED_EXTERNAL_POLICY";
                case BLOCKED_MAX_ACCOUNT_ASSET_COPIES:
                    return "BLOCKED_ASSET_COPIES";
                case INTERNAL_ERROR_RETRY_416:
                    return "INTERNAL_ERROR_RETRY_416";
                case INTERNAL_ERROR_SANITY_CHECK_FAILURE:
                    return "INTERNAL_ERROR_SANITY_CHECK_FAILURE";
                case INTERNAL_FILE_REMOVED_REMOTELY:
                    return "INTERNAL_FILE_REMOVED_REMOTELY";
                case INTERNAL_ERROR_THROUGHPUT_DROP:
                    return "INTERNAL_ERROR_THROUGHPUT_DROP";
                case INTERNAL_FLUSHNG_DOWNLOADS:
                    return "INTERNAL_FLUSHNG_DOWNLOADS";
                case INTERNAL_REPETITIVE_NETWORK_ON_ASSET:
                    return "BLOCKED_ERROR_REPETITIVE_NETWORK";
                case INTERNAL_RESET_DOWNLOADS:
                    return "INTERNAL_RESET_DOWNLOADS";
                case INTERNAL_ERROR_EXTERNAL_POLICY:
                    return "INTERNAL_EXTERNAL_POLICY_ERROR";
                default:
                    throw new IllegalArgumentException("not a valid completion reason : " + reason);
            }
        }
    }

    public static final class LicenseValues {
        private String version = null;
        /**
         * -1 marks an unset expiry date or day count, and error stays -1 until setError is called.
         */
        private long expiryDate = -1;
        private long expiryDays = -1;
        private int error = -1;
        /**
         * licenseState is rebuilt from this object only in the constructor and in setError. The
         * version and expiry setters do not refresh it.
         */
        private final Common.LicenseError licenseState = new Common.LicenseError() ;

        LicenseValues()
        {
            licenseState.setError(this);
        }
        /**
         * Used by the collective implementation.
         * @param aVersion A String representing the version for which the SDK is licensed.
         * @return this
         */
        LicenseValues setVersion(String aVersion){
            this.version = aVersion;
            return this;
        }
        /**
         * Used by the collective implementation.
         * Sets the raw value of the expiry date.
         * @param aExpiryDate a long representing the expiry date.
         * @return this
         */
        LicenseValues setExpiryDate(long aExpiryDate) {
            this.expiryDate = aExpiryDate;
            return this;
        }
        /**
         * Used by the Collective implementation.
         * @param aExpiryDays a long representing the days after install date for which the SDK should be active.
         * @return this
         */
        LicenseValues setExpiryDays(long aExpiryDays) {
            this.expiryDays = aExpiryDays;
            return this;
        }
        /**
         * Used by the collective implementation.
         * @param aError an int representing the error that occurred.
         * @return this
         */
        LicenseValues setError(int aError) {
            this.error =aError;
            licenseState.setError(this);
            return this;
        }
        /**
         * A public getter for the error.
         * @return an int representing the error.
         */
        public int getError() {return error;}
        /**
         * A public getter for the license state.
         * @return a LicenseError object representing the state of the given error.
         */
        public Common.LicenseError getLicenseState()  {return licenseState;}
        /**
         * A public getter for obtaining the version for which the SDK is licensed.
         * @return the licensed version, unmodified from the license.
         */
        public String getVersion() {return version;}
        /**
         * A public getter for obtaining the expiry date.
         * @return the expiry date returned by the license verification will be unmodified, containing its original format. A return
         * value of < 0 represents no expiry date set.
         */
        public long getExpiryDate() {return expiryDate;}
        /**
         * A public getter for obtaining the number of days after install for which the SDK should be active.
         * @return A long representing the number of days after install for which the SDK should be active. A return
         * value of < 0 represents no limit set.
         */
        public long getExpiryDays() {return expiryDays;}
    };

    /**
     * Verifies a license's signature and regarding the authenticity of a license key.
     *
     *
     */
    public final static class LicenseVerifier
    {
        private final Context context;
        private final IInternalBackplaneSettings settings;
        private final RegistryInstance registry;
        private final String authority;
        private final VirtuosoClock clock;

        /**
         * Constructs a new LicenseVerifier instance. Results from calling the verify() method will reflect
         * information lazily gathered from methods declared in the given settings param.
         * @param aSettings a IInternalBackplaneSettings instance.
         * @param aRegistry the registry holding the install date.
         */
        public LicenseVerifier(IInternalBackplaneSettings aSettings, RegistryInstance aRegistry) {
            settings = aSettings;
            registry = aRegistry;
            context = aSettings.context();
            authority = aSettings.authority();
            // The clock is loaded here and reloaded if needed at each verify() call, so a
            // long-lived verifier picks up later changes in trust.
            clock = VirtuosoClock.getInstance(context,authority).reloadIfNeeded();
        }

        public class InstallDateValues
        {
            public boolean verified = false;
            public long installDate = 0;
            private InstallDateValues(long aValue)
            {
                // The install date is read from the registry here. verified is true only when that
                // date is positive.
                installDate = readInstallDate();
                verified = installDate > 0;
            }
        };

        /**
         * returns a readonly install date for the SDK license
         * @return
         */
        public InstallDateValues installDatevalues()
        {
            return new InstallDateValues(readInstallDate());
        }

        private long readInstallDate()
        {
            // The "ids" entry must have the form "<install>:<hash>". The hash is the hex SHA-256
            // of the install value written on both sides of a fixed infix. Any other shape, a hash
            // mismatch or a non-numeric install value gives -1.
            String value = registry.get("ids");
            if(TextUtils.isEmpty(value)) return -1;

            String[] parts = value.split(":");
            if(parts.length != 2) return -1;

            String key = parts[0] + "briridor" + parts[0];
            String hash = "0";
            try
            {
                MessageDigest digester = MessageDigest.getInstance("SHA-256");
                digester.reset();
                byte[] bytes = digester.digest(key.getBytes());
                // BigInteger.toString(16) drops leading zeros, so a stored hash only matches if it
                // was written without them too.
                hash = (new BigInteger(1, bytes)).toString(16);
            }
            catch (NoSuchAlgorithmException e)
            {
                CnCLogger.Log.e("Caught NoSuchAlgorithmException during ids validation");
            }

            // Validate the key
            if (!parts[1].equals(hash))
            {
                return -1;
            }

            long nInstall = -1;

            try
            {
                // Key is valid so now convert
                nInstall = Long.parseLong(parts[0]);
            }
            catch (NumberFormatException e)
            {
                // Broken ids - return -1
                CnCLogger.Log.e("Caught NumberFormatException whilst retrieving ids");
            }

            return nInstall;
        }

        /**
         * Retrieves and verifies the license signature and key. When verification is complete, a
         * verification result code will be returned.
         *
         * @return the license values holding the verification result code.
         */
        public LicenseValues verify()
        {
            // Codes this method ends with: 4 for a missing license key or signature, 3 for a
            // missing public or private key, 1 for a signature mismatch, 2 when computing the
            // signature throws, 5 for unreadable license JSON, 6 for a failed version check, 10
            // for an untrusted clock, 7 past the expiry date, 9 for an unreadable install date, 8
            // past the expiry window, and 0 when every check passes.
            LicenseValues result = new LicenseValues();
            String licenseKey = settings.getLicenseKey();
            String signature = settings.getLicenseSignature();


            if (TextUtils.isEmpty(licenseKey) || TextUtils.isEmpty(signature)) {
                return result.setError(4);
            }


            String cKey = settings.getPublicKey();
            String pKey = settings.getPrivateKey();

            if (null == cKey || null == pKey) {
                return result.setError(3);
            }

            // The expected signature is the lower-case hex HMAC-SHA256, keyed with the private
            // key, of the Base64 encoding (no line wraps) of the license key followed by the
            // public key. The comparison below is exact, so a signature written in upper-case hex
            // fails with code 1.
            String dataToSign = licenseKey + cKey;
            try {
                String encodedData = Base64.encodeToString(dataToSign.getBytes(), Base64.NO_WRAP);
                String gendSig = encodeHmacSHA256(pKey, encodedData);

                if (!gendSig.equals(signature)) {
                    return result.setError(1);
                }

            } catch (Exception e) {
                CnCLogger.Log.e("Caught " + e.getClass().getSimpleName() + " during license validation");
                return result.setError(2);
            }

            // The key is decoded only after its signature matched, so the version and expiry
            // fields below are never taken from an unsigned key.
            String decodedKey = new String(Base64.decode(licenseKey, Base64.NO_WRAP));

            try {
                // The decoded JSON must hold max_sdk, expire_date and expire_days. getString and
                // getLong throw JSONException when any of them is missing or of the wrong type,
                // and that ends in code 5.
                JSONObject jsonObj = new JSONObject(decodedKey);
                final String maxSdk = jsonObj.getString("max_sdk");

                long expireDate = jsonObj.getLong("expire_date");
                long expireDays = jsonObj.getLong("expire_days");

                // The values go onto the result before any check below, so a caller can still read
                // them when the license is rejected.
                result.setVersion(maxSdk);
                result.setExpiryDate(expireDate);
                result.setExpiryDays(expireDays);


                // A max_sdk of exactly "0.0" means no version limit and skips the whole version
                // check.
                if (!maxSdk.equals("0.0")) {
                    {
                        // this is a version check - check allowed version >= installed version
                        final String versionRegEx = "\\.";
                        // Only the first two dot-separated parts are used, and they are compared
                        // as strings with compareTo, not as numbers. The license fails with code 6
                        // if either the allowed major part or the allowed minor part sorts below
                        // the SDK's.
                        String sdkVersionComponents[] = VirtuosoSDK.VERSION.split(versionRegEx);
                        String allowedVersionComponents[] = maxSdk.split(versionRegEx);

                        // check if there is a Major component
                        if (allowedVersionComponents.length >= 1 && sdkVersionComponents.length >= 1) {
                            // This block and the next only log. The decision is made by the
                            // combined condition that follows them.
                            CnCLogger.Log.d("Has Major. allowed: " + allowedVersionComponents[0] + " current "
                                    + sdkVersionComponents[0]);
                            if (allowedVersionComponents[0].compareTo(sdkVersionComponents[0]) < 0)
                                CnCLogger.Log.d("Allowed Major is Less");
                            else
                                CnCLogger.Log.d("Allowed Major OK");
                        }
                        // check if there is a minor component

                        if (allowedVersionComponents.length >= 2 && sdkVersionComponents.length >= 2) {
                            CnCLogger.Log.d("Has Minor. allowed: " + allowedVersionComponents[1] + " current "
                                    + sdkVersionComponents[1]);
                            if (allowedVersionComponents[1].compareTo(sdkVersionComponents[1]) < 0)
                                CnCLogger.Log.d("Allowed Minor is Less");
                            else
                                CnCLogger.Log.d("Allowed Minor OK");
                        }
                        // given check for major and minor do the following checks
                        if (((allowedVersionComponents.length >= 1 && sdkVersionComponents.length >= 1) &&
                                (allowedVersionComponents[0].compareTo(sdkVersionComponents[0]) < 0)) ||
                                ((allowedVersionComponents.length >= 2 && sdkVersionComponents.length >= 2) &&
                                        (allowedVersionComponents[1].compareTo(sdkVersionComponents[1]) < 0))) {
                            CnCLogger.Log.e("License sdk version failed " + maxSdk + " < " + VirtuosoSDK.VERSION);
                            return result.setError(6);
                        }
                    }
                }

                // controls on trust - note that if we cannot trust the clock
                // then we have to assume that this licence is false
                if( ! this.clock.reloadIfNeeded().trusted())
                {
                    return result.setError(10);
                }
                // Times are in seconds on the trusted clock. expire_date is an absolute time in
                // seconds, and a value of 0 or less disables the date check.
                long timeNow = this.clock.reloadIfNeeded().timeInSeconds();
                if (expireDate > 0)
                {
                    if (timeNow > expireDate)
                    {
                        return result.setError(7);
                    }
                }

                if (expireDays > 0)
                {
                    // expire_days counts days of 86,400 seconds from the install date. For
                    // example, 30 days gives a 2,592,000-second window, and the license fails with
                    // code 8 once now minus 2,592,000 is later than the install time. A value of 0
                    // or less disables this check.
                    long expireInterval = 86400L * expireDays;

                    // The install date is read only when an expiry window is set. A missing or
                    // mismatched entry then rejects the license with code 9 instead of letting it
                    // run without a limit.
                    long startOrError = readInstallDate();
                    if(startOrError < 0)
                    {
                        return result.setError(9);
                    }

                    long timeEnd = timeNow - expireInterval;

                    if(timeEnd > startOrError)
                    {
                        return result.setError(8);
                    }

                }

            } catch (JSONException e) {

                return result.setError(5);
            }

            // setError also refreshes licenseState, so every return path ends with it to keep the
            // state in step with the final code.
            return result.setError(0);
        }
    }

    /*
     * NOTE : Internal Use Only !!!
     */
    public static final class Broadcasts
    {
        /* Ensure objects of this class cannot be created */
        private Broadcasts()
        {

        }

        private static final ConcurrentHashMap<Integer,Set<ComponentName>> receiverCache = new ConcurrentHashMap<Integer, Set<ComponentName>>();
        private static final Object cacheLock = new Object();

        public static final String INTENT_START_SERVICE = "virtuoso.intent.action.START_SERVICE";
        public static final String INTENT_DOWNLOAD_UPDATE = "virtuoso.intent.action.DOWNLOAD_UPDATE";

        public static final String ACTION_UNKNOWN_HOST = "virtuoso.intent.action.UNKNOWN_HOST";

        public static final String ACTION_WIFI_MONITOR_ALARM = "virtuoso.intent.action.WIFI_MONITOR_ALARM";

        public static final String ACTION_RESET_WIFI = "virtuoso.intent.action.WIFI_RESET";

        public static final String INTENT_SETTING_CHANGED = "virtuoso.intent.action.SETTING_CHANGED";

        public static final String INTENT_SEGMENT_COMPLETE_CALLBACK = "virtuoso.intent.action.INTENT_SEGMENT_COMPLETE_CALLBACK";

        public static final String ACTION_PROCESS_EXPIRY = "virtuoso.intent.action.ACTION_PROCESS_EXPIRY";

        public static final String INTENT_NOTIFICATION_UPDATE =  "virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE";

        public static final String ACTION_SERVICE_STARTUP_FAILED = "virtuoso.intent.action.SEVICE_STARTUP_FAILED";

        public static final String INTENT_EXTRA_AUTHORITY ="virtuoso.intent.extra.AUTHORITY";

        /* notification that a well formed http download request has been received */
        public static final String ACTION_HTTP_SERVER_DOWNLOADED_FILE = "virtuoso.intent.action.ACTION_HTTP_SERVER_DOWNLOADED_FILE";

        public static final String ACTION_BACKPLANE_ALREADY_REGISTERED = "virtuoso.intent.action.BACKPLANE_REGISTRATION_ALREADY";

        public static final String ACTION_BACKPLANE_REGISTRATION_COMPLETE = "virtuoso.intent.action.BACKPLANE_REGISTRATION_COMPLETE";

        public static final String ACTION_BACKPLANE_UNREGISTRATION_COMPLETE = "virtuoso.intent.action.BACKPLANE_UNREGISTRATION_COMPLETE";

        public static final String ACTION_BACKPLANE_VALIDATION_COMPLETE = "virtuoso.intent.action.BACKPLANE_VALIDATION_COMPLETE";

        public static final String ACTION_SUBSCRIPTIONS_SUBSCRIBE = "virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE";

        public static final String ACTION_SUBSCRIPTIONS_UNSUBSCRIBE = "virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE";

        public static final String ACTION_SUBSCRIPTIONS_SUBSCRIPTIONS = "virtuoso.intent.action._SUBSCRIPTIONS";

        public static final String ACTION_SUBSCRIPTIONS_SUBSCRIBE_REQUEST = "virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE_REQUEST";

        public static final String ACTION_SUBSCRIPTIONS_UNSUBSCRIBE_REQUEST = "virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE_REQUEST";

        public static final String ACTION_SUBSCRIPTIONS_SUBSCRIPTIONS_REQUEST = "virtuoso.intent.action._SUBSCRIPTIONS_REQUEST";

        public static final String ACTION_PROCESS_DEFERRED_SUBSCRIPTIONS = "virtuoso.intent.action.PROCESS_DEFERRED_SUBSCRIPTIONS";

        public static final String ACTION_BACKPLANE_UPDATED = "virtuoso.intent.action.BACKPLANE_UPDATED";

        public static final String ACTION_BACKPLANE_SYNC_COMPLETE = "virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE";

        public static final String ACTION_BACKPLANE_REQUEST_FAILURE = "virtuoso.intent.action.BACKPLANE_REQUEST_FAILURE";

        public static final String ACTION_BACKPLANE_DEVICE_NICKNAME_COMPLETE = "virtuoso.intent.action.BACKPLANE_DEVICE_NICKNAME_COMPLETE";

        public static final String ACTION_BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE = "virtuoso.intent.action.BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE";

        public static final String ACTION_BACKPLANE_DEVICE_UNREGISTERED = "virtuoso.intent.action.ACTION_BACKPLANE_DEVICE_UNREGISTERED";

        public static final String ACTION_BACKPLANE_SYNC_DEVICE = "virtuoso.intent.action.BACKPLANE_SYNC_DEVICE";
        public static final String ACTION_BACKPLANE_REMOTE_WIPE = "virtuoso.intent.action.BACKPLANE_REMOTE_WIPE";

        public static final String CONFIGURE_VIRTUOSO_SERVICE_LOGGING_INTERNAL = "virtuoso.internal.intent.action.CONFIGURE_VIRTUOSO_SERVICE_LOGGING";

        public static final String ACTION_ASSET_DELETED = "virtuoso.intent.action.ASSET_DELETED";
        public static final String ACTION_ASSET_EXPIRED = "virtuoso.intent.action.ASSET_EXPIRED";
        public static final String ACTION_ENGINE_STATUS_UPDATE = "virtuoso.intent.action.ENGINE_STATUS_UPDATE";

        // backplane callback interfaces
        public static final String ACTION_REMOTE_KILL = "virtuoso.intent.action.REMOTE_KILL";
        public static final String ACTION_DEREGISTERED_DEVICE = "virtuoso.intent.action.DEVICE_UNREGISTRATION";
        public static final String ACTION_REGISTERED_DEVICE = "virtuoso.intent.action.DEVICE_REGISTRATION";
        public static final String ACTION_DISABLE_DOWNLOAD_REQUEST = "virtuoso.intent.action.DISABLE_DOWNLOAD_REQUEST";
        public static final String ACTION_ENABLE_DOWNLOAD_REQUEST = "virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST";
        public static final String ACTION_NAME_CHANGE_REQUEST = "virtuoso.intent.action.NAME_CHANGE_REQUEST";
        public static final String ACTION_BACKPLANE_DEREGISTER_REQUEST = "virtuoso.intent.action.BACKPLANE_DEREGISTER_REQUEST";
        public static final String ACTION_BACKPLANE_STARTUP_REQUEST = "virtuoso.intent.action.BACKPLANE_STARTUP_REQUEST";

        public static final String ACTION_SERVICE_STARTED = "virtuosos.intent.action.SERVICE_STARTED";

        // device deregistration request from external app
        public static final String ACTION_DEREGISTER_DEVICE_REQUEST = "virtuoso.intent.action.ACTION_DEREGISTER_DEVICE_REQUEST";

        /**
         * Sends a Context Broadcast with no intent data
         * @param aAction The value of the intent action
         * @param receiverClass A receiver to handle this broadcast
         */
        public static void sendBroadcast(String aAction, Class<? extends BroadcastReceiver>... receiverClass)
        {
            sendBroadcast(aAction, null, receiverClass);
        }

        /** Sends a Context Broadcast with intent data
         *
         * @param aAction The value of the intent action
         * @param aExtras The Bundle containing the intent data, null if none
         * @param receiverClass A receiver to handle this broadcast
         */
        public static void sendBroadcast(String aAction, Bundle aExtras, Class<? extends BroadcastReceiver>... receiverClass)
        {
            sendBroadcast(aAction, aExtras, null, receiverClass);
        }

        /** Sends a Context Broadcast with intent data
         *
         * @param aAction The value of the intent action
         * @param aExtras The Bundle containing the intent data, null if none
         * @param aDataType The MIME type of the intent, null if none
         * @param receiverClass A receiver to handle this broadcast
         */
        public static void sendBroadcast(String aAction, Bundle aExtras, String aDataType, Class<? extends BroadcastReceiver>... receiverClass)
        {
            sendBroadcast(aAction, aExtras, aDataType, false, null, receiverClass);
        }

        /** Sends a Context Broadcast with intent data using the given context
         *
         * @param aAction The value of the intent action
         * @param aExtras The Bundle containing the intent data, null if none
         * @param context context to use for broadcast
         * @param receiverClass A receiver to handle this broadcast
         */
        public static void sendBroadcastWithContext(String aAction, Bundle aExtras, Context context, Class<? extends BroadcastReceiver>... receiverClass) {
            sendBroadcast(aAction, aExtras, null, false, context, receiverClass);
        }

        /** Sends a local Broadcast with no intent data
         *
         * @param aAction The value of the intent action
         */
        public static void sendLocalBroadcast(String aAction)
        {
            // The cast makes null a single element of the varargs array instead of a null array.
            // The local path ignores receivers in any case.
            sendBroadcast(aAction, null, null, true, null, (Class<? extends BroadcastReceiver>)null);
        }

        /** Sends a local Broadcast with intent data
         *
         * @param aAction The value of the intent action
         * @param aExtras The Bundle containing the intent data, null if none
         */
        public static void sendLocalBroadcast(String aAction, Bundle aExtras)
        {
            sendBroadcast(aAction, aExtras, null, true, null, (Class<? extends BroadcastReceiver>)null);
        }

        /** Sends a local Broadcast with intent data
         *
         * @param aAction The value of the intent action
         * @param aExtras The Bundle containing the intent data, null if none
         * @param aDataType The MIME type of the intent, null if none
         */
        public static void sendLocalBroadcast(String aAction, Bundle aExtras, String aDataType)
        {
            sendBroadcast(aAction, aExtras, aDataType, true, null, (Class<? extends BroadcastReceiver>)null);
        }


        /** Sends a Broadcast with intent data
         *
         * @param aAction The value of the intent action
         * @param aExtras The Bundle containing the intent data, null if none
         * @param aDataType The MIME type of the intent, null if none
         * @param aIsLocal True if generating a local broadcast (i.e. within the same app)
         * @param ctx the context to use for the broadcast. If null, will be acquired from env
         */
        public static void sendBroadcast(String aAction, Bundle aExtras, String aDataType, boolean aIsLocal, Context ctx, Class<? extends BroadcastReceiver>... receiverClass){
            Context broadcastContext = ctx;
            if (broadcastContext == null){
                // A null ctx falls back to the context stored by setApplicationContext.
                broadcastContext = CommonUtil.getApplicationContext();
            }
            Intent intent = new Intent();
            intent.setAction(aAction);

            if(aExtras != null)
            {
                intent.putExtras(aExtras);
            }

            if (aDataType != null)
            {
                intent.setType(aDataType);
            }

            if(aIsLocal)
            {
                LocalBroadcastManager lbmgr = LocalBroadcastManager.getInstance(broadcastContext);
                lbmgr.sendBroadcast(intent);
            }
            else {
                if (broadcastContext != null){
                    Set<ComponentName> targetReceivers;
                    // Receivers are cached per Intent.filterHashCode(). That covers fields such as
                    // action, data, type and categories, but not extras, so intents that differ
                    // only in extras share one entry. Nothing ever clears the cache, so receivers
                    // enabled or disabled after the first send for a filter are not picked up.
                    int intentHash = intent.filterHashCode();
                    targetReceivers = receiverCache.get(intentHash);
                    if (targetReceivers == null)
                    {
                        String packageName = broadcastContext.getPackageName();
                        // Double-checked lookup: the lock guards only the first resolution for a
                        // given hash, so the package manager is queried once per filter even when
                        // several threads send at the same time.
                        synchronized(cacheLock)
                        {
                            if (receiverCache.containsKey(intentHash))
                            {
                                targetReceivers = receiverCache.get(intentHash);
                            }
                            else
                            {
                                targetReceivers = new HashSet<ComponentName>();
                                List<ResolveInfo> matchingReceivers = broadcastContext.getPackageManager().queryBroadcastReceivers(intent, 0);
                                if (matchingReceivers != null){
                                    for(ResolveInfo matchingReceiver : matchingReceivers) {
                                        // Only receivers declared in this app's own package are
                                        // kept, so other apps that declare the same action are
                                        // never targeted.
                                        if(matchingReceiver.activityInfo.applicationInfo.packageName.equals(packageName)) {
                                            targetReceivers.add(new ComponentName(matchingReceiver.activityInfo.applicationInfo.packageName, matchingReceiver.activityInfo.name));
                                        }
                                    }
                                }
                                // Add the cached receivers to our set of components
                                receiverCache.putIfAbsent(intentHash, targetReceivers);
                            }
                        }
                    }
                    // Add specified receivers
                    if (receiverClass != null)
                    {
                        for(int b=0;b < receiverClass.length;b++)
                        {
                            // Null entries are skipped, which is what lets callers pass a single
                            // null receiver.
                            if (receiverClass[b] != null)
                            {
                                targetReceivers.add(new ComponentName(broadcastContext, receiverClass[b]));
                            }
                        }
                    }
                    // With no receiver found, the broadcast is dropped and logged rather than sent
                    // implicitly.
                    if (targetReceivers.isEmpty())
                    {
                        CnCLogger.Log.e(Broadcasts.class.getName(), "Could not send broadcast no receivers found");
                        return;
                    }

                    // broadcast is targeted so add authority in case of multiple clients
                    String ourAuthority = CommonUtil.getAuthority(broadcastContext);
                    if (ourAuthority !=null){
                        intent.putExtra(Broadcasts.INTENT_EXTRA_AUTHORITY,ourAuthority);
                    }

                    // Send targeted intents to all receivers
                    for(ComponentName compName: targetReceivers)
                    {
                        // Each receiver gets its own copy, so setting the component never alters
                        // the intent shared by the rest of the loop.
                        Intent targetedIntent = new Intent(intent).setComponent(compName);
                        broadcastContext.sendBroadcast(targetedIntent);
                    }
                }
                else {
                    CnCLogger.Log.w(Broadcasts.class.getName(), "Could not send broadcast with null context");
                }
            }
        }

        /** Registers a Broadcast Receiver for Broadcast standard Intents
         *
         * @param aReceiver The receiver
         * @param aFilter the intent filter for the events to be received
         */
        public static void registerReceiver(BroadcastReceiver aReceiver, IntentFilter aFilter)
        {
            registerInternal(aReceiver, aFilter, false);
        }

        /** Registers a Broadcast Receiver for Local Intents
         *
         * @param aReceiver The receiver
         * @param aFilter The intent filter for the events to be received
         */
        public static void registerLocalReceiver(BroadcastReceiver aReceiver, IntentFilter aFilter)
        {
            registerInternal(aReceiver, aFilter, true);
        }

        /** Unregisters a Broadcast Receiver for Broadcast Intents
         *
         * @param aReceiver the receiver to unregister
         */
        public static void unregisterReceiver(BroadcastReceiver aReceiver)
        {
            unregisterInternal(aReceiver, false);
        }

        /** Unregisters a Broadcast Receiver for Local Intents
         *
         * @param aReceiver the receiver to unregister
         */
        public static void unregisterLocalReceiver(BroadcastReceiver aReceiver)
        {
            unregisterInternal(aReceiver, true);
        }


        private static void unregisterInternal(BroadcastReceiver aReceiver, boolean isLocal)
        {
            // This uses the stored application context, so setApplicationContext must run first. A
            // receiver must be unregistered the same way, local or global, that it was registered.
            Context ctx = CommonUtil.getApplicationContext();
            if (isLocal)
            {
                LocalBroadcastManager lbmgr = LocalBroadcastManager.getInstance(ctx);
                lbmgr.unregisterReceiver(aReceiver);
            }
            else
            {
                ctx.unregisterReceiver(aReceiver);
            }
        }

        private static void registerInternal(BroadcastReceiver aReceiver, IntentFilter aFilter, boolean isLocal)
        {
            Context ctx = CommonUtil.getApplicationContext();
            if (isLocal)
            {
                LocalBroadcastManager lbmgr = LocalBroadcastManager.getInstance(ctx);
                lbmgr.registerReceiver(aReceiver, aFilter);
            }
            else
            {
                ctx.registerReceiver(aReceiver, aFilter);
            }
        }


    }

    /**
     * Provides mechanisms for retrieving a suitable default Virtuoso device uid.
     */
   public static final class DeviceUidUtils
   {
       private DeviceUidUtils(){
           //prevent instantiation
       }

       /**
        * Attempts to get our stored UID. If there isn't one, it will not be set.
        *
        * @param context a non-null context.
        * @return the current stored UID, or null if none is found
        */
       public static String getUid(Context context){
           return readStoredUid(context);
       }

       /**
        * Attempts to read the device's UID, but will set one from the android/hardware id if not.
        * If none can be acquired, however, one will be randomly generated and set as default.
        * If this method is called, a UID will be guaranteed.
        *
        * @param context a non-null context.
        * @return the Virtuoso UID.
        */
       public static String getOrSetUid(Context context){
           // Precedence: the stored id, then ANDROID_ID, then a random UUID. Once stored, the same
           // id is returned on every later call.
           String vUid = readStoredUid(context);
           CnCLogger.Log.i("Stored uid is: "+vUid);
           if (TextUtils.isEmpty(vUid)){
               String uid = readAndroidId(context);
               if(TextUtils.isEmpty(uid)){
                   uid = generateFailsafeUid();
               }
               storeUid(context, uid);
               vUid = uid;
           }
           return vUid;
       }

       private static String readAndroidId(Context context){
           String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
           String id = null;
           // An id equal to the listed constant is treated like an empty one and falls through to
           // the random UUID.
           if (!TextUtils.isEmpty(androidId) && !androidId.equals("9774d56d682e549c")) {
               id = androidId;
           }else{
               CnCLogger.Log.w("Problem with manufacturer's Android ID: " + androidId);
           }

           CnCLogger.Log.i("getAndroidId(): android id is: "+id);
           return id;
       }

       private static String generateFailsafeUid(){
           String uuid=UUID.randomUUID().toString();
           CnCLogger.Log.i("getAndroidId(): client produced failsafe ID of: "+uuid);
           return uuid;
       }

       private static String readStoredUid(Context context){
           return PreferenceManager.getDefaultSharedPreferences(context).getString("virtuoso_device_uuid_key", null);
       }

       private static void storeUid(Context context, String uid){
           // commit() writes synchronously, so the id is persisted before the method returns.
           PreferenceManager.getDefaultSharedPreferences(context).edit().putString("virtuoso_device_uuid_key", uid).commit();
       }
   }

    /**
     * Network helper methods
     *
     */
    public final static class NetworkHelpers
    {
        private NetworkHelpers()
        {
            //prevent instantiation
        }

        /**
         * Checks if the network state is ok
         *
         * @param aContext A context is required
         * @param cellularDataQuotaOK - bool flag indicating whether quota for cellular network is ok
         * @return true if the network state if okay otherwise false
         */
        public static boolean networkStatusOK(Context aContext, boolean cellularDataQuotaOK)
        {
            CnCLogger.Log.v("checking networkStatusOK");
            ConnectivityManager connectivityManager = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();

            if (info != null) {
                // There is a connection so we now need to check whether or not that connection
                // is on mobile and ensure that when it is we have space available to
                // complete the download
                if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    if (cellularDataQuotaOK == false) {
                        CnCLogger.Log.d(" network not okay type is mobile but no cell quota ");
                        return false;
                    }
                }
                return info.isAvailable();
            }

            CnCLogger.Log.d(" no network info");
            return false;
        }

        /**
         * Returns whether network is currently connected
         * @param context A context is required
         * @return true iff there is a connected network
         */
        public static boolean isConnected(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;

            NetworkInfo network = cm.getActiveNetworkInfo();

            if (network == null) return false;

            return network.isConnectedOrConnecting();
        }

        /**
         * Returns whether the current connection is cellular.
         * @param context - a context is required.
         * @return true if a cellular connection is active.
         */
        public static boolean isCell(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;

            NetworkInfo network = cm.getActiveNetworkInfo();

            if (network == null) return false;

            return network.getType() == ConnectivityManager.TYPE_MOBILE;
        }


        /**
         * Logs details about the active network
         *
         * @param context A context is required
         */
        public static void logNetwork(Context context)
        {
            ConnectivityManager connectivityManager;

            if (context == null) {
                CnCLogger.Log.e("cannot log network invalid context of null");
                return;
            }

            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager == null) {
                CnCLogger.Log.d("cannot log network invalid ConnectivityManager of null");
            } else {
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();

                if (info == null) {
                    CnCLogger.Log.d("cannot log network invalid NetworkInfo of null");
                } else {
                    NetworkHelpers.dump(info);
                }
            }

            //get the wifi manager and dump the results
            NetworkHelpers.dump((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
        }

        /**
         * get the wifi ip address given the context
         *
         * @param context a packages context
         * @return the wifi ip address of the device, "localhost" if it cannot be resolved
         */
        public static String wifiIpAddress(Context context)
        {
            int ipAddress = 0;
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            ipAddress = wifiInfo.getIpAddress();
            // The int keeps the first octet in its lowest byte, so on little-endian hosts the
            // bytes are reversed to put it in the high byte, the order getByAddress reads.
            if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                ipAddress = Integer.reverseBytes(ipAddress);
            }

            byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();

            String ipAddressString;
            try {
                ipAddressString = InetAddress.getByAddress(ipByteArray).getHostAddress();
            } catch (UnknownHostException ex) {
                CnCLogger.Log.e("WIFIIP Unable to get host address.");
                ipAddressString = "localhost";
            }
            return ipAddressString;
        }

        /**
         * Checks whether the network is suitable for streaming
         *
         * @param netInfo The network info
         * @return true on wifi or a 3g cellular connection
         */
        public static boolean isStreamable(NetworkInfo netInfo)
        {
            boolean mayStream = false;
            if (netInfo != null)
            {
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    mayStream = true;
                }
                else if(netInfo.getType() == ConnectivityManager.TYPE_MOBILE && is3g(netInfo.getSubtype()))
                {
                    mayStream = true;
                }
            }
            else
            {
                mayStream = false;
            }
            return mayStream;
        }

        /**
         * Checks whether a network subtype is a 3g type
         *
         * @param netSubType The network subtype
         * @return true if the subtype is a 3g type
         */
        public static boolean is3g(int netSubType)
        {
            return  (netSubType == TelephonyManager.NETWORK_TYPE_UMTS
                    || netSubType == TelephonyManager.NETWORK_TYPE_1xRTT
                    || netSubType == TelephonyManager.NETWORK_TYPE_EVDO_0
                    || netSubType == TelephonyManager.NETWORK_TYPE_EVDO_A
                    || netSubType == TelephonyManager.NETWORK_TYPE_HSDPA
                    || netSubType == TelephonyManager.NETWORK_TYPE_HSPA
                    || netSubType == TelephonyManager.NETWORK_TYPE_HSUPA
                    || netSubType == TelephonyManager.NETWORK_TYPE_EVDO_B);
        }


        /**
         * Logs information about the network
         *
         * @param nInfo The network info
         */
        public static void dump(NetworkInfo nInfo)
        {
            if (nInfo == null)
            {
                CnCLogger.Log.w("NetworkInfo is null: There is no connection");
                return;
            }

            CnCLogger.Log.d("isAvailable: " + nInfo.isAvailable());
            CnCLogger.Log.d("isConnected: " + nInfo.isConnected());
            CnCLogger.Log.d("isConnectedOrConnecting: " + nInfo.isConnectedOrConnecting());
            CnCLogger.Log.d("isRoaming: " + nInfo.isRoaming());
            CnCLogger.Log.d("getState: " + nInfo.getState());
            CnCLogger.Log.d("getDetailedState: " + nInfo.getDetailedState());
            CnCLogger.Log.d("getReason: " + nInfo.getReason());
            CnCLogger.Log.d("getTypeName: " + nInfo.getTypeName());
            CnCLogger.Log.d("getSubTypeName: " + nInfo.getSubtypeName());
            CnCLogger.Log.d("isFailOver: " + nInfo.isFailover());
        }

        /**
         * Logs information about the WifiManage
         *
         * @param theMan The manager
         */
        public static void dump(WifiManager theMan)
        {
            // guards against exceptions thrown while querying the wifi manager
            try {
                if (theMan == null) {
                    CnCLogger.Log.w("WifiManager is null: There is no WIFI");
                    return;
                }

                CnCLogger.Log.d("isWifiEnabled: " + theMan.isWifiEnabled());
                CnCLogger.Log.d("getWifiState: " + wifiStateToString(theMan.getWifiState()));
                CnCLogger.Log.d("getConnectionInfo: " + theMan.getConnectionInfo());
            } catch (Exception ex) {
                CnCLogger.Log.e("Caught exception having a dump: " + ex);
            }

        }

        public static String wifiStateToString(int wifiState)
        {
            String ret = "WIFI_STATE_UNKNOWN";
            switch (wifiState) {
                // Any value not listed here keeps the "WIFI_STATE_UNKNOWN" text.
                case WifiManager.WIFI_STATE_DISABLED:
                    ret = "WIFI_STATE_DISABLED";
                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                    ret = "WIFI_STATE_DISABLING";
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    ret = "WIFI_STATE_ENABLED";
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    ret = "WIFI_STATE_ENABLING";
                    break;
                case WifiManager.WIFI_STATE_UNKNOWN:
                    ret = "WIFI_STATE_UNKNOWN";
                    break;
            }

            return ret;
        }

    }

    /**
     * Directory names and helpers for the storage locations used by the SDK
     *
     */
    public static final class Directory
    {
        public static final String ROOT = "virtuoso";
        public static final String FILL_DISK_ROOT = "fdr";
        public static final String SAVE_ROOT = "savedVirtuosoMedia";
        public static final String MEDIA_ROOT = "media";
        public static final String IMAGE_SHARE = "images";
        public static final String KEYSTORE_ROOT = "ks";
        public static final String NOMEDIA_FILENAME = ".nomedia";

        private Directory()
        {
            //prevent instantiation
        }

        /** Creates the directory and any missing parents
         *
         * @param file the directory to create
         * @return true if the directory exists or was created
         */
        public static boolean mkdirs(File file)
        {
            // Recurses up to the first existing ancestor, then creates each missing directory on
            // the way back down. It returns false when no ancestor exists or any mkdir fails.
            if (file == null)
            {
                return false;
            }
            boolean created = file.exists();
            boolean parentCreated = false;
            if (!created && (parentCreated = mkdirs(file.getParentFile())))
            {
                created = file.mkdir();
            }
            CnCLogger.Log.d("mkdir of %s resulted in created: %s && parent_created: %s", file.getAbsolutePath(), created,
                    parentCreated);
            return created;
        }

        public static boolean mkdirs(String path)
        {
            return mkdirs(new File(path));
        }

        public static String getExpectedROOTPath(Context context)
        {
            File file = getExternalPath(context, ROOT);
            return file == null ? "" : file.getAbsolutePath();
        }

        public static boolean createRoot(Context context)
        {
            File file = getExternalPath(context, ROOT);
            if (file == null)
            {
                CnCLogger.Log.e("Retrieving ROOT path failed. ");
                return false;
            }
            if (!file.exists() && !mkdirs(file))
            {
                // mkdir can fail because another process has just created the same directory, so
                // existence is checked again before reporting failure.
                return file.exists();
            }
            return true;
        }

        public static boolean createFillDiskRoot(Context context)
        {
            File file = getExternalPath(context, FILL_DISK_ROOT);
            if (file == null)
            {
                return false;
            }
            if (file.exists())
            {
                return true;
            }
            return mkdirs(file);
        }

        public static String getFillDiskRoot(Context context)
        {
            // The directory is created first, but its path is still returned if creation failed.
            createFillDiskRoot(context);
            File file = getExternalPath(context, FILL_DISK_ROOT);
            if (file != null)
            {
                return file.getAbsolutePath();
            }
            return "";
        }

        public static boolean createMediaRoot(Context context)
        {
            StringBuilder builder = new StringBuilder();
            // The root is only resolved here, not created, but mkdirs below also creates a missing
            // root as a parent.
            String root = getRoot(context);
            if (TextUtils.isEmpty(root))
            {
                CnCLogger.Log.e("DIRECTORY create Root first");
                return false;
            }
            CnCLogger.Log.d("Retrieved root path of: '%s' .", root);
            builder.append(root).append("/").append(MEDIA_ROOT).append("/");
            String mediaPath = builder.toString();
            File file = new File(mediaPath);
            CnCLogger.Log.d("Attempting to create Media root '%s' .", mediaPath);
            if (file.exists())
            {
                CnCLogger.Log.d("DIRECTORY Media Root exists");
                return true;
            }
            if (!mkdirs(file))
            {
                CnCLogger.Log.e("Did not create directorys ");
                // Same recheck as in createRoot: failing to create the directory is not an error
                // if it now exists.
                if (file.exists())
                {
                    CnCLogger.Log.d("DIRECTORY Media Root created");
                    return true;
                }
                return false;
            }
            CnCLogger.Log.d("DIRECTORY media root created okay");
            return true;
        }

        public static String getExpectedKSPath(Context context)
        {
            File file = getExternalPath(context, ROOT + "/" + KEYSTORE_ROOT);
            return file == null ? "" : file.getAbsolutePath();
        }

        public static String getKeystoreRoot(Context context)
        {
            File file = getExternalPath(context, ROOT + "/" + KEYSTORE_ROOT);
            if (file != null && file.exists())
            {
                return file.getAbsolutePath();
            }
            return "";
        }

        public static String createKeyStoreRoot(Context context)
        {
            if (!createRoot(context))
            {
                return null;
            }
            String root = getRoot(context);
            if (TextUtils.isEmpty(root))
            {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            // The returned path ends with "/". The method gives null when the root cannot be
            // created or resolved, or the keystore directory cannot be made.
            builder.append(root).append("/").append(KEYSTORE_ROOT).append("/");
            String keystorePath = builder.toString();
            File file = new File(keystorePath);
            if (!file.exists() && !mkdirs(file))
            {
                return null;
            }
            return keystorePath;
        }

        public static boolean createSaveRoot(Context context)
        {
            // SAVE_ROOT resolves against the shared external storage directory, not the app's
            // external files directory that every other root uses.
            File file = getExternalPath(context, SAVE_ROOT, false);
            if (file == null)
            {
                return false;
            }
            if (file.exists())
            {
                return true;
            }
            return mkdirs(file);
        }

        public static String getExpectedMediaPath(Context context)
        {
            File file = getExternalPath(context, ROOT + "/" + MEDIA_ROOT);
            return file == null ? "" : file.getAbsolutePath();
        }

        public static boolean createNoMediaFile(Context context)
        {
            StringBuilder builder = new StringBuilder();
            String root = getRoot(context);
            if (TextUtils.isEmpty(root))
            {
                return false;
            }
            builder.append(root).append("/").append(NOMEDIA_FILENAME);
            File file = new File(builder.toString());
            if (!file.exists())
            {
                try
                {
                    // createNewFile returns false if the file appeared in the meantime, even
                    // though it then exists.
                    return file.createNewFile();
                }
                catch (IOException e)
                {
                    return false;
                }
            }
            return true;
        }

        public static boolean createImageSharingDirectory(Context context)
        {
            String root = getRoot(context);
            if (TextUtils.isEmpty(root))
            {
                return false;
            }
            StringBuilder builder = new StringBuilder();
            builder.append(root).append("/").append(IMAGE_SHARE);
            File file = new File(builder.toString());
            if (!file.exists())
            {
                return mkdirs(file);
            }
            return true;
        }

        public static String getRoot(Context context)
        {
            File file = getExternalPath(context, ROOT);
            if (file != null)
            {
                return file.getAbsolutePath();
            }
            return "";
        }

        public static String getRootOrNull(Context context)
        {
            File file = getExternalPath(context, ROOT);
            if (file != null)
            {
                return file.getAbsolutePath();
            }
            return null;
        }

        public static String getMediaRoot(Context context)
        {
            // Unlike getExpectedMediaPath, this returns "" until the directory actually exists.
            File file = getExternalPath(context, ROOT + "/" + MEDIA_ROOT);
            if (file != null && file.exists())
            {
                return file.getAbsolutePath();
            }
            return "";
        }

        public static String getSaveRoot(Context context)
        {
            File file = getExternalPath(context, SAVE_ROOT, false);
            if (file != null)
            {
                return file.getAbsolutePath();
            }
            return "";
        }

        public static String getSharedImageRoot(Context context)
        {
            File file = getExternalPath(context, ROOT + "/" + IMAGE_SHARE);
            if (file != null)
            {
                return file.getAbsolutePath();
            }
            return "";
        }

        private static File getExternalPath(Context context, String subPath)
        {
            return getExternalPath(context, subPath, true);
        }

        /** Resolves a path below the app's external files directory, or below the
         * external storage directory when the former is not requested or not available.
         *
         * @param context the context used to find the external files directory
         * @param subPath the path to append, or null for the base directory
         * @param useExternalFilesDir true to use the app's external files directory
         * @return the resolved path, or null if storage is not available
         */
        private static File getExternalPath(Context context, String subPath, boolean useExternalFilesDir)
        {
            ExternalStorageInfo storageInfo = ExternalStorageInfo.getInstance();
            storageInfo.update();
            // Returns null only when storage is neither mounted nor writable. An unmounted but
            // writable state carries on.
            if (!storageInfo.isMounted())
            {
                CnCLogger.Log.w("Issue Retrieving ROOT path . media not mounted. ");
                if (!storageInfo.isWritable())
                {
                    CnCLogger.Log.w("Issue Retrieving ROOT path . media not writable. ");
                    return null;
                }
            }
            CnCLogger.Log.d("Storage is okay");
            StringBuilder builder = new StringBuilder();
            File base = null;
            if (useExternalFilesDir)
            {
                if (context == null)
                {
                    CnCLogger.Log.e("getExternalPath: context is null");
                    return null;
                }
                CnCLogger.Log.d("Trying to use external cache");
                try
                {
                    // A null external files directory gives null here. It does not fall back to
                    // the shared directory.
                    base = context.getExternalFilesDir(null);
                    if (base == null)
                    {
                        CnCLogger.Log.d("getExternalFilesDir no access to root..");
                        return null;
                    }
                }
                catch (NoSuchMethodError e)
                {
                    CnCLogger.Log.d("This exception was gracefully handled and is logged only for tracking purposes.", e);
                    // Only a missing getExternalFilesDir method switches the base to the shared
                    // external storage directory.
                    useExternalFilesDir = false;
                }
            }
            if (!useExternalFilesDir)
            {
                CnCLogger.Log.d("External cache not available will try to use external storage directory");
                base = Environment.getExternalStorageDirectory();
            }
            if (base == null)
            {
                CnCLogger.Log.d("External Storage not available will return null");
                return null;
            }
            // Every returned path ends with "/". For example, base "/x" with subPath "virtuoso/ks"
            // gives "/x/virtuoso/ks/".
            builder.append(base.getAbsolutePath()).append("/");
            if (subPath != null)
            {
                builder.append(subPath).append("/");
            }
            String path = builder.toString();
            CnCLogger.Log.d("Attempt to use path " + path);
            return new File(path);
        }

        /** Gets the size of a file or directory
         *
         * @param aPath the path of the file or directory
         * @return the size in bytes, 0 if it does not exist
         */
        public static double getSize(String aPath)
        {
            if (TextUtils.isEmpty(aPath))
            {
                return 0.0;
            }
            File file = new File(aPath);
            if (file.exists())
            {
                // Directories are summed recursively. The result is a double so it can be passed
                // straight to toMbytes.
                return file.isDirectory() ? getDirSize(file) : file.length();
            }
            return 0.0;
        }

        public static double getDirSize(File dir)
        {
            double size = 0.0;
            // Subdirectories are recursed into, and each file is logged at debug level.
            for (File file : dir.listFiles())
            {
                if (file.isFile())
                {
                    CnCLogger.Log.d(file.getName() + " " + file.length());
                    size += (double) file.length();
                }
                else
                {
                    size += getDirSize(file);
                }
            }
            return size;
        }
    }

    /**
     * Utilities for file operations
     *
    */
    public final static class FileHelpers
    {
        private FileHelpers()
        {
            //prevent instantiation
        }

        /** Check to see if a file exists
         *
         * @param aFilePath the full path to the file
         * @return true if the file exists otherwise false (also false if directory)
         */
        public static boolean fileExists(String aFilePath)
        {
            boolean exists = false;
            if (TextUtils.isEmpty(aFilePath))
            {
                return false;
            }
            try
            {
                File file = new File(aFilePath);
                // Fail if directory
                if (file.exists() && !file.isDirectory())
                {
                    exists = true;
                }
            }
            catch (SecurityException e)
            {
               CnCLogger.Log.d("This exception was caught and handled gracefully and is logged only for tracking.",e);
            }

            return exists;
        }


        /** Gets the size of the file, if it exists
         *
         * @param fileName the name of the file
         * @return the size of the file (0 if it is not found)
         */
        public static long getFileSize(String fileName)
        {
            if (fileName != null && fileName.length() != 0)
            {
                return getFileSize(new File(fileName));
            }
            return 0;
        }

        /** Gets the size of the file, if it exists
         *
         * @param file the handle to the file
         * @return the size of the file (0 if it is not found)
         */
        public static long getFileSize(File file)
        {
            // This method assumes that the input isn't a directory
            if (file.exists())
            {
                return file.length();
            }
            return 0;
        }
    }

    /**
     * Contains annoyingly climbing numbers for the Request code of file callbacks.
     *
     *
     */
    public final static class DownloadCallbackType
    {
        public final static int STATUS_CHANGE = 0;
        public final static int DOWNLOAD_START = 1;
        public final static int PROGRESS_UPDATE = 2;
        public final static int DOWNLOAD_END = 3;
        public final static int DOWNLOAD_QUEUE_CHANGE = 4;
        /**
         * Value 5 is unassigned. Existing values must keep their numbers, since they are passed as
         * codes.
         */
        public final static int FULL_LIST_CHANGE = 6;
        public final static int LIST_FILES = 7;
        public final static int LIST_FILES_ITERATIVELY = 8;
        public final static int SETTINGS_CHANGED = 9;
        public final static int ITEM_UPDATE = 10;
        public final static int COLLECTIONS_CHANGED = 11;
        public final static int COLLECTIONS_DELETED = 12;
        public final static int COLLECTION_PROGRESS = 13;
        public final static int COLLECTION_COMPLETE = 14;
        public final static int SEGMENT_COMPLETE = 15;
        public final static int ITEM_DOWNLOAD_REMOVED = 16;
        public final static int FILE_DELETED = 17;
        public final static int FILE_EXPIRED = 18;
        public final static int FILE_WITH_ERROR = 19;
        public final static int DEVICE_UNREGISTRATION = 20;
        public final static int DEVICE_REGISTERED = 21;
        public final static int DEVICE_LISTING = 22;
        public final static int DEVICE_NICKNAME = 23;
        public final static int DEVICE_ENABLE = 24;
        public final static int DEVICE_SETTINGS_SYNC_TO = 25;
        public final static int DEVICE_SETTINGS_SYNC_FROM = 26;
        public final static int DEVICE_SETTINGS_CLEAR = 27;
        public final static int DEVICE_SETTINGS_GET = 28;
        public final static int INVALID_CREDENTIALS = 29;
        public final static int SYNC_COMPLETE = 30;
        public final static int REMOTE_KILL = 31;
        public final static int EVENTS = 32;
        public final static int SUBSCRIBE = 33;
        public final static int UNSUBSCRIBE = 34;
        public final static int SUBSCRIPTIONS = 35;
        public final static int VALIDATED = 36;
        public final static int PROGRESS_UPDATE_PAUSED = 37;

        private DownloadCallbackType()
        {
            //prevent instantiation
        }
    }

    /**
     * Identifier types of listed items
     *
     *
     */
    public final static class Identifier
    {
        public final static int IDENTIFIER = 0;
        public final static int FILE_IDENTIFIER = 1;
        public final static int RESERVED_FOLDER_IDENTIFIER = 2;
        public final static int RESERVED_CONTAINER_IDENTIFIER = 3;
        public final static int SEGMENTED_ASSET_IDENTIFIER = 4;
        public final static int FEED_IDENTIFIER = 5;
        public final static int SEGMENTED_ASSET_IDENTIFIER_HLS = 6;
        public final static int SEGMENTED_ASSET_IDENTIFIER_HSS = 7;
        public final static int SEGMENTED_ASSET_IDENTIFIER_MPD = 8;

        private Identifier()
        {
            //prevent instantiation
        }
    }

    public static final class Feature {
         /**
          * Indicates no optional features.
          */
        public static final int NONE = 0;

        /**
         * Indicates that the incomplete queue on which the backplane operates should be
         * blocked by errors.
         */
        public static final int BLOCK_QUEUE_ON_ERROR = 1;
        /**
         * DISABLE_BACKPLANE will ensure that the device does not sync with Backplane on startup.
         */
        public static final int DISABLE_BACKPLANE = 2;
        public static final int INTERNAL_ENABLE_BACKPLANE = 4;

        /**
         * This class is not designed to be instantiated.  It is simply a utility for tracking
         * optional features.
         */
        private Feature(){}
    }
    /**
     * Constants relating to currently-implemented actions for MediaCache file management.
     */
    public final static class FileAction
    {
        public static final int ADD = 0;
        public static final int ADD_TO_COLLECTION = 1;
        public static final int MOVE = 2;
        public static final int REMOVE = 3;
        public static final int LIST_QUEUED = 4;
        public static final int LIST_DOWNLOADED = 5;
        public static final int LIST_ALL = 6;
        public static final int REMOVE_ALL_FROM_QUEUE = 7;
        public static final int REMOVE_ALL = 8;
        public static final int EXPIRE = 9;
        public static final int UPDATE = 10;

        private FileAction() {
            // prohibit instantiation.
        }
    }

    /**
     * For defining a bearer action
     *
     */
    public final static class BearerAction
    {
        public final static int UPLOAD = 0;
        public final static int DOWNLOAD = 1;

        private BearerAction()
        {
            //prevent instantiation
        }
    }

    /**
     * For defining types of bearer
     *
     */
    public final static class BearerType
    {
        public final static int NONE = 0;
        public final static int WIFI = 1;
        public final static int CELLULAR = 2;

        private BearerType()
        {
            //prevent instantiation
        }
    }
    /**
     * Reserved bitwise flags for backplane settings
     *
     */
    public final static class BackplaneReservedSettingFlag
    {

        /**
         * These are bits 23 to 26, that is 8,388,608, 16,777,216, 33,554,432 and 67,108,864. Each
         * is a single bit, so they can be combined with OR.
         */
        public static final int RESERVED_FLAG_START     = (1 << 23);
        public static final int RESERVED_FLAG_LICENSE   = RESERVED_FLAG_START;
        public static final int RESERVED_FLAG_MDA       = RESERVED_FLAG_START << 1;
        public static final int RESERVED_FLAG_MAD       = RESERVED_FLAG_START << 2;
        public static final int RESERVED_FLAG_MAC	  =   RESERVED_FLAG_START << 3;

        private BackplaneReservedSettingFlag()
        {
            //prevent instantiation
        }
    }

    /**
     * Defines constants relating to the response code of backplane responses.
     */
    public final static class BackplaneResponseCode {

        public final static int INVALID_EVENT_SYNTAX = -9;
        public final static int NOSUCH_EVENT = -8;
        public final static int INVALID_DEVICE_SETTINGS = -7;
        public final static int DEVICE_DOWNLOAD_LIMIT_REACHED = -6;
        public final static int UNREGISTERED_DEVICE = -5;
        public final static int DEVICE_EXISTS = -4;
        public final static int INVALID_CREDENTIALS = -3;
        public final static int INVALID_REQUEST = -2;
        public final static int INTERNAL_ERROR = -1;

        public final static int SUCCESS = 0;
        public final static int API_FAILURE = 1;
        public final static int INVALID_LICENSE = 5;
        public final static int INVALID_RESPONSE_CODE = 10000;

        public final static int DOWNLOAD_DENIED_ACCOUNT = -61;
        public final static int DOWNLOAD_DENIED_ASSET = -62;
        public final static int DOWNLOAD_DENIED_EXTERNAL_POLICY_FAIL = -63;
        public final static int DOWNLOAD_DENIED_COPIES_PER_ASSET = -64;

        public final static int DOWNLOAD_DENIED_EXTERNAL_POLICY = -300;

        private BackplaneResponseCode() {
            //never instantiate
        }
    }

    /**
     * Defines constants relating to the response code of subscription results
     */
    public final static class SubscriptionsResponseCode {

        /**
         * These mirror the backplane values so a code can be compared against either set.
         * INVALID_LICENSE and the download-denied codes are not mirrored.
         */
        public final static int INVALID_EVENT_SYNTAX = BackplaneResponseCode.INVALID_EVENT_SYNTAX;
        public final static int NOSUCH_EVENT = BackplaneResponseCode.NOSUCH_EVENT;
        public final static int INVALID_DEVICE_SETTINGS = BackplaneResponseCode.INVALID_DEVICE_SETTINGS;
        public final static int DEVICE_DOWNLOAD_LIMIT_REACHED = BackplaneResponseCode.DEVICE_DOWNLOAD_LIMIT_REACHED;
        public final static int UNREGISTERED_DEVICE = BackplaneResponseCode.UNREGISTERED_DEVICE;
        public final static int DEVICE_EXISTS = BackplaneResponseCode.DEVICE_EXISTS;
        public final static int INVALID_CREDENTIALS = BackplaneResponseCode.INVALID_CREDENTIALS;
        public final static int INVALID_REQUEST = BackplaneResponseCode.INVALID_REQUEST;
        public final static int INTERNAL_ERROR = BackplaneResponseCode.INTERNAL_ERROR;

        public final static int SUCCESS = BackplaneResponseCode.SUCCESS;
        public final static int API_FAILURE = BackplaneResponseCode.API_FAILURE;
        public final static int INVALID_RESPONSE_CODE = BackplaneResponseCode.INVALID_RESPONSE_CODE;

        private SubscriptionsResponseCode() {
            //never instantiate
        }
    }

    /**
     * Backplane registration and authentication status values
     *
     */
    public final static class BackplaneAuthStatus
    {
        public final static int UNREGISTERED = -2;
        public final static int UNREGISTERED_REMOTELY = -1; // Has been unregistered remotely
        public final static int NOT_REGISTERED = 0; // Not been registered remotely
        public final static int REGISTERED = 1;
        /**
         * There is a problem with the keyid, secret key or regisration token.
         */
        public final static int AUTHENTICATION_EXPIRED = 2;
        public final static int INVALID_LICENSE = 3;

        private BackplaneAuthStatus()
        {
            //prevent instantiation
        }
    }

    /** A general usage utility method to convert a size in MB to bytes
     *
     * @param aMBValue the file size in MB
     * @return the file size in bytes, -1 if negative
     */
    public static double toBytes(double aMBValue)
    {
        double bytes = -1;
        if (aMBValue >= 0)
        {
            // The same 1,048,576 factor as the long version. Any negative input gives -1.
            bytes = aMBValue * 1024 * 1024;
        }
        return bytes;
    }

    /** A general usage utility method to convert a size in MB to bytes
     *
     * @param aMBValue the file size in MB
     * @return the file size in bytes, -1 if negative
     */
    public static long toBytes(long aMBValue)
    {
        long bytes = -1;
        if (aMBValue >= 0)
        {
            // 1 MB is 1,048,576 bytes, so 5 gives 5,242,880. Inputs of 8,796,093,022,208 (2^43) or
            // more overflow the long.
            bytes = aMBValue * 1024 * 1024;
        }
        return bytes;
    }

    /** A general usage utility method to get a file size in MB
     *
     * @param aBytesValue the file size in bytes
     * @return the file size in MB; negative values give -1, or -1000 for -1000
     */
    public static double toMbytes(double aBytesValue)
    {
        double mb = -1;
        if (aBytesValue >= 0)
        {
            // For example, 5,242,880 bytes gives 5.0.
            mb = aBytesValue / 1024 / 1024;
        }
        else
        {
            // The values -1 and -1000 must be maintained so check for int
            if ((int)aBytesValue == -1000)
            {
                mb = -1000.00;
            }
        }
        return mb;
    }

    /** A utility for comparing doubles within the scope of a rounding error
     *
     */
    public static class DoubleCompare
    {
        private DoubleCompare()
        {
            //prevent instantiation
        }

        public static boolean equals(double d1, double d2)
        {
            return equals(d1, d2, 1e-05);
        }


        public static boolean equals(double d1, double d2, double anError)
        {
            boolean success = false;
            // Exact equality is tested first so equal infinities compare true; their difference
            // would be NaN. A NaN never compares equal.
            if (d1 == d2)
            {
                success = true;
            }
            else
            {
                double diff = d1 - d2;
                double absDiff = Math.abs(diff);
                // The tolerance is absolute, not relative: equals(1.0, 1.000005) is true, and so
                // is equals(1e9, 1e9 + 0.000001).
                success = absDiff < anError;
            }
            return success;
        }

        public static boolean greaterThan(double d1, double d2)
        {
            return greaterThan(d1, d2, 1e-05);
        }

        public static boolean greaterThan(double d1, double d2, double anError)
        {
            boolean success = false;
            double diff = d1 - d2;
            // The margin is strict: greaterThan(1.00002, 1.0) is true but greaterThan(1.000005,
            // 1.0) is false. Values within the tolerance are neither greater, nor less, nor
            // unequal.
            success = diff > anError;
            return success;
        }

        public static boolean lessThan(double d1, double d2)
        {
            return lessThan(d1, d2, 1e-05);
        }

        public static boolean lessThan(double d1, double d2, double anError)
        {
            boolean success = false;
            double diff = d2 - d1;
            success = diff > anError;
            return success;
        }
    }

    public static boolean isExported(Context c) {
        PackageManager pm = c.getPackageManager();
        boolean isExported = false;
        PackageInfo info;
        try {
            info = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_SERVICES);

            CnCLogger.Log.i("Package name: " + info.packageName);
            for (ServiceInfo serviceInfo : info.services) {
                // Only the exact class name is matched. If that service is not declared, the
                // result is false.
                if (TextUtils.equals(serviceInfo.name, "com.briridor.virtuososdk.service.VirtuosoService")) {
                    isExported = serviceInfo.exported;
                    if (isExported) {
                        CnCLogger.Log.i("Exported: " + info.packageName);
                    } else {
                        CnCLogger.Log.i("Not Exported: " + info.packageName);
                    }
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            CnCLogger.Log.e("cannot find own package", e);
        }
        return isExported;
    }
    /** returns true if the disk state is okay otherwise false
     *
     * @return true if the disk state if okay otherwise false
     */
    public static boolean diskStatusIsOkay(ClientStorageInfo csi)
    {
        csi.update();
        String diskState = Environment.getExternalStorageState();
        CnCLogger.Log.d("com.briridor.virtuososdk.disk.check " + "diskStatus is " + diskState);
        // 0.008 MB is 8,388.608 bytes, so more than that must be available, and the storage must
        // also be mounted.
        if ( !diskState.equals(Environment.MEDIA_MOUNTED) ||
                (toMbytes(csi.getAvailable()) <= 0.008))
        {
            return false;
        }
        return true;
    }

    /** Returns the remaining cellular quota in bytes, never less than 0
     *
     * @param mRegistryInstance
     * @return
     */
    public static double availableCellQuota(RegistryInstance mRegistryInstance, Settings settings)
    {
        // The quota in MB is converted to bytes, the used bytes are subtracted, and the result is
        // floored at 0. A 100 MB quota (104,857,600 bytes) with 110,000,000 used gives 0.
        double available = cellquota(settings) - usedCellQuota(mRegistryInstance);
        if (available < 0)
            available = 0;
        return available;
    }

    /** returns used cell quota used byt the downloads
     *
     * @return used cell quota used by the downloads
     */
    public static double usedCellQuota(RegistryInstance registry)
    {
        // Quota
        String sUsed = registry.get(CELL_QUOTA_USED);
        if (TextUtils.isEmpty(sUsed)) {
            return 0.0;
        }
        // The stored value is a decimal number of bytes. A non-numeric value throws
        // NumberFormatException.
        return Double.parseDouble(sUsed);
    }

    /** returns cell data quota threshold as result of settings
     *
     * @return cell data quota threshold as result of settings
     */
    public static double cellquota(Settings settings)
    {
        return toBytes(settings.getCellularDataQuota());
    }

    /** returns true if the cellular data quota is okay otherwise false
     *
     * @return true if the cellular data quota is okay otherwise false
     */
    public static boolean cellularDataQuotaOK(Settings settings, RegistryInstance mRegistryInstance)
    {
        // A negative quota means no limit. A quota of 0 leaves nothing available, so cellular is
        // refused.
        if (settings.getCellularDataQuota() < 0)
            return true;
        else
        {
            return availableCellQuota(mRegistryInstance, settings) > 0;
        }
    }

    /** builds the url of an asset's playlist on the local server
     *
     * @param localserver root local server
     * @param aFilePath the file path
     * @return the url to the playlist
     */
    public static String createPlaylistFile(String localserver, String aFilePath, String authority, String assetUUID, int playlistType)
    {
        String separator = "/";
        String filePath;
        if (aFilePath == null) {
            CnCLogger.Log.e("createPlaylistFile : filePath is null setting as EMPTY but playlist will be INVALID! ");
            aFilePath = "";
        }

        if (localserver == null) {
            localserver = "";
        }
        // use separator such that we can remove should the source file contain it
        if (!aFilePath.endsWith(separator)) {
            aFilePath += separator;
        }
        if (!localserver.endsWith(separator) && !aFilePath.startsWith(separator)) {
            localserver += separator;
        }
        if (localserver.endsWith(separator) && aFilePath.startsWith(separator)) {
            // Only the last trailing "/" of the server is removed.
            localserver = localserver.substring(0, localserver.lastIndexOf(separator));
        }

        filePath = aFilePath;
        // Any other playlist type returns just the server plus the path with its trailing "/".
        if(Identifier.SEGMENTED_ASSET_IDENTIFIER_HLS == playlistType)
        {
            filePath = aFilePath + authority + "/" + "playlist.m3u8";
        }
        else if(Identifier.SEGMENTED_ASSET_IDENTIFIER_HSS == playlistType)
        {
            filePath = aFilePath + authority + "/" + assetUUID+".ism/Manifest";
        }
        else if(Identifier.SEGMENTED_ASSET_IDENTIFIER_MPD == playlistType)
        {
            filePath = aFilePath + authority + "/" + "playlist.mpd";
        }

        return  localserver+filePath;
    }

    /**
     * Given one of the recognized backplane response codes return the ordinal result.
     *
     * @param response a backplane response code.
     *
     * @return the ordinal result, else 1
     */
    public static int backplaneResponseCodeToResult(int response) {

        CnCLogger.Log.d("backplaneResultOrdinal "+response);

        int ord = 0;
        // Unknown codes map to 1. INVALID_LICENSE keeps 5, while INVALID_CREDENTIALS maps to 4 and
        // UNREGISTERED_DEVICE to 2.
        switch(response) {
            case BackplaneResponseCode.SUCCESS:
                ord = 0;
                break;
            case BackplaneResponseCode.INVALID_CREDENTIALS:
                ord = 4;
                break;
            case BackplaneResponseCode.UNREGISTERED_DEVICE:
                ord = 2;
                break;
            case BackplaneResponseCode.DEVICE_DOWNLOAD_LIMIT_REACHED:
                ord = 3;
                break;
            case BackplaneResponseCode.INVALID_LICENSE:
                ord = 5;
                break;
            default:
                ord = 1;
        }
        return ord;
    }

    /**
     * For defining types of subscription request
     *
     */
    public final static class SubscriptionRequestType
    {
        public final static int SUBSCRIBE = 0;
        public final static int UNSUBSCRIBE= 1;
        public final static int SUBSCRIPTIONS_LIST = 2;

        private SubscriptionRequestType()
        {
            //prevent instantiation
        }

    }

    public static ActivityInfo[] appReceivers(Context c) {
        PackageManager pm = c.getPackageManager();
        ActivityInfo[] receivers = {};
        PackageInfo info;
        try {
            info = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_RECEIVERS);
            CnCLogger.Log.i("Package name: " + info.packageName);
            CnCLogger.Log.i("Context Package name: " + c.getPackageName());
            return info.receivers;
        } catch (PackageManager.NameNotFoundException e) {
            CnCLogger.Log.e("cannot find own package", e);
        }
        return receivers;
    }

    private static abstract class LazyInitializer<T> {
        LazyInitializer(){};
        abstract T initialize();
    }

    private static final AtomicReference<Class<? extends VirtuosoServiceStarter>> serviceStarterClass = new AtomicReference<Class<? extends VirtuosoServiceStarter>>(null);
    public static Class<? extends VirtuosoServiceStarter> appsServiceStarterClass(final Context c) {
        // initialize() runs before compareAndSet, so concurrent first callers may each scan the
        // receivers, and the first stored result wins. A null result leaves the cache empty, so
        // the scan repeats on the next call.
        if (serviceStarterClass.get()==null)
            serviceStarterClass.compareAndSet(null, new LazyInitializer<Class<? extends VirtuosoServiceStarter>>() {
                @Override
                Class<? extends VirtuosoServiceStarter> initialize() {
                    for (ActivityInfo info : appReceivers(c)) {
                        try {
                            // Receivers whose classes cannot be loaded are skipped rather than
                            // failing the search.
                            Class<?> claz = classFromManifestName(c, info.name);
                            CnCLogger.Log.d("checking %s ", info.name);
                            if (isServiceStarter(claz)) {
                                CnCLogger.Log.d("Found ServiceStarter for %s handled ", info.name);
                                return (Class<? extends VirtuosoServiceStarter>) claz;
                            }
                        } catch (ClassNotFoundException e) {
                            CnCLogger.Log.d("ClassNotFoundException for %s handled ", info.name);
                        } catch ( java.lang.NoClassDefFoundError e) {
                            CnCLogger.Log.d("NoClassDefFoundError for %s handled ", info.name);
                        }
                    }
                    CnCLogger.Log.e("ServiceStarter Not Found");
                    return null;
                }

            }.initialize());
        return serviceStarterClass.get();
    }

    public static boolean isServiceStarter(Class<?> claz) {
        if (claz == null) return false;
        return VirtuosoServiceStarter.class.isAssignableFrom(claz);
    }

    private static final AtomicReference<Class<? extends SubscriptionsService>> subscriptionServiceClass = new AtomicReference<Class<? extends SubscriptionsService>>(null);
    public static boolean isSubscriptionsService(Class<?> claz) {
        if (claz == null) return false;
        return SubscriptionsService.class.isAssignableFrom(claz);
    }

    /**
     * Checks whether the app is not running in the foreground
     *
     * @param c context
     *
     * @return true if no foreground process holds this package
     */
    public static boolean appIsInBackground(Context c){
        boolean isInBackground = true;
        try {
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            // On API 20 and below no check is made, and the app is always reported as being in the
            // foreground.
            if (Build.VERSION.SDK_INT > 20) {
                for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                    if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        for (String activeProcess : info.pkgList) {
                            if (activeProcess.equals(c.getPackageName())) {
                                isInBackground = false;
                            }
                        }
                    }
                }
            }else{
                isInBackground = false;
            }
        }catch(NullPointerException e){
            // A NullPointerException, for example from a null process list, leaves the result as
            // background.
            CnCLogger.Log.e("Exception determining if app is in background: " + e);
        }
        return isInBackground;
    }
    /**
     * Retrieve from a ContextWrapped application instance the class of the declared
     * subclass of {@link SubscriptionsService}
     *
     * @param context context
     *
     * @throws NullPointerException if context is null
     *
     * @return subscription service Class
     */
    public static Class<?> appsSubscriptionServiceClass(final Context context){
        if (subscriptionServiceClass.get()==null) {
            // Same pattern as the service starter lookup: a scan that finds nothing is repeated on
            // the next call.
            subscriptionServiceClass.compareAndSet(null, new LazyInitializer<Class<? extends SubscriptionsService>>(){
                @Override
                Class<? extends SubscriptionsService> initialize() {
                    for (ServiceInfo info : appServices(context)) {
                        try {
                            Class<?> claz = classFromManifestName(context, info.name);
                            if (isSubscriptionsService(claz)) {
                                CnCLogger.Log.d("Found SubscriptionService %s  ", info.name);
                                return (Class<? extends SubscriptionsService>) claz;
                            }
                        } catch (ClassNotFoundException e) {
                            CnCLogger.Log.d("ClassNotFoundException for %s handled ", info.name);
                        } catch ( java.lang.NoClassDefFoundError e) {
                            CnCLogger.Log.d("NoClassDefFoundError for %s handled ", info.name);
                        }
                    }
                    CnCLogger.Log.w("SubscriptionService Not Found");
                    return null;
                }
            }.initialize());
        }
        return subscriptionServiceClass.get();
    }
    public static ServiceInfo[] appServices(Context context) {
        PackageManager pm = context.getPackageManager();
        ServiceInfo[] services = {};
        PackageInfo info;
        try {
            info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            CnCLogger.Log.i("Package name: " + info.packageName);
            CnCLogger.Log.i("Context Package name: " + context.getPackageName());
            return info.services;
        } catch (PackageManager.NameNotFoundException e) {
            CnCLogger.Log.e("cannot find own package", e);
        }
        return services;
    }

    /** Determine and returns the Class Object for a given String name as <br>
     * FQN (fully qualified name)<br>
     * short-classname<br>
     * relative to the package of the context <br>
     *
     * @param context
     * @param aName
     *
     * @return a none null valid Class Object
     * @throws ClassNotFoundException if the above terms are not satisfied
     */
    public static Class<?> classFromManifestName(Context context, String aName) throws ClassNotFoundException{
        // Lookup order: a name starting with "." first gets the package name prepended. Then the
        // name, prefixed or not, is tried as it stands. Then the package name and "/" are
        // prepended when the name does not already start with the package. The last attempt's
        // ClassNotFoundException is the one thrown. Every lookup uses the context's class loader
        // and does not run static initializers.
        String componentName = aName;

        String packageName = context.getPackageName();
        try{
            if (componentName.startsWith(".")) {
                CnCLogger.Log.dev("Package name is: " + packageName);
                componentName = packageName + componentName;
                CnCLogger.Log.dev("FQN: " + componentName);
                return Class.forName(componentName, false, context.getClassLoader());
            }
        }catch (ClassNotFoundException e) {

        }
        try{
            CnCLogger.Log.d("Do not need packaged name FQN: " + componentName);
            return Class.forName(componentName, false, context.getClassLoader());
        } catch (ClassNotFoundException e) {

        }
        try{
            if (!componentName.startsWith(packageName)) {
                componentName =packageName + "/" + componentName;
                CnCLogger.Log.d("FQN: " + componentName);
                return Class.forName(componentName, false, context.getClassLoader());
            }
        }  catch (ClassNotFoundException e) {

        }
        return Class.forName(componentName, false, context.getClassLoader());
    }


    public static final class Parser {
        public static HttpURLConnection getConnection(URL url) throws IOException {
            // The cookie handler is installed before the connection opens, so this connection uses
            // the shared store.
            checkCookieHandler();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // enforce use of virtuoso sslSocketFactory for all instances of HttpsURLConnection
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection)conn).setSSLSocketFactory(getSharedSSLSocketFactory());
                ((HttpsURLConnection)conn).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            }
            return conn;
        }
    }

    private static SharedCookieStore cookieStore = null;
    /**
     * Lazily create and install the cookie manager default cookie handler for our connections
     */
    public static void checkCookieHandler() {
        try {
            // The handler is re-installed whenever the default has been cleared, even if a store
            // already exists. ACCEPT_ALL keeps cookies from every host.
            if (cookieStore == null || CookieHandler.getDefault() == null) {
                cookieStore = SharedCookieStore.getInstance(getApplicationContext(), getAuthority(getApplicationContext()));
                CookieHandler.setDefault(new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL));
            }
        }
        catch(SecurityException e)
        {
            CnCLogger.Log.w("Cookies unavailable due to security exception");
        }
    }

    private static SSLSocketFactory sharedSslSocketFactory = null;
    private static X509TrustManager sharedTrustManager = null;

    public static SSLSocketFactory getSharedSSLSocketFactory(){
        if (sharedSslSocketFactory == null){
            refreshSharedSSLSocketFactory();
        }
        return sharedSslSocketFactory;
    }

    public static X509TrustManager getSharedX509TrustManager(){
        // This checks the factory, not the trust manager, so once a factory exists it returns
        // whatever trust manager the last refresh left, which may be null.
        if (sharedSslSocketFactory == null){
            refreshSharedSSLSocketFactory();
        }
        return sharedTrustManager;
    }

    /**
     * Synchronized so concurrent refreshes do not interleave. On any failure the platform default
     * factory is used, and the trust manager keeps its previous value, which is null if it was
     * never set.
     */
    public synchronized static void refreshSharedSSLSocketFactory(){
        SocketFactory socketFactory = null;
	    try {
            Context context = CommonUtil.getApplicationContext();
            String authority = getAuthority(context);
            String dirKeyStore = null;
            try {
                // The keystore directory stays null if the registry read fails, and the extension
                // is still built with it.
                dirKeyStore = (new RegistryInstance(context.getContentResolver(), authority)).get(EXTRA_ROOT_KEYSTORE_DIR);
            }
            catch (Exception e)
            {
                CnCLogger.Log.w("Could not retrieve root security path for SSL");
            }
            VSInternalExtension ssl = new VSInternalExtension(dirKeyStore, authority);

            // Set the trust managers
            TrustManager[] trustManagers = ssl.getTrustManagerFactory().getTrustManagers();
            if(trustManagers.length > 0){
                for (int i = 0; i < trustManagers.length; i++)
                {
                    if (trustManagers[i] instanceof X509TrustManager)
                    {
                        // Only the first X509TrustManager is kept.
                        sharedTrustManager = (X509TrustManager)trustManagers[i];
                        break;
                    }
                }
            }

            // Set the registered socket factory
            socketFactory = ssl.getSSLSocketFactory();
        } catch (Exception e) {
            CnCLogger.Log.e("problem loading socket factory for common use",e );
            socketFactory = SSLSocketFactory.getDefault();
        }

        sharedSslSocketFactory = (SSLSocketFactory)socketFactory;
    }

    public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        // Applies only to API 16 through 21. The TLS 1.2 spec goes first, with the compatible and
        // cleartext specs as fallbacks. On error the builder is returned unchanged.
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 22) {
            try {
                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                client.connectionSpecs(specs);
            } catch (Exception exc) {
                CnCLogger.Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
            }
        }

        return client;
    }

    /**
     * A thread running a looper onto which runnables can be posted.
     */
    private static class LooperThread extends Thread {
        /**
         * start() can be reached both from the class's static initializer and from startAndAwait.
         * This flag turns the second call into a no-op instead of an IllegalThreadStateException.
         */
        private final AtomicBoolean started = new AtomicBoolean(false);
        private Handler handler;
        private CnCReentrantLock lock;
        private CnCReentrantLock.AwaitableCondition condition;

        private LooperThread() {
            this.lock = new CnCReentrantLock();
            // The condition counts as met once run() has created the handler. Waiters block until
            // then.
            this.condition = lock.newCondition(new CnCReentrantLock.Predicate() {
                @Override
                public boolean complete( Object args)
                {
                    return handler!=null;
                }
            });
        }

        @Override
        public synchronized void start() {
            if (started.compareAndSet(false,true))
                super.start();
        }

        private void acquire() {
            lock.lock();
        }

        private void release() {
            lock.unlock();
        }

        private void startAndAwait() {
            // The caller holds the lock while starting the thread, and run() takes the same lock
            // before creating the handler. Because the condition tests the handler itself, a
            // signal sent before the wait begins is not lost. An interrupt ends the wait early and
            // may leave the handler unset.
            try {
                acquire();
                start();
                condition.await();
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
            finally
            {
                release();
            }
        }

        private boolean postRunnable(Runnable runnable) {
            return handler.post(runnable);
        }

        @Override
        public void run() {
            try {
                // Looper.prepare() must run on this thread before the Handler is built, because
                // new Handler() binds to the calling thread's looper.
                Looper.prepare();
                try
                {
                    acquire();
                    this.handler = new Handler();
                }
                finally
                {
                    // signalAll is in finally, so a waiting caller wakes even if creating the
                    // handler throws.
                    condition.signalAll();
                    release();
                }
                // loop() blocks for the rest of the thread's life and runs posted runnables one at
                // a time, in posting order.
                Looper.loop();
            }
            catch(Throwable t)
            {
                CnCLogger.Log.e("Looper died", t);
            }
            CnCLogger.Log.v("Looper finished");
        }

        private static class SingletonHolder
        {
            static final LooperThread instance = new LooperThread();
        }

        public static void post2(Runnable r){

            LooperThread instance = SingletonHolder.instance;
            // This waits only while the looper has not yet created its handler, for example when a
            // post races the thread started at class load.
            if (instance.handler == null) {
                instance.startAndAwait();
            }
            instance.postRunnable(r);
        }

    }

    private final static LooperThread postThread = LooperThread.SingletonHolder.instance;

    static {
        // Starting at class load means the first post usually finds the handler already in place.
        postThread.start();
    }

    public static void post(Runnable r){

        if (r!=null){
            // Null runnables are ignored rather than posted.
            LooperThread.post2(r);
        }
    }

    private final static AtomicReference<String> cachedAuthority = new AtomicReference<String>("");

    /** Get the authority from the AndroidManifest meta data
     *
     * @param c The context to query
     * @return The authority for the client accessing the ContentProvider
     */
    public static String getAuthority(Context c)
    {
        // A non-empty cached value is returned without touching the package manager. Otherwise the
        // meta-data is read again, so a missing key costs a lookup on every call.
        String authority = cachedAuthority.get();
        if (TextUtils.isEmpty(authority))
        {
            try
            {
                ApplicationInfo ai = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
                Bundle aBundle = ai.metaData;
                authority = aBundle.getString("com.briridor.virtuososdk.client.pckg");
                cachedAuthority.compareAndSet("", authority);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                CnCLogger.Log.v("This exception was handled gracefully.  It is logged here for tracking purposes.",e);
            }

        }
        return authority;
    }

    private static String licenseManagerPackage = "com.briridor.virtuososdk.license.manager.impl";
    private final static AtomicReference<String> cachedLicenseManagerName = new AtomicReference<String>("");
    private final static AtomicReference<Class<? extends ILicenseManager>> cachedLicenseManagerClass = new AtomicReference<Class<? extends ILicenseManager>>(null);
    private final static AtomicBoolean licenseManagerResolved = new AtomicBoolean(false);

    /**
     * Returns the class object for the ILicenseManager being used. Null if none found.
     * @param c a valid context
     * @return A LicenseManager if found, else null.
     */
    public static Class<? extends ILicenseManager> getLicenseManagerClass(Context c) {
        // Once resolved, the cached class is returned, and it is null when loading failed.
        // Resolution counts as done after one load attempt with a non-empty class name, or when
        // the package itself is not found. When the manifest gives no class name, nothing is
        // cached and the meta-data is read again on every call.
        if (licenseManagerResolved.get())
            return CommonUtil.cachedLicenseManagerClass.get();
        String classPath = cachedLicenseManagerName.get();
        if (TextUtils.isEmpty(classPath)) {
            try {
                ApplicationInfo ai = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
                Bundle aBundle = ai.metaData;
                classPath = aBundle.getString(licenseManagerPackage);
                cachedLicenseManagerName.compareAndSet("", classPath);
            } catch (PackageManager.NameNotFoundException nnfe) {
                CnCLogger.Log.d("getLicenseManager exception was handled gracefully.  It is logged here for tracking purposes.", nnfe);
                licenseManagerResolved.compareAndSet(false,true);
            }

        }
        Class<? extends ILicenseManager> claz = null;
        if (!TextUtils.isEmpty(classPath)) {
            try {
                claz = classFromManifestName(c, classPath).asSubclass(ILicenseManager.class);
                // Only a class that loads and implements ILicenseManager is cached, and the first
                // caller to store one wins.
                cachedLicenseManagerClass.compareAndSet(null,claz);

            } catch (Exception e) { // catch all
                CnCLogger.Log.d("getLicenseManager exception was handled gracefully and is reported for tracking.",e);
            }
            licenseManagerResolved.compareAndSet(false, true);
        }
        return claz;
    }

    public static ILicenseManager getLicenseManager(Context c) {
        ILicenseManager manager = null;
        Class<? extends ILicenseManager> claz = getLicenseManagerClass(c);
        if (claz != null) {
            try {
                // newInstance needs an accessible no-argument constructor. Any failure is logged
                // and gives null. Each call creates a new instance.
                manager = (ILicenseManager)claz.newInstance();
            } catch (Exception e) { // catch all
                CnCLogger.Log.d("getLicenseManager exception was handled. Logged here for tracking purposes.",e);
            }
        }
        return manager;
    }

    /** A utility to take a bundle and convert to a valid JSON string object as a transient method
     * to avoid calling parcelable
     *
     * @param aData a bundle to convert
     * @param aBundle_name the name to adopt for the JSON object or null if not required
     * @return a JSON string representation of the bundle
     */
    public static String bundleToJsonString(Bundle aData, String aBundle_name)
    {
        String jsonString = null;
        String bundle = aBundle_name;
        if (TextUtils.isEmpty(bundle))
        {
            // jsonStringToBundle falls back to the same default name. Both must keep it identical
            // for unnamed bundles to round-trip.
            bundle = "woop";
        }

        if (aData != null && !aData.isEmpty())
        {
            Set<String> keys = aData.keySet();
            StringBuilder builder = new StringBuilder();
            if (!keys.isEmpty())
            {
                // Output shape is {"name":[{"key":"value"},...]}, one object per key, with every
                // value turned into a quoted string. A null value is written as "null". For
                // example, a bundle holding a=1 with no name gives {"woop":[{"a":"1"}]}. A null or
                // empty bundle gives null.
                builder.append("{\"" + bundle + "\":[");
            }
            boolean first = true;
            for(String key : keys)
            {
                if (!first)
                    builder.append(",");
                Object value = aData.get(key);
                String string = value != null ? value.toString() : null;
                builder.append("{\"").append(key).append("\":\"").append(string).append("\"}");
                first = false;
            }
            if (builder.length() > 0)
                builder.append("]}");
            jsonString = builder.toString();
        }

        return jsonString;
    }

    /** A utility method to return a bundle resolved from a JSON string bundle object
     *
     * @param aJsonString the JSON string to resolve
     * @param aIdentifier a identifier that was used to surround the JSON string bundle or null if not required
     * @return a Bundle that represents the JSON string or null if this could not be evaluated
     */
    public static Bundle jsonStringToBundle(String aJsonString, String aIdentifier)
    {
        Bundle theBundle = null;

        if (TextUtils.isEmpty(aJsonString))
        {
            // Empty input gives null without attempting a parse.
            return theBundle;
        }
        String bundle = aIdentifier;
        if (TextUtils.isEmpty(bundle))
        {
            bundle = "woop";
        }

        try
        {
            // A missing array key or invalid JSON gives null, not an empty bundle.
            JSONArray array = new JSONObject(aJsonString).getJSONArray(bundle);
            theBundle = new Bundle();
            for(int i = 0 ; i < array.length() ; i++)
            {
                JSONObject o = array.getJSONObject(i);
                Iterator<?> keys = o.keys();
                while(keys.hasNext())
                {
                    String key = (String) keys.next();
                    String jsonValue = o.optString(key);
                    // Any value spelled "null", in any case, comes back as null. Every other value
                    // comes back as a string, so the original types are lost.
                    if(jsonValue != null && "null".equalsIgnoreCase(jsonValue))
                    {
                        jsonValue = null;
                    }
                    theBundle.putString(key, jsonValue);
                }
            }
        }
        catch (JSONException e)
        {
            CnCLogger.Log.e(CommonUtil.class.getName(), "Invalid JSON object for conversion", e);
            theBundle = null;
        }
        return theBundle;
    }

}
