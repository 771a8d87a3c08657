/*
 * Wraps the reception SQLite table behind an open and close pair. open() must run before any
 * insert, delete or query, since gDB is set only there, and close() ends the session. Rows are
 * built from ReceptionNetworkItem values, and the oldest rows are dropped by creation date.
 * Cursors come back with their columns in the order given by the COLUMN_ indexes.
 */
package com.valtavia.phonesignalnotifier;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class ReceptionNetworkDatabaseAdapter {
    private static final String DATABASE_TABLE = "ReceptionNetworkDatabase";
    private static final int DATABASE_VERSION = 2;
    private static final String KEY_ID = "_id";
    private static final String KEY_STRENGTH = "strength";
    private static final String KEY_NETWORK = "network";
    private static final String KEY_CREATION_DATE = "creation_date";
    
    public static final String DATABASE_NAME = "ReceptionNetworkDataBase.db";
    /**
     * Positions of the columns in the projection used by both queries below: _id, strength,
     * network and creation_date.
     */
    public static final int COLUMN_ID = 0;
    public static final int COLUMN_STRENGTH = 1;
    public static final int COLUMN_NETWORK = 2;
    public static final int COLUMN_CREATION_DATE = 3;
    
    private SQLiteDatabase gDB;
    private Context gContext;
    private ReceptionNetworkDatabaseOpenHelper gDBhelper;
    private boolean gReadOnly;

    public ReceptionNetworkDatabaseAdapter(Context context) {
        gContext = context;
        gReadOnly = false;
        gDBhelper = new ReceptionNetworkDatabaseOpenHelper(gContext, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    public ReceptionNetworkDatabaseAdapter(Context context, boolean ReadOnly) {
        gContext = context;
        gReadOnly = ReadOnly;
        gDBhelper = new ReceptionNetworkDatabaseOpenHelper(gContext, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    public void close() {
        gDB.close();
    }
    
    /**
     * In writable mode, a failure to open for writing falls back to a readable handle; in
     * read-only mode the same readable open is simply tried twice.
     */
    public void open() throws SQLiteException {
        if (gReadOnly) {
            try {
            	gDB = gDBhelper.getReadableDatabase();
            } catch (SQLiteException ex) {
            	gDB = gDBhelper.getReadableDatabase();
            }
        } else {
            try {
            	gDB = gDBhelper.getWritableDatabase();
            } catch (SQLiteException ex) {
            	gDB = gDBhelper.getReadableDatabase();
            }
        }
    }
    
    public long insertReceptionNetworkItem(ReceptionNetworkItem networks) {
        ContentValues newItemValues = new ContentValues();
    
    	newItemValues.put(KEY_STRENGTH, networks.getSignalStrength());
    	newItemValues.put(KEY_NETWORK, networks.getNetwork());
    	newItemValues.put(KEY_CREATION_DATE, networks.getCreationDate());
    
        // Returns the new row id, or -1 when SQLite reports an error.
        return gDB.insert(DATABASE_TABLE, null, newItemValues);
    }
    
    public boolean removeExcessiveReceptionNetworkItem() {    	
    	// Deletes every row that shares the smallest creation_date, so ties remove several rows.
    	// On an empty table MIN is NULL, nothing matches and the result is false.
    	return gDB.delete(DATABASE_TABLE,
    			KEY_CREATION_DATE + "= (SELECT MIN(" + KEY_CREATION_DATE + ") FROM " + DATABASE_TABLE + ");", null) > 0;
    }
    
    public Cursor getAllReceptionNetworkItemsCursor() {
        return gDB.query(DATABASE_TABLE,
                new String[] { KEY_ID, KEY_STRENGTH, KEY_NETWORK,KEY_CREATION_DATE },
                null, null, null, null, null);
    }
    
    public Cursor setCursorToReceptionNetworkItem(int rowIndex) throws SQLiteException {
        Cursor c = gDB.query(true,
                             DATABASE_TABLE,
                             new String[]{KEY_ID, KEY_STRENGTH, KEY_NETWORK, KEY_CREATION_DATE},
                            KEY_ID + "=" + rowIndex,
                            null, null, null, null, null);
        // A missing row yields null instead of an empty cursor, and the empty cursor is closed
        // first; a non-null result is positioned on its row and the caller must close it.
        if ((c == null) || (c.getCount() == 0) || (!c.moveToFirst()))
        {
            if(c != null)
                c.close();
            c = null;
        }
        return c;
    }
}
