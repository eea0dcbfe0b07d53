package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.VirtuosoClock;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtuosoEvent implements IEngVEvent
{
	/**
	 * eventId stays null for new events; only the history constructors set it.
	 */
	private String eventId,name,assetId,stringData,bearer, provider, userId;
	private long timestamp, numericData;
	private boolean hasNumericData, custom = false;
	/**
	 * assetDbId is not parcelled, so an unparcelled event always has -1 here and save falls back
	 * to the uuid or the asset id.
	 */
	private int assetDbId = -1;
	private String assetUuid;
	
	/**
	 * Constructor, initialise empty object
	 */
	public VirtuosoEvent() {
		this(null, null, null, null);
	}

	/**
	 * Constructor
	 * @param aName the event name
	 * @param aAssetId the asset id for the event.
	 */
	public VirtuosoEvent(String aName, String aAssetId) {
		this(aName, aAssetId, null, null);
	}

	/**
	 * Constructor
	 * @param aName the event name
	 * @param aAssetId the asset id for the event.
	 * @param aAssetUuid the uuid of the asset, if available
	 * @param aBearer the bearer (cell/wifi)
	 */
	public VirtuosoEvent(String aName, String aAssetId, String aAssetUuid, String aBearer) {
		this(aName, aAssetId, aAssetUuid, aBearer, CommonUtil.getApplicationContext());
	}

	/**
	 * Constructor
	 * @param aName the event name
	 * @param aAssetId the asset id for the event.
	 * @param aAssetUuid the uuid of the asset, if available
	 * @param aBearer the bearer (cell/wifi)
	 * @param context the context used for the clock and the network state
	 */
	public VirtuosoEvent(String aName, String aAssetId, String aAssetUuid, String aBearer, Context context) {
		eventId = null;
		name = aName;
		assetId = aAssetId;
		assetUuid = aAssetUuid;
		String authority = CommonUtil.getAuthority(context);
		// With no authority the clock cannot be looked up, so the system time is used instead.
		timestamp = TextUtils.isEmpty(authority) ? System.currentTimeMillis() : VirtuosoClock.getInstance(context, authority).reloadIfNeeded().time();
 		bearer = aBearer;
 		// The bearer is derived only when none was given and a context exists. It is "none" if
 		// disconnected, otherwise "cellular" or "wifi"; with a null context it stays null until
 		// checkBearer.
 		if (context != null && aBearer == null) {
 			bearer = "none";
	 		if (CommonUtil.NetworkHelpers.isConnected(context)) {
	 			bearer = CommonUtil.NetworkHelpers.isCell(context) ? "cellular" : "wifi";
	 		}
 		}
	}
	
	/**
	 * This constructor is used internally to create objects for housekeeping purposes that represent events which
	 * have occurred previously. This is undocumented and not for external use.
	 */
	public VirtuosoEvent(String id, long timestamp, String name, String assetId, String data, String bearer, boolean custom, String provider, String userId)
	{
		// Events rebuilt from history must carry their stored id. This constructor sets string
		// data only and leaves hasNumericData false.
		if (id == null)
			throw new IllegalArgumentException("Cannot create a previous event without an id");
		this.eventId = id;
		this.timestamp = timestamp;
		this.name = name;
		this.assetId = assetId;
		this.bearer = bearer;
		this.custom = custom;
		this.stringData = data;
		this.hasNumericData = false;
		this.provider = provider;
		this.userId = userId;
		this.assetUuid = null;
	}

	/**
	 * This constructor is used internally to create objects for housekeeping purposes that represent events which
	 * have occurred previously. This is undocumented and not for external use.
	 */
	public VirtuosoEvent(String id, long timestamp, String name, String assetId, long data, String bearer, boolean custom, String provider, String userId)
	{
		if (id == null)
		{
			throw new IllegalArgumentException("Cannot create a previous event without an id");
		}
		this.eventId = id;
		this.timestamp = timestamp;
		this.name = name;
		this.assetId = assetId;
		this.bearer = bearer;
		this.custom = custom;
		// hasNumericData is set here so that toJson emits lData even when the value is 0.
		this.numericData = data;
		this.hasNumericData = true;
		this.provider = provider;
		this.userId = userId;
		this.assetUuid = null;
	}
	
	/**
	 * Fills a null bearer from the application context. It becomes "none" when that context is
	 * null or offline, and an existing bearer is never replaced.
	 */
	public void checkBearer() {
		// check if we need to set the bearer/context
		if (this.bearer == null) {
			this.bearer = "none";
    		Context c = CommonUtil.getApplicationContext();
    		if (c != null)
    		{
	    		if (CommonUtil.NetworkHelpers.isConnected(c)) {
	    			this.bearer =  CommonUtil.NetworkHelpers.isCell(c) ? "cellular" : "wifi";
	    		}
    		}
		}
	}
	
	public int describeContents()
	{
		return 0;
	}
	
	protected void readFromParcel(Parcel anIn) {
		// The read order must match writeToParcel field for field; changing one side alone shifts
		// every later value.
		eventId = readStringProperty(anIn);
    	timestamp = anIn.readLong();
    	name = readStringProperty(anIn);
		assetId = readStringProperty(anIn);
    	stringData = readStringProperty(anIn);
    	bearer = readStringProperty(anIn);
		numericData = anIn.readLong();
		hasNumericData = anIn.readInt() != 0;
		custom = anIn.readInt() != 0;
		provider = readStringProperty(anIn);
		userId = readStringProperty(anIn);
		assetUuid = readStringProperty(anIn);
	}

	public void writeToParcel(Parcel anOut, int flags) {
		writeStringProperty(anOut, eventId);
		anOut.writeLong(timestamp);
		writeStringProperty(anOut,name);
		writeStringProperty(anOut,assetId);
		writeStringProperty(anOut,stringData);
		writeStringProperty(anOut,bearer);
		anOut.writeLong(numericData);
		anOut.writeInt(hasNumericData?1:0);
		anOut.writeInt(custom?1:0);
		writeStringProperty(anOut, provider);
		writeStringProperty(anOut, userId);
		writeStringProperty(anOut,  assetUuid);
	}

	/**
	 * A null is written as the literal "null" and turned back into null on read. A real value of
	 * "null", in any case, also comes back as null.
	 */
	public void writeStringProperty(Parcel anOut, String aProperty) {
		String temp = aProperty != null ? aProperty : "null";
		anOut.writeString(temp);
	}

	public String readStringProperty(Parcel anIn) {
		String temp = anIn.readString();
		return temp.equalsIgnoreCase("null") ? null : temp;
	}


	public static final Parcelable.Creator<IVirtuosoEvent> CREATOR
    = new Parcelable.Creator<IVirtuosoEvent>() 
    {
		public VirtuosoEvent fromParcel(Parcel anIn) {
			return new VirtuosoEvent(anIn);
		}
		
		public VirtuosoEvent[] newArrayOf(int size ) {
			return new VirtuosoEvent [size];
		}
		

		@Override
		public IVirtuosoEvent[] newArray(int size) {
			return newArrayOf(size);
		}


		@Override
		public IVirtuosoEvent createFromParcel(Parcel source) {
			return fromParcel(source);
		}
    };
    
    /**
     * Constructor with data from parcel
     * @param anIn created from parcel
     */
    public VirtuosoEvent(Parcel anIn) {
		readFromParcel(anIn);
	}
    
	@Override
	public String eventid() {
		return eventId;
	}

	@Override
	public long timestamp() {
		return timestamp;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public String assetId() {
		return assetId;
	}

	@Override
	public String stringData() {
		return stringData;
	}

	@Override
	public String bearer() {
		return bearer;
	}

	@Override
	public long numericData() {
		return numericData;
	}

	@Override
	public boolean custom() {
		return custom;
	}

	@Override
	public boolean hasNumericData()
	{
		return hasNumericData;
	}

	/**
	 * Used to  set the event name
	 * @param aName a descriptive name for the event
	 */
	@Override
	public void setName(String aName) {
		name = aName;
	}
	
	/**
	 * Used to set the id of the asset to which this event refers.
	 * @param aAssetId the asset id from the server
	 */
	@Override
	public void setAssetId(String aAssetId) {
		assetId = aAssetId;
	}

	/**
	 * Used to set the database id of the asset to which this event refers.
	 * @param id the database id of the asset.
	 * @return this event.
	 */
	@Override
	public IEngVEvent setAssetId(int id) {
		assetDbId = id;
		return this;
	}

	/**
	 * Set the string data for the event.
	 * @param aData text data for the event.
	 */
	@Override
	public void setData(String aData) {
		stringData = aData ;	
	}

	/**
	 * Set the numeric data for the event.
	 * @param aData numeric data for the event.
	 */
	@Override
	public void setData(long aData) {
		// Once set, hasNumericData cannot be cleared through this class.
		numericData = aData ;	
		hasNumericData = true;
	}

	@Override
	public void setCustom() {
		custom = true;
	}

	/**
	 * Used by analytics to provide the provider of the event (e.g. an advertiser). Set this if you want to track events for a particular provider.
	 * @param provider the provider of the event
	 */
	@Override
	public void setProvider(String provider) {
		this.provider = provider;
	}
	@Override
	public String provider() {
		return provider;
	}
	
	public JSONObject toJson() {

		JSONObject obj = new JSONObject();

		try {
			obj.put("event_name", name);
			// event_data is added only when there is numeric data or a non-empty string; e.g.
			// numeric 5 with string "" gives {"lData":5}.
			if (hasNumericData || ((stringData != null) && (stringData.length() > 0)) ) {
				JSONObject data = new JSONObject();
				if (hasNumericData) {
					data.put("lData", numericData);
				}
				if ((stringData != null) && (stringData.length() > 0))
					data.put("sData", stringData);
				obj.put("event_data", data);
			}
			obj.put("event_custom", custom);
			// JSONObject.put with a null value removes the key, so a null bearer or asset id is
			// left out.
			obj.put("bearer", bearer);
			obj.put("asset_id",assetId);			
			obj.put("timestamp", timestamp);
			obj.put("user_id", userIdOrDefault());
			if (!TextUtils.isEmpty(provider)) {
				obj.put("provider", provider);
			}
			
		} catch (JSONException e){
			// On a JSON error the partly filled object is still returned.
			e.printStackTrace();
		}

		return obj;
	}
	
	private String userIdOrDefault() {
		// A null user id is sent as "empty_event_user".
		return (userId == null ? "empty_event_user" : userId);
	}

	@Override
	public boolean save(Context c) {
		return save(c, CommonUtil.getAuthority(c));
	}
	
	@Override
	public boolean save(Context c, String authority) {
		// find the asset if valid and only add the event if it is for a valid asset.
		if ("playback_initiated".equalsIgnoreCase(this.name) ||
				"play_start".equalsIgnoreCase(this.name)) {
				// Only playback_initiated and play_start events need a matching asset; all other
				// events are stored directly.
				Assets assets = new Assets(c, authority);
				IEngVAsset asset = null;
				// The asset is looked up by database id, then by uuid, then as the first asset
				// with the matching asset id. If none is found, the event is dropped and save
				// returns false.
				if (assetDbId > 0) {
					IIdentifier id = assets.get(assetDbId);
					asset = id != null ? (IEngVAsset)id : null;
				}
				else if (assetUuid != null) {
					IIdentifier id = assets.get(assetUuid);
					asset = id != null ? (IEngVAsset)id : null;
				}
				if (asset == null) {
					List assetList = assets.getByAssetId(assetId);
					if (!assetList.isEmpty()) {
						asset = (IEngVAsset) assetList.get(0);
					}
				}
				if (asset == null) {
					return false;
				}
				else {
					// Times here are in seconds, so the limit of 20 below means 20 seconds.
					long time = VirtuosoClock.getInstance(c, authority).reloadIfNeeded().timeInSeconds();
					// The first such event records the first play time, stores the asset and asks
					// the service to process expiry for it.
					if (asset.getFirstPlayTime() <= 0) {
						// this is the first time we have played it.
						asset.setFirstPlayTime(time);
						assets.update(asset);
						// ask the service to process expiry for the updated asset
						c.getApplicationContext().sendBroadcast(new Intent(authority + "." + "virtuoso.intent.action.ACTION_PROCESS_EXPIRY")
								.setComponent(new ComponentName(c, VirtuosoService.ServiceMessageReceiver.class)));	
					}
					else {
						// After the first play, playback_initiated is refused when it falls more
						// than 20 seconds from that time in either direction. play_start is always
						// stored.
						if ("playback_initiated".equalsIgnoreCase(this.name)) {
							// reject playback events more than 20 seconds after the first play
							long diff = Math.abs(time - asset.getFirstPlayTime());
							if ( diff > 20) return false;
						}
					}
				}
			}
		EventInstance evi = new EventInstance(c, authority);
		// Returns true only when the event row was added.
		return evi.addEvent(this) != null;
	}

}
