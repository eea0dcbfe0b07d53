/*
 * Downloads a remote file over HTTP into a local file, resuming partial files and checking the
 * server's replies before writing any bytes. DownloadThread.downloadFile2 opens the connection,
 * adds headers and a Range request, and sorts the response into result codes. Only on an accepted
 * 2xx reply does it pass the body to writeStream. writeStream reads buffer by buffer, reserves
 * cellular and storage quota through the owning DownloaderImpl, feeds the shared ThroughputMeter
 * instances and reports progress. DependencyPredicate and DependantTaskRunner hold queued tasks
 * back until their dependencies allow them, then resubmit them to the executor.
 */
package com.briridor.virtuososdk.download;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.monitor.ExternalStorageInfo;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

/**
 * Holds the downloader's shared state: the progress queue, settings, the thread currently
 * downloading, a lock with its awaitable condition, and the battery, CPU and backplane monitors it
 * observes.
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver, RejectedExecutionHandler
{
    OrderedBlockingDeque<DownloadProgressRunnable> progressQueue;
    VirtuosoEngineStatus engineStatus = null;
    private Bundle settings = new Bundle();
    /**
     * Holds the running DownloadThread. The AtomicReference lets other threads read or swap it
     * without taking stateLock.
     */
    final private AtomicReference<DownloadThread> activeThread = new AtomicReference<DownloaderImpl.DownloadThread>(null); 
    CnCReentrantLock stateLock;
    int activeCount = 0;
    ThreadPoolHook threadPoolHook;
    CnCReentrantLock.AwaitableCondition awaitCondition;
    private DownloadState downloadState;
    private BatteryMonitor batteryMonitor;
    private CpuMonitor cpuMonitor;
    private BackplaneSettings backplaneSettings;

    /**
     * Lock predicate that decides whether a queued dependency may run. It tests one candidate
     * against the list given at construction.
     */
    static class DependencyPredicate implements CnCReentrantLock.Predicate
    {
        private List<DownloadDependency> deps = null;
        public DependencyPredicate(List<DownloadDependency> deps)
        {
            this.deps = deps;
        }
        
        /**
         * Entry point the lock uses. It casts the instance to DownloadDependency, so any other
         * type throws ClassCastException.
         */
        @Override
        public boolean complete(Object instance)
        {
            return isReady((DownloadDependency) instance);
        }
        
        /**
         * An inactive dependency is always ready. An active one is ready only when blocks(other)
         * is false for every entry in deps; the first entry it blocks ends the check with false.
         * An empty list makes an active dependency ready.
         */
        public boolean isReady(DownloadDependency dep)
        {
            if (dep.isActive())
            {
                for (DownloadDependency other : deps)
                {
                    if (dep.blocks(other))
                    {
                        CnCLogger.Log.dev("Dependancy : " + other + " not yet complete for " + dep);
                        return false;
                    }
                }
                CnCLogger.Log.dev("Dependancies for " + dep + "completed ");
            }
            return true;
        }
        
    }
    
    /**
     * Wraps a task so that, when run, it releases a dependant download into the executor once its
     * dependencies are known to be met.
     */
    static class DependantTaskRunner implements Runnable
    {
        private final Runnable task;
        private final ThreadPoolExecutor executor;
        private final CnCReentrantLock lock;
        DependantTaskRunner(Runnable task, ThreadPoolExecutor executor, CnCReentrantLock lock)
        {
            this.task = task;
            this.executor = executor;
            this.lock = lock;
        }
        public void run()
        {
            // Only CnCDependancyExecutor.DependantTask instances are handled; any other task is
            // ignored and never runs.
            if (task instanceof CnCDependancyExecutor.DependantTask)
            {
                try
                {
                    // Marking the runnable and submitting it happen under the shared lock, so they
                    // cannot interleave with code that checks dependency state under the same
                    // lock. The finally block frees the lock even if the cast to
                    // DownloadProgressRunnable fails.
                    lock.lock();
                    DownloadProgressRunnable r = ((DownloadProgressRunnable)((CnCDependancyExecutor.DependantTask)task).Runnable());
                    r.setDependenciesMet(true);
                    executor.submit(r);
                }
                finally
                {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Progress of the current transfer: whether it is active and how many bytes were written since it started.
     **/
    private static class ProgressState
    {
        /**
         * Cleared in the finally of downloadFile2 once a transfer ends, whatever its result.
         */
        boolean active = false;
        /**
         * Bytes added to the local file by the last transfer. downloadFile2 sets it to the final
         * file length minus the resume offset.
         */
        long since = 0L;
        int count = 0;
    }

    /**
     * Measures transfer rate from bytes added over wall-clock time, optionally within a window
     * that restarts once full.
     */
    static class ThroughputMeter implements DownloaderInterfaces.IThroughput
    {
        private double bytes = 0.0;
        private long elapsedMs = 0L;
        private long lastTime = 0L;
        /**
         * Long.MAX_VALUE by default, so a meter built with the no-argument constructor never
         * restarts its window.
         */
        private long maxWindowMs = Long.MAX_VALUE;

        ThroughputMeter() {}

        ThroughputMeter(long maxWindowMs)
        {
            this.maxWindowMs = maxWindowMs;
        }

        /**
         * Sets the reference time that the next addBytes measures its elapsed time from.
         */
        public void markStart()
        {
            lastTime = new Date().getTime();
        }

        /**
         * Synchronized because several meters are fed from download loops and read by others. Each
         * call adds the time since the previous call and the byte count. Once the window is full,
         * the call instead discards the totals, including its own bytes, and only moves lastTime
         * forward.
         */
        public synchronized void addBytes(long count)
        {
            long now = new Date().getTime();
            // once the measuring window is full, start measuring again
            if (elapsedMs >= maxWindowMs)
            {
                bytes = 0.0;
                elapsedMs = 0L;
            }
            else
            {
                elapsedMs += now - lastTime;
                bytes += (double) count;
            }
            lastTime = now;
        }

        // megabits per second over the measured time
        @Override
        public double mbs()
        {
            // Under 1000 ms the divisor is 0 and the double division yields infinity. Callers cast
            // that to Long.MAX_VALUE and filter it out.
            double seconds = elapsedMs < 1000L ? 0.0 : elapsedMs / 1000.0;
            if (elapsedMs > 0L)
            {
                // Divides by 131072 bytes per megabit, then by seconds. Example: 1,310,720 bytes
                // over 2000 ms gives 1310720 / 131072 = 10, and 10 / 2.0 = 5.0.
                return bytes / 131072.0 / seconds;
            }
            return 0.0;
        }

        /**
         * Clears the totals but keeps lastTime, so the next addBytes counts time from the last
         * recorded call.
         */
        public void reset()
        {
            elapsedMs = 0L;
            bytes = 0.0;
        }
    }
    
    /**
     * The thread that processes download requests.
     **/
    private static class DownloadThread extends Thread
    {
        private static class AcceptAllHostnameVerifier implements HostnameVerifier
        {
            /**
             * The platform default verifier, captured once when the nested class loads. Later
             * changes to the default do not reach it.
             */
            private static final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

            @SuppressLint("BadHostnameVerifier")
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // Hands every check to the captured platform verifier and returns its answer
                // unchanged.
                return platformVerifier.verify(hostname, session);
            }
        }

        /**
         * Downloader whose quota methods (cell, storage) the write loop calls for every buffer.
         */
        private DownloaderImpl owner;
        private final DownloadState state;
        private final ProgressState progress;
        private final DownloadStop stop;
        /**
         * Separate from DownloaderImpl.activeCount; this one is atomic and belongs to the thread.
         */
        private AtomicInteger activeCount = new AtomicInteger();
        private IEngVAsset asset;
        /**
         * Checked at the top of each write iteration and during the open-file retry; once set,
         * writeStream returns abortCode or 519.
         */
        private AtomicBoolean aborted = new AtomicBoolean(false);
        private String contentType;
        /**
         * Request headers applied to every connection before the file's own custom headers.
         */
        private Bundle bundle;
        /**
         * Settings read by writeStream for the enable_download_cell and enable_download_wifi
         * switches, both treated as true when absent.
         */
        final private Bundle initialBundle;
        private Integer abortCode = null;
        /**
         * Compared with state.listener.minUpdateInterval to decide when a time-based progress
         * update is due.
         */
        private long lastProgressTime = 0;
        private boolean throttled = false;
        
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
            // Logs the URL and uuid before any network work so a failed attempt can be matched to
            // its file.
            CnCLogger.Log.i("c[ " + state.authority + "] " + "DownloadItem: url -> " + file.getAssetURL() + " uuid -> " + file.getUuid());

            File dlfile = null;

            long seekFrom = 0;

            URL url = null;
            HttpURLConnection urlConnection = null;

            // Stays -1 only if no branch sets it. Every branch that completes sets a code: 0, 6,
            // 9, 10, 513 or the writeStream result.
            int result = -1;
            boolean reSeek = false;

            int statusCode = 0;

            BufferedInputStream istream = null;

            try 
            {
                dlfile = new File(file.internalFilePath());

                url = new URL(fixUrl(file.getAssetURL()));
                urlConnection = openConnection(url);
                // Thread-level headers go first and file headers second. A file header with the
                // same name is applied after the thread's one.
                applyHeaders2(urlConnection, bundle);
                applyHeaders2(urlConnection, file.getCustomHeaders());
                // A non-zero local size means a partial or complete earlier attempt; this byte
                // count becomes the resume offset.
                seekFrom = CommonUtil.FileHelpers.getFileSize(dlfile);
                if (seekFrom > 0)
                {
                    // A local file already at the expected size returns 0 without connecting. The
                    // finally block still disconnects and sets progress.since to 0.
                    if (seekFrom == asset.getExpectedSize())
                    {
                        CnCLogger.Log.i("c[ " + state.authority + "] " + "File already full downloaded: " + dlfile.getName());
                        result = 0;
                        return result;
                    }

                    asset.setCurrentSize(seekFrom);

                    // Asks for everything from the current local length onward. Example: 400 local
                    // bytes send bytes=400-, and the server should answer 206.
                    setHeader(urlConnection, "Range", "bytes=" + String.valueOf(dlfile.length()) + "-");
                }

                if (CnCLogger.Log.isLevel(CommonUtil.CnCLogLevel.DEBUG))
                {
                    logHeaders("Request Properties", urlConnection.getRequestProperties().entrySet());
                }

                try 
                {
                    // Response headers are logged and the status read only after connect succeeds.
                    urlConnection.connect();
                    logHeaders("[file: " + file.getId() + "] Response Properties", urlConnection.getHeaderFields().entrySet());                    
                    statusCode = urlConnection.getResponseCode();
                }
                catch (SSLProtocolException ex)
                {
                    // An SSL protocol failure is treated as status 403, so it takes the
                    // other-error branch below and ends with result 6.
                    statusCode = 403;
                }

                CnCLogger.Log.i("Http response for download: " + statusCode);

                // The raw status is stored on the file whatever the branch chosen next.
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

                    // A declared expected MIME type must match the response Content-Type, ignoring
                    // case; a mismatch returns 9 and no body is read. An empty expected type skips
                    // the check.
                    if(!TextUtils.isEmpty(expectedMimeType) && !expectedMimeType.equalsIgnoreCase(contentType))
                    {
                        result = 9;
                    }
                    else
                    {
                        //Get the file extension in case it needs adjusting
                        int ext = file.internalFilePath().lastIndexOf(".");
                        // Length of the extension including the dot. Example: /a/movie.mp4 gives 4
                        // and is kept. A path without a dot gives lastIndexOf -1, so n is the path
                        // length plus one and usually exceeds 5.
                        int n = file.internalFilePath().length() - ext;

                        // Extensions outside 2 to 5 characters, dot included, are replaced using
                        // the server-supplied filename.
                        if (n > 5 || n < 2)
                        {
                            bFixFilename = true;
                        }

                        String ext2 = null;
                        if (bFixFilename)
                        {
                            // Takes the extension from the Content-Disposition filename, if any.
                            // When it has no dot or is empty, the path stays unchanged.
                            String filename = parseContentDisposition((URLConnection) urlConnection);
                            if (!TextUtils.isEmpty(filename))
                            {
                                ext = filename.lastIndexOf(".");
                                ext2 = ext >= 0 ? filename.substring(ext) : null;
                            }

                            if (!TextUtils.isEmpty(ext2))
                            {
                                // Appends the new extension to the stored path, so the file's
                                // recorded path and the local file must be moved together.
                                file.setFilePath(file.internalFilePath() + ext2);
                                File newDlfile = new File(file.internalFilePath());

                                // An existing partial file is renamed so resumed bytes follow the
                                // new path. If the rename fails, writing continues into the old
                                // file while the recorded path has already changed.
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

                        // Size the server reports for the whole file; it becomes the file's
                        // content length or is checked against the stored one.
                        double expectedData = parseContentLength(urlConnection, false);

                        // A negative stored content length means unknown. The reported size is
                        // adopted and pushed to the download queue so the queue sees it.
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

                        // Range and size checks run only when the asset already has an expected
                        // size; otherwise the reported size is adopted as expected.
                        if (!reSeek && asset.getExpectedSize() > -1)
                        {
                            double fileLen = seekFrom;
                            if (fileLen > 0)
                            {
                                // check that the range response matches up with our local file length
                                if (statusCode == 206) 
                                {
                                    // Partial length from the range reply plus the resume offset
                                    // must equal the full reported size. Example: 400 local bytes
                                    // and 600 remaining must match an expected 1000.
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

                        // Any mismatch deletes the local file, zeroes the current size and returns
                        // 10 without reading the body, so the next attempt starts from byte 0.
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
                            // Buffered with the configured download buffer size; writeStream
                            // closes this stream in its own finally block.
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
                    // 416 means the requested range was not satisfiable. The file is deleted and
                    // 513 is returned. The sizes are reset to -1 only when the file was deleted or
                    // did not exist.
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
                        // Every other non-2xx, non-5xx, non-416 status, including the 403 mapped
                        // from SSL errors, returns 6.
                        result = 6;
                    }
                }
            }
            finally
            {
                // update the bytes stopped at
                progress.since = dlfile.length() - seekFrom;
                // Runs on every exit, including the early return for a complete file and thrown
                // exceptions.
                progress.active = false;

                if (istream != null) 
                {
                    try 
                    {
                        // Closing twice is harmless when writeStream has already closed the
                        // stream; IO errors on close are logged and ignored.
                        istream.close();
                    } 
                    catch (IOException e) 
                    {
                        CnCLogger.Log.d("Ignored ioexception on close.");
                    }
                }
                if (urlConnection != null)
                {
                    // Releases the connection on every path; the caller's result does not depend
                    // on it.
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
            // Whole-file form: delegates with isSegment false, so target is not cast to a segment.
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
            // Bytes returned by the latest read: -1 at end of stream, 0 when nothing was read.
            int dataFromNetwork = 0;
            // Three counters, each cleared when its own threshold fires: progress updates, stop
            // checks and cell-usage reports.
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
                // Whole-file size bookkeeping in this method goes through the thread's asset, not
                // through target.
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
                    // One retry after 100 ms; an abort or interrupt during the wait returns 519,
                    // and a second failure returns 8.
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
            
            // An encryption-segment key file is collected in memory rather than streamed, so the
            // whole key is written encrypted in one piece.
            if (isSegment && dlSegment.isEncryptionSegment() && file.getPath().endsWith(".key"))
            {
                handleAsKey = true;
                // Sized to the expected byte count; a key longer than that grows the array during
                // the loop.
                key = new byte[(int) expected];
                keyIndex = 0;
            }
            
            // Starts from the current file length so progress and the remaining-bytes math include
            // data resumed from disk.
            long dleft = file.length();
            int bufSize = 0;
            
            if (handleAsKey && dleft > 0)
            {
                CnCLogger.Log.w("encryption key file starting with non-zero bytes file");
                // A key is always read from its start, so any existing bytes are ignored in the
                // count.
                dleft = 0;
            }

            // Create factor to determine how often this thread checks/reports progress
            double progressInterval = 0.01;
            if (isSegment)
            {
                IEngVSegmentedFile segmented = (IEngVSegmentedFile)asset;
                // Segments of type 8 with fewer segments than the worker limit report every 1% of
                // their size; other segments report every 25%.
                if (segmented.segmentedFileType() == 8 &&
                        segmented.getTotalSegments() < state.listener.workerLimit)
                {
                    progressInterval = 0.01;
                }
                else
                {
                    progressInterval = 0.25;
                }
            }
            // Progress threshold: the interval fraction of the expected size times the listener's
            // percent factor. Example: 10,000,000 bytes at 0.01 with a factor of 2 gives 200,000
            // bytes between updates.
            long bytesTillUpdate = (long)(expected * progressInterval) * state.listener.minUpdateIntervalPercent;
            int bytesTillReport = (int)(expected * progressInterval);
           
            if (isSegment)
            {
                // Segments report cell usage every 131072 bytes, and update progress at least
                // every 131072 bytes or at the segment size when it is smaller.
                bytesTillReport = 131072;
                if (bytesTillUpdate < 131072)
                {
                    bytesTillUpdate = expected < 131072 ? (long)expected : 131072;
                } 
            }
           
            // Stop requests are checked every half of the expected size, up to 196608 bytes.
            // Example: 100,000 expected bytes check every 50,000.
            int bytesTillSizeCheck = expected < 196608 ? (int) (0.5 * expected) : 196608;
            // On mobile data, cell usage is reported at least every 131072 bytes.
            if (networkType == ConnectivityManager.TYPE_MOBILE)
            {
                bytesTillReport = bytesTillReport > 131072 ? 131072 : bytesTillReport;
            }
            
            // Report the incremental size changes while data is downloaded
            if (!isSegment)
            {
                // Publishes the starting size, including resumed bytes, before the first read.
                asset.setCurrentSize(dleft);
            }
            else
            {
                dlSegment.setCurrentSize(dleft);
            }

            // Best rate seen so far in whole Mbps; -1 until the first finite reading, which
            // disables the drop check below.
            long throughputMax = -1;
            try 
            { 
                // Write to file loop
                while (!streamcomplete && !binterrupted.get()) 
                {
                    if (aborted.get())
                    {
                        // An abort clears the stop request and returns the code set by the
                        // aborter.
                        stop.reset();
                        return abortCode;
                    }
                    
                    bufSize = handleAsKey ? 4096 : DownloadSpec.Instance().getBufferSize();
                    double diff = expected - dleft ; 
                    // Reads no more than the bytes still expected. Example: buffer 8192, expected
                    // 10000, already 6000 gives 4000. When nothing or a negative amount is left,
                    // for example with an unknown size, a full buffer is requested.
                    int next  = (int)Math.min(bufSize, Math.max(0.0, diff));
                    if (next <= 0)
                    {
                        next = bufSize;
                    }
                    
                    if (networkType == ConnectivityManager.TYPE_MOBILE)
                    {
                        // The cellular switch is read on every iteration, so turning it off stops
                        // the transfer at the next buffer with result 1.
                        if(!initialBundle.getBoolean("enable_download_cell", true))
                        {
                            return 1;
                        }
                        
                        // Reserves cell quota for the read before it happens. When the full amount
                        // is refused, the remaining quota is reserved and the read shrinks to it;
                        // keys never shrink.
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
                            // No cell quota left: logs the allowed and current usage and returns 1
                            // without reading.
                            if (allowed <= 0)
                            {
                                String echo = "c[ " + state.authority + "] " + 
                                        String.format(Locale.US, "Aborting blocked cell  Allowed Cell: %1$,.2f Current Usage: %2$,.2f", Double.valueOf(state.allowedCell), Double.valueOf(state.currentCell)) +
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
                            // Wi-Fi downloads turned off end with the mapped value of code 7.
                            return mapErrorCode(7);
                        }
                    }

                    // Storage is checked for the planned read. On refusal the reservation is
                    // released and the read shrinks to the space still free.
                    if (!owner.storageOkay(next))
                    {
                        owner.releaseStorage(next);
                        String echo = 
                        "Storage reported not okay - " +
                        "{\"storage_data\":{\"allowed_storage\" : " + String.format(Locale.US,"%1$,.2f", Double.valueOf(state.allowedStorage)) + 
                        ", \"allowed_cell\" : " + String.format(Locale.US,"%1$,.2f", Double.valueOf(state.allowedCell)) + 
                        ", \"current_storage\" : " + String.format(Locale.US,"%1$,.2f", Double.valueOf(state.currentStorage)) +
                        ", \"current_cell\" : " + String.format(Locale.US,"%1$,.2f", Double.valueOf(state.currentCell)) + "}, "
                        + "\"storage_increase_calc_data\" : { \"buffer_size\" : " + bufSize + ", \"expected_size\" : " + String.format(Locale.US,"%1$,.2f", Double.valueOf(expected)) + 
                        ", \"total_bytes\" : " +  dleft + ", \"next_expected_storage\" : " + next + " } }";        
                        
                        CnCLogger.Log.d(echo);
                        // we may still be able to download a smaller amount - if there is still a least some space kick off another request for that amount
                        int storageAvailable = (int) owner.availableStorage();
                        // No free space, or a key that cannot be split, releases the cell
                        // reservation, records the size reached and returns 5.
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
                            // Returns the cell reservation that the smaller read will not use.
                            owner.releaseCellUsage(next - storageAvailable);
                            next = storageAvailable;
                        }
                        owner.storageOkay(next);
                    }
                    
                    // Keys keep the fixed 4096-byte buffer; other reads use the size settled by
                    // the quota checks.
                    bufSize =  handleAsKey ? bufSize : next;
                    if (bufSize == 0)
                    {
                        // Falls back to the configured buffer and reserves storage and cell quota
                        // for it, so the read and later releases stay balanced.
                        bufSize = DownloadSpec.Instance().getBufferSize();
                        owner.storageOkay(bufSize);
                        owner.reserveCellQuota(bufSize);  
                    }

                    // give up when throughput has dropped well below the best seen so far
                    long currentThroughput = (long) state.currentThroughputMeter.mbs();
                    long throughputCheck = (long) (throughputMax * 0.66);
                    // Gives up with 516 once the current rate falls below two thirds of the best.
                    // Example: best 10 Mbps gives a threshold of 6, so 5 Mbps stops the download.
                    if (throughputMax > 0 && throughputCheck > currentThroughput)
                    {
                        String echo = "throughput dropped max = " + throughputMax + " check = " + throughputCheck + " current = " + currentThroughput;
                        CnCLogger.Log.v(echo);
                        owner.releaseStorage(bufSize);
                        return 516;
                    }
                    
                    byte[] buffer = new byte[bufSize];
                    dataFromNetwork = istream.read(buffer);
                    
                    // Positive reads are counted, written and accounted; 0 or -1 go to the
                    // end-of-stream branch.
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
                                // A key longer than expected is copied into a larger array so no
                                // bytes are lost.
                                if (keyIndex + dataFromNetwork > (int) expected)
                                {
                                    CnCLogger.Log.w("encryption key bytes > expected size");
                                    byte[] temp = new byte[(keyIndex+dataFromNetwork)];
                                    System.arraycopy(key, 0, temp, 0, keyIndex);
                                    key = temp;
                                }
                                System.arraycopy(buffer, 0, key, keyIndex, dataFromNetwork);
                                keyIndex += dataFromNetwork;
                                // Once the expected key length is reached, the key is encrypted
                                // with the authority's key material and written; keyIndex -1 stops
                                // further collection.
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
                        // Reservations were made for bufSize bytes, so the unread difference is
                        // returned to the cell and storage pools.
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
                        // All three meters get every read: the timeout monitor, the current rate
                        // used for the drop check, and the overall rate.
                        state.throughputTimeout.addBytes(dataFromNetwork);
                        state.currentThroughputMeter.addBytes(dataFromNetwork);
                        state.overallThroughputMeter.addBytes(dataFromNetwork);
                        long throughputNow = (long) state.currentThroughputMeter.mbs();
                        // An elapsed time under a second makes mbs infinite, which casts to
                        // Long.MAX_VALUE; such readings never become the best rate.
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
                                // A whole file that has reached its expected size sets the size
                                // directly; otherwise updateSize is used.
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
                                    // Segments hand their progress to processSegment after each
                                    // update unless an abort arrived.
                                    processSegment((IEngVSegmentedFile)asset, dlSegment);
                                }
                            }
                            bytesSinceUpdate = 0;
                        }
                        else if (state.listener.minUpdateInterval < Long.MAX_VALUE && System.currentTimeMillis() - lastProgressTime >= state.listener.minUpdateInterval)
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
                                    processSegment((IEngVSegmentedFile)asset, dlSegment);
                                }
                            }
                        }
                        
                        if (bytesSinceSizeCheck >= bytesTillSizeCheck)
                        {
                            // Stop requests are only noticed at these byte checkpoints. Whole
                            // files clear the request before returning; segments leave it set.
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
                            // A segment sleeps 1 ms after each read while throttled is false.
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
                        // Releases the reservations for a read that produced no data.
                        owner.releaseStorage(bufSize);
                        owner.releaseCellUsage(bufSize);
                        // A read of 0 bytes is treated as a corrupt stream and returns 8; only -1
                        // counts as normal end of stream.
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
                    // An IO error while under 8192 bytes are free is reported as 5. Otherwise, or
                    // if the storage check itself fails, the original exception is rethrown.
                    if (si.getBytesFree() < 8192.0){
                        return 5;
                    }
                }
                catch (Exception e){}
                throw io;
            }
            finally
            {
                // Reports cell bytes not yet reported, on every exit path, so usage is not lost
                // when the loop returns early.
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

            // Reached only when the loop ends normally or is interrupted; early returns inside the
            // loop skip this bookkeeping.
            long fsize = file.length();
            if(!isSegment)
            {
                dlFile.setCurrentSize(fsize);                
                // When the server never gave a size, the length on disk becomes both the expected
                // size and the content length, unless the download was interrupted.
                if (!binterrupted.get() && dlFile.getContentLength() <= 0)
                {
                    dlFile.setExpectedSize(fsize);
                    dlFile.setContentLength(fsize);
                }
                
                if(!binterrupted.get() && CommonUtil.DoubleCompare.equals(dlFile.getExpectedSize(),dlFile.getCurrentSize()))
                {
                    // Cleared only when the expected size matches the size on disk and the
                    // download was not interrupted.
                    dlFile.setPending(false);
                }
            }
            else
            {
                dlSegment.setCurrentSize(fsize);
                // A key segment always takes its length on disk as its sizes; other segments do so
                // only when their content length is unknown and they were not interrupted.
                if (handleAsKey || !binterrupted.get() && dlSegment.getContentLength() <= 0)
                {
                    dlSegment.setExpectedSize(fsize);
                    dlSegment.setContentLength(fsize);
                }
            }
            
            // An interruption returns 519 even if every byte was written; otherwise 0.
            return binterrupted.get() ? 519 : 0;
        }

    }

}
