package com.briridor.virtuososdk.utility;

import android.content.Context;
import android.os.StatFs;
import android.text.TextUtils;

import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;

/**
 * The storage the download engine may still use, in bytes: the smaller of what is left of the maximum storage
 * allowed by the settings (no limit when that is negative) and the free space of the download folder less the
 * headroom of the settings, never less than 0. It is computed again on each <code>update()</code>.
 */
public class ClientStorageInfo {

	private final String authority;
	private final Context context;
	private final RegistryInstance registry;
	private final Settings settings;
	private Assets assets = null;
	private double available = 0;

	public ClientStorageInfo(String authority, Context context, RegistryInstance registry, Settings settings) {
		this.authority = authority;
		this.context = context;
		this.registry = registry;
		this.settings = settings;
	}

	/**
	 * Computes the available storage again.
	 */
	public synchronized void update() {
		if (assets == null) {
			assets = new Assets(context, authority);
		}
		double used = assets.usedBytesStorage();
		double free = freeBytes();
		double headroom = CommonUtil.toBytes(settings.getHeadroom());
		double result = free - headroom;
		long maxStorage = settings.getMaxStorageAllowed();
		if (maxStorage >= 0) {
			result = Math.min(result, CommonUtil.toBytes(maxStorage) - used);
		}
		available = Math.max(0, result);
		CnCLogger.Log.v("storage used: " + used + " free: " + free + " available: " + available);
	}

	/**
	 * The free bytes of the file system which holds the download folder.
	 */
	private double freeBytes() {
		String path = registry.GetRegistryBaseDestinationPath(context);
		if (TextUtils.isEmpty(path)) {
			return 0;
		}
		// The download folder may not exist yet: use the nearest folder above it that does.
		File dir = new File(path);
		while (dir != null && !dir.exists()) {
			dir = dir.getParentFile();
		}
		if (dir == null) {
			return 0;
		}
		try {
			return new StatFs(dir.getPath()).getAvailableBytes();
		} catch (IllegalArgumentException e) {
			CnCLogger.Log.w("cannot read free space of " + dir);
			return 0;
		}
	}

	/**
	 * The storage the download engine may still use, as computed by the last <code>update()</code>.
	 * @return the available bytes
	 */
	public synchronized double getAvailable() {
		return available;
	}
}
