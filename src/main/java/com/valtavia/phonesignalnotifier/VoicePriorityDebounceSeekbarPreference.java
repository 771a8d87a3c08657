/*
 * A dialog preference whose seek bar picks a voice-priority debounce value between a minimum and
 * maximum read from app-namespace XML attributes. The bar works on an offset from the minimum and
 * the listener maps it back. Confirming persists the value, refreshes the preference and
 * broadcasts it; cancelling keeps the stored value.
 */
package com.valtavia.phonesignalnotifier;

import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class VoicePriorityDebounceSeekbarPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener {

	private final String INTENTFILTERVOICEPRIORITYDEBOUNCE = "com.valtavia.phonesignalnotifer.VOICEPRIORITY_DEBOUNCE";

	private SeekBar gSeekBar;
	private TextView gValueView;

	private final String DARAESOFTNAMESPACE = "http://schemas.android.com/apk/res/com.valtavia.phonesignalnotifier";
	private final String ANDROIDNAMESPACE = "http://schemas.android.com/apk/res/android";
	private final String MINVALUE = "minValueDebounce";
	private final String MAXVALUE = "maxValueDebounce";
	private final String DEFAULTVALUE = "defaultValue";

	private int gDefaultValue;
	private int gMinValue;
	private int gMaxValue;
	private int gCurrentValue;

	public VoicePriorityDebounceSeekbarPreference(final Context context, AttributeSet attrs) {

		super(context, attrs);

		// The default comes from android:defaultValue, 0 when absent.
		gDefaultValue = attrs.getAttributeIntValue(ANDROIDNAMESPACE, DEFAULTVALUE, 0);
		gMinValue = attrs.getAttributeIntValue(DARAESOFTNAMESPACE, MINVALUE, 0);
		// Without the custom attributes the range is 0 to 60.
		gMaxValue = attrs.getAttributeIntValue(DARAESOFTNAMESPACE, MAXVALUE, 60);


	}

	@Override
	protected View onCreateDialogView() {

		View view;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.receptionseekbar, null);

		// Set mininun and maximum range text
		TextView minTextView = (TextView) view.findViewById(R.id.min_value);
		minTextView.setText(Integer.toString(gMinValue));

		TextView maxTextView = (TextView) view.findViewById(R.id.max_value);
		maxTextView.setText(Integer.toString(gMaxValue));

		// Set current value text
		gCurrentValue= getPersistedInt(gDefaultValue);
		gValueView = (TextView) view.findViewById(R.id.current_value);
		gValueView.setText(Integer.toString(gCurrentValue));

		// SeekBar
		gSeekBar = (SeekBar) view.findViewById(R.id.seek_bar);
		// The bar runs from 0 to max-min, offset by the minimum; for example, min 5, max 60 and
		// stored 20 give a bar maximum of 55 and progress 15.
		gSeekBar.setMax(gMaxValue - gMinValue);
		gSeekBar.setProgress(gCurrentValue - gMinValue);
		gSeekBar.setOnSeekBarChangeListener(this);

		return view;

	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {

		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// gCurrentValue follows every drag, but only a positive close stores it; notifyChanged
			// makes the list redraw its summary.
			persistInt(gCurrentValue);

			notifyChanged();
			getContext().sendBroadcast(new Intent(INTENTFILTERVOICEPRIORITYDEBOUNCE).putExtra("voiceprioritydebounce", gCurrentValue));
		}

	}

	@Override
	public CharSequence getSummary() {

		String summary = super.getSummary().toString();
		int value = getPersistedInt(gDefaultValue);
		summary = getContext().getString(R.string.voicepriority_debounce_text) + " " + value + " )";
		// The summary is rebuilt from the stored value each time, so it reflects the last
		// confirmed choice, not the value shown while dragging.
		return String.format(summary, value);
	}

	// SeekBar.OnSeekBarChangeListener

	@Override
	public void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {
		// Adds the minimum back to the progress, so progress 15 with min 5 shows 20.
		gCurrentValue = gMinValue + progress;
		gValueView.setText(Integer.toString(gCurrentValue));

	}
	@Override
	public void onStartTrackingTouch(SeekBar seek) {

	}
	@Override
	public void onStopTrackingTouch(SeekBar seek) {

	}

}
