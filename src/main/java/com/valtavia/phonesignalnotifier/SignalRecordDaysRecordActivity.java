/*
 * Lists the app's per-day record databases in two lists, one row for the current day and rows for
 * older days, and lets the user open or delete them. onCreate shows a progress dialog and starts a
 * background task. That task scans the database folder, deletes empty record files, counts the
 * rows of each remaining file and turns file names into yyyy/MM/dd dates sorted newest first.
 * onPostExecute then moves the current day's entry into the top list and fills the lower one.
 * After loading, broadcasts keep the rows in step: counts change, removed days disappear, and a
 * change of day moves the previous top row down. Tapping a row opens SignalRecordDayActivity with
 * the database file name; a long tap confirms and deletes the file, its journal and its cached map
 * previews.
 */
package com.valtavia.phonesignalnotifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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
import java.util.List;
import java.util.Locale;

public class SignalRecordDaysRecordActivity extends Activity {

	private final String TAG = "PhoneSignalNotifier";

	/**
	 * REQUEST_UPDATE_DBFILE_INFO, UPDATE_CURRENT_LAC_CID_LAT_LON, NOW_ON_UPGRADING_DB and
	 * DESTROY_ACTIVITY are received here; the other four actions are only sent by this class.
	 */
	private final String INTENTFILTERREQUESTUPDATEDBFILEINFO = "com.valtavia.intent.REQUEST_UPDATE_DBFILE_INFO";
	private final String INTENTFILTERREQUESTUPDATETODAYSDBINFO = "com.valtavia.intent.REQUEST_UPDATE_TODAYS_DB_INFO";
	private final String INTENTFILTERUPDATECURRENTLACCIDLATLON = "com.valtavia.intent.action.UPDATE_CURRENT_LAC_CID_LAT_LON";
	private final String INTENTFILTERUPGRADINGDB = "com.valtavia.intent.action.NOW_ON_UPGRADING_DB";
	private final String INTENTFILTERREMOVEDTODAY = "com.valtavia.intent.action.REMOVED_TODAY";
	private final String INTENTFILTERREACTIVE = "com.valtavia.intent.action.REACTIVE_ACTIVITY";
	private final String INTENTFILTERTRIGGERDESTROY = "com.valtavia.intent.action.TRIGGER_DESTROY";
	private final String INTENTFILTERDESTROYACTIVITY = "com.valtavia.intent.action.DESTROY_ACTIVITY";

	/**
	 * Files are named RecordDataBase_yyyy_M_dd.db while list rows hold yyyy/MM/dd; converting
	 * between them swaps these delimiters and switches the month between one and two digits.
	 */
	private final String DELIMITER_IN_FILE = "_";
	private final String DELIMITER_IN_LIST = "/";

	// Context
	private Context gContext;
	/**
	 * Shown from onCreate until the background load ends, and reused later to show the database
	 * upgrade message.
	 */
	private ProgressDialog gNowLoadingDialog;

	// Database Loading check
	private SignalRecordDaysDatabaseLoading gSignalRecordDaysDatabaseLoading;
	/**
	 * Reassigned for each file the background task opens; only that task uses it.
	 */
	private SignalBreadcrumbsDatabaseAdapter gSignalRecordDaysDataBaseAdapter;

	// Ignore list updates from incoming broadcasts until loading is done
	private boolean gLoadingDone;

	// Database ListViews
	private ListView gLatestFileNameListView;
	private ListView gOldFileNamesListView;

	// Database ArrayLists
	private ArrayList<SignalRecordDayItem> gOldFileNames;
	/**
	 * Holds at most one row: the current day's database, or a dateless placeholder when there is
	 * none.
	 */
	private ArrayList<SignalRecordDayItem> gLatestViewFileName;
	/**
	 * Passed to the older-days adapter; gOldFileNames is only the background task's working list,
	 * copied into the adapter in onPostExecute.
	 */
	private ArrayList<SignalRecordDayItem> gOldViewFileNames;

	// List adapter
	private SignalRecordDaysViewAdapter gLatestFileNameViewAdapter;
	private SignalRecordDaysViewAdapter gOldFileNamesViewAdapter;

	// File name to send
	private String gFileNameToSend;

	// Selected item index
	private int gSelectedItemIndex;

	// Show message once
	private boolean gShownMessage;

	// AdView ad
	private static Handler mAdViewAddHandler = new Handler();

	// Ad View Layout
	private RelativeLayout gAdViewDBLayout;

	// OnBackPressed
	private boolean gBackPressed;

	/**
	 * Sets up both lists and their adapters before starting the background load, since
	 * onPostExecute and the receivers fill the adapters created here; the receivers registered
	 * here are unregistered in onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		gContext = this;

		setContentView(R.layout.dbfileslayout);

		gNowLoadingDialog = new ProgressDialog(gContext);

		gNowLoadingDialog.setIcon(android.R.drawable.ic_dialog_info);

		gNowLoadingDialog
				.setMessage(getString(R.string.reading_all_critical_record));
		gNowLoadingDialog.setIndeterminate(true);
		// Not cancelable, so the lists can't be used until the load dismisses it.
		gNowLoadingDialog.setCancelable(false);

		gAdViewDBLayout = (RelativeLayout) findViewById(R.id.AdviewLayoutDBfiles);

		gLatestFileNameListView = (ListView) findViewById(R.id.LatestDatabaseFileList);
		gOldFileNamesListView = (ListView) findViewById(R.id.OldDatabaseFileList);

		gOldFileNames = new ArrayList<SignalRecordDayItem>();
		gLatestViewFileName = new ArrayList<SignalRecordDayItem>();
		gOldViewFileNames = new ArrayList<SignalRecordDayItem>();

		gLatestFileNameViewAdapter = new SignalRecordDaysViewAdapter(gContext,
				R.layout.signalrecorddayitem, gLatestViewFileName);
		gOldFileNamesViewAdapter = new SignalRecordDaysViewAdapter(gContext,
				R.layout.signalrecorddayitem, gOldViewFileNames);

		// Set the listeners on the list views
		gLatestFileNameListView.setOnItemClickListener(LatestOnItemClickListener);
		gLatestFileNameListView
				.setOnItemLongClickListener(LatestOnItemLongClickListener);
		gLatestFileNameListView.setAdapter(gLatestFileNameViewAdapter);
		gOldFileNamesListView.setOnItemClickListener(OldOnItemClickListener);
		gOldFileNamesListView
				.setOnItemLongClickListener(OldOnItemLongClickListener);
		gOldFileNamesListView.setAdapter(gOldFileNamesViewAdapter);

		// Dismissed in onPostExecute whether or not any record was found.
		gNowLoadingDialog.show();

		// Starting DataBase Loading
		gSignalRecordDaysDatabaseLoading = new SignalRecordDaysDatabaseLoading();
		gSignalRecordDaysDatabaseLoading.execute();

		// Location-update broadcasts received before gLoadingDone is set are ignored by the
		// receiver.
		IntentFilter intentFilter = new IntentFilter(
				INTENTFILTERREQUESTUPDATEDBFILEINFO);
		intentFilter.addAction(INTENTFILTERUPDATECURRENTLACCIDLATLON);
		intentFilter.addAction(INTENTFILTERUPGRADINGDB);
		registerReceiver(RemoveOrChangeDBFileItemReceiver, intentFilter);

		IntentFilter intentFilterDestroy = new IntentFilter(
				INTENTFILTERDESTROYACTIVITY);
		registerReceiver(DestroyActivityReceiver, intentFilterDestroy);

		gShownMessage = false;
	}

	/**
	 * Deletes one day's database and its cached map previews, then drops the row at index from
	 * FileNames. The row's yyyy/MM/dd date is turned back into the file name first: a month of 03
	 * becomes 3 and the slashes become underscores, giving RecordDataBase_yyyy_3_dd.db. Previews
	 * go first because their file names are rebuilt from the coordinates stored in that database.
	 */
	private void RemoveFileListIndexItem(ArrayList<SignalRecordDayItem> FileNames,
			SignalRecordDaysViewAdapter FileNamesViewAdapter, ListView FileNamesListView, int index) {

		File cacheDir;
		// The map preview cache folder, as ImageLoader chooses it
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory(),
					"PhoneSignalNotifierMapCache");
		} else {
			cacheDir = getCacheDir();
		}

		// Remove the cached map previews of this day's records
		String FileNameToDelete = "RecordDataBase" + DELIMITER_IN_FILE
				+ ConvertForFile(FileNames.get(index).getDate()).replace(DELIMITER_IN_LIST, DELIMITER_IN_FILE)
				+ ".db";
		SignalBreadcrumbsDatabaseAdapter SignalRecordDaysDataBaseAdapter = new SignalBreadcrumbsDatabaseAdapter(
				gContext, FileNameToDelete);
		try {
			SignalRecordDaysDataBaseAdapter.open();
			Cursor cursor = SignalRecordDaysDataBaseAdapter
					.getAllSignalBreadcrumbsCursor();

			if (cursor != null) {
				// Walks the records from last to first; each preview file is named by the decimal
				// hash code of the rebuilt URL string.
				if (cursor.moveToLast()) {
					do {
						if (cacheDir.exists()) {
							// Builds one preview URL per record from its latitude and longitude.
							String previewUrl = "http://maps.googleapis.com/maps/api/staticmap?zoom=8&size=100x100&markers=size:mid|color:red|"
									+ cursor.getDouble(SignalBreadcrumbsDatabaseAdapter.COLUMN_LATITUDE)
									+ ","
									+ cursor.getDouble(SignalBreadcrumbsDatabaseAdapter.COLUMN_LONGITUDE) + "&sensor=false";
							File previewFile = new File(cacheDir, String.valueOf(previewUrl.hashCode()));
							previewFile.delete();
						}
					} while (cursor.moveToPrevious());
				}
				cursor.close();
			}
		} catch (SQLiteException e) {
			Log.i(TAG,
					"SQLiteException is occured in SignalRecordDaysDataBaseViewActivity");
		} finally {
			if (SignalRecordDaysDataBaseAdapter != null) {
				SignalRecordDaysDataBaseAdapter.close();
			}
		}

		// getDir prefixes the name with "app_"; removing it gives the folder the app's SQLite
		// databases are stored in.
		String DataBaseFolderName = gContext.getDir("databases", Context.MODE_PRIVATE)
				.getAbsolutePath().replace("app_", "");
		File ToDeleteFile = new File(DataBaseFolderName, FileNameToDelete);
		if (ToDeleteFile.delete() == false)
			Log.i(TAG, "Error occured on deleting " + DataBaseFolderName
					+ "/" + FileNameToDelete);
		// SQLite keeps a rollback journal beside the database under this name; a missing journal
		// only logs.
		File ToDeleteJournalFile = new File(DataBaseFolderName,
				FileNameToDelete + "-journal");
		if (ToDeleteJournalFile.delete() == false)
			Log.i(TAG, "Journal file delete error");

		// An emptied list gets a dateless placeholder row with its click listeners removed, since
		// that row has no file to open or delete.
		FileNames.remove(index);

		if (FileNames.size() == 0) {

			FileNames.add(new SignalRecordDayItem(null, 0));
			FileNamesListView.setOnItemClickListener(null);
			FileNamesListView.setOnItemLongClickListener(null);
		}

		FileNamesViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Opens the day view for the current day's row; "today" is true only from this list.
	 */
	private OnItemClickListener LatestOnItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			gSelectedItemIndex = position;

			Intent intent = new Intent(gContext,
					SignalRecordDayActivity.class);

			gFileNameToSend = "RecordDataBase" + DELIMITER_IN_FILE
					+ ConvertForFile(gLatestViewFileName.get(gSelectedItemIndex).getDate())
							.replace(DELIMITER_IN_LIST, DELIMITER_IN_FILE) + ".db";

			intent.putExtra("filename", gFileNameToSend);
			intent.putExtra("today", true);
			startActivity(intent);
		}
	};

	/**
	 * Asks before deleting; the position is kept in gSelectedItemIndex, which the Yes handler
	 * reads when pressed.
	 */
	private OnItemLongClickListener LatestOnItemLongClickListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			gSelectedItemIndex = position;

			AlertDialog deleteDialog = new AlertDialog.Builder(gContext)
					.create();

			deleteDialog.setTitle(R.string.want_to_delete);
			deleteDialog.setIcon(R.drawable.trashcan);
			deleteDialog.setCancelable(true);
			deleteDialog.setButton(getString(R.string.yes),
					new Dialog.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// The today list holds one row, so the removal leaves the placeholder;
							// its fields are reset again and REMOVED_TODAY tells other components
							// the current day's database is gone.
							RemoveFileListIndexItem(gLatestViewFileName,
									gLatestFileNameViewAdapter,
									gLatestFileNameListView,
									gSelectedItemIndex);

							// Today's Data Item handling
							gLatestViewFileName.get(0).setDate(null);
							gLatestViewFileName.get(0).setDataCount(0);
							gLatestFileNameListView.setOnItemClickListener(null);
							gLatestFileNameListView
									.setOnItemLongClickListener(null);
							gLatestFileNameViewAdapter.notifyDataSetChanged();

							gContext.sendBroadcast(new Intent(
									INTENTFILTERREMOVEDTODAY));
						}
					});
			// Any AlertDialog button dismisses the dialog, so the No handler needs no body.
			deleteDialog.setButton2(getString(R.string.no),
					new Dialog.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			deleteDialog.show();
			return true;
		}
	};

	/**
	 * Same as the today click but for older rows, with "today" false.
	 */
	private OnItemClickListener OldOnItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			gSelectedItemIndex = position;

			gFileNameToSend = "RecordDataBase" + DELIMITER_IN_FILE
					+ ConvertForFile(gOldViewFileNames.get(gSelectedItemIndex).getDate())
							.replace(DELIMITER_IN_LIST, DELIMITER_IN_FILE) + ".db";

			Intent intent = new Intent(gContext,
					SignalRecordDayActivity.class);
			intent.putExtra("filename", gFileNameToSend);
			intent.putExtra("today", false);

			startActivity(intent);
		}
	};

	/**
	 * Deletes an older day after confirmation; unlike the today list, no broadcast is sent.
	 */
	private OnItemLongClickListener OldOnItemLongClickListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			gSelectedItemIndex = position;

			AlertDialog deleteDialog = new AlertDialog.Builder(gContext)
					.create();

			deleteDialog.setTitle(R.string.want_to_delete);
			deleteDialog.setIcon(R.drawable.trashcan);
			deleteDialog.setCancelable(true);
			deleteDialog.setButton(getString(R.string.yes),
					new Dialog.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							RemoveFileListIndexItem(gOldViewFileNames,
									gOldFileNamesViewAdapter,
									gOldFileNamesListView, gSelectedItemIndex);
						}
					});
			deleteDialog.setButton2(getString(R.string.no),
					new Dialog.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			deleteDialog.show();
			return true;
		}
	};

	/**
	 * Fields hold values from the last intent, so an update without an "array" extra reuses the
	 * previous count.
	 */
	private BroadcastReceiver RemoveOrChangeDBFileItemReceiver = new BroadcastReceiver() {

		String filename;
		boolean remove;
		ArrayList<SignalBreadcrumb> dayBreadcrumblist;
		int count;

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(INTENTFILTERREQUESTUPDATEDBFILEINFO)) {

				filename = intent.getStringExtra("filename");
				remove = intent.getBooleanExtra("remove", false);
				dayBreadcrumblist = intent.getParcelableArrayListExtra("array");

				if (dayBreadcrumblist != null)
					count = dayBreadcrumblist.size();

				if (filename != null) {

					// The prefix is stripped first because it holds an underscore; then
					// underscores become slashes, .db is dropped and the month padded, so
					// RecordDataBase_yyyy_3_dd.db becomes yyyy/03/dd.
					filename = filename.replace("RecordDataBase"
							+ DELIMITER_IN_FILE, "");
					filename = filename.replace(DELIMITER_IN_FILE, DELIMITER_IN_LIST);
					filename = filename.replace(".db", "");
					filename = ConvertForSort(filename);

					// The today row is checked first: a match with remove set turns it into the
					// placeholder, otherwise only its count changes, and the search stops.
					if (gLatestViewFileName.get(0).getDate() != null && gLatestViewFileName.get(0).getDate().equals(filename)) {

						if (remove) {

							gLatestViewFileName.get(0).setDate(null);
							gLatestViewFileName.get(0).setDataCount(0);
							gLatestFileNameListView.setOnItemClickListener(null);
							gLatestFileNameListView
									.setOnItemLongClickListener(null);
						} else {

							gLatestViewFileName.get(0).setDataCount(count);
						}

						gLatestFileNameViewAdapter.notifyDataSetChanged();

						return;
					}

					// Then older rows: removing the last one restores the placeholder with
					// listeners cleared. A name matching no row changes nothing.
					for (int i = 0; i < gOldViewFileNames.size(); i++) {
						if (gOldViewFileNames.get(i).getDate() != null && gOldViewFileNames.get(i).getDate().equals(filename)) {

							if (remove) {

								gOldFileNamesViewAdapter.remove(gOldViewFileNames.get(i));

								if (gOldFileNamesViewAdapter.isEmpty()) {

									gOldFileNamesViewAdapter
											.add(new SignalRecordDayItem(null, 0));
									gOldFileNamesListView.setOnItemClickListener(null);
									gOldFileNamesListView
											.setOnItemLongClickListener(null);
								}
							} else {

								gOldViewFileNames.get(i).setDataCount(count);
							}

							gOldFileNamesViewAdapter.notifyDataSetChanged();
							return;
						}
					}
				}
			} else if (intent.getAction().equals(
					INTENTFILTERUPDATECURRENTLACCIDLATLON)) {

				// Current-day update: skipped before loading ends or when it carries no records,
				// and Day only matches rows in the same yyyy/MM/dd form.
				String Day = intent.getStringExtra("day");

				ArrayList<SignalBreadcrumb> SignalBreadcrumbList = intent
						.getParcelableArrayListExtra("recordarray");
				if (SignalBreadcrumbList != null) {

					count = intent.getParcelableArrayListExtra("recordarray")
							.size();
					Log.i(TAG, "Day is " + Day + " count is " + count);
					if (gLoadingDone) {
						if (count != 0) {

							if (!gLatestViewFileName.isEmpty()) {
								Log.i(TAG,
										"gLatestViewFileName is "
												+ gLatestViewFileName.get(0).getDate());

								// A different date in the today row means the day changed: any
								// older row already holding Day is dropped and the previous today
								// row moves to the top of the older list. A placeholder today row
								// is not moved.
								if (gLatestViewFileName.get(0).getDate() != null
										&& !gLatestViewFileName.get(0).getDate()
												.equals(Day)) {
									for (int i = 0; i < gOldViewFileNames.size(); i++) {

										if (Day.equals(gOldViewFileNames.get(i)
												.getDate())) {

											gOldViewFileNames.remove(i);
											break;
										}
									}
									gOldViewFileNames.add(0, gLatestViewFileName.get(0));
									gOldFileNamesViewAdapter.notifyDataSetChanged();
								}
							}
							// The today row is then replaced by Day and its count, and its
							// listeners restored, undoing any placeholder state.
							gLatestFileNameViewAdapter.clear();
							gLatestViewFileName.clear();
							gLatestViewFileName.add(new SignalRecordDayItem(Day.toString(), count));

							gLatestFileNameViewAdapter.notifyDataSetChanged();
							gLatestFileNameListView
									.setOnItemClickListener(LatestOnItemClickListener);
							gLatestFileNameListView
									.setOnItemLongClickListener(LatestOnItemLongClickListener);
						}
					}
				}
			} else if (intent.getAction().equals(INTENTFILTERUPGRADINGDB)) {

				// Reuses the loading dialog for an upgrade message and closes it five seconds
				// later without waiting for any further broadcast.
				if (gNowLoadingDialog != null) {

					gNowLoadingDialog
							.setMessage(getString(R.string.upgrading_database));
					if (!gNowLoadingDialog.isShowing())
						gNowLoadingDialog.show();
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
	 * Pads the month to two digits so row dates compare and sort as strings, e.g. yyyy/3/dd
	 * becomes yyyy/03/dd; returns null when the text doesn't parse.
	 */
	private String ConvertForSort(String Viewname) {

		SimpleDateFormat format = new SimpleDateFormat("yyyy/M/dd", Locale.US);
		Date d;
		try {
			d = format.parse(Viewname);
		} catch (ParseException e) {

			return null;
		}

		format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		return format.format(d);
	}

	/**
	 * Inverse of ConvertForSort: drops the month's leading zero to match file names, so yyyy/03/dd
	 * becomes yyyy/3/dd; returns null when the text doesn't parse.
	 */
	private String ConvertForFile(String Filename) {

		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		Date d;
		try {
			d = format.parse(Filename);
		} catch (ParseException e) {

			return null;
		}

		format = new SimpleDateFormat("yyyy/M/dd", Locale.US);
		return format.format(d);
	}

	// Finish this activity on a destroy request
	public BroadcastReceiver DestroyActivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(INTENTFILTERDESTROYACTIVITY))
				finish();
		}
	};

	/**
	 * Counts the record databases off the UI thread and fills the lists on it in onPostExecute;
	 * returns true only if at least one non-empty database was found.
	 */
	private class SignalRecordDaysDatabaseLoading extends
			AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			String DataBaseFolderName = gContext.getDir("databases", Context.MODE_PRIVATE)
					.getAbsolutePath().replace("app_", "");
			File root = new File(DataBaseFolderName);

			// Sort String array
			String[] fileNames = root.list();
			String[] SortedFileNames = null;
			List<String> sortedlist;

			Boolean result = false;

			if (fileNames != null) {

				Arrays.sort(fileNames);

				SortedFileNames = new String[fileNames.length];

				// Reverses the ascending sort; the final order still comes from the date sort
				// below, because names with one-digit months, such as _3_ against _12_, don't sort
				// by date.
				for (int i = fileNames.length - 1, j = 0; i > -1; i--, j++)
					SortedFileNames[j] = fileNames[i];

				sortedlist = new ArrayList<String>();
				Collections.addAll(sortedlist, SortedFileNames);

				String temp = null;

				if (!sortedlist.isEmpty()) {

					for (int i = 0; i < sortedlist.size(); i++) {
						temp = sortedlist.get(i);
						// Only record databases are opened, never their journals.
						if (temp.contains("RecordDataBase" + DELIMITER_IN_FILE)
								&& !temp.contains("-journal")) {
							gSignalRecordDaysDataBaseAdapter = new SignalBreadcrumbsDatabaseAdapter(
									gContext, temp);
							try {
								gSignalRecordDaysDataBaseAdapter.open();
								Cursor c = gSignalRecordDaysDataBaseAdapter
										.getAllSignalBreadcrumbsCursor();

								// Empty databases are deleted with their journals and never
								// listed.
								if (c.getCount() == 0) {

									String ZeroDataBaseFolderName = gContext.getDir(
											"databases", Context.MODE_PRIVATE)
											.getAbsolutePath()
											.replace("app_", "");
									Log.i(TAG,
											"Trying to remove the empty file : "
													+ ZeroDataBaseFolderName
													+ "/" + temp);
									File ToDeleteFile = new File(
											ZeroDataBaseFolderName, temp);
									if (ToDeleteFile.delete() == false)
										Log.i(TAG, "File delete error");
									File ToDeleteJournalFile = new File(
											ZeroDataBaseFolderName, temp
													+ "-journal");
									if (ToDeleteJournalFile.delete() == false)
										Log.i(TAG, "Journal file delete error");

									sortedlist.remove(temp);
									// The next name moved into this index
									i--;
								} else {

									// The raw file name is stored for now and turned into a date
									// after the loop.
									gOldFileNames
											.add(new SignalRecordDayItem(
													temp,
													c.getCount()));
								}

								c.close();
								gSignalRecordDaysDataBaseAdapter.close();
							} catch (SQLiteException e) {
								Log.i(TAG,
										"SQLiteException is occured in SignalRecordDaysDataBaseViewActivity");
								if (gSignalRecordDaysDataBaseAdapter != null) {
									gSignalRecordDaysDataBaseAdapter.close();
								}
							}
						}
					}
				}

				// Turns each stored file name into a padded yyyy/MM/dd date, as the receiver does.
				if (!gOldFileNames.isEmpty()) {
					for (SignalRecordDayItem entity : gOldFileNames) {
						String date = entity.getDate();
						date = date.replace("RecordDataBase" + DELIMITER_IN_FILE, "");
						date = date.replace(DELIMITER_IN_FILE, DELIMITER_IN_LIST);
						date = date.replace(".db", "");
						entity.setDate(ConvertForSort(date));
					}
				}

				// Sorts newest first by comparing the second item's date with the first's.
				Collections.sort(gOldFileNames,
						new Comparator<SignalRecordDayItem>() {

							private final Collator collator = Collator.getInstance();

							@Override
							public int compare(SignalRecordDayItem object1,
									SignalRecordDayItem object2) {

								return collator.compare(object2.getDate(), object1.getDate());
							}
						});

				result = !gOldFileNames.isEmpty();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (result) {

				Calendar mCalendar = Calendar.getInstance();
				DecimalFormat mDecimalFormat = new DecimalFormat("#00");

				// Today's date in the padded row form; Calendar.MONTH counts from zero, hence the
				// +1, and #00 pads month and day to two digits.
				String temp = mCalendar.get(Calendar.YEAR)
						+ DELIMITER_IN_LIST
						+ mDecimalFormat.format(mCalendar.get(Calendar.MONTH) + 1)
						+ DELIMITER_IN_LIST
						+ mDecimalFormat.format(mCalendar.get(Calendar.DAY_OF_MONTH));

				for (int i = 0; i < gOldFileNames.size(); i++) {

					// Moves the matching row to the today list and requests its current info; if
					// that empties the older rows, the adapter gets the placeholder directly and
					// the adding below adds nothing.
					if (temp.compareTo(gOldFileNames.get(i).getDate()) == 0) {

						gLatestViewFileName.add(gOldFileNames.get(i));
						gOldFileNames.remove(i);
						sendBroadcast(new Intent(
								INTENTFILTERREQUESTUPDATETODAYSDBINFO));

						if (gOldFileNames.isEmpty()) {

							gOldFileNamesViewAdapter
									.add(new SignalRecordDayItem(null, 0));
							gOldFileNamesListView.setOnItemClickListener(null);
							gOldFileNamesListView
									.setOnItemLongClickListener(null);
						}

						break;
					}
				}

				// Without a row for the current day, the today list shows the placeholder with
				// listeners removed.
				if (gLatestViewFileName.size() == 0) {

					gLatestViewFileName.add(new SignalRecordDayItem(null, 0));
					gLatestFileNameListView.setOnItemClickListener(null);
					gLatestFileNameListView.setOnItemLongClickListener(null);
				}

				// The adapter's addAll is used only from Honeycomb on; earlier versions add row by
				// row.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					for (int i = 0; i < gOldFileNames.size(); i++)
						gOldFileNamesViewAdapter.add(gOldFileNames.get(i));
				} else {

					gOldFileNamesViewAdapter.addAll(gOldFileNames);
				}

				gLatestFileNameViewAdapter.notifyDataSetChanged();
				gOldFileNamesViewAdapter.notifyDataSetChanged();

				gNowLoadingDialog.dismiss();

				findViewById(R.id.dbfilesmainlayout)
						.setVisibility(View.VISIBLE);

				// From here on, location updates may replace the today row.
				gLoadingDone = true;

				if (!gShownMessage) {

					gShownMessage = true;
					Toast.makeText(gContext,
							getString(R.string.long_click_to_delete),
							Toast.LENGTH_SHORT).show();
				}
			} else {

				// With no non-empty database there is nothing to show, so the activity closes.
				gNowLoadingDialog.dismiss();

				Toast.makeText(
						gContext,
						gContext.getString(R.string.no_daily_record__found),
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	@Override
	protected void onRestart() {

		super.onRestart();
	}

	/**
	 * Each start clears the Back flag read by onStop, broadcasts REACTIVE three seconds later and
	 * starts trying to attach the shared ad view.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		gBackPressed = false;
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				sendBroadcast(new Intent(INTENTFILTERREACTIVE));
			}
		}, 3000);
		mAdViewAddHandler.post(mAdViewAddRunnable);
	}

	@Override
	public void onBackPressed() {

		gBackPressed = true;

		super.onBackPressed();
	}

	/**
	 * Detaches the shared ad view so another screen can take it, as a view can have only one
	 * parent; leaving other than by Back broadcasts TRIGGER_DESTROY.
	 */
	@Override
	protected void onStop() {
		mAdViewAddHandler.removeCallbacks(mAdViewAddRunnable);
		if (gAdViewDBLayout.getChildCount() != 0) {
			gAdViewDBLayout.removeView(SettingsActivity.gAdView);
		}

		if (!gBackPressed)
			sendBroadcast(new Intent(INTENTFILTERTRIGGERDESTROY));

		super.onStop();
	}

	/**
	 * Dismisses the dialog so its window isn't left on a finished activity, and unregisters both
	 * receivers registered in onCreate.
	 */
	@Override
	protected void onDestroy() {

		if (gNowLoadingDialog.isShowing())
			gNowLoadingDialog.dismiss();

		unregisterReceiver(RemoveOrChangeDBFileItemReceiver);
		unregisterReceiver(DestroyActivityReceiver);
		Log.i(TAG, "SignalRecordDataBaseViewActivity onDestroy");
		super.onDestroy();
	}

	/**
	 * Attaches the shared ad view once it exists and has no parent; otherwise retries every second
	 * until onStop removes the callback.
	 */
	private Runnable mAdViewAddRunnable = new Runnable() {

		@Override
		public void run() {
			if (SettingsActivity.gAdView != null
					&& SettingsActivity.gAdView.getParent() == null) {
				gAdViewDBLayout.addView(SettingsActivity.gAdView);
			} else {
				mAdViewAddHandler.postDelayed(mAdViewAddRunnable, 1000);
			}
		}
	};
}
