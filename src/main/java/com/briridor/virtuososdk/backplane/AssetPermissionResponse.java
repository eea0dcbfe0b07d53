/*
 * Holds the outcome of an asset download permission check: a backplane code mapped to a permission
 * code, account and asset download totals, per-device download lists and optional limits.
 * Instances come from fromJson, which parses a response, from fromBase64, which deserializes a
 * saved instance through Common, or from the three-int constructor. Numeric fields that are never
 * assigned keep Integer.MIN_VALUE rather than zero. isPermitted, isDenied and friendlyName derive
 * from the mapped permission, while getAssetStatus maps the raw response code separately.
 */
package com.briridor.virtuososdk.backplane;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IAssetPermission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AssetPermissionResponse implements IAssetPermission{

    /**
     * Implements IDownloadsPerDevice interface; also the base for the per asset construct.
     */
    private class AccountDeviceDownloads implements IDownloadsPerDevice, Serializable{
        /**
         * Both fields are set only by the two-argument constructor; the no-argument constructor
         * leaves them null and 0.
         */
        protected String deviceId;
        protected int totalDownloads;

        @Override
        public String toString() {
            // Produces JSON-like text, for example { "mDeviceId":"d1", "mTotalDownloads":3}.
            return "{ \"mDeviceId\":\"" + deviceId + "\", \"mTotalDownloads\":" + totalDownloads + "}";
        }

        /**
         * Serves only as the chained start of the two-argument constructor.
         */
        private AccountDeviceDownloads(){}

        private AccountDeviceDownloads(String id, int total){
            this();
            this.deviceId = id;
            this.totalDownloads = total;
        }

        @Override
        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public int getTotalDeviceDownloads() {
            return totalDownloads;
        }
    }

    /**
     * Backplane response for downloads per device for a particular asset.
     */
    private class AssetDeviceDownloads extends  AccountDeviceDownloads implements IAssetDownloadsPerDevice, Serializable{
        /**
         * Adds current and pending counts to the inherited device id and total. A count missing
         * from the response is stored as Integer.MIN_VALUE.
         */
        private int currentDownloads;
        private int pendingDownloads;

        private AssetDeviceDownloads(String id, int total, int current, int pending){
            super(id, total);
            this.currentDownloads = current;
            this.pendingDownloads = pending;
        }

        @Override
        public int getCurrentDownloads() {
            return currentDownloads;
        }

        @Override
        public int getPendingDownloads() {
            return pendingDownloads;
        }
        @Override
        public String toString() {
            // Extends the parent's text with the two extra counts, using the same key style.
            return "{ \"mDeviceId\":\"" + deviceId + "\", \"mTotalDownloads\":" + totalDownloads
                    + ", \"mCurrentDownloads\":" + currentDownloads
                    + ", \"mPendingDownloads\":" + pendingDownloads
                    + "}";
        }
    }


    /**
     * Stays Integer.MIN_VALUE only for instances built through the no-argument constructor,
     * because both public creation paths assign it.
     */
    protected int permission = Integer.MIN_VALUE;
    protected final List<IDownloadsPerDevice> accountDownloadsPerDevice;
    protected final List<IAssetDownloadsPerDevice> assetDownloadsPerDevice;
    protected int totalDownloadsOnAccount = Integer.MIN_VALUE;
    protected int totalDownloadsOfAsset = Integer.MIN_VALUE;
    /**
     * Read from "download_allowed" when a response object is present, and false otherwise.
     */
    protected boolean downloadAllowed = false;
    /**
     * Holds the raw backplane code, which getAssetStatus maps independently of permission.
     */
    protected int responseCode = Integer.MIN_VALUE;
    /**
     * Is -1 when a response object lacks "account_max", and stays Integer.MIN_VALUE when no
     * response object was given. The asset limit below follows the same rule.
     */
    protected int responseMaxDownloadsPerAccount = Integer.MIN_VALUE;
    protected int responseMaxAssetDownloads = Integer.MIN_VALUE;
    /**
     * Set only for positive backplane codes whose response carries a header; friendlyName prefers
     * it over the code name.
     */
    protected String responseString = null;
    /**
     * Constructor given a json object and a response code. Used when parsing a backplane response.
     *
     * @param permission_response - the response object
     * @param backplane_code - the backplane receipt code
     */
    AssetPermissionResponse(JSONObject permission_response, int backplane_code) {
        // this() creates both lists first, so they are never null, even when the parsed object is
        // null.
        this();
        // set the code
        responseCode = backplane_code;
        // map the backplane code to a permission code
        switch(responseCode)
        {
            case -64:
                permission = 17;
                break;
            case -63:
                permission = -2;
                break;
            case -62:
                permission = 14;
                break;
            case -61:
                permission = 13;
                break;
            case 0:
                permission = 0;
                break;
            default:
                if(responseCode > 0)
                    permission = 16;
                else
                    permission = -2;
                break;

        }

        // Without a response body, only responseCode and permission are set; totals and limits
        // keep Integer.MIN_VALUE and the lists stay empty.
        if(permission_response == null)
            return;

        downloadAllowed = permission_response.optBoolean("download_allowed", false);
        responseMaxDownloadsPerAccount = permission_response.optInt("account_max", -1);
        responseMaxAssetDownloads = permission_response.optInt("asset_max", -1);

        JSONObject accountResponse = permission_response.optJSONObject("account");
        JSONObject assetResponse = permission_response.optJSONObject("asset");

        if(null != accountResponse)
        {
            // optInt without a default yields 0 when "total_downloads" is missing or not numeric,
            // unlike the per-device counts, which default to Integer.MIN_VALUE.
            totalDownloadsOnAccount = accountResponse.optInt("total_downloads");
            parseAccountDownloads(accountResponse.optJSONArray("downloads"), accountDownloadsPerDevice);
        }
        if(null != assetResponse)
        {
            totalDownloadsOfAsset = assetResponse.optInt("total_downloads");
            parseAssetDownloads(assetResponse.optJSONArray("downloads"),assetDownloadsPerDevice);
        }
        // parse the header
        if(16 == permission){
            JSONObject header = permission_response.optJSONObject("response_header");
            if(header != null) {
                // optString returns an empty string when the key is absent, so a header without
                // "response_string" stores "" rather than null.
                responseString = header.optString("response_string");
            }
        }
    }

    public static AssetPermissionResponse fromJson(JSONObject permission_response, int backplane_code) {
        return new AssetPermissionResponse(permission_response, backplane_code);
    }

    public static AssetPermissionResponse fromBase64(String b64String) {
        // The decoded object is cast directly, so an object of another type raises a
        // ClassCastException.
        return (AssetPermissionResponse)Common.Base64Serialization.deserialize(b64String);
    }

    /**
     * Builds an asset permission response with the permission code and the account
     * and asset total values initialized to the given parameters.
     */
    public AssetPermissionResponse(int permissionCode, int totalDownloadsOnAccount, int totalDownloadsOfAsset){
        // The lists stay empty, downloadAllowed stays false, and the response code and limits keep
        // Integer.MIN_VALUE.
        this();
        this.permission = permissionCode;
        this.totalDownloadsOnAccount = totalDownloadsOnAccount;
        this.totalDownloadsOfAsset = totalDownloadsOfAsset;
    }

    protected AssetPermissionResponse() {
        accountDownloadsPerDevice = new ArrayList<>();
        assetDownloadsPerDevice = new ArrayList<>();
    }

    @Override
    public int getResponseMaxDownloadsPerAccount() {
        return responseMaxDownloadsPerAccount;
    }

    @Override
    public int getResponseMaxAssetDownloads() {
        return responseMaxAssetDownloads;
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public int getPermission() {
        return permission;
    }

    @Override
    public boolean isPermitted() {
        // Only -1 and 0 count as permitted. Since the constructor mapping never produces -1, a
        // parsed response is permitted only for backplane code 0.
        return (permission == -1 || permission == 0);
    }

    @Override
    public boolean isDenied() {
        // The exact opposite of isPermitted, so every permission code other than -1 and 0 counts
        // as denied.
        return !isPermitted();
    }

    @Override
    public int getTotalDownloadsOnAccount() {
        return totalDownloadsOnAccount;
    }

    @Override
    public int getTotalDownloadsOfAssetAcrossAccount() {
        return totalDownloadsOfAsset;
    }

    @Override
    public List<IDownloadsPerDevice> getAccountDownloadsPerDevice() {
        // Returns the internal list itself, so changes made through it alter this object.
        return accountDownloadsPerDevice;
    }

    @Override
    public List<IAssetDownloadsPerDevice> getAssetDownloadsPerDevice() {
        // Also returns the internal list rather than a copy.
        List<IAssetDownloadsPerDevice> rc = assetDownloadsPerDevice;
        return rc;
    }

    /**
     * Returns an asset status value from the response code.
     * @return the status
     */
    @Override
    public int getAssetStatus()
    {
        int status;
        // Parallels the constructor's mapping but differs for some codes: 0 gives 1 here instead
        // of 0, and -63 and other negative codes give 15 instead of -2. Instances from the
        // three-int constructor keep responseCode at Integer.MIN_VALUE, so they always report 15.
        switch(responseCode)
        {
            case -64:
                status = 17;
                break;
            case -63:
                status = 15;
                break;
            case -62:
                status = 14;
                break;
            case -61:
                status = 13;
                break;
            case 0:
                status = 1;
                break;
            default:
                if (responseCode > 0) {
                    status = 16;
                } else {
                    status = 15;
                }
                break;
        }
        return status;
    }

    /**
     * Returns a friendly name of the permission.
     * @return The response string if one was given, otherwise the friendly name of the permission code.
     */
    @Override
    public String friendlyName() {
        // A non-null server string is returned even when it is empty.
        if (responseString != null) return responseString;
        // Falls back to the name table in IAssetPermission.PermissionCode for the mapped code.
        return IAssetPermission.PermissionCode.friendlyName(this.permission);
    }

    @Override
    public String toString() {
        // Includes both device lists through joinToString, but leaves out the limits, the response
        // code and downloadAllowed.
        return "{AssetPermission:{" +
                 "\"mAccountDownloadsPerDevice\":[" + joinToString(accountDownloadsPerDevice) + "]" +
                ",\" mAssetDownloadsPerDevice\":[" + joinToString(assetDownloadsPerDevice) + "]"+
                ",\" mPermissionCode\":" + permission +
                ",\" mAccountTotal\":" + totalDownloadsOnAccount +
                ",\" mAssetTotal\":" + totalDownloadsOfAsset +
                '}';
    }


    /**
     * Helper method for the  {@link #toString()} to convert
     * a list to a comma separated string representation
     *
     * @param collection
     *          the collection to be converted to a String
     * @return String containing the string representation of the collection
     * @param <T> the object type for the collection
     */
    protected <T> String joinToString(List<T> collection)  {
        // Joins each element's toString with commas and no trailing separator, so [a, b, c] gives
        // "a,b,c" and an empty list gives "".
        StringBuffer sb = new StringBuffer();
        final int arraySize = collection.size();
        for (int i=0; i < arraySize; i++) {
            sb.append(collection.get(i));
            if ( i < arraySize - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Parse the stored list of device downloads for the asset.
     * @param response - the json response
     */
    private void parseAssetDownloads(JSONArray response, List<IAssetDownloadsPerDevice> into) {
        // A null array leaves the list untouched. Elements that are not JSON objects are skipped,
        // so the list may end up shorter than the array.
        if(null != response)
        {
            int sz = response.length();
            for(int i = 0; i < sz; i++)
            {
                JSONObject obj = response.optJSONObject(i);
                if(null != obj)
                {
                    AssetDeviceDownloads entry =
                            new AssetDeviceDownloads(
                                    obj.optString("device")
                                    , obj.optInt("total_downloads", Integer.MIN_VALUE)
                                    , obj.optInt("current_downloads", Integer.MIN_VALUE)
                                    , obj.optInt("pending_downloads", Integer.MIN_VALUE));
                    into.add(entry);
                }
            }
        }
    }

    /**
     * Follows the same skipping rules as parseAssetDownloads, but each entry carries only the
     * device id and its total.
     */
    private void parseAccountDownloads(JSONArray response, List<IDownloadsPerDevice> into) {
        if(null != response)
        {
            int sz = response.length();
            for(int i = 0; i < sz; i++)
            {
                JSONObject obj = response.optJSONObject(i);
                if(null != obj)
                {
                    AccountDeviceDownloads entry =
                            new AccountDeviceDownloads(
                                    obj.optString("device")
                                    , obj.optInt("total_downloads", Integer.MIN_VALUE));
                    into.add(entry);
                }
            }
        }
    }

}
