/*
 * Opens each preference dialog from the settings screen through SettingsTest's launch, tap and
 * press helpers. Each test checks that the OK button stores the value and broadcasts it, while
 * Cancel stores and sends nothing. The data target is validated against current mobile usage, and
 * time pickers are stored as minutes of the day. sent(before, action) looks only at broadcasts
 * made after the count taken before the dialog opened, so earlier rounds do not count.
 */
package com.valtavia.phonesignalnotifier;

import static com.valtavia.phonesignalnotifier.SettingsTest.A;
import static com.valtavia.phonesignalnotifier.SettingsTest.app;
import static com.valtavia.phonesignalnotifier.SettingsTest.etc;
import static com.valtavia.phonesignalnotifier.SettingsTest.idle;
import static com.valtavia.phonesignalnotifier.SettingsTest.launch;
import static com.valtavia.phonesignalnotifier.SettingsTest.press;
import static com.valtavia.phonesignalnotifier.SettingsTest.prefs;
import static com.valtavia.phonesignalnotifier.SettingsTest.sent;
import static com.valtavia.phonesignalnotifier.SettingsTest.sentCount;
import static com.valtavia.phonesignalnotifier.SettingsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

/** Job 4: the preference dialogs, opened from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {

    /**
     * Prefix of the value broadcasts the dialogs send.
     */
    private static final String N = "com.valtavia.phonesignalnotifer.";

    /**
     * Moves the seek bar in the latest dialog; nothing is stored until a button is pressed.
     */
    private static void slide(int progress) {
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seek_bar)).setProgress(progress);
    }

    @Test
    public void slidersPersistAndBroadcastOnOkOnly() {
        SettingsActivity a = launch();
        String[][] sliders = {{"receptionlevel_preference", "NEW_RECEPTION", "reception"},
                {"debounce_preference", "RECEPTION_DEBOUNCE", "receptiondebounce"},
                {"voicepriordebounce_preference", "VOICEPRIORITY_DEBOUNCE", "voiceprioritydebounce"}};
        // Each row holds the preference key, the action suffix and the extra name.
        for (String[] s : sliders) {
            int before = sentCount();
            tap(a, s[0]);
            slide(30);
            // Cancel leaves the key unset and sends no broadcast.
            press(DialogInterface.BUTTON_NEGATIVE);
            assertFalse(s[0], prefs().contains(s[0]));
            assertNull(s[0], sent(before, N + s[1]));

            tap(a, s[0]);
            slide(30);
            press(DialogInterface.BUTTON_POSITIVE);
            // OK stores 30, broadcasts 30 and updates the summary to end with " 30 )".
            assertEquals(s[0], 30, prefs().getInt(s[0], -1));
            assertEquals(s[0], 30, sent(before, N + s[1]).getIntExtra(s[2], -1));
            assertTrue(s[0], a.findPreference(s[0]).getSummary().toString().endsWith(" 30 )"));
        }
    }

    @Test
    public void dataTargetMustBeAboveUsagePlusOneMegabyte() {
        // Usage is 200 + 100 = 300 MiB, so 301 is refused as too small, 302 is accepted, and an
        // empty entry is refused as badly formatted.
        ShadowTrafficStats.setMobileRxBytes(200 << 20);
        ShadowTrafficStats.setMobileTxBytes(100 << 20);
        SettingsActivity a = launch();
        String[][] refused = {{"301", app().getString(R.string.maxdata_larger)}, {"", app().getString(R.string.invalid_format)}};
        for (String[] r : refused) {
            int before = sentCount();
            tap(a, "datausage_preference");
            ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.current_value)).setText(r[0]);
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(r[1], ShadowToast.getTextOfLatestToast());
            assertFalse(etc().contains("TargetDataUsage"));
            assertNull(sent(before, N + "NEW_DATAUSAGE"));
        }

        int before = sentCount();
        tap(a, "datausage_preference");
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.current_value)).setText("302");
        press(DialogInterface.BUTTON_POSITIVE);
        // The accepted target goes to EtcPreferenceFile rather than the default preferences.
        assertEquals(302, etc().getInt("TargetDataUsage", 0));
        assertEquals(302, sent(before, N + "NEW_DATAUSAGE").getIntExtra("datausage", 0));
        assertEquals("302 Mbytes", a.findPreference("datausage_preference").getSummary());
    }

    @Test
    public void dataTargetSummaryAfterARestartShowsTheSliderValue() {
        SettingsActivity a = launch();
        tap(a, "datausage_preference");
        // Slider position 30 shows as 300 Mbytes.
        slide(30);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("300 Mbytes", a.findPreference("datausage_preference").getSummary());
        // After the boot clears the stored target, a fresh screen still shows 300 Mbytes from the
        // slider's value.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // a restart drops the stored target
        idle();
        assertFalse(etc().contains("TargetDataUsage"));
        // Takes the activity the boot started, so it does not affect later checks.
        shadowOf(app()).getNextStartedActivity(); // the boot's StarterActivity
        assertEquals("300 Mbytes", launch().findPreference("datausage_preference").getSummary());
    }

    @Test
    public void timesStoreAndBroadcastTheirMinute() {
        SettingsActivity a = launch();
        String[][] times = {{"startminute_preference", "TIME_START", "startminute"},
                {"stopminute_preference", "TIME_END", "endminute"}};
        for (String[] t : times) {
            int before = sentCount();
            tap(a, t[0]);
            TimePicker picker = (TimePicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
            // 8:30 is 8 × 60 + 30 = 510 minutes. It is stored as a string and broadcast as an int.
            picker.setHour(8);
            picker.setMinute(30);
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(t[0], "510", prefs().getString(t[0], null));
            Intent sent = sent(before, A + t[1]);
            assertEquals(t[0], 510, sent.getIntExtra(t[2], -1));
            assertTrue(t[0], a.findPreference(t[0]).getSummary().toString().startsWith("8:30"));
        }
    }
}
