package com.briridor.virtuososdk.download;

import android.os.Build;

import com.briridor.virtuososdk.client.ISettings;

/**
 * A DownloadSpec represents various tuning parameters that can be used to modify the performance of
 * the Downloader to work optimally on different Android versions and devices. The spec determines performance characteristics
 * like the number of threads used for downloading and update, the size of memory allocated to hold active downloads, and so on.
 *
 * The spec is selected based on the runtime version of Android.
 */

public final class DownloadSpec
{
	/**
	 * The default profile selected for the running Android version
	 */
	private static final DownloadSpec instance = createDefaultProfile();

	/**
	 * Get's the singleton instance of your spec
	 * @return a DownloadSpec
	 */
	public static DownloadSpec Instance()
	{
		return instance;
	}
	
	/**
	 * The name of the spec profile
	 */
	private final String name;
	/**
	 * The targeted Android API
	 */
	private final int targetApi;
	/**
	 * Whether this spec targets low ram devices
	 */
	private final boolean targetsLowRam;
	/**
	 * The maximum number of download threads
	 */
	private final int maxDownloadThreads;
	/**
	 * The minimum number of update threads
	 */
	private final int minimumUpdateThreads;
	/**
	 * The maximum number of prepared threads
	 */
	private final int maxPreparedThreads;
	/**
	 * These fields have no per-profile arguments in the short constructor; it fixes the read
	 * timeout at 60000 ms and the socket timeout at 30000 ms.
	 */
	private final int connectionReadTimeout;
	private final int socketTimeout;
	private final int maxSegmentsPerThread;
	private final int bufferSize;
	private final int memoryBufferSize;
	private final int numActiveDownloadWriterThreads;
	private final long chunkSize;
	/**
	 * Fixed at 100 for every profile; no constructor sets it.
	 */
	private final int downloadCacheSize = 100;
	/**
	 * Processor count read from the runtime when the profile was built.
	 */
	private final int availableProcessors;

	/**
	 * Gets the name of this spec
	 * @return the spec name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Returns the API Level From the Spec Target Api Attribute
	 *
	 * @return the target api target
	 * as an integer.
	 */
	public int getTargetApi()
	{
		return targetApi;
	}

	/**
	 * Returns the Attribute that indicates if this spec targets low RAM devices.
	 * A value of true indicates it does.
	 *
	 * @return low ram setting
	 */
	public boolean getTargetsLowRam()
	{
		return targetsLowRam;
	}

	/**
	 * The maximum number of parallel threads to create to batch download file segments.
	 * A positive max download connections setting lowers the value.
	 *
	 * @return the max download threads
	 */
	public int getMaxDownloadThreads(ISettings currentSettings)
	{
		// A setting of zero or below means no override, so the spec maximum applies.
		int setting = currentSettings.getMaxDownloadConnections();

		if(setting > 0)
		{
			// The setting can only lower the spec value. Example: setting 4 with a spec maximum of
			// 30 gives 4; setting 50 gives 30.
			return setting < maxDownloadThreads ? setting : maxDownloadThreads;
		}
		else
		{
			return maxDownloadThreads;
		}
	}

	/**
	 * The minimum number of update threads.
	 *
	 * @return the minimum number of update threads
	 */
	public int getMinimumUpdateThreads()
	{
		return minimumUpdateThreads;
	}

	/**
	 * The connection read timeout, in ms
	 *
	 * @return the connection timeout
	 */
	public int getConnectionReadTimeout()
	{
		return connectionReadTimeout;
	}

	/**
	 * The socket timeout to allow in download connections, in ms
	 *
	 * @return the socket timeout
	 */
	public int getSocketTimeout()
	{
		return socketTimeout;
	}

	/**
	 * The maximum number of prepared threads.
	 *
	 * @return the maximum number of prepared threads
	 */
	public int getMaxPreparedThreads()
	{
		return maxPreparedThreads;
	}

	/**
	 * The maximum number of segments to allow a download thread to make decisions on
	 * before working on them.
	 *
	 * @return the maximum number of segments per thread
	 */
	public int getMaxSegmentsPerThread()
	{
		return maxSegmentsPerThread;
	}

	/**
	 * The size of the buffer to set for use within segment downloads
	 *
	 * @return the size of the buffer, in bytes
	 */
	public int getBufferSize()
	{
		return bufferSize;
	}

	/**
	 * The size in bytes to target for buffering download streams in memory.
	 *
	 * @return the size, in bytes, of memory to use for buffering.
	 */
	public int getMemoryBufferSize()
	{
		return memoryBufferSize;
	}

	/**
	 * Retrieves the number of active download writer threads specified by this spec.
	 *
	 * @return the number of active download writer threads
	 */
	public int getNumActiveDownloadWriterThreads()
	{
		return numActiveDownloadWriterThreads;
	}

	/**
	 * Download chunk size
	 *
	 * @return the chunksize of downloads in bytes
	 */
	public long getChunkSize()
	{
		return chunkSize;
	}

	/**
	 * The size of the download cache
	 *
	 * @return the size of Download Cache
	 */
	public int getDownloadCacheSize()
	{
		return downloadCacheSize;
	}

	/**
	 * Constructor for internal use
	 *
	 * @param mName name for display purposes
	 * @param mTargetApi the api the spec targets
	 * @param mMaxthreads the number of download threads to batch into
	 * @param minThreads the minimum number of threads to allocate for update threads
	 * @param mChunkSize the preferred block size
	 */
	private DownloadSpec(final String mName, final int mTargetApi, final int mMaxthreads, final int minThreads, final int mAvailableProcessors, final int maxPreparedThread, final long mChunkSize)
	{
		// Fills in the shared defaults: not low-RAM, 60000 ms read timeout, 30000 ms socket
		// timeout, 10 segments per thread, a 16384-byte input buffer, a 2048*1024 = 2,097,152-byte
		// memory buffer and 4 writer threads.
		this(mName, mTargetApi, false, mMaxthreads, minThreads, mAvailableProcessors, maxPreparedThread, 60000, 30000, 10, 16384, 2048*1024, 4, mChunkSize);
	}

	/**
	 * Overloaded constructor for internal use
	 *
	 * @param mName  the spec name
	 * @param mTargetApi target API for the spec
	 * @param mTargetsLowRam specifies if this spec targets low ram devices
	 * @param mMaxthreads the recommended max number of download threads
	 * @param minThreads the minimum number of threads to allocate for update threads
	 * @param maxPreparedThread the maximum number of prepared threads
	 * @param mConnectionReadTimeout the default connection read timeout
	 * @param mSocketTimeout the default socket timeout
	 * @param mMaxSegmentsPerThread the maximum number of segments per thread
	 * @param mInputBufferSize the size of buffer within the download writer
	 * @param mMemoryBufferSize the size of  memory used to buffer content streams
	 * @param mNumActiveDownloadWriterThreads default number of threads in the download writer pool
	 * @param mChunkSize default chunk size to download in
	 */
	private DownloadSpec(final String mName,
						 final int mTargetApi,
						 final boolean mTargetsLowRam,
						 final int mMaxthreads,
						 final int minThreads,
						 final int mAvailableProcessors,
						 final int maxPreparedThread,
						 final int mConnectionReadTimeout,
						 final int mSocketTimeout,
						 final int mMaxSegmentsPerThread,
						 final int mInputBufferSize,
						 final int mMemoryBufferSize,
						 final int mNumActiveDownloadWriterThreads,
						 final long mChunkSize)
	{
		name = mName;
		targetApi = mTargetApi;
		targetsLowRam = mTargetsLowRam;
		maxDownloadThreads = mMaxthreads;
		minimumUpdateThreads = minThreads;
		availableProcessors = mAvailableProcessors;
		connectionReadTimeout = mConnectionReadTimeout;
		socketTimeout = mSocketTimeout;
		maxSegmentsPerThread = mMaxSegmentsPerThread;
		bufferSize = mInputBufferSize;
		memoryBufferSize = mMemoryBufferSize;
		numActiveDownloadWriterThreads = mNumActiveDownloadWriterThreads;
		chunkSize = mChunkSize;
		maxPreparedThreads = maxPreparedThread;
	}

	/**
	 * Internal use
	 * @return new default {@link DownloadSpec}
	 */
	private static DownloadSpec createDefaultProfile()
	{
		// 18 is the fallback for any version not matched below, including API 20, which sits
		// between KitKat and Lollipop.
		int targetApi = 18;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			targetApi = 23;
		else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)
			targetApi = 21;
		else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
			targetApi = 19;

		// Thread counts for API 23+ are derived from the number of processors
		final int availableProcessors = Runtime.getRuntime().availableProcessors();
		// Download threads are twice the processors minus two, with the subtraction floored at 2.
		// Example: 8 processors give (8-2)*2 = 12 download threads, 48 prepared threads and 4
		// update threads; 2 processors give 2*2 = 4, 16 and 3.
		int downloadThreads = ((availableProcessors - 2) < 2) ? 2 : availableProcessors - 2;
		downloadThreads *= 2;
		final int preparedThreads = downloadThreads * 4;
		// Update threads are half the processors, never fewer than 3.
		int updateThreads = (availableProcessors/2) < 3 ? 3 : availableProcessors/2;
		// 3 * 1024 * 1024 bytes, used only by the API 23+ profile.
		long chunkSize = 3145728;
		

		// Only the default branch uses the processor-derived counts and the 3,145,728-byte chunk;
		// the other profiles use fixed counts and a 2,097,152-byte chunk.
		switch(targetApi)
		{
		// Speicific for 4.4
		case 19:
			// KitKat caps download threads at 10, where the other fixed profiles allow 30.
			return new DownloadSpec("Default Profile For Kitkat", 19, 10, 3, availableProcessors, 30, 2048*1024);
		// For API 18 and earlier, and any other version not matched above
		case 18:
			// Uses the same values as the Lollipop profile, under its own name.
			return new DownloadSpec("Default Profile For API <= 18", 21, 30, 3, availableProcessors, 30, 2048*1024);
		// For Lollipop
		case 21:
			return new DownloadSpec("Default Profile For Lollipop", 21, 30, 3, availableProcessors, 30, 2048*1024);
		// Stock Android M spec for API 23 and up
		default:
			return new DownloadSpec("Default Profile For API 23+", 23, downloadThreads, updateThreads, availableProcessors, preparedThreads, chunkSize);
		}
	}

	@Override
	public String toString()
	{
		return "Spec{" +
				"mName=" + name +
				", mTargetApi=" + targetApi +
				", mTargetsLowRam=" + targetsLowRam +
				", downloadThreads=" + maxDownloadThreads +
				", updateThreads=" + minimumUpdateThreads +
				", mMaxPreparedThread=" + maxPreparedThreads +
				", mConnectionReadTimeout=" + connectionReadTimeout +
				", mSocketTimeout=" + socketTimeout +
				", mMaxSegmentsPerThread=" + maxSegmentsPerThread +
				", mInputBufferSize=" + bufferSize +
				", mMemoryBufferSize=" + memoryBufferSize +
				", mNumFileWriters=" + numActiveDownloadWriterThreads +
				", mChunkSize=" + chunkSize +
				'}';
	}

}
