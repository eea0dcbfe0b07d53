/*
 * Requests the device's catalog of feeds and assets from the Subscriptions context. When the
 * subscribed flag is set, the header gains a filter that carries the flag and the since time.
 * Otherwise no filter is sent and sinceTime has no effect. The response is accepted without being
 * read.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Backplane client catalog request. Queries the Backplane server for the client device's catalog of feeds and assets from its subscriptions.
 *  
 */
public class CatalogRequest extends Request {

	boolean subscribed;
	long sinceTime;
	
	public CatalogRequest(Context ctx, String aClient, long sinceTime, boolean subscribed) {
		super(ctx, aClient);
		this.subscribed = subscribed;
		this.sinceTime = sinceTime;
	}

    @Override
    protected String getContextName() {
        return "Subscriptions";
    }

    @Override
	protected String getPath() {
		return "client/catalog";
	}

	@Override
	protected boolean handleResponse(Context ctx, JSONObject aResponse) {
		// Always returns true, and the response body is not inspected.
		return true;
	}
    @Override
    public Response execute(Context ctx, Bundle args) {
        flags = requestHeaderFlag;
        return super.execute(ctx, args);
    }

	@Override
	public JSONObject getHeader(Context ctx, Bundle args) {
		JSONObject json = super.getHeader(ctx, args);
		try {
			// Only a true flag adds the filter, so sinceTime is sent only together with it.
			if(subscribed) {
				JSONObject filter = new JSONObject();
				filter.put("subscribed", subscribed);
				filter.put("since", sinceTime);
				json.put("filter", filter);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
