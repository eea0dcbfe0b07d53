package com.briridor.virtuososdk.utility;

import android.content.Context;

import com.briridor.virtuososdk.database.impl.provider.PersistentCookies;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Cookie store shared by the connections of a process and kept through {@link PersistentCookies},
 * so cookies survive restarts and reach the other processes of the app. Cookies are held per host
 * (scheme and host of the URI they came from); a change made in persistence by another process
 * reloads them.
 */
public class SharedCookieStore implements CookieStore, PersistentCookies.CookieUpdateObserver {

    private static SharedCookieStore instance = null;

    private final PersistentCookies persistence;
    private final Map<URI, List<HttpCookie>> cookies = new HashMap<URI, List<HttpCookie>>();

    public static synchronized SharedCookieStore getInstance(Context context, String authority) {
        if (instance == null) {
            instance = new SharedCookieStore(context, authority);
        }
        return instance;
    }

    private SharedCookieStore(Context context, String authority) {
        persistence = new PersistentCookies(context, authority);
        onChange();
        persistence.setObserver(this);
    }

    /**
     * Reloads the cookies from persistence.
     */
    @Override
    public synchronized void onChange() {
        cookies.clear();
        cookies.putAll(persistence.updateFromPersistence());
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        URI key = hostUri(uri);
        List<HttpCookie> list = cookies.get(key);
        if (list == null) {
            list = new ArrayList<HttpCookie>();
            cookies.put(key, list);
        }
        // HttpCookie equality is name, domain and path: the new cookie replaces the old one
        list.remove(cookie);
        if (!cookie.hasExpired()) {
            list.add(cookie);
        }
        // persistence is written after the map, as each write may reload the map (onChange); a
        // save replaces the stored row of the same name, so only an expired cookie is removed
        if (cookie.hasExpired()) {
            persistence.removeFromPersistence(key, cookie);
        } else {
            persistence.saveToPersistence(key, cookie);
        }
    }

    /**
     * @return the unexpired cookies of the URI's host, and those whose domain matches it
     */
    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        List<HttpCookie> result = new ArrayList<HttpCookie>();
        List<HttpCookie> expired = new ArrayList<HttpCookie>();
        List<URI> expiredUris = new ArrayList<URI>();
        String host = uri.getHost();
        for (Map.Entry<URI, List<HttpCookie>> entry : cookies.entrySet()) {
            Iterator<HttpCookie> it = entry.getValue().iterator();
            while (it.hasNext()) {
                HttpCookie cookie = it.next();
                if (cookie.hasExpired()) {
                    it.remove();
                    expired.add(cookie);
                    expiredUris.add(entry.getKey());
                }
                else if (cookie.getDomain() != null ? HttpCookie.domainMatches(cookie.getDomain(), host)
                                                    : entry.getKey().getHost().equalsIgnoreCase(host)) {
                    result.add(cookie);
                }
            }
        }
        removeFromPersistence(expiredUris, expired);
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> result = new ArrayList<HttpCookie>();
        for (List<HttpCookie> list : cookies.values()) {
            for (HttpCookie cookie : list) {
                if (!cookie.hasExpired()) {
                    result.add(cookie);
                }
            }
        }
        return result;
    }

    @Override
    public synchronized List<URI> getURIs() {
        return new ArrayList<URI>(cookies.keySet());
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        List<URI> removedUris = new ArrayList<URI>();
        for (Map.Entry<URI, List<HttpCookie>> entry : cookies.entrySet()) {
            if ((uri == null || entry.getKey().equals(hostUri(uri))) && entry.getValue().remove(cookie)) {
                removedUris.add(entry.getKey());
            }
        }
        for (URI key : removedUris) {
            persistence.removeFromPersistence(key, cookie);
        }
        return !removedUris.isEmpty();
    }

    @Override
    public synchronized boolean removeAll() {
        List<HttpCookie> removed = new ArrayList<HttpCookie>();
        List<URI> removedUris = new ArrayList<URI>();
        for (Map.Entry<URI, List<HttpCookie>> entry : cookies.entrySet()) {
            for (HttpCookie cookie : entry.getValue()) {
                removed.add(cookie);
                removedUris.add(entry.getKey());
            }
        }
        cookies.clear();
        removeFromPersistence(removedUris, removed);
        return !removed.isEmpty();
    }

    private void removeFromPersistence(List<URI> uris, List<HttpCookie> removed) {
        for (int i = 0; i < removed.size(); i++) {
            persistence.removeFromPersistence(uris.get(i), removed.get(i));
        }
    }

    private static URI hostUri(URI uri) {
        try {
            return new URI(uri.getScheme(), uri.getHost(), null, null);
        }
        catch (URISyntaxException e) {
            return uri;
        }
    }
}
