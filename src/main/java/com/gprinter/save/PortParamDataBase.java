/*
 * Keeps the port type, address and port number of each printer in one SQLite row per id. A second
 * insert for the same id replaces the first. Each call opens the database and then closes the
 * helper before returning, so no connection stays open between calls.
 */
package com.gprinter.save;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gprinter.io.PortParameters;

/**
 * Keeps the port parameters of each printer, keyed by the printer index as text.
 */
public class PortParamDataBase extends SQLiteOpenHelper {

	private static final String TABLE_NAME = "portparam";

	public PortParamDataBase(Context context) {
		super(context, "portparam.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Making id the primary key is what lets CONFLICT_REPLACE in insertPortParam overwrite a
		// row instead of adding one.
		db.execSQL("CREATE TABLE " + TABLE_NAME
				+ "(id TEXT PRIMARY KEY,type INTEGER,address TEXT,port INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insertPortParam(String id, PortParameters param) {
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("type", param.getPortType());
		cv.put("address", param.getAddress());
		cv.put("port", param.getPortNumber());
		getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, cv,
				SQLiteDatabase.CONFLICT_REPLACE);
		close();
	}

	/**
	 * The stored parameters of printer id, or new PortParameters when there are none.
	 */
	public PortParameters queryPortParamDataBase(String id) {
		PortParameters param = new PortParameters();
		Cursor cursor = getReadableDatabase().query(TABLE_NAME, null, "id=?",
				new String[] { id }, null, null, null);
		// At most one row can match the key; if none does, the fresh PortParameters is returned
		// unchanged.
		if (cursor.moveToNext()) {
			param.setPortType(cursor.getInt(cursor.getColumnIndex("type")));
			param.setAddress(cursor.getString(cursor.getColumnIndex("address")));
			param.setPortNumber(cursor.getInt(cursor.getColumnIndex("port")));
		}
		cursor.close();
		close();
		return param;
	}
}
