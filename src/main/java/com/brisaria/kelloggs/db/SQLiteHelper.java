package com.brisaria.kelloggs.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's SQLite store; its tables are made by the callers of Database, from their schemas. */
public class SQLiteHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "KelloggsDB";
	/**
	 * onUpgrade does nothing, so raising this number leaves existing tables as they are.
	 */
	private static final int DATABASE_VERSION = 1;

	public SQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
