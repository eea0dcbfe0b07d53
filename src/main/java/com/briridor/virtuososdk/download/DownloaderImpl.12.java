/*
 * Listens for power, battery, connectivity and CPU-load events and turns each into a decision
 * about the single active download thread: resume the engine, tell the running thread, or stop it
 * with a reason code. Event handlers read the shared engineStatus, the paused flag and the last
 * seen NetworkInfo, and engineStatus and cpuInfo must be assigned before any callback arrives.
 * Dependency handling uses a lock predicate that holds a task back while it blocks listed tasks,
 * and a runner that resubmits unwrapped tasks to a pool under a lock. A nested helper derives a
 * password-based key from registry values and encrypts with AES. The download thread class reports
 * cell data usage in batches and prepares file names and URLs for requests.
 */
package com.briridor.virtuososdk.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.monitor.MemoryMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Downloader that reacts to power, battery, connectivity and CPU load changes
 * and manages the active download thread.
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver, RejectedExecutionHandler {

    /**
     * Single-threaded executor whose threads come from a CnCThreadFactory named "rej".
     */
    ExecutorService rejectExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", 5));

    /**
     * Small bookkeeping record: an active flag, a start time and an attempt counter, starting at
     * false, 0 and 0.
     */
    private static class ProgressState
    {
        boolean active = false;
        long since = 0;
        int attempts = 0;
    }

    ThreadPoolHook poolHook;
    List<DownloadDependency> waitingTasks = new ArrayList<DownloadDependency>();

    CnCReentrantLock stateLock;

    /**
     * Lock predicate that decides whether a dependency may proceed against the list given at
     * construction; it stores that list reference itself, so later changes to the list are seen by
     * later checks.
     */
    private static class DependencyPredicate implements CnCReentrantLock.Predicate
    {
        private List<DownloadDependency> dependencies;

        /**
         * @param list tasks to test
         */
        public DependencyPredicate(List<DownloadDependency> list)
        {
            super();
            dependencies = list;
        }

        /**
         * @param aDependency dependency to test
         * @return false if an active dependency is still blocked by one of the tasks
         */
        public boolean isReady(DownloadDependency aDependency)
        {
            // An inactive dependency is always ready. An active one is ready only if it blocks
            // none of the listed tasks; for a list [A, B] where it blocks B, the loop returns
            // false on reaching B.
            if(aDependency.isActive())
            {
                for(Iterator<DownloadDependency> it = dependencies.iterator();it.hasNext();)
                {
                    DownloadDependency item = it.next();
                    if(aDependency.blocks(item))
                    {
                        CnCLogger.Log.dev("Dependancy : "+item+" not yet complete for "+ aDependency);
                        return false;
                    }
                }
                // Reached only after every listed task was checked and none is blocked.
                CnCLogger.Log.dev("Dependancies for " + aDependency +"completed ");
            }
            return true;
        }

        @Override
        public boolean complete(Object test)
        {
            // The argument is cast to DownloadDependency, so any other object type throws
            // ClassCastException.
            return isReady((DownloadDependency)test);
        }
    }


    /**
     * Ordered blocking deque of progress runnables waiting to run.
     */
    OrderedBlockingDeque<DownloadProgressRunnable> pendingQueue;

    /**
     * Unwraps a CnCDependancyExecutor.DependantTask and submits the inner runnable to the executor
     * while holding the given lock; any other runnable is ignored.
     */
    static class DependantTaskRunner implements Runnable
    {

        private final Runnable task;
        private final ThreadPoolExecutor executor;
        private final CnCReentrantLock lock;

        /**
         * @param t task to resubmit
         * @param executor executor receiving the task's runnable
         * @param lock lock held while resubmitting
         */
        DependantTaskRunner(Runnable t, ThreadPoolExecutor executor, CnCReentrantLock lock)
        {
            super();
            this.task  = t;
            this.executor = executor;
            this.lock = lock;
        }

        @Override
        public void run()
        {
            if(task instanceof CnCDependancyExecutor.DependantTask)
            {
                try
                {
                   lock.lock();
                   // The inner runnable must be a DownloadProgressRunnable, otherwise a
                   // ClassCastException is thrown and the finally block still releases the lock.
                   DownloadProgressRunnable runnable = (DownloadProgressRunnable)((CnCDependancyExecutor.DependantTask)task).Runnable();
                   // The flag is set before submit so the runnable is already marked as
                   // resubmitted when the executor can start it.
                   runnable.setResubmitted(true);
                   executor.submit(runnable);
                }
                finally
                {
                    lock.unlock();
                }
            }
        }

    }

    /**
     * Stays null until assigned; the power, battery and connectivity handlers call status() on it
     * without a null check.
     */
    VirtuosoEngineStatus engineStatus = null;
    private DownloadState state;
    private DownloaderInterfaces.DownloadProvider downloadProvider;

    /**
     * While true, a newly connected network is only recorded and neither resumes nor restarts
     * downloads.
     */
    private boolean paused = false;

    /**
     * Holds the running download thread, or null when none is running; handlers check it before
     * forwarding events.
     */
    private final AtomicReference<DownloadThread> activeThread = new AtomicReference<DownloadThread>(null);

    DownloadStop downloadStop = new DownloadStop();

    /**
     * Wall-clock milliseconds of the latest connectivity change, set on every call whatever the
     * network state.
     */
    private long lastCheckTime = 0;
    /**
     * Last header bundle from setClientConfiguration, pushed to the active thread when one exists.
     */
    private Bundle clientHeaders = null;

    private CpuMonitor cpuMonitor;
    CpuMonitor.CpuInfo cpuInfo;
    /**
     * Starts true and becomes false once the CPU monitor reports it is not supported; nothing here
     * sets it back.
     */
    private boolean monitoringSupported = true;
    int activeCount = 0;

    /***********   Implement the CpuMonitor.ICpuObserver interface  *********/

    /*
     * (non-Javadoc)
     *
     * @see com.briridor.virtuososdk.monitor.CpuMonitor.ICpUObserver#notSupported()
     */
    @Override
    public void notSupported() {
        monitoringSupported = false;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.briridor.virtuososdk.monitor.CpuMonitor.ICpUObserver#systemThresholdChange(int
     * , float)
     */
    @Override
    public void systemThresholdChange(int smoothed, float instant) {
        // Threshold callbacks forward only the instant value; the smoothed value is dropped.
        systemLoadChange(instant);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.briridor.virtuososdk.monitor.CpuMonitor.ICpUObserver#processThresholdChange
     * (int, float)
     */
    @Override
    public void processThresholdChange(int smoothed, float instant) {
        processLoadChange(instant);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.briridor.virtuososdk.monitor.CpuMonitor.ICpUObserver#processLoadChange(float
     * )
     */
    @Override
    public void processLoadChange(float instant) {
        // Requires cpuInfo to be assigned before load callbacks start.
        cpuInfo.getProcessInfo().update(instant);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.briridor.virtuososdk.monitor.CpuMonitor.ICpUObserver#systemLoadChange(float)
     */
    @Override
    public void systemLoadChange(float instant) {
        cpuInfo.getSystemInfo().update(instant);
    }

    /******************  IDownloader interface **********************/

    @Override
    public void onPowerConnected() {
        // With a nonzero engine status, downloads resume only when checkDownloadState returns 0;
        // with status 0, the running thread, if any, is told the power state changed.
        if(engineStatus.status() != 0)
        {
            if(checkDownloadState() == 0)
            {
                resumeDownloads();
            }
        }
        else
        {
            if(activeThread.get()!=null)
            {
                activeThread.get().onPowerStateChanged();
            }
        }
    }

    /**
     * Disconnecting power triggers nothing here.
     */
    @Override
    public void onPowerDisconnected() {
    }

    /**
     * Same decision as onPowerConnected; the level value itself is not used.
     */
    @Override
    public void onBatteryLevelChanged(int level) {
        if(engineStatus.status() != 0)
        {
            if(checkDownloadState() == 0)
            {
                resumeDownloads();
            }
        }
        else
        {
            if(activeThread.get()!=null)
            {
                activeThread.get().onPowerStateChanged();
            }
        }
    }

    /**
     * NetworkInfo from the previous connectivity event, possibly null; its type is compared with
     * the new one to detect a network switch.
     */
    private NetworkInfo activeNetwork;

    @Override
    public void onConnectivityChange(final NetworkInfo nInfo, boolean aNoConnectivity) {

        // Both the incoming network info and the Wi-Fi manager state are logged before any
        // decision.
        CommonUtil.NetworkHelpers.dump(nInfo);
        CommonUtil.NetworkHelpers.dump((WifiManager)CommonUtil.getApplicationContext().getSystemService(Context.WIFI_SERVICE));


		/*
		 * Perform conditional actions based on new connectivity information
		 */
        if (nInfo != null)
        {
            // Only the CONNECTED state acts; any other state, or a null nInfo, just updates
            // activeNetwork below.
            if (nInfo.getState() == NetworkInfo.State.CONNECTED)
            {
                CnCLogger.Log.i("c[ "+state.authority +"] onConnectivityChange(): Network gained - current status " + engineStatus.status());

                if(!paused) {
                    if (engineStatus.status() != 0) {
                        resumeDownloads();
                    } else {
                        DownloadThread task = activeThread.get();
                        if (task != null) {
                            try {

                                // A restart needs a known previous network whose type differs:
                                // going from TYPE_WIFI to TYPE_MOBILE stops the thread, while the
                                // first event after startup (activeNetwork null) or a reconnect on
                                // the same type leaves it running.
                                if (nInfo != null && activeNetwork != null && nInfo.getType() != activeNetwork.getType()) {

                                    CnCLogger.Log.i("c[ " + state.authority + "] onConnectivityChange(): Network type change causing download restart");

                                    // Stops the running thread with reason code 519 and passes
                                    // this downloader as the owner.
                                    task.stopWithReason(519, DownloaderImpl.this);
                                }
                            } catch (Exception ex) {
                                CnCLogger.Log.e("Unhandled exception in downloader connectivity change");
                            }

                        } else {
                            CnCLogger.Log.e("DOWNLOAD status but no download thread");
                        }
                    }
                }
            }



        }
        // Logged before the overwrite, so it shows the previous connection type.
        CnCLogger.Log.d("c[ "+state.authority +"] onConnectivityChange(): current connection type is: "+ (activeNetwork != null ? activeNetwork.getType() : "unknown"));
        // Stored even for null or disconnected info, so the next comparison is against the latest
        // event.
        activeNetwork = nInfo;
        lastCheckTime = System.currentTimeMillis();
        CnCLogger.Log.d("c[ "+state.authority +"] onConnectivityChange(): new connection type is: "+ (activeNetwork != null ? activeNetwork.getType() : "unknown"));
    }

    @Override
    public void setClientConfiguration(Bundle clientAuthPairs,
            int aConnectionTimeOut, int aSocketTimeout) {
        // Headers are kept even with no running thread; if applying them to the running thread
        // fails, the error is logged and ignored.
        clientHeaders = clientAuthPairs;
        if(activeThread.get()!=null) {
            try{activeThread.get().setHeaders(clientHeaders);}catch(Exception ex){CnCLogger.Log.dev("Could not set headers on current download thread");}
        }
    }

    /**
     * Derives an AES key from a registry seed and a Base64 salt through a PBE key factory and
     * encrypts data with it.
     */
    private static class EncryptionHelper {

        protected static final char[] hexDigits = "0123456789ABCDEF".toCharArray();


        protected static byte[] encrypt(final KeyMaterial keys, final byte[] data) throws Exception {
            // The seed string becomes the password chars and the salt bytes the salt; the derived
            // bytes become the AES key.
            return aesEncrypt(deriveKey(keys.seed.toCharArray(), keys.salt), data);
        }

        /**
         * Tries three algorithm names in order and returns the first factory found; if all three
         * are missing, the last NoSuchAlgorithmException is rethrown.
         */
        private static SecretKeyFactory createKeyFactory() throws Exception {
            SecretKeyFactory keyFactory = null;

            // If PBKDF2WithHmacSHA1 is present in the JRE, use it
            try {
                keyFactory = SecretKeyFactory
                        .getInstance("PBKDF2WithHmacSHA1");
                CnCLogger.Log.v("PBKDF2WithHmacSHA1");
            } catch (NoSuchAlgorithmException ex) {
                // Ignore but try another
                try {
                    keyFactory = SecretKeyFactory
                            .getInstance("PBEWITHHMACSHA1");
                    CnCLogger.Log.v("PBEWITHHMACSHA1");
                } catch (NoSuchAlgorithmException e) {
                    // Ignore but try another
                    try {
                        keyFactory = SecretKeyFactory
                                .getInstance("PBEWITHHMACSHA");
                        CnCLogger.Log.v("PBEWITHHMACSHA");
                    } catch (NoSuchAlgorithmException e2) {
                        CnCLogger.Log.e("Exhausted algorithm attempts");
                        throw e2;
                    }
                }
            }

            return keyFactory;
        }

        private static byte[] deriveKey(char[] seed, byte[] salt)
                throws Exception {
            // The requested key length is salt.length * 8 bits, so a 16-byte salt gives a 128-bit
            // key and a 32-byte salt a 256-bit key.
            final int ITERATION_COUNT = 1000;
            PBEKeySpec keySpec = new PBEKeySpec(seed, salt, ITERATION_COUNT,
                    salt.length * 8);

            SecretKeyFactory keyFactory = createKeyFactory();
            byte[] keyBytes = null;
            try {
                keyBytes = keyFactory.generateSecret(keySpec).getEncoded();
            } catch (InvalidKeySpecException e) {
                // Logged and rethrown, so callers of encrypt see the original exception.
                CnCLogger.Log.e("InvalidKeySpecException: "+e.getMessage());
                throw e;
            }

            return keyBytes;
        }

        private static byte[] aesEncrypt(byte[] keyBytes, byte[] data)
                throws Exception {
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            // The bare "AES" transformation leaves mode and padding to the provider's defaults.
            Cipher c = Cipher.getInstance("AES");
            c.init(Cipher.ENCRYPT_MODE, key);
            return c.doFinal(data);
        }

        /**
         * A null or empty seed throws RuntimeException("Invalid Seed") instead of deriving a key.
         */
        private static String readSeed(RegistryInstance registry) {
            final String seed = registry
                    .get("simpleWidgetLineLength");
            if (TextUtils.isEmpty(seed)) {
                throw new RuntimeException("Invalid Seed");
            }

            return seed;
        }

        private static byte[] readSalt(RegistryInstance registry) {
            final String b64Salt = registry
                    .get("simpleWidgetTextLength");
            if (TextUtils.isEmpty(b64Salt)) {
                throw new RuntimeException("Invalid Salt");
            }
            // The stored salt is Base64 text decoded with the NO_PADDING flag; a null or empty
            // value throws before decoding.
            return Base64.decode(b64Salt, Base64.NO_PADDING);
        }

        /**
         * Opens the registry through the context's content resolver; the seed is read before the
         * salt, so a missing seed is reported first.
         */
        protected static KeyMaterial loadKeyMaterial(Context context,
                String registryId) {
            final KeyMaterial keyMaterial = new KeyMaterial();

            final RegistryInstance registry = new RegistryInstance(
                    context.getContentResolver(), registryId);
            keyMaterial.seed = readSeed(registry);
            keyMaterial.salt = readSalt(registry);

            return keyMaterial;
        }

        /**
         * Holder for the seed string and decoded salt passed from loadKeyMaterial to encrypt.
         */
        private static class KeyMaterial {
            String seed;
            byte[] salt;
        }

    }

    /**
     * Download worker that carries the asset, its shared DownloadState and the owning downloader,
     * and reports status, size and data usage back to that owner.
     */
    private static class DownloadThread extends Thread {

        /**
         * The thread's own counter, separate from the outer class's activeCount field.
         */
        private AtomicInteger activeCount = new AtomicInteger();
        private AtomicBoolean aborted = new AtomicBoolean(false);
        private final DownloadState state;
        private List<Integer> retryCodes = new ArrayList<Integer>();
        private CountDownLatch startLatch;
        private IEngVAsset asset;
        private DownloaderImpl owner;
        private MemoryMonitor memoryMonitor;
        private EventInstance eventInstance;
        private CpuMonitor.CpuInfo cpuInfo;
        private long lastProgressTime = 0;

        /**
         * Adds fileCount to the running total in state and sends the total to the observer only
         * when more than 30 seconds passed since the last send or when forced. With lastTime 31 s
         * ago and a held total of 7, a call with 2 sends 9 and resets the total to 0.
         */
        private synchronized void reportCellQuota(final int fileCount, boolean forced)
        {
            state.fileCount = state.fileCount+fileCount;
            // The nanoTime difference is truncated to whole seconds and must exceed 30, so exactly
            // 30 seconds does not flush.
            if((TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - state.lastTime) > 30)
                    || forced)
            {
                state.lastTime = System.nanoTime();
                // The total is copied to a final local before the reset, so the background
                // runnable sends the flushed amount.
                final int quota = state.fileCount;
                state.fileCount = 0;
                // The observer is read once; when it is null the total has already been cleared
                // and is not carried into the next report.
                final DownloaderInterfaces.DownloaderObserver observer = state.observer;
                if(null == observer)
                {
                    CnCLogger.Log.w("Cannot send a quota update, observer removed!");
                }
                else
                {
                    // A new thread per update lets this synchronized method return without waiting
                    // for the observer.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Bundle b = new Bundle();
                            // Bundle values are fixed at 2 for "bearer" and 1 for "bearer_action";
                            // only the usage value varies.
                            b.putInt("bearer", 2);
                            b.putInt("bearer_action", 1);
                            b.putInt("bearer_data_usage", quota);
                            CnCLogger.Log.d("Sending cell quota update: "+quota);
                            observer.quotaUpdate(owner, b);
                        }
                    });
                    t.start();
                }
            }
        }

        /**
         * Delegates each host check to the platform default verifier, captured once when this
         * class is initialised.
         */
        private static class AcceptAllHostnameVerifier implements HostnameVerifier
        {
            private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

            @Override
            public boolean verify(String hostName, SSLSession session) {

                return PLATFORM_VERIFIER.verify(hostName, session);
            }
        }

        private final Object statusLock = new Object();

        /**
         * Only assets of type 1 record a new size and notify the owner; other types ignore size
         * changes.
         */
        private void updateSize(double size) {
            if(asset.getType() == 1) {
                asset.setCurrentSize(size);
                owner.onAssetSizeChanged(asset, this);
            }
        }

        /**
         * Sets status 1, resets the progress clock and notifies the owner with event 37.
         */
        private void startDownload() {
            // set asset state to downloading
            asset.setDownloadStatus(1);
            lastProgressTime = System.currentTimeMillis();
            owner.notifyAssetChange(37, asset);
        }

        /**
         * Status is set before notifying so the owner sees the new value.
         */
        private void setStatusAndNotify(int status) {
            asset.setDownloadStatus(status);
            notifyStatus();
        }

        /**
         * Every notification refreshes lastProgressTime before the owner is told with event 2.
         */
        private void notifyStatus() {
            lastProgressTime = System.currentTimeMillis();
            owner.notifyAssetChange(2, asset);
        }

        /**
         * Returns null when the Content-Disposition header is absent or empty.
         */
        private String parseContentDisposition(URLConnection request) {
            String disposition = request.getHeaderField("Content-Disposition");

            if (TextUtils.isEmpty(disposition)) {
                return null;
            }

            // The filename starts right after "filename=", and an opening quote is skipped. For
            // 'attachment; filename="a.mp4"', index is 12, startIndex is 12 + 9 = 21, and the
            // result is "a.mp4". A header that begins with "filename=" (index 0) returns null.
            String namePattern = "filename=";
            int index = disposition.indexOf(namePattern);
            if (index > 0) {
                int startIndex = index + namePattern.length();
                // A header ending right at "filename=" has nothing after it and returns null.
                if (startIndex < disposition.length()) {
                    String fileName = disposition.substring(startIndex);
                    fileName = fileName.trim();
                    if (fileName.startsWith("\"")) {
                        fileName = fileName.substring(1);
                    }

                    // Without a closing quote the whole remainder of the header after the name
                    // start is kept.
                    int endQuote = fileName.indexOf('\"');
                    if (endQuote >= 0) {
                        fileName = fileName.substring(0, endQuote);
                    }
                    return fileName;
                }
            }

            return null;
        }

        /**
         * Returns the URL unchanged when it converts to a URI; otherwise rebuilds it from scheme,
         * authority, path and decoded query values so Uri.Builder re-encodes them. If rebuilding
         * throws, the input string is returned.
         */
        private String fixUrl(String aUrl)
        {
            try {
                new URL(aUrl).toURI();
                return aUrl;
            }
            catch (Exception ex)
            {
                CnCLogger.Log.w("Illegal URL attempting to fix: "+aUrl);
            }
            String newUrl = aUrl;
            Uri.Builder builder = new Uri.Builder();
            try
            {
                Uri u = Uri.parse(aUrl);
                String s = u.getScheme();
                String a = u.getAuthority();
                String p = u.getPath();
                builder.scheme(s).authority(a).path(p);
                // Names come from a set, so a repeated key appears once and getQueryParameter
                // supplies only its first value; a fragment is not copied.
                for(String param:queryParameterNames(u))
                {
                    builder.appendQueryParameter(param, Uri.decode(u.getQueryParameter(param)));
                }
                newUrl = builder.toString();


                CnCLogger.Log.w("Fixed URL: "+newUrl);
            }
            catch(Exception ex){}
            return newUrl;
        }

        /**
         * Collects query keys by splitting on "&" and then "="; for "a=1&b=2&a=3" the result is
         * {a, b}, and a parameter without "=" is kept whole as its key.
         */
        private Set<String> queryParameterNames(Uri source)
        {
            Set<String> set = new HashSet<String>();
            if (null == source)
                return set;
            String query = source.getQuery();
            if (null == query)
                return set;
            String[] params = query.split("&");
            if (null == params)
                return set;
            for (String param : params) {
                String[] keyValue = param.split("=");
                if (null != keyValue)
                    set.add(keyValue[0]);
            }

            return set;

        }

    }

}
