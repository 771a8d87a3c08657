/*
 * Lists the critical signal records stored across the app's daily SQLite record files, newest
 * first, and lets the user open one on a map or delete it. onCreate shows a progress dialog and
 * starts a background task. That task scans the database directory, turns each daily file name
 * into a sortable date key, reads each file's critical rows and fills a master list. onPostExecute
 * then copies the master list into the list adapter's array. After loading, a broadcast receiver
 * merges newly received records with a cell tower value of zero into the front of the master list,
 * and deleting removes a record from both lists, from its database file, and removes the file once
 * it has no rows left.
 */
package com.valtavia.phonesignalnotifier;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class SignalRecordCriticalOnlyViewFragmentAddActivity extends FragmentActivity {
	private final String TAG = "PhoneSignalNotifier";
	
	private Context gContext;
	
	public ProgressDialog gNowLoadingDialog;

	/**
	 * Master list of loaded records, ordered newest file first and, within a file, from the
	 * cursor's last row to its first. Click, long-click and deletion all index into it by list
	 * position, so it must keep the same order as the view list.
	 */
	private ArrayList<SignalBreadcrumb> gCriticalSignalBreadcrumbsArray;
	/**
	 * Array handed to the list adapter. It is rebuilt as a full copy of the master list after
	 * loading and after each merge, so position N in the list view is element N in both lists.
	 */
	private ArrayList<SignalBreadcrumb> gCriticalSignalBreadcrumbsViewArray;
	/**
	 * Holds the last record array received in an update broadcast; records are merged from it into
	 * the master list, and it is not shown directly.
	 */
	private ArrayList<SignalBreadcrumb> gTodaysSignalBreadcrumbsArray;
	/**
	 * Date keys such as "2013/03/05", one per daily database file, sorted newest first; see
	 * ConvertForSort.
	 */
	private ArrayList<String> gFileNames;
	
	private SignalBreadcrumbsDatabaseAdapter gSignalBreadcrumbsDatabaseAdapter;
	private SignalBreadcrumbViewAdapter gCriticalSignalBreadcrumbViewAdapter;
	
	/**
	 * Number of entries in gFileNames. GetAllSpreadCriticalSignals loops up to it, so it must be
	 * assigned before that method runs.
	 */
	private int gFileCount;
	
	/**
	 * Read from a preference in onCreate. It is passed to the adapter and decides whether a tapped
	 * record goes to the map alone or with the whole list.
	 */
	private boolean gSelectAll;
	
	private ListView gListView;
	
	private final String INTENTFILTERREQUESTUPDATETODAYSDBINFO = "com.valtavia.intent.REQUEST_UPDATE_TODAYS_DB_INFO";
	private final String INTENTFILTERUPDATECURRENTLACCIDLATLON = "com.valtavia.intent.action.UPDATE_CURRENT_LAC_CID_LAT_LON";
	private final String INTENTFILTERUPGRADINGDB = "com.valtavia.intent.action.NOW_ON_UPGRADING_DB";
	private final String INTENTFILTERREACTIVE = "com.valtavia.intent.action.REACTIVE_ACTIVITY";
	private final String INTENTFILTERTRIGGERDESTROY = "com.valtavia.intent.action.TRIGGER_DESTROY";
	private final String INTENTFILTERDESTROYACTIVITY = "com.valtavia.intent.action.DESTROY_ACTIVITY";
	
	private AlertDialog gDeleteDialog;
	/**
	 * The record chosen by a long click, kept until the delete dialog's positive button looks up
	 * its current position.
	 */
	private SignalBreadcrumb gDeleteRecord;
	
	/**
	 * File names separate date parts with this, while list keys use DELIMITER_IN_LIST, so
	 * "2013_3_05" in a file name becomes "2013/3/05" as a key and back again.
	 */
	private final String DELIMITER_IN_FILE = "_";
	private final String DELIMITER_IN_LIST = "/";
	private Bundle gBundle;
	
	private FragmentManager gFragmentManager;
	private FragmentTransaction gFragmentTransaction;
	
	private SignalMapFragment gMapFragment;
	
	/**
	 * False until onPostExecute has filled the lists; until then the update receiver ignores
	 * incoming records, so nothing is merged while the background task is still building the
	 * master list.
	 */
	private boolean gLoadingDone;
	
	/**
	 * Makes the long-click hint toast appear at most once per activity instance.
	 */
	private boolean gShownMessage;
	
	/**
	 * Set by onBackPressed and reset in onStart; onStop sends the trigger-destroy broadcast only
	 * while it is false.
	 */
	private boolean gBackPressed;
	
	private RelativeLayout gAdViewCriticalRecordsLayout;
	/**
	 * Static handler that runs mAdViewAddRunnable and its retries; onStop removes pending retries
	 * from it.
	 */
	private static Handler mAdViewAddHandler = new Handler() {
	};
	
	private CriticalDatabaseLoading gCriticalDatabaseLoading;
	
	/**
	 * Turns a date key from the unpadded-month form used in file names into a zero-padded one, so
	 * string sorting follows calendar order. For example, "2013/3/05" becomes "2013/03/05" while
	 * "2013/12/05" stays as is. Returns null when the text does not parse, and the caller then
	 * drops that file.
	 */
	private String ConvertForSort(String filename) {
		String converted = null;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/dd", Locale.US);
		SimpleDateFormat outFormat;
		Date date;
		
		try {
			date = sdf.parse(filename);
		} catch (ParseException e) {
			return converted;
		}
		
		outFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		converted = outFormat.format(date);
		
		return converted;
	}
	
	/**
	 * Reverses ConvertForSort so a sorted key can rebuild its file name. For example, "2013/03/05"
	 * becomes "2013/3/05", which GetAllSpreadCriticalSignals turns into
	 * "RecordDataBase_2013_3_05.db", the same layout removeSignalBreadcrumb builds for today's
	 * file. Returns null on unparseable input.
	 */
	private String ConvertForFile(String filename) {
		String converted = null;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		SimpleDateFormat outFormat;
		Date date;
		
		try {
			date = sdf.parse(filename);
		} catch (ParseException e) {
			return converted;
		}
		
		outFormat = new SimpleDateFormat("yyyy/M/dd", Locale.US);
		converted = outFormat.format(date);
		
		return converted;
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		gContext = this;
		
		setContentView(R.layout.criticalrecordslayout);
		
		// Not cancelable, so it stays up until the loader's onPostExecute dismisses it.
		gNowLoadingDialog = new ProgressDialog(this.gContext);
		gNowLoadingDialog.setIcon(android.R.drawable.ic_dialog_info);
		gNowLoadingDialog.setMessage(this.getString(R.string.reading_all_critical_record));
		gNowLoadingDialog.setIndeterminate(true);
		gNowLoadingDialog.setCancelable(false);

		gAdViewCriticalRecordsLayout = (RelativeLayout)findViewById(R.id.AdviewLayoutCriticalRecords);
		
		gSelectAll = PreferenceManager.getDefaultSharedPreferences(gContext).getBoolean("view_all_critical_record_preference", false);

		gCriticalSignalBreadcrumbsArray = new ArrayList<SignalBreadcrumb>();
		gCriticalSignalBreadcrumbsViewArray = new ArrayList<SignalBreadcrumb>();
		gTodaysSignalBreadcrumbsArray = new ArrayList<SignalBreadcrumb>();
		
		gCriticalSignalBreadcrumbViewAdapter = new SignalBreadcrumbViewAdapter(gContext, R.layout.breadcrumbitem, gCriticalSignalBreadcrumbsViewArray, gSelectAll, false, true);
		
		gListView = (ListView)findViewById(R.id.detailviewlist);
		gListView.setAdapter(gCriticalSignalBreadcrumbViewAdapter);

		gFragmentManager = getSupportFragmentManager();
		
		gListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A fresh Bundle on each tap, so the arguments already given to an earlier map
				// fragment are left unchanged.
				gBundle = new Bundle();
				
				if (!gSelectAll) {
					gBundle.putBoolean("locateme", false);
					gBundle.putBoolean("celltrace", false);
					gBundle.putBoolean("today", false);
					gBundle.putBoolean("selectall", gSelectAll);
					gBundle.putBoolean("wakelock", false);
					gBundle.putBoolean("array", false);
					// Without select-all only the tapped record goes to the map. The click
					// position maps directly into the master list because the view list is a copy
					// in the same order.
					gBundle.putParcelable("signalbreadcrumb", gCriticalSignalBreadcrumbsArray.get(position));
				} else {
					gBundle.putBoolean("locateme", false);
					gBundle.putBoolean("celltrace", false);
					gBundle.putBoolean("today", false);
					gBundle.putBoolean("selectall", gSelectAll);
					gBundle.putBoolean("wakelock", false);
					gBundle.putBoolean("array", true);
					// With select-all the whole master list is passed as well, alongside the
					// tapped record.
					gBundle.putParcelableArrayList("recordarray", gCriticalSignalBreadcrumbsArray);
					gBundle.putParcelable("signalbreadcrumb", gCriticalSignalBreadcrumbsArray.get(position));
				}
				
				// The list is hidden and the map fragment is added on top of the main layout
				// rather than replacing anything.
				gListView.setVisibility(View.INVISIBLE);
				
				gMapFragment = new SignalMapFragment();
				gMapFragment.setArguments(gBundle);
				
				gFragmentTransaction = gFragmentManager.beginTransaction();
				gFragmentTransaction.add(R.id.criticalrecordsmainlayout, gMapFragment);
				
				// The transaction is committed without being added to the back stack.
				gFragmentTransaction.commit();
		    }
		});
		
		gListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The record is kept in a field because the dialog's button callback runs later, when a
				// live update may have moved it down the list.
				gDeleteRecord = gCriticalSignalBreadcrumbsArray.get(position);
				
				gDeleteDialog = new AlertDialog.Builder(gContext).create();
				
				gDeleteDialog.setTitle(R.string.want_to_delete);
				gDeleteDialog.setIcon(R.drawable.trashcan);
				gDeleteDialog.setCancelable(true);
				
				gDeleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeSignalBreadcrumb(gCriticalSignalBreadcrumbsArray.indexOf(gDeleteRecord));
					}
				});
				
				gDeleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				
				gDeleteDialog.show();
				
				return true;
			}
		});
		
		// Shown before the task starts, so the list is covered while the first load runs.
		gNowLoadingDialog.show();
		
		gCriticalDatabaseLoading = new CriticalDatabaseLoading();
		gCriticalDatabaseLoading.execute();
		
		// onPostExecute is delivered on the main thread only after onCreate returns, so setting
		// the flag after execute() cannot overwrite the true value it sets.
		gLoadingDone = false;
		
		IntentFilter intentFilter = new IntentFilter(INTENTFILTERUPDATECURRENTLACCIDLATLON);
		intentFilter.addAction(INTENTFILTERUPGRADINGDB);
		// This receiver handles both record updates and database-upgrade notices; it and the
		// destroy receiver are unregistered in onDestroy.
		registerReceiver(UpdateTodaysBreadcrumbsReceiver, intentFilter);		
		
		IntentFilter DestroyIntentFilter = new IntentFilter(INTENTFILTERDESTROYACTIVITY);
		registerReceiver(DestroyActivityReceiver, DestroyIntentFilter);
		
		gShownMessage = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		gBackPressed = false;
		
		// Three seconds after each start, a reactive-activity broadcast is sent for other
		// components to act on.
		new Handler().postDelayed(new Runnable() {
			@Override
	        public void run() {
	            sendBroadcast(new Intent(INTENTFILTERREACTIVE));
	        }
		}, 3000);
		
		mAdViewAddHandler.post(mAdViewAddRunnable);
	}
	
	// Remembers a back press so that onStop does not trigger the destroy broadcast
	@Override
	public void onBackPressed() {
		gBackPressed = true;
		
		super.onBackPressed();
	}
	
	@Override
	protected void onStop() {
		// Pending attach retries are removed before the ad view is detached, so a queued retry
		// cannot re-add it after the activity stops.
		mAdViewAddHandler.removeCallbacks(mAdViewAddRunnable);
		
		// A non-zero child count is taken to mean the shared ad view is attached here; removing it
		// leaves the view without a parent, so another screen can attach it.
		if (gAdViewCriticalRecordsLayout.getChildCount() != 0) {
			gAdViewCriticalRecordsLayout.removeView(SettingsActivity.gAdView);
		}
		
		if (!gBackPressed) {
			// Leaving by any route other than a back press sends the trigger-destroy broadcast.
			sendBroadcast(new Intent(INTENTFILTERTRIGGERDESTROY));
		}
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the two registrations in onCreate.
		unregisterReceiver(UpdateTodaysBreadcrumbsReceiver);
		unregisterReceiver(DestroyActivityReceiver);
		
		// A dialog still showing when its activity is destroyed leaks its window, so it is
		// dismissed here, for example when the activity finishes while the load is still running.
		if (gNowLoadingDialog.isShowing()) {
			gNowLoadingDialog.dismiss();
		}
		
		Log.i(TAG, "SignalCriticalRecordViewActivity onDestroy");
		
		super.onDestroy();
	}
	
	private BroadcastReceiver UpdateTodaysBreadcrumbsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(INTENTFILTERUPDATECURRENTLACCIDLATLON)) {
				if (gLoadingDone) {
					boolean Received = false;
	
					ArrayList<SignalBreadcrumb> receivedArrayList = intent.getParcelableArrayListExtra("recordarray");
					
					if (null != receivedArrayList) {
						
						gTodaysSignalBreadcrumbsArray = intent.getParcelableArrayListExtra("recordarray");
						
						// Only records with a cell tower value of 0 are merged, and a record
						// counts as a duplicate when any loaded record has the same creation time.
						// For example, master times [50, 30] and incoming [60 tower 0, 50 tower 0,
						// 40 tower 2] give [60, 50, 30]: 60 is new, 50 is a duplicate and 40 is
						// skipped for its tower value. Each new record is inserted at index 0, so
						// two new incoming records a then b end up as b, a.
						for (SignalBreadcrumb sb : gTodaysSignalBreadcrumbsArray) {
							if (sb.getCelltower() == 0) {
								boolean found = false;
								
								for (SignalBreadcrumb item : gCriticalSignalBreadcrumbsArray) {
									if (item.getTime() == sb.getTime()) {
										found = true;
										break;
									}
								}
								
								if (!found) {
									gCriticalSignalBreadcrumbsArray.add(0, sb);
									
									Received = true;
								}
							}
						}
					}		
	
					// The view list is rebuilt only when something was added, as a full copy, so
					// its positions match the master list again.
					if (Received) {
						gCriticalSignalBreadcrumbViewAdapter.clear();
						gCriticalSignalBreadcrumbsViewArray.clear();
		
						// Both branches copy the same records in the same order.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							for (SignalBreadcrumb item : gCriticalSignalBreadcrumbsArray) {
								gCriticalSignalBreadcrumbsViewArray.add(item);
							}
						} else {
							gCriticalSignalBreadcrumbsViewArray.addAll(gCriticalSignalBreadcrumbsArray);
						}
						
						gCriticalSignalBreadcrumbViewAdapter.notifyDataSetChanged();
					}
				}				
			} else if(intent.getAction().equals(INTENTFILTERUPGRADINGDB)) {
				// An upgrade notice reuses the loading dialog with a different message and hides
				// it five seconds later.
				if (gNowLoadingDialog != null) {
					gNowLoadingDialog.setMessage(getString(R.string.upgrading_database));
					
					if (!gNowLoadingDialog.isShowing()) {
						gNowLoadingDialog.show();
					}
					
					new Handler().postDelayed(new Runnable() {
						@Override
				        public void run() {
							gNowLoadingDialog.hide();
				        }
					}, 5000);
				}		
			}
		}
	};
	
	/**
	 * Rebuilds the master list from the first gFileCount date keys, reading each file's critical
	 * rows through its own database adapter. Returns true only when at least one record was
	 * loaded. A file that throws SQLiteException is logged and skipped, and the loop moves on to
	 * the next file.
	 */
	private boolean GetAllSpreadCriticalSignals(ArrayList<String> filenames) {
		boolean result = false;

		SignalBreadcrumb criticalSignalBreadcrumb;
		
		gCriticalSignalBreadcrumbsArray.clear();

		// The loop bound is gFileCount, not filenames.size(). It must be set before this call, as
		// it is in doInBackground.
		for (int i=0;i<gFileCount;i++) {
			// Convert list name to database file name
			String filename = "RecordDataBase_" + ConvertForFile(filenames.get(i)).replace(DELIMITER_IN_LIST, DELIMITER_IN_FILE) + ".db";
			
			int strength;
			int celltower;
			int mobilecountrycode;
			int mobilenetworkcode;
			int localareacode;
			int cellid;
			double latitude;
			double longitude;
			float accuracy;
			long time;
			
			int sid;
			int nid;
			int bid;
			
			// A new adapter for each file; the shared field is reused and closed in the finally
			// block after each file.
			gSignalBreadcrumbsDatabaseAdapter = new SignalBreadcrumbsDatabaseAdapter(gContext, filename);
			
			Cursor cursor = null;
			
			try {
				gSignalBreadcrumbsDatabaseAdapter.open();
				
				cursor = gSignalBreadcrumbsDatabaseAdapter.getAllCriticalSignalBreadcrumbsCursor();
				
				if (cursor != null) {
					// Walking from the last row back to the first reverses the cursor's order
					// within each file, while files themselves are visited newest date first.
					if (cursor.moveToLast()) {
						do {
							strength = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_STRENGTH);
							mobilecountrycode = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_MCC);
							mobilenetworkcode = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_MNC);
							localareacode = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_LAC);
							cellid = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_CID);
							
							sid = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_SID);
							nid = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_NID);
							bid = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_BID);
							
							celltower = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_CELLTOWER);
							latitude = cursor.getDouble(SignalBreadcrumbsDatabaseAdapter.COLUMN_LATITUDE);
							longitude = cursor.getDouble(SignalBreadcrumbsDatabaseAdapter.COLUMN_LONGITUDE);
							accuracy = cursor.getFloat(SignalBreadcrumbsDatabaseAdapter.COLUMN_ACCURACY);
							time = cursor.getLong(SignalBreadcrumbsDatabaseAdapter.COLUMN_CREATION_DATE);
							
							// Each record keeps its database file name, so deletion can find the
							// file again.
							criticalSignalBreadcrumb = new SignalBreadcrumb(filename, strength, mobilecountrycode, mobilenetworkcode, localareacode, cellid, sid, nid, bid, celltower, latitude, longitude, accuracy, time, false);
							
							gCriticalSignalBreadcrumbsArray.add(criticalSignalBreadcrumb);
						} while (cursor.moveToPrevious());
					}
					
					cursor.close();
				}
			}catch (SQLiteException e) {
				Log.i(TAG, "SQLiteException is occured in SignalRecordViewActivity");
			} finally { 
				if (gSignalBreadcrumbsDatabaseAdapter != null)
					gSignalBreadcrumbsDatabaseAdapter.close();
			}
			
			// Only marks that a file was visited; the empty check below decides the final result.
			result = true;
		}
		
		// No records found even though database files exist
		if (gCriticalSignalBreadcrumbsArray.isEmpty()) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Loads records off the main thread. doInBackground writes gFileNames, gFileCount and the
	 * master list; onPostExecute, on the main thread, publishes them to the adapter and sets
	 * gLoadingDone.
	 */
	private class CriticalDatabaseLoading extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			
			gFileNames = new ArrayList<String>();
			gFileNames.clear();
			
	        String tempFileNames1[];
	        String tempFileNames2[];
					
			// getDir puts an "app_" prefix on the directory it creates, so removing it points at
			// the databases directory where the record files live.
			String filename = gContext.getDir("databases", Context.MODE_PRIVATE).getAbsolutePath();
			filename = filename.replace("app_", "");
			
			File file = new File(filename);
			
			// list() gives null when the path is not a readable directory, which leaves result
			// false, so the activity reports that no records were found.
			tempFileNames1 = file.list();
			
			if (tempFileNames1 != null) {
				Arrays.sort(tempFileNames1);
				
				tempFileNames2 = new String[tempFileNames1.length];

				// Copies the ascending sort in reverse, newest name first; the Collator sort below
				// sets the final order anyway.
				for (int i=tempFileNames1.length-1, j=0; i>-1; i--, j++) {
					tempFileNames2[j] = tempFileNames1[i];
				}
				
				if (tempFileNames2 != null) {
					for (int i=0;i<tempFileNames2.length; i++) {
						if (tempFileNames2[i].contains("RecordDataBase_")) {							
							// "RecordDataBase_2013_3_05.db" becomes "2013/3/05"; a journal file
							// "RecordDataBase_2013_3_05.db-journal" becomes "2013/3/05-journal"
							// and is skipped below.
							String NoExtensionFileName = tempFileNames2[i].replace("RecordDataBase_", "").replace(DELIMITER_IN_FILE, DELIMITER_IN_LIST).replace(".db", "");
							
							if(!NoExtensionFileName.contains("-journal")) {
								String convertedFileName = ConvertForSort(NoExtensionFileName);
								
								if (convertedFileName != null) {
									gFileNames.add(convertedFileName);
								}
							}
						}
					}
				}
				
				// Compares object2 to object1 for descending order, so after zero-padding
				// "2013/12/01" sorts before "2013/03/05".
				Collections.sort(gFileNames, new Comparator<String>() {
		            private final Collator collator = Collator.getInstance();
		            
		            @Override
		            public int compare(String object1, String object2) {
		                return collator.compare(object2, object1);
		            }
		        });
				
				// Must be set before GetAllSpreadCriticalSignals, whose loop uses it as the bound.
				gFileCount = gFileNames.size();
				
				if (gFileCount == 0) {
					result = false;
				} else {
					result = GetAllSpreadCriticalSignals(gFileNames);
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// Runs whether or not anything loaded, so an empty result leaves an empty list before
			// the activity finishes.
			gCriticalSignalBreadcrumbViewAdapter.clear();
			gCriticalSignalBreadcrumbsViewArray.clear();
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				for (SignalBreadcrumb item : gCriticalSignalBreadcrumbsArray) {
					gCriticalSignalBreadcrumbsViewArray.add(item);
				}
			} else {
				gCriticalSignalBreadcrumbsViewArray.addAll(gCriticalSignalBreadcrumbsArray);
			}
			
			gCriticalSignalBreadcrumbViewAdapter.notifyDataSetChanged();
			
			gNowLoadingDialog.dismiss();
			
			findViewById(R.id.criticalrecordsmainlayout).setVisibility(View.VISIBLE);
			
			// From here on the update receiver merges new records into the list.
			gLoadingDone = true;
			
			// If there is no records then show a message and go back to caller activity
			if (result) {
				if (!gShownMessage) {
					gShownMessage = true;
					
					Toast.makeText(gContext, gContext.getString(R.string.long_click_to_delete), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(gContext, gContext.getString(R.string.no_critical_record_found), Toast.LENGTH_SHORT).show();
				
				finish();
			}
		}
	}
	
	/**
	 * Deletes the record at index from the cached map preview, from both lists and from its
	 * database file, and removes the file and its journal once the file has no rows. The activity
	 * closes when the list becomes empty. The index must be valid in both lists, which share
	 * positions.
	 */
	private void removeSignalBreadcrumb(int index) {
		File cacheDir;
		
		// Finds appropriate cache directory
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory(), "PhoneSignalNotifierMapCache");
		} else {
			cacheDir = getCacheDir();
		}
		
		if (cacheDir.exists()) {
	        // The cache file name is the hash of the static map request built from this record's
	        // coordinates, so the preview is located before the record leaves the list.
	        String gPreviewMapUrl = "http://maps.googleapis.com/maps/api/staticmap?zoom=8&size=100x100&markers=size:mid|color:red|" + gCriticalSignalBreadcrumbsArray.get(index).getLatitude() + "," + gCriticalSignalBreadcrumbsArray.get(index).getLongitude() + "&sensor=false"; 
	        
	        final File f = new File(cacheDir, String.valueOf(gPreviewMapUrl.hashCode()));
	        
	        f.delete();
		}
		
		File journal;
		
		// File name and creation time are read before the removals below, since the index no
		// longer refers to this record afterwards.
		String dbFileName = gCriticalSignalBreadcrumbsViewArray.get(index).getFileName();
		long itemCreated = gCriticalSignalBreadcrumbsViewArray.get(index).getTime();
		boolean needToRemoveFile = false;
		boolean today = false;
		
		// Both lists drop the same index, so their positions stay aligned.
		gCriticalSignalBreadcrumbsViewArray.remove(index);
		gCriticalSignalBreadcrumbsArray.remove(index);
		
		gCriticalSignalBreadcrumbViewAdapter.notifyDataSetChanged();								
		
		// Records whose file name does not resolve directly inside the database directory are only
		// removed from the lists; their file is neither opened nor deleted.
		if (!isInDatabaseDir(dbFileName)) {
			Log.i(TAG, "Record file is not in the database directory");
			
			if (gCriticalSignalBreadcrumbsViewArray.isEmpty()) {
				finish();
			}
			
			return;
		}
		
		// Check file if it is today's file
		Calendar mCalendar;
		mCalendar = Calendar.getInstance();
		
		DecimalFormat mDecimalFormat = new DecimalFormat("#00");
		
		// Builds today's name in the record files' layout, with the month unpadded and the day
		// padded to two digits by "#00". For example, on 5 March 2013 it is
		// "RecordDataBase_2013_3_05.db".
		String todayDbName = "RecordDataBase_" + mCalendar.get(Calendar.YEAR) + "_" + (mCalendar.get(Calendar.MONTH)+1) + "_" + mDecimalFormat.format(mCalendar.get(Calendar.DAY_OF_MONTH)) + ".db";
						
		if (dbFileName.equals(todayDbName)) {
			today = true;
		}
		
		gSignalBreadcrumbsDatabaseAdapter = new SignalBreadcrumbsDatabaseAdapter(gContext, dbFileName);
		
		try {
			gSignalBreadcrumbsDatabaseAdapter.open();

			// Rows are matched by creation time, the same value the merge uses to spot duplicates.
			gSignalBreadcrumbsDatabaseAdapter.removeSignalBreadcrumb(itemCreated);
			
			// If there is not item exists then delete relating file
			Cursor cursor = gSignalBreadcrumbsDatabaseAdapter.getAllSignalBreadcrumbsCursor();
			// A null cursor, or one with no first row, counts as an empty file.
			if ((cursor == null) || (!cursor.moveToFirst())) {
				needToRemoveFile = true;
			}
			if (cursor != null)
				cursor.close();
		} catch (SQLiteException e) {
			Log.i(TAG, "SQLiteException is occured in SignalCriticalRecordViewActivity");
		} finally { 
			if (gSignalBreadcrumbsDatabaseAdapter != null)
				gSignalBreadcrumbsDatabaseAdapter.close();
		}
		
		if (needToRemoveFile) {
			String dirName;
			
			// Same directory the loader scans, with the "app_" prefix removed.
			dirName = gContext.getDir("databases", Context.MODE_PRIVATE).getAbsolutePath();
			dirName = dirName.replace("app_", "");
			
			Log.i(TAG, "Trying to remove a file for no item anymore : " + dirName + "/" + dbFileName);

			File f = new File(dirName, dbFileName);
			
			if (!f.delete()) Log.i(TAG, "File delete error");
			
			journal = new File(dirName, dbFileName+"-journal");
			
			// SQLite may keep a journal file beside the database, so it is deleted too; a failed
			// delete, such as when no journal exists, is only logged.
			if (!journal.delete()) Log.i(TAG, "Journal file delete error");
		}
		
		if (today) {
			// Deleting from today's file asks, by broadcast, for today's database info to be
			// refreshed.
			sendBroadcast(new Intent(INTENTFILTERREQUESTUPDATETODAYSDBINFO));
		}
		
		// if no more item available
		if (gCriticalSignalBreadcrumbsViewArray.isEmpty()) {
			finish();
		}
	}

	/**
	 * Resolves the name against the database directory using canonical paths and accepts it only
	 * when its parent is exactly that directory. "RecordDataBase_2013_3_05.db" passes, while
	 * "../x.db" or "sub/x.db" resolve elsewhere and fail, as do a null name and any IOException.
	 */
	private boolean isInDatabaseDir(String fileName) {
		if (fileName == null) {
			return false;
		}
		
		try {
			File base = new File(gContext.getDir("databases", Context.MODE_PRIVATE).getAbsolutePath().replace("app_", "")).getCanonicalFile();
			File target = new File(base, fileName).getCanonicalFile();
			
			return base.equals(target.getParentFile());
		} catch (IOException e) {
			return false;
		}
	}

    /**
     * Closes this activity when the destroy-activity broadcast arrives; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    public BroadcastReceiver DestroyActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(INTENTFILTERDESTROYACTIVITY)) {
				finish();
			}
    	}
    };
    
	// Retries every second until the shared ad view is free to be attached
	private Runnable mAdViewAddRunnable = new Runnable() {
		@Override
		public void run() {
	        // The shared ad view is added only when it exists and has no parent, since Android
	        // does not let one view sit in two parents; otherwise the runnable reposts itself
	        // until onStop removes it.
	        if ((SettingsActivity.gAdView != null) && (SettingsActivity.gAdView.getParent() == null)) {
	        	gAdViewCriticalRecordsLayout.addView(SettingsActivity.gAdView);
	        } else {
	        	mAdViewAddHandler.postDelayed(mAdViewAddRunnable, 1000);
	        }
		}
	};
}
