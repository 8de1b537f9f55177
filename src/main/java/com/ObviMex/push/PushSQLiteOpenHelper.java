/*
 * Creates the logdata table that DvrPush writes and reads. Its column names match DvrPush's
 * constants, and DvrPush trims the table to 300 rows.
 */
package com.ObviMex.push;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PushSQLiteOpenHelper extends SQLiteOpenHelper{

	public PushSQLiteOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// With autoincrement, _id values only grow and are never reused, which DvrPush's trimming
		// by largest _id relies on.
		String query = "create table logdata"
				+ "(_id integer primary key autoincrement, "
				+ "mac text not null, "
				+ "logcode integer, "
				+ "time integer, "
				+ "data1 integer, "
				+ "data2 integer, "
				+ "data3 integer, "
				+ "data4 integer);";
		db.execSQL(query);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
}
