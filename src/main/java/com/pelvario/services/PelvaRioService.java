/*
 * Runs in the background and turns each battery-changed broadcast into a logged BatteryState.
 * onCreate gets the manager and then registers the receiver, and onDestroy unregisters it and
 * clears the running-when-shutdown flag. For each broadcast, the state is classified as plugged,
 * unplugged or unchanged against the manager's last state, then saved and registered. A
 * BATTERY_LOG broadcast follows, and finally any alarm matching the state runs. onStartCommand
 * cleans the history and asks the system to restart the service if it is killed.
 */
package com.pelvario.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.pelvario.R;
import com.pelvario.model.Alarm;
import com.pelvario.model.BatteryState;
import com.pelvario.model.PelvaRioManager;
import com.pelvario.utilities.SystemConfiguration;

import java.io.IOException;

/**
 * This class is the service that runs in background and logs battery state
 * changes. It is also started when the device is booted, if auto start is
 * enabled. On destroy, this service will make sure that it is removed from
 * reading battery state changes.
 */
public class PelvaRioService extends Service {
	/**
	 * Action of the broadcast sent after each state is stored, so open screens can refresh.
	 */
	public static final String BATTERY_LOG = "Battery Log";

	private PelvaRioManager bim;

	private BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each extra falls back to -1 when it is absent from the intent.
			int action, health = intent.getIntExtra(
					BatteryManager.EXTRA_HEALTH, -1);
			int battery_level = intent.getIntExtra(
					BatteryManager.EXTRA_LEVEL, -1);
			int chargePlug = intent.getIntExtra(
					BatteryManager.EXTRA_PLUGGED, -1);
			// Read before registerLog stores the new state, so it is the previous reading.
			BatteryState last = bim.getCurrentState();

			// 0: plug state unchanged, 1: plugged in, 2: unplugged
			if (last != null) {
				if (chargePlug == last.getChargeStatus())
					action = BatteryState.ACTION_NONE;
				else if (chargePlug == 0)
					action = BatteryState.ACTION_UNPLUGGED;
				else
					action = BatteryState.ACTION_PLUGGED;
			} else {
				// With no earlier state, the first reading counts as a plug change: plug value 0
				// gives unplugged, and any other value gives plugged.
				if (chargePlug == 0)
					action = BatteryState.ACTION_UNPLUGGED;
				else
					action = BatteryState.ACTION_PLUGGED;
			}

			BatteryState.technology = intent.getExtras().getString(
					BatteryManager.EXTRA_TECHNOLOGY);
			// The integer extra is divided by ten, so 287 becomes 28.7. Below, voltage is divided
			// by a thousand, so 4123 becomes 4.123.
			float temperature = intent.getIntExtra(
					BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
			float voltage = intent.getIntExtra(
					BatteryManager.EXTRA_VOLTAGE, 0) / 1000f;

			BatteryState state = new BatteryState(context, chargePlug,
					System.currentTimeMillis(), battery_level, temperature,
					voltage, health, action);

			try {
				state.save();
				bim.registerLog(state);

				// Reached only if both save and registerLog succeed, so listeners are not told
				// about a state that failed to store.
				Intent i = new Intent();
				i.setAction(BATTERY_LOG);
				getBaseContext().sendBroadcast(i);
			} catch (Exception e) {
				Log.d(PelvaRioManager.TAG, String.valueOf(e.getMessage()));
				Toast.makeText(context, context.getString(R.string.error_save_log),
						Toast.LENGTH_SHORT).show();
			}

			// The alarm check runs whether or not storing succeeded.
			Alarm alarm;
			if ((alarm = bim.getAlarmMatchingState(state)) != null)
				alarm.execute(PelvaRioService.this);
		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(batteryChangedReceiver);
		try {
			SystemConfiguration.getInstance(this).setRunningWhenShutdown(false);
		} catch (IOException e) {
			Log.e(PelvaRioManager.TAG, e.getMessage());
			Toast.makeText(this, getString(R.string.error_save_conf),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before the receiver is registered, because the receiver uses bim on every
		// broadcast.
		bim = PelvaRioManager.getInstance(getBaseContext());
		IntentFilter ifilterBatteryChanged = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryChangedReceiver, ifilterBatteryChanged);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		bim.cleanHistory();
		// START_STICKY asks the system to recreate the service after it is killed, and each start
		// cleans the history again.
		return START_STICKY;
	}
}
