/*
 * Robolectric tests that drive the settings screen through its list rows and dialogs, then check
 * the checkbox state, the default shared preferences, the broadcasts sent and the activities or
 * services started. Each test begins with launch or start, which runs StarterActivity and builds a
 * SettingsActivity from the intent it started. Taps go through touch, which clicks the list row
 * holding a preference, and tap, which then idles the main looper so posted work has run.
 * Broadcast checks take sentCount before an action and search with sent from that index, so only
 * broadcasts the action caused are counted.
 */
package com.valtavia.phonesignalnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;
import java.util.List;

/** Job 3: the settings screen as a user meets it, launched as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Prefix of the app's fully qualified class names, compared with the class names of started
     * components.
     */
    static final String P = "com.valtavia.phonesignalnotifier.";
    /**
     * Prefix of the custom broadcast actions; tests append suffixes such as RECEPTION_ICON to it.
     */
    static final String A = "com.valtavia.intent.action.";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * A preferences file separate from the default one; tests write TargetDataUsage into it before
     * the mobile limit toggle is tapped.
     */
    static SharedPreferences etc() {
        return app().getSharedPreferences("EtcPreferenceFile", Context.MODE_PRIVATE);
    }

    /**
     * Runs every task already queued on the main looper; without it, work the screen posts after a
     * click would not have run when the assertions read state.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the GPS provider state in the LocationManager shadow, which the record toggles consult
     * before they ask the user.
     */
    static void gps(boolean on) {
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Launcher start: StarterActivity writes the defaults and opens the settings screen. */
    static SettingsActivity launch() {
        return start().get();
    }

    /**
     * Returns the controller rather than the activity so a test can drive pause, stop, restart and
     * resume itself. getNextStartedActivity yields the intent StarterActivity fired during setup,
     * so the screen gets the same extras the app would pass.
     */
    static ActivityController<SettingsActivity> start() {
        Intent next = shadowOf(Robolectric.buildActivity(StarterActivity.class).setup().get()).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, next).setup();
    }

    /** Taps the preference's row in the screen's list, as a finger does. */
    static void tap(SettingsActivity a, String key) {
        touch(a, key);
        idle();
    }

    /** The tap alone: what it posts to the main thread has not run yet. */
    static void touch(SettingsActivity a, String key) {
        ListView list = a.getListView();
        ListAdapter adapter = list.getAdapter();
        Preference p = a.findPreference(key);
        // Matching is by identity, so the clicked row is the one backed by this exact Preference
        // object; performItemClick then runs the list's own click handling.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == p) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // Reached when no adapter row holds the preference, so a hidden or absent key fails here
        // rather than later as a null.
        throw new AssertionError(key + " is not listed");
    }

    /**
     * Clicks one of the latest dialog's buttons, given as a DialogInterface BUTTON_ constant, then
     * idles so the button's handler and what it posts have run.
     */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** The broadcast with this action sent since the given count, or null. */
    static Intent sent(int since, String action) {
        // Scans from the newest broadcast back down to index since, so the latest match after the
        // marker wins; with since equal to the list size the loop does not run and null comes
        // back.
        List<Intent> all = shadowOf(app()).getBroadcastIntents();
        for (int i = all.size() - 1; i >= since; i--) {
            if (action.equals(all.get(i).getAction())) return all.get(i);
        }
        return null;
    }

    static int sentCount() {
        return shadowOf(app()).getBroadcastIntents().size();
    }

    static boolean checked(SettingsActivity a, String key) {
        // The cast fails if the key names a preference that is not a checkbox, such as a slider.
        return ((CheckBoxPreference) a.findPreference(key)).isChecked();
    }

    @Test
    public void screenHoldsWhatTheCodeReadsAndOpensTheEntries() {
        SettingsActivity a = launch();
        idle();   // the shared ad view joins the screen and takes no room from the list
        ScreensTest.show(a, 1);
        // gAdView is a static field shared across screens; its parent must be this screen's ad
        // layout.
        assertSame(a.findViewById(R.id.AdviewLayoutSettings), SettingsActivity.gAdView.getParent());
        assertEquals(a.findViewById(android.R.id.content).getHeight(), a.getListView().getHeight());
        assertTrue(a.getListView().getChildCount() > 0);
        // Each of these checkboxes must mirror its stored boolean, with false as the fallback for
        // a key never written, and carry a non-empty summary.
        String[] keys = {"notificationicon_preference", "receptionicon_preference", "networkicon_preference",
                "notificationiconactivity_preference", "vibrator_preference", "longvibrator_preference",
                "keepvibrating_preference", "soundalarm_preference", "timelimit_preference",
                "record_signal_preference", "record_celltower_preference", "view_all_critical_record_preference",
                "show_neighboring_cell_preference", "radius_preference", "mylocation_preference",
                "voicepriority_preference", "mobilelimit_preference", "wifi_preference"};
        for (String key : keys) {
            Preference p = a.findPreference(key);
            assertTrue(key, p instanceof CheckBoxPreference);
            assertEquals(key, prefs().getBoolean(key, false), ((CheckBoxPreference) p).isChecked());
            assertTrue(key, p.getSummary().length() > 0);
        }
        // The slider summaries show the value the service reads.
        assertTrue(a.findPreference("receptionlevel_preference") instanceof ReceptionSeekbarPreference);
        assertTrue(a.findPreference("debounce_preference") instanceof ReceptionDebounceSeekbarPreference);
        assertTrue(a.findPreference("voicepriordebounce_preference") instanceof VoicePriorityDebounceSeekbarPreference);
        for (String key : new String[]{"receptionlevel_preference", "debounce_preference", "voicepriordebounce_preference"}) {
            // The summary must end with the stored integer in the form " N )"; getInt falls back
            // to 0 for a missing key.
            assertTrue(key, a.findPreference(key).getSummary().toString().endsWith(" " + prefs().getInt(key, 0) + " )"));
        }
        assertTrue(a.findPreference("datausage_preference") instanceof DataUsageSeekbarPreference);
        assertTrue(a.findPreference("startminute_preference") instanceof TimePreference);
        // The service's start and end fall back to 420 and 1380 minutes.
        assertTrue(a.findPreference("startminute_preference").getSummary().toString().startsWith("7:00"));
        assertTrue(a.findPreference("stopminute_preference").getSummary().toString().startsWith("11:00"));
        assertEquals("Version 1.0", a.findPreference("credit_category").getTitle());

        // Pairs of entry key and the activity class its tap must start; the last entry also
        // carries the celltrace extra checked after the loop.
        String[][] entries = {{"browse_staticstics_preference", "StatisticsActivity"},
                {"browse_days_preference", "SignalRecordDaysRecordActivity"},
                {"browse_critical_preference", "SignalRecordCriticalOnlyViewActivity"},
                {"browse_celltrace_preference", "SignalMapActivity"}};
        Intent started = null;
        for (String[] entry : entries) {
            tap(a, entry[0]);
            started = shadowOf(a).getNextStartedActivity();
            assertEquals(P + entry[1], started.getComponent().getClassName());
        }
        // started now holds the intent from the last entry in the table.
        assertTrue(started.getBooleanExtra("celltrace", false));
    }

    @Test
    public void everyToggleSendsItsBroadcast() throws Exception {
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_CDMA); // voice priority is CDMA only
        SettingsActivity a = launch();
        // A target of 1000 is large enough that the mobile limit toggle is not refused for the
        // usage check shown in mobileLimitNeedsATargetAboveUsagePlusOneMegabyte.
        etc().edit().putInt("TargetDataUsage", 1000).commit();
        // Each row holds the preference key, the action suffix appended to A, and the boolean
        // extra that must carry the new checkbox state.
        String[][] toggles = {{"receptionicon_preference", "RECEPTION_ICON", "receptionicon"},
                {"networkicon_preference", "NETWORK_ICON", "networkicon"},
                {"notificationiconactivity_preference", "DATA_ACTIVITY", "dataactivity"},
                {"vibrator_preference", "VIBRATOR", "vibrator"},
                {"longvibrator_preference", "LONG_VIBRATOR", "longvibrator"},
                {"keepvibrating_preference", "KEEP_VIBRATING", "keepvibrator"},
                {"soundalarm_preference", "SOUND_ALARM", "soundalarm"},
                {"timelimit_preference", "TIME_LIMIT", "timelimit"},
                {"record_signal_preference", "RECORD_SIGNAL", "recordsignal"},
                {"view_all_critical_record_preference", "ALL_CRITICAL", "allcritical"},
                {"voicepriority_preference", "1X_DISABLER", "mobileoff1x"},
                {"mobilelimit_preference", "MOBILE_LIMIT", "mobilelimit"},
                {"wifi_preference", "WIFI_STATUS", "wifisetting"}};
        for (String[] t : toggles) {
            // The expected state is the opposite of the current one, so the loop works whatever
            // default each key has.
            boolean now = !checked(a, t[0]);
            int before = sentCount();
            tap(a, t[0]);
            ScreensTest.waitFor(() -> checked(a, t[0]) == now); // voice priority and mobile limit wait for root
            assertEquals(t[0], now, checked(a, t[0]));
            // Using !now as the fallback makes a missing key fail the assertion instead of passing
            // by default.
            assertEquals(t[0], now, prefs().getBoolean(t[0], !now));
            Intent sent = sent(before, A + t[1]);
            assertNotNull(t[0], sent);
            assertEquals(t[0], now, sent.getBooleanExtra(t[2], !now));
        }
    }

    @Test
    public void runningServiceAppliesTheIconAndVibrationToggles() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        SettingsActivity a = launch();
        // Launching the screen queues the service intent; Robolectric does not run started
        // services by itself, so the service is built and created from that intent here.
        Robolectric.buildService(PhoneSignalNotifierService.class, shadowOf(app()).getNextStartedService()).create();
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // A GSM signal with RSSI -89, set on the telephony shadow so the service's listener
        // receives it.
        SignalStrength dbm89 = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
                CellSignalStrengthGsmBuilder.newBuilder().setRssi(-89).build())).build();
        shadowOf(telephony).setSignalStrength(dbm89);
        idle();
        // The ongoing notification's small icon resource changes its entry name once the reception
        // icon is turned off.
        assertEquals("ic51nd", ongoingIcon());
        tap(a, "receptionicon_preference");
        assertEquals("icnd", ongoingIcon());

        // Vibration off: a warning level above the signal brings no vibration; on again: it does.
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        tap(a, "vibrator_preference");
        tap(a, "receptionlevel_preference");
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seek_bar)).setProgress(100);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(vibrator).getPattern());
        tap(a, "vibrator_preference");
        // The same signal is set again so the service checks it against the raised level with
        // vibration back on.
        shadowOf(telephony).setSignalStrength(dbm89);
        idle();
        assertTrue(shadowOf(vibrator).getPattern().length > 0);
    }

    private static String ongoingIcon() {
        // Looks up the service's ongoing notification by its id and returns the entry name of its
        // small icon resource.
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(788332556);
        return app().getResources().getResourceEntryName(n.getSmallIcon().getResId());
    }

    @Test
    public void serviceSwitchStopsTheServiceAndStartsItAgain() {
        SettingsActivity a = launch();
        ServiceController<PhoneSignalNotifierService> service = Robolectric.buildService(
                PhoneSignalNotifierService.class, shadowOf(app()).getNextStartedService()).create();
        tap(a, "notificationicon_preference");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The switch stays disabled from the stop until the service's destroy is reported back to
        // the screen.
        assertFalse(a.findPreference("notificationicon_preference").isEnabled());
        service.destroy(); // the system ends the stopped service: DESTROYED_SERVICE
        idle();
        assertTrue(a.findPreference("notificationicon_preference").isEnabled());

        tap(a, "notificationicon_preference"); // START_SERVICE reaches LoadingBroadcastReceiver
        // Turning the switch on again goes through StarterActivity with the receiver extra set,
        // and setting that activity up starts the service.
        Intent starter = shadowOf(app()).getNextStartedActivity();
        assertEquals(P + "StarterActivity", starter.getComponent().getClassName());
        assertTrue(starter.getBooleanExtra("receiver", false));
        Robolectric.buildActivity(StarterActivity.class, starter).setup();
        assertEquals(P + "PhoneSignalNotifierService",
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void turningOffTheLastIconTurnsAnotherOn() {
        SettingsActivity a = launch();
        // Network and activity icons are turned off first, so the reception icon is the last one
        // on when it is tapped.
        tap(a, "networkicon_preference");
        tap(a, "notificationiconactivity_preference");
        int before = sentCount();
        tap(a, "receptionicon_preference");
        assertFalse(checked(a, "receptionicon_preference"));
        assertTrue(checked(a, "networkicon_preference"));
        // The screen turns the network icon back on and broadcasts that, so one icon stays shown.
        assertTrue(sent(before, A + "NETWORK_ICON").getBooleanExtra("networkicon", false));
    }

    @Test
    public void recordTogglesAskForGpsWhenItIsOff() {
        SettingsActivity a = launch();
        String[][] records = {{"record_signal_preference", "RECORD_SIGNAL", "recordsignal"},
                {"record_celltower_preference", "RECORD_CELLTOWER", "recordcelltower"}};
        for (String[] r : records) {
            // GPS is off for each key's first tap, so the gps_required dialog appears; answering
            // no must leave the box unchecked and send nothing.
            gps(false);
            int before = sentCount();
            tap(a, r[0]);
            assertEquals(app().getString(R.string.gps_required),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            press(DialogInterface.BUTTON_NEGATIVE);
            assertFalse(r[0], checked(a, r[0]));
            assertNull(r[0], sent(before, A + r[1]));
            // With GPS on, a second tap checks the box without a dialog; searching from before
            // still finds it, since the refused tap sent nothing.
            gps(true);
            tap(a, r[0]);
            assertTrue(r[0], checked(a, r[0]));
            assertTrue(r[0], sent(before, A + r[1]).getBooleanExtra(r[2], false));
        }
    }

    @Test
    public void mobileLimitNeedsATargetAboveUsagePlusOneMegabyte() throws Exception {
        // Usage is 200 MB received plus 100 MB sent, 300 MB in all, each shifted left by 20 to
        // give bytes.
        ShadowTrafficStats.setMobileRxBytes(200 << 20);
        ShadowTrafficStats.setMobileTxBytes(100 << 20);
        SettingsActivity a = launch();
        // 301 is not above 300 plus 1, so the tap is refused with the maxdata_larger toast; 302 is
        // the smallest target accepted.
        etc().edit().putInt("TargetDataUsage", 301).commit();
        int before = sentCount();
        tap(a, "mobilelimit_preference");
        // The toggle answers off the main thread, so waitFor polls until the toast appears.
        ScreensTest.waitFor(() -> app().getString(R.string.maxdata_larger).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(checked(a, "mobilelimit_preference"));
        assertNull(sent(before, A + "MOBILE_LIMIT"));
        etc().edit().putInt("TargetDataUsage", 302).commit();
        touch(a, "mobilelimit_preference");
        assertFalse(checked(a, "mobilelimit_preference")); // the tap does not wait for the root check
        ScreensTest.waitFor(() -> checked(a, "mobilelimit_preference"));
        assertTrue(sent(before, A + "MOBILE_LIMIT").getBooleanExtra("mobilelimit", false));
    }

    @Test
    public void aRecordRequestTurnsRecordingOnOnlyOnce() {
        // With GPS off, tapping the record toggle and choosing yes opens the location settings and
        // leaves a pending request that the next launch with GPS on acts on.
        gps(false);
        SettingsActivity a = launch();
        tap(a, "record_signal_preference");
        press(DialogInterface.BUTTON_POSITIVE); // yes: open the location settings
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        gps(true);
        a = launch(); // the screen comes back with GPS on
        assertTrue(checked(a, "record_signal_preference"));
        tap(a, "record_signal_preference");
        assertFalse(checked(launch(), "record_signal_preference")); // the request was used up
    }

    @Test
    public void comingBackAfterAGpsChangeShowsTheRecordTogglesAndHearsEachBroadcastOnce() {
        gps(false);
        ActivityController<SettingsActivity> screen = start();
        SettingsActivity a = screen.get();
        // Row count before the round trips; it must match at the end, so returning to the screen
        // adds no rows.
        int rows = a.getListView().getAdapter().getCount();
        tap(a, "record_signal_preference");
        press(DialogInterface.BUTTON_POSITIVE); // yes: the location settings open over the screen
        // Pausing and stopping models the location settings covering the screen; restart and
        // resume then run the screen's return path.
        screen.pause().stop();
        gps(true);
        screen.restart().resume();
        idle();
        assertTrue(checked(a, "record_signal_preference"));
        screen.pause().stop();
        gps(false);
        screen.restart().resume();
        idle();
        // GPS turned off while the screen was away unchecks the record toggle on return.
        assertFalse(checked(a, "record_signal_preference"));
        assertEquals(rows, a.getListView().getAdapter().getCount());
        // Only one receiver for RUN_SERVICE is registered after two resumes, so each broadcast is
        // heard once.
        assertEquals(1, shadowOf(app()).getReceiversForIntent(new Intent(A + "RUN_SERVICE")).size());
    }
}
