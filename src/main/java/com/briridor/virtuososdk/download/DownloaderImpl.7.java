/*
 * Defines the downloader's executors, locks, shared queues and the nested helpers that one asset's
 * download runs through. DownloadThread.run is the main path. It stops early for an asset whose
 * status is 11. Otherwise it may ask the backplane for start permission, stores the result on the
 * asset, and either reports a mapped permission error or calls tryDownload. It then hands the
 * final code to the owner's handleAssetResult or handleAssetError. run and tryDownload share the
 * owner's ProgressState, resetting attempts first and counting failures after. DependencyPredicate
 * and DependantTaskRunner decide when a waiting task may run and resubmit it. ThroughputMeter
 * tracks a byte rate over a bounded window.
 */
package com.briridor.virtuososdk.download;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import com.briridor.virtuoso.net.security.VSInternalExtension;
import com.briridor.virtuososdk.backplane.DownloadStartPermissionRequest;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.monitor.ExternalStorageInfo;
import com.briridor.virtuososdk.monitor.MemoryMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * Acts as the downloader, a CPU observer and a RejectedExecutionHandler at once, so one instance
 * can be handed to each of those roles.
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver, RejectedExecutionHandler {

    // number of errors on one asset after which its download gives up
    public static Integer MAX_DOWNLOAD_ERRORS = 3;

    ExecutorService downloadExecutor;
    OrderedBlockingDeque<DownloadProgressRunnable> progressQueue;
    CnCThreadPoolExecutor threadPool;
    /**
     * Single-thread executor built with its own thread factory; it is created with the instance,
     * not lazily.
     */
    ExecutorService rejectionExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", 5));
    VirtuosoEngineStatus engineStatus = null;
    private Bundle messageBundle = new Bundle();
    /**
     * Holds at most one DownloadThread reference; the AtomicReference lets it be read and swapped
     * from other threads without the lock.
     */
    private final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
    int downloadCount = 0;
    CnCReentrantLock lock;
    ExecutorHook hook;
    CnCReentrantLock.AwaitableCondition condition;
    private BatteryMonitor batteryMonitor;
    private DownloaderInterfaces.DownloadProvider downloadProvider;
    private CpuMonitor cpuMonitor;
    private Settings settings;

    private VSInternalExtension internalExtension = null;
    private final List<Message> pendingMessages = new ArrayList<>();

    // dependency information about tasks that may depend on other tasks
    List<DownloadDependency> activeDownloads = new ArrayList<>();
    List<DownloadDependency> waitingTasks = new ArrayList<>();

    /**
     * Lock predicate that reports a pending dependency as ready once no entry of the given list
     * blocks it.
     */
    static class DependencyPredicate implements CnCReentrantLock.Predicate{

        private List<DownloadDependency> dependancies;
        public DependencyPredicate(List<DownloadDependency> list){
            // Keeps the caller's list itself rather than a copy, so entries added to or removed
            // from that list later change the answer.
            dependancies = list;
        }

        @Override
        public boolean complete(Object object){
            // The object must be a DownloadDependency; any other type throws ClassCastException
            // here.
            return isReady((DownloadDependency)object);
        }

        /**
         * A pending entry that is not active is always ready. An active one is ready only if
         * pending.blocks(active) is false for every entry, so one blocking entry is enough to
         * return false.
         */
        public boolean isReady(DownloadDependency pending){
            if (pending.isActive()){
                for (DownloadDependency active: dependancies) {
                    if (pending.blocks(active)){
                        CnCLogger.Log.dev("Dependancy : " + active + " not yet complete for " + pending);
                        return false; 
                    }
                }

                CnCLogger.Log.dev("Dependancies for " + pending + "completed ");
            }
            return true;
        }
    }

    /**
     * Wraps a dependant task so it is unwrapped and resubmitted to the executor once it may run.
     */
    static class DependantTaskRunner implements Runnable{

        private final Runnable task;
        private final ThreadPoolExecutor executor;
        private final CnCReentrantLock lock;

        DependantTaskRunner(Runnable t , ThreadPoolExecutor e, CnCReentrantLock l){
            task = t;
            executor = e;
            lock = l;
        }

        @Override
        public void run() {
            // Anything that is not a CnCDependancyExecutor.DependantTask is ignored, so run does
            // nothing for it.
            if (this.task instanceof CnCDependancyExecutor.DependantTask){
               try{
                lock.lock();
                // The wrapped runnable must be a DownloadProgressRunnable, or the cast throws. It
                // is marked resubmitted before submit, and both steps happen while the lock is
                // held; finally releases the lock even if submit throws.
                DownloadProgressRunnable r = (DownloadProgressRunnable) ((CnCDependancyExecutor.DependantTask) this.task).Runnable();
                r.setResubmitted(true);
                executor.submit(r);
               }
               finally{
                lock.unlock();
            }
            }
        }
    }

    //Internal progress state
    private static class ProgressState {
        /**
         * Shared retry bookkeeping: attempts counts failed download tries and since is cleared
         * before each try.
         */
        boolean active = false;
        long since = 0;
        int attempts = 0;
    }

    // pairs a downloader with one of its download threads
    private static class DownloadHolder {
        public DownloaderImpl owner;
        public DownloadThread thread;
    }

    /**
     * Single instance owned by the downloader; each DownloadThread's progress field is a
     * ProgressState read and reset by run and tryDownload.
     */
    ProgressState retryState = new ProgressState();
    CpuMonitor.CpuInfo info;

    /**
     * Accumulates bytes and elapsed milliseconds to report a transfer rate. The window restarts
     * once elapsed time reaches limitMillis, which is unbounded by default.
     */
    static class ThroughputMeter implements DownloaderInterfaces.IThroughput {
        private double totalBytes = 0;
        private long elapsedMillis = 0;
        private long lastTime = 0;
        private long limitMillis = Long.MAX_VALUE;

        ThroughputMeter() {

        }
        /**
         * limit is in milliseconds; once the summed elapsed time reaches it, the next addBytes
         * restarts the totals.
         */
        ThroughputMeter(long limit) {
            limitMillis = limit;
        }

        /**
         * Call before the first addBytes, otherwise the first interval is measured from lastTime 0
         * and elapsed time becomes the whole clock value.
         */
        public void markStart() {
            Date now = new Date();
            this.lastTime = now.getTime();
        }

        /**
         * Each call adds the time since the previous call (or markStart) and the given bytes. It
         * is synchronized so concurrent writers do not lose updates to the two totals.
         */
        public synchronized void addBytes(long bytes) {
            Date now = new Date();           
            long currentTime = now.getTime();

            // When the window is full both totals are zeroed and the bytes passed on this call are
            // not counted; lastTime still moves forward, so the next call measures from now.
            if (this.elapsedMillis >= limitMillis) {
                this.totalBytes = 0;
                this.elapsedMillis = 0;
            } else {
                this.elapsedMillis += currentTime - this.lastTime;
                this.totalBytes += (double)bytes;
            }
            this.lastTime = currentTime;
        }

        @Override
        public double mbs() {
            // Elapsed time is truncated to whole seconds, so under 1000 ms gives 0.0. For example,
            // 1,310,720 bytes over 10,500 ms gives 10 s, 1,310,720 / 131072 = 10, then 10 / 10 =
            // 1.0.
            long utime = this.elapsedMillis / 1000;
            if (utime > 0) {
                return this.totalBytes / 131072.0 / utime;
            }
            return 0.0;
        }

        /**
         * Clears the totals but not lastTime, so the next addBytes still measures from the last
         * recorded time.
         */
        public void reset() {
            this.elapsedMillis = 0;
            this.totalBytes = 0;
        }
    }

    /**
     * Downloads one asset on its own thread.
     */
    private static class DownloadThread extends Thread {
        /**
         * Per-thread state for one asset; startLatch is counted down when run ends so waiters can
         * continue.
         */
        private AtomicInteger activeCount = new AtomicInteger();
        private Object monitor = new Object();
        private CountDownLatch startLatch;
        private IEngVAsset asset;
        private DownloaderImpl owner;
        private final DownloadState state;
        private final ProgressState progress;
        private final DownloadStop stop;
        private Bundle bundle;

        private VSInternalExtension internalExtension;
        private EventInstance eventInstance;
        private final BackplaneSettings backplane;
        private MemoryMonitor memoryMonitor;
        private Settings settings;

        /**
         * When set, abortCode replaces whatever tryDownload returned.
         */
        private AtomicBoolean aborted = new AtomicBoolean(false);
        private Integer abortCode = null;

        private List<Integer> retryCodes = new ArrayList<Integer>();
                        
        private long lastProgressTime  = 0;
        private final Object killLock = new Object();

        private SSLSocketFactory socketFactory = null;
        private HostnameVerifier hostnameVerifier = null;
        /**
         * volatile so a pause flag written by another thread is seen by this one; run clears it
         * before each download.
         */
        volatile boolean paused = false;


        @SuppressLint("NewApi")
        @Override
        public void run() {

        try {
            CnCLogger.Log.i("c[ " + state.authority + "] Download thread started");
              // Memory totals are refreshed before the start is logged, so the log shows current
              // figures.
              memoryMonitor.updateTotals(state.context);
            CnCLogger.Log.i("Start run download Memory on " + this.asset.getUuid() + "  " + memoryMonitor.toString());
            int max = DownloadSpec.Instance().getMaxDownloadThreads(settings);
            // Sizes the process-wide HTTP connection pool to the configured maximum download
            // thread count before any connection opens.
            configureHttpConnections(max);
               
                // An asset with status 11 is reported with result 13 and never reaches the
                // permission or download steps.
                if ( this.asset.getDownloadStatus() == 11){
                    this.owner.handleAssetError(this.asset, 13, this);
                }else{
                    // A non-zero engine status causes postEvent(0) before work starts.
                    if (this.owner.engineStatus.status() != 0){
                        this.owner.postEvent(0);
                    }
                    
                    int code;
                    boolean allowDownload = true;

                    // The stored permission code is the default; it stays as is and allowDownload
                    // stays true unless the backplane is asked below.
                    code = this.asset.getDownloadPermissionCode();

                    IAssetPermission permission = null;
                    // ask the backplane for permission only when download limits apply
                    if (!this.backplane.getBackplaneFeatureDisabled() &&
                            (hasDownloadLimits() || this.asset.getAssetDownloadLimit() > -1) &&
                            code <= -1) {
                        // Asked only if the backplane feature is on, a global or per-asset
                        // download limit exists (asset limit above -1), and the stored code is -1
                        // or lower.
                        DownloadStartPermissionRequest request = new DownloadStartPermissionRequest(state.context, state.authority,
                                this.asset.getAssetId(),this.asset.getUuid(), this.asset.getAssetDownloadLimit());

                        // go to the internet here...
                        request.executeToJson(state.context, new Bundle());
                        // This is a blocking network call on this thread; the permitted flag,
                        // response code and permission object all come from its reply.
                        allowDownload = request.downloadPermitted();
                        code = request.getPermissionResponseCode();
                        permission = request.getAssetPermission();
                    }

                    // update our asset with the permission result
                    this.asset.setDownloadPermissionCode(code);
                    // The status before it is overwritten with 2 is kept for the network-error
                    // override after the download.
                    int previous = this.asset.getDownloadStatus();
                    this.asset.setDownloadStatus(2);
                    this.asset.setPermissionResponse(permission);

                    // Listeners are told of the new status and permission before either the error
                    // report or the download, so they see status 2 in both cases.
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
                                // For -63 the asset keeps -1 rather than -63 as its stored
                                // permission code.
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
                        // Progress clock, failure count and pause flag are reset so earlier runs
                        // cannot count against this download.
                        lastProgressTime = System.currentTimeMillis();
                        progress.attempts = 0;
                        paused = false;
                        // common settings
                        this.state.listener.setThrottleFactor(VirtuosoContentBox.getThrottleDownload(CommonUtil.getApplicationContext(), state.authority));
                        // Returns only after the retry loop finishes; the cell quota report
                        // follows whatever the outcome.
                        int downloadResult = tryDownload();
                        reportCellQuota(0, true);

                        // An abort takes precedence over the download's own result.
                        if (aborted.get()) {
                            downloadResult = abortCode;
                        }

                        // Network error 7 becomes 518 only if no stop is set, the owner's
                        // permission check returns 0, the asset was in status 3 or 4 before this
                        // run, and attempts is under MAX_DOWNLOAD_ERRORS. For example, previous 4
                        // with attempts 1 gives 518, but attempts 3 keeps 7.
                        if(downloadResult == 7 &&  !stop.isSet() 
                                && this.owner.checkPermissions() == 0 
                                &&  (previous == 3 || previous == 4) 
                                && progress.attempts < MAX_DOWNLOAD_ERRORS){
                                CnCLogger.Log.d("Downloader overriding completion state due to repetitive network errors on asset: "+asset.getAssetId());
                                downloadResult = 518;
                        }          
                        // The stop flag is cleared before the result is handled, so it does not
                        // carry over into a later run.
                        stop.reset();
                        this.owner.handleAssetResult(this.asset, downloadResult, this);
                    }
                }   
            
            }catch (Exception e) {
                CnCLogger.Log.e("c[ " + state.authority + "] Uncaught exception in Download Thread: ", e);
            }

             // Sits outside the try, so the latch is released even after an Exception caught
             // above; waiters are not left blocked.
             startLatch.countDown();
             CnCLogger.Log.d("VirtuosoDownloadThread run finished");
        }

    

    /**
     * Uses state 1, so code 0 maps to 18 here.
     */
    private int mapErrorCode(int code){
        return mapStatus(code,1);
    }

    /**
     * Translates a downloader code into a status code. Code 0 gives 15, 16 or 17 for state 2, 3 or
     * 4, and 18 for any other state. Code 6 also gives 18. Codes 1 to 5 give 1, 3, 4, 5 and 2, 7
     * stays 7, 8 gives 19, and any other code gives 14.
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
            // The loop repeats only after a failed attempt that left progress.since above zero; a
            // failure with nothing read returns its code at once. Every attempt shares
            // progress.attempts, which run set to 0.
            boolean retry = false;
            int downloadCode;

            // Loop and retry on a recoverable error
            do {
                // A start event is recorded on every attempt, retries included, whenever the
                // backplane feature is on.
                if (!this.backplane.getBackplaneFeatureDisabled()) {
                    sendStartEvent();
                }
                if (retry) {
                    CnCLogger.Log.w("tryDownloadItem(): Network failure -- trying again for item: " + this.asset.getAssetURL());
                    CnCLogger.Log.w("tryDownloadItem(): bytes read on the previous attempt: " + progress.since);
                }

                // The 2.5 s delay happens only when attempts equals exactly 2, that is before the
                // third try after two failures.
                if (progress.attempts == 2) {
                    pauseBeforeRetry();
                }

                // Cleared before each try so the loop condition reflects only the attempt that
                // just ran.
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
                    // A null message, or one naming neither ENOENT nor the storage root, leads to
                    // a free-space check. Under 8192 free bytes, or any failure while checking,
                    // returns 5 at once without counting an attempt.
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
                        // An error naming ENOENT or the root directory is reported as a file
                        // error, 8, instead of a network error.
                        downloadCode = 8;
                        CnCLogger.Log.w("Blocked on file access: ", e);
                    }

                    // Both failure paths count an attempt and ask for a retry; the limit check
                    // below can end the loop first.
                    progress.attempts++;
                    retry = true;
                } catch (Throwable t) {
                    // Any other failure is treated as a network error, 7.
                    CnCLogger.Log.w("tryDownloadItem(): Network problem -- unknown error: " + t.getMessage());
                    progress.attempts++;
                    downloadCode = 7;
                    retry = true;
                }
                // With the default limit of 3, the third failure records an error event with the
                // last code and returns 12 instead of retrying.
                if (progress.attempts >= MAX_DOWNLOAD_ERRORS) {
                    CnCLogger.Log.e("c[ " + state.authority + "] No internet connection: connection not usable");
                    sendErrorEvent((long) downloadCode);
                    return 12;
                }
            } while (retry && progress.since > 0L);
            return downloadCode;
        }




        /**
         * Tags the event with cellular or wifi from the current network and carries the asset's
         * current size as its data.
         */
        private void sendStartEvent() {
            String where = CommonUtil.NetworkHelpers.isCell(this.state.context) ? "cellular" : "wifi";
            IEngVEvent start = InterfaceFactory.virtuosoEvent("download_start",
                    this.asset.getAssetId(), where);
            start.setData((long)this.asset.getCurrentSize());
            this.eventInstance.addEvent(start);
        }

        /**
         * Records a download_complete event with the same network tag and the asset's current
         * size.
         */
        private void sendCompleteEvent(int code) {
            String event = "download_complete";
            String where = CommonUtil.NetworkHelpers.isCell(this.state.context) ? "cellular" : "wifi";
            IEngVEvent status = InterfaceFactory.virtuosoEvent(event, this.asset.getAssetId(), where);
            status.setData((long)this.asset.getCurrentSize());
            this.eventInstance.addEvent(status);
        }

        /**
         * Sets the current size as data and then, for known codes, a text label of the form
         * "Label: Downloader(code)". Codes not listed, such as 11, 20 to 22 or negatives, get no
         * text.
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
         * Blocks this download thread for 2.5 s; an interrupt ends the wait early and the retry
         * goes ahead.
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
         * Built once per thread and cached. If the extension throws, the platform default SSL
         * factory is used instead; the result is cast to SSLSocketFactory.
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

        /**
         * Created on first use and reused for every later HTTPS connection of this thread.
         */
        private HostnameVerifier getHostnameVerifier() {
            if (hostnameVerifier == null) {
                hostnameVerifier = new CheckingHostnameVerifier();
            }
            return hostnameVerifier;
        }

        // checks the host name with the platform's default verifier
        private static class CheckingHostnameVerifier implements HostnameVerifier {

            /**
             * Looks up the platform default verifier on every call, so a default changed later is
             * applied to later handshakes.
             */
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        }


        /**
         * url.openConnection does not connect; the socket factory and verifier are set only for
         * HTTPS URLs, then timeouts and default headers are applied before the caller connects.
         */
        private HttpURLConnection openConnection(URL url) throws IOException{
            HttpURLConnection connection =(HttpURLConnection) url.openConnection();
            if(connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection)connection).setSSLSocketFactory(getSocketFactory());
                ((HttpsURLConnection)connection).setHostnameVerifier(getHostnameVerifier());
            }
            // Both timeouts come from DownloadSpec on every call, so a change there applies to the
            // next connection opened.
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
            // identity asks the server not to compress the body, so bytes read match the stored
            // content length.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Connection", "Keep-Alive");
        }


        /**
         * Set http connection headers.
         * @param connection - HttpURLConnection
         * @param headers - the headers
         */
        protected void applyHeaders(HttpURLConnection connection, Bundle headers) {
            // A null bundle adds nothing. Each key is set from getString, which gives null for a
            // value that is not a String.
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
         * Sets JVM-wide system properties, so the change affects every HttpURLConnection in the
         * process, not just this thread.
         */
        void configureHttpConnections(int max){
            String count = System.getProperty("http.maxConnections");
            // An unset or empty property counts as 0. For example, unset with max 3 gives current
            // 0, which differs from 3, so the property is set to "3".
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
            // keepAlive is forced to true only when it is unset, empty or "false"; any other value
            // is left as is.
            if (TextUtils.isEmpty(count)  || "false".equalsIgnoreCase(count)) { 
                // try to set it..
                System.setProperty("http.keepAlive", "true");
                String now=System.getProperty("http.keepAlive");
                CnCLogger.Log.d("property http.keepAlive is  now set as: "+now);
            }
        }
    }
}
