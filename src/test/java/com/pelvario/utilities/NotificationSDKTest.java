/*
 * Tests the battery notification built from the current state: its text lines, the immutable
 * intent that opens MainActivity, and the small icon chosen by level against the red and yellow
 * thresholds. The log helper registers a reading directly with PelvaRioManager and returns the
 * resulting notification.
 */
package com.pelvario.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.BatteryManager;

import com.pelvario.MainActivity;
import com.pelvario.TestHelper;
import com.pelvario.model.BatteryState;
import com.pelvario.model.PelvaRioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NotificationSDKTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestHelper.resetSingletons();
		app = RuntimeEnvironment.getApplication();
	}

	private Notification log(int level) {
		PelvaRioManager.getInstance(app).registerLog(new BatteryState(app, 0,
				System.currentTimeMillis(), level, 31.5f, 3.87f,
				BatteryManager.BATTERY_HEALTH_OVERHEAT, BatteryState.ACTION_NONE));
		return TestHelper.batteryNotification(app);
	}

	@Test
	public void showsLevelHealthTemperatureVoltageAndOpensMainActivity() {
		Notification n = log(64);

		// The second line joins level, health name, temperature with one decimal, and voltage as
		// given.
		assertEquals(Arrays.asList("PelvaRio", "64% / Overheat, 31.5°C, 3.87V"),
				TestHelper.notificationLines(app));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(shadowOf(n.contentIntent).isImmutable());
	}

	@Test
	public void smallIconColourFollowsTheRedAndYellowThresholds() {
		// Defaults: red up to 10, yellow up to 40
		int[] levels = { 0, 5, 10, 11, 40, 41, 100 };
		// Both thresholds are inclusive, so 10 is red and 40 is amber. In the icon name, the level
		// follows the colour letter and a 0, padded to two digits, so 5 gives r005 and 100 gives
		// g0100.
		String[] icons = { "r000", "r005", "r010", "a011", "a040", "g041", "g0100" };
		for (int i = 0; i < levels.length; i++)
			assertEquals(icons[i], app.getResources().getResourceEntryName(log(levels[i]).icon));
	}
}
