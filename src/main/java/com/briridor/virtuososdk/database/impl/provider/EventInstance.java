package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.exceptions.UnsupportedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;
import com.briridor.virtuososdk.internal.interfaces.InternalEventFactory;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.VirtuosoClock;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Inner instance handler for the Event table.
 */
public final class EventInstance {

    /**
     * The authority prefixes every content URI and every broadcast action this instance uses.
     */
    private Context context;
	private ContentResolver contentResolver;
	private String authority;
	
	/**
	 * The content resolver is captured once here and reused for every insert, delete and query.
	 */
	public EventInstance(Context context, String authority) {
		this.context = context;
		this.contentResolver = context.getContentResolver();
		this.authority = authority;
	}
	
	/** Add an event to the local db.
	 * 
	 * @param event the event to add
	 * @return the uri of the new event
	 */
	public Uri addEvent(IVirtuosoEvent event) {
		
		// build the content values and insert
		if(null == event )
			return null;

		// custom events are always accepted, others only if enabled
		if (!event.custom() && !Common.Events.isEventEnabled(null, event.name())) {
			CnCLogger.Log.d("Discarding Event: " + event.name() + " - Event is not in enabled event list.");
			return null;
		}

		// check feature configuration - we do not process if the backplane is not enabled
		BackplaneSettings instance = BackplaneSettings.getInstance(context, authority);
		// A "reset" event, in any letter case, skips both the backplane-disabled and the
		// not-started checks. All other events need both to pass.
		if(!event.name().equalsIgnoreCase("reset")) {	// always allow reset
			if(instance.getBackplaneFeatureDisabled()) {
				CnCLogger.Log.d("Discarding Event: " + event.name() + " - Backplane Disabled.");
				return null;
			}
			// also check we are started
			if(instance.getStartupTime() <= 0) {
				CnCLogger.Log.d("Discarding Event: " + event.name() + " - Backplane not started.");
				return null;
			}
		}

        // we may need the registry instance to get the default provider value if
        // the user supplied a blank
        RegistryInstance registry = new RegistryInstance(contentResolver, authority);

		// populate the information for inserting
		final String assetId = TextUtils.isEmpty(event.assetId()) ? "" : event.assetId();
		// Empty or null string fields are stored as "", so rows read back hold no nulls for these
		// columns.
		final String stringData = TextUtils.isEmpty(event.stringData()) ? "" : event.stringData();
		final long numericData = event.numericData();
		final boolean hasNumeric = event.hasNumericData();
		final String bearer = TextUtils.isEmpty(event.bearer()) ? "" : event.bearer();
		final boolean custom = event.custom();
		// A timestamp of zero or less is replaced by the current clock time. The clock is reloaded
		// first if needed.
		final long timeStamp = (event.timestamp() > 0) ? event.timestamp() : VirtuosoClock.getInstance(this.context, authority).reloadIfNeeded().time();

		// broadcast the event
		com.briridor.virtuososdk.interfaces.toolkit.Event tkevent = new com.briridor.virtuososdk.interfaces.toolkit.Event(event);
		// The action is the authority followed directly by the event name, with no separator. For
		// example, authority "com.app" and name "reset" give "com.appreset".
		CnCLogger.Log.d("Adding Event: " + tkevent.name() + " action(" + authority+tkevent.name() + ") assetId(" + assetId + ") string data(" + stringData + ") data(" + numericData + ")");
		Intent intent = new Intent(authority+tkevent.name());
        Bundle notification = new Bundle();
		intent.setExtrasClassLoader(com.briridor.virtuososdk.interfaces.toolkit.Event.class.getClassLoader());
        notification.putParcelable("notification_event", tkevent);
		// The broadcast goes out before the insert, so listeners get the event even if the insert
		// below fails.
		CommonUtil.Broadcasts.sendBroadcast(authority+tkevent.name(), notification);

		ContentValues values = new ContentValues();
		values.put("eventName", event.name());
		values.put("assetId", assetId);
		values.put("stringData", stringData);
		values.put("numericData", numericData);
		// Booleans are stored as 1 or 0. getEvents treats any nonzero value as true.
		values.put("hasNumericData", hasNumeric ? 1 : 0);
		values.put("bearer", bearer);
		values.put("custom", custom ? 1 : 0);
		values.put("timeStamp", timeStamp);
        values.put("user_id", instance.getUserId());   // the user id always comes from the backplane settings

        // provider may have come from the client or we may need to fill in from main registry.
        String provider = event.provider();
        // A null or empty provider from the event is replaced by the registry's "provider" value.
        if(TextUtils.isEmpty(provider)) {
            // get default from registry
            provider = registry.get("provider");
        }
        values.put("provider", provider);

        Uri returnUri = null;
        // An insert failure is logged and returns null, the same result as a discarded event.
        // Callers cannot tell the two apart.
        try {
            returnUri = contentResolver.insert(Event.EventColumns.CONTENT_URI(authority), values);
        }
        catch(Exception e) {
            CnCLogger.Log.e("Failed to insert event in to db.", e);
        }

        // this returns the new uri entry
		return returnUri;
	}
	
	/**
	 * Deletes all events with an id up to and including the given one.
	 * @param lastEvent the last event id to delete
	 */
	public void deleteEventsTo(int lastEvent) {
		// The bound is inclusive. For example, 42 removes every row with _id up to and including
		// 42.
		int num = contentResolver.delete(Event.EventColumns.CONTENT_URI(authority), "_id<=" + lastEvent, null);
		
		CnCLogger.Log.i("Deleted: " + num);
	}

	/**
	 * Deletes old events up to a set timestamp.
	 * @param timestamp the latest timestamp to delete
	 */
	public void deleteEventsToTimeStamp(long timestamp)
	{
		// The bound is inclusive. Rows whose timeStamp equals the argument are removed as well.
		int num = contentResolver.delete(Event.EventColumns.CONTENT_URI(authority), "timeStamp<=" + timestamp, null);
		
		CnCLogger.Log.i("Deleted: " + num);
	}

    /**
     * Delete all events from the db
     */
    public void deleteAllEvents() {
        // A null selection removes every row in the events table.
        int num = contentResolver.delete(Event.EventColumns.CONTENT_URI(authority), null, null);

        CnCLogger.Log.i("Deleted: " + num);
    }
	
	/**
	 * Provide access to events held in db.
	 */
	public List<IVirtuosoEvent> getEvents() {
		
		boolean isCustom;
		boolean hasNumericData;
		
		List<IVirtuosoEvent> events = new ArrayList<>();
		
		// the cursor
		Cursor cursor = null;
		
		// sort order is by id, ascending
		String sort = "_id ASC";
		
		// The finally block closes the cursor on every exit, including the RuntimeException thrown
		// below.
		try {
		
			// query for all events
			cursor = contentResolver.query(Event.EventColumns.CONTENT_URI(authority), null, null, null, sort);
			
			// A null cursor leaves the list empty. The method returns an empty list in that case,
			// never null.
			if (null != cursor) {
				
				// get column indexes
				int id_col = cursor.getColumnIndex("_id");
				int timestamp_col = cursor.getColumnIndex("timeStamp");
				int eventName_col = cursor.getColumnIndex("eventName");
				int assetId_col = cursor.getColumnIndex("assetId");
				int stringData_col = cursor.getColumnIndex("stringData");
				int longData_col = cursor.getColumnIndex("numericData");
				int hasLongData_col = cursor.getColumnIndex("hasNumericData");
				int bearer_col = cursor.getColumnIndex("bearer");
				int custom_col = cursor.getColumnIndex("custom");
                int provider_col = cursor.getColumnIndex("provider");
                int userId_col = cursor.getColumnIndex("user_id");
				
				// now build a list of the events from this query
				while (cursor.moveToNext()) {
					
					// get some values early
					isCustom = cursor.getInt(custom_col) != 0;
					// The row id is handed to the event as a string.
					int id = cursor.getInt(id_col);
					hasNumericData = cursor.getInt(hasLongData_col) != 0;
					
					// get rest of data from cursor
					IVirtuosoEvent event;
					try {
						// Numeric events get their string data through setData, and only when it
						// is non-empty. Non-numeric events pass string data straight to the
						// factory.
						if(hasNumericData) {
							event = InternalEventFactory.virtuosoEvent(String.valueOf(id),
																		cursor.getLong(timestamp_col), cursor.getString(eventName_col),
																		cursor.getString(assetId_col), cursor.getLong(longData_col),
                                                                        cursor.getString(bearer_col), isCustom,
                                                                        cursor.getString(provider_col), cursor.getString(userId_col));

							// add string data
							String data = cursor.getString(stringData_col);
							if(null != data && data.length() > 0)
								((IEngVEvent)event).setData(data);
						}
						else {
							event = InternalEventFactory.virtuosoEvent(String.valueOf(id),
																		cursor.getLong(timestamp_col), cursor.getString(eventName_col),
																		cursor.getString(assetId_col), cursor.getString(stringData_col),
                                                                        cursor.getString(bearer_col), isCustom,
                                                                        cursor.getString(provider_col), cursor.getString(userId_col));
						}
					} catch (UnsupportedException e) {
						// we dont support backplane events so should never see them
						throw new RuntimeException("Backplane Events are not supported should not be any need to get a listing of them");
					}
					// Events are added in ascending _id order, which is insertion order.
					events.add(event);
				}
			}
			
			
		} finally {
			
			if (null != cursor) {
				cursor.close();
			}
		}
		
		return events;
	}
}
