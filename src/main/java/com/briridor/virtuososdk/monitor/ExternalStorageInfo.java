package com.briridor.virtuososdk.monitor;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.File;

/**
 * State and free space of the external storage, read again on each <code>update()</code>.
 *<p>
 * The logger uses this class while it initialises, so it does not log.
 */
public final class ExternalStorageInfo {

	private static ExternalStorageInfo instance = null;

	private boolean mounted = false;
	private boolean writable = false;
	private double bytesFree = 0;

	public static synchronized ExternalStorageInfo getInstance() {
		if (instance == null) {
			instance = new ExternalStorageInfo();
			instance.update();
		}
		return instance;
	}

	private ExternalStorageInfo() {
	}

	/**
	 * Reads the storage state and the free space again.
	 */
	public synchronized void update() {
		String state = Environment.getExternalStorageState();
		writable = Environment.MEDIA_MOUNTED.equals(state);
		mounted = writable || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
		bytesFree = 0;
		if (mounted) {
			try {
				StatFs stat = new StatFs(storageDirectory().getPath());
				bytesFree = (double) stat.getAvailableBytes();
			} catch (Exception e) {
				bytesFree = 0;
			}
		}
	}

	private static File storageDirectory() {
		Context context = CommonUtil.getApplicationContext();
		File dir = context != null ? context.getExternalFilesDir(null) : null;
		return dir != null ? dir : Environment.getExternalStorageDirectory();
	}

	/**
	 * @return true if the external storage is mounted, read only or not
	 */
	public synchronized boolean isMounted() {
		return mounted;
	}

	/**
	 * @return true if the external storage is mounted for reading and writing
	 */
	public synchronized boolean isWritable() {
		return writable;
	}

	/**
	 * @return the bytes available on the external storage at the last update
	 */
	public synchronized double getBytesFree() {
		return bytesFree;
	}
}
