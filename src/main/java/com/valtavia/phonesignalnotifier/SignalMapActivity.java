/*
 * Shows recorded phone signal records on a Google map in one of three modes, chosen from the
 * launching intent: a single record, a list of records drawn one at a time by a background task,
 * or a live cell trace that redraws every cell tower row from the database. The map arrives later
 * in onMapReady, which picks the mode and does the first drawing. After that, UPDATE broadcasts
 * carrying the serving tower ids and position trigger redraws. mappingLocation turns each record
 * into a marker, plus a circle when the radius preference is on, and keeps them in two lists that
 * are cleared before each full redraw. In cell trace the activity holds a partial wake lock while
 * resumed, sends START when the map is ready and STOP on destroy, and keeps the camera on the
 * fused-location position.
 */
package com.valtavia.phonesignalnotifier;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The activity is its own map, location and API client callback. Drawing depends on lifecycle
 * order: onCreate reads the intent and registers both receivers, and onMapReady stores the map
 * only when location permission is granted. Every drawing path runs after that point or checks
 * gSignalGoogleMapView first, so nothing is drawn before the map exists.
 */
public class SignalMapActivity extends FragmentActivity implements LocationListener, OnMapReadyCallback,GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

	/**
	 * Null until onMapReady runs with a location permission granted; the update receiver returns
	 * early while it is null, and changeMarkersOnMap does nothing.
	 */
	private GoogleMap gSignalGoogleMapView;
	private Context gContext;

	private final String TAG = "PhoneSignalNotifier";			// for Log
	private final String INTENTFILTERSTARTCELLTOWER = "com.valtavia.phonesignalnotifier.START_CELLTOWER";
	private final String INTENTFILTERSTOPCELLTOWER = "com.valtavia.phonesignalnotifier.STOP_CELLTOWER";
	private final String INTENTFILTERREQUESTCURRENTLACCIDLATLON = "com.valtavia.intent.action.REQUEST_CURRENT_LAC_CID_LAT_LON";
	private final String INTENTFILTERUPDATECURRENTLACCIDLATLON = "com.valtavia.intent.action.UPDATE_CURRENT_LAC_CID_LAT_LON";
	private final String INTENTFILTERREACTIVE = "com.valtavia.intent.action.REACTIVE_ACTIVITY";
	private final String INTENTFILTERTRIGGERDESTROY = "com.valtavia.intent.action.TRIGGER_DESTROY";
	private final String INTENTFILTERDESTROYACTIVITY = "com.valtavia.intent.action.DESTROY_ACTIVITY";
	private final String DELIMITER_IN_FILE = "_";
	private final String DELIMITER_IN_LIST = "/";

	private PowerManager gPowerManager;
	private PowerManager.WakeLock gWakeLock;

	/**
	 * Records drawn in list mode. It starts empty, is replaced by the intent's "recordarray" when
	 * the array flag is set, and may be replaced again by an update broadcast in today mode.
	 */
	private ArrayList<SignalBreadcrumb> gSignalBreadcrumbsArray;
	private int gFileCount;
	private ArrayList<String> gFileNames;
	
	/**
	 * Every marker added by mappingLocation. When gShowRadius is on, each call that adds a marker
	 * also adds exactly one circle, so gMarkers and gCircles keep matching indexes, which
	 * changeMarkersOnMap relies on. Both lists are cleared together before each redraw, and that
	 * also ends the blink loops of the removed markers.
	 */
	private ArrayList<Marker> gMarkers;
	private ArrayList<Circle> gCircles;
	
	private ProgressDialog gNowLoadingDialog;
	
	private boolean gCellTrace;							// cell trace flag
	private boolean gToday;								// Today record flag (Get Today record)
	private boolean gSelectAll;							// All record flag
	private boolean gIsArray;							// record array flag

	/**
	 * Serving tower ids and position, filled by the UPDATE broadcast, with 0 for any missing
	 * extra. mappingLocation compares each record against the ids to pick the grey blinking icon.
	 * In cell trace, onLocationChanged also overwrites the latitude and longitude.
	 */
	private int gCurrentLAC;
	private int gCurrentCID;
	private int gCurrentSID;
	private int gCurrentNID;
	private int gCurrentBID;
	private double gCurrentLAT;
	private double gCurrentLON;
	
	/**
	 * Ids of the record passed in the intent. In cell trace no record is passed, so these keep
	 * Java's default 0, and a row counts as the selected tower only when its own ids are 0 too.
	 */
	private long gSelectedTime;
	private int gSelectedLAC;
	private int gSelectedCID;
	private int gSelectedSID;
	private int gSelectedNID;
	private int gSelectedBID;
	private int gSelectedCell;							// 1 when neighboring cell tower record is selected  0 when no neighboring cell tower record

	private boolean gLoadingDone;
	private mappingLocations gMappingLocations;
	/**
	 * The cursor and adapter live only during mappingLocationsFromDB and are closed in its finally
	 * block.
	 */
	private Cursor gSignalBreadcrumbCursor;
	private SignalBreadcrumbsDatabaseAdapter gSignalBreadcrumbsDatabaseAdapter;
	private SignalBreadcrumb gSignalBreadcrumb;
	
	/**
	 * Read once in onCreate, so a changed preference takes effect only when the activity is
	 * created again. gShowRadius must not change between redraws, or the marker and circle indexes
	 * would stop matching.
	 */
	private boolean gShowRadius;
	private boolean gShowMyLocation;
	private boolean gShowNeighborCell;
	
	// for hide AdView
	private RelativeLayout gAdViewMapLayout;
	/**
	 * Static, so every instance of the activity shares it; onStop removes the ad runnable from it.
	 */
	private static Handler mAdViewAddHandler = new Handler();
	// Runs the blink and recentring runnables; onDestroy removes them all.
	private final Handler gMapHandler = new Handler();
	/**
	 * Reset in onStart, set in onBackPressed, and read in onStop to decide whether to broadcast
	 * TRIGGER_DESTROY.
	 */
	private boolean gBackPressed;											// Back key pressing flag
	// Google API Client
	private GoogleApiClient gGoogleApiClient;
	private SupportMapFragment gMapFragment;

	// LocationRequest
	private final static LocationRequest REQUEST = LocationRequest.create()
			.setInterval(5000)         // 5 seconds
			.setFastestInterval(16)    // 16ms = 60fps
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	private String ConvertForSort(String viewName) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/dd", Locale.US);
		Date date = null;
		String filename = null;
		try { date = sdf.parse(viewName); } catch (ParseException e) { return filename; }
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		filename = sdf2.format(date);
		return filename;
	}

	private String ConvertForFile(String viewName) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		Date date = null;
		String filename = null;
		try { date = sdf.parse(viewName); } catch (ParseException e) { return filename; }
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/M/dd", Locale.US);
		filename = sdf2.format(date);
		return filename;
	}

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

		// The activity itself serves as the context for the dialog, the preferences and the
		// telephony lookups in mappingLocation.
		gContext = this;
		// The list task shows this dialog in onPreExecute and dismisses it in onPostExecute;
		// onDestroy also dismisses it. It cannot be cancelled, so the user waits until every
		// record in the list is drawn.
		gNowLoadingDialog = new ProgressDialog(gContext);
		gNowLoadingDialog.setIcon(android.R.drawable.ic_dialog_info);
		gNowLoadingDialog.setMessage(getString(R.string.reading_all_critical_record));
		gNowLoadingDialog.setIndeterminate(true);
		gNowLoadingDialog.setCancelable(false);

		// The current ids stay at 0 until the first UPDATE broadcast. Until then only records
		// whose own ids are 0 match the serving tower.
		gCurrentLAC = 0;
		gCurrentCID = 0;
		gCurrentSID = 0;
		gCurrentNID = 0;
		gCurrentBID = 0;
		gCurrentLAT = 0.0;
		gCurrentLON = 0.0;
		
		gLoadingDone = false;
		gSignalBreadcrumbsArray = new ArrayList<SignalBreadcrumb>();
		gPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// The partial wake lock keeps the CPU running. It is acquired only for cell trace in
		// onMapReady and again in onResume, and released in onPause.
		gWakeLock = gPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);		

		gShowRadius = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("radius_preference", false);
		gShowMyLocation = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("mylocation_preference", false);
		gShowNeighborCell = PreferenceManager.getDefaultSharedPreferences(gContext).getBoolean("show_neighboring_cell_preference", false);
		gMarkers = new ArrayList<Marker>();
		gCircles = new ArrayList<Circle>();
			
		final Intent intent = getIntent();
        gCellTrace = intent.getBooleanExtra("celltrace", false);

		// Outside cell trace the intent must carry a "signalbreadcrumb" parcel. Its getters are
		// called right away, and every non-trace path later reads gSignalBreadcrumb.
		if (!gCellTrace) {
			gSignalBreadcrumb = intent.getParcelableExtra("signalbreadcrumb");
			gSelectedTime = gSignalBreadcrumb.getTime();
			gSelectedLAC = gSignalBreadcrumb.getLocalAreaCode();
			gSelectedCID = gSignalBreadcrumb.getCellID();
			gSelectedSID = gSignalBreadcrumb.getSID();
			gSelectedNID = gSignalBreadcrumb.getNID();
			gSelectedBID = gSignalBreadcrumb.getBID();
			gSelectedCell = gSignalBreadcrumb.getCelltower();
		} else {
			gSelectedCell = 1;		// cell trace draws the tower rows of today's records
		}
        gToday = intent.getBooleanExtra("today", false);
        gSelectAll = intent.getBooleanExtra("selectall", false);
        gIsArray = intent.getBooleanExtra("array", false);

        // The array extra is read only when the flag is set; the list task that draws it is
        // started only from onMapReady's list branch.
        if (gIsArray) {
			gSignalBreadcrumbsArray = getIntent().getParcelableArrayListExtra("recordarray");
        }
		// Create a GoogleApiClient instance
		gGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(AppIndex.API).build();

        // Both receivers are registered before the map exists, so an update can arrive first and
        // is then ignored. onDestroy unregisters them, and the two steps must stay paired.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(INTENTFILTERUPDATECURRENTLACCIDLATLON);
        registerReceiver(mMappingLocationReceiver, intentFilter);

        IntentFilter destroyIntentFilter = new IntentFilter();
        destroyIntentFilter.addAction(INTENTFILTERDESTROYACTIVITY);
        registerReceiver(DestroyActivityReceiver, destroyIntentFilter);

        setContentView(R.layout.signalmaplayout);

		// getMapAsync calls onMapReady later on the main thread, and that is where the first
		// drawing happens.
		gMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.signalmapview);
		gMapFragment.getMapAsync(this);

		// AdView container
		gAdViewMapLayout = (RelativeLayout)findViewById(R.id.AdviewLayoutMapview);
    }

	private void setUpLocationClientIfNeeded() {
	}

    /**
     * Blinks a marker by swapping its icon every 500 ms, so one on-off cycle takes 1 s. The swap
     * only happens while the marker is still in gMarkers and visible. The runnable reposts itself
     * on gMapHandler until a redraw takes the marker out of gMarkers.
     */
    private void blinkActiveCellTower(final Marker marker) {
    	// The marker is created with the celltowernc48 drawable and greyNext starts true, so the
    	// first run sets the same icon. The first visible change comes 500 ms later.
    	gMapHandler.post(new Runnable() {
    		boolean greyNext = true;
    		@Override
    		public void run() {
    			// Once a redraw clears gMarkers, this marker is no longer in the list and the loop
    			// stops reposting. A hidden marker keeps its icon, but the loop keeps ticking.
    			if (!gMarkers.contains(marker)) {
    				return;
    			}
    			if (marker.isVisible()) {
    				if (greyNext == true) {
    					greyNext = false;
    					marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.celltowernc48));
    				} else {
    					marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.celltower48));
    					greyNext = true;
    				}
    			}
    			gMapHandler.postDelayed(this, 500);
    		}
    	});
    }

	private void mappingLocation(SignalBreadcrumb signalBreadcrumb) {
		// noSIM only selects the phone drawable in the non-tower branch below.
		boolean noSIM = false;
    	// strokeColor stays 0 on the grey paths (the serving tower or zero signal), so their
    	// circles get a zero stroke color.
    	int strokeColor = 0x0;
    	
    	// when MCC and MNC are 0 (no SIM card)
		if (signalBreadcrumb.getMCC() == 0 && signalBreadcrumb.getMNC() == 0)
			noSIM = true;

		DateFormat df = DateFormat.getDateTimeInstance();
		String dateStr = df.format(new Date(signalBreadcrumb.getTime()));

		// Two branches: with gSelectedCell set, only tower records are drawn, and the icon size
		// depends on whether the record is the selected tower and the icon color on signal
		// strength. Otherwise only non-tower records are drawn, and the size depends on whether
		// the record's time equals gSelectedTime.
		if (gSelectedCell != 0) {				// when Neighboring Cell tower record is selected
			// when Neighbor Cell selected is chosen to show, and neighbor cell is selected case and show should not be zero signal (then show as selected cell)
			if (signalBreadcrumb.getCelltower() != 0 &&
					(gShowNeighborCell || signalBreadcrumb.getSignalStrength() != 0)    ) {
				// selected LAC/CID and selected cell tower record()  ((if selected cell is service tower, trace all service tower with gray icon
				if (((((TelephonyManager)gContext.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() ==
                        TelephonyManager.PHONE_TYPE_GSM) && (signalBreadcrumb.getLocalAreaCode() == gSelectedLAC) &&
                        (signalBreadcrumb.getCellID() == gSelectedCID))
						||
						(((TelephonyManager)gContext.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() ==
								TelephonyManager.PHONE_TYPE_CDMA) && (signalBreadcrumb.getSID() == gSelectedSID) &&
								(signalBreadcrumb.getNID() == gSelectedNID) && (signalBreadcrumb.getBID() == gSelectedBID))
            	{
            		// if selected LAC/CID is service tower,then show with gray cell tower icon
					if (((((TelephonyManager)gContext.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() ==
                            TelephonyManager.PHONE_TYPE_GSM) && (gCurrentLAC == signalBreadcrumb.getLocalAreaCode()) &&
                            (gCurrentCID == signalBreadcrumb.getCellID()))
							||
							(((TelephonyManager)gContext.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() ==
									TelephonyManager.PHONE_TYPE_CDMA) && (gCurrentSID == signalBreadcrumb.getSID()) &&
											(gCurrentNID == signalBreadcrumb.getNID()) && (gCurrentBID == signalBreadcrumb.getBID()))
            		{
                        Marker marker = gSignalGoogleMapView.addMarker(new MarkerOptions()
                                .position(new LatLng(signalBreadcrumb.getLatitude(), signalBreadcrumb.getLongitude()))
                                .title(String.valueOf(signalBreadcrumb.getSignalStrength()))
                                .snippet(dateStr)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.celltowernc48)));

                        gMarkers.add(marker);
                        blinkActiveCellTower(marker);
            		}
            		else	// for cell selected is not service cell, trace service cell is grey cell color
            		{	// when signal Strength is zero, then show grey cell tower icon as trace
            			// Strength bands are tested in order: exactly 0, then 70 and above, then
            			// 30 to 69, then below 30. Example: strength 45 fails the first two tests,
            			// takes celltowermid48 and sets the stroke to 0x2000D044.
            			if (signalBreadcrumb.getSignalStrength() == 0)
            			{
							gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions()
                                    .position(new LatLng(signalBreadcrumb.getLatitude(), signalBreadcrumb.getLongitude()))
                                    .title(String.valueOf(signalBreadcrumb.getSignalStrength()))
                                    .snippet(dateStr)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.celltowernc48))
                            ));
            			}
            			else if (signalBreadcrumb.getSignalStrength() >= 70) {	// when signal strength is 70 or more, then show blue cell icon as trace
							strokeColor = 0x200066FF;
							gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions()
                                    .position(new LatLng(signalBreadcrumb.getLatitude(), signalBreadcrumb.getLongitude()))
                                    .title(String.valueOf(signalBreadcrumb.getSignalStrength()))
                                    .snippet(dateStr)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.celltower48))
                            ));
						}
						else if (signalBreadcrumb.getSignalStrength() >= 30)
						{	// when signal strength is between 30 and 69,  show yellow cell tower icon as trace
							strokeColor = 0x2000D044;
							gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions()
                                    .position(new LatLng(signalBreadcrumb.getLatitude(), signalBreadcrumb.getLongitude()))
                                    .title(String.valueOf(signalBreadcrumb.getSignalStrength()))
                                    .snippet(dateStr)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.celltowermid48))
                            ));
						}
						else 
						{	// when signal strength is less than 30,  show red cell icon as trace
							strokeColor = 0x20D00020;
							gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions()
                                    .position(new LatLng(signalBreadcrumb.getLatitude(), signalBreadcrumb.getLongitude()))
                                    .title(String.valueOf(signalBreadcrumb.getSignalStrength()))
                                    .snippet(dateStr)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.celltowerlow48))
                            ));
						}
					}
            	}
            	else // for not selected LAC/CID record in all neighboring cell tower records
            	{	// if unselected cell is service tower,  then trace service cell tower with grey cell icon
					// Tower records other than the selected one use the ...24 drawables in the
					// same bands. The serving tower is again grey and blinks.
					if (((((TelephonyManager)gContext.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() ==
                            TelephonyManager.PHONE_TYPE_GSM) && (gCurrentLAC == signalBreadcrumb.getLocalAreaCode()) &&
                            (gCurrentCID == signalBreadcrumb.getCellID()))
							||
							(((TelephonyManager)gContext.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() ==
									TelephonyManager.PHONE_TYPE_CDMA) && (gCurrentSID == signalBreadcrumb.getSID()) &&
											(gCurrentNID == signalBreadcrumb.getNID()) && (gCurrentBID == signalBreadcrumb.getBID()))
            		{
                        Marker marker = gSignalGoogleMapView.addMarker(new MarkerOptions()
                                .position(new LatLng(signalBreadcrumb.getLatitude(), signalBreadcrumb.getLongitude()))
                                .title(String.valueOf(signalBreadcrumb.getSignalStrength()))
                                .snippet(dateStr)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.celltowernc48)));

                        gMarkers.add(marker);
                        blinkActiveCellTower(marker);
            		}
					else if (signalBreadcrumb.getSignalStrength() == 0) {	// when signal strength is zero, then trace with grey color cell icon
						gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions()
                                .position(new LatLng(signalBreadcrumb.getLatitude(), signalBreadcrumb.getLongitude()))
                                .title(String.valueOf(signalBreadcrumb.getSignalStrength()))
                                .snippet(dateStr)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.celltowernc24)))
                        );
					}
					else if (signalBreadcrumb.getSignalStrength() >= 70)
					{	// when signal strength is 70 or more, then show cell tower icon with blue cell
						strokeColor = 0x200066FF;
						gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions()
                                .position(new LatLng(signalBreadcrumb.getLatitude(), signalBreadcrumb.getLongitude()))
                                .title(String.valueOf(signalBreadcrumb.getSignalStrength()))
                                .snippet(dateStr)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.celltower24))
                        ));
					}
					else if (signalBreadcrumb.getSignalStrength() >= 30)
					{	// when signal strength is between 30 and 69, then show cell tower icon with yellow cell
						strokeColor = 0x2000D044;
						gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions()
                                .position(new LatLng(signalBreadcrumb.getLatitude(), signalBreadcrumb.getLongitude()))
                                .title(String.valueOf(signalBreadcrumb.getSignalStrength()))
                                .snippet(dateStr)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.celltowermid24))
                        ));
					}
					else 
					{	// when signal strength is less than 30, then show cell tower icon with red cell
						strokeColor = 0x20D00020;
						gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions()
                                .position(new LatLng(signalBreadcrumb.getLatitude(), signalBreadcrumb.getLongitude()))
                                .title(String.valueOf(signalBreadcrumb.getSignalStrength()))
                                .snippet(dateStr)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.celltowerlow24))
                        ));
					}
				}

				// flag check if to present accuracy radius
	            if (gShowRadius)
	            {
	            	// A zero-strength tower record shown because gShowNeighborCell is on gets a
	            	// zero stroke. The circle radius is the record's accuracy, in the metres that
	            	// CircleOptions expects.
	            	if (signalBreadcrumb.getSignalStrength() == 0)
	            		strokeColor = 0x0;

	            	gCircles.add(gSignalGoogleMapView.addCircle(new CircleOptions()
                            .center(new LatLng(signalBreadcrumb.getLatitude(), signalBreadcrumb.getLongitude()))
                            .radius(signalBreadcrumb.getAccuracy())
                            .strokeWidth(10)
                            .strokeColor(strokeColor)
                    ));
	            }
			}
		}   	
		else // 0 == gSelectedCell
		{
			// only records that are not cell tower records are shown here
			if (signalBreadcrumb.getCelltower() == 0)
			{	// if only the selected signalbreadcrumb, then show with normal icon image
				// time should be same with selected time
				if (signalBreadcrumb.getTime() == gSelectedTime)
				{
					// The ...48 drawables mark the record whose time equals the selected time and
					// the ...24 drawables mark the others. noSIM switches to the nosim drawables.
					if (noSIM)
					{
						gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions()
                                .position(new LatLng(signalBreadcrumb.getLatitude(), signalBreadcrumb.getLongitude()))
                                .title(String.valueOf(signalBreadcrumb.getSignalStrength()))
                                .snippet(dateStr)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.smartphonenosim48))
                        ));
					}
					else
					{
						gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions()
                                .position(new LatLng(signalBreadcrumb.getLatitude(), signalBreadcrumb.getLongitude()))
                                .title(String.valueOf(signalBreadcrumb.getSignalStrength()))
                                .snippet(dateStr)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.smartphone48))
                        ));
					}
				}
				else
				{
					if (noSIM)
					{
						gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions()
                                .position(new LatLng(signalBreadcrumb.getLatitude(), signalBreadcrumb.getLongitude()))
                                .title(String.valueOf(signalBreadcrumb.getSignalStrength()))
                                .snippet(dateStr)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.smartphonenosim24))
                        ));
					}
					else
					{
						gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions()
                                .position(new LatLng(signalBreadcrumb.getLatitude(), signalBreadcrumb.getLongitude()))
                                .title(String.valueOf(signalBreadcrumb.getSignalStrength()))
                                .snippet(dateStr)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.smartphone24))
                        ));
					}
				}

				// flag check if to present accuracy radius
	            if (gShowRadius)
	            {
	            	// Every record here has getCelltower() == 0, so the first test holds and the
	            	// stroke is 0x40000000.
	            	if (signalBreadcrumb.getCelltower() == 0)
	            		strokeColor = 0x40000000;
	            	else if (signalBreadcrumb.getSignalStrength() == 0)
	            		strokeColor = 0x0;
	            	
	            	gCircles.add(gSignalGoogleMapView.addCircle(new CircleOptions()
                            .center(new LatLng(signalBreadcrumb.getLatitude(), signalBreadcrumb.getLongitude()))
                            .radius(signalBreadcrumb.getAccuracy())
                            .strokeWidth(10)
                            .strokeColor(strokeColor)
                    ));
	            }
			}
		}
	}
	
	private void mappingLocationsFromDB()
	{
		// Every overlay is removed first, so each call redraws the full set of rows. Blink loops
		// of removed markers stop because those markers leave gMarkers.
		for (Marker item :gMarkers) {
            item.remove();
        }
		gMarkers.clear();
		for (Circle item :gCircles) {
            item.remove();
        }
        gCircles.clear();

        // A new adapter is opened on each call and closed in finally, which runs even when the
        // SQLite catch returns.
        gSignalBreadcrumbsDatabaseAdapter = new SignalBreadcrumbsDatabaseAdapter(gContext);
		try {
			gSignalBreadcrumbsDatabaseAdapter.open();
			gSignalBreadcrumbCursor = gSignalBreadcrumbsDatabaseAdapter.getAllSignalBreadcrumbsCursor();
			if (gSignalBreadcrumbCursor != null)
			{
				if (gSignalBreadcrumbCursor.getCount() != 0)
				{
					// The cursor is walked from its last row to its first. Because mappingLocation
					// appends, the row last in the cursor is drawn first and ends up at index 0 of
					// gMarkers.
					if (gSignalBreadcrumbCursor.moveToLast()) {
						do
						{
							// for only cell tower case because cell trace should not show wifi signal record
							if (gSignalBreadcrumbCursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_CELLTOWER) != 0)
							{	// time
					        	long time = gSignalBreadcrumbCursor.getLong(SignalBreadcrumbsDatabaseAdapter.COLUMN_CREATION_DATE);
					        	// signal strength 
					        	int signalStrength = gSignalBreadcrumbCursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_STRENGTH);
					        	// LAC
					        	int lac = gSignalBreadcrumbCursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_LAC);
					        	// CID
					        	int cid = gSignalBreadcrumbCursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_CID);
								// SID
								int sid = gSignalBreadcrumbCursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_SID);
								// NID
								int nid = gSignalBreadcrumbCursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_NID);
								// BID
								int bid = gSignalBreadcrumbCursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_BID);
					        	// Latitude
					        	double lat = gSignalBreadcrumbCursor.getDouble(SignalBreadcrumbsDatabaseAdapter.COLUMN_LATITUDE);
					        	// Longitude
					        	double lon = gSignalBreadcrumbCursor.getDouble(SignalBreadcrumbsDatabaseAdapter.COLUMN_LONGITUDE);
					        	// Accuracy
					        	float accuracy = gSignalBreadcrumbCursor.getFloat(SignalBreadcrumbsDatabaseAdapter.COLUMN_ACCURACY);
					        	// Celltower = set True because current status is Celltrace status
					        	int celltower = 1;
							   	// Each row is rebuilt as a tower record with celltower fixed at 1.
							   	// Together with gSelectedCell being 1 in cell trace, this sends it
							   	// to the tower branch of mappingLocation. Values the cursor does
							   	// not supply are passed as null, 0 and false.
							   	SignalBreadcrumb signalBreadcrumb = new SignalBreadcrumb(null, signalStrength, 0,
								   	   	0, lac, cid, sid, nid, bid, celltower, lat, lon, accuracy, time, false);
							   	
							   	// mapping LAC/CID and relative whether to show neighboring cell
							   	mappingLocation(signalBreadcrumb);	        	        	        	
							}
				        } while (gSignalBreadcrumbCursor.moveToPrevious());
					}
				}
				else
				{
					// An empty table only shows a toast. The overlays were already cleared above,
					// so the map is left empty.
					Toast.makeText(this, R.string.norecentcelltowerrecords, Toast.LENGTH_SHORT).show();
				}
			}
		}
		catch (SQLiteException e) {
			// On an SQLite error the redraw stops partway, and the markers added before the error
			// stay on the map.
			Log.i(TAG, "SQLite error is occured in SignalMapActivity");
			return;
		}
		finally {
			if (gSignalBreadcrumbCursor != null)
				gSignalBreadcrumbCursor.close();
			if (gSignalBreadcrumbsDatabaseAdapter != null)
				gSignalBreadcrumbsDatabaseAdapter.close();
		}
	}

	private void changeMarkersOnMap() {
		// Markers outside the visible bounds are hidden and those inside are shown. Each circle
		// follows its marker by index, which works only because each marker has its own circle
		// when gShowRadius is on.
		if (null != gSignalGoogleMapView) {
			LatLngBounds latLngBounds = gSignalGoogleMapView.getProjection().getVisibleRegion().latLngBounds;
			for (int index = 0;index < gMarkers.size();index++) {
				if (latLngBounds.contains(gMarkers.get(index).getPosition())) {
					gMarkers.get(index).setVisible(true);
					if (gShowRadius) {
						gCircles.get(index).setVisible(true);
					}
				} else {
					gMarkers.get(index).setVisible(false);
					if (gShowRadius) {
						gCircles.get(index).setVisible(false);
					}
				}
			}
		}
	}

	public GoogleMap.OnCameraChangeListener getCameraChangeListener() {
		// changeMarkersOnMap runs after every camera move, including those made by moveCamera in
		// this class.
		return new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				changeMarkersOnMap();
			}
		};
	}

    private BroadcastReceiver mMappingLocationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	// Missing extras read as 0. A broadcast without ids therefore makes every record whose
        	// ids are 0 look like the serving tower.
        	if (intent.getAction().equals(INTENTFILTERUPDATECURRENTLACCIDLATLON)) {
        		gCurrentLAC = intent.getIntExtra("lac", 0);
				gCurrentCID = intent.getIntExtra("cid", 0);
        		gCurrentSID = intent.getIntExtra("sid", 0);
        		gCurrentNID = intent.getIntExtra("nid", 0);
        		gCurrentBID = intent.getIntExtra("bid", 0);
				gCurrentLAT = intent.getDoubleExtra("lat", 0);
        		gCurrentLON = intent.getDoubleExtra("lon", 0);
        		Log.i(TAG, "Received current LAC = " + String.valueOf(gCurrentLAC) +
						" current CID = " + String.valueOf(gCurrentCID));
				Log.i(TAG, "Received current SID = " + String.valueOf(gCurrentSID) +
						" current NID = " + String.valueOf(gCurrentNID) +
						" current BID = " + String.valueOf(gCurrentBID));
				Log.i(TAG, "Received current LAT = " + String.valueOf(gCurrentLAT) +
						" current LON = " + String.valueOf(gCurrentLON));

				// In today mode a "recordarray" extra replaces the list; without that extra the
				// old list is kept.
				if (gToday) {	
					ArrayList<SignalBreadcrumb> temp = intent.getParcelableArrayListExtra("recordarray");
					if (temp != null)
						gSignalBreadcrumbsArray = intent.getParcelableArrayListExtra("recordarray");
				}

				// Before onMapReady has the map, or without location permission, nothing is drawn;
				// onMapReady draws with the values above.
				if (gSignalGoogleMapView == null) {
					return;
				}

				// normal status show, and cell trace status show from db, and selected all record
				if (!gCellTrace && !gSelectAll ||
			   		!gCellTrace && !gShowNeighborCell && gSignalBreadcrumb.getCelltower() != 0 && gSignalBreadcrumb.getSignalStrength() == 0) {
					// The record is drawn again, so its earlier marker and circle go first.
					for (Marker item : gMarkers) { item.remove(); }
					gMarkers.clear();
					for (Circle item : gCircles) { item.remove(); }
					gCircles.clear();
					mappingLocation(gSignalBreadcrumb);
				}
				else if (gCellTrace) {	// cell trace status
					// Cell trace reloads every tower row so the serving-tower icon and blinking
					// follow the new ids. Other cases, such as list mode, are not redrawn by this
					// receiver.
					mappingLocationsFromDB();
				}
        	}
        }
    };
    
    /**
     * Lets another component close this activity with the DESTROY_ACTIVITY broadcast. It is
     * registered in onCreate and unregistered in onDestroy.
     */
    public BroadcastReceiver DestroyActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (intent.getAction().equals(INTENTFILTERDESTROYACTIVITY)) {
        		finish();
        	}
        }
    };

    /**
     * Draws gSignalBreadcrumbsArray: the background thread hands records one at a time to
     * onProgressUpdate, which draws them on the main thread, where map objects must be touched.
     */
    private class mappingLocations extends AsyncTask<Void, SignalBreadcrumb, Boolean> {

    	@Override
    	protected Boolean doInBackground(Void... params) {
			// wait needs the monitor of this, hence the synchronized block. wait(1) pauses about 1
			// ms between records so the main thread has time to draw them.
			synchronized (this) {
				for (SignalBreadcrumb signalBreadcrumb : gSignalBreadcrumbsArray) {
					publishProgress(signalBreadcrumb);
					try {
						this.wait(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return true;
    	}

		@Override
		protected void onProgressUpdate(SignalBreadcrumb... params) {
			mappingLocation(params[0]);
		}

    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
			gNowLoadingDialog.show();
			// The current position is taken from the selected record, and all overlays are
			// cleared, so the list is drawn on an empty map.
			gCurrentLAT = gSignalBreadcrumb.getLatitude();
			gCurrentLON = gSignalBreadcrumb.getLongitude();
			for (Marker item :gMarkers) {
                item.remove();
            }
			gMarkers.clear();
			for (Circle item :gCircles) {
                item.remove();
            }
			gCircles.clear();
    	}

    	@Override
    	protected void onPostExecute(Boolean result) {
    		super.onPostExecute(result);
    		if (!result) {
    			Toast.makeText(gContext, gContext.getString(R.string.no_critical_record_found), Toast.LENGTH_SHORT).show();
    			finish();
    		}
    		// gLoadingDone marks that the list has been fully drawn; onMapReady resets it before
    		// starting the task.
    		gNowLoadingDialog.dismiss();
    		gLoadingDone = true;
    	}    
    }

    @Override
    protected void onResume() {
        super.onResume();        
		// The client is connected in both onStart and onResume and disconnected in both onPause
		// and onStop. onConnected then starts the location updates.
		gGoogleApiClient.connect();
		if (gCellTrace || gShowMyLocation) {
			setUpLocationClientIfNeeded();
		}
		// onPause released the cell trace wake lock; once onMapReady has taken it, each resume takes it again.
		if (gCellTrace && gSignalGoogleMapView != null && !gWakeLock.isHeld()) {
			gWakeLock.acquire();
		}
    }

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
		gGoogleApiClient.connect();
		gBackPressed = false;

		// Three seconds after each start the activity broadcasts REACTIVE_ACTIVITY. This handler
		// is local, so onDestroy does not cancel it.
		Handler handler = new Handler();
		Runnable run = new Runnable() {
			@Override
			public void run() {
				sendBroadcast(new Intent(INTENTFILTERREACTIVE));
			}
		};
		handler.postDelayed(run, 3000);

		// Now add AdView when it becomes available
		mAdViewAddHandler.post(mAdViewAddRunnable);

		// App Indexing view action
		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				"SignalMap Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://com.valtavia.phonesignalnotifier/http/host/path")
		);
		// Started with the same view action that onStop ends.
		AppIndex.AppIndexApi.start(gGoogleApiClient, viewAction);
	}

	@Override
	public void onBackPressed() {
		// Marks a back-key exit so onStop skips the TRIGGER_DESTROY broadcast.
		gBackPressed = true;
		super.onBackPressed();
	}

    @Override
    protected void onPause() {
        super.onPause();
		gGoogleApiClient.disconnect();
        // The cell trace wake lock is released whenever the activity leaves the foreground.
        if (gWakeLock.isHeld()) {
        	gWakeLock.release();
        }
    }

	@Override
	protected void onStop() {
		/*** Now AdView handling ***/
		mAdViewAddHandler.removeCallbacks(mAdViewAddRunnable);
		// The shared ad view is detached here so another layout can add it. The runnable posted in
		// onStart adds it again on the next start.
		if (gAdViewMapLayout.getChildCount() != 0) {
			gAdViewMapLayout.removeView(SettingsActivity.gAdView);
		}
		// Leaving for any reason other than the back key, such as switching apps, broadcasts
		// TRIGGER_DESTROY.
		if (!gBackPressed) {
			sendBroadcast(new Intent(INTENTFILTERTRIGGERDESTROY));
		}
		super.onStop();

		// App Indexing view action
		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				"SignalMap Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://com.valtavia.phonesignalnotifier/http/host/path")
		);
		AppIndex.AppIndexApi.end(gGoogleApiClient, viewAction);

		gGoogleApiClient.disconnect();
	}

	private Runnable mAdViewAddRunnable = new Runnable() {
		@Override
		public void run() {
			// The ad view belongs to SettingsActivity and can have only one parent. This runnable
			// waits until the view exists and is detached, and retries every second until onStop
			// removes the callback.
			if ((SettingsActivity.gAdView != null) && (SettingsActivity.gAdView.getParent() == null)) {
				gAdViewMapLayout.addView(SettingsActivity.gAdView);
			}
			else {
				// Try again after 1 second
				mAdViewAddHandler.postDelayed(mAdViewAddRunnable, 1000); 
			}
		}
	};
	   
    @Override
    protected void onDestroy() {
		// A showing dialog is dismissed before the window goes away.
		if (gNowLoadingDialog.isShowing()) {
			gNowLoadingDialog.dismiss();
		}
        unregisterReceiver(mMappingLocationReceiver);
        unregisterReceiver(DestroyActivityReceiver);
        // Stops every blink loop and the 10 s recentring loop, which keep reposting themselves on
        // this handler.
        gMapHandler.removeCallbacksAndMessages(null);
        // Sent in cell trace whether or not onMapReady got far enough to send START.
        if (gCellTrace) {
        	sendBroadcast(new Intent(INTENTFILTERSTOPCELLTOWER));
        }

		Log.i(TAG, "SignalMapActivity onDestroy");
		super.onDestroy();
    }

	@Override
	public void onMapReady(GoogleMap map) {
		// Without fine or coarse location permission the map is never stored. All drawing, the
		// wake lock and the cell trace START are then skipped.
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			gSignalGoogleMapView = map;
			gSignalGoogleMapView.setOnCameraChangeListener(getCameraChangeListener());

			if (gCellTrace || gShowMyLocation) {
				if (ActivityCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED
						&& ActivityCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {
					return;
				}
				// Turns on the map's own location layer in cell trace or when the my-location
				// preference is on.
				gSignalGoogleMapView.setMyLocationEnabled(true);
			}
			gSignalGoogleMapView.getUiSettings().setZoomControlsEnabled(false);
			gSignalGoogleMapView.getUiSettings().setCompassEnabled(true);
			if (!gCellTrace && !gSelectAll ||
					!gCellTrace && !gShowNeighborCell && gSignalBreadcrumb.getCelltower() != 0 && gSignalBreadcrumb.getSignalStrength() == 0) {
				gCurrentLAT = gSignalBreadcrumb.getLatitude();
				gCurrentLON = gSignalBreadcrumb.getLongitude();
				for (Marker item : gMarkers) {
					item.remove();
				}
				gMarkers.clear();
				for (Circle item : gCircles) {
					item.remove();
				}
				gCircles.clear();
				mappingLocation(gSignalBreadcrumb);
				// The camera is centred on the selected record at zoom 14.
				gSignalGoogleMapView.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gCurrentLAT, gCurrentLON), 14));
			} else if (gCellTrace) {	// cell trace status
				// The wake lock taken here is released in onPause and taken again in onResume. The
				// START broadcast is paired with STOP in onDestroy. Every 10 s the map is recentred
				// on the last known position, besides the recentring in onLocationChanged, until
				// onDestroy.
				gWakeLock.acquire();
				mappingLocationsFromDB();
				sendBroadcast(new Intent(INTENTFILTERSTARTCELLTOWER));
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// The recentring keeps the current zoom and uses gCurrentLAT/LON, which
						// onLocationChanged keeps updating.
						gSignalGoogleMapView.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(gCurrentLAT, gCurrentLON)));
						gMapHandler.postDelayed(this, 10000);
					}
				};
				gMapHandler.postDelayed(runnable,10000);
			} else if (gIsArray) {
				gLoadingDone = false;
				gCurrentLAT = gSignalBreadcrumb.getLatitude();
				gCurrentLON = gSignalBreadcrumb.getLongitude();
				gSignalGoogleMapView.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gCurrentLAT, gCurrentLON), 14));
				gMappingLocations = new mappingLocations();
				gMappingLocations.execute();
			}
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Updates are requested every 1000 ms, or as often as every 500 ms, and are delivered to
		// onLocationChanged while the client stays connected.
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			LocationRequest locationRequest = new LocationRequest();
			locationRequest.setInterval(1000);
			locationRequest.setFastestInterval(500);
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			LocationServices.FusedLocationApi.requestLocationUpdates(
					gGoogleApiClient,
					locationRequest,
					this);
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onLocationChanged(Location location) {
		// Locations are ignored outside cell trace. In cell trace each fix is stored and moves the
		// camera to zoom 14, and the 10 s loop recentres on the same stored values.
		if (gCellTrace) {
			gCurrentLAT = location.getLatitude();
			gCurrentLON = location.getLongitude();
			// the map may not be ready yet when the first location arrives
			if (gSignalGoogleMapView != null) {
				gSignalGoogleMapView.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gCurrentLAT, gCurrentLON), 14));
			}
		}
	}
}
