package com.briridor.virtuososdk.manager;

import android.content.Context;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;

/**
 * Decides whether an asset may be played or downloaded, returning a Permission code. All time
 * checks compare against the current time in seconds.
 */
public class PermissionManager {

    /**
     * Methods for determining whether a user is permitted to play this or that.
     * DRM purposes.
     */
    public static final class Permission {
        private Permission() {}
        /**
         * Used internally
         */
        public static final int ACCESS_NONE = 0;
        /**
         * User can play the item.
         */
        public static final int ACCESS_ALLOWED = 1;
        /**
         * The user can not play this item because Moff
         */
        public static final int ACCESS_DENIED_MOFF = 2;
        /**
         * The user can not play this item because it's outside the download window
         */
        public static final int ACCESS_DENIED_WINDOW = 3;
        /**
         * The user can not play this item because it's past expires
         */
        public static final int ACCESS_DENIED_EXPIRED = 4;
        /**
         * This user can not download this item because the server admin has disabled downloading of this item
         */
        public static final int ACCESS_DENIED_DISABLED = 5;
        /**
         * This user can not download anything because the server admin has disabled downloading
         */
        public static final int ACCESS_DENIED_DEVICE_DISABLED = 6;
        /**
         * This item can not be played because it does not exist
         */
        public static final int ACCESS_DENIED_DOES_NOT_EXIST = 7;
        /**
         * The file size is wrong for this file - it cannot be played.
         */
        public static final int ACCESS_DENIED_FILE_SIZE = 8;
    }

    /**
     * Returns the earliest of completionTime+ead, firstPlayTime+eap and ew, or Long.MAX_VALUE if
     * none applies. An ead or eap that is not positive, or equals Long.MAX_VALUE, is ignored, as
     * is a zero completion or first play time. An ew that is not positive is also ignored.
     * Example: completionTime 1000, ead 500 gives 1500; firstPlayTime 1200, eap 100 gives 1300; ew
     * 2000; the result is 1300.
     */
    public static long effectiveExpiry(long ead, long eap, long ew, long completionTime, long firstPlayTime){
        long expiryDownTime = Long.MAX_VALUE;
        long expiryPlayTime = Long.MAX_VALUE;
        long idExp = Long.MAX_VALUE;

        if (ead > 0l && ead != Long.MAX_VALUE && completionTime != 0) {
            expiryDownTime = completionTime + ead;
        }

        if (eap > 0l && eap != Long.MAX_VALUE && firstPlayTime != 0){
            expiryPlayTime = firstPlayTime + eap;
        }

        //effective expiry will be the earliest of ead + completion time, eap + first play time, and ew
        if (expiryDownTime < idExp) idExp = expiryDownTime;
        if (expiryPlayTime < idExp) idExp = expiryPlayTime;
        if (ew > 0l && ew < idExp) idExp =  ew;

        return idExp;
    }

    /**
     * Determines if this asset can be played for DRM licensing purposes.  Licensing permission is only
     * granted for assets on the device, meeting the moff requirement hasn't expired and if it's within the playback window.
     * @param context the app context
     * @param authority the relevant authority
     * @param startWindow the start window for the item
     * @param endWindow the end window for the item
     * @param completeTime the complete time of the item
     * @param firstPlay  the first playback time of the item
     * @param fileSize the size of the file
     * @param path the filepath of the item
     * @param ead expiry after download
     * @param eap expiry after play
     * @return 1 if this item can be played, or the relevant error code if the item cannot be played
     */
    public int canPlay(Context context, String authority, long ead, long eap, long startWindow, long endWindow, long completeTime, long firstPlay, double fileSize, String path){
        // Check order decides the code: not started gives WINDOW, then end window, ead and eap
        // give EXPIRED. These run before the backplane settings are read.
        if (!hasWindowStarted(startWindow)) {
            CnCLogger.Log.i("PermissionManager: DENIED: before start window");
            return Permission.ACCESS_DENIED_WINDOW;
        } // window expired
        else if (!isWithinWindow(startWindow, endWindow)){
            CnCLogger.Log.i("PermissionManager: DENIED:  expiry after end window");
            return Permission.ACCESS_DENIED_EXPIRED;
        }
        else if (isDownloadExpired(completeTime, ead)) {
            CnCLogger.Log.i("PermissionManager: DENIED:  expiry after download");
                return Permission.ACCESS_DENIED_EXPIRED;
        }
        else if (isPlayExpired(firstPlay, eap)) {
            CnCLogger.Log.i("PermissionManager: DENIED:  expiry after play");
            return Permission.ACCESS_DENIED_EXPIRED;
        }

        BackplaneSettings backplaneSettings = BackplaneSettings.getInstance(context, authority);

        // An invalid session denies play only when authentication status is 2, and is reported as
        // MOFF.
        if ( !backplaneSettings.hasValidSession() && backplaneSettings.getAuthenticationStatus() == 2) {
            CnCLogger.Log.i("PermissionManager: DENIED: Session invalid");
            return Permission.ACCESS_DENIED_MOFF;
        }

        else if (fileSize > 0 && !TextUtils.isEmpty(path)) {
            //verify file exists
            File file = new File(path);

            if (!file.exists()){
                return Permission.ACCESS_DENIED_DOES_NOT_EXIST;
            }

            // Directories pass on existence alone. Files must match the expected size through
            // CommonUtil.DoubleCompare rather than ==.
            double actualLength = file.length();
            if (!file.isDirectory() && !CommonUtil.DoubleCompare.equals(actualLength, fileSize)) {
                return Permission.ACCESS_DENIED_FILE_SIZE;
            }
        }

        CnCLogger.Log.i("PermissionManager: OKAY");
        return Permission.ACCESS_ALLOWED;
    }

    /**
     * Times are in seconds. An ead of -1 or Long.MAX_VALUE, or a zero completeTime, means no
     * expiry. Unlike effectiveExpiry, an ead of 0 expires the item at completeTime. Example:
     * completeTime 1000, ead 3600 expires from 4600 inclusive.
     */
    private boolean isDownloadExpired(long completeTime, long ead){
        if (ead == -1 || ead == Long.MAX_VALUE || completeTime == 0) {
            return false;
        } // current system time in seconds
        if( (System.currentTimeMillis()/1000) >= (completeTime+ead)){
            return true;
        } // ead didn't pass so there is no expiry
        return false;
    }

    /**
     * Same rules as isDownloadExpired, applied to firstPlay and eap.
     */
    private boolean isPlayExpired(long firstPlay, long eap) {
        if (eap == -1 || eap == Long.MAX_VALUE || firstPlay == 0) {
            return false;
        } // current system time in seconds
        if( (System.currentTimeMillis()/1000) >= (firstPlay+eap)){
            return true;
        } // eap didn't pass so there is no expiry
        return false;
    }

    /**
     * Convenience function for determining permission to play from an asset object.  Assumes parameters for expiry, etc, and will stop if those are not satisfied.
     * @param context the app contxt
     * @param authority the relevant authority
     * @param uuid the asset identifier
     * @return 1 if this item can be played, or the relevant error code if the item cannot be played
     */
    public int canPlay(Context context, String authority, String uuid) {

        Assets assets = new Assets(context, authority);
        IAsset asset = (IAsset) assets.get(uuid);
        double fileSize = 0;
        String path = "";
        // A missing asset is reported before any window or expiry check.
        if (asset == null) {
            return Permission.ACCESS_DENIED_DOES_NOT_EXIST;
        } else {
            // Unless the download status is 10 this is -1, so canPlay skips the file existence and
            // size checks.
            fileSize = getFileSize(asset.getDownloadStatus(), asset.getExpectedSize(), asset.getContentLength());

            path = getPath(asset);
        }

        return canPlay(context, authority, asset.getEad(), asset.getEap(), asset.getStartWindow(), asset.getEndWindow(), asset.getCompletionTime(), asset.getFirstPlayTime(), fileSize, path);
    }

    /**
     * Gets the file size of the asset
     * @param downloadStatus the download status
     * @param expectedSize the expected size of the download
     * @param contentLength the content length
     * @return the filesize for this object
     */
    public double getFileSize(int downloadStatus, double expectedSize, double contentLength){
        // Stays -1 for any status other than 10; a positive expectedSize wins over contentLength.
        double fileSize = -1;
        if (downloadStatus == 10) {
            if (expectedSize > 0) {
                fileSize = expectedSize;
            } else {
                fileSize = contentLength;
            }
        }
        return fileSize;
    }

    /**
     * Gets the path for the asset
     * @param asset the asset
     * @return the path to the downloaded file
     */
    public String getPath(IAsset asset) {
        String path = "";
        // Only IFile assets have a path; other assets return an empty string, which also skips the
        // file checks.
        if (asset instanceof IFile) {
            path = ((IFile) asset).getFilePath();
        }
        return path;
    }

    /**
     * Determines whether or not this item can be downloaded based on the admin rules.   Does not check whether or not there is
     * sufficient free space to perform a new download.
     * @param context the app context
     * @param authority the relevant authority
     * @param downloadEnabled whther or not download is enabled for the item
     * @param serverExpiryItem the expiry on the server
     * @return 1 if this item can be downloaded, or the relevant error code if the item cannot be downloaded
     */
    public int canDownload(Context context, String authority, boolean downloadEnabled, long serverExpiryItem) {
        // Checks run in order: item flag, device flag, then server expiry in seconds. Expiry equal
        // to now counts as expired, so a serverExpiryItem of 0 always denies.
        CnCLogger.Log.i("+ canDownload");

        if (!downloadEnabled) {
            CnCLogger.Log.i("PermissionManager: DENIED:  download dislabed for item");
            return Permission.ACCESS_DENIED_DISABLED;
        }

        BackplaneSettings backplaneSettings = BackplaneSettings.getInstance(context, authority);

        if (!backplaneSettings.getDownloadEnabled()) {
            CnCLogger.Log.i("PermissionManager: DENIED:  download disabled for device");
            return Permission.ACCESS_DENIED_DEVICE_DISABLED;
        }

        long now = System.currentTimeMillis() / 1000;

        if (now >= serverExpiryItem) {
            CnCLogger.Log.i("PermissionManager: DENIED:  item expired");
            return Permission.ACCESS_DENIED_EXPIRED;
        }

        return Permission.ACCESS_ALLOWED;
    }
    //*************************************************
    // private helper methods used in the canPlay()
    private boolean hasWindowStarted(long startWindow){
        // current system time in seconds
        if((System.currentTimeMillis()/1000) < startWindow){
            return false;
        }
        return true;
    }
    // ensure that we are within the start and end download window
    // has window started?
    // if no - then false - can't play (masked by end date)
    // if yes - is date < endWindow
    // if yes - can play
    // if no - can't play
    private boolean isWithinWindow(long startWindow, long endWindow){
        // Both bounds are inclusive.
        long now = (System.currentTimeMillis()/1000);
        if(now < startWindow){
            return false;
        }
        else if (now > endWindow){
            return false;
        }
        return true;
    }
}
