package com.valtavia.phonesignalnotifier;

import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Seek bar preference for the reception debounce time.
 * The chosen value is persisted and broadcast when the dialog is confirmed.
 */ 
public class ReceptionDebounceSeekbarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private final String INTENTFILTERRECEPTIONDEBOUNCE = "com.valtavia.phonesignalnotifer.RECEPTION_DEBOUNCE";
	private final String DARAESOFTNAMESPACE = "http://schemas.android.com/apk/res/com.valtavia.phonesignalnotifier";
	private final String  ANDROIDNAMESPACE = "http://schemas.android.com/apk/res/android";
	private final String MINVALUE = "minValueDebounce";
	private final String MAXVALUE = "maxValueDebounce";
	private final String DEFAULTVALUE = "defaultValue";
	private int gDefaultValue;	//default value to set in this seekbar
    private int gMinValue;	//minimum value to set in this seekbar
    private int gMaxValue;	//maximum value to set in this seekbar

    private int gCurrentValue;	//saved current reception debounce control value
    private TextView gValueView;
    private SeekBar gSeekBar;

	public ReceptionDebounceSeekbarPreference(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		gDefaultValue = attrs.getAttributeIntValue(ANDROIDNAMESPACE, DEFAULTVALUE, 0);
        gMinValue = attrs.getAttributeIntValue(DARAESOFTNAMESPACE, MINVALUE, 0);
        // If the layout omits minValueDebounce or maxValueDebounce, the range is 0–60.
        gMaxValue = attrs.getAttributeIntValue(DARAESOFTNAMESPACE, MAXVALUE, 60);
	}

    @Override 
    protected View onCreateDialogView(){

    	LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View layout = li.inflate(R.layout.receptionseekbar, null);
    	((TextView)layout.findViewById(R.id.min_value)).setText(Integer.toString(gMinValue));
    	((TextView)layout.findViewById(R.id.max_value)).setText(Integer.toString(gMaxValue));

    	gCurrentValue = getPersistedInt(gDefaultValue);
    	gValueView = (TextView)layout.findViewById(R.id.current_value);
    	gValueView.setText(Integer.toString(gCurrentValue));

    	gSeekBar = (SeekBar)layout.findViewById(R.id.seek_bar);
    	// Progress runs 0..(max - min) and maps to gMinValue + progress. With min 5 and max 60 the
    	// bar has 55 steps, and progress 10 means 15.
    	gSeekBar.setMax(gMaxValue - gMinValue);
    	gSeekBar.setProgress(gCurrentValue - gMinValue);
    	// The listener is attached after setProgress, so the initial position does not fire
    	// onProgressChanged. gCurrentValue and the label already hold the persisted value.
    	gSeekBar.setOnSeekBarChangeListener(this);
    
    	return layout;
    }
   
    @Override
    protected void onDialogClosed(boolean positiveResult) {
    	super.onDialogClosed(positiveResult);
    	if (positiveResult) {
    		// Only a confirmed dialog persists and broadcasts. Cancelling keeps the old value even
    		// if the slider moved.
    		this.persistInt(gCurrentValue);
    		notifyChanged();
    		// Receivers of RECEPTION_DEBOUNCE read the new value from the "receptiondebounce"
    		// extra.
    		getContext().sendBroadcast(new Intent(INTENTFILTERRECEPTIONDEBOUNCE).putExtra("receptiondebounce", gCurrentValue));
    	}		
    }

    @Override
    public CharSequence getSummary() {
    	super.getSummary().toString();
    
    	int persistedInt = getPersistedInt(gDefaultValue);
    
    	String display = getContext().getString(R.string.reception_debounce_text) + " " + persistedInt + " )";    

    	// String.format fills any format specifier in the resource text with persistedInt. Text
    	// without one is returned as is, and a literal % in the resource needs escaping.
    	return String.format(display, persistedInt);
    }

    /**
     * When seekbar progress is changed according to user, this method save it and update amount of time to textview.
     * @param seekBar GUI referred as the passed object in the arguments
     * @param progress the changed progress value well changed
     * @param fromUser whether it is changed directly by user or not(in case of changed on purpose in the code)
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
    		boolean fromUser) {
    	gCurrentValue = gMinValue + progress;	
    	gValueView.setText(Integer.toString(gCurrentValue));
    }


    // Only progress changes are handled, so the tracking callbacks are empty
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}


}
