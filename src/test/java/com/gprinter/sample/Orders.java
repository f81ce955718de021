/*
 * Reads and inserts rows of the app's history table through MyDatabaseHepler, so tests use the
 * same schema as the screens. Every call opens a new writable database, and rows come back in _id
 * order, so the order of insertion is the order of reading.
 */
package com.gprinter.sample;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gprinter.sqlite.MyDatabaseHepler;

import org.robolectric.RuntimeEnvironment;

/** The saved orders, read and written through the app's own database helper. */
final class Orders {

	private Orders() {
	}

	private static SQLiteDatabase db() {
		return new MyDatabaseHepler(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	/** The history table's rows, oldest first. */
	static Cursor all() {
		return db().query("history", null, null, null, null, null, "_id");
	}

	static int count() {
		Cursor cursor = all();
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** Column of the last saved row. */
	static String last(String column) {
		Cursor cursor = all();
		// Expects at least one saved row; callers always save or insert one first.
		cursor.moveToLast();
		String value = cursor.getString(cursor.getColumnIndex(column));
		cursor.close();
		return value;
	}

	/** A saved order of one purchase row and, when returned is true, one return row. */
	static void insert(String order, String customer, String good, boolean returned) {
		// Each order has one purchase row of 2 at 5, total 10; when returned is true, a return row
		// of 1 at 3 gives -3 and the net falls from 10 to 7. The date column repeats the order
		// key.
		ContentValues cv = new ContentValues();
		cv.put("orders", order);
		cv.put("customer", customer);
		cv.put("date", order);
		cv.put("goods", good);
		cv.put("number", "2");
		cv.put("price", "5");
		cv.put("total", "10");
		cv.put("goodnumber", "2");
		cv.put("pricetotal", "10");
		cv.put("realpricetotal", returned ? "7" : "10");
		if (returned) {
			cv.put("regoods", "退" + good);
			cv.put("renumber", "1");
			cv.put("reprice", "3");
			cv.put("retotal", "-3");
			cv.put("regoodnumber", "1");
			cv.put("repricetotal", "-3");
		}
		db().insert("history", null, cv);
	}
}
