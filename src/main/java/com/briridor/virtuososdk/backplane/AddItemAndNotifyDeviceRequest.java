/*
 * Builds a test request that adds one generated asset to a feed in the Subscriptions context.
 * getHeader extends the base header with a request object that holds the feed id and an asset with
 * a random UUID, a time-stamped title and description, and fixed download metadata. execute sets
 * the header flag before the base class runs, and handleResponse only logs the reply.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Backplane test request.
 * Executes a Backplane request to add one test item to a Backplane feed.
 *
 */
public class AddItemAndNotifyDeviceRequest extends Request {

    /**
     * Shared by all instances. The pattern gives the hour and milliseconds without padding, for
     * example 9:05:07.42.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("H:mm:ss.S");
    private String feedUuid = null;

	public AddItemAndNotifyDeviceRequest(Context ctx, String aClient) {
		this(ctx, aClient, null);
	}

	public AddItemAndNotifyDeviceRequest(Context ctx, String aClient, String aFeedUuid) {
		super(ctx, aClient);
        // A null feed id falls back to the fixed test feed name, so getHeader always has a feed to
        // target.
        if(aFeedUuid == null) {
            feedUuid = "CLIENT_ADD_ITEM_TEST_FEED";
        } else {
            feedUuid = aFeedUuid;
        }
    }

    @Override
    protected String getContextName() {
        return "Subscriptions";
    }

    @Override
	protected String getPath() {
		return "external/feed/addAsset";
	}

	@Override
	protected boolean handleResponse(Context ctx, JSONObject aResponse) {
        CnCLogger.Log.i("AddItemAndNotifyDeviceRequest::handleComplete");
        if(aResponse != null) {
			try {
                CnCLogger.Log.i("add Response: " + aResponse.toString(4));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Returns true whether the response was null or could not be printed.
		return true;
	}
    @Override
    public Response execute(Context context, Bundle bundle) {
        // Sets the inherited flags to the header flag before delegating.
        flags = requestHeaderFlag;
        return super.execute(context, bundle);
    }

	@Override
	public JSONObject getHeader(Context ctx, Bundle args) {
		JSONObject json = super.getHeader(ctx, args);
		try {
			// setup the request
			JSONObject req = new JSONObject();
			req.put("feed_uuid", feedUuid);
			// setup the asset
			JSONObject asset = new JSONObject();
			// A new UUID is generated on every getHeader call, so each built header describes a
			// distinct asset.
			asset.put("uuid", "" + UUID.randomUUID().toString());
            String timestamp = TIME_FORMAT.format(new Date());
			// setup the asset metadata
            JSONObject metadata = new JSONObject();
            // The timestamp appears in both the title and the description, for example
            // "[14:03:09.125] FEED test asset".
            metadata.put("title", "[" + timestamp + "] " + feedUuid + " test asset");
            metadata.put("desc", "test asset in " + feedUuid + ": " + timestamp);
			metadata.put("downloadURL", "http://clips.vorwaerts-gmbh.de/big_buck_bunny.mp4");
			metadata.put("downloadEnabled", true);
			metadata.put("duration", 500);
			metadata.put("mime", "video/mp4");
			metadata.put("imageURL", "http://www.freegreatdesign.com/files/images/7/3193-assorted-cool-icon-png-2.jpg");

			asset.put("metadata", metadata);
			// add the asset to the request
			req.put("asset", asset);
			// add the request to the Backplane header
			json.put("request", req);
		} catch (JSONException e) {
			// The header is still returned after a JSON failure, and "request" is absent when the
			// failure happens before it is attached.
			e.printStackTrace();
		}
		return json;
	}
}
