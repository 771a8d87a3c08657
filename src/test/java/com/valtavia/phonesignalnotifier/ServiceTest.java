/*
 * Drives PhoneSignalNotifierService under Robolectric the way the app and the phone drive it.
 * StarterActivity is set up as the boot receiver opens it, and the service it starts is created
 * with the saved settings. Tests then feed in simulated telephony, location, Wi-Fi and traffic
 * readings and the app's own setting broadcasts. Each test advances the main looper with idle or
 * pass so posted and delayed work runs, then checks notifications, vibration, alarms, preferences,
 * the SignalBreadcrumb database and the broadcasts the service sent. The helpers share the
 * application and its TelephonyManager, NotificationManager and default preferences, and phone()
 * only works after start has created the service that registers the listener.
 */
package com.valtavia.phonesignalnotifier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfoCdma;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The service's jobs, started and driven the way the app and the phone drive them. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Used to read the manifest's requested permissions and to check the package that the
     * current-cell answer is addressed to.
     */
    static final String PKG = "com.valtavia.phonesignalnotifier";
    final Application app = RuntimeEnvironment.getApplication();
    final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Before each test, grants every permission the manifest requests, so the service's
     * permission-guarded calls are reachable.
     */
    @Before
    public void grantManifestPermissions() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(PKG, PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /**
     * Runs the tasks already queued on the main looper without moving its clock; sent broadcasts
     * and posted callbacks take effect only after this.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** StarterActivity as LoadingBroadcastReceiver opens it; returns what it started, if anything. */
    Intent starter() {
        // Sets the activity up through resume, then takes the next started service from the
        // shadow. The result is null when the launch started nothing, which the first test
        // expects.
        Robolectric.buildActivity(StarterActivity.class, new Intent(app, StarterActivity.class).putExtra("receiver", true)).setup();
        return shadowOf(app).getNextStartedService();
    }

    /** Starts the service as StarterActivity does; prefs are the user's saved settings. */
    ServiceController<PhoneSignalNotifierService> start(Object... saved) {
        // The launch runs before the saved settings are written, so anything the launch resets
        // cannot overwrite them.
        Intent started = starter();
        SharedPreferences.Editor editor = prefs.edit();
        // The arguments are read as key/value pairs, so an odd count throws. A value that is not a
        // Boolean is cast to Integer; for example, start("debounce_preference", 5) stores an int.
        for (int i = 0; i < saved.length; i += 2) {
            if (saved[i + 1] instanceof Boolean) editor.putBoolean((String) saved[i], (Boolean) saved[i + 1]);
            else editor.putInt((String) saved[i], (Integer) saved[i + 1]);
        }
        // commit writes synchronously, so the values are in place when the service's onCreate
        // reads them.
        editor.commit();
        // If the launch started no service, started is null and this line throws.
        assertEquals(PhoneSignalNotifierService.class.getName(), started.getComponent().getClassName());
        // Only onCreate runs, not onStartCommand; the idle afterwards lets its registrations and
        // first notification post complete.
        ServiceController<PhoneSignalNotifierService> service = Robolectric.buildService(PhoneSignalNotifierService.class, started).create();
        idle();
        return service;
    }

    /**
     * Returns the listener the service registered; tests call its callbacks directly to stand for
     * network events.
     */
    PhoneStateListener phone() {
        return shadowOf(tm).getListener();
    }

    /**
     * Reports one LTE cell whose RSRP is dbm, then idles so the service's signal callback and
     * anything it posts run.
     */
    void lte(int dbm) {
        shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
                CellSignalStrengthLteBuilder.newBuilder().setRsrp(dbm).build())).build());
        idle();
    }

    /**
     * Moves the main looper clock forward and runs every task that falls due in that time, such as
     * debounce timers.
     */
    static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * An extra is attached only for a Boolean or Integer value; any other value sends the bare
     * action.
     */
    void send(String action, String extra, Object value) {
        Intent intent = new Intent(action);
        if (value instanceof Boolean) intent.putExtra(extra, (Boolean) value);
        else if (value instanceof Integer) intent.putExtra(extra, (Integer) value);
        app.sendBroadcast(intent);
        idle();
    }

    /**
     * Null when nothing was posted under this id or it was cancelled.
     */
    Notification notification(int id) {
        return shadowOf(nm).getNotification(id);
    }

    /**
     * String.valueOf turns a missing title into "null" instead of throwing.
     */
    static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    // 1 Launch
    @Test
    public void launchResetsToDefaultsRestoresOnUpgradeAndStartsServiceWhenOn() {
        // With an older saved version, the launch starts no service but rewrites the settings: the
        // reception level 35 survives, mobile data is reset to false, and the version becomes 1.
        prefs.edit().putInt("version_preference", 7).putInt("receptionlevel_preference", 35)
                .putBoolean("mobiledata_preference", true).putBoolean("notificationicon_preference", false).commit();
        assertNull(starter());
        assertEquals(35, prefs.getInt("receptionlevel_preference", 0));
        assertFalse(prefs.getBoolean("mobiledata_preference", true));
        assertEquals(1, prefs.getInt("version_preference", 0));

        // With nothing saved, the launch does start the service, and the defaults turn vibration
        // on.
        prefs.edit().clear().commit();
        start();
        assertTrue(prefs.getBoolean("vibrator_preference", false));
    }

    // 2 Boot / start request
    @Test
    public void bootClearsMobileLimitAndStartsTheService() {
        // The boot must clear both the mobile limit flag in the default preferences and the target
        // in EtcPreferenceFile.
        prefs.edit().putBoolean("mobilelimit_preference", true).commit();
        etc().edit().putInt("TargetDataUsage", 500).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertFalse(prefs.contains("mobilelimit_preference"));
        assertFalse(etc().contains("TargetDataUsage"));
        // Boot does not start the service itself. It opens StarterActivity marked as from the
        // receiver, and that activity starts the service.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("receiver", false));
        Robolectric.buildActivity(StarterActivity.class, next).setup();
        assertEquals(PhoneSignalNotifierService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void startServiceRequestEndsWithServiceRunningAndRunServiceSent() {
        // The start request takes the same route through StarterActivity, and the created service
        // then announces RUN_SERVICE.
        app.sendBroadcast(new Intent(A + "START_SERVICE"));
        idle();
        Robolectric.buildActivity(StarterActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Robolectric.buildService(PhoneSignalNotifierService.class, shadowOf(app).getNextStartedService()).create();
        assertNotNull(last(A + "RUN_SERVICE"));
    }

    // 5 Status notification
    @Test
    public void statusNotificationNamesIconByNetworkLevelActivityAndShowsAirplane() {
        start();
        shadowOf(tm).setDataState(TelephonyManager.DATA_CONNECTED);
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        phone().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        lte(-95);
        phone().onDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
        // Expected icon for an LTE connection at -95 dBm with traffic in both directions; the
        // title begins with the dBm reading.
        Notification n = notification(788332556);
        assertEquals(R.drawable.iclte45io, n.getSmallIcon().getResId());
        assertTrue(title(n), title(n).startsWith("-95dBm"));

        // Turning airplane mode on and sending the service-state broadcast swaps in the airplane
        // icon and the flight-mode title.
        ShadowSettings.setAirplaneMode(true);
        app.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE"));
        idle();
        n = notification(788332556);
        assertEquals(R.drawable.airplane48, n.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.flight_mode), title(n));
    }

    // 6 Low-signal alert
    @Test
    public void lowLevelVibratesLongWithSoundAndRearmsUntilLevelRises() {
        start();
        lte(-80);
        // Turns on the long pattern, repeated alerts and sound through the same broadcasts the
        // settings screen sends.
        send(A + "LONG_VIBRATOR", "longvibrator", true);
        send(A + "KEEP_VIBRATING", "keepvibrator", true);
        send(A + "SOUND_ALARM", "soundalarm", true);
        // A threshold of 50 puts -120 dBm below it and -80 dBm above it, so the next reading
        // crosses into the low state.
        send(P + "NEW_RECEPTION", "reception", 50);
        lte(-120);
        // The long pattern is 500 ms off and 1000 ms on, twice.
        assertArrayEquals(new long[] {500, 1000, 500, 1000}, shadowOf(vibrator()).getPattern());
        Notification alert = notification(678828435);
        assertEquals(app.getString(R.string.bad_reception), title(alert));
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), alert.sound);
        ShadowAlarmManager alarms = shadowOf(alarmManager());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The repeat alarm is due 20 s after the alert, within one second.
        assertEquals(System.currentTimeMillis() + 20000, alarm.triggerAtTime, 1000);

        pass(20);
        // A fired alarm leaves the schedule; the service sets the next one 20 s ahead after idle.
        alarms.fireAlarm(alarm);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        idle();
        assertEquals(System.currentTimeMillis() + 20000, alarms.peekNextScheduledAlarm().triggerAtTime, 1000);

        // Rising above the threshold again cancels the pending repeat alarm.
        lte(-80);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void debounceDelaysTheShortVibrationAndAHigherLevelCancelsIt() {
        start();
        lte(-80);
        // With a 5 s debounce, nothing appears after 4 s; at 5 s the short pattern (100/200 ms,
        // twice) and the alert arrive.
        send(P + "RECEPTION_DEBOUNCE", "receptiondebounce", 5);
        send(P + "NEW_RECEPTION", "reception", 50);
        lte(-120);
        pass(4);
        assertNull(notification(678828435));
        pass(1);
        assertArrayEquals(new long[] {100, 200, 100, 200}, shadowOf(vibrator()).getPattern());
        assertNotNull(notification(678828435));

        // A drop followed by a rise within the debounce never alerts, even 10 s later.
        nm.cancelAll();
        lte(-120);
        lte(-80);
        pass(10);
        assertNull(notification(678828435));
    }

    @Test
    public void timeWindowAcrossMidnightAlertsOnlyInsideIt() {
        // localMinuteIs changes the JVM-wide default zone, so the original is restored in finally
        // for the tests that follow.
        TimeZone saved = TimeZone.getDefault();
        try {
            start();
            lte(-80);
            // The window runs from 23:00 to 01:00, so it crosses midnight.
            send(A + "TIME_START", "startminute", 23 * 60);
            send(A + "TIME_END", "endminute", 60);
            send(A + "TIME_LIMIT", "timelimit", true);
            send(P + "NEW_RECEPTION", "reception", 50);
            // Each pair is a minute of day and whether an alert is expected: 12:00 is outside the
            // window, while 23:30 and 00:30 are inside it.
            for (int[] at : new int[][] {{12 * 60, 0}, {23 * 60 + 30, 1}, {30, 1}}) {
                localMinuteIs(at[0]);
                lte(-120);
                assertEquals(at[1] == 1, notification(678828435) != null);
                // Going back above the threshold and clearing notifications makes the next drop a
                // fresh alert.
                lte(-80);
                nm.cancelAll();
            }
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    /** Makes the wall clock the app reads through Calendar show this minute of the day. */
    static void localMinuteIs(int minute) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Offset, in minutes, from the current UTC time to the wanted minute; floorMod keeps it
        // between 0 and 1439.
        int offset = Math.floorMod(minute - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE)), 1440);
        // Folds the offset into -720..720 so it stays a plausible zone offset. For example, at UTC
        // 10:00, asking for 00:30 gives floorMod(30 - 600, 1440) = 870, which becomes -570, a
        // UTC-9:30 zone.
        if (offset > 720) offset -= 1440;
        TimeZone.setDefault(new SimpleTimeZone(offset * 60000, "Test"));
    }

    // 7 Record critical signal
    @Test
    public void lowLevelIsRecordedWithTheGpsFixInTodaysFile() {
        start();
        lte(-80);
        send(A + "RECORD_SIGNAL", "recordsignal", true);
        send(P + "NEW_RECEPTION", "reception", 50);
        lte(-120);
        // A 30 m fix is accurate enough; after 15 s the row holds strength 19 for the -120
        // reading, with the fix's position.
        fix(37.5, 127.25, 30);
        pass(15);
        assertEquals("19 37.5 127.25", records());
        // The service's position broadcast carries the same fix and the one stored record.
        Intent update = last(A + "UPDATE_CURRENT_LAC_CID_LAT_LON");
        assertEquals(37.5, update.getDoubleExtra("lat", 0), 0);
        assertEquals(127.25, update.getDoubleExtra("lon", 0), 0);
        assertEquals(1, update.<SignalBreadcrumb>getParcelableArrayListExtra("recordarray").size());
    }

    @Test
    public void aFixLessAccurateThan100mIsNotRecordedAndTheNextOneIs() {
        start();
        lte(-80);
        send(A + "RECORD_SIGNAL", "recordsignal", true);
        send(P + "NEW_RECEPTION", "reception", 50);
        lte(-120);
        // A 150 m fix is skipped and the record waits; the next fix, at exactly 100 m, is
        // accepted.
        fix(37.5, 127.25, 150);
        pass(15);
        assertEquals("", records());
        fix(37.5, 127.5, 100);
        pass(15);
        assertEquals("19 37.5 127.5", records());
    }

    /** A GPS fix as Android's LocationManager delivers it. */
    static void fix(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        // Both the wall-clock and elapsed-realtime stamps are set to now, so the fix carries the
        // current time.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to the GPS listeners registered with the shadow, and idle runs them.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** Strength, latitude and longitude of the phone's rows in today's RecordDataBase_Y_M_DD.db. */
    String records() {
        return records(0);
    }

    /** The same of today's rows with this cell_tower value (0 the phone's, 1 the towers'). */
    String records(int celltower) {
        // Opens today's file read-only; the query throws if the service has not yet created the
        // database or table.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(ScreensTest.todayFile()).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT strength, latitude, longitude FROM SignalBreadcrumb WHERE cell_tower = ?", new String[] {String.valueOf(celltower)});
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) rows.append(rows.length() == 0 ? "" : ", ").append(c.getInt(0)).append(' ').append(c.getDouble(1)).append(' ').append(c.getDouble(2));
        c.close();
        db.close();
        return rows.toString();
    }

    // 8 Record cell towers, on a CDMA phone
    @Test
    @Config(shadows = WebStandInTest.ShadowNeighborTelephonyManager.class)
    public void cdmaTowersAreStoredOnceAtTheirQuarterSecondPositions() {
        // The neighbor lookup through the custom TelephonyManager shadow returns no cells, so only
        // setAllCellInfo supplies the neighbor.
        WebStandInTest.ShadowNeighborTelephonyManager.neighbors = Collections.emptyList();
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        CdmaCellLocation serving = new CdmaCellLocation();
        // 540000 / 14400 = 37.5 degrees and 1832400 / 14400 = 127.25 degrees.
        serving.setCellLocationData(3, 540000, 1832400, 2, 1);   // at 37.5, 127.25, in quarter seconds
        CellInfoCdma neighbor = new CellInfoCdma();
        // 1832544 / 14400 = 127.26 and 540288 / 14400 = 37.52.
        neighbor.setCellIdentity(new CellIdentityCdma(1, 2, 4, 1832544, 540288, null, null));   // at 37.52, 127.26, longitude first
        shadowOf(tm).setAllCellInfo(Collections.singletonList(neighbor));
        start("record_celltower_preference", true, "record_signal_preference", true);
        app.sendBroadcast(new Intent("com.valtavia.phonesignalnotifier.START_CELLTOWER"));   // the map's cell trace keeps the GPS on
        lte(-80);
        send(P + "NEW_RECEPTION", "reception", 50);
        lte(-120);
        fix(37, 127.25, 30);   // too far from the towers
        pass(15);
        shadowOf(tm).setCellLocation(serving);
        pass(20);
        // A record whose fix is far from both towers stores no tower rows.
        assertEquals("", records(1));

        fix(37.5, 127.25, 30);   // near them
        send(P + "NEW_RECEPTION", "reception", 50);   // the next low-signal record takes it
        pass(1);   // the GPS is asked for a fix a second
        fix(37.5, 127.25, 150);
        send(P + "NEW_RECEPTION", "reception", 50);   // the one after waits for a better fix
        shadowOf(tm).setCellLocation(serving);
        pass(20);
        // The serving tower is stored with the record's strength of 19 and the neighbor with 0,
        // each at its decoded position.
        assertEquals("19 37.5 127.25, 0 37.52 127.26", records(1));
        fix(37.5, 127.26, 30);
        pass(15);
        // A later record near the same towers adds no tower rows; the phone's own table still gets
        // one row for each of the three records.
        assertEquals("19 37.5 127.25, 0 37.52 127.26", records(1));
        assertEquals("19 37.0 127.25, 19 37.5 127.25, 19 37.5 127.26", records());
    }

    // 9 Data-usage limit
    @Test
    public void mobileBytesAtTheTargetShowTheLimitAndClearThePreferences() {
        etc().edit().putInt("TargetDataUsage", 10).commit();
        start("mobilelimit_preference", true, "mobiledata_preference", true);
        // 6 MiB received plus 4 MiB sent is 10 MiB, which meets the 10 MB target. The limit
        // notification appears, and both limit preferences are removed.
        ShadowTrafficStats.setMobileRxBytes(6 << 20);
        ShadowTrafficStats.setMobileTxBytes(4 << 20);
        lte(-80);
        assertEquals(app.getString(R.string.limit_data), title(notification(344243923)));
        assertFalse(prefs.contains("mobilelimit_preference"));
        assertFalse(prefs.contains("mobiledata_preference"));
    }

    // 10 Wi-Fi monitor
    @Test
    public void wifiChangesShowTheWifiNotificationWithTheSsid() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is on before the service starts, so the Wi-Fi notification is posted at creation.
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        start("wifi_preference", true);
        assertEquals(app.getString(R.string.on_wifi_connection), title(notification(693635527)));

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        // A completed connection with an address; the title then shows the SSID in quotes once 8 s
        // have passed.
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        pass(8);
        assertEquals("\"HomeNet\" Wi-Fi connected", title(notification(693635527)));

        // Disabling Wi-Fi removes the Wi-Fi notification.
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        idle();
        assertNull(notification(693635527));
    }

    // 11 Voice priority
    @Test
    public void voicePriorityTurnsDataOffOn1xAndBackOnAfterTheDebounce() {
        // A CDMA phone with an EV-DO data connection, then the 1x data-off option with a 5 s
        // debounce.
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        start();
        phone().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_EVDO_A);
        send(A + "1X_DISABLER", "mobileoff1x", true);
        send(P + "VOICEPRIORITY_DEBOUNCE", "voiceprioritydebounce", 5);
        phone().onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED, TelephonyManager.NETWORK_TYPE_1xRTT);
        // The drop to 1xRTT turns data off only after the full 5 s. A return to EV-DO turns it
        // back on after another 5 s.
        pass(4);
        assertNull(last(A + "CHANGED_MOBILE_DATA"));
        pass(1);
        assertFalse(last(A + "CHANGED_MOBILE_DATA").getBooleanExtra("mobiledata", true));
        phone().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_EVDO_A);
        pass(5);
        assertTrue(last(A + "CHANGED_MOBILE_DATA").getBooleanExtra("mobiledata", false));
    }

    // 12 Counters and history
    @Test
    public void networkChangesAndActivityCountAndEachReadingIsARow() {
        start();
        lte(-80);
        shadowOf(tm).setDataState(TelephonyManager.DATA_CONNECTED);
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_HSPAP);
        // A switch from UMTS to HSPA+ counts one HSPA+ connection, and the total is the 3G count
        // plus one.
        phone().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_UMTS);
        phone().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_HSPAP);
        phone().onDataActivity(TelephonyManager.DATA_ACTIVITY_IN);
        assertEquals(1, etc().getLong("mHSPAPtime", 0));
        assertEquals(etc().getLong("m3Gtime", 0) + 1, etc().getLong("mTotalTime", 0));
        assertEquals(1, etc().getLong("mHSPAPactivity", 0));
        assertEquals(1, etc().getLong("mTotalDataActivity", 0));
        Cursor rows = app.getContentResolver().query(ReceptionNetworkContentProvider.CONTENT_URI, null, null, null, "_id");
        // Each reading is a history row; the newest holds strength 61 on HSPA+.
        assertEquals(4, rows.getCount());
        rows.moveToLast();
        assertEquals(61, rows.getInt(rows.getColumnIndex("strength")));
        assertEquals(TelephonyManager.NETWORK_TYPE_HSPAP, rows.getInt(rows.getColumnIndex("network")));
        rows.close();

        // Clearing connections drops the other networks' counts but keeps the current HSPA+ one,
        // and the total becomes 1; clearing activity removes the activity counters.
        app.sendBroadcast(new Intent(A + "CLEAR_NETWORK_CONNECTIONS"));
        app.sendBroadcast(new Intent(A + "CLEAR_DATA_ACTIVITIES"));
        idle();
        assertFalse(etc().contains("m3Gtime"));
        assertEquals(1, etc().getLong("mHSPAPtime", 0));
        assertEquals(1, etc().getLong("mTotalTime", 0));
        assertFalse(etc().contains("mHSPAPactivity"));
        assertFalse(etc().contains("mTotalDataActivity"));
    }

    @Test
    public void receptionHistoryKeepsAtMost1000Rows() {
        start();
        ContentResolver resolver = app.getContentResolver();
        // Fills the history to 1000 rows, with creation_date 1 to 1000.
        for (int i = 1; i <= 1000; i++) {
            ContentValues row = new ContentValues();
            row.put("strength", 50);
            row.put("network", 0);
            row.put("creation_date", i);
            resolver.insert(ReceptionNetworkContentProvider.CONTENT_URI, row);
        }
        // One more reading pushes out the oldest row, so 1000 remain and the earliest is now 2.
        lte(-80);
        Cursor rows = resolver.query(ReceptionNetworkContentProvider.CONTENT_URI, null, null, null, "creation_date");
        assertEquals(1000, rows.getCount());
        rows.moveToFirst();
        assertEquals(2, rows.getLong(rows.getColumnIndex("creation_date")));
        rows.close();
    }

    // 13 Current cell answer
    @Test
    public void currentCellRequestIsAnsweredWithCellPositionAndTodaysRecords() {
        SignalBreadcrumbsDatabaseAdapter today = new SignalBreadcrumbsDatabaseAdapter(app);
        today.open();
        // A record stored in today's database before the service starts; its 310 and 260 match the
        // SIM operator set next.
        today.insertSignalBreadcrumb(new SignalBreadcrumb(null, 10, 310, 260, 1234, 5678, 0, 0, 0, 0, 37.5, 127.25, 20, 1000, false));
        today.close();
        shadowOf(tm).setSimOperator("310260");
        start();
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(1234, 5678);
        shadowOf(tm).setCellLocation(cell);
        // The request is answered with a broadcast limited to this package, carrying the cell's
        // lac and cid, a position and today's records.
        app.sendBroadcast(new Intent(A + "REQUEST_CURRENT_LAC_CID_LAT_LON"));
        idle();
        Intent answer = last(A + "UPDATE_CURRENT_LAC_CID_LAT_LON");
        assertEquals(PKG, answer.getPackage());
        assertEquals(1234, answer.getIntExtra("lac", 0));
        assertEquals(5678, answer.getIntExtra("cid", 0));
        assertTrue(answer.hasExtra("lat") && answer.hasExtra("lon"));
        ArrayList<SignalBreadcrumb> records = answer.getParcelableArrayListExtra("recordarray");
        assertEquals(127.25, records.get(0).getLongitude(), 0);
    }

    // 14 Stop
    @Test
    public void stopServiceStopsItAndItSendsDestroyed() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        // The Wi-Fi monitor, recording and a 5 s alert debounce are all active, so work is pending
        // when the stop arrives.
        ServiceController<PhoneSignalNotifierService> service = start("wifi_preference", true, "record_signal_preference", true, "debounce_preference", 5);
        lte(-80);
        send(P + "NEW_RECEPTION", "reception", 50);
        lte(-120);   // the alert waits for its debounce, the record for a GPS fix
        app.sendBroadcast(new Intent(A + "STOP_SERVICE"));
        idle();
        // The stop request makes the service stop itself; destroy then announces
        // DESTROYED_SERVICE, removes the status notification and ends the GPS requests.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertNotNull(last(A + "DESTROYED_SERVICE"));
        assertNull(notification(788332556));
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
        // After destroy, neither the pending alert nor a Wi-Fi connection posts a notification
        // within 8 s.
        pass(8);
        assertNull(notification(678828435));
        assertNull(notification(693635527));
    }

    /**
     * Prefixes for the broadcast actions; P is used for the reception-level and debounce settings.
     */
    static final String A = "com.valtavia.intent.action.";
    static final String P = "com.valtavia.phonesignalnotifer.";

    /**
     * Holds the data-usage target and the network and activity counters.
     */
    SharedPreferences etc() {
        return app.getSharedPreferences("EtcPreferenceFile", Context.MODE_PRIVATE);
    }

    Vibrator vibrator() {
        return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Scans every broadcast sent so far and returns the last one with this action, or null.
     */
    Intent last(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }
}
