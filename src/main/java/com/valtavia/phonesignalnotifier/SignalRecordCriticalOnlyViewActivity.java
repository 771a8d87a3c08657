/*
 * Shows the critical signal records kept in every per-day record database as one list, and lets
 * the user open them on the map or delete them. onCreate shows a progress dialog and starts
 * CriticalDatabaseLoading. That task lists the database files, turns their names into dates, sorts
 * them newest first and reads each day's critical rows into gCriticalSignalBreadcrumbsArray.
 * onPostExecute copies that array into gCriticalSignalBreadcrumbsViewArray, which backs the list
 * adapter, and sets gLoadingDone so that broadcast updates can then add today's new records. The
 * two arrays must stay in the same order, because clicks, long clicks and removeSignalBreadcrumb
 * use one index for both.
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
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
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

@SuppressWarnings("deprecation")
public class SignalRecordCriticalOnlyViewActivity extends FragmentActivity {
	private final String TAG = "PhoneSignalNotifier";
	/**
	 * Actions this activity sends (request-update, reactive, trigger-destroy) or listens for
	 * (location update, database upgrade, destroy-activity).
	 */
	private final String INTENTFILTERREQUESTUPDATETODAYSDBINFO = "com.valtavia.intent.REQUEST_UPDATE_TODAYS_DB_INFO";
	private final String INTENTFILTERUPDATECURRENTLACCIDLATLON = "com.valtavia.intent.action.UPDATE_CURRENT_LAC_CID_LAT_LON";
	private final String INTENTFILTERUPGRADINGDB = "com.valtavia.intent.action.NOW_ON_UPGRADING_DB";
	private final String INTENTFILTERREACTIVE = "com.valtavia.intent.action.REACTIVE_ACTIVITY";
	private final String INTENTFILTERTRIGGERDESTROY = "com.valtavia.intent.action.TRIGGER_DESTROY";
	private final String INTENTFILTERDESTROYACTIVITY = "com.valtavia.intent.action.DESTROY_ACTIVITY";
	/**
	 * Database file names separate year, month and day with "_", and the list's date strings use
	 * "/"; GetAllSpreadCriticalSignals swaps one for the other.
	 */
	private final String DELIMITER_IN_FILE = "_";
	private final String DELIMITER_IN_LIST = "/";

	/**
	 * Shared by all instances; onStart posts the ad runnable on it and onStop removes the runnable
	 * again.
	 */
	private static Handler mAdViewAddHandler = new Handler() {
	};
	private Context gContext;
	private ProgressDialog gNowLoadingDialog;
	private AlertDialog gDeleteDialog;
	private boolean gLoadingDone;
	private boolean gSelectAll;
	private RelativeLayout gAdViewCriticalRecordsLayout;
	private ListView gListView;
	private SignalBreadcrumbsDatabaseAdapter gSignalBreadcrumbsDatabaseAdapter;
	/**
	 * Replaced, not merged, by each update broadcast; it only feeds the scan for new critical
	 * records.
	 */
	private ArrayList<SignalBreadcrumb> gTodaysSignalBreadcrumbsArray;
	/**
	 * Master list in newest-day-first order; indexes from the ListView are applied to it directly.
	 */
	private ArrayList<SignalBreadcrumb> gCriticalSignalBreadcrumbsArray;
	/**
	 * Copy of the master list that the adapter displays; it is rebuilt from the master whenever
	 * records are added, and shrunk at the same index on delete.
	 */
	private ArrayList<SignalBreadcrumb> gCriticalSignalBreadcrumbsViewArray;
	private SignalBreadcrumbViewAdapter gCriticalSignalBreadcrumbViewAdapter;
	/**
	 * Dates in "yyyy/MM/dd" form, one per record database file, sorted newest first by the loading
	 * task.
	 */
	private ArrayList<String> gFileNames;
	/**
	 * Upper bound of the read loop in GetAllSpreadCriticalSignals; it is set from
	 * gFileNames.size() just before that call.
	 */
	private int gFileCount;
	private SignalBreadcrumb gDeleteRecord;
	/**
	 * Tells onStop whether the screen was left with the back key; only when it was not is the
	 * trigger-destroy broadcast sent.
	 */
	private boolean gBackPressed;
	private boolean gShownMessage;
	private CriticalDatabaseLoading gCriticalDatabaseLoading;
	/**
	 * Parses a "yyyy/M/dd" name (month with one or two digits) and writes it back with a two-digit
	 * month, so string order matches date order. For example, month 5 becomes "05", which then
	 * sorts after "04" and before "10". On a parse failure it returns null, and the loader skips
	 * that file.
	 */
	private String ConvertForSort(String filename) {
		String english_date = null;

		SimpleDateFormat format = new SimpleDateFormat("yyyy/M/dd", Locale.US);
		Date date;
		try {
			date = format.parse(filename);
		} catch (ParseException parseException) {
			return english_date;
		}

		format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		english_date = format.format(date);
		return english_date;
	}

	/**
	 * Reverse of ConvertForSort: turns a two-digit month such as "05" back into "5", the form used
	 * in database file names. It returns null if the text does not parse.
	 */
	private String ConvertForFile(String viewname) {
		String english_date = null;

		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		Date date;
		try {
			date = format.parse(viewname);
		} catch (ParseException parseException) {
			return english_date;
		}

		format = new SimpleDateFormat("yyyy/M/dd", Locale.US);
		english_date = format.format(date);
		return english_date;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gContext = this;
		setContentView(R.layout.criticalrecordslayout);
		gNowLoadingDialog = new ProgressDialog(gContext);
		gNowLoadingDialog.setIcon(android.R.drawable.ic_dialog_info);
		gNowLoadingDialog.setMessage(getString(R.string.reading_all_critical_record));
		gNowLoadingDialog.setIndeterminate(true);
		gNowLoadingDialog.setCancelable(false);
		gAdViewCriticalRecordsLayout = (RelativeLayout) findViewById(R.id.AdviewLayoutCriticalRecords);
		// With this preference set, a click passes the whole list to the map instead of only the
		// clicked record.
		gSelectAll = PreferenceManager.getDefaultSharedPreferences(gContext).getBoolean("view_all_critical_record_preference", false);
		gCriticalSignalBreadcrumbsArray = new ArrayList<SignalBreadcrumb>();
		gCriticalSignalBreadcrumbsViewArray = new ArrayList<SignalBreadcrumb>();
		gTodaysSignalBreadcrumbsArray = new ArrayList<SignalBreadcrumb>();
		gCriticalSignalBreadcrumbViewAdapter = new SignalBreadcrumbViewAdapter(gContext, R.layout.breadcrumbitem, gCriticalSignalBreadcrumbsViewArray, gSelectAll, false,
				true);
		gListView = (ListView) findViewById(R.id.detailviewlist);
		gListView.setAdapter(gCriticalSignalBreadcrumbViewAdapter);
		gListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View clickedView, int index, long id) {
				Intent intent = new Intent(gContext, SignalMapActivity.class);
				// Both branches pass the clicked record. Only the select-all branch also sends the
				// full list with "array" set to true.
				if (!gSelectAll) {
					intent.putExtra("locateme", false);
					intent.putExtra("celltrace", false);
					intent.putExtra("today", false);
					intent.putExtra("selectall", gSelectAll);
					intent.putExtra("wakelock", false);
					intent.putExtra("array", false);
					intent.putExtra("signalbreadcrumb", gCriticalSignalBreadcrumbsArray.get(index));
				} else {
					intent.putExtra("locateme", false);
					intent.putExtra("celltrace", false);
					intent.putExtra("today", false);
					intent.putExtra("selectall", gSelectAll);
					intent.putExtra("wakelock", false);
					intent.putExtra("array", true);
					intent.putParcelableArrayListExtra("recordarray", gCriticalSignalBreadcrumbsArray);
					intent.putExtra("signalbreadcrumb", gCriticalSignalBreadcrumbsArray.get(index));
				}
				startActivity(intent);
			}
		});
		gListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The record, not its position, is kept in a field because the dialog button reads
				// it later, after this callback has returned and a live update may have moved it.
				gDeleteRecord = gCriticalSignalBreadcrumbsArray.get(position);

				gDeleteDialog = new AlertDialog.Builder(gContext).create();
				gDeleteDialog.setTitle(R.string.want_to_delete);
				// set Icon
				gDeleteDialog.setIcon(R.drawable.trashcan);
				// set Cancelable
				gDeleteDialog.setCancelable(true);
				gDeleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The position is looked up again by indexOf, because records added by a
						// broadcast at the front shift positions while the dialog is open.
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
		// Show Loading Dialog
		gNowLoadingDialog.show();
		// Start task that reads the critical records from all record databases
		gCriticalDatabaseLoading = new CriticalDatabaseLoading();
		// onPostExecute runs on the main thread only after onCreate returns, so clearing
		// gLoadingDone after execute() still takes effect before the task sets it to true.
		gCriticalDatabaseLoading.execute();
		gLoadingDone = false;
		IntentFilter intentFilter = new IntentFilter(INTENTFILTERUPDATECURRENTLACCIDLATLON);
		intentFilter.addAction(INTENTFILTERUPGRADINGDB);
		// Both receivers registered here are unregistered in onDestroy; the pairing must stay
		// matched, or unregisterReceiver throws.
		registerReceiver(UpdateTodaysBreadcrumbsReceiver, intentFilter);
		IntentFilter destroyIntentFilter = new IntentFilter(INTENTFILTERDESTROYACTIVITY);
		registerReceiver(DestroyActivityReceiver, destroyIntentFilter);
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
		// Three seconds after the activity becomes visible, it broadcasts the reactive action.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				gContext.sendBroadcast(new Intent(INTENTFILTERREACTIVE));
			}
		}, 3000);
		mAdViewAddHandler.post(mAdViewAddRunnable);
	}

	@Override
	public void onBackPressed() {
		gBackPressed = true;
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		// Stops the ad retries and detaches the shared ad view. mAdViewAddRunnable only attaches
		// the view when it has no parent, so it must be released here for any other layout to take
		// it.
		mAdViewAddHandler.removeCallbacks(mAdViewAddRunnable);
		if (gAdViewCriticalRecordsLayout.getChildCount() != 0) {
			gAdViewCriticalRecordsLayout.removeView(SettingsActivity.gAdView);
		}
		// Leaving without the back key (for example by switching away) sends the trigger-destroy
		// broadcast.
		if (!gBackPressed) {
			sendBroadcast(new Intent(INTENTFILTERTRIGGERDESTROY));
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(UpdateTodaysBreadcrumbsReceiver);
		unregisterReceiver(DestroyActivityReceiver);
		if (gNowLoadingDialog.isShowing()) {
			gNowLoadingDialog.dismiss();
		}
		Log.i(TAG, "SignalCriticalRecordViewActivity onDestroy");
		super.onDestroy();
	}

	private BroadcastReceiver UpdateTodaysBreadcrumbsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Updates are ignored until loading has finished, because GetAllSpreadCriticalSignals
			// clears and refills the master array. Records merged earlier would be lost or collide
			// with that refill.
			if (intent.getAction().equals(INTENTFILTERUPDATECURRENTLACCIDLATLON)) {
				if (gLoadingDone) {
					boolean listchanged = false;
					if (intent.getParcelableArrayListExtra("recordarray") != null) {
						gTodaysSignalBreadcrumbsArray = intent.getParcelableArrayListExtra("recordarray");
						for (SignalBreadcrumb i : gTodaysSignalBreadcrumbsArray) {
							// A record whose cell tower value is 0 counts as critical. Its
							// creation time serves as its identity, so records already present are
							// not added twice.
							if (i.getCelltower() == 0) {
								boolean found = false;
								for (SignalBreadcrumb k : gCriticalSignalBreadcrumbsArray) {
									if (k.getTime() == i.getTime()) {
										found = true;
										break;
									}
								}
								if (!found) {
									// New records go to the front, where the newest day's records
									// sit.
									gCriticalSignalBreadcrumbsArray.add(0, i);
									listchanged = true;
								}
							}
						}
					}
					if (listchanged) {
						// The view array is rebuilt from the master list, so both again hold the
						// same records at the same indexes. The two version branches below produce
						// the same copy.
						gCriticalSignalBreadcrumbViewAdapter.clear();
                        gCriticalSignalBreadcrumbsViewArray.clear();
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							for (SignalBreadcrumb j : gCriticalSignalBreadcrumbsArray) {
                                gCriticalSignalBreadcrumbsViewArray.add(j);
							}
						} else {
                            gCriticalSignalBreadcrumbsViewArray.addAll(gCriticalSignalBreadcrumbsArray);
						}
						gCriticalSignalBreadcrumbViewAdapter.notifyDataSetChanged();
					}
				}
			} else if (intent.getAction().equals(INTENTFILTERUPGRADINGDB)) {
				// When the database is being upgraded, the progress dialog shows an upgrade
				// message and is dismissed five seconds later, whether or not loading has
				// finished.
				if (gNowLoadingDialog != null) {
					gNowLoadingDialog.setMessage(getString(R.string.upgrading_database));
					if (!gNowLoadingDialog.isShowing()) {
						gNowLoadingDialog.show();
					}
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							gNowLoadingDialog.dismiss();
						}
					}, 5000);
				}
			}
		}
	};
	/**
	 * Closes this screen whenever the destroy-activity action is broadcast.
	 */
	public BroadcastReceiver DestroyActivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(INTENTFILTERDESTROYACTIVITY)) {
				finish();
			}
		}
	};

	/**
	 * Scans and reads the databases off the main thread; the results only reach the adapter in
	 * onPostExecute, on the main thread.
	 */
	private class CriticalDatabaseLoading extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			gFileNames = new ArrayList<String>();
			gFileNames.clear();

			// getDir("databases") yields a folder named "app_databases"; removing "app_" gives the
			// sibling "databases" folder, where the record databases are listed.
			String tDatabasePath = gContext.getDir("databases", Context.MODE_PRIVATE).getAbsolutePath();
			tDatabasePath = tDatabasePath.replace("app_", "");
			File tFile = new File(tDatabasePath);
			String[] tempFileNames = tFile.list();
			// File.list returns null if the path is not a readable directory; the task then
			// reports no records.
			if (tempFileNames == null) {
				return false;
			}
			// A descending name sort; the exact order does not matter, because gFileNames is
			// sorted again after the month is padded.
			Arrays.sort(tempFileNames);
			String[] tempFileNames2 = new String[tempFileNames.length];
			for (int i = tempFileNames.length - 1, j = 0; i > -1; i--, j++) {
				tempFileNames2[j] = tempFileNames[i];
			}

			if (tempFileNames2 != null) {
				for (int i = 0; i < tempFileNames2.length; i++) {
					// For example, "RecordDataBase_Y_5_07.db" becomes "Y/5/07". A journal file
					// becomes "Y/5/07-journal", is caught by the "-journal" check and is skipped.
					if (tempFileNames2[i].contains("RecordDataBase_")) {
						String NoExtensionFileName = tempFileNames2[i].replace("RecordDataBase_", "");
						NoExtensionFileName = NoExtensionFileName.replace("_", DELIMITER_IN_LIST);
						NoExtensionFileName = NoExtensionFileName.replace(".db", "");

						// this db is for journal or error file, so pass this db.
						if (NoExtensionFileName.contains("-journal")) {
							continue;
						}
						// convert to sort
						NoExtensionFileName = ConvertForSort(NoExtensionFileName);
						if (NoExtensionFileName == null) {
							continue;
						}
						gFileNames.add(NoExtensionFileName);
					}
				}
			}
			// Arguments are swapped in the collator call, so dates sort in descending order,
			// newest day first.
			Collections.sort(gFileNames, new Comparator<String>() {
				private final Collator collator = Collator.getInstance();

				@Override
				public int compare(String object1, String object2) {
					return collator.compare(object2, object1);
				}
			});

			gFileCount = gFileNames.size();
			if (gFileCount == 0) {
				return false;
			} else {
				// The result is true only if at least one critical record was read.
				return GetAllSpreadCriticalSignals(gFileNames);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Runs on the main thread. The adapter is cleared, the view array is refilled from the
			// master list, and then the list is notified.
			gCriticalSignalBreadcrumbViewAdapter.clear();
            gCriticalSignalBreadcrumbsViewArray.clear();

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				for (SignalBreadcrumb i : gCriticalSignalBreadcrumbsArray) {
                    gCriticalSignalBreadcrumbsViewArray.add(i);
				}
			} else {
                gCriticalSignalBreadcrumbsViewArray.addAll(gCriticalSignalBreadcrumbsArray);
			}
			gCriticalSignalBreadcrumbViewAdapter.notifyDataSetChanged();
			// The main layout is shown and live updates are allowed only once the first full load
			// is in place.
			gNowLoadingDialog.dismiss();
			findViewById(R.id.criticalrecordsmainlayout).setVisibility(View.VISIBLE);
			gLoadingDone = true;
			// With no records, a toast says so and the screen closes. Otherwise the long-click
			// hint is shown once per activity instance.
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
	 * Retries every second until the shared ad view exists and is not attached elsewhere, then
	 * adds it to this layout.
	 */
	private Runnable mAdViewAddRunnable = new Runnable() {
		@Override
		public void run() {
			if (SettingsActivity.gAdView != null && SettingsActivity.gAdView.getParent() == null) {
				gAdViewCriticalRecordsLayout.addView(SettingsActivity.gAdView);
			} else {
				mAdViewAddHandler.postDelayed(mAdViewAddRunnable, 1000);
			}
		}
	};

	/**
	 * Reads each day's database in gFileNames order (newest first) and appends its critical rows,
	 * walking each cursor from last to first. A day that throws SQLiteException is skipped, but
	 * the loop goes on to the next day. The final result is false whenever no record was
	 * collected, even if every database opened.
	 */
	private boolean GetAllSpreadCriticalSignals(ArrayList<String> filenames) {
		boolean result = false;
		gCriticalSignalBreadcrumbsArray.clear();
		for (int i = 0; i < gFileCount; i++) {
			// For example, "Y/05/07" becomes "Y/5/07" through ConvertForFile, then "Y_5_07",
			// giving "RecordDataBase_Y_5_07.db".
			String dbFileName = "RecordDataBase_" + ConvertForFile(filenames.get(i)).replace(DELIMITER_IN_LIST, DELIMITER_IN_FILE) + ".db";
			gSignalBreadcrumbsDatabaseAdapter = new SignalBreadcrumbsDatabaseAdapter(gContext, dbFileName);
			try {
				gSignalBreadcrumbsDatabaseAdapter.open();
				Cursor cursor = gSignalBreadcrumbsDatabaseAdapter.getAllCriticalSignalBreadcrumbsCursor();
				if (cursor != null) {
					if (cursor.moveToLast()) {
						do {
							int strength = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_STRENGTH);
							int mobilecountrycode = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_MCC);
							int mobilenetworkcode = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_MNC);
							int localareacode = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_LAC);
							int cellid = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_CID);
							int sid = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_SID);
							int nid = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_NID);
							int bid = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_BID);
							int celltower = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_CELLTOWER);
							double latitude = cursor.getDouble(SignalBreadcrumbsDatabaseAdapter.COLUMN_LATITUDE);
							double longitude = cursor.getDouble(SignalBreadcrumbsDatabaseAdapter.COLUMN_LONGITUDE);
							float accuracy = cursor.getFloat(SignalBreadcrumbsDatabaseAdapter.COLUMN_ACCURACY);
							long created = cursor.getLong(SignalBreadcrumbsDatabaseAdapter.COLUMN_CREATION_DATE);
							// Each record keeps its database file name, so a later delete can
							// reopen the right day's database.
							SignalBreadcrumb criticalSignalBreadcrumb = new SignalBreadcrumb(dbFileName, strength, mobilecountrycode, mobilenetworkcode, localareacode,
									cellid, sid, nid, bid, celltower, latitude, longitude, accuracy, created, false);
							gCriticalSignalBreadcrumbsArray.add(criticalSignalBreadcrumb);
						} while (cursor.moveToPrevious());
					}
					cursor.close();
				}
				result = true;
			} catch (SQLiteException e) {
				Log.i(TAG, "SQLiteException is occured in SignalRecordViewActivity");
				result = true;
				continue;
			} finally {
				if (gSignalBreadcrumbsDatabaseAdapter != null) {
					gSignalBreadcrumbsDatabaseAdapter.close();
				}
			}
		}
		if (gCriticalSignalBreadcrumbsArray.isEmpty()) {
			result = false;
		}
		return result;
	}

	/**
	 * The index addresses both arrays, which hold the same records in the same order. It removes
	 * the record's cached map preview, the list entries and the database row. It deletes the day's
	 * database file once that file is empty, and tells others when today's database changed.
	 */
	private void removeSignalBreadcrumb(int index) {
		// delete cached preview map image
		File cacheDir;
		// The cache file is named by the hashCode of a static-map URL built from the record's
		// latitude and longitude. Any change to this string changes the file name that is looked
		// up.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory(), "PhoneSignalNotifierMapCache");
		} else {
			cacheDir = this.getCacheDir();
		}
		if (cacheDir.exists()) {
			String gPreviewMapUrl = "http://maps.googleapis.com/maps/api/staticmap?zoom=8&size=100x100&markers=size:mid|color:red|" + gCriticalSignalBreadcrumbsArray.get(index).getLatitude()
					+ "," + gCriticalSignalBreadcrumbsArray.get(index).getLongitude() + "&sensor=false";
			File f = new File(cacheDir, String.valueOf(gPreviewMapUrl.hashCode()));
			f.delete();
		}

		// The file name and creation time are read before removal, since they identify the
		// database row to delete.
		String dbFileName = gCriticalSignalBreadcrumbsViewArray.get(index).getFileName();
		long itemCreated = gCriticalSignalBreadcrumbsViewArray.get(index).getTime();

		// remove it from array
		gCriticalSignalBreadcrumbsViewArray.remove(index);
		gCriticalSignalBreadcrumbsArray.remove(index);
		gCriticalSignalBreadcrumbViewAdapter.notifyDataSetChanged();

		// Is this from today?
		boolean today;
		Calendar mCalendar = Calendar.getInstance();
		DecimalFormat mDecimalFormat = new DecimalFormat("#00");
		// Built in the file-name form: month unpadded and day padded by "#00". For example,
		// Calendar month 4 plus 1 gives "5", and day 7 gives "07".
		String todayDbName = "RecordDataBase_" + mCalendar.get(Calendar.YEAR) + "_" + (mCalendar.get(Calendar.MONTH) + 1) + "_" + mDecimalFormat.format(mCalendar.get(Calendar.DAY_OF_MONTH))
				+ ".db";
		if (dbFileName.equals(todayDbName)) {
			today = true;
		} else {
			today = false;
		}
		// remove it from db
		boolean needToRemoveFile = false;
		gSignalBreadcrumbsDatabaseAdapter = new SignalBreadcrumbsDatabaseAdapter(gContext, dbFileName);
		try {
			gSignalBreadcrumbsDatabaseAdapter.open();
			// The row is chosen by its creation time, the same identity used when merging
			// broadcast records.
			gSignalBreadcrumbsDatabaseAdapter.removeSignalBreadcrumb(itemCreated);
			// check whether any record remains in this day's database
			Cursor cursor = gSignalBreadcrumbsDatabaseAdapter.getAllSignalBreadcrumbsCursor();
			// A null cursor or no first row means the day holds no records, so its file is removed
			// below.
			if (cursor == null || !cursor.moveToFirst()) {
				needToRemoveFile = true;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (SQLiteException e) {
			Log.i(TAG, "SQLiteException is occured in SignalCriticalRecordViewActivity");
		} finally {
			if (gSignalBreadcrumbsDatabaseAdapter != null) {
				gSignalBreadcrumbsDatabaseAdapter.close();
			}
		}
		// check no record anymore?
		if (needToRemoveFile) {
			// Same "databases" folder that the loading task lists, so the file removed here is the
			// one it read from.
			String dirName = gContext.getDir("databases", Context.MODE_PRIVATE).getAbsolutePath();
			dirName = dirName.replace("app_", "");
			Log.i(TAG, "Trying to remove a file for no item anymore : " + dirName + "/" + dbFileName);
			File file = new File(dirName, dbFileName);
			if (!file.delete()) {
				Log.i(TAG, "File delete error");
			}
			// The journal file is deleted too, so the day's database leaves no file behind.
			file = new File(dirName, dbFileName + "-journal");
			if (!file.delete()) {
				Log.i(TAG, "Journal file delete error");
			}
		}

		// request an update of today's database info
		if (today) {
			// Only a delete from today's database asks for today's database info to be refreshed.
			sendBroadcast(new Intent(INTENTFILTERREQUESTUPDATETODAYSDBINFO));
		}

		// check listview is empty
		if (gCriticalSignalBreadcrumbsViewArray.isEmpty()) {
			finish();
		}
	}
}
