/*
 * Holds a download engine status code and an extras Bundle and sends both through a Parcel. The
 * blocking checks, size limit and failed item are all read from keys in the extras.
 */
package com.briridor.virtuososdk.download;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoDownloadEngineStatus;

/**
 * @suppress
 */
public class VirtuosoEngineStatus implements IVirtuosoDownloadEngineStatus 
{
	/**
	 * The no-argument constructor keeps the default status of 1; the Parcel constructor overwrites
	 * it.
	 */
	private int status = 1;
	private Bundle extras;
	
	public VirtuosoEngineStatus()
	{
		super();
		extras =  new Bundle();
	}
	
	public VirtuosoEngineStatus(Parcel in)
	{
		super();
		readFromParcel(in);
	}
	
	@Override
	public int status() 
	{
		return status;
	}

	@Override
	public Bundle extras() 
	{
		return extras;
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	protected void readFromParcel(Parcel source) 
	{
		status = source.readInt();
		// Reads the int first and then the Bundle, the order writeToParcel writes them; changing
		// only one side breaks unparceling.
		extras = source.readBundle(this.getClass().getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeInt(status);
		dest.writeBundle(extras);
	}
	
	public void setStatus(int aStatus)
	{
		status = aStatus;
	}
	
	public void setExtras(Bundle aExtras)
	{
		// This may set null; the getters below then return -1 or null.
		extras = aExtras;
	}

	public static final Parcelable.Creator<IVirtuosoDownloadEngineStatus> CREATOR
    = new Parcelable.Creator<IVirtuosoDownloadEngineStatus>() 
    {

	    // unmarshaling  
	    public VirtuosoEngineStatus createFromParcel(Parcel par) {
	        return new VirtuosoEngineStatus(par);
	    }
	
	    // array of our implementation
	    public VirtuosoEngineStatus[] newArray(int size) {
	        return new VirtuosoEngineStatus[size];
	    }
	};
	
	@Override
	public boolean blockedOnStorageOrHeadroom() 
	{
		// Returns true only for reasons 4 or 5. Null extras or a missing key give -1, so the
		// result is false.
		int res = failureReason();
		if( 4 == res || 5 == res )
		{
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean blockedOnDownloadLimitReached() 
	{
		int res = failureReason();
		if( 19 == res)
		{
			return true;
		}

		return false;
	}
	
	@Override
	public long maxDownloadSize() 
	{
		// Stays -1 when the extras are null or lack the key.
		long maxSize = -1L;
		if( null != extras )
		{
			maxSize = extras.getLong( "max_download_size", -1L );
		}
		return maxSize;
	}
	
	@Override
	public IIdentifier virtuosoFile() 
	{
		if( null != extras )
		{
			Parcelable file = extras.getParcelable( "virtuoso_file");
			
			if ( null != file )
			{
				return (IIdentifier)file;
			}
		}	
		return null;
	}

	@Override
	public int failureReason()
	{
		if( null != extras )
		{
			return extras.getInt("failure_reason", -1);
		}	
		
		return -1;
	}
}
