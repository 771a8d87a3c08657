/*
 * Creates and upgrades the reception SQLite table used by ReceptionNetworkDatabaseAdapter, whose
 * table, column, name and version constants must match these. A fresh database gets the
 * four-column table, and a version 1 database gains the creation_date column.
 */
package com.valtavia.phonesignalnotifier;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

/**
 * Database to hold entries of signal qualities with creation date
 */
public class ReceptionNetworkDatabaseOpenHelper extends SQLiteOpenHelper {
	private static final String TAG = "PhoneSignalNotifier";
    private static final String TABLE_RECEPTIONNETWORK = "ReceptionNetworkDatabase";
    private static final String KEY_ID = "_id";
    private static final String KEY_STRENGTH = "strength";
    private static final String KEY_NETWORK = "network";
    private static final String KEY_CREATION_DATE = "creation_date";
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "ReceptionNetworkDataBase.db";
    
    private Context gContext;
    /**
     * With autoincrement, ids keep growing after rows are deleted, so ids freed by removing old
     * rows are not reused.
     */
    private static final String DATABASE_CREATE =
	    "create table " + TABLE_RECEPTIONNETWORK + " (" + KEY_ID +
	    " integer primary key autoincrement, " + KEY_STRENGTH + " integer, " + KEY_NETWORK  + " integer, "
	    + KEY_CREATION_DATE  + " integer);";
	
    public ReceptionNetworkDatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        gContext = context;
    }
    
    public ReceptionNetworkDatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        gContext = context;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Only version 1 is handled, and an upgrade from any other old version leaves the table
    	// unchanged.
    	if(oldVersion == 1){
            // Existing rows receive creation_date 0 from the column default, so the delete below
            // removes every row carried over from version 1.
            db.execSQL("ALTER TABLE " + TABLE_RECEPTIONNETWORK + " ADD COLUMN " + KEY_CREATION_DATE + " integer DEFAULT 0;");
            db.delete(TABLE_RECEPTIONNETWORK, KEY_CREATION_DATE + "=0", null);
            
            Log.w(TAG, "Upgrading from version " + oldVersion + " to " + newVersion);
            Toast.makeText(gContext, "Upgrading from version " + oldVersion + " to " + newVersion, Toast.LENGTH_LONG).show();
    	}
    }
}
