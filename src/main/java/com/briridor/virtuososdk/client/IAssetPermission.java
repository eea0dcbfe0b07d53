package com.briridor.virtuososdk.client;

import java.io.Serializable;
import java.util.List;

/**
 * The backplane's answer to a download permission request for an asset.
 */
public interface IAssetPermission extends Serializable {

    /**
     * Downloads of the account on one device.
     */
    public interface IDownloadsPerDevice {

        /**
         * @return the backplane device id
         */
        public String getDeviceId();

        /**
         * @return the downloads on the device
         */
        public int getTotalDeviceDownloads();
    }

    /**
     * Downloads of one asset on one device.
     */
    public interface IAssetDownloadsPerDevice extends IDownloadsPerDevice {

        /**
         * @return the current downloads of the asset on the device
         */
        public int getCurrentDownloads();

        /**
         * @return the pending downloads of the asset on the device
         */
        public int getPendingDownloads();
    }

    /**
     * Names of the permission codes.
     */
    public static final class PermissionCode {

        private PermissionCode() {}

        /**
         * @param permissionCode a permission code
         * @return the friendly name of the code
         */
        public static String friendlyName(int permissionCode) {
            switch (permissionCode) {
            case -1:
            case 0:
                return "PERMITTED";
            case 13:
                return "DENIED : MAX DOWNLOADS PER ACCOUNT";
            case 14:
                return "DENIED : MAX DOWNLOADS OF ASSET";
            case 16:
                return "DENIED : EXTERNAL POLICY";
            case 17:
                return "DENIED : MAX COPIES OF ASSET";
            case Integer.MAX_VALUE:
                return "PERMISSION NOT REQUESTED";
            case Integer.MIN_VALUE:
                return "NOT SET";
            default:
                return "DENIED";
            }
        }
    }

    /**
     * @return the account download limit given in the response
     */
    public int getResponseMaxDownloadsPerAccount();

    /**
     * @return the asset download limit given in the response
     */
    public int getResponseMaxAssetDownloads();

    /**
     * @return the backplane response code
     */
    public int getResponseCode();

    /**
     * @return the permission code
     */
    public int getPermission();

    /**
     * @return true if the download is permitted
     */
    public boolean isPermitted();

    /**
     * @return true if the download is denied
     */
    public boolean isDenied();

    /**
     * @return the downloads on the account
     */
    public int getTotalDownloadsOnAccount();

    /**
     * @return the downloads of the asset across the account
     */
    public int getTotalDownloadsOfAssetAcrossAccount();

    /**
     * @return the account downloads per device
     */
    public List<IDownloadsPerDevice> getAccountDownloadsPerDevice();

    /**
     * @return the asset downloads per device
     */
    public List<IAssetDownloadsPerDevice> getAssetDownloadsPerDevice();

    /**
     * @return the asset status the permission gives, one of {@link com.briridor.virtuososdk.Common.AssetStatus}
     */
    public int getAssetStatus();

    /**
     * @return a readable name of the permission
     */
    public String friendlyName();
}
