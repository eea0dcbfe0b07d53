/*
 * Downloads segmented media assets over HTTP(S) into local files, one fragment per request. A
 * DownloadThread either walks the file's segment provider in order on its own thread or hands the
 * file, retry limit and CountDownLatch to a SegmentWorkerPool; the latch is how the caller learns
 * the file is done. Each fragment fetch creates the local file, layers headers from the thread
 * bundle, the asset and the segment, and resumes partial data with a Range request. It then checks
 * the HTTP status, MIME type and reported length against the segment record before streaming the
 * body to disk. The integer codes it returns drive the retry and stop decisions of the sequential
 * loop, while DependencyPredicate and DependantTaskRunner gate and resubmit dependant progress
 * work under a shared CnCReentrantLock.
 */
package com.briridor.virtuososdk.download;

import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.exoplayer.com.google.android.exoplayer.util.MimeTypes;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileLock;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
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
 * Acts as the downloader, a CPU observer and the rejection handler of a thread pool; the fields
 * shown hold the engine status, the single active DownloadThread, the shared state lock and the
 * ordered queue of pending progress runnables.
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader , CpuMonitor.ICpUObserver, RejectedExecutionHandler
{

    /**
     * Lets a CnCReentrantLock wait until a dependency is no longer blocked by any dependency in
     * the list given at construction.
     */
    static class DependencyPredicate implements CnCReentrantLock.Predicate {

        private List<DownloadDependency> dependencies;
        
        
        public DependencyPredicate(List<DownloadDependency> dependencies)
        {
            // The list itself is stored, so entries the caller adds or removes later are seen by
            // later isReady calls.
            this.dependencies = dependencies;
        }
        
        /**
         * An inactive dependency is always ready. An active one is ready only when blocks() is
         * false for every listed entry, and the scan stops with false at the first blocking entry.
         * An empty list makes every dependency ready.
         */
        public boolean isReady(DownloadDependency dependency)
        {
            if(dependency.isActive())
            {
                for (DownloadDependency dep : dependencies)
                {
                    if(dependency.blocks(dep))
                    {
                        CnCLogger.Log.dev("Dependancy : " +dep+ " not yet complete for "+dependency);
                        return false;
                    }
                }
                CnCLogger.Log.dev("Dependancies for "+dependency+"completed ");
            }
            return true;
        }
        
        @Override
        public boolean complete(Object test)
        {
            // Any object that is not a DownloadDependency makes this cast throw
            // ClassCastException.
            return isReady((DownloadDependency)test);
        }
    }


    /**
     * Unwraps a DependantTask, marks its inner runnable as dependant and submits it to the
     * executor. For any other kind of task, run does nothing.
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

        @Override
        public void run()
        {
            if (task instanceof CnCDependancyExecutor.DependantTask)
            {
                try
                {
                    // Holding the shared lock makes the submit step exclusive with other holders
                    // of the same lock; the finally block releases it even when the cast or the
                    // submit throws.
                    lock.lock();
                    // The wrapped runnable must be a DownloadProgressRunnable, or this cast throws
                    // ClassCastException.
                    DownloadProgressRunnable p = (DownloadProgressRunnable) ((CnCDependancyExecutor.DependantTask) task).Runnable();
                    // The flag is set before submit, so the runnable already carries it when a
                    // pool thread runs it.
                    p.setDependant(true);
                    this.executor.submit(p);
                }
                finally
                {
                    lock.unlock();
                }
            }
        }
    }


    VirtuosoEngineStatus engineStatus = null;
    /**
     * Holds at most one DownloadThread at a time; the atomic reference allows it to be read and
     * swapped from several threads.
     */
    private final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
    int activeCount = 0;
    CnCReentrantLock stateLock;
    OrderedBlockingDeque<DownloadProgressRunnable> pendingQueue;
    ThreadPoolHook poolHook;

    private BatteryMonitor batteryMonitor;
    private BackplaneSettings backplaneSettings;

    /**
     * Per-thread progress record; fetchFragment writes since as the number of bytes its last fetch
     * added to the file.
     */
    private static class ProgressState
    {
        boolean active = false;
        long since = 0;
        int attempts = 0;
    }
    
    
    /**
     * Worker thread for one asset, holding the asset, its download state, the request header
     * bundle and the abort flag and code.
     */
    private static class DownloadThread extends Thread
    {
        private DownloaderImpl owner;
        private IEngVAsset asset;
        /**
         * In the sequential segment loop this holds the status of the last finished fragment,
         * starting at 0; it is not a count there.
         */
        private AtomicInteger activeCount = new AtomicInteger();
        private final DownloadState state;
        private final ProgressState progress;
        private Bundle bundle;
        /**
         * Once aborted is set, the sequential loop replaces each fragment status with abortCode,
         * so the abort code becomes the result.
         */
        private AtomicBoolean aborted = new AtomicBoolean(false);
        private Integer abortCode = null;
        private boolean throttled = false;

        /**
         * Each check is delegated to the default verifier of HttpsURLConnection at the time of the
         * call, so it accepts exactly what that default accepts.
         */
        private static class PlatformHostnameVerifier implements HostnameVerifier
        {
            @Override
            public boolean verify(String hostname, SSLSession session)
            {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        }

        private void downloadSegmented(final IEngVSegmentedFile file, final int retryLimit, final CountDownLatch signal) throws IOException
        {
            // The segment total decides the path below: it is compared against the segment limit
            // of the state's listener.
            int count = file.getTotalSegments();
            CnCLogger.Log.d("Segmented asset has segment count of:  " + count);

            // files of type 8 below the segment limit are fetched one segment after another on this thread
            if(file.segmentedFileType() == 8 && count<this.state.listener.segmentLimit)
            {
                // The segment provider is initialised before the first getNextDownloadSegment
                // call.
                file.initDownloadSegmentProvider();
                IEngVirtuosoFileSegment seg;
                throttled = true;
                activeCount.set(0);
                // Stop flag handed to every fragment download, so a failure that ends this loop is
                // visible to the fragment code through the same object.
                AtomicBoolean stop = new AtomicBoolean(false);

                try
                {
                    // Runs until the provider returns null, which means no segment is left.
                    while ((seg = file.getNextDownloadSegment(CommonUtil.getApplicationContext())) != null)
                    {
                        // Starting at 0 skips the throughput-drop log on the first try; each 516
                        // status retries the same segment.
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
                            // The abort check runs after each attempt, so an abort ends the retry
                            // loop unless abortCode itself is 516.
                            if(aborted.get())
                            {
                                fstatus = abortCode;
                            }
                        }
                        while(fstatus == 516);

                        activeCount.set(fstatus);
                        // Any nonzero status ends the whole file. With segments A, B and C, a
                        // status of 6 on B sets stop and returns, and C is never requested; the
                        // latch is still counted down in finally.
                        if (fstatus != 0)
                        {
                            stop.compareAndSet(false, true);
                            return;
                        }
                        else
                        {
                            // Only a successful segment copies its last HTTP status onto the file
                            // record.
                            file.setStatusCode(seg.getLastStatusCode());
                        }
                    }
                    // Returning from the try still runs finally, so on this path the latch is
                    // counted down once.
                    return;
                }
                catch(final Exception e)
                {
                    // The exception is logged and not rethrown, so the caller learns of the end
                    // only through the latch.
                    CnCLogger.Log.e("exception on fragment ",e);
                }
                finally
                {
                    CnCLogger.Log.d("worker finished with abort "+stop.get() + " mstatus: "+activeCount.get());
                    CnCLogger.Log.v("Signalling complete");
                    // A thread waiting on the latch stays blocked until this countdown, which is
                    // why it sits in finally.
                    signal.countDown();
                }
            }
            else
            {
                (new SegmentWorkerPool(file, retryLimit, signal)).beginDownload();
            }
        }

        private void addToAssetSize(final IEngVSegmentedFile file, final IEngVirtuosoFileSegment seg)
        {
            // Hands the segment's length to the owner along with this thread.
            owner.addSegmentContentLength(file, seg, this);
        }

        private void applyHeaders2(HttpURLConnection connection, Bundle headers)
        {
            applyHeaders(connection, headers);
        }

        /**
         * The string is only built when DEBUG logging is on. Output is the title, then each header
         * name followed by its tab-indented values in brackets.
         */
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
            // With no connection the size is 0, which callers treat as no length reported.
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
                // The Content-Length value is parsed without a catch, so a non-numeric value
                // throws NumberFormatException to the caller.
                contentLength = Long.parseLong(lengthHeader.trim());
            }
            if (!TextUtils.isEmpty(rangeHeader))
            {
                // For "bytes 100-199/1000" the split gives "bytes 100-199" and "1000", so
                // rangeTotal becomes 1000. A total of "*" fails to parse and rangeTotal stays 0.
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
            // With Content-Range total 1000 and Content-Length 100, the result is 1000 when
            // useContentLength is false and 100 when it is true.
            if (!useContentLength && rangeTotal > 0L)
            {
                return rangeTotal;
            }
            return contentLength;
        }

        /**
         * Fetches one fragment into its internal file and returns 0 on success, an HTTP-derived
         * code, or a local code for errors that stop or retry the fragment.
         */
        private int fetchFragment(final IEngVirtuosoFileSegment baseFile, final int retryLimit, final AtomicBoolean abort) throws Exception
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
            // Append mode creates the file if needed without truncating partial data; the lock is
            // taken and released at once, before any network work.
            FileOutputStream fos = new FileOutputStream(file,true);
            FileLock lock = fos.getChannel().lock();
            lock.release();
            fos.close();
            CnCLogger.Log.i("c[ "+this.state.authority+"] downloadFragment(HLS): [parent: "+baseFile.getParentUuid()+", id: "+baseFile.getId()+"] path -> " + file.getAbsolutePath());
            URL downloadUrl = new URL(baseFile.getRemotePath());
            connection = this.openConnection(downloadUrl);
            // Headers are applied in this order: the thread bundle, then the asset's custom
            // headers, then the segment's.
            this.applyHeaders2(connection,this.bundle);
            this.applyHeaders2(connection, this.asset.getCustomHeaders());
            this.applyHeaders2(connection, baseFile.getCustomHeaders());
            // The on-disk size decides whether the request resumes, restarts or is skipped.
            currentLen = CommonUtil.FileHelpers.getFileSize(file);

            //check and set range header
            CnCLogger.Log.v("c[ "+this.state.authority+"] [parent: "+baseFile.getParentUuid()+", id: "+baseFile.getId()+"] current length of file: " + currentLen);
            // An empty or missing file is fetched from the start with no Range header.
            if(currentLen > 0)
            {
                //Check for pre-existing complete file, for proper updating of download state
                if((currentLen) == baseFile.getExpectedSize())
                {
                    CnCLogger.Log.w("c[ "+this.state.authority+"] File [parent: "+baseFile.getParentUuid()+", id: "+baseFile.getId()+"] already full downloaded: " + file.getName());
                    baseFile.setCurrentSize(currentLen);
                    // The file already has the expected size, so success is returned without
                    // connecting.
                    return 0;
                }
                else
                {
                    // Encrypted segments are never resumed: the partial file is removed and all
                    // sizes reset to -1 so the response sets them again.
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
                        // A partial file of 4096 bytes produces "bytes=4096-", asking the server
                        // for the rest.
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
                // Checked before connect, so an abort here never contacts the server.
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
                // The status is stored on the segment before any classification, including for
                // error responses.
                baseFile.setStatusCode(state);
                // The file on disk is left as it is, so a later attempt can resume it.
                if (state >= 500)
                {
                    // server error 500-599, do retry
                    CnCLogger.Log.w("c[ "+this.state.authority+"] [parent: "+baseFile.getParentUuid()+", id: "+baseFile.getId()+"] HTTP Server error: " + Integer.toString(state));
                    return 6;
                }
                else if (state < 200 || state >=  300)
                {
                    // Every non-2xx status below 500 lands here; the default result is 6 unless
                    // the status is 416 (Range Not Satisfiable).
                    CnCLogger.Log.w("c[ "+this.state.authority+"] [parent: "+baseFile.getParentUuid()+", id: "+baseFile.getId()+"] HTTP other error: " + state);
                    int sizeFailure = 6;
                    if (state == 416)
                    {
                        sizeFailure = 513;
                        if(file.exists())
                        {
                            // Expected and content sizes are truncated to whole bytes for logging
                            // and comparison against the server total.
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
                                    // HEAD asks for the headers alone, without a body.
                                    hConnection.setRequestMethod("HEAD");
                                    this.applyHeaders2(hConnection, this.bundle);
                                    this.applyHeaders2(hConnection, this.asset.getCustomHeaders());
                                    this.applyHeaders2(hConnection, baseFile.getCustomHeaders());

                                    this.logHeaders("HEAD Request Properties", hConnection.getRequestProperties().entrySet());

                                    hConnection.connect();
                                    this.logHeaders("[parent: " + baseFile.getParentUuid() + ", id: " + baseFile.getId() + "] HEAD Response Properties", hConnection.getHeaderFields().entrySet());
                                    // For the HEAD response, Content-Length is used, since a HEAD
                                    // reply carries the full size there.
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
                            // A 416 is turned into success only when the file on disk equals the
                            // server's total and no expected size was recorded. With a file of
                            // 5000 bytes, a total of 5000 and expected -1, all three sizes become
                            // 5000 and the result is 0.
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

                            // Every other 416 outcome deletes the file and resets the sizes, so
                            // the next attempt starts from byte zero without a Range header.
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
                // An encrypted segment accepts any MIME type, other segments need a media type,
                // and segment types 4 and 5 also accept text types.
                if(baseFile.isEncryptionSegment() || this.isMediaMimeType(mime) || 
                        ( (baseFile.getType()==4 ||
                                baseFile.getType()==5) && MimeTypes.isText(mime)))
                {
                    baseFile.setMimeType(mime);
                    CnCLogger.Log.v("c[ "+this.state.authority+"] [parent: "+baseFile.getParentUuid()+", id: "+baseFile.getId()+"] Getting size for testing or setting  current length of file: " + CommonUtil.FileHelpers.getFileSize(file) + " file report: " + file.length());
                    //Check for unlimited size encryption asset
                    if(baseFile.isEncryptionSegment())
                    {
                        // Forcing -1 sends encrypted segments into the branch below that adopts
                        // the response length as the expected size.
                        baseFile.setExpectedSize(-1.0);
                    }
                    // This is the Content-Range total when one is given, or else the
                    // Content-Length.
                    double responseLen = this.parseContentLength(connection,false);
                    
                    if(baseFile.getExpectedSize()>-1)
                    {
                        
                        if(currentLen>0)
                        {
                            // For a 206 reply, Content-Length covers only the remaining part.
                            // Resuming at 4096 with Content-Length 5904 and total 10000 passes;
                            // any other sum sets responseLen to -1, which forces the size mismatch
                            // below.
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
                                // A 2xx other than 206 to a range request carries the whole body,
                                // so the partial file is removed for the body to be written from
                                // the start.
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
                        
                        // Expected 10000 against a reported 9000 deletes the fragment, clears its
                        // current size and returns 10, which the log calls BLOCKED_ERROR_SIZE.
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
                        // With no expected size known, the reported length is adopted and the
                        // owner updates the asset's total.
                        baseFile.setExpectedSize(responseLen);
                        owner.updateAssetContentLength((IEngVSegmentedFile)this.asset, baseFile);
                    }
                    // The content length is only filled in when it is zero or negative, so an
                    // earlier value is kept.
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
                    // Returned before the body is read, so the file on disk is not touched.
                    return 9;
                }
                
                // The write result becomes the fragment result; the expected size and abort flag
                // go to writeStream to check the bytes written and stop early.
                state = this.writeStream(is,baseFile,file,baseFile.getExpectedSize(),retryLimit,true,abort);
                CnCLogger.Log.i("c[ "+this.state.authority+"] [parent: "+baseFile.getParentUuid()+", id: "+baseFile.getId()+"] DownloadFragment: finished url -> " + baseFile.getRemotePath() + ", Expected size -> " + baseFile.getExpectedSize() + ", Size -> " + file.length());
                // Records the bytes added by this fetch; resuming at 4096 and ending at 10000
                // bytes stores 5904.
                progress.since = file.length() - currentLen;
            }

            finally
            {
                // Runs on every return inside the try, so the stream is closed and the connection
                // dropped for error results as well.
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
        
        /**
         * The first seven types match as lowercase substrings, so parameters such as a charset
         * still match; the two octet-stream types must equal the whole value, ignoring case. Null
         * or empty yields false.
         */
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
    }
}
