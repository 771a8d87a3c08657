/*
 * Runs as a launcher with no screen of its own: it prepares stored settings, may start the
 * notifier service, opens the settings screen and then finishes at once. When
 * PhoneSignalNotifierService is not running, it compares the stored version code with the
 * installed one. On a change it snapshots the user's preferences into the fields, resets all
 * preferences to the XML defaults, writes the snapshot back (except on first install) and records
 * the new version. It then starts the service if the notification icon preference is on. The
 * static helpers below reach system services through the static context, so they depend on
 * onCreate having set it.
 */
package com.valtavia.phonesignalnotifier;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;

public final class StarterActivity extends Activity {
	/**
	 * Holds the most recently created StarterActivity; setMobileData and getMobileDataEnabled read
	 * it, so calling them before any onCreate would fail on a null context.
	 */
	static Context context;
	private final String TAG = "PhoneSignalNotifier";

	boolean notification;
	boolean receptionicon;
	boolean networkicon;
	boolean connectivity;
	boolean showallrecord;
	boolean neighboringcell;
	boolean radius;
	boolean mylocation;
    int receptionlevel;
    int receptiondebounce;
    boolean vibration;
    boolean longvibration;
    boolean keepvibrating;
    boolean soundalarm;
	boolean timelimit;
	String startminute;
	String stopminute;
	boolean recordcelltower;
	boolean recordsignal;
	boolean disable1x;
	int voiceprioritydebounce;
	boolean mobilelimit;
	boolean wifisetting;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Set before the later getMobileDataEnabled call, which reads it through the static field.
		context = this;

		// Get configuration from SharedPreferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Version migration and service start are skipped while the service runs, so settings are
		// never cleared under a live service.
		if(!isMyServiceRunning()) {

			// Stays 0 if the package lookup fails, which then matches a first-install stored value
			// of 0 and skips migration.
			int thispackageversion = 0;
			try {
				PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
				thispackageversion = info.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}


			// Save current settings
			notification = prefs.getBoolean("notificationicon_preference", false);
			receptionicon = prefs.getBoolean("receptionicon_preference", false);
			networkicon = prefs.getBoolean("networkicon_preference", false);
			connectivity = prefs.getBoolean("notificationiconactivity_preference", false);
			receptionlevel = prefs.getInt("receptionlevel_preference", 0);
			receptiondebounce = prefs.getInt("debounce_preference", 0);
			vibration = prefs.getBoolean("vibrator_preference", false);
			longvibration = prefs.getBoolean("longvibrator_preference", false);
			keepvibrating = prefs.getBoolean("keepvibrating_preference", false);
			soundalarm = prefs.getBoolean("soundalarm_preference", false);
			timelimit = prefs.getBoolean("timelimit_preference", false);
			startminute = prefs.getString("startminute_preference", null);
			stopminute = prefs.getString("stopminute_preference", null);
			recordcelltower = prefs.getBoolean("record_celltower_preference", false);
			recordsignal = prefs.getBoolean("record_signal_preference", false);
			showallrecord = prefs.getBoolean("view_all_critical_record_preference", false);
			neighboringcell = prefs.getBoolean("show_neighboring_cell_preference", false);
			radius = prefs.getBoolean("radius_preference", false);
			mylocation = prefs.getBoolean("mylocation_preference", false);
			disable1x = prefs.getBoolean("voicepriority_preference", false);
			voiceprioritydebounce = prefs.getInt("voicepriordebounce_preference", 0);
			mobilelimit = prefs.getBoolean("mobilelimit_preference", false);
			wifisetting = prefs.getBoolean("wifi_preference", false);

			// A missing key reads as 0, which marks a first installation below.
			int oldpackageversion = prefs.getInt("version_preference", 0);

			// Example: stored 5 and installed 6 leads to clear, defaults, restore, then storing 6;
			// stored 6 and installed 6 leaves the preferences untouched.
			if (oldpackageversion != thispackageversion ) {
				Log.i(TAG, "New version package was installed, starting clean up configuration");
				// Clearing first lets keys that are not restored below, such as
				// mobiledata_preference, take their XML defaults; passing true to setDefaultValues
				// applies those defaults even if they were applied before.
				prefs.edit().clear().apply();
				PreferenceManager.setDefaultValues(this, R.xml.settingpreference, true);

				// On first install there is nothing to keep, so the freshly applied defaults stay.
				if (oldpackageversion != 0) {
					Log.i(TAG, "Not a first time installation. start restoring old configurations");
					// Restore settings
					prefs.edit().putBoolean("notificationicon_preference", notification).apply();
					prefs.edit().putBoolean("receptionicon_preference", receptionicon).apply();
					prefs.edit().putBoolean("networkicon_preference", networkicon).apply();
					prefs.edit().putBoolean("notificationiconactivity_preference", connectivity).apply();
					prefs.edit().putBoolean("view_all_critical_record_preference", showallrecord).apply();
					prefs.edit().putBoolean("show_neighboring_cell_preference", neighboringcell).apply();
					prefs.edit().putBoolean("radius_preference", radius).apply();
					prefs.edit().putBoolean("mylocation_preference", mylocation).apply();
					prefs.edit().putInt("receptionlevel_preference", receptionlevel).apply();
					prefs.edit().putInt("debounce_preference", receptiondebounce).apply();
					prefs.edit().putBoolean("vibrator_preference", vibration).apply();
					prefs.edit().putBoolean("longvibrator_preference", longvibration).apply();
					prefs.edit().putBoolean("keepvibrating_preference", keepvibrating).apply();
					prefs.edit().putBoolean("soundalarm_preference", soundalarm).apply();
					prefs.edit().putBoolean("timelimit_preference", timelimit).apply();
					prefs.edit().putString("startminute_preference", startminute).apply();
					prefs.edit().putString("stopminute_preference", stopminute).apply();
					prefs.edit().putBoolean("record_signal_preference", recordsignal).apply();
					prefs.edit().putBoolean("record_celltower_preference", recordcelltower).apply();
					prefs.edit().putBoolean("mobilelimit_preference", mobilelimit).apply();
					prefs.edit().putBoolean("voicepriority_preference", disable1x).apply();
					prefs.edit().putInt("voicepriordebounce_preference", voiceprioritydebounce).apply();
					prefs.edit().putBoolean("wifi_preference", wifisetting).apply();
				}

				// Stored last, so the next launch with the same package sees matching versions and
				// skips the reset.
				prefs.edit().putInt("version_preference", thispackageversion).apply();
			}
			// Read again after the migration, so this sees the restored or default value rather
			// than the snapshot.
			boolean background = prefs.getBoolean("notificationicon_preference", false);
			if (background) {
				// Start service
				startService(new Intent(this, PhoneSignalNotifierService.class));
			}
		}

		// When the starting intent carries receiver=true, the settings screen is not opened and
		// the activity only does the service check above.
		if (!getIntent().getBooleanExtra("receiver", false)) {
			// The mobile data flag is refreshed only where the reflective getter is used; on
			// Lollipop and later the stored flag is left as is.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				if (getMobileDataEnabled()) {
					prefs.edit().putBoolean("mobiledata_preference", true).apply();
				}else {
					prefs.edit().putBoolean("mobiledata_preference", false).apply();
				}
			}

			Intent intent = new Intent(this, SettingsActivity.class);
			// Needed because this activity finishes right away and does not stay as the parent of
			// the settings screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(intent);
		}
        finish();
    }

	/**
	 * Check if specified service is already running
	 * @return true is service is running and false if service is not running
	 */
	private boolean isMyServiceRunning() {
		// Matches on the service's fully qualified class name among the running services the
		// system reports.
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (PhoneSignalNotifierService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tries "su" on the search path, then two fixed paths, stopping at the first one that
	 * launches. Success means only that exec did not throw; the process is neither awaited nor
	 * checked for its exit status.
	 */
	private static void executeCommandViaSu(Context context, String option, String command) {
		boolean success = false;
		String su = "su";
		for (int i=0; i < 3; i++) {
			if (i == 1) {
				su = "/system/xbin/su";
			} else if (i == 2) {
				su = "/system/bin/su";
			}

			try {
				Runtime.getRuntime().exec(new String[]{su, option, command});
				success = true;
			} catch (IOException e) {
				success = false;
			}
			if (success) {
				break;
			}
		}
	}

	/**
	 * On Lollipop and later the change goes through a root shell with the svc command; earlier
	 * releases call ConnectivityManager's setMobileDataEnabled by reflection, and any failure
	 * there is printed and swallowed.
	 */
	private static void setMobileData(boolean enabled) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (enabled) {
				executeCommandViaSu(StarterActivity.context, "-c", "svc data enable");
			} else {
				executeCommandViaSu(StarterActivity.context, "-c", "svc data disable");
			}
		} else {
			ConnectivityManager dataManager = (ConnectivityManager) StarterActivity.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			Method dataMtd;
			try {
				dataMtd = dataManager.getClass().getMethod("setMobileDataEnabled", boolean.class);
				dataMtd.invoke(dataManager, enabled);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Calls the getMobileDataEnabled method on ConnectivityManager by reflection and returns false
	 * if the method is missing or the call throws.
	 */
	private static boolean getMobileDataEnabled() {
		final ConnectivityManager dataManager = (ConnectivityManager) StarterActivity.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean result = false;
		try {
			final Method dataMtd = dataManager.getClass().getMethod("getMobileDataEnabled");
			result =  (boolean) dataMtd.invoke(dataManager);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
