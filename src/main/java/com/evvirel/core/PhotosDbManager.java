/*
 * Keeps one SQLite table of face photo records, each found by the pair of faceid and size and
 * carrying creation, update and access times. The constructor opens a writable database and holds
 * it in db, which every other method reuses without closing it. Cleanup works by cutoff: rows
 * whose timeaccess is at or before the given value are listed or deleted.
 */
package com.evvirel.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.evvirel.model.PhotoFace;

import java.util.ArrayList;

public class PhotosDbManager extends SQLiteOpenHelper 
						  implements BaseColumns {

	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "photosdb05.db";

	private SQLiteDatabase db;
	
	// Create PhotosDbManager Instance
	public PhotosDbManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		// Opening the writable database here runs onCreate when the file is new, so the table
		// exists before any other method is called.
		db = super.getWritableDatabase();
	}
	
	// Create DB
	@Override
	public void onCreate(SQLiteDatabase db) {
		// This column order fixes the indexes that getPhoto and getUnusedPhotos read after SELECT
		// *: 0 id, 1 size, 2 faceid, 3 timecreate, 4 timeupdate, 5 timeaccess.
		db.execSQL("CREATE TABLE faces_photos (id INTEGER PRIMARY KEY, size INT, faceid INT, timecreate LONG, timeupdate LONG, timeaccess LONG);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/*
	 *  ADD PHOTO
	 */
	public boolean addPhoto(PhotoFace pf){
		
		ContentValues values = new ContentValues();
		
		//id is auto
		values.put("size", pf.size);
		values.put("faceid", pf.faceId);
		values.put("timecreate", pf.timeCreate);
		values.put("timeupdate", pf.timeUpdate);
		values.put("timeaccess", pf.timeAccess);
		
		
		// id is left out of values so SQLite assigns it; insert returns -1 only when the row could
		// not be written.
		if(db.insert("faces_photos", "id", values) == -1) {
			return false;
		} else {
			return true;
		}
		
	}
	
	/*
	 *  SEE IF PHOTO EXISTS
	 */
	public boolean photoExists(int size,int faceid) {
		
		StringBuilder sql = new StringBuilder(100);
		sql.append("SELECT id FROM faces_photos")
		   .append(" WHERE faceid="+faceid)
		   .append(" AND size="+size);
		
		Cursor cursor = db.rawQuery(sql.toString(), null);
		int tot = cursor.getCount();
		cursor.close();
		
		return (tot > 0);
	}
	
	/*
	 *  UPDATE PHOTO
	 * 
	 */
	public boolean updatePhoto(PhotoFace pf){
		
		ContentValues values = new ContentValues();
		
		//id is auto
		values.put("size", pf.size);
		values.put("faceid", pf.faceId);
		values.put("timecreate", pf.timeCreate);
		values.put("timeupdate", pf.timeUpdate);
		values.put("timeaccess", pf.timeAccess);
		
		
		// Every row matching faceid and size is overwritten; update returns a row count, so the
		// result is true even when no row matched.
		if(db.update("faces_photos",values," faceid="+pf.faceId+" AND size="+pf.size, null) == -1) {
			return false;
		} else {
			return true;
		}
	}
	
	/*
	 *  GET PHOTO
	 */
	public PhotoFace getPhoto(int size, int faceid) {
		
		StringBuilder sql = new StringBuilder(100);
		sql.append("SELECT * FROM faces_photos")
		   .append(" WHERE faceid="+faceid)
		   .append(" AND size="+size);
		
		Cursor cursor = db.rawQuery(sql.toString(), null);
		int tot = cursor.getCount();

		PhotoFace pf = null;
		
		// Only the first matching row is read; no match leaves pf null.
		if (tot > 0) {
			cursor.moveToFirst();
			
			pf = new PhotoFace();
			pf.id = cursor.getInt(0);
			pf.size = cursor.getInt(1);
			pf.faceId = cursor.getInt(2);
			pf.timeCreate = cursor.getLong(3);
			pf.timeUpdate = cursor.getLong(4);
			pf.timeAccess = cursor.getLong(5);
		}
		cursor.close();
		
		return pf; // Return null if not found in cursor
	}
	
	/*
	 * GET PHOTOS THAT HAVE EXPIRED
	 */
	public ArrayList<PhotoFace> getUnusedPhotos(long dateExpire) {
		
		ArrayList<PhotoFace> photos = new ArrayList<PhotoFace>();
		
		StringBuilder sql = new StringBuilder(100);
		sql.append("SELECT * FROM faces_photos")
		   .append(" WHERE timeaccess<="+dateExpire);

		Cursor cursor = db.rawQuery(sql.toString(), null);
		int tot = cursor.getCount();

		PhotoFace pf = null;

		if (tot > 0) {
			cursor.moveToFirst(); // Initialize
		}
		
		// Runs tot times from the first row, reading and then advancing; with tot 0 the cursor is
		// never read.
		for (int i=1; i<=tot; i++) //Loop cursor
		{		
			pf = new PhotoFace();
			pf.id = cursor.getInt(0);
			pf.size = cursor.getInt(1);
			pf.faceId = cursor.getInt(2);
			pf.timeCreate = cursor.getLong(3);
			pf.timeUpdate = cursor.getLong(4);
			pf.timeAccess = cursor.getLong(5);
			
			photos.add(pf); //Add PhotoFace to photos list
			cursor.moveToNext(); //At the next position/record in the cursor
		}
		
		cursor.close();
		return photos;
		
	}
	
	/*
	 * DELETE PHOTO
	 */
	public void deletePhoto(int size, int faceid) {
		StringBuilder sql = new StringBuilder(100);
		sql.append("DELETE FROM faces_photos")
		   .append(" WHERE faceid="+faceid)
		   .append(" AND size="+size);
		db.execSQL(sql.toString());
	}
	
	/*
	 * DELETE PHOTOS THAT HAVE EXPIRED
	 */
	public void deleteUnusedPhotos(long dateExpire) {
		// The cutoff is inclusive as in getUnusedPhotos, so for the same dateExpire this deletes
		// the rows that call lists.
		StringBuilder sql = new StringBuilder(100);
		sql.append("DELETE FROM faces_photos")
		   .append(" WHERE timeaccess<="+dateExpire);
		db.execSQL(sql.toString());
	}
}
