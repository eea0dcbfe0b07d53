/*
 * Runs a one-asset-at-a-time download engine. Public calls such as NewItem, Pause and
 * SettingChange become numbered Messages in pendingMessages, and a HandlerThread drains them one
 * at a time, moving the engine between the statuses named in statusName. When the engine is idle,
 * the loop asks the download provider for an item and starts a DownloadThread. That thread checks
 * permissions, fetches a single file or the segments of a segmented asset over HTTP, and accounts
 * for storage and cellular quota on every buffer. Progress, sanity-check and completion work runs
 * as DownloadProgressRunnable tasks, which ThreadPoolHook holds back under stateLock until the
 * tasks they depend on have finished.
 */
package com.briridor.virtuososdk.download;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import com.briridor.virtuoso.net.security.VSInternalExtension;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoDownloadEngineStatus;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Base64;
import com.briridor.exoplayer.com.google.android.exoplayer.util.MimeTypes;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.backplane.AssetsViewedRequest;
import com.briridor.virtuososdk.backplane.DownloadEndPermissionRequest;
import com.briridor.virtuososdk.backplane.DownloadStartPermissionRequest;
import com.briridor.virtuososdk.backplane.DownloadsRemovedRequest;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.UnhandledDownloadException;
import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.concurrent.Filter;
import com.briridor.virtuososdk.internal.interfaces.concurrent.ICNCRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.IDependancyRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.INamedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.NamedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.RunnableHook;
import com.briridor.virtuososdk.internal.interfaces.concurrent.RunnableProvider;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.monitor.ExternalStorageInfo;
import com.briridor.virtuososdk.monitor.LocalWifiMonitor;
import com.briridor.virtuososdk.monitor.MemoryMonitor;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * Besides implementing the downloader interface, the class observes the CPU monitor and is the
 * rejected-execution handler of the progress pool. A task that the pool refuses therefore comes
 * back through rejectedExecution on the submitting thread.
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver, RejectedExecutionHandler {

    /**
     * Holds the identifiers of progress tasks admitted for segmented assets and of segment
     * downloads in flight (priority 15). DependencyPredicate reads the list. ThreadPoolHook, the
     * segment workers and purgeQueue change it, always under stateLock. Lookups rely on
     * DownloadDependency.equals, so contains, indexOf and remove match on both id and priority.
     */
    List<DownloadDependency> activeDownloads = new ArrayList<DownloadDependency>();
    /**
     * Identifiers held back for a retry. For these, ThreadPoolHook.shouldSubmit admits only a task
     * marked as resubmitted, and then drops the identifier from this list.
     */
    List<DownloadDependency> waitingTasks = new ArrayList<DownloadDependency>();

    /**
     * Condition test behind awaitCondition. A task may run once no identifier in the shared list
     * is one that DownloadDependency.blocks says it must wait for. The list is held by reference,
     * so later additions and removals are seen on the next evaluation.
     */
    static class DependencyPredicate implements CnCReentrantLock.Predicate {

        public DependencyPredicate(List<DownloadDependency> activeDownloads) {
            this.dependencies = activeDownloads;
        }

        /**
         * Inactive priorities (-1, 0, 7, 8, 10) pass at once. For any other priority every listed
         * identifier is tested. For example, a SEGMENT_COMPLETE (9) for segment 42 waits while
         * (42, 8) is listed. An ASSET_COMPLETE (20) waits while any 7, 8, 9, 10 or 30 entry
         * remains, whatever its id.
         */
        public boolean isReady(DownloadDependency active) {
            if (active.isActive()) {
                for (DownloadDependency dep : dependencies) {
                    if (active.blocks(dep)) {
                        CnCLogger.Log.dev("Dependancy : " + dep +" not yet complete for " + active);
                        return false;
                    }

                }
                CnCLogger.Log.dev("Dependancies for " + active + "completed ");

            }
            return true;
        }

        /**
         * The context passed in by the lock's condition is the waiting task's own identifier, a
         * DownloadDependency, so the cast holds for every task that reaches allowExecution.
         */
        @Override
        public boolean complete(Object context) {
            return isReady((DownloadDependency)context);
        }

        private List<DownloadDependency> dependencies;
    }

    /**
     * Runs on rejectExecutor to put a task that the progress pool rejected back into the same
     * pool, without blocking the thread that was refused.
     */
    static class DependantTaskRunner implements Runnable {

        DependantTaskRunner(Runnable command, ThreadPoolExecutor executor, CnCReentrantLock lock) {
            this.task = command;
            this.executor = executor;
            this.lock = lock;
        }

        @Override
        public void run() {
            // Only dependency-wrapped tasks are resubmitted. The unwrapped runnable is marked as
            // resubmitted so that ThreadPoolHook.shouldSubmit treats it as a retry. The submit
            // happens while holding stateLock, the same lock the hook takes for its bookkeeping.
            if (task instanceof CnCDependancyExecutor.DependantTask) {
                try {
                    lock.lock();
                    DownloadProgressRunnable runnable =
                            (DownloadProgressRunnable)  ((CnCDependancyExecutor.DependantTask) task).Runnable();
                    runnable.setResubmitted(true);
                    executor.submit(runnable);
                } finally {
                    lock.unlock();
                }
            }
        }
        private final Runnable task;
        private final ThreadPoolExecutor executor;
        private final CnCReentrantLock lock;
    }

    /**
     * Retry bookkeeping shared by the downloader (as retryState) and every DownloadThread. active
     * is true while a download attempt runs, and keeps the periodic permission check reposting
     * itself. since holds the bytes gained by the last attempt, which decides whether an error is
     * worth retrying. attempts counts consecutive failures against MAX_DOWNLOAD_ERRORS.
     */
    private static class ProgressState {
        boolean active = false;
        long since = 0;
        int attempts = 0;
    }

    ProgressState retryState;
    /**
     * Stop request shared with the DownloadThread. It is set by the periodic permission check and
     * by onPowerStateChanged, and polled by downloadItem, downloadFragment and writeStream, which
     * turn it into a result through mapStatus.
     */
    DownloadStop downloadStop;

    /**
     * Accumulates bytes and elapsed wall time between calls and reports a rate in megabits per
     * second. DownloadState keeps three of these: a current meter reset for each download item, an
     * overall meter, and a 15-second meter whose totals restart once the window has been exceeded.
     */
    static class ThroughputMeter implements DownloaderInterfaces.IThroughput {
        private double totalBytes = 0;
        private long elapsedMillis = 0;
        private long lastTime = 0;
        private long limitMillis = Long.MAX_VALUE;
        ThroughputMeter() {}
        ThroughputMeter(long limit) {
            limitMillis = limit;
        }
        /**
         * #mark start time at beginning of transaction
         */
        public void markStart() {
            // Only sets the reference time and leaves the totals alone. When a fresh measurement
            // is wanted, call reset first, as downloadItem does for the current meter.
            lastTime = new Date().getTime();
        }
        /**
         * Add bytes to count based on elapsed time since markStart( or last add bytes ) has been called
         * @param size bytes actually transferred since either mark start or last call
         */
        public synchronized void addBytes(long size) {
            long now = new Date().getTime();
            // Once the elapsed total has reached the limit, both totals restart at zero and this
            // sample is not counted, though lastTime still advances. With the 15000 ms limit, a
            // call after 15.2 s of samples clears the totals, and mbs then reports 0 until another
            // full second has accumulated.
            if (elapsedMillis >= limitMillis) {
                totalBytes = 0;
                elapsedMillis = 0;
            } else {
                elapsedMillis += (now - lastTime);
                totalBytes += size;
            }
            lastTime = now;
        }
        /**
         * @return megabits per second at current sampling point
         */
        @Override
        public double mbs() {
            double seconds = elapsedMillis / 1000.0;
            double result = 0;
            if (elapsedMillis >= 1000) {
                // Bytes divided by 1024*128 gives megabits, which are then divided by the
                // seconds. For example, 2,621,440 bytes over 10,000 ms is 20 megabits / 10 s =
                // 2.0. Under one second the result stays 0.
                result = ((double) totalBytes / 1024.0 / 128.0) / seconds;
            }
            return result;
        }
        /**
         * Reset Sampling.
         */
        public void reset() {
            // Clears the totals but not lastTime, so the next addBytes also counts the time since
            // the previous sample or mark.
            elapsedMillis = 0;
            totalBytes = 0.0;
        }

    }

    /**
     * Maximum number of download errors an asset may incur.
     */
    public static Integer MAX_DOWNLOAD_ERRORS = 3;

    /**
     * The single DownloadThread allowed at a time. requestDownload installs it with compareAndSet
     * from null and throws if a thread is still set. completeAsset, recoverDownloader and cleanup
     * clear it.
     */
    private final AtomicReference<DownloadThread> activeThread;

    /**
     * Guards activeDownloads, waitingTasks and the dependency condition. It is shared by the hook,
     * purgeQueue, the segment workers and the completion callback in handleAssetResult, and
     * recoverDownloader reuses it when it rebuilds the pools, so waiting tasks keep the same lock
     * across a rebuild.
     */
    CnCReentrantLock stateLock;
    CnCReentrantLock.AwaitableCondition awaitCondition;
    ThreadPoolHook poolHook;

    private DownloadState state;
    /**
     * Mutable state shared by the downloader, every DownloadThread and every progress task. Beyond
     * references, its numeric fields carry quota accounting. bytesMark holds the allowed storage
     * quota, peakRate the storage counted as written, and speedAverage the storage reserved for
     * reads in flight. averageRate holds the allowed cellular quota, lastRate the cellular bytes
     * used, and expectedSize the cellular bytes reserved. attempts holds the provider's maximum
     * segment errors. The outer class's synchronized storage and cell helpers update these.
     */
    protected static final class DownloadState {
        Context context;
        String authority;
        Assets assets;
        DownloadCompletion listener;
        DownloaderInterfaces.DownloaderObserver observer;
        /**
         * True between FlushBegin and FlushEnd. While it is set, only sanity checks and
         * completions are queued or run, requestDownload refuses to start anything, and completion
         * handling skips its status changes.
         */
        boolean cancelled = false;
        int attempts = 0;
        double bytesMark = 0;
        double averageRate = 0;
        double peakRate = 0;
        double speedAverage = 0;
        double lastRate = 0;
        double expectedSize = 0;
        /**
         * Cellular bytes read since the last quota report; reportCellQuota adds to it and clears
         * it when it sends a report.
         */
        int fileCount = 0;
        /**
         * System.nanoTime of the last storage quota reload. storageOkay compares it on every call
         * and reloads the quota after 30 seconds.
         */
        long startTime;
        /**
         * System.nanoTime of the last cellular quota report, used to space reports at least 30
         * seconds apart unless a report is forced.
         */
        long lastTime = 0;
        ThroughputMeter currentThroughputMeter = new ThroughputMeter();
        ThroughputMeter overallThroughputMeter = new ThroughputMeter();
        ThroughputMeter throughputTimeout = new ThroughputMeter(15000); //15 seconds
    }
    /**
     * Payload of the delayed recovery message. It carries the downloader and the thread that was
     * alive when the restart kill was sent, so recoverDownloader can tell whether that same thread
     * is still registered.
     */
    private static class DownloadHolder {
        public DownloaderImpl owner;
        public DownloadThread thread;
    }
    /**
     * Throttle and progress-update settings read by the download thread and the progress tasks.
     * MinimumUpdateInterval (milliseconds) and MinimumUpdateIntervalPercent gate progress reports.
     * throttleLevel sets how often segment completions are reported. MaxWorkerThreads is the
     * segment count below which a segmented asset runs in throttled or sequential mode.
     */
    private static class DownloadCompletion
    {
        private int ThrottleDownloadFactor = 1;
        private int ThreadPriority = 10;
        private int ThreadSleep = 1;
        private int DownloadBufferSize = 1024 * 100;
        private int MaxBufferSize = 1024 * 64;
        private long MinimumUpdateInterval = 3 * 1000;
        private int MinimumUpdateIntervalPercent = 1;
        private int MaxThreads = 10;
        private int MaxWorkerThreads = 5;
        private int MinWorkerThreads = 2;
        private int throttleLevel = 0;
        DownloadCompletion(int aThrottleFactor)
        {
            setThrottleFactor(aThrottleFactor);
        }

        @Override
        public String toString() {
            return "mThrottleDownloadFactor: " +
                ThrottleDownloadFactor +
                " mThreadPriority: " +
                ThreadPriority +
                " mThreadSleep: " +
                ThreadSleep +
                " mDownloadBufferSize: " +
                DownloadBufferSize +
                " mMinimumUpdateInterval: " +
                MinimumUpdateInterval +
                " mMinimumUpdateIntervalPercent: " +
                MinimumUpdateIntervalPercent +
                " mMaxWorkerThreads: " +
                MaxWorkerThreads +
                " mMinWorkerThreads: " +
                MinWorkerThreads;
        }
        /**
         * Clamps the factor to the range 1..100: 0 or less becomes 1, and 250 becomes 100. Buffer
         * sizes shrink as the factor grows. Factor 1 gives min(1024 + 102400, 102400) = 102400 and
         * min(103424, 65536) = 65536, while factor 100 gives 2048 for both. ThreadSleep is max(1,
         * factor / 10) times the factor, so factor 50 gives 5 × 50 = 250.
         */
        synchronized void setThrottleFactor(int factor)
        {
            int throttle = factor > 0 ? factor : 1;
            //Restrict throttling between 1 and 100
            throttle = throttle > 100 ? 100 : throttle;
            ThrottleDownloadFactor = throttle;
            //Scale thread sleep per throttle factor
            int threadSleep = Math.max(1, throttle / 10);
            int threadPriority = throttle > 50 ? 1 : 1;
            MaxWorkerThreads = Math.max(1, 5 - (int) (0.05f * -throttle));
            MinWorkerThreads = Math.max(1, 2 - (int) (0.02f * -throttle));
            ThreadPriority = threadPriority;
            DownloadBufferSize = Math.min(1024 + 102400 / (throttle), 102400);
            MaxBufferSize = Math.min(1024 + 102400 / (throttle), 65536);
            ThreadSleep = threadSleep * (throttle);
            CnCLogger.Log.v(DownloadCompletion.class.getName(), "Setting Throttle Factor: "
                + toString());
        }
        /**
         * Replaces both update thresholds at once. The two single-value setters below pass the
         * current value of the other threshold, so only the one they name changes.
         */
        void setUpdateInterval(long aIntervalTime,int aUpdatePercent)
        {
            MinimumUpdateInterval = aIntervalTime;
            MinimumUpdateIntervalPercent = aUpdatePercent;
        }
        void setThrottleLevel(int aLevel) { throttleLevel = aLevel;}
        void setMinimumUpdateInterval(long aIntervalTime) { setUpdateInterval(aIntervalTime, MinimumUpdateIntervalPercent);}
        void setMinimumUpdateIntervalPercent(int aUpdatePercent) { setUpdateInterval(MinimumUpdateInterval, aUpdatePercent);}
        int getThreadPriority() { return ThreadPriority; }
        int getThrottleLevel() {return throttleLevel; }
    }


    /**
     * Fixed pool sized by DownloadSpec.getMaxDownloadThreads. It runs the segment workers of a
     * segmented asset, and cleanup and recoverDownloader shut it down.
     */
    ExecutorService downloadExecutor;
    /**
     * Work queue of the progress pool. purgeQueue drains from it conditionally, and
     * ThreadPoolHook.replaceTask swaps a queued entry for a newer task with the same identifier.
     */
    OrderedBlockingDeque<DownloadProgressRunnable> pendingQueue;
    /**
     * Progress pool that runs DownloadProgressRunnable tasks. ThreadPoolHook decides whether each
     * task is admitted and blocks a pool thread until that task's dependencies clear.
     */
    CnCThreadPoolExecutor threadPool;
    /**
     * Single thread that resubmits tasks the progress pool rejected, so the resubmission happens
     * away from the thread that was refused.
     */
    ExecutorService rejectExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", 5));
    /**
     * Single thread for the backplane reports that handleNone sends; the message loop waits for
     * them to finish.
     */
    ExecutorService serviceExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("svc", 5));
    /**
     * Current engine status, one of the values named in statusName: 0 downloading, 1 idle, 2
     * paused, 3 disabled, 4 blocked, 5 error, 6 auth failure. It changes through changeStatus,
     * which also notifies the observer, except in clearAuthFailure, which sets it directly.
     */
    VirtuosoEngineStatus engineStatus = null;
    int activeCount = 0;
    /**
     * Effective expiry of the asset being downloaded, in seconds, since checkPermissions compares
     * it with currentTimeMillis() / 1000. Once it has passed, every permission check tells the
     * provider the item expired.
     */
    long expiryTime = 0;
    /**
     * the DownloadPermision is a convenience class to map download permission states to
     * their string equivalent for logging purposes
     */
    public final static class DownloadPermission{
        private DownloadPermission() {}
        /**
         * Maps the permission codes that checkPermissions returns. Any other value, including a
         * negative one, prints INVALID_BLOCK.
         */
        static String describe(int state) {
            switch (state) {
                case 0:
                    return "DOWNLOAD_ALLOWED";
                case 1:
                    return "DOWNLOAD_BLOCKED_CELL";
                case 2:
                    return "DOWNLOAD_BLOCKED_BATTERY";
                case 3:
                    return "DOWNLOAD_BLOCKED_HEADROOM";
                case 4:
                    return "DOWNLOAD_BLOCKED_STORAGE";
                case 5:
                    return "DOWNLOAD_BLOCKED_PAUSED";
                case 6:
                    return "DOWNLOAD_BLOCKED_AUTHENTICATION";
                case 7:
                    return "DOWNLOAD_BLOCKED_WIFI";
                case 8:
                    return "DOWNLOAD_BLOCKED_MAX_ASSETS_REACHED";
                case 9:
                    return "DOWNLOAD_BLOCKED_ASSET_EXPIRED";
                default:
                    return "INVALID_BLOCK";
                
            }
        }
    }

    /**
     * FIFO of engine messages waiting for the handler thread, guarded by lockObject.
     * processNextMessage reads the head without removing it, and removes it only after its handler
     * returns true.
     */
    private final List<Message> pendingMessages = new ArrayList<>();
    private final Object lockObject = new Object();
    /**
     * Runs on the HandlerThread and dispatches three kinds of posts: the trigger that drains
     * pendingMessages, the periodic permission check during a download, and the delayed recovery
     * check. After cancel() every message is ignored, which cleanup relies on to stop the loop.
     */
    static class DownloadHandler extends Handler {
        private boolean cancelled = false;
        public DownloadHandler(Looper looper) {
            super(looper);
        }
        public void cancel() {
            cancelled = true;
        }
        public boolean isCancelled() {
            return cancelled;
        }
        @Override
        public void handleMessage(Message message) {
            if (cancelled) {
                return;
            }
            switch (message.what)
            {
                // Exceptions are caught here, so a failing message handler does not propagate out
                // of handleMessage and end the looper thread.
                case IDLE_DOWNLOADER_MSG:
                    DownloaderImpl aOwner = (DownloaderImpl)message.obj;
                    if (aOwner != null)
                    {
                        try {

                            aOwner.processNextMessage();
                        } catch (Exception ex) {
                            CnCLogger.Log.e("Exception in state messages at top level", ex);
                        }
                    }
                    else
                    {
                        CnCLogger.Log.e("Found NULL DownloaderImpl handling message in iMessageHandler");
                    }
                    break;
                // Periodic permission check, posted by scheduleCleanup every 3 s while a download
                // attempt is active. On a block it stores the code in downloadStop with pauseCount
                // 1 and sets the stop, so the thread's next check returns mapStatus(code, 1); for
                // a battery block (2) that is result 3. While downloads stay permitted, the check
                // reposts itself.
                case IDLE_DOWNLOADER_REMOVE_CLEANUP:
                    DownloaderImpl aOwnerRemove = (DownloaderImpl)message.obj;
                    if (aOwnerRemove != null)
                    {
                        try {
                            //Check that retries are still active
                            if (!aOwnerRemove.retryState.active || aOwnerRemove.downloadStop.isSet()) {
                                return;
                            }
                            int blockCode = 0;
                            boolean stopDownload = false;
                            blockCode = aOwnerRemove.checkPermissions();
                            CnCLogger.Log.d("Permission is: [" + blockCode + "] - " + DownloadPermission.describe(blockCode));
                            if (blockCode != 0)
                            {
                                CnCLogger.Log.i("Downloads not permitted: " + blockCode);
                                aOwnerRemove.downloadStop.stopCount = blockCode;
                                aOwnerRemove.downloadStop.pauseCount = 1;
                                aOwnerRemove.downloadStop.stop(true);
                                stopDownload = true;
                            }


                            if (aOwnerRemove.retryState.active && !stopDownload) {
                                aOwnerRemove.scheduleCleanup(aOwnerRemove);
                            }
                        } catch (Exception ex) {
                            CnCLogger.Log.e("Exception in check permissions at top level", ex);
                        }
                    }
                    else
                    {
                        CnCLogger.Log.e("Found NULL DownlaoderImpl handling message in iHandler");
                    }
                    break;
                // Delayed recovery check, posted by scheduleRecoveryCheck ten seconds after
                // requestDownload killed a thread that was still alive.
                case IDLE_DOWNLOADER_REMOVE:
                    DownloadHolder aHolder = (DownloadHolder)message.obj;
                    if (aHolder == null) {
                        CnCLogger.Log.e("Found NULL payload handling message in iHandler");
                    }
                    if (aHolder.owner != null) {
                        try {
                            aHolder.owner.recoverDownloader(aHolder.thread);
                        } catch (Exception e) {
                            CnCLogger.Log.e("Exception while trying to recover downloader from unknown state");
                        }
                    }
                    else
                    {
                        CnCLogger.Log.e("Found NULL DownloaderImpl handling message in iHandler");
                    }
                    break;
                default:
                    CnCLogger.Log.e( "c[] Wrong message " +  message.what);

            }
        }

    }
    /**
     * These are the `what` values of posts sent to the Handler, separate from the message codes
     * kept in pendingMessages. scheduleCleanup and scheduleRecoveryCheck post the literals 2 and
     * 3, which equal the last two constants.
     */
    static private final int IDLE_DOWNLOADER_MSG = 1;
    static private final int IDLE_DOWNLOADER_REMOVE = 3;
    static private final int IDLE_DOWNLOADER_REMOVE_CLEANUP = 2;
    /**
     * Handles at most one queued message per trigger. An empty queue gives what = 0, which runs
     * handleNone; that is how the engine polls for new work. The codes are: 1 local removal, 2
     * forced resume, 3 new item, 4 pause, 5 resume, 6 setting change with the flags in arg1, 7
     * remote removal, 8 deletion complete or state check with the id in arg1, 9 flush start, 10
     * flush end.
     */
    private synchronized void processNextMessage() {
        Message message = null;
        int what = 0;
        synchronized (lockObject) {

            if (!pendingMessages.isEmpty()) {
                message =pendingMessages.get(0);
                what = message.what;
            }
        }
        boolean remove = false;
        CnCLogger.Log.d("Handling  MESSAGE " + message);
        switch (what) {
            case 0:
                handleNone();
                break;
            case 1:
                remove = doRemove(false);
                break;
            case 2:
                remove = handleResume(true);
                break;
            case 3:
                remove = handleSwitch(false);
                break;
            case 4:
                remove = handlePause();
                break;
            case 5:
                remove = handleResume(false);
                break;
            case 6:
                remove = applyChanges(message.arg1);
                break;
            case 7:
                remove = doRemove(true);
                break;
            case 8:
                remove = handleDeletionComplete(message.arg1);
                break;
            case 9:
                remove = handleFlushStart();
                break;
            case 10:
                remove = handleFlushEnd();
                break;
            default:
                CnCLogger.Log.e("UNHANDLED MESSAGE " + message);
        }
        // Every handler shown returns true, so the head is removed after it is handled. A handler
        // returning false would leave the head in place for the next trigger.
        if (remove) {
            synchronized (lockObject) {
                pendingMessages.remove(0);
            }
        }
    }

    /**
     * Appends the message and posts a trigger. scheduleHandling drops any trigger still waiting,
     * so a burst of calls leaves a single trigger, which handles the head message; later messages
     * wait for further triggers from the handlers.
     */
    private void enqueueMessage(Message message) {
        synchronized (lockObject) {
            CnCLogger.Log.d("ADDING  MESSAGE " + message);
            pendingMessages.add(message);
            scheduleHandling(this);
        }
    }

    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * The order of wiring matters. The HandlerThread is started before its looper goes to
     * DownloadHandler. Registry and settings exist before the pools read DownloadSpec settings and
     * the security extension reads its keystore path. The hook and the rejection handler are
     * installed on the progress pool before any task can be submitted. The throttle settings are
     * applied last, from the content box.
     */
    public DownloaderImpl(Context aContext, String aClientAuth, DownloaderInterfaces.DownloaderObserver aThreadObserver, DownloaderInterfaces.DownloadProvider aQueueProvider, BatteryMonitor aMonitor, CpuMonitor aMon, Assets aManager)
    {
        activeThread = new AtomicReference<>(null);
        retryState = new ProgressState();
        downloadStop = new DownloadStop();
        handlerThread = new HandlerThread("DownloaderMessages");
        try {
            handlerThread.start();
        } catch (IllegalStateException ex) {
            CnCLogger.Log.always("Failed to start message handler thread on downloader. Nothing will download");
        }
        handler = new DownloadHandler(handlerThread.getLooper());
        state = new DownloadState();
        state.assets = aManager;
        state.observer = aThreadObserver;
        downloadProvider = aQueueProvider;
        state.authority = aClientAuth;
        state.context = aContext;
        engineStatus = new VirtuosoEngineStatus();
        registry = new RegistryInstance(state.context.getContentResolver(), state.authority);
        settings = Settings.getInstance(state.context, state.authority);
        backplaneSettings = BackplaneSettings.getInstance(state.context, state.authority);
        ConnectivityManager cm = (ConnectivityManager) state.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network seen at construction seeds the cache that checkPermissions and
        // onConnectivityChange compare against later.
        activeNetwork = cm.getActiveNetworkInfo();
        batteryMonitor = aMonitor;
        cpuMonitor = aMon;
        cpuInfo = cpuMonitor.new CpuInfo();
        // Registering as an observer makes the CPU monitor call the load methods below, which feed
        // cpuInfo.
        cpuMonitor.addObserver(this);
        CommonUtil.checkCookieHandler();
        DownloadSpec spec = DownloadSpec.Instance();
        int maxDownloadThreads = spec.getMaxDownloadThreads(settings);
        CnCLogger.Log.d("Starting up downloader with params: %s, and max download threads: %d", spec.toString(), maxDownloadThreads);
        downloadExecutor = new CnCThreadPoolExecutor(maxDownloadThreads, maxDownloadThreads, new CnCThreadFactory("downld"));
        pendingQueue = new OrderedBlockingDeque<>();

        threadPool = new CnCDependancyExecutor(spec.getMinimumUpdateThreads(), spec.getMinimumUpdateThreads(), new CnCThreadFactory("upd", 6), pendingQueue);

        stateLock = new CnCReentrantLock();
        // The predicate holds a reference to activeDownloads itself, so changes made later by the
        // hook, workers or purgeQueue are seen by waiting tasks once they are signalled.
        awaitCondition = stateLock.newCondition(new DependencyPredicate(activeDownloads));
        poolHook = new ThreadPoolHook(stateLock, activeDownloads, waitingTasks, awaitCondition, threadPool, pendingQueue);
        threadPool.setHook(poolHook);

        // Rejected progress tasks come back through rejectedExecution, which hands them to
        // rejectExecutor for resubmission.
        threadPool.setRejectedExecutionHandler(this);
        try {
            // A failure to load the security extension is only logged. DownloadThread tries again
            // when the owner has none, and getSocketFactory falls back to the platform's default
            // SSL socket factory.
            internalExtension =new VSInternalExtension(registry.get("root_keystore_dir_path"), state.authority);
        } catch (KeyStoreException e) {
            CnCLogger.Log.e("problem loading security", e);
        }
        state.listener = new DownloadCompletion(VirtuosoContentBox.getThrottleDownload(state.context, state.authority));
    }

    /**
    * @return the status of the download engine
    */
    @Override
    public IVirtuosoDownloadEngineStatus status() {
        return engineStatus;
    }

    @Override
    public int state() {
        return engineStatus.status();
    }

    @Override
    public void broadcastStatus()
    {
        // Sends the current status as a broadcast whose action is prefixed by this downloader's
        // authority, with the status under "engineStatus".
        Bundle bundle = new Bundle();
        bundle.putInt("engineStatus", engineStatus.status());
        CommonUtil.Broadcasts.sendBroadcast(authority() + "." + "virtuoso.intent.action.ENGINE_STATUS_UPDATE", bundle, VirtuosoContentBox.ClientMessageReceiver.class);
    }

    /**
     * Signals that the queue changed. handleSwitch may restart the current download when the head
     * of the queue is now a different asset.
     */
    @Override
    public void NewItem() {
        enqueueMessage(createMessage(3));
    }

    @Override
    public void SettingChange(int aChangeFlags) {
        enqueueMessage(createArgMessage(6, aChangeFlags));
    }

    @Override
    public void Pause() {
        enqueueMessage(createMessage(4));
    }

    @Override
    public void Resume() {
        enqueueMessage(createMessage(5));
    }

    /**
     * Progress tasks of assets already gone from the queue are purged first, and their dependency
     * entries dropped. A local removal (1) or remote removal (7) message is then queued.
     */
    @Override
    public void ItemRemoved(boolean remote) {
        purgeQueue(remote);
        if (remote == false) {
            enqueueMessage(createMessage(1));
        } else {
            enqueueMessage(createMessage(7));
        }
    }

    /**
     * The flag is set at once, before the message is handled, so queued progress tasks stop doing
     * work immediately. FlushEnd clears it the same way before its message runs.
     */
    @Override
    public void FlushBegin() {
        state.cancelled = true;
        enqueueMessage(createMessage(9));
    }

    @Override
    public void FlushEnd() {
        state.cancelled = false;
        enqueueMessage(createMessage(10));
    }

    /**
     * Queues a forced resume (code 2). handleResume(true) rechecks permissions without clearing a
     * user pause.
     */
    private void requestRefresh() {
        enqueueMessage(createMessage(2));
    }

    @Override
    public String authority() { return state.authority; }

    @Override
    public DownloaderInterfaces.IThroughput overallThroughput() { return state.overallThroughputMeter; }

    @Override
    public DownloaderInterfaces.IThroughput currentThroughput() { return state.currentThroughputMeter; }

    @Override
    public DownloaderInterfaces.IThroughput windowedThroughput() { return state.throughputTimeout; }

    @Override
    public void RetryOnStorageChange() { enqueueMessage(createMessage(2)); }

    /**
     * Runs the deletion handler with id -1, to re-evaluate the engine status without a specific
     * deletion behind it.
     */
    @Override
    public void verifyState() { enqueueMessage(createArgMessage(8, -1)); }

    @Override
    public void deletionComplete(int id) { enqueueMessage(createArgMessage(8, id)); }

    public boolean isPaused() { return paused; }

    /**
     * Records a segment fetched outside this downloader by adding its bytes and bumping the
     * completed count, capped at the total (10 of 10 complete stays 10). For the asset being
     * downloaded, only the in-memory object held by the thread changes. For any other asset, the
     * record is loaded, changed and written back through the download queue.
     */
    @Override
    public void registerExternalSegmentDownload(ISegmentedAsset aParentAsset, int aLength)
    {
        if ((null!=activeThread.get()) && (null!=activeThread.get().asset) && activeThread.get().asset.getUuid().equals(aParentAsset.getUuid())) {
            //segment belongs to active asset
            IEngVSegmentedFile engSeg = (IEngVSegmentedFile)activeThread.get().asset;

            engSeg.setCurrentSize(engSeg.getCurrentSize() + aLength);

            int totalSegs = engSeg.getTotalSegments();

            int count = Math.min(engSeg.getTotalSegmentsComplete()+1,totalSegs) ;
            engSeg.setCompletedCount(count);
        }
        else {
            //segment belongs to queued asset
            Assets manager = new Assets(state.context, CommonUtil.getAuthority(state.context));
            IEngVSegmentedFile engSeg = (IEngVSegmentedFile)manager.get(aParentAsset.getId());
            int totalSegs = engSeg.getTotalSegments();
            int count = Math.min(engSeg.getTotalSegmentsComplete()+1,totalSegs) ;
            engSeg.setCompletedCount(count);

            engSeg.setCurrentSize(engSeg.getCurrentSize() + aLength);

            manager.getDownloadQueue().updateFromDownloader(engSeg, true);
        }

    }

    private Message createArgMessage(int message, int arg) {
        return buildArgMessage(message, arg);
    }
    private Message buildArgMessage(int message, int arg) {
        return buildMessage(message, null,  arg, 0);
    }
    private Message createMessage(int message) {
        return buildMessage(message, null, 0, 0);
    }

    private Message createObjectMessage(int message, Object object) {
        return buildMessage(message, object, 0, 0);
    }

    /**
     * Creates a plain Message rather than one from the global pool. These objects are only kept in
     * pendingMessages and never sent to a Handler.
     */
    private Message buildMessage(int message, Object object, int arg1, int arg2) {
        Message msg = new Message();
        msg.what = message;
        msg.obj = object;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        return msg;
    }

    /**
     * Removing the waiting trigger first coalesces calls: ten enqueueMessage calls in a row leave
     * one IDLE_DOWNLOADER_MSG in the looper.
     */
    private void scheduleHandling(DownloaderImpl owner)
    {
        handler.removeMessages(IDLE_DOWNLOADER_MSG,owner);

        Message message = new Message();
        message.what = IDLE_DOWNLOADER_MSG;
        message.obj = owner;
        //Schedule
        handler.sendMessage(message);
    }

    /**
     * Handles a removal from the queue. While downloading, the active asset's queue state decides;
     * any non-zero state means it left the queue. The thread is then killed with 17 for state 3,
     * 16 otherwise, or 515 for a remote removal, and signalling and rescheduling are left to the
     * thread's completion. While paused, the paused status is re-sent with the next item.
     * Otherwise the observer gets a removal update (16) and, except when paused, the loop is
     * rescheduled.
     */
    private boolean doRemove(boolean remote)
    {
        CnCLogger.Log.i( "com.briridor.virtuososdk.DefaultMessageHandler doRemove+ " + remote);
        boolean remove = true;
        boolean requeue = true;

        // Check if downloading and attempt abort
        if (engineStatus.status() == 0) {
            CnCLogger.Log.i( "com.briridor.virtuososdk.DefaultMessageHandler c[ " + state.authority +"] checking current download");
            // activeThread may be empty here. The resulting exception is caught below, which keeps
            // the default of signalling and rescheduling.
            try {
                int id = activeThread.get().asset.getId();
                int contentState = state.assets.getDownloadQueue().contentstate(id);
                CnCLogger.Log.i( "com.briridor.virtuososdk.DefaultMessageHandler checking current download id: " + id +" state: " + contentState);
                if (contentState != 0) {
                    removeCleanupMessage(this);
                    // Kill codes follow the labels in sendErrorEvent: 16 Asset Removed, 17 Asset
                    // Expired, 515 Asset Removed Completely.
                    int killCode = contentState == 3 ? 17 : 16;
                    if (remote) {
                        killCode = 515;
                    }
                    CnCLogger.Log.i( "com.briridor.virtuososdk.DefaultMessageHandler sending kill: " +  killCode);
                    DownloadThread thread = activeThread.get();
                    if (thread != null) {
                        thread.killDownload(killCode, this);
                    }
                    remove = false;
                    requeue = false;
                } else {
                    CnCLogger.Log.i( "com.briridor.virtuososdk.DefaultMessageHandler Not sending kill");
                }
            } catch (Exception e) {
                CnCLogger.Log.d( "com.briridor.virtuososdk.DefaultMessageHandler Exception on remove download rem " + remove + " req " + requeue, e);
                //keep remove and requeue
            }

        } else if (engineStatus.status() == 2) {
            Bundle bundle = downloadProvider.getItemBundle(this);
            if (bundle != null) {
                Bundle extraData = new Bundle();
                extraData.putInt("failure_reason", 2);
                Parcelable engVirtFile = bundle.getParcelable("download_file_data");
                if (engVirtFile != null) {
                    extraData.putParcelable("virtuoso_file", (IEngVAsset) engVirtFile);
                }
                changeStatus(2, extraData, true);
            }
            requeue = false;
        } else {
            CnCLogger.Log.i( "com.briridor.virtuososdk.DefaultMessageHandler c[ " + state.authority +"] no current download or state not downloading");
            //keep remove and requeue
        }
        if (remove) {
            CnCLogger.Log.i( "com.briridor.virtuososdk.DefaultMessageHandler signal removal of file no longer needed?");
            Bundle bundle = new Bundle();
            if (remote) {
                bundle.putBoolean("INTERNAL_FILE_REMOVED_REMOTE", true);
            }
            state.observer.downloadUpdate(this, 16, bundle);
        }
        if (requeue) {
            scheduleHandling(this);
        }
        CnCLogger.Log.i( "com.briridor.virtuososdk.DefaultMessageHandler doRemove-");
        return true;
    }

    private boolean paused = false;

    private Bundle pendingBundle= new Bundle();

    private VSInternalExtension internalExtension = null;

    private Bundle bundle = new Bundle();
    CpuMonitor.CpuInfo cpuInfo;
    private BatteryMonitor batteryMonitor;
    private DownloaderInterfaces.DownloadProvider downloadProvider;
    private CpuMonitor cpuMonitor;
    private RegistryInstance registry;
    private Settings settings;
    private BackplaneSettings backplaneSettings;
    private NetworkInfo activeNetwork;

    /**
     * Applies a bit set of changed settings. Bits 0x1 or 0x2 reload the storage quota and restart
     * its 30-second reload timer. 0x8000 reloads the maximum segment errors. 0x4 or 0x8 reload the
     * cellular quota. 0x100 or 0x200 reload the progress interval and percent. 0x1000 reapplies
     * the throttle factor. For example, flags 0x1001 reload the storage quota and the throttle
     * factor.
     */
    private boolean applyChanges(int changes)
    {
        if((changes & 2) > 0 || (changes & 1) > 0)
        {
            //Reset storage usage
            state.bytesMark = downloadProvider.getAllowedStorageQuota(this);
            state.startTime = System.nanoTime();
        }
        
        if ((changes & 0x8000) > 0) {
            state.attempts = downloadProvider.getMaxSegmentErrors();
        }

        if((changes & 8) > 0 || (changes & 4) > 0)
        {
            //Reset cellular usage
            CnCLogger.Log.d(String.format(Locale.US,"Setting quota changed. Updating allowed usage from %.0f", state.averageRate ));
            state.averageRate = downloadProvider.getAllowedCellQuota(this);
            CnCLogger.Log.d(String.format(Locale.US,"Setting quota changed. Updating allowed usage to %.0f", state.averageRate));
        }

        if (((changes & 0x200) > 0)
                || ((changes & 0x100) > 0)) {
            Bundle options = downloadProvider.getProgressUpdateConfiguration(this);
            state.listener.setUpdateInterval(options
                            .getLong("virtuososdk.progressupdate.onMillisecond"),
                    options.getInt("virtuososdk.progressupdate.onPercent"));
        }
        
        if ((changes & 0x1000) > 0) {
            int throttleVal = VirtuosoContentBox.getThrottleDownload(state.context, state.authority);
            state.listener.setThrottleFactor(throttleVal);
        }
        
        /* If not currently downloading then any change in configuration requests a resume */
        if(engineStatus.status() != 0) {
            requestRefresh();
        }
        else if(((changes & 0x20) > 0) || ((changes & 0x800000) > 0))
        {
            // While downloading, bit 0x20 asks for an enablement recheck and 0x800000 for a
            // license check. Either one restarts the thread: kill 18 when the license now fails,
            // 15 otherwise, so the next start rechecks everything. Any exception is swallowed.
            try { boolean licenseOk = true; // assume okay for enablement checking
                if((changes & 0x800000) > 0)
                {
                    // only check for license problems if needed.
                    Common.LicenseError error = new CommonUtil.LicenseVerifier(backplaneSettings, registry).verify().getLicenseState();
                    licenseOk = error.getError() == 0;
                    if (!licenseOk) CnCLogger.Log.i("Sending kill because of license failure " + error);
                }
                if(((changes & 0x20) > 0) || !licenseOk)
                {
                    CnCLogger.Log.i("Sending kill so enablement is rechecked");

                    removeCleanupMessage(this);
                    DownloadThread thread = activeThread.get();
                    if (thread != null) {
                        // use no license code if relevant
                        thread.killDownload(!licenseOk ? 18 : 15, this);
                    }
                }
            }
            catch (Exception e)
            {
                // ignored
            }
        }
        // Rescheduled in every case, including after requestRefresh, so the loop keeps draining
        // messages.
        scheduleHandling(this);
        return true;

    }

    /**
     * Reacts to a change in queue order. While downloading, the thread is restarted with kill 15
     * when the queue's next item is not the asset being fetched (uuids compared ignoring case),
     * when the queue is empty, or when force is set. Blocked, error and auth-failure states ask
     * for a forced resume. Paused re-sends the paused status with the next item, and any other
     * state just reschedules.
     */
    private boolean handleSwitch(boolean force) {
        CnCLogger.Log.i("doSwitch+ " + force);
        if(engineStatus.status() == 0) {

            try {
                String authority = activeThread.get().asset.getUuid();
                IIdentifier bndl = state.assets.getDownloadQueue().getNextDownload();
                boolean sendKill = bndl == null || !bndl.getUuid().equalsIgnoreCase(authority);

                if (sendKill || force) {
                    CnCLogger.Log.i("Sending kill");

                    removeCleanupMessage(this);
                    DownloadThread thread = activeThread.get();
                    if (thread != null) {
                        thread.killDownload(15, this);
                    }
                }

            } catch (Exception e) {
                CnCLogger.Log.dev("Exception on switch", e);
            }
        } else if(engineStatus.status() == 4) {
            CnCLogger.Log.d("Currently blocked requesting resume");
            requestRefresh();
        } else if(engineStatus.status() == 5) {
            CnCLogger.Log.d("Currently errored requesting resume");
            requestRefresh();
        } else if(engineStatus.status() == 6) {
            CnCLogger.Log.d("Currently no license requesting resume");
            requestRefresh();
        } else if(engineStatus.status() == 2) {
            CnCLogger.Log.d("Currently paused updating notification");
            Bundle notification = downloadProvider.getItemBundle(this);
            if(notification != null) {
                Bundle ntfBundle = new Bundle();
                ntfBundle.putInt("failure_reason", 2);
                Parcelable holder = notification.getParcelable("download_file_data");
                if(holder != null){
                    ntfBundle.putParcelable("virtuoso_file", (IEngVAsset ) holder);
                }
                changeStatus(2, ntfBundle, true);
            }
            scheduleHandling(this);
        } else {
            CnCLogger.Log.i("requesting next");
            scheduleHandling(this);
        }
        CnCLogger.Log.i("doSwitch-");
        return true;
    }

    /**
     * Sets the paused flag first, so checkPermissions reports 5 from now on. When not downloading
     * and not already paused, the paused status is posted at once. While downloading, kill 2 ends
     * the thread and its completion posts the paused status; if the kill throws, the status is
     * posted here instead.
     */
    private boolean handlePause() {
        CnCLogger.Log.i("doPause+");
        paused = true;
        if(engineStatus.status() != 0 && engineStatus.status() != 2) {
            postEvent(2);
        } else if (engineStatus.status() == 0) {
            try {
                DownloadThread thread = activeThread.get();

                if (thread != null) {
                    thread.killDownload(2, this);
                }
            } catch (Exception e) {
                CnCLogger.Log.dev("Exception on pause download", e);
                postEvent(2);
            }
        }
        CnCLogger.Log.i("doPause-");
        return true;
    }

    /**
     * Resumes when permissions allow. force is true for internal refreshes and false for a user
     * resume, and only a user resume clears the paused flag and turns a pause block (5) into
     * permission. A blocked engine is released when the block is cellular or storage and that
     * quota is positive again. An auth failure is lifted when the license now verifies. An error
     * state is lifted when the queue holds more entries than max-errored ones. Success moves the
     * engine to idle, and the rescheduled loop then requests the next item.
     */
    private boolean handleResume(boolean force) {
        CnCLogger.Log.i("doResume+ " + force);
        if(engineStatus.status() != 0) {

            int reason = checkPermissions();
            if(engineStatus.status() == 4){
                boolean canResume = false;
                double cell = downloadProvider.getAllowedCellQuota(this);
                double media = downloadProvider.getAllowedStorageQuota(this);
                CnCLogger.Log.d("c[ " + state.authority + "] New Storage Settings received " +
                        "store_usage[ " + String.format(Locale.US,"%1$,.2f", media ) + " ] cell_usage"+
                        "[ " + String.format(Locale.US,"%1$,.2f", cell ) + " ]");
                switch (reason) {
                    case 0:
                        canResume = true;
                        break;
                    case 1:
                        canResume = cell > 0;
                        break;
                    case 4:
                        canResume = media > 0;
                        break;
                    default:
                        break;
                }
                if (canResume) {
                    reason = 0;
                }
            }
            //Check for license error
            if(engineStatus.status() == 6)
            {
                Common.LicenseError error = new CommonUtil.LicenseVerifier(backplaneSettings, registry).verify().getLicenseState();

                if(error.getError() == 0)
                {
                    reason = 0;
                }
                else
                {
                    CnCLogger.Log.d("AUTH FAILURE " + error);
                }
            }

            //If current state is errored then check that
            //there are more queue entries than max errored ones
            if(engineStatus.status() == 5
                    && state.assets.getDownloadQueue().maxErroredCount() < state.assets.getDownloadQueue().size())
            {
                reason = 0;
            }

            if (!force && reason == 5) {
                paused = false;
                reason = 0;
            }

            // if allowed to download, send stop
            if(reason == 0)
            {
                CnCLogger.Log.i("on resume changing to idle");
                // Posting idle with DO_NOT_ISSUE_STOP_NOTIFICATON is what lets handleNone call
                // requestDownload on the next trigger.
                sendStopNotification();
            }
            else
            {
                // Only report the auth failure when the backplane authentication status is set.
                if(reason == 6 && backplaneSettings.getBackplaneAuthenticationStatus() > 0)
                {
                    if (!force && paused) paused = false;
                    setAuthFailure();
                }
                CnCLogger.Log.d("Cannot resume permissions do not allow " + reason);
            }
            scheduleHandling(this);
        } else {
            // Downloading while paused means a pause kill has not finished yet. Kill 0 is
            // recorded, and when the thread ends, handleKillCodes sees code 0 with the paused flag
            // still set and queues another Resume, which then runs against the paused status.
            if(paused) {
                try {
                    DownloadThread thread = activeThread.get();

                    if (thread != null) {
                        thread.killDownload(0, this);
                    }
                } catch (Exception e) {
                    CnCLogger.Log.dev("Exception on pause download", e);
                    Resume();
                }
            }
            CnCLogger.Log.w("Currently downloading resume is pointless!");
        }
        CnCLogger.Log.d("doResume-");
        return true;
    }

    /**
     * Reconciles a finished deletion with the engine status. While downloading, only a deletion of
     * the asset being fetched matters, and only if its queue state is no longer 0: state 2 kills
     * with 515, state 3 with 17, others with 16. A blocked engine with only max-errored items asks
     * for a refresh, otherwise it goes idle. An error engine with only max-errored items stays as
     * it is, otherwise it goes idle and reschedules.
     */
    private boolean handleDeletionComplete(int deletionId) {
        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler doDeletionComplete+" +
                " status: " + engineStatus.status() + " received deletion for id: " + deletionId);
        switch (engineStatus.status())
        {
            case 0:
            {
                CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler currently downloading");
                DownloadThread current = activeThread.get();
                if (current == null) {
                    CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler no active download thread, not sending kill");
                    scheduleHandling(this);
                    break;
                }
                int currentDownloadId = current.asset.getId();
                if (deletionId == currentDownloadId) {
                    CnCLogger.Log.w("com.briridor.virtuososdk.DefaultMessageHandler Downloader is still downloading asset " + currentDownloadId + " performing state check");
                    int currentDownloadState = state.assets.getDownloadQueue().contentstate(currentDownloadId);
                    CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler checking current download id: " + currentDownloadId + " state: " + currentDownloadState);

                    if (currentDownloadState != 0) {
                        removeCleanupMessage(this);
                        int downloadError = currentDownloadState == 3 ? 17 : 16;
                        if (currentDownloadState == 2) {
                            downloadError = 515;
                        }
                        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler sending kill: " + downloadError);
                        DownloadThread thread = activeThread.get();
                        if (thread != null) {
                            thread.killDownload(downloadError, this);
                        }
                    } else {
                        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler Not sending kill");
                    }
                } else {
                    CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler Delete not for current download, not sending kill");
                }

                break;
            }
            case 1:
                //fallthrough
            case 2:
                //fallthrough
            case 3:
                //fallthrough
            case 6:
                CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler state does not need handling " +
                        "doStateVerification:" + engineStatus.status());
                scheduleHandling(this);
                break;
            case 4:
            {
                Bundle b = downloadProvider.getItemBundle(this);
                if (b != null && b.containsKey("JUST_MAX_ERRED_ITEMS")) {
                    requestRefresh();
                } else {
                    CnCLogger.Log.dev("do deletionComplete in blocked " +
                            "state does not have valid items in queue.");
                    changeStatus(1, new Bundle(), true);
                }
                scheduleHandling(this);
                break;
            }
            case 5:
            {
                Bundle b = downloadProvider.getItemBundle(this);
                if (b != null && b.containsKey("JUST_MAX_ERRED_ITEMS")) {
                    break;
                }
                CnCLogger.Log.dev("do deletionComplete in error " +
                        "state does not have valid items to download");
                sendStopNotification();
                scheduleHandling(this);
                break;
            }
            default:
                break;
        }
        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler doDeletionComplete-");
        return true;
    }

    /**
     * After a flush, a downloading, blocked or errored engine goes back to idle with the
     * stop-notification flag and reschedules so the next item is requested. Idle, paused, disabled
     * and auth-failure statuses are kept.
     */
    private boolean handleFlushEnd()
    {
        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler c[ " + state.authority + "] doFlushEnd+");
        switch(engineStatus.status()) {
            // A download killed for the flush finishes with 517, and handleFileCompletion and
            // handleKillCodes return early for that code. Its engine status is therefore still
            // downloading when the flush ends, and this branch moves it on.
            case 0:
                //fallthrough
            case 4:
                //fallthrough
            case 5:
                sendStopNotification();
                scheduleHandling(this);
                break;
            default:
                break;
        }

        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler c[ " + state.authority + "] doFlushEnd-");
        return true;
    }

    /**
     * While downloading, the thread is killed with 517 and the loop is not rescheduled here,
     * because the download's completion calls finish, which reschedules. Case 0 then falls through
     * to the log line shared with the other states; every other state reschedules.
     */
    private boolean handleFlushStart()
    {
        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler c[ " + state.authority + "] doFlushStart+");
        boolean send = true;
        switch (engineStatus.status()) {
            case 0:
                try {
                    removeCleanupMessage(this);
                    DownloadThread th = activeThread.get();

                    if (th != null) th.killDownload(517, this);
                    send = false;

                } catch (Exception x) {
                    CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler Exception on sending kill", x);

                }
            // otherwise fallthrough
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                CnCLogger.Log.i("Not a valid state for requesting sending kill:" + engineStatus.status());

                break;
            default:
                break;
        }

        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler c[ " + state.authority + "] doFlushStart-");

        if (send) {
            scheduleHandling(this);
        }
        return true;
    }


    /**
     * Runs when no message is queued. Unless a flush is in progress, the backplane reports are
     * sent synchronously first; then a new download is requested, but only from the idle status.
     */
    private void handleNone() {

        CnCLogger.Log.i("doNone+ status:" + engineStatus.status());
        if(!state.cancelled) sendPermissionRequests();

        switch (engineStatus.status()) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                CnCLogger.Log.i("Not a valid state for requesting download. state:" + engineStatus.status());
                break;
            case 1:
                if(!requestDownload()) {
                    CnCLogger.Log.i("No file provided for download or still blocked");
                }
                break;
            default:
                break;
        }
        CnCLogger.Log.i("doNone-");
    }

    /**
     * Identifier of a progress task or a segment download. id is the segment, file or asset id;
     * priority is the task's message code (as in describeStatus), or 15 for a segment download in
     * flight. Value equality over both fields lets activeDownloads be searched and trimmed with
     * contains, indexOf and remove.
     */
    static class DownloadDependency
    {


        public final int id;
        public final int priority;


        /**
         * Clones a download dependency.
         * @param clone The object to clone
         */
        DownloadDependency(DownloadDependency clone) {
            this(clone.id, clone.priority);
        }

        /**
         * Constructor given the id of the entry and the priority for the queue entry
         * @param id The id of the queue entry
         * @param priority The priority value for the queue entry
         */
        DownloadDependency(int id, int priority)
        {
            this.id = id;
            this.priority = priority;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null) return false;
            return (o instanceof  DownloadDependency) &&
                    (id == ((DownloadDependency) o).id) &&
                    (priority == ((DownloadDependency) o).priority);
        }

        /**
         * Codes that never wait: -1, 0, ASSET_UPDATE (7), SEGMENT_UPDATE (8) and
         * SEGMENTED_ASSET_UPDATE (10). Any other priority, including 15, counts as active.
         */
        public boolean isActive()
        {
            switch(priority)
            {
                case -1:
                    //fallthrough
                case 0:
                    //fallthrough
                case 7:
                    //fallthrough
                case 8:
                    //fallthrough
                case 10:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * Whether this task must wait for `other`. SEGMENT_COMPLETE waits for a SEGMENT_UPDATE
         * with the same id. ASSET_COMPLETE waits for any 7, 8, 9, 10 or 30 entry, and
         * ASSET_SANITY_CHECK for any 7, 8, 9 or 10, with no id check. Any other priority throws
         * IllegalArgumentException. isReady only calls this for a task's own identifier, whose
         * priority is a message code.
         */
        public boolean blocks(DownloadDependency other)
        {
            switch(priority)
            {
                case -1:
                    //fallthrough
                case 0:
                    //fallthrough
                case 7:
                    //fallthrough
                case 8:
                    //fallthrough
                case 10:
                    return false;

                case 9:
                    return other.priority == 8 && other.id == id;

                case 20:
                    return other.priority == 8
                            || other.priority == 9
                            || other.priority == 10
                            || other.priority == 7
                            || other.priority == 30;

                case 30:
                    return other.priority == 8
                            || other.priority == 9
                            || other.priority == 10
                            || other.priority == 7;
                default:
                    throw new IllegalArgumentException("Not  A DownloadMessage Type");
            }
        }

        /**
         * Only SEGMENT_COMPLETE (9) may take the place of another task. asReplacement gives the
         * SEGMENT_UPDATE (8) identifier with the same id, which shouldSubmit tries to swap out of
         * the queue for the completion task.
         */
        public boolean isReplaceable()
        {
            switch(priority)
            {
                case 9:
                    return true;
                default: return false;
            }
        }

        public DownloadDependency asReplacement()
        {
            switch(priority)
            {
                case 9:
                    return new DownloadDependency(id, 8);
                default: throw new IllegalArgumentException("Not a valid replacable identifier: " + priority);

            }
        }


        @Override
        public String toString()
        {
            return "_id : " + Integer.toString(id) + ", " + "Priority : " + Integer.toString(priority);
        }

        /**
         * Consistent with equals. For example, (id 5, priority 9) gives 31 × (31 × 17 + 5) + 9 =
         * 16501.
         */
        @Override
        public int hashCode()
        {
            int result = 17;
            result = 31 * result + id;
            result = 31 * result + priority;
            return result;
        }

    }

    /**
     * A useful message wrapping object.
     */
    static final class ProgressMessage {
        /**
         * ProgressMessage is the payload of a progress task: the message code, the asset, the
         * segmented view (set only when the asset type is 4), the segment if any, the producing
         * thread and the downloader. arg carries a result code for sanity checks and completions,
         * and purgeQueue may rewrite it while the task is still queued.
         */
        final int what;
        final IEngVAsset asset;
        final IEngVSegmentedFile file;
        final IEngVirtuosoFileSegment segment;

        final DownloadThread thread;
        final DownloaderImpl downloader;
        int arg;
        ProgressMessage(int _what, IEngVAsset _asset, int _arg, DownloadThread _thread, DownloaderImpl _downloader) {
            this(_what, _asset, null, _arg, _thread, _downloader);
        }
        ProgressMessage(int _what, IEngVSegmentedFile _file, IEngVirtuosoFileSegment _segment, DownloadThread _thread, DownloaderImpl _downloader) {
            this(_what, _file, _segment, -1, _thread, _downloader);
        }
        ProgressMessage(int _what, IEngVAsset _asset, IEngVirtuosoFileSegment _segment, int _arg, DownloadThread _thread, DownloaderImpl _downloader) {
            what = _what;
            // type 4 is a segmented asset
            file = _asset.getType() == 4 ? (IEngVSegmentedFile)_asset : null;
            asset = _asset;
            segment = _segment;
            arg = _arg;
            thread = _thread;
            downloader = _downloader;
        }
        /**
         * The id is the segment's when a segment is present and the asset's otherwise. This
         * matches the id submitProgressTask picks for the task itself, because the file view is
         * the asset under another type.
         */
        DownloadDependency[] dependencies() {
            return dependenciesFor(new DownloadDependency(segment == null ? asset.getId() : segment.getId(), what));
        }

        // message codes are the ones named in describeStatus
        DownloadDependency[] dependenciesFor(final DownloadDependency dep) {
            // Only SEGMENT_COMPLETE, ASSET_COMPLETE and ASSET_SANITY_CHECK list dependencies, all
            // with the same id; codes missing from describeStatus's list throw. The list goes to
            // the base constructor, while the waiting itself is decided by DependencyPredicate
            // over activeDownloads.
            switch (dep.priority) {
                case -1:
                case 0:
                    return new DownloadDependency[0];
                case 7:
                    return new DownloadDependency[0];
                case 8:
                    return new DownloadDependency[0];
                case 9:
                    return new DownloadDependency[]{new DownloadDependency(dep.id, 8)};
                case 10:
                    return new DownloadDependency[0];
                case 20:
                    return new DownloadDependency[]{
                            new DownloadDependency(dep.id, 8),
                            new DownloadDependency(dep.id, 9),
                            new DownloadDependency(dep.id, 10),
                            new DownloadDependency(dep.id, 7),
                            new DownloadDependency(dep.id, 15),
                            new DownloadDependency(dep.id, 30),
                    };
                case 30:
                    return new DownloadDependency[]{
                            new DownloadDependency(dep.id, 8),
                            new DownloadDependency(dep.id, 9),
                            new DownloadDependency(dep.id, 10),
                            new DownloadDependency(dep.id, 7),
                            new DownloadDependency(dep.id, 15),
                    };
                default:
                    throw new IllegalArgumentException("Not  A DownloadMessage Type");
            }
        }

    }

    /**
     * A runnable task for handling file download messages. These are stored in {@link DownloaderImpl#pendingQueue}
     * where ready tasks can be given to the {@link DownloaderImpl#threadPool} for execution,
     */
    static class DownloadProgressRunnable extends CnCDependancyExecutor.DependantRunnable<DownloadDependency, DownloadProgressRunnable> implements RunnableHook.Hookable {
        final ProgressMessage message;
        final int what;
        private RunnableHook hook;
        private final String name;
        private final INamedRunnable.AssetDescriptor assetDescriptor;
        /**
         * Taken from the downloader at construction, so the task reads the flush flag, the
         * settings and the observer from the DownloadState shared with the download thread.
         */
        private final DownloadState downloadState;
        /**
         * Set by DependantTaskRunner when the task is resubmitted after a rejection, and read
         * through isRetry by ThreadPoolHook.shouldSubmit.
         */
        private boolean suspended = false;

        public <T> Result<T> getResult() {
            return (Result<T>) result;
        }

        /**
         * Set by run and null until the task has run. ThreadPoolHook checks a SEGMENT_COMPLETE
         * segment's size only when this is set.
         */
        Result result;

        /**
         * The task identifier is (AssetDescriptor.Asset_Id, message code), where Asset_Id is the
         * segment, file or asset id that submitProgressTask chose. The name and log line below
         * need describeStatus to accept the code.
         */
        public DownloadProgressRunnable(Message ms, INamedRunnable.AssetDescriptor ad, CnCDependancyExecutor.ITaskExecutionCompleteHandler oncomplete) {
            super(ms.what, oncomplete, new DownloadDependency(ad.Asset_Id, ms.what), ((ProgressMessage) ms.obj).dependencies());
            this.assetDescriptor = ad;
            // describeStatus throws IllegalArgumentException for any code it does not list, so
            // building a task for such a code fails here.
            this.name = "update_" + ad.Asset_Id + "_" + ad.Parent_Id + "_" + ms.what + "_" + describeStatus(ms.what);
            CnCLogger.Log.dev("Created  : DownloadMessage: " + Name() + "with _id " + TaskIdentifier());
            what = ms.what;
            message = (ProgressMessage) ms.obj;
            this.downloadState = message.downloader.state;
        }

        public void setResubmitted(boolean suspended) {
            this.suspended = suspended;
        }

        public boolean isRetry() {
            return this.suspended;
        }


        /**
         * Outcome of a run. It holds the task identifier, the value returned by the handler for
         * the task's code (a Boolean, or an Integer result for sanity checks and skipped tasks),
         * and any throwable the hook did not absorb.
         */
        public static class Result<T> {
            DownloadDependency identifier;
            T result;
            Throwable throwable;

            Result(DownloadDependency identifier, T result) {
                this.identifier = identifier;
                this.result = result;
            }
            public DownloadDependency identifier() {
                return identifier;
            }

            public T result() {
                return result;
            }

            public Throwable throwable() {
                return throwable;
            }
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("{ super={ ");
            sb.append(super.toString());
            sb.append(" },\r\nDownloadProgressRunnable={");
            sb.append(", name='").append(name).append('\'');
            sb.append(", assetDescriptor=").append(assetDescriptor);
            sb.append("}}");
            return sb.toString();
        }

        @Override
        public void setRunnableHook(RunnableHook hook) {
            this.hook = hook;
        }

        @Override
        public String Name() {
            return name;
        }

        @Override
        public INamedRunnable.AssetDescriptor AssetDescriptor() {
            return assetDescriptor;
        }

        public DownloadProgressRunnable self() {
            return this;
        }

        @Override
        public boolean requiresHook() {
            return true;
        }

        /**
         * Dispatches on the code between the hook's start and end callbacks. 7 re-sends the asset
         * status, 8 saves a segment, 9 handles a finished segment, 10 a timed segmented update, 20
         * completion and 30 the sanity check. Any other code yields -1 and a log entry. The hook
         * reference is dropped after one run.
         */
        @Override
        public void run() {
            Throwable ex = null;
            try {
                // Apply hook
                if (hook != null) hook.onStartRun(this, Thread.currentThread());
                CnCLogger.Log.dev("DownloadMessage: " + Name());
                // while flushing only sanity checks (30) and asset completions (20) still run
                if (this.downloadState.cancelled && this.what != 30 && this.what != 20) {
                    CnCLogger.Log.dev("DownloadMessage: " + Name() + " not running because of flush :" + this.downloadState.cancelled + " and Message: " + describeStatus(this.what));
                    result = new Result<>((DownloadDependency) TaskIdentifier(), -1);
                } else {
                    CnCLogger.Log.dev("DownloadMessage: " + Name() + " Starting " + describeStatus(this.what));

                    switch (this.what) {
                        case 7:
                            result = new Result<>((DownloadDependency) TaskIdentifier(), updateAsset());
                            break;
                        case 8:
                            result = new Result<>((DownloadDependency) TaskIdentifier(), updateSegment());
                            break;
                        case 9:
                            result = new Result<>((DownloadDependency) TaskIdentifier(), segmentProgress());
                            break;
                        case 10:
                            {
                                // only update the asset once the minimum update interval has passed
                                long elapsed = System.currentTimeMillis() - message.thread.lastProgressTime;
                                boolean updated = false;
                                // For example, with a MinimumUpdateInterval of 3000 ms and the
                                // last update 1200 ms ago, the task only records false;
                                // writeStream keeps queueing such updates, and a later one passes
                                // the check.
                                if (elapsed >= downloadState.listener.MinimumUpdateInterval) {
                                    updated = updateSegmentedAsset();
                                }
                                result = new Result<>((DownloadDependency) TaskIdentifier(), updated);
                                break;
                            }
                        case 20:
                            result = new Result<>((DownloadDependency) TaskIdentifier(), completeAsset());
                            break;
                        case 30:
                            result = new Result<>((DownloadDependency) TaskIdentifier(), sanityCheck());
                            break;
                        default:
                            result = new Result<>((DownloadDependency) TaskIdentifier(), -1);
                            CnCLogger.Log.e("UNHANDLED DOWNLOAD MESSAGE " + message);
                            break;
                    }
                    CnCLogger.Log.dev("DownloadMessage: " + Name() + " completed " + describeStatus(this.what));
                }

            } catch (Throwable e) {
                ex = e;
            } finally {
                // Call end of run hook
                if (hook != null && hook.onEndRun(this, ex) && ex != null) ex = null;
                hook = null;
                if (ex != null) {
                    if (result != null) result.throwable = ex;
                }
            }
        }

        /**
         * Handles SEGMENT_COMPLETE. It saves the segment's completion record and then decides
         * which notifications to send. progress is the completed count, capped at the total.
         */
        private boolean segmentProgress() {

            boolean fileProgress = false;
            int callbackCount = message.file.getTotalSegments();
            int progress = Math.min(message.file.getTotalSegmentsComplete(), callbackCount);

            message.segment.saveOnCompleteMessage(CommonUtil.getApplicationContext());

            // Check if we should do a progress update to the observer
            int throttleLevel = downloadState.listener.getThrottleLevel();
            // A throttle level of n reports every nth completed segment. With n = 5, counts 5, 10
            // and 15 send segmentsComplete with the file's id, status, sizes and count, along with
            // a progress notification.
            if( throttleLevel > 0 && progress % throttleLevel == 0 ) {
                Bundle extras = new Bundle();
                if(message.file != null) {
                    extras.putInt("virtuoso_file_id", message.file.getId());
                    extras.putInt("virtuoso_file_status", message.file.getDownloadStatus());
                    extras.putDouble("virtuoso_file_expected", message.file.getExpectedSize());
                    extras.putDouble("virtuoso_file_current", message.file.getCurrentSize());
                    extras.putInt("virtuoso_file_count", message.file.getTotalSegmentsComplete());
                }
                this.notifyProgress(message.file, true);
                downloadState.observer.segmentsComplete(message.downloader, extras);
                fileProgress = true;
            }
            // Also, check for percentage progress messages
            int pCount = callbackCount * downloadState.listener.MinimumUpdateIntervalPercent / 100;
            // pCount is the number of segments in one percent step. 200 segments at 1% give 2, so
            // every even count is checked, and an update goes out when the fraction complete has
            // grown by at least that percent since lastProgressPercent. With fewer than 100
            // segments at 1%, pCount is 0 and this check is skipped.
            if (downloadState.listener.MinimumUpdateIntervalPercent < 100 && pCount > 0 && progress % pCount == 0) {
                int cp = (int) (message.file.getFractionComplete() * 100.0);
                if((cp - message.thread.lastProgressPercent) >= downloadState.listener.MinimumUpdateIntervalPercent ) {
                    message.thread.lastProgressPercent = cp;
                    updateSegmentedAsset();
                    fileProgress = true;
                }
            }
            // if no event fired, fire a notification
            if( !fileProgress ) {
                this.notifyProgress(message.file, true);
            }
            return true;
        }

        /**
         * Handles SEGMENT_UPDATE. It writes the segment record through the file and sends a
         * progress notification, with no dependency on the producing thread.
         */
        private boolean updateSegment() {
            message.file.downloaderUpdateSegment(CommonUtil.getApplicationContext(), message.segment);
            this.notifyProgress(message.file, true);
            return true;
        }

        /**
         * Advances lastProgressTime first, which also gates the timed updates that writeStream
         * queues. The notification's progress flag follows the thread's fileCompleted.
         */
        private boolean updateSegmentedAsset() {
            message.thread.lastProgressTime = System.currentTimeMillis();
            message.file.downloaderUpdateSegment(CommonUtil.getApplicationContext(), message.segment);
            this.notifyProgress(message.file, message.thread.fileCompleted);
            return true;
        }

        /**
         * Handles ASSET_UPDATE for single files. The thread re-sends the asset's status, which
         * also advances lastProgressTime.
         */
        private boolean updateAsset() {
            message.thread.notifyStatus();
            return true;
        }

        /**
         * arg holds the download result. Only a success (0) on a thread that is not flushing is
         * checked; anything else passes through unchanged as the completion code. state.attempts,
         * the maximum segment errors, goes to the checker's count and length checks. A failed
         * check asks the checker for a replacement result. For segmented assets that pass, errored
         * segments are removed, and licenses are fetched when content is protected, supported and
         * not yet licensed; a failed fetch is only logged.
         */
        private int sanityCheck() {
            CnCLogger.Log.d("++ doNewAssetSanityCheck");
            int cancelReason = message.arg;
            if (cancelReason == 0 && !message.thread.isCancelled()) {
                SanityChecker checker = new SanityChecker(message.asset, downloadState);
                boolean passed = false;
                if (!checker.checkCount(downloadState.attempts)) {
                    // we must be missing some fragments
                    CnCLogger.Log.w("Error manifest incomplete");
                } else if (!checker.validateContentLengths(downloadState.attempts)) {
                    CnCLogger.Log.w("Error invalid content length");
                } else {
                    passed = true;
                    CnCLogger.Log.d(" doNewAssetSanityCheck passed");
                    if (message.asset.getType() == 4) {
                        double finalSize = checker.finalSize();
                        ((IEngVSegmentedFile) message.asset).setValidatedFinalSize(finalSize);
                    }
                }

                // Do error handling if required
                if (!passed) {
                    CnCLogger.Log.d(" doNewAssetSanityCheck failed handling invalid content");
                    cancelReason = checker.handleInvalidContent(message.thread.owner);
                }

                if (cancelReason == 0 && message.asset.getType() == 4) {
                    // flush any bad segments in a segmented asset
                    IEngVSegmentedFile hlrf = (IEngVSegmentedFile) message.asset;
                    if (hlrf.getSegmentErrorCount() > 0) {
                        CnCLogger.Log.d(" doNewAssetSanityCheck has errored segments - removing them...");
                        int flushed = checker.removeIncompleteFragments(message.thread.owner);
                        CnCLogger.Log.w("Removed incomplete Segments : " + flushed);
                    }

                    CnCLogger.Log.d("fetching licenses if needed");
                    // if the file is protected, we should make sure we have a license before continuing.
                    boolean isProtected = hlrf.isContentProtected();
                    boolean supported = hlrf.contentProtectionTypeIsSupported();
                    boolean hasLicense = hlrf.hasLicenses(downloadState.context);
                    if (isProtected && supported && !hasLicense) {
                        if (!hlrf.fetchLicenses(downloadState.context)) {
                            CnCLogger.Log.w("fetch failed for protected content. supported Protection: " + hlrf.contentProtectionTypeIsSupported());
                        } else {
                            CnCLogger.Log.d("Licenses Fetched");
                        }
                    } else {
                        CnCLogger.Log.d("Not fetching licenses protected: " + isProtected + ", supportedProtection:" + supported + ", hasLicenses:" + hasLicense);
                    }
                }
            }
            CnCLogger.Log.d("-- doNewAssetSanityCheck passed");
            return cancelReason;
        }

        /**
         * Handles ASSET_COMPLETE while holding the thread's killLock. A kill therefore lands
         * either before completion, and is replayed by handleKillCodes, or after it, and is
         * handled at once by killDownload because fileCompleted is set. The finally block always
         * clears activeThread, releases the segment provider and calls finish, which schedules the
         * next engine message.
         */
        private boolean completeAsset() {
            CnCLogger.Log.dev("c[ " + downloadState.authority + "] ++ doNewAssetComplete");
            synchronized (message.thread.killLock)
            {
                try {
                    // type 1 is a single file, type 4 a segmented asset
                    if (message.asset.getType() == 1
                            || message.asset.getType() == 4)
                        {
                            CnCLogger.Log.dev("c[ " + downloadState.authority + "]  doNewAssetComplete handle completion");
                            message.thread.handleFileCompletion(message.arg, message.asset);
                        } else {
                            // should never get here
                            CnCLogger.Log.e("c[ " + downloadState.authority + "] doAssetComplete invalid contentType[" + message.asset.getType() + "] completion reason -> " + message.arg);
                        }
                        CnCLogger.Log.dev("c[ " + downloadState.authority + "]  doNewAssetComplete handle kill");
                        message.thread.handleKillCodes(message.arg, message.thread.owner);
                } catch (Exception e) {
                    CnCLogger.Log.e("c[ " + downloadState.authority + "] Uncaught exception in Download Completion: ", e);
                } finally {
                    // compareAndSet with the value just read clears whichever thread is registered
                    // at this moment.
                    message.downloader.activeThread.compareAndSet( message.downloader.activeThread.get(), null);
                    if(message.file!=null) message.file.finalizeDownloadSegmentProvider();
                    CnCLogger.Log.dev("c[ " + downloadState.authority + "]  doNewAssetComplete requesting next");
                    message.thread.finish();
                }
            }
            CnCLogger.Log.dev("c[ " + downloadState.authority + "] -- doNewAssetComplete");
            return true;
        }

        // Sends the file's progress to the observer.
        private void notifyProgress(IEngVSegmentedFile data, boolean progress) {
            Bundle extras = new Bundle();
            extras.putParcelable("virtuoso_file", data);
            downloadState.observer.hlsProgressUpdate(message.downloader, extras, progress);
        }

        @Override
        public Object Runnable() {
            return self();
        }
    }

    /**
     * Names the progress task codes. Any other code throws IllegalArgumentException, which also
     * makes the DownloadProgressRunnable constructor fail for it.
     */
    final static String describeStatus(final int msg) {
        switch (msg) {
            case -1:
                return "NOT_SET";
            case 0:
                return "NO_MESSAGE";
            case 7:
                return "ASSET_UPDATE";
            case 8:
                return "SEGMENT_UPDATE";
            case 9:
                return "SEGMENT_COMPLETE";
            case 10:
                return "SEGMENTED_ASSET_UPDATE";
            case 20:
                return "ASSET_COMPLETE";
            case 30:
                return "ASSET_SANITY_CHECK";
            default:
                throw new IllegalArgumentException("Not  A DownloadMessage Type");
        }
    }

    /**
     * Queues SEGMENT_UPDATE without a thread reference; its handler only uses the file and the
     * segment.
     */
    protected void updateSegment(final IEngVSegmentedFile reader, final IEngVirtuosoFileSegment segment) {
        enqueueTask(new ProgressMessage(8, reader, segment, null, this));
    }

    /**
     * Queues SEGMENT_COMPLETE. If a SEGMENT_UPDATE for the same segment is still queued,
     * shouldSubmit tries to replace it; if it is running, the completion waits for it.
     */
    private void onSegmentDownloaded(final IEngVSegmentedFile reader, final IEngVirtuosoFileSegment segment, final DownloadThread dt) {
        enqueueTask( new ProgressMessage(9, reader, segment, dt, this) );
    }

    /**
     * Queues SEGMENTED_ASSET_UPDATE. A repeat call for the same segment replaces the queued task
     * in shouldSubmit while that task is still queued.
     */
    private void processSegment(final IEngVSegmentedFile reader, final IEngVirtuosoFileSegment segment, final DownloadThread dt) {
        enqueueTask(new ProgressMessage(10, reader, segment, dt, this));
    }

    /**
     * Queues ASSET_UPDATE for a single file. These tasks are not tracked as dependencies, because
     * the message has no file view.
     */
    private void onAssetSizeChanged(final IEngVAsset asset, final DownloadThread dt) {
        enqueueTask(new ProgressMessage(7, asset, -1, dt, this));
    }

    /**
     * Queues ASSET_COMPLETE directly with the given result, without a sanity check. It is used for
     * expired assets, refused permissions, and from the sanity check's completion callback.
     */
    private void handleAssetError(final IEngVAsset asset, final int arg, final DownloadThread dt) {
        enqueueTask(new ProgressMessage(20, asset, arg, dt, this));
    }

    /**
     * Queues ASSET_SANITY_CHECK with the download result. When the check finishes, the callback
     * queues ASSET_COMPLETE with the check's returned code, or with 517 if a flush started
     * meanwhile. The callback runs under stateLock.
     */
    private void handleAssetResult(final IEngVAsset asset, final int arg, final DownloadThread dt) {
        CnCDependancyExecutor.ITaskExecutionCompleteHandler handler = new CnCDependancyExecutor.ITaskExecutionCompleteHandler() {
            @Override
            public <T, E> void onCompleted(T taskIdentifier, E data) {
                CnCLogger.Log.dev("COMPLETION CALLBACK - add asset sanity check");
                if(taskIdentifier instanceof DownloadProgressRunnable) {
                    try {
                        stateLock.lock();
                        DownloadProgressRunnable.Result result  = ((DownloadProgressRunnable) taskIdentifier).getResult();
                        CnCLogger.Log.dev("ADD ASSET COMPLETE");
                        // a flushed download completes with code 517 instead of the sanity check result
                        handleAssetError(asset, (state.cancelled ? 517 : ((Integer) result.result()).intValue()), dt);
                    } finally {
                        stateLock.unlock();
                    }
                }
            }
        };
        enqueueTask(new ProgressMessage(30, asset, arg, dt, this), handler);
    }

    /**
     * During a flush only completion (20) and sanity check (30) tasks are submitted; other
     * progress messages are dropped, and a null message is ignored.
     */
    private void enqueueTask(final ProgressMessage message, final CnCDependancyExecutor.ITaskExecutionCompleteHandler handler) {
        if (message != null) {
            if (!this.state.cancelled || message.what == 20 || message.what == 30) {
                submitProgressTask(createObjectMessage(message.what, message), handler);
            }
        }
    }

    private void enqueueTask(final ProgressMessage message) {
        enqueueTask(message, null);
    }

    /**
     * True when the segment's current size equals its content length as compared by DoubleCompare.
     * A mismatch is logged and gives false.
     */
    private boolean isSegmentComplete(IEngVirtuosoFileSegment segment) {
        boolean ok = true;
        double expected = segment.getContentLength();
        double size = segment.getCurrentSize();
        if( !CommonUtil.DoubleCompare.equals(size,expected) ) {
            CnCLogger.Log.w("Current size does not match content length: " +
                    "current size: " + size +
                    ", content length: " + expected);
            ok = false;
        }
        return ok;
    }

    /**
     * Called on the submitting thread when the progress pool refuses a task. After cleanup has
     * cancelled the handler nothing is resubmitted. Otherwise the task goes to rejectExecutor,
     * which resubmits it marked as a retry.
     */
    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        CnCLogger.Log.dev("Rejected Execution for " + r.toString());
        if(((DownloadHandler) handler).isCancelled()) {
            CnCLogger.Log.dev("Shutting down so not rescheduling");
        } else {
            rejectExecutor.submit(new DependantTaskRunner(r, executor, stateLock));
        }
    }

	/**
	 * Admission and dependency control for the progress pool. shouldSubmit filters duplicates and
	 * registers each admitted task's identifier in the shared list. allowExecution blocks the pool
	 * thread until that identifier is ready. onAfterExecute removes the identifier and signals the
	 * waiters. All access to the lists happens under the shared lock.
	 */
	private static class ThreadPoolHook implements CnCThreadPoolExecutor.Hook
	{
		private CnCReentrantLock lock;
		private List<DownloadDependency> dependencies;
		private CnCReentrantLock.AwaitableCondition dependencyCondition;
		private List<DownloadDependency> retryTasks;
		private CnCThreadPoolExecutor executor;
		private OrderedBlockingDeque<DownloadProgressRunnable> queue;
		private boolean shuttingDown = false;

		public ThreadPoolHook(CnCReentrantLock lock, List<DownloadDependency> dependencies, List<DownloadDependency> retryTasks,
				CnCReentrantLock.AwaitableCondition dependencyCondition, CnCThreadPoolExecutor executor, OrderedBlockingDeque<DownloadProgressRunnable> queue)
		{
			this.lock = lock;
			this.dependencies = dependencies;
			this.retryTasks = retryTasks;
			this.dependencyCondition = dependencyCondition;
			this.executor = executor;
			this.queue = queue;
		}

		/**
		 * After this call, an interrupted dependency wait lets the task run instead of refusing
		 * it.
		 */
		public void markShuttingDown()
		{
			shuttingDown = true;
		}

		public void release()
		{
			executor = null;
			queue = null;
		}

		@Override public void onStartRun(Runnable r, Thread t)
		{
			if(r instanceof INamedRunnable)
				CnCLogger.Log.dev(threadTag() + "Starting Run for " + ((INamedRunnable)r).Name() + " thread : "  + t.getName());
		}

		/**
		 * Returning false means an exception thrown by a task is never absorbed here and stays on
		 * its Result.
		 */
		@Override public boolean onEndRun(Runnable r, Throwable t)
		{
			if(r instanceof INamedRunnable)
				CnCLogger.Log.dev(threadTag() + "Ending Run for " + ((INamedRunnable)r).Name());

			return false;
		}

		// Blocks the worker until the task's dependencies have completed.
		@Override public boolean allowExecution(Runnable r)
		{
			if(r instanceof CnCDependancyExecutor.DependantTask)
			{
				boolean allow = true;
				String idString = threadTag();

				try
				{
					lock.lock();
					DownloadProgressRunnable progRun = (DownloadProgressRunnable) ((CnCDependancyExecutor.DependantTask) r).Runnable();
					CnCLogger.Log.dev(idString + " - Permit Execution request for " + progRun);
					CnCLogger.Log.dev(idString + " - Permit Execution dependencies list :  " + dependencies);
					CnCLogger.Log.dev(idString + "awaiting dependancyCondition");

					dependencyCondition.awaitUntil(progRun.TaskIdentifier());

					CnCLogger.Log.dev(idString + "dependancyCondition okay");

					if(!allow)
					{
						throw new RuntimeException("Execution not allowed");
					}
				} catch(InterruptedException ex)
				{
					// An interrupt during shutdown lets the task run. Any other interrupt refuses
					// execution and prints the stack trace.
					if(!shuttingDown)
					{
						CnCLogger.Log.e(idString + " Permit Execution request interrupted .");
						ex.printStackTrace();
						allow = false;
					} else
					{
						CnCLogger.Log.v(idString + " Permit execution request interrupted for shutdown");
						allow = true;
					}
				} finally
				{
					lock.unlock();
				}

				CnCLogger.Log.dev(idString + " Permit Execution request okay = " + allow);

				return allow;
			}

			return true;
		}

		@Override public void onBeforeExecute(Thread t, Runnable r)
		{
			if(r instanceof CnCDependancyExecutor.DependantTask)
			{
				CnCDependancyExecutor.DependantTask task = (CnCDependancyExecutor.DependantTask) r;
				CnCLogger.Log.dev(threadTag() + "Starting Execution for " + task.TaskIdentifier() + " named: "  + ((INamedRunnable)task.Runnable()).Name() + " in thread : "  + t.getName());
			}
		}

		/**
		 * Only tasks with a file view were registered by shouldSubmit, so only they are removed;
		 * indexOf removes the first of any duplicate entries. The signal goes out for every
		 * finished progress task so that waiting tasks re-evaluate the predicate.
		 */
		@Override public void onAfterExecute(Runnable r, Throwable t)
		{
			if(r instanceof CnCDependancyExecutor.DependantTask)
			{
				try
				{
					lock.lock();

					Runnable wrapped = ((CnCDependancyExecutor.DependantTask) r).Runnable();

					if(wrapped instanceof DownloadProgressRunnable)
					{
						DownloadProgressRunnable progRun = (DownloadProgressRunnable) wrapped;
						if(progRun.message.file != null)
						{
							CnCLogger.Log.dev(threadTag() + "Ending Execution  for " + progRun.TaskIdentifier() + " named: "  + progRun.Name() +  " of type "+ DownloaderImpl.describeStatus(progRun.what));
							int index = dependencies.indexOf(progRun.TaskIdentifier());

							if(index >= 0)
							{
								dependencies.remove(index);
								CnCLogger.Log.dev(threadTag() + " Removed "  + progRun.TaskIdentifier() + " from dependency list.");
							} else
								CnCLogger.Log.w(threadTag() + " could NOT remove "  + progRun.TaskIdentifier() + " from dependency list index less than 0.");

							// A finished SEGMENT_COMPLETE whose segment size differs from its
							// content length is only logged here; nothing is retried.
							if(progRun.what == 9 && progRun.message.segment != null && progRun.getResult() != null)
							{
								CnCLogger.Log.dev(threadTag() + "onEndRun Unregistering  " + progRun.message.segment.getId() + " from loaded set");

								if(!isSegmentComplete(progRun.message.segment))
								{
									CnCLogger.Log.e(threadTag() + "onEndRun of  SEGMENT_COMPLETE " + progRun.message.segment.getId() + " is not  correct size");
								}
							}

							CnCLogger.Log.dev(threadTag() + " onAfterExecute Removing tracker of  " + progRun.Name());
							CnCLogger.Log.dev(threadTag() + "onAfterExecute Tracking Progress Runnables  " + dependencies.size());
						}

						CnCLogger.Log.dev(threadTag() + "onAfterExecute Signalling conditions for continue");

						dependencyCondition.signalAwaitableConditon();
					}
				} finally
				{
					lock.unlock();
				}
			}
		}

		private boolean isSegmentComplete(IEngVirtuosoFileSegment segment)
		{
			boolean isComplete = true;
			double contentLength = segment.getContentLength();
			double currentSize = segment.getCurrentSize();

			if(!CommonUtil.DoubleCompare.equals(currentSize, contentLength))
			{
				CnCLogger.Log.w("Current size does not match content length: current size: " + currentSize + ", content length: " + contentLength);
				isComplete = false;
			}

			return isComplete;
		}

		// Swaps a queued task with the same identifier for the newer one.
		private boolean replaceTask(final DownloadProgressRunnable task, final DownloadDependency dependency)
		{
			boolean replaceOkay = false;
			try
			{
				lock.lock();

				// The filter is offered the queued entries. For the one whose identifier equals
				// `dependency`, it returns a replacement FutureTask built from that entry around
				// the new task; for every other entry it returns null, which leaves it in place.
				// If no queued entry matches, replace reports false and the caller submits the
				// task instead.
				replaceOkay = queue.replace(task, new Filter() {
					public Runnable replacementFor(Runnable existing)
					{
						if(((IDependancyRunnable)existing).TaskIdentifier().equals(dependency))
						{
							return executor.createReplacementTask((FutureTask) existing, task);
						}

						return null;
					}

					@Override public Object apply(Object matched)
					{
						return replacementFor((Runnable) matched);
					}
				});
			}
			finally
			{
				lock.unlock();
			}

			return replaceOkay;
		}

		private String threadTag()
		{
			return " ThreadId: (" + Thread.currentThread().getId() + ") ";
		}

		/**
		 * Decides whether a new progress task enters the pool. Tasks without a file view always
		 * enter and are not tracked. A task whose identifier is already tracked replaces its
		 * queued twin when one is still queued, and is submitted anew otherwise. A held-back
		 * identifier admits only a retry. A SEGMENT_COMPLETE tries to replace a queued
		 * SEGMENT_UPDATE of the same segment. Every admitted identifier is added, so a submission
		 * after a failed replace adds a second entry.
		 */
		@Override public boolean shouldSubmit(Runnable r)
		{
			String idString = threadTag();
			boolean allow = true;

			try
			{
				lock.lock();

				if(!(r instanceof DownloadProgressRunnable))
				{
					return allow;
				}

				DownloadProgressRunnable progRun = (DownloadProgressRunnable) r;

				if(progRun.message.file != null)
				{
					if(dependencies.contains(progRun.TaskIdentifier()))
					{
						boolean replaced = replaceTask(progRun, (DownloadDependency) progRun.TaskIdentifier());
						allow = !replaced;

						CnCLogger.Log.dev(idString + "NOT Storing submission of " + progRun.Name() + " one already submitted for processing. Tried replace with result " + replaced);
					} else if(retryTasks.contains(progRun.TaskIdentifier()))
					{
						if(progRun.isRetry())
						{
							CnCLogger.Log.dev(idString + " Storing submission of Retry : " + progRun.Name());
							retryTasks.remove(progRun.TaskIdentifier());
							allow = true;
						} else
						{
							CnCLogger.Log.dev(idString + "NOT Storing submission of " + progRun.Name() + " one already awaiting retry.");
							allow = false;
						}
					} else if(((DownloadDependency) progRun.TaskIdentifier()).isReplaceable() && dependencies.contains(((DownloadDependency) progRun.TaskIdentifier()).asReplacement()))
					{
						boolean replaced = replaceTask(progRun, ((DownloadDependency) progRun.TaskIdentifier()).asReplacement());
						allow = !replaced;
						CnCLogger.Log.dev(idString + "NOT Storing submission of " + progRun.Name() + " upgrading already submitted task for processing. Tried replace with result " + replaced);
					} else
					{
						CnCLogger.Log.dev(idString + " Storing submission of : " + progRun.Name());
					}

					if(allow)
					{
						dependencies.add(new DownloadDependency((DownloadDependency) progRun.TaskIdentifier()));
					}
					return allow;
				}
				return true;
			} finally
			{
				lock.unlock();
			}
		}

		@Override public void onSubmitted(Runnable original, Future<?> future)
		{
			if(original instanceof INamedRunnable)
				CnCLogger.Log.dev(threadTag() + "Submitted " + ((INamedRunnable)original).Name() + " for Execution");
		}
	}

	// Drains queued progress tasks of assets that have left the download queue; tasks that are kept get a new result state.
	private void purgeQueue(boolean forced)
	{
		try
		{
			// Runs under stateLock, so the hook cannot register or release identifiers while
			// entries are drained. For each queued task the asset's queue state is read, and state
			// 0 leaves the task untouched.
			stateLock.lock();
			ArrayList list = new ArrayList<>(pendingQueue.size());
			pendingQueue.drainToConditonally(list, new Filter() {
				public Boolean shouldDrain(DownloadProgressRunnable runnable)
				{
					ProgressMessage request = runnable.message;
					int contentstate = DownloaderImpl.this.state.assets.getDownloadQueue().contentstate(request.asset.getId());
					if(contentstate != 0)
					{
						// Progress updates of an asset that left the queue are drained and their
						// identifier dropped from activeDownloads, so completions waiting on them
						// are no longer held up.
						if(request.what != 30 && request.what != 20)
						{
							Iterator iterator = DownloaderImpl.this.activeDownloads.iterator();
							while(iterator.hasNext())
							{
								if(iterator.next().equals(runnable.TaskIdentifier()))
								{
									iterator.remove();
									break;
								}
							}
							return true;
						}
						// Sanity checks and completions stay queued with their result rewritten:
						// 17 for state 3, 16 otherwise, or 515 when the removal was forced. For
						// example, a forced purge of an asset in state 1 leaves its ASSET_COMPLETE
						// carrying 515.
						int resultState = contentstate == 3 ? 17 : 16;
						if(forced)
						{
							resultState = 515;
						}
						switch(contentstate)
						{
							case -1:
							case 1:
							case 2:
							case 3:
								request.arg = resultState;
								break;
							default:
								CnCLogger.Log.e("invalid purge");
								break;
						}
					}
					return false;
				}

				@Override public Object apply(Object o)
				{
					return shouldDrain((DownloadProgressRunnable) ((CnCDependancyExecutor.DependantTask) o).Runnable());
				}
			});
		} finally
		{
			// Signalled in the finally block, so waiting tasks re-check their dependencies even if
			// draining threw.
			awaitCondition.signalAwaitableConditon();
			stateLock.unlock();
		}
	}

	/**
	 * Wraps a progress message into a DownloadProgressRunnable. The identifier id is the
	 * segment's, else the file's, else the asset's; the parent id is always the asset's. A message
	 * without a payload is ignored.
	 */
	private void submitProgressTask(Message message, CnCDependancyExecutor.ITaskExecutionCompleteHandler handler)
	{
		if(message != null && message.obj != null)
		{
			ProgressMessage request = (ProgressMessage) message.obj;
			int id;
			if(request.segment != null)
			{
				id = request.segment.getId();
			} else if(request.file != null)
			{
				id = request.file.getId();
			} else
			{
				id = request.asset.getId();
			}
			int assetId = request.asset.getId();
			threadPool.submit(new DownloadProgressRunnable(message, new INamedRunnable.AssetDescriptor(id, assetId), handler));
		}
	}

	// Replaces the thread pools if the given download thread is still registered as the active one.
	private void recoverDownloader(DownloadThread thread)
	{
		CnCLogger.Log.i("+checkRecoverDownloader");
		// Acts only when the engine is idle and the thread killed ten seconds earlier is still the
		// registered one. Both pools are shut down at once and the old thread interrupted. Fresh
		// pools and a hook are then built on the same lock, lists and condition, so dependency
		// bookkeeping carries over.
		if(engineStatus.status() == 1)
		{
			DownloadThread current = activeThread.get();
			if(current != null && current.getId() == thread.getId())
			{
				CnCLogger.Log.w("Trying to clean up hanging download thread");
				try
				{
					activeThread.compareAndSet(current, null);
					downloadExecutor.shutdownNow();
					threadPool.shutdownNow();
					current.interrupt();
				} catch(Exception e)
				{
					CnCLogger.Log.e("checkRecoverDownload: Issue closing down old threadpools", e);
				}
				try
				{
					DownloadSpec spec = DownloadSpec.Instance();
					int maxDownloadThreads = spec.getMaxDownloadThreads(settings);
					downloadExecutor = new CnCThreadPoolExecutor(maxDownloadThreads, maxDownloadThreads, new CnCThreadFactory("downld"));
					pendingQueue = new OrderedBlockingDeque<>();
					threadPool = new CnCDependancyExecutor(spec.getMinimumUpdateThreads(), spec.getMinimumUpdateThreads(), new CnCThreadFactory("upd", 6), pendingQueue);
					poolHook = new ThreadPoolHook(stateLock, activeDownloads, waitingTasks, awaitCondition, threadPool, pendingQueue);
					threadPool.setHook(poolHook);
					threadPool.setRejectedExecutionHandler(this);
				} catch(Exception e)
				{
					CnCLogger.Log.e("checkRecoverDownload: Issue restarting threadpools. Downloader will not operate.", e);
				}
				scheduleHandling(this);
			}
		}
		CnCLogger.Log.i("-checkRecoverDownloader");
	}

	/**
	 * Starts the next download if the engine may. It returns false without starting during a
	 * flush, when the backplane is active but the device is not download-enabled, when a thread is
	 * still registered, while a block or license failure persists, or when the provider offers no
	 * file. A live leftover thread is killed with 15 and checked again in ten seconds; a dead one
	 * is cleared and the loop rescheduled.
	 */
	private boolean requestDownload()
	{
		CnCLogger.Log.i("requestDownload+");
		if(state.cancelled)
		{
			CnCLogger.Log.d("requestDownload- flush in progress: will wait..");
			return false;
		}
		if(!backplaneSettings.getBackplaneFeatureDisabled() && !backplaneSettings.getDownloadEnabled())
		{
			CnCLogger.Log.d("requestDownload- device is not download enabled.");
			return false;
		}
		DownloadThread current = activeThread.get();
		if(current != null)
		{
			CnCLogger.Log.e("requestDownload- Download Request while current download in progress. Forcing restart!!");
			if(current.isAlive())
			{
				CnCLogger.Log.d("requestDownload- thread still appears to be alive");
				removeCleanupMessage(this);
				current.killDownload(15, this);
				scheduleRecoveryCheck(this, current);
			} else
			{
				CnCLogger.Log.d("requestDownload- thread dead, resetting state");
				removeCleanupMessage(this);
				activeThread.compareAndSet(activeThread.get(), null);
				scheduleHandling(this);
			}
			return false;
		}
		double allowedCellQuota = downloadProvider.getAllowedCellQuota(this);
		double allowedStorageQuota = downloadProvider.getAllowedStorageQuota(this);
		CnCLogger.Log.d("c[ " + state.authority + "] New Storage Settings received store_usage[ "
				+ String.format(Locale.US, "%1$,.2f", Double.valueOf(allowedStorageQuota)) + " ] cell_usage[ "
				+ String.format(Locale.US, "%1$,.2f", Double.valueOf(allowedCellQuota)) + " ]");
		// In the blocked status, a cellular or storage block counts as lifted when that quota is
		// positive. For example, reason 4 with 5 MB of storage quota left lets the download start.
		if(engineStatus.status() == 4)
		{
			boolean unblocked = false;
			int reason = checkPermissions();
			switch(reason)
			{
				case 0:
					unblocked = true;
					break;
				case 1:
					unblocked = allowedCellQuota > 0.0;
					break;
				case 4:
					unblocked = allowedStorageQuota > 0.0;
					break;
				default:
					break;
			}
			if(!unblocked)
			{
				CnCLogger.Log.d("requestDownload- still blocked " + reason);
				return false;
			}
		}
		if(engineStatus.status() == 6)
		{
			Common.LicenseError licenseState = new CommonUtil.LicenseVerifier(backplaneSettings, registry).verify().getLicenseState();
			if(licenseState.getError() != 0)
			{
				CnCLogger.Log.d("requestDownload- still blocked " + licenseState);
				return false;
			}
		}
		Bundle itemBundle = downloadProvider.getItemBundle(this);
		// The item bundle may carry progress settings, which apply before any thread starts.
		if(itemBundle != null)
		{
			if(itemBundle.containsKey("segment_download_progress_rate"))
			{
				state.listener.setThrottleLevel(itemBundle.getInt("segment_download_progress_rate"));
			}
			if(itemBundle.containsKey("virtuososdk.progressupdate.onMillisecond"))
			{
				state.listener.setMinimumUpdateInterval(itemBundle.getLong("virtuososdk.progressupdate.onMillisecond"));
			}
			if(itemBundle.containsKey("virtuososdk.progressupdate.onPercent"))
			{
				state.listener.setMinimumUpdateIntervalPercent(itemBundle.getInt("virtuososdk.progressupdate.onPercent"));
			}
			Parcelable parcelable = itemBundle.getParcelable("download_file_data");
			// A file is offered. The quota accounting is reset to the provider's current quotas,
			// with used and reserved amounts back to zero, and the segment error limit is reloaded
			// before the thread is created.
			if(parcelable != null)
			{
				state.bytesMark = allowedStorageQuota;
				state.startTime = System.nanoTime();
				state.averageRate = allowedCellQuota;
				state.peakRate = 0.0;
				state.speedAverage = 0.0;
				state.lastRate = 0.0;
				state.expectedSize = 0.0;
				state.attempts = downloadProvider.getMaxSegmentErrors();
				IEngVAsset asset = (IEngVAsset) parcelable;
				CnCLogger.Log.i("c[ " + state.authority + "] Creating download thread for " + asset.getUuid());
				// compareAndSet from null ensures there is only one thread. A failure throws
				// UnhandledDownloadException, which the message handler catches and logs.
				if(!activeThread.compareAndSet(null, new DownloadThread(asset, this, state)))
				{
					throw new UnhandledDownloadException("Download thread is still active");
				}
				// The status becomes downloading before the thread starts, so messages handled
				// meanwhile see status 0.
				postEvent(0);
				expiryTime = Long.MAX_VALUE;
				// Computes the effective expiry from the asset's expiry fields; once that time has
				// passed, checkPermissions tells the provider.
				expiryTime = PermissionManager.effectiveExpiry(asset.getEad(), asset.getEap(), asset.getEndWindow(),
						asset.getCompletionTime(), asset.getFirstPlayTime());
				activeThread.get().setPriority(state.listener.getThreadPriority());
				activeThread.get().start();
				CnCLogger.Log.i("requestDownload-");
				return true;
			}
			// No file was offered. A queue holding only max-errored items plus one of the three
			// flagged kinds blocks the engine (4). Only max-errored items put it in error (5).
			// Otherwise the status is left as it is.
			if(itemBundle.containsKey("JUST_MAX_ERRED_ITEMS_WITH_MDA"))
			{
				CnCLogger.Log.d("c[" + state.authority + "] no file provided as queue only has erred and mda items.");
				postEvent(4);
			} else if(itemBundle.containsKey("JUST_MAX_ERRED_ITEMS_WITH_MAD"))
			{
				CnCLogger.Log.d("c[" + state.authority + "] no file provided as queue only has erred and mad items.");
				postEvent(4);
			} else if(itemBundle.containsKey("JUST_MAX_ERRED_ITEMS_WITH_MAC"))
			{
				CnCLogger.Log.d("c[" + state.authority + "] no file provided as queue only has erred and mac items.");
				postEvent(4);
			} else if(itemBundle.containsKey("JUST_MAX_ERRED_ITEMS"))
			{
				CnCLogger.Log.d("c[" + state.authority + "] no file provided as queue only has erred items.");
				postEvent(5);
			} else
			{
				CnCLogger.Log.d("c[" + state.authority + "] no file provided.");
			}
		}
		CnCLogger.Log.i("requestDownload-");
		return false;
	}

	/**
	 * Status changes posted this way are suppressed when the status does not actually change.
	 */
	private void postEvent(int code)
	{
		postEventWithBundle(code, null);
	}

	private void postEventWithBundle(int code, Bundle toPost)
	{
		changeStatus(code, toPost, false);
	}

	private String statusName(int status) {
		String statusName = "INVALID";
		switch (status) {
		case 0:
			statusName = "DOWNLOADING";
			break;
		case 1:
			statusName = "IDLE";
			break;
		case 2:
			statusName = "PAUSED";
			break;
		case 3:
			statusName = "DISABLED";
			break;
		case 4:
			statusName = "BLOCKED";
			break;
		case 5:
			statusName = "ERROR";
			break;
		case 6:
			statusName = "AUTH_FAILURE";
			break;
		}
		
		return statusName;
	}
	
	private void logStatusChange(int newStatusValue)
	{
		String log = "OLD: " + statusName(engineStatus.status());
		log += " NEW: " + statusName(newStatusValue);

		String logTag = "com.briridor.virtuososdk.HARNESS_NOTIFICATION_SENDER";
		String logMsg = log;
		
		CnCLogger.Log.d(logTag, logMsg);
	}
	
	/**
	 * Notifies only when the status changes, unless alwaysSend is set. Going from idle straight to
	 * error adds DO_NOT_ISSUE_STOP_NOTIFICATON to the bundle. engineStatus is updated before the
	 * observer is called, and the observer receives a separate status object carrying the same
	 * bundle, as a change with mask 0.
	 */
	private void changeStatus(int newStatus, Bundle bundle2, boolean alwaysSend){
		CnCLogger.Log.d( "c[ " + state.authority+ "] Engine changing status: from "
			    + engineStatus.status() + " to " + newStatus);
		 if((newStatus != engineStatus.status()) || alwaysSend){
			logStatusChange(newStatus);
			Bundle bundle;
			if (bundle2 == null) {
				bundle = new Bundle();
			} else {
				bundle = bundle2;
			}
			if((engineStatus.status() == 1) && (newStatus == 5)) {
				bundle.putBoolean("DO_NOT_ISSUE_STOP_NOTIFICATON", true);
			}
			engineStatus.setStatus(newStatus);
			engineStatus.setExtras(bundle);
			VirtuosoEngineStatus status = new VirtuosoEngineStatus();
			status.setExtras(bundle);
			status.setStatus(newStatus);
			notifyAssetChange(0, status);
		 } else {
		    CnCLogger.Log.i("Status is the same not sending status change");
		 }
	}
	
	/**
	 * Reads the feature flags from the registry as a decimal string. An empty or missing value
	 * means 0, and a non-numeric one makes Integer.parseInt throw NumberFormatException.
	 */
	int getFeatureFlags() {
		int flags;
		String flagsString = registry.get("sdkfeatureflags");
		if (TextUtils.isEmpty(flagsString)) {
			flags = 0;
		} else {
			flags = Integer.parseInt(flagsString);
		}
		return flags;
	}
	
	/**
	 * With feature bit 1 set, failures routed through this helper block the engine (4). Without it
	 * they post error (5) and then idle with the stop-notification flag, so the error is reported
	 * and the engine ends up idle.
	 */
	private void setStatusFromFeatures(Bundle bundle) {
		if (1 == (getFeatureFlags() & 1)) {
			postEventWithBundle(4, bundle);
		} else {
			postEventWithBundle(5, bundle);
			sendStopNotification();
		}
	}
	
	private void setIdle() {
		postEvent(1);		
	}
	
	/**
	 * Posts idle with DO_NOT_ISSUE_STOP_NOTIFICATON set. It is used whenever the engine should
	 * move on to the next item.
	 */
	private void sendStopNotification()
	{
		Bundle bundle = new Bundle();
		bundle.putBoolean("DO_NOT_ISSUE_STOP_NOTIFICATON", true);
		postEventWithBundle(1, bundle);
	}

	
	/**
	 * Wraps a change of type `mask` with its data for the observer. The callers here use 0 for
	 * status, 1 for the permission result, 2 for asset status, 3 for completion and 37 from
	 * startDownload.
	 */
	private void notifyAssetChange(int mask, Parcelable update){
		Bundle bundle = new Bundle();
		bundle.putInt("download_update_type", mask);
		bundle.putParcelable("download_update_data", update);
		state.observer.downloadUpdate(this, mask, bundle);
	}
		
	public void setAuthFailure() {
		postEvent(6);
	}
	
	/**
	 * Only leaves the auth-failure status, by setting idle on engineStatus directly; no change
	 * notification is sent.
	 */
	public void clearAuthFailure() {
		if (engineStatus.status() == 6) {
			if (0 != 0) {
				setIdle();
			} else {
				engineStatus.setStatus(1);
			}
		}
	}
	
	/**
	 * Merges test overrides into `bundle` and fires the callbacks that match what changed. A
	 * charging value fires connect or disconnect when it differs from the stored one or is new;
	 * for example, stored false and new true calls onPowerConnected. A battery level fires
	 * onBatteryLevelChanged when it is different or new. Callbacks run after the merge, so the
	 * permission checks they trigger read the new values. enable_download_wifi also switches the
	 * device's Wi-Fi through WifiManager.
	 */
	@Override
	public void setTestSettings(final Bundle bundle) {
		boolean firePowerConnected = false;
		boolean firePowerDisconnected = false;
		boolean fireBatteryLevelChange = false;
		if(bundle != null) {
			if(this.bundle.containsKey("battery_charging") && bundle.containsKey("battery_charging")){
				boolean oldPower = this.bundle.getBoolean("battery_charging");
				boolean newPower = bundle.getBoolean("battery_charging");
				if(newPower != oldPower){
					if(newPower){
						firePowerConnected = true;
					}
					else{
						firePowerDisconnected = true;
					}
				}
			}
			else if(bundle.containsKey("battery_charging")){
				if(bundle.getBoolean("battery_charging")){
					firePowerConnected = true;
				}
				else{
					firePowerDisconnected = true;
				}
			}
			if(this.bundle.containsKey("battery_level") && bundle.containsKey("battery_level")){
				int oldLevel = this.bundle.getInt("battery_level");
				int newLevel = bundle.getInt("battery_level");
				if(newLevel != oldLevel){
					fireBatteryLevelChange = true;
				}
			}
			else if(bundle.containsKey("battery_level")){
				fireBatteryLevelChange = true;
			}
			
			this.bundle.putAll(bundle);
			if(this.bundle.containsKey("enable_download_wifi")){
				WifiManager wifiManager = (WifiManager) CommonUtil.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				if(wifiManager != null){
					wifiManager.setWifiEnabled(this.bundle.getBoolean("enable_download_wifi"));
				}
			}
		}
		
		if (firePowerConnected) {
			onPowerConnected();
		}
		if (firePowerDisconnected) {
			onPowerDisconnected();
		}
		if (fireBatteryLevelChange) {
			onBatteryLevelChanged(DownloaderImpl.this.bundle.getInt("battery_level"));
		}
	}
	
	/**
	 * Drops every override. checkPermissions and powerStatusOK then read the real monitors, and
	 * writeStream's cell and Wi-Fi switches default to allowed.
	 */
	@Override
	public void clearTestSettings() {
		bundle.clear();
		
	}
	
	private Bundle clientHeaders = null;

	/**
	 * Stores the new threshold where checkPermissions reads it, then runs the battery-change path,
	 * which lifts a block when downloads are now permitted.
	 */
	@Override
	public void BatterySettingChanged() {
		pendingBundle.putInt("battery_threshold", settings.getBatteryThresholdAsInt());
		onBatteryLevelChanged(-1);
		
	}

	/**
	 * Until this runs, pendingBundle has no battery_threshold, so checkPermissions blocks on
	 * battery (2). It then restores the status persisted in the registry: a missing or unreadable
	 * value means idle, and a stored paused status also sets the paused flag. The final
	 * scheduleHandling starts the message loop.
	 */
	@Override
	public void InitiliazationComplete() {
		pendingBundle.putInt("battery_threshold", settings.getBatteryThresholdAsInt());	
		
		this.setClientConfiguration(settings.getGlobalRequestHeaders(), settings.getHTTPConnectionTimeout(), settings.getHTTPSocketTimeout());
		
		String persistedState = registry.get("downloader_init_state");
		int state = 1;
		try {
			state = Integer.parseInt(persistedState);
		} catch (Exception e) {
			CnCLogger.Log.w("error parsing state defaulting to IDLE");
		}
		
		if (state == 1) {
			this.setIdle();
		} else {
			paused = (state == 2);
			postEvent(state);
		}
		scheduleHandling(this);
	}

	/**
	 * Shuts the downloader down in two phases. Right away: the permission check is cancelled, the
	 * CPU observer removed, the handler cancelled so later posts are ignored, the hook told that
	 * interrupted waits are a shutdown, and the active thread suspended (so finish schedules
	 * nothing) and killed with 519; the three plain executors then shut down. A background thread
	 * waits up to 60 s for the download pool and 10 s for the thread's latch, drains the progress
	 * pool with the hook detached, drops references, quits the handler thread and calls
	 * observer.cleanupComplete.
	 */
	@Override
	public void cleanup(final DownloaderInterfaces.IDownloaderCleanupObserver observer) {
		CnCLogger.Log.d("Called cleanup on downloader");
		removeCleanupMessage(this);
		cpuMonitor.removeObserver(this);
		((DownloadHandler) handler).cancel();
		poolHook.markShuttingDown();
		final DownloadThread activeDownload = activeThread.get();
		if(activeDownload != null) {
			try {
				activeDownload.setSuspended(true);
				activeDownload.killDownload(519, this);
			} catch (Exception e) {
			}
		}
		rejectExecutor.shutdownNow();
		serviceExecutor.shutdownNow();
		downloadExecutor.shutdownNow();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					downloadExecutor.awaitTermination(60, TimeUnit.SECONDS);
				} catch (InterruptedException e1) {
					CnCLogger.Log.w("Exception while awaiting thread pool termination");
				}
				downloadExecutor = null;
				if(activeDownload != null) {
					try {
						activeDownload.getStartLatch().await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						CnCLogger.Log.w("Exception while awaiting download thread termination");
					}
				}

				activeThread.set(null);
				threadPool.setHook(null);
				threadPool.shutdown();
				try {
					threadPool.awaitTermination(60, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					CnCLogger.Log.w("Exception while awaiting thread pool termination");
				}
				threadPool = null;
				poolHook.release();
				poolHook = null;
				state.observer = null;
				cpuMonitor = null;
				handler.removeMessages(1);
				handler.removeMessages(2);
				handlerThread.quit();
				if (activeDownload != null) {
					activeDownload.clearReferences();
				}
				if(observer != null) {
					observer.cleanupComplete();
				}
				CnCLogger.Log.d("Downloader shutdown complete");
			}
		}).start();
		
	}

	/**
	 * Reasons a download may be stopped.
	 */
	public static final class StopReason {
		
		/** Represents a no stop condition */
		public static final int NONE = 0;
		public static final int BLOCKED = 1;
		public static final int PRIORITY_CHANGE = 2;
		public static final int FILE_REMOVED = 3;
		public static final int FILE_EXPIRED = 4;
	
	}
	
	/**
	 * Helper class to store the current stop state with synchronized access.
	 */
	public static class DownloadStop {
		/**
		 * The flag is volatile and written under the monitor. stopCount and pauseCount are plain
		 * fields holding the permission code and the second argument for mapStatus; the permission
		 * checks write them before calling stop(true).
		 */
		private volatile boolean stopRequested = false;
		int stopCount = 0;
		int pauseCount = 0;
		
		public synchronized void stop(boolean stop){
			stopRequested = stop;
		}
		
		public synchronized boolean isSet(){
			return stopRequested;
		}
		
		/**
		 * Clears the request and both codes. The download thread calls this after each attempt and
		 * whenever a kill is observed.
		 */
		synchronized void reset() {
			stopRequested = false;
			stopCount = 0;
			pauseCount = 0;
		}
	}

	/**
	 * Removes only the periodic permission check for this downloader; triggers and recovery checks
	 * stay.
	 */
	void removeCleanupMessage(DownloaderInterfaces.IDownloader downloader) {
		handler.removeMessages(2, downloader);
	}
	
	/**
	 * Schedules a delayed cleanup call for the given downloader.
	 */
	void scheduleCleanup(DownloaderInterfaces.IDownloader downloader) {
		Message cleanupMessage = new Message();
		cleanupMessage.what = 2;
		cleanupMessage.obj = downloader;
		handler.sendMessageDelayed(cleanupMessage, 3000L);
	}
	
	/**
	 * Posts a recovery check ten seconds out for a thread that was told to stop. If that thread is
	 * still registered by then, recoverDownloader rebuilds the pools.
	 */
	void scheduleRecoveryCheck(DownloaderImpl downloader, DownloadThread thread) {
		Message cleanupMessage = new Message();
		cleanupMessage.what = 3;
		DownloadHolder holder = new DownloadHolder();
		holder.owner = downloader;
		holder.thread = thread;
		cleanupMessage.obj = holder;
		handler.sendMessageDelayed(cleanupMessage, 10000L);
	}

	/**
	 * Test overrides win over the monitors. A negative threshold, meaning none is set, reports
	 * false. A threshold of 0, or charging at 10% or more, reports true. Otherwise the level must
	 * reach the threshold, capped at 100. For example, threshold 30, not charging, level 25 gives
	 * false, and level 40 gives true.
	 */
	@Override
	public boolean powerStatusOK(){
		Bundle bundle = pendingBundle;
		int battLimit = bundle.getInt("battery_threshold", -1);
		if(battLimit < 0){
			CnCLogger.Log.d("Negative value for battery limit");
			return false;
		}
		boolean batteryCharging = this.bundle.getBoolean("battery_charging", batteryMonitor.isCharging());
		int batteryLevel = this.bundle.getInt("battery_level", batteryMonitor.getLevel());
		//make sure we are charging and at least 10%
		if(battLimit == 0 || (batteryCharging && batteryLevel >= 10)){
			return true;
		}
		
		battLimit = Math.min(100, battLimit);
		
		return battLimit <= batteryLevel;
	}
	
	public boolean networkStatusOK(boolean allowBackground){
		return CommonUtil.NetworkHelpers.networkStatusOK(state.context, allowBackground);
	}
	
	
	/**
	 * Returns the first block that applies, in this order: auth-failure status or license error
	 * with the backplane active (6), pause (5), cellular without quota or with cell disabled (1),
	 * Wi-Fi disabled in the test settings (7), no usable network (7), storage (4), download count
	 * limit (8), battery (2). 0 means allowed. Along the way it refreshes the cached network when
	 * the active one changed, and tells the provider once the current asset's expiry has passed.
	 */
	int checkPermissions() {
		CnCLogger.Log.v( "CHECKING PERMISSIONS");
		if(engineStatus.status() == 6) {
			return 6;
		}
		
		Common.LicenseError error = new CommonUtil.LicenseVerifier(backplaneSettings, registry).verify().getLicenseState();
		if(error.getError() != 0 && !backplaneSettings.getBackplaneFeatureDisabled()) {
			CnCLogger.Log.d("Licence check " + error);
			return 6;
		}
		
		if(engineStatus.status() == 2 || paused) {
			return 5;
		}
		
		if (expiryTime <= System.currentTimeMillis()/1000) {
			downloadProvider.SetExpired();
		}
		
		boolean isCell = false;
		boolean isWifi = true;
		
		ConnectivityManager cm = (ConnectivityManager)state.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mCurrentNetworkInfo = cm.getActiveNetworkInfo();
		
		// A changed network type or connection state goes through onConnectivityChange, which may
		// refresh or restart the download before it replaces the cache.
		if (mCurrentNetworkInfo !=null && (activeNetwork == null || 
				activeNetwork.getType() != mCurrentNetworkInfo.getType() || 
				!(activeNetwork.isConnected() == mCurrentNetworkInfo.isConnected()))) {
			CnCLogger.Log.d("Resetting network info from permissions check");
			onConnectivityChange(mCurrentNetworkInfo,!mCurrentNetworkInfo.isAvailable());
		} else if (mCurrentNetworkInfo == null && activeNetwork != null) {
			CnCLogger.Log.d("Resetting network info to NULL from permissions check");
			onConnectivityChange(null,true);
		}
		
		// With no cached network, isWifi stays true, so only the Wi-Fi test flag or the no-network
		// check below can block.
		if(activeNetwork != null) {
			isCell = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
			isWifi = !isCell;
		}
		
		if (!isWifi) {
			CnCLogger.Log.d( "CHECKING PERMISSIONS WITH A CELL CONNECTION.");
		}
		
		// The cellular check probes with a one-byte reservation, and on a block that byte is
		// handed back.
		if(isCell && (!reserveCellQuota(1) || !this.bundle.getBoolean("enable_download_cell", true))){
			releaseCellUsage(1);
			CnCLogger.Log.i("c[ " + state.authority+ "] Blocking download because of cellular "
					+ "considerations");
			CnCLogger.Log.i("c[ " + state.authority + String.format(Locale.US,"] Allowed Cell: %1$,.2f Current Usage: %2$,.2f", state.averageRate, state.lastRate));
			return 1;
		}
		if(isWifi&&!this.bundle.getBoolean("enable_download_wifi", true)){
			
			return 7;
		}
		
		if (activeNetwork == null
				|| (activeNetwork != null && !activeNetwork.isAvailable())) {
			CnCLogger.Log.i("c[ " + state.authority+ "] Blocking download because of no network");
			return 7;
		}
		
		
		// storageOkay reserves the probed byte; when the check passes, releaseStorage hands the
		// byte back.
		if(!storageOkay(1)){
            CnCLogger.Log.i("c[ " + state.authority+ "] Blocking download because storage not available");
			return 4;
		}
		else{
			releaseStorage(1);
		}

		if(!downloadsOkay()){
			CnCLogger.Log.i("c[ " + state.authority + "] Blocking download because download limit reached");
			return 8;
		}

		// A missing threshold blocks as battery. InitiliazationComplete and BatterySettingChanged
		// fill it in.
		int battLimit = pendingBundle.getInt("battery_threshold", -1);
		if(battLimit < 0){
            CnCLogger.Log.i("c[ " + state.authority + "] Blocking download for battery because we could not get the setting from the bundle!!");
			return 2;
		}
		
		// A threshold of 0 turns the battery rule off. Charging at 10% or more always passes.
		// Otherwise an unknown level counts as 100, and the download blocks when the level is
		// below the threshold; for example, threshold 20, level 15, not charging gives 2.
		if(battLimit > 0){
			int batteryLevel = this.bundle.getInt("battery_level", batteryMonitor.getLevel());
			if(batteryLevel < 0){
                CnCLogger.Log.i("c[ " + state.authority+ "] battery level not known, Setting as if full");
				batteryLevel = 100;
			}
			String batt = "battery level (" + batteryLevel +  ") setting (";
			battLimit = Math.min(100, battLimit);
			batt += Integer.toString(battLimit) + ") charging = ";
			boolean batteryCharging = this.bundle.getBoolean("battery_charging", batteryMonitor.isCharging());
			batt += batteryCharging;
			if(!batteryCharging || batteryLevel < 10){
				CnCLogger.Log.i("c[ " + state.authority + "] " + batt);
				if (battLimit > batteryLevel) {
					CnCLogger.Log.i("c[ " + state.authority + "] Blocking " +
									"download" + " because battery level (" + 
									Integer.toString(batteryLevel) + ") < setting (" +
									Integer.toString(battLimit) + ")");
					return 2;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Reserves bytes against the cellular quota only when allowed ≥ used + reserved + bytes. For
	 * example, with allowed 1000, used 600 and reserved 300, a request for 100 fits and reserved
	 * becomes 400, while 101 does not and nothing changes.
	 */
	private synchronized boolean reserveCellQuota(int bytes){
		boolean ok;
		ok = state.averageRate >= (state.lastRate + state.expectedSize + bytes);
		if(ok)
			state.expectedSize += bytes;
		return ok;
	}

	/**
	 * Allowed minus used minus reserved; 1000 − 600 − 300 leaves 100.
	 */
	private synchronized double availableCellQuota(){
		return state.averageRate - state.lastRate - state.expectedSize;
	}
	
	/**
	 * Moves bytes from reserved to used: used grows by `bytes`, and reserved shrinks by the same
	 * amount, floored at zero.
	 */
	private synchronized void addCellUsage(int bytes){
		state.lastRate += bytes;
		releaseCellUsage(bytes);
	}
	
	/**
	 * Returns an unused reservation. The floor at zero absorbs a release larger than what is
	 * reserved.
	 */
	private synchronized void releaseCellUsage(int bytes){
		state.expectedSize -= bytes;
		if (state.expectedSize < 0){
			state.expectedSize = 0;
		}
	}
	
	/**
	 * Moves the bytes just written from the reserved amount to the counted usage.
	 */
	private synchronized void reserveStorage(int bytes){
		state.peakRate += bytes;
		state.speedAverage -= bytes;
	}
	
	/**
	 * Returns part of a storage reservation that a read did not fill.
	 */
	private synchronized void releaseStorage(int bytes){
		state.speedAverage -= bytes;
	}
	
	/**
	 * Tests and reserves storage in one step. Every 30 s the allowed quota is reloaded: a drop is
	 * subtracted from the counted usage, floored at zero, and otherwise the counted usage restarts
	 * at zero. The check passes when allowed ≥ used + reserved + bytes, and the bytes are added to
	 * reserved whether or not it passes, so callers release them on failure. For example, with
	 * allowed 1000, used 200 and reserved 0, storageOkay(300) passes and leaves reserved at 300.
	 */
	public synchronized boolean storageOkay(int bytes){
		
		long delta = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - state.startTime);
		if (delta > 30L)
		{
            CnCLogger.Log.dev("Previous allowed storage: " + Double.toString(state.bytesMark));
            CnCLogger.Log.dev("Previous current storage: " + Double.toString(state.peakRate));
            CnCLogger.Log.dev("Previous available storage: " + Double.toString(state.bytesMark-state.peakRate));
			
			// Reset the timer and and update bytes allowed
			double previousAllowed = state.bytesMark;
			state.startTime = System.nanoTime();
			state.bytesMark = downloadProvider.getAllowedStorageQuota(this);
			
			// Now we need to adjust our storage allocation.  If its gone down, then remove the decrease from our quota usage
			if (state.bytesMark < previousAllowed)
			{
				double decrease = previousAllowed - state.bytesMark;
				state.peakRate -= decrease;
				if (state.peakRate < 0.0) 
				{
					// set to zero as a safecheck
					state.peakRate = 0.0;
				}
			}
			else 
			{
				// We can reset our previous estimate as we've done a check.
				state.peakRate = 0.0;
			}
			
            CnCLogger.Log.dev("New allowed storage: " + Double.toString(state.bytesMark));
            CnCLogger.Log.dev("New current storage: " + Double.toString(state.peakRate));
            CnCLogger.Log.dev("New available storage: " + Double.toString(state.bytesMark-state.peakRate));
		}
		
		boolean ok = state.bytesMark >= state.peakRate + bytes + state.speedAverage; 
		state.speedAverage += bytes; 

		return ok;
	}
	
	/**
	 * Allowed minus used minus reserved. writeStream uses it to shrink a read that does not fit.
	 */
	synchronized double availableStorage(){
		return state.bytesMark - state.peakRate - state.speedAverage;
	}

	/**
	 * Otherwise the downloaded assets are counted through a cursor, which is closed in every case,
	 * and downloading is allowed while the count is below the limit: 4 of 5 passes, and 5 of 5
	 * blocks.
	 */
	public boolean downloadsOkay(){
		long allowed = backplaneSettings.getMaxPermittedDownloads();

		// if we're not limiting the number of downloads - always return true
		if (allowed <= 0)
		{
			CnCLogger.Log.d("c[ " + state.authority + " ] Current Downloads[" + Long.toString(0) + "] Allowed Downloads[unlimited]");
			return true;
		}

        Cursor cursor = null;
        final long downloadedCount;
        try
        {
            cursor = state.assets.getDownloaded().getCursor();
            downloadedCount = cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

		CnCLogger.Log.d("c[ " + state.authority + " ] Current Downloads[" + Long.toString(downloadedCount) +  "] Allowed Downloads[" + Long.toString(allowed) + "]");
		return downloadedCount < allowed;
	}

	private long lastCheckTime = 0;

    /**
     * Sends the download-end, removed and viewed reports to the backplane on serviceExecutor and
     * waits for them with get(), so the message loop is held until they finish. Any exception,
     * including one from a shut-down executor, is printed and ignored.
     */
    private void sendPermissionRequests()
    {
        try {
            serviceExecutor.submit(RunnableProvider.get(6, "PermissionRequest", null,
                new ICNCRunnable() {
                    @Override
                    public void run() {
                        DownloadEndPermissionRequest endRequest = new DownloadEndPermissionRequest(state.context, state.authority);
                        endRequest.executeToJson(state.context, new Bundle());
                        DownloadsRemovedRequest removedRequest = new DownloadsRemovedRequest(state.context, state.authority);
                        removedRequest.executeToJson(state.context, new Bundle());
                        AssetsViewedRequest viewedRequest = new AssetsViewedRequest(state.context, state.authority);
                        viewedRequest.executeToJson(state.context, new Bundle());
                    }
                }
            )).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cleared when the CPU monitor reports that it cannot work on this device.
     */
    private boolean monitoringSupported = true;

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
        // Feeds the CPU info snapshot whose peak data beginDownload clears at the start of a
        // segmented download.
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
        // When not downloading, a power change that leaves downloads permitted triggers a forced
        // resume. During a download, the thread runs the same check as the periodic task and stops
        // on a block.
        if(engineStatus.status() != 0)
        {
            if(checkPermissions() == 0)
            {
                requestRefresh();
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

    @Override
    public void onPowerDisconnected() {
    }

    @Override
    public void onBatteryLevelChanged(int level) {
        if(engineStatus.status() != 0)
        {
            if(checkPermissions() == 0)
            {
                requestRefresh();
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
     * Reacts to a network event and then caches it. A newly connected network, with no user pause,
     * triggers a forced resume when nothing is downloading, or restarts the download with kill 519
     * when the network type differs from the cached one, for example Wi-Fi to cellular. The cache
     * and lastCheckTime are updated last, so the comparison sees the previous network; a null info
     * clears the cache.
     */
    @Override
    public void onConnectivityChange(final NetworkInfo nInfo, boolean aNoConnectivity) {

        CommonUtil.NetworkHelpers.dump(nInfo);
        CommonUtil.NetworkHelpers.dump((WifiManager)CommonUtil.getApplicationContext().getSystemService(Context.WIFI_SERVICE));


		/*
		 * Perform conditional actions based on new connectivity information
		 */
        if (nInfo != null)
        {
            if (nInfo.getState() == NetworkInfo.State.CONNECTED)
            {
                CnCLogger.Log.i("c[ "+state.authority +"] onConnectivityChange(): Network gained - current status " + engineStatus.status());

                if(!paused) {
                    if (engineStatus.status() != 0) {
                        requestRefresh();
                    } else {
                        DownloadThread task = activeThread.get();
                        if (task != null) {
                            try {

                                if (nInfo != null && activeNetwork != null && nInfo.getType() != activeNetwork.getType()) {

                                    CnCLogger.Log.i("c[ " + state.authority + "] onConnectivityChange(): Network type change causing download restart");

                                    task.killDownload(519, DownloaderImpl.this);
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
        CnCLogger.Log.d("c[ "+state.authority +"] onConnectivityChange(): current connection type is: "+ (activeNetwork != null ? activeNetwork.getType() : "unknown"));
        activeNetwork = nInfo;
        lastCheckTime = System.currentTimeMillis();
        CnCLogger.Log.d("c[ "+state.authority +"] onConnectivityChange(): new connection type is: "+ (activeNetwork != null ? activeNetwork.getType() : "unknown"));
    }

    /**
     * Stores the global request headers for threads started later and pushes them to the running
     * one; a failure there is only logged.
     */
    @Override
    public void setClientConfiguration(Bundle clientAuthPairs,
            int aConnectionTimeOut, int aSocketTimeout) {
        clientHeaders = clientAuthPairs;
        if(activeThread.get()!=null) {
            try{activeThread.get().setHeaders(clientHeaders);}catch(Exception ex){CnCLogger.Log.dev("Could not set headers on current download thread");}
        }
    }

    /**
     * Encrypts key data before it is written to disk. The AES key is derived from a password-based
     * key factory over a seed and a Base64 salt read from the registry; both must be present, or a
     * RuntimeException is thrown.
     */
    private static class EncryptionHelper {

        protected static final char[] hexDigits = "0123456789ABCDEF".toCharArray();


        /**
         * Derives the key again on every call, then encrypts with the provider's default AES
         * transformation.
         */
        protected static byte[] encrypt(final KeyMaterial keys, final byte[] data) throws Exception {
            return aesEncrypt(deriveKey(keys.seed.toCharArray(), keys.salt), data);
        }

        /**
         * Tries three algorithm names in turn and rethrows the last NoSuchAlgorithmException when
         * none is available.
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

        /**
         * Uses 1000 iterations and a key length of eight bits per salt byte, so a 16-byte salt
         * yields a 128-bit key. AES accepts 16-, 24- or 32-byte keys, so the salt length
         * determines whether aesEncrypt can use the key.
         */
        private static byte[] deriveKey(char[] seed, byte[] salt)
                throws Exception {
            final int ITERATION_COUNT = 1000;
            PBEKeySpec keySpec = new PBEKeySpec(seed, salt, ITERATION_COUNT,
                    salt.length * 8);

            SecretKeyFactory keyFactory = createKeyFactory();
            byte[] keyBytes = null;
            try {
                keyBytes = keyFactory.generateSecret(keySpec).getEncoded();
            } catch (InvalidKeySpecException e) {
                CnCLogger.Log.e("InvalidKeySpecException: "+e.getMessage());
                throw e;
            }

            return keyBytes;
        }

        private static byte[] aesEncrypt(byte[] keyBytes, byte[] data)
                throws Exception {
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            Cipher c = Cipher.getInstance("AES");
            c.init(Cipher.ENCRYPT_MODE, key);
            return c.doFinal(data);
        }

        private static String readSeed(RegistryInstance registry) {
            final String seed = registry
                    .get("simpleWidgetLineLength");
            if (TextUtils.isEmpty(seed)) {
                throw new RuntimeException("Invalid Seed");
            }

            return seed;
        }

        /**
         * The salt is stored as Base64 without padding; the decoded byte count also sets the
         * derived key's length.
         */
        private static byte[] readSalt(RegistryInstance registry) {
            final String b64Salt = registry
                    .get("simpleWidgetTextLength");
            if (TextUtils.isEmpty(b64Salt)) {
                throw new RuntimeException("Invalid Salt");
            }
            return Base64.decode(b64Salt, Base64.NO_PADDING);
        }

        protected static KeyMaterial loadKeyMaterial(Context context,
                String registryId) {
            final KeyMaterial keyMaterial = new KeyMaterial();

            final RegistryInstance registry = new RegistryInstance(
                    context.getContentResolver(), registryId);
            keyMaterial.seed = readSeed(registry);
            keyMaterial.salt = readSalt(registry);

            return keyMaterial;
        }

        private static class KeyMaterial {
            String seed;
            byte[] salt;
        }

    }

    /**
     * thread that downloads a single asset
     */
    private static class DownloadThread extends Thread {

        /**
         * The downloader's test-settings bundle, shared by reference, so writeStream's cell and
         * Wi-Fi switches see later changes.
         */
        private final Bundle initialBundle;
        private final BackplaneSettings backplane;
        /**
         * Result of a segmented download: 0 until a segment worker, or the sequential loop, stores
         * the first failing status. downloadItem returns it.
         */
        private AtomicInteger activeCount = new AtomicInteger();
        private Object monitor = new Object();
        /**
         * Starts at 2. finish() counts down once when completion has run, and run() once when it
         * returns. cleanup waits on it for up to 10 seconds.
         */
        private CountDownLatch startLatch;
        private final DownloadState state;
        /**
         * Shared with the downloader rather than held per thread, so the handler's periodic check
         * and this thread see the same flags.
         */
        private final ProgressState progress;
        private final DownloadStop stop;
        private Bundle bundle;
        private VSInternalExtension internalExtension;
        private EventInstance eventInstance;
        private CpuMonitor.CpuInfo cpuInfo;
        private MemoryMonitor memoryMonitor;
        private DownloaderImpl owner;
        private IEngVAsset asset;
        /**
         * Set by killDownload. writeStream and the segment workers poll it and return abortCode
         * once it is set.
         */
        private AtomicBoolean aborted = new AtomicBoolean(false);
        /**
         * Set by handleFileCompletion once a result has been applied; later kills are then handled
         * immediately instead of being saved.
         */
        private boolean fileCompleted = false;
        private Settings settings;
        private String contentType;
        /**
         * The first non-zero kill reason received before aborted was set. run uses it as the
         * download result.
         */
        private Integer abortCode = null;
        /**
         * Every kill reason received, in order; handleKillCodes replays them after completion and
         * then clears the list.
         */
        private List<Integer> retryCodes = new ArrayList<Integer>();
        /**
         * Time of the last status or segmented progress update. writeStream and the
         * SEGMENTED_ASSET_UPDATE task compare it with MinimumUpdateInterval.
         */
        private long lastProgressTime = 0;
        private int errorCount = 0;
        /**
         * Held by both killDownload and completeAsset, which makes a kill and completion mutually
         * exclusive.
         */
        private final Object killLock = new Object();
        /**
         * True when the asset has fewer segments than MaxWorkerThreads. writeStream then skips its
         * 1 ms pause per buffer for segments.
         */
        private boolean throttled = false;
        private SSLSocketFactory socketFactory = null;
        private HostnameVerifier hostnameVerifier = null;
        /**
         * Set by markResumePending and cleared when a download starts. After a battery block (3),
         * completion uses it to ask for a refresh.
         */
        volatile boolean paused = false;
        /**
         * Set during cleanup, so finish neither schedules more work nor drops its owner reference.
         */
        private boolean suspended = false;
        /**
         * Percent complete at the last percentage progress update of a segmented asset.
         */
        private int lastProgressPercent = 0;

        /**
         * Takes shared references from the owner: retry state, stop flag, client headers and test
         * bundle. The security extension is shared as well; it is created here and stored on the
         * owner when the owner could not load one.
         */
        DownloadThread(IEngVAsset asset, DownloaderImpl owner, DownloadState state) {
            super("VirtuosoDownloadThread-" + asset.getId());
            this.startLatch = new CountDownLatch(2);
            this.owner = owner;
            this.state = state;
            this.progress = owner.retryState;
            this.stop = owner.downloadStop;
            this.bundle = owner.clientHeaders;
            this.backplane = this.owner.backplaneSettings;
            this.settings = Settings.getInstance(this.state.context, this.state.authority);
            this.cpuInfo = owner.cpuInfo;
            this.initialBundle = owner.bundle;
            this.eventInstance = new EventInstance(this.state.context, this.state.authority);
            this.lastProgressTime = 0;
            this.errorCount = 0;
            this.asset = asset;
            this.fileCompleted = false;
            this.memoryMonitor = new MemoryMonitor(this.state.context);
            if (this.owner.internalExtension == null) {
                try {
                    this.internalExtension = new VSInternalExtension(this.owner.registry.get("root_keystore_dir_path"), this.state.authority);
                    this.owner.internalExtension = this.internalExtension;
                }
                catch (KeyStoreException e) {
                    CnCLogger.Log.e("problem loading security for downloader", e);
                }
            }
            else this.internalExtension = owner.internalExtension;

        }

        /**
         * is this downloader cancelled
         *
         * @return true if this downloader has been stopped manually
         */
        public boolean isCancelled() {
            return state.cancelled;
        }

        public CountDownLatch getStartLatch() {
            return startLatch;
        }

        /**
         * Called from completeAsset. Unless suspended, it schedules the next engine message and
         * drops the owner reference; the latch is counted down either way.
         */
        public void finish() {
            if (!suspended) {
                owner.scheduleHandling(owner);
                owner = null;
            }
            startLatch.countDown();
        }

        public void setHeaders(Bundle newBundle) {
            this.bundle = newBundle;
        }

        public void markResumePending() {
            paused = true;
        }

        public void setSuspended(boolean value) {
            this.suspended = value;
        }

        public void clearReferences() {
            owner = null;
            asset = null;
            memoryMonitor = null;
            settings = null;
        }

        /**
         * Applies a result code to the asset and the engine status. A flush (cancelled or 517)
         * skips everything and leaves fileCompleted false. The groups are: finished or expired (0,
         * 13, 17); blocks (1, 3, 4, 5, 14, 19, 20, 22); pause (2); failures routed through
         * setStatusFromFeatures (6, 8, 9, 10, 518, 21, 23, 24, 520); network errors (7, 12);
         * restarts (15, 514, 519); removals (16, 515); and authentication (18). Any other code
         * changes nothing.
         */
        private void handleFileCompletion(int reason, IEngVAsset asset) {

            CnCLogger.Log.i("c[ " + state.authority + "] HandleFileCompletion (HLS): url -> " + asset.getAssetURL() + " uuid -> " + asset.getUuid() + " Reason -> " + reason + " [" + CommonUtil.FileDownloadCompletion.FriendlyReason(reason) + "]");
            memoryMonitor.updateTotals(state.context);
            CnCLogger.Log.i("HandleFileCompletion Memory on " + asset.getUuid() + "  " + memoryMonitor.toString());

            if (state.cancelled || 517 == reason) {
                return;
            }
            fileCompleted = true;

            IEngVFile file = null;
            IEngVSegmentedFile segmentedFile = null;
            boolean isFile = asset.getType() == 1;

            if (isFile) {
                file = (IEngVFile) asset;
            }
            else {
                segmentedFile = (IEngVSegmentedFile) asset;
            }

            switch (reason) {
                case 0:
                case 13:
                case 17:
                    // 0 marks the asset status 10 and sends a completion event, while 13 and 17
                    // mark status 11 without the event. All three notify a completion (type 3) and
                    // move the engine to idle.
                    if (reason == 13)
                        CnCLogger.Log.e("Expired File should not have appeared in the downloader - marking as complete");
                    if (isFile) {
                        // an unusual extension length means the path gives no usable type
                        int startExtension = file.internalFilePath().lastIndexOf(".");
                        int length = file.internalFilePath().length() - startExtension;
                        // For example, a path ending in a name with no dot measures its length +
                        // 1, which is over 5, so the server's content type is stored when no MIME
                        // type was expected.
                        if ((length > 5 || length < 2) && TextUtils.isEmpty(file.getExpectedMimeType())) {
                            if (!TextUtils.isEmpty(this.contentType))
                                file.setMimeType(this.contentType);
                        }
                    }
                    asset.setPending(false);
                    asset.setDownloadStatus(reason == 0 ? 10 : 11);
                    if (!isFile)
                        segmentedFile.setCompletedCount(segmentedFile.getTotalSegments());
                    if (reason == 0)
                        sendCompleteEvent(reason);

                    owner.notifyAssetChange(3, asset);
                    owner.sendStopNotification();
                    break;
                case 1:
                case 4:
                case 5:
                case 14: {
                    setStatusAndNotify(1);
                    Bundle stopBundle = new Bundle();
                    stopBundle.putInt("failure_reason", reason);
                    stopBundle.putParcelable("virtuoso_file", asset);
                    owner.postEventWithBundle(4, stopBundle);
                    break;
                }
                case 2: {
                    startDownload();
                    Bundle stopBundle = new Bundle();
                    stopBundle.putInt("failure_reason", reason);
                    stopBundle.putParcelable("virtuoso_file", asset);
                    owner.postEventWithBundle(2, stopBundle);
                    break;
                }
                // Battery block. Besides blocking, a thread marked resume-pending asks for a
                // refresh at once if permissions now allow.
                case 3: {
                    setStatusAndNotify(1);
                    Bundle stopBundle = new Bundle();
                    stopBundle.putInt("failure_reason", reason);
                    stopBundle.putParcelable("virtuoso_file", asset);
                    owner.postEventWithBundle(4, stopBundle);
                    if (paused) {
                        paused = false;
                        if (owner.checkPermissions() == 0) {
                            owner.requestRefresh();
                        }
                    }
                    break;
                }
                case 6:
                case 8:
                case 9:
                case 10:
                // 518 is the network-error override from run; it is stored with status 4 but
                // reported as failure reason 7.
                case 518: {
                    int reportedReason = reason == 518 ? 7 : reason;
                    asset.setDownloadStatus(mapReasonToStatus(reason, false));

                    Bundle failBundle = new Bundle();
                    failBundle.putInt("failure_reason", reportedReason);
                    failBundle.putParcelable("virtuoso_file", asset);
                    owner.setStatusFromFeatures(failBundle);

                    break;
                }
                // Network failures block the engine and then pick a recovery. With no connection
                // nothing is done. When the cached network was disconnected but one is connected
                // now and permitted, a refresh is asked. When a network is up but connectivity
                // last changed more than 30 s ago, a Wi-Fi reset is broadcast. Otherwise a refresh
                // is asked.
                case 7:
                case 12: {
                    asset.setDownloadStatus(mapReasonToStatus(reason, false));
                    Bundle failBundle = new Bundle();
                    failBundle.putInt("failure_reason", reason);
                    failBundle.putParcelable("virtuoso_file", asset);
                    owner.postEventWithBundle(4, failBundle);
                    ConnectivityManager cm = (ConnectivityManager) state.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    if (ni == null || !ni.isConnected()) {
                        CnCLogger.Log.d("Completion with network block and unavailable network - no action taken");
                    }
                    else if (owner.activeNetwork != null && !owner.activeNetwork.isConnected()) {
                        if (ni.isConnected() && owner.checkPermissions() == 0) {
                            CnCLogger.Log.d("Completion with network block and available network - trying internal resume");
                            owner.requestRefresh();
                        }
                    }
                    else if ((ni.isConnected() || ni.isAvailable()) && (System.currentTimeMillis() - owner.lastCheckTime) > 30000L) {
                        CnCLogger.Log.d("Long term network availability issue - requesting wifi reset on eng file");
                        CommonUtil.Broadcasts.sendLocalBroadcast("virtuoso.intent.action.WIFI_RESET");
                        LocalWifiMonitor.reset();
                    }
                    else {
                        CnCLogger.Log.d("Completion with network block and working network - trying internal resume");
                        owner.requestRefresh();
                    }
                    break;
                }
                // Restarts: the asset goes back to status 1 and its state is saved before the
                // engine idles, so the next item can start. 519 is reported as 15.
                case 15:
                case 514:
                case 519: {
                    setStatusAndNotify(1);
                    Bundle failBundle = new Bundle();
                    failBundle.putParcelable("virtuoso_file", asset);
                    state.observer.saveFileState(owner, failBundle, true);
                    failBundle.putInt("failure_reason", reason == 519 ? 15 : reason);
                    owner.postEventWithBundle(1, failBundle);
                    break;
                }
                // Removal: the observer gets a removal update, with 515 reported as 16 plus the
                // remote flag, and the engine idles.
                case 16:
                case 515: {
                    Bundle failBundle = new Bundle();
                    failBundle.putParcelable("virtuoso_file", asset);
                    failBundle.putInt("failure_reason", reason == 515 ? 16 : reason);
                    if (reason == 515) {
                        failBundle.putBoolean("INTERNAL_FILE_REMOVED_REMOTE", true);
                    }
                    state.observer.downloadUpdate(owner, 16, failBundle);
                    owner.postEventWithBundle(1, failBundle);
                    break;
                }
                case 18: {
                    setStatusAndNotify(1);
                    Bundle expiredBundle = new Bundle();
                    expiredBundle.putParcelable("virtuoso_file", asset);
                    state.observer.saveFileState(owner, expiredBundle, true);
                    expiredBundle.putInt("failure_reason", reason);
                    owner.postEventWithBundle(6, expiredBundle);
                    break;
                }
                case 19:
                case 20: {
                    asset.setDownloadStatus(mapReasonToStatus(reason, false));
                    Bundle failBundle = new Bundle();
                    failBundle.putInt("failure_reason", reason);
                    failBundle.putParcelable("virtuoso_file", asset);
                    owner.postEventWithBundle(4, failBundle);
                    break;
                }
                case 21:
                case 23:
                case 24: {
                    asset.setDownloadStatus(mapReasonToStatus(reason, false));
                    Bundle failBundle = new Bundle();
                    failBundle.putInt("failure_reason", reason);
                    failBundle.putParcelable("virtuoso_file", asset);
                    owner.setStatusFromFeatures(failBundle);
                    break;
                }
                case 22: {
                    setStatusAndNotify(1);
                    Bundle failBundle = new Bundle();
                    failBundle.putInt("failure_reason", reason);
                    failBundle.putParcelable("virtuoso_file", asset);
                    owner.postEventWithBundle(4, failBundle);
                    owner.requestRefresh();
                    break;
                }
                // 520 is reported as 23 and stored with the asset status for 23.
                case 520: {
                    setStatusAndNotify(1);
                    asset.setDownloadStatus(mapReasonToStatus(23, false));
                    Bundle failBundle = new Bundle();
                    failBundle.putInt("failure_reason", 23);
                    failBundle.putParcelable("virtuoso_file", asset);
                    owner.setStatusFromFeatures(failBundle);
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Replays the kill reasons saved while the download ran. The first saved code is dropped
         * when it equals the completion reason, since handleFileCompletion already applied it,
         * except that a lone 0 with reason 0 is kept. For example, saved [2, 15] with reason 2
         * handles only 15. Code 0 resumes a paused engine, 2 posts paused, and 18 posts auth
         * failure. Removals send an update if the asset still exists, with 17 also marking it
         * status 11; restart and flush codes need nothing.
         */
        private void handleKillCodes(int reason, DownloaderImpl owner) {
            CnCLogger.Log.d("c[ " + state.authority + "] ++ handleKillCodes");
            if (state.cancelled || reason == 517) {
                return;
            }
            CnCLogger.Log.i("c[ " + state.authority + "] handleKillCodes:  size -> " + retryCodes.size());

            List<Integer> codes = retryCodes;
            if (!codes.isEmpty()) {
                // a lone completion code is kept so that it is still handled
                if (codes.get(0) == reason && !(codes.size() == 1 && reason == 0 && codes.get(0) == 0)) {
                    codes.remove(0);
                }
            }
            for (Integer code : codes) {
                CnCLogger.Log.i("c[ " + state.authority + "] handlecode:  " + code);
                switch (code) {
                    case 0:
                        if (owner.isPaused()) {
                            owner.Resume();
                            CnCLogger.Log.i("c[ " + state.authority + "] requesting resume");
                        }
                        else
                            CnCLogger.Log.i("c[ " + state.authority + "] do nada");
                        break;
                    case 2:
                        CnCLogger.Log.i("c[ " + state.authority + "] setting paused state");
                        owner.postEvent(2);
                        break;
                    case 15:
                    case 517:
                    case 519:
                        CnCLogger.Log.i("c[ " + state.authority + "] do nada");
                        break;
                    case 16:
                    case 17:
                    case 515:
                        boolean contains = state.assets.get(asset.getId()) != null;
                        if (contains) {
                            CnCLogger.Log.i("c[ " + state.authority + "] download thread completed remove requested");
                            Bundle bundle = new Bundle();
                            if (code == 17) {
                                asset.setPending(false);
                                asset.setDownloadStatus(11);
                                Bundle failBundle = new Bundle();
                                failBundle.putParcelable("virtuoso_file", asset);
                                state.observer.saveFileState(owner, failBundle, true);
                            }

                            bundle.putParcelable("virtuoso_file", asset);
                            bundle.putInt("failure_reason", code == 515 ? 16 : code);
                            if (code == 515) {
                                bundle.putBoolean("INTERNAL_FILE_REMOVED_REMOTE", true);
                            }
                            state.observer.downloadUpdate(owner, 16, bundle);
                        }
                        else
                            CnCLogger.Log.i("c[ " + state.authority + "] download thread completed remove requested - file not found");
                        break;
                    case 18:
                        CnCLogger.Log.i("c[ " + state.authority + "] setting paused state");
                        owner.postEvent(6);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid kill code " + code);
                }
            }
            CnCLogger.Log.i("c[ " + state.authority + "] handleKillCodes clear");
            retryCodes.clear();

        }

        /**
         * Accepts only the listed reasons; any other throws IllegalArgumentException. Before
         * completion, the reason is saved, aborted is set, and the first non-zero reason received
         * while not yet aborted becomes abortCode; for example, kills 15 then 2 leave abortCode 15
         * and retryCodes [15, 2]. After completion, the reason is handled at once through
         * handleKillCodes.
         */
        void killDownload(int reason, DownloaderImpl owner) {
            synchronized (killLock) {
                CnCLogger.Log.i("c[ " + state.authority + "] kill Download:  uuid -> " + asset.getUuid() + " Reason -> " + reason);
                switch (reason) {
                    case 0:
                    case 2:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 515:
                    case 517:
                    case 519:
                        boolean cancelled = aborted.get();
                        if (fileCompleted) {
                            CnCLogger.Log.i("c[ " + state.authority + "] kill file completion already run received code " + reason);
                            retryCodes.add(reason);
                            handleKillCodes(0, owner);
                            abortCode = reason;
                        }
                        else {
                            if (!cancelled && reason != 0) {
                                abortCode = reason;
                            }

                            retryCodes.add(reason);
                            aborted.set(true);
                        }
                        CnCLogger.Log.i("c[ " + state.authority + "] kill Download: code -> " + abortCode);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid kill code " + reason);
                }
            }
        }

        /**
         * Maps a result code to the download status stored on an asset or segment. For example, 16
         * and 515 give 5, 13 and 17 give 11, and an unlisted code gives 1.
         */
        private int mapReasonToStatus(int reason, boolean overwrite) {
            int retStatus;
            switch (reason) {
                case 0:
                    retStatus = 10;
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 14:
                case 18:
                    retStatus = 1;
                    break;
                case 6:
                case 518:
                    retStatus = 4;
                    break;
                case 7:
                case 12:
                    retStatus = 3;
                    break;
                case 8:
                case 16:
                case 515:
                    retStatus = 5;
                    break;
                case 9:
                    retStatus = 6;
                    break;
                case 10:
                    retStatus = 7;
                    break;
                case 13:
                case 17:
                    retStatus = 11;
                    break;
                case 15:
                    retStatus = 1;
                    break;
                case 19:
                    retStatus = 12;
                    break;
                case 20:
                    retStatus = 13;
                    break;
                case 21:
                    retStatus = 14;
                    break;
                case 23:
                    retStatus = 16;
                    break;
                case 24:
                    retStatus = 17;
                    break;
                default:
                    retStatus = 1;
                    break;
            }
            return retStatus;
        }

        /**
         * True when any backplane limit is set (a value above -1) or the settings always ask for
         * permission. run then asks the backplane before downloading.
         */
        private boolean hasDownloadLimits() {
            return (backplane.getMaxDownloadsPerAccount() > -1L ||
                    backplane.getMaxDownloadsPerAsset() > -1L ||
                    backplane.getMaxCopiesPerAsset() > -1L || settings.alwaysRequestPermission());
        }

        /**
         * Body of the download. An expired asset (status 11) completes at once with 13. Otherwise
         * the download permission is settled, the asset is marked status 2 and announced, and
         * either a refusal completes it with a mapped code or the download runs and its result
         * goes through the sanity check to completion. The latch is counted down at the end
         * whatever happened.
         */
        @SuppressLint("NewApi")
        @Override
        public void run() {

        try {
            CnCLogger.Log.i("c[ " + state.authority + "] Download thread started");
              memoryMonitor.updateTotals(state.context);
            CnCLogger.Log.i("Start run download Memory on " + this.asset.getUuid() + "  " + memoryMonitor.toString());
            int max = DownloadSpec.Instance().getMaxDownloadThreads(settings);
            configureHttpConnections(max);
               
                if ( this.asset.getDownloadStatus() == 11){
                    this.owner.handleAssetError(this.asset, 13, this);
                }else{
                    if (this.owner.engineStatus.status() != 0){
                        this.owner.postEvent(0);
                    }
                    
                    int code;
                    boolean allowDownload = true;

                    code = this.asset.getDownloadPermissionCode();

                    IAssetPermission permission = null;
                    // ask the backplane for permission only when download limits apply
                    if (!this.backplane.getBackplaneFeatureDisabled() &&
                            (hasDownloadLimits() || this.asset.getAssetDownloadLimit() > -1) &&
                            code <= -1) {
                        // The request runs on this thread and blocks it. allowDownload, the
                        // response code and the permission object all come from its answer.
                        DownloadStartPermissionRequest request = new DownloadStartPermissionRequest(state.context, state.authority,
                                this.asset.getAssetId(),this.asset.getUuid(), this.asset.getAssetDownloadLimit());

                        // go to the internet here...
                        request.executeToJson(state.context, new Bundle());
                        allowDownload = request.downloadPermitted();
                        code = request.getPermissionResponseCode();
                        permission = request.getAssetPermission();
                    }

                    // update our asset with the permission result
                    this.asset.setDownloadPermissionCode(code);
                    int previous = this.asset.getDownloadStatus();
                    this.asset.setDownloadStatus(2);
                    this.asset.setPermissionResponse(permission);

                    this.owner.notifyAssetChange(1, this.asset);
                    
                    if (!allowDownload) {
                        int result;
                        // map the permission code to the result reported for this asset
                        switch (code) {
                            case -300:
                                result = 23;
                                break;
                            case -64:
                                result = 24;
                                break;
                            case -63:
                                result = 520;
                                this.asset.setDownloadPermissionCode(-1);
                                break;
                            case -62:
                                result = 21;
                                break;
                            case -61:
                                result = 20;
                                break;
                            default:
                                result = 22;
                                break;
                        }
                        this.owner.handleAssetError(this.asset, result, this);
                    } else {
                        lastProgressTime = System.currentTimeMillis();
                        progress.attempts = 0;
                        paused = false;
                        // common settings
                        this.state.listener.setThrottleFactor(VirtuosoContentBox.getThrottleDownload(CommonUtil.getApplicationContext(), state.authority));
                        int downloadResult = tryDownload();
                        // Sends any cellular usage not yet reported, regardless of the 30-second
                        // spacing.
                        reportCellQuota(0, true);

                        // A kill replaces whatever tryDownload returned with the kill's reason.
                        if (aborted.get()) {
                            downloadResult = abortCode;
                        }

                        // A network error (7) on an asset whose previous status was 3 or 4 becomes
                        // 518 when downloads are still permitted, no stop is set and the error
                        // count is under the limit. Completion then stores status 4 and reports
                        // reason 7 through setStatusFromFeatures instead of taking the
                        // network-recovery path.
                        if(downloadResult == 7 &&  !stop.isSet() 
                                && this.owner.checkPermissions() == 0 
                                &&  (previous == 3 || previous == 4) 
                                && progress.attempts < MAX_DOWNLOAD_ERRORS){
                                CnCLogger.Log.d("Downloader overriding completion state due to repetitive network errors on asset: "+asset.getAssetId());
                                downloadResult = 518;
                        }          
                        // Clears any stop request left by the permission checks, so it does not
                        // carry over into the next download.
                        stop.reset();
                        this.owner.handleAssetResult(this.asset, downloadResult, this);
                    }
                }   
            
            }catch (Exception e) {
                CnCLogger.Log.e("c[ " + state.authority + "] Uncaught exception in Download Thread: ", e);
            }

             startLatch.countDown();
             CnCLogger.Log.d("VirtuosoDownloadThread run finished");
        }

    

    /**
     * mapStatus with state 1, used for the permission codes from checkPermissions.
     */
    private int mapErrorCode(int code){
        return mapStatus(code,1);
    }

    /**
     * Turns a permission block code into a download result. 1 (cellular) stays 1, 2 (battery)
     * becomes 3, 3 becomes 4, 4 (storage) becomes 5, 5 (paused) becomes 2, 7 (network) stays 7,
     * and 8 (download limit) becomes 19. Code 0 depends on state: 2 gives 15, 3 gives 16, 4 gives
     * 17, and anything else gives 18, the same as code 6. Any other code gives 14.
     */
    private int mapStatus(int code, int state){
        switch(code){
            case 0:
                if (state == 2) {
                    return 15;
                }
                if (state == 3) {
                    return 16;
                }
                if (state == 4) {
                    return 17;
                }
                break;
            case 1:
                return 1;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 2;
            case 6:
                break;
            case 7:
                return 7;
            case 8:
                return 19;
           default:
           return 14;
        }
        return 18;
    }
        /**
         * Download the item specified in the asset
         *
         * @return a result code indicating download success or failure
         */
        private int tryDownload() {
            boolean retry = false;
            int downloadCode;

            // Loop and retry on a recoverable error
            do {
                // Each attempt sends a start event when the backplane is active. The loop repeats
                // only after an error that still gained bytes on that attempt (progress.since >
                // 0); an error with no progress returns its code at once.
                if (!this.backplane.getBackplaneFeatureDisabled()) {
                    sendStartEvent();
                }
                if (retry) {
                    CnCLogger.Log.w("tryDownloadItem(): Network failure -- trying again for item: " + this.asset.getAssetURL());
                    CnCLogger.Log.w("tryDownloadItem(): bytes read on the previous attempt: " + progress.since);
                }

                // The third attempt, after two failures, is delayed by 2.5 s.
                if (progress.attempts == 2) {
                    pauseBeforeRetry();
                }

                progress.since = 0L;
                retry = false;

                try {
                    downloadCode = downloadItem();
                }catch (IOException e) {
                    CnCLogger.Log.w("tryDownloadItem(): IOException: " + e.getMessage());
                    e.printStackTrace();
                    downloadCode = 7;

                    // First check if error thrown is because file system already gone.
                    String rootDir = CommonUtil.Directory.getRoot(this.state.context);
                    String message = e.getMessage();
                    if (message == null || (!message.contains("ENOENT") && !message.contains(rootDir))) {
                        try {
                            ExternalStorageInfo storage =  ExternalStorageInfo.getInstance();
                            storage.update();
                            if (storage.getBytesFree() < 8192.0) {
                                CnCLogger.Log.w("tryDownloadItem(): IOException: NO SPACE CHECK");
                                return 5;
                            }
                        }catch (Throwable t) {
                            CnCLogger.Log.e("tryDownloadFile():  IOException: got exception ", t);
                            return 5;
                        }
                    } else {
                        downloadCode = 8;
                        CnCLogger.Log.w("Blocked on file access: ", e);
                    }

                    progress.attempts++;
                    retry = true;
                } catch (Throwable t) {
                    CnCLogger.Log.w("tryDownloadItem(): Network problem -- unknown error: " + t.getMessage());
                    progress.attempts++;
                    downloadCode = 7;
                    retry = true;
                }
                // Three failures in all end the download with an error event and 12.
                if (progress.attempts >= MAX_DOWNLOAD_ERRORS) {
                    CnCLogger.Log.e("c[ " + state.authority + "] No internet connection: connection not usable");
                    sendErrorEvent((long) downloadCode);
                    return 12;
                }
            } while (retry && progress.since > 0L);
            return downloadCode;
        }




        /**
         * Events carry the asset's current size and whether the device is on cellular or Wi-Fi at
         * the moment the event is sent.
         */
        private void sendStartEvent() {
            String where = CommonUtil.NetworkHelpers.isCell(this.state.context) ? "cellular" : "wifi";
            IEngVEvent start = InterfaceFactory.virtuosoEvent("download_start",
                    this.asset.getAssetId(), where);
            start.setData((long)this.asset.getCurrentSize());
            this.eventInstance.addEvent(start);
        }

        private void sendCompleteEvent(int code) {
            String event = "download_complete";
            String where = CommonUtil.NetworkHelpers.isCell(this.state.context) ? "cellular" : "wifi";
            IEngVEvent status = InterfaceFactory.virtuosoEvent(event, this.asset.getAssetId(), where);
            status.setData((long)this.asset.getCurrentSize());
            this.eventInstance.addEvent(status);
        }

        /**
         * The label text follows the result codes used elsewhere in this file; codes without a
         * label keep only the size.
         */
        private void sendErrorEvent(long error) {

            String event = "download_error";
            String where = CommonUtil.NetworkHelpers.isCell(this.state.context) ? "cellular" : "wifi";
            IEngVEvent status = InterfaceFactory.virtuosoEvent(event, this.asset.getAssetId(), where);
            status.setData((long) this.asset.getCurrentSize());
            switch ((int) error) {
                case 0:
                    status.setData("Download Complete: Downloader(" + Long.toString(error) + ")");
                    break;
                case 1:
                    status.setData("Blocked Cell: Downloader(" + Long.toString(error) + ")");
                    break;
                case 2:
                    status.setData("Blocked On Paused Engine: Downloader(" + Long.toString(error) + ")");
                    break;
                case 3:
                    status.setData("Blocked Battery: Downloader(" + Long.toString(error) + ")");
                    break;
                case 4:
                    status.setData("Blocked On Headroom: Downloader(" + Long.toString(error) + ")");
                    break;
                case 5:
                    status.setData("Blocked On Storage: Downloader(" + Long.toString(error) + ")");
                    break;
                case 6:
                    status.setData("HTTP Error: Downloader(" + Long.toString(error) + ")");
                    break;
                case 7:
                    status.setData("Network Error: Downloader(" + Long.toString(error) + ")");
                    break;
                case 8:
                    status.setData("Error On File: Downloader(" + Long.toString(error) + ")");
                    break;
                case 9:
                    status.setData("Invalid MIME: Downloader(" + Long.toString(error) + ")");
                    break;
                case 10:
                    status.setData("Invalid Size: Downloader(" + Long.toString(error) + ")");
                    break;
                case 12:
                    status.setData("Blocked Max Errors: Downloader(" + Long.toString(error) + ")");
                    break;
                case 13:
                    status.setData("Asset Expired: Downloader(" + Long.toString(error) + ")");
                    break;
                case 14:
                    status.setData("Blocked Unknown: Downloader(" + Long.toString(error) + ")");
                    break;
                case 15:
                    status.setData("Asset Priority Change: Downloader(" + Long.toString(error) + ")");
                    break;
                case 16:
                    status.setData("Asset Removed: Downloader(" + Long.toString(error) + ")");
                    break;
                case 17:
                    status.setData("Asset Expired: Downloader(" + Long.toString(error) + ")");
                    break;
                case 18:
                    status.setData("Blocked Authentication: Downloader(" + Long.toString(error) + ")");
                    break;
                case 19:
                    status.setData("Blocked On Max Downloads: Downloader(" + Long.toString(error) + ")");
                    break;
                case 23:
                    status.setData("Blocked on External: Downloader(" + Long.toString(error) + ")");
                    break;
                case 512:
                    status.setData("Start Code: Downloader(" + Long.toString(error) + ")");
                    break;
                case 513:
                    status.setData("HTTP Retry: Downloader(" + Long.toString(error) + ")");
                    break;
                case 514:
                    status.setData("Asset Sanity Check Failure: Downloader(" + Long.toString(error) + ")");
                    break;
                case 515:
                    status.setData("Asset Removed Completely: Downloader(" + Long.toString(error) + ")");
                    break;
                default:
                    break;
            }

            this.eventInstance.addEvent(status);
        }

        /**
         * Blocks this thread for 2.5 s. An interrupt ends the wait early and is swallowed.
         */
        private void pauseBeforeRetry() {
            try {
                CnCLogger.Log.i("pauseDownload: Delaying before next download attempt: " + System.currentTimeMillis());
                Thread.sleep(2500L);
                CnCLogger.Log.i("pauseDownload: Resuming download: " + System.currentTimeMillis());
            } catch (InterruptedException ie) {
            }
        }


        /**
         * Built once per thread from the security extension. On any failure, including a missing
         * extension, the platform's default SSL socket factory is used.
         */
        private SSLSocketFactory getSocketFactory() {
            if (socketFactory == null) {
                SocketFactory factory;
                try {
                    factory = internalExtension.getSSLSocketFactory();
                } catch (Exception e) {
                    CnCLogger.Log.e("problem loading socket factory for downloader", e);
                    factory = SSLSocketFactory.getDefault();
                }
                socketFactory = (SSLSocketFactory) factory;
            }
            
            return socketFactory;
        }

        private HostnameVerifier getHostnameVerifier() {
            if (hostnameVerifier == null) {
                hostnameVerifier = new CheckingHostnameVerifier();
            }
            return hostnameVerifier;
        }

        // checks the host name with the platform's default verifier
        private static class CheckingHostnameVerifier implements HostnameVerifier {

            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        }


        /**
         * HTTPS connections get the thread's socket factory and hostname verifier. All connections
         * get connect and read timeouts from DownloadSpec and the default headers. Nothing is sent
         * until connect().
         */
        private HttpURLConnection openConnection(URL url) throws IOException{
            HttpURLConnection connection =(HttpURLConnection) url.openConnection();
            if(connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection)connection).setSSLSocketFactory(getSocketFactory());
                ((HttpsURLConnection)connection).setHostnameVerifier(getHostnameVerifier());
            }
            connection.setConnectTimeout(DownloadSpec.Instance().getSocketTimeout());
            connection.setReadTimeout(DownloadSpec.Instance().getConnectionReadTimeout());
            setDefaultHeaders(connection);
            return connection;
        }

        /**
         * Set the basic headers every request carries: no content encoding for response data and a kept-alive connection
         * @param connection - HttpURLConnection
         */
        protected void setDefaultHeaders(HttpURLConnection connection) {
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Connection", "Keep-Alive");
        }


        /**
         * Set http connection headers.
         * @param connection - HttpURLConnection
         * @param headers - the headers
         */
        protected void applyHeaders(HttpURLConnection connection, Bundle headers) {
            // setRequestProperty replaces an earlier value for the same key, so headers applied
            // later win. Callers apply client headers, then asset headers, then segment headers.
            if (null != headers) {
                Set<String> keys = headers.keySet();
                for(String key : keys) {
                    setHeader(connection, key, headers.getString(key));
                }
            }
        }

        /**
         * set a header property in a http connection
         * @param connection the existing HttpURLConnection
         * @param key - the header id
         * @param value - the header value
         */
        protected void setHeader(HttpURLConnection connection, String key, String value) {
            connection.setRequestProperty(key, value);
        }

        /**
         * Sets the process-wide http.maxConnections system property to the download thread count,
         * treating an absent value as 0. It also sets http.keepAlive to true when it is absent or
         * false.
         */
        void configureHttpConnections(int max){
            String count = System.getProperty("http.maxConnections");
            int current=TextUtils.isEmpty(count) ? 0 : Integer.valueOf(count);
            CnCLogger.Log.d("checking http.maxConnections current="+current+" want="+max);
            if (current != max) {
                CnCLogger.Log.d("attempting to update http.maxConnections to "+max);
                System.setProperty("http.maxConnections", ""+max);
                String after=System.getProperty("http.maxConnections");
                CnCLogger.Log.d("after set the property http.maxConnections is: "+after);
            }else{
                CnCLogger.Log.d("property http.maxConnections is already good at "+current);
            }
            count=System.getProperty("http.keepAlive");
             
            CnCLogger.Log.d("property http.keepAlive is  "+count);
            if (TextUtils.isEmpty(count)  || "false".equalsIgnoreCase(count)) { 
                // try to set it..
                System.setProperty("http.keepAlive", "true");
                String now=System.getProperty("http.keepAlive");
                CnCLogger.Log.d("property http.keepAlive is  now set as: "+now);
            }
        }

        /**
         * One attempt at the whole asset. It starts the periodic permission check, then returns a
         * mapped code at once when a stop is pending or permissions refuse. Otherwise it resets
         * the throughput meters and downloads either a single file (type 1), repeating while the
         * result is 516, or a segmented asset (type 4), waiting on a latch for the segment work.
         * Other types throw. The periodic check is cancelled on every exit.
         */
        private int downloadItem() throws Exception
        {
            CnCLogger.Log.i("c[ "+state.authority + "] DownloadItem");
            boolean cell;
            int networkType = 0;

            progress.active = true;

            owner.scheduleCleanup(owner);

            cell = CommonUtil.NetworkHelpers.isCell(state.context);
            CommonUtil.NetworkHelpers.logNetwork(state.context);

            // 0 = cellular, 1 = wifi
            networkType = cell ? 0 : 1;

            if ( networkType == 0 )
            {
                CnCLogger.Log.d("USING CELL NETWORK");
            }
            else
            {
                CnCLogger.Log.d("USING WIFI NETWORK");
            }

            if ( stop.isSet() ) {
                int reason = stop.stopCount;
                int pauseCount = stop.pauseCount;
                CnCLogger.Log.i("downloadItem(): Download being stopped: " + reason);

                owner.removeCleanupMessage(owner);

                return mapStatus(reason,pauseCount);
            }

            if ( owner.checkPermissions() != 0 ){
                int permissionStatus = owner.checkPermissions();
                CnCLogger.Log.i("Downloads not permitted: " + permissionStatus);

                owner.removeCleanupMessage(owner);

                return mapErrorCode(permissionStatus);
            }

            // Reset the executor's placement tracker
            ((CnCDependancyExecutor)owner.threadPool).ResetPlacementTracker();

            int nDownloadStatus = 0;
            try {

                // start downloading here
                state.overallThroughputMeter.markStart();
                state.throughputTimeout.markStart();
                // The current meter restarts with each attempt, while the overall and windowed
                // meters only mark a new start time and keep their totals.
                state.currentThroughputMeter.reset();
                state.currentThroughputMeter.markStart();

                if ( asset.getType() == 1 )
                {
                    CnCLogger.Log.d("com.briridor.virtuososdk.TIMED_DOWNLOAD Start SINGLE " + (new Date().getTime())/1000);

                    do {
                        // 516: throughput drop
                        if(nDownloadStatus == 516)
                        {
                            CnCLogger.Log.d("file download returned THROUGHPUT_DROP");
                        }
                        nDownloadStatus = downloadWithRetries(networkType, new AtomicBoolean(false));
                    } while (nDownloadStatus == 516);

                    if (stop.isSet()) {
                        stop.reset();
                    }

                    CnCLogger.Log.d("com.briridor.virtuososdk.TIMED_DOWNLOAD Stop SINGLE " + (new Date().getTime())/1000);

                } else if ( asset.getType() == 4 )
                {
                    CnCLogger.Log.d("com.briridor.virtuososdk.TIMED_DOWNLOAD Start HLS " + (new Date().getTime())/1000);
                    CnCLogger.Log.d("DWLDMonitor Start HLS " + new Date());

                    CountDownLatch latch = new CountDownLatch(1);

                    downloadSegmented((IEngVSegmentedFile)asset, networkType, latch);
                    try {
                        latch.await();
                    }
                    catch (InterruptedException ex)
                    {
                        CnCLogger.Log.d("Handled exception " + ex.getClass().getSimpleName());
                        Thread.currentThread().interrupt();
                    }

                    if (stop.isSet()) {
                        stop.reset();
                    }

                    // Segment workers and the sequential loop leave the first failing status in
                    // activeCount; 0 means every segment succeeded.
                    nDownloadStatus = activeCount.get();
                    progress.active = false;

                    CnCLogger.Log.d("com.briridor.virtuososdk.TIMED_DOWNLOAD Stop HLS " + (new Date().getTime())/1000);
                    CnCLogger.Log.d("DWLDMonitor END HLS " + new Date());
                    CnCLogger.Log.d("END DOWNLOAD total reserved storage unaccounted " + state.speedAverage);
                    CnCLogger.Log.d("END DOWNLOAD total reserved cell unaccounted" + state.expectedSize);
                } else {
                    CnCLogger.Log.e("c[ "+state.authority + "] downloadItem invalid contentType[" + asset.getType() + "]");
                    throw new RuntimeException("Invalid item for download");
                }
            } finally {
                owner.removeCleanupMessage(owner);
            }

            return nDownloadStatus;
        }

        private int downloadWithRetries(int networkType, AtomicBoolean stopFlag) throws Exception
        {
            int downloadStatus;
            double currentFileSize;
            boolean shouldRetry = false;
            int nNoHost = 0;
            int resolvedError = 0;
            boolean shouldRetryResolved = false;
            int timeoutRetry = 0;
            do {
                double received = 0;
                shouldRetry = false;
                currentFileSize = this.asset.getCurrentSize();
                try {
                    downloadStatus = downloadFile2((IEngVFile) asset, networkType, stopFlag);
                    // a 513 result is retried once straight away
                    if (513 == downloadStatus && 0 == resolvedError) {
                        resolvedError = 1;
                        downloadStatus = downloadFile2((IEngVFile) asset, networkType, stopFlag);
                    }

                    if((10 == downloadStatus)
                            || (9 == downloadStatus)
                            || (6 == downloadStatus)) {
                        // try to download again
                        int tryNum = 1;
                        while (((10 == downloadStatus)
                                || (9 == downloadStatus)
                                || (513 == downloadStatus)
                                || (6 == downloadStatus))
                                && tryNum < MAX_DOWNLOAD_ERRORS) {
                            CnCLogger.Log.d("received a http error or file size error retry attempt " + tryNum);
                            downloadStatus = downloadFile2((IEngVFile) asset, networkType, stopFlag);
                            tryNum++;
                        }
                    }
                    progress.attempts = 0;
                } catch (UnknownHostException e) {
                    CnCLogger.Log.w("tryDownloadItem(): Network unavaialble -- Received unknown host excpetion: " + e.getMessage());
                    ++progress.attempts;
                    CommonUtil.Broadcasts.sendBroadcast("virtuoso.intent.action.UNKNOWN_HOST", LocalWifiMonitor.class);
                    shouldRetry = true;
                    downloadStatus = 7;
                    ++nNoHost;
                    received = asset.getCurrentSize() - currentFileSize;
                    progress.since = (long) received;
                    shouldRetryResolved = (received > 0);
                } catch (SocketTimeoutException e) {
                    downloadStatus = 7;
                    shouldRetry = true;
                    timeoutRetry = timeoutRetry + 1;
                    shouldRetryResolved = timeoutRetry < 2;
                } catch (IOException e) {
                    if ( stopFlag.get() ) {
                        downloadStatus = 519;
                    } else {
                        CnCLogger.Log.w("tryDownloadItem(): IOException: " + e.getMessage());
                        // map missing-file and out-of-space errors to their own status
                        String msg = e.getMessage();
                        downloadStatus = 7;
                        if (msg != null && msg.contains("ENOENT")) {
                            downloadStatus = 8;
                            CnCLogger.Log.w("Blocked on file access: ", e);
                        } else if(msg != null && msg.contains("ENOSPC")){
                            downloadStatus = 5;
                            CnCLogger.Log.w("tryDownloadItem(): IOException: NO SPACE CHECK 1");
                        } else {
                            try{
                                ExternalStorageInfo ext = ExternalStorageInfo.getInstance();
                                ext.update();
                                // almost no space left counts as out of space
                                if( ext.getBytesFree() < 8192.0 ){
                                    downloadStatus = 5;
                                    CnCLogger.Log.w("tryDownloadItem(): IOException: NO SPACE CHECK 2");
                                }
                            } catch (Throwable t){
                                downloadStatus = 5;
                            }
                        }
                        ++progress.attempts;
                        shouldRetry = true;
                        received = asset.getCurrentSize() - currentFileSize;
                        progress.since = (long) received;
                        shouldRetryResolved = (received > 0);
                    }
                } catch(Throwable t) {
                    CnCLogger.Log.w("tryDownloadItem(): Network problem -- unknown error: " + t.getMessage());
                    ++progress.attempts;
                    downloadStatus = 7;
                    shouldRetry = true;
                    ++nNoHost;
                    received = asset.getCurrentSize() - currentFileSize;
                    progress.since = (long) received;
                    shouldRetryResolved = (received > 0);
                }
                if(nNoHost >= MAX_DOWNLOAD_ERRORS)
                {
                    CnCLogger.Log.e("c[ "+state.authority + "] No internet connection: connection not usable");
                    asset.setDownloadStatus(mapReasonToStatus(downloadStatus, true));
                    sendErrorEvent((long) downloadStatus);
                    return 12;
                }
            } while(shouldRetry && shouldRetryResolved && !stopFlag.get());
            return downloadStatus;
        }

        /**
         * HLS download helper to manage a pool of workers for segments.
         * The number of prepared workers is limited; loading further segments waits until
         * a worker finishes.
         *
         */
        private class SegmentWorkerPool {
            // ids of the segments already handed to a worker
            private final HashSet<Integer> loadedIds = new HashSet<Integer>(DownloadSpec.Instance().getMaxPreparedThreads() * 2);
            private IEngVSegmentedFile segmentFile;
            private int currentIndex;
            private AtomicBoolean abortFlag = new AtomicBoolean(false);
            private CountDownLatch doneLatch;

            private final AtomicInteger activeWorkers = new AtomicInteger(0);
            private final AtomicInteger queuedCount = new AtomicInteger(0);
            // used to track how many are in the thread pool for this file.
            private final AtomicInteger preparedCount = new AtomicInteger(0);
            // set once the segment loop has finished handing out segments
            private final AtomicBoolean loadingDone = new AtomicBoolean(false);
            private final AtomicBoolean doneSignalled = new AtomicBoolean(false);

            private final ReentrantLock lock = new ReentrantLock();
            private final Condition condition = lock.newCondition();

            public SegmentWorkerPool(IEngVSegmentedFile segmentFile,
                                     int currentIndex,
                                     CountDownLatch doneLatch) {
                this.segmentFile = segmentFile;
                this.segmentFile.resetSegmentErrorCount();
                this.currentIndex = currentIndex;
                this.segmentFile.initDownloadSegmentProvider();
                DownloadThread.this.throttled = this.segmentFile.getTotalSegments() < DownloadThread.this.state.listener.MaxWorkerThreads;
                this.doneLatch = doneLatch;
            }

            private boolean isRetryableStatus(int status) {
                switch (status) {
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                        return true;
                    case 7:
                    case 12:
                    default:
                        return false;
                }
            }

            /**
             *  Loads all segments for the segment file
             */
            public void downloadAll() {
                CnCLogger.Log.dev(" STARTING DOWNLOAD for total segs " + segmentFile.getTotalSegments());
                IEngVirtuosoFileSegment nextSegment;
                while( (nextSegment = nextSegment()) != null && !abortFlag.get()){
                    if (loadedIds.contains(nextSegment.getId())) {
                        CnCLogger.Log.dev(" Fragment already in loaded set :" + nextSegment.getId());
                        continue;
                    } else {
                        CnCLogger.Log.dev(" Fragment not loaded adding " + nextSegment.getId() + " to loaded set");
                        loadedIds.add(nextSegment.getId());
                    }
                    queuedCount.incrementAndGet();
                    final String jobName = "Segment-dwld_" + segmentFile.getId() + "_" + nextSegment.getId() + "_"+ queuedCount.get();
                    CnCLogger.Log.dev(jobName + " loading Download runnable " + queuedCount.get());
                    loadSegment(nextSegment, jobName);
                    CnCLogger.Log.dev(jobName + " loaded Download runnable " + queuedCount.get());
                }
                loadingDone.set(true);
                // if no worker is left to count down, count down here
                if( activeWorkers.get() <= 0 && preparedCount.get() <= 0 && doneSignalled.compareAndSet(false, true) ) {
                    // If no worker is prepared or running, none will count down, so the waiter is
                    // released here.
                    doneLatch.countDown();
                }
            }

            public void loadSegment(IEngVirtuosoFileSegment segment, String jobName) {
                 boolean prepared = false;
                 lock.lock();
                 try {
                    while (preparedCount.get() >= DownloadSpec.Instance().getMaxPreparedThreads()) {
                        CnCLogger.Log.dev(jobName + " waiting max created = " + preparedCount.get());
                        condition.await();
                    }
                    CnCLogger.Log.dev(jobName + " creating = " + queuedCount.get());
                    preparedCount.incrementAndGet();
                    prepared = true;

                    SegmentWorker worker = new SegmentWorker(doneLatch, segment, segmentFile, queuedCount.get(),
                                                             new INamedRunnable.AssetDescriptor(segment.getId(), segmentFile.getId()),
                                                             abortFlag,
                                                             DownloadThread.this.aborted,
                                                             DownloadThread.this.activeCount,
                                                             condition,
                                                             preparedCount);
                    owner.stateLock.lock();
                    owner.activeDownloads.add(new DownloadDependency(segment.getId(), 15));
                    owner.stateLock.unlock();
                    owner.downloadExecutor.submit(worker);
                } catch ( Exception ignored) {
                    CnCLogger.Log.e(jobName + " could not load segment ", ignored);
                    if (prepared) {
                        owner.stateLock.lock();
                        owner.activeDownloads.remove(new DownloadDependency(segment.getId(), 15));
                        owner.stateLock.unlock();
                        preparedCount.decrementAndGet();
                    }
                    if (ignored instanceof InterruptedException) {
                        abortFlag.set(true);
                        Thread.currentThread().interrupt();
                    }
                    return;
                } finally {
                    lock.unlock();
                }
            }

            // Runnable to perform a single segment download
            class SegmentWorker extends NamedRunnable {
                final CountDownLatch doneLatch;
                final IEngVirtuosoFileSegment segment;
                final IEngVSegmentedFile segmentFile;
                final int index;
                final AtomicBoolean abortFlag;
                final AtomicBoolean stopFlag;
                final AtomicInteger statusCode;
                final String workerName;
                final Object waitLock;
                final AtomicInteger preparedCount;
                private final CnCReentrantLock workerLock = new CnCReentrantLock();

                protected SegmentWorker(CountDownLatch doneLatch,
                                        IEngVirtuosoFileSegment segment,
                                        IEngVSegmentedFile segmentFile,
                                        final int index,
                                        INamedRunnable.AssetDescriptor descriptor,
                                        AtomicBoolean abortFlag,
                                        AtomicBoolean stopFlag,
                                        AtomicInteger statusCode,
                                        Object waitLock,
                                        AtomicInteger preparedCount) {
                    super("Segment-dwld_" + descriptor.Parent_Id + "_" + descriptor.Asset_Id + "_" + index + "_", 2, descriptor, null);
                    this.doneLatch = doneLatch;
                    this.segment = segment;
                    this.segmentFile = segmentFile;
                    this.index = index;
                    this.abortFlag = abortFlag;
                    this.workerName = Name();
                    this.statusCode = statusCode;
                    this.stopFlag = stopFlag;
                    this.waitLock = waitLock;
                    this.preparedCount = preparedCount;
                }

                public SegmentWorker emptyTask() {
                    return null;
                }

                @Override
                public void run() {
                    final int active = activeWorkers.incrementAndGet();
                    CnCLogger.Log.v(workerName + " starting runnable actives = " + active + " current: " + index);
                    CnCLogger.Log.dev(workerName + " download start free runtime mem kb " + memoryMonitor.getRuntimeFreeKb());

                    int fragStatus = 0;

                    try {
                        if (abortFlag.get()) {
                            CnCLogger.Log.v("Skipping download on abort");
                        } else {
                            // 516: the throughput dropped, download the fragment again
                            do {
                                if (fragStatus == 516) {
                                    CnCLogger.Log.d("fragment download returned THROUGHPUT_DROP");
                                }
                                fragStatus = fetchSegment(segment, abortFlag);
                                CnCLogger.Log.v("fragment download returned abort= " + abortFlag.get() + " mstatus: " + statusCode.get() + " fstatus: " + fragStatus);
                            } while (fragStatus == 516 && !abortFlag.get() && !aborted.get());
                            CnCLogger.Log.dev(workerName + " download end free runtime mem kb " + memoryMonitor.getRuntimeFreeKb());
                            CnCLogger.Log.v("fragment download returned abort= " + abortFlag.get() + " mstatus: " + statusCode.get() + " fstatus: " + fragStatus);
                            if (stopFlag.get()) {
                                fragStatus = abortCode;
                            }
                            if (!abortFlag.get()) {
                                CnCLogger.Log.dev(workerName + " Updating Download runnable status : " + fragStatus);
                                if (fragStatus != 0) {
                                    int errorCount = segmentFile.getSegmentErrorCount();
                                    boolean shouldIncrement = isRetryableStatus(fragStatus);
                                    if (shouldIncrement) {
                                        // Increment first
                                        errorCount = segmentFile.incrementAndGetSegmentErrorCount();
                                    }
                                    // Next check the error count and if we have exceeded the number of retries mark as error.
                                    if ( (segment.isEncryptionSegment()) || (!shouldIncrement) || (state.attempts < errorCount) ) {
                                        if (statusCode.compareAndSet(0, fragStatus)) {
                                            CnCLogger.Log.v("Aborting Updating Download runnable " + workerName + " status : " + statusCode.get());
                                            if (abortFlag.compareAndSet(false, true)) {
                                                CnCLogger.Log.d("Aborting Updating Download runnable status : " + workerName);
                                            }
                                            segmentFile.setStatusCode(segment.getLastStatusCode());
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        CnCLogger.Log.e("exception on fragment ", e);
                    } finally {
                        owner.stateLock.lock();
                        owner.activeDownloads.remove(new DownloadDependency(segment.getId(), 15));
                        owner.stateLock.unlock();
                        preparedCount.decrementAndGet();
                        if (CnCLogger.Log.isLevel(CommonUtil.CnCLogLevel.VERBOSE)) {
                            int id = activeWorkers.get();
                            CnCLogger.Log.v("finally for " + workerName + " active workers @ " + (id - 1));
                        }

                        CnCLogger.Log.dev("worker finished with abort " + abortFlag.get() +
                                " mstatus: (" + statusCode.get() + ") " + CommonUtil.FileDownloadCompletion.FriendlyReason(statusCode.get()));
                        lock.lock();
                        try {
                            condition.signalAll();
                        } finally {
                            lock.unlock();
                        }
                        // Only the last worker to finish after the segment loop has ended, with no
                        // prepared worker left, counts down the latch, and only once.
                        // preparedCount is decremented earlier in this block, so
                        // the finishing worker's own slot is already released.
                        final int workers = activeWorkers.decrementAndGet();
                        if (workers <= 0) {
                            final int queueSize = preparedCount.get();
                            CnCLogger.Log.dev("ACTIVE WORKERS COMPLETE, queue size: " + queueSize);
                            if ((queueSize <= 0) && loadingDone.get() && doneSignalled.compareAndSet(false, true)) {
                                CnCLogger.Log.dev("Signalling complete from " + workerName);
                                doneLatch.countDown();
                            }
                        }
                    }
                }

                @Override
                public Object Runnable() {
                    return emptyTask();
                }
            }

            public void beginDownload() {
                memoryMonitor.updateTotals(state.context);
                CnCLogger.Log.i("Download begin memory: " + memoryMonitor.toString());

                activeCount.set(0);
                cpuInfo.clearPeakData();
                owner.cpuMonitor.addObserver(owner);

                downloadAll();
            }

            synchronized IEngVirtuosoFileSegment nextSegment() {
                return segmentFile.getNextDownloadSegment(CommonUtil.getApplicationContext(), loadedIds);
            }

            /**
             * Downloads the given segment of this pool's file.
             */
            private int fetchSegment(IEngVirtuosoFileSegment segment, AtomicBoolean abort) {
                return downloadFragment(segmentFile, segment, currentIndex, abort);
            }
        }

        private int downloadFragment(IEngVSegmentedFile segmentedFile, IEngVirtuosoFileSegment fragment, int index, AtomicBoolean abort) {
            int status = 0;
            if (segmentedFile.downloadEncryptionKeys() || !fragment.isEncryptionSegment()) {
                boolean networkError = false;
                if (stop.isSet()) {
                    int reason = stop.stopCount;
                    int code = stop.pauseCount;
                    CnCLogger.Log.i("download fragment (): Download being stopped: " + reason);
                    owner.removeCleanupMessage(owner);
                    return mapStatus(reason, code);
                }
                // check permissions - we must start in a permitted state
                if (owner.checkPermissions() != 0) {
                    int permissions = owner.checkPermissions();
                    CnCLogger.Log.i("Downloads (fragment ) not permitted: " + permissions);
                    owner.removeCleanupMessage(owner);
                    return mapErrorCode(permissions);
                }
                if (TextUtils.isEmpty(fragment.internalFilePath()))
                    fragment.generateFilePath();
                fragment.setDownloadStatus(2);

                // update records in database
                owner.updateSegment(segmentedFile, fragment);

                int counter = 0;
                int socketTimeoutCount = 0;
                int throughPutLimitCount = 0;
                boolean tryAgainIfFailed;
                do {
                    double preBytesRead = fragment.getCurrentSize();
                    if (networkError) {
                        CnCLogger.Log.w("downloadFrag(): Network failure -- trying again for fragment: " + fragment.getRemotePath());
                        CnCLogger.Log.w("downloadFrag(): bytes read on the previous attempt: " + progress.since);
                    }
                    // reset state of progress
                    progress.since = 0;
                    networkError = false;
                    tryAgainIfFailed = false;
                    try {
                        status = downloadFragment2(fragment, index, abort);  // download the fragment
                        if (513 == status && throughPutLimitCount == 0){
                            throughPutLimitCount++;
                            // retry once more on this result
                            status = downloadFragment2(fragment, index, abort);
                        }
                        if( (10 == status) || (9 == status) || (513 == status) || (6 == status) ) {
                            int attempt = 1;
                            while( ((10 == status) || (9 == status) || (513 == status) || (6 == status) )  && attempt++ < MAX_DOWNLOAD_ERRORS) {
                                status = downloadFragment2(fragment, index, abort);
                            }
                        }
                        progress.attempts = 0;
                    } catch (UnknownHostException ee) {
                        CnCLogger.Log.w("downloadFrag(): Network unavaialble -- Received unknown host excpetion: " + ee.getMessage());
                        progress.attempts++;
                        CommonUtil.Broadcasts.sendBroadcast("virtuoso.intent.action.UNKNOWN_HOST", LocalWifiMonitor.class);
                        status = 7;
                        networkError = true;
                        counter ++;
                        double byteDiff = fragment.getCurrentSize() - preBytesRead;
                        progress.since = (long) byteDiff;
                    } catch (SocketTimeoutException e) {
                        CnCLogger.Log.d("Socket timeout on: " + fragment.getId()  + " with count: " + socketTimeoutCount);
                        status = 7;
                        networkError = true;
                        tryAgainIfFailed = ++socketTimeoutCount < 2;
                    } catch (IOException ee) {
                        if (abort.get()) {
                            status = 519;
                        } else {
                            CnCLogger.Log.w("downloadFrag(): IOException: " + ee.getMessage());
                            String reason = ee.getMessage();
                            status = 7;
                            if(reason != null && reason.contains("ENOENT")) {
                                // the file could not be accessed
                                status = 8;
                                CnCLogger.Log.w("Blocked on file access: ", ee);
                            } else if (reason != null && reason.contains("ENOSPC")) {
                                status = 5;
                                CnCLogger.Log.w("downloadFrag(): IOException: NO SPACE CHECK 1");
                            } else {
                                // check the free space directly
                                try {
                                    ExternalStorageInfo info = ExternalStorageInfo.getInstance();
                                    info.update();
                                    // check we have 8k free
                                    if (info.getBytesFree() < 8192.0) {
                                        status = 5;
                                        CnCLogger.Log.w("downloadFrag(): IOException: NO SPACE CHECK 2");
                                    }
                                } catch ( Throwable from ) {
                                    status = 5;
                                }
                            }
                            progress.attempts++;
                            networkError = true;
                            double byteDiff = fragment.getCurrentSize() - preBytesRead;
                            progress.since = (long) byteDiff;
                            tryAgainIfFailed = byteDiff > 0;
                        }
                    } catch (Exception ee) {
                        CnCLogger.Log.w("downloadFrag(): Network problem -- Received a network error: " + ee.getMessage());
                        progress.attempts++;
                        status = 7;
                        networkError = true;
                        counter ++;
                        double byteDiff = fragment.getCurrentSize() - preBytesRead;
                        progress.since = (long) byteDiff;
                        tryAgainIfFailed = byteDiff > 0;
                    } catch (Throwable ee) {
                        CnCLogger.Log.w("downloadFrag(): Network problem -- unknown error: " + ee.getMessage());
                        progress.attempts++;
                        status = 7;
                        networkError = true;
                        counter ++;
                        double byteDiff = fragment.getCurrentSize() - preBytesRead;
                        progress.since = (long) byteDiff;
                        tryAgainIfFailed = byteDiff > 0;
                    }
                    if(counter >= MAX_DOWNLOAD_ERRORS) {
                        CnCLogger.Log.e("c[ " + state.authority + "] No internet connection: connection not usable");
                        fragment.setDownloadStatus(mapReasonToStatus(status, true));
                        owner.updateSegment(segmentedFile, fragment);
                        sendErrorEvent((long) status);
                        return 12;
                    }

                } while(networkError && tryAgainIfFailed && !abort.get());
            } else {
                // the encryption segment is not downloaded, clear its sizes
                fragment.setExpectedSize(0.0);
                fragment.setCurrentSize(0.0);
                fragment.setContentLength(0.0);
            }

            if (status == 0) {
                fragment.markComplete();
            } else {
                fragment.setDownloadStatus(mapReasonToStatus(status, true));
            }

            if (fragment.getDownloadStatus() == 5
                    && fragment.getCurrentSize() <= 0.0) {
                fragment.setFilePath(null);
            }

            // update db
            owner.updateSegment(segmentedFile, fragment);

            if (status == 0) {
                // sanity check that the completed fragment has the expected size
                if(!owner.isSegmentComplete(fragment)) {
                    CnCLogger.Log.w("Fragment marked complete wrong size");
                }

                owner.onSegmentDownloaded(segmentedFile, fragment, this);
            }
            return status;
        }

        private void downloadSegmented(final IEngVSegmentedFile file, final int retryLimit, final CountDownLatch signal) throws IOException
        {
            int count = file.getTotalSegments();
            CnCLogger.Log.d("Segmented asset has segment count of:  " + count);

            // files of type 8 below the segment limit are fetched one segment after another on this thread
            if(file.segmentedFileType() == 8 && count<this.state.listener.MaxWorkerThreads)
            {
                file.initDownloadSegmentProvider();
                IEngVirtuosoFileSegment seg;
                throttled = true;
                activeCount.set(0);
                AtomicBoolean stop = new AtomicBoolean(false);

                try
                {
                    while ((seg = file.getNextDownloadSegment(CommonUtil.getApplicationContext())) != null)
                    {
                        int fstatus = 0;
                        do
                        {
                            if(fstatus == 516)
                            {
                                final String dropMsg = "fragment download returned THROUGHPUT_DROP";
                                CnCLogger.Log.d(dropMsg);
                            }
                            fstatus = downloadFragment(file, seg, retryLimit, stop);
                            CnCLogger.Log.d("fragment download returned " + (" mstatus: "+activeCount.get())+ (" fstatus: "+fstatus));
                            if(aborted.get())
                            {
                                fstatus = abortCode;
                            }
                        }
                        while(fstatus == 516);

                        activeCount.set(fstatus);
                        if (fstatus != 0)
                        {
                            stop.compareAndSet(false, true);
                            return;
                        }
                        else
                        {
                            file.setStatusCode(seg.getLastStatusCode());
                        }
                    }
                    return;
                }
                catch(final Exception e)
                {
                    CnCLogger.Log.e("exception on fragment ",e);
                }
                finally
                {
                    CnCLogger.Log.d("worker finished with abort "+stop.get() + " mstatus: "+activeCount.get());
                    CnCLogger.Log.v("Signalling complete");
                    signal.countDown();
                }
            }
            else
            {
                (new SegmentWorkerPool(file, retryLimit, signal)).beginDownload();
            }
        }

        private void applyHeaders2(HttpURLConnection connection, Bundle headers)
        {
            applyHeaders(connection, headers);
        }

        private void logHeaders(String title, Set<Map.Entry<String, List<String>>> headers)
        {
            if (CnCLogger.Log.isLevel(CommonUtil.CnCLogLevel.DEBUG))
            {
                StringBuilder builder = new StringBuilder();
                builder.append(title);
                builder.append(":\r\n");
                for (Map.Entry<String, List<String>> entry : headers)
                {
                    builder.append("\t");
                    builder.append(entry.getKey());
                    builder.append(":[\r\n");
                    for (String value : entry.getValue())
                    {
                        builder.append("\t\t");
                        builder.append(value);
                        builder.append("\r\n");
                    }
                    builder.append("]\r\n");
                }
                CnCLogger.Log.dev(builder.toString());
            }
        }

        // returns the total from Content-Range unless useContentLength is set or no total is given, else Content-Length
        private long parseContentLength(URLConnection connection, boolean useContentLength)
        {
            if (null == connection)
            {
                return 0L;
            }
            long rangeTotal = 0L;
            long contentLength = 0L;
            String lengthHeader = connection.getHeaderField("Content-Length");
            String rangeHeader = connection.getHeaderField("Content-Range");
            if (!TextUtils.isEmpty(lengthHeader))
            {
                contentLength = Long.parseLong(lengthHeader.trim());
            }
            if (!TextUtils.isEmpty(rangeHeader))
            {
                String[] parts = rangeHeader.split("/");
                if (parts.length == 2)
                {
                    String total = parts[1];
                    try
                    {
                        rangeTotal = Long.parseLong(total.trim());
                    }
                    catch (NumberFormatException e)
                    {
                        // total not given as a number, fall back to Content-Length
                    }
                }
            }
            if (!useContentLength && rangeTotal > 0L)
            {
                return rangeTotal;
            }
            return contentLength;
        }

        private int downloadFragment2(final IEngVirtuosoFileSegment baseFile, final int retryLimit, final AtomicBoolean abort) throws Exception
        {
            CnCLogger.Log.i("c[ "+this.state.authority+"] downloadFragment(HLS): [parent: "+baseFile.getParentUuid()+", id: "+baseFile.getId()+"] url -> " + baseFile.getRemotePath());

            File file = null;
            InputStream is = null;
            HttpURLConnection connection = null;
            long currentLen = 0;
            int state = 0;
            String store = null;

            //ensure that the file is opened at least once for write to force file creation
            file = new File (baseFile.internalFilePath());
            FileOutputStream fos = new FileOutputStream(file,true);
            FileLock lock = fos.getChannel().lock();
            lock.release();
            fos.close();
            CnCLogger.Log.i("c[ "+this.state.authority+"] downloadFragment(HLS): [parent: "+baseFile.getParentUuid()+", id: "+baseFile.getId()+"] path -> " + file.getAbsolutePath());
            URL downloadUrl = new URL(baseFile.getRemotePath());
            connection = this.openConnection(downloadUrl);
            this.applyHeaders2(connection,this.bundle);
            this.applyHeaders2(connection, this.asset.getCustomHeaders());
            this.applyHeaders2(connection, baseFile.getCustomHeaders());
            currentLen = CommonUtil.FileHelpers.getFileSize(file);

            //check and set range header
            CnCLogger.Log.v("c[ "+this.state.authority+"] [parent: "+baseFile.getParentUuid()+", id: "+baseFile.getId()+"] current length of file: " + currentLen);
            if(currentLen > 0)
            {
                //Check for pre-existing complete file, for proper updating of download state
                if((currentLen) == baseFile.getExpectedSize())
                {
                    CnCLogger.Log.w("c[ "+this.state.authority+"] File [parent: "+baseFile.getParentUuid()+", id: "+baseFile.getId()+"] already full downloaded: " + file.getName());
                    baseFile.setCurrentSize(currentLen);
                    return 0;
                }
                else
                {
                    if(baseFile.isEncryptionSegment())
                    {
                        boolean deleted = file.delete();
                        CnCLogger.Log.w("[parent: "+baseFile.getParentUuid()+", id: "+baseFile.getId()+"] partial encrypted file was deleted: " + deleted);
                        //update segment partial file has been deleted.
                        baseFile.setCurrentSize(0.0);
                        baseFile.setContentLength(-1.0);
                        baseFile.setExpectedSize(-1.0);
                        currentLen = 0;
                    }
                    else
                    {
                        baseFile.setCurrentSize(currentLen);
                        store = "bytes="+file.length()+"-";
                        CnCLogger.Log.d("c[ "+this.state.authority+"] [parent: "+baseFile.getParentUuid()+", id: "+baseFile.getId()+"] requesting range: " + store);
                        this.setHeader(connection, "Range", store);
                    }
                }
            }
            else
            {
                CnCLogger.Log.dev("c[ "+this.state.authority+"] [parent: "+baseFile.getParentUuid()+", id: "+baseFile.getId()+"] no range request");
            }

            this.logHeaders("Request Properties", connection.getRequestProperties().entrySet());
            if(abort.get())
            {
                return 519;
            }
            try
            {
                try
                {
                    connection.connect();
                    this.logHeaders("[parent: "+baseFile.getParentUuid()+", id: "+baseFile.getId()+"] Response Properties", connection.getHeaderFields().entrySet());
                    state = connection.getResponseCode();
                }
                catch(SSLProtocolException e)
                {
                    // a secure socket problem is treated as an auth failure
                    state = 403;
                }

                CnCLogger.Log.i("[parent: "+baseFile.getParentUuid()+", id: "+baseFile.getId()+"] Http response for download: " + state);
                baseFile.setStatusCode(state);
                if (state >= 500)
                {
                    // server error 500-599, do retry
                    CnCLogger.Log.w("c[ "+this.state.authority+"] [parent: "+baseFile.getParentUuid()+", id: "+baseFile.getId()+"] HTTP Server error: " + Integer.toString(state));
                    return 6;
                }
                else if (state < 200 || state >=  300)
                {
                    CnCLogger.Log.w("c[ "+this.state.authority+"] [parent: "+baseFile.getParentUuid()+", id: "+baseFile.getId()+"] HTTP other error: " + state);
                    int sizeFailure = 6;
                    if (state == 416)
                    {
                        sizeFailure = 513;
                        if(file.exists())
                        {
                            long expected = (long) baseFile.getExpectedSize();
                            long existing = (long) baseFile.getContentLength();
                            long report = this.parseContentLength(connection,false);

                            CnCLogger.Log.d("c[ " + this.state.authority + "] [parent: " + baseFile.getParentUuid() + ", id: " + baseFile.getId() + "] On error 416  current length of file: " + CommonUtil.FileHelpers.getFileSize(file) + " file report: " + file.length());
                            CnCLogger.Log.w("[parent: " + baseFile.getParentUuid() + ", id: " + baseFile.getId() + "] On error 416 reported[" + report + "] expected[" + expected + "] content[" + existing + "]");
                            // no length in the 416 response: ask the server with a HEAD request
                            if (report == 0)
                            {
                                CnCLogger.Log.w("[parent: " + baseFile.getParentUuid() + ", id: " + baseFile.getId() + "] On error 416 no length reported from server trying head");
                                HttpURLConnection hConnection = null;
                                try
                                {
                                    URL hUrl = new URL(baseFile.getRemotePath());
                                    hConnection = this.openConnection(hUrl);
                                    hConnection.setRequestMethod("HEAD");
                                    this.applyHeaders2(hConnection, this.bundle);
                                    this.applyHeaders2(hConnection, this.asset.getCustomHeaders());
                                    this.applyHeaders2(hConnection, baseFile.getCustomHeaders());

                                    this.logHeaders("HEAD Request Properties", hConnection.getRequestProperties().entrySet());

                                    hConnection.connect();
                                    this.logHeaders("[parent: " + baseFile.getParentUuid() + ", id: " + baseFile.getId() + "] HEAD Response Properties", hConnection.getHeaderFields().entrySet());
                                    report = this.parseContentLength(hConnection, true);
                                    CnCLogger.Log.w("[parent: " + baseFile.getParentUuid() + ", id: " + baseFile.getId() + "] On error 416 head reported[" + report + "]");
                                } catch (Exception e)
                                {
                                    // the HEAD request is optional, keep what was reported so far
                                } finally
                                {
                                    if (hConnection != null)
                                    {
                                        hConnection.disconnect();
                                    }
                                }
                            }
                            if (report > 0)
                            {

                                if (currentLen == report)
                                {
                                    if (expected < 0)
                                    {
                                        CnCLogger.Log.w("[parent: " + baseFile.getParentUuid() + ", id: " + baseFile.getId() + "] 416 expected not set updating to " + report);
                                        baseFile.setExpectedSize(report);
                                        baseFile.setCurrentSize(report);
                                        baseFile.setContentLength(report);
                                        sizeFailure = 0;
                                    }
                                    else
                                    {
                                        CnCLogger.Log.w("[parent: " + baseFile.getParentUuid() + ", id: " + baseFile.getId() + "] 416 expected already set " + expected);
                                    }
                                }
                            }
                            else
                            {
                                CnCLogger.Log.w("[parent: " + baseFile.getParentUuid() + ", id: " + baseFile.getId() + "] On error 416 no length reported from server");
                            }

                            if(sizeFailure != 0)
                            {
                                boolean deleted = file.delete();
                                CnCLogger.Log.w("[parent: " + baseFile.getParentUuid() + ", id: " + baseFile.getId() + "] On error 416 file deletion was " + deleted);
                                baseFile.setCurrentSize(0.0);
                                baseFile.setExpectedSize(-1.0);
                                baseFile.setContentLength(-1.0);
                            }
                            
                        }
                    }
                    return sizeFailure;
                }
                //check for mime type and update segment record.
                String mime = connection.getContentType();
                if(baseFile.isEncryptionSegment() || this.isMediaMimeType(mime) || 
                        ( (baseFile.getType()==4 ||
                                baseFile.getType()==5) && MimeTypes.isText(mime)))
                {
                    baseFile.setMimeType(mime);
                    CnCLogger.Log.v("c[ "+this.state.authority+"] [parent: "+baseFile.getParentUuid()+", id: "+baseFile.getId()+"] Getting size for testing or setting  current length of file: " + CommonUtil.FileHelpers.getFileSize(file) + " file report: " + file.length());
                    //Check for unlimited size encryption asset
                    if(baseFile.isEncryptionSegment())
                    {
                        baseFile.setExpectedSize(-1.0);
                    }
                    double responseLen = this.parseContentLength(connection,false);
                    
                    if(baseFile.getExpectedSize()>-1)
                    {
                        
                        if(currentLen>0)
                        {
                            if (state == 206)
                            {
                                double r = this.parseContentLength(connection,true);
                                
                                if(!CommonUtil.DoubleCompare.equals((r+currentLen),responseLen))
                                {
                                    responseLen = -1;
                                }
                            }
                            else
                            {
                                CnCLogger.Log.d("Range request not supported, deleting partial file");
                                if(file.exists())
                                {
                                    if(file.delete())
                                    {
                                        currentLen=0;
                                        baseFile.setCurrentSize(0.0);
                                    }
                                    else
                                    {
                                        CnCLogger.Log.w("Could not delete file when range request returned " + state);
                                    }
                                }
                                else
                                {
                                    currentLen=0;
                                    baseFile.setCurrentSize(0.0);
                                }
                            }
                            
                        }
                        
                        if (responseLen != baseFile.getExpectedSize()
                                ) {
                            if(file.exists())
                            {
                                CnCLogger.Log.d("downloadFragment: Resetting download and deleting fragment on reported size mismatch with expected");
                                if(!file.delete())
                                {
                                    CnCLogger.Log.w("Could not delete file when reported size fails to match previously expected");
                                }
                            }
                            
                            baseFile.setCurrentSize(0.0); //removing partially downloaded fragment
                            CnCLogger.Log.w("[parent: "+baseFile.getParentUuid()+", id: "+baseFile.getId()+"] On error BLOCKED_ERROR_SIZE reported: "+(long) responseLen + " , " +
                                    "expected: " + (long) baseFile.getExpectedSize());
                            return 10;
                        }
                    }
                    else
                    {
                        baseFile.setExpectedSize(responseLen);
                        owner.updateAssetContentLength((IEngVSegmentedFile)this.asset, baseFile);
                    }
                    if (CommonUtil.DoubleCompare.lessThan(baseFile.getContentLength(),0.0) || CommonUtil.DoubleCompare.equals(baseFile.getContentLength(),0.0)) {
                        baseFile.setContentLength(responseLen);
                        CnCLogger.Log.i("[parent: "+baseFile.getParentUuid()+", id: "+baseFile.getId()+"] Setting content length: contentLength = " + baseFile.getContentLength());
                        owner.updateAssetContentLength((IEngVSegmentedFile)this.asset, baseFile);
                    }
                    is = new BufferedInputStream(connection.getInputStream(),DownloadSpec.Instance().getBufferSize());
                }
                else //mime mismatch
                {
                    CnCLogger.Log.d("[parent: "+baseFile.getParentUuid()+", id: "+baseFile.getId()+"] Returning MIME-MISMATCH for fragment of type "+FileSegment.FileSegmentTypes.SegmentTypeToString( baseFile.getType())+ " with " + mime);
                    return 9;
                }
                
                state = this.writeStream(is,baseFile,file,baseFile.getExpectedSize(),retryLimit,true,abort);
                CnCLogger.Log.i("c[ "+this.state.authority+"] [parent: "+baseFile.getParentUuid()+", id: "+baseFile.getId()+"] DownloadFragment: finished url -> " + baseFile.getRemotePath() + ", Expected size -> " + baseFile.getExpectedSize() + ", Size -> " + file.length());
                progress.since = file.length() - currentLen;
            }

            finally
            {
                if(is!=null)
                {
                    try
                    {
                        is.close();
                    } catch (IOException e)
                    {
                        // we can ignore the close error
                        CnCLogger.Log.d("Ignored ioexception on close.");
                    }
                }
                if(connection!=null)
                {
                    connection.disconnect();
                    connection = null;
                }
            }
            return state;
        }

        private boolean isMediaMimeType(final String mime)
        {
            return !TextUtils.isEmpty(mime) &&
                    (mime.toLowerCase(Locale.getDefault()).contains("video/mp2t")|| 
                            mime.toLowerCase(Locale.getDefault()).contains("video/mp2ts")|| 
                            mime.toLowerCase(Locale.getDefault()).contains("audio/") ||
                            mime.toLowerCase(Locale.getDefault()).contains("video/")||
                            mime.toLowerCase(Locale.getDefault()).contains("text/vtt")||
                            mime.toLowerCase(Locale.getDefault()).contains("application/binary")||
                            mime.toLowerCase(Locale.getDefault()).contains("application/ttml+xml")||
                            "binary/octet-stream".equalsIgnoreCase(mime)||
                            "application/octet-stream".equalsIgnoreCase(mime));
        }

        /**
         * File download implementation
         * @param file the file to download
         * @param networkType the network type transferring this file
         * @param binterrupted a check to stop the download
         * @return result of the download
         * @throws Exception on network and file errors
         **/
        private int downloadFile2(
                final IEngVFile file,
                int networkType,
                AtomicBoolean binterrupted) throws Exception
        {
            CnCLogger.Log.i("c[ " + state.authority + "] " + "DownloadItem: url -> " + file.getAssetURL() + " uuid -> " + file.getUuid());

            File dlfile = null;

            long seekFrom = 0;

            URL url = null;
            HttpURLConnection urlConnection = null;

            int result = -1;
            boolean reSeek = false;

            int statusCode = 0;

            BufferedInputStream istream = null;

            try 
            {
                dlfile = new File(file.internalFilePath());

                url = new URL(fixUrl(file.getAssetURL()));
                urlConnection = openConnection(url);
                applyHeaders2(urlConnection, bundle);
                applyHeaders2(urlConnection, file.getCustomHeaders());
                seekFrom = CommonUtil.FileHelpers.getFileSize(dlfile);
                if (seekFrom > 0)
                {
                    if (seekFrom == asset.getExpectedSize())
                    {
                        CnCLogger.Log.i("c[ " + state.authority + "] " + "File already full downloaded: " + dlfile.getName());
                        result = 0;
                        return result;
                    }

                    asset.setCurrentSize(seekFrom);

                    setHeader(urlConnection, "Range", "bytes=" + String.valueOf(dlfile.length()) + "-");
                }

                if (CnCLogger.Log.isLevel(CommonUtil.CnCLogLevel.DEBUG))
                {
                    logHeaders("Request Properties", urlConnection.getRequestProperties().entrySet());
                }

                try 
                {
                    urlConnection.connect();
                    logHeaders("[file: " + file.getId() + "] Response Properties", urlConnection.getHeaderFields().entrySet());                    
                    statusCode = urlConnection.getResponseCode();
                }
                catch (SSLProtocolException ex)
                {
                    statusCode = 403;
                }

                CnCLogger.Log.i("Http response for download: " + statusCode);

                file.setStatusCode(statusCode);

                boolean bFixFilename = false;

                if (statusCode >= 500) 
                {
                    CnCLogger.Log.w("c[ " + state.authority + "] " + "HTTP Server error: " + Integer.toString(statusCode));
                    result = 6;
                }
                else if (statusCode >= 200 && statusCode < 300) // HTTP 2xx
                {
                    contentType = urlConnection.getContentType();

                    //Get the MIME type of this file and make sure it matches the
                    //expected MIME type
                    String expectedMimeType = file.getExpectedMimeType();

                    if(!TextUtils.isEmpty(expectedMimeType) && !expectedMimeType.equalsIgnoreCase(contentType))
                    {
                        result = 9;
                    }
                    else
                    {
                        //Get the file extension in case it needs adjusting
                        int ext = file.internalFilePath().lastIndexOf(".");
                        int n = file.internalFilePath().length() - ext;

                        if (n > 5 || n < 2)
                        {
                            bFixFilename = true;
                        }

                        String ext2 = null;
                        if (bFixFilename)
                        {
                            String filename = parseContentDisposition((URLConnection) urlConnection);
                            if (!TextUtils.isEmpty(filename))
                            {
                                ext = filename.lastIndexOf(".");
                                ext2 = ext >= 0 ? filename.substring(ext) : null;
                            }

                            if (!TextUtils.isEmpty(ext2))
                            {
                                file.setFilePath(file.internalFilePath() + ext2);
                                File newDlfile = new File(file.internalFilePath());

                                if (dlfile.length() > 0)
                                {
                                    if (dlfile.renameTo(newDlfile))
                                    {
                                        dlfile = newDlfile;
                                    }
                                }
                                else
                                {
                                    dlfile = newDlfile;
                                }
                            }
                        }

                        double expectedData = parseContentLength(urlConnection, false);

                        if (CommonUtil.DoubleCompare.lessThan(file.getContentLength(), 0))
                        {
                            file.setContentLength(expectedData);

                            // Update the queue
                            state.assets.getDownloadQueue().updateFromDownloader(file, true);
                        }
                        else if (!CommonUtil.DoubleCompare.equals(file.getContentLength(), expectedData))
                        {
                            CnCLogger.Log.d("downloadItem: Resetting download and deleting file on reported size change");
                            reSeek = true;
                        }

                        if (!reSeek && asset.getExpectedSize() > -1)
                        {
                            double fileLen = seekFrom;
                            if (fileLen > 0)
                            {
                                // check that the range response matches up with our local file length
                                if (statusCode == 206) 
                                {
                                    double fileReportedLength = (double) parseContentLength(urlConnection, true) + seekFrom;
                                    // if the sum of file len + requested range is not what we see here we must reset.
                                    if (!CommonUtil.DoubleCompare.equals(fileReportedLength, expectedData))
                                    {
                                        CnCLogger.Log.d("downloadItem: Resetting download and deleting file on remaining length not matching expected size in range headers");
                                        reSeek = true;
                                    }
                                }
                                else
                                {
                                    CnCLogger.Log.d("downloadItem: Resetting download and deleting file on range request not returning range response");
                                    reSeek = true;
                                }
                            }

                            if (!CommonUtil.DoubleCompare.equals(asset.getExpectedSize(), expectedData))
                            {
                                CnCLogger.Log.d("downloadItem: Resetting download and deleting file on stored expected size not matching reported size");
                                reSeek = true;
                            }
                        }
                        else if (!reSeek)
                        {
                            asset.setExpectedSize(expectedData);
                        }

                        if (reSeek)
                        {
                            if (dlfile.exists())
                            {
                                CnCLogger.Log.i("deleted file: " + dlfile.getName());
                                dlfile.delete();
                            }

                            result = 10;
                            file.setCurrentSize(0);
                        }
                        else
                        {
                            InputStream in = urlConnection.getInputStream();
                            istream = new BufferedInputStream(in, DownloadSpec.Instance().getBufferSize());

                            // Write the HTTP stream to disk
                            result = writeStream(istream, file, dlfile, asset.getExpectedSize(), networkType, binterrupted);

                            CnCLogger.Log.i("c[ " + state.authority + "] " + "DownloadItem: finished " + "url -> " + asset.getAssetURL() + ", Expected size -> " + asset.getExpectedSize() + ", Size -> " + dlfile.length() + ", Status -> " + result);
                        }
                    }
                }
                else 
                {
                    CnCLogger.Log.w("c[ " + state.authority + "] " + "HTTP other error: " + statusCode);
                    if (statusCode == 416) 
                    { 
                        if (dlfile.exists()) 
                        {
                            if (dlfile.delete()) 
                            {
                                file.setCurrentSize(0);
                                file.setExpectedSize(-1);
                                file.setContentLength(-1);
                                result = 513;
                            }
                            else
                            {
                                CnCLogger.Log.w("Could not delete file on 416");
                                result = 513;
                            }
                        }
                        else
                        {
                            file.setCurrentSize(0);
                            file.setExpectedSize(-1);
                            file.setContentLength(-1);
                            result = 513;
                        }
                    }
                    else 
                    {
                        result = 6;
                    }
                }
            }
            finally
            {
                // update the bytes stopped at
                progress.since = dlfile.length() - seekFrom;
                progress.active = false;

                if (istream != null) 
                {
                    try 
                    {
                        istream.close();
                    } 
                    catch (IOException e) 
                    {
                        CnCLogger.Log.d("Ignored ioexception on close.");
                    }
                }
                if (urlConnection != null)
                {
                    urlConnection.disconnect();
                    urlConnection = null;
                }
            }

            return result;
        }

        /**
         * Write the contents of the specified stream to the target file.
         * @param istream the stream to read
         * @param target the IEngVFile being downloaded
         * @param file the file to write to
         * @param expected the expected size in bytes
         * @param networkType the network type transferring the data
         * @param binterrupted a check to stop the download
         * @return result of the write
         * @throws Exception on network and file errors
         */
        private int writeStream(
                InputStream istream,
                Object target,
                File file,
                double expected,
                int networkType,
                AtomicBoolean binterrupted) throws Exception
        {
            return writeStream(istream, target, file, expected, networkType, false, binterrupted);
        }

        /**
         * Write the contents of the specified stream to the target file.
         * @param istream the stream to read
         * @param target either an IEngVFile or an IEngVirtuosoFileSegment
         * @param file the file to write to
         * @param expected the expected size in bytes
         * @param networkType the network type transferring the data
         * @param isSegment whether the target is a segment
         * @param binterrupted a check to stop the download
         * @return result of the write
         * @throws Exception on network and file errors
         */
        @SuppressLint("NewApi")
        private int writeStream(
                InputStream istream,
                Object target,
                File file,
                double expected,
                int networkType,
                boolean isSegment,
                AtomicBoolean binterrupted) throws Exception
        {
            // Variables
            FileOutputStream ostream = null;
            int dataFromNetwork = 0;
            int bytesSinceUpdate = 0;
            int bytesSinceSizeCheck = 0;
            int bytesSinceReport = 0;

            IEngVFile dlFile = null;
            IEngVirtuosoFileSegment dlSegment = null;
            if (isSegment)
            {
                dlSegment = (IEngVirtuosoFileSegment) target;
            }
            if (!isSegment)
            {
                dlFile = (IEngVFile) asset;
            }

            try 
            {
                // Try to open file for append
                ostream = new FileOutputStream(file, true);
            }
            catch(FileNotFoundException fne)
            {
                // wait briefly and retry once
                CnCLogger.Log.w("wait and retry - file not found: " + file.getName());
                try 
                {
                    Thread.sleep(100);
                    if (aborted.get() || binterrupted.get())
                    {
                        return 519;
                    }
                    ostream = new FileOutputStream(file, true);
                }
                catch(Exception ioe2)
                {
                    CnCLogger.Log.e("file not found: " + file.getName() + " " + ioe2.getMessage());
                    return 8;
                }
            }

            boolean streamcomplete = false;
            boolean handleAsKey = false;
            byte[] key = new byte[0];
            int keyIndex = -1;
            
            if (isSegment && dlSegment.isEncryptionSegment() && file.getPath().endsWith(".key"))
            {
                handleAsKey = true;
                key = new byte[(int) expected];
                keyIndex = 0;
            }
            
            long dleft = file.length();
            int bufSize = 0;
            
            if (handleAsKey && dleft > 0)
            {
                CnCLogger.Log.w("encryption key file starting with non-zero bytes file");
                dleft = 0;
            }

            // Create factor to determine how often this thread checks/reports progress
            double progressInterval = 0.01;
            if (isSegment)
            {
                IEngVSegmentedFile segmented = (IEngVSegmentedFile)asset;
                if (segmented.segmentedFileType() == 8 &&
                        segmented.getTotalSegments() < state.listener.MaxWorkerThreads)
                {
                    progressInterval = 0.01;
                }
                else
                {
                    progressInterval = 0.25;
                }
            }
            long bytesTillUpdate = (long)(expected * progressInterval) * state.listener.MinimumUpdateIntervalPercent;
            int bytesTillReport = (int)(expected * progressInterval);
           
            if (isSegment)
            {
                bytesTillReport = 131072;
                if (bytesTillUpdate < 131072)
                {
                    bytesTillUpdate = expected < 131072 ? (long)expected : 131072;
                } 
            }
           
            int bytesTillSizeCheck = expected < 196608 ? (int) (0.5 * expected) : 196608;
            if (networkType == ConnectivityManager.TYPE_MOBILE)
            {
                bytesTillReport = bytesTillReport > 131072 ? 131072 : bytesTillReport;
            }
            
            // Report the incremental size changes while data is downloaded
            if (!isSegment)
            {
                asset.setCurrentSize(dleft);
            }
            else
            {
                dlSegment.setCurrentSize(dleft);
            }

            long throughputMax = -1;
            try 
            { 
                // Write to file loop
                while (!streamcomplete && !binterrupted.get()) 
                {
                    if (aborted.get())
                    {
                        stop.reset();
                        return abortCode;
                    }
                    
                    bufSize = handleAsKey ? 4096 : DownloadSpec.Instance().getBufferSize();
                    double diff = expected - dleft ; 
                    int next  = (int)Math.min(bufSize, Math.max(0.0, diff));
                    if (next <= 0)
                    {
                        next = bufSize;
                    }
                    
                    if (networkType == ConnectivityManager.TYPE_MOBILE)
                    {
                        if(!initialBundle.getBoolean("enable_download_cell", true))
                        {
                            return 1;
                        }
                        
                        if (!owner.reserveCellQuota(next))
                        {
                            int allowed = (int) owner.availableCellQuota();
                            if (allowed > 0 && !handleAsKey)
                            {
                                if (owner.reserveCellQuota(allowed))
                                {
                                    if (allowed < next)
                                    {
                                        next = allowed;
                                    }
                                }
                                else
                                {
                                    allowed = 0;
                                }
                            }
                            else
                            {
                                allowed = 0;
                            }
                            if (allowed <= 0)
                            {
                                String echo = "c[ " + state.authority + "] " + 
                                        String.format(Locale.US, "Aborting blocked cell  Allowed Cell: %1$,.2f Current Usage: %2$,.2f", Double.valueOf(state.averageRate), Double.valueOf(state.lastRate)) +
                                        " next expected:" + next;
                                
                                CnCLogger.Log.i(echo);
                                return 1;
                            }
                        }
                    }
                    else
                    {
                        if(networkType == ConnectivityManager.TYPE_WIFI && !initialBundle.getBoolean("enable_download_wifi", true))
                        {
                            return mapErrorCode(7);
                        }
                    }

                    if (!owner.storageOkay(next))
                    {
                        owner.releaseStorage(next);
                        String echo = 
                        "Storage reported not okay - " +
                        "{\"storage_data\":{\"allowed_storage\" : " + String.format(Locale.US,"%1$,.2f", Double.valueOf(state.bytesMark)) + 
                        ", \"allowed_cell\" : " + String.format(Locale.US,"%1$,.2f", Double.valueOf(state.averageRate)) + 
                        ", \"current_storage\" : " + String.format(Locale.US,"%1$,.2f", Double.valueOf(state.peakRate)) +
                        ", \"current_cell\" : " + String.format(Locale.US,"%1$,.2f", Double.valueOf(state.lastRate)) + "}, "
                        + "\"storage_increase_calc_data\" : { \"buffer_size\" : " + bufSize + ", \"expected_size\" : " + String.format(Locale.US,"%1$,.2f", Double.valueOf(expected)) + 
                        ", \"total_bytes\" : " +  dleft + ", \"next_expected_storage\" : " + next + " } }";        
                        
                        CnCLogger.Log.d(echo);
                        // we may still be able to download a smaller amount - if there is still a least some space kick off another request for that amount
                        int storageAvailable = (int) owner.availableStorage();
                        if (storageAvailable <= 0 || handleAsKey)
                        {
                            owner.releaseCellUsage(next);
                            if (!isSegment)
                            {
                                asset.setCurrentSize(dleft);
                            }
                            else
                            {
                                dlSegment.setCurrentSize(dleft);
                            }
                            return 5;
                        }
                        if (storageAvailable < next)
                        {
                            owner.releaseCellUsage(next - storageAvailable);
                            next = storageAvailable;
                        }
                        owner.storageOkay(next);
                    }
                    
                    bufSize =  handleAsKey ? bufSize : next;
                    if (bufSize == 0)
                    {
                        bufSize = DownloadSpec.Instance().getBufferSize();
                        owner.storageOkay(bufSize);
                        owner.reserveCellQuota(bufSize);  
                    }

                    // give up when throughput has dropped well below the best seen so far
                    long currentThroughput = (long) state.currentThroughputMeter.mbs();
                    long throughputCheck = (long) (throughputMax * 0.66);
                    if (throughputMax > 0 && throughputCheck > currentThroughput)
                    {
                        String echo = "throughput dropped max = " + throughputMax + " check = " + throughputCheck + " current = " + currentThroughput;
                        CnCLogger.Log.v(echo);
                        owner.releaseStorage(bufSize);
                        return 516;
                    }
                    
                    byte[] buffer = new byte[bufSize];
                    dataFromNetwork = istream.read(buffer);
                    
                    if (dataFromNetwork > 0)
                    {
                        bytesSinceUpdate += dataFromNetwork;
                        bytesSinceSizeCheck += dataFromNetwork;
                        bytesSinceReport += dataFromNetwork;

                        dleft += dataFromNetwork;
                        if (handleAsKey)
                        {
                            if (keyIndex >= 0)
                            {
                                if (keyIndex + dataFromNetwork > (int) expected)
                                {
                                    CnCLogger.Log.w("encryption key bytes > expected size");
                                    byte[] temp = new byte[(keyIndex+dataFromNetwork)];
                                    System.arraycopy(key, 0, temp, 0, keyIndex);
                                    key = temp;
                                }
                                System.arraycopy(buffer, 0, key, keyIndex, dataFromNetwork);
                                keyIndex += dataFromNetwork;
                                if (keyIndex >= (int) expected)
                                {
                                    // the key is stored encrypted
                                    ostream.write(EncryptionHelper.encrypt(EncryptionHelper.loadKeyMaterial(
                                            CommonUtil.getApplicationContext(), state.authority), key));
                                    keyIndex = -1;
                                }
                            }
                        }
                        else
                        {
                            ostream.write(buffer, 0, dataFromNetwork);
                        }
                        int unusedBytes = bufSize - dataFromNetwork;
                        if (networkType == ConnectivityManager.TYPE_MOBILE)
                        {
                            owner.addCellUsage(dataFromNetwork);
                            owner.releaseCellUsage(unusedBytes);
                        }
                        owner.reserveStorage(dataFromNetwork);
                        if (dataFromNetwork != bufSize)
                        {
                            owner.releaseStorage(unusedBytes);
                        }
                        state.throughputTimeout.addBytes(dataFromNetwork);
                        state.currentThroughputMeter.addBytes(dataFromNetwork);
                        state.overallThroughputMeter.addBytes(dataFromNetwork);
                        long throughputNow = (long) state.currentThroughputMeter.mbs();
                        if (throughputNow < Long.MAX_VALUE && throughputMax < throughputNow)
                        {
                            throughputMax = throughputNow;
                        }

                        // report the cellular usage periodically
                        if (bytesSinceReport >= bytesTillReport)
                        {
                            if (networkType == ConnectivityManager.TYPE_MOBILE)
                            {
                                reportCellQuota(bytesSinceReport, false);
                            }
                            bytesSinceReport = 0;
                        }

                        // report progress periodically
                        if (bytesSinceUpdate >= bytesTillUpdate)
                        {
                            if (!isSegment)
                            {
                                if (dleft >= (long) expected)
                                {
                                    asset.setCurrentSize(dleft);
                                }
                                else
                                {
                                    updateSize((double) dleft);
                                }
                            }
                            else
                            {
                                dlSegment.setCurrentSize(dleft);
                                if (!aborted.get())
                                {
                                    owner.processSegment((IEngVSegmentedFile)asset, dlSegment, this);
                                }
                            }
                            bytesSinceUpdate = 0;
                        }
                        else if (state.listener.MinimumUpdateInterval < Long.MAX_VALUE && System.currentTimeMillis() - lastProgressTime >= state.listener.MinimumUpdateInterval)
                        {
                            if (!isSegment)
                            {
                                updateSize((double) dleft);
                            }
                            else
                            {
                                dlSegment.setCurrentSize(dleft);
                                if (!aborted.get())
                                {
                                    owner.processSegment((IEngVSegmentedFile)asset, dlSegment, this);
                                }
                            }
                        }
                        
                        if (bytesSinceSizeCheck >= bytesTillSizeCheck)
                        {
                            if (stop.isSet())
                            {
                                int logStop = stop.stopCount;
                                int logReason = stop.pauseCount;
                                CnCLogger.Log.i("downloadItem(): Download being stopped: " + logStop + " reason: " + logReason);
                                if(!isSegment)
                                {
                                    stop.reset();
                                }
                                return mapStatus(logStop, logReason);
                            }
                            bytesSinceSizeCheck = 0;
                        }
                        
                        // throttle thread if required
                        if (isSegment && !throttled)
                        {	   
                            try
                            {
                                Thread.sleep(1);
                            }
                            catch(InterruptedException ie)
                            {
                                // ignore
                            }
                        }
                    }
                    else 
                    {
                        owner.releaseStorage(bufSize);
                        owner.releaseCellUsage(bufSize);
                        if (dataFromNetwork >= 0)
                        {
                            CnCLogger.Log.e("File corrupt: End of stream not found");
                            return 8;
                        }

                        CnCLogger.Log.i("c[ " + state.authority + "] " + "reached EOF");
                        streamcomplete = true;
                    }
                }
            }
            catch (IOException io) {
                try
                {
                    ExternalStorageInfo si = ExternalStorageInfo.getInstance();
                    si.update();
                    if (si.getBytesFree() < 8192.0){
                        return 5;
                    }
                }
                catch (Exception e){}
                throw io;
            }
            finally
            {
                if (bytesSinceReport > 0 && networkType == ConnectivityManager.TYPE_MOBILE)
                {
                    reportCellQuota(bytesSinceReport, false);
                }
                 
                try {
                    CnCLogger.Log.v("c[ " + state.authority + "] " + "DownloadThread: closing istream");
                    if (istream != null)
                    {
                        istream.close();
                        istream = null;
                    }
                }
                catch (SocketException se){
                    // ignored
                }
                catch (IOException io){
                    CnCLogger.Log.e("c[ " + state.authority + "] " + "Caught IOException while closing istream: ", io);
                }
                
                try {	
                    CnCLogger.Log.v("c[ " + state.authority + "] " + "downloadFile(): closing ostream");
                    if (ostream != null)
                    {
                        ostream.close();
                    }
                } catch (IOException e) {
                    CnCLogger.Log.e("c[ " + state.authority + "] " + "Caught IOException while closing ostream: ", e);
                }
            }

            long fsize = file.length();
            if(!isSegment)
            {
                dlFile.setCurrentSize(fsize);                
                if (!binterrupted.get() && dlFile.getContentLength() <= 0)
                {
                    dlFile.setExpectedSize(fsize);
                    dlFile.setContentLength(fsize);
                }
                
                if(!binterrupted.get() && CommonUtil.DoubleCompare.equals(dlFile.getExpectedSize(),dlFile.getCurrentSize()))
                {
                    dlFile.setPending(false);
                }
            }
            else
            {
                dlSegment.setCurrentSize(fsize);
                if (handleAsKey || !binterrupted.get() && dlSegment.getContentLength() <= 0)
                {
                    dlSegment.setExpectedSize(fsize);
                    dlSegment.setContentLength(fsize);
                }
            }
            
            return binterrupted.get() ? 519 : 0;
        }

        private synchronized void reportCellQuota(final int fileCount, boolean forced)
        {
            state.fileCount = state.fileCount+fileCount;
            if((TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - state.lastTime) > 30)
                    || forced)
            {
                state.lastTime = System.nanoTime();
                final int quota = state.fileCount;
                state.fileCount = 0;
                final DownloaderInterfaces.DownloaderObserver observer = state.observer;
                if(null == observer)
                {
                    CnCLogger.Log.w("Cannot send a quota update, observer removed!");
                }
                else
                {
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Bundle b = new Bundle();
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

        private final Object statusLock = new Object();

        private void updateSize(double size) {
            if(asset.getType() == 1) {
                asset.setCurrentSize(size);
                owner.onAssetSizeChanged(asset, this);
            }
        }

        private void startDownload() {
            // set asset state to downloading
            asset.setDownloadStatus(1);
            lastProgressTime = System.currentTimeMillis();
            owner.notifyAssetChange(37, asset);
        }

        private void setStatusAndNotify(int status) {
            asset.setDownloadStatus(status);
            notifyStatus();
        }

        private void notifyStatus() {
            lastProgressTime = System.currentTimeMillis();
            owner.notifyAssetChange(2, asset);
        }

        private String parseContentDisposition(URLConnection request) {
            String disposition = request.getHeaderField("Content-Disposition");

            if (TextUtils.isEmpty(disposition)) {
                return null;
            }

            String namePattern = "filename=";
            int index = disposition.indexOf(namePattern);
            if (index > 0) {
                int startIndex = index + namePattern.length() + 1;
                if (startIndex < disposition.length()) {
                    String fileName = disposition.substring(startIndex);
                    fileName = fileName.trim();

                    int endQuote = fileName.indexOf('\"');
                    fileName = endQuote >= 0 ? fileName.substring(0, endQuote) : disposition.substring(index + namePattern.length()).trim();
                    return fileName;
                }
            }

            return null;
        }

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
                String a = u.getEncodedAuthority();
                String p = u.getPath();
                builder.scheme(s).encodedAuthority(a).path(p);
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

        /**
         * The battery or power state changed while this thread downloads: permissions are
         * checked at once, as the periodic check does, and a refusal stops the download.
         */
        void onPowerStateChanged() {
            if (!progress.active || stop.isSet()) {
                return;
            }
            int blockCode = owner.checkPermissions();
            if (blockCode != 0) {
                CnCLogger.Log.i("Downloads not permitted after power change: " + blockCode);
                stop.stopCount = blockCode;
                stop.pauseCount = 1;
                stop.stop(true);
            }
        }
    }

    /**
     * A segment's size became known: its record is saved, so the asset's size, which is
     * reckoned from its segment records, takes it in.
     */
    private void updateAssetContentLength(final IEngVSegmentedFile file, final IEngVirtuosoFileSegment segment) {
        updateSegment(file, segment);
    }

}
