package com.briridor.virtuososdk.manager;

import android.text.TextUtils;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;

/**
 * Thread which removes the files (or folders) of a set of deletion objects from disk. Each result is reported to
 * the listener as one of the <code>FileManager.DeletionResponse</code> codes, and the listener is told when the
 * whole set is done.
 */
class DeletionThread extends Thread {

	private final DeletionListener listener;
	private FileManager.FileDeletionObject[] deletionObjects = new FileManager.FileDeletionObject[0];

	DeletionThread(DeletionListener listener) {
		super("DeletionThread");
		this.listener = listener;
	}

	/**
	 * Sets the objects whose files are deleted; call before the thread is started.
	 * @param objects the deletion objects
	 */
	void setDeletionObjects(FileManager.FileDeletionObject[] objects) {
		deletionObjects = objects != null ? objects : new FileManager.FileDeletionObject[0];
	}

	@Override
	public void run() {
		try {
			for (FileManager.FileDeletionObject deletionObject : deletionObjects) {
				try {
					listener.itemDeleted(delete(deletionObject), deletionObject);
				} catch (Exception e) {
					CnCLogger.Log.e("Issue completing deletion", e);
				}
			}
		} finally {
			listener.deleteComplete();
		}
	}

	private int delete(FileManager.FileDeletionObject deletionObject) {
		if (deletionObject == null || deletionObject.mId < 0) {
			return FileManager.DeletionResponse.INVALID;
		}
		if (TextUtils.isEmpty(deletionObject.mFileName)) {
			return FileManager.DeletionResponse.NO_PATH;
		}
		File file = new File(deletionObject.mFileName);
		if (!file.exists()) {
			CnCLogger.Log.d("No file to delete at " + deletionObject.mFileName);
			return FileManager.DeletionResponse.NO_FILE;
		}
		if (!file.canWrite()) {
			CnCLogger.Log.w("Cannot delete, not writable: " + deletionObject.mFileName);
			return FileManager.DeletionResponse.NOT_WRITABLE;
		}
		CnCLogger.Log.d("Deleting " + deletionObject.mFileName);
		return deleteRecursively(file) ? FileManager.DeletionResponse.SUCCESS : FileManager.DeletionResponse.FAILURE;
	}

	private static boolean deleteRecursively(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursively(child);
				}
			}
		}
		return file.delete() || !file.exists();
	}
}
