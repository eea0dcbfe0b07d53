package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.Parcel;

import com.briridor.virtuososdk.internal.interfaces.IEngVIdentifier;

import java.util.UUID;

/**
 * Base of every stored object (assets and feeds): row id, uuid, type, sub content type and the
 * provider authority the object belongs to.
 * <p>
 * The type is written first in a parcel, so that {@link InterfaceFactory#IDENTIFIER_CREATOR} can
 * pick the class before the object is read.
 */
class VirtuosoRecord implements IEngVIdentifier {

	/** Row id, -1 until the object is stored **/
	int id = -1;
	String uuid;
	/** 1 file, 4 segmented asset, 5 feed **/
	int type;
	/** For segmented assets: 6 HLS, 7 HSS, 8 DASH **/
	int subContentType;
	String clientProviderAuth;

	/**
	 * For objects read from a parcel or a cursor afterwards.
	 */
	VirtuosoRecord() {
	}

	/**
	 * A new object, with a new uuid.
	 * @param aType the type
	 * @param aSubContentType the sub content type
	 */
	VirtuosoRecord(int aType, int aSubContentType) {
		type = aType;
		subContentType = aSubContentType;
		uuid = UUID.randomUUID().toString();
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int aId) {
		id = aId;
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	@Override
	public void setUuid(String aUuid) {
		uuid = aUuid;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public void setType(int aType) {
		type = aType;
	}

	@Override
	public String clientProviderAuth() {
		return clientProviderAuth;
	}

	@Override
	public void setClientProviderAuth(String aClientProviderAuth) {
		clientProviderAuth = aClientProviderAuth;
	}

	/**
	 * Must mirror writeToParcel in the same order and types. The uuid goes through
	 * getUuid/setUuid, so a subclass that keeps its uuid elsewhere is covered.
	 */
	protected void readFromParcel(Parcel in) {
		type = in.readInt();
		id = in.readInt();
		setUuid(readStringProperty(in));
		subContentType = in.readInt();
		clientProviderAuth = readStringProperty(in);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(type);
		out.writeInt(id);
		writeStringProperty(out, getUuid());
		out.writeInt(subContentType);
		writeStringProperty(out, clientProviderAuth);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * A null is written as the literal "null" and turned back into null on read.
	 */
	protected void writeStringProperty(Parcel out, String aProperty) {
		out.writeString(aProperty != null ? aProperty : "null");
	}

	protected String readStringProperty(Parcel in) {
		String temp = in.readString();
		return "null".equalsIgnoreCase(temp) ? null : temp;
	}
}
