/*
 * Tests the other settings screen. Toggling the Fahrenheit checkbox, the first list entry, changes
 * how temperatures appear in the main screen and the battery notification, while task matching
 * still compares in Celsius. The autostart list shows its chosen entry as the summary. Battery
 * states reach the app through the started service or directly through
 * PelvaRioManager.registerLog, and each test begins from reset singletons.
 */
package com.pelvario.preferences;

import static com.pelvario.TestHelper.batteryChanged;
import static com.pelvario.TestHelper.deliver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.BatteryManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.TextView;

import com.pelvario.MainActivity;
import com.pelvario.R;
import com.pelvario.TestHelper;
import com.pelvario.model.Alarm;
import com.pelvario.model.BatteryState;
import com.pelvario.model.PelvaRioManager;
import com.pelvario.utilities.SystemConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OtherSettingsPreferencesTest {

	@Before
	public void setUp() throws Exception {
		TestHelper.resetSingletons();
	}

	/** Taps the entry at this position, as a user does. */
	private static void tap(OtherSettingsPreferences screen, int position) {
		// performItemClick goes through the list's own click handling, so the preference toggles
		// and its change listeners run as they would for a real tap.
		screen.getListView().performItemClick(null, position, position);
	}

	@Test
	public void fahrenheitCheckboxChangesTheShownUnit() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		TestHelper.startService();
		// Temperature 250 is in tenths of a degree, so the main screen first shows 25.0°C.
		deliver(batteryChanged(50, 0, 250, 4000, BatteryManager.BATTERY_HEALTH_GOOD, "Li-ion"));
		TextView temperature = (TextView) main.get().findViewById(R.id.txtInfoTemperature);
		assertEquals("25.0°C", temperature.getText().toString());

		// The main activity is paused before the switch and resumed after it, which checks that
		// the shown value is refreshed on resume. 25°C becomes 77.0°F.
		main.pause();
		OtherSettingsPreferences screen = Robolectric.buildActivity(OtherSettingsPreferences.class)
				.setup().get();
		Preference unit = screen.findPreference("convert_fahrenheit");
		// The summary names the unit the checkbox would switch to, so it flips from °F to °C once
		// checked.
		assertEquals("Show temperatures in °F", unit.getSummary());
		tap(screen, 0);
		assertEquals("Show temperatures in °C", unit.getSummary());
		// The notification is redrawn at once with the current state in the new unit.
		assertEquals("50% / Good, 77.0°F, 4.0V", TestHelper.notificationLines(screen).get(1));

		main.resume();
		assertEquals("77.0°F", temperature.getText().toString());
	}

	@Test
	public void unitChangedAfterClearHistoryShowsWithTheNextState() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestHelper.startService();
		deliver(batteryChanged(50, 0, 250, 4000, BatteryManager.BATTERY_HEALTH_GOOD, "Li-ion"));
		// History is cleared from the menu before the unit changes, and the next delivered state
		// must still be drawn in Fahrenheit.
		shadowOf(main).clickMenuItem(R.id.menu_clear);

		OtherSettingsPreferences screen = Robolectric.buildActivity(OtherSettingsPreferences.class)
				.setup().get();
		tap(screen, 0);
		assertFalse(SystemConfiguration.getInstance(screen).isCelcius());
		deliver(batteryChanged(49, 0, 250, 4000, BatteryManager.BATTERY_HEALTH_GOOD, "Li-ion"));
		assertEquals("49% / Good, 77.0°F, 4.0V", TestHelper.notificationLines(screen).get(1));
	}

	@Test
	public void autostartSummaryNamesTheChoice() {
		OtherSettingsPreferences screen = Robolectric.buildActivity(OtherSettingsPreferences.class)
				.setup().get();
		ListPreference autostart = (ListPreference) screen.findPreference("autostart_boot");
		// Each stored value must map to its readable entry, the text a user picked.
		String[] values = { "always", "never", "if_running_on_shutdown" };
		String[] summaries = { "Always", "Never", "If running on shutdown" };
		for (int i = 0; i < values.length; i++) {
			autostart.setValue(values[i]);
			assertEquals(summaries[i], autostart.getSummary());
		}
	}

	@Test
	public void temperatureTaskComparesInCelsiusWhateverTheUnit() throws Exception {
		OtherSettingsPreferences screen = Robolectric.buildActivity(OtherSettingsPreferences.class)
				.setup().get();
		PelvaRioManager bim = PelvaRioManager.getInstance(screen);
		bim.registerLog(state(screen, 25f));
		tap(screen, 0);
		// The threshold 40 is kept in Celsius. The description converts it to 104.0°F, but
		// matching compares the reading in Celsius, so 40 does not exceed it and 40.5 does.
		Alarm task = new Alarm(screen, true, bim.getAlarmTypes()[3], 40, "", 0, 0, 0, 0, 0, 0, 3);
		task.save();
		assertEquals("Temperature rises above 104.0°F", task.toString());

		assertNull(bim.getAlarmMatchingState(state(screen, 25f)));
		assertNull(bim.getAlarmMatchingState(state(screen, 40f)));
		assertSame(task.getId(), bim.getAlarmMatchingState(state(screen, 40.5f)).getId());
	}

	/**
	 * Builds a good-health 50% reading at 4V, stamped with the current time, that varies only in
	 * temperature.
	 */
	private static BatteryState state(OtherSettingsPreferences screen, float celsius) {
		return new BatteryState(screen, 0, System.currentTimeMillis(), 50, celsius, 4f,
				BatteryManager.BATTERY_HEALTH_GOOD, 0);
	}
}
