package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Request to determine whether a download should begin.
 *
 */
public class DownloadStartPermissionRequest extends Request {


    final String asset;
    final String uuid;
    final Integer assetDownloadLimit;
	int responseCode;
	//store the data in the reply
    private IAssetPermission assetPermission;

    /**
     * Instantiates a new Download Start Permission Request instance.
     *
     * @param c The context to use for the request.
     * @param aClient The string for the content authority
     * @param assetId the asset id of the asset to start
     * @param xpackageUUID the package uuid of the asset to start
     * @param assetDownloadLimit the number of times a given asset can be downloaded by a single device
     */
	public DownloadStartPermissionRequest(Context c, String aClient, String assetId, String xpackageUUID, Integer assetDownloadLimit) {
		super(c, aClient);
		asset = assetId ;
		uuid = xpackageUUID ;
        this.assetDownloadLimit = assetDownloadLimit ;
	}

    @Override
	protected String getPath() {
		return "client/checkPermissionPreDownloadStart";
	}

    @Override
    protected String getContextName() {
        return "Subscriptions";
    }

    @Override
    public Response execute(Context c, Bundle params) {
        flags = requestHeaderFlag;
        return super.execute(c, params);
    }

    @Override
    public JSONObject getHeader(Context c, Bundle params) {
        JSONObject jsonParams = super.getHeader(c, params);
        try {
            jsonParams.put("asset", asset);
            if (uuid!=null) jsonParams.put("uuid", uuid);
            // asset_mad is sent only for a non-null, non-negative limit. A limit of -1 sends no
            // limit at all.
            if(assetDownloadLimit!=null && assetDownloadLimit >= 0) {
                jsonParams.put("asset_mad", assetDownloadLimit);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonParams;
    }

    /**
     * Returns true if the request is approved by the backplane to begin downloading
     * @return true if permitted, false otherwise
     */
    public boolean downloadPermitted() {
        // Only code 0 permits the download. The other known codes are parsed replies, but they do
        // not permit it.
        if(responseCode == 0)
            return true;
        else
            return false;
    }

    /**
     * Returns the response code from the permission request, -300 if greater than zero and not a known code,
     * or -1 for any other unknown code.
     *
     * @return the response code received from the permission request.
     */
    public int getPermissionResponseCode() {
        // Known codes pass through unchanged. An unknown positive code maps to -300, e.g. 5 gives
        // -300; an unknown negative code maps to -1, e.g. -7 gives -1.
        switch (responseCode) {
            case 0:
            case -61:
            case -62:
            case -63:
            case -64:
                return responseCode;
            default:
                return (responseCode > 0) ? -300 : -1;
        }
    }

    /**
     * Any positive code counts as acceptable, so its permission data is parsed from the JSON too.
     */
    private boolean isAcceptableCode(int responseCode) {
        return (responseCode == 0 ||
                responseCode == -61 ||
                responseCode == -62 ||
                responseCode == -63 ||
                responseCode == -64 ||
                responseCode > 0);
    }


    @Override
    protected boolean handleResponse(Context c, JSONObject response) {
        responseCode  = getResponseCode(response) ;
        if (isAcceptableCode(responseCode)) {
            try {
                CnCLogger.Log.d("backplane permission start Response: " + (response.toString(1)));
                // If parsing throws, assetPermission keeps its earlier value, which is null on a
                // fresh request.
                assetPermission = AssetPermissionResponse.fromJson(response, responseCode);
            } catch (JSONException e) {
                CnCLogger.Log.e("json issue in request response", e);
            }
        } else {
            //record a failed permission result
            assetPermission = new AssetPermissionResponse(-2, Integer.MAX_VALUE, Integer.MAX_VALUE);
            logResponse(response, true);
        }
        return true;
    }

    /**
     * Null until handleResponse has run.
     */
    public IAssetPermission getAssetPermission() {
        return assetPermission;
    }
}
