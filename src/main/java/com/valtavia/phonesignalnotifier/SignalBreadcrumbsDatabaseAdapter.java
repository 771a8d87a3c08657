/*
 * Stores SignalBreadcrumb readings in an SQLite table, one database file per calendar day unless
 * an existing file name is given. The nested SQLiteOpenHelper creates the table at version 3 and
 * adds columns to older files. Callers construct the adapter, call open() before any query or
 * write, and call close() when done. Reads use fixed projections whose column order must match the
 * COLUMN_ constants, and return either raw Cursors or a converted SignalBreadcrumb. Updates and
 * deletes build their WHERE clauses from integer arguments, matching rows by LAC and cell ID or by
 * SID, NID and BID.
 */
package com.valtavia.phonesignalnotifier;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.Calendar;

public class SignalBreadcrumbsDatabaseAdapter {

    private static final String TAG = "PhoneSignalNotifier";
    private Context gContext;
    private DatabaseOpenHelper gDBhelper;
    private SQLiteDatabase gDB;
    
    /**
     * Prefix of each file name the default constructor builds.
     */
    public static final String DATABASE_NAME_PREFIX = "RecordDataBase_";
    /**
     * Raising this runs onUpgrade on existing files, and onUpgrade only handles old versions 1 and
     * 2.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * Action of the broadcast sent after upgrading a version 2 file.
     */
    private static final String INTENTFILTERUPGRADINGDB = "com.valtavia.intent.action.NOW_ON_UPGRADING_DB";

    
    private static final String KEY_ID = "_id";
    private static final String KEY_STRENGTH = "strength";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_ACCURACY = "accuracy";
    private static final String KEY_CREATION_DATE = "creation_date";
    private static final String KEY_MCC = "mobile_country_code";
    private static final String KEY_MNC = "mobile_network_code";
    private static final String KEY_LAC = "local_area_code";
    private static final String KEY_CID = "cell_id";
    private static final String KEY_CELLTOWER = "cell_tower";
    private static final String KEY_SID = "system_id";
    private static final String KEY_NID = "network_id";
    private static final String KEY_BID = "base_station_id";

    /**
     * Positions in the projection arrays used by every query here. Each must equal the position of
     * its KEY_ in those arrays, or getSignalBreadCrumb and other cursor readers will read the
     * wrong column.
     */
    public static final int COLUMN_ID = 0;
    public static final int COLUMN_STRENGTH = 1;
    public static final int COLUMN_LATITUDE = 2;
    public static final int COLUMN_LONGITUDE = 3;
    public static final int COLUMN_ACCURACY = 4;
    public static final int COLUMN_CREATION_DATE = 5;
    public static final int COLUMN_MCC = 6;
    public static final int COLUMN_MNC = 7;
    public static final int COLUMN_LAC = 8;
    public static final int COLUMN_CID = 9;
    public static final int COLUMN_CELLTOWER = 10;
    public static final int COLUMN_SID = 11;
    public static final int COLUMN_NID = 12;
    public static final int COLUMN_BID = 13;
    

    private static final String DATABASE_TABLE = "SignalBreadcrumb";

    /**
     * An inner, not static, class, because onUpgrade uses the outer adapter's gContext.
     */
    private class DatabaseOpenHelper extends SQLiteOpenHelper {

        /**
         * Full current schema for new files. It lists the same columns the upgrade steps add, so
         * new files and upgraded files end up with the same table.
         */
        private static final String DATABASE_CREATE =
            "create table " + DATABASE_TABLE + " ("
                    + KEY_ID + " integer primary key autoincrement, "
                    + KEY_STRENGTH + " integer, "
                    + KEY_LATITUDE + " double, "
                    + KEY_LONGITUDE + " double, "
                    + KEY_ACCURACY + " float, "
                    + KEY_CREATION_DATE + " integer, "
                    + KEY_MCC + " integer, "
                    + KEY_MNC + " integer, "
                    + KEY_LAC + " integer, "
                    + KEY_CID + " integer, "
                    + KEY_CELLTOWER + " integer, "
                    + KEY_SID + " integer, "
                    + KEY_NID + " integer, "
                    + KEY_BID + " integer"
                    + ");";

        public DatabaseOpenHelper (Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Runs only when the file has no schema yet, on the first getWritableDatabase or
         * getReadableDatabase call.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Version 1 files lack all eight cell columns, while version 2 files lack only SID,
            // NID and BID. The new columns default to 0, so old rows have cell_tower 0 and are
            // treated as phone entries. Only the version 2 path sends the upgrade broadcast.
            if(oldVersion == 1) {
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + KEY_MCC + " integer DEFAULT 0" + ";");
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + KEY_MNC + " integer DEFAULT 0" + ";");
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + KEY_LAC + " integer DEFAULT 0" + ";");
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + KEY_CID + " integer DEFAULT 0" + ";");
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + KEY_CELLTOWER + " integer DEFAULT 0" + ";");
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + KEY_SID + " integer DEFAULT 0" + ";");
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + KEY_NID + " integer DEFAULT 0" + ";");
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + KEY_BID + " integer DEFAULT 0" + ";");
                
                Log.w(TAG, "Upgrading from version " + oldVersion + " to " + newVersion);
            } else if(oldVersion == 2) {
               

                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + KEY_SID + " integer DEFAULT 0" + ";");
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + KEY_NID + " integer DEFAULT 0" + ";");
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + KEY_BID + " integer DEFAULT 0" + ";");
                Log.w(TAG, "Upgrading from version " + oldVersion + " to " + newVersion);
                gContext.sendBroadcast(new Intent(INTENTFILTERUPGRADINGDB));
            } 
            
        }
        
    }

    /**
     * Names the file from the current local date. For example, Calendar month index 2 and day 5
     * give a name ending "_3_05.db": the month is shifted from Calendar's zero-based value and not
     * padded, while the day is padded to two digits. An adapter created on a new day therefore
     * opens a new file.
     */
    public SignalBreadcrumbsDatabaseAdapter(Context context) {
        gContext = context;
        Calendar mCalendar= Calendar.getInstance();
        DecimalFormat mDecimalFormat = new DecimalFormat("#00");
        String databasename = DATABASE_NAME_PREFIX + mCalendar.get(Calendar.YEAR) + "_" + (mCalendar.get(Calendar.MONTH) + 1) + "_" + mDecimalFormat.format(mCalendar.get(Calendar.DAY_OF_MONTH)) + ".db";
        gDBhelper = new DatabaseOpenHelper(gContext, databasename, null, DATABASE_VERSION);
    }
    
    /**
     * Uses the given file name as is; if no such file exists, the helper creates it with the
     * current schema when it is opened.
     */
    public SignalBreadcrumbsDatabaseAdapter(Context context, String existingDBname) {
        gContext = context;
        gDBhelper = new DatabaseOpenHelper(gContext, existingDBname, null, DATABASE_VERSION);
    }
    
    /**
     * Requires an earlier open(), because gDB stays null until then.
     */
    public void close() {
        gDB.close();
    }

    /**
     * Falls back to getReadableDatabase when opening for writing throws. If that call fails too,
     * its SQLiteException reaches the caller.
     */
    public void open() throws SQLiteException {
        try {
            gDB = gDBhelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            gDB = gDBhelper.getReadableDatabase();
        }
    }

    /**
     * Copies every field except FileName and ActiveNow and lets SQLite assign _id. It returns the
     * new row id, or -1 on error, as SQLiteDatabase.insert does.
     */
    public long insertSignalBreadcrumb(SignalBreadcrumb signalBreadcrumb) {
        
        ContentValues SignalBreadcrumbValues = new ContentValues();
        SignalBreadcrumbValues.put(KEY_STRENGTH, signalBreadcrumb.getSignalStrength());
        SignalBreadcrumbValues.put(KEY_LATITUDE, signalBreadcrumb.getLatitude());
        SignalBreadcrumbValues.put(KEY_LONGITUDE, signalBreadcrumb.getLongitude());
        SignalBreadcrumbValues.put(KEY_ACCURACY, signalBreadcrumb.getAccuracy());
        SignalBreadcrumbValues.put(KEY_CREATION_DATE, signalBreadcrumb.getTime());
        SignalBreadcrumbValues.put(KEY_MCC, signalBreadcrumb.getMCC());
        SignalBreadcrumbValues.put(KEY_MNC, signalBreadcrumb.getMNC());
        SignalBreadcrumbValues.put(KEY_LAC, signalBreadcrumb.getLocalAreaCode());
        SignalBreadcrumbValues.put(KEY_CID, signalBreadcrumb.getCellID());
        SignalBreadcrumbValues.put(KEY_CELLTOWER, signalBreadcrumb.getCelltower());
        SignalBreadcrumbValues.put(KEY_SID, signalBreadcrumb.getSID());
        SignalBreadcrumbValues.put(KEY_NID, signalBreadcrumb.getNID());
        SignalBreadcrumbValues.put(KEY_BID, signalBreadcrumb.getBID());
        
        return gDB.insert(DATABASE_TABLE, null, SignalBreadcrumbValues);
    }

    /**
     * Sets the strength of each row with cell_tower 1 and this LAC and cell ID, and returns how
     * many rows changed. For example, (1234, 5678, 20) writes 20 where "local_area_code LIKE 1234
     * AND cell_id LIKE 5678 AND cell_tower LIKE 1" holds.
     */
    public int updateSignalBreadcrumb(int localareacode, int cellid, int strength) {

        ContentValues valuesToUpdate = new ContentValues();
        valuesToUpdate.put(KEY_STRENGTH, strength);

        return gDB.update(DATABASE_TABLE, valuesToUpdate,
            "local_area_code LIKE " + localareacode + " AND " + "cell_id LIKE " + cellid + " AND " +
            "cell_tower LIKE 1", null);
    }
    
    /**
     * Same update, but matching tower rows by SID, NID and BID.
     */
    public int updateSignalBreadcrumb(int sid, int nid, int bid, int strength) {

        ContentValues valuesToUpdate = new ContentValues();
        valuesToUpdate.put(KEY_STRENGTH, strength);

        return gDB.update(DATABASE_TABLE, valuesToUpdate,
            "system_id LIKE " + sid + " AND " + "network_id LIKE " + nid + " AND " +
            "base_station_id LIKE " + bid + " AND " +
            "cell_tower LIKE 1", null);
    }
    
    /**
     * Deletes every row with this creation_date, so several rows sharing one timestamp all go.
     * Returns true if at least one row was removed.
     */
    public boolean removeSignalBreadcrumb(long creationdate) {
        return gDB.delete(DATABASE_TABLE, KEY_CREATION_DATE + " LIKE " + creationdate, null) > 0;
    }
    
    /**
     * Adds LAC and cell ID to the match, so rows with the same timestamp but a different cell are
     * kept.
     */
    public boolean removeSignalBreadcrumb(long creationdate, int localareacode, int cellid) {
        return gDB.delete(DATABASE_TABLE, KEY_CREATION_DATE + " LIKE " + creationdate + " AND " + KEY_LAC + " LIKE " + localareacode + " AND " + KEY_CID + " LIKE " + cellid, null) > 0;
    }
    
    /**
     * Same as above, but matching on SID, NID and BID.
     */
    public boolean removeSignalBreadcrumb(long creationdate, int sid, int nid, int bid) {
        return gDB.delete(DATABASE_TABLE, KEY_CREATION_DATE + " LIKE " + creationdate + " AND " + KEY_SID + " LIKE " + sid + " AND " + KEY_NID + " LIKE " + nid + " AND " + KEY_BID + " LIKE " + bid, null) > 0;
    }

    /**
     * Reads the first row with this creation_date into a new SignalBreadcrumb. FileName comes back
     * null and ActiveNow false because neither is stored. Returns null when no row matches, and
     * the cursor is closed on both paths.
     */
    public SignalBreadcrumb getSignalBreadCrumb(long creationdate) {

        // The leading true requests DISTINCT rows, but because _id is in the projection, no two
        // rows are ever merged.
        Cursor cursor = gDB.query(true, DATABASE_TABLE,
          new String[] {
            KEY_ID,
            KEY_STRENGTH,
            KEY_LATITUDE,
            KEY_LONGITUDE,
            KEY_ACCURACY,
            KEY_CREATION_DATE,
            KEY_MCC,
            KEY_MNC,
            KEY_LAC,
            KEY_CID,
            KEY_CELLTOWER,
            KEY_SID,
            KEY_NID,
            KEY_BID
          }, 
            KEY_CREATION_DATE + "=" + creationdate, null,
            null, null, null, null);

        // Both getCount and moveToFirst guard against an empty result. The values are then read by
        // the COLUMN_ positions, which line up with the projection above.
        if ((cursor != null) && (cursor.getCount() != 0) && cursor.moveToFirst()) {
            int strength = cursor.getInt(COLUMN_STRENGTH);
            double latitude = cursor.getDouble(COLUMN_LATITUDE);
            double longitude = cursor.getDouble(COLUMN_LONGITUDE);
            float accuracy = cursor.getFloat(COLUMN_ACCURACY);
            long itemcreated = cursor.getLong(COLUMN_CREATION_DATE);
            int mobilecountrycode = cursor.getInt(COLUMN_MCC);
            int mobilenetworkcode = cursor.getInt(COLUMN_MNC);
            int localareacode =  cursor.getInt(COLUMN_LAC);
            int cellid =  cursor.getInt(COLUMN_CID);
            int celltower = cursor.getInt(COLUMN_CELLTOWER);
            int sid = cursor.getInt(COLUMN_SID);
            int nid = cursor.getInt(COLUMN_NID);
            int bid = cursor.getInt(COLUMN_BID);
            
            SignalBreadcrumb result = new SignalBreadcrumb(null,
                    strength,
                    mobilecountrycode,
                    mobilenetworkcode,
                    localareacode,
                    cellid,
                    sid,
                    nid,
                    bid,
                    celltower,
                    latitude,
                    longitude,
                    accuracy,
                    itemcreated,
                    false);

            cursor.close();
            return result;
        }
        if (cursor != null)
            cursor.close();
        
        return null;
    }

    /**
     * Unfiltered, unordered cursor over all rows, with the same column layout; the caller owns it
     * and must close it.
     */
    public Cursor getAllSignalBreadcrumbsCursor() {

        return gDB.query(DATABASE_TABLE,
            new String[] {
                KEY_ID,
                KEY_STRENGTH,
                KEY_LATITUDE,
                KEY_LONGITUDE,
                KEY_ACCURACY,
                KEY_CREATION_DATE,
                KEY_MCC,
                KEY_MNC,
                KEY_LAC,
                KEY_CID,
                KEY_CELLTOWER,
                KEY_SID,
                KEY_NID,
                KEY_BID
              },
            null, null, null, null, null);
    }

    /**
     * Only rows with cell_tower 0, which the list adapter labels as phone entries. The column
     * layout matches the other queries, and the caller must close the cursor.
     */
    public Cursor getAllCriticalSignalBreadcrumbsCursor() {
        
        return gDB.query(DATABASE_TABLE,
            new String[] {
                KEY_ID,
                KEY_STRENGTH,
                KEY_LATITUDE,
                KEY_LONGITUDE,
                KEY_ACCURACY,
                KEY_CREATION_DATE,
                KEY_MCC,
                KEY_MNC,
                KEY_LAC,
                KEY_CID,
                KEY_CELLTOWER,
                KEY_SID,
                KEY_NID,
                KEY_BID
              },
            KEY_CELLTOWER + "=0",
            null, null, null, null);
    }
 
    /**
     * Like getSignalBreadCrumb, but returns the open cursor positioned on the first match, so the
     * caller reads columns by COLUMN_ position and must close it.
     */
    public Cursor setCursorToSignalBreadcrumb(long creationdate) throws SQLiteException {

        Cursor cursor = gDB.query(true, DATABASE_TABLE,
                new String[] {
            KEY_ID,
            KEY_STRENGTH,
            KEY_LATITUDE,
            KEY_LONGITUDE,
            KEY_ACCURACY,
            KEY_CREATION_DATE,
            KEY_MCC,
            KEY_MNC,
            KEY_LAC,
            KEY_CID,
            KEY_CELLTOWER,
            KEY_SID,
            KEY_NID,
            KEY_BID
          }, KEY_CREATION_DATE + "=" + creationdate,null, null, null, null, null);

        // The checks run in this order so getCount is never called on a null cursor, and
        // moveToFirst both tests for a row and positions the cursor on it. When nothing matches,
        // the cursor is closed before null is returned.
        if ((cursor == null) || (cursor.getCount() == 0) || !cursor.moveToFirst()) {
            if (cursor != null)
                cursor.close();
            return null;
        }

        return cursor;
    }

}
