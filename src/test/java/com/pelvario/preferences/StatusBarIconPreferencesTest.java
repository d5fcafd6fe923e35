/*
 * Tests the red and amber threshold seek bars on the status bar icon screen. They must save their
 * values and recolour the battery notification's small icon, whose resource name is a colour
 * letter followed by the level. A reading is registered directly with PelvaRioManager so the icon
 * exists before any threshold moves.
 */
package com.pelvario.preferences;

import static org.junit.Assert.assertEquals;

import android.os.BatteryManager;
import android.view.View;
import android.widget.SeekBar;

import com.pelvario.R;
import com.pelvario.TestHelper;
import com.pelvario.model.BatteryState;
import com.pelvario.model.PelvaRioManager;
import com.pelvario.utilities.SystemConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusBarIconPreferencesTest {

	@Before
	public void setUp() throws Exception {
		TestHelper.resetSingletons();
	}

	/**
	 * Binds the preference's row view and moves its seek bar. It then calls onStopTrackingTouch as
	 * a finger release would, which is where the value is taken and saved.
	 */
	private static void drag(StatusBarIconPreferences screen, String key, int progress) {
		ColorSeekBarPreference pref = (ColorSeekBarPreference) screen.findPreference(key);
		View row = pref.getView(null, screen.getListView());
		SeekBar bar = (SeekBar) row.findViewById(R.id.sbThreshold);
		bar.setProgress(progress);
		pref.onStopTrackingTouch(bar);
	}

	@Test
	public void movingAThresholdRecoloursTheStatusBarIcon() {
		StatusBarIconPreferences screen = Robolectric.buildActivity(StatusBarIconPreferences.class)
				.setup().get();
		PelvaRioManager.getInstance(screen).registerLog(new BatteryState(screen, 0,
				System.currentTimeMillis(), 25, 25f, 4f, BatteryManager.BATTERY_HEALTH_GOOD, 0));
		assertEquals("a025", iconName(screen));

		// With red at 30, a 25% level turns red. With red at 5 and amber at 20, the level is above
		// both and turns green.
		drag(screen, "red_threshold", 30);
		assertEquals(30, SystemConfiguration.getInstance(screen).getColorThresholdRed());
		assertEquals("r025", iconName(screen));

		drag(screen, "red_threshold", 5);
		drag(screen, "amber_threshold", 20);
		assertEquals(20, SystemConfiguration.getInstance(screen).getColorThresholdYellow());
		assertEquals("g025", iconName(screen));

		// Yellow stops one above red
		drag(screen, "amber_threshold", 0);
		assertEquals(6, SystemConfiguration.getInstance(screen).getColorThresholdYellow());
	}

	private static String iconName(StatusBarIconPreferences screen) {
		return screen.getResources().getResourceEntryName(TestHelper.batteryNotification(screen).icon);
	}
}
