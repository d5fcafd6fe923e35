/*
 * Tests PelvaRioService. Once started, each battery broadcast becomes a BatteryState that is
 * stored in the history table, held as the manager's current state, shown in the notification and
 * announced with BATTERY_LOG. Other tests check how the plug action is derived from the previous
 * state and that a repeated start command does not double logging. They also check that saving a
 * state again rewrites its row and that starting the service purges old history. Rows are read
 * straight from the database through DBHelper.
 */
package com.pelvario.services;

import static com.pelvario.TestHelper.batteryChanged;
import static com.pelvario.TestHelper.deliver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;

import com.pelvario.TestHelper;
import com.pelvario.model.BatteryState;
import com.pelvario.model.PelvaRioManager;
import com.pelvario.utilities.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PelvaRioServiceTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestHelper.resetSingletons();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void batteryBroadcastIsLoggedShownAndAnnounced() {
		TestHelper.startService();
		// Temperature 285 and voltage 4200 are stored as 28.5 and 4.2, so the broadcast values are
		// tenths of a degree and millivolts. Being plugged into AC records the plugged action.
		deliver(batteryChanged(57, BatteryManager.BATTERY_PLUGGED_AC, 285, 4200,
				BatteryManager.BATTERY_HEALTH_GOOD, "Li-ion"));

		Cursor c = new DBHelper(app).getReadableDatabase().rawQuery(
				"SELECT battery_level, charge_status, temperature, voltage, action FROM history", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(57, c.getInt(0));
		assertEquals(BatteryManager.BATTERY_PLUGGED_AC, c.getInt(1));
		assertEquals(28.5f, c.getFloat(2), 0.001f);
		assertEquals(4.2f, c.getFloat(3), 0.001f);
		assertEquals(BatteryState.ACTION_PLUGGED, c.getInt(4));
		c.close();

		deliver(batteryChanged(58, BatteryManager.BATTERY_PLUGGED_AC, 285, 4200,
				BatteryManager.BATTERY_HEALTH_GOOD, "Li-ion"));
		BatteryState current = PelvaRioManager.getInstance(app).getCurrentState();
		assertEquals(58, current.getBatteryLevel());
		assertEquals(2, PelvaRioManager.getInstance(app).getHistory().size());
		// The technology string is read from a static field, not from the state instance.
		assertEquals("Li-ion", BatteryState.technology);
		assertNotNull(TestHelper.batteryNotification(app));
		boolean announced = false;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			announced |= PelvaRioService.BATTERY_LOG.equals(i.getAction());
		assertTrue(announced);
	}

	@Test
	public void plugActionComparesWithThePreviousState() {
		TestHelper.startService();
		PelvaRioManager bim = PelvaRioManager.getInstance(app);
		// Each step is compared with the reading before it. The first reading on battery counts as
		// unplugged, an unchanged plug gives none, and a switch from USB to AC still counts as
		// plugged.
		int[][] plugAndAction = {
				{ 0, BatteryState.ACTION_UNPLUGGED }, // first reading on battery
				{ 0, BatteryState.ACTION_NONE },
				{ BatteryManager.BATTERY_PLUGGED_USB, BatteryState.ACTION_PLUGGED },
				{ BatteryManager.BATTERY_PLUGGED_AC, BatteryState.ACTION_PLUGGED },
				{ 0, BatteryState.ACTION_UNPLUGGED } };
		for (int[] step : plugAndAction) {
			deliver(batteryChanged(50, step[0], 250, 4000, BatteryManager.BATTERY_HEALTH_GOOD, "Li-ion"));
			assertEquals(step[1], bim.getCurrentState().getAction());
		}
	}

	@Test
	public void aSecondStartCommandLogsEachBroadcastOnce() {
		// One service gets two start commands; the single history row shows the broadcast is still
		// logged only once.
		Robolectric.buildService(PelvaRioService.class).create().startCommand(0, 1).startCommand(0, 2);
		deliver(batteryChanged(57, 0, 285, 4200, BatteryManager.BATTERY_HEALTH_GOOD, "Li-ion"));

		Cursor c = new DBHelper(app).getReadableDatabase().rawQuery("SELECT date FROM history", null);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void aSavedStateIsSavedAgainWhenItsPlugOrHealthChanges() throws Exception {
		BatteryState state = new BatteryState(app, 0, 1000L, 50, 25f, 4f, BatteryManager.BATTERY_HEALTH_GOOD, 0);
		state.save();
		state.setChargeStatus(BatteryManager.BATTERY_PLUGGED_USB);
		state.save();
		state.setHealth(BatteryManager.BATTERY_HEALTH_OVERHEAT);
		state.save();

		// The first row read back carries the last plug and health values, so the later saves
		// reach the row the first save wrote.
		Cursor c = new DBHelper(app).getReadableDatabase().rawQuery("SELECT charge_status, health FROM history", null);
		c.moveToFirst();
		assertEquals(BatteryManager.BATTERY_PLUGGED_USB, c.getInt(0));
		assertEquals(BatteryManager.BATTERY_HEALTH_OVERHEAT, c.getInt(1));
		c.close();
	}

	@Test
	public void startingTheServicePurgesHistoryOlderThanThirtyDays() {
		SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
		long day = 86400000L;
		// One row is 31 days old and one is 29. Starting the service purges only the older one,
		// leaving a single row.
		for (long age : new long[] { 31 * day, 29 * day }) {
			ContentValues row = new ContentValues();
			row.put("date", System.currentTimeMillis() - age);
			row.put("charge_status", 0);
			row.put("battery_level", 50);
			row.put("temperature", 25f);
			row.put("health", 2);
			row.put("action", 0);
			row.put("voltage", 4f);
			db.insert("history", null, row);
		}
		db.close();

		TestHelper.startService();

		Cursor c = new DBHelper(app).getReadableDatabase().rawQuery("SELECT date FROM history", null);
		assertEquals(1, c.getCount());
		c.close();
	}
}
