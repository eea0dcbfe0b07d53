/*
 * Downloads a single asset over the network, reports throughput, and releases tasks whose
 * dependencies have completed. DownloadThread.downloadItem2 checks the network type, any pending
 * stop and the permissions, then starts the throughput meters. For asset type 1 it calls
 * downloadWithRetries, which wraps downloadFile2 in retry rules and turns exceptions into numeric
 * statuses. For asset type 4 it hands the asset to downloadSegmented and waits on a latch.
 * DependantTaskRunner and DependencyPredicate work with the owner's pool and lock to hold back
 * tasks until their prerequisites are no longer pending.
 */
package com.briridor.virtuososdk.download;

import android.os.Bundle;
import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.monitor.ExternalStorageInfo;
import com.briridor.virtuososdk.monitor.LocalWifiMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver,
        RejectedExecutionHandler {

    /**
     * Caps both the inner retry loop in downloadWithRetries, at most MAX_DOWNLOAD_ERRORS - 1 extra
     * calls, and the number of unknown-host or unexpected failures before it gives up with status
     * 12; it is public and not final, so changing it affects every download thread.
     */
    public static Integer MAX_DOWNLOAD_ERRORS = 3;

    OrderedBlockingDeque<DownloadProgressRunnable> progressQueue;

    CnCThreadPoolExecutor threadPool;

    private DownloaderInterfaces.DownloadProvider downloadProvider;
    /**
     * Created when the DownloaderImpl is constructed, so each instance owns its own single worker
     * thread.
     */
    ExecutorService rejectExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", 5));

    VirtuosoEngineStatus engineStatus = null;

    private final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
    int activeCount = 0;

    private Bundle pendingBundle = new Bundle();
    private Bundle bundle = new Bundle();

    CnCReentrantLock stateLock;

    /**
     * Wraps a pooled task so that, when run, it hands the inner runnable back to the given
     * executor while holding the given lock.
     */
    static class DependantTaskRunner implements Runnable {

        private final Runnable task;
        private final ThreadPoolExecutor executor;
        private final CnCReentrantLock lock;

        DependantTaskRunner(Runnable task, ThreadPoolExecutor executor, CnCReentrantLock lock)
        {
            this.task = task;
            this.executor = executor;
            this.lock = lock;
        }

        @Override
        public void run() {
            // Any Runnable that is not a DependantTask is ignored, so nothing is submitted.
            if(task instanceof CnCDependancyExecutor.DependantTask) {
                try {
                    lock.lock();
                    // The wrapped runnable must be a DownloadProgressRunnable; anything else
                    // throws ClassCastException here, and the finally block still releases the
                    // lock.
                    DownloadProgressRunnable r = (DownloadProgressRunnable) ((CnCDependancyExecutor.DependantTask) task).Runnable();
                    // Set before submit, so the flag is already true by the time the pool can
                    // first run the task.
                    r.setDependenciesMet(true);
                    executor.submit(r);
                }
                finally {
                    lock.unlock();
                }
            }
        }
    }

    CnCReentrantLock.AwaitableCondition awaitCondition;
    ThreadPoolHook poolHook;
    List<DownloadDependancy> waitingTasks = new ArrayList<>();

    /**
     * Decides readiness against a shared list of dependencies held by reference, so later changes
     * to that list affect later checks.
     */
    static class DependencyPredicate implements CnCReentrantLock.Predicate
    {
        private List<DownloadDependancy> ld;

        public DependencyPredicate(List<DownloadDependancy> l)
        {
            ld = l;
        }

        public boolean isReady(DownloadDependancy t)
        {
            // An inactive task is ready at once; an active one is ready only if it depends on none
            // of the listed entries, so an empty list makes every task ready.
            if(t.isActive())
            {
                for(DownloadDependancy d : ld)
                {
                    if(t.dependsOn(d))
                    {
                        CnCLogger.Log.dev("Dependancy : " + d + " not yet complete for " + t);
                        return false;
                    }
                }
                CnCLogger.Log.dev("Dependancies for " + t + "completed ");
            }
            return true;
        }

        @Override
        public boolean complete(Object t) {
            // Any object that is not a DownloadDependancy throws ClassCastException on this cast.
            return isReady((DownloadDependancy)t);
        }
    }

    private static class DownloadHolder
    {
        public DownloadThread thread;
        public DownloaderImpl owner;
    }

    // Calculates throughput in megabits per second
    static class ThroughputMeter implements DownloaderInterfaces.IThroughput {
        private double totalBytes = 0;
        private long elapsedMillis = 0;
        private long lastTime = 0;
        /**
         * Long.MAX_VALUE by default, so a meter built with no argument never resets in addBytes.
         */
        private long limitMillis = Long.MAX_VALUE;

        ThroughputMeter() {}

        ThroughputMeter(long timeLimit)
        {
            limitMillis = timeLimit;
        }

        /**
         * Must run before the first addBytes; otherwise lastTime is 0 and the first interval is
         * measured from the epoch.
         */
        public void markStart() {
            lastTime = new Date().getTime();
        }

        /**
         * Adds the time since the previous call, or since markStart, to the window. With a limit
         * of 10000, once elapsedMillis reaches 10000 the next call zeroes both totals and does not
         * count that call's bytes, and timing restarts from now.
         */
        public synchronized void addBytes(long bytes) {
            long now = new Date().getTime();
            // reset once the time limit has been reached
            if(elapsedMillis >= limitMillis)
            {
                totalBytes = 0;
                elapsedMillis = 0;
            }
            else {
                elapsedMillis += now - lastTime;
                totalBytes += bytes;
            }
            lastTime = now;
        }

        @Override
        public double mbs() {
            // Integer division drops partial seconds: 1999 ms counts as 1 second, and anything
            // under 1000 ms makes mbs return 0.
            long elapsedSeconds = (elapsedMillis / 1000);
            if (elapsedSeconds > 0) {

                // Divides bytes by 131072 (1024*128) to get megabits. Example: 2621440 bytes over
                // 5000 ms gives 20 megabits over 5 seconds, so 4.
                return (totalBytes/(1024*128))/elapsedSeconds;
            }
            return 0;
        }

        /**
         * Leaves lastTime unchanged, so callers follow it with markStart, as downloadItem2 does
         * for the current meter.
         */
        public void reset() {
            elapsedMillis = 0;
            totalBytes = 0;
        }
    }

    /**
     * Per-thread retry bookkeeping: attempts counts failed attempts since the last call that
     * returned without throwing, and since holds the bytes gained by the most recent failed
     * attempt.
     */
    private static class ProgressState {
        boolean active = false;
        long since = 0;
        int attempts = 0;
    }

    /// The main download thread object.
    private static class DownloadThread extends Thread{

        private IEngVAsset asset;
        private DownloaderImpl owner;
        private final DownloadState state;
        private final ProgressState progress;
        private final DownloadStop stop;

        /**
         * Read as the final status of a type 4 download in downloadItem2.
         */
        private AtomicInteger activeCount = new AtomicInteger();

        private CountDownLatch startLatch;
        private Object monitor = new Object();
        private AtomicBoolean aborted = new AtomicBoolean(false);

        private Bundle bundle;
        private final Bundle extras;

        private EventInstance eventInstance;
        private Settings settings;
        private List<Integer> retryCodes = new ArrayList<Integer>();

        /**
         * Looks up the default verifier on every call, so a default that is replaced after
         * construction is still used.
         */
        private static class HostVerifier implements HostnameVerifier {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        }

        /**
         * Runs one download of the thread's asset and returns a numeric status. The status is
         * either mapped from a stop or permission block, or comes from the type-specific download
         * path.
         */
        private int downloadItem2() throws Exception
        {
            CnCLogger.Log.i("c[ "+state.authority + "] DownloadItem");
            boolean cell;
            int networkType = 0;

            progress.active = true;

            // Scheduled before the checks, so each exit below removes it again: the two early
            // returns do this explicitly because they come before the try, and the finally block
            // covers the rest.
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
                int reason = stop.reason;
                int pauseCount = stop.pauseCount;
                CnCLogger.Log.i("downloadItem(): Download being stopped: " + reason);

                owner.removeCleanupMessage(owner);

                // This path does not reset the stop; only its reason and pause count are passed to
                // mapStatus.
                return mapStatus(reason,pauseCount);
            }

            // A nonzero permission status ends the attempt before any download starts; the value
            // that is logged and mapped comes from a second checkPermissions call.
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
                // Only the current meter has its totals zeroed here; the other two meters just get
                // a new start time.
                state.currentThroughputMeter.reset();
                state.currentThroughputMeter.markStart();

                // Type 1 goes through downloadWithRetries as an IEngVFile, and type 4 goes through
                // downloadSegmented as an IEngVSegmentedFile. Any other type throws, and the
                // finally block still clears the cleanup message.
                if ( asset.getType() == 1 )
                {
                    CnCLogger.Log.d("com.briridor.virtuososdk.TIMED_DOWNLOAD Start SINGLE " + (new Date().getTime())/1000);

                    do {
                        // 516: throughput drop
                        if(nDownloadStatus == 516)
                        {
                            CnCLogger.Log.d("file download returned THROUGHPUT_DROP");
                        }
                        // Each pass gets a new stop flag, so nothing from an earlier pass carries
                        // over; the loop repeats as long as the result is 516.
                        nDownloadStatus = downloadWithRetries(networkType, new AtomicBoolean(false));
                    } while (nDownloadStatus == 516);

                    // Clearing the stop here keeps the next downloadItem2 call from returning
                    // early at the stop check.
                    if (stop.isSet()) {
                        stop.reset();
                    }

                    CnCLogger.Log.d("com.briridor.virtuososdk.TIMED_DOWNLOAD Stop SINGLE " + (new Date().getTime())/1000);

                } else if ( asset.getType() == 4 )
                {
                    CnCLogger.Log.d("com.briridor.virtuososdk.TIMED_DOWNLOAD Start HLS " + (new Date().getTime())/1000);
                    CnCLogger.Log.d("DWLDMonitor Start HLS " + new Date());

                    // downloadSegmented receives this latch and the thread waits on it; on an
                    // interrupt, the interrupt flag is restored and the method carries on to read
                    // the status.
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

                    // The result is taken from this thread's activeCount; progress.active is set
                    // back to false only on this path.
                    nDownloadStatus = activeCount.get();
                    progress.active = false;

                    CnCLogger.Log.d("com.briridor.virtuososdk.TIMED_DOWNLOAD Stop HLS " + (new Date().getTime())/1000);
                    CnCLogger.Log.d("DWLDMonitor END HLS " + new Date());
                    CnCLogger.Log.d("END DOWNLOAD total reserved storage unaccounted " + state.reservedStorageUnaccounted);
                    CnCLogger.Log.d("END DOWNLOAD total reserved cell unaccounted" + state.reservedCellUnaccounted);
                } else {
                    CnCLogger.Log.e("c[ "+state.authority + "] downloadItem invalid contentType[" + asset.getType() + "]");
                    throw new RuntimeException("Invalid item for download");
                }
            } finally {
                owner.removeCleanupMessage(owner);
            }

            return nDownloadStatus;
        }

        /**
         * Calls downloadFile2 until a result is returned without a retryable failure. It converts
         * exceptions into statuses and gives up with 12 after repeated unknown-host or unexpected
         * failures.
         */
        private int downloadWithRetries(int networkType, AtomicBoolean stopFlag) throws Exception
        {
            int downloadStatus;
            double currentFileSize;
            boolean shouldRetry = false;
            int nNoHost = 0;
            int resolvedError = 0;
            boolean shouldRetryResolved = false;
            int timeoutRetry = 0;
            // The loop repeats only when a failure asks for a retry, the rule for that failure
            // allows it, and stopFlag is clear.
            do {
                double received = 0;
                // Size before this attempt, used after a failure to measure how many bytes the
                // attempt added.
                currentFileSize = this.asset.getCurrentSize();
                try {
                    downloadStatus = downloadFile2((IEngVFile) asset, networkType, stopFlag);
                    // a 513 result is retried once straight away
                    if (513 == downloadStatus && 0 == resolvedError) {
                        resolvedError = 1;
                        downloadStatus = downloadFile2((IEngVFile) asset, networkType, stopFlag);
                    }

                    // Example: if the first call returns 10 and the retries return 9 and then 10,
                    // the inner loop runs with tryNum 1 and 2 and stops at 3, so 10 is returned. A
                    // 513 is retried here only after one of these three statuses.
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
                    // Reached only when no exception escaped, so a completed call clears the
                    // failure count and ends the outer loop.
                    progress.attempts = 0;
                    shouldRetry = false;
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
                    // The first timeout is retried and the second is not: timeoutRetry 1 gives
                    // true and 2 gives false.
                    downloadStatus = 7;
                    shouldRetry = true;
                    timeoutRetry = timeoutRetry + 1;
                    shouldRetryResolved = timeoutRetry < 2;
                } catch (IOException e) {
                    // A set stopFlag maps to 519 and leaves the retry flags as they were; the loop
                    // ends anyway because its condition checks stopFlag.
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
                                // A failure while checking free space is also reported as status
                                // 5.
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
                // IOExceptions and timeouts do not count here. With the default of 3, the third
                // unknown-host or unexpected failure in one call marks the asset, sends an error
                // event and returns 12.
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
    }
}
