/*
 * Lets the user pick the warning reception level on a dialog slider bounded by the app-namespace
 * minValueReception and maxValueReception. Opening the dialog loads the persisted value, and the
 * slider then updates gCurrentValue and the shown number live. Only a confirmed close persists the
 * value, refreshes the summary and broadcasts it.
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

public class ReceptionSeekbarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    /**
     * Action of the broadcast sent on confirm, which carries the value in the reception extra.
     */
    private final String INTENTFILTERNEWRECEPTION = "com.valtavia.phonesignalnotifer.NEW_RECEPTION";
	private final String DARAESOFTNAMESPACE = "http://schemas.android.com/apk/res/com.valtavia.phonesignalnotifier";
	private final String  ANDROIDNAMESPACE = "http://schemas.android.com/apk/res/android";
	private final String MINVALUE = "minValueReception";
	private final String MAXVALUE = "maxValueReception";
	private final String DEFAULTVALUE = "defaultValue";
	private int gMinValue;
    private int gMaxValue;
    /**
     * Equals gMinValue plus the slider progress. A cancelled dialog leaves it unpersisted, and the
     * next opening reloads the persisted value.
     */
    private int gCurrentValue;
    private int gDefaultValue;
    
    private TextView gValueView;
    private SeekBar gSeekBar;
    
	public ReceptionSeekbarPreference(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		//range comes from the custom attributes in the application namespace
        gMinValue = attrs.getAttributeIntValue(DARAESOFTNAMESPACE, MINVALUE, 0);
        gMaxValue = attrs.getAttributeIntValue(DARAESOFTNAMESPACE, MAXVALUE, 100);
        //default value comes from android:defaultValue
        gDefaultValue = attrs.getAttributeIntValue(ANDROIDNAMESPACE, DEFAULTVALUE, 0);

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
    	// The maximum is set first so the progress is not clamped; e.g. min 0, max 100 and a
    	// persisted 40 give progress 40.
    	gSeekBar.setMax(gMaxValue - gMinValue);
    	gSeekBar.setProgress(gCurrentValue - gMinValue);
    	// The listener is attached after the initial progress is set, so that setup does not pass
    	// through onProgressChanged.
    	gSeekBar.setOnSeekBarChangeListener(this);
    
    	return layout;
    }
   
    @Override
    protected void onDialogClosed(boolean positiveResult) {
    	super.onDialogClosed(positiveResult);
    	if (positiveResult) {
    		this.persistInt(gCurrentValue);
    		notifyChanged();
    		// Receivers get the same value that was just persisted.
    		getContext().sendBroadcast(new Intent(INTENTFILTERNEWRECEPTION).putExtra("reception", gCurrentValue));
    	}		
    }

    @Override
    public CharSequence getSummary() {
    	super.getSummary().toString();
    
    	int persistedInt = getPersistedInt(gDefaultValue);
    
    	// The text is the resource string followed by the value and a closing parenthesis.
    	String display = getContext().getString(R.string.warning_reception_level_text) + " " + persistedInt + " )";    

    	return String.format(display, persistedInt);
    }
 
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
    		boolean fromUser) {
    	// Converts back from the slider position: with gMinValue 10, progress 25 gives 35.
    	gCurrentValue = gMinValue + progress;	
    	gValueView.setText(Integer.toString(gCurrentValue));
    }


    // Only progress changes are handled, so the tracking callbacks are empty
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}


}
