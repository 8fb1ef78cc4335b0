/*
 * A SQLite helper for a single icons_photos table that records icon metadata by URL. The
 * constructor opens the writable database once, and every helper method uses that handle.
 * iconExists and getPhoto look rows up by URL, addNewIcon inserts a row, updateIcon rewrites the
 * row with the icon's myid, and getNextIndex counts the rows. onUpgrade does nothing, so raising
 * the version keeps the existing table as it is.
 */
package com.evvirel.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.evvirel.model.PhotoIcon;

public class IconsDbManager extends SQLiteOpenHelper implements BaseColumns {

/* Database */
public static final String DATABASE_NAME = "icons.db";
public static final int DATABASE_VERSION = 1;

private SQLiteDatabase db;

public IconsDbManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, version);
    // Opening the database here makes onCreate run on first use, so the table exists before any
    // helper method is called.
    db = super.getWritableDatabase();
}

@Override
public void onCreate( SQLiteDatabase sqLiteDatabase) {
    // The icon's own id goes into myid, and addNewIcon never sets the id column. getPhoto reads
    // the columns by position, so their order here must match its indexes.
    sqLiteDatabase.execSQL("CREATE TABLE icons_photos " +
            "( id LONG PRIMARY KEY,  myid LONG,  name TEXT,  url TEXT, " +
            " timecreate LONG,  timeupdate LONG,  timeaccess LONG);");
}

@Override
public void onUpgrade( SQLiteDatabase sqLiteDatabase, int i, int i1) { }

//HELPER

public boolean iconExists( String url ) {
    // URL matching uses LIKE with a bound parameter, so the URL is never spliced into the SQL. A %
    // or _ inside the URL still acts as a wildcard.
    StringBuilder sb = new StringBuilder(100);
    sb.append("SELECT myid FROM icons_photos")
            .append(" WHERE url LIKE ?");

    Cursor cursor = db.rawQuery(sb.toString(), new String[] { url });
    int tot = cursor.getCount();
    cursor.close();

    return tot>0;
}

public long getNextIndex() {
    String q = "SELECT myid FROM icons_photos";
    Cursor cursor = db.rawQuery(q, null);
    // Returns the current row count, for example 3 when three icons are stored.
    long id = cursor.getCount();
    cursor.close();

    return id;
}

public long addNewIcon( PhotoIcon pf ) {
    //storing
    ContentValues values = new ContentValues();
    values.put("myid", pf.id);
    values.put("name", pf.name);
    values.put("url", pf.url);
    values.put("timecreate", pf.timeCreate);
    values.put("timeupdate", pf.timeUpdate);
    values.put("timeaccess", pf.timeAccess);

    //Insert record
    long result = db.insert("icons_photos", null, values);

    return result;
}

public boolean updateIcon( PhotoIcon pf ) {
    ContentValues values = new ContentValues();

    values.put("name", pf.name);
    values.put("url", pf.url);
    values.put("timecreate", pf.timeCreate);
    values.put("timeupdate", pf.timeUpdate);
    values.put("timeaccess", pf.timeAccess);

    // The row is chosen by myid, so pf.id must hold the value stored by addNewIcon.
    return db.update("icons_photos", values, " myid="+pf.id, null)!=-1;
}

public PhotoIcon getPhoto( String url ) {
    PhotoIcon pf = null;

    StringBuilder sb = new StringBuilder(100);
    sb.append("SELECT * FROM icons_photos")
      .append(" WHERE url LIKE ?");

    Cursor cursor = db.rawQuery(sb.toString(), new String[] { url });

    if( cursor.getCount()>0 ) {
        cursor.moveToFirst();
        pf = new PhotoIcon();

        // Index 1 is myid, so pf.id receives the icon's own id and not the id column. Only the
        // first row matching the URL is read.
        pf.id = cursor.getLong(1);
        pf.name = cursor.getString(2);
        pf.url = cursor.getString(3);
        pf.timeCreate = cursor.getLong(4);
        pf.timeUpdate = cursor.getLong(5);
        pf.timeAccess = cursor.getLong(6);
    }
    cursor.close();

    return pf;
}

}
