/*
 * Downloads the segments of a segmented file in parallel and tracks their progress and failures. A
 * DownloadThread builds a SegmentWorkerPool, whose beginDownload resets the shared status counter
 * and registers the owner as CPU observer before downloadAll pulls segments from the file,
 * skipping ids already handed out. Each new segment becomes a SegmentWorker submitted to the
 * owner's downloadExecutor, and loadSegment blocks until fewer than getMaxPreparedThreads workers
 * are prepared. Each worker calls downloadFragment3, which retries and classifies failures, writes
 * the segment record through the owner and reports completed segments. The owner's activeDownloads
 * list, guarded by stateLock, holds one entry per prepared segment, and the pool's CountDownLatch
 * is released at most once, by downloadAll or by the last finishing worker, when loading has ended
 * with no worker left.
 */
package com.briridor.virtuososdk.download;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import com.briridor.virtuoso.net.security.VSInternalExtension;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.INamedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.NamedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.monitor.ExternalStorageInfo;
import com.briridor.virtuososdk.monitor.LocalWifiMonitor;
import com.briridor.virtuososdk.monitor.MemoryMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * This class implements the IDownloader interface, which contains methods for controlling downloads.
 *
 */
@SuppressWarnings("synthetic-access")
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver, RejectedExecutionHandler {
    /**
     * The maximum number of network errors allowed while downloading a fragment before it is given up.
     */
    public static Integer MAX_DOWNLOAD_ERRORS = 3;
    /**
     * Executor that receives every SegmentWorker created in loadSegment; if its submit throws,
     * loadSegment rolls back the slot and dependency it had taken.
     */
    ExecutorService downloadExecutor;
    OrderedBlockingDeque<DownloadProgressRunnable> downloadQueue;
    CnCThreadPoolExecutor downloadPool;
    /**
     * Single-thread executor whose thread comes from a CnCThreadFactory named "rej".
     */
    ExecutorService rejectExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", 5));
    private final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
    int activeCount = 0;
    /**
     * Lock held around every add to and remove from activeDownloads.
     */
    CnCReentrantLock stateLock;
    ExecutorHook executorHook;
    CnCReentrantLock.AwaitableCondition stateCondition;
    private BatteryMonitor batteryMonitor;
    private DownloaderInterfaces.DownloadProvider downloadProvider;
    private CpuMonitor cpuMonitor;
    private Settings settings;
    private BackplaneSettings backplaneSettings;

    /**
     * One DownloadDependency per prepared segment, added before the worker is submitted and
     * removed in the worker's finally block or on a failed load. Removal builds a new
     * DownloadDependency with the same segment id and 15, so it finds the entry only through
     * DownloadDependency's equality.
     */
    List<DownloadDependency> activeDownloads = new ArrayList<>();

    /**
     * Re-submits the runnable of a rejected dependant task to the executor.
     *
     */
    static class DependantTaskRunner implements Runnable {
        private final Runnable task;
        private final ThreadPoolExecutor executor;
        private final CnCReentrantLock lock;

        DependantTaskRunner(Runnable task, ThreadPoolExecutor executor, CnCReentrantLock lock) {
            this.task = task;
            this.executor = executor;
            this.lock = lock;
        }

        /**
         * Only DependantTask instances are handled; their inner runnable must be a
         * DownloadProgressRunnable or the cast throws. It is flagged as queued and resubmitted
         * while the lock is held, so submission is serialised with other holders of the same lock.
         */
        @Override
        public void run() {
            if (task instanceof CnCDependancyExecutor.DependantTask) {
                try {
                    lock.lock();
                    DownloadProgressRunnable r = (DownloadProgressRunnable) ((CnCDependancyExecutor.DependantTask) task).Runnable();
                    r.setQueued(true);
                    executor.submit(r);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Progress of the current fragment download attempts.
     */
    private static class ProgressState {
        /**
         * Set by the fragment loop; since holds the bytes gained during the last failed attempt.
         */
        boolean active = false;
        long since = 0;
        /**
         * Incremented on each caught failure in downloadFragment3 and reset to 0 after an attempt
         * that returns without throwing.
         */
        int attempts = 0;
    }

    /**
     * Handed to DownloadThread; downloadFragment3 checks it before any work on a fragment and
     * returns stopStatus(reason, code) when it is set.
     */
    DownloadStop downloadStop = new DownloadStop();

    private static class ThreadHolder {
        public DownloaderImpl owner;
        public DownloadThread thread;
    }

    CpuMonitor.CpuInfo cpuInfo;

    /**
     * Measures the throughput in megabits per second; the measurement restarts once
     * the elapsed time reaches the limit.
     */
    static class ThroughputMeter implements DownloaderInterfaces.IThroughput {
        /**
         * The default limit of Long.MAX_VALUE means the counters only restart through reset().
         */
        ThroughputMeter () {
        }

        /**
         * With a limit, the first addBytes after elapsed time reaches it zeroes the counters and
         * drops that call's bytes; with limit 10000 and 10200 ms elapsed, the next call restarts
         * at 0 ms and 0 bytes.
         */
        ThroughputMeter (long limit) {
            limitMillis = limit;
        }

        /**
         * Call before the first addBytes, since each interval is measured from lastTime.
         */
        public void markStart() {
            lastTime = new Date().getTime();
        }

        /**
         * Adds the time since the previous call and the given bytes, then moves lastTime to now so
         * the next interval starts here.
         */
        public synchronized void addBytes (long bytes) {
            // need to mark to bytes read so far and the time
            long now = new Date().getTime();
            if (elapsedMillis >= limitMillis) {
                totalBytes = 0;
                elapsedMillis = 0;
            } else {
                elapsedMillis += (now - lastTime);
                totalBytes += bytes;
            }
            lastTime = now;
        }

        /**
         * Leaves lastTime unchanged, so the next addBytes still measures from the previous mark.
         */
        public void reset() {
            elapsedMillis = 0;
            totalBytes = 0;
        }

        // get the bandwidth in Mbit since start
        @Override
        public double mbs() {
            // Integer division gives whole seconds, so less than one second of data returns 0.
            // Dividing by 131072 (2^20 bits over 8) turns bytes into megabits: 1,310,720 bytes
            // over 5000 ms gives 10 / 5 = 2.0.
            long secs = elapsedMillis / 1000;
            return (secs > 0 ? (totalBytes / 131072.0) / secs : 0);
        }

        private long lastTime = 0;
        private double totalBytes = 0;
        private long elapsedMillis = 0;
        private long limitMillis = Long.MAX_VALUE;
    }

    /**
     * Internal class used for tracking the currently running downloading thread.
     *
     */
    private static class DownloadThread extends Thread {
        /**
         * Reset to 0 in beginDownload and handed to every SegmentWorker as its statusCode, so it
         * holds the first failure status recorded for the file.
         */
        private AtomicInteger activeCount = new AtomicInteger();
        private Object monitor = new Object();
        private CountDownLatch startLatch;
        private DownloaderImpl owner;
        private final DownloadState state;
        private final ProgressState progress;
        private final DownloadStop stop;
        private Bundle bundle;
        private VSInternalExtension internalExtension;
        private CpuMonitor.CpuInfo cpuInfo;
        private MemoryMonitor memoryMonitor;
        /**
         * Handed to workers as their stopFlag; when set, a worker stops re-fetching and replaces
         * its status with abortCode.
         */
        private AtomicBoolean aborted = new AtomicBoolean(false);
        private Integer abortCode = null;
        private List<Integer> retryCodes = new ArrayList<Integer>();
        private long lastProgressTime = 0;
        private final Object killLock = new Object();
        /**
         * True when the file has fewer segments than the listener's maxWorkerThreads, set in the
         * SegmentWorkerPool constructor; with 3 segments and 4 threads it becomes true.
         */
        private boolean throttled = false;
        volatile boolean paused = false;

        // verifies host names with the platform's default verifier
        private static class AcceptAllHostnameVerifier implements HostnameVerifier
        {
            /**
             * Captured once when the class is initialised; verify always defers to this platform
             * default.
             */
            private static final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

            @Override
            @SuppressLint("BadHostnameVerifier")
            public boolean verify (String hostname, SSLSession session) {
                return platformVerifier.verify(hostname, session);
            }
        }

        /**
         * Keeps references to the objects passed in; state, progress and stop are read by every
         * fragment download this thread runs.
         */
        DownloadThread(DownloaderImpl owner, DownloadState state, ProgressState progress, DownloadStop stop, CpuMonitor.CpuInfo info, MemoryMonitor memoryMonitor, Bundle bundle, VSInternalExtension internal) {
            this.owner = owner;
            this.state = state;
            this.progress = progress;
            this.bundle  = bundle;
            this.internalExtension = internal;
            this.stop = stop;
            cpuInfo = info;
            this.memoryMonitor = memoryMonitor;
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
            /**
             * Passed unchanged to downloadFragment3 for every segment this pool downloads.
             */
            private int currentIndex;
            /**
             * Set by the first worker that records a failure or when loadSegment is interrupted;
             * it ends the loop in downloadAll and makes workers that start afterwards skip their
             * download.
             */
            private AtomicBoolean abortFlag = new AtomicBoolean(false);
            /**
             * Counted down at most once, guarded by doneSignalled, so a waiter is released when
             * the file is finished.
             */
            private CountDownLatch doneLatch;

            /**
             * Number of workers currently inside run(); incremented at the start and decremented
             * as the last step of its finally block.
             */
            private final AtomicInteger activeWorkers = new AtomicInteger(0);
            /**
             * Increments once per new segment and gives each job name and worker index its running
             * number.
             */
            private final AtomicInteger queuedCount = new AtomicInteger(0);
            // used to track how many are in the thread pool for this file.
            private final AtomicInteger preparedCount = new AtomicInteger(0);
            // set once the segment loop has finished handing out segments
            private final AtomicBoolean loadingDone = new AtomicBoolean(false);
            private final AtomicBoolean doneSignalled = new AtomicBoolean(false);

            /**
             * loadSegment waits on this condition while the prepared count is at its maximum; each
             * finishing worker signals it after giving back its slot.
             */
            private final ReentrantLock lock = new ReentrantLock();
            private final Condition condition = lock.newCondition();

            /**
             * Resets the file's segment error count before any worker can read or increment it,
             * then prepares the segment provider so nextSegment can return segments.
             */
            public SegmentWorkerPool(IEngVSegmentedFile segmentFile,
                                     int currentIndex,
                                     CountDownLatch doneLatch) {
                this.segmentFile = segmentFile;
                this.segmentFile.resetSegmentErrorCount();
                this.currentIndex = currentIndex;
                this.segmentFile.initDownloadSegmentProvider();
                DownloadThread.this.throttled = this.segmentFile.getTotalSegments() < DownloadThread.this.state.listener.maxWorkerThreads;
                this.doneLatch = doneLatch;
            }

            /**
             * Statuses 6, 8, 9 and 10 count toward the file's segment error count; 7, 12 and every
             * other value do not.
             */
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
                // Runs on the calling thread and returns once every segment has been handed to a
                // worker or the pool aborts; workers may still be running afterwards, so
                // completion is seen only through doneLatch.
                CnCLogger.Log.dev(" STARTING DOWNLOAD for total segs " + segmentFile.getTotalSegments());
                IEngVirtuosoFileSegment nextSegment;
                // nextSegment is called before abortFlag is checked, so one more segment may be
                // fetched after an abort, but it is not loaded.
                while( (nextSegment = nextSegment()) != null && !abortFlag.get()){
                    // Ids already handed out are skipped without counting, so each segment gets at
                    // most one worker in this pass.
                    if (loadedIds.contains(nextSegment.getId())) {
                        CnCLogger.Log.dev(" Fragment already in loaded set :" + nextSegment.getId());
                        continue;
                    } else {
                        CnCLogger.Log.dev(" Fragment not loaded adding " + nextSegment.getId() + " to loaded set");
                        loadedIds.add(nextSegment.getId());
                    }
                    // Counts only new segments, so job names end in 1, 2, 3 and so on in hand-out
                    // order.
                    queuedCount.incrementAndGet();
                    final String jobName = "Segment-dwld_" + segmentFile.getId() + "_" + nextSegment.getId() + "_"+ queuedCount.get();
                    CnCLogger.Log.dev(jobName + " loading Download runnable " + queuedCount.get());
                    loadSegment(nextSegment, jobName);
                    CnCLogger.Log.dev(jobName + " loaded Download runnable " + queuedCount.get());
                }
                // Set even when the loop ended through an abort, so the completion checks can
                // still release doneLatch.
                loadingDone.set(true);
                // if no worker is left to count down, count down here
                if( activeWorkers.get() <= 0 && preparedCount.get() <= 0 && doneSignalled.compareAndSet(false, true) ) {
                    // If no worker is prepared or running, none will count down, so the waiter is
                    // released here.
                    doneLatch.countDown();
                }
            }

            /**
             * Takes a prepared slot, records the dependency and submits the worker. With a maximum
             * of 4 and four workers prepared, a fifth call waits until a worker's finally block
             * decrements the count and signals. The prepared flag ensures rollback happens only
             * when a slot was actually taken.
             */
            public void loadSegment(IEngVirtuosoFileSegment segment, String jobName) {
                 boolean prepared = false;
                 lock.lock();
                 try {
                    // Rechecked in a loop because await can return without the count having
                    // dropped.
                    while (preparedCount.get() >= DownloadSpec.Instance().getMaxPreparedThreads()) {
                        CnCLogger.Log.dev(jobName + " waiting max created = " + preparedCount.get());
                        condition.await();
                    }
                    CnCLogger.Log.dev(jobName + " creating = " + queuedCount.get());
                    preparedCount.incrementAndGet();
                    prepared = true;

                    // The thread's activeCount is passed as the shared status code and the pool's
                    // condition as the worker's waitLock, while the pool's preparedCount is shared
                    // so the worker releases the slot taken here.
                    SegmentWorker worker = new SegmentWorker(doneLatch, segment, segmentFile, queuedCount.get(),
                                                             new INamedRunnable.AssetDescriptor(segment.getId(), segmentFile.getId()),
                                                             abortFlag,
                                                             DownloadThread.this.aborted,
                                                             DownloadThread.this.activeCount,
                                                             condition,
                                                             preparedCount);
                    // The dependency is recorded before submission so it exists when the worker's
                    // finally block removes it.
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
                    // An interrupted wait aborts the pool, ending downloadAll, and restores the
                    // interrupt flag for the caller.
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
                    // The worker's name combines file id, segment id and running index, ending
                    // with an underscore.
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
                    // Counted as active before any work so the finishing check in the finally
                    // block sees this worker.
                    final int active = activeWorkers.incrementAndGet();
                    CnCLogger.Log.v(workerName + " starting runnable actives = " + active + " current: " + index);
                    CnCLogger.Log.dev(workerName + " download start free runtime mem kb " + memoryMonitor.getRuntimeFreeKb());

                    int fragStatus = 0;

                    try {
                        // A worker started after an abort does nothing, yet still runs the finally
                        // block to release its slot and dependency.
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
                            // When the thread itself was aborted, its abortCode replaces the
                            // fragment result.
                            if (stopFlag.get()) {
                                fragStatus = abortCode;
                            }
                            // Once the pool is aborted, later results are not recorded, so the
                            // first recorded failure stays.
                            if (!abortFlag.get()) {
                                CnCLogger.Log.dev(workerName + " Updating Download runnable status : " + fragStatus);
                                // A failure is recorded immediately for an encryption segment or a
                                // status that does not count. A counting status is recorded only
                                // once the file's error count exceeds state.attempts: with
                                // attempts 2, the first two such failures are tolerated and the
                                // third (count 3) is recorded.
                                if (fragStatus != 0) {
                                    int errorCount = segmentFile.getSegmentErrorCount();
                                    boolean shouldIncrement = isRetryableStatus(fragStatus);
                                    if (shouldIncrement) {
                                        // Increment first
                                        errorCount = segmentFile.incrementAndGetSegmentErrorCount();
                                    }
                                    // Next check the error count and if we have exceeded the number of retries mark as error.
                                    if ( (segment.isEncryptionSegment()) || (!shouldIncrement) || (state.attempts < errorCount) ) {
                                        // compareAndSet from 0, which beginDownload established,
                                        // lets only the first failing worker store its status,
                                        // abort the pool and copy the segment's last status code
                                        // to the file.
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
                        // The dependency and prepared slot are released before signalling, so a
                        // waiting loadSegment sees the lower count when it wakes. signalAll is
                        // called with the lock held, as the Condition requires.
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
                        // Only when this was the last running worker, no slot is still held and
                        // downloadAll has finished does the latch count down; doneSignalled stops
                        // downloadAll from counting it down again.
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

            /**
             * Must run once per pool before any worker: resetting activeCount to 0 is what lets
             * the first failure win the compareAndSet in the workers. It then clears CPU peak
             * data, registers the owner as CPU observer and hands out the segments.
             */
            public void beginDownload() {
                memoryMonitor.updateTotals(state.context);
                CnCLogger.Log.i("Download begin memory: " + memoryMonitor.toString());

                activeCount.set(0);
                cpuInfo.clearPeakData();
                owner.cpuMonitor.addObserver(owner);

                downloadAll();
            }

            /**
             * Synchronized so concurrent callers do not get segments from the provider at the same
             * time; the set of ids already handed out is passed along.
             */
            synchronized IEngVirtuosoFileSegment nextSegment() {
                return segmentFile.getNextDownloadSegment(CommonUtil.getApplicationContext(), loadedIds);
            }

            /**
             * Downloads the given segment of this pool's file.
             */
            private int fetchSegment(IEngVirtuosoFileSegment segment, AtomicBoolean abort) {
                // Always downloads with the pool's currentIndex, whichever segment is given.
                return downloadFragment3(segmentFile, segment, currentIndex, abort);
            }
        }

        /**
         * Returns 0 on success or a failure status. An encryption segment is fetched only when the
         * file downloads encryption keys; otherwise its sizes are cleared and, with status still
         * 0, it is marked complete below.
         */
        private int downloadFragment3(IEngVSegmentedFile segmentedFile, IEngVirtuosoFileSegment fragment, int index, AtomicBoolean abort) {
            int status = 0;
            if (segmentedFile.downloadEncryptionKeys() || !fragment.isEncryptionSegment()) {
                boolean networkError = false;
                // A pending stop ends the fragment before any file or database change.
                if (stop.isSet()) {
                    int reason = stop.reason;
                    int code = stop.code;
                    CnCLogger.Log.i("download fragment (): Download being stopped: " + reason);
                    owner.removeCleanupMessage(owner);
                    return stopStatus(reason, code);
                }
                // check permissions - we must start in a permitted state
                if (owner.checkPermissions() != 0) {
                    int permissions = owner.checkPermissions();
                    CnCLogger.Log.i("Downloads (fragment ) not permitted: " + permissions);
                    owner.removeCleanupMessage(owner);
                    return permissionStatus(permissions);
                }
                if (TextUtils.isEmpty(fragment.internalFilePath()))
                    fragment.generateFilePath();
                // The segment is marked with status 2 and written to the database before any
                // network work.
                fragment.setDownloadStatus(2);

                // update records in database
                owner.updateSegment(segmentedFile, fragment);

                // counter counts unknown-host, general exception and Throwable failures across
                // attempts, and reaching MAX_DOWNLOAD_ERRORS ends with 12. socketTimeoutCount
                // allows one retry after a timeout, and throughPutLimitCount allows one immediate
                // retry for 513.
                int counter = 0;
                int socketTimeoutCount = 0;
                int throughPutLimitCount = 0;
                boolean tryAgainIfFailed;
                // The loop repeats only after a caught failure that allows another try, while the
                // abort flag is clear.
                do {
                    // Size before the attempt; the difference afterwards tells whether the failed
                    // attempt made progress.
                    double preBytesRead = fragment.getCurrentSize();
                    if (networkError) {
                        CnCLogger.Log.w("downloadFrag(): Network failure -- trying again for fragment: " + fragment.getRemotePath());
                        CnCLogger.Log.w("downloadFrag(): bytes read on the previous attempt: " + progress.since);
                    }
                    double bytesRead = 0.0;
                    // reset state of progress
                    progress.since = 0;
                    networkError = false;
                    tryAgainIfFailed = false;
                    try {
                        // For 513 the call is repeated once, then up to two more times while the
                        // result is 6, 9, 10 or 513: attempt starts at 1, so 1 < 3 and 2 < 3 allow
                        // calls and 3 < 3 stops. A persistent 513 thus makes four calls and a
                        // persistent 9 makes three.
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
                        // Reached only when no exception was thrown, so a completed call clears
                        // the failure count.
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
                        // An IOException while aborting yields 519 without setting the retry
                        // flags, so the loop ends.
                        if (abort.get()) {
                            status = 519;
                        } else {
                            CnCLogger.Log.w("downloadFrag(): IOException: " + ee.getMessage());
                            String reason = ee.getMessage();
                            status = 7;
                            // The message decides the status: "ENOENT" gives 8, "ENOSPC" gives 5,
                            // otherwise fewer than 8192 free bytes or a failed space check gives
                            // 5, and anything else stays 7.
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
                            bytesRead = fragment.getCurrentSize() - preBytesRead;
                            progress.since = (long) bytesRead;
                            // IOException failures do not raise counter, so they are retried for
                            // as long as each attempt adds bytes.
                            tryAgainIfFailed = bytesRead > 0;
                        }
                    } catch (Exception ee) {
                        CnCLogger.Log.w("downloadFrag(): Network problem -- Received a network error: " + ee.getMessage());
                        progress.attempts++;
                        status = 7;
                        networkError = true;
                        counter ++;
                        double byteDiff = fragment.getCurrentSize() - preBytesRead;
                        progress.since = (long) byteDiff;
                        // Retried only when this attempt added bytes, for example from 100 to 400.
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
                    // After three counted failures the segment gets the mapped status, is saved
                    // and reported, and 12 is returned without the completion steps below.
                    if(counter >= MAX_DOWNLOAD_ERRORS) {
                        CnCLogger.Log.e("c[ " + state.authority + "] No internet connection: connection not usable");
                        fragment.setDownloadStatus(mapReasonToStatus(status, true));
                        owner.updateSegment(segmentedFile, fragment);
                        reportNetworkFailure((long) status);
                        return 12;
                    }

                } while(networkError && tryAgainIfFailed && !abort.get());
            } else {
                // the encryption segment is not downloaded, clear its sizes
                fragment.setExpectedSize(0.0);
                fragment.setCurrentSize(0.0);
                fragment.setContentLength(0.0);
            }

            // Success marks the segment complete; any other status is mapped through
            // mapReasonToStatus.
            if (status == 0) {
                fragment.markComplete();
            } else {
                fragment.setDownloadStatus(mapReasonToStatus(status, true));
            }

            // A segment whose mapped status is 5 and which holds no bytes has its file path
            // cleared before saving.
            if (fragment.getDownloadStatus() == 5
                    && fragment.getCurrentSize() <= 0.0) {
                fragment.setFilePath(null);
            }

            // update db
            owner.updateSegment(segmentedFile, fragment);

            // The size check only logs a warning; onSegmentDownloaded is called for every
            // successful fragment and receives this thread.
            if (status == 0) {
                // sanity check that the completed fragment has the expected size
                if(!owner.isSegmentComplete(fragment)) {
                    CnCLogger.Log.w("Fragment marked complete wrong size");
                }

                owner.onSegmentDownloaded(segmentedFile, fragment, this);
            }
            return status;
        }
    }
}
