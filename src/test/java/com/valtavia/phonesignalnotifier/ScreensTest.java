/*
 * Robolectric tests that seed records with the app's own database adapter and content provider,
 * then open the record, statistics and map screens the way the app does and check their lists,
 * drawings, dialogs and maps. record() writes to today's file or a named day file and also writes
 * a 1x1 PNG under the name ImageLoader derives from the preview URL. startService fixes the
 * serving cell first, because several screens mark or redraw the record on that cell after a
 * REQUEST broadcast. Helpers drive the main looper by hand: idle() drains it, waitFor() also lets
 * AsyncTask threads finish, and answer() clicks the latest dialog.
 */
package com.valtavia.phonesignalnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

/**
 * The record, statistics and map screens, opened as the app opens them, on records written through
 * the app's own database adapter and content provider. The map is read back from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Broadcast sent to make the running service answer with the current cell; the map tests check
     * what the screens redraw on that answer.
     */
    private static final String REQUEST = "com.valtavia.intent.action.REQUEST_CURRENT_LAC_CID_LAT_LON";
    /**
     * Broadcast carrying a "day" string and a "recordarray" list of SignalBreadcrumb, as the day
     * list receives it for live updates.
     */
    private static final String UPDATE = "com.valtavia.intent.action.UPDATE_CURRENT_LAC_CID_LAT_LON";
    /**
     * Day file used by several tests as the older day: records go into it, and tests delete it or
     * expect it to be gone.
     */
    private static final String OLD_DAY = "RecordDataBase_2021_9_30.db";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One timestamp per test, so records written at now - n or now + n keep a fixed order; lists
     * are expected newest first.
     */
    private final long now = System.currentTimeMillis();

    /**
     * The maps draw nothing without location permission, so every test starts with both granted;
     * the permission test denies them again.
     */
    @Before
    public void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void restoreTrafficStats() {   // the shadow keeps these across tests
        // -1 is TrafficStats.UNSUPPORTED, so later tests no longer read the 4 Mbytes of traffic
        // the statistics test sets.
        ShadowTrafficStats.setMobileRxPackets(-1);
        ShadowTrafficStats.setMobileTxPackets(-1);
        ShadowTrafficStats.setMobileRxBytes(-1);
        ShadowTrafficStats.setMobileTxBytes(-1);
    }

    @Test
    public void statisticsDrawsStoredDataAndResetsOnlyTheConfirmedSections() throws Exception {
        // Three LTE samples of strength 80, 40 and 20 dated now+80, now+40 and now+20, so the 80
        // sample is the newest and the 20 sample the oldest.
        for (int strength : new int[] {80, 40, 20}) {
            ContentValues row = new ContentValues();
            row.put("strength", strength);
            row.put("network", TelephonyManager.NETWORK_TYPE_LTE);
            row.put("creation_date", now + strength);
            app.getContentResolver().insert(ReceptionNetworkContentProvider.CONTENT_URI, row);
        }
        SharedPreferences etc = app.getSharedPreferences("EtcPreferenceFile", Context.MODE_PRIVATE);
        // Times 3 and 1 of 4 give 75.00 % LTE and 25.00 % 3G; activity 2 of 2 gives 100.00 %
        // through LTE, as asserted on the drawing.
        etc.edit().putLong("mTotalTime", 4).putLong("mLTEtime", 3).putLong("m3Gtime", 1)
                .putLong("mTotalDataActivity", 2).putLong("mLTEactivity", 2).commit();
        ShadowTrafficStats.setMobileRxPackets(1);
        ShadowTrafficStats.setMobileTxPackets(1);
        // 3 << 20 bytes is 3 MiB, drawn as 3.00 Mbytes received; with 1 << 20 sent, the total
        // reads 4.00 Mbytes.
        ShadowTrafficStats.setMobileRxBytes(3 << 20);
        ShadowTrafficStats.setMobileTxBytes(1 << 20);
        startService(1, 1);

        StatisticsActivity stats = openFromSettings("browse_staticstics_preference", StatisticsActivity.class);
        View chart = ((ViewGroup) stats.findViewById(R.id.StatisticsLayout)).getChildAt(0);
        // On the screen the chart has the scroll view's room before its first draw, and the height it sets after it.
        View scroll = (View) chart.getParent().getParent().getParent();
        show(stats, 0);
        assertEquals(stats.findViewById(android.R.id.content).getHeight(), scroll.getHeight());
        assertEquals(scroll.getHeight(), chart.getHeight());
        // After one draw and a fresh layout the chart takes the height set on its parent's layout
        // params, now taller than the scroll view, so it scrolls.
        show(stats, 1);
        assertEquals(((View) chart.getParent()).getLayoutParams().height, chart.getHeight());
        assertTrue(chart.getHeight() > scroll.getHeight());
        // The chart is drawn onto a 1080 x 4000 canvas whose shadow keeps every text and line,
        // read back by texts() and y().
        ShadowCanvas drawn = draw(chart);
        String text = texts(drawn);
        assertTrue(text, text.contains("75.00 % On LTE network connected") && text.contains("25.00 % On 3G network connected"));
        assertTrue(text, text.contains("100.00 % Through LTE network used"));
        assertTrue(text, text.contains("3.00 Mbytes received") && text.contains("1.00 Mbytes sent") && text.contains("4.00 Mbytes\n"));
        // Two axes, then one line a row, newest at the right, as tall as its share of 756 px.
        assertEquals(5, drawn.getLinePaintHistoryCount());
        assertEquals(756 * 0.20 - 1, drawn.getDrawnLine(2).startY - drawn.getDrawnLine(2).stopY, 0.01);
        assertEquals(756 * 0.80 - 1, drawn.getDrawnLine(4).startY - drawn.getDrawnLine(4).stopY, 0.01);

        // Each press lands 300 px below a section title; confirming "Signal reception" empties the
        // provider table, confirming "Network connections" removes both time keys, declining
        // "Mobile data activities" leaves mLTEactivity at 2.
        longPress(chart, y(drawn, "Signal reception"), true);
        assertEquals(0, count(app.getContentResolver().query(ReceptionNetworkContentProvider.CONTENT_URI, null, null, null, null)));
        longPress(chart, y(drawn, "Network connections"), true);
        assertEquals(-1, etc.getLong("mLTEtime", -1));
        assertEquals(-1, etc.getLong("m3Gtime", -1));
        longPress(chart, y(drawn, "Mobile data activities"), false);
        assertEquals(2, etc.getLong("mLTEactivity", -1));

        // Redrawn after the resets, only the two axes are left as lines, the connection shares are
        // gone, and the declined activity share is still drawn.
        text = texts(drawn = draw(chart));
        assertEquals(2, drawn.getLinePaintHistoryCount());
        assertFalse(text, text.contains("On LTE"));
        assertTrue(text, text.contains("100.00 % Through LTE network used"));
    }

    @Test
    public void dayListShowsTodayAndOlderDaysNewestFirstOpensOneAndDeletesOne() throws Exception {
        // Two records today and, in older files, one alone and two in OLD_DAY; the day list is
        // expected to show today alone above two older days.
        record(null, 10, 0, 0, 0, 60.1, 24.9, now - 2);
        record(null, 20, 0, 0, 0, 60.2, 24.9, now - 1);
        record("RecordDataBase_2021_10_07.db", 30, 0, 0, 0, 60.3, 24.9, 1633600000000L);
        record(OLD_DAY, 40, 0, 0, 0, 60.4, 24.9, 1633000000000L);
        record(OLD_DAY, 50, 0, 0, 0, 60.5, 24.9, 1633000001000L);
        // A journal file beside that day's database, to check that deleting the day removes it as
        // well.
        File journal = new File(app.getDatabasePath("RecordDataBase_2021_10_07.db").getPath() + "-journal");
        assertTrue(journal.createNewFile());

        SignalRecordDaysRecordActivity days = openFromSettings("browse_days_preference", SignalRecordDaysRecordActivity.class);
        ListView latest = days.findViewById(R.id.LatestDatabaseFileList);
        ListView old = days.findViewById(R.id.OldDatabaseFileList);
        // The older days load off the main thread, so waitFor runs the looper and the AsyncTask
        // threads until both rows are in the adapter.
        waitFor(() -> old.getAdapter().getCount() == 2);
        show(days, 1);   // today's row, and the older days under it
        assertEquals(1, latest.getChildCount());
        assertTrue(latest.getChildAt(0).getHeight() > 0 && latest.getHeight() >= latest.getChildAt(0).getBottom());
        assertEquals(2, old.getChildCount());
        SignalRecordDayItem today = (SignalRecordDayItem) latest.getAdapter().getItem(0);
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(now), today.getDate());
        assertEquals(2, today.getDataCount());
        // Older days come newest first: the single-record file is row 0 and OLD_DAY, with its two
        // records, row 1.
        assertEquals("2021/10/07", ((SignalRecordDayItem) old.getAdapter().getItem(0)).getDate());
        assertEquals(2, ((SignalRecordDayItem) old.getAdapter().getItem(1)).getDataCount());

        // Tapping OLD_DAY opens SignalRecordDayActivity with its file name and today=false; the
        // default true makes a missing extra fail the check.
        shadowOf(old).performItemClick(1);
        Intent opened = shadowOf(days).getNextStartedActivity();
        assertEquals(SignalRecordDayActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(OLD_DAY, opened.getStringExtra("filename"));
        assertFalse(opened.getBooleanExtra("today", true));

        // Confirming row 0 removes its database, its journal and the cached preview of its one
        // record, and leaves OLD_DAY and its file in place.
        longPress(old, 0, true);
        assertFalse(app.getDatabasePath("RecordDataBase_2021_10_07.db").exists());
        assertFalse(journal.exists());
        assertFalse(preview(60.3, 24.9).exists());
        assertEquals(1, old.getAdapter().getCount());
        assertTrue(app.getDatabasePath(OLD_DAY).exists());

        // With no older day left, the next day's first live update moves today under the older days.
        longPress(old, 0, true);
        // The day after today in the list's yyyy/MM/dd form, sent with one record in the UPDATE
        // broadcast as a live update would be.
        String nextDay = new SimpleDateFormat("yyyy/MM/dd").format(now + 86400000L);
        ArrayList<SignalBreadcrumb> nextDayRecords = new ArrayList<>();
        nextDayRecords.add(new SignalBreadcrumb(null, 10, 244, 91, 0, 0, 0, 0, 0, 0, 60.1, 24.9, 25f, now + 86400000L, false));
        app.sendBroadcast(new Intent(UPDATE).putExtra("day", nextDay).putParcelableArrayListExtra("recordarray", nextDayRecords));
        idle();
        // After the update the new day heads the latest list and the former today is the only row
        // of the older days.
        assertEquals(nextDay, ((SignalRecordDayItem) latest.getAdapter().getItem(0)).getDate());
        assertEquals(today.getDate(), ((SignalRecordDayItem) old.getAdapter().getItem(0)).getDate());
    }

    @Test
    public void dayRecordsMarkTheServingCellOpenTheMapAndDeleteToTheLastRecord() throws Exception {
        // Three records today on lac 11: cid 22 with tower 0, cid 22 with tower 1, and cid 33; the
        // service then starts on cell 11/22.
        record(null, 15, 0, 11, 22, 60.17, 24.94, now - 3000);
        record(null, 60, 1, 11, 22, 60.18, 24.95, now - 2000);
        record(null, 80, 1, 11, 33, 60.19, 24.96, now - 1000);
        startService(11, 22);

        SignalRecordDayActivity day = openToday();
        ListView list = day.findViewById(R.id.detailviewlist);
        List<SignalBreadcrumb> rows = items(list);
        assertEquals(3, rows.size());
        assertEquals(now - 1000, rows.get(0).getTime());
        assertEquals(now - 3000, rows.get(2).getTime());
        // Rows run newest first, so row 1 is the now - 2000 record and is the only one marked
        // active; row 2 has the same lac and cid but tower 0 and stays unmarked.
        assertTrue(rows.get(1).getActiveNow());
        assertFalse(rows.get(0).getActiveNow() || rows.get(2).getActiveNow());
        // getView with no recycled view builds row 1 afresh: the active row's layout is painted
        // cyan and its preview is the PNG record() cached.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(Color.CYAN, ((ColorDrawable) row.findViewById(R.id.itemlayout).getBackground()).getColor());
        assertTrue(((ImageView) row.findViewById(R.id.previewmap)).getDrawable() != null);

        // Tapping a row opens SignalMapActivity with that breadcrumb and array=false, a single
        // record rather than the whole day.
        shadowOf(list).performItemClick(1);
        Intent map = shadowOf(day).getNextStartedActivity();
        assertEquals(SignalMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(now - 2000, ((SignalBreadcrumb) map.getParcelableExtra("signalbreadcrumb")).getTime());
        assertFalse(map.getBooleanExtra("array", true));

        // Declining keeps all three rows; a confirmed delete removes the top row and only its
        // preview, so the now - 2000 preview stays.
        longPress(list, 0, false);
        assertEquals(3, list.getAdapter().getCount());
        longPress(list, 0, true);
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(preview(60.19, 24.96).exists());
        assertTrue(preview(60.18, 24.95).exists());
        // Deleting the last two records deletes today's file itself and closes the screen.
        longPress(list, 0, true);
        longPress(list, 0, true);
        assertFalse(app.getDatabasePath(todayFile()).exists());
        assertTrue(day.isFinishing());
    }

    @Test
    public void criticalRecordsListEveryDayNewestFirstOpenTheMapAndDelete() throws Exception {
        // Across days only today's strength-12 record and OLD_DAY's strength-8 record are expected
        // in the critical list; the strength-70 record is left out.
        record(null, 12, 0, 0, 0, 60.1, 24.9, now);
        record(null, 70, 1, 11, 22, 60.2, 24.9, now + 1);
        record(OLD_DAY, 8, 0, 0, 0, 60.3, 24.9, 1633000000000L);

        SignalRecordCriticalOnlyViewActivity critical = Robolectric.buildActivity(SignalRecordCriticalOnlyViewActivity.class).setup().get();
        ListView list = critical.findViewById(R.id.detailviewlist);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(now, items(list).get(0).getTime());
        assertEquals(1633000000000L, items(list).get(1).getTime());

        shadowOf(list).performItemClick(0);
        Intent map = shadowOf(critical).getNextStartedActivity();
        assertEquals(SignalMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(now, ((SignalBreadcrumb) map.getParcelableExtra("signalbreadcrumb")).getTime());

        // Deleting OLD_DAY's only record deletes that file; deleting today's last listed record
        // keeps today's file, which still holds the strength-70 record, and closes the screen.
        longPress(list, 1, true);
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(app.getDatabasePath(OLD_DAY).exists());
        longPress(list, 0, true);
        assertTrue(app.getDatabasePath(todayFile()).exists());
        assertTrue(critical.isFinishing());
    }

    @Test
    public void criticalRecordsDeleteThePressedRecordWhenANewOneArrivesWhileAsked() throws Exception {
        record(null, 12, 0, 0, 0, 60.1, 24.9, now);
        startService(11, 22);
        long live = now;
        // Both critical-record screens go through the same steps in turn, each with a fresh
        // OLD_DAY record as its oldest row.
        for (Class<? extends Activity> screen : Arrays.asList(SignalRecordCriticalOnlyViewActivity.class, SignalRecordCriticalOnlyViewFragmentAddActivity.class)) {
            record(OLD_DAY, 8, 0, 0, 0, 60.3, 24.9, 1633000000000L);
            ListView list = Robolectric.buildActivity(screen).setup().get().findViewById(R.id.detailviewlist);
            waitFor(() -> list.getAdapter().getCount() > 1);
            // The oldest row, the OLD_DAY record, is long-pressed and its question left open while
            // the list changes.
            int oldRow = list.getAdapter().getCount() - 1;
            list.getOnItemLongClickListener().onItemLongClick(list, null, oldRow, oldRow);
            // While the question is open the service hears of a new critical record and sends it.
            record(null, 9, 0, 0, 0, 60.2, 24.9, ++live);
            app.sendBroadcast(new Intent("com.valtavia.intent.REQUEST_UPDATE_TODAYS_DB_INFO"));
            app.sendBroadcast(new Intent(REQUEST));
            // Once both broadcasts are handled, the new record heads the list and the pressed row
            // has moved down by one.
            idle();
            assertEquals(live, items(list).get(0).getTime());
            // Yes must still delete the pressed OLD_DAY record, not the row now at its old
            // position; the list ends at its length when pressed, with today's first record at
            // that position.
            answer(true);
            assertFalse(app.getDatabasePath(OLD_DAY).exists());
            assertEquals(oldRow + 1, list.getAdapter().getCount());
            assertEquals(now, items(list).get(oldRow).getTime());
        }
    }

    @Test
    public void embeddedMapShowsEachTappedRecordInPlace() throws Exception {
        record(null, 12, 0, 0, 0, 60.17, 24.94, now - 1000);
        record(null, 9, 0, 0, 0, 60.18, 24.95, now);
        SignalRecordCriticalOnlyViewFragmentAddActivity critical = Robolectric.buildActivity(SignalRecordCriticalOnlyViewFragmentAddActivity.class).setup().get();
        ListView list = critical.findViewById(R.id.detailviewlist);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Row 1 then row 0, so the second tap has to replace the map already shown and recentre it
        // on the new record.
        for (int position : new int[] {1, 0}) {
            GoogleMap map = tapForMap(critical, list, position);
            waitFor(() -> !map.getMarkers().isEmpty());
            assertEquals(items(list).get(position).getLatitude(), map.getCameraPosition().target.latitude, 1e-9);
        }
    }

    @Test
    public void listsWithNoRecordSayNoneFoundAndClose() throws Exception {
        // OLD_DAY's only record has strength 70, which the critical list leaves out, so that
        // screen toasts and finishes; with the file deleted the day list finds no day either.
        record(OLD_DAY, 70, 1, 11, 22, 60.2, 24.9, now);
        SignalRecordCriticalOnlyViewActivity critical = Robolectric.buildActivity(SignalRecordCriticalOnlyViewActivity.class).setup().get();
        waitFor(critical::isFinishing);
        assertEquals("No critical record found", ShadowToast.getTextOfLatestToast());

        assertTrue(app.getDatabasePath(OLD_DAY).delete());
        SignalRecordDaysRecordActivity days = Robolectric.buildActivity(SignalRecordDaysRecordActivity.class).setup().get();
        waitFor(days::isFinishing);
        assertEquals("No daily record found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void embeddedMapShowsTheTappedRecordAndHearsTheAnswerToItsRequest() throws Exception {
        // With view_all_critical_record_preference on, the embedded map draws both critical
        // records, not only the tapped one.
        setPreference("view_all_critical_record_preference", true);
        record(null, 12, 0, 0, 0, 60.17, 24.94, now - 1000);
        record(null, 9, 0, 0, 0, 60.18, 24.95, now);
        startService(11, 22);
        ActivityController<SignalRecordCriticalOnlyViewFragmentAddActivity> controller =
                Robolectric.buildActivity(SignalRecordCriticalOnlyViewFragmentAddActivity.class).setup();
        SignalRecordCriticalOnlyViewFragmentAddActivity critical = controller.get();
        ListView list = critical.findViewById(R.id.detailviewlist);
        waitFor(() -> list.getAdapter().getCount() == 2);

        // Tapping hides the list and puts a SignalMapFragment into the critical-records layout.
        GoogleMap map = tapForMap(critical, list, 1);
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertTrue(critical.getSupportFragmentManager().findFragmentById(R.id.criticalrecordsmainlayout) instanceof SignalMapFragment);
        waitFor(() -> !map.getMarkers().isEmpty());   // drawn; the service's answer is still to come
        assertEquals(2, map.getMarkers().size());
        assertFalse(map.isMyLocationEnabled());   // mylocation_preference is off
        // Marker 1 is the tapped record at 60.17, drawn with the 48 px phone icon, and the camera
        // sits at zoom 14.
        Marker tapped = map.getMarkers().get(1);
        assertEquals(R.drawable.smartphone48, tapped.getIcon().getResourceId());
        assertEquals(60.17, tapped.getPosition().latitude, 1e-9);
        assertEquals(14, map.getCameraPosition().zoom, 0);

        // idle() delivers the service's answer, which redraws the markers: the tapped record gets
        // a new marker object with the same icon.
        idle();
        assertNotSame(tapped, map.getMarkers().get(1));
        assertEquals(R.drawable.smartphone48, map.getMarkers().get(1).getIcon().getResourceId());

        // Once the activity is destroyed, a further answer must not redraw, so marker 1 stays the
        // same object.
        controller.pause().stop().destroy();
        Marker left = map.getMarkers().get(1);
        app.sendBroadcast(new Intent(REQUEST));
        idle();
        assertSame(left, map.getMarkers().get(1));
    }

    @Test
    public void mapShowsOneRecordOrEveryRecordByStrengthAndHidesWhatIsOutOfView() throws Exception {
        // With radius_preference on each drawn record gets a circle; the single-record map's
        // circle is 25, the float record() passes for every record.
        setPreference("radius_preference", true);
        record(null, 12, 0, 0, 0, 60.17, 24.94, now - 3000);
        record(null, 8, 0, 0, 0, 61.50, 25.50, now - 2000);
        record(null, 75, 1, 11, 33, 60.19, 24.96, now - 1000);

        // Row 0 is the newest record, tower 1 on cell 11/33, drawn alone as celltower48 and
        // centred on it at zoom 14.
        GoogleMap one = openMap(openToday(), 0);
        assertEquals(1, one.getMarkers().size());
        assertEquals(R.drawable.celltower48, one.getMarkers().get(0).getIcon().getResourceId());
        assertEquals(1, one.getCircles().size());
        assertEquals(25, one.getCircles().get(0).getRadius(), 0);
        assertEquals(60.19, one.getCameraPosition().target.latitude, 1e-9);
        assertEquals(14, one.getCameraPosition().zoom, 0);
        startService(11, 33);   // its answer draws the record again, now as the serving tower
        app.sendBroadcast(new Intent(REQUEST));
        idle();
        assertEquals(1, one.getMarkers().size());
        assertEquals(1, one.getCircles().size());
        // Now on the serving cell, it is drawn as celltowernc48 and is still a single marker with
        // a single circle.
        assertEquals(R.drawable.celltowernc48, one.getMarkers().get(0).getIcon().getResourceId());

        setPreference("view_all_critical_record_preference", true);
        // Row 2 is the oldest record; with view-all on, the map shows two markers, the tapped one
        // as smartphone48 and the other as smartphone24.
        GoogleMap all = openMap(openToday(), 2);
        waitFor(() -> all.getMarkers().size() == 2);
        assertEquals(R.drawable.smartphone24, all.getMarkers().get(0).getIcon().getResourceId());
        assertEquals(R.drawable.smartphone48, all.getMarkers().get(1).getIcon().getResourceId());
        assertEquals(2, all.getCircles().size());

        // Centring on the tapped record at zoom 14 hides marker 0 and its circle, the record at
        // 61.50, while the tapped record's marker and circle stay visible.
        all.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(60.17, 24.94), 14));
        assertFalse(all.getMarkers().get(0).isVisible() || all.getCircles().get(0).isVisible());
        assertTrue(all.getMarkers().get(1).isVisible() && all.getCircles().get(1).isVisible());
    }

    @Test
    public void cellTraceFromSettingsDrawsTodaysTowersAndBlinksTheServingOne() throws Exception {
        // Four records today on lac 11, cid 22 twice, then 33 and 44; the trace is expected to
        // draw two tower markers, not four.
        record(null, 60, 1, 11, 22, 60.17, 24.94, now - 4000);
        record(null, 80, 1, 11, 33, 60.18, 24.95, now - 3000);
        record(null, 0, 1, 11, 44, 60.19, 24.96, now - 2000);
        record(null, 10, 0, 11, 22, 60.16, 24.93, now - 1000);
        startService(11, 22);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Intent trace = settings.findPreference("browse_celltrace_preference").getIntent();

        ActivityController<SignalMapActivity> controller = Robolectric.buildActivity(SignalMapActivity.class, trace).setup();
        SignalMapActivity activity = controller.get();
        GoogleMap map = map((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.signalmapview));
        idle();
        assertEquals(2, map.getMarkers().size());
        assertEquals(R.drawable.celltower24, map.getMarkers().get(0).getIcon().getResourceId());
        assertEquals(R.drawable.celltowermid24, map.getMarkers().get(1).getIcon().getResourceId());

        // After the answer marker 1 is the tower at 60.17 on the serving cell 11/22, and its icon
        // alternates between celltowernc48 and celltower48 every 500 ms.
        activity.sendBroadcast(new Intent(REQUEST));
        idle();
        Marker serving = map.getMarkers().get(1);
        assertEquals(60.17, serving.getPosition().latitude, 1e-9);
        assertEquals(R.drawable.celltowernc48, serving.getIcon().getResourceId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(R.drawable.celltower48, serving.getIcon().getResourceId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(R.drawable.celltowernc48, serving.getIcon().getResourceId());

        controller.pause().stop().destroy();   // closed: the blinking and the recentring end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(R.drawable.celltowernc48, serving.getIcon().getResourceId());
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(60.18, 24.95)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(60.18, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void mapsWithoutLocationPermissionDrawNothingAndOutliveTheServiceAnswer() throws Exception {
        // With both location permissions denied, neither the cell trace map nor the embedded map
        // draws any marker, even after the service answers and with mylocation_preference on.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        setPreference("mylocation_preference", true);
        record(null, 12, 0, 0, 0, 60.16, 24.93, now - 1000);
        record(null, 60, 1, 11, 22, 60.17, 24.94, now);
        startService(11, 22);
        Intent trace = Robolectric.buildActivity(SettingsActivity.class).setup().get().findPreference("browse_celltrace_preference").getIntent();
        SignalMapActivity activity = Robolectric.buildActivity(SignalMapActivity.class, trace).setup().get();
        GoogleMap map = map((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.signalmapview));

        SignalRecordCriticalOnlyViewFragmentAddActivity critical = Robolectric.buildActivity(SignalRecordCriticalOnlyViewFragmentAddActivity.class).setup().get();
        ListView list = critical.findViewById(R.id.detailviewlist);
        waitFor(() -> list.getAdapter().getCount() == 1);
        GoogleMap embedded = tapForMap(critical, list, 0);

        app.sendBroadcast(new Intent(REQUEST));
        idle();
        assertTrue(map.getMarkers().isEmpty() && embedded.getMarkers().isEmpty());
    }

    /**
     * Runs only the tasks due on the main looper now; delayed ones stay queued, which is why the
     * blink checks advance time with idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs due main-looper tasks one at a time until done holds. While AsyncTasks work on their own
     * threads it waits for them; it gives up only after 1000 steps with none working.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // AsyncTask's pool is a ThreadPoolExecutor, so its active count and queue show whether
        // background work is still pending.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int steps = 0; steps < 1000 && !done.call(); ) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                steps++;
            } else {
                // A step counts only when no task runs anywhere, so slow background work never
                // uses up the 1000 steps; the 10 ms sleep lets workers post their results.
                if (tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()) steps++;
                Thread.sleep(10);
            }
        }
        // Fails the test if the steps ran out before the condition held.
        assertTrue(done.call());
    }

    /**
     * The settings screen opens this entry's screen and stops under it, as on a phone: the shared
     * ad view it made moves to the new screen.
     */
    private static <T extends Activity> T openFromSettings(String entry, Class<T> screen) {
        // Robolectric records the intent the tapped entry starts; the screen is built from it only
        // after settings is paused and stopped, as on a phone.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsTest.tap(settings.get(), entry);
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        settings.pause().stop();
        T opened = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        assertSame(opened.getWindow().getDecorView(), SettingsActivity.gAdView.getRootView());
        return opened;
    }

    /** Lays the window out on a 480 x 800 screen, then draws and lays it out again this many times, as a screen shows it. */
    static void show(Activity activity, int draws) {
        // Each pass measures exactly 480 x 800 and lays out at that size; draws=0 only lays out,
        // draws=1 lays out, draws, then lays out again, so sizes set while drawing take effect.
        View window = activity.getWindow().getDecorView();
        for (int i = 0; ; i++) {
            window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 480, 800);
            if (i == draws) return;
            window.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        }
    }

    /** Stores a record through the app's adapter (today's file for null) with its preview already cached. */
    private void record(String file, int strength, int tower, int lac, int cid, double lat, double lon, long time) throws Exception {
        // A null file selects the one-argument adapter, which writes today's file as todayFile()
        // names it.
        SignalBreadcrumbsDatabaseAdapter db = file == null ? new SignalBreadcrumbsDatabaseAdapter(app) : new SignalBreadcrumbsDatabaseAdapter(app, file);
        db.open();
        db.insertSignalBreadcrumb(new SignalBreadcrumb(file, strength, 244, 91, lac, cid, 0, 0, 0, tower, lat, lon, 25f, time, false));
        db.close();
        // The PNG goes where preview() points, so rows and delete checks find a cached map image
        // on disk.
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", preview(lat, lon));
    }

    private File preview(double lat, double lon) {
        // The same URL string the app builds for a row's preview, with lat and lon as
        // Double.toString prints them; its hashCode names the cached file.
        String url = "http://maps.googleapis.com/maps/api/staticmap?zoom=8&size=100x100&markers=size:mid|color:red|" + lat + "," + lon + "&sensor=false";
        return new File(app.getCacheDir(), String.valueOf(url.hashCode()));
    }

    /** Today's RecordDataBase_Y_M_DD.db, as the app names it. */
    static String todayFile() {
        // Calendar months start at 0, so one is added; only the day is padded to two digits, so
        // month index 2 and day 9 give _3_09.
        Calendar c = Calendar.getInstance();
        return "RecordDataBase_" + c.get(Calendar.YEAR) + "_" + (c.get(Calendar.MONTH) + 1) + "_" + new DecimalFormat("00").format(c.get(Calendar.DAY_OF_MONTH)) + ".db";
    }

    /** Starts the service as StarterActivity does, on a GSM phone served by this cell. */
    private void startService(int lac, int cid) {
        // The cell goes on the telephony shadow before the service starts, so the service reads
        // this lac and cid.
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(lac, cid);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
        // startService only records the intent here; the service is then built from it, created
        // and started, and idle() runs what it posted.
        app.startService(new Intent(app, PhoneSignalNotifierService.class));
        Robolectric.buildService(PhoneSignalNotifierService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle();
    }

    private void setPreference(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    /** Today's row of the day list, tapped. */
    private SignalRecordDayActivity openToday() throws Exception {
        SignalRecordDaysRecordActivity days = Robolectric.buildActivity(SignalRecordDaysRecordActivity.class).setup().get();
        ListView latest = days.findViewById(R.id.LatestDatabaseFileList);
        // Waits until the latest list holds a row with a date, so the tap hits a filled item.
        waitFor(() -> latest.getAdapter().getCount() > 0 && ((SignalRecordDayItem) latest.getAdapter().getItem(0)).getDate() != null);
        shadowOf(latest).performItemClick(0);
        SignalRecordDayActivity day = Robolectric.buildActivity(SignalRecordDayActivity.class, shadowOf(days).getNextStartedActivity()).setup().get();
        idle();
        return day;
    }

    private GoogleMap openMap(SignalRecordDayActivity day, int position) throws Exception {
        shadowOf((ListView) day.findViewById(R.id.detailviewlist)).performItemClick(position);
        SignalMapActivity activity = Robolectric.buildActivity(SignalMapActivity.class, shadowOf(day).getNextStartedActivity()).setup().get();
        GoogleMap map = map((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.signalmapview));
        idle();
        return map;
    }

    /** Taps a row of the embedded-map list; the map of the fragment shown in its place. */
    private static GoogleMap tapForMap(SignalRecordCriticalOnlyViewFragmentAddActivity critical, ListView list, int position) throws Exception {
        shadowOf(list).performItemClick(position);
        // The tap's fragment transaction is committed but pending; executing it makes the new
        // fragment findable at once.
        critical.getSupportFragmentManager().executePendingTransactions();
        Fragment shown = critical.getSupportFragmentManager().findFragmentById(R.id.criticalrecordsmainlayout);
        return map((SupportMapFragment) shown.getChildFragmentManager().findFragmentById(R.id.mapfragment));
    }

    /** The stand-in map a map fragment hands to the app. */
    private static GoogleMap map(SupportMapFragment fragment) throws Exception {
        final GoogleMap[] map = new GoogleMap[1];
        // getMapAsync calls back through the main looper, so waitFor runs it until the callback
        // fills the one-slot array.
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    private static List<SignalBreadcrumb> items(ListView list) {
        List<SignalBreadcrumb> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add((SignalBreadcrumb) list.getAdapter().getItem(i));
        return items;
    }

    private static void longPress(ListView list, int position, boolean yes) {
        // Calls the long-click listener directly, with no row view, then answers the dialog it
        // opens.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        answer(yes);
    }

    /** Holds a finger 1.6 s inside the section whose title is drawn at titleY. */
    private static void longPress(View chart, float titleY, boolean yes) {
        // The touch goes 300 px below the title at x 540; 1.6 s of looper time passes between down
        // and up, so the press counts as long.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, titleY + 300, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 1600, MotionEvent.ACTION_UP, 540, titleY + 300, 0));
        answer(yes);
    }

    private static void answer(boolean yes) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must be showing; the chosen button's click and anything it posts run before
        // returning.
        assertTrue(dialog.isShowing());
        dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private static ShadowCanvas draw(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 4000, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    private static String texts(ShadowCanvas canvas) {
        StringBuilder text = new StringBuilder();
        // Each drawn text, trimmed, on its own line, so a check such as "4.00 Mbytes\n" matches a
        // whole entry.
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) text.append(canvas.getDrawnTextEvent(i).text.trim()).append('\n');
        return text.toString();
    }

    private static float y(ShadowCanvas canvas, String title) {
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            // Matches the untrimmed text exactly and returns the y of the first match; a missing
            // title fails with its name.
            if (canvas.getDrawnTextEvent(i).text.equals(title)) return canvas.getDrawnTextEvent(i).y;
        }
        throw new AssertionError(title);
    }

    private static int count(Cursor cursor) {
        // Counts and then closes the cursor, so the caller never has to.
        int n = cursor.getCount();
        cursor.close();
        return n;
    }
}
