/*
 * Persists cookies as strings in a private SharedPreferences file, keyed by a "uri|name" string.
 * Both load methods read every stored entry, decode each value to check expiry, and return the
 * unexpired entries in a new map. They then delete the expired ones in one batched edit. Saving
 * and removing use apply(), so writes reach disk asynchronously.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;

import com.briridor.virtuososdk.utility.SerializableHttpCookie;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PersistentCookieStore {

    private SharedPreferences preferences;

    public PersistentCookieStore(Context context)  {
        preferences = context.getSharedPreferences("virtuosoCookieStore", Context.MODE_PRIVATE);
    }

    /**
     * Each stored value is cast to String, so a non-string entry in this preferences file would
     * throw; an empty store yields an empty map and no edit.
     */
    public Map<String, String> loadAllFromPersistence() {
        Map<String, String> cookiesMap = new ArrayMap<>();
        String  cookieString ;
        List<String> toRemoveCookieUriNames = new ArrayList<>();

        Map<String,?> uriMapWithCookies = preferences.getAll() ;

        for (Map.Entry<String, ?> cookieEntry : uriMapWithCookies.entrySet()) {
            cookieString = ((String)cookieEntry.getValue()) ;
            SerializableHttpCookie cookieWrapper = new SerializableHttpCookie();
            if (cookieWrapper.decode(cookieString).hasExpired())
                toRemoveCookieUriNames.add(cookieEntry.getKey());   // Note that we must not remove item from the Map we are iterating through
            else
                cookiesMap.put(cookieEntry.getKey(), cookieString);
        }

        //remove cookies pending to remove
        if(toRemoveCookieUriNames.size()>0)
            removeFromPersistence (toRemoveCookieUriNames) ;

        return cookiesMap;
    }

    public Map<String, String> loadFromPersistenceWithUri(final String aUri) {
        Map<String, String> cookiesMap = new ArrayMap<>();
        String  cookieString ;
        List<String> toRemoveCookieUriNames = new ArrayList<>();

        Map<String,?> uriMapWithCookies = preferences.getAll();

        for (Map.Entry<String, ?> cookieEntry : uriMapWithCookies.entrySet()) {
            String uriName = cookieEntry.getKey() ;

            // keys are of the form "uri|name"
            String[] items = uriName.split("\\|",2) ;
            if((items.length > 0) && (items[0].contentEquals(aUri))){
                cookieString = ((String)cookieEntry.getValue()) ;
                SerializableHttpCookie cookieWrapper = new SerializableHttpCookie();
                if (cookieWrapper.decode(cookieString).hasExpired())
                    toRemoveCookieUriNames.add(uriName);   // Note that we must not remove item from the Map we are iterating through
                else
                    cookiesMap.put(uriName, cookieString);
            }
        }

        //remove cookies pending to remove
        if(toRemoveCookieUriNames.size()>0)
            removeFromPersistence (toRemoveCookieUriNames) ;

        return cookiesMap;
    }

    /**
     * Overwrites any value already stored under the same key; apply() returns before the write is
     * on disk.
     */
    public void saveToPersistence(String uriName, String cookieData)  {
        SharedPreferences.Editor editor = preferences.edit() ;
        editor.putString(uriName, cookieData);
        editor.apply() ;
    }

    public void removeFromPersistence(List<String> cookiesUriNamesToRemove)  {
        // remove all given cookies in a single edit
        SharedPreferences.Editor editor = preferences.edit() ;
        for(String uriName : cookiesUriNamesToRemove) {
            // Removing a key that is not stored has no effect, so stale names in the list are
            // harmless.
            editor.remove(uriName);
        }
        editor.apply() ;
    }
}
