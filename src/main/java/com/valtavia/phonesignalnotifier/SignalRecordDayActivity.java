/*
 * Shows one day's recorded signal readings as a list, newest first, read from that day's SQLite
 * file, or from the default database when the "today" extra is set. Tapping a row opens
 * SignalMapActivity with that record, plus the whole list when the view-all preference is on. A
 * long press asks to delete the record from the list, the database and the map cache, and deletes
 * the day's file once nothing is left. Broadcasts link it to the rest of the app: it asks for the
 * current cell, then marks the matching record active, and other actions finish it. onStart and
 * onStop attach and detach the shared ad view and signal when the activity is shown or left.
 */
package com.valtavia.phonesignalnotifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SignalRecordDayActivity extends Activity
{

	private final String TAG = "PhoneSignalNotifier" ;

	/**
	 * List of records shown in the ListView; it is passed to the view adapter as its item list and
	 * is also read directly for clicks, deletions and outgoing broadcasts.
	 */
	private ArrayList<SignalBreadcrumb> gSignalBreadcrumbsViewArray ;
	private SignalBreadcrumbViewAdapter gSignalBreadcrumbViewAdapter ;
	private SignalBreadcrumbsDatabaseAdapter gSignalBreadcrumbsDatabaseAdapter ;

	//Context
	private Context gContext ; 
	private ListView gListView ;
	private String gDataBaseFileName ;
	private AlertDialog gDeleteDialog ;
	/**
	 * Row position saved on long click and read later, when the dialog's Yes button runs.
	 */
	private int gDeleteIndex ;
	/**
	 * Set from the "today" extra; it picks the default database, lets the receiver replace the
	 * list from a broadcast, and makes REMOVED_TODAY finish the activity.
	 */
	private boolean gToday ;
	/**
	 * Read from the view-all preference; when true, the map intent also carries the full record
	 * list.
	 */
	private boolean gSelectAll ;
	private boolean gNeighborCell ;
	/**
	 * Reset in onStart and set in onBackPressed, so onStop can tell a back press from any other
	 * way of leaving.
	 */
	private boolean gBackPressed ;

	//BroadcastReceiver
	private final String INTENTFILTERREQUESTUPDATEDBFILEINFO = "com.valtavia.intent.REQUEST_UPDATE_DBFILE_INFO" ;
	private final String INTENTFILTERREQUESTUPDATETODAYSDBINFO = "com.valtavia.intent.REQUEST_UPDATE_TODAYS_DB_INFO" ;
	private final String INTENTFILTERREMOVEDTODAY = "com.valtavia.intent.action.REMOVED_TODAY" ;
	private final String INTENTFILTERREQUESTCURRENTLACCIDLATLON = "com.valtavia.intent.action.REQUEST_CURRENT_LAC_CID_LAT_LON";
	private final String INTENTFILTERUPDATECURRENTLACCIDLATLON = "com.valtavia.intent.action.UPDATE_CURRENT_LAC_CID_LAT_LON";
	private final String INTENTFILTERREACTIVE = "com.valtavia.intent.action.REACTIVE_ACTIVITY" ;
	private final String INTENTFILTERTRIGGERDESTROY = "com.valtavia.intent.action.TRIGGER_DESTROY" ;
	private final String INTENTFILTERDESTROYACTIVITY = "com.valtavia.intent.action.DESTROY_ACTIVITY" ;

	/**
	 * Makes the delete-hint toast show once per activity instance; onCreate sets it false, so the
	 * first onStart shows it.
	 */
	private boolean gShownMessage ;

	/**
	 * Cell identifiers from the latest update broadcast; each is 0 when its extra is absent.
	 */
	private int gCurrentLAC ; 
	private int gCurrentCID ;
	private int gCurrentSID ;
	private int gCurrentNID ;
	private int gCurrentBID ;

	private RelativeLayout gAdViewRecordLayout ;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		gContext = this ;

		Intent intent = getIntent() ;

		gDataBaseFileName = intent.getStringExtra( "filename" ) ;
		gToday = intent.getBooleanExtra( "today", false ) ;
		
		setContentView(R.layout.recordslayout);
		
		gAdViewRecordLayout = (RelativeLayout)findViewById( R.id.AdviewLayoutRecords ) ;

		gSelectAll =  PreferenceManager.getDefaultSharedPreferences(gContext).getBoolean("view_all_critical_record_preference", false);
		gNeighborCell = PreferenceManager.getDefaultSharedPreferences(gContext).getBoolean("show_neighboring_cell_preference", false);

		//Set title
		String formatedFileName = gDataBaseFileName.replace("RecordDataBase_", "");
		// A name of the form RecordDataBase_<year>_<month>_<day>.db becomes <year>/<month>/<day>,
		// which is then parsed with the pattern below.
		formatedFileName = formatedFileName.replace("_", "/");
		formatedFileName = formatedFileName.replace(".db", "");

		Date gSignalBreadcrumbDate = null;

		// A single "M" accepts one- and two-digit months when parsing.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/dd", Locale.US);

		try
		{
			gSignalBreadcrumbDate = sdf.parse( formatedFileName ) ;
		}
		catch (ParseException e)
		{

		}

		// Re-formats the parsed date in the device locale's default date style for the title.
		DateFormat formatter = DateFormat.getDateInstance();

		String dateString = formatter.format( gSignalBreadcrumbDate ) ;

		TextView dayTitle = (TextView)findViewById(R.id.day_records_title) ;
		dayTitle.setText(dateString);

		gSignalBreadcrumbsViewArray = new ArrayList<SignalBreadcrumb>() ;

		gSignalBreadcrumbViewAdapter = new SignalBreadcrumbViewAdapter(gContext, R.layout.breadcrumbitem, gSignalBreadcrumbsViewArray, gSelectAll, gNeighborCell );

		//Configure ListView
		gListView = (ListView)findViewById(R.id.detailviewlist);
		gListView.setAdapter( gSignalBreadcrumbViewAdapter ) ;

		// Today's records come from the adapter's default database; other days open the named
		// file.
		if( gToday )
		{
			gSignalBreadcrumbsDatabaseAdapter = new SignalBreadcrumbsDatabaseAdapter( gContext ) ;
		}
		else
		{
			gSignalBreadcrumbsDatabaseAdapter = new SignalBreadcrumbsDatabaseAdapter( gContext, gDataBaseFileName ) ;
		}

		try
		{
			gSignalBreadcrumbsDatabaseAdapter.open() ;

			Cursor cursor = gSignalBreadcrumbsDatabaseAdapter.getAllSignalBreadcrumbsCursor() ;

			int signal = 0 ;
			int mobileCountryCode = 0 ;
			int mobileNetworkCode = 0 ;
			int localAreaCode = 0 ;
			int cellID = 0 ;
			int celltower = 0 ;
			int SID = 0 ;
			int NID = 0 ;
			int BID = 0 ;
			double gLatitude = 0 ;
			double gLongitude = 0 ;
			float gAccuracy = 0 ;
			long time = 0 ;


			if( cursor != null )
			{
				// Newest records first
				if( cursor.moveToLast() )
				{
					// moveToLast returns false on an empty cursor, so an empty day adds no rows;
					// otherwise rows are read back to the first.
					do
					{
						signal = cursor.getInt( SignalBreadcrumbsDatabaseAdapter.COLUMN_STRENGTH ) ;

						mobileCountryCode = cursor.getInt( SignalBreadcrumbsDatabaseAdapter.COLUMN_MCC ) ;
						mobileNetworkCode = cursor.getInt( SignalBreadcrumbsDatabaseAdapter.COLUMN_MNC ) ;
						localAreaCode = cursor.getInt( SignalBreadcrumbsDatabaseAdapter.COLUMN_LAC ) ;
						cellID = cursor.getInt( SignalBreadcrumbsDatabaseAdapter.COLUMN_CID ) ;
						SID = cursor.getInt( SignalBreadcrumbsDatabaseAdapter.COLUMN_SID ) ;
						NID = cursor.getInt( SignalBreadcrumbsDatabaseAdapter.COLUMN_NID ) ;
						BID = cursor.getInt( SignalBreadcrumbsDatabaseAdapter.COLUMN_BID ) ;
						celltower = cursor.getInt( SignalBreadcrumbsDatabaseAdapter.COLUMN_CELLTOWER ) ;

						gLatitude = cursor.getDouble( SignalBreadcrumbsDatabaseAdapter.COLUMN_LATITUDE ) ;
						gLongitude = cursor.getDouble( SignalBreadcrumbsDatabaseAdapter.COLUMN_LONGITUDE ) ;
						gAccuracy = cursor.getFloat( SignalBreadcrumbsDatabaseAdapter.COLUMN_ACCURACY ) ;
						time = cursor.getLong( SignalBreadcrumbsDatabaseAdapter.COLUMN_CREATION_DATE ) ;

						// Every record starts inactive; the cell receiver decides later which one
						// is active now.
						gSignalBreadcrumbsViewArray.add( new SignalBreadcrumb( null,
																				 signal, 
																				 mobileCountryCode,
																				 mobileNetworkCode, 
																				 localAreaCode,
																				 cellID, 
																				 SID,
																				 NID,
																				 BID,
																				 celltower,
																				 gLatitude, 
																				 gLongitude,
																				 gAccuracy, 
																				 time, 
																				 false ) ) ; //false is gActiveNow
					}while( cursor.moveToPrevious() ) ;
				}

				cursor.close(); 
			}
		}
		catch( SQLiteException eSQL )
		{
			Log.i( TAG, "SQLiteException is occured in SignalRecordViewActivity" ) ;
		}
		finally
		{
			// Runs whether loading succeeded or threw, so the database is always closed before the
			// activity goes on.
			if( gSignalBreadcrumbsDatabaseAdapter != null )
			{
				gSignalBreadcrumbsDatabaseAdapter.close() ;
			}
		}

		// Redraws once after the whole list has been filled, not once per row.
		gSignalBreadcrumbViewAdapter.notifyDataSetChanged();

		if( gToday )
		{
			// Only today's view asks for today's database info to be refreshed.
			sendBroadcast(new Intent( INTENTFILTERREQUESTUPDATETODAYSDBINFO ));
		}

		gListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{
				Intent intent = new Intent( gContext, SignalMapActivity.class ) ;

				// Both branches send the tapped record. They differ only in the "array" flag and,
				// when all records are viewed, the added "recordarray" list.
				if( !gSelectAll )
				{
					intent.putExtra( "celltrace", false ) ;
					intent.putExtra( "today", gToday ) ;
					intent.putExtra( "selectall", gSelectAll ) ;
					intent.putExtra( "array", false ) ;
					intent.putExtra( "signalbreadcrumb", gSignalBreadcrumbsViewArray.get( position) ) ;
				}
				else
				{
					intent.putExtra( "celltrace", false ) ;
					intent.putExtra( "today", gToday ) ;
					intent.putExtra( "selectall", gSelectAll ) ;
					intent.putExtra( "array", true ) ;
					intent.putExtra( "signalbreadcrumb", gSignalBreadcrumbsViewArray.get( position ) ) ;
					intent.putParcelableArrayListExtra( "recordarray", gSignalBreadcrumbsViewArray );		
				}

				startActivity( intent ) ;
			}
		} ) ;

		gListView.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() 
		{
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
			{
				// The dialog callback runs after this method returns, so the position is kept in a
				// field.
				gDeleteIndex = position ;

				gDeleteDialog = new AlertDialog.Builder( gContext).create() ;

				gDeleteDialog.setTitle( R.string.want_to_delete ) ;

				gDeleteDialog.setIcon( R.drawable.trashcan ) ;

				gDeleteDialog.setCancelable( true ) ;

				// Yes removes the saved row. No has an empty handler, so the dialog just closes.
				gDeleteDialog.setButton( getString( R.string.yes ), 
																new DialogInterface.OnClickListener()
																{
						public void onClick(DialogInterface dialog, int which) 
						{
							removeSignalBreadcrumb(  gDeleteIndex ) ;
						} } ) ;

				gDeleteDialog.setButton2( getString( R.string.no ), 
																new DialogInterface.OnClickListener()
																{

						public void onClick(DialogInterface dialog, int which) 
						{

						}
					} ) ;

				gDeleteDialog.show() ;

				// Returning true consumes the long press, so the normal click handler does not
				// also run.
				return true ;
			}
		} ) ;

		// Setup some new intent filter
		IntentFilter gRequestCurrentCellIntentFilter = new IntentFilter( INTENTFILTERUPDATECURRENTLACCIDLATLON );

		// One receiver handles both the cell update and the today-removed action.
		gRequestCurrentCellIntentFilter.addAction( INTENTFILTERREMOVEDTODAY ) ;

		registerReceiver(UpdateLACCIDReceiver, gRequestCurrentCellIntentFilter);

		IntentFilter gRequestDestroyActivityIntentFilter = new IntentFilter( INTENTFILTERDESTROYACTIVITY );

		registerReceiver(DestroyActivityReceiver, gRequestDestroyActivityIntentFilter );

		// Sent after both receivers are registered, so any reply with the current cell can be
		// received.
		sendBroadcast(new Intent( INTENTFILTERREQUESTCURRENTLACCIDLATLON ));

		gShownMessage = false ;
	}

	/**
	 * Deletes one record by position in four steps: its cached preview map, its list entry, and
	 * its database row keyed by creation time. Then it broadcasts the new state. When the list
	 * becomes empty it also deletes the day's database and journal files, reports removal and
	 * finishes.
	 */
	private void removeSignalBreadcrumb( int index )
	{
		File cacheDir ;

		// Uses the external map-cache folder when external storage is mounted, otherwise the app's
		// internal cache directory.
		if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			cacheDir = new File( Environment.getExternalStorageDirectory(), "PhoneSignalNotifierMapCache");
		}
		else
		{
			cacheDir = gContext.getCacheDir() ;
		}

		// Remove the cached preview map of this record
		if( cacheDir.exists() )
		{
			// The cache file name is the decimal hashCode of this exact string, so any change to
			// its text changes which file is looked for.
			String gPreviewMapUrl = "http://maps.googleapis.com/maps/api/staticmap?zoom=8&size=100x100&markers=size:mid|color:red|" 
											+ gSignalBreadcrumbsViewArray.get( index ).getLatitude()
											+ "," + gSignalBreadcrumbsViewArray.get( index ).getLongitude() + "&sensor=false" ;

			File f = new File( cacheDir, String.valueOf( gPreviewMapUrl.hashCode() ) );

			f.delete() ;
		}

		// Read before the adapter removal, because the creation time is the key the database
		// removal uses.
		long itemCreated = gSignalBreadcrumbsViewArray.get( index ).getTime() ;

		gSignalBreadcrumbViewAdapter.remove( gSignalBreadcrumbsViewArray.get( index ) ) ;
		gSignalBreadcrumbViewAdapter.notifyDataSetChanged();

		// Always opens the database by the file name from the intent, in both today and past-day
		// views.
		gSignalBreadcrumbsDatabaseAdapter = new SignalBreadcrumbsDatabaseAdapter( gContext, gDataBaseFileName ) ;

		try
		{
			gSignalBreadcrumbsDatabaseAdapter.open() ;

			gSignalBreadcrumbsDatabaseAdapter.removeSignalBreadcrumb( itemCreated ) ;

		}
		catch( SQLiteException eSQL )
		{
			Log.i( TAG, "SQLiteException is occured in SignalRecordViewActivity" ) ;
		}
		finally
		{
			if( gSignalBreadcrumbsDatabaseAdapter != null )
			{
				gSignalBreadcrumbsDatabaseAdapter.close() ;
			}
		}

		// The emptiness check reads the same list that was handed to the adapter.
		if( gSignalBreadcrumbsViewArray.isEmpty() )
		{
			String filePath = gContext.getDir( "databases", MODE_PRIVATE ).getAbsolutePath() ;

			// getDir prefixes the folder with "app_", so a path ending in app_databases becomes
			// one ending in databases, where the day's file and its "-journal" companion are
			// looked for.
			filePath = filePath.replace( "app_", "") ;

			File file = new File( filePath, gDataBaseFileName ) ;
			boolean deleted = file.delete() ;

			if( !deleted )
			{
				Log.i( TAG, "File delete error" ) ;
			}

			file = new File( filePath, gDataBaseFileName + "-journal" ) ;
			deleted = file.delete() ;

			if( !deleted )
			{
				Log.i( TAG, "Journal file delete error" ) ;
			}

			// The list is empty here, so "remove" is true and the sent array has no records.
			Intent intentUpdateDBFileInfo = new Intent( INTENTFILTERREQUESTUPDATEDBFILEINFO ) ;

			intentUpdateDBFileInfo .putExtra( "filename", gDataBaseFileName ) ;
			intentUpdateDBFileInfo.putExtra( "remove", true ) ;
			intentUpdateDBFileInfo.putParcelableArrayListExtra( "array", gSignalBreadcrumbsViewArray ) ;

			sendBroadcast( intentUpdateDBFileInfo ) ;

			finish() ;
		}
		else
		{
			// Some records remain, so "remove" is false and the remaining list is sent.
			Intent intentUpdateDBFileInfo = new Intent( INTENTFILTERREQUESTUPDATEDBFILEINFO ) ;

			intentUpdateDBFileInfo .putExtra( "filename", gDataBaseFileName ) ;
			intentUpdateDBFileInfo.putExtra( "remove", false ) ;
			intentUpdateDBFileInfo.putParcelableArrayListExtra( "array", gSignalBreadcrumbsViewArray ) ;

			sendBroadcast( intentUpdateDBFileInfo ) ;
		}
	}

	protected void onRestart() 
	{
		super.onRestart();
	}

	protected void onStart() 
	{
		super.onStart();

		gBackPressed = false ;

		// After a 3000 ms delay, announces that this activity is active again.
		new Handler().postDelayed( new Runnable()
								{
									public void run()
									{
										sendBroadcast( new Intent( INTENTFILTERREACTIVE ) ) ;
									}
								}, 3000 ) ;
		
		// Starts trying to attach the shared ad view; the runnable keeps retrying until it
		// succeeds or onStop cancels it.
		mAdViewAddHandler.post( mAdViewAddRunnable ) ;

		if( !gShownMessage )
		{
			gShownMessage = true ;

			Toast.makeText( gContext, this.getString(R.string.long_click_to_delete),Toast.LENGTH_SHORT).show() ;
		}
	}

	public void onBackPressed()
	{
		gBackPressed = true ;

		super.onBackPressed() ;
	}

	/**
	 * Stops pending ad retries and detaches the shared ad view so it has no parent and another
	 * screen can attach it.
	 */
	protected void onStop() 
	{
		mAdViewAddHandler.removeCallbacks( mAdViewAddRunnable );

		if ( gAdViewRecordLayout.getChildCount() != 0 )
		{
			gAdViewRecordLayout.removeView( SettingsActivity.gAdView );
		}

		// Leaving by any route other than a back press broadcasts TRIGGER_DESTROY.
		if( !gBackPressed )
		{
			sendBroadcast( new Intent( INTENTFILTERTRIGGERDESTROY ) ) ; //Leaving other than by back press
		}

		super.onStop();
	}

	protected void onDestroy() 
	{
		// Matches the two registrations made in onCreate.
		unregisterReceiver( UpdateLACCIDReceiver ) ;
		unregisterReceiver( DestroyActivityReceiver ) ;

		Log.i( TAG, "SignalRecordDayActivity onDestroy" ) ;

		super.onDestroy();
	}

	/**
	 * Handles the current-cell update by marking which record belongs to the cell now in use. It
	 * also finishes today's view when today's records are removed.
	 */
	private BroadcastReceiver UpdateLACCIDReceiver = new BroadcastReceiver()
	{
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction() ;

			if( action.equals(INTENTFILTERUPDATECURRENTLACCIDLATLON))
			{
				gCurrentLAC = intent.getIntExtra( "lac", 0 ) ;
				gCurrentCID = intent.getIntExtra( "cid", 0 ) ;
				gCurrentSID = intent.getIntExtra( "sid", 0 ) ;
				gCurrentNID = intent.getIntExtra( "nid", 0 ) ;
				gCurrentBID = intent.getIntExtra( "bid", 0 ) ;

				boolean clear = false ;

				ArrayList<SignalBreadcrumb> signalBreadcrumbsArray ;

				// Only today's view replaces its contents from the broadcast's "recordarray". Past
				// days keep their loaded list and only have their active marks recomputed.
				if( gToday )
				{
					signalBreadcrumbsArray = intent.getParcelableArrayListExtra( "recordarray" ) ;

					if ( signalBreadcrumbsArray != null )
					{	
						gSignalBreadcrumbViewAdapter.clear() ;
						gSignalBreadcrumbsViewArray.clear() ;

						// Both branches copy the received records into the shown list in the same
						// order.
						if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
						{
							for( SignalBreadcrumb signalBreadcrumb : signalBreadcrumbsArray  )
							{
								gSignalBreadcrumbsViewArray.add( signalBreadcrumb ) ;
							}
						}
						else
						{
							gSignalBreadcrumbsViewArray.addAll( signalBreadcrumbsArray ) ;
						}
					}
				}

				// Clears every mark first, so at most one record ends up active after the loop
				// below.
				for( SignalBreadcrumb signalBreadcrumb : gSignalBreadcrumbsViewArray )
				{	
					signalBreadcrumb.setActiveNow( false ) ;
				}

				// Mark the first record of the current cell as active
				if( !clear )
				{	
					for( SignalBreadcrumb signalBreadcrumb : gSignalBreadcrumbsViewArray )
					{	
						// Records with a celltower value of 0 are never marked active.
						if( signalBreadcrumb.getCelltower() != 0 )
						{
							// GSM phones match on LAC and CID, and CDMA phones on SID, NID and
							// BID. Other phone types match nothing. The break keeps only the first
							// match in list order.
							if( ((TelephonyManager) gContext.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_GSM ) // gsm
							{
								if( signalBreadcrumb.getLocalAreaCode() == gCurrentLAC && signalBreadcrumb.getCellID() == gCurrentCID )
								{
									signalBreadcrumb.setActiveNow( true ) ;

									break ;
								}
							}
							else if( ((TelephonyManager) gContext.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA ) // CDMA
							{
								if( signalBreadcrumb.getSID() == gCurrentSID && signalBreadcrumb.getNID() == gCurrentNID && signalBreadcrumb.getBID() == gCurrentBID )
								{
									signalBreadcrumb.setActiveNow( true ) ;

									break ;
								}
							}
						}
					}
				}

				gSignalBreadcrumbViewAdapter.notifyDataSetChanged();
			}
			else if( action.equals( INTENTFILTERREMOVEDTODAY ) )
			{
				if( gToday )
				{
					finish() ;
				}
			}
		}
	};


	/**
	 * Finishes this activity when the DESTROY_ACTIVITY broadcast arrives.
	 */
	public BroadcastReceiver DestroyActivityReceiver = new BroadcastReceiver()
	{

		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction() ;

			if( action.equals( INTENTFILTERDESTROYACTIVITY ) )
			{
				Log.i( TAG, "SignalRecordDayActivity got INTENTFILTERDESTROYACTIVITY" ) ;

				finish() ;  
			}
		}
	};

	/**
	 * Adds the shared SettingsActivity.gAdView to this screen only when it exists and has no
	 * parent. Otherwise it checks again every 1000 ms.
	 */
	private Runnable mAdViewAddRunnable = new Runnable ()
	{
		public void run()
		{
			if( SettingsActivity.gAdView != null && SettingsActivity.gAdView.getParent() == null )
			{
				gAdViewRecordLayout.addView( SettingsActivity.gAdView ) ;
			}
			else
			{
				mAdViewAddHandler.postDelayed( mAdViewAddRunnable, 1000) ; 
			}
		}
	};

	/**
	 * Static, so the handler is shared by all instances; onStop removes this activity's pending
	 * runnable from it.
	 */
	private static Handler mAdViewAddHandler = new Handler()
	{};

}
