/*
 * Draws recorded signal records on a Google Map as markers, with optional accuracy circles, and
 * keeps the marker for the phone's current cell tower blinking. onActivityCreated reads the
 * display preferences, requests the map and registers the update receiver. onMapReady sets up the
 * map and starts a task that reads the fragment arguments. Its onPostExecute then draws one
 * record, draws all records, or enters trace mode. The receiver stores the current cell
 * identifiers and position and redraws, and every camera move hides the markers and circles
 * outside the visible region. gMarkers and gCircles are rebuilt together on each redraw, and both
 * handler loops run on the main thread until onDestroy.
 */
package com.valtavia.phonesignalnotifier;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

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
import java.util.ArrayList;
import java.util.Date;

//This fragment shows signal's information on Map.
public class SignalMapFragment extends Fragment implements OnMapReadyCallback {
    private final String TAG = "PhoneSignalNotifier";

    private SupportMapFragment gMapFragment;
    private RelativeLayout gAdViewMapLayout;
    private GoogleMap gSignalGoogleMapView;
    /**
     * Markers drawn by the last redraw. When gShowRadius is set, each marker has its circle at the
     * same index in gCircles, and changeMarkersOnMap depends on that pairing. blinkActiveCellTower
     * also checks membership here to end its loop.
     */
    private ArrayList<Marker> gMarkers;
    private ArrayList<Circle> gCircles;
    /**
     * Record chosen for display, read from the fragment arguments by the loading task. It stays
     * null in trace mode and until that task runs, and the receiver draws nothing while it is
     * null.
     */
    private SignalBreadcrumb gSignalBreadcrumb;
    /**
     * Records drawn in select-all mode. In today mode the receiver replaces this list with the one
     * carried by each update broadcast.
     */
    private ArrayList<SignalBreadcrumb> gSignalBreadcrumbsArray;
    private boolean gCellTrace;
    /**
     * Identifiers of the cell the phone is using now, set only by the receiver; they stay 0 until
     * the first update arrives. A record whose GSM pair or CDMA triple equals them gets the
     * blinking marker.
     */
    private int gCurrentLAC, gCurrentCID, gCurrentSID, gCurrentNID, gCurrentBID;
    /**
     * Position the camera moves to. The trace-mode runnable reads it every 10 seconds.
     */
    private double gCurrentLAT, gCurrentLON;
    private boolean gShowRadius, gShowMyLocation, gToday, gShowNeighborCell, gSelectAll;

    private PowerManager gPowerManager;
    private PowerManager.WakeLock gWakeLock;

    // Runs the blink and recentring runnables; onDestroy removes them all.
    private final Handler gMapHandler = new Handler();

    private final String INTENTFILTERREACTIVE = "com.valtavia.intent.action.REACTIVE_ACTIVITY";
    /**
     * START and STOP are sent by this fragment around trace mode. REQUEST asks for the current
     * cell data, and UPDATE is the only action the receiver is registered for.
     */
    private final String INTENTFILTERSTARTCELLTOWER = "com.valtavia.phonesignalnotifier.START_CELLTOWER";
    private final String INTENTFILTERSTOPCELLTOWER = "com.valtavia.phonesignalnotifier.STOP_CELLTOWER";
    private final String INTENTFILTERREQUESTCURRENTLACCIDLATLON = "com.valtavia.intent.action.REQUEST_CURRENT_LAC_CID_LAT_LON";
    private final String INTENTFILTERUPDATECURRENTLACCIDLATLON = "com.valtavia.intent.action.UPDATE_CURRENT_LAC_CID_LAT_LON";

    //Receives the current cell tower identifiers and location, then redraws the map.
    private BroadcastReceiver mMappingLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras fall back to 0 or 0.0. With all identifiers at 0, no real cell
            // matches the current one, so no marker blinks.
            if (intent.getAction().equals(INTENTFILTERUPDATECURRENTLACCIDLATLON)) {
                gCurrentLAC = intent.getIntExtra("lac", 0);
                gCurrentCID = intent.getIntExtra("cid", 0);
                gCurrentSID = intent.getIntExtra("sid", 0);
                gCurrentNID = intent.getIntExtra("nid", 0);
                gCurrentBID = intent.getIntExtra("bid", 0);
                gCurrentLAT = intent.getDoubleExtra("lat", 0.0);
                gCurrentLON = intent.getDoubleExtra("lon", 0.0);

                Log.i(TAG, "Received current LAC = " + gCurrentLAC + " current CID = " + gCurrentCID);
                Log.i(TAG, "Received current SID = " + gCurrentSID + " current NID = " + gCurrentNID + " current BID = " + gCurrentBID);
                Log.i(TAG, "Received current LAT = " + gCurrentLAT + " current LON = " + gCurrentLON);

                // A broadcast without a record list keeps the previous list, so a redraw never
                // clears the records just because the list is absent.
                if (gToday && intent.getParcelableArrayListExtra("recordarray") != null) {
                    gSignalBreadcrumbsArray = intent.getParcelableArrayListExtra("recordarray");
                }

                // Nothing is drawn before onMapReady's task has loaded the record; onPostExecute
                // draws it.
                if (gSignalBreadcrumb == null) {
                    return;
                }

                // This is the same test as in onPostExecute. A single record is drawn outside
                // select-all mode. It is also drawn alone when the selected record is a cell
                // record with zero strength and neighbouring cells are hidden, because
                // mappingLocations skips such records and the selected one would not appear. In
                // trace mode neither branch runs, and only the position above is kept for the
                // camera runnable.
                if (!gCellTrace && !gSelectAll || (!gCellTrace && !gShowNeighborCell && gSignalBreadcrumb.getCelltower() != 0 && gSignalBreadcrumb.getSignalStrength() == 0)) {
                    mappingLocation();
                } else if (!gCellTrace) {
                    mappingLocations();
                }
            }
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        // All three preferences default to false. They are read once here, so a change takes
        // effect only when the fragment is created again.
        gShowRadius = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("radius_preference", false);
        gShowMyLocation = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("mylocation_preference", false);
        gShowNeighborCell = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("show_neighboring_cell_preference", false);

        //Set up new array for showing map's markers and circles.
        gMarkers = new ArrayList<>();
        gCircles = new ArrayList<>();

        // The child map fragment comes from the layout inflated in onCreateView. getMapAsync later
        // calls onMapReady on the main thread, and no drawing can happen before that call.
        gMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapfragment);
        gMapFragment.getMapAsync(this);
        // Registered while the fragment lives, so the answer to its own request is heard.
        getActivity().registerReceiver(mMappingLocationReceiver, new IntentFilter(INTENTFILTERUPDATECURRENTLACCIDLATLON));
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onActivityCreated. The handler is cleared next, because
        // the blink and recentring loops would otherwise keep reposting and touching the map after
        // the fragment is gone.
        getActivity().unregisterReceiver(mMappingLocationReceiver);
        gMapHandler.removeCallbacksAndMessages(null);
        // Pairs with the START_CELLTOWER broadcast sent from onPostExecute in trace mode.
        if (gCellTrace) {
            getActivity().sendBroadcast(new Intent(INTENTFILTERSTOPCELLTOWER));
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.mapfragment, container, false);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        gSignalGoogleMapView = googleMap;

        // Every camera move re-checks which markers fall inside the new visible region.
        gSignalGoogleMapView.setOnCameraChangeListener(getCameraChangeListener());

        if (gCellTrace || gShowMyLocation)
        {
            // Either fine or coarse location permission is enough to enable the my-location layer.
            // Without both, the method returns here, before the UI settings and the loading task
            // run.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                return;
            }

            // Showing the current location in Google Map
            gSignalGoogleMapView.setMyLocationEnabled(true);
        }

        // Hide the zoom buttons and show the compass.
        gSignalGoogleMapView.getUiSettings().setZoomControlsEnabled(false);
        gSignalGoogleMapView.getUiSettings().setCompassEnabled(true);

        // doInBackground only reads arguments into the shared fields. Everything that touches the
        // map waits for onPostExecute, which runs on the main thread.
        AsyncTask<Object, Void, Boolean> loadMapComponents = new AsyncTask<Object, Void, Boolean>() {
            protected Boolean doInBackground(Object... params) {

                // Argument keys with their defaults; with no arguments set, the fragment takes the
                // single-record path.
                gCellTrace = getArguments().getBoolean("celltrace", false);
                gToday = getArguments().getBoolean("today", false);
                gSelectAll = getArguments().getBoolean("selectall", false);

                // In trace mode gSignalBreadcrumb is never set. The receiver therefore returns
                // early and only updates the position used by the camera runnable.
                if (!gCellTrace) {
                    //Get signal object from fragment arguments.
                    gSignalBreadcrumb = getArguments().getParcelable("signalbreadcrumb");
                }

                if (gCellTrace || gSelectAll) {
                    //Get signal array object from fragment arguments.
                    gSignalBreadcrumbsArray = getArguments().getParcelableArrayList("recordarray");
                }

                return true;
            }

            protected void onPostExecute(Boolean aBoolean) {

                // && binds tighter than ||. Example: with trace off, select-all on, neighbours
                // hidden and a selected cell record of strength 0, the right-hand group is true,
                // so only that record is drawn. With strength 45 instead, the else branch draws
                // all records.
                if (!gCellTrace && !gSelectAll || (!gCellTrace && !gShowNeighborCell && gSignalBreadcrumb.getCelltower() != 0 && gSignalBreadcrumb.getSignalStrength() == 0)) {
                    //Call mappingLocation function for showing map and its components.
                    mappingLocation();

                    // The single-record path sends no request broadcast. The current identifiers
                    // change only if an update arrives some other way.
                    gCurrentLAT = gSignalBreadcrumb.getLatitude();
                    gCurrentLON = gSignalBreadcrumb.getLongitude();
                    // The camera jumps without animation to the record at zoom level 14.
                    gSignalGoogleMapView.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gCurrentLAT, gCurrentLON), 14));
                } else {
                    //Cell tower tracing: start it and keep the camera on the current location.
                    if (gCellTrace) {
                        getActivity().sendBroadcast(new Intent(INTENTFILTERSTARTCELLTOWER));

                        // The runnable reposts itself, so after the first 10 second delay the
                        // camera recentres every 10 seconds until onDestroy. It uses the latest
                        // position from mMappingLocationReceiver and keeps the current zoom.
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {

                                gSignalGoogleMapView.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(gCurrentLAT, gCurrentLON)));

                                gMapHandler.postDelayed(this, 10000);
                            }
                        };

                        // The first run is also delayed, so the camera keeps its initial position
                        // for the first 10 seconds of tracing.
                        gMapHandler.postDelayed(runnable, 10000);
                    } else {
                        //Call mappingLocations function for showing map and its components.
                        mappingLocations();

                        gCurrentLAT = gSignalBreadcrumb.getLatitude();
                        gCurrentLON = gSignalBreadcrumb.getLongitude();
                        getActivity().sendBroadcast(new Intent(INTENTFILTERREQUESTCURRENTLACCIDLATLON));

                        gSignalGoogleMapView.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gCurrentLAT, gCurrentLON), 14));
                    }
                }
                super.onPostExecute(aBoolean);
            }
        };
        loadMapComponents.execute();
    }

    public GoogleMap.OnCameraChangeListener getCameraChangeListener()
    {
        // Each call builds a new listener. It only forwards to changeMarkersOnMap, so the camera
        // position passed in is not used.
        return new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                changeMarkersOnMap();
            }
        };
    }

    /**
     * Shows markers inside the visible bounds and hides the rest. It uses index i in both lists,
     * which holds because each redraw adds exactly one circle per marker whenever radii are shown.
     */
    private void changeMarkersOnMap()
    {
        if (gSignalGoogleMapView != null)
        {
            LatLngBounds bounds = gSignalGoogleMapView.getProjection().getVisibleRegion().latLngBounds;

            for (int i = 0; i < gMarkers.size(); i++)
            {
                if (bounds.contains(gMarkers.get(i).getPosition()))
                {
                    gMarkers.get(i).setVisible(true);

                    // gCircles is empty when radii are off, so the gShowRadius check keeps get(i)
                    // from going out of range.
                    if (gShowRadius)
                        gCircles.get(i).setVisible(true);
                } else
                {
                    gMarkers.get(i).setVisible(false);

                    if (gShowRadius)
                        gCircles.get(i).setVisible(false);
                }
            }
        }
    }

    /**
     * Starts a loop on gMapHandler that runs every 500 ms for this marker while it is in gMarkers.
     */
    private void blinkActiveCellTower(final Marker marker)
    {
        gMapHandler.post(new Runnable() {
            // Holds this runnable's own phase. Each blinking marker has its own runnable, so
            // markers blink independently.
            boolean greyNext = true;
            public void run() {
                // A redraw removes markers and clears gMarkers, so this check stops icon changes
                // on a removed marker. Markers hidden off screen are also left alone. The runnable
                // reposts itself until its marker has left gMarkers.
                if (!gMarkers.contains(marker))
                    return;
                // A hidden marker keeps its icon and its phase. Blinking resumes from the same
                // step when the camera brings it back into view.
                if (marker.isVisible())
                {
                    if (greyNext)
                    {
                        greyNext = false;
                        // The marker is created with this grey icon, so the first run sets the
                        // same icon again. The visible toggle starts half a second later, giving
                        // one full blink cycle per second.
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.celltowernc48));
                    } else
                    {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.celltower48));
                        greyNext = true;
                    }
                }

                // Reposts even when the marker is hidden; only leaving gMarkers or onDestroy ends
                // the loop.
                gMapHandler.postDelayed(this, 500);
            }
        });
    }

    //This function shows a signal's information with circle on Map.
    private void mappingLocation()
    {
        //Remove previous markers and circles if exist.
        for (Marker marker : gMarkers)
        {
            // Removing the old markers and emptying gMarkers also stops their blink runnables at
            // their next check.
            marker.remove();
        }
        gMarkers.clear();

        for (Circle circle : gCircles)
        {
            circle.remove();
        }
        gCircles.clear();

        //Check if SIM exist or not.
        boolean nosim = gSignalBreadcrumb.getMCC() == 0 && gSignalBreadcrumb.getMNC() == 0;

        //Get date time information from Breadcrumb.
        DateFormat df = DateFormat.getDateTimeInstance();
        // The timestamp is formatted in the device's default locale and becomes the marker's info
        // snippet; the title is the signal strength.
        String Datetime = df.format(new Date(gSignalBreadcrumb.getTime()));

        // Stroke colours are ARGB ints, and 0 is fully transparent. The matching active cell and
        // zero-strength records leave it at 0, so their circles are drawn but not seen.
        int radiuscolor = 0;

        //Check cellular communication.
        if (gSignalBreadcrumb.getCelltower() != 0)
        {
            // GSM phones compare LAC and CID, and CDMA phones compare SID, NID and BID. Any other
            // phone type matches neither side, so the record falls through to the strength checks.
            if (((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_GSM && gCurrentLAC == gSignalBreadcrumb.getLocalAreaCode() && gCurrentCID == gSignalBreadcrumb.getCellID()
                    || ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA && gCurrentSID == gSignalBreadcrumb.getSID() && gCurrentNID == gSignalBreadcrumb.getNID() && gCurrentBID == gSignalBreadcrumb.getBID())
            {
                Marker marker = gSignalGoogleMapView.addMarker(new MarkerOptions().position(new LatLng(gSignalBreadcrumb.getLatitude(), gSignalBreadcrumb.getLongitude())).title(String.valueOf(gSignalBreadcrumb.getSignalStrength())).snippet(Datetime).icon(BitmapDescriptorFactory.fromResource(R.drawable.celltowernc48)));
                gMarkers.add(marker);

                blinkActiveCellTower(marker);
            }
            else if (gSignalBreadcrumb.getSignalStrength() == 0)
            {
                // A zero-strength cell record uses the same grey icon as the active cell but does
                // not blink.
                gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions().position(new LatLng(gSignalBreadcrumb.getLatitude(), gSignalBreadcrumb.getLongitude())).title(String.valueOf(gSignalBreadcrumb.getSignalStrength())).snippet(Datetime).icon(BitmapDescriptorFactory.fromResource(R.drawable.celltowernc48))));
            }
            else
            {
                //Check signal strength.
                if (gSignalBreadcrumb.getSignalStrength() >= 70)
                {
                    radiuscolor = 0x200066FF;
                    gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions().position(new LatLng(gSignalBreadcrumb.getLatitude(), gSignalBreadcrumb.getLongitude())).title(String.valueOf(gSignalBreadcrumb.getSignalStrength())).snippet(Datetime).icon(BitmapDescriptorFactory.fromResource(R.drawable.celltower48))));
                }
                else if (gSignalBreadcrumb.getSignalStrength() >= 30)
                {
                    radiuscolor = 0x2000D044;
                    gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions().position(new LatLng(gSignalBreadcrumb.getLatitude(), gSignalBreadcrumb.getLongitude())).title(String.valueOf(gSignalBreadcrumb.getSignalStrength())).snippet(Datetime).icon(BitmapDescriptorFactory.fromResource(R.drawable.celltowermid48))));
                }
                else
                {
                    radiuscolor = 0x20D00020;
                    gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions().position(new LatLng(gSignalBreadcrumb.getLatitude(), gSignalBreadcrumb.getLongitude())).title(String.valueOf(gSignalBreadcrumb.getSignalStrength())).snippet(Datetime).icon(BitmapDescriptorFactory.fromResource(R.drawable.celltowerlow48))));
                }
            }
        } else
        {
            //Check if SIM exist or not.
            if (nosim)
            {
                gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions().position(new LatLng(gSignalBreadcrumb.getLatitude(), gSignalBreadcrumb.getLongitude())).title(String.valueOf(gSignalBreadcrumb.getSignalStrength())).snippet(Datetime).icon(BitmapDescriptorFactory.fromResource(R.drawable.smartphonenosim48))));
            } else
            {
                gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions().position(new LatLng(gSignalBreadcrumb.getLatitude(), gSignalBreadcrumb.getLongitude())).title(String.valueOf(gSignalBreadcrumb.getSignalStrength())).snippet(Datetime).icon(BitmapDescriptorFactory.fromResource(R.drawable.smartphone48))));
            }
        }

        //Show signal's sensitivity with circle.
        if (gShowRadius)
        {
            // Records that are not cell records always get this semi-opaque stroke, whatever value
            // the code above left in radiuscolor.
            if (gSignalBreadcrumb.getCelltower() == 0) {
                radiuscolor = 0x40000000;

            } else {
                if (gSignalBreadcrumb.getSignalStrength() == 0) {
                    radiuscolor = 0x00000000;
                }
            }

            // The Maps API takes the circle radius in metres, here the record's accuracy. The
            // circle is added even when its stroke is transparent, which keeps the marker and
            // circle indexes paired.
            gCircles.add(gSignalGoogleMapView.addCircle(new CircleOptions().center(new LatLng(gSignalBreadcrumb.getLatitude(), gSignalBreadcrumb.getLongitude())).radius(gSignalBreadcrumb.getAccuracy()).strokeWidth(10).strokeColor(radiuscolor)));
        }
    }

    //This function shows signal's information and cellular communication with circle on Map.
    private void mappingLocations()
    {
        // The selected record is found again in the list by its timestamp. Any record with the
        // same time also gets the large phone icon.
        long selectedtime = gSignalBreadcrumb.getTime();

        //Get LAC and CID for GSM, WCDMA, LTE or SID, NID and BID for CDMA and store them for identifying the selected cell tower.
        int selectedlac = gSignalBreadcrumb.getLocalAreaCode();
        int selectedcid = gSignalBreadcrumb.getCellID();
        int selectedsid = gSignalBreadcrumb.getSID();
        int selectednid = gSignalBreadcrumb.getNID();
        int selectedbid = gSignalBreadcrumb.getBID();
        // Picks the drawing mode. A selected cell record draws only cell records from the list,
        // and any other selected record draws only records that are not cell records.
        int selectedcell = gSignalBreadcrumb.getCelltower();

        // Sets the camera target to the selected record, so a later recentre goes there rather
        // than to the last received position.
        gCurrentLAT = gSignalBreadcrumb.getLatitude();
        gCurrentLON = gSignalBreadcrumb.getLongitude();

        //Remove previous markers and circles if exist.
        for (Marker marker : gMarkers)
        {
            marker.remove();
        }
        gMarkers.clear();

        for (Circle circle : gCircles)
        {
            circle.remove();
        }
        gCircles.clear();

        int radiuscolor = 0;

        //Travelling all breadcrumbs and showing map and its components.
        for (SignalBreadcrumb sb : gSignalBreadcrumbsArray)
        {
            //Check cellular communication.
            if (selectedcell != 0)
            {
                // Zero-strength cell records are skipped unless neighbouring cells are shown.
                // Example: with the preference off, a cell record of strength 0 gets no marker and
                // no circle, and one of strength 40 is drawn.
                if (sb.getCelltower() != 0 && (gShowNeighborCell || sb.getSignalStrength() != 0))
                {
                    //Get date time information from Breadcrumb.
                    DateFormat df = DateFormat.getDateTimeInstance();
                    String Datetime = df.format(new Date(sb.getTime()));

                    //Check if a breadcrumb has same selective cell tower.
                    if (((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_GSM && sb.getLocalAreaCode() == selectedlac && sb.getCellID() == selectedcid
                            || ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA && sb.getSID() == selectedsid && sb.getNID() == selectednid && sb.getBID() == selectedbid)
                    {
                        //Check if a breadcrumb has same active cell tower.
                        if (((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_GSM && sb.getLocalAreaCode() == gCurrentLAC && sb.getCellID() == gCurrentCID
                                || ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA && sb.getSID() == gCurrentSID && sb.getNID() == gCurrentNID && sb.getBID() == gCurrentBID)
                        {
                            Marker marker = gSignalGoogleMapView.addMarker(new MarkerOptions().position(new LatLng(sb.getLatitude(), sb.getLongitude())).title(String.valueOf(sb.getSignalStrength())).snippet(Datetime).icon(BitmapDescriptorFactory.fromResource(R.drawable.celltowernc48)));
                            gMarkers.add(marker);

                            blinkActiveCellTower(marker);
                        }
                        else if (sb.getSignalStrength() == 0)
                        {
                            gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions().position(new LatLng(sb.getLatitude(), sb.getLongitude())).title(String.valueOf(sb.getSignalStrength())).snippet(Datetime).icon(BitmapDescriptorFactory.fromResource(R.drawable.celltowernc48))));
                        }
                        else
                        {
                            //Check signal strength.
                            if (sb.getSignalStrength() >= 70)
                            {
                                radiuscolor = 0x200066FF;
                                gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions().position(new LatLng(sb.getLatitude(), sb.getLongitude())).title(String.valueOf(sb.getSignalStrength())).snippet(Datetime).icon(BitmapDescriptorFactory.fromResource(R.drawable.celltower48))));
                            }
                            else if (sb.getSignalStrength() >= 30)
                            {
                                radiuscolor = 0x2000D044;
                                gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions().position(new LatLng(sb.getLatitude(), sb.getLongitude())).title(String.valueOf(sb.getSignalStrength())).snippet(Datetime).icon(BitmapDescriptorFactory.fromResource(R.drawable.celltowermid48))));
                            }
                            else
                            {
                                radiuscolor = 0x20D00020;
                                gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions().position(new LatLng(sb.getLatitude(), sb.getLongitude())).title(String.valueOf(sb.getSignalStrength())).snippet(Datetime).icon(BitmapDescriptorFactory.fromResource(R.drawable.celltowerlow48))));
                            }
                        }
                    }
                    else
                    {
                        //Check if a breadcrumb has same active cell tower.
                        if (((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_GSM && sb.getLocalAreaCode() == gCurrentLAC && sb.getCellID() == gCurrentCID
                                || ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA && sb.getSID() == gCurrentSID && sb.getNID() == gCurrentNID && sb.getBID() == gCurrentBID)
                        {
                            Marker marker = gSignalGoogleMapView.addMarker(new MarkerOptions().position(new LatLng(sb.getLatitude(), sb.getLongitude())).title(String.valueOf(sb.getSignalStrength())).snippet(Datetime).icon(BitmapDescriptorFactory.fromResource(R.drawable.celltowernc48)));
                            gMarkers.add(marker);

                            blinkActiveCellTower(marker);
                        }
                        else if (sb.getSignalStrength() == 0)
                        {
                            // Records of other cells use the small (24) icon set, so the selected
                            // cell stands out among its neighbours.
                            gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions().position(new LatLng(sb.getLatitude(), sb.getLongitude())).title(String.valueOf(sb.getSignalStrength())).snippet(Datetime).icon(BitmapDescriptorFactory.fromResource(R.drawable.celltowernc24))));
                        }
                        else
                        {
                            //Check signal strength.
                            if (sb.getSignalStrength() >= 70)
                            {
                                radiuscolor = 0x200066FF;
                                gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions().position(new LatLng(sb.getLatitude(), sb.getLongitude())).title(String.valueOf(sb.getSignalStrength())).snippet(Datetime).icon(BitmapDescriptorFactory.fromResource(R.drawable.celltower24))));
                            }
                            else if (sb.getSignalStrength() >= 30)
                            {
                                radiuscolor = 0x2000D044;
                                gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions().position(new LatLng(sb.getLatitude(), sb.getLongitude())).title(String.valueOf(sb.getSignalStrength())).snippet(Datetime).icon(BitmapDescriptorFactory.fromResource(R.drawable.celltowermid24))));
                            }
                            else
                            {
                                radiuscolor = 0x20D00020;
                                gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions().position(new LatLng(sb.getLatitude(), sb.getLongitude())).title(String.valueOf(sb.getSignalStrength())).snippet(Datetime).icon(BitmapDescriptorFactory.fromResource(R.drawable.celltowerlow24))));
                            }
                        }
                    }

                    //Show signal's sensitivity with circle.
                    if (gShowRadius)
                    {
                        // Zero-strength records get a transparent stroke. Their circle is still
                        // added to keep the indexes paired with gMarkers.
                        if (sb.getSignalStrength() == 0)
                            radiuscolor = 0x00000000;
                        gCircles.add(gSignalGoogleMapView.addCircle(new CircleOptions().center(new LatLng(sb.getLatitude(), sb.getLongitude())).radius(sb.getAccuracy()).strokeWidth(10).strokeColor(radiuscolor)));
                    }
                }
            }
            else
            {
                // In this mode cell records are skipped entirely, so only phone-position records
                // are drawn.
                if (sb.getCelltower() == 0)
                {
                    //Get date time information from Breadcrumb.
                    DateFormat df = DateFormat.getDateTimeInstance();
                    String Datetime = df.format(new Date(sb.getTime()));

                    //Check if SIM exist or not.
                    boolean nosim = sb.getMCC() == 0 && sb.getMNC() == 0;

                    //Check if this breadcrumb is the selected one.
                    if (selectedtime == sb.getTime())
                    {
                        //Check if SIM exist or not.
                        if (nosim)
                        {
                            gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions().position(new LatLng(sb.getLatitude(), sb.getLongitude())).title(String.valueOf(sb.getSignalStrength())).snippet(Datetime).icon(BitmapDescriptorFactory.fromResource(R.drawable.smartphonenosim48))));
                        } else
                        {
                            gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions().position(new LatLng(sb.getLatitude(), sb.getLongitude())).title(String.valueOf(sb.getSignalStrength())).snippet(Datetime).icon(BitmapDescriptorFactory.fromResource(R.drawable.smartphone48))));
                        }
                    } else
                    {
                        //Check if SIM exist or not.
                        if (nosim)
                        {
                            gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions().position(new LatLng(sb.getLatitude(), sb.getLongitude())).title(String.valueOf(sb.getSignalStrength())).snippet(Datetime).icon(BitmapDescriptorFactory.fromResource(R.drawable.smartphonenosim24))));
                        } else
                        {
                            gMarkers.add(gSignalGoogleMapView.addMarker(new MarkerOptions().position(new LatLng(sb.getLatitude(), sb.getLongitude())).title(String.valueOf(sb.getSignalStrength())).snippet(Datetime).icon(BitmapDescriptorFactory.fromResource(R.drawable.smartphone24))));
                        }
                    }

                    //Show signal's sensitivity with circle.
                    if (gShowRadius)
                    {
                        // Every drawn record here gets the same semi-opaque stroke, with its
                        // accuracy in metres as the radius.
                        radiuscolor = 0x40000000;
                        gCircles.add(gSignalGoogleMapView.addCircle(new CircleOptions().center(new LatLng(sb.getLatitude(), sb.getLongitude())).radius(sb.getAccuracy()).strokeWidth(10).strokeColor(radiuscolor)));
                    }
                }
            }
        }
    }
}
