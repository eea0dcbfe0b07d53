package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.SerializableHttpCookie;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Persists cookies in a content provider, keyed by URI and cookie name.
 *
 */
public class PersistentCookies {
    private final ContentResolver resolver;
    private final Uri cookiesUri;
    private CookieUpdateObserver observer;
    private final String authority;

    private final Context context;
    CookieObserver observerRegistration;
    /**
     * The regex form escapes the pipe because String.split takes a regular expression, and a bare
     * "|" there would match the empty string instead of the delimiter.
     */
    public static final String SP_KEY_DELIMITER = "|";
    public static final String SP_KEY_DELIMITER_REGEX = "\\|";
    public static final String QUERY_URI_STRING = "WHERE URI =";

    /**
     * Rows not yet confirmed as written. The list is kept across saveToPersistence calls, so rows
     * left over from a failed or partial insert go out again with the next cookie saved.
     */
    private ArrayList<ContentValues> pendingValues;

    private SerializableHttpCookie cookieCodec;

    /**
     * Queries, inserts, deletes and observer registration all build this same URI, so they all
     * address the same table.
     */
    static final Uri buildCookiesUri(String authority){
        return Uri.parse("content://"+authority+"/cookies");
    }

    public interface CookieUpdateObserver
    {
        void onChange();
    }

    /**
     * Cookie Database table columns.
     *
     * The _id database column is used to store an
     * SP_KEY_DELIMITER delimited string of the URI and cookie name.  The value
     * is the actual String serialized cookie.
     */
    public static final class Columns {
        public static final String _ID = "_id";
        public static final String COOKIE_VALUE = "value";

        public static final String[] FULL_PROJECTION(){
            return new String[]{_ID,COOKIE_VALUE};
        }

        private Columns() {}
    }


    /**
     * A null context falls back to the common application context, and its resolver is held for
     * all later provider calls.
     */
    public PersistentCookies(Context aContext, String aAuthority) {
        this.authority = aAuthority;
        this.context = (aContext != null) ? aContext : CommonUtil.getApplicationContext();
        this.resolver = this.context.getContentResolver();
        this.cookiesUri = buildCookiesUri(authority);
        this.pendingValues = new ArrayList<ContentValues>();
        this.cookieCodec = new SerializableHttpCookie();
    }


    /**
     * Sets the observer to be triggered when an update is made to the persistence system
     * @param observer observer to notify
     */
    public void setObserver(CookieUpdateObserver observer) {
        // Any earlier registration is dropped first, so at most one CookieObserver from this
        // instance stays registered. Passing null still registers one, but its onChange then does
        // nothing.
        if ( this.observerRegistration != null) {
            observerRegistration.unregister();
            observerRegistration = null;
        }
        this.observer = observer;
        this.observerRegistration = new CookieObserver(this.context, this.observer, this.resolver, this.authority);
    }

    @Override
    protected void finalize() throws Throwable {
        if (observerRegistration != null) {
            observerRegistration.unregister();
            observerRegistration = null;
        }
        observer = null;
        super.finalize();
    }

    /**
     * Reads all cookies found in persistence, grouped by URI.
     * It is the responsibility of the caller to merge the returned cookies
     * with the cookies currently in memory.
     *
     * @return Map of URI to the cookies restored from persistence.
     */
    public Map<URI, List<HttpCookie>> updateFromPersistence(){
        Map<URI,List<HttpCookie>> result = new HashMap<URI,List<HttpCookie>>();
        Cursor c = resolver.query(cookiesUri, Columns.FULL_PROJECTION(), null, null, null);
        try {
            // A null or empty cursor gives an empty map rather than null.
            if(null!=c && c.getCount()>0){
                int idxId = c.getColumnIndex(Columns._ID);
                int idxValue = c.getColumnIndex(Columns.COOKIE_VALUE);
                while(c.moveToNext()){
                    String _id = c.getString(idxId);
                    String[] keyValues = _id.split(SP_KEY_DELIMITER_REGEX,2);
                    String cookieStr = c.getString(idxValue);
                    try {
                        URI uri = new URI(keyValues[0]);
                        HttpCookie cookie = cookieCodec.decode(cookieStr);
                        List<HttpCookie> cookies = result.get(uri);
                        if (cookies == null) {
                            cookies = new ArrayList<HttpCookie>();
                            result.put(uri, cookies);
                        }
                        cookies.add(cookie);
                    } catch (URISyntaxException e) {
                        CnCLogger.Log.w("Syntax issue in cookie load: ", e);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    public List<HttpCookie> fetchUriFromPersistance(String uri) {
        List<HttpCookie> cookieList = new ArrayList<HttpCookie>();
        String[] args = new String[]{uri};
        Cursor c = resolver.query(cookiesUri, Columns.FULL_PROJECTION(), QUERY_URI_STRING, args, null);
        try {
            if(null!=c && c.getCount()>0) {
                int idxValue = c.getColumnIndex(Columns.COOKIE_VALUE);
                while (c.moveToNext()) {
                    String cookieStr = c.getString(idxValue);
                    HttpCookie cookie = cookieCodec.decode(cookieStr);
                    cookieList.add(cookie);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return cookieList;
    }

    /**
     * Store a cookie treating the URI as a key
     * @param uri URI the cookie belongs to
     * @param cookie cookie to store
     */
    public void saveToPersistence(URI uri, HttpCookie cookie){
        String _id = uri.toString() + SP_KEY_DELIMITER + cookie.getName();
        String cookieStr = cookieCodec.encode(cookie);
        ContentValues values = new ContentValues();
        values.put(Columns._ID, _id);
        values.put(Columns.COOKIE_VALUE, cookieStr);
        // The row is queued before a client is acquired. If no client is available, the row simply
        // waits in the queue for a later save.
        pendingValues.add(values);
        ContentProviderClient client = null;
        try {
            client = resolver.acquireContentProviderClient(cookiesUri);
            if (client != null) {
                // The batch holds every queued row, not just the new one, so earlier unsent
                // cookies go out too.
                ContentValues valsArray[] = new ContentValues[pendingValues.size()];
                for ( int i = 0; i < pendingValues.size(); i++ ) {
                    valsArray[i] = pendingValues.get(i);
                }
                int count = client.bulkInsert(cookiesUri, valsArray);
                // The queue is cleared only when the provider reports that every row was inserted.
                // Otherwise the whole batch stays queued and is resent next time.
                if ( count == pendingValues.size() ) {
                    pendingValues.clear();
                }
            }
        } catch (RemoteException e) {
            CnCLogger.Log.w("Could not store cookies", e);
        } finally {
            if (client != null) {
                client.release();
            }
        }
    }

    public void removeFromPersistence(URI uri, HttpCookie cookie){
        // The key matches the save format, so only the row for this URI and cookie name is
        // targeted.
        String _id = uri.toString() + SP_KEY_DELIMITER + cookie.getName();
        ContentProviderClient client = null;
        try {
            client = resolver.acquireContentProviderClient(cookiesUri);
            if(null!=client){
                String[] ids = new String[]{_id};
                client.delete(cookiesUri, Columns._ID + "=?", ids);
            }
        } catch (RemoteException e) {
            CnCLogger.Log.w("Could not remove cookies", e);
        } finally {
            if (client != null) {
                client.release();
            }
        }
    }


    /**
     * Bridges ContentObserver callbacks to a CookieUpdateObserver. It registers itself as soon as
     * it is constructed.
     */
    private static class CookieObserver extends ContentObserver
    {
        private Context context;
        private CookieUpdateObserver observer;

        public CookieObserver(Context context,  CookieUpdateObserver observer, ContentResolver resolver, String authority)
        {
            // No Handler is given, so onChange runs on whichever thread delivers the notification.
            super(null);
            this.context = context;
            this.observer = observer;
            // With notifyForDescendants set to true, changes to any URI below /cookies also
            // trigger onChange.
            resolver.registerContentObserver(buildCookiesUri(authority), true, this);
        }

        public void unregister()
        {
            try
            {
                // Exceptions are swallowed, so calling unregister twice or after a failed
                // registration has no effect.
                context.getContentResolver().unregisterContentObserver(this);
            }
            catch (Exception e)
            {
                // ignore
            }
        }

        //NOTE: if this change came from us then ignore
        public void onChange(boolean selfChange)
        {
            // Notifications flagged as self changes are dropped, so only changes reported as
            // coming from elsewhere reach the callback.
            if ( (observer != null) && (selfChange == false) ) {
                observer.onChange();
            }
        }
    }
}
