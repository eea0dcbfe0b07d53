/*
 * Wipes all downloaded content and its records. It deletes the asset rows through the provider,
 * then the root manifest rows, the stored license keys, and both outstanding-download tables.
 * Last, it removes everything under the media root directory but keeps the directory itself. It
 * needs init() to have been called first, because it reads the context and authority that init()
 * sets.
 */
package com.briridor.virtuososdk.command;

import android.net.Uri;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.database.impl.provider.OutstandingDownloadEnds;
import com.briridor.virtuososdk.database.impl.provider.OutstandingDownloadsRemoved;
import com.briridor.virtuososdk.database.impl.provider.RootManifest;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;

public class DeleteAllCommand extends AbstractCommand {
	/**
	 * Selects the delete path: true uses /assets/switch_delete, false uses /assets/delete.
	 */
	final boolean userSwitch;
	
	/**
	 * @param userSwitch whether the assets are deleted through the user switch path
	 */
	public DeleteAllCommand(boolean userSwitch)
	{
		this.userSwitch = userSwitch;
	}
	
	@Override
	public void execute() {
		String url = "content://" + authority + (userSwitch ? "/assets/switch_delete" : "/assets/delete");
		
		Uri contentUrl = Uri.parse(url);
		int rows = context.getContentResolver().delete(contentUrl, null, null);
		CnCLogger.Log.d("Removed assets from db: " + rows);
		
		rows = context.getContentResolver().delete(RootManifest.RootManifestColumns.CONTENT_URI(authority), null, null);
		CnCLogger.Log.d("Removed root records from db: " + rows);
		
		// remove any stored license keys
		LicenseManager.getInstance(context).removeAllKeys(context);

		// OutstandingDownloadEnds
		context.getContentResolver().delete(OutstandingDownloadEnds.Columns.CONTENT_URI(authority), null, null);
		// OutstandingDownloadsRemoved
		context.getContentResolver().delete(OutstandingDownloadsRemoved.Columns.CONTENT_URI(authority), null, null);

		// delete all the files under the media root directory
		String mediaRoot = CommonUtil.Directory.getMediaRoot(context);
		if (!TextUtils.isEmpty(mediaRoot))
		{
			File media = new File(mediaRoot);
			// A media root that is missing ends the command early, so there is nothing on disk to
			// remove. The database records are already gone at this point.
			if (!media.exists())
			{
				CnCLogger.Log.w("File deletion failed for: "+ mediaRoot);
				return;
			}

			// only delete the contents when the media root is a directory
			if (media.isDirectory())
			{
				deleteRecursively(media);
			}
			else
			{
				CnCLogger.Log.w("Not the root directory: "+ mediaRoot);
			}
		}
	}

	/**
	 * Removes each child of dir, depth first, so every directory is empty before its own delete is
	 * tried. The directory passed in is never deleted. A failure is logged and the loop moves on
	 * to the next entry.
	 */
	private void deleteRecursively(File dir)
	{
		File[] files = dir.listFiles();
		// listFiles gives null when dir cannot be listed.
		if (files == null)
		{
			return;
		}
		for (int i = 0; i < files.length; i++)
		{
			String fileName = files[i].getPath();
			if (files[i].isDirectory())
			{
				deleteRecursively(files[i]);
			}
			if (!files[i].delete())
			{
				CnCLogger.Log.w("File deletion failed for: "+ fileName);
			}
			else
			{
				CnCLogger.Log.i("File deletion succeeded for: "+ fileName);
			}
		}
	}

}
