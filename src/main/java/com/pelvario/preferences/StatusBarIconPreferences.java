/*
 * Shows two seek-bar preferences for the red and yellow battery thresholds and keeps them
 * consistent with the rest of the app. The static getters read the same default SharedPreferences
 * keys, with fallbacks of 10 and 40, so other classes can get the values without this screen being
 * open. While the screen is resumed, it listens for changes, pushes each new value into
 * SystemConfiguration, and raises the yellow minimum to one above red. onCreate must set sp before
 * onResume registers the listener.
 */
package com.pelvario.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelvario.MainActivity;
import com.pelvario.R;
import com.pelvario.utilities.SystemConfiguration;

/**
 * Status bar icon configuration activity This activity displays the
 * SeekBarPreference needed to changed the thresholds required by the status bar
 * applet.
 */
public class StatusBarIconPreferences extends SherlockPreferenceActivity
		implements OnSharedPreferenceChangeListener {
	private SharedPreferences sp;
	private ColorSeekBarPreference yellowThreshold;
	private ColorSeekBarPreference redThreshold;

	/**
	 * These fallbacks are used both by the static getters and by the change listener, so a missing
	 * key reads the same everywhere.
	 */
	private static final int DEF_RED_THRESHOLD = 10, DEF_YELLOW_THRESHOLD = 40;
	/**
	 * These keys must match the preference keys in R.xml.status_bar_icon, because findPreference
	 * looks the widgets up by them.
	 */
	private static final String KEY_RED_THRESHOLD = "red_threshold",
			KEY_YELLOW_THRESHOLD = "amber_threshold";

	public static int getYellowThreshold(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getInt(
				KEY_YELLOW_THRESHOLD, DEF_YELLOW_THRESHOLD);
	}

	public static int getRedThreshold(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getInt(
				KEY_RED_THRESHOLD, DEF_RED_THRESHOLD);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.status_bar_icon);

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		sp = getPreferenceScreen().getSharedPreferences();

		redThreshold = (ColorSeekBarPreference) findPreference(KEY_RED_THRESHOLD);
		// Red can go up to 30 and yellow up to 50, so even the highest red value leaves room for
		// yellow above it.
		redThreshold.setMaximum(30);
		yellowThreshold = (ColorSeekBarPreference) findPreference(KEY_YELLOW_THRESHOLD);
		yellowThreshold.setMaximum(50);
		// The minimum starts one above the stored red value: with the default red of 10, yellow's
		// minimum is 11.
		yellowThreshold.setMinumum(getRedThreshold(this) + 1);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		SystemConfiguration conf = SystemConfiguration.getInstance(this);

		// Changes to any other key in the shared file are ignored here.
		if (key.equals(KEY_YELLOW_THRESHOLD)) {
			int threshold = sharedPreferences
					.getInt(key, DEF_YELLOW_THRESHOLD);
			conf.setColorThresholdYellow(threshold);
		} else if (key.equals(KEY_RED_THRESHOLD)) {
			int threshold = sharedPreferences
					.getInt(key, DEF_RED_THRESHOLD);
			conf.setColorThresholdRed(threshold);
			// Repeats the rule from onCreate for the new red value: red 25 gives a yellow minimum
			// of 26.
			yellowThreshold.setMinumum(threshold + 1);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP finishes the activities above an existing MainActivity in the task, so Up
			// returns to it instead of stacking another copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so changes only reach SystemConfiguration while
		// the screen is in the foreground.
		sp.unregisterOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		sp.registerOnSharedPreferenceChangeListener(this);
	}

}
