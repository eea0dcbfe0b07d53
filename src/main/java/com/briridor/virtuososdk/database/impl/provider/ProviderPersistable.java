package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.briridor.virtuososdk.internal.interfaces.IPersistable;
import com.briridor.virtuososdk.internal.interfaces.IResettable;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * The abstract class will be used to simplify the task of implementing a persistable object which is
 * stored in a content resolver that will use a singleton row to store all of the data associated
 * with the object.
 */
abstract class ProviderPersistable implements IPersistable, IResettable {

    protected final String authority;
    protected final Context context;
    /**
     * values holds the loaded state of the single row, and pendingValues holds changes not yet
     * written. persistChanges merges the pending changes into values before writing.
     */
    protected ContentValues values;
    protected ContentValues pendingValues;
    protected ProviderReloadObserver observer;
    protected boolean loaded;
    protected boolean persistFailed;

    /**
     * Builds the Uri needed to retrieve the persistable data.
     * @param authority String name of authority
     * @return Uri for content provider
     */
    abstract Uri buildUri(String authority);

    /**
     * Sets the object to its default state.  Note this should not persist the data to the content provider
     */
    abstract void resetToDefaults();

    /**
     * Provides the projection used when loading data.  This need not be the full projection but must
     * contain enough information to set the the state of the object
     * @return String[] columns in the projection
     */
    abstract String[] getProjection();

    /**
     * Called to load the object when it has not been loaded yet.
     */
    abstract void initialize();


    /**
     * Constructor
     * @param context application context, or null to use the common application context
     * @param authority content provider authority
     */
    public ProviderPersistable(Context context, String authority) {
        values = new ContentValues();
        pendingValues = new ContentValues();
        observer = null;
        loaded = false;
        persistFailed = false;
        this.authority = authority;
        this.context = (context != null) ? context : CommonUtil.getApplicationContext();
    }


    @Override
    protected void finalize() throws Throwable {
        if ( observer != null ) {
            observer.unregister();
            observer = null;
        }
        super.finalize();
    }

    /**
     * Will set the object to default state
     *
     * @see IResettable
     */
    @Override
    public synchronized IPersistable reset() {
        // Unlike resetToDefaults alone, reset writes the defaults to the provider immediately.
        resetToDefaults();
        persist();
        return this;
    }

   /**
     * Will fetch the object from the content provider if it does not exist.
     *
     * @return boolean true if loaded from the provider correctly.
     */
    protected synchronized boolean isLoaded() {
        // initialize is retried on every call until a load succeeds. An exception is logged and
        // false is returned.
        if ( !loaded ) {
            try {
                initialize();
            }
            catch (Exception e) {
                CnCLogger.Log.w(ProviderPersistable.class.getName(), "isLoaded: Error loading content");
            }
        }
        return loaded && (values != null);
    }

    /**
     * Will load the persistent data from the {@link android.content.ContentProvider}
     */
    protected synchronized void loadFromProvider() {
        ContentResolver resolver = context.getContentResolver();
        Uri targetUri = buildUri(authority);
        Cursor c = null;
        ContentProviderClient client = null;
        try {
            client = resolver.acquireContentProviderClient(targetUri);
            if ( client == null ) {
                return;
            }
            c = client.query(targetUri, getProjection(), null, null, null);
            if ( (c != null) && (c.getCount() > 0) ) {
                // Only the first row is read, because all data lives in one row.
                c.moveToFirst();
                values.clear();
                DatabaseUtils.cursorRowToContentValues(c, values);
            }
            else {
                // When no row exists, defaults are written so that a row exists for later updates;
                // values set before this first load stay staged for the next save.
                ContentValues staged = pendingValues;
                pendingValues = new ContentValues();
                resetToDefaults();
                persistChanges(context);
                pendingValues.putAll(staged);
            }

            // The new observer is registered before the old one is removed, so no change
            // notification falls between them.
            ProviderReloadObserver newObserver = new ProviderReloadObserver(context, this, resolver, targetUri);
            if ( this.observer != null ) {
                this.observer.unregister();
                this.observer = null;
            }
            this.observer = newObserver;

            // Reached only after a complete load. The early return on a null client leaves loaded
            // false, so the next isLoaded call retries.
            loaded = true;
        }
        catch (Exception e) {
            CnCLogger.Log.d(Settings.class.getName(), "load exception: ", e);
        }
        finally {
            if ( null != c )
                c.close();
            if ( client != null ) {
                client.release();
            }
        }
    }

    /**
     * Will persist the object to the {@link android.content.ContentProvider}
     * @param context the application context.
     * @return boolean true on success.
     */
    protected synchronized boolean persistChanges(Context context) {
        // With nothing pending, returns true without contacting the provider.
        if ( pendingValues.size() > 0 ) {
            boolean result = false;
            ContentResolver resolver = context.getContentResolver();
            Uri targetUri = buildUri(authority);
            // Merged first, so values reflects the pending changes even when the write fails.
            values.putAll(pendingValues);
            ContentProviderClient client = null;
            try {
                client = resolver.acquireContentProviderClient(targetUri);
                if ( client != null ) {
                    // Without an _id the row has never been inserted. The full values are
                    // inserted, and the id is taken from the last path segment of the returned
                    // Uri; for example, ".../7" gives _id 7.
                    if ( !values.containsKey("_id") ) {
                        Uri newCollectionUrl = client.insert(targetUri, values);
                        if ( newCollectionUrl == null ) {
                            CnCLogger.Log.w(Settings.class.getName(), "Failed to insert settings, null id");
                        }
                        else {
                            String id = newCollectionUrl.getLastPathSegment();
                            values.put("_id", Integer.parseInt(id));
                            result = true;
                        }
                    }
                    else {
                        String where = "_id=" + values.getAsInteger("_id");
                        // The update sends only the pending columns, matched on the stored _id.
                        result = (client.update(targetUri, pendingValues, where, null)) > 0;
                    }
                }
                if ( result ) {
                    pendingValues.clear();
                }
            }
            catch ( Exception e ) {
                CnCLogger.Log.w(ProviderPersistable.class.getSimpleName(), "Failed to persist values: ", e);
            }
            finally {
                if ( client != null ) {
                    client.release();
                }
            }
            // persistFailed is only ever set here, never cleared.
            if ( !result ) {
                persistFailed = true;
            }
            return result;
        }
        return true;
    }

    private static class ProviderReloadObserver extends ContentObserver {
        private Context context;
        private ProviderPersistable owner;

        public ProviderReloadObserver(Context context, ProviderPersistable owner, ContentResolver resolver, Uri observingUri) {
            super(null);
            this.context = context;
            this.owner = owner;
            resolver.registerContentObserver(observingUri, true, this);
        }

        public void unregister() {
            try {
                context.getContentResolver().unregisterContentObserver(this);
            }
            catch (Exception e)
            {
                // ignore
            }
        }

        /**
         * selfChange is ignored, so every change, including this object's own writes, triggers a
         * full reload on the notifying thread.
         */
        public void onChange(boolean selfChange) {
            owner.loadFromProvider();
        }
    }
}
