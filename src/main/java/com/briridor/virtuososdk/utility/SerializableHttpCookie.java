package com.briridor.virtuososdk.utility;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpCookie;

/**
 * Turns a {@link HttpCookie} into a string and back, for keeping cookies in persistence.
 * The age of a cookie is kept as its expiry time, so a decoded cookie expires when the encoded
 * one would have.
 */
public class SerializableHttpCookie {

    public SerializableHttpCookie() {
    }

    /**
     * @param cookie the cookie
     * @return the cookie as a string, or null if it could not be encoded
     */
    public String encode(HttpCookie cookie) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("comment", cookie.getComment());
            json.put("commentURL", cookie.getCommentURL());
            json.put("discard", cookie.getDiscard());
            json.put("domain", cookie.getDomain());
            // -1 keeps a session cookie; otherwise the time at which the cookie expires
            json.put("expiry", cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
            json.put("path", cookie.getPath());
            json.put("portlist", cookie.getPortlist());
            json.put("secure", cookie.getSecure());
            json.put("httpOnly", cookie.isHttpOnly());
            json.put("version", cookie.getVersion());
            return json.toString();
        }
        catch (JSONException e) {
            CnCLogger.Log.w("Could not encode cookie", e);
            return null;
        }
    }

    /**
     * @param encodedCookie a string made by {@link #encode(HttpCookie)}
     * @return the cookie, or null if the string is not an encoded cookie
     */
    public HttpCookie decode(String encodedCookie) {
        try {
            JSONObject json = new JSONObject(encodedCookie);
            HttpCookie cookie = new HttpCookie(json.getString("name"), json.optString("value", null));
            cookie.setComment(json.optString("comment", null));
            cookie.setCommentURL(json.optString("commentURL", null));
            cookie.setDiscard(json.optBoolean("discard"));
            cookie.setDomain(json.optString("domain", null));
            long expiry = json.optLong("expiry", -1);
            // an expired cookie gets max age 0, which HttpCookie.hasExpired reports as expired
            cookie.setMaxAge(expiry < 0 ? -1 : Math.max(0, (expiry - System.currentTimeMillis()) / 1000));
            cookie.setPath(json.optString("path", null));
            cookie.setPortlist(json.optString("portlist", null));
            cookie.setSecure(json.optBoolean("secure"));
            cookie.setHttpOnly(json.optBoolean("httpOnly"));
            cookie.setVersion(json.optInt("version", 1));
            return cookie;
        }
        catch (JSONException e) {
            CnCLogger.Log.w("Could not decode cookie", e);
            return null;
        }
    }
}
