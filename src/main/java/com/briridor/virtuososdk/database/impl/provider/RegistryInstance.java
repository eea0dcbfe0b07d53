package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Name and value store over the registry table (content://AUTHORITY/registry).
 */
public class RegistryInstance {

    /**
     * One lock for every instance, so that the read then write of set is not interleaved with
     * another writer of the registry.
     */
    protected static final Lock lock = new ReentrantLock();
    protected final ContentResolver resolver;
    protected final String authority;

    public RegistryInstance(ContentResolver resolver, String authority) {
        this.resolver = resolver;
        this.authority = authority;
    }

    /**
     * Reads a value.
     * @param name the registry name
     * @return the value, or null when there is no row with that name
     */
    public String get(String name) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(Registry.RegistryColumns.CONTENT_URI(authority), new String[] { Registry.RegistryColumns.VALUE },
                    Registry.RegistryColumns.NAME + "=?", new String[] { name }, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        catch (Exception e) {
            CnCLogger.Log.e("registry get(" + name + ") failed", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Writes a value, updating the row of that name or inserting it when there is none.
     * @param name the registry name
     * @param value the value, may be null
     */
    public void set(String name, String value) {
        Uri uri = Registry.RegistryColumns.CONTENT_URI(authority);
        ContentValues values = new ContentValues();
        values.put(Registry.RegistryColumns.VALUE, value);
        lock.lock();
        try {
            if (resolver.update(uri, values, Registry.RegistryColumns.NAME + "=?", new String[] { name }) <= 0) {
                values.put(Registry.RegistryColumns.NAME, name);
                resolver.insert(uri, values);
            }
        }
        catch (Exception e) {
            CnCLogger.Log.e("registry set(" + name + ") failed", e);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * @return every name and value of the registry
     */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        Cursor cursor = null;
        try {
            cursor = resolver.query(Registry.RegistryColumns.CONTENT_URI(authority),
                    new String[] { Registry.RegistryColumns.NAME, Registry.RegistryColumns.VALUE }, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                bundle.putString(cursor.getString(0), cursor.getString(1));
            }
        }
        catch (Exception e) {
            CnCLogger.Log.e("registry getBundle failed", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bundle;
    }

    /**
     * Writes every key of the bundle with its value as a string.
     */
    protected void applyValues(Bundle values) {
        for (String name : values.keySet()) {
            Object value = values.get(name);
            set(name, value == null ? null : value.toString());
        }
    }

    /**
     * Deletes the rows named by the keys of the bundle; the values are not used.
     */
    protected void removeValues(Bundle keys) {
        lock.lock();
        try {
            for (String name : keys.keySet()) {
                resolver.delete(Registry.RegistryColumns.CONTENT_URI(authority), Registry.RegistryColumns.NAME + "=?", new String[] { name });
            }
        }
        catch (Exception e) {
            CnCLogger.Log.e("registry removeValues failed", e);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * The folder under which the assets' directories are created: the media root followed by
     * the destination path of the settings.
     * @param context the context
     * @return the folder, or null while the media root does not exist
     */
    public String GetRegistryBaseDestinationPath(Context context) {
        String mediaRoot = CommonUtil.Directory.getMediaRoot(context);
        if (TextUtils.isEmpty(mediaRoot)) {
            return null;
        }
        String destination = Settings.getInstance(context, authority).getDestinationPath();
        return mediaRoot + (TextUtils.isEmpty(destination) ? "/" : (destination.startsWith("/") ? destination : "/" + destination));
    }
}
