/*
 * Adapts an internal event into the public event type and lets it cross process boundaries as a
 * Parcelable. The constructor copies each field and translates the raw event name into a
 * dot-prefixed constant. writeToParcel and readFromParcel store the fields in one fixed order.
 * Null strings are written as the text null and turned back into null on reading.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.IEvent;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;

/***
 * Implementation of the {@link IEvent} interface.
 */
public class Event implements IEvent, Parcelable
{
	private long timestamp;
	private String name;
	private String assetId;
	private String stringData;
	private String bearer;
	private long numericData;
	/**
	 * Tells whether numericData holds a real value, since a long cannot be null.
	 */
	private boolean hasNumericData;
	/**
	 * The default is overwritten by both constructors.
	 */
	private boolean custom = false;
	private String provider;
	
	/**
	 * Create an {@link IEvent} adapter object for an {@link IVirtuosoEvent} object. 
	 * @param event The {@link IVirtuosoEvent} object.
	 */
	public Event(IVirtuosoEvent event)
	{
		timestamp = event.timestamp();
		assetId = event.assetId();
		stringData = event.stringData();
		bearer = event.bearer();
		numericData = event.numericData();
		hasNumericData = event.hasNumericData();
		custom = event.custom();
		provider = event.provider();
		// Maps raw names to constants, e.g. download_complete becomes .EVENT_DOWNLOAD_COMPLETE; a
		// name that matches no branch leaves name null.
		if (event.name().equals("app_launch"))
	    {
			name= ".EVENT_APP_LAUNCH";
	    }
	    else if (event.name().equals("asset_expire"))
	    {
	    	name=".EVENT_ASSET_EXPIRE";
	    }
	    else if (event.name().equals("download_complete"))
	    {
	    	name=".EVENT_DOWNLOAD_COMPLETE";
	    }
	    else if (event.name().equals("download_start"))
	    {
	    	name=".EVENT_DOWNLOAD_START";
	    }
	    else if (event.name().equals("download_error"))
	    {
	    	name=".EVENT_DOWNLOAD_ERROR";
	    }
	    else if (event.name().equals("max_error_reset"))
	    {
	    	// The mapped name here is plural: max_error_reset becomes .EVENT_MAX_ERRORS_RESET.
	    	name=".EVENT_MAX_ERRORS_RESET";
	    }
	    else if (event.name().equals("play_start"))
	    {
	    	name=".EVENT_PLAY_START";
	    }
	    else if (event.name().equals("play_stop"))
	    {
	    	name=".EVENT_PLAY_STOP";
	    }
	    else if (event.name().equals("queue_for_download"))
	    {
	    	name=".EVENT_QUEUE_FOR_DOWNLOAD";
	    }
	    else if (event.name().equals("asset_delete"))
	    {
	    	// asset_delete becomes .EVENT_ASSET_DELETED, in the past tense.
	    	name=".EVENT_ASSET_DELETED";
	    }
	    else if (event.name().equals("reset"))
	    {
	    	name=".EVENT_RESET";
	    }
	    else if (event.name().equals("subscribe"))
	    {
	    	name=".EVENT_SUBSCRIBE";
	    }
	    else if (event.name().equals("sync_with_server"))
	    {
	    	name=".EVENT_SYNC_WITH_SERVER";
	    }
	    else if (event.name().equals("unsubscribe"))
	    {
	    	name=".EVENT_UNSUBSCRIBE";
	    }
	    else if (event.name().equals("asset_removed_from_queue"))
	    {
	    	name=".EVENT_ASSET_REMOVED_FROM_QUEUE";
	    }
        else if (event.name().equals("playback_initiated"))
        {
            name=".EVENT_PLAYBACK_INITIATED";
        }
        else if (event.name().equals("download_limit_reached"))
        {
            name=".EVENT_DOWNLOAD_LIMIT_REACHED";
        }
	}

	/**
	 * {@inheritDoc}
	 */
	public long timestamp()
	{
		return timestamp;
	}

	/**
	 * {@inheritDoc}
	 */
	public String name()
	{
		return name;
	}

	/**
	 * {@inheritDoc}
	 */
	public String assetId()
	{
		return assetId;
	}

	/**
	 * {@inheritDoc}
	 */
	public String stringData()
	{
		return stringData;
	}

	/**
	 * {@inheritDoc}
	 */
	public String bearer()
	{
		return bearer;
	}

	/**
	 * {@inheritDoc}
	 */
	public String provider()
	{
		return provider;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public long numericData()
	{
		return numericData;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean custom()
	{
		return custom;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean hasNumericData()
	{
		return hasNumericData;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field
	 * means changing both methods together.
	 */
	protected void readFromParcel(Parcel in) 
    {

    	timestamp = in.readLong();
    	name = readStringProperty( in );
    	assetId = readStringProperty( in );
    	stringData = readStringProperty( in );
    	bearer = readStringProperty( in );
    	numericData = in.readLong();
    	// Booleans travel as ints: 0 reads as false and any other value as true.
    	hasNumericData = in.readInt()!=0;
    	custom = in.readInt()!=0;
    	provider = readStringProperty( in );
    }

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Strings go through writeStringProperty so that null values survive the round trip.
		dest.writeLong(timestamp);
		writeStringProperty( dest, name );
		writeStringProperty( dest, assetId );
		writeStringProperty( dest, stringData );
		writeStringProperty( dest, bearer );
		dest.writeLong(numericData);
		dest.writeInt(hasNumericData?1:0);
		dest.writeInt(custom?1:0);
		writeStringProperty( dest, provider );
	}

	/**
	 * Write string properties to a parcel.
	 * @param out The parcel to write to.
	 * @param aProperty The string property to write.
	 */
	public void writeStringProperty( Parcel out, String aProperty )
	{
	    if ( null == aProperty )
	    {
	        // Null is stored as the text null, which readStringProperty turns back into null.
	        aProperty = "null";
	    }
	    out.writeString( aProperty );
	}
	
	/**
     * Read string properties from a parcel.
     * @param in The parcel to read from.
     * @return The property that was read.
     */
    public String readStringProperty( Parcel in )
    {
        String str = in.readString();
        // The match ignores case, so a stored null, NULL or Null all read back as null.
        if ( str.equalsIgnoreCase( "null" ) )
            str = null;
        return str;
    }
	
	@Override
	public int describeContents()
	{
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	  /** Static field used to regenerate object, individually or as arrays */
	  public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>()
			  {
		  		public Event createFromParcel(Parcel pc) 
		  		{
		  			// Delegates to the Parcel constructor, which fills the fields through
		  			// readFromParcel.
		  			return new Event(pc);
		  		}
		  		public Event[] newArray(int size) 
		  		{
		  			return new Event[size];

		  		}
			  };

    /** Ctor from Parcel, reads back fields in the order they were written */
    public Event(Parcel in)
    {
    	readFromParcel( in );
    
    }

}
