/*
 * Fills each row of the days list from a SignalRecordDayItem. The date is reformatted in the
 * locale's default style, with a "no daily record" text when the date is null. The reading count
 * is left blank when zero. Rows handed back as convertView are reused instead of inflated again.
 */
package com.valtavia.phonesignalnotifier;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SignalRecordDaysViewAdapter extends ArrayAdapter<SignalRecordDayItem>
{

	private Context gContext;
	private int gResourceId;

	public SignalRecordDaysViewAdapter( Context context, int resourceId, List<SignalRecordDayItem> objects )
	{

		super( context, resourceId, objects );

		gContext = context;

		gResourceId = resourceId;
	}

	@Override
	public View getView( final int position, View convertView, ViewGroup parent )
	{

		LinearLayout newItemView;

		// New rows are a LinearLayout with the item layout inflated into it, so reused views can
		// be cast back to LinearLayout.
		if ( convertView == null )
		{
			newItemView = new LinearLayout( gContext );

			final LayoutInflater layoutInflater = (LayoutInflater)gContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			layoutInflater.inflate( gResourceId, newItemView, true );
		}
		else
		{
			newItemView = (LinearLayout)convertView;
		}

		String dateString = null ;

		if( getItem(position).getDate() != null )
		{
			Date signalRecordDate = null ;

			// Expects dates as "yyyy/MM/dd". If parsing fails, the stack trace is printed and
			// dateString stays null.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

			try 
			{
				signalRecordDate = sdf.parse( getItem(position).getDate() ) ;

				DateFormat formatter = DateFormat.getDateInstance();

				dateString = formatter.format( signalRecordDate ) ;

			} 
			catch (ParseException e) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			dateString = gContext.getString( R.string.no_daily_record__found ) ;
		}

		// Set Signal Records Date TextView

		TextView signalRecordsDate = (TextView) newItemView.findViewById( R.id.signalrecordsdate );

		signalRecordsDate.setText( dateString );

		// A zero count sets empty text, so a reused row does not keep an older count.
		if ( getItem(position).getDataCount() != 0 )
		{
			TextView signalRecordsCount = (TextView) newItemView.findViewById( R.id.signalrecordscount );

			signalRecordsCount.setText( "" + getItem(position).getDataCount() );
		}
		else
		{
			TextView signalRecordsCount = (TextView) newItemView.findViewById( R.id.signalrecordscount );

			signalRecordsCount.setText( "" );
		}

		return newItemView;
	}

}
