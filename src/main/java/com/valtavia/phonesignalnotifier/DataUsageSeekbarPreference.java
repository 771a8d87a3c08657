/*
 * Lets the user pick a target amount of mobile data, in megabytes, on a dialog slider. The dialog
 * reads the stored target from EtcPreferenceFile and the current mobile traffic from TrafficStats.
 * Moving the slider writes a mapped megabyte value into the target box through onProgressChanged.
 * On confirm, onDialogClosed decodes that box, accepts it only above current usage, then stores
 * it, persists the slider position and broadcasts it. getSummary shows the stored target, or the
 * value mapped from the persisted position when none is stored.
 */
package com.valtavia.phonesignalnotifier;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class DataUsageSeekbarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	
	private final String TAG = "PhoneSignalNotifier";
	private final String ETCSHAREDPREFERENCEFILE = "EtcPreferenceFile";
	private final String INTENTFILTERNEWDATAUSAGE = "com.valtavia.phonesignalnotifer.NEW_DATAUSAGE";
	private final String PREFERENCENAMESPACE = "http://schemas.android.com/apk/res/com.valtavia.phonesignalnotifier";
	private final String  ANDROIDNAMESPACE = "http://schemas.android.com/apk/res/android";
	private final String MINVALUE = "minValue";
	private final String MAXVALUE = "maxValue";
	private final String DEFAULTVALUE = "defaultValue";
	
	private int gDefaultValue;
	private int gMinValue;
	private int gMaxValue;
	/**
	 * Target in megabytes, kept in EtcPreferenceFile under TargetDataUsage rather than under this
	 * preference's own key; 0 means none is stored.
	 */
	private int gTargetUsage;

	private Context gContext;
	private TextView gTargetValueView;
	private TextView gCurrentValueView;
    private SeekBar gSeekBar;

	/**
	 * Equals gMinValue plus the slider progress; it is rewritten on every slider move but
	 * persisted only when a confirmed target is accepted.
	 */
	private int gCurrentValue;
    
	public DataUsageSeekbarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		gContext = context;
		// Range and default come from the layout attributes android:defaultValue and the
		// app-namespace minValue and maxValue, falling back to 0, 0 and 100.
		gDefaultValue = attrs.getAttributeIntValue(ANDROIDNAMESPACE, DEFAULTVALUE, 0);
        gMinValue = attrs.getAttributeIntValue(PREFERENCENAMESPACE, MINVALUE, 0);
        gMaxValue = attrs.getAttributeIntValue(PREFERENCENAMESPACE, MAXVALUE, 100);
	}
	
	@TargetApi(11)
	@Override
   protected View onCreateDialogView(){
       LayoutInflater li = (LayoutInflater) gContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       
       View layout = li.inflate(R.layout.datausageseekbar, null);

       gTargetValueView = (TextView)layout.findViewById(R.id.current_value);
       gCurrentValueView = (TextView)layout.findViewById(R.id.textView2);
       gCurrentValue = getPersistedInt(gDefaultValue);
       gSeekBar = (SeekBar)layout.findViewById(R.id.seek_bar);
       gSeekBar.setOnSeekBarChangeListener(this);
       // The slider counts from 0, so the range is shifted by gMinValue, and the maximum is set
       // first so the progress below is not clamped.
       gSeekBar.setMax(gMaxValue - gMinValue);
       // The listener is already attached, so this can run onProgressChanged and write a mapped
       // value into the target box; the stored target set below replaces that text.
       gSeekBar.setProgress(gCurrentValue - gMinValue);
       //current data usage
       long totalDataUsage = (TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes())/ 1024 / 1024;
       gCurrentValueView.setText("( " + gContext.getString(R.string.current_data) + " : " + totalDataUsage + " Mbytes )");
       
       //set the value of target data usage
       SharedPreferences pref =  getContext().getSharedPreferences(ETCSHAREDPREFERENCEFILE, Context.MODE_PRIVATE);
       gTargetUsage = pref.getInt("TargetDataUsage", 0);
       
       try{
		   	gTargetValueView.setText(String.valueOf(gTargetUsage));
		  }
		  catch (ClassCastException e){
			  gTargetUsage = 0;
			  gTargetValueView.setText("" + gTargetUsage);
		  }
       
       return layout;
   }
	
	@TargetApi(11)
	@Override
   public CharSequence getSummary() {
		String display = "";
    	int persistedInt = getPersistedInt(gDefaultValue);
    	SharedPreferences pref =  getContext().getSharedPreferences(ETCSHAREDPREFERENCEFILE, Context.MODE_PRIVATE);
		gTargetUsage = pref.getInt("TargetDataUsage", 0);
    	if(gTargetUsage == 0){
			// Uses the same bands as onProgressChanged, e.g. 30 gives 300, 60 gives 5000 and 80
			// gives 100000; a persisted value above 100 leaves only the unit.
			if(persistedInt <= 50){
				 display = "" + persistedInt * 10;
			 }
			 else if(persistedInt <= 70){
				 display = "" + (persistedInt-50) * 500;
			 }
			 else if(persistedInt <= 100){
				 display = "" + (persistedInt-70) * 10000;
			 }
    	}
    	else{
    		try{
    	   		display = String.valueOf(gTargetUsage);
    		}
    		catch (ClassCastException e){
    			display = "";
    		}
    	}
		display += " Mbytes";

		return String.format(display, persistedInt);
   }
	
	@TargetApi(11)
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			int totalDataUsage = (int) ((TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes())/ 1024 / 1024);
			
			try{
				// Integer.decode parses whatever the slider left in the box, and text it cannot
				// parse goes to the NumberFormatException branch.
				int targetUsage = Integer.decode(gTargetValueView.getText().toString());
				
				Log.i(TAG, totalDataUsage +", " + targetUsage);
			
				// The target must exceed current usage by more than 1 MB: with 300 MB used, 301 is
				// rejected and 302 is accepted.
				if(targetUsage > totalDataUsage + 1){
					gTargetUsage = targetUsage;
					SharedPreferences pref =  getContext().getSharedPreferences(ETCSHAREDPREFERENCEFILE, Context.MODE_PRIVATE);
			    	pref.edit().putInt("TargetDataUsage", gTargetUsage).commit();
			    	// The slider position is persisted only here, so a rejected target also drops
			    	// the slider move; notifyChanged then refreshes the summary.
			    	this.persistInt(gCurrentValue);
			    	notifyChanged();
					getContext().sendBroadcast(new Intent(INTENTFILTERNEWDATAUSAGE).putExtra("datausage", gTargetUsage));
				}
				else{
					// A rejection puts the last accepted target back in the box and gives the
					// reason in a toast.
					gTargetValueView.setText("" + gTargetUsage);
					Toast.makeText(gContext, R.string.maxdata_larger, Toast.LENGTH_SHORT).show();
				}
			}
			catch (NumberFormatException e){
				gTargetValueView.setText("" + gTargetUsage);
				Toast.makeText(gContext, R.string.invalid_format, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		 gCurrentValue = gMinValue + progress;
		 
		 // Maps the position to megabytes in three bands: steps of 10 up to 50, steps of 500 up to
		 // 70 and steps of 10000 up to 100, so 60 shows 5000.
		 if(progress <= 50){
			 gTargetValueView.setText(gCurrentValue * 10 + "");
		 }
		 else if(progress <= 70){
			 gTargetValueView.setText((progress-50) * 500 + "");
		 }
		 else if(progress <= 100){
			 gTargetValueView.setText((progress-70) * 10000 + "");
		 }
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
}
