/*
 * Shows a statistics screen with four stacked charts: a line chart of stored signal-strength
 * samples, pie charts of connection time and of data-activity counts per network type, and a pie
 * of mobile bytes received versus sent. onCreate loads the samples from the content provider and
 * builds a StatisticsView, whose constructor reads the per-network totals from a private
 * preferences file and sorts copies of them. onDraw lays out the sections top to bottom and saves
 * each section's position, so a later long press can pick a section and offer to reset it. A
 * shared ad view is moved into this screen on start and detached on stop, and broadcasts link this
 * screen's lifecycle to other components.
 */
package com.valtavia.phonesignalnotifier;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class StatisticsActivity extends Activity {
	
	private final String TAG = "PhoneSignalNotifier";
	private final String ETCSHAREDPREFERENCEFILE = "EtcPreferenceFile";
	/**
	 * Broadcast once, 3000 ms after each onStart.
	 */
	private final String INTENTFILTERREACTIVE = "com.valtavia.intent.action.REACTIVE_ACTIVITY";
	/**
	 * Broadcast from onStop unless the stop follows a back press.
	 */
	private final String INTENTFILTERTRIGGERDESTROY = "com.valtavia.intent.action.TRIGGER_DESTROY";
	/**
	 * The only action DestroyActivityReceiver acts on; receiving it finishes this activity.
	 */
	private final String INTENTFILTERDESTROYACTIVITY = "com.valtavia.intent.action.DESTROY_ACTIVITY";
	/**
	 * Broadcast when the user confirms resetting the network-connection pie, alongside zeroing the
	 * local time totals.
	 */
	private final String INTENTFILTERCLEARNETWORKCONNECTIONS = "com.valtavia.intent.action.CLEAR_NETWORK_CONNECTIONS";
	/**
	 * Broadcast when the user confirms resetting the data-activity pie, alongside zeroing the
	 * local count totals.
	 */
	private final String INTENTFILTERCLEARDATAACTIVITIES = "com.valtavia.intent.action.CLEAR_DATA_ACTIVITIES";
	/**
	 * Delay in milliseconds between ACTION_DOWN and the hit test that opens the reset dialog.
	 */
	private final long LONGPRESSTODELETE = 1500;
	
	private RelativeLayout gAdViewStatisticsLayout;
	private LinearLayout gStatisticsLayout; 
	/**
	 * Samples in the reverse of cursor order: the cursor's last row is element 0 and is drawn at
	 * the right edge of the line chart.
	 */
	private ArrayList<ReceptionNetworkItem> gReceptionNetworkStack;
	
	/**
	 * Layout values written by every onDraw and read later by the long-press hit test, so hit
	 * boxes match the most recent frame.
	 */
	private float gLeftEnd, gRightEnd, gChartSize, 
		gSignalReceptionY, gNetworkConnectionY, gMobileDataActivityY,
		gVirtualWidth;
	/**
	 * Reused endpoint buffer for one sample line: x0, y0, x1, y1.
	 */
	private float[] gReceptionStatistics;
	/**
	 * Ascending sorted copies of the 14 per-network totals; onDraw walks them from the largest and
	 * maps each value back to its network by equality.
	 */
	private long[] gReceptionArray, gDataActivityArray;
	private long gTotaltime, gLTEtime, gEHRPDtime, gIDENtime, gHSPAPtime, gHSPAtime, gHSPtime, g3Gtime,
	gEDGEtime, gGPRStime, g1xRTTtime, gEVDO0time, gEVDOAtime, gEVDOBtime, gUnknowntime,
	gTotalcount, gLTEcount, gEHRPDcount, gIDENcount, gHSPAPcount, gHSPAcount, gHSPcount, g3Gcount,
	gEDGEcount, gGPRScount, g1xRTTcount, gEVDO0count, gEVDOAcount, gEVDOBcount, gUnknowncount;
	private StatisticsView gStatisticsView;
	private SharedPreferences gEtcSharedPreferences;
	private Context gContext;
	/**
	 * Set by onBackPressed so onStop can tell a back press apart from other stops; reset to false
	 * in onStart.
	 */
	private boolean gBackPressed;
	/**
	 * True while a long-press callback is pending; stops a second ACTION_DOWN from queuing another
	 * one.
	 */
	private boolean gLongPressDetected;
	/**
	 * Position of the ACTION_DOWN that started the pending long press; the hit test uses this
	 * point, not where the finger is when the delay ends.
	 */
	private float gOldX, gOldY;
	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		
		// The dialog builder and the reset code use this activity as their context.
		gContext = this;
		// Runs before the view exists, so the first onDraw already has the samples.
		getAllReceptionNetworkItemsFromContentProvider();
		// Must be assigned before the StatisticsView is constructed, because its constructor reads
		// the totals from this file.
		gEtcSharedPreferences = getSharedPreferences(ETCSHAREDPREFERENCEFILE, MODE_PRIVATE);
		setContentView(R.layout.statisticslayout);
		gAdViewStatisticsLayout = (RelativeLayout)findViewById(R.id.AdviewLayoutStatistics); 
		
		gStatisticsLayout = (LinearLayout)findViewById(R.id.StatisticsLayout);
		
		// The arrays are allocated before the view because the StatisticsView constructor writes
		// into and sorts gReceptionArray and gDataActivityArray.
		gReceptionStatistics = new float[4];
		gReceptionArray = new long[14];
		gDataActivityArray = new long[14];
		gStatisticsView = new StatisticsView(this);
		gStatisticsLayout.addView(gStatisticsView);
		
		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// activity lifetime.
		IntentFilter intentFilter = new IntentFilter(INTENTFILTERDESTROYACTIVITY);
		registerReceiver(DestroyActivityReceiver, intentFilter);
		Toast.makeText(gContext, getString(R.string.long_click_to_reset), Toast.LENGTH_SHORT).show();
		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// A later onStop should only skip the destroy broadcast if back is pressed after this
		// start.
		gBackPressed = false;
		
		// Posted on a new Handler with no cancellation, so the broadcast is sent even if the
		// activity stops within the 3 s.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				sendBroadcast(new Intent(INTENTFILTERREACTIVE));
			}
	    }, 3000);
		
		// Add AdView to the layout once it exists and has no parent
		mAdViewAddHandler.post(mAdViewAddRunnable);
	}
	
	@Override
	public void onBackPressed() {
		gBackPressed = true;
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		// Remove AdView from the layout
		mAdViewAddHandler.removeCallbacks(mAdViewAddRunnable);
		// The ad view is static and shared, so it must be detached here or the other screen's
		// runnable will keep finding it with a parent and keep retrying.
		if (gAdViewStatisticsLayout.getChildCount() != 0) {
	        gAdViewStatisticsLayout.removeView(SettingsActivity.gAdView);
		}
		
		// Leaving by any route other than back, for example pressing home, asks the app to tear
		// down its activities.
		if (!gBackPressed) {
			sendBroadcast(new Intent(INTENTFILTERTRIGGERDESTROY));
		}
		super.onStop();
	}
	
	public BroadcastReceiver DestroyActivityReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Only the destroy action is handled; any other action reaching this receiver is
			// ignored.
			if (intent.getAction().equals(INTENTFILTERDESTROYACTIVITY)) {
				Log.i(TAG, "StatisticsActivity got INTENTFILTERDESTROYACTIVITY");
				finish();
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(DestroyActivityReceiver);
		super.onDestroy();
	}
	
	/**
	 * Rebuilds gReceptionNetworkStack from scratch on each call; if the query returns null the
	 * list is left empty and the line chart draws only its axes.
	 */
	private void getAllReceptionNetworkItemsFromContentProvider() {
		ContentResolver cr = getContentResolver();
		String[] projection = new String[] { "_id",
				"strength",
				"network",
				"creation_date" };
		// No selection or sort order is passed, so the row order is whatever the provider returns.
		Cursor cursor = cr.query(
				ReceptionNetworkContentProvider.CONTENT_URI, projection, null,
				null, null);
		
		gReceptionNetworkStack = new ArrayList<ReceptionNetworkItem>();
		
		if (cursor != null) {
			// Iterating from moveToLast back with moveToPrevious reverses the cursor order into
			// the list; an empty cursor makes moveToLast false and nothing is added.
			if (cursor.moveToLast()) {
				do {
					int reception = cursor.getInt(ReceptionNetworkDatabaseAdapter.COLUMN_STRENGTH);
					int network = cursor.getInt(ReceptionNetworkDatabaseAdapter.COLUMN_NETWORK);
					long creation = cursor.getInt(ReceptionNetworkDatabaseAdapter.COLUMN_CREATION_DATE);
					gReceptionNetworkStack.add(new ReceptionNetworkItem(reception, network, creation));
				} while (cursor.moveToPrevious());
			}
			cursor.close();
		}
	}
	
	/**
	 * Static handler shared by every instance; it is used only to schedule and cancel
	 * mAdViewAddRunnable.
	 */
	private static Handler mAdViewAddHandler = new Handler();
	/**
	 * Polls once a second until the shared ad view exists and has been released by whichever
	 * layout held it, then adds it once and stops rescheduling; onStop cancels any pending retry.
	 */
	private Runnable mAdViewAddRunnable = new Runnable() {
		public void run() {
			if (SettingsActivity.gAdView != null && SettingsActivity.gAdView.getParent() == null) {
				gAdViewStatisticsLayout.addView(SettingsActivity.gAdView);
			}
			else {
				mAdViewAddHandler.postDelayed(mAdViewAddRunnable, 1000);
			}
		}
	};
	
	/**
	 * Draws every chart by hand and handles the long-press reset; it reads and writes the outer
	 * activity's fields directly, so the activity's onCreate order and the view's draw order are
	 * coupled.
	 */
	private class StatisticsView extends View {
		
		Context mContext;
		Paint mTitleTextPaint;
		RectF mBigOval;
		Paint mTextPaint;
		float mTextSize;
		float mTextYpoint;
		float mStartArcAngle;
		boolean mUseCenters;
		LinearLayout.LayoutParams mLayoutParams;
		DecimalFormat mDecFormat;
		DecimalFormat mDecFormat2;
		DecimalFormat mDecFormat3;
		
		/**
		 * Palette indexed by network type; the line chart and both pies use the same index for a
		 * type, so a network keeps one color on every chart, and several types share a color
		 * (index 7 serves IDEN, GPRS and 1xRTT).
		 */
		private final int[] mColor = {
				Color.rgb(219, 147, 147),
				Color.rgb(13, 255, 255),
				Color.rgb(164, 225, 200),
   				Color.rgb(0, 255, 16),
				Color.rgb(219, 219, 147),
   				Color.rgb(219, 219, 80),
   				Color.rgb(219, 219, 16),
   				Color.rgb(209, 190, 233),
   				Color.rgb(255, 108, 9)
		};
		
		/**
		 * Handler on which onTouchEvent schedules and cancels LongKeyCaptured.
		 */
		final Handler LongKeyHandler = new Handler();
		
	    /**
	     * Runs once the press has lasted LONGPRESSTODELETE without an up or cancel event,
	     * hit-tests the saved down position against the three saved section boxes and, on a hit,
	     * shows a yes/no dialog for resetting that section.
	     */
	    Runnable LongKeyCaptured = new Runnable() {
	    	// Section chosen by the last hit test: 1 reception, 2 connections, 3 data activities,
	    	// 0 none; the yes handler reads this field when the button is clicked.
	    	private int	whichkind;
	    	
			@Override
			public void run() {
				Log.i(TAG, "Long touch is detected");
				// Cleared first so the next ACTION_DOWN can schedule a new long press even while
				// the dialog is open.
				gLongPressDetected = false;
				
				// The hit boxes use the section positions saved by the last onDraw. Each box spans
				// gLeftEnd..gRightEnd and runs gChartSize down from that section's saved Y.
				if (gOldX >= gLeftEnd && gOldX <= gRightEnd
						&& gOldY >= gSignalReceptionY && gOldY <= gSignalReceptionY + gChartSize) {
					Log.i(TAG, "It's signal receptions area");
					whichkind = 1;
				}
				else if (gOldX >= gLeftEnd && gOldX <= gRightEnd
						&& gOldY >= gNetworkConnectionY && gOldY <= gNetworkConnectionY + gChartSize) {
					Log.i(TAG, "It's network connections area");
					whichkind = 2;
				}
				else if (gOldX >= gLeftEnd && gOldX <= gRightEnd
						&& gOldY >= gMobileDataActivityY && gOldY <= gMobileDataActivityY + gChartSize) {
					Log.i(TAG, "It's mobile data activities area");
					whichkind = 3;
				}
				else {
					whichkind = 0;
				}
				// A press outside every box, including on the data-usage pie, opens no dialog.
				if (whichkind != 0) {
					AlertDialog deleteDialog = new AlertDialog.Builder(gContext).create();
					deleteDialog.setTitle(R.string.want_to_delete);
					deleteDialog.setIcon(R.drawable.trashcan);
					deleteDialog.setCancelable(true);
					// setButton and setButton2 attach the positive and negative buttons of this
					// old AlertDialog API.
					deleteDialog.setButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
			        		if (whichkind == 1) {
		        				// Deletes the stored samples through the provider and empties the
		        				// in-memory list, so the redraw shows axes with no lines.
		        				removeAllReceptionData();
		        				gStatisticsView.invalidate();
			        		}
			        		else if (whichkind == 2) {
			        			// The broadcast asks the component owning the stored totals to
			        			// clear them; the fields are zeroed here so this redraw already
			        			// shows no slices.
			        			sendBroadcast(new Intent(INTENTFILTERCLEARNETWORKCONNECTIONS));
			        			// gReceptionArray keeps its old sorted values, but once every time
			        			// field is 0 no nonzero entry can equal a field in onDraw, so no
			        			// slice or legend line is drawn.
			        			gTotaltime = 0;
			        			gLTEtime = 0; gEHRPDtime = 0; gIDENtime = 0; gHSPAPtime = 0; 
			        			gHSPAtime = 0; gHSPtime = 0; g3Gtime = 0; gEDGEtime = 0; 
			        			gGPRStime = 0; g1xRTTtime = 0; gEVDO0time = 0; gEVDOAtime = 0; 
			        			gEVDOBtime = 0; gUnknowntime = 0;
		        				gStatisticsView.invalidate();
			        		}
			        		else if (whichkind == 3) {
			        			sendBroadcast(new Intent(INTENTFILTERCLEARDATAACTIVITIES));
			        			// Same pattern as case 2: the count fields are zeroed so the
			        			// equality lookups against the stale gDataActivityArray match
			        			// nothing.
			        			gTotalcount = 0;
			        			gLTEcount = 0; gEHRPDcount = 0; gIDENcount = 0; gHSPAPcount = 0; 
			        			gHSPAcount = 0; gHSPcount = 0; g3Gcount = 0; gEDGEcount = 0; 
			        			gGPRScount = 0; g1xRTTcount = 0; gEVDO0count = 0; gEVDOAcount = 0; 
			        			gEVDOBcount = 0; gUnknowncount = 0;
		        				gStatisticsView.invalidate();
			        		}
				        }
				    });
				    // The "no" button has an empty handler; clicking it only dismisses the dialog.
				    deleteDialog.setButton2(getString(R.string.no), new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        }
				    });
				    deleteDialog.show();
				}
			}
		};
		
		/**
		 * Loads both sets of 14 totals from preferences (missing keys read as 0) and fills and
		 * sorts the shared arrays once; the pies reflect these values until the view is rebuilt or
		 * a reset zeroes them.
		 */
		public StatisticsView(Context context) {
			super(context);
			
			mContext = context;
			mLayoutParams = new LinearLayout.LayoutParams(0, 0);
			mDecFormat = new DecimalFormat("*  ##0.00");
			mDecFormat2 = new DecimalFormat("*  ##0");
			mDecFormat3 = new DecimalFormat("* #0.00");
			mTitleTextPaint = new Paint();
			mBigOval = new RectF();
			mTextPaint = new Paint();
			mTextPaint.setAntiAlias(true);
	        mTextPaint.setStyle(Paint.Style.FILL);
	        mTextPaint.setTextSize(18);
			mUseCenters = true;
	        
			// gTotaltime is read from its own key rather than summed, and it is the denominator
			// for every connection-time slice.
			gTotaltime = gEtcSharedPreferences.getLong("mTotalTime", 0);
			gLTEtime = gEtcSharedPreferences.getLong("mLTEtime", 0);
			gEHRPDtime = gEtcSharedPreferences.getLong("mEHRPDtime", 0);
			gIDENtime = gEtcSharedPreferences.getLong("mIDENtime", 0);
			gHSPAPtime = gEtcSharedPreferences.getLong("mHSPAPtime", 0);
			gHSPAtime = gEtcSharedPreferences.getLong("mHSPAtime", 0);
			gHSPtime = gEtcSharedPreferences.getLong("mHSPtime", 0);
			g3Gtime = gEtcSharedPreferences.getLong("m3Gtime", 0);
			gEDGEtime = gEtcSharedPreferences.getLong("mEDGEtime", 0);
			gGPRStime = gEtcSharedPreferences.getLong("mGPRStime", 0);
			g1xRTTtime = gEtcSharedPreferences.getLong("m1xRTTtime", 0);
			gEVDO0time = gEtcSharedPreferences.getLong("mEVDO0time", 0);
			gEVDOAtime = gEtcSharedPreferences.getLong("mEVDOAtime", 0);
			gEVDOBtime = gEtcSharedPreferences.getLong("mEVDOBtime", 0);
			gUnknowntime = gEtcSharedPreferences.getLong("mUnknowntime", 0);			
			// Slot order only matters before sorting; after Arrays.sort the link between slot and
			// network is lost, and onDraw restores it by value.
			gReceptionArray[0] = gLTEtime;
			gReceptionArray[1] = gHSPAPtime;
			gReceptionArray[2] = gHSPAtime;
			gReceptionArray[3] = gHSPtime;
			gReceptionArray[4] = g3Gtime;
			gReceptionArray[5] = gEDGEtime;
			gReceptionArray[6] = gGPRStime;
			gReceptionArray[7] = g1xRTTtime;
			gReceptionArray[8] = gEVDO0time;
			gReceptionArray[9] = gEVDOAtime;
			gReceptionArray[10] = gEVDOBtime;
			gReceptionArray[11] = gEHRPDtime;
			gReceptionArray[12] = gIDENtime;
			gReceptionArray[13] = gUnknowntime;
			// Ascending order, so the last element is the largest total and onDraw draws the
			// biggest slice first.
			Arrays.sort(gReceptionArray);
			
			gTotalcount = gEtcSharedPreferences.getLong("mTotalDataActivity", 0);
			gLTEcount = gEtcSharedPreferences.getLong("mLTEactivity", 0);
			gEHRPDcount = gEtcSharedPreferences.getLong("mEHRPDactivity", 0);
			gIDENcount = gEtcSharedPreferences.getLong("mIDENactivity", 0);
			gHSPAPcount = gEtcSharedPreferences.getLong("mHSPAPactivity", 0);
			gHSPAcount = gEtcSharedPreferences.getLong("mHSPAactivity", 0);
			gHSPcount = gEtcSharedPreferences.getLong("mHSPactivity", 0);
			g3Gcount = gEtcSharedPreferences.getLong("m3Gactivity", 0);
			gEDGEcount = gEtcSharedPreferences.getLong("mEDGEactivity", 0);
			gGPRScount = gEtcSharedPreferences.getLong("mGPRSactivity", 0);
			g1xRTTcount = gEtcSharedPreferences.getLong("m1xRTTactivity", 0);
			gEVDO0count = gEtcSharedPreferences.getLong("mEVDO0activity", 0);
			gEVDOAcount = gEtcSharedPreferences.getLong("mEVDOAactivity", 0);
			gEVDOBcount = gEtcSharedPreferences.getLong("mEVDOBactivity", 0);
			gUnknowncount = gEtcSharedPreferences.getLong("mUnknownactivity", 0);
			gDataActivityArray[0] = gLTEcount;
			gDataActivityArray[1] = gHSPAPcount;
			gDataActivityArray[2] = gHSPAcount;
			gDataActivityArray[3] = gHSPcount;
			gDataActivityArray[4] = g3Gcount;
			gDataActivityArray[5] = gEDGEcount;
			gDataActivityArray[6] = gGPRScount;
			gDataActivityArray[7] = g1xRTTcount;
			gDataActivityArray[8] = gEVDO0count;
			gDataActivityArray[9] = gEVDOAcount;
			gDataActivityArray[10] = gEVDOBcount;
			gDataActivityArray[11] = gEHRPDcount;
			gDataActivityArray[12] = gIDENcount;
			gDataActivityArray[13] = gUnknowncount;
			// Same sort for the activity counts, so that pie is also drawn largest first.
			Arrays.sort(gDataActivityArray);
		}
		
		/**
		 * Draws one pie slice and its legend line from the shared cursor state (mStartArcAngle,
		 * mTextYpoint), advancing both on success; callers must set mBigOval and the start angle
		 * first. Example: 250 of a 1000 total gives a 90-degree wedge and the label "25.00 % ...".
		 * The return value tells whether anything was drawn.
		 */
		boolean drawNetworkTime(long aTime, String aWhichnetwork, int aColor, Canvas aCanvas) {
			// share of total connection time
			float percentAngle = (((float)aTime/(float)gTotaltime) * 360);
			
			// A slice under this threshold gets neither an arc nor a legend line, so the legend
			// lists only visible slices.
			if (percentAngle >= 0.01f) { // skip slices under 0.01 degrees
				mTextPaint.setColor(aColor);
				mTextPaint.setTextSize(mTextSize);
				mTextPaint.setTypeface(android.graphics.Typeface.MONOSPACE);
				mTextPaint.setAntiAlias(true);
				
				// useCenter is true, so the arc is closed to the oval's center and drawn as a
				// filled wedge.
				aCanvas.drawArc(mBigOval, mStartArcAngle, percentAngle, mUseCenters, mTextPaint);
				aCanvas.drawText(mDecFormat3.format(((float)aTime/(float)gTotaltime) * 100) + " % " + 
						getString(R.string.on) + " " + aWhichnetwork + " " + getString(R.string.network_connected), gLeftEnd, mTextYpoint, mTextPaint);
				// Legend lines are spaced 1.25 text heights apart; with text size 36 each line
				// moves down 45 px.
				mTextYpoint += (mTextSize/4)*5;
				// The next slice starts where this one ended, so slices tile around the circle in
				// call order.
				mStartArcAngle += percentAngle;
				return true;
			}
			else {
				return false;
			}
		}
		
		/**
		 * Same as drawNetworkTime but scaled by gTotalcount and labelled as data-activity usage;
		 * it shares the same arc-angle and text-line cursor.
		 */
		boolean drawDataActivity(long aDataActivityCount, String aWhichnetwork, int aColor, Canvas aCanvas) {
			// share of total mobile data activity count
			float percentAngle = (((float)aDataActivityCount/(float)gTotalcount) * 360);
				
			if (percentAngle >= 0.01f) { // skip slices under 0.01 degrees
				mTextPaint.setColor(aColor);
				mTextPaint.setTextSize(mTextSize);
				mTextPaint.setTypeface(android.graphics.Typeface.MONOSPACE);
				mTextPaint.setAntiAlias(true);
					
				aCanvas.drawArc(mBigOval, mStartArcAngle, percentAngle, mUseCenters, mTextPaint);
				aCanvas.drawText(mDecFormat3.format(((float)aDataActivityCount/(float)gTotalcount) * 100) + " % " + 
						getString(R.string.through) + " " + aWhichnetwork + " " + getString(R.string.network_used), gLeftEnd, mTextYpoint, mTextPaint);
				mTextYpoint += (mTextSize/4)*5;
				mStartArcAngle += percentAngle;
				return true;
			}
			else {
				return false;
			}
		}

		/**
		 * Runs only from the reset dialog; gReceptionNetworkStack is emptied in memory as well,
		 * because it was loaded once in onCreate and would otherwise still be drawn.
		 */
		void removeAllReceptionData() {
			ContentResolver cr = gContext.getContentResolver();
			// A null selection with the base content URI asks the provider to delete all rows.
			cr.delete(ReceptionNetworkContentProvider.CONTENT_URI, null, null);
			gReceptionNetworkStack.clear();
		}
		
		/**
		 * Only down, up and cancel are handled; moving the finger does not cancel the pending long
		 * press, which still tests the original down point.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean result = false;
			
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Without this guard, a second ACTION_DOWN before up would queue another callback
				// and could open two dialogs.
				if (!gLongPressDetected) {
					gLongPressDetected = true;
					LongKeyHandler.postDelayed(LongKeyCaptured, LONGPRESSTODELETE); // 1.5 second
					gOldX = event.getX();
					gOldY = event.getY();
				}
				// Cancels the pending long press when more than 10 pointers are down.
				if (event.getPointerCount() > 10) {
					LongKeyHandler.removeCallbacksAndMessages(null);
					Log.i(TAG, "Remove call back in ACTION_DOWN");
					gLongPressDetected = false;
				}
	    		// Returning true for ACTION_DOWN makes the view receive the matching up or cancel
	    		// event, which cancels the timer.
	    		result = true;
				break;
			// removeCallbacksAndMessages(null) clears everything on LongKeyHandler, so a release
			// before 1.5 s always stops the dialog.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				LongKeyHandler.removeCallbacksAndMessages(null);
				Log.i(TAG, "Remove call back");
				gLongPressDetected = false;
				result = true;
				break;
			}
			
			return result;
		}

		/**
		 * Lays out four sections top to bottom by advancing the running baseline mTextYpoint,
		 * saving each hit-testable section's top for the long-press test, and finally resizes the
		 * container to the total height drawn.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			// signal reception area
			gVirtualWidth = canvas.getWidth();
			// canvas.getWidth() is an int, so /10 truncates before *7: a 1080 px canvas gives
			// 108*7 = 756, gLeftEnd 162 and gRightEnd 918.
			gChartSize = (canvas.getWidth()/10)*7;
			gLeftEnd = gVirtualWidth/2 - gChartSize/2;
			gRightEnd = gVirtualWidth/2 + gChartSize/2;
			// Integer division again: 1080/10/3 = 36 px legend text; the title size below is
			// 1080/9/2 = 60 px.
			mTextSize = canvas.getWidth()/10/3 ;
			
			mTitleTextPaint.setColor(Color.WHITE);
			mTitleTextPaint.setTextAlign(Paint.Align.CENTER);
			mTitleTextPaint.setAntiAlias(true);
	        mTitleTextPaint.setTypeface(android.graphics.Typeface.MONOSPACE);
	        mTitleTextPaint.setTextSize(canvas.getWidth()/9/2);
	        
	        // The first title baseline is an eighth of the chart size down: 94.5 px on a 1080 px
	        // canvas.
	        mTextYpoint = gChartSize/8;
			
	        canvas.drawText(getString(R.string.signal_reception), canvas.getWidth()/2, mTextYpoint, mTitleTextPaint);
	        // The reception hit box starts at the title baseline and runs gChartSize down from
	        // there.
	        gSignalReceptionY = mTextYpoint;
	        // Moves to the x axis of the line chart: title baseline plus chart height plus an
	        // eighth, 945 px in the 1080 px example.
	        mTextYpoint += gChartSize + gChartSize/8;
			
			mTextPaint.setColor(Color.BLUE);
			// Draws the y axis up from the x axis, then the x axis across the full chart width.
			canvas.drawLine(gLeftEnd, mTextYpoint, gLeftEnd, mTextYpoint - gChartSize, mTextPaint);
			canvas.drawLine(gLeftEnd, mTextYpoint, gRightEnd, mTextYpoint, mTextPaint);
			mTextPaint.setTextAlign(Paint.Align.CENTER);
			mTextPaint.setColor(Color.YELLOW);
			
			// With CENTER alignment these labels straddle the y axis and the right end of the x
			// axis.
			canvas.drawText(getString(R.string.reception), gLeftEnd, mTextYpoint - gChartSize - mTextSize, mTextPaint);
			canvas.drawText("(100%)", gLeftEnd, mTextYpoint - gChartSize, mTextPaint);
			canvas.drawText(getString(R.string.uptime) + " >", gRightEnd, mTextYpoint + mTextSize, mTextPaint);
			
			mTextPaint.setTextAlign(Paint.Align.LEFT);
			int i = 0;
			// Walks from the first sample leftward one pixel per sample until the chart's left
			// edge is reached.
			for (ReceptionNetworkItem item : gReceptionNetworkStack) {
					 						
				int mReception = item.getSignalStrength();
				int mNetwork = item.getNetwork();
				
				// Each sample is a one-pixel-wide vertical line, stepping left from gRightEnd.
				// Strength is scaled as a percentage of gChartSize: with 756 px, strength 50
				// draws 378 px.
				gReceptionStatistics[0] = gRightEnd - i;
				gReceptionStatistics[1] = mTextYpoint - 1;
				gReceptionStatistics[2] = gRightEnd - i;
				gReceptionStatistics[3] = mTextYpoint - (gChartSize/100)*mReception;
				
				// Stops once the next line would fall at or left of gLeftEnd+1, so at most about
				// gChartSize samples are drawn (roughly 755 at 756 px) and older samples are not
				// shown.
				if (gLeftEnd + 1 > gRightEnd - i) {
					break;
				}

				// Colors follow the same palette indices the pies use for these types; types not
				// listed are drawn gray.
				if (mNetwork == TelephonyManager.NETWORK_TYPE_LTE) {
					mTextPaint.setColor(mColor[0]);
				}
				else if (mNetwork == TelephonyManager.NETWORK_TYPE_EHRPD) {
					mTextPaint.setColor(mColor[8]);
				}
				else if (mNetwork == TelephonyManager.NETWORK_TYPE_IDEN) {
					mTextPaint.setColor(mColor[7]);
				}
				else if (mNetwork == TelephonyManager.NETWORK_TYPE_HSPAP) {
					mTextPaint.setColor(mColor[1]);
				}
				else if (mNetwork == TelephonyManager.NETWORK_TYPE_HSPA) {
					mTextPaint.setColor(mColor[1]);
				}
				else if (mNetwork == TelephonyManager.NETWORK_TYPE_HSDPA) {
					mTextPaint.setColor(mColor[2]);
				}
				else if (mNetwork == TelephonyManager.NETWORK_TYPE_HSUPA) {
					mTextPaint.setColor(mColor[2]);
				}
				else if (mNetwork == TelephonyManager.NETWORK_TYPE_UMTS) {
					mTextPaint.setColor(mColor[3]);
				}
				else if (mNetwork == TelephonyManager.NETWORK_TYPE_EDGE) {
					mTextPaint.setColor(mColor[4]);
				}
				else if (mNetwork == TelephonyManager.NETWORK_TYPE_GPRS) {
					mTextPaint.setColor(mColor[7]);
				}
				else if (mNetwork == TelephonyManager.NETWORK_TYPE_1xRTT) {
					mTextPaint.setColor(mColor[7]);
				}
				else if (mNetwork == TelephonyManager.NETWORK_TYPE_EVDO_0) {
					mTextPaint.setColor(mColor[4]);
				}
				else if (mNetwork == TelephonyManager.NETWORK_TYPE_EVDO_A) {
					mTextPaint.setColor(mColor[5]);
				}
				else if (mNetwork == TelephonyManager.NETWORK_TYPE_EVDO_B) {
					mTextPaint.setColor(mColor[6]);
				}
				else {
					// unknown
					mTextPaint.setColor(Color.GRAY);
				}
				
				// From one pixel above the axis up to the scaled strength, in the color chosen
				// above.
				canvas.drawLine(gReceptionStatistics[0], gReceptionStatistics[1], gReceptionStatistics[2], gReceptionStatistics[3], mTextPaint);
				i += 1;
			}
			
			// network connection area
			mTextYpoint += gChartSize/4;
			// 270 degrees in Android's clockwise-from-3-o'clock angles is 12 o'clock, so each pie
			// begins at the top.
			mStartArcAngle = 270;
			
			mTextYpoint += gChartSize/8;
			canvas.drawText(getString(R.string.network_connections), canvas.getWidth()/2, mTextYpoint, mTitleTextPaint);
			mTextYpoint += gChartSize/8;
			// Top of the connection pie, saved for the long-press hit box.
			gNetworkConnectionY = mTextYpoint;
			// The oval spans gLeftEnd to gRightEnd, exactly gChartSize wide, and is gChartSize
			// tall, so the pie is a circle.
			mBigOval.set(gLeftEnd, mTextYpoint, gRightEnd, mTextYpoint + gChartSize);
			// The legend begins a ninth of the chart size below the pie.
			mTextYpoint += gChartSize + gChartSize/9;
			
			// Per-network flags that stop a network from being drawn twice when several networks
			// have the same total.
			boolean mLTEdone = false;
			boolean mEHRPDdone = false;
			boolean mIDENdone = false;
			boolean mHSPAPdone = false;
			boolean mHSPAdone = false;
			boolean mHSPdone = false;
			boolean m3Gdone = false;
			boolean mEDGEdone = false;
			boolean mGPRSdone = false;
			boolean m1xRTTdone = false;
			boolean mEVDO0done = false;
			boolean mEVDOAdone = false;
			boolean mEVDOBdone = false;
			boolean mUNKNOWNdone = false;
			
			// Sorted values are taken largest first and matched back to a network by equality.
			// Example: with LTE and 3G both 500, the first 500 matches LTE; the second still
			// equals gLTEtime, but LTE is done, so the chain falls through to 3G.
			for (int j = gReceptionArray.length - 1 ; j >= 0 ; --j) {				
				if (gReceptionArray[j] != 0) {
					// Zero totals are skipped above, and this first-match chain order decides
					// which of several equal networks is drawn first.
					if (gReceptionArray[j] == gLTEtime && !mLTEdone) {
						drawNetworkTime(gLTEtime, "LTE", mColor[0], canvas);
						mLTEdone = true;
					}
					else if (gReceptionArray[j] == gEHRPDtime && !mEHRPDdone) {
						drawNetworkTime(gEHRPDtime, "EHRPD", mColor[8], canvas);
						mEHRPDdone = true;
					}
					else if (gReceptionArray[j] == gIDENtime && !mIDENdone) {
						drawNetworkTime(gIDENtime, "IDEN", mColor[7], canvas);
						mIDENdone = true;
					}
					else if (gReceptionArray[j] == gHSPAPtime && !mHSPAPdone) {
						drawNetworkTime(gHSPAPtime, "HSPAP", mColor[1], canvas);
						mHSPAPdone = true;
					}
					else if (gReceptionArray[j] == gHSPAtime && !mHSPAdone) {
						drawNetworkTime(gHSPAtime, "HSPA", mColor[1], canvas);
						mHSPAdone = true;
					}
					else if (gReceptionArray[j] == gHSPtime && !mHSPdone) {
						drawNetworkTime(gHSPtime, "HSP", mColor[2], canvas);
						mHSPdone = true;
					}
					else if (gReceptionArray[j] == g3Gtime && !m3Gdone) {
						drawNetworkTime(g3Gtime, "3G", mColor[3], canvas);
						m3Gdone = true;
					}
					else if (gReceptionArray[j] == gEDGEtime && !mEDGEdone) {
						drawNetworkTime(gEDGEtime, "EDGE", mColor[4], canvas);
						mEDGEdone = true;
					}
					else if (gReceptionArray[j] == gGPRStime && !mGPRSdone) {
						drawNetworkTime(gGPRStime, "GPRS", mColor[7], canvas);
						mGPRSdone = true;
					}
					else if (gReceptionArray[j] == g1xRTTtime && !m1xRTTdone) {
						drawNetworkTime(g1xRTTtime, "1xRTT", mColor[7], canvas);
						m1xRTTdone = true;
					}
					else if (gReceptionArray[j] == gEVDO0time && !mEVDO0done) {
						drawNetworkTime(gEVDO0time, "EVDO0", mColor[4], canvas);
						mEVDO0done = true;
					}
					else if (gReceptionArray[j] == gEVDOAtime && !mEVDOAdone) {
						drawNetworkTime(gEVDOAtime, "EVDOA", mColor[5], canvas);
						mEVDOAdone = true;
					}
					else if (gReceptionArray[j] == gEVDOBtime && !mEVDOBdone) {
						drawNetworkTime(gEVDOBtime, "EVDOB", mColor[6], canvas);
						mEVDOBdone = true;
					}
					else if (gReceptionArray[j] == gUnknowntime && !mUNKNOWNdone) {
						// Unknown types use a localized label and gray, matching the gray samples
						// in the line chart.
						drawNetworkTime(gUnknowntime, getString(R.string.other), Color.GRAY, canvas);
						mUNKNOWNdone = true;
					}
				}
			}
			
			// mobile data activity area
			mStartArcAngle = 270;
			
			mTextYpoint += gChartSize/4;
			canvas.drawText(getString(R.string.mobile_data_activities), canvas.getWidth()/2, 
					mTextYpoint, mTitleTextPaint);
			mTextYpoint += gChartSize/8;
			gMobileDataActivityY = mTextYpoint;
			mBigOval.set(gLeftEnd, mTextYpoint, gRightEnd, mTextYpoint + gChartSize);
			mTextYpoint += gChartSize + gChartSize/9;
			
			// The flags are reused for the activity pie, so they are cleared before the second
			// walk.
			mLTEdone = false;
			mEHRPDdone = false;
			mIDENdone = false;
			mHSPAPdone = false;
			mHSPAdone = false;
			mHSPdone = false;
			m3Gdone = false;
			mEDGEdone = false;
			mGPRSdone = false;
			m1xRTTdone = false;
			mEVDO0done = false;
			mEVDOAdone = false;
			mEVDOBdone = false;
			mUNKNOWNdone = false;
			
			// Same largest-first, match-by-value walk as the connection pie, over the sorted
			// activity counts.
			for (int j = gDataActivityArray.length - 1 ; j >= 0 ; --j) {				
				if (gDataActivityArray[j] != 0) {
					if (gDataActivityArray[j] == gLTEcount && !mLTEdone) {
						drawDataActivity(gLTEcount, "LTE", mColor[0], canvas);
						mLTEdone = true;
					}
					else if (gDataActivityArray[j] == gEHRPDcount && !mEHRPDdone) {
						drawDataActivity(gEHRPDcount, "EHRPD", mColor[8], canvas);
						mEHRPDdone = true;
					}
					else if (gDataActivityArray[j] == gIDENcount && !mIDENdone) {
						drawDataActivity(gIDENcount, "IDEN", mColor[7], canvas);
						mIDENdone = true;
					}
					else if (gDataActivityArray[j] == gHSPAPcount && !mHSPAPdone) {
						drawDataActivity(gHSPAPcount, "HSPAP", mColor[1], canvas);
						mHSPAPdone = true;
					}
					else if (gDataActivityArray[j] == gHSPAcount && !mHSPAdone) {
						drawDataActivity(gHSPAcount, "HSPA", mColor[1], canvas);
						mHSPAdone = true;
					}
					else if (gDataActivityArray[j] == gHSPcount && !mHSPdone) {
						drawDataActivity(gHSPcount, "HSP", mColor[2], canvas);
						mHSPdone = true;
					}
					else if (gDataActivityArray[j] == g3Gcount && !m3Gdone) {
						drawDataActivity(g3Gcount, "3G", mColor[3], canvas);
						m3Gdone = true;
					}
					else if (gDataActivityArray[j] == gEDGEcount && !mEDGEdone) {
						drawDataActivity(gEDGEcount, "EDGE", mColor[4], canvas);
						mEDGEdone = true;
					}
					else if (gDataActivityArray[j] == gGPRScount && !mGPRSdone) {
						drawDataActivity(gGPRScount, "GPRS", mColor[7], canvas);
						mGPRSdone = true;
					}
					else if (gDataActivityArray[j] == g1xRTTcount && !m1xRTTdone) {
						drawDataActivity(g1xRTTcount, "1xRTT", mColor[7], canvas);
						m1xRTTdone = true;
					}
					else if (gDataActivityArray[j] == gEVDO0count && !mEVDO0done) {
						drawDataActivity(gEVDO0count, "EVDO0", mColor[4], canvas);
						mEVDO0done = true;
					}
					else if (gDataActivityArray[j] == gEVDOAcount && !mEVDOAdone) {
						drawDataActivity(gEVDOAcount, "EVDOA", mColor[5], canvas);
						mEVDOAdone = true;
					}
					else if (gDataActivityArray[j] == gEVDOBcount && !mEVDOBdone) {
						drawDataActivity(gEVDOBcount, "EVDOB", mColor[6], canvas);
						mEVDOBdone = true;
					}
					else if (gDataActivityArray[j] == gUnknowncount && !mUNKNOWNdone) {
						drawDataActivity(gUnknowncount, getString(R.string.other), Color.GRAY, canvas);
						mUNKNOWNdone = true;
					}
				}
			}
			
			// mobile data usage area
			mStartArcAngle = 270;
			
			mTextYpoint += gChartSize/4;
			canvas.drawText(getString(R.string.mobile_data_usages), canvas.getWidth()/2, 
					mTextYpoint, mTitleTextPaint);
			mTextYpoint += gChartSize/8;
			// This pie has no saved Y, so a long press on it opens no reset dialog.
			mBigOval.set(gLeftEnd, mTextYpoint, gRightEnd, mTextYpoint + gChartSize);
			// Vertical center of the usage pie, where the total-used label is drawn over the
			// slices.
			float mTotalDataUsageYpoint = mTextYpoint + gChartSize - gChartSize/2;
			mTextYpoint += gChartSize + gChartSize/9;
			
			// whether mobile traffic statistics are supported
			if (TrafficStats.getMobileTxPackets() != -1 
					&& TrafficStats.getMobileRxPackets() != -1) {

				// Both totals come from TrafficStats mobile counters, which cover traffic since
				// the device booted, as the label below states.
				long received = TrafficStats.getMobileRxBytes();
				long sent = TrafficStats.getMobileTxBytes();
				long total = received + sent;
				// Rounded to whole degrees; with no traffic at all, total is 0, the ratio is NaN
				// and Math.round gives 0, so neither slice is drawn.
				float mPercentAngle = Math.round(((double)received / (double)total) * 360);
				
				// The received slice is drawn first from 12 o'clock, and the sent slice continues
				// from where it ends.
				if (mPercentAngle != 0) {
					mTextPaint.setColor(Color.rgb(10, 100, 255));
					mTextPaint.setTextSize(mTextSize);
					mTextPaint.setAntiAlias(true);
						
					canvas.drawArc(mBigOval, mStartArcAngle, mPercentAngle, mUseCenters, mTextPaint);
					// Units are chosen by size: 500,000 bytes is under 1,048,576, so it shows as
					// 500000/1024, about 488.28 Kbytes.
					if (received < 1048576) { // 1024*1024 = 1 megabyte
						canvas.drawText(mDecFormat.format((double)received/(double)1024) + " Kbytes " + getString(R.string.has_been_received), gLeftEnd, 
								mTextYpoint, mTextPaint);
					}
					else if (received < 1073741824) { // 1024*1024*1024 = 1 gigabyte
						canvas.drawText(mDecFormat.format((double)received/(double)1048576) + " Mbytes " + getString(R.string.has_been_received), gLeftEnd, 
								mTextYpoint, mTextPaint);
					}
					else {
						canvas.drawText(mDecFormat.format((double)received/(double)1073741824) + " Gbytes " + getString(R.string.has_been_received), gLeftEnd, 
								mTextYpoint, mTextPaint);
					}
					mTextYpoint += (mTextSize/4)*5;
					mStartArcAngle += mPercentAngle;
				}
				// Computed separately and rounded, so the two slices may differ from a full 360
				// degrees by a degree.
				mPercentAngle = Math.round(((double)sent / (double)total) * 360);
				if (mPercentAngle != 0) {
					mTextPaint.setColor(Color.rgb(255, 10, 0));
					canvas.drawArc(mBigOval, mStartArcAngle, mPercentAngle, mUseCenters, mTextPaint);
					if (sent < 1048576) {
						canvas.drawText(mDecFormat.format((double)sent/(double)1024) + " Kbytes "  + getString(R.string.has_been_sent), gLeftEnd, 
								mTextYpoint, mTextPaint);
					}
					else if (sent < 1073741824) {
						canvas.drawText(mDecFormat.format((double)sent/(double)1048576) + " Mbytes "  + getString(R.string.has_been_sent), gLeftEnd, 
								mTextYpoint, mTextPaint);
					}
					else {
						canvas.drawText(mDecFormat.format((double)sent/(double)1073741824) + " Gbytes "  + getString(R.string.has_been_sent), gLeftEnd, 
								mTextYpoint, mTextPaint);
					}
					mTextYpoint += (mTextSize/4)*5;
					mTextPaint.setColor(Color.GREEN);
					
					// The data-limit line is drawn only when the sent slice is drawn, the limit
					// preference is on and a nonzero target is stored.
					if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("mobilelimit_preference", false)) {
						// The stored target is in megabytes: 500 shows as "500 Mbytes", while 2048
						// is at least 1024 and shows as 2048/1024 = "2.00 Gbytes".
						int maxdatausage = gEtcSharedPreferences.getInt("TargetDataUsage", 0);
						if (maxdatausage != 0) {
							if (maxdatausage < 1024) { // 1024 megabytes = 1 gigabyte 
								canvas.drawText(getString(R.string.data_usage_limited) + mDecFormat2.format((double)maxdatausage) + " Mbytes", gLeftEnd, mTextYpoint, mTextPaint);
							}
							else {
								canvas.drawText(getString(R.string.data_usage_limited) + mDecFormat.format((double)maxdatausage/(double)1024) + " Gbytes", gLeftEnd, mTextYpoint, mTextPaint);
							}
						}
					}
				}
				
				mTitleTextPaint.setColor(Color.YELLOW);
				mTitleTextPaint.setTypeface(android.graphics.Typeface.MONOSPACE);
				mTitleTextPaint.setTextSize(canvas.getWidth()/10/3);
				// The same Kbytes/Mbytes/Gbytes thresholds as the slice labels, applied to
				// received plus sent.
				if (total < 1048576) {
					canvas.drawText(getString(R.string.used) + " " + mDecFormat.format((double)total/(double)1024) + " Kbytes" , 
							canvas.getWidth()/2, mTotalDataUsageYpoint
							, mTitleTextPaint);
				}
				else if (total < 1073741824) {
					canvas.drawText(getString(R.string.used) + " "+ mDecFormat.format((double)total/(double)1048576) + " Mbytes" , 
							canvas.getWidth()/2, mTotalDataUsageYpoint
							, mTitleTextPaint);
				}
				else {
					canvas.drawText(getString(R.string.used) + " " +mDecFormat.format((double)total/(double)1073741824) + " Gbytes", 
							canvas.getWidth()/2, mTotalDataUsageYpoint
							, mTitleTextPaint);
				}
				// The second line sits 1.25 text heights under the total, with text size 36, 45 px
				// lower.
				canvas.drawText(getString(R.string.since_device_powerup), canvas.getWidth()/2, mTextSize/4*5 + mTotalDataUsageYpoint
						, mTitleTextPaint);
			}
			else { // mobile traffic statistics not supported
				// When the counters are unsupported, only this message is drawn at the pie's
				// center, with no slices or byte labels.
				mTitleTextPaint.setColor(Color.YELLOW);
				mTitleTextPaint.setTypeface(android.graphics.Typeface.MONOSPACE);
				mTitleTextPaint.setTextSize(canvas.getWidth()/10/3);
				canvas.drawText(getString(R.string.device_not_supported), 
						canvas.getWidth()/2, mTotalDataUsageYpoint
						, mTitleTextPaint);
			}
			
			// set height of canvas at the layout
			mLayoutParams.width = canvas.getWidth();
			// The container's height becomes the last baseline plus one legend line spacing, so it
			// grows to fit everything drawn in this pass.
			mLayoutParams.height = (int)(mTextYpoint + (mTextSize/4)*5);
			gStatisticsLayout.setLayoutParams(mLayoutParams);
		}
	}

}
