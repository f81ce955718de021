/*
 * Backs order records with one SQLite table in its own database file, created on first open and
 * dropped and rebuilt when the schema version rises.
 */
package com.gprinter.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MyDatabaseHepler extends SQLiteOpenHelper{

	private static final String TABLE_NAME = "history";
	private static final String DB_NAME = "notepad.db";
	/**
	 * Raising this makes onUpgrade run on existing installs, which deletes every stored row.
	 */
	private static final int DB_VERSION = 1;
    
	/**
	 * Every column but _id is TEXT, so amounts such as price are stored as strings.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
			+ "(_id  INTEGER PRIMARY KEY,orders TEXT,customer TEXT,date TEXT," +
			"goods TEXT,price TEXT,number TEXT,total TEXT,goodnumber TEXT," +
			"pricetotal TEXT,regoods TEXT,reprice TEXT,renumber TEXT," +
			"retotal TEXT,regoodnumber TEXT,repricetotal TEXT," +
			"realpricetotal TEXT," +
			"address TEXT,phone TEXT,mobile TEXT,bank TEXT,name TEXT,banknum TEXT)";
	
	private static final String DROP_TABLE ="DROP TABLE IF EXISTS " + TABLE_NAME;
	 
	//构造函数
	public MyDatabaseHepler(Context context) {
		// SQLiteOpenHelper defers opening until the first readable or writable database request,
		// which triggers onCreate or onUpgrade.
		super(context, DB_NAME, null, DB_VERSION);
		System.out.println("--------------------数据库创建成功!!");
	}
	
	//创建数据库表
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
		System.out.println("------------------------数据表创建成功!!");
		Log.e("test","chuangjianchenggong");
	}
	
	

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping before recreating discards old rows instead of migrating them.
		db.execSQL(DROP_TABLE);
		System.out.println("-------------------------数据表更新成功!!");
		onCreate(db);		
	}
	
	

}
