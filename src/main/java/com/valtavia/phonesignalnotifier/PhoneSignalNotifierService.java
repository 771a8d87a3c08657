/*
 * Runs as a started background service that watches signal strength, data network type, data
 * activity, the serving cell and Wi-Fi state, and turns them into status-bar notifications, alerts
 * and stored records. Telephony callbacks update shared static state, then call the icon,
 * content-provider, alert and data-usage helpers in turn. Low-signal readings and newly seen cell
 * towers are queued as breadcrumbs, given a position by GPS or a remote lookup task, checked, and
 * written to the breadcrumb database. Settings arrive as permission-guarded broadcasts, and
 * per-network counters persist in a private preferences file. onCreate must run first, because
 * every static helper relies on the context and managers it sets.
 */
package com.valtavia.phonesignalnotifier;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own fused-location listener and API client callback target. Nearly all state is
 * static so that the static receivers, runnables, listener and AsyncTask can reach it without an
 * instance, and gContext points back to the running service. A second running instance would
 * therefore overwrite the same fields rather than get its own copy.
 */
public class PhoneSignalNotifierService extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "PhoneSignalNotifier";

    /**
     * Icon-related actions from the settings side, all registered on ConfigChangeReceiver in
     * onCreate; each handled branch reads one boolean extra and refreshes the ongoing
     * notification.
     */
    private static final String INTENTFILTERTEXTICON = "com.valtavia.intent.action.TEXT_ICON";
    private static final String INTENTFILTERBALLOONICON = "com.valtavia.intent.action.BALLOON_ICON";
    private static final String INTENTFILTERNETWORKICON = "com.valtavia.intent.action.NETWORK_ICON";
    private static final String INTENTFILTERRECEPTIONICON = "com.valtavia.intent.action.RECEPTION_ICON";

    /**
     * Setting-change actions handled by ConfigChangeReceiver; each carries one extra, boolean or
     * int, that overwrites the matching static field. CHANGED_MOBILE_DATA goes the other way: the
     * service sends it whenever voice priority switches mobile data, with a boolean "mobiledata"
     * extra.
     */
    private static final String INTENTFILTERNEWRECEPTION = "com.valtavia.phonesignalnotifer.NEW_RECEPTION";
    private static final String INTENTFILTERRECEPTIONDEBOUNCE = "com.valtavia.phonesignalnotifer.RECEPTION_DEBOUNCE";
    private static final String INTENTFILTERVIBRATOR = "com.valtavia.intent.action.VIBRATOR";
    private static final String INTENTFILTERLONGVIBRATOR = "com.valtavia.intent.action.LONG_VIBRATOR";
    private static final String INTENTFILTERKEEPVIBRATING = "com.valtavia.intent.action.KEEP_VIBRATING";
    private static final String INTENTFILTERSOUNDALARM = "com.valtavia.intent.action.SOUND_ALARM";
    private static final String INTENTFILTERTIMELIMIT = "com.valtavia.intent.action.TIME_LIMIT";
    private static final String INTENTFILTERTIMESTART = "com.valtavia.intent.action.TIME_START";
    private static final String INTENTFILTERTIMEEND = "com.valtavia.intent.action.TIME_END";
    private static final String INTENTFILTERRECORDCELLTOWER = "com.valtavia.intent.action.RECORD_CELLTOWER";
    private static final String INTENTFILTERRECORDSIGNAL = "com.valtavia.intent.action.RECORD_SIGNAL";
    private static final String INTENTFILTERALLCRITICAL = "com.valtavia.intent.action.ALL_CRITICAL";
    private static final String INTENTFILTER1XDISABLER = "com.valtavia.intent.action.1X_DISABLER";
    private static final String INTENTFILTERMOBILELIMIT = "com.valtavia.intent.action.MOBILE_LIMIT";
    private static final String INTENTFILTERNEWDATAUSAGE = "com.valtavia.phonesignalnotifer.NEW_DATAUSAGE";
    private static final String INTENTFILTERWIFISTATUS = "com.valtavia.intent.action.WIFI_STATUS";
    private static final String INTENTFILTERDATAACTIVITY = "com.valtavia.intent.action.DATA_ACTIVITY";
    private static final String INTENTFILTERVOICEPRIORITYDEBOUNCE = "com.valtavia.phonesignalnotifer.VOICEPRIORITY_DEBOUNCE";
    private static final String INTENTFILTERCHANGEDMOBILEDATA = "com.valtavia.intent.action.CHANGED_MOBILE_DATA";

    /**
     * ALARM is delivered by AlarmManager for repeated vibration, START/STOP_CELLTOWER toggle
     * gCellTowerTrace, RUN and DESTROYED_SERVICE are announced by onCreate and onDestroy, and
     * STOP_SERVICE asks the service to stop itself.
     */
    private static final String INTENTFILTERALARM = "com.valtavia.phonesignalnotifer.ALARM";
    private static final String INTENTFILTERSTARTCELLTOWER = "com.valtavia.phonesignalnotifier.START_CELLTOWER";
    private static final String INTENTFILTERSTOPCELLTOWER = "com.valtavia.phonesignalnotifier.STOP_CELLTOWER";
    private static final String INTENTFILTERRUNSERVICE = "com.valtavia.intent.action.RUN_SERVICE";
    private static final String INTENTFILTERSTOPSERVICE = "com.valtavia.intent.action.STOP_SERVICE";
    private static final String INTENTFILTERDESTROYEDSERVICE = "com.valtavia.intent.action.DESTROYED_SERVICE";

    /**
     * Request and reply pair: a REQUEST broadcast makes the service answer with an UPDATE
     * broadcast carrying the current cell ids, the last GPS position, the day string and today's
     * breadcrumbs.
     */
    private static final String INTENTFILTERREQUESTCURRENTLACCIDLATLON = "com.valtavia.intent.action.REQUEST_CURRENT_LAC_CID_LAT_LON";
    private static final String INTENTFILTERUPDATECURRENTLACCIDLATLON = "com.valtavia.intent.action.UPDATE_CURRENT_LAC_CID_LAT_LON";

    /**
     * Tell the service that today's breadcrumb data changed outside it: REMOVED_TODAY drops the
     * in-memory list, REQUEST_UPDATE reloads it from the database.
     */
    private static final String INTENTFILTERREMOVEDTODAY = "com.valtavia.intent.action.REMOVED_TODAY";
    private static final String INTENTFILTERREQUESTUPDATETODAYSDBINFO = "com.valtavia.intent.REQUEST_UPDATE_TODAYS_DB_INFO";

    /**
     * Reset the persisted per-network connection counters, or the per-network data-activity
     * counters, both in the preferences file and in memory.
     */
    private static final String INTENTFILTERCLEARNETWORKCONNECTIONS = "com.valtavia.intent.action.CLEAR_NETWORK_CONNECTIONS";
    private static final String INTENTFILTERCLEARDATAACTIVITIES = "com.valtavia.intent.action.CLEAR_DATA_ACTIVITIES";

    /**
     * Private preferences file holding the persisted counters and the data-usage target, kept
     * apart from the default preferences that the settings screen writes.
     */
    private static final String ETCSHAREDPREFERENCEFILE = "EtcPreferenceFile";

    //only the app itself holds it, so only the app can send to the service's receivers
    private static final String RECEIVERPERMISSION = "com.valtavia.phonesignalnotifier.permission.RECEIVER";

    /**
     * NOTIFICATIONUNIQUEID is the ongoing status icon, 2 the low-signal alert, 3 the data-limit
     * alert, 4 the cell-tower lookup progress and 5 the Wi-Fi status; posting again with the same
     * id replaces the earlier notification instead of adding one.
     */
    private static final int NOTIFICATIONUNIQUEID = 788332556;
    private static final int NOTIFICATIONUNIQUEID2 = 678828435;
    private static final int NOTIFICATIONUNIQUEID3 = 344243923;
    private static final int NOTIFICATIONUNIQUEID4 = 945246527;
    private static final int NOTIFICATIONUNIQUEID5 = 693635527;

    /**
     * Extra GPS attempts after the first one. With WAITDELAYGPS of 15 000 ms between them, a
     * queued breadcrumb waits at most 8 × 15 = 120 s for a usable fix before the attempt is given
     * up.
     */
    private static final int MAXTRIALGETTINGGPS = 8;
    private static final int WAITDELAYGPS = 15000;


    /**
     * Delay in ms before a failed cell-tower lookup task is retried through
     * GetCellLocationHandler.
     */
    private static final int WAITDELAYGETTINGCELL = 7000;

    /**
     * Low-signal breadcrumbs are queued at most once per 30 000 ms, measured from gStoreTime.
     */
    private static final long MINIMUMSTOREPERIOD = 30000;
    /**
     * Retry budget for failed tower lookups; as long as the counter is non-zero, no new GSM tower
     * search is started.
     */
    private static final int MAXTRIALGETTINGCELL = 10;

    /**
     * Row cap for the reception/network content provider; at or above it the oldest rows are
     * deleted before each insert.
     */
    private static final int MAXBUFFER = 1000;

    /**
     * Delay of the repeat alarm: with constant vibration on, each alert schedules the next signal
     * check 20 s later.
     */
    private static final int ALARMINTERVAL = 20000;

    /**
     * Set to the running service in onCreate; the static helpers use it for resources,
     * preferences, databases and broadcasts, so none of them may run before onCreate.
     */
    private static Context gContext = null;

    /**
     * Opened in onCreate and used by the counter helpers and the reset branches of
     * ConfigChangeReceiver.
     */
    private static SharedPreferences gEtcSharedPreferences = null;

    //constant vibration pattern
    private static final long[] PATTERN = {
            100, 200, 100, 200
    };

    /**
     * Vibrator patterns alternate off and on durations in ms, starting with a delay, and are
     * played once (repeat index -1); PATTERN2 is the longer variant picked when gLongVibration is
     * set.
     */
    private static final long[] PATTERN2 = {
            500, 1000, 500, 1000
    };

    //constant variable for google service setting
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(5000)         // 5 seconds
            .setFastestInterval(16)    // 16ms = 60fps
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    
    //service management variables
    private static AlarmManager gAlarmManager = null;
    private static WifiManager gWifiManager = null;

    /**
     * System services fetched in onCreate; they stay null until then, so any callback arriving
     * earlier would fail.
     */
    private static NotificationManager gNotificationManager = null;
    /**
     * Builders kept in fields; gNotificationCompatBuilder is reassigned by both
     * ShowNormalNotification and ShowWifiNotification, each call replacing it with a freshly built
     * one before notifying.
     */
    private static NotificationCompat.Builder gNotificationCompatBuilder = null;
    private static NotificationCompat.Builder gNotificationCompatBuilder2 = null;
    private static NotificationCompat.Builder gNotificationCompatBuilder3 = null;
    private static NotificationCompat.Builder gNotificationCompatBuilder4 = null;

    /**
     * gVibratingPendingIntent broadcasts INTENTFILTERALARM back to
     * PhoneSignalNotifierAlarmReceiver; the other two open the app's starter activity and the
     * system Wi-Fi settings when their notification is tapped.
     */
    private static PendingIntent gVibratingPendingIntent = null;
    private static PendingIntent gSettingsPendingIntent = null;
    private static PendingIntent gWifiSettingPendingIntent = null;

    private static ConnectivityManager gConnectivityManager = null;
    private static TelephonyManager gTelephonyManager = null;

    /**
     * Non-null only while a debounce countdown runs; the null check is what prevents a second
     * timer from starting, and each onFinish sets its field back to null.
     */
    private static CountDownTimer gNotifyingDebounceTimer = null;
    private static CountDownTimer gVoicePriorityDebounceTimer = null;

    private static Vibrator gVibrator = null;
    private static CharSequence gNotificationTitle = null;
    private static CharSequence gNotificationText = null;

    private static CharSequence gNotificationTitle2 = null;
    private static CharSequence gNotificationText2 = null;

    private static CharSequence gNotificationTitle3 = null;
    private static CharSequence gNotificationText3 = null;

    private static CharSequence gNotificationTitle4 = null;
    private static CharSequence gNotificationTitle5 = null;
    private static CharSequence gNotificationText5 = null;

    /**
     * Voice-priority state: g1xDataDisabler is the feature switch, and the two need flags record
     * the last data switch so handleDataForVoicePriority does not repeat the same switch; their
     * exact meaning differs between its pre-Lollipop and later branches.
     */
    private static boolean gNeedToEnable = false;
    private static boolean gNeedToDisable = false;
    private static boolean g1xDataDisabler = false;

    //time and scheduling variable
    private static int gTimeStart, gTimeEnd;

    /**
     * Fused-location client, connected on demand when a breadcrumb needs a position and
     * disconnected afterwards unless gCellTowerTrace is set. gLocation holds the newest fix and
     * gGPSuptodate tells whether one has arrived.
     */
    private static GoogleApiClient gGoogleApiClient = null;
    private static Location gLocation = null;
    private static boolean gGPSuptodate = false;

    //data parsing constants
    private static int gReceptionLimit;
    /**
     * gReceptionLimit is the 0..100 level at or below which a reading counts as low;
     * gReceptionDebounce is how many seconds the low state must go uninterrupted before alerting,
     * with 0 meaning alert at once.
     */
    private static int gReceptionDebounce;

    /**
     * gReceptionLevel is the latest 0..100 level from CalculateReception; gAverageReceptionLevel
     * is a running average halved toward each new reading and restarted on each cell change;
     * gStoreReceptionLevel is the level copied into the last queued breadcrumb.
     */
    private static byte gReceptionLevel;
    private static byte gAverageReceptionLevel;
    private static int gStoreReceptionLevel;

    /**
     * gSignalDBM is the dBm shown in notifications, -113 when unknown; gSignalStrength is the
     * intermediate 0..31 scale that gReceptionLevel is derived from.
     */
    private static int gSignalDBM;
    private static int gSignalStrength = 0;

    //for sorting reception level for LTE in dbm
    private static ArrayList<Integer> gDbm = null;

    //to store display icon ids in the status bar
    private static int gReceptionId;

    /**
     * Data-direction suffix from onDataActivity: "i", "o", "io" or empty; empty also means the
     * activity is not counted.
     */
    private static String gDataInOut;

    /**
     * Seconds to wait after a network-type change before voice priority acts; gNetworkType is the
     * last type seen by onDataConnectionStateChanged and drives icons, names and voice priority.
     */
    private static int gVoicePriorityDebounce;
    private static int gNetworkType;

    //miscellaneous variables
    private static int gCurrentMCC, gCurrentMNC,
            gCurrentLAC, gCurrentCID,
            gCurrentSID, gCurrentNID, gCurrentBID;

    /**
     * Last accepted GPS fix; it is both broadcast to listeners and the reference for the 0.1
     * sanity check on tower coordinates.
     */
    private static double gGPSLatitude;
    private static double gGPSLongitude;
    /**
     * Serving CDMA base station position read from the cell location, already divided by 14400.0.
     */
    private static double gCDMACellLatitude, gCDMACellLongitude;
    /**
     * Level before the latest update, used to log only real changes.
     */
    private static byte gOldReceptionLevel;
    /**
     * Last status-icon name, compared so each new combination is logged once.
     */
    private static String gOldIconCombination = null;

    //related to checking day change for rerun day
    private static String gTodayString = null;

    //shared, first time or by day change, retrieved from DB
    private static ArrayList<SignalBreadcrumb> gTodaysBreadcrumbs;
    /**
     * Breadcrumbs waiting for a position before insertion: low-signal entries (celltower 0) get
     * the GPS fix, tower entries (celltower 1) bring their own position and are checked against
     * it.
     */
    private static ArrayList<SignalBreadcrumb> gNeedtoStoreBreadcrumb;

    /**
     * Towers seen around the current cell and not yet in today's list; GetCellLocationTask
     * consumes it from the head, one entry per task.
     */
    private static ArrayList<SignalBreadcrumb> gNeedToSearchCellTowerBreadcrumb;

    /**
     * Remaining GPS retries: set to MAXTRIALGETTINGGPS when a store is requested and to 0 when it
     * succeeds.
     */
    private static int gMaxLocationTrial;
    /**
     * Non-zero while a GSM lookup chain is active; ProcessCellInfoRunnable and onCellInfoChanged
     * start a new search only when it is 0.
     */
    private static int gMaxCellTowerServerLocationTrial;

    /**
     * Time of the last queued low-signal breadcrumb; threshold and debounce changes set it to 0 so
     * the next low reading is stored without waiting.
     */
    private static long gStoreTime;

    //data base related declaration
    private static SignalBreadcrumbsDatabaseAdapter gSignalBreadcrumbsDatabaseAdapter = null;

    //cell tower trace flag!
    private static boolean gCellTowerTrace;
    /**
     * Becomes true on the first signal reading or out-of-network event; until then no notification
     * is shown, nothing is stored in the provider, and no cell strength is averaged.
     */
    private static boolean gReceivedReception;

    //shared preference
    private static boolean gNotificationIcon;
    /**
     * Switches mirrored from the default preferences in onCreate and then updated by
     * ConfigChangeReceiver; gNotificationIcon is only read at start-up, since no receiver branch
     * assigns it.
     */
    private static boolean gReceptionIcon;
    private static boolean gNetworkIcon;
    private static boolean gShowDataActivity;
    private static boolean gVibratorOn;
    private static boolean gLongVibration;
    private static boolean gConstantVibration;
    private static boolean gSoundAlarm;
    private static boolean gTimeLimit;
    private static boolean gRecordCelltower;
    private static boolean gRecordCriticalReception;
    private static boolean gShowAllCriticalReception;
    private static boolean gLimitDataUsage;
    /**
     * Mobile data cap in megabytes; 0 turns the comparison in checkDataUsage off even when
     * gLimitDataUsage is set.
     */
    private static int gTargetDataUsage;
    private static boolean gWifiStatus;
    /**
     * Wi-Fi status code: 0 off or unknown, 1 enabled but not connected, 2 connected with an IP
     * address.
     */
    private static int gWiFiStatusNumber;
    /**
     * Code shown by the last Wi-Fi notification, compared so an unchanged state is not posted
     * again.
     */
    private static int gPriorWiFiStatusNumber;
    /**
     * True while WifiMonitorRunnable's 8 s polling chain is scheduled, so callers start at most
     * one chain.
     */
    private static boolean gWifiRunnable;

    /**
     * Persisted counters of network-type events: each CalculateNetworkConnections call adds one to
     * the current type and to gTotalTime, so they count changes, not elapsed time.
     */
    private static long gTotalTime;
    private static long gLTEtime, gEHRPDtime,
            gIDENtime, gHSPAPtime,
            gHSPAtime, gHSPtime,
            g3Gtime, gEDGEtime,
            gGPRStime, g1xRTTtime,
            gEVDO0time, gEVDOAtime,
            gEVDOBtime, gUnknowntime;

    /**
     * Persisted counts of data-activity callbacks that carried a direction, per network type, with
     * gTotalDataActivity as their sum.
     */
    private static long gTotalDataActivity;
    private static long gLTEactivity, gEHRPDactivity,
            gIDENactivity, gHSPAPactivity,
            gHSPAactivity, gHSPactivity,
            g3Gactivity, gEDGEactivity,
            gGPRSactivity, g1xRTTactivity,
            gEVDO0activity, gEVDOAactivity,
            gEVDOBactivity, gUnknownactivity;

    //used to show network name in the notification bar
    private static String gNetworkTypeName;

    private static Handler GetCellLocationHandler = new Handler();
    /**
     * Used to retry a lookup after WAITDELAYGETTINGCELL; each run creates a new task, because an
     * AsyncTask instance can execute only once.
     */
    private static Runnable GetCellLocationRunnable = new Runnable() {
        @Override
        public void run() {
            new GetCellLocationTask().execute();
        }
    };

    private static Handler GetGPSOnceHandler = new Handler();
    /**
     * Retries GetGPSLocation every WAITDELAYGPS while gMaxLocationTrial lasts and shows a toast
     * once the budget is spent; in both outcomes the location client is released unless tower
     * tracing keeps it connected.
     */
    private static Runnable GetLocationOnceRunnable = new Runnable() {
        @Override
        public void run() {
            if(GetGPSLocation()) {
                Log.i(TAG, "Succeeded to get a GPS location");

                if(!gCellTowerTrace) {
                    gGoogleApiClient.disconnect();
                }
                gMaxLocationTrial = 0;
            }
            else {
                if(gMaxLocationTrial != 0) {
                    gMaxLocationTrial--;
                    GetGPSOnceHandler.postDelayed(GetLocationOnceRunnable, WAITDELAYGPS);

                    Log.i(TAG, "Trying to get a GPS location again");
                }
                else {
                    Log.i(TAG, "Failed to get a GPS location");
                    Toast.makeText(gContext, R.string.gps_bad, Toast.LENGTH_LONG).show();
                    if(!gCellTowerTrace) {
                        gGoogleApiClient.disconnect();
                    }
                }
            }
        }
    };

    private static Handler GetGPSAndStoreBreadcrumbsHandler = new Handler();
    /**
     * Attaches a position to every queued breadcrumb and writes the batch to the database,
     * retrying every 15 s while no usable fix exists.
     */
    private static Runnable GetGPSAndStoreBreadcrumbsRunnable = new Runnable() {
        @Override
        public void run() {
            if(!gNeedtoStoreBreadcrumb.isEmpty()) {

                Location location;

                // Only a fix received while the client is connected is used; gGPSuptodate stays
                // false until onLocationChanged has fired at least once.
                if(gGoogleApiClient.isConnected() && gGPSuptodate) {
                    location = gLocation;
                }
                else location = null;

                // A fix counts only if both coordinates are non-zero and its accuracy radius is at
                // most 100 m; otherwise the retry branch below runs.
                if(location != null
                        && location.getLatitude() != 0
                        && location.getLongitude() != 0
                        && location.getAccuracy() <= 100) {

                    gGPSLatitude = location.getLatitude();
                    gGPSLongitude = location.getLongitude();

                    Log.i(TAG, "Location is valid LAT = " + gGPSLatitude + " LON = " + gGPSLongitude );

                    int n = gNeedtoStoreBreadcrumb.size();

                    for(int i=0; i<n; i++) {
                        // Low-signal entries take the GPS position. Tower entries keep the
                        // looked-up position and are dropped when latitude or longitude differs
                        // from GPS by 0.1 or more; with GPS at 37.50, a tower at 37.58 passes and
                        // one at 37.65 is removed.
                        if(gNeedtoStoreBreadcrumb.get(i).getCelltower() == 0) {
                            gNeedtoStoreBreadcrumb.get(i).setLatitude(gGPSLatitude);
                            gNeedtoStoreBreadcrumb.get(i).setLongitude(gGPSLongitude);
                        }
                        else {
                            if(Math.abs(gGPSLatitude - gNeedtoStoreBreadcrumb.get(i).getLatitude()) < 0.1
                                    && Math.abs(gGPSLongitude - gNeedtoStoreBreadcrumb.get(i).getLongitude()) < 0.1) {

                                Log.i(TAG, "Cell tower location sanity checking succeeded");
                            }
                            else {
                                // Removing shifts the next element into slot i, so i and n step
                                // back to visit it on the next pass.
                                gNeedtoStoreBreadcrumb.remove(i);
                                i--;
                                n--;

                                Log.i(TAG, "Cell tower location sanity checking failed");
                            }
                        }
                    }

                    if(gNeedtoStoreBreadcrumb.size() != 0) {
                        // A new adapter is opened per batch and closed in finally, including after
                        // an SQLiteException part-way through the inserts.
                        gSignalBreadcrumbsDatabaseAdapter = new SignalBreadcrumbsDatabaseAdapter(gContext);
                        try {
                            gSignalBreadcrumbsDatabaseAdapter.open();

                            for(SignalBreadcrumb item : gNeedtoStoreBreadcrumb) {
                                gSignalBreadcrumbsDatabaseAdapter.insertSignalBreadcrumb(item);
                            }

                            // Reloads gTodaysBreadcrumbs from the cursor of all rows so the
                            // in-memory list includes what was just inserted.
                            Cursor cursor = gSignalBreadcrumbsDatabaseAdapter.getAllSignalBreadcrumbsCursor();
                            UpdateTodaysBreadcrumbs(cursor);
                        }
                        catch (SQLiteException e) {
                            Log.i(TAG, "SQLiteException in StoreSignalBreadcrumbRunnable");
                        }
                        finally {
                            if(gSignalBreadcrumbsDatabaseAdapter != null) {
                                gSignalBreadcrumbsDatabaseAdapter.close();
                            }
                        }

                        // The queue is emptied even when an insert threw, so entries from a failed
                        // batch are not tried again.
                        gNeedtoStoreBreadcrumb.clear();

                        // Listeners receive the refreshed list and position right after the batch
                        // is written.
                        BroadcastLACCIDSIDNIDBID();
                    }

                    // While tower tracing is on the client stays connected; otherwise it is
                    // released once the batch is finished.
                    if(!gCellTowerTrace) {
                        gGoogleApiClient.disconnect();
                    }

                    gMaxLocationTrial = 0;
                }
                else {
                    // While retries remain, the runnable reposts itself after WAITDELAYGPS with
                    // the queue untouched.
                    if(gMaxLocationTrial != 0) {
                        --gMaxLocationTrial;
                        Log.i(TAG, "gMaxCellTowerServerLocationTrial = " + gMaxCellTowerServerLocationTrial);
                        GetGPSAndStoreBreadcrumbsHandler.postDelayed(GetGPSAndStoreBreadcrumbsRunnable, WAITDELAYGPS);
                        Log.i(TAG, "Trying to get a GPS location again");
                    }
                    else {
                        // Budget spent: the queued entries stay in gNeedtoStoreBreadcrumb and are
                        // handled together with the next store request.
                        Log.i(TAG, "Failed to signal breadcrumb for no location available");

                        if(!gCellTowerTrace) {
                            gGoogleApiClient.disconnect();
                        }
                    }

                }
            }
            else {
                // Nothing queued, so only the location client is released.
                Log.i(TAG, "gNeedtoStoreBreadcrumb is empty!!!");

                if(!gCellTowerTrace) {
                    gGoogleApiClient.disconnect();
                }
            }
        }
    };

    //processes the cell information some time after a cell location change
    private static Handler ProcessCellInfoHandler = new Handler();
    /**
     * Posted 20 s after a cell location change; a further change within that time removes the
     * pending run and posts a new one, so only the last change is processed.
     */
    private static Runnable ProcessCellInfoRunnable = new Runnable() {
        @Override
        @TargetApi(17)
        public void run() {
            //getting neighboring cell numbers
            List<NeighboringCellInfo> neighboringCellInfoList = gTelephonyManager.getNeighboringCellInfo();

            if (neighboringCellInfoList != null) {
                Log.i(TAG, "Neighboring Cell numbers = " + neighboringCellInfoList.size());
            }

            // Tower search happens only with tower recording on and a neighbor list available;
            // otherwise only the broadcast at the end runs.
            if (gRecordCelltower && neighboringCellInfoList != null) {
                if (gTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                    // Skipped while a previous lookup chain still has retries, so two chains never
                    // consume the shared search list at once.
                    if (gMaxCellTowerServerLocationTrial == 0) {
                        gNeedToSearchCellTowerBreadcrumb.clear();

                        // The serving cell is listed first with the current level, neighbors with
                        // level 0; celltower 1 marks all of them as tower records rather than
                        // low-signal records.
                        if (gReceivedReception) {
                            gNeedToSearchCellTowerBreadcrumb.add(new SignalBreadcrumb(null, gReceptionLevel, gCurrentMCC, gCurrentMNC, gCurrentLAC, gCurrentCID,
                                    0, 0, 0, 1, 0, 0, 0, System.currentTimeMillis(), false));

                            Log.i(TAG, "New cell tower level is " + gReceptionLevel + " and it has been loaded to searching location or to check if it is on the todays data base");
                        }

                        for (int i = 0, size = neighboringCellInfoList.size(); i < size; i++) {

                            // Neighbors equal to the serving cell, or with an unknown LAC or CID
                            // (-1), are skipped; removing from the list is why i and size step
                            // back.
                            if ((neighboringCellInfoList.get(i).getLac() == gCurrentLAC &&
                                    neighboringCellInfoList.get(i).getCid() == gCurrentCID) ||
                                    neighboringCellInfoList.get(i).getLac() == -1 ||
                                    neighboringCellInfoList.get(i).getCid() == -1) {

                                Log.i(TAG, "Abnormal or duplicated LAC = " + neighboringCellInfoList.get(i).getLac() + " CID = " + neighboringCellInfoList.get(i).getCid());

                                neighboringCellInfoList.remove(i);
                                i--;
                                size--;

                                continue;
                            }
                            else {
                                Log.i(TAG, "Neighboring cell LAC = " + neighboringCellInfoList.get(i).getLac() + " CID = " + neighboringCellInfoList.get(i).getCid());
                                gNeedToSearchCellTowerBreadcrumb.add(new SignalBreadcrumb(null, 0, gCurrentMCC, gCurrentMNC, neighboringCellInfoList.get(i).getLac(), neighboringCellInfoList.get(i).getCid(),
                                        0, 0, 0, 1, 0, 0, 0, System.currentTimeMillis(), false));
                            }
                        }

                        // Drops candidates already recorded today as towers, matched on LAC and
                        // CID only; low-signal records (celltower 0) are skipped in the
                        // comparison.
                        for (int i = 0, size = gNeedToSearchCellTowerBreadcrumb.size(); i < size; i++) {
                            for (SignalBreadcrumb item : gTodaysBreadcrumbs) {
                                if (item.getCelltower() == 0) continue;

                                if (gNeedToSearchCellTowerBreadcrumb.get(i).getLocalAreaCode() == item.getLocalAreaCode()
                                        && gNeedToSearchCellTowerBreadcrumb.get(i).getCellID() == item.getCellID()) {

                                    gNeedToSearchCellTowerBreadcrumb.remove(i);
                                    i--;
                                    size--;

                                    Log.i(TAG, "Already exists LAC = " + item.getLocalAreaCode() + " CID = " + item.getCellID());
                                    break;
                                }
                            }
                        }

                        // Arms the retry budget and starts the first lookup; each task handles one
                        // entry and chains the next from onPostExecute.
                        if (!gNeedToSearchCellTowerBreadcrumb.isEmpty()) {
                            Log.i(TAG, "Found unregistered LAC and CID. starting to figure out");
                            gMaxCellTowerServerLocationTrial = MAXTRIALGETTINGCELL;
                            new GetCellLocationTask().execute();
                        }

                    }
                    else {
                        Log.i(TAG, "Already gMaxCellTowerServerLocationTrial is running. No needs to launch runnable");
                    }
                }
                else if (gTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {

                    // CDMA towers come from getAllCellInfo, available from API 17, and carry their
                    // own coordinates, so no remote lookup is made and entries go straight to the
                    // store path below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                        List<CellInfo> cellInfoList = gTelephonyManager.getAllCellInfo();
                        int sid, nid, bid;
                        double cdmalat, cdmalon;

                        if (gMaxCellTowerServerLocationTrial == 0) {
                            gNeedToSearchCellTowerBreadcrumb.clear();

                            if (gReceivedReception) {
                                gNeedToSearchCellTowerBreadcrumb.add(new SignalBreadcrumb(null, gReceptionLevel, gCurrentMCC, gCurrentMNC, 0, 0,
                                        gCurrentSID, gCurrentNID, gCurrentBID, 1, gCDMACellLatitude, gCDMACellLongitude, 0, System.currentTimeMillis(), false));

                                Log.i(TAG, "New cell tower level is " + gReceptionLevel + " and it has been loaded to searching location or to check if it is on the todays data base");
                            }

                            for (CellInfo item : cellInfoList) {
                                if (item instanceof CellInfoCdma) {
                                    sid = ((CellInfoCdma) (item)).getCellIdentity().getSystemId();
                                    nid = ((CellInfoCdma) (item)).getCellIdentity().getNetworkId();
                                    bid = ((CellInfoCdma) (item)).getCellIdentity().getBasestationId();
                                    // Raw coordinates are divided by 14400.0, the same scaling
                                    // GetLACCIDSIDNIDBID applies, so they compare with GPS degrees
                                    // in the 0.1 check.
                                    cdmalat = ((CellInfoCdma) (item)).getCellIdentity().getLatitude() / 14400.0;
                                    cdmalon = ((CellInfoCdma) (item)).getCellIdentity().getLongitude() / 14400.0;

                                    Log.i(TAG, "Cell info list SID = " + sid + " NID = " + nid + " BID = " + bid);

                                    // A SID, NID or BID of 0 or 65535 is treated as invalid and
                                    // the cell is skipped.
                                    if (sid == 0 || nid == 0 || bid == 0
                                            || sid == 65535
                                            || nid == 65535
                                            || bid == 65535) {

                                        Log.i(TAG, "Abnormal SID = " + sid + " NID = " + nid + " BID = " + bid);
                                    }
                                    else {
                                        gNeedToSearchCellTowerBreadcrumb.add(new SignalBreadcrumb(null, 0, gCurrentMCC, gCurrentMNC, 0, 0,
                                                sid, nid, bid, 1, cdmalat, cdmalon, 0, System.currentTimeMillis(), false));
                                    }
                                }
                            }

                            // Same today's-list filter as the GSM branch, matched on SID, NID and
                            // BID.
                            for (int i = 0, size = gNeedToSearchCellTowerBreadcrumb.size(); i < size; i++) {
                                for (SignalBreadcrumb item : gTodaysBreadcrumbs) {
                                    if (item.getCelltower() == 0) continue;

                                    if (gNeedToSearchCellTowerBreadcrumb.get(i).getSID() == item.getSID()
                                            && gNeedToSearchCellTowerBreadcrumb.get(i).getNID() == item.getNID()
                                            && gNeedToSearchCellTowerBreadcrumb.get(i).getBID() == item.getBID()) {

                                        gNeedToSearchCellTowerBreadcrumb.remove(i);
                                        i--;
                                        size--;

                                        Log.i(TAG, "Already exists SID = " + item.getSID() + " NID = " + item.getNID() + " BID = " + item.getBID());
                                        break;
                                    }
                                }
                            }

                            if (!gNeedToSearchCellTowerBreadcrumb.isEmpty()) {
                                Log.i(TAG, "Found unregistered LAC and CID. starting to store into DB");

                                // Before API 11 entries are copied one by one, later with addAll;
                                // both leave the same list.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                    for (SignalBreadcrumb item : gNeedToSearchCellTowerBreadcrumb) {
                                        gNeedtoStoreBreadcrumb.add(item);
                                    }
                                }
                                else {
                                    gNeedtoStoreBreadcrumb.addAll(gNeedToSearchCellTowerBreadcrumb);
                                }

                                // Tower entries at 0.1 or more from the last GPS fix in either
                                // coordinate are dropped. Before any fix gGPSLatitude is 0, so a
                                // tower at latitude 37.5 fails here. Entries without the tower
                                // flag are left for the GPS store runnable.
                                for (int i = 0, size = gNeedtoStoreBreadcrumb.size(); i < size; i++) {
                                    if (gNeedtoStoreBreadcrumb.get(i).getCelltower() == 0) continue;

                                    if (Math.abs(gGPSLatitude - gNeedtoStoreBreadcrumb.get(i).getLatitude()) < 0.1
                                            && Math.abs(gGPSLongitude - gNeedtoStoreBreadcrumb.get(i).getLongitude()) < 0.1) {

                                        Log.i(TAG, "Cell tower location sanity checking succeeded");
                                    }
                                    else {
                                        gNeedtoStoreBreadcrumb.remove(i);
                                        i--;
                                        size--;

                                        Log.i(TAG, "Cell tower location sanity checking failed");
                                    }
                                }

                                // Only tower entries are inserted here, and each is also added to
                                // gTodaysBreadcrumbs so the next search treats it as already
                                // known.
                                if (gNeedtoStoreBreadcrumb.size() != 0) {
                                    gSignalBreadcrumbsDatabaseAdapter = new SignalBreadcrumbsDatabaseAdapter(gContext);
                                    try {
                                        gSignalBreadcrumbsDatabaseAdapter.open();

                                        for (SignalBreadcrumb item : gNeedtoStoreBreadcrumb) {
                                            if (item.getCelltower() == 0) continue;

                                            gSignalBreadcrumbsDatabaseAdapter.insertSignalBreadcrumb(item);
                                            gTodaysBreadcrumbs.add(item);
                                        }
                                    }
                                    catch (SQLiteException e) {
                                        Log.i(TAG, "SQLiteException in StoreSignalBreadcrumbRunnable");
                                    }
                                    finally {
                                        if(gSignalBreadcrumbsDatabaseAdapter != null) {
                                            gSignalBreadcrumbsDatabaseAdapter.close();
                                        }
                                    }

                                    // Takes the search entries back out of the store queue,
                                    // leaving any low-signal entries queued for the GPS runnable.
                                    gNeedtoStoreBreadcrumb.removeAll(gNeedToSearchCellTowerBreadcrumb);
                                }
                            }
                        }
                    }
                }
            }

            //broadcast the current cell and location information
            BroadcastLACCIDSIDNIDBID();
        }
    };

    private static Handler WifiMonitorHandler = new Handler();
    /**
     * Polls Wi-Fi every 8 s while the Wi-Fi status setting is on, and stops rescheduling itself
     * the first time it finds the setting off. While Wi-Fi is disabled it keeps polling but leaves
     * the codes as WifiStateReceiver set them.
     */
    private static Runnable WifiMonitorRunnable = new Runnable() {
        @Override
        public void run() {
            if(gWifiStatus) {
                if(gWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                    NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(gWifiManager.getConnectionInfo().getSupplicantState());

                    // Connected means a non-zero IP address and a supplicant state that maps to
                    // CONNECTED or OBTAINING_IPADDR; any other state while enabled is code 1.
                    if(gWifiManager.getConnectionInfo().getIpAddress() != 0 && (detailedState == NetworkInfo.DetailedState.CONNECTED ||
                            detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR)) {

                        gWiFiStatusNumber = 2;
                    }
                    else {
                        gWiFiStatusNumber = 1;
                    }

                    // Notifies only on a change, for example 1 to 2 when the connection completes.
                    if (gPriorWiFiStatusNumber != gWiFiStatusNumber) ShowWifiNotification();

                    gPriorWiFiStatusNumber = gWiFiStatusNumber;
                }

                gWifiRunnable = true;

                WifiMonitorHandler.postDelayed(WifiMonitorRunnable, 8000);
            }
            else {
                gWifiRunnable = false;
            }
        }
    };

    /**
     * Wi-Fi off, or any network state change, cancels the Wi-Fi notification and resets both codes
     * to 0; because the prior code is 0, the next poll sees a change and posts a fresh
     * notification.
     */
    public static BroadcastReceiver WifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                Log.i(TAG, "WifiManager.WIFI_STATE_CHANGED_ACTION");

                if(gWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                    // A direct run starts the polling chain only if none is already scheduled.
                    if(!gWifiRunnable) WifiMonitorRunnable.run();
                }
                else if(gWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                    if(gWiFiStatusNumber != 0) PhoneSignalNotifierService.gNotificationManager.cancel(PhoneSignalNotifierService.NOTIFICATIONUNIQUEID5);
                    gWiFiStatusNumber = 0;
                    gPriorWiFiStatusNumber = 0;
                }
            }
            else {
                // NETWORK_STATE_CHANGED_ACTION broadcasts land in this branch.
                if(gWiFiStatusNumber != 0) PhoneSignalNotifierService.gNotificationManager.cancel(PhoneSignalNotifierService.NOTIFICATIONUNIQUEID5);

                gWiFiStatusNumber = 0;
                gPriorWiFiStatusNumber = 0;

                if(!gWifiRunnable) WifiMonitorRunnable.run();
            }
        }
    };

    /**
     * gCellTowerTrace keeps the location client connected after stores finish; the request action
     * is answered with the current cell broadcast.
     */
    public static BroadcastReceiver CellTowerRelatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(INTENTFILTERSTARTCELLTOWER)) {
                gCellTowerTrace = true;
            }
            else if(intent.getAction().equals(INTENTFILTERSTOPCELLTOWER)) {
                gCellTowerTrace = false;
            }
            else if(intent.getAction().equals(INTENTFILTERREQUESTCURRENTLACCIDLATLON)) {

                //broadcast the current cell and location information
                BroadcastLACCIDSIDNIDBID();
            }
        }
    };

    /**
     * stopSelf on the running service leads to onDestroy, which unregisters this receiver along
     * with the others.
     */
    public static BroadcastReceiver StopServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The Wi-Fi notification is cancelled only if one may be showing; onDestroy cancels it
            // again regardless.
            if(gWiFiStatusNumber != 0) gNotificationManager.cancel(NOTIFICATIONUNIQUEID5);

            ((Service)gContext).stopSelf();
        }
    };

    /**
     * Fired by the alarm that constant vibration schedules; the recheck re-alerts while the level
     * stays low and cancels the alarm once it rises.
     */
    public static BroadcastReceiver PhoneSignalNotifierAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            CheckNotifyingAndRecording();
        }
    };

    /**
     * Applies setting changes sent by the app. Each branch overwrites one static field from an
     * intent extra, falling back to false or 0 when the extra is missing; some branches then
     * refresh the notification or re-run the alert check.
     */
    public static BroadcastReceiver ConfigChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals(INTENTFILTERCLEARNETWORKCONNECTIONS)) {
                // Each key removal is applied immediately; the in-memory fields are then zeroed to
                // match.
                SharedPreferences.Editor editor = gEtcSharedPreferences.edit();

                editor.remove("mTotalTime").apply();
                editor.remove("mLTEtime").apply();
                editor.remove("mEHRPDtime").apply();
                editor.remove("mIDENtime").apply();
                editor.remove("mHSPAPtime").apply();
                editor.remove("mHSPAtime").apply();
                editor.remove("mHSPtime").apply();
                editor.remove("m3Gtime").apply();
                editor.remove("mEDGEtime").apply();
                editor.remove("mGPRStime").apply();
                editor.remove("m1xRTTtime").apply();
                editor.remove("mEVDO0time").apply();
                editor.remove("mEVDOAtime").apply();
                editor.remove("mEVDOBtime").apply();
                editor.remove("mUnknowntime").apply();

                // After zeroing, the call below counts the current network as the first event,
                // leaving gTotalTime and that type's counter at 1.
                gTotalTime = 0;
                gLTEtime = 0; gEHRPDtime = 0;
                gIDENtime = 0; gHSPAPtime = 0;
                gHSPAtime = 0; gHSPtime = 0;
                g3Gtime = 0; gEDGEtime = 0;
                gGPRStime = 0; g1xRTTtime = 0;
                gEVDO0time = 0; gEVDOAtime = 0;
                gEVDOBtime = 0; gUnknowntime = 0;

                //starting point
                CalculateNetworkConnections(gTelephonyManager.getNetworkType());

            }
            else if(intent.getAction().equals(INTENTFILTERCLEARDATAACTIVITIES)) {
                // Same reset for the activity counters, without a starting entry because activity
                // is only counted when data flows.
                SharedPreferences.Editor editor = gEtcSharedPreferences.edit();

                editor.remove("mTotalDataActivity").apply();
                editor.remove("mLTEactivity").apply();
                editor.remove("mEHRPDactivity").apply();
                editor.remove("mIDENactivity").apply();
                editor.remove("mHSPAPactivity").apply();
                editor.remove("mHSPAactivity").apply();
                editor.remove("mHSPactivity").apply();
                editor.remove("m3Gactivity").apply();
                editor.remove("mEDGEactivity").apply();
                editor.remove("mGPRSactivity").apply();
                editor.remove("m1xRTTactivity").apply();
                editor.remove("mEVDO0activity").apply();
                editor.remove("mEVDOAactivity").apply();
                editor.remove("mEVDOBactivity").apply();
                editor.remove("mUnknownactivity").apply();

                gTotalDataActivity = 0;
                gLTEactivity = 0; gEHRPDactivity = 0;
                gIDENactivity = 0; gHSPAPactivity = 0;
                gHSPAactivity = 0; gHSPactivity = 0;
                g3Gactivity = 0; gEDGEactivity = 0;
                gGPRSactivity = 0; g1xRTTactivity = 0;
                gEVDO0activity = 0; gEVDOAactivity = 0;
                gEVDOBactivity = 0; gUnknownactivity = 0;
            }
            else if(intent.getAction().equals(INTENTFILTERRECEPTIONICON)) {
                // Icon switches refresh the ongoing notification at once; it stays hidden while
                // gNotificationIcon is off or no reading has arrived yet.
                gReceptionIcon = intent.getBooleanExtra("receptionicon", false);

                if(gReceptionIcon) {
                    Log.i(TAG, "Reception icon is on");
                }
                else {
                    Log.i(TAG, "Reception icon is off");
                }

                CheckAndShowNotificationIcon();
            }
            else if(intent.getAction().equals(INTENTFILTERNETWORKICON)) {
                gNetworkIcon = intent.getBooleanExtra("networkicon", false);

                if(gNetworkIcon) {
                    Log.i(TAG, "Network icon is on");
                }
                else {
                    Log.i(TAG, "Network icon is off");
                }

                CheckAndShowNotificationIcon();
            }
            else if(intent.getAction().equals(INTENTFILTERDATAACTIVITY)) {
                gShowDataActivity = intent.getBooleanExtra("dataactivity", false);

                if(gShowDataActivity) {
                    Log.i(TAG, "Data activity is on");
                }
                else {
                    Log.i(TAG, "Data activity is off");
                }

                CheckAndShowNotificationIcon();
            }
            else if(intent.getAction().equals(INTENTFILTERNEWRECEPTION)) {
                // A new threshold resets gStoreTime to 0, so the immediate recheck can store a
                // breadcrumb without waiting out MINIMUMSTOREPERIOD.
                gReceptionLimit = intent.getIntExtra("reception", 0);
                gStoreTime = 0;

                Log.i(TAG, "New reception level received = " + gReceptionLimit);

                CheckNotifyingAndRecording();
            }
            else if(intent.getAction().equals(INTENTFILTERRECEPTIONDEBOUNCE)) {
                // Same reset for a new debounce; the new length applies to the next timer, not to
                // one already counting down.
                gReceptionDebounce = intent.getIntExtra("receptiondebounce", 0);
                gStoreTime = 0;

                Log.i(TAG, "New reception debounce time received = " + gReceptionDebounce);

                CheckNotifyingAndRecording();
            }
            else if(intent.getAction().equals(INTENTFILTERVIBRATOR)) {

                // Vibration options only take effect on the next alert; nothing is re-run here.
                gVibratorOn = intent.getBooleanExtra("vibrator", false);

                if(gVibratorOn) {
                    Log.i(TAG, "Vibrator is on");
                }
                else {
                    Log.i(TAG, "Vibrator is off");
                }
            }
            else if(intent.getAction().equals(INTENTFILTERLONGVIBRATOR)) {

                gLongVibration = intent.getBooleanExtra("longvibrator", false);

                if(gLongVibration) {
                    Log.i(TAG, "Long vibrator is on");
                }
                else {
                    Log.i(TAG, "Long vibrator is off");
                }
            }
            else if(intent.getAction().equals(INTENTFILTERKEEPVIBRATING)) {

                gConstantVibration = intent.getBooleanExtra("keepvibrator", false);

                if(gConstantVibration) {
                    Log.i(TAG, "Keep vibrating is on");
                }
                else {
                    Log.i(TAG, "Keep vibrating is off");
                }
            }
            else if(intent.getAction().equals(INTENTFILTERSOUNDALARM)) {

                gSoundAlarm = intent.getBooleanExtra("soundalarm", false);

                if(gSoundAlarm) {
                    Log.i(TAG, "Sound alarming is on");
                }
                else {
                    Log.i(TAG, "Sound alarming is off");
                }
            }
            else if(intent.getAction().equals(INTENTFILTERTIMELIMIT)) {

                gTimeLimit = intent.getBooleanExtra("timelimit", false);

                if(gTimeLimit) {
                    Log.i(TAG, "Time limit is on");
                }
                else {
                    Log.i(TAG, "Time limit is off");
                }
            }
            else if(intent.getAction().equals(INTENTFILTERTIMESTART)) {

                // Minutes after midnight, compared in CheckNotifyingAndRecording; for example 420
                // is 07:00.
                gTimeStart = intent.getIntExtra("startminute", 0);
                Log.i(TAG, "Time start in minute is " + gTimeStart);
            }
            else if(intent.getAction().equals(INTENTFILTERTIMEEND)) {

                gTimeEnd = intent.getIntExtra("endminute", 0);
                Log.i(TAG, "Time end in minute is " + gTimeEnd);
            }
            else if(intent.getAction().equals(INTENTFILTERRECORDCELLTOWER)) {

                // Turning tower recording on refills the GPS retry budget.
                gRecordCelltower = intent.getBooleanExtra("recordcelltower", false);

                if(gRecordCelltower) {
                    Log.i(TAG, "Record cell tower is on");
                    gMaxLocationTrial = MAXTRIALGETTINGGPS;
                }
                else {
                    Log.i(TAG, "Record cell tower is off");
                }
            }
            else if(intent.getAction().equals(INTENTFILTERRECORDSIGNAL)) {

                gRecordCriticalReception = intent.getBooleanExtra("recordsignal", false);

                if(gRecordCriticalReception) {
                    Log.i(TAG, "Record signal is on");
                    // Turning signal recording on refills the GPS retry budget as well.
                    gMaxLocationTrial = MAXTRIALGETTINGGPS;
                }
                else {
                    Log.i(TAG, "Record signal is off");
                }
            }
            else if(intent.getAction().equals(INTENTFILTERALLCRITICAL)) {
                gShowAllCriticalReception = intent.getBooleanExtra("allcritical", false);

                if(gShowAllCriticalReception) {
                    Log.i(TAG, "Show all critical records is on");
                }
                else {
                    Log.i(TAG, "Show all critical records is off");
                }
            }
            else if(intent.getAction().equals(INTENTFILTERNEWDATAUSAGE)) {
                gTargetDataUsage = intent.getIntExtra("datausage", 0);

                Log.i(TAG, "New data usage received = " + gTargetDataUsage);
            }
            else if(intent.getAction().equals(INTENTFILTER1XDISABLER)) {
                // The toast appears only when the feature goes from on to off.
                if(g1xDataDisabler && !intent.getBooleanExtra("mobileoff1x", false)) {
                    Toast.makeText(gContext, R.string.stop_voice_priority, Toast.LENGTH_LONG).show();
                }

                g1xDataDisabler = intent.getBooleanExtra("mobileoff1x", false);

                if(g1xDataDisabler) {
                    Log.i(TAG, "1x data disabler is on");
                }
                else {
                    Log.i(TAG, "1x data disabler is off");
                }

                CheckAndShowNotificationIcon();
            }
            else if(intent.getAction().equals(INTENTFILTERVOICEPRIORITYDEBOUNCE)) {
                // Stored for the next network change; a timer already counting down keeps its old
                // length.
                gVoicePriorityDebounce = intent.getIntExtra("voiceprioritydebounce", 0);

                Log.i(TAG, "New voice priority debounce time received = " + gVoicePriorityDebounce);

                CheckAndShowNotificationIcon();
            }
            else if(intent.getAction().equals(INTENTFILTERMOBILELIMIT)) {
                gLimitDataUsage = intent.getBooleanExtra("mobilelimit", false);

                if(gLimitDataUsage) {
                    Log.i(TAG, "Limit data usage is on");
                }
                else {
                    Log.i(TAG, "Limit data usage is off");
                }
            }
            else if(intent.getAction().equals(INTENTFILTERWIFISTATUS)) {
                // Off cancels the notification and resets the prior code; the polling chain ends
                // on its next run when it finds the flag cleared.
                gWifiStatus = intent.getBooleanExtra("wifisetting", false);

                if(gWifiStatus) {
                    Log.i(TAG, "WiFi status is on");

                    if(!gWifiRunnable) WifiMonitorRunnable.run();
                }
                else {
                    Log.i(TAG, "WiFi status is off");

                    gPriorWiFiStatusNumber = 0;
                    gNotificationManager.cancel(NOTIFICATIONUNIQUEID5);
                }

            }
            else if(intent.getAction().equals(INTENTFILTERREMOVEDTODAY)) {
                // Only memory is cleared; towers removed from the database can be found and added
                // again by the next search.
                gTodaysBreadcrumbs.clear();

                Log.i(TAG, "Today breadcrumb is removed so gTodaysBreadcrumbs is cleared");
            }
            else if(intent.getAction().equals(INTENTFILTERREQUESTUPDATETODAYSDBINFO)) {
                Log.i(TAG, "Today breadcrumb item is updated hence gTodaysBreadcrumbs will be reloaded");

                GetTodaysBreadcrumbs();
            }
        }
    };

    /**
     * Runs on service-state changes and on screen-on. An empty network operator is treated as out
     * of service: a level of 0 is recorded and folded into the average.
     */
    public static BroadcastReceiver AirplaneModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals("android.intent.action.SERVICE_STATE")) {
                Log.i(TAG, "Service status is changed");
            }
            else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.i(TAG, "Screen is on");
            }

            if(gTelephonyManager.getNetworkOperator().isEmpty()) {

                gOldReceptionLevel = gReceptionLevel;
                gReceptionLevel = 0;

                Log.i(TAG, "Out of network, assumed that a reception is 0");

                // Averaging with 0 halves the running value, for example 60 becomes 30.
                gAverageReceptionLevel = (byte)((gAverageReceptionLevel + gReceptionLevel)/2);

                gReceivedReception = true;
            }
            else {
                Log.i(TAG, "Operator is " + gTelephonyManager.getNetworkOperator());
            }

            // The icon is refreshed in both cases, which also picks up airplane mode inside
            // ShowNormalNotification.
            CheckAndShowNotificationIcon();
        }
    };

    /**
     * Registered in onCreate for cell location, data connection, signal strength and data activity
     * events; these callbacks drive almost all updates of the service.
     */
    public static PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

        // Runs the same tower search as ProcessCellInfoRunnable directly on a cell info change,
        // except that CDMA entries come from the list passed in and no broadcast follows.
        @Override
        @TargetApi(17)
        public void onCellInfoChanged(List<CellInfo> cellInfoList) {
            //getting neighboring cell numbers
            List<NeighboringCellInfo> neighboringCellInfoList = gTelephonyManager.getNeighboringCellInfo();

            if (neighboringCellInfoList != null) {
                Log.i(TAG, "onCellInfoChanged Neighboring Cell numbers = " + neighboringCellInfoList.size());
            }

            // Needs tower recording on and a neighbor list; without them nothing happens.
            if (gRecordCelltower && neighboringCellInfoList != null) {
                if (gTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                    if (gMaxCellTowerServerLocationTrial == 0) {
                        gNeedToSearchCellTowerBreadcrumb.clear();

                        if (gReceivedReception) {
                            gNeedToSearchCellTowerBreadcrumb.add(new SignalBreadcrumb(null, gReceptionLevel, gCurrentMCC, gCurrentMNC, gCurrentLAC, gCurrentCID,
                                    0, 0, 0, 1, 0, 0, 0, System.currentTimeMillis(), false));

                            Log.i(TAG, "New cell tower level is " + gReceptionLevel + " and it has been loaded to searching location or to check if it is on the todays data base");
                        }

                        // Skips neighbors equal to the serving cell or with -1 ids, stepping i and
                        // size back after each removal.
                        for (int i = 0, size = neighboringCellInfoList.size(); i < size; i++) {

                            if ((neighboringCellInfoList.get(i).getLac() == gCurrentLAC &&
                                    neighboringCellInfoList.get(i).getCid() == gCurrentCID) ||
                                    neighboringCellInfoList.get(i).getLac() == -1 ||
                                    neighboringCellInfoList.get(i).getCid() == -1) {

                                Log.i(TAG, "Abnormal or duplicated LAC = " + neighboringCellInfoList.get(i).getLac() + " CID = " + neighboringCellInfoList.get(i).getCid());

                                neighboringCellInfoList.remove(i);
                                i--;
                                size--;

                                continue;
                            }
                            else {
                                Log.i(TAG, "Neighboring cell LAC = " + neighboringCellInfoList.get(i).getLac() + " CID = " + neighboringCellInfoList.get(i).getCid());
                                gNeedToSearchCellTowerBreadcrumb.add(new SignalBreadcrumb(null, 0, gCurrentMCC, gCurrentMNC, neighboringCellInfoList.get(i).getLac(), neighboringCellInfoList.get(i).getCid(),
                                        0, 0, 0, 1, 0, 0, 0, System.currentTimeMillis(), false));
                            }
                        }

                        // Removes candidates already recorded today as towers, matched on LAC and
                        // CID.
                        for (int i = 0, size = gNeedToSearchCellTowerBreadcrumb.size(); i < size; i++) {
                            for (SignalBreadcrumb item : gTodaysBreadcrumbs) {
                                if (item.getCelltower() == 0) continue;

                                if (gNeedToSearchCellTowerBreadcrumb.get(i).getLocalAreaCode() == item.getLocalAreaCode()
                                        && gNeedToSearchCellTowerBreadcrumb.get(i).getCellID() == item.getCellID()) {

                                    gNeedToSearchCellTowerBreadcrumb.remove(i);
                                    i--;
                                    size--;

                                    Log.i(TAG, "Already exists LAC = " + item.getLocalAreaCode() + " CID = " + item.getCellID());
                                    break;
                                }
                            }
                        }

                        if (!gNeedToSearchCellTowerBreadcrumb.isEmpty()) {
                            Log.i(TAG, "Found unregistered LAC and CID. starting to figure out");
                            gMaxCellTowerServerLocationTrial = MAXTRIALGETTINGCELL;
                            new GetCellLocationTask().execute();
                        }
                    }
                    else {
                        Log.i(TAG, "Already gMaxCellTowerServerLocationTrial is running. No needs to launch runnable");
                    }

                }
                else if (gTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                        int sid, nid, bid;
                        double cdmalat, cdmalon;

                        if (gMaxCellTowerServerLocationTrial == 0) {
                            gNeedToSearchCellTowerBreadcrumb.clear();

                            if (gReceivedReception) {
                                gNeedToSearchCellTowerBreadcrumb.add(new SignalBreadcrumb(null, gReceptionLevel, gCurrentMCC, gCurrentMNC, 0, 0,
                                        gCurrentSID, gCurrentNID, gCurrentBID, 1, gCDMACellLatitude, gCDMACellLongitude, 0, System.currentTimeMillis(), false));

                                Log.i(TAG, "New cell tower level is " + gReceptionLevel + " and it has been loaded to searching location or to check if it is on the todays data base");
                            }

                            for (CellInfo item : cellInfoList) {
                                if (item instanceof CellInfoCdma) {
                                    sid = ((CellInfoCdma) (item)).getCellIdentity().getSystemId();
                                    nid = ((CellInfoCdma) (item)).getCellIdentity().getNetworkId();
                                    bid = ((CellInfoCdma) (item)).getCellIdentity().getBasestationId();
                                    cdmalat = ((CellInfoCdma) (item)).getCellIdentity().getLatitude();
                                    cdmalon = ((CellInfoCdma) (item)).getCellIdentity().getLongitude();

                                    // Scaled by 14400.0 like the serving base station, to compare
                                    // with GPS degrees.
                                    cdmalat /= 14400.0;
                                    cdmalon /= 14400.0;

                                    Log.i(TAG, "Cell info list SID = " + sid + " NID = " + nid + " BID = " + bid);

                                    if (sid == 0 || nid == 0 || bid == 0
                                            || sid == 65535
                                            || nid == 65535
                                            || bid == 65535) {

                                        Log.i(TAG, "Abnormal SID = " + sid + " NID = " + nid + " BID = " + bid);
                                    }
                                    else {
                                        gNeedToSearchCellTowerBreadcrumb.add(new SignalBreadcrumb(null, 0, gCurrentMCC, gCurrentMNC, 0, 0,
                                                sid, nid, bid, 1, cdmalat, cdmalon, 0, System.currentTimeMillis(), false));
                                    }
                                }
                            }

                            for (int i = 0, size = gNeedToSearchCellTowerBreadcrumb.size(); i < size; i++) {
                                for (SignalBreadcrumb item : gTodaysBreadcrumbs) {
                                    if (item.getCelltower() == 0) continue;

                                    if (gNeedToSearchCellTowerBreadcrumb.get(i).getSID() == item.getSID()
                                            && gNeedToSearchCellTowerBreadcrumb.get(i).getNID() == item.getNID()
                                            && gNeedToSearchCellTowerBreadcrumb.get(i).getBID() == item.getBID()) {

                                        gNeedToSearchCellTowerBreadcrumb.remove(i);
                                        i--;
                                        size--;

                                        Log.i(TAG, "Already exists SID = " + item.getSID() + " NID = " + item.getNID() + " BID = " + item.getBID());
                                        break;
                                    }
                                }
                            }

                            if (!gNeedToSearchCellTowerBreadcrumb.isEmpty()) {
                                Log.i(TAG, "Found unregistered LAC and CID. starting to store into DB");

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                    for (SignalBreadcrumb item : gNeedToSearchCellTowerBreadcrumb) {
                                        gNeedtoStoreBreadcrumb.add(item);
                                    }
                                }
                                else {
                                    gNeedtoStoreBreadcrumb.addAll(gNeedToSearchCellTowerBreadcrumb);
                                }

                                // Tower entries far from the last GPS fix, 0.1 or more in either
                                // coordinate, are dropped before storing.
                                for (int i = 0, size = gNeedtoStoreBreadcrumb.size(); i < size; i++) {
                                    if (gNeedtoStoreBreadcrumb.get(i).getCelltower() == 0) continue;

                                    if (Math.abs(gGPSLatitude - gNeedtoStoreBreadcrumb.get(i).getLatitude()) < 0.1
                                            && Math.abs(gGPSLongitude - gNeedtoStoreBreadcrumb.get(i).getLongitude()) < 0.1) {

                                        Log.i(TAG, "Cell tower location sanity checking succeeded");
                                    }
                                    else {
                                        gNeedtoStoreBreadcrumb.remove(i);
                                        i--;
                                        size--;

                                        Log.i(TAG, "Cell tower location sanity checking failed");
                                    }
                                }

                                // Only tower entries are written; each also joins
                                // gTodaysBreadcrumbs so later searches skip it.
                                if (gNeedtoStoreBreadcrumb.size() != 0) {
                                    gSignalBreadcrumbsDatabaseAdapter = new SignalBreadcrumbsDatabaseAdapter(gContext);
                                    try {
                                        gSignalBreadcrumbsDatabaseAdapter.open();

                                        for (SignalBreadcrumb item : gNeedtoStoreBreadcrumb) {
                                            if (item.getCelltower() == 0) continue;

                                            gSignalBreadcrumbsDatabaseAdapter.insertSignalBreadcrumb(item);
                                            gTodaysBreadcrumbs.add(item);
                                        }
                                    }
                                    catch (SQLiteException e) {
                                        Log.i(TAG, "SQLiteException in StoreSignalBreadcrumbRunnable");
                                    }
                                    finally {
                                        if(gSignalBreadcrumbsDatabaseAdapter != null) {
                                            gSignalBreadcrumbsDatabaseAdapter.close();
                                        }
                                    }

                                    // Low-signal entries stay queued for the GPS runnable; only
                                    // the search entries are taken out.
                                    gNeedtoStoreBreadcrumb.removeAll(gNeedToSearchCellTowerBreadcrumb);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Folds the average level seen on the old cell into that tower's stored strength, then
        // reads the new cell and schedules the tower search.
        @Override
        @TargetApi(17)
        public void onCellLocationChanged (CellLocation celllocation) {
            Log.i(TAG, "Old Cell LAC = " + gCurrentLAC);
            Log.i(TAG, "Old Cell CID = " + gCurrentCID);

            // The gCurrent ids still describe the previous cell here, so this must run before
            // GetCellInformation; stored 40 and an average of 60 give (60 + 40) / 2 = 50.
            if(gReceivedReception && (gTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)) {

                for (SignalBreadcrumb item : gTodaysBreadcrumbs) {
                    if (gTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                        if (item.getCelltower() == 0) continue;

                        if (item.getLocalAreaCode() == gCurrentLAC && item.getCellID() == gCurrentCID) {
                            int averageStrength = 0;

                            int oldStrength = item.getSignalStrength();
                            Log.i(TAG, "Old cell tower reception level average in DB = " + oldStrength);

                            averageStrength = (gAverageReceptionLevel + oldStrength) / 2;

                            Log.i(TAG, "Average reception level                      = " + gAverageReceptionLevel);
                            Log.i(TAG, "(gAverageReceptionLevel + oldStrength) / 2   = " + averageStrength);

                            gSignalBreadcrumbsDatabaseAdapter = new SignalBreadcrumbsDatabaseAdapter(gContext);
                            try {
                                gSignalBreadcrumbsDatabaseAdapter.open();
                                // The database and the in-memory item are both set to the new
                                // mean; the memory copy is updated even when the database update
                                // threw.
                                gSignalBreadcrumbsDatabaseAdapter.updateSignalBreadcrumb(item.getLocalAreaCode(), item.getCellID(), averageStrength);
                            }
                            catch (SQLiteException e) {
                                Log.i(TAG, "SQLite error while searching for cell tower database");
                            }
                            finally {
                                if(gSignalBreadcrumbsDatabaseAdapter != null) {
                                    gSignalBreadcrumbsDatabaseAdapter.close();
                                }
                            }

                            item.setSignalStrength(averageStrength);
                        }
                    }
                    else if (gTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                        if (item.getCelltower() == 0) continue;

                        if (item.getSID() == gCurrentSID && item.getNID() == gCurrentNID && item.getBID() == gCurrentBID) {
                            int averageStrength = 0;

                            int oldStrength = item.getSignalStrength();
                            Log.i(TAG, "Old cell tower reception level average in DB = " + oldStrength);

                            averageStrength = (gAverageReceptionLevel + oldStrength) / 2;

                            Log.i(TAG, "Average reception level                      = " + gAverageReceptionLevel);
                            Log.i(TAG, "(gAverageReceptionLevel + oldStrength) / 2   = " + averageStrength);

                            gSignalBreadcrumbsDatabaseAdapter = new SignalBreadcrumbsDatabaseAdapter(gContext);
                            try {
                                gSignalBreadcrumbsDatabaseAdapter.open();
                                gSignalBreadcrumbsDatabaseAdapter.updateSignalBreadcrumb(item.getSID(), item.getNID(), item.getBID(), averageStrength);
                            }
                            catch (SQLiteException e) {
                                Log.i(TAG, "SQLite error while searching for cell tower database");
                            }
                            finally {
                                if(gSignalBreadcrumbsDatabaseAdapter != null) {
                                    gSignalBreadcrumbsDatabaseAdapter.close();
                                }
                            }

                            item.setSignalStrength(averageStrength);
                        }
                    }
                }
            }

            // Without coarse location permission or a readable cell, the ids are zeroed and
            // broadcast instead. removeCallbacks collapses rapid changes into a single run 20 s
            // after the last one.
            if (ActivityCompat.checkSelfPermission(gContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && GetCellInformation(celllocation)) {
                ProcessCellInfoHandler.removeCallbacks(ProcessCellInfoRunnable);
                ProcessCellInfoHandler.postDelayed(ProcessCellInfoRunnable, 1000 * 20);
            }
            else {
                gCurrentLAC = 0;
                gCurrentCID = 0;
                gCurrentSID = 0;
                gCurrentNID = 0;
                gCurrentBID = 0;

                BroadcastLACCIDSIDNIDBID();
                Log.i(TAG, "Failed to get a changed cell information so cleared all lac,cid,sid,nid,bid and send broadcast");
            }

            // The next cell's average starts from the current level.
            gAverageReceptionLevel = gReceptionLevel;

        }

        // Switches mobile data off while camped on 1xRTT and back on elsewhere, announcing each
        // switch with CHANGED_MOBILE_DATA. Before Lollipop it reads the real data state and stops
        // the feature, clearing its preference, when that state contradicts its last switch; from
        // Lollipop on it relies on the flags only.
        private void handleDataForVoicePriority() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //when camping on 1xRTT
                if (gNetworkType == TelephonyManager.NETWORK_TYPE_1xRTT) {
                    // On 1xRTT: if the service last turned data on but data is now off, the
                    // feature is switched off; otherwise enabled data is turned off and
                    // gNeedToEnable marks it for re-enabling.
                    if (gNeedToDisable
                            && !getMobileDataEnabled()) {

                        PreferenceManager.getDefaultSharedPreferences(gContext).edit().remove("voicepriority_preference").apply();
                        Toast.makeText(gContext, R.string.stop_voice_priority, Toast.LENGTH_LONG).show();
                        g1xDataDisabler = false;
                        gNeedToEnable = false;
                        gNeedToDisable = false;
                    }
                    else if (getMobileDataEnabled()) {
                        SetMobileData(false);

                        gNeedToDisable = false;
                        gNeedToEnable = true;

                        Intent intent = new Intent(INTENTFILTERCHANGEDMOBILEDATA);
                        intent.putExtra("mobiledata", false);
                        gContext.sendBroadcast(intent);
                    }
                }
                //camping on a network other than 1xRTT
                else if (gNetworkType != TelephonyManager.NETWORK_TYPE_1xRTT) {
                    // Off 1xRTT, the mirror case: data found on after the service disabled it
                    // stops the feature, and data found off is turned back on.
                    if (gNeedToEnable
                            && getMobileDataEnabled()) {

                        PreferenceManager.getDefaultSharedPreferences(gContext).edit().remove("voicepriority_preference").apply();
                        Toast.makeText(gContext, R.string.stop_voice_priority, Toast.LENGTH_LONG).show();
                        gNeedToEnable = false;
                        gNeedToDisable = false;
                    }
                    else if (!getMobileDataEnabled()) {
                        SetMobileData(true);

                        gNeedToEnable = false;
                        gNeedToDisable = true;

                        Intent intent = new Intent(INTENTFILTERCHANGEDMOBILEDATA);
                        intent.putExtra("mobiledata", true);
                        gContext.sendBroadcast(intent);
                    }
                }
            }
            else {
                // Each direction runs once until the other flag is set: entering 1xRTT disables
                // data and sets gNeedToDisable, so further 1xRTT events do nothing until a
                // non-1xRTT type re-enables data.
                if (!gNeedToDisable
                        && gNetworkType == TelephonyManager.NETWORK_TYPE_1xRTT) {
                    SetMobileData(false);

                    gNeedToDisable = true;
                    gNeedToEnable = false;

                    Intent intent = new Intent(INTENTFILTERCHANGEDMOBILEDATA);
                    intent.putExtra("mobiledata", false);
                    gContext.sendBroadcast(intent);
                }
                else if (!gNeedToEnable
                        && gNetworkType != TelephonyManager.NETWORK_TYPE_1xRTT) {
                    SetMobileData(true);

                    gNeedToEnable = true;
                    gNeedToDisable = false;

                    Intent intent = new Intent(INTENTFILTERCHANGEDMOBILEDATA);
                    intent.putExtra("mobiledata", true);
                    gContext.sendBroadcast(intent);
                }
            }
        }

        // A type change counts the new network, applies voice priority and refreshes the
        // notification and provider; an event of the same type refreshes unless the state is still
        // connecting. Data usage is checked on every event.
        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            super.onDataConnectionStateChanged(state, networkType);

            if(gNetworkType != networkType) {
                gNetworkType = networkType;

                // With a debounce, the timer acts on whatever gNetworkType holds when it finishes,
                // and changes during the countdown do not restart it; with 0, any pending timer is
                // cancelled and the switch is applied at once.
                if (g1xDataDisabler) {
                    if (gVoicePriorityDebounce != 0) {
                        if (gVoicePriorityDebounceTimer == null) {
                            gVoicePriorityDebounceTimer = new CountDownTimer(gVoicePriorityDebounce * 1000, 1000) {
                                @Override
                                public void onTick(long milliSecUntilFinished) {
                                    Log.i(TAG, "Remain = " + (milliSecUntilFinished / 1000) + " seconds");
                                }

                                @Override
                                public void onFinish() {
                                    handleDataForVoicePriority();

                                    Log.i(TAG, "gVoicePriorityDebounceTimer finished!");
                                    gVoicePriorityDebounceTimer = null;
                                }
                            }.start();

                            Log.i(TAG, "gVoicePriorityDebounceTimer was set!");
                        } else {
                            Log.i(TAG, "gVoicePriorityDebounceTimer is not null!");
                        }
                    } else {
                        Log.i(TAG, "gVoicePriorityDebounce is 0");

                        if (gVoicePriorityDebounceTimer != null) {
                            gVoicePriorityDebounceTimer.cancel();
                            gVoicePriorityDebounceTimer = null;

                            Log.i(TAG, "gNotifyingTimer canceled for prompt alert!");
                        }

                        handleDataForVoicePriority();
                    }
                }

                //refresh connection level
                CalculateNetworkConnections(gNetworkType);

                //used for notification string
                gNetworkTypeName = getNetworkName(gNetworkType);

                Log.i(TAG, "Network = " + gNetworkTypeName);

                CheckAndShowNotificationIcon();

                StoreReceptionThruContentProvider();
            }
            else {
                if(state != TelephonyManager.DATA_CONNECTING) {
                    CheckAndShowNotificationIcon();

                    StoreReceptionThruContentProvider();
                }
            }

            checkDataUsage();
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            // Order matters: the level is computed and gReceivedReception set before the
            // notification, store and alert steps, all of which depend on them.
            gOldReceptionLevel = gReceptionLevel;

            CalculateReception(signalStrength);

            if(gOldReceptionLevel != gReceptionLevel) {
                Log.i(TAG, "Reception level is " + gReceptionLevel);
            }

            // Running average, for example 60 and a new 40 give 50; both values lie in 0..100, so
            // the byte cast keeps the result.
            gAverageReceptionLevel = (byte)((gAverageReceptionLevel + gReceptionLevel)/2);

            gReceivedReception = true;

            CheckAndShowNotificationIcon();

            StoreReceptionThruContentProvider();

            CheckNotifyingAndRecording();

            checkDataUsage();
        }

        @Override
        public void onDataActivity(int direction) {

            // Activity counts only while data is connected; the direction becomes the icon's
            // activity suffix.
            if(gTelephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
                if (direction == TelephonyManager.DATA_ACTIVITY_IN) {
                    gDataInOut = "i";
                } else if (direction == TelephonyManager.DATA_ACTIVITY_OUT) {
                    gDataInOut = "o";
                } else if (direction == TelephonyManager.DATA_ACTIVITY_INOUT) {
                    gDataInOut = "io";
                } else {
                    gDataInOut = "";
                }

                CalculateMobileDataActivities(gTelephonyManager.getNetworkType());

                StoreReceptionThruContentProvider();
            }

            checkDataUsage();
        }
    };

    /**
     * Looks up the position of the head of gNeedToSearchCellTowerBreadcrumb with a binary POST
     * and, on success, queues a tower breadcrumb with the returned coordinates. onPostExecute
     * chains a new task per remaining entry and, once the list is empty, starts the GPS store
     * step.
     */
    private static class GetCellLocationTask extends AsyncTask<Object, Void, Boolean> {

        String urlmmap = "http://www.google.com/glm/mmap";

        /**
         * Snapshot of the entry being looked up, copied before the request so the breadcrumb can
         * be rebuilt after the head has been removed.
         */
        int receptionTask;
        int mccTask, mncTask;
        int lacTask, cidTask;
        int sidTask, nidTask, bidTask;
        int celltowerTask;

        double latitudeTask, longitudeTask;
        float accuracyTask;
        long createdTask;

        /**
         * Writes the request body: fixed header values, then cid, lac, mnc and mcc as big-endian
         * ints and two zero ints, flushed at the end.
         */
        private void WriteData(OutputStream out, int cid, int lac, int mnc, int mcc) throws IOException {

            DataOutputStream dataOutputStream = new DataOutputStream(out);
            dataOutputStream.writeShort(0x15);
            dataOutputStream.writeLong(0);
            dataOutputStream.writeUTF("en");
            dataOutputStream.writeUTF("Android");
            dataOutputStream.writeUTF("1.0");
            dataOutputStream.writeUTF("Web");
            dataOutputStream.writeByte(27);
            dataOutputStream.writeInt(0);

            dataOutputStream.writeInt(0);
            dataOutputStream.writeInt(3);
            dataOutputStream.writeUTF("");

            dataOutputStream.writeInt(cid);
            dataOutputStream.writeInt(lac);
            dataOutputStream.writeInt(mnc);
            dataOutputStream.writeInt(mcc);
            dataOutputStream.writeInt(0);
            dataOutputStream.writeInt(0);

            dataOutputStream.flush();
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            // An empty list skips the request and returns true, which sends onPostExecute straight
            // to the store step.
            if(!gNeedToSearchCellTowerBreadcrumb.isEmpty()) {
                receptionTask = gNeedToSearchCellTowerBreadcrumb.get(0).getSignalStrength();

                mccTask = gNeedToSearchCellTowerBreadcrumb.get(0).getMCC();
                mncTask = gNeedToSearchCellTowerBreadcrumb.get(0).getMNC();
                lacTask = gNeedToSearchCellTowerBreadcrumb.get(0).getLocalAreaCode();
                cidTask = gNeedToSearchCellTowerBreadcrumb.get(0).getCellID();

                sidTask = gNeedToSearchCellTowerBreadcrumb.get(0).getSID();
                nidTask = gNeedToSearchCellTowerBreadcrumb.get(0).getNID();
                bidTask = gNeedToSearchCellTowerBreadcrumb.get(0).getBID();

                celltowerTask = gNeedToSearchCellTowerBreadcrumb.get(0).getCelltower();
                createdTask = gNeedToSearchCellTowerBreadcrumb.get(0).getTime();

                Log.i(TAG, "GetCellLocationTask : searching lac = " + lacTask + ", cid = " + cidTask + ", sid = " + sidTask
                        + ", nid = " + nidTask + ", bid = " + bidTask);
                ShowSaveCellTowerNotification();

                try {
                    final URLConnection conn = new URL(urlmmap)
                            .openConnection();

                    HttpURLConnection httpConn = (HttpURLConnection) conn;
                    httpConn.setRequestMethod("POST");
                    httpConn.setDoOutput(true);
                    httpConn.setDoInput(true);
                    // A 500 ms connect timeout; a timeout or any other IOException returns false
                    // and leads to a retry.
                    httpConn.setConnectTimeout(500);
                    httpConn.connect();

                    OutputStream outputStream = httpConn.getOutputStream();

                    WriteData(outputStream, cidTask, lacTask, mncTask, mccTask);

                    InputStream inputStream = httpConn.getInputStream();
                    DataInputStream dataInputStream = new DataInputStream(inputStream);

                    // Read the version number of the response,
                    // which we don't actually care about.
                    dataInputStream.readShort();
                    dataInputStream.readByte();

                    // Read the result code.
                    final int result = dataInputStream.readInt();

                    // Check for errors.
                    if (result != 0) {
                        // A non-zero result means no position: the lookup counter is cleared and
                        // the entry is dropped below without producing a breadcrumb.
                        httpConn.disconnect();

                        Log.i(TAG, "No cell tower location data in the server");
                        gMaxCellTowerServerLocationTrial = 0;
                    }
                    else {
                        // Extract the location from the data packet.
                        latitudeTask = dataInputStream.readInt() / 1000000D;

                        // Coordinates arrive as ints scaled by a million, for example 37500000
                        // becomes 37.5; the range follows, and a fourth int is only logged.
                        Log.i(TAG, "Current celltower latitude = " + latitudeTask);

                        longitudeTask = dataInputStream.readInt() / 1000000D;

                        Log.i(TAG, "Current celltower longitude = " + longitudeTask);

                        accuracyTask = dataInputStream.readInt();

                        Log.i(TAG, "Range = " + accuracyTask);
                        Log.i(TAG, "? = " + dataInputStream.readInt());
                        httpConn.disconnect();

                        Log.i(TAG, "Current GPS latitude = " + gGPSLatitude);
                        Log.i(TAG, "Current GPS longitude = " + gGPSLongitude);

                        // Queued with the looked-up position; the GPS sanity check in
                        // GetGPSAndStoreBreadcrumbsRunnable decides later whether it is stored.
                        gNeedtoStoreBreadcrumb.add(new SignalBreadcrumb(null, receptionTask, mccTask, mncTask, lacTask, cidTask,
                                sidTask, nidTask, bidTask, celltowerTask, latitudeTask, longitudeTask, accuracyTask, createdTask, false));

                        gMaxCellTowerServerLocationTrial = 0;
                    }

                    // The head is removed after any server answer, so a refusal does not stall the
                    // chain; an IOException skips this step and leaves the head for the retry.
                    if(gNeedToSearchCellTowerBreadcrumb.size() != 0) {
                        gNeedToSearchCellTowerBreadcrumb.remove(0);
                    }
                    else {
                        Log.i(TAG, "gNeedToSearchCellTowerBreadcrumb.size() == 0. Something's wrong in the loop");
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            return true;
        }

        /**
         * Runs on the main thread after the lookup and clears the progress notification first.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            gNotificationManager.cancel(NOTIFICATIONUNIQUEID4);

            if(result) {
                if(gNeedToSearchCellTowerBreadcrumb.isEmpty()) {
                    // All entries handled: connect the location client if entries wait, refill the
                    // GPS budget and restart the store runnable immediately.
                    if(!gNeedtoStoreBreadcrumb.isEmpty() && !gGoogleApiClient.isConnected()) {
                        gGoogleApiClient.connect();
                    }

                    gMaxLocationTrial = MAXTRIALGETTINGGPS;
                    GetGPSAndStoreBreadcrumbsHandler.removeCallbacks(GetGPSAndStoreBreadcrumbsRunnable);
                    GetGPSAndStoreBreadcrumbsHandler.post(GetGPSAndStoreBreadcrumbsRunnable);
                }
                else {
                    new GetCellLocationTask().execute();

                    Log.i(TAG, "Succeeded to get a cell tower location and there is remaining cell tower data to get a location");
                }
            }
            else {
                // Network failure: the same head is retried after 7 s while the budget lasts;
                // starting from 10, the eleventh failure in a row ends the chain.
                if(gMaxCellTowerServerLocationTrial != 0) {
                    --gMaxCellTowerServerLocationTrial;

                    if(!gNeedToSearchCellTowerBreadcrumb.isEmpty()) {
                        GetCellLocationHandler.postDelayed(GetCellLocationRunnable, WAITDELAYGETTINGCELL);

                        Log.i(TAG, "Trying to get a cell tower location again for internet issue");
                    }
                    else {
                        gMaxCellTowerServerLocationTrial = 0;
                    }
                }
                else {
                    Log.i(TAG, "gMaxCellTowerServerLocationTrial is reached, something wrong with your network condition then exit");
                }
            }
        }
    }

    /**
     * Initialises shared state in dependency order: context and lists before loading today's
     * breadcrumbs, managers before reading the cell, preferences before registering receivers, and
     * only then the telephony listener that starts the callbacks.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        gContext = this;

        Log.i(TAG, "Starting PhoneSignalNotifier service");

        gDbm = new ArrayList<>();

        //shared by two places
        gNeedtoStoreBreadcrumb = new ArrayList<>();
        gNeedToSearchCellTowerBreadcrumb = new ArrayList<>();
        gTodaysBreadcrumbs = new ArrayList<>();

        // Relies on gContext and the list fields assigned just above.
        GetTodaysBreadcrumbs();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PhoneSignalNotifierService.this);
        gEtcSharedPreferences = getSharedPreferences(ETCSHAREDPREFERENCEFILE, MODE_PRIVATE);

        gVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        gAlarmManager = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
        gNotificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        gConnectivityManager = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);
        gTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        gWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        gNotifyingDebounceTimer = null;

        gGPSuptodate = false;

        gCurrentLAC = 0;
        gCurrentCID = 0;

        gCurrentSID = 0;
        gCurrentNID = 0;
        gCurrentBID = 0;

        // Reads the current cell once at start; without coarse location permission the ids stay 0.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            GetCellInformation(gTelephonyManager.getCellLocation());
        }

        gDataInOut = "";
        gOldIconCombination = "";


        // The time window is stored as minute strings, defaulting to 420 (07:00) and 1380 (23:00);
        // a non-numeric value makes parseInt throw here.
        gTimeStart = Integer.parseInt(sharedPreferences.getString("startminute_preference", "420"));
        gTimeEnd = Integer.parseInt(sharedPreferences.getString("stopminute_preference", "1380"));

        // Counters survive restarts through the private preferences file.
        gTotalTime = gEtcSharedPreferences.getLong("mTotalTime", 0);
        gLTEtime = gEtcSharedPreferences.getLong("mLTEtime", 0); gEHRPDtime = gEtcSharedPreferences.getLong("mEHRPDtime", 0);
        gIDENtime = gEtcSharedPreferences.getLong("mIDENtime", 0); gHSPAPtime = gEtcSharedPreferences.getLong("mHSPAPtime", 0);
        gHSPAtime = gEtcSharedPreferences.getLong("mHSPAtime", 0); gHSPtime = gEtcSharedPreferences.getLong("mHSPtime", 0);
        g3Gtime = gEtcSharedPreferences.getLong("m3Gtime", 0); gEDGEtime = gEtcSharedPreferences.getLong("mEDGEtime", 0);
        gGPRStime = gEtcSharedPreferences.getLong("mGPRStime", 0); g1xRTTtime = gEtcSharedPreferences.getLong("m1xRTTtime", 0);
        gEVDO0time = gEtcSharedPreferences.getLong("mEVDO0time", 0); gEVDOAtime = gEtcSharedPreferences.getLong("mEVDOAtime", 0);
        gEVDOBtime = gEtcSharedPreferences.getLong("mEVDOBtime", 0); gUnknowntime = gEtcSharedPreferences.getLong("mUnknowntime", 0);

        gTotalDataActivity = gEtcSharedPreferences.getLong("mTotalDataActivity", 0);
        gLTEactivity = gEtcSharedPreferences.getLong("mLTEactivity", 0); gEHRPDactivity = gEtcSharedPreferences.getLong("mEHRPDactivity", 0);
        gIDENactivity = gEtcSharedPreferences.getLong("mIDENactivity", 0); gHSPAPactivity = gEtcSharedPreferences.getLong("mHSPAPactivity", 0);
        gHSPAactivity = gEtcSharedPreferences.getLong("mHSPAactivity", 0); gHSPactivity = gEtcSharedPreferences.getLong("mHSPactivity", 0);
        g3Gactivity = gEtcSharedPreferences.getLong("m3Gactivity", 0); gEDGEactivity = gEtcSharedPreferences.getLong("mEDGEactivity", 0);
        gGPRSactivity = gEtcSharedPreferences.getLong("mGPRSactivity", 0); g1xRTTactivity = gEtcSharedPreferences.getLong("m1xRTTactivity", 0);
        gEVDO0activity = gEtcSharedPreferences.getLong("mEVDO0activity", 0); gEVDOAactivity = gEtcSharedPreferences.getLong("mEVDOAactivity", 0);
        gEVDOBactivity = gEtcSharedPreferences.getLong("mEVDOBactivity", 0); gUnknownactivity = gEtcSharedPreferences.getLong("mUnknownactivity", 0);

        gNotificationIcon = sharedPreferences.getBoolean("notificationicon_preference", false);
        gReceptionIcon = sharedPreferences.getBoolean("receptionicon_preference", false);
        gNetworkIcon = sharedPreferences.getBoolean("networkicon_preference", false);
        gShowDataActivity = sharedPreferences.getBoolean("notificationiconactivity_preference", false);

        gReceptionLimit = sharedPreferences.getInt("receptionlevel_preference", 0);
        gReceptionDebounce = sharedPreferences.getInt("debounce_preference", 0);

        gVibratorOn = sharedPreferences.getBoolean("vibrator_preference", false);
        gLongVibration = sharedPreferences.getBoolean("longvibrator_preference", false);
        gConstantVibration = sharedPreferences.getBoolean("keepvibrating_preference", false);
        gSoundAlarm = sharedPreferences.getBoolean("soundalarm_preference", false);
        gTimeLimit = sharedPreferences.getBoolean("timelimit_preference", false);
        gRecordCelltower = sharedPreferences.getBoolean("record_celltower_preference", false);
        gRecordCriticalReception = sharedPreferences.getBoolean("record_signal_preference", false);
        gShowAllCriticalReception = sharedPreferences.getBoolean("view_all_critical_record_preference", false);

        g1xDataDisabler = sharedPreferences.getBoolean("voicepriority_preference", false);
        gVoicePriorityDebounce = sharedPreferences.getInt("voicepriordebounce_preference", 0);
        gNeedToEnable = false;
        gNeedToDisable = false;

        gLimitDataUsage = sharedPreferences.getBoolean("mobilelimit_preference", false);
        gWifiStatus = sharedPreferences.getBoolean("wifi_preference", false);
        gTargetDataUsage = gEtcSharedPreferences.getInt("TargetDataUsage", 0);


        Intent intent = new Intent(INTENTFILTERALARM);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent of the same kind, so an alarm set
        // with it no longer fires.
        gVibratingPendingIntent = PendingIntent.getBroadcast(gContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        intent = new Intent(PhoneSignalNotifierService.this, StarterActivity.class);
        gSettingsPendingIntent = PendingIntent.getActivity(gContext, 0, intent, 0);

        intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        gWifiSettingPendingIntent = PendingIntent.getActivity(gContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);


        gMaxCellTowerServerLocationTrial = 0;

        gCellTowerTrace = false;

        // Built but not connected; connect is called only when a breadcrumb needs a position.
        gGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // App-defined actions are registered with RECEIVERPERMISSION; the system broadcasts
        // further down are registered without it.
        this.registerReceiver(StopServiceReceiver, new IntentFilter(INTENTFILTERSTOPSERVICE), RECEIVERPERMISSION, null);

        IntentFilter receiverActions = new IntentFilter(INTENTFILTERSTARTCELLTOWER);
        receiverActions.addAction(INTENTFILTERSTOPCELLTOWER);
        receiverActions.addAction(INTENTFILTERREQUESTCURRENTLACCIDLATLON);
        registerReceiver(CellTowerRelatedReceiver, receiverActions, RECEIVERPERMISSION, null);

        receiverActions = new IntentFilter(INTENTFILTERDATAACTIVITY);
        receiverActions.addAction(INTENTFILTERTEXTICON);
        receiverActions.addAction(INTENTFILTERBALLOONICON);
        receiverActions.addAction(INTENTFILTERNETWORKICON);
        receiverActions.addAction(INTENTFILTERRECEPTIONICON);
        receiverActions.addAction(INTENTFILTERNEWRECEPTION);
        receiverActions.addAction(INTENTFILTERRECEPTIONDEBOUNCE);
        receiverActions.addAction(INTENTFILTERVIBRATOR);
        receiverActions.addAction(INTENTFILTERLONGVIBRATOR);
        receiverActions.addAction(INTENTFILTERKEEPVIBRATING);
        receiverActions.addAction(INTENTFILTERSOUNDALARM);
        receiverActions.addAction(INTENTFILTERTIMELIMIT);
        receiverActions.addAction(INTENTFILTERTIMESTART);
        receiverActions.addAction(INTENTFILTERTIMEEND);
        receiverActions.addAction(INTENTFILTERRECORDCELLTOWER);
        receiverActions.addAction(INTENTFILTERRECORDSIGNAL);
        receiverActions.addAction(INTENTFILTERALLCRITICAL);
        receiverActions.addAction(INTENTFILTER1XDISABLER);

        receiverActions.addAction(INTENTFILTERVOICEPRIORITYDEBOUNCE);
        receiverActions.addAction(INTENTFILTERMOBILELIMIT);
        receiverActions.addAction(INTENTFILTERWIFISTATUS);

        receiverActions.addAction(INTENTFILTERNEWDATAUSAGE);
        receiverActions.addAction(INTENTFILTERREMOVEDTODAY);
        receiverActions.addAction(INTENTFILTERREQUESTUPDATETODAYSDBINFO);

        receiverActions.addAction(INTENTFILTERCLEARNETWORKCONNECTIONS);
        receiverActions.addAction(INTENTFILTERCLEARDATAACTIVITIES);

        registerReceiver(ConfigChangeReceiver, receiverActions, RECEIVERPERMISSION, null);

        registerReceiver(PhoneSignalNotifierAlarmReceiver, new IntentFilter(INTENTFILTERALARM), RECEIVERPERMISSION, null);

        // Without coarse location permission no telephony callbacks are registered, so levels and
        // network types keep their defaults.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            gTelephonyManager.listen(mPhoneStateListener,
                    PhoneStateListener.LISTEN_CELL_LOCATION
                    | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                    | PhoneStateListener.LISTEN_DATA_ACTIVITY);
        }

        receiverActions = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        receiverActions.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(WifiStateReceiver, receiverActions);

        receiverActions = new IntentFilter("android.intent.action.SERVICE_STATE");
        receiverActions.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(AirplaneModeReceiver, receiverActions);

        // Announces that the service is running.
        sendBroadcast(new Intent(INTENTFILTERRUNSERVICE));

        gPriorWiFiStatusNumber = 0;

        // Starts Wi-Fi polling at once when the setting is already on.
        if(gWifiStatus) {
            WifiMonitorRunnable.run();
        }
    }

    /**
     * Stops every pending runnable, timer and alarm before unregistering the receivers, then
     * removes the ongoing notifications and announces the shutdown.
     */
    @Override
    public void onDestroy() {
        gAlarmManager.cancel(gVibratingPendingIntent);
        GetCellLocationHandler.removeCallbacks(GetCellLocationRunnable);
        GetGPSOnceHandler.removeCallbacks(GetLocationOnceRunnable);
        GetGPSAndStoreBreadcrumbsHandler.removeCallbacks(GetGPSAndStoreBreadcrumbsRunnable);
        ProcessCellInfoHandler.removeCallbacks(ProcessCellInfoRunnable);
        WifiMonitorHandler.removeCallbacks(WifiMonitorRunnable);
        gWifiRunnable = false;
        if(gNotifyingDebounceTimer != null) gNotifyingDebounceTimer.cancel();
        if(gVoicePriorityDebounceTimer != null) gVoicePriorityDebounceTimer.cancel();
        gVoicePriorityDebounceTimer = null;
        gGoogleApiClient.disconnect();
        gNotificationManager.cancel(NOTIFICATIONUNIQUEID);
        gNotificationManager.cancel(NOTIFICATIONUNIQUEID5);
        unregisterReceiver(AirplaneModeReceiver);
        unregisterReceiver(WifiStateReceiver);
        unregisterReceiver(ConfigChangeReceiver);
        unregisterReceiver(StopServiceReceiver);
        unregisterReceiver(CellTowerRelatedReceiver);
        unregisterReceiver(PhoneSignalNotifierAlarmReceiver);
        // LISTEN_NONE detaches the telephony listener.
        gTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        sendBroadcast(new Intent(INTENTFILTERDESTROYEDSERVICE));

        Log.i(TAG, "Stopped PhoneSignalNotifier service");

        super.onDestroy();
    }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    /**
     * Rebuilds gTodaysBreadcrumbs from a cursor, walking from the last row to the first and
     * tagging each item with today's database name: year, unpadded month and two-digit day. A null
     * cursor leaves the list empty; the cursor is closed here.
     */
    private static void UpdateTodaysBreadcrumbs(Cursor cursor) {
        final Calendar calendar = Calendar.getInstance();
        DecimalFormat mDecimalFormat = new DecimalFormat("#00");
        String dbname = "RecordDataBase_" + calendar.get(Calendar.YEAR) + "_"
                + (calendar.get(Calendar.MONTH) + 1) + "_"
                + mDecimalFormat.format(calendar.get(Calendar.DAY_OF_MONTH)) + ".db";

        gTodaysBreadcrumbs.clear();

        if(cursor != null) {
            int signallevel;
            int mcc, mnc;
            int lac, cid;
            int sid, nid, bid;
            int celltower;
            double latitude, longitude;
            float range;
            long created;

            if (cursor.moveToLast()) {

                do {
                    signallevel = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_STRENGTH);

                    mcc = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_MCC);
                    mnc = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_MNC);
                    lac = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_LAC);
                    cid = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_CID);

                    sid = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_SID);
                    nid = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_NID);
                    bid = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_BID);

                    celltower = cursor.getInt(SignalBreadcrumbsDatabaseAdapter.COLUMN_CELLTOWER);

                    latitude = cursor.getDouble(SignalBreadcrumbsDatabaseAdapter.COLUMN_LATITUDE);
                    longitude = cursor.getDouble(SignalBreadcrumbsDatabaseAdapter.COLUMN_LONGITUDE);
                    range = cursor.getFloat(SignalBreadcrumbsDatabaseAdapter.COLUMN_ACCURACY);
                    created = cursor.getLong(SignalBreadcrumbsDatabaseAdapter.COLUMN_CREATION_DATE);

                    gTodaysBreadcrumbs.add(new SignalBreadcrumb(dbname, signallevel, mcc, mnc, lac, cid, sid, nid, bid, celltower, latitude, longitude, range, created, false));

                } while (cursor.moveToPrevious());
            }

            cursor.close();

            Log.i(TAG, "gTodaysBreadcrumbs size = " + gTodaysBreadcrumbs.size());
        }
    }

    /**
     * Sets gTodayString before loading, so the day-change check in BroadcastLACCIDSIDNIDBID
     * compares against the day that was loaded; a database error leaves the list as it was.
     */
    private static void GetTodaysBreadcrumbs() {
        gTodayString = GetTodayString();

        gSignalBreadcrumbsDatabaseAdapter = new SignalBreadcrumbsDatabaseAdapter(gContext);
        try {
            gSignalBreadcrumbsDatabaseAdapter.open();
            UpdateTodaysBreadcrumbs(gSignalBreadcrumbsDatabaseAdapter.getAllSignalBreadcrumbsCursor());
        }
        catch (SQLiteException e) {
            Log.i(TAG, "SQLite error while getting todays breadcrumbs");
        }
        finally {
            if(gSignalBreadcrumbsDatabaseAdapter != null) {
                gSignalBreadcrumbsDatabaseAdapter.close();
            }
        }
    }


    /**
     * Requests fixes every 1000 ms, fastest 500 ms, at high accuracy when either location
     * permission is granted; they arrive in onLocationChanged.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(1000);
            locationRequest.setFastestInterval(500);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            LocationServices.FusedLocationApi.requestLocationUpdates(gGoogleApiClient, locationRequest, this);
        }
    }
    @Override
    public void onConnectionSuspended(int cause) {

    }
    /**
     * Clears the freshness flag so the stored fix is no longer used.
     */
    public void onDisconnected() {
        gGPSuptodate = false;
    }

    /**
     * Keeps only the newest fix; consumers check accuracy and zero coordinates themselves.
     */
    @Override
    public void onLocationChanged(Location location) {
        gLocation = location;
        gGPSuptodate = true;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Short-circuits: cell ids are not read when MCC/MNC fails.
     */
    private static boolean GetCellInformation(CellLocation celllocation) {
        return GetMCCMNC() && GetLACCIDSIDNIDBID(celllocation);
    }

    /**
     * Fills gCurrentMCC and gCurrentMNC: GSM from the SIM operator string, CDMA from a system
     * property read by reflection. Returns false only for a missing manager or a reflection
     * failure; a rejected GSM string, or another phone type, returns true and keeps the previous
     * values.
     */
    private static boolean GetMCCMNC() {

        boolean getmccmnc;

        getmccmnc = true;

        if(gTelephonyManager != null) {
            if(gTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                if(gTelephonyManager.getSimOperator() != null) {
                    String simOperator = gTelephonyManager.getSimOperator();

                    // Needs at least 5 digits and not all zeros; a 5-digit value gets a zero
                    // inserted after the MCC, so 31041 becomes 310041, giving MCC 310 and MNC 41,
                    // while 00000 becomes 000000 and is rejected below.
                    if(simOperator.length() > 4 && simOperator.compareTo("0") != 0 && simOperator.compareTo("000000") != 0) {
                        if(simOperator.length() != 6) {
                            for(int i=6 - simOperator.length(); i!=0; i--) {
                                simOperator = simOperator.substring(0, 3) + "0" + simOperator.substring(3);
                            }
                        }

                        if(simOperator.compareTo("000000") != 0) {
                            gCurrentMCC = Integer.parseInt(simOperator.substring(0, 3));
                            gCurrentMNC = Integer.parseInt(simOperator.substring(3));

                            Log.i(TAG, "Current MCC = " + gCurrentMCC);
                            Log.i(TAG, "Current MNC = " + gCurrentMNC);

                        }
                    }
                }
            }
            else if(gTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {

                // SystemProperties is reached through reflection; any failure along the way marks
                // the result false.
                Class<?> mClass = null;

                try {
                    mClass = Class.forName("android.os.SystemProperties");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    getmccmnc = false;
                }

                Method mMethod = null;

                try {
                    mMethod = mClass.getMethod("get", String.class);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    getmccmnc = false;
                }

                String strProp = "";
                try {
                    strProp = (String) mMethod.invoke(mClass, "ro.cdma.home.operator.numeric");
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    getmccmnc = false;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    getmccmnc = false;
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    getmccmnc = false;
                }

                //the home operator numeric is MCC (3 digits) followed by MNC
                if(getmccmnc && strProp != null && strProp.length() > 3) {
                    gCurrentMCC = Integer.parseInt(strProp.substring(0, 3));
                    gCurrentMNC = Integer.parseInt(strProp.substring(3));
                }
            }
        }
        else {
            getmccmnc = false;
        }

        if(!getmccmnc) {
            Log.i(TAG, "MCCMNC acquisition failed");
        }

        return getmccmnc;
    }

    /**
     * Reads LAC and CID for GSM, or SID, NID, BID and base station position for CDMA, into the
     * gCurrent fields. Returns false on null, a different CellLocation subclass, -1 values or an
     * exception, leaving previous values untouched.
     */
    private static boolean GetLACCIDSIDNIDBID(CellLocation cellLocation) {
        boolean getlaccid = false;

        if(cellLocation == null) {
            Log.i(TAG, "CellLocation is null. GetLACCIDSIDNIDBID failed");
        }
        else {
            if (gTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                GsmCellLocation gsmcellLocation;

                getlaccid = true;

                try {
                    gsmcellLocation = (GsmCellLocation) cellLocation;
                } catch (ClassCastException e) {
                    return false;
                }

                try {
                    if (gsmcellLocation.getLac() == -1 || gsmcellLocation.getCid() == -1) {
                        Log.i(TAG, "Abnormal LAC : " + gsmcellLocation.getLac() + " CID : " + gsmcellLocation.getCid());
                        getlaccid = false;
                    } else {
                        // Values are masked to 16 bits, for example a CID of 0x1A2B3C is stored as
                        // 0x2B3C (11068).
                        if ((gsmcellLocation.getLac() & 0xffff) <= 65535
                                && (gsmcellLocation.getCid() & 0xffff) <= 65535) {

                            gCurrentLAC = gsmcellLocation.getLac() & 0xffff;
                            gCurrentCID = gsmcellLocation.getCid() & 0xffff;

                            Log.i(TAG, "Current LAC = " + gCurrentLAC);
                            Log.i(TAG, "Current CID = " + gCurrentCID);
                        } else {
                            Log.i(TAG, "Abnormal LAC : " + (gsmcellLocation.getLac() & 0xffff) + " CID : " + (gsmcellLocation.getCid() & 0xffff));
                            getlaccid = false;
                        }
                    }
                } catch (Exception e) {
                    Log.i(TAG, "Failure to get LAC, CID");
                    getlaccid = false;
                }
            } else if (gTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                CdmaCellLocation cdmaCellLocation;

                getlaccid = true;

                try {
                    cdmaCellLocation = (CdmaCellLocation) cellLocation;
                } catch (ClassCastException e) {
                    return false;
                }

                try {
                    if (cdmaCellLocation.getSystemId() == -1
                            || cdmaCellLocation.getNetworkId() == -1
                            || cdmaCellLocation.getBaseStationId() == -1) {

                        Log.i(TAG, "Abnormal SID : "
                                + cdmaCellLocation.getSystemId()
                                + " NID : "
                                + cdmaCellLocation.getNetworkId()
                                + " BID : "
                                + cdmaCellLocation.getBaseStationId());
                        getlaccid = false;
                    } else {
                        gCurrentBID = cdmaCellLocation.getBaseStationId();
                        gCurrentSID = cdmaCellLocation.getSystemId();
                        gCurrentNID = cdmaCellLocation.getNetworkId();

                        // Base station coordinates are divided by 14400.0 to match the GPS degree
                        // scale used in the sanity checks.
                        gCDMACellLatitude = cdmaCellLocation.getBaseStationLatitude();
                        gCDMACellLongitude = cdmaCellLocation.getBaseStationLongitude();

                        gCDMACellLatitude /= 14400.0;
                        gCDMACellLongitude /= 14400.0;

                        Log.i(TAG, "Base station latitude = " + gCDMACellLatitude);
                        Log.i(TAG, "Base station longitude = " + gCDMACellLongitude);

                        Log.i(TAG, "Current SID = " + gCurrentSID);
                        Log.i(TAG, "Current NID = " + gCurrentNID);
                        Log.i(TAG, "Current BID = " + gCurrentBID);
                    }
                } catch (Exception e) {
                    Log.i(TAG, "Failure to get SID, NID, BID");
                    getlaccid = false;
                }
            }
        }

        return getlaccid;
    }

    /**
     * Copies the latest fix into gGPSLatitude and gGPSLongitude only when connected, fresh,
     * non-zero and within 100 m accuracy, and returns whether it did.
     */
    private static boolean GetGPSLocation() {
        Location location;

        boolean gpsState;

        gpsState = false;

        if(gGoogleApiClient.isConnected() && gGPSuptodate) {
            location = gLocation;
            if(location != null
                    && location.getLongitude() != 0
                    && location.getLatitude() != 0
                    && location.getAccuracy() <= 100) {

                gGPSLatitude = location.getLatitude();
                gGPSLongitude = location.getLongitude();

                gpsState = true;
            }
        }

        return gpsState;
    }

    /**
     * Day key as year/two-digit month/two-digit day, used only to detect a change of day.
     */
    private static String GetTodayString() {
        final Calendar calendar = Calendar.getInstance();
        DecimalFormat mDecimalFormat = new DecimalFormat("#00");
        return calendar.get(Calendar.YEAR) + "/"
                + mDecimalFormat.format(calendar.get(Calendar.MONTH) + 1) + "/"
                + mDecimalFormat.format(calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Reloads today's breadcrumbs when the day changed, then sends the current cell ids, last GPS
     * fix, day and list to this app only, through setPackage. gTodayString is set by
     * GetTodaysBreadcrumbs in onCreate, so it is non-null here.
     */
    private static void BroadcastLACCIDSIDNIDBID() {

        if(!gTodayString.equals(GetTodayString())) {
            Log.i(TAG, "Day changed and need to reload todays breadcrumbs");

            GetTodaysBreadcrumbs();
        }

        Intent intent = new Intent(INTENTFILTERUPDATECURRENTLACCIDLATLON);
        intent.putExtra("lac", gCurrentLAC);
        intent.putExtra("cid", gCurrentCID);
        intent.putExtra("sid", gCurrentSID);
        intent.putExtra("nid", gCurrentNID);
        intent.putExtra("bid", gCurrentBID);
        intent.putExtra("lat", gGPSLatitude);
        intent.putExtra("lon", gGPSLongitude);
        intent.putExtra("day", gTodayString);
        intent.putParcelableArrayListExtra("recordarray", gTodaysBreadcrumbs);
        intent.setPackage(gContext.getPackageName());
        gContext.sendBroadcast(intent);
    }

    /**
     * Adds one to the counter of the given network type and to gTotalTime, persisting both. HSDPA
     * and HSUPA share mHSPtime, and every unlisted type, including 0, goes to mUnknowntime.
     */
    private static void CalculateNetworkConnections(int networktype) {

        // When the total reaches Long.MAX_VALUE, every non-zero counter and the total drop by one
        // each, which frees room for the increment below; with LTE and 3G non-zero the total
        // becomes MAX - 2.
        if(gTotalTime == Long.MAX_VALUE) {
            if(gLTEtime != 0) {--gLTEtime; --gTotalTime;}
            if(gEHRPDtime != 0) {--gEHRPDtime; --gTotalTime;}
            if(gIDENtime != 0) {--gIDENtime; --gTotalTime;}
            if(gHSPAPtime != 0) {--gHSPAPtime; --gTotalTime;}
            if(gHSPAtime != 0) {--gHSPAtime; --gTotalTime;}
            if(gHSPtime != 0) {--gHSPtime; --gTotalTime;}
            if(g3Gtime != 0) {--g3Gtime; --gTotalTime;}
            if(gEDGEtime != 0) {--gEDGEtime; --gTotalTime;}
            if(gGPRStime != 0) {--gGPRStime; --gTotalTime;}
            if(g1xRTTtime != 0) {--g1xRTTtime; --gTotalTime;}
            if(gEVDO0time != 0) {--gEVDO0time; --gTotalTime;}
            if(gEVDOAtime != 0) {--gEVDOAtime; --gTotalTime;}
            if(gEVDOBtime != 0) {--gEVDOBtime; --gTotalTime;}
            if(gUnknowntime != 0) {--gUnknowntime; --gTotalTime;}
        }
        // Resyncs the total to the sum of the counters, for example LTE 5 and 3G 3 with a stored
        // total of 10 set it to 8.
        if(gTotalTime != (gLTEtime + gEHRPDtime +
                gIDENtime + gHSPAPtime +
                gHSPAtime + gHSPtime +
                g3Gtime + gEDGEtime +
                gGPRStime + g1xRTTtime +
                gEVDO0time + gEVDOAtime +
                gEVDOBtime + gUnknowntime)) {
            gTotalTime = (gLTEtime + gEHRPDtime +
                    gIDENtime + gHSPAPtime +
                    gHSPAtime + gHSPtime +
                    g3Gtime + gEDGEtime +
                    gGPRStime + g1xRTTtime +
                    gEVDO0time + gEVDOAtime +
                    gEVDOBtime + gUnknowntime);
        }

        // Each put is applied right away, one preferences write per counter.
        SharedPreferences.Editor editor = gEtcSharedPreferences.edit();

        if(networktype == TelephonyManager.NETWORK_TYPE_LTE) {
            editor.putLong("mLTEtime", ++gLTEtime).apply();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_EHRPD) {
            editor.putLong("mEHRPDtime", ++gEHRPDtime).apply();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_IDEN) {
            editor.putLong("mIDENtime", ++gIDENtime).apply();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_HSPAP) {
            editor.putLong("mHSPAPtime", ++gHSPAPtime).apply();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_HSPA) {
            editor.putLong("mHSPAtime", ++gHSPAtime).apply();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_HSDPA) {
            editor.putLong("mHSPtime", ++gHSPtime).apply();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_HSUPA) {
            editor.putLong("mHSPtime", ++gHSPtime).apply();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_UMTS) {
            editor.putLong("m3Gtime", ++g3Gtime).apply();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_EDGE) {
            editor.putLong("mEDGEtime", ++gEDGEtime).apply();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_GPRS) {
            editor.putLong("mGPRStime", ++gGPRStime).apply();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_1xRTT) {
            editor.putLong("m1xRTTtime", ++g1xRTTtime).apply();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_EVDO_0) {
            editor.putLong("mEVDO0time", ++gEVDO0time).apply();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_EVDO_A) {
            editor.putLong("mEVDOAtime", ++gEVDOAtime).apply();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_EVDO_B) {
            editor.putLong("mEVDOBtime", ++gEVDOBtime).apply();
        }
        else if(networktype == 0) {
            editor.putLong("mUnknowntime", ++gUnknowntime).apply();
        }
        else {
            editor.putLong("mUnknowntime", ++gUnknowntime).apply();
        }

        editor.putLong("mTotalTime", ++gTotalTime).apply();

    }

    /**
     * Same bookkeeping as CalculateNetworkConnections, for data-activity callbacks, counting only
     * when gDataInOut is non-empty. Known types also refresh the notification icon; the unknown
     * branch does not.
     */
    private static void CalculateMobileDataActivities(int networktype) {

        if(gTotalDataActivity == Long.MAX_VALUE) {
            if(gLTEactivity != 0) {--gLTEactivity; --gTotalDataActivity;}
            if(gEHRPDactivity != 0) {--gEHRPDactivity; --gTotalDataActivity;}
            if(gIDENactivity != 0) {--gIDENactivity; --gTotalDataActivity;}
            if(gHSPAPactivity != 0) {--gHSPAPactivity; --gTotalDataActivity;}
            if(gHSPAactivity != 0) {--gHSPAactivity; --gTotalDataActivity;}
            if(gHSPactivity != 0) {--gHSPactivity; --gTotalDataActivity;}
            if(g3Gactivity != 0) {--g3Gactivity; --gTotalDataActivity;}
            if(gEDGEactivity != 0) {--gEDGEactivity; --gTotalDataActivity;}
            if(gGPRSactivity != 0) {--gGPRSactivity; --gTotalDataActivity;}
            if(g1xRTTactivity != 0) {--g1xRTTactivity; --gTotalDataActivity;}
            if(gEVDO0activity != 0) {--gEVDO0activity; --gTotalDataActivity;}
            if(gEVDOAactivity != 0) {--gEVDOAactivity; --gTotalDataActivity;}
            if(gEVDOBactivity != 0) {--gEVDOBactivity; --gTotalDataActivity;}
            if(gUnknownactivity != 0) {--gUnknownactivity; --gTotalDataActivity;}
        }
        if(gTotalDataActivity != (gLTEactivity + gEHRPDactivity +
                gIDENactivity + gHSPAPactivity +
                gHSPAactivity + gHSPactivity +
                g3Gactivity + gEDGEactivity +
                gGPRSactivity + g1xRTTactivity +
                gEVDO0activity + gEVDOAactivity +
                gEVDOBactivity + gUnknownactivity)) {
            gTotalDataActivity = (gLTEactivity + gEHRPDactivity +
                    gIDENactivity + gHSPAPactivity +
                    gHSPAactivity + gHSPactivity +
                    g3Gactivity + gEDGEactivity +
                    gGPRSactivity + g1xRTTactivity +
                    gEVDO0activity + gEVDOAactivity +
                    gEVDOBactivity + gUnknownactivity);
        }

        SharedPreferences.Editor editor = gEtcSharedPreferences.edit();

        if(networktype == TelephonyManager.NETWORK_TYPE_LTE) {
            if(gDataInOut.length() != 0) editor.putLong("mLTEactivity", ++gLTEactivity).apply();

            CheckAndShowNotificationIcon();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_EHRPD) {
            if(gDataInOut.length() != 0) editor.putLong("mEHRPDactivity", ++gEHRPDactivity).apply();

            CheckAndShowNotificationIcon();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_IDEN) {
            if(gDataInOut.length() != 0) editor.putLong("mIDENactivity", ++gIDENactivity).apply();

            CheckAndShowNotificationIcon();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_HSPAP) {
            if(gDataInOut.length() != 0) editor.putLong("mHSPAPactivity", ++gHSPAPactivity).apply();

            CheckAndShowNotificationIcon();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_HSPA) {
            if(gDataInOut.length() != 0) editor.putLong("mHSPAactivity", ++gHSPAactivity).apply();

            CheckAndShowNotificationIcon();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_HSDPA) {
            if(gDataInOut.length() != 0) editor.putLong("mHSPactivity", ++gHSPactivity).apply();

            CheckAndShowNotificationIcon();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_HSUPA) {
            if(gDataInOut.length() != 0) editor.putLong("mHSPactivity", ++gHSPactivity).apply();

            CheckAndShowNotificationIcon();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_UMTS) {
            if(gDataInOut.length() != 0) editor.putLong("m3Gactivity", ++g3Gactivity).apply();

            CheckAndShowNotificationIcon();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_EDGE) {
            if(gDataInOut.length() != 0) editor.putLong("mEDGEactivity", ++gEDGEactivity).apply();

            CheckAndShowNotificationIcon();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_GPRS) {
            if(gDataInOut.length() != 0) editor.putLong("mGPRSactivity", ++gGPRSactivity).apply();

            CheckAndShowNotificationIcon();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_1xRTT) {
            if(gDataInOut.length() != 0) editor.putLong("m1xRTTactivity", ++g1xRTTactivity).apply();

            CheckAndShowNotificationIcon();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_EVDO_0) {
            if(gDataInOut.length() != 0) editor.putLong("mEVDO0activity", ++gEVDO0activity).apply();

            CheckAndShowNotificationIcon();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_EVDO_A) {
            if(gDataInOut.length() != 0) editor.putLong("mEVDOAactivity", ++gEVDOAactivity).apply();

            CheckAndShowNotificationIcon();
        }
        else if(networktype == TelephonyManager.NETWORK_TYPE_EVDO_B) {
            if(gDataInOut.length() != 0) editor.putLong("mEVDOBactivity", ++gEVDOBactivity).apply();

            CheckAndShowNotificationIcon();
        }
        else {
            if(gDataInOut.length() != 0) editor.putLong("mUnknownactivity", ++gUnknownactivity).apply();
        }

        if(gDataInOut.length() != 0) editor.putLong("mTotalDataActivity", ++gTotalDataActivity).apply();
    }

    /**
     * Turns the signal into a 0..31 strength and then a 0..100 gReceptionLevel, keeping gSignalDBM
     * for display. Sources are tried in order: getDbm by reflection, getLteDbm on LTE, then GSM
     * ASU or the weaker CDMA/EVDO dBm.
     */
    private static void CalculateReception(SignalStrength signalStrength) {

        Method mMethod = null;

        // Defaults when every source fails: strength 0, shown as -113 dBm, level 0.
        gSignalStrength = 0;
        gSignalDBM = -113;

        boolean getdbm = false;
        boolean getltedbm = false;

        try {
            mMethod = signalStrength.getClass().getMethod("getDbm");
            final Object obj = mMethod.invoke(signalStrength);
            if(obj != null) {
                gSignalDBM = (int) obj;
            }

            // A value of -1 or anything non-negative counts as no reading, so the fallbacks below
            // take over.
            if(gSignalDBM == -1 || gSignalDBM >= 0) {
                Log.i(TAG, "getDbm fail but method was found");
            }
            else {
                //clamp dBm to -140..-43 and shift to 0..97
                if(gSignalDBM <= -140) {
                    gSignalStrength = 0;
                }
                else if(gSignalDBM >= -43) {
                    gSignalStrength = 97;
                }
                else {
                    // -90 dBm gives 50 here, round(50 / 97 * 31) = 16 below, and finally a
                    // reception level of (byte)(16 / 31 * 100) = 51.
                    gSignalStrength = gSignalDBM + 140;
                }

                //finally to 31 mapping as is decided
                gSignalStrength = Math.round(((float)gSignalStrength)/97 * 31);

                getdbm = true;
            }
        } catch (Exception e) {
            Log.i(TAG, "getDbm fail");
        }

        //on LTE try getLteDbm when getDbm gave no valid value
        if(gTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
            if(!getdbm) {
                try {
                    mMethod = signalStrength.getClass().getMethod("getLteDbm");
                    final Object obj = mMethod.invoke(signalStrength);
                    if (obj != null) {
                        gSignalDBM = (int) obj;

                        if (gSignalDBM == -1 || gSignalDBM >= 0) {
                            Log.i(TAG, "LTE dBm fail but method was found");
                        } else {
                            //create sorted arraylist here
                            if (!gDbm.isEmpty()) {
                                // gDbm keeps each distinct LTE dBm seen, sorted strongest first
                                // before adding, and is only logged.
                                Collections.sort(gDbm, Collections.reverseOrder());
                            }

                            if (gDbm.isEmpty() || !gDbm.contains(gSignalDBM)) {
                                gDbm.add(gSignalDBM);
                            }

                            for (Integer temp : gDbm) {
                                Log.i(TAG, "LTE dBms = " + temp);
                            }

                            //clamp dBm to -140..-43 and shift to 0..97
                            if (gSignalDBM <= -140) {
                                gSignalStrength = 0;
                            } else if (gSignalDBM >= -43) {
                                gSignalStrength = 97;
                            } else {
                                gSignalStrength = gSignalDBM + 140;
                            }

                            //finally to 31 mapping as is decided
                            gSignalStrength = Math.round(((float) gSignalStrength) / 97 * 31);

                            getltedbm = true;
                        }
                    } else {
                        Log.i(TAG, "LTE dBm fail but method was found");
                    }
                } catch (Exception e) {
                    Log.i(TAG, "LTE dBm fail");
                }
            }
        }

        if(!(getltedbm || getdbm)) {

            if(gTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                // GSM ASU is 0..31 with 99 for unknown; ASU 10 gives 2 * 10 - 113 = -93 dBm and a
                // level of 32.
                gSignalStrength = signalStrength.getGsmSignalStrength();

                //dbm mapping
                //dbm = 2 * asu - 113
                if(gSignalStrength == 99) { //if not known
                    gSignalStrength = 0;
                    gSignalDBM = -113;
                }
                else {
                    gSignalDBM = 2*gSignalStrength - 113;
                }
            }
            else if(gTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {

                //take the weaker of the CDMA and EVDO dBm
                if(signalStrength.getCdmaDbm() < signalStrength.getEvdoDbm()) {
                    gSignalDBM = signalStrength.getCdmaDbm();
                }
                else {
                    gSignalDBM = signalStrength.getEvdoDbm();
                }

                // Non-negative dBm leaves strength 0; -95 dBm gives round(18 / 2) = 9 and a level
                // of 29.
                if(gSignalDBM < 0) {
                    //rssi mapping
                    gSignalStrength = Math.round((gSignalDBM + 113.0f)/2);
                }
            }
        }

        //map the 0..31 strength to a 0..100 reception level
        gReceptionLevel =  (byte) (((float)gSignalStrength)/31 * 100);

    }

    /**
     * Starts the command through su, trying the plain name, then two fixed paths. Success only
     * means the process started without IOException; the command's exit status is neither awaited
     * nor checked.
     */
    private static void executeCommandViaSu(Context context, String option, String command) {
        boolean success = false;
        String su = "su";
        for (int i=0; i < 3; i++) {
            // Default "su" command executed successfully, then quit.
            if (success) {
                break;
            }
            // Else, execute other "su" commands.
            if (i == 1) {
                su = "/system/xbin/su";
            } else if (i == 2) {
                su = "/system/bin/su";
            }
            try {
                // Execute command as "su".
                Runtime.getRuntime().exec(new String[]{su, option, command}) ;
                success = true;
            }
            catch (IOException e) {
                success = false;
            }
        }
    }

    /**
     * From Lollipop, data is switched through a root shell command; older versions call the
     * ConnectivityManager setter by reflection. Failures are only printed.
     */
    private static void SetMobileData(boolean mobileDataEnabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //su permission required
            if (mobileDataEnabled) {
                executeCommandViaSu(gContext, "-c", "svc data enable");
            } else {
                executeCommandViaSu(gContext, "-c", "svc data disable");
            }
        } else {
            try {
                final Method setMobileDataEnabledMethod = gConnectivityManager.getClass().getMethod("setMobileDataEnabled", boolean.class);
                setMobileDataEnabledMethod.invoke(gConnectivityManager, mobileDataEnabled);
            }
            catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the data switch through a reflected ConnectivityManager getter; any failure reports
     * false.
     */
    private static boolean getMobileDataEnabled() {
        boolean mobileDataEnabled = false; // Assume disabled
        try {
            Method getMobileDataEnabledMethod = gConnectivityManager.getClass().getMethod("getMobileDataEnabled");
            mobileDataEnabled = (Boolean) getMobileDataEnabledMethod.invoke(gConnectivityManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mobileDataEnabled;
    }

    /**
     * Appends the current level and network to the reception provider once a reading exists. At
     * 1000 or more rows the rows with the oldest creation_date are deleted first, so the table
     * stays near MAXBUFFER.
     */
    private static void StoreReceptionThruContentProvider() {
        if(gReceivedReception) {
            // The network value stays 255 unless data is connected, when the actual type is
            // stored.
            ReceptionNetworkItem mReceptionNetworkItem =
                    new ReceptionNetworkItem(gReceptionLevel, 255, System.currentTimeMillis());

            //content update
            final ContentResolver cr = gContext.getContentResolver();
            final String[] p = {"_id", "strength", "network", "creation_date"};

            //1000 maximum notifying records
            final Cursor c = cr.query(ReceptionNetworkContentProvider.CONTENT_URI, p, null, null, null);
            if (c != null) {
                if (c.getCount() >= MAXBUFFER) {
                    final String where = "creation_date = (SELECT MIN(creation_date) FROM ReceptionNetworkDatabase)";
                    cr.delete(ReceptionNetworkContentProvider.CONTENT_URI, where, null);
                }

                c.close();
            }

            //store the network type only while data is connected
            if (gTelephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
                mReceptionNetworkItem.setNetwork(gNetworkType);
            }
            final ContentValues values = new ContentValues();
            values.put("network", mReceptionNetworkItem.getNetwork());
            values.put("strength", mReceptionNetworkItem.getSignalStrength());
            values.put("creation_date", mReceptionNetworkItem.getCreationDate());
            cr.insert(ReceptionNetworkContentProvider.CONTENT_URI, values);
        }
    }

    /**
     * Reads the airplane-mode flag, using the Global key from API 17.
     */
    @TargetApi(17)
    private static boolean CheckAirplaneMode() {
        final boolean isEnabled;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isEnabled = (Settings.System.getInt(gContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0);
        }
        else {
            isEnabled = (Settings.System.getInt(gContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
        }

        return isEnabled;
    }

    /**
     * Does nothing in airplane mode. A level at or below the threshold queues a rate-limited
     * breadcrumb and alerts inside the time window, optionally after a debounce; a higher level
     * cancels the pending timer and the repeat alarm.
     */
    private static void CheckNotifyingAndRecording() {

        if(!CheckAirplaneMode()) {

            //Record low reception level DB entry
            if (gReceptionLevel <= gReceptionLimit) {

                //store to the local SQLite DB at most once per MINIMUMSTOREPERIOD
                if (gRecordCriticalReception && (System.currentTimeMillis() - gStoreTime) > MINIMUMSTOREPERIOD) {

                    // With limit 20 and level 16, a breadcrumb is queued when signal recording is
                    // on and more than 30 000 ms have passed since gStoreTime.
                    gStoreReceptionLevel = gReceptionLevel;

                    Log.i(TAG, "Starting to store breadcrumb for signal level = " + gStoreReceptionLevel);

                    gStoreTime = System.currentTimeMillis();

                    // Records carry the current cell ids and celltower 0; the position is added
                    // later by the GPS runnable.
                    if (gTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                        gNeedtoStoreBreadcrumb.add(new SignalBreadcrumb(null, gStoreReceptionLevel, gCurrentMCC, gCurrentMNC, gCurrentLAC, gCurrentCID,
                                0, 0, 0, 0, 0, 0, 0, gStoreTime, false));
                    }
                    else if (gTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                        gNeedtoStoreBreadcrumb.add(new SignalBreadcrumb(null, gStoreReceptionLevel, gCurrentMCC, gCurrentMNC, 0, 0,
                                gCurrentSID, gCurrentNID, gCurrentBID, 0, 0, 0, 0, gStoreTime, false));
                    }

                    // The connection is asynchronous; the runnable keeps retrying until a fix
                    // arrives or the budget ends.
                    if(!gGoogleApiClient.isConnected()) gGoogleApiClient.connect();
                    gMaxLocationTrial = MAXTRIALGETTINGGPS;
                    GetGPSAndStoreBreadcrumbsHandler.removeCallbacks(GetGPSAndStoreBreadcrumbsRunnable);
                    GetGPSAndStoreBreadcrumbsHandler.post(GetGPSAndStoreBreadcrumbsRunnable);
                }

                if (gVibratorOn) {
                    boolean doit = true;

                    // Window in minutes from midnight: equal bounds mean always, and a start after
                    // the end wraps past midnight, so 1320 to 420 allows minute 60 (01:00) because
                    // 60 < 420.
                    if (gTimeLimit) {
                        doit = false;

                        int minute = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE);

                        if (gTimeStart == gTimeEnd) {
                            doit = true;
                        }
                        else if (gTimeStart < gTimeEnd) {
                            if (minute >= gTimeStart && minute < gTimeEnd) {
                                doit = true;
                            }
                        }
                        else {
                            if (minute < gTimeEnd || minute >= gTimeStart) {
                                doit = true;
                            }
                        }
                    }

                    if (doit) {

                        if (gReceptionDebounce != 0) {

                            // Only the first low reading starts the countdown; a higher reading
                            // before it ends cancels it, so the alert fires only if none arrives
                            // during the debounce.
                            if (gNotifyingDebounceTimer == null) {

                                gNotifyingDebounceTimer = new CountDownTimer(gReceptionDebounce * 1000, 1000) {
                                    @Override
                                    public void onTick(long milliSecUntilFinished) {
                                        Log.i(TAG, "Remain = " + (milliSecUntilFinished / 1000) + " seconds");
                                    }

                                    @Override
                                    public void onFinish() {

                                        long[] pattern = PATTERN;
                                        if (gLongVibration) {
                                            pattern = PATTERN2;
                                        }

                                        try {
                                            gVibrator.vibrate(pattern, -1);
                                        }
                                        catch (NullPointerException e) {

                                        }

                                        if (gConstantVibration) {
                                            // Schedules PhoneSignalNotifierAlarmReceiver 20 s
                                            // later, which re-runs this check and repeats the
                                            // alert while the level stays low.
                                            gAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARMINTERVAL, gVibratingPendingIntent);
                                        }

                                        ShowCriticalReceptionNotification();

                                        Log.i(TAG, "gNotifyingDebounceTimer finished!");
                                        gNotifyingDebounceTimer = null;
                                    }
                                }.start();

                                Log.i(TAG, "gNotifyingDebounceTimer was set!");
                            }
                            else {
                                Log.i(TAG, "gNotifyingDebounceTimer is not null!");
                            }
                        }
                        else {
                            Log.i(TAG, "gReceptionDebounce is 0");

                            if (gNotifyingDebounceTimer != null) {
                                gNotifyingDebounceTimer.cancel();
                                gNotifyingDebounceTimer = null;

                                Log.i(TAG, "gNotifyingTimer canceled for prompt alert!");
                            }

                            // Immediate alert: same vibration, repeat alarm and notification as
                            // the timer's onFinish.
                            long[] pattern = PATTERN;
                            if (gLongVibration) {
                                pattern = PATTERN2;
                            }

                            try {
                                gVibrator.vibrate(pattern, -1);
                            }
                            catch (NullPointerException e) {

                            }

                            if (gConstantVibration) {
                                gAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARMINTERVAL, gVibratingPendingIntent);
                            }

                            ShowCriticalReceptionNotification();
                        }
                    }
                }
            }
            else {
                if (gNotifyingDebounceTimer != null) {
                    gNotifyingDebounceTimer.cancel();
                    gNotifyingDebounceTimer = null;

                    Log.i(TAG, "gNotifyingDebounceTimer canceled!");
                }

                // Stops the repeated alerts that constant vibration scheduled.
                gAlarmManager.cancel(gVibratingPendingIntent);
            }
        }
    }

    /**
     * Uses TrafficStats mobile byte totals since boot, in whole megabytes; at one below the target
     * it notifies, turns the limit off in memory and preferences, and disables mobile data. 524
     * 288 000 bytes is 500 MB, which triggers for a target of 501.
     */
    private static void checkDataUsage() {

        if (gLimitDataUsage) {
            int mobileDataMegabytes = (int) ((TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes()) / 1024 / 1024);

            Log.i(TAG, "Usage = " + mobileDataMegabytes + " Target = " + gTargetDataUsage);

            if (gTargetDataUsage != 0 && mobileDataMegabytes >= gTargetDataUsage - 1) {
                ShowDataLimitNotification();

                PreferenceManager.getDefaultSharedPreferences(gContext).edit().remove("mobilelimit_preference").apply();

                gLimitDataUsage = false;

                SetMobileData(false);

                PreferenceManager.getDefaultSharedPreferences(gContext).edit().remove("mobiledata_preference").apply();
            }
        }
    }

    /**
     * Name for the notification title; all three EVDO revisions map to EVDO.
     */
    private static String getNetworkName(int networktype) {

        return (networktype == TelephonyManager.NETWORK_TYPE_LTE) ? "LTE"
                : (networktype == TelephonyManager.NETWORK_TYPE_EHRPD) ? "EHRPD"
                : (networktype == TelephonyManager.NETWORK_TYPE_IDEN) ? "IDEN"
                : (networktype == TelephonyManager.NETWORK_TYPE_HSPAP) ? "HSPAP"
                : (networktype == TelephonyManager.NETWORK_TYPE_HSPA) ? "HSPA"
                : (networktype == TelephonyManager.NETWORK_TYPE_HSDPA) ? "HSDPA"
                : (networktype == TelephonyManager.NETWORK_TYPE_HSUPA) ? "HSUPA"
                : (networktype == TelephonyManager.NETWORK_TYPE_UMTS) ? "3G"
                : (networktype == TelephonyManager.NETWORK_TYPE_EDGE) ? "EDGE"
                : (networktype == TelephonyManager.NETWORK_TYPE_GPRS) ? "GPRS"
                : (networktype == TelephonyManager.NETWORK_TYPE_1xRTT) ? "1xRTT"
                : (networktype == TelephonyManager.NETWORK_TYPE_CDMA) ? "CDMA"
                : (networktype == TelephonyManager.NETWORK_TYPE_EVDO_0) ? "EVDO"
                : (networktype == TelephonyManager.NETWORK_TYPE_EVDO_A) ? "EVDO"
                : (networktype == TelephonyManager.NETWORK_TYPE_EVDO_B) ? "EVDO"
                : "UNKNOWN";
    }

    /**
     * The ongoing notification is shown only with the icon setting on and after the first reading.
     */
    private static void CheckAndShowNotificationIcon() {
        if(gNotificationIcon && gReceivedReception) {
            ShowNormalNotification();
        }
    }

    /**
     * Builds the status icon name from "ic", network, level and activity parts and looks it up as
     * a drawable; LTE, level 51 and incoming data give iclte51i. Airplane mode uses its own icon
     * and title, and an unknown data network uses the system warning icon.
     */
    @TargetApi(16)
    private static void ShowNormalNotification() {

        boolean unknownNetwork = false;

        final String prefix = "ic";
        String suffix1 = "";
        String suffix2 = "";
        String suffix3 = "";

        suffix1 = (gReceptionIcon) ? (suffix1 + gReceptionLevel) : suffix1;

        // The network part appears only while data is connected and the network icon is on; a type
        // outside this list marks the network unknown.
        if(gNetworkIcon && gTelephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
            if(gNetworkType == TelephonyManager.NETWORK_TYPE_LTE) {
                suffix2 = "lte";
            }
            else if(gNetworkType == TelephonyManager.NETWORK_TYPE_HSPAP) {
                suffix2 = "hp";
            }
            else if(gNetworkType == TelephonyManager.NETWORK_TYPE_EHRPD) {
                suffix2 = "eh";
            }
            else if(gNetworkType == TelephonyManager.NETWORK_TYPE_IDEN) {
                suffix2 = "g";
            }
            else if(gNetworkType == TelephonyManager.NETWORK_TYPE_HSPA) {
                suffix2 = "h";
            }
            else if(gNetworkType == TelephonyManager.NETWORK_TYPE_HSDPA) {
                suffix2 = "h";
            }
            else if(gNetworkType == TelephonyManager.NETWORK_TYPE_HSUPA ) {
                suffix2 = "h";
            }
            else if(gNetworkType == TelephonyManager.NETWORK_TYPE_UMTS) {
                suffix2 = "3g";
            }
            else if(gNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_0) {
                suffix2 = "ev";
            }
            else if(gNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_A) {
                suffix2 = "ev";
            }
            else if(gNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
                suffix2 = "ev";
            }
            else if(gNetworkType == TelephonyManager.NETWORK_TYPE_1xRTT) {
                suffix2 = "1x";
            }
            else if(gNetworkType == TelephonyManager.NETWORK_TYPE_EDGE) {
                suffix2 = "e";
            }
            else if(gNetworkType == TelephonyManager.NETWORK_TYPE_GPRS) {
                suffix2 = "g";
            }
            else {
                unknownNetwork = true;
            }
        }

        // Activity part: the direction while connected, nd for no data, or v when the level is
        // shown and voice priority has data off on 1xRTT.
        if(gShowDataActivity) {
            if(gTelephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
                if(gDataInOut == null || gDataInOut.length() == 0) {
                    suffix3 = "nd";
                }
                else {
                    suffix3 = gDataInOut;
                }
            }
            else {
                if (gReceptionIcon && g1xDataDisabler && gNetworkType == TelephonyManager.NETWORK_TYPE_1xRTT) {
                    suffix3 = "v";
                }
                else {
                    suffix3 = "nd";
                }
            }
        }
        else {
            // Without activity display, a network-only icon still shows nd while data is
            // disconnected.
            if(!gReceptionIcon && gNetworkIcon && gTelephonyManager.getDataState() == TelephonyManager.DATA_DISCONNECTED) {
                suffix3 = "nd";
            }
        }

        if(!CheckAirplaneMode()) {
            if(unknownNetwork) {
                gReceptionId = android.R.drawable.stat_sys_warning;
            }
            else {
                // getIdentifier returns 0 when no drawable has that name.
                gReceptionId = gContext.getResources().getIdentifier("com.valtavia.phonesignalnotifier:drawable/" + prefix + suffix2 + suffix1 + suffix3, null, null);
            }

            //refresh this value everytime for checking reception and its related data activity in the background
            if (gTelephonyManager.getDataState() != TelephonyManager.DATA_CONNECTED) {
                gNotificationTitle = gSignalDBM + "dBm " + gContext.getString(R.string.on_voice_network);
            }
            else {
                gNotificationTitle = gSignalDBM + "dBm " + gContext.getString(R.string.on_for_statusbar) + " " + gNetworkTypeName + " " + gContext.getString(R.string.network_connected);
            }
        }
        else {
            gReceptionId = R.drawable.airplane48;
            gNotificationTitle = gContext.getString(R.string.flight_mode);
        }

        StringBuilder iconcombination = new StringBuilder();
        iconcombination.append(prefix);
        iconcombination.append(suffix2);
        iconcombination.append(suffix1);
        iconcombination.append(suffix3);

        if(!gOldIconCombination.equals(iconcombination.toString())) {
            Log.i(TAG, iconcombination.toString());
        }

        gOldIconCombination = iconcombination.toString();

        gNotificationText = gContext.getString(R.string.click_here_settings);

        gNotificationCompatBuilder = new NotificationCompat.Builder(gContext)
                .setContentTitle(gNotificationTitle)
                .setContentText(gNotificationText)
                .setSmallIcon(gReceptionId)
                .setOngoing(true)
                .setContentIntent(gSettingsPendingIntent);

        // Max priority from Jelly Bean on; secret visibility above KitKat keeps it off the lock
        // screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) gNotificationCompatBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) gNotificationCompatBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);

        gNotificationManager.notify(NOTIFICATIONUNIQUEID, gNotificationCompatBuilder.build());
    }

    /**
     * Low-signal alert showing level and dBm; it auto-cancels on tap, plays the default
     * notification sound only when sound alarm is on, and replaces any earlier alert.
     */
    @TargetApi(16)
    private static void ShowCriticalReceptionNotification() {
        final Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        gNotificationTitle2 = gContext.getString(R.string.bad_reception);
        gNotificationText2 = gContext.getString(R.string.reception_level_is) + " " + gReceptionLevel + " (" + gSignalDBM + " dBm)";

        gNotificationCompatBuilder2 = new NotificationCompat.Builder(gContext)
                .setTicker(gNotificationTitle2)
                .setContentTitle(gNotificationTitle2)
                .setContentText(gNotificationText2)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setLights(Color.CYAN, 500, 500)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true);

        if(gSoundAlarm) gNotificationCompatBuilder2.setSound(soundUri);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) gNotificationCompatBuilder2.setPriority(NotificationCompat.PRIORITY_HIGH);

        gNotificationManager.notify(NOTIFICATIONUNIQUEID2, gNotificationCompatBuilder2.build());
    }

    /**
     * Recomputes the megabyte figure for the text, so it can differ slightly from the value that
     * triggered the alert.
     */
    @TargetApi(16)
    private static void ShowDataLimitNotification() {
        int mobileDataMegabytes = (int) ((TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes()) / 1024 / 1024);

        gNotificationTitle3 = gContext.getString(R.string.limit_data);
        gNotificationText3 = gContext.getString(R.string.current_usage_is) + " " + mobileDataMegabytes + " Mbytes (" + gContext.getString(R.string.data_limit_is) + " " + gTargetDataUsage + " Mbytes)";

        gNotificationCompatBuilder3 = new NotificationCompat.Builder(gContext)
                .setTicker(gNotificationTitle3)
                .setContentTitle(gNotificationTitle3)
                .setContentText(gNotificationText3)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setLights(Color.CYAN, 500, 500)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) gNotificationCompatBuilder3.setPriority(NotificationCompat.PRIORITY_HIGH);

        gNotificationManager.notify(NOTIFICATIONUNIQUEID3, gNotificationCompatBuilder3.build());
    }

    /**
     * Progress notice shown while a tower lookup runs; onPostExecute cancels it.
     */
    @TargetApi(16)
    private static void ShowSaveCellTowerNotification() {

        gNotificationTitle4 =  gContext.getString(R.string.determining_celltower);

        gNotificationCompatBuilder4 = new NotificationCompat.Builder(gContext)
                .setSmallIcon(R.drawable.mapcellsearch)
                .setContentTitle(gNotificationTitle4);

        gNotificationManager.notify(NOTIFICATIONUNIQUEID4, gNotificationCompatBuilder4.build());
    }

    /**
     * Ongoing Wi-Fi notice: the SSID title when connected, otherwise a generic title, with a
     * disconnected ticker when dropping from code 2; tapping it opens Wi-Fi settings.
     */
    @TargetApi(16)
    private static void ShowWifiNotification() {
        CharSequence title = null;

        if(gWiFiStatusNumber == 2) {
            gNotificationTitle5 = gWifiManager.getConnectionInfo().getSSID() + gContext.getString(R.string.run_wifi_connection);
            title = gNotificationTitle5;
        }
        else {
            gNotificationTitle5 = gContext.getString(R.string.on_wifi_connection);

            if(gPriorWiFiStatusNumber == 2) {
                title = gContext.getString(R.string.wifi_disconnected);
            }
            else {
                title = gNotificationTitle5;
            }
        }

        gNotificationText5 = gContext.getString(R.string.click_here_wifi_settings);

        gNotificationCompatBuilder = new NotificationCompat.Builder(gContext)
                .setTicker(title)
                .setContentTitle(gNotificationTitle5)
                .setContentText(gNotificationText5)
                .setSmallIcon(R.drawable.icwifi24)
                .setOngoing(true)
                .setContentIntent(gWifiSettingPendingIntent);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) gNotificationCompatBuilder.setPriority(NotificationCompat.PRIORITY_MIN);

        gNotificationManager.notify(NOTIFICATIONUNIQUEID5, gNotificationCompatBuilder.build());
    }
}
