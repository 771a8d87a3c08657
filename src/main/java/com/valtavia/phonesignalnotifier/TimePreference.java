/*
 * A preference shown as a time-picker dialog that stores a time of day as minutes since midnight,
 * kept as a string. Its key decides whether it acts as the start or the end time. When the user
 * confirms, it updates the summary, broadcasts the new minute count with a start or end action and
 * persists it. The initial value loads into gMinute, and getSummary splits that into the hour and
 * minute used to preset the picker.
 */
package com.valtavia.phonesignalnotifier;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;

@SuppressWarnings("unused")
public class TimePreference extends DialogPreference {

    // Used to read the key attribute from the preference XML
    private static final String ANDROIDNAMESPACE = "http://schemas.android.com/apk/res/android";

    private static final String TAG = "PhoneSignalNotifier";
    private static final String INTENTFILTERTIMESTART = "com.valtavia.intent.action.TIME_START";
    private static final String INTENTFILTERTIMEEND = "com.valtavia.intent.action.TIME_END";

    private int gLastHour = 0;
    private int gLastMinute = 0;
    private int gMinute;

    private Context gContext;

    private TimePicker timePicker = null;

    private boolean gIsStartMinutes;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        gContext = context;

        // Tell the start time preference from the end time one by its key
        if (attrs.getAttributeValue(ANDROIDNAMESPACE, "key") == null || !attrs.getAttributeValue(ANDROIDNAMESPACE, "key").
                equals("startminute_preference")) {
            gIsStartMinutes = false;
        } else {
            gIsStartMinutes = true;
        }

        setPositiveButtonText(gContext.getString(R.string.set));
        setNegativeButtonText(gContext.getString(R.string.cancel));
    }

    @Override
    protected View onCreateDialogView() {
        timePicker = new TimePicker(gContext);
        return timePicker;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // gLastHour and gLastMinute come from the last getSummary call or the last confirmed
        // choice, so the picker opens on the saved time.
        timePicker.setCurrentHour(gLastHour);
        timePicker.setCurrentMinute(gLastMinute);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            gLastHour = timePicker.getCurrentHour();
            gLastMinute = timePicker.getCurrentMinute();

            Log.i(TAG, "Time picker = " + gLastHour + ":" + gLastMinute);

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, gLastHour);
            cal.set(Calendar.MINUTE, gLastMinute);

            setSummary(DateFormat.getTimeInstance(DateFormat.SHORT).format(
                    cal.getTime()));

            // Example: 23:15 gives 23*60+15 = 1395.
            gMinute = gLastHour * 60 + gLastMinute;

            Intent intent;
            // Only the extra name and action differ: start sends "startminute" and end sends
            // "endminute", both carrying the same minute count.
            if (gIsStartMinutes) {
                intent = new Intent(INTENTFILTERTIMESTART);
                intent.putExtra("startminute", gMinute);
                Log.i(TAG, "startminute = " + gMinute);
            } else {
                intent = new Intent(INTENTFILTERTIMEEND);
                intent.putExtra("endminute", gMinute);
                Log.i(TAG, "endminute = " + gMinute);
            }

            gContext.sendBroadcast(intent);

            // Saved as a string because StarterActivity reads these keys with getString.
            persistString(String.valueOf(gMinute));

        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

        if (restoreValue) {
            if (defaultValue == null) {
                String minutesString;
                // Without a default in XML, the start time falls back to 420 (07:00) and the end
                // time to 1380 (23:00). A stored value that is not numeric makes parseInt throw.
                if (gIsStartMinutes) {
                    minutesString = getPersistedString("420");
                    gMinute = Integer.parseInt(minutesString);
                } else {
                    minutesString = getPersistedString("1380");
                    gMinute = Integer.parseInt(minutesString);
                }
            } else {
                String minutesString = getPersistedString(defaultValue.toString());
                gMinute = Integer.parseInt(minutesString);
            }

        } else {
            String minutesString = defaultValue.toString();
            gMinute = Integer.parseInt(minutesString);
        }

        setSummary(getSummary());
        Log.i(TAG, "onSetInitialValue Time is " + gMinute);

    }

    @Override
    public CharSequence getSummary() {
        Calendar cal = Calendar.getInstance();

        // Also refreshes the fields used to preset the picker; for example, 1395 gives hour 23 and
        // minute 15.
        gLastHour = gMinute / 60;
        gLastMinute = gMinute % 60;
        cal.set(Calendar.HOUR_OF_DAY, gLastHour);
        cal.set(Calendar.MINUTE, gLastMinute);

        return DateFormat.getTimeInstance(DateFormat.SHORT).format(
                cal.getTime());
    }
}
