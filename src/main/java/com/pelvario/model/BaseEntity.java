/*
 * Base for database-backed models: subclasses supply the row values and table name, and save()
 * inserts or updates the row through a DBHelper. canSave acts as a dirty flag; new objects and
 * setters set it, and a successful write clears it.
 */
package com.pelvario.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelvario.utilities.DBHelper;

public abstract class BaseEntity {
	public final static int DEF_ID = -1;
	protected long id;

	protected Context context;

	protected DBHelper batteryIndicatorDB;
	protected final String MSG_ERROR_NO_DATA = "No data to save";

	protected boolean canSave;

	public BaseEntity(long id, Context context) {
		this.id = id;
		this.context = context;
		canSave = false;
		this.batteryIndicatorDB = new DBHelper(context);
	}

	public BaseEntity(Context context) {
		this.context = context;
		this.batteryIndicatorDB = new DBHelper(context);
		canSave = true;
		id = DEF_ID;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}


	/**
	 * Rows with an id above 0 are updated by _id; otherwise the row is inserted and its new id
	 * kept, so a second save() updates it. Throws when nothing has changed; a failed insert leaves
	 * canSave set.
	 */
	public final void save() throws Exception {

		if (!canSave) {
			throw new Exception(MSG_ERROR_NO_DATA);
		}

		SQLiteDatabase db = batteryIndicatorDB.getWritableDatabase();

		ContentValues values = getContentValues();
		if (id > 0) {

			String where = "_id = " + id;
			db.update(getTable(), values, where, null);

		} else {
			id = db.insertOrThrow(getTable(), null, values);
		}
		batteryIndicatorDB.close();
		canSave = false;
	}
	
	protected abstract ContentValues getContentValues();
	
	protected abstract String getTable();
}
