/*
 * Starts StarterActivity with a receiver extra set to true for every intent it gets. On boot
 * completion it first removes the mobile limit preference and the stored TargetDataUsage, so both
 * fall back to their defaults.
 */
package com.valtavia.phonesignalnotifier;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Launches StarterActivity; on boot it first clears the stored data usage settings
 */
public final class LoadingBroadcastReceiver extends BroadcastReceiver {
	private final String ETCSHAREDPREFERENCEFILE = "EtcPreferenceFile";
	@TargetApi(11)	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			//reset the mobile limit preference to its default value
			defaultSharedPreferences.edit().remove("mobilelimit_preference").commit();
			SharedPreferences pref =  context.getSharedPreferences(ETCSHAREDPREFERENCEFILE, Context.MODE_PRIVATE);
			// With TargetDataUsage gone, DataUsageSeekbarPreference reads 0, and its summary falls
			// back to the slider mapping.
			pref.edit().remove("TargetDataUsage").commit();
		}
		
		// A receiver's context is not an activity, so the launch needs FLAG_ACTIVITY_NEW_TASK.
		Intent mIntent = new Intent(context,StarterActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		mIntent.putExtra("receiver", true);
		context.startActivity(mIntent);
	}
}
