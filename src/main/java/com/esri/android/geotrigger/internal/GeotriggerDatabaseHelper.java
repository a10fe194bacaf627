/*
 * Opens the geotrigger.db SQLite file at schema version 1 through Android's SQLiteOpenHelper,
 * which calls onCreate for a new file and onUpgrade when the stored version is lower. onCreate
 * builds the fixes table, while onUpgrade hands the old and new versions to each registered
 * DatabaseMigration in array order and ignores their boolean results.
 */
package com.esri.android.geotrigger.internal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite helper for Geotrigger database. Ensures that tables are created, migrations are applied etc.
 */
public final class GeotriggerDatabaseHelper extends SQLiteOpenHelper {

	public GeotriggerDatabaseHelper (Context context) {
		// Raising this version number is what makes SQLiteOpenHelper call onUpgrade on an existing
		// file.
		super(context, "geotrigger.db", null, 1);
	}

	/**
	 * With this array empty, onUpgrade runs no statements and the schema stays as created.
	 */
	private DatabaseMigration[] migrations = new DatabaseMigration[0];

	/**
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		createTables(database);
	}

	/**
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		runMigrations(database, oldVersion, newVersion);
	}

	private void runMigrations(SQLiteDatabase database, int oldVersion, int newVersion) {
        for (DatabaseMigration migration : migrations) {
            migration.migrate(database, oldVersion, newVersion);
        }
	}
	
	private void createTables(SQLiteDatabase database) {
		// IF NOT EXISTS lets this statement run against a file that already has the table without
		// throwing.
		database.execSQL("CREATE TABLE IF NOT EXISTS fixes (" +
				"_id INTEGER PRIMARY KEY," +
			    "provider TEXT," +
			    "latitude REAL," +
			    "longitude REAL," +
			    "speed REAL," +
			    "altitude REAL," +
			    "accuracy REAL," +
			    "verticalAccuracy REAL," +
			    "bearing REAL," +
                "battery INTEGER," +
                "batteryState STRING," +
			    "fix_sent BOOLEAN DEFAULT 0," +
			    "timestamp INTEGER," +
			    "minTime INTEGER," +
			    "minDistance REAL," +
			    "properties TEXT," +
			    "trackingProfile TEXT" +
			  ");");
	}
}
