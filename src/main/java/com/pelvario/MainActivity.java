/*
 * Hosts two tabs, Info and Tasks, each backed by one fragment that the activity creates in
 * onCreate and that a TabListener swaps into the content area. onCreate also asks the manager to
 * start the logging service. While the activity is resumed, a receiver for the service's log
 * broadcast refreshes the Info fragment. The options menu hands each item to the manager: export,
 * clearing the history, and quick toggles for phone settings. The settings item opens the
 * preferences screen instead.
 */
package com.pelvario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvario.fragments.AlarmsFragment;
import com.pelvario.fragments.InfoFragment;
import com.pelvario.model.BatteryState;
import com.pelvario.model.PelvaRioManager;
import com.pelvario.preferences.MainPreferences;
import com.pelvario.services.PelvaRioService;

import java.io.IOException;

/**
 * Launcher activity: shows the battery info and the tasks as two action bar tabs and starts the
 * logging service.
 */
public class MainActivity extends SherlockFragmentActivity {
	/**
	 * Boolean extra that opens the Tasks tab instead of the Info tab.
	 */
	public static final String PARAM_FRAGMENT_TASKS = "fragment_tasks";

	/**
	 * Created once per onCreate and shared with the tab listeners, so switching tabs reattaches
	 * the same two instances rather than building new ones.
	 */
	private InfoFragment infoFragment;
	private AlarmsFragment alarmsFragment;

	/**
	 * Refreshes the Info tab with each state that the service logs, while its views exist.
	 */
	private BroadcastReceiver batteryLogReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The state is read from the manager, not from the broadcast's extras. getView is null
			// while the Tasks tab has replaced the Info fragment, and then the refresh is skipped.
			BatteryState bs = PelvaRioManager.getInstance(MainActivity.this).getCurrentState();
			if (bs != null && infoFragment.getView() != null)
				infoFragment.update(bs);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		infoFragment = new InfoFragment();
		alarmsFragment = new AlarmsFragment();

		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.addTab(bar.newTab().setText(R.string.tab_info)
				.setTabListener(new TabListener(infoFragment)));
		// The third argument selects this tab when the extra is true. Otherwise the first tab
		// added, Info, stays selected.
		bar.addTab(bar.newTab().setText(R.string.tab_tasks)
				.setTabListener(new TabListener(alarmsFragment)),
				getIntent().getBooleanExtra(PARAM_FRAGMENT_TASKS, false));

		// A failed start only logs and shows a toast; the activity keeps running with its tabs
		// already in place.
		try {
			PelvaRioManager.getInstance(this).startService();
		} catch (IOException e) {
			Log.e(PelvaRioManager.TAG, e.getLocalizedMessage());
			Toast.makeText(this, getString(R.string.error_save_conf),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so refreshes arrive only while the activity is
		// in the foreground. The two calls must stay paired, because unregisterReceiver throws for
		// a receiver that is not registered.
		registerReceiver(batteryLogReceiver, new IntentFilter(PelvaRioService.BATTERY_LOG));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(batteryLogReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		PelvaRioManager bim = PelvaRioManager.getInstance(this);
		boolean r = true;
		// Every item handled below leaves r true. Only ids not listed here reach the superclass,
		// which returns its own answer for items such as home.
		int id = item.getItemId();
		if (id == R.id.menu_settings) {
			startActivity(new Intent(this, MainPreferences.class));
		} else if (id == R.id.menu_export) {
			String msg;
			try {
				// Both outcomes end in one toast: the manager's message on success, such as the
				// export path, or the error text when the write throws.
				msg = bim.exportCsv();
			} catch (IOException e) {
				Log.e(PelvaRioManager.TAG, e.getLocalizedMessage());
				msg = getString(R.string.error_export);
			}
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		} else if (id == R.id.menu_clear) {
			bim.clearLogs();
		} else if (id == R.id.menu_toggle_wifi) {
			PelvaRioManager.toggleWifiStatus(this);
		} else if (id == R.id.menu_toggle_bluetooth) {
			PelvaRioManager.toggleBluetoothStatus();
		} else if (id == R.id.menu_toggle_sync) {
			PelvaRioManager.toggleAutoSyncStatus();
		} else if (id == R.id.menu_toggle_airplane) {
			PelvaRioManager.toggleAirplainModeStatus(this);
		} else if (id == R.id.menu_toggle_mobile_data) {
			// Mobile data goes through hidden platform methods, as in Alarm.execute
			try {
				bim.toggleMobileDataStatus();
			} catch (Exception e) {
				// Any failure here is only logged. String.valueOf turns a null message into the
				// text null.
				Log.e(PelvaRioManager.TAG, String.valueOf(e.getMessage()));
			}
		} else if (id == R.id.menu_toggle_sound) {
			bim.toggleSoundProfile();
		} else if (id == R.id.menu_toggle_brightness) {
			PelvaRioManager.toggleBrightnessLevel(this);
		} else {
			r = super.onOptionsItemSelected(item);
		}
		return r;
	}

	public AlarmsFragment getAlarmsFragment() {
		return alarmsFragment;
	}

	/**
	 * Shows its fragment in the content area while its tab is selected.
	 */
	private static class TabListener implements ActionBar.TabListener {
		private final Fragment fragment;

		public TabListener(Fragment fragment) {
			this.fragment = fragment;
		}

		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// The action bar commits ft after this callback, so no commit is made here. replace
			// also removes whichever fragment the other tab had shown, which is why
			// onTabUnselected has nothing to do.
			ft.replace(android.R.id.content, fragment);
		}

		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
