/*
 * Robolectric tests of the service's cell tower lookup and of the day screen's preview map, run
 * against a local WebStandIn server that the JVM reaches as its HTTP proxy. A custom
 * TelephonyManager shadow supplies neighbouring cells, startServiceOnGsmPhone gives the service a
 * GSM signal and a cell change and advances the looper past the processing delay, and await polls
 * for work done off the main thread. Results are read from the notification manager, the GPS
 * location requests, the breadcrumb database and the app's cache directory. tearDown clears the
 * proxy properties and closes the server so state does not carry into the next test.
 */
package com.valtavia.phonesignalnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.WebStandIn;

/**
 * Jobs 8 (record cell towers) and 21 (preview maps) against the local stand-in of the two web
 * services (stubs/standin), reached through the JVM's HTTP proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebStandInTest.ShadowNeighborTelephonyManager.class)
public class WebStandInTest {

    /** ShadowTelephonyManager 4.18.1 has no getNeighboringCellInfo; this adds the neighbour list. */
    @Implements(TelephonyManager.class)
    public static class ShadowNeighborTelephonyManager extends ShadowTelephonyManager {
        /**
         * Static so a test can set it before the service asks for it; each call returns a new
         * copy, so changes to the returned list do not reach this one.
         */
        static List<NeighboringCellInfo> neighbors = Collections.emptyList();

        @Implementation
        protected List<NeighboringCellInfo> getNeighboringCellInfo() {
            return new ArrayList<>(neighbors);
        }
    }

    /**
     * Id of the notification shown while a lookup runs; tests treat its presence as the lookup
     * task running.
     */
    private static final int LOOKUP_NOTIFICATION = 945246527;

    private final Application app = RuntimeEnvironment.getApplication();
    private WebStandIn standIn;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() throws IOException {
        // The proxy properties are JVM-wide, so they are cleared here or later tests would still
        // route HTTP to this test's port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (standIn != null) {
            standIn.close();
        }
    }

    private void startStandIn(int port) throws IOException {
        // Callers pass 0 where any free port will do, so the proxy port is read back from getPort
        // rather than taken from the argument.
        standIn = new WebStandIn(port, new File("stubs/standin/cells.csv"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(standIn.getPort()));
    }

    /** The service started as the app does on a GSM phone (SIM 244/91) that moves into cell 4100/12001 with the given neighbours. */
    private void startServiceOnGsmPhone(NeighboringCellInfo... neighbors) {
        // Cell tower recording must be on in the default preferences before the service is
        // created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("record_celltower_preference", true).commit();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // The stored rows show this operator code split into 244 and 91.
        phone.setSimOperator("24491");
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        ShadowNeighborTelephonyManager.neighbors = Arrays.asList(neighbors);

        // Created after the phone state is set; the signal and cell location changes are then
        // delivered to the running service.
        Robolectric.buildService(PhoneSignalNotifierService.class).create();
        phone.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-71).build())).build());
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4100, 12001);
        phone.setCellLocation(cell);
        // the cell information is processed 20 s after the cell location change
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    }

    private static NeighboringCellInfo neighbor(int lac, int cid) {
        // The cell string is the LAC and CID in hex, four digits each: neighbor(4100, 12002) gives
        // 10042ee2.
        return new NeighboringCellInfo(20, String.format("%04x%04x", lac, cid), TelephonyManager.NETWORK_TYPE_EDGE);
    }

    private boolean lookupNotificationShown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(LOOKUP_NOTIFICATION) != null;
    }

    private boolean gpsRequested() {
        return !shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty();
    }

    /** Waits for background work (AsyncTask threads, the stand-in), idling the main looper when asked. */
    private static void await(BooleanSupplier done, boolean idleMain) throws InterruptedException {
        // Polls every 20 ms for at most 20 seconds and fails on timeout; idling lets callbacks
        // posted by background tasks run, while false watches a state without running main-thread
        // work.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (idleMain) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(20);
        }
    }

    private List<String> todaysRows() {
        List<String> rows = new ArrayList<>();
        // Formats each breadcrumb from columns 6 to 9 as two slash-separated pairs, column 10 as
        // the tower flag, then latitude, longitude and range, plus " serving" when column 1 is
        // non-zero, so whole rows compare as strings.
        SignalBreadcrumbsDatabaseAdapter db = new SignalBreadcrumbsDatabaseAdapter(app);
        db.open();
        Cursor c = db.getAllSignalBreadcrumbsCursor();
        while (c.moveToNext()) {
            rows.add(c.getInt(6) + "/" + c.getInt(7) + " " + c.getInt(8) + "/" + c.getInt(9) + " tower=" + c.getInt(10)
                    + " at " + c.getDouble(2) + "," + c.getDouble(3) + " range " + c.getFloat(4) + (c.getInt(1) != 0 ? " serving" : ""));
        }
        c.close();
        db.close();
        return rows;
    }

    @Test
    public void knownCellsAreLookedUpCheckedAgainstTheGpsFixAndStoredAsTowers() throws Exception {
        startStandIn(0);
        // 4100/12002 known and near, 4102/12020 known but 0.3 degrees from the fix, 4100/12999 unknown
        startServiceOnGsmPhone(neighbor(4100, 12002), neighbor(4102, 12020), neighbor(4100, 12999));

        // the lookups done, the cells wait for a GPS fix
        await(this::gpsRequested, true);
        // No notification and no rows yet: the looked-up cells are held until a location arrives.
        assertFalse(lookupNotificationShown());
        assertTrue(todaysRows().isEmpty());
        ServiceTest.fix(60.1702, 24.9390, 12);
        // the store runnable tried before the fix came and tries again 15 s later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        // Only the serving cell and the near known neighbour are stored, and the GPS request is
        // withdrawn afterwards.
        assertEquals(Arrays.asList(
                "244/91 4100/12001 tower=1 at 60.1699,24.9384 range 800.0 serving",
                "244/91 4100/12002 tower=1 at 60.1752,24.941 range 1200.0"), todaysRows());
        assertFalse(gpsRequested());
    }

    @Test
    public void anUnreachableServerIsTriedAgainSevenSecondsLater() throws Exception {
        int closedPort;
        // The socket takes a free port and is closed at once, so connections through the proxy to
        // that port are refused.
        try (ServerSocket probe = new ServerSocket(0)) {
            closedPort = probe.getLocalPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        startServiceOnGsmPhone();

        // the lookup notification shows while the task runs and goes when it fails
        await(this::lookupNotificationShown, false);
        await(() -> !lookupNotificationShown(), true);
        assertFalse(gpsRequested());

        // The server now listens on the port the proxy already names; advancing 7 seconds runs the
        // retry, which succeeds and requests GPS.
        startStandIn(closedPort);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        await(this::gpsRequested, true);
        assertFalse(lookupNotificationShown());
    }

    @Test
    public void previewMapIsFetchedOnceCachedAndRemovedWithItsRecord() throws Exception {
        startStandIn(0);
        SignalBreadcrumbsDatabaseAdapter db = new SignalBreadcrumbsDatabaseAdapter(app);
        db.open();
        // One record at 60.1702,24.939 for the day screen to preview.
        db.insertSignalBreadcrumb(new SignalBreadcrumb(null, 9, 244, 91, 4100, 12001, 0, 0, 0, 0,
                60.1702, 24.939, 12f, System.currentTimeMillis(), false));
        db.close();
        // The cache file is named by the hashCode of the preview URL, so this string must equal
        // the one the screen builds character for character.
        File cached = new File(app.getCacheDir(), String.valueOf(("http://maps.googleapis.com/maps/api/staticmap?zoom=8&size=100x100"
                + "&markers=size:mid|color:red|60.1702,24.939&sensor=false").hashCode()));

        final ImageView first = previewOfFirstRow(openToday());
        await(() -> first.getDrawable() != null, true);
        assertTrue(cached.exists());
        // The 100x100 size in the URL yields a bitmap 100 pixels wide.
        assertEquals(100, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());

        // shown again with the stand-in gone: read from the cache at once
        standIn.close();
        SignalRecordDayActivity again = openToday();
        assertNotNull(previewOfFirstRow(again).getDrawable());

        ListView list = again.findViewById(R.id.detailviewlist);
        // A long press on the first row and the positive button delete the record, which must also
        // delete its cached map.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cached.exists());
    }

    private SignalRecordDayActivity openToday() {
        Intent intent = new Intent(app, SignalRecordDayActivity.class).putExtra("today", true)
                .putExtra("filename", ScreensTest.todayFile());
        return Robolectric.buildActivity(SignalRecordDayActivity.class, intent).setup().get();
    }

    private static ImageView previewOfFirstRow(SignalRecordDayActivity activity) {
        // Idles first so the list has laid out its rows; getChildAt(0) returns null when no row is
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.detailviewlist);
        return list.getChildAt(0).findViewById(R.id.previewmap);
    }
}
