/*
 * Holds one row of the days list: a date string and a count of readings, both changeable through
 * package-private accessors.
 */
package com.valtavia.phonesignalnotifier;

public class SignalRecordDayItem
{
	String Date ;
	int DataCount ;
	
	public SignalRecordDayItem( String date, int dataCount )
	{
		super() ;
		
		this.Date = date ;
		this.DataCount = dataCount ;
	}
	
	String getDate()
	{
		return this.Date ;
	}
	
	int getDataCount()
	{
		return this.DataCount ;
	}
	
	void setDate( String dateToSet )
	{
		this.Date = dateToSet ;
	}
	
	void setDataCount( int dataCountToSet )
	{
		this.DataCount = dataCountToSet ;
	}
}
