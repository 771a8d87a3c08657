/*
 * Holds one reception sample (signal strength, network and creation date), which the adapter
 * copies into a row; the date is a long to match the integer column.
 */
package com.valtavia.phonesignalnotifier;

public class ReceptionNetworkItem {
	int SignalStrength;
	int Network;
	long CreationDate;
	
	public ReceptionNetworkItem(int signalStrength, int network, long creationDate){
		SignalStrength = signalStrength;
		Network = network;
		CreationDate = creationDate;
	}
	public int getSignalStrength(){
		return SignalStrength;
	}
	public int getNetwork(){
		return Network;
	}
	public void setNetwork(int network){
		Network = network;
	}
	public long getCreationDate(){
		return CreationDate;
	}
	public void setCreationDate(long creationDate){
		CreationDate = creationDate;
	}
}
