/*
 * Asks the package manager which activity answers the launcher intent for this package, starts it
 * under Robolectric, and checks that it finishes at once after handing over to SettingsActivity.
 * That settings screen is then built from the exact intent the starter recorded. The private list
 * walks the preference tree depth first, so the printed text and the two checks on it also cover
 * entries nested inside categories.
 */
package com.valtavia.phonesignalnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The app's start, as the launcher does it: the manifest's MAIN/LAUNCHER activity, then the
 * activity it starts. Run alone (see the README), it prints what the settings screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensTheSettingsScreen() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // Exactly one activity may claim MAIN/LAUNCHER here; its class is then set on the intent
        // so it names the activity explicitly, as the launcher's does.
        assertEquals(1, found.size());
        launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);

        StarterActivity starter = Robolectric.buildActivity(StarterActivity.class, launch).setup().get();
        // setup() runs create through resume, so by then the starter must already be finishing;
        // its forwarded intent is read from the shadow, not started.
        assertTrue(starter.isFinishing());
        Intent next = shadowOf(starter).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        StringBuilder screen = new StringBuilder();
        list(settings.getPreferenceScreen(), "", screen);
        System.out.println(screen);
        assertTrue(screen.toString().contains("Signal service"));
        assertTrue(screen.toString().contains("Version 1.0"));
    }

    /**
     * Appends one line per preference, the title then " - summary" when one exists, and recurses
     * into groups with four more spaces, so a child of a category reads "    Title - Summary".
     */
    private static void list(PreferenceGroup group, String indent, StringBuilder out) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            CharSequence summary = p.getSummary();
            out.append(indent).append(p.getTitle()).append(summary == null ? "" : " - " + summary).append('\n');
            if (p instanceof PreferenceGroup) {
                list((PreferenceGroup) p, indent + "    ", out);
            }
        }
    }
}
