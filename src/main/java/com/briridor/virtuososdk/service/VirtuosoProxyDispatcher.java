/*
 * Answers a local HTTP server's GET requests for downloaded media: dispatch hands each request to
 * handleRequest, which picks a branch from the URL-decoded request path and builds a MockResponse.
 * Manifest requests check playback permission, store the asset in the static playbackFile and fill
 * the static segmentsByName map. These cover the HLS root and variant playlists, DASH .mpd files
 * and a file named manifest under an .ism folder. Later segment and key requests are resolved
 * through that map to local files, or fetched from the remote path and stored on demand. Keys are
 * kept on disk encrypted with KeyCrypto and decrypted on the way out, and paths under /ext/ render
 * HTML debug pages from the content provider. setContext, setAddress and setPort should be called
 * before requests arrive, since links are built from the address and port and the content resolver
 * comes from the context.
 */
package com.briridor.virtuososdk.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.RootManifest;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.RangeHeader;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileLock;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Headers;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

/**
 * Processes requests made to the internal Virtuoso HTTP proxy service.
 */
class VirtuosoProxyDispatcher extends Dispatcher {

    /**
     * Forms, with address, the base URL written into generated links, and the proxy prefix passed
     * to CommonUtil.setProxy once both are set; 0 means no port has been given yet.
     */
    private int port = 0;
    private InetAddress address = null;
    /**
     * Static map from request keys (a segment's full internal path, its bare file name, or an
     * absolute path) to segments of the asset being played. Manifest branches fill it and segment
     * and key requests read it, and every dispatcher instance shares it, so serving a manifest for
     * a different asset clears the previous asset's entries.
     */
    private static Map<String, ISegment> segmentsByName = Collections.synchronizedMap(new HashMap<String, ISegment>());
    /**
     * Ids of segments of type 2 collected while manifests are built; it is cleared together with
     * segmentsByName each time the playing asset changes.
     */
    private static List<Integer> segmentIds = Collections.synchronizedList(new LinkedList<Integer>());
    /**
     * The asset whose manifest was served most recently; the segment, key and playback-event
     * branches read its download status, base folder and provider authority, so they expect a
     * manifest request for the same asset to have come first.
     */
    private static IEngVSegmentedFile playbackFile;

    Context context;
    /**
     * Filled by setContext; the manifest, .mpd and .m3u8 branches answer 500 while it is still
     * null.
     */
    ContentResolver contentResolver = null;

    // Assets for which a playback_initiated event has already been recorded.
    private static Map<String, Boolean> initiatedPlaybacks = new HashMap<>();

    /**
     * Toggled by the /ext/toggle_emulator page; while true, every link built by handleRequest uses
     * the fixed localhost base instead of the bound device address.
     */
    private boolean emulatorMode = false;

    /**
     * Encrypts and decrypts stored keys with a key derived from registry values.
     */
    private static class KeyCrypto {
        /**
         * Holds the seed string and the salt bytes read from the registry; both feed deriveKey, so
         * a key file can only be decrypted while the registry still holds the values used to
         * encrypt it.
         */
        private static class KeyParams {
            String seed;
            byte[] salt;
        }

        /**
         * Derives the AES key again on every call from the seed and salt, then encrypts data with
         * it; the result is the form written to a .key file on disk.
         */
        static byte[] encrypt(KeyParams params, byte[] data) throws Exception {
            return aesEncrypt(deriveKey(params.seed.toCharArray(), params.salt), data);
        }

        /**
         * Reverses encrypt; it only yields the original bytes when deriveParams returns the same
         * seed and salt that were in the registry when the file was written.
         */
        static byte[] decrypt(KeyParams params, byte[] data) throws Exception {
            return aesDecrypt(deriveKey(params.seed.toCharArray(), params.salt), data);
        }

        /**
         * Reads seed and salt through a RegistryInstance bound to the given provider authority.
         * Either read throws a RuntimeException on an empty value, and both callers in
         * handleRequest catch it as a general Exception.
         */
        static KeyParams deriveParams(final Context context, final String authority) {
            KeyParams p = new KeyParams();
            RegistryInstance prefs = new RegistryInstance(context.getContentResolver(), authority);
            p.seed = readSeed(prefs);
            p.salt = readSalt(prefs);
            return p;
        }

        /**
         * The salt is stored as Base64 without padding. Its decoded length later sets the derived
         * key length, so it must decode to a size AES accepts, such as 16, 24 or 32 bytes.
         */
        private static byte[] readSalt(final RegistryInstance prefs) {
            final String encodedSalt = prefs.get("simpleWidgetTextLength");
            if (!TextUtils.isEmpty(encodedSalt)) {
                byte[] salt = Base64.decode(encodedSalt, Base64.NO_PADDING);
                return salt;
            }
            throw new RuntimeException("Invalid Salt");
        }

        /**
         * Returns the stored seed as is; an empty or missing value is rejected with a
         * RuntimeException instead of being used as the password.
         */
        private static String readSeed(final RegistryInstance prefs) {
            final String seed = prefs.get("simpleWidgetLineLength");
            if (!TextUtils.isEmpty(seed)) {
                return seed;
            }
            throw new RuntimeException("Invalid Seed");
        }

        /**
         * Runs PBKDF with 1000 iterations and asks for as many key bits as the salt has bits, so a
         * 16-byte salt requests 16 * 8 = 128 bits, a 16-byte AES key. An InvalidKeySpecException
         * is logged and then rethrown to the caller.
         */
        private static byte[] deriveKey(char[] seed, byte[] salt) throws Exception {
            final int keyLength = salt.length * Byte.SIZE;
            final int iterationCount = 1000;
            PBEKeySpec keySpec = new PBEKeySpec(seed, salt, iterationCount, keyLength);
            SecretKeyFactory factory = getKeyFactory();
            try {
                byte[] key = factory.generateSecret(keySpec).getEncoded();
                return key;
            } catch (InvalidKeySpecException e) {
                CnCLogger.Log.e("InvalidKeySpecException: " + e.getMessage());
                throw e;
            }
        }

        /**
         * Tries three algorithm names in turn and returns the first factory the platform provides,
         * logging which name was used. Only when all three are missing is the last
         * NoSuchAlgorithmException thrown.
         */
        private static SecretKeyFactory getKeyFactory() throws Exception {
            SecretKeyFactory skf;
            try {
                skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                CnCLogger.Log.d("PBKDF2WithHmacSHA1");
            }catch (NoSuchAlgorithmException e1){
                try {
                    skf = SecretKeyFactory.getInstance("PBEWITHHMACSHA1");
                    CnCLogger.Log.d("PBEWITHHMACSHA1");
                }catch (NoSuchAlgorithmException e2){
                    try {
                        skf = SecretKeyFactory.getInstance("PBEWITHHMACSHA");
                        CnCLogger.Log.d("PBEWITHHMACSHA");
                    }catch (NoSuchAlgorithmException e3){
                        CnCLogger.Log.e("Exhausted algorithm attempts");
                        throw e3;
                    }

                }
            }
            return skf;
        }

        /**
         * Uses the platform's default transformation for the bare name AES with no IV passed, so
         * aesDecrypt must request the same name and the same raw key bytes to reverse it.
         */
        private static byte[] aesEncrypt(byte[] raw, byte[] clear) throws Exception {
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(clear);
            return encrypted;
        }

        private static byte[] aesDecrypt(byte[] raw, byte[] encrypted) throws Exception {
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] decrypted = cipher.doFinal(encrypted);
            return decrypted;
        }

        final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    }

    /**
     * This is the method called to handle a request to the Proxy Server.
     *
     * @param request Recorded Request
     * @return MockResponse
     */
    private MockResponse handleRequest(RecordedRequest request){
        String deviceIp = "http://" + address.getHostAddress() + ":" + port;
        if (emulatorMode) {
            // In emulator mode the urls point at localhost.
            deviceIp = "http://127.0.0.1:5000";
        }
        CnCLogger.Log.d("Handling Request");
        MockResponse response;
        // Only GET is served; any other method gets 501 before the path is even parsed.
        if (!request.getMethod().toUpperCase(Locale.ENGLISH).equals("GET")) {
            // Request was not 'GET'.
            response = new MockResponse().setStatus( "HTTP/1.1 501 Not Implemented" );
            return response;
        }
        String path = request.getPath(); //remaining url info
        Uri uri;
        // The whole path is URL-decoded before parsing. A link that was written fully encoded,
        // such as the URI_TAG values in generated root playlists, therefore splits back into path
        // and query here.
        try {
            uri = Uri.parse(URLDecoder.decode(path, "UTF-8")); //decode if UTF-8 support present
        } catch (UnsupportedEncodingException ex) {
            // default decoding depends on the locale, so it is only the fallback
            uri = Uri.parse(URLDecoder.decode(path));
        }

        // Decode the file path comprising the url.
        String file = uri.getPath();

        String queryString = uri.getQuery();
        if(queryString == null){
            queryString = "";
        }

        CnCLogger.Log.d("THEPROXYREQUEST INT received request: " + path);
        Headers headers =  request.getHeaders();
        CnCLogger.Log.d( "THEPROXYREQUEST INT HEADERS: " + headers.toString() );

        // The decoded path is treated as a local file path. Its name decides every branch below,
        // and its absolute path serves as the third lookup key into segmentsByName.
        File testExist = new File(file);
        String name = testExist.getName();
        String lowerCaseFileName = name.toLowerCase();
        String lowerCaseAbsolutePath = testExist.getAbsolutePath().toLowerCase();
        // Paths under /ext/ serve HTML debug pages and return here, before any media handling
        // runs.
        boolean showBrowser = file.startsWith("/ext/");
        String auth = CommonUtil.getAuthority(context);
        response = new MockResponse();
        // Handling generic web requests and building and outputting a StringBuilder / response.
        if( showBrowser ){
            // The pages are only built when the provider authority equals the reference authority;
            // any other authority gets 404 and an error log line.
            if( auth.equals("com.briridor.virtuososdk.provider.reference")) {
                StringBuilder sbHtml = new StringBuilder();
                sbHtml.append("<!DOCTYPE html>");
                sbHtml.append("<html><body>");
                // The list page writes one link per downloaded item with contentType 4. An .m3u8
                // playlist links back to /ext/<uuid>, which the last sub-branch renders as a video
                // page, while other playlists link to an external web player with this server's
                // base URL as the source.
                if (name.equalsIgnoreCase("list")) {
                    Assets a = new Assets(context, auth);
                    Cursor filesBrowser = null;
                    try {
                        filesBrowser = a.getDownloaded().getCursor(new String[]{
                                        "uuid",
                                        "playlist",
                                        "description",
                                        "assetId"},
                                "contentType=?",
                                new String[]{"4"});
                        if (filesBrowser != null) {
                            final int playlist = filesBrowser.getColumnIndex("playlist");
                            final int descr = filesBrowser.getColumnIndex("description");
                            final int uuid = filesBrowser.getColumnIndex("uuid");
                            final int assetid = filesBrowser.getColumnIndex("assetId");
                            // Any exception while reading rows is swallowed by the empty catch
                            // below, so the page shows whatever links were appended before it.
                            while (filesBrowser.moveToNext()) {
                                String p = filesBrowser.getString(playlist);
                                if (p.contains(".m3u8")) {
                                    sbHtml.append("<a href=\"").append(deviceIp).append("/").append("ext/").append(filesBrowser.getString(uuid)).append("\">").append(filesBrowser.getString(descr) + " - " + filesBrowser.getString(assetid)).append("</a>");
                                    sbHtml.append("<br />");
                                } else {
                                    sbHtml.append("<a href=\"http://amsplayer.azurewebsites.net/?player=silverlight&format=smooth&url=").append(deviceIp);
                                    String fixed = p.replace(CommonUtil.getProxy(), "");
                                    if (!fixed.startsWith("/")) {
                                        sbHtml.append("/");
                                    }
                                    sbHtml.append(fixed).append("\">").append(filesBrowser.getString(descr) + " - " + filesBrowser.getString(assetid)).append("</a>");
                                    sbHtml.append("<br />");
                                }
                            }
                        }

                    } catch (Exception e) {
                    } finally {
                        if (filesBrowser != null && !filesBrowser.isClosed()) {
                            filesBrowser.close();
                            filesBrowser = null;
                        }
                    }
                } else if (name.equalsIgnoreCase("toggle_emulator")) {
                    // Flipping the flag changes the links built for every later request handled by
                    // this instance, not just this page.
                    emulatorMode = !emulatorMode;
                    sbHtml.append("Proxy Server using localhost urls = ").append(emulatorMode);
                } else if(name.equalsIgnoreCase("db_file")){
                    // db_file, db_root and db_frag dump the matching provider table as HTML,
                    // filtered by the list_fields, fields and uuid query parameters that
                    // appendDbTable reads.
                    sbHtml = appendDbTable(sbHtml, com.briridor.virtuososdk.database.impl.provider.File.FileColumns.CONTENT_URI(auth), uri);

                } else if( name.equalsIgnoreCase( "db_root")){
                    sbHtml = appendDbTable(sbHtml, RootManifest.RootManifestColumns.CONTENT_URI(auth), uri);

                } else if(name.equalsIgnoreCase("db_frag")){
                    sbHtml = appendDbTable(sbHtml, FileSegment.SegmentColumns.CONTENT_URI(auth), uri);

                } else {
                    // Any other name is taken as an asset id and rendered as an HTML5 video
                    // element pointing through this proxy at the asset's playlist. A stored width
                    // of -1 switches to a 640 x 480 frame.
                    Assets a = new Assets( context, auth );
                    IEngVSegmentedFile sf = (IEngVSegmentedFile) a.get(name);
                    int embeddedWidth = sf.getWidth();
                    int embeddedHeight = sf.getHeight();
                    if(embeddedWidth == -1){
                        embeddedWidth = 640;
                        embeddedHeight = 480;
                    }
                    String vidUrl = null;
                    // A failure while reading the playlist path leaves vidUrl null, so the page is
                    // sent without a video element.
                    try {
                        vidUrl = sf.getPlaylist().getPath();
                    } catch (Exception e) {
                    }
                    if (vidUrl != null) {
                        sbHtml.append("<video id=\"video\" width=\"" + embeddedWidth + "\" height=\"" + embeddedHeight + "\" autoplay controls>");
                        sbHtml.append("<source src=\"").append(deviceIp).append(vidUrl).append("\" ");
                        sbHtml.append("type=\"application/x-mpegURL\" />");
                        sbHtml.append("</video>");
                    }
                }

                // The page is closed and returned as text/html, whichever sub-page was built.
                sbHtml.append("</body></html>");
                response = new MockResponse()
                        .setStatus( "HTTP/1.1 200 OK" )
                        .addHeader("content-type", "text/html")
                        .setBody(sbHtml.toString());

            }else {
                response = new MockResponse().setStatus( "HTTP/1.1 404 NOT FOUND" );
                CnCLogger.Log.e("Cannot use external browser unless through reference app.");

            }
            return response;
        }
        // Names are classified here. Names ending in .m3u8 or .mpd are manifests generated on the
        // fly, manifest is the .ism manifest and crossdomain.xml gets a fixed policy, while only
        // playlist.m3u8 (in any case) counts as the root HLS playlist that may be generated when
        // no file exists.
        boolean isM3U8PlaylistAuth = false;
        boolean isM3u8 = name.endsWith(".m3u8");
        boolean isMpd = name.endsWith(".mpd");
        boolean isManifest = lowerCaseFileName.equals("manifest");
        boolean isCrossDomain = lowerCaseFileName.equals( "crossdomain.xml" );
        if (isM3u8)
            isM3U8PlaylistAuth = name.equalsIgnoreCase( "playlist.m3u8" );
        //handle special silverlight pass through
        if (lowerCaseAbsolutePath.contains("/qualitylevels(") && lowerCaseAbsolutePath.contains("/fragments(") && lowerCaseAbsolutePath.contains(".ism")) {
            String filePath = testExist.getAbsolutePath();
            String fragUrl = filePath.substring(0, filePath.indexOf(auth)) + name; //Decoded path including original server.
            CnCLogger.Log.d("hss fragment path: " + fragUrl);
            testExist = new File(fragUrl);
        }

        // An empty file may be a segment stored elsewhere; look it up in the segment map.
        if(testExist.length() == 0){
            //check to see if its a segment
            ISegment segment = segmentsByName.get(file);
            // A missing file also has length 0, so absent files take this lookup too. The lookup
            // tries the request path, then the bare name, then the absolute path, which are the
            // keys the manifest branches write, and a hit redirects testExist to the segment's
            // stored file.
            if(segment == null){
                segment = segmentsByName.get(name);
            }
            if(segment == null){
                segment = segmentsByName.get(testExist.getAbsolutePath());
            }
            if(segment != null)
                testExist = new File(segment.getFilePath());
        }
        CnCLogger.Log.d("requesting file " + testExist.getName() );
        // The cross-domain policy is a fixed string allowing any domain and all request headers;
        // the file system is not consulted.
        if (isCrossDomain) {
            String xml = "<?xml version=\"1.0\" ?><cross-domain-policy>" +
                    "<site-control permitted-cross-domain-policies=\"master-only\"/>" +
                    "<allow-access-from domain=\"*\"/>" +
                    "<allow-http-request-headers-from domain=\"*\" headers=\"*\"/>" +
                    "</cross-domain-policy>";
            response = new MockResponse()
                    .setStatus( "HTTP/1.1 200 OK" )
                    .addHeader("content-type", "text/html")
                    .setBody(xml);
        }else if (isManifest) {
            // The manifest's parent folder is named <id>.ism and its parent's name is used as
            // uuid. For example, .../X/movie.ism/manifest gives uuid X and id movie, and both go
            // to canPlay and the asset lookup.
            if (contentResolver == null)
                response = new MockResponse().setStatus( "HTTP/1.1 500 INTERNAL SERVER ERROR" );
            else {
                // If call for manifest file, it it will contain the file represented by testExist
                File pathDirectory = testExist.getParentFile();
                if (pathDirectory == null) {
                    response = new MockResponse().setStatus( "HTTP/1.1 404 NOT FOUND" );
                    CnCLogger.Log.e( "Parent for File " + testExist.getPath() + " not found" );
                } else {
                    String gparent = pathDirectory.getName();
                    File paUuid = pathDirectory.getParentFile();
                    String uuid = paUuid.getName();
                    String id = gparent.substring( 0, gparent.lastIndexOf( ".ism" ) );
                    PermissionManager pm = new PermissionManager();
                    int permissionGranted = pm.canPlay(context, uuid, id);
                    // canPlay must return exactly 1; every other value answers 403.
                    if (permissionGranted == 1) {
                        Assets a = new Assets( context, uuid );
                        IIdentifier hlsManifest = a.get( id );
                        // Only an asset of type 4 is played. It becomes playbackFile and the
                        // segment map is rebuilt from all of its segments.
                        if ((hlsManifest == null) || (hlsManifest.getType() != 4)) {
                            response = new MockResponse().setStatus( "HTTP/1.1 404 NOT FOUND" );
                            CnCLogger.Log.e( "Parent HLS for File " + testExist.getPath() + " not found" );
                        } else {
                            playbackFile = (IEngVSegmentedFile) hlsManifest;
                            // new file to be played, so reset membership structures
                            segmentsByName.clear();
                            segmentIds.clear();
                            for (ISegment s : playbackFile.getAllSegments( context )) {
                                IEngVirtuosoFileSegment vseg = (IEngVirtuosoFileSegment)s;
                                // map the segment by its path and name without the title prefix
                                String fname = segmentPath(vseg);
                                String dir = fname.substring(0,fname.lastIndexOf("/") + 1);
                                String originalName = fname.substring(fname.lastIndexOf("/") + 1);
                                if(originalName.contains("-")){
                                    originalName = originalName.substring(originalName.indexOf("-")+1);
                                }
                                fname = dir+originalName;
                                segmentsByName.put( fname, vseg );
                                segmentsByName.put( originalName, vseg );
                                if(vseg.getType() == 2)
                                    segmentIds.add( s.getId() );
                            }
                            // The body is the manifest text already held by the asset, sent
                            // without a content-type header.
                            String manifestData = playbackFile.getPlaybackManifest();
                            response = new MockResponse()
                                    .setStatus( "HTTP/1.1 200 OK" )
                                    .setBody(manifestData);
                        }
                    } else {
                        response = new MockResponse().setStatus( "HTTP/1.1 403 FORBIDDEN" );
                    }
                }
            }
        } else if (!testExist.exists() && ((!isMpd && !isM3u8) || isM3U8PlaylistAuth)) {
            // If calls for a local file not found, generate for requested manifest playlist.
            if (isM3U8PlaylistAuth) {
                // For playlist.m3u8, the parent folder's name (gparent) goes first to canPlay and
                // also serves as the Assets authority, and the grandparent folder's name is the
                // uuid looked up.
                File pathDirectory = testExist.getParentFile();
                if (pathDirectory == null) {
                    response = new MockResponse().setStatus( "HTTP/1.1 404 NOT FOUND" );
                    CnCLogger.Log.e( "Parent auth for File " + testExist.getPath() + " not found" );
                } else {
                    String gparent = pathDirectory.getName();
                    File paUuid = pathDirectory.getParentFile();
                    if (paUuid == null) {
                        response = new MockResponse().setStatus( "HTTP/1.1 404 NOT FOUND" );
                        CnCLogger.Log.e( "Parent for File auth " + testExist.getPath() + " not found" );
                    } else {
                        String uuid = paUuid.getName();
                        PermissionManager pm = new PermissionManager();
                        int permissionGranted = pm.canPlay(context, gparent, uuid);
                        if (permissionGranted != 1) {
                            response = new MockResponse().setStatus( "HTTP/1.1 403 FORBIDDEN" );
                        } else {
                            String sComma = "\r\n";
                            // bw starts at Long.MAX_VALUE and is replaced only by a positive
                            // stored bitrate, so an asset without a bitrate advertises
                            // BANDWIDTH=9223372036854775807 in the fallback playlist.
                            long bw = Long.MAX_VALUE;
                            // Read bitrate and codecs for the fallback playlist.
                            String codecs = null;
                            Assets a = new Assets( context, gparent );
                            Cursor asset = null;
                            try {
                                asset = a.getCursor(new String[]{"bitrate",
                                                "hlsCodecs"},
                                        "uuid=?",
                                        new String[]{uuid});
                                if (asset != null) {

                                    // Only the first matching row is read: column 0 is the bitrate
                                    // and column 1 the codecs, and a null codecs value leaves
                                    // CODECS out below.
                                    if (asset.moveToFirst()) {
                                        long temp = asset.getLong(0);
                                        if (temp > 0) {
                                            bw = temp;
                                        }
                                        codecs = asset.getString(1);
                                    }
                                    asset.close();
                                    asset = null;
                                }
                            } catch (Exception e) {
                                CnCLogger.Log.e("problem retrieving asset", e);
                            } finally {
                                if (asset != null && !asset.isClosed()) {
                                    asset.close();
                                }
                                asset = null;
                            }

                            // A stored generated_manifest under the asset's local base folder
                            // takes priority over any generated text; its localhost marker is
                            // replaced with the base URL, the folder path and gparent.
                            IIdentifier o = a.get( uuid );
                            String content = null;
                            // Prefer a generated manifest stored with the asset.
                            String fname = paUuid.getPath();
                            String startTrim = "/";
                            String endTrim = "/";
                            if (!fname.startsWith( startTrim ))
                                deviceIp += startTrim;
                            if (!fname.endsWith( endTrim ))
                                fname = fname + endTrim;
                            if ((o != null) &&  o instanceof IEngVSegmentedFile){
                                String localPath = ((ISegmentedAsset) o).getLocalBaseDir()+"generated_manifest";
                                content =  readFileText(localPath);
                                if(content != null){
                                    //set the url
                                    content = content.replace("##REPLACE_WTIH_LOCALHOST_PATH##", deviceIp + fname + gparent);
                                    content = content+sComma;


                                }
                            }

                            // Without a stored manifest, the master playlist is rebuilt from the
                            // RootManifest rows for this uuid, with higher type values first.
                            if(content == null || content.length() == 0) {
                                // Generate our playlist
                                StringBuilder sb = new StringBuilder();
                                Cursor c = null;
                                try {
                                    c = context.getContentResolver().query(RootManifest.RootManifestColumns.CONTENT_URI(gparent),
                                            new String[]{
                                                    // Columns
                                                    "line",
                                                    "lang",
                                                    "type",
                                                    "sub_folder"}
                                            , "uuid=?",
                                            new String[]{uuid},
                                            "type DESC");
                                    if (c != null && c.getCount() > 0) {
                                        sb.append("#EXTM3U").append(sComma);
                                        while (c.moveToNext()) {
                                            String line = c.getString(0);
                                            String lang = "";
                                            String extFolder = "";
                                            // EXT-X-MEDIA lines carry a URI_TAG placeholder,
                                            // replaced with a URL-encoded relative link. For
                                            // sub_folder audio, gparent Y, type 3 and lang en, it
                                            // encodes audio/Y.m3u8?type=3&lang=en&sub=audio, which
                                            // the decode step above splits back into the type,
                                            // lang and sub parameters.
                                            if (line.startsWith("#EXT-X-MEDIA:")) {
                                                lang = c.getString(1);
                                                if (lang == null)
                                                    lang = "";
                                                String tmp = c.getString(3);
                                                if (tmp != null) {
                                                    extFolder = tmp;
                                                }
                                                String folder = extFolder;
                                                if (!folder.endsWith("/"))
                                                    folder += "/";
                                                line = line.replace("URI_TAG", URLEncoder.encode(folder + gparent + ".m3u8?type=" + c.getInt(2) + "&lang=" + lang + "&sub=" +
                                                        extFolder, "UTF-8"));
                                            }
                                            sb.append(line).append(sComma);
                                            // Each EXT-X-STREAM-INF line is followed by an
                                            // absolute link to the variant playlist, carrying the
                                            // row's type as the type parameter.
                                            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                                                // append the url of the second level manifest
                                                sb.append(deviceIp).append(fname).append(gparent + ".m3u8?type=" + c.getInt(2)).append(sComma);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    CnCLogger.Log.e("problem retrieving root cursor", e);
                                } finally {
                                    if (c != null && !c.isClosed()) {
                                        c.close();
                                    }
                                    c = null;
                                }

                                // When no rows produced text, a single-variant playlist is built
                                // from the bitrate and codecs read earlier. It links to
                                // <gparent>.m3u8 with no type, which the .m3u8 branch then treats
                                // as type 2.
                                if (sb.length() == 0) {
                                    // Use standard m3u
                                    sb.append("#EXTM3U").append(sComma);
                                    sb.append("#EXT-X-STREAM-INF:");
                                    sb.append("PROGRAM-ID=1");
                                    sb.append(",");
                                    sb.append("BANDWIDTH=").append(bw);

                                    if (!TextUtils.isEmpty(codecs)) {
                                        sb.append(",");
                                        sb.append("CODECS=").append(codecs);
                                    }

                                    sb.append(sComma);

                                    // append the url of the second level manifest
                                    sb.append(deviceIp).append(fname).append(gparent + ".m3u8");
                                }
                                // A trailing CRLF ends either form of generated playlist.
                                sb.append(sComma);
                                content = sb.toString();
                            }
                            response = new MockResponse()
                                    .setStatus( "HTTP/1.1 200 OK" )
                                    .setBody(content)
                                    .addHeader("content-type", "application/x-mpegURL");
                        }
                    }
                }
            } else if (!segmentsByName.containsKey(file) && !segmentsByName.containsKey(name) && !segmentsByName.containsKey(testExist.getAbsolutePath())) {
                CnCLogger.Log.d( "NOT IN MAP" );
                response = new MockResponse().setStatus( "HTTP/1.1 404 NOT FOUND" );
                CnCLogger.Log.e( "File " + testExist.getPath() + " not found" );
            } else {
                // The file is absent but known as a segment, so it is fetched from the segment's
                // remote path, written to the local file and returned in the same response.
                final int bufSize = 1024 * 1024;
                ISegment segment = segmentsByName.get( file );
                if (segment == null) {
                    segment = segmentsByName.get( name );
                }
                if (segment == null) {
                    segment = segmentsByName.get( testExist.getAbsolutePath() );
                }
                // Return the configured error code for a segment that did not complete.
                if (playbackFile.getDownloadStatus() == 10 && !name.endsWith(".key") &&
                            segment.getDownloadStatus() != 10) {
                        int errCode = Settings.getInstance(context, auth).getSegmentErrorHttpCode();
                        CnCLogger.Log.d("Complete with errored segment returning " + errCode);
                        response = new MockResponse().setResponseCode(errCode);
                } else {

                    FileOutputStream fos = null;
                    FileLock lock = null;
                    InputStream istream = null;
                    Buffer output = new Buffer();
                    response = new MockResponse();
                    try {
                        // Opening the stream creates or truncates the local file, and the
                        // exclusive channel lock is held while the data is written.
                        fos = new FileOutputStream(testExist);
                        if(fos!=null)
                            lock = fos.getChannel().lock();
                        URL url = new URL(segment.getRemotePath());
                        URLConnection c = CommonUtil.Parser.getConnection(url);

                        CnCLogger.Log.d( "Returning remote data with length " + c.getContentLength() + " from URL " + segment.getRemotePath() + "." );

                        // getContentLength returns -1 when the length is unknown; that case is
                        // answered with 404 before anything is read.
                        if(c.getContentLength() == -1){
                            response.setStatus( "HTTP/1.1 404 NOT FOUND" );
                            CnCLogger.Log.e( "File " + testExist.getPath() + " not found" );

                            return response;
                        }
                        response.setStatus("HTTP/1.1 200 OK");
                        istream = c.getInputStream();
                        int totalLength = 0;
                        int contentLength = c.getContentLength();
                        boolean success = true;

                        int i;
                        byte[] bytes;
                        // Keys are read into a 4096-byte buffer until it is full or the stream
                        // ends. Only the encrypted form goes to disk, while the plain bytes go
                        // into the response.
                        if(name.endsWith(".key")){
                            // Encrypt the key to the file stream, but return the raw
                            // key so player has it to parse AES keys.
                            bytes = new byte[4096];
                            int keyLength = 0;
                            while (keyLength < bytes.length && (i = istream.read(bytes, keyLength, bytes.length - keyLength)) != -1) {
                                keyLength += i;
                            }
                            byte[] trimmedBytes = new byte[keyLength];
                            System.arraycopy(bytes, 0, trimmedBytes, 0, keyLength);
                            try{
                                // If the seed, salt or cipher fails, success becomes false. The
                                // segment is still updated and the broadcast still sent, and then
                                // the exception below passes control to the streaming fallback.
                                KeyCrypto.KeyParams keyParams = KeyCrypto.deriveParams(context, playbackFile.clientProviderAuth());
                                fos.write(KeyCrypto.encrypt(keyParams, trimmedBytes));
                                CnCLogger.Log.d("Stored encrypted key to disk file: " + name );
                                fos.flush();
                            }catch (Exception e) {
                                CnCLogger.Log.e("Error encrypting HLS encryption key in HTTP Server: " + e.toString(), e);
                                success = false;
                            }
                            output.write(trimmedBytes);
                            totalLength = trimmedBytes.length;
                            // For keys, the recorded length is the number of bytes actually read,
                            // not the header value.
                            contentLength = totalLength;
                        } else {
                            try {
                                // Other segments are copied to disk in 1 MiB chunks. A read or
                                // write error only clears success, and the finally closes the
                                // file, which also ends the lock, before closing the network
                                // stream.
                                bytes = new byte[bufSize];
                                i = istream.read(bytes);

                                while (i != -1) {
                                    totalLength += i;
                                    fos.write(bytes, 0, i);
                                    i = istream.read(bytes);
                                }
                            }catch(Exception e){
                                success = false;
                            }finally {
                                if (fos != null) {
                                    fos.flush();
                                    try {
                                        fos.close();
                                        lock = null;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        CnCLogger.Log.w("problem closing fos");
                                    }
                                    fos = null;
                                }
                                if(lock!=null) {
                                    try {
                                        lock.release();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        CnCLogger.Log.w("problem releasing lock");
                                    }
                                    lock = null;
                                }
                                if (istream != null) {
                                    try {
                                        istream.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        CnCLogger.Log.w("problem closing istream");
                                    }

                                }
                            }
                            CnCLogger.Log.d( "Stored a total of " + Integer.toString( totalLength ) + " bytes from HLS segment to disk." );
                            // The response body is read back from the file just written, so the
                            // player receives exactly the stored bytes.
                            writeFileTo(output, testExist);
                        }
                        // Media segments record the header length as expected and content size and
                        // the bytes read as current size even after a failure, while key segments
                        // change only on success. markComplete runs only when success is true, and
                        // update persists either way.
                        IEngVirtuosoFileSegment vseg = (IEngVirtuosoFileSegment)segment;
                        if(!segment.isEncryptionSegment()){
                            vseg.setExpectedSize( contentLength );
                            vseg.setContentLength(contentLength);
                            vseg.setCurrentSize(totalLength);
                            if (success) {
                                vseg.markComplete();
                            }
                        } else{
                            if(success) {
                                vseg.setContentLength(contentLength);
                                vseg.setCurrentSize(contentLength);
                                vseg.markComplete();
                            }
                        }
                        vseg.update(CommonUtil.getApplicationContext(), false);

                        // A broadcast scoped by the client provider authority reports the stored
                        // size and the asset to the service's receiver, before a failure is turned
                        // into an exception.
                        Bundle extras = new Bundle();
                        extras.putInt("virtuoso_file_segment_size", totalLength);
                        extras.putParcelable( "virtuoso_file_group", playbackFile);
                        String action = playbackFile.clientProviderAuth() + "." + "virtuoso.intent.action.ACTION_HTTP_SERVER_DOWNLOADED_FILE";
                        CommonUtil.Broadcasts.sendBroadcast( action, extras, VirtuosoService.ServiceMessageReceiver.class);
                        // Throwing here hands the request to the catch below, which streams the
                        // remote data without storing it.
                        if (!success)
                            throw new Exception("failed to retrieve file");

                        response.setBody(output);
                        // The content type comes from the connection's header first, then from a
                        // guess based on the remote path's file name, then
                        // application/octet-stream.
                        if (c.getContentType() != null) {
                            response.addHeader("content-type", c.getContentType());
                        } else if (URLConnection.guessContentTypeFromName(segment.getRemotePath()) != null) {
                            response.addHeader("content-type", URLConnection.guessContentTypeFromName(segment.getRemotePath()));
                        } else {
                            response.addHeader("content-type", "application/octet-stream");
                        }

                    } catch (Exception e) {
                        // In the fallback the segment is looked up again, by the request path
                        // only, and exactly content-length bytes of the remote data are copied
                        // into the response. Any failure there becomes a fresh 500 response.
                        CnCLogger.Log.e("Error writing file segment to disk! - " + e.toString(),e);
                        // fall back to passing the remote data straight through
                        ISegment seg = segmentsByName.get( file );
                        URL url;
                        try {
                            url = new URL(seg.getRemotePath());
                            URLConnection c = CommonUtil.Parser.getConnection(url);

                            if(c.getContentLength() == -1){
                                response.setStatus( "HTTP/1.1 404 NOT FOUND" );
                                CnCLogger.Log.e( "File " + testExist.getPath() + " not found" );

                                return response;
                            }
                            response.setStatus("HTTP/1.1 200 OK");
                            int length = c.getContentLength();
                            Buffer b = new Buffer();
                            InputStream in = new BufferedInputStream(c.getInputStream());
                            try { b.readFrom(in, length); } finally { in.close(); }
                            if (c.getContentType() != null) {
                                response.addHeader("content-type", c.getContentType());
                            } else if (URLConnection.guessContentTypeFromName(seg.getRemotePath()) != null) {
                                response.addHeader("content-type", URLConnection.guessContentTypeFromName(seg.getRemotePath()));
                            } else {
                                response.addHeader("content-type", "application/octet-stream");
                            }
                            response.setBody(b);
                        } catch (Exception ex) {
                            CnCLogger.Log.e("Error retrieving remote segment - " + ex.toString(), ex);
                            response = new MockResponse().setStatus( "HTTP/1.1 500 INTERNAL SERVER ERROR" );
                        }
                    } finally{
                        // Closes whatever the inner finally left open. Closing the stream closes
                        // its channel and releases the lock, which is why lock is cleared after a
                        // successful close.
                        if (fos != null) {
                            try{
                                fos.close();
                                lock = null;
                            }catch(Exception e3){
                                CnCLogger.Log.w("problem closing fos", e3);
                            }
                        }
                        if(lock != null){
                            try{
                                lock.release();
                            }catch(Exception e3){
                                CnCLogger.Log.w("problem releasing lock", e3);
                            }
                        }
                        if (istream != null) {
                            try {
                                istream.close();
                            } catch (Exception e) {
                                CnCLogger.Log.w("problem closing istream", e);
                            }

                        }
                    }
                }
            }

        } else if ((!isMpd && !isM3u8 && (!testExist.canRead() || !insidePlayback(testExist))) || testExist.isDirectory()) {
            // We cant read this file, or it is not one of the playing asset's files
            response = new MockResponse().setStatus( "HTTP/1.1 403 FORBIDDEN" );
            CnCLogger.Log.e( "Cannot read file " + testExist.getPath() );
        } else if (isM3U8PlaylistAuth) {
            try {
                Buffer b = new Buffer();
                writeFileTo(b, testExist);
                response = new MockResponse()
                        .setStatus( "HTTP/1.1 200 OK" )
                        .addHeader("content-type", "application/x-mpegURL")
                        .setBody(b);
            } catch (Exception e) {
                response = new MockResponse().setStatus( "HTTP/1.1 404 NOT FOUND" );
            }
        } else if (!isM3u8 && !isMpd) {
            // The key file holds the encrypted key. A single read of up to 4096 bytes is decrypted
            // with seed and salt from the asset's client provider authority and returned as raw
            // bytes.
            if (name.endsWith(".key")) {
                // Keys are stored encrypted; decrypt before returning to the player.
                BufferedInputStream bInput = null;
                try {
                    byte[] bytes = new byte[4096];
                    bInput = new BufferedInputStream(new FileInputStream(testExist));
                    int read = bInput.read(bytes);
                    byte[] trimmedBytes = new byte[read];
                    System.arraycopy(bytes, 0, trimmedBytes, 0, read);
                    KeyCrypto.KeyParams keyParams = KeyCrypto.deriveParams(CommonUtil.getApplicationContext(), playbackFile.clientProviderAuth());
                    byte[] decKey = KeyCrypto.decrypt(keyParams, trimmedBytes);
                    // An empty decryption result is treated as a failure, and the catch answers
                    // 500.
                    if (decKey == null || decKey.length == 0) {
                        response.setStatus( "HTTP/1.1 500 INTERNAL SERVER ERROR" );
                        throw new Exception("encryption key is empty after decryption");
                    }
                    Buffer b = new Buffer();
                    b.write(decKey);
                    response.setStatus( "HTTP/1.1 200 OK" )
                            .addHeader("content-type", "application/octet-stream")
                            .setBody(b);
                } catch (Exception e) {
                    if (bInput != null)
                        try {
                            bInput.close();
                        } catch (Exception e2) {

                        }
                    CnCLogger.Log.e("Failed on decryption [" + e.getClass().getSimpleName() + "] " + e.getMessage());
                    response.setStatus( "HTTP/1.1 500 INTERNAL SERVER ERROR" );
                } finally {
                    if (bInput != null)
                        try {
                            bInput.close();
                        } catch (Exception e2) {

                        }
                }
            } else {
                // Record a playback_initiated event once per asset.
                synchronized (initiatedPlaybacks) {
                    if(playbackFile.getDownloadStatus() == 10 && !initiatedPlaybacks.containsKey(playbackFile.getAssetId() + ":" + playbackFile.getId())) {
                        boolean cell = CommonUtil.NetworkHelpers.isCell(context);
                        String nw = "wifi";
                        if (cell)
                            nw = "cellular";
                        InterfaceFactory.virtuosoEvent( "playback_initiated", playbackFile.getAssetId(), nw)
                                .setAssetId(playbackFile.getId())
                                .save(context, auth);
                        initiatedPlaybacks.put(playbackFile.getAssetId() + ":" + playbackFile.getId(), true);
                    }
                }
                // An empty file may be a segment stored elsewhere; look it up in the segment map.
                if(testExist.length() == 0){
                    //check to see if its a segment
                    ISegment segment = segmentsByName.get(file);
                    if(segment == null){
                        segment = segmentsByName.get(name);
                    }
                    if(segment == null){
                        segment = segmentsByName.get(testExist.getAbsolutePath());
                    }
                    if(segment != null)
                        testExist = new File(segment.getFilePath());
                }

                BufferedInputStream bInput = null;
                Buffer output = null;
                String storedKey = null;
                // The MIME type is looked up by the decoded path. For segmented file type 7, the
                // last component of the raw request path is used instead.
                if(playbackFile.segmentedFileType() != 7){
                    storedKey = file;
                } else {
                    storedKey = path.substring(path.lastIndexOf("/") + 1);
                }
                ISegment foundSegment = segmentsByName.get(storedKey);
                try {
                    String rangeHeaderString = request.getHeader("Range");
                    if (rangeHeaderString == null)
                        rangeHeaderString = "";
                    // Ranges are checked against the size of the file being served, and an absent
                    // header means the whole file. Only a satisfiable range produces a body, but
                    // the status code and range headers come from RangeHeader in every case.
                    RangeHeader rangeHeader = new RangeHeader(rangeHeaderString,testExist.length());
                    RangeHeader.Range range = rangeHeader.parse();
                    if (rangeHeader.isSatisfiable()) {
                        output = new Buffer();
                        // For a partial range, range.start bytes are skipped and
                        // range.contentLength() bytes are read into one array; otherwise the whole
                        // file is copied.
                        if (rangeHeader.isPartial()) {
                            bInput = new BufferedInputStream(new FileInputStream(testExist));
                            bInput.skip(range.start);
                            byte[] buf = new byte[(int)range.contentLength()];
                            bInput.read(buf);
                            output.write(buf);

                        } else {
                            writeFileTo(output, testExist);
                        }
                        // Type-7 files get no content-type here. Others use the segment's MIME
                        // type when set, else video/MP2T.
                        if(playbackFile.segmentedFileType() != 7){
                            String type = "video/MP2T";
                            if(foundSegment instanceof IEngVirtuosoFileSegment && !TextUtils.isEmpty(((IEngVirtuosoFileSegment)foundSegment).getMimeType())){
                                type = ((IEngVirtuosoFileSegment)foundSegment).getMimeType();
                            }
                            response.addHeader("content-type", type);
                        }
                    }
                    response.setResponseCode(rangeHeader.responseStatusCode());
                    HashMap<String, String> rangeRelatedHeaders = rangeHeader.rangeRelatedHeaders();
                    if (rangeRelatedHeaders.size() > 0) {
                        for (String headerName : rangeRelatedHeaders.keySet())
                            response.addHeader(headerName, rangeRelatedHeaders.get(headerName));
                    }
                    if (output != null) {
                        response.setBody(output);
                    }
                } catch (Exception e) {
                    if (bInput != null)
                        try {
                            bInput.close();
                        } catch (Exception e2) {

                        }
                    response.setStatus( "HTTP/1.1 500 INTERNAL SERVER ERROR" );
                    CnCLogger.Log.e("Error sending file(fname): " + e);
                } finally {
                    if (bInput != null)
                        try {
                            bInput.close();
                        } catch (Exception e2) {

                        }
                }
            }
        } else if (isMpd) {
            // For .mpd, the parent folder's name (locbase) is the Assets authority and the
            // grandparent's name the uuid looked up. On success, the map is rebuilt from the
            // non-raw segments, each under its prefix-stripped full path only.
            if( contentResolver == null)
                response = new MockResponse().setStatus( "HTTP/1.1 500 INTERNAL SERVER ERROR" );
            else{
                // If call for mpd file, it it will contain the file represented by testExist
                File pathDirectory = testExist.getParentFile();

                String locbase = pathDirectory.getName();
                File paUuid = pathDirectory.getParentFile();
                String uuid = paUuid.getName();
                PermissionManager pm = new PermissionManager();
                boolean permissionGranted = pm.canPlay(context, locbase, uuid) == 1;
                if (permissionGranted) {
                    // Check to see if id represents a downloaded file
                    Assets a = new Assets( context, locbase );
                    IIdentifier hlsManifest = a.get( uuid );
                    if ((hlsManifest == null) || (hlsManifest.getType() != 4)) {
                        response = new MockResponse().setStatus( "HTTP/1.1 404 NOT FOUND" );
                        CnCLogger.Log.e( "Parent HLS for File " + testExist.getPath() + " not found" );
                    } else {
                        playbackFile = (IEngVSegmentedFile) hlsManifest;
                        // new file to be played, so reset membership structures
                        segmentsByName.clear();
                        segmentIds.clear();
                        List<ISegment> segmentsRaw = playbackFile.getAllSegments( context );
                        for (ISegment seg : segmentsRaw) {
                            IEngVirtuosoFileSegment vseg = (IEngVirtuosoFileSegment)seg;
                            if(vseg.isRawDataSegment())
                                continue;
                            // map the segment by its path without the title prefix
                            String fname = segmentPath(vseg);
                            String dir = fname.substring(0, fname.lastIndexOf("/") + 1);
                            String originalName = fname.substring(fname.lastIndexOf("/") + 1);
                            if (originalName.contains("-")) {
                                originalName = originalName.substring(originalName.indexOf("-") + 1);
                            }
                            fname = dir + originalName;
                            segmentsByName.put(fname, vseg);
                            if (vseg.getType() == 2)
                                segmentIds.add( seg.getId() );

                        }
                        // The MPD is rebuilt as XML from the raw-data segment tree, starting at
                        // the segment with raw id 0, with media links pointing through this proxy.
                        StringBuilder sb = new StringBuilder();
                        // Perform mpd file processing
                        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                        sb.append( "\r\n" );
                        sb = appendSegmentTags( sb, (IEngVSegmentedFile) hlsManifest, segmentsRaw, deviceIp);
                        String content = sb.toString();
                        // Each line of the generated MPD is logged at debug level before it is
                        // sent.
                        StringTokenizer strtok = new StringTokenizer(content, "\r\n");
                        while (strtok.hasMoreTokens()) {
                            String line = strtok.nextToken();
                            CnCLogger.Log.d( "Proxy.mpd.content %s", line );
                        }
                        response = new MockResponse()
                                .setStatus( "HTTP/1.1 200 OK" );
                        byte [] constructedManifest = sb.toString().getBytes();
                        Buffer b = new Buffer();
                        b.write(constructedManifest);
                        response.setBody(b)
                                .addHeader("content-type", "application/dash+xml");
                    }
                } else {
                    response = new MockResponse().setStatus( "HTTP/1.1 403 FORBIDDEN" );
                }
            }
        } else {
            // If call for HLS file, generate and return it
            String sComma = "\r\n";
            // A missing type defaults to 2, and sub selects a sub folder; both go to
            // getSegmentsForTypes below.
            String typeString = uri.getQueryParameter("type");
            if(TextUtils.isEmpty( typeString))
                typeString = "2";
            String sub = uri.getQueryParameter("sub");

            if( contentResolver == null){
                response = new MockResponse().setStatus( "HTTP/1.1 500 INTERNAL SERVER ERROR" );
            }else{
                // If call for m3u8 file, it it will contain the file represented by testExist
                File pathDirectory = testExist.getParentFile();
                // For types other than 2, the asset folder is two levels further up.
                // /X/Y/audio/Y.m3u8 climbs from /X/Y/audio to /X, the same folder a type-2 link
                // /X/Y.m3u8 gives directly.
                if(!typeString.equals("2")){
                    // Get second level path
                    pathDirectory = pathDirectory.getParentFile().getParentFile();
                }
                if ( pathDirectory == null ){
                    response = new MockResponse().setStatus( "HTTP/1.1 404 NOT FOUND" );
                    CnCLogger.Log.e( "Parent for File " + testExist.getPath() + " not found" );
                }else{
                    String gparent = pathDirectory.getName();
                    // The file name without .m3u8 becomes the Assets authority, and the folder
                    // name is the asset looked up. For /X/Y.m3u8, Assets is built with Y and asked
                    // for X.
                    String uuid = name.substring( 0, name.lastIndexOf( ".m3u8" ) );
                    PermissionManager pmgr = new PermissionManager();
                    boolean permissionGranted = pmgr.canPlay(context, uuid, gparent) == 1;
                    if (permissionGranted){

                        // Check to see if id represents a downloaded file
                        Assets a = new Assets( context, uuid );
                        IIdentifier hlsManifest = a.get( gparent );
                        if ((hlsManifest == null) || (hlsManifest.getType() != 4)){
                            response = new MockResponse().setStatus( "HTTP/1.1 404 NOT FOUND" );
                            CnCLogger.Log.e( "Parent HLS for File " + testExist.getPath() + " not found" );
                        }else{
                            IEngVSegmentedFile lastGroup = playbackFile;
                            playbackFile = (IEngVSegmentedFile) hlsManifest;
                            // See if segment group has changed, as segment map needs to be updated if so
                            if((lastGroup == null) || !playbackFile.getUuid().equals( lastGroup.getUuid() )){
                                // new file to be played, so reset membership structures
                                segmentsByName.clear();
                                segmentIds.clear();
                            }

                            // create appropriate m3u8 for segment list provide

                            List<ISegment> segments = playbackFile.getSegmentsForTypes(context, typeString, sub);
                            CnCLogger.Log.d("Getting segments for  "+typeString+" and "+sub+" retrieved "+segments.size()+" records");
                            StringBuilder sb = new StringBuilder();
                            StringBuilder rawData = null;
                            StringBuilder encryptionData = null;
                            // Segments are walked in order. Raw tags and the latest key line are
                            // held back and written just before the next media segment, so they
                            // precede the segment they apply to, and a newer key segment replaces
                            // one not yet written.
                            for(ISegment seg : segments){
                                IEngVirtuosoFileSegment vseg = (IEngVirtuosoFileSegment)seg;
                                if(vseg.isRawDataSegment()){
                                    if(rawData == null)
                                        rawData = new StringBuilder();
                                    rawData.append(vseg.getRawTag());
                                    // The raw data follows a colon unless it is empty or the
                                    // literal text null.
                                    if(!TextUtils.isEmpty(vseg.getRawData()) && !"null".equalsIgnoreCase(vseg.getRawData())){
                                        rawData.append(":"+vseg.getRawData());
                                    }
                                    rawData.append(sComma);
                                }else if(seg.isEncryptionSegment()){
                                    encryptionData = new StringBuilder();
                                    encryptionData.append("#EXT-X-KEY:");
                                    encryptionData.append("METHOD=").append(vseg.encryptMethod());
                                    encryptionData.append(",URI=\"");
                                    // When the asset downloads its keys, the key URI points at
                                    // this proxy and the key segment joins the map so the .key
                                    // request can be resolved; otherwise the remote key URL is
                                    // kept.
                                    if(playbackFile.downloadEncryptionKeys()){
                                        // point to the proxy for the url for key.
                                        String fname = segmentPath(vseg);
                                        encryptionData.append(deviceIp + fname);
                                        // Add to the segment mapping for retrieval later
                                        segmentsByName.put(fname, vseg);
                                    } else {
                                        // keep as hosted
                                        encryptionData.append(vseg.getRemotePath());
                                    }
                                    encryptionData.append("\"");
                                    // append any further key attributes, padding the IV if it is short
                                    String encryptData = vseg.encryptData();
                                    if(encryptData!=null) {
                                        encryptionData.append(",");
                                        int idx = encryptData.indexOf("IV=");
                                        if(idx>-1 && (encryptData.length() > idx + "IV=".length())) {
                                            String ivValue = encryptData.substring(idx + "IV=".length());
                                            int idx2 = ivValue.indexOf(",");
                                            if(idx2>-1){
                                                ivValue = ivValue.substring(0, idx2);
                                            }
                                            int ivLen = ivValue.getBytes().length;
                                            int IV_LEN = 34;
                                            if (ivLen != IV_LEN) {
                                                CnCLogger.Log.w("encryption IV size is incorrect: " + ivLen);
                                            }
                                            int diff = IV_LEN - ivLen;
                                            if(diff>0){
                                                CnCLogger.Log.w("encryption IV size = "+ ivLen+" less than "+IV_LEN + " , diff = "+diff);
                                                CnCLogger.Log.w("original encryption data = "+encryptData+" will padd.");
                                                StringBuilder encrSb = new StringBuilder();
                                                encrSb.append(encryptData.substring(0, idx + "IV=0X".length()));
                                                for (int i = 0; i < diff; i++) {
                                                    encrSb.append("0");
                                                }
                                                encrSb.append(encryptData.substring(idx + "IV=0X".length()));
                                                encryptData = encrSb.toString();
                                                CnCLogger.Log.w("padded encryption data = "+encryptData);
                                            }
                                        }
                                        encryptionData.append(encryptData);
                                    }
                                    encryptionData.append(sComma);
                                }else {
                                    if(rawData!=null){
                                        sb.append(rawData);
                                        rawData = null;
                                    }
                                    if(encryptionData!=null){
                                        sb.append(encryptionData);
                                        encryptionData = null;
                                    }
                                    //point to the proxy with filename
                                    String fname = segmentPath(vseg);
                                    // Each media segment becomes an absolute proxy URL built from
                                    // its internal file path, the same string used as its map key,
                                    // so the decoded request path finds it later.
                                    sb.append(deviceIp + fname);
                                    // Add to the segment mapping for retrieval later
                                    segmentsByName.put(fname, vseg);
                                    if(vseg.getType() == 2)
                                        segmentIds.add( seg.getId() );
                                    sb.append(sComma);
                                }
                            }
                            // The list closes with an end tag marking that no more segments
                            // follow.
                            sb.append("#EXT-X-ENDLIST").append(sComma);

                            CnCLogger.Log.d( "New Manifest For Playback" );
                            String debug = sb.toString();
                            StringTokenizer strtok = new StringTokenizer(debug, sComma);
                            while (strtok.hasMoreTokens()) {
                                String line = strtok.nextToken();
                                CnCLogger.Log.d( ".m3u8 %s", line );
                            }
                            response = new MockResponse()
                                    .setStatus( "HTTP/1.1 200 OK" )
                                    .setBody(sb.toString())
                                    .addHeader("content-type", "application/x-mpegURL");
                        }
                    } else {
                        response = new MockResponse().setStatus( "HTTP/1.1 403 FORBIDDEN" );
                    }
                }
            }
        }

        return response;
    }

    /**
     * Writes one MPD element and, recursively, its raw-data children whose raw parent equals this
     * element's raw id, skipping children of type 7. SegmentBase is preceded by one BaseURL per
     * media segment under it, and those segments join the map; SegmentTemplate gets one BaseURL
     * naming a sub folder. The MPD element itself gets a BaseURL made of the host and the asset's
     * local base folder.
     */
    private StringBuilder appendSegmentTag(StringBuilder sb, final IEngVSegmentedFile sf, final IEngVirtuosoFileSegment parent,
                                          final IEngVirtuosoFileSegment seg, List<ISegment> segments, final String hostAddress){
        String tagName = seg.getRawTag();
        String fileParentFolder = sf.getLocalBaseDir();
        // Need to ensure baseURL is inserted for SegmentBase or SegmentTemplate.
        boolean segmentBase = "SegmentBase".equals(tagName);
        boolean segmentTemplate = "SegmentTemplate".equals(tagName);
        if(segmentBase || segmentTemplate){
            // Append base urls for fragments
            List<IEngVirtuosoFileSegment> existingSegments = new ArrayList<>();
            ISegment s;
            for(int i = 0; i < segments.size(); i++){
                s = segments.get(i);
                if(((IEngVirtuosoFileSegment)s).getRawParent() == seg.getRawId() && !((IEngVirtuosoFileSegment)s).isRawDataSegment()){
                    existingSegments.add((IEngVirtuosoFileSegment)s);
                }
            }
            if(segmentBase){
                for(IEngVirtuosoFileSegment es:existingSegments){
                    sb.append("<BaseURL>");
                    String fname = segmentPath(es);
                    // The asset folder is removed from the segment path to give a relative
                    // BaseURL; /d/asset/v/seg.mp4 with base folder /d/asset/ becomes v/seg.mp4.
                    String baseFile = fname.replace(fileParentFolder, "");
                    sb.append(baseFile);
                    sb.append("</BaseURL>");
                    sb.append("\r\n");
                    //add to segments to pass through the proxy
                    segmentsByName.put(fname, es);
                    segmentIds.add( es.getId() );
                }
            }else if(segmentTemplate){
                // The template's BaseURL is the sub type of the first media segment under it,
                // followed by /.
                IEngVirtuosoFileSegment vis = existingSegments.get(0);
                String subFolder = vis.getSubtype();
                sb.append("<BaseURL>");
                sb.append(subFolder).append("/");
                sb.append("</BaseURL>");
                sb.append("\r\n");
            }
        }


        //first open
        sb.append("<").append(tagName);
        //look for  any raw attributes that need to be added to the tag
        String attr = seg.getRawAttribs();
        if(!TextUtils.isEmpty(attr)){
            // Raw attributes are appended exactly as stored, so they must begin with their own
            // leading space to stay apart from the tag name.
            sb.append(""+attr);
        }

        //init segment
        if(tagName.equals("Initialization")){
            ISegment s;
            for(int i = 0; i < segments.size(); i++){
                s = segments.get(i);
                if(((IEngVirtuosoFileSegment)s).getRawParent() == seg.getRawId() && !((IEngVirtuosoFileSegment)s).isRawDataSegment()){
                    sb.append( " sourceURL=\"" );
                    String fname = segmentPath(((IEngVirtuosoFileSegment)s));
                    //point to the proxy with filename
                    sb.append(hostAddress+fname);
                    sb.append("\"");
                }
            }


        }


        // append internal data
        boolean skipcontent = false;
        String content = seg.getRawData();
        // For a SegmentURL under SegmentList, the raw data is a remote URL. The sibling media
        // segment with that same remote path supplies the media attribute, and the raw text is not
        // written as content.
        if(parent !=null && "SegmentList".equals(parent.getRawTag()) && "SegmentURL".equals(tagName)) {
            skipcontent = true;
            //skipcontent so we look for link to the segment
            ISegment s = null;
            for (int i = 0; i < segments.size(); i++) {
                s = segments.get(i);
                if (((IEngVirtuosoFileSegment) s).getRawParent() == parent.getRawId() && !((IEngVirtuosoFileSegment) s).isRawDataSegment()) {
                    if(content.equals(((IEngVirtuosoFileSegment)s).getRemotePath())){
                        sb.append(" media=\"");
                        String fname = segmentPath(((IEngVirtuosoFileSegment)s));
                        //point to the proxy with filename
                        sb.append(hostAddress+fname);
                        sb.append("\"");
                        break;

                    }
                }
            }
        }
        //close first tag
        sb.append(">");
        sb.append("\r\n");

        if(skipcontent == false && !TextUtils.isEmpty(content)) {
            sb.append(content);
            sb.append("\r\n");
        }
        // encryptData, when present, follows the element's own content as a separate line.
        content = seg.encryptData();
        if(!TextUtils.isEmpty(content)) {
            sb.append(content);
            sb.append("\r\n");
        }

        if(tagName.equals("MPD")){
            //insert baseurl
            sb.append("<BaseURL>");
            sb.append(hostAddress+fileParentFolder);
            sb.append("</BaseURL>");
            sb.append("\r\n");
        }
        //append any children nodes
        for(int i = 0; i < segments.size(); i++){
            ISegment s = segments.get(i);
            // Children are found by scanning the whole list, so their output order follows list
            // order; the element itself is skipped by id.
            if(s.getId() != seg.getId()) {
                IEngVirtuosoFileSegment vs = (IEngVirtuosoFileSegment)s;
                if(vs.getRawParent() == seg.getRawId() && vs.isRawDataSegment() && vs.getType() != 7){
                    sb = appendSegmentTag(sb, sf, seg, vs, segments, hostAddress);
                }
            }
        }
        sb.append("</").append(tagName).append(">");
        sb.append("\r\n");
        return sb;
    }

    /**
     * Starts the recursion from the first segment whose raw id is 0, with no parent; when no
     * segment has raw id 0, nothing is appended.
     */
    private StringBuilder appendSegmentTags(StringBuilder sb, final IEngVSegmentedFile sf, List<ISegment> segments, final String hostAddress){
        if(sb==null)
            sb = new StringBuilder();
        // the root node has no parent
        IEngVirtuosoFileSegment parent = null;
        for(int i = 0; i < segments.size(); i++){
            ISegment s = segments.get(i);
            IEngVirtuosoFileSegment vs = (IEngVirtuosoFileSegment)s;
            if(vs.getRawId() == 0){
                //recurse from the root node to add the body.
                sb = appendSegmentTag(sb, sf, parent, vs, segments, hostAddress);
                break;
            }
        }
        return sb;
    }

    /**
     * Appends the whole file to the buffer and closes the source even when the copy fails; an
     * IOException reaches the caller.
     */
    private static void writeFileTo(Buffer output, File file) throws IOException {
        Source source = Okio.source(file);
        try {
            output.writeAll(source);
        } finally {
            source.close();
        }
    }

    /** Whether the file lies in the folder of the asset that is playing. */
    private boolean insidePlayback(File file) {
        try {
            // Both paths are canonicalised, so .. parts are resolved, and the base gets a trailing
            // separator, so /base/x matches while /base2/x and /base itself do not. It returns
            // false when nothing is playing or canonicalisation fails.
            return playbackFile != null && !TextUtils.isEmpty(playbackFile.getLocalBaseDir())
                    && file.getCanonicalPath().startsWith(new File(playbackFile.getLocalBaseDir()).getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the segment's internal file path, asking the segment to generate one first when none
     * is set; that string serves both as the map key and as the URL path in manifests.
     */
    private String segmentPath(IEngVirtuosoFileSegment vseg) {
        String path = vseg.internalFilePath();
        if(path == null) {
            vseg.generateFilePath();
            path = vseg.internalFilePath();
        }
        return path;
    }

    /**
     * Called by the mock web server for each request; every response comes from handleRequest.
     */
    @Override
    public MockResponse dispatch(RecordedRequest request){
        return handleRequest(request);
    }

    public void setAddress(InetAddress address) {
        this.address = address;
        if(port > 0)
            CommonUtil.setProxy("http://" + this.address.getHostAddress() +":"+port+"/");
    }

    /**
     * Stores the resolver used by the manifest branches and the db pages.
     */
    public void setContext(Context context) {
        this.context = context;
        contentResolver = context.getContentResolver();
    }

    public void setPort(int port) {
        this.port = port;
        if(address!=null)
            CommonUtil.setProxy("http://" + address.getHostAddress() +":"+this.port+"/");
    }

    /**
     * Dumps a provider table as an HTML table, reading pages of 250 rows in _id order until a page
     * is empty or null. With list_fields in the query, only the header of a one-row page is
     * written; otherwise fields chooses the columns and uuid adds a filter. Query errors are
     * swallowed, leaving the rows written so far.
     */
    private StringBuilder appendDbTable(StringBuilder sb, Uri uri, Uri paramsUri){
        if(sb == null)
            sb = new StringBuilder();

        boolean getCols = paramsUri.getQueryParameterNames().contains("list_fields");
        String selection = null;
        String[] selectionArgs = null;
        String [] projection = null;
        String limit = ""+0+", 250";
        if(getCols){
            limit = "0, 1";
        } else {
            String cols = paramsUri.getQueryParameter("fields");
            String uuid = paramsUri.getQueryParameter("uuid");
            if (!TextUtils.isEmpty(cols)) {
                projection = cols.split(",");
            }
            if (!TextUtils.isEmpty(uuid)) {
                // The filter column depends on the table's last path segment: manifest and content
                // filter on uuid, fragment on parentUuid.
                if ("manifest".equals(uri.getLastPathSegment())) {
                    selection = "uuid=?";
                } else if ("content".equals(uri.getLastPathSegment())) {
                    selection = "uuid=?";
                } else if ("fragment".equals(uri.getLastPathSegment())) {
                    selection = "parentUuid=?";
                }
                selectionArgs = new String[]{uuid};
            }
        }
        sb.append("<table>");
        Cursor c = null;
        try {
            int pg = 250;
            int offset = 0;
            boolean headerDone = false;
            // The LIMIT rides on the sort order: the first page asks _id ASC LIMIT 0, 250, the
            // second 250, 250, the third 500, 250.
            c = contentResolver.query( uri, projection, selection, selectionArgs, "_id ASC LIMIT " + limit);
            while(c != null){
                // The header row comes once, from the first page's column names.
                if(!headerDone){
                    sb = appendDbHeader(sb, c, getCols);
                    headerDone = true;
                }
                // A non-empty page is written and the next one queried; an empty page, or the
                // single list_fields page, closes the cursor and ends the loop.
                if(c.getCount() > 0 && !getCols) {
                    if (c.moveToFirst()) {
                        do {
                            sb = appendDbRow(sb, c);
                        } while (c.moveToNext());
                    }
                    // query the next page
                    offset += pg;
                    limit = ""+offset+", "+pg;
                    c.close();
                    c = null;
                    c = contentResolver.query( uri, projection, selection, selectionArgs, "_id ASC LIMIT " + limit);
                }else{
                    c.close();
                    c = null;
                }
            }
        }catch (Exception e){
        }finally{
            if (c != null && !c.isClosed()) {
                c.close();
                c = null;
            }
        }
        sb.append("</table>");
        return sb;
    }

    /**
     * Writes one row per call; a null cell shows as the text null, and a cell that getString
     * cannot read shows as NSV.
     */
    private StringBuilder appendDbRow(StringBuilder sb, Cursor c) {
        if(sb==null)
            sb = new StringBuilder();
        sb.append("<tr>");
        int columns = c.getColumnCount();
        String val;
        for(int i = 0; i < columns; i++){
            sb.append("<td>");
            try {
                val = c.getString(i);
                if(val==null)
                    val = "null";
            }catch(Exception e){
                val = "NSV";
            }
            sb.append(val);
            sb.append("</td>");
        }
        sb.append("</tr>");
        return sb;
    }

    /**
     * Writes the column names as one row, using th cells when use_th is set and td cells
     * otherwise.
     */
    private StringBuilder appendDbHeader(StringBuilder sb, Cursor c, boolean use_th){
        if(sb==null)
            sb = new StringBuilder();
        sb.append("<tr>");
        String [] colNames = c.getColumnNames();
        String el = "td";
        if(use_th)
            el = "th";
        for(int i = 0; i < colNames.length; i++){
            sb.append("<");
            sb.append(el);
            sb.append(">");
            sb.append(colNames[i]);
            sb.append("</");
            sb.append(el);
            sb.append(">");
        }
        sb.append("</tr>");
        return sb;
    }

    /**
     * Reads a whole file as UTF-8 text.
     *
     * @param filePath path of the file
     * @return string or null if file not found or unreadable
     */
    private static String readFileText(String filePath){
        String s = null;
        File file = new File(filePath);
        // A missing file and a read error both give null, which the playlist branch treats like an
        // empty manifest and answers by generating one.
        if(file.exists()){
            try {
                BufferedSource source = Okio.buffer(Okio.source(file));
                try {
                    s = source.readUtf8();
                } finally {
                    source.close();
                }
            } catch (FileNotFoundException e) {
                s = null;
            } catch (IOException e) {
                s = null;
            }

        }
        return s;

    }

}
