/*
 * Uploads stored events to the backplane and then removes the ones that were sent. getHeader loads
 * all events from EventInstance, serializes each through VirtuosoEvent.toJson into the events
 * array, and records the highest numeric event id. handleResponse passes that id to deleteEventsTo
 * only when the reply is a success.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoEvent;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LogEvents sends logged events to the backplane
 */
public class LogEvents extends Request {
	
    /**
     * Highest event id included in the last built array, or -1 if none; set by buildEventsArray
     * and read by handleResponse.
     */
    private int lastEventId;

	/**
	 * Create a new LogEvents request
	 * @param c the Context to use
	 * @param provider the content provider we will use to log
	 * */
	public LogEvents(Context c, String provider) {
		super(c, provider);
	}
	
	@Override
	protected String getPath() {
		return "client/logevents";
	}

    @Override
    protected String getContextName() {
        return "Analytics";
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
            jsonParams.put("events", buildEventsArray(c, clientPackage));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonParams;
    }


    private JSONArray buildEventsArray(Context c, String providerLocation) {
        JSONArray jsonArray = new JSONArray();
        EventInstance instance = new EventInstance(c, providerLocation);
        List<IVirtuosoEvent> events = instance.getEvents();
        // Reset on each build so that an empty list leaves -1 rather than the id from an earlier
        // request.
        lastEventId = -1;
        for(IVirtuosoEvent event: events) {
            jsonArray.put(((VirtuosoEvent)event).toJson());
            // Event ids are parsed as integers and compared numerically, so ids "4", "12" and "9"
            // leave lastEventId at 12.
            int eventId = Integer.parseInt(event.eventid());
            if(eventId > lastEventId) {
                lastEventId = eventId;
            }
        }
        return jsonArray;
    }

	@Override 
	protected boolean handleResponse(Context c, JSONObject response) {
        Bundle responseBundle = new Bundle();
        responseBundle.putBoolean("did_fail", !isSuccess(response));
        responseBundle.putInt("failure_reason_code", getResponseCode(response));
        if (isSuccess(response)) {
            try {
                CnCLogger.Log.d("backplane event Response: " + (response.toString(1)));
            } catch (JSONException e) {
                CnCLogger.Log.e("json issue in request response", e);
            }
            // the backplane has the events that were sent
            new EventInstance(c, clientPackage).deleteEventsTo(lastEventId);
        } else {
            // Failed replies are logged only for codes -8 and -9. No events are deleted on
            // failure, so they stay stored for the next upload.
            int responseCode = getResponseCode(response);
            if (-8 == responseCode
                    || -9 == responseCode ) {
                logResponse(response, true);
            }
        }

		
		return true;
	}

}
