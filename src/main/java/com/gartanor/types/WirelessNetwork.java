/*
 * Pairs a network MAC string with an integer power reading, can be passed through Android Parcels,
 * and sorts by power.
 */
package com.gartanor.types;

import android.os.Parcel;
import android.os.Parcelable;

public class WirelessNetwork implements Parcelable, Comparable<WirelessNetwork> {

	private String MAC = null;
	private int power = 0;
	
	public WirelessNetwork(String MAC,int power){
		this.MAC = MAC;
		this.power   = power;
	}
	/**
	 * Rebuilds a network from a Parcel written by writeToParcel.
	 */
	public WirelessNetwork(Parcel in){
		readFromParcel(in);
	}
	
	public String getMAC() {
		return MAC;
	}
	
	public int getPower() {
		return power;
	}
	
	public static final Parcelable.Creator<WirelessNetwork> CREATOR = new Parcelable.Creator<WirelessNetwork>() { 
		public WirelessNetwork createFromParcel(Parcel in) { 
			return new WirelessNetwork(in); 
		}  
		public WirelessNetwork[] newArray(int size) {  
			return new WirelessNetwork[size];  
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match readFromParcel: the string first, then the int.
		dest.writeString(MAC);
		dest.writeInt(power);
	}
	
	private void readFromParcel(Parcel in) {  
		MAC   = in.readString();
		power = in.readInt();
	}
	
	@Override
	public int compareTo(WirelessNetwork another) {
		// Sorts ascending by power: -40 against -70 gives 30, so -40 sorts after -70.
		return power - another.getPower();
	}
}
