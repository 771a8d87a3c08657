/*
 * Runs the app's settings screen: each preference change is turned into a broadcast that carries
 * the new value, and broadcasts coming back keep the screen in step with the service and with
 * mobile data state. GPS-based recording needs the location provider, so a request made while GPS
 * is off is saved in a private preference file, the system location settings are opened, and the
 * request is applied in onStart or in the next onCreate. Options that need root on Lollipop and
 * later are first checked by running su off the main thread. After onStop, unless Back was
 * pressed, the activity finishes itself 30 seconds later unless a restart or a broadcast cancels
 * it. A banner ad view is kept in a static field and moved in and out of this layout.
 */
package com.valtavia.phonesignalnotifier;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class SettingsActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	/**
	 * Name of the private preference file that holds pending GPS recording requests and the
	 * TargetDataUsage limit, kept apart from the default preferences that back the checkboxes.
	 */
	private final String ETCSHAREDPREFERENCEFILE = "EtcPreferenceFile";
	/**
	 * App indexing client, connected in onStart and disconnected in onStop.
	 */
	private GoogleApiClient client;
	private static final String TAG = "PhoneSignalNotifier";
	/**
	 * Action strings for the broadcasts this screen sends and receives; a receiver only sees an
	 * intent whose action matches its filter exactly, so a change here must be made on the other
	 * side too.
	 */
	private final String INTENTFILTERRUNSERVICE = "com.valtavia.intent.action.RUN_SERVICE";
	private final String INTENTFILTERDESTROYEDSERVICE = "com.valtavia.intent.action.DESTROYED_SERVICE";
	private final String INTENTFILTERCHANGEDMOBILEDATA = "com.valtavia.intent.action.CHANGED_MOBILE_DATA";
	private final String INTENTFILTERSTOPSERVICE = "com.valtavia.intent.action.STOP_SERVICE";
	private final String INTENTFILTERSTARTSERVICE = "com.valtavia.intent.action.START_SERVICE";
	private final String INTENTFILTERNETWORKICON = "com.valtavia.intent.action.NETWORK_ICON";
	private final String INTENTFILTERRECEPTIONICON = "com.valtavia.intent.action.RECEPTION_ICON";
	private final String INTENTFILTERDATAACTIVITY = "com.valtavia.intent.action.DATA_ACTIVITY";
	private final String INTENTFILTERVIBRATOR = "com.valtavia.intent.action.VIBRATOR";
	private final String INTENTFILTERLONGVIBRATOR = "com.valtavia.intent.action.LONG_VIBRATOR";
	private final String INTENTFILTERKEEPVIBRATING = "com.valtavia.intent.action.KEEP_VIBRATING";
	private final String INTENTFILTERSOUNDALARM = "com.valtavia.intent.action.SOUND_ALARM";
	private final String INTENTFILTERTIMELIMIT = "com.valtavia.intent.action.TIME_LIMIT";
	private final String INTENTFILTERRECORDCELLTOWER = "com.valtavia.intent.action.RECORD_CELLTOWER";
	private final String INTENTFILTERRECORDSIGNAL = "com.valtavia.intent.action.RECORD_SIGNAL";
	private final String INTENTFILTERALLCRITICAL = "com.valtavia.intent.action.ALL_CRITICAL";
	private final String INTENTFILTER1XDISABLER = "com.valtavia.intent.action.1X_DISABLER";
	private final String INTENTFILTERMOBILELIMIT = "com.valtavia.intent.action.MOBILE_LIMIT";
	private final String INTENTFILTERWIFISTATUS = "com.valtavia.intent.action.WIFI_STATUS";
	private final String INTENTFILTERREACTIVE = "com.valtavia.intent.action.REACTIVE_ACTIVITY";
	private final String INTENTFILTERTRIGGERDESTROY = "com.valtavia.intent.action.TRIGGER_DESTROY";
	private final String INTENTFILTERDESTROYACTIVITY = "com.valtavia.intent.action.DESTROY_ACTIVITY";
	/**
	 * ID of the service's ongoing notification, cancelled here once the service reports that it
	 * was destroyed.
	 */
	private final int NOTIFICATIONUNIQUEID = 788332556;
	/**
	 * Delay in milliseconds (30000, i.e. 30 seconds) before a stopped activity finishes itself.
	 */
	private final long MAXWAITTIMETOFINISH = 30000L;
	/**
	 * Static reference to the live activity, set in onCreate; the static helpers and the finish
	 * runnable reach the activity through it.
	 */
	private static Context gContext;
	/**
	 * Cached mobile data state, used only below Lollipop; it is compared with the system value in
	 * onStart to spot changes made elsewhere.
	 */
	private boolean gDataEnabled;
	private SharedPreferences gEtcSharedPreferences;
	/**
	 * Set when the user agreed to turn on GPS for cell tower recording, so the option can be
	 * switched on once the user returns with GPS enabled.
	 */
	private boolean gRecordCellTowerRequested;
	private boolean gRecordSignalRequested;
	private boolean gGPSEnabled;
	private LocationManager gLocationManager;
	/**
	 * Set by Back so that onStop does not schedule the delayed finish, since the activity is
	 * already finishing.
	 */
	private boolean gBackPressed;
	/**
	 * Normally false; set to true only for the duration of the replayed onPreferenceChange call in
	 * RootCheckTask, so that call skips the root check.
	 */
	private boolean gRootGranted;
	/**
	 * Static and shared, so the same ad view can be attached by another screen; it is added here
	 * only while it has no parent.
	 */
	public static AdView gAdView;
	private RelativeLayout gAdViewSettingsLayout;

	private static Handler mAdPrepareHandler = new Handler();
	private static Handler mAdViewAddHandler = new Handler();
	private static Handler mDestroyHandler = new Handler();
	/**
	 * Finishes the activity through gContext; it is posted with a 30 second delay and cancelled by
	 * onRestart, onDestroy or a REACTIVE broadcast.
	 */
	private static Runnable mDestroyRunnable = new Runnable() {

		@Override
		public void run() {
			((Activity) gContext).finish();
		}
	};
	
	/**
	 * Handles the service lifecycle broadcasts and outside mobile data changes; it is registered
	 * in onCreate and unregistered in onDestroy.
	 */
	public BroadcastReceiver SettingsActivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The notification icon toggle is disabled while a start or stop request is pending,
			// so it is enabled again only here, once the service reports that it is running.
			if (intent.getAction().equals(INTENTFILTERRUNSERVICE)) {
				Log.i(TAG, "Service is started now, begin to show toggle menu");
				findPreference("notificationicon_preference").setEnabled(true);
				findPreference("browse_staticstics_preference").setEnabled(true);
			} else if ((intent.getAction().equals(INTENTFILTERDESTROYEDSERVICE))) {
				Log.i(TAG, "Service is destroyed now, begin to show toggle menu");
				NotificationManager manager = (NotificationManager) context
						.getSystemService(NOTIFICATION_SERVICE);
				// Removes the leftover notification of a service that no longer runs, then lets
				// the user start it again.
				manager.cancel(NOTIFICATIONUNIQUEID);
				findPreference("notificationicon_preference").setEnabled(true);
			} else if ((intent.getAction().equals(INTENTFILTERCHANGEDMOBILEDATA))) {
				Log.i(TAG, "Mobile data status was changed outside settings");
				// The mobile data checkbox is removed from the screen on Lollipop and later, so it
				// is synced only on older versions; the preference is written before setChecked so
				// both agree.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					if (intent.getBooleanExtra("mobiledata", false) == true) {
						gDataEnabled = true;
						PreferenceManager.getDefaultSharedPreferences(gContext)
								.edit()
								.putBoolean("mobiledata_preference", true)
								.commit();
						((CheckBoxPreference) findPreference("mobiledata_preference"))
								.setChecked(true);
					} else {
						gDataEnabled = false;
						PreferenceManager.getDefaultSharedPreferences(gContext)
								.edit()
								.putBoolean("mobiledata_preference", false)
								.commit();
						((CheckBoxPreference) findPreference("mobiledata_preference"))
								.setChecked(false);
					}
				}
			}

		}
	};
	
	/**
	 * Lets other components cancel (REACTIVE_ACTIVITY) or schedule (TRIGGER_DESTROY) the delayed
	 * finish.
	 */
	public BroadcastReceiver DestroyActivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(INTENTFILTERREACTIVE)) {
				mDestroyHandler.removeCallbacks(mDestroyRunnable);
			} else if ((intent.getAction().equals(INTENTFILTERTRIGGERDESTROY))) {
				// postDelayed does not replace an earlier post, so repeated triggers can queue
				// more than one finish.
				mDestroyHandler.postDelayed(mDestroyRunnable, MAXWAITTIMETOFINISH);
			} 

		}
	};


	@TargetApi(11)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		gContext = this;
		// Reads the GPS recording requests saved before the user was sent to the location
		// settings, then deletes them so each request is applied at most once.
		gEtcSharedPreferences = getSharedPreferences(ETCSHAREDPREFERENCEFILE,
				MODE_PRIVATE);
		gRecordCellTowerRequested = gEtcSharedPreferences.getBoolean("recordcelltowerrequested", false);
		gRecordSignalRequested = gEtcSharedPreferences.getBoolean("recordsignalrequested", false);
		gEtcSharedPreferences.edit().remove("recordcelltowerrequested").remove("recordsignalrequested").commit();

		gGPSEnabled = false;
		gLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		try {
			// A failing provider query leaves gGPSEnabled false, which the next step treats like
			// GPS being off.
			gGPSEnabled = gLocationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		// Without GPS, both recording options are switched off in the preferences and the service
		// is told, even if the user had enabled them earlier.
		if (gGPSEnabled == false) {
			if (PreferenceManager.getDefaultSharedPreferences(gContext)
					.getBoolean("record_celltower_preference", false) == true) {
				PreferenceManager.getDefaultSharedPreferences(gContext).edit()
						.putBoolean("record_celltower_preference", false)
						.commit();
				Intent intent = new Intent(INTENTFILTERRECORDCELLTOWER);
				intent.putExtra("recordcelltower", false);
				sendBroadcast(intent);
			}
			if (PreferenceManager.getDefaultSharedPreferences(gContext)
					.getBoolean("record_signal_preference", false) == true) {
				PreferenceManager.getDefaultSharedPreferences(gContext).edit()
						.putBoolean("record_signal_preference", false)
						.commit();
				Intent intent = new Intent(INTENTFILTERRECORDSIGNAL);
				intent.putExtra("recordsignal", false);
				sendBroadcast(intent);
			}
		} else {
			// With GPS on, only the saved requests are honoured; each one stores true and tells
			// the service to start recording.
			if (gRecordCellTowerRequested == true) {
				PreferenceManager.getDefaultSharedPreferences(gContext).edit()
						.putBoolean("record_celltower_preference", true)
						.commit();
				Intent intent = new Intent(INTENTFILTERRECORDCELLTOWER);
				intent.putExtra("recordcelltower", true);
				sendBroadcast(intent);
			}
			if (gRecordSignalRequested == true) {
				PreferenceManager.getDefaultSharedPreferences(gContext).edit()
						.putBoolean("record_signal_preference", true).commit();
				Intent intent = new Intent(INTENTFILTERRECORDSIGNAL);
				intent.putExtra("recordsignal", true);
				sendBroadcast(intent);
			}
		}
		// Clears the requests before the preference screen is built, so onStart does not apply
		// them a second time.
		gRecordCellTowerRequested = false;
		gRecordSignalRequested = false;
		// The preferences are inflated from XML before any findPreference call below, which would
		// return null otherwise.
		addPreferencesFromResource(R.xml.settingpreference);
		setContentView(R.layout.settingslayout);
		
		// Container that the shared ad view is put into from onStart.
		gAdViewSettingsLayout = (RelativeLayout)findViewById(R.id.AdviewLayoutSettings);

		
		// Both receivers are registered here and unregistered only in onDestroy, so they keep
		// working while the activity is stopped.
		IntentFilter intentFilter = new IntentFilter(INTENTFILTERRUNSERVICE);
		intentFilter.addAction(INTENTFILTERDESTROYEDSERVICE);
		intentFilter.addAction(INTENTFILTERCHANGEDMOBILEDATA);
		registerReceiver(SettingsActivityReceiver, intentFilter);
		IntentFilter mIntentFilter = new IntentFilter(INTENTFILTERREACTIVE);
		mIntentFilter.addAction(INTENTFILTERTRIGGERDESTROY);
		registerReceiver(DestroyActivityReceiver, mIntentFilter);

		// Below Lollipop the current data state is read through a hidden method; on later versions
		// the data toggle is taken off the screen.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			gDataEnabled = getMobileDataEnabled();
		} else {
			((PreferenceCategory) findPreference("mobile_data_option_category"))
					.removePreference(findPreference("mobiledata_preference"));
		}
		// Non-CDMA phones lose the voice priority option; the else branch is reached only on CDMA
		// phones, where the second test is then always true, so cell tower recording is disabled
		// there.
		if (((TelephonyManager) getSystemService(TELEPHONY_SERVICE))
				.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
			findPreference("voicepriority_preference").setEnabled(false);
		} else if (((TelephonyManager) getSystemService(TELEPHONY_SERVICE))
				.getPhoneType() != TelephonyManager.PHONE_TYPE_GSM) {
			findPreference("record_celltower_preference").setEnabled(false);
		}
		// Statistics can be browsed only while the notification icon (the service) option is on.
		if (PreferenceManager.getDefaultSharedPreferences(gContext).getBoolean(
				"notificationicon_preference", false) == false) {
			findPreference("browse_staticstics_preference").setEnabled(false);
		}
		// Every option that is handled in onPreferenceChange gets this activity as its listener; a
		// key without a listener is saved with no broadcast.
		findPreference("notificationicon_preference")
				.setOnPreferenceChangeListener(this);
		findPreference("receptionicon_preference")
				.setOnPreferenceChangeListener(this);
		findPreference("networkicon_preference").setOnPreferenceChangeListener(
				this);
		findPreference("notificationiconactivity_preference")
				.setOnPreferenceChangeListener(this);
		findPreference("vibrator_preference").setOnPreferenceChangeListener(
				this);
		findPreference("longvibrator_preference")
				.setOnPreferenceChangeListener(this);
		findPreference("keepvibrating_preference")
				.setOnPreferenceChangeListener(this);
		findPreference("soundalarm_preference")
				.setOnPreferenceChangeListener(this);
		findPreference("timelimit_preference").setOnPreferenceChangeListener(
				this);
		findPreference("record_celltower_preference")
				.setOnPreferenceChangeListener(this);
		findPreference("record_signal_preference")
				.setOnPreferenceChangeListener(this);
		findPreference("view_all_critical_record_preference")
				.setOnPreferenceChangeListener(this);
		findPreference("voicepriority_preference").setOnPreferenceChangeListener(
				this);
		findPreference("mobilelimit_preference").setOnPreferenceChangeListener(
				this);
		// The mobile data preference exists only below Lollipop, as it was removed above on later
		// versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
		findPreference("mobiledata_preference").setOnPreferenceChangeListener(
				this);
		}
		findPreference("wifi_preference").setOnPreferenceChangeListener(
				this);
		// Builds the credit title from the version label and the package version name, using
		// "?.??" if the package info cannot be found.
		String creditVersion = getString(R.string.version) + " ";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			creditVersion += pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			creditVersion += "?.??";
		}
		findPreference("credit_category").setTitle(creditVersion);
		// Creating the ad view is posted to a handler so it runs after onCreate returns, on the
		// looper that the handler is bound to.
		mAdPrepareHandler.post(mAdPrepareRunnable);

		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	/**
	 * Creates a new smart banner ad view, stores it in the static field and begins loading an ad;
	 * it is attached later by mAdViewAddRunnable.
	 */
	private void AdPrepare() {
		// Create an ad.
		gAdView = new AdView(this);
		gAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		gAdView.setAdSize(AdSize.SMART_BANNER);
		gAdView.setAdListener(new AdListener() {
			
		});

		

		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Start loading the ad in the background.
		gAdView.loadAd(adRequest);
		
	}
	
	private Runnable mAdPrepareRunnable = new Runnable() {

		@Override
		public void run() {
			AdPrepare();
		}
	};

	// Attaches the shared ad view once it is free, otherwise retries later.
	private Runnable mAdViewAddRunnable = new Runnable() {

		@Override
		public void run() {
			// The ad view can have only one parent, so while another layout still holds it (or
			// while it does not exist yet) the check is tried again every 3000 ms until onStop
			// removes the callback.
			if (gAdView != null && gAdView.getParent() == null) {
				gAdViewSettingsLayout.addView(gAdView);
			} else {
				mAdViewAddHandler.postDelayed(mAdViewAddRunnable, 3000);
			}
		}
	};
	
	@Override
	protected void onRestart() {
		// Coming back before the 30 seconds are up keeps the activity alive.
		mDestroyHandler.removeCallbacks(mDestroyRunnable);
		super.onRestart();
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		client.connect();
		
		// Reset on each start so a later onStop can schedule the delayed finish again.
		gBackPressed = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
		// Catches changes to mobile data made while this screen was hidden, then updates both the
		// stored preference and the checkbox.
		if (gDataEnabled != getMobileDataEnabled()) {
			gDataEnabled = getMobileDataEnabled();
			if (gDataEnabled == true) {
				PreferenceManager
						.getDefaultSharedPreferences(gContext).edit()
						.putBoolean("mobiledata_preference", true).commit();
			} else {
				PreferenceManager
						.getDefaultSharedPreferences(gContext).edit()
						.putBoolean("mobiledata_preference", false).commit();
			}
			((CheckBoxPreference) findPreference("mobiledata_preference")).setChecked(gDataEnabled);
		}
		}
		try {
			// Runs when the GPS state changed since the last check or a recording request is
			// pending, such as after the user came back from the location settings opened by the
			// dialog.
			if ((gGPSEnabled != gLocationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER))
					|| (gRecordCellTowerRequested == true)
					|| (gRecordSignalRequested == true)) {
				gGPSEnabled = gLocationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if (gGPSEnabled == true) {
					// Each pending request stores true, tells the service and deletes its saved
					// copy in the private file.
					if (gRecordCellTowerRequested == true) {
						PreferenceManager
						.getDefaultSharedPreferences(gContext).edit()
						.putBoolean("record_celltower_preference", true).commit();
						Intent intent = new Intent(INTENTFILTERRECORDCELLTOWER);
						intent.putExtra("recordcelltower", true);
						sendBroadcast(intent);
						gEtcSharedPreferences.edit().remove("recordcelltowerrequested").commit();
					}
					if (gRecordSignalRequested == true) {
						PreferenceManager
						.getDefaultSharedPreferences(gContext).edit()
						.putBoolean("record_signal_preference", true).commit();
						Intent intent = new Intent(INTENTFILTERRECORDSIGNAL);
						intent.putExtra("recordsignal", true);
						sendBroadcast(intent);
						gEtcSharedPreferences.edit().remove("recordsignalrequested").commit();
					}
					// The checkboxes are refreshed from the stored values because the values were
					// written directly and not through the preferences themselves.
					if ((gRecordCellTowerRequested == true) ||
							(gRecordSignalRequested == true)) {
						((CheckBoxPreference) findPreference("record_celltower_preference")).setChecked(PreferenceManager.getDefaultSharedPreferences(gContext).getBoolean("record_celltower_preference", false));
						((CheckBoxPreference) findPreference("record_signal_preference")).setChecked(PreferenceManager.getDefaultSharedPreferences(gContext).getBoolean("record_signal_preference", false));
					}
				} else {
					// GPS is off (either never turned on or turned off since), so both recording
					// options are forced off, the service is told and any pending request is
					// dropped.
					PreferenceManager
							.getDefaultSharedPreferences(gContext).edit()
							.putBoolean("record_signal_preference", false).commit();
					Intent intent = new Intent(INTENTFILTERRECORDSIGNAL);
					intent.putExtra("recordsignal", false);
					sendBroadcast(intent);
					PreferenceManager
							.getDefaultSharedPreferences(gContext).edit()
							.putBoolean("record_celltower_preference", false).commit();
					Intent intent2 = new Intent(INTENTFILTERRECORDCELLTOWER);
					intent2.putExtra("recordcelltower", false);
					sendBroadcast(intent2);
					((CheckBoxPreference) findPreference("record_signal_preference")).setChecked(false);
					((CheckBoxPreference) findPreference("record_celltower_preference")).setChecked(false);
					gEtcSharedPreferences.edit().remove("recordcelltowerrequested").remove("recordsignalrequested").commit();
				}
				gRecordCellTowerRequested = false;
				gRecordSignalRequested = false;
			}
		} catch (Exception ex) {
		}
		
		// Attaches the shared ad view now, or retries until it is free.
		mAdViewAddHandler.post(mAdViewAddRunnable);
		Action viewAction = Action.newAction(
				  Action.TYPE_VIEW,
				  "Settings Page",
				  Uri.parse("http://host/path"),
				  Uri.parse("android-app://com.valtavia.phonesignalnotifier/http/host/path")
				);
				AppIndex.AppIndexApi.start(client, viewAction);
	}

	@Override
	public void onBackPressed() {
		// Marks the exit as intentional so that onStop does not schedule the delayed finish.
		gBackPressed = true;
		super.onBackPressed();
		
	}

	@Override
	protected void onStop() {
		// Stops any pending retry and detaches the ad view so another screen can take it.
		mAdViewAddHandler.removeCallbacks(mAdViewAddRunnable);
		if (gAdViewSettingsLayout.getChildCount() != 0) {
		gAdViewSettingsLayout.removeView(gAdView);
		}
		// If the user left by any means other than Back (e.g. Home), the activity finishes itself
		// after 30 seconds unless restarted first.
		if (gBackPressed == false) {
		mDestroyHandler.postDelayed(mDestroyRunnable, MAXWAITTIMETOFINISH);
		}
		super.onStop();
		
		Action viewAction = Action.newAction(
				  Action.TYPE_VIEW,
				  "Settings Page",
				  Uri.parse("http://host/path"),
				  Uri.parse("android-app://com.valtavia.phonesignalnotifier/http/host/path")
				);
				AppIndex.AppIndexApi.end(client, viewAction);
		client.disconnect();
	}


	@Override
	protected void onDestroy() {
		// Removes the callbacks that the static handlers still hold, so nothing runs against this
		// destroyed activity.
		mAdPrepareHandler.removeCallbacks(mAdPrepareRunnable);
		mDestroyHandler.removeCallbacks(mDestroyRunnable);
		unregisterReceiver(SettingsActivityReceiver);
		unregisterReceiver(DestroyActivityReceiver);
		// Announces that this screen is gone, after its own receivers were unregistered, so it
		// does not receive its own broadcast.
		sendBroadcast(new Intent(INTENTFILTERDESTROYACTIVITY));
		Log.i(TAG, "SetttingsActivity onDestroy");
		super.onDestroy();
	}

	/**
	 * Turns a change of any of the listed preferences into a broadcast whose boolean extra carries
	 * the new value; returning true lets the preference store the value, returning false rejects
	 * it for now, as when a GPS dialog or a root check must come first.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean result = false;
		// The three notification icon options are looked up together so that at least one of them
		// stays on.
		CheckBoxPreference receptionIconPref = (CheckBoxPreference) findPreference("receptionicon_preference");
		CheckBoxPreference networkIconPref = (CheckBoxPreference) findPreference("networkicon_preference");
		CheckBoxPreference dataActivityPref = (CheckBoxPreference) findPreference("notificationiconactivity_preference");
		if (preference.getKey().compareTo("notificationicon_preference") == 0) {
			if (newValue.equals(false)) {
				// Start and stop both disable the toggle until the service confirms by broadcast,
				// so the user cannot send another request in the meantime.
				sendBroadcast(new Intent(INTENTFILTERSTOPSERVICE));
				preference.setEnabled(false);
				findPreference("browse_staticstics_preference").setEnabled(false);
			} else {
				sendBroadcast(new Intent(INTENTFILTERSTARTSERVICE));
				preference.setEnabled(false);
			}
			result = true;
		} else if (preference.getKey().compareTo("receptionicon_preference") == 0) {
			Intent intent = new Intent(INTENTFILTERRECEPTIONICON);
			if (newValue.equals(false)) {
				intent.putExtra("receptionicon", false);
				// Turning off the reception icon while the network and data activity icons are
				// both off switches the network icon on; the next two branches do the same from
				// network to data activity and from data activity to reception, so the last icon
				// is never lost.
				if ((!networkIconPref.isChecked()) && (!dataActivityPref.isChecked())) {
					networkIconPref.setChecked(true);
					Intent intent2 = new Intent(INTENTFILTERNETWORKICON);
					intent2.putExtra("networkicon", true);
					sendBroadcast(intent2);
				}
			} else {
				intent.putExtra("receptionicon", true);
			}
			sendBroadcast(intent);
			result = true;
		} else if (preference.getKey().compareTo("networkicon_preference") == 0) {
			Intent intent = new Intent(INTENTFILTERNETWORKICON);
			if (newValue.equals(false)) {
				intent.putExtra("networkicon", false);
				if ((!receptionIconPref.isChecked()) && (!dataActivityPref.isChecked())) {
					dataActivityPref.setChecked(true);
					Intent intent2 = new Intent(INTENTFILTERDATAACTIVITY);
					intent2.putExtra("dataactivity", true);
					sendBroadcast(intent2);
				}
			} else {
				intent.putExtra("networkicon", true);
			}
			sendBroadcast(intent);
			result = true;
		} else if (preference.getKey().compareTo("notificationiconactivity_preference") == 0) {
			Intent intent = new Intent(INTENTFILTERDATAACTIVITY);
			if (newValue.equals(false)) {
				intent.putExtra("dataactivity", false);
				if ((!receptionIconPref.isChecked()) && (!networkIconPref.isChecked())) {
					receptionIconPref.setChecked(true);
					Intent intent2 = new Intent(INTENTFILTERRECEPTIONICON);
					intent2.putExtra("receptionicon", true);
					sendBroadcast(intent2);
				}
			} else {
				intent.putExtra("dataactivity", true);
			}
			sendBroadcast(intent);
			result = true;
		} else if (preference.getKey().compareTo("vibrator_preference") == 0) {
			Intent intent = new Intent(INTENTFILTERVIBRATOR);
			if (newValue.equals(false)) {
				intent.putExtra("vibrator", false);
			} else {
				intent.putExtra("vibrator", true);
			}
			sendBroadcast(intent);
			result = true;
		} else if (preference.getKey().compareTo("longvibrator_preference") == 0) {
			Intent intent = new Intent(INTENTFILTERLONGVIBRATOR);
			if (newValue.equals(false)) {
				intent.putExtra("longvibrator", false);
			} else {
				intent.putExtra("longvibrator", true);
			}
			sendBroadcast(intent);
			result = true;
		} else if (preference.getKey().compareTo("keepvibrating_preference") == 0) {
			Intent intent = new Intent(INTENTFILTERKEEPVIBRATING);
			if (newValue.equals(false)) {
				intent.putExtra("keepvibrator", false);
			} else {
				intent.putExtra("keepvibrator", true);
			}
			sendBroadcast(intent);
			result = true;
		} else if (preference.getKey().compareTo("soundalarm_preference") == 0) {
			Intent intent = new Intent(INTENTFILTERSOUNDALARM);
			if (newValue.equals(false)) {
				intent.putExtra("soundalarm", false);
			} else {
				intent.putExtra("soundalarm", true);
			}
			sendBroadcast(intent);
			result = true;
		} else if (preference.getKey().compareTo("timelimit_preference") == 0) {
			Intent intent = new Intent(INTENTFILTERTIMELIMIT);
			if (newValue.equals(false)) {
				intent.putExtra("timelimit", false);
			} else {
				intent.putExtra("timelimit", true);
			}
			sendBroadcast(intent);
			result = true;
		} else if (preference.getKey().compareTo(
				"record_celltower_preference") == 0) {
			Intent intent = new Intent(INTENTFILTERRECORDCELLTOWER);
			
			if (newValue.equals(false)) {
				intent.putExtra("recordcelltower", false);
			} else {
				// With GPS off the change is rejected and a dialog is shown; Yes saves the request
				// both in memory and in the private file and opens the location settings, where
				// onStart or onCreate picks it up afterwards.
				try {
					if (gLocationManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								gContext);
						builder.setMessage(R.string.gps_required)
								.setCancelable(false)
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// The saved copy covers the case where the activity
												// is destroyed while the user is in the location
												// settings.
												gRecordCellTowerRequested = true;
												gEtcSharedPreferences.edit().putBoolean("recordcelltowerrequested", true).commit();
												startActivityForResult(new Intent(
														Settings.ACTION_LOCATION_SOURCE_SETTINGS),
														0);
												dialog.dismiss();
											}
										})
								.setNegativeButton(R.string.no,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
						return false;
					} else {
						intent.putExtra("recordcelltower", true);
					}
				} catch (Exception ex) {
				}
			}
			sendBroadcast(intent);
			result = true;
		} else if (preference.getKey()
				.compareTo("record_signal_preference") == 0) {
			Intent intent = new Intent(INTENTFILTERRECORDSIGNAL);
			// Here the broadcast is sent inside each branch, so when the GPS query throws no
			// broadcast goes out, although the change is still accepted.
			if (newValue.equals(false)) {
				intent.putExtra("recordsignal", false);
				sendBroadcast(intent);
			} else {
				try {
					if (gLocationManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								gContext);
						builder.setMessage(R.string.gps_required)
								.setCancelable(false)
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												gRecordSignalRequested = true;
												gEtcSharedPreferences.edit().putBoolean("recordsignalrequested", true).commit();
												startActivityForResult(new Intent(
														Settings.ACTION_LOCATION_SOURCE_SETTINGS),
														0);
												dialog.dismiss();
											}
										})
								.setNegativeButton(R.string.no,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
						return false;
					} else {
						intent.putExtra("recordsignal", true);
						sendBroadcast(intent);
					}
				} catch (Exception ex) {
				}
			}
			result = true;
		} else if (preference.getKey().compareTo(
				"view_all_critical_record_preference") == 0) {
			Intent intent = new Intent(INTENTFILTERALLCRITICAL);
			if (newValue.equals(false)) {
				intent.putExtra("allcritical", false);
			} else {
				intent.putExtra("allcritical", true);
			}
			sendBroadcast(intent);
			result = true;
		} else if (preference.getKey().compareTo(
				"mobilelimit_preference") == 0) {
			// On Lollipop and later this option first needs root: the change is rejected, and
			// RootCheckTask replays it with gRootGranted set if su works.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (gRootGranted == false) {
					new RootCheckTask((CheckBoxPreference) preference, newValue).execute();
					return false;
				}
			}
			Intent intent = new Intent(INTENTFILTERMOBILELIMIT);
			// Total mobile bytes sent and received, as reported by TrafficStats.
			long mobileUsage = TrafficStats.getMobileRxBytes()
						+ TrafficStats.getMobileTxBytes();
			if (newValue.equals(true)) {
				intent.putExtra("mobilelimit", true);
				// Usage is turned into whole MiB and must be at least 2 MiB below the target: with
				// 52,428,800 bytes usage is 50, so a target of 50 or 51 is rejected; a missing
				// target reads 0 and is always rejected.
				int usage = (int)(mobileUsage / 1024 / 1024);
				int limit = gEtcSharedPreferences.getInt("TargetDataUsage", 0);
				Log.i(TAG, "Usage = " + usage + " Target = " + limit);
				if (usage + 1 >= limit) {
					Toast.makeText(this, R.string.maxdata_larger, Toast.LENGTH_SHORT).show();
					return false;
				}
			} else {
				intent.putExtra("mobilelimit", false);
			}
			sendBroadcast(intent);
			result = true;
		} else if (preference.getKey().compareTo(
				"voicepriority_preference") == 0) {
			// Needs root on Lollipop and later, checked the same way as the data limit.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (gRootGranted == false) {
					new RootCheckTask((CheckBoxPreference) preference, newValue).execute();
					return false;
				}
			}
			Intent intent = new Intent(INTENTFILTER1XDISABLER);
			if (newValue.equals(true)) {
				// Below Lollipop voice priority can be enabled only while mobile data is on.
				if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && (gDataEnabled == false)) {
					Toast.makeText(this, R.string.voice_priority_not_available, Toast.LENGTH_SHORT).show();
					return false;
				}
				// "forced" false marks a change made by the user on this option.
				intent.putExtra("mobileoff1x", true);
				intent.putExtra("forced", false);
			} else {
				intent.putExtra("mobileoff1x", false);
				intent.putExtra("forced", false);
			}
			sendBroadcast(intent);
			result = true;
		} else if (preference.getKey()
				.compareTo("mobiledata_preference") == 0) {
			if (newValue.equals(true)) {
				setMobileData(true);
				gDataEnabled = true;
			} else {
				// Turning data off also unchecks voice priority and tells the service to switch it
				// off with forced set to true.
				setMobileData(false);
				gDataEnabled = false;
				((CheckBoxPreference)findPreference("voicepriority_preference")).setChecked(false);
				Intent intent = new Intent(INTENTFILTER1XDISABLER);
				intent.putExtra("mobileoff1x", false);
				intent.putExtra("forced", true);
				sendBroadcast(intent);
			}
			result = true;
		} else if (preference.getKey()
				.compareTo("wifi_preference") == 0) {
			Intent intent = new Intent(INTENTFILTERWIFISTATUS);
			if (newValue.equals(false)) {
				intent.putExtra("wifisetting", false);
				} else {
				intent.putExtra("wifisetting", true);
			}
			sendBroadcast(intent);
			result = true;
		}
		return result;
	}

	// Runs the root check off the main thread; when root is granted, the change is applied as the
	// tap would have applied it.
	private class RootCheckTask extends AsyncTask<Void, Void, Boolean> {
		private final CheckBoxPreference gPreference;
		private final Object gNewValue;

		RootCheckTask(CheckBoxPreference preference, Object newValue) {
			gPreference = preference;
			gNewValue = newValue;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Success means some su binary ran "-c" with an empty command and returned exit code
			// 0.
			return executeCommandViaSu(gContext, "-c", "");
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// On failure nothing happens, so the checkbox keeps its old value.
			if (success == true) {
				gRootGranted = true;
				// The flag lets this replayed call skip the root check; the checkbox is set here
				// because the first call returned false and nothing was stored then.
				if (onPreferenceChange(gPreference, gNewValue) == true) {
					gPreference.setChecked(gNewValue.equals(true));
				}
				// Reset right away so the next tap on a root option runs the check again.
				gRootGranted = false;
			}
		}
	}

	/**
	 * Returns true as soon as any of the listed su or Superuser paths exists.
	 */
	private static boolean checkRoot() {

		boolean enableSu = false;

		String[] paths = { "/system/app/Superuser.apk", "/sbin/su",
				"/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
				"/data/local/bin/su", "/system/sd/xbin/su",
				"/system/bin/failsafe/su", "/data/local/su" };
		for (String path : paths) {
			if (new File(path).exists()) {
				enableSu = true;
				break;
			}
		}
		return enableSu;
	}

	/**
	 * Tries up to three su binaries in turn: "su" from the PATH, then /system/xbin/su, then
	 * /system/bin/su, stopping after the first whose exit code is 0.
	 */
	private static boolean executeCommandViaSu(Context context,
			String option, String command) {
		boolean success = false;
		String su = "su";
		for (int i = 0; i < 3; i++) {
			// Default "su" command executed successfully, then quit.
			if (success) {
				break;
			}
			// Else, execute other "su" commands.

			if (i == 1) {
				su = "/system/xbin/su";
			} else if (i == 2) {
				su = "/system/bin/su";
			}

			try {
				// Execute command as "su".
				Process process = Runtime.getRuntime().exec(
						new String[] { su, option, command });
				// Blocks until su exits, which is why callers run it off the main thread.
				process.waitFor();
				if (process.exitValue() == 0) {
					success = true;
				} else {
					success = false;
				}
				process.destroy();
			} catch (InterruptedException e) {
				// Cannot execute `su` for some reason.
				success = false;
			} catch (IOException e) {
				success = false;
			}
		}
		return success;
	}

	/**
	 * Lollipop and later switches data with the shell svc command through su; older versions call
	 * the hidden setMobileDataEnabled method through reflection, and any failure is only printed.
	 */
	private static void setMobileData(boolean pmobileDataEnabled) {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (pmobileDataEnabled == true) {
				executeCommandViaSu(gContext, "-c", "svc data enable");
			} else {
				executeCommandViaSu(gContext, "-c", "svc data disable");
			}
		} else {
		ConnectivityManager dataManager;
		dataManager = (ConnectivityManager) gContext
				.getSystemService(CONNECTIVITY_SERVICE);
		Method dataMtd;
		try {
			dataMtd = dataManager.getClass().getMethod(
					"setMobileDataEnabled", boolean.class);
			dataMtd.invoke(dataManager, pmobileDataEnabled);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		}

	}

	/**
	 * Reads the state through the hidden getMobileDataEnabled method; any reflection failure makes
	 * the result false.
	 */
	private static boolean getMobileDataEnabled(){
		boolean mobileDataEnabled = false; // Assume disabled
		ConnectivityManager cm = (ConnectivityManager) gContext
				.getSystemService(CONNECTIVITY_SERVICE);
		Method getMobileDataEnabledMethod;
		try {
			getMobileDataEnabledMethod = cm.getClass().getMethod("getMobileDataEnabled");
			mobileDataEnabled = (Boolean) getMobileDataEnabledMethod.invoke(cm);
		} catch (Exception e) {
			// Some problem accessing hidden API
			e.printStackTrace();
		}
		return mobileDataEnabled;
	}
}
