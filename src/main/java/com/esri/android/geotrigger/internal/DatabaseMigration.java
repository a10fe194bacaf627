package com.esri.android.geotrigger.internal;

import android.database.sqlite.SQLiteDatabase;

/**
 * Interface for performing SQL migrations between version numbers. Migration classes must implement this and be added to the Database helper. Ex:
 * <pre>
 * public class Migrate implements DatabaseMigration {
 *    public boolean migrate(SQLiteDatabase database, int currentVersion, int newVersion) {
 *        String migrationSql = null;
 *
 *        // specific version migration
 *        // (to#)
 *        if (currentVersion == 5 && newVersion == 6) {
 *            migrationSql = "ALTER TABLE Foo ADD COLUMN baz TEXT";
 *        }
 *
 *        // generic-catch-all (to#)
 *        switch (newVersion) {
 *        case 6:
 *            migrationSql = "ALTER TABLE Foo ADD COLUMN bar TEXT";
 *            break;
 *        default:
 *            break;
 *        }
 *
 *        if (!TextUtils.isEmpty(migrationSql)) {
 *            database.execSQL(migrationSql);
 *            return true;
 *        }
 *
 *        return false;
 *    }
 * }
 * </pre>
 */
interface DatabaseMigration {
	/**
	 * Run the migration and return a status in the form of a boolean.
	 * @param database the open physical database file
	 * @param currentVersion current db version
	 * @param newVersion the new db version to update to
	 * @return true if migration was run and successful; false otherwise
	 */
	boolean migrate(SQLiteDatabase database, int currentVersion, int newVersion);
}
