/*
 * Creates and versions the SQLite database with two tables: one row per battery reading in
 * history, and one row per configured alarm. The public column-name constants let queries use the
 * same names as the schema. Upgrading drops both tables and recreates them empty.
 */
package com.pelvario.utilities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * Data Base helper to access the DB on SQLite
 */
public class DBHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "battery_indicator.db";

	/**
	 * Raising this makes onUpgrade run on existing installs, which deletes all stored history and
	 * alarms.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Column names are shared across both tables; ENABLED through RINGTONE belong to the alarm
	 * table, and the ones before them belong to history.
	 */
	public static final String TABLE_HISTORY = "history", DATE = "date", CHARGE_STATUS = "charge_status",
			BATTERY_LEVEL = "battery_level", TEMPERATURE = "temperature",
			HEALTH = "health", ACTION = "action", VOLTAGE = "voltage",

			TABLE_ALARM = "alarm", ENABLED = "enabled", ALARM_TYPE = "type",
			SYNC = "auto_sync", BRIGHTNESS = "brightness", BLUETOOTH = "bluetooth",
			WIFI = "wifi", MOBILE_DATA = "mobile_data",	AIRPLANE = "airplane",
			SOUND = "sound", THRESHOLD = "threshold", RINGTONE = "ringtone";

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// History keeps the date as an INTEGER, temperature and voltage as REAL, and the rest as
		// INTEGER codes, all NOT NULL.
		db.execSQL("CREATE TABLE " + TABLE_HISTORY + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ DATE + " INTEGER NOT NULL," + CHARGE_STATUS + " INTEGER NOT NULL,"
				+ BATTERY_LEVEL + " INTEGER NOT NULL," + TEMPERATURE + " REAL NOT NULL,"
				+ HEALTH + " INTEGER NOT NULL," + ACTION + " INTEGER NOT NULL,"
				+ VOLTAGE + " REAL NOT NULL);");

		// Switch-style settings are stored as INTEGER. THRESHOLD is the only column that may be
		// null.
		db.execSQL("CREATE TABLE " + TABLE_ALARM + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ ENABLED + " INTEGER NOT NULL," + ALARM_TYPE + " TEXT NOT NULL,"
				+ SYNC + " INTEGER NOT NULL," + BRIGHTNESS + " INTEGER NOT NULL,"
				+ BLUETOOTH + " INTEGER NOT NULL,"
				+ WIFI + " INTEGER NOT NULL," + MOBILE_DATA + " INTEGER NOT NULL,"
				+ AIRPLANE + " INTEGER NOT NULL," + SOUND + " INTEGER NOT NULL,"
				+ THRESHOLD + " INTEGER," + RINGTONE + " TEXT NOT NULL);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping first is required because onCreate uses plain CREATE TABLE, which fails if a
		// table already exists.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALARM);
		onCreate(db);
	}

}
