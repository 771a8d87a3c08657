/*
 * Holds one logged signal reading as a mutable value object with plain getters and setters. A
 * reading has a signal strength, GSM-style identifiers (MCC, MNC, LAC, cell ID), CDMA-style
 * identifiers (SID, NID, BID), position, accuracy and timestamp. The database adapter builds
 * instances from stored rows, and the list adapter renders them, reading CellTower, SignalStrength
 * and ActiveNow to choose each row's colour and label. It implements Parcelable so an instance can
 * be passed between components. writeToParcel and readFromParcel must keep the same field order,
 * because a Parcel is read back in sequence without field names.
 */
package com.valtavia.phonesignalnotifier;

import android.os.Parcel;
import android.os.Parcelable;

public class SignalBreadcrumb implements Parcelable {
	/**
	 * Not stored by the database adapter, so instances it builds from rows get null here.
	 */
	String FileName;
	int SignalStrength;
	int MCC;
	int MNC;
	int LocalAreaCode;
	int CellID;
	int SID;
	int NID;
	int BID;
	/**
	 * Nonzero marks a cell tower entry and zero marks a phone reading; both the list adapter and
	 * the critical-rows query branch on this value.
	 */
	int CellTower;
	double Latitude;
	double Longitude;
	float Accuracy;
	/**
	 * Milliseconds since the epoch, because the list adapter passes it straight to new Date(long).
	 */
	long Time;
	/**
	 * Not stored in the database; the list adapter highlights the row when this is true.
	 */
	boolean ActiveNow;
	
	/**
	 * Leaves every field at its Java default (null, 0, 0.0, false) for callers that fill it
	 * through the setters.
	 */
	public SignalBreadcrumb() {
		
	}
	/**
	 * Used by CREATOR to rebuild an instance from a Parcel written by writeToParcel.
	 */
	public SignalBreadcrumb(Parcel orig) {
		readFromParcel(orig);
	}
	public SignalBreadcrumb(String filename, int signalstrength, int mcc, int mnc, int localareacode, int cellid, int sid, int nid, int bid, int celltower, double latitude, double longitude, float accuracy, long created, boolean activenow)
    {
		FileName = filename;
		SignalStrength = signalstrength;
		MCC = mcc;
		MNC = mnc;
		LocalAreaCode = localareacode;
		CellID = cellid;
		SID = sid;
		NID = nid;
		BID = bid;
		CellTower = celltower;
		Latitude = latitude;
		Longitude = longitude;
		Accuracy = accuracy;
		Time = created;
		ActiveNow = activenow;
    }
	
	public String getFileName() {
		return FileName;
	}
	public void setFileName(String filename) {
		FileName = filename;
	}
	public int getSignalStrength() {
		return SignalStrength;
	}
	public void setSignalStrength(int strength) {
		SignalStrength = strength;
	}
	public int getMCC() {
		return MCC;
	}
	public void setMCC(int mcc) {
		MCC = mcc;
	}
	public int getMNC() {
		return MNC;
	}
	public void setMNC(int mnc) {
		MNC = mnc;
	}
	public int getLocalAreaCode() {
		return LocalAreaCode;
	}
	public void setLocalAreaCode(int localareacode) {
		LocalAreaCode = localareacode;
	}
	public int getCellID() {
		return CellID;
	}
	public void setCellID(int cellid) {
		CellID = cellid;
	}
	public int getSID() {
	    return SID;
	}
	public void setSID(int sid) {
	    SID = sid;
	}
	public int getNID() {
	    return NID;
	}
	public void setNID(int nid) {
	    NID = nid;
	}
	public int getBID() {
	    return BID;
	}
	public void setBID(int bid) {
	    BID = bid;
	}
	public int getCelltower(){
	    return CellTower;
	}
	public void setCelltower(int celltower) {
	    CellTower = celltower;
	}
	public double getLatitude() {
		return Latitude;
	}
	public void setLatitude(double latitude) {
		Latitude = latitude;
	}
	public double getLongitude() {
		return Longitude;
	}
	public void setLongitude(double longitude) {
		Longitude = longitude;
	}
	public float getAccuracy() {
		return Accuracy;
	}
	public void setAccuracy(float accuracy) {
		Accuracy = accuracy;
	}
	public long getTime() {
		return Time;
	}
	public void setTime(long time) {
	    Time = time;
	}
	public boolean getActiveNow() {
		return ActiveNow;
	}
	public void setActiveNow(boolean activenow) {
		ActiveNow = activenow;
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(FileName);
		dest.writeInt(SignalStrength);
		dest.writeInt(MCC);
		dest.writeInt(MNC);
		dest.writeInt(LocalAreaCode);
		dest.writeInt(CellID);
		dest.writeInt(SID);
		dest.writeInt(NID);
		dest.writeInt(BID);
		dest.writeInt(CellTower);
		
		dest.writeDouble(Latitude);
		dest.writeDouble(Longitude);
		dest.writeFloat(Accuracy);
		dest.writeLong(Time);
		// The boolean is written as a one-element array, so readFromParcel must read it back into
		// an array of exactly that length.
		dest.writeBooleanArray(new boolean[]{ActiveNow});
		
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel wrote them. A new field needs its write
	 * and its read added at the same position in both methods, or every later field is read from
	 * the wrong bytes.
	 */
	public void readFromParcel(Parcel orig) {
		boolean[] tempBoolean = new boolean[1];
		FileName = orig.readString();
		SignalStrength = orig.readInt();
		MCC = orig.readInt();
		MNC = orig.readInt();
		LocalAreaCode = orig.readInt();
		CellID = orig.readInt();
		SID = orig.readInt();
		NID = orig.readInt();
		BID = orig.readInt();
		CellTower = orig.readInt();
		Latitude = orig.readDouble();
		Longitude = orig.readDouble();
		Accuracy = orig.readFloat();
		Time = orig.readLong();
		orig.readBooleanArray(tempBoolean);
		ActiveNow = tempBoolean[0];
	}
	
	/**
	 * Required by Parcelable: the framework uses it to unmarshal single instances and to allocate
	 * typed arrays of them.
	 */
	public static final Parcelable.Creator<SignalBreadcrumb> CREATOR
    = new Parcelable.Creator<SignalBreadcrumb>() {
		public SignalBreadcrumb createFromParcel(Parcel source) {
			return new SignalBreadcrumb(source);
		}
		
		public SignalBreadcrumb[] newArray(int size) {
			return new SignalBreadcrumb[size];
		}
	};
	
}
