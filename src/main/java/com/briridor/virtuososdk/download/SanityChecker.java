package com.briridor.virtuososdk.download;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;
import java.util.List;

/**
 * Checks a finished asset and repairs or removes bad content. Only types 4 (segmented) and 1
 * (single file) are handled. Segment status 10 is treated as complete and 1 as pending; 514 is the
 * status returned when another attempt is allowed.
 */
public class SanityChecker 
{
	// total size of validated content
	private double finalSize = 0;
	private DownloaderImpl.DownloadState downloadState;	
	
	private IEngVAsset asset;
	
	int invalidContentStatus;
	List<ISegment> segments;
	/**
	 * Constructs a SanityChecker instance to be used for an asset.
	 * @param file The file on which to perform sanity checks.
	 */

	public SanityChecker(IEngVAsset file, DownloaderImpl.DownloadState state)
	{
		asset = file;
		finalSize = 0;
		downloadState = state;
		
        // type 4: segmented asset
        if(asset.getType() == 4)
        {
            // segments stays null for every other type, so the segment-walking methods may only be
            // called on segmented assets.
            segments = ((IEngVSegmentedFile)file).getSegments(CommonUtil.getApplicationContext());
        }
	}
	
	/**
	 * Returns the total file length.
	 * @return The total file length, or 0 if validation wasn't performed or failed.
	 */

	public double finalSize()
	{
		return finalSize;
	}
	
	// Checks file fragment count, both for sanity and blocks
	public boolean checkCount(final int permittedAssetErrors)
	{
		if (asset.getType() == 4) 
		{
			
			int totalFragments = ((IEngVSegmentedFile) asset).getTotalSegments();
			int completed = ((IEngVSegmentedFile)asset).getTotalSegmentsComplete();
			
			if(totalFragments!= completed)
			{
				// A completed count above the total cannot be right, so it is replaced by a count
				// from the database and written back to the asset.
				if(completed > totalFragments )
				{
					ContentResolver cr = downloadState.context.getContentResolver();
					Cursor segC = null;
					try
					{
						String query = "errorType=10";
						Uri segmentsUri = Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(downloadState.authority) + "/parent/" + asset.getUuid());
						segC =  cr.query(segmentsUri, new String[] {"_id"}, query, null, null);
						if(segC != null)
						{
							int dbCount = segC.getCount();
							CnCLogger.Log.v("setting completed to value from db. old =  " + completed + " dbcompleted = " + dbCount);
							completed = dbCount;
							((IEngVSegmentedFile) asset).setCompletedCount(completed);
						} 
					}
					finally
					{
						if(segC != null && !segC.isClosed())
							segC.close();
					}
				}
				
				int errored = ((IEngVSegmentedFile)asset).getSegmentErrorCount();
					
				CnCLogger.Log.d("checkCount total = " + totalFragments + " completed = " + completed + " errored = " + errored + "permitted errs = " + permittedAssetErrors);
				// Example: total 100, completed 95, errored 3, permitted 5 gives 98 ≠ 100, so
				// false. With 6 errors, above the permitted 5, the sums are not compared and true
				// is returned.
				if(permittedAssetErrors >= errored)
				{
					if((completed + errored) != totalFragments)
					{
						return false;
					}
				}
					
				return true;
			}
			else
			{
				return true;
			}
		}
		else if (asset.getType() == 1) 
		{
			// For now we only test singleton files for fragment size / counts by checking their max size and such.
			return true;
		}
		else
		{
			return false;
		}

	}
	
	/**
	 * Validates the content lengths on the file or on each of its fragments.
	 * @return true for success, false for failure.
	 */
	
	public boolean validateContentLengths(final int permittedAssetErrors)
	{
		boolean valid = true;
		
		if (asset.getType() == 1) 
		{
			CnCLogger.Log.dev("validateContentLengths for file");
			IEngVFile file = (IEngVFile) asset;
			String filePath = file.internalFilePath();
			File f = new File(filePath);
			// The reported length is a double; the cast to long drops any fraction before the
			// exact byte comparison.
			long reportedSize = (long) file.getContentLength();
			long actualSize = f.length();
			valid = (actualSize == reportedSize);
			finalSize = actualSize;
		}
		else if (asset.getType() == 4)
		{
			CnCLogger.Log.dev("validateContentLengths for segmented");
			int errorCount = 0;
			for(ISegment segment : segments)
			{
                IEngVirtuosoFileSegment thisSeg = (IEngVirtuosoFileSegment) segment;
				double contentLength = thisSeg.getContentLength();
				double currentSize = thisSeg.getCurrentSize();
				int dlStatus = thisSeg.getDownloadStatus();
				if(dlStatus != 10)
				{
					errorCount++;
					CnCLogger.Log.w("validateContentLengths for segmented failure - fragment not complete errorCount:" 
										+ errorCount + " acceptable:" + permittedAssetErrors + " segment id = " + thisSeg.getId() 
										+ " status = " + Common.AssetStatus.AssetStatusToString(dlStatus) 
										+ " [ contentLength: " + contentLength + ", currentSize: " + currentSize + " ] equal = " + CommonUtil.DoubleCompare.equals(currentSize, contentLength));
                    // An incomplete encryption segment always fails validation; any other
                    // incomplete segment fails only once the running error count exceeds the
                    // permitted number.
                    if(thisSeg.isEncryptionSegment() || (!thisSeg.isEncryptionSegment() && errorCount > permittedAssetErrors))
					{
						valid = false;
					}
				}
				else if (CommonUtil.DoubleCompare.equals(currentSize, contentLength))
				{	
					// finalSize only grows from complete segments whose size matches their content
					// length.
					finalSize += currentSize;
				}
				else
				{
					CnCLogger.Log.w("Current size does not match content length: current size: " 
							+ currentSize + ", content length: " + contentLength);
					valid = false;
				}
			}
		}
		
		return valid;
	}
	
	
	/**
	 * Removes all files with bad file sizes.
	 * @param downloader The downloader this checker is running on.
	 * @return If any content was removed
	 */
	
	public boolean removeBadContent(DownloaderImpl downloader)
	{
		CnCLogger.Log.w("removeBadContent");
		
		boolean removed = false;
		
		if (asset.getType() == 4) 
		{
			// Segmented assets always get 514, and the result is true only if at least one
			// fragment was reset.
			invalidContentStatus = 514;
			return (removeBadFragments(downloader) > 0);
		}
		else if (asset.getType() == 1) 
		{
			IEngVFile file = (IEngVFile) asset;			
			String filePath = (file).internalFilePath();
			File f = new File(filePath);
			long reportedSize = (long) file.getContentLength();
			long actualSize = f.length();
			if (actualSize != reportedSize)
			{
				CnCLogger.Log.w("Content size for file: " + file.getAssetId()
						+ " is invalid [reported: " + reportedSize
						+ ", actual:" + actualSize + "]");
			
				// A file larger than reported is deleted and marked with status 10; a shorter file
				// is kept and queued again as pending with status 514.
				if (actualSize > reportedSize)
				{
					// DELETE
					CnCLogger.Log.i("Deleting file: " + filePath);
					boolean deleted = f.delete();
					CnCLogger.Log.i("Delete successful? " + (deleted ? "true" : "false"));

					file.setCurrentSize(0);
					invalidContentStatus = 10;
				}
				else
				{
					// Recover - set to re-download
					invalidContentStatus = 514;
                    file.setDownloadStatus(1);
                    file.setPending(true);
					downloadState.assets.getDownloadQueue().updateFromDownloader(asset, true);
				}
				removed = true;
			}
		}
		
		return removed;
	}
	
	
	/**
	 * Handles an invalid content. Records a retry if retries are left, then removes content with bad content-lengths.
	 * @param downloader The downloader this checker is running on.
	 * @return status to appropriately set on the asset.
	 */
	
	public int handleInvalidContent(DownloaderImpl downloader)
	{
		int err;
		
		// Retries are allowed while retryCount is 0, 1 or 2; the third recorded retry ends them.
		if (canRetry())
		{
			CnCLogger.Log.w("Not sane but more attempts remain: EDownloadSanityCheckedFailed");
			err = 514;
			recordRetry();
		}
		else
		{
			CnCLogger.Log.w("Manifest not sane -- attempts exhausted: EDownloadBlockedErrorFileExpectedSize");
			err = 10;
		}
	
		CnCLogger.Log.w("Removing bad fragments");
		if (removeBadContent(downloader))
		{
			// when retrying, mark the asset as pending and use the status chosen while removing content
			if (err == 514)
			{
                asset.setPending(true);
				err = invalidContentStatus;
			}
		}
		
		return err;
	}
	
	
	/**
	 * Removes all file fragments that are not complete.
	 * Returns the number of fragments that were removed.
	 * @param downloader The downloader this checker is running on.
	 * @return the number of fragments removed
	 */
	
	public int removeIncompleteFragments(DownloaderImpl downloader)
	{
		int removed = 0;
		
		// Throws if segments is null, which it is for any asset that is not type 4.
		for(ISegment segment : segments)
		{
			if(segment.getDownloadStatus() != 10)
			{
				deleteFragment((IEngVirtuosoFileSegment)segment, downloader);
				removed++;
			}
		}
		
		return removed;
	}
	
	
	
	/**
	 * Deletes all fragments with bad content-lengths.
	 * @param downloader The downloader this checker is running on.
	 * @return the number of fragments removed
	 */
	
	public int removeBadFragments(DownloaderImpl downloader)
	{
		int removed = 0;
		int removedVideos = 0;
		
		for(ISegment segment : segments)
		{
			if(segment.getDownloadStatus() == 10)
			{
				double contentLength = segment.getContentLength();
				double currentSize = segment.getCurrentSize();
				if(!CommonUtil.DoubleCompare.equals(currentSize, contentLength))
				{
                    IEngVirtuosoFileSegment thisSeg = (IEngVirtuosoFileSegment) segment;
					String path = thisSeg.internalFilePath();
					if (TextUtils.isEmpty(path))
					{
						CnCLogger.Log.e("bad fragment: id = " + segment.getId() + ", parent UUID =  " + segment.getParentUuid() + ", url = " + segment.getRemotePath() + ", contentLength = " + contentLength + ", currentSize: " + currentSize + "- INVALID FILE PATH");
					}
					else
					{
						File f = new File(path);
						CnCLogger.Log.w("bad fragment: id = " + segment.getId() + ", parent UUID =  " + segment.getParentUuid() + ", url = " + segment.getRemotePath() + ", contentLength = " + contentLength + ", currentSize: " + currentSize + ", fileLength " + f.length());
					}
					deleteFragment(thisSeg, downloader);
					if (thisSeg.getType() == 2)
					{
						removedVideos++;
					}
					removed++;
				}
			}
			else if (segment.getDownloadStatus() == 2)
			{
				// Segment left in downloading state: recover it if its size matches, otherwise delete it
				double contentLength = segment.getContentLength();
				double currentSize = segment.getCurrentSize();
				IEngVirtuosoFileSegment thisSeg = (IEngVirtuosoFileSegment) segment;
				if (CommonUtil.DoubleCompare.equals(currentSize, contentLength))
				{
					if (!recoverFragment(downloader, thisSeg, contentLength, currentSize))
					{
						if (thisSeg.getType() == 2)
						{
							removedVideos++;
						}
						removed++;
					}
				}
				else
				{
					CnCLogger.Log.w("bad fragment: id = " + segment.getId() + ", parent UUID =  " + segment.getParentUuid() + ", url = " + segment.getRemotePath() + ", contentLength = " + contentLength + ", currentSize: " + currentSize + ", status: DOWNLOADING");
					deleteFragment(thisSeg, downloader);
					
					if (thisSeg.getType() == 2)
					{
						removedVideos++;
					}
					removed++;
				}
			}
			else if (segment.getDownloadStatus() == 1)
			{
				if (!segment.isPending())
				{
					// Segment has DOWNLOAD_PENDING status but is no longer in the queue
					IEngVirtuosoFileSegment thisSeg = (IEngVirtuosoFileSegment) segment;
					double contentLength = segment.getContentLength();
					double currentSize = segment.getCurrentSize();
					// Both sizes must be positive so that an empty segment (0 == 0) is reset
					// rather than recovered.
					if (currentSize > 0 && contentLength > 0 && CommonUtil.DoubleCompare.equals(currentSize, contentLength))
					{
						// Recover the fragment
						if (!recoverFragment(downloader, thisSeg, contentLength, currentSize))
						{
							if (thisSeg.getType() == 2)
							{
								removedVideos++;
							}
							removed++;
						}
					}
					else 
					{
						// Reset the fragment
						CnCLogger.Log.d("Reseting fragment to pending: " + thisSeg.getId() + ", parent = " + thisSeg.getParentUuid() + ", contentLength = " + contentLength + ", currentSize: " + currentSize);
                        thisSeg.setDownloadStatus(1);
                        thisSeg.setPending(true);
						downloader.updateSegment((IEngVSegmentedFile)asset, thisSeg);
					}
				}
			}
		}
		
		int completedCount = 0;
		for(ISegment segment : segments)
		{
			if(segment.getDownloadStatus() == 10)
				completedCount++;
		}
		((IEngVSegmentedFile)asset).setCompletedCount(completedCount);
		((IEngVSegmentedFile)asset).setVideoCompletedCount(((IEngVSegmentedFile)asset).getVideoCompletedCount() - removedVideos);
		
		CnCLogger.Log.i("removeBadFragments: removed " + removed + " bad fragments and " + removedVideos + "bad video fragments");
		return removed;
	}
	
	// Returns true if the fragment was recovered, false if it was deleted
	private boolean recoverFragment(DownloaderImpl downloader, IEngVirtuosoFileSegment thisSeg, double contentLength, double currentSize) {
		boolean recovered = false;
		String path = thisSeg.internalFilePath();
		if (TextUtils.isEmpty(path))
		{
			CnCLogger.Log.e("bad fragment: id = " + thisSeg.getId() + ", parent UUID =  " + thisSeg.getParentUuid() + ", url = " + thisSeg.getRemotePath() + ", contentLength = " + contentLength + ", currentSize: " + currentSize + "- INVALID FILE PATH");
			deleteFragment(thisSeg, downloader);
		}
		else
		{
			// Take this opportunity to make a sanity check against the actual file size
			File f = new File(path);
			// A segment is recovered only if the file on disk is exactly the tracked size; any
			// mismatch deletes it.
			if (f.length() == currentSize)
			{
				// Recover the fragment
                thisSeg.setDownloadStatus(10);
                thisSeg.setPending(false);
				downloader.updateSegment((IEngVSegmentedFile)asset, thisSeg);
				recovered = true;
				CnCLogger.Log.d("Recovering fragment: id = " + thisSeg.getId() + ", parent UUID = " + thisSeg.getParentUuid() + ", contentLength = " + contentLength + ", currentSize: " + currentSize);
			}
			else
			{
				// Delete the fragment
				deleteFragment(thisSeg, downloader);
			}
		}					
		return recovered;
	}

	/**
	 * Resets the segment to size 0, content length 0 and pending, and saves it, even when the path
	 * is empty or the file delete fails.
	 */
	private void deleteFragment(IEngVirtuosoFileSegment segment, DownloaderImpl downloader)
	{
		String path = segment.internalFilePath();
		if (TextUtils.isEmpty(path))
		{
			CnCLogger.Log.e("Invalid File Path cannot delete file");
		}
		else
		{
			File f = new File(path);
			CnCLogger.Log.i("Deleting fragment: " + path);
			boolean deleted = f.delete();
			CnCLogger.Log.i("Delete successful? " + (deleted ? "true" : "false"));
		}
				
		segment.setCurrentSize(0);
		CnCLogger.Log.i("Set size of deleted fragment to 0");
		
		segment.setDownloadStatus(1);
        segment.setPending(true);

		CnCLogger.Log.i("Set status back to AssetStatus.DOWNLOAD_PENDING");
		
		segment.setContentLength(0);
		CnCLogger.Log.i("Set  deleted fragment to 0");
		
		downloader.updateSegment((IEngVSegmentedFile)asset, segment);
		CnCLogger.Log.i("Called update() on fragment");
	}
	
	/**
	 * Checks if a file can be reattempted.
	 * @return If this file has been retried fewer than 3 times.
	 */
	
	public boolean canRetry()
	{
		return asset.retryCount() < 3;
	}
	
	
	/**
	 * Records a retry attempt.
	 */
	
	public void recordRetry()
	{
		// The incremented count is saved through the download queue so that later canRetry() calls
		// see it.
		asset.setRetryCount(asset.retryCount() + 1);
		downloadState.assets.getDownloadQueue().updateFromDownloader(asset, true);
	}
}
