/*
 * Tests PelvaRioManager.getAlarmMatchingState. It scans saved tasks in list order and returns the
 * first enabled one whose condition the given BatteryState meets. Tasks are saved through
 * Alarm.save and read back by a manager created after a singleton reset. The fired helper reports
 * the matched task by its description, or null.
 */
package com.pelvario.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.BatteryManager;

import com.pelvario.TestHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PelvaRioManagerTest {
	private Application app;
	private PelvaRioManager bim;

	@Before
	public void setUp() throws Exception {
		TestHelper.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		bim = PelvaRioManager.getInstance(app);
	}

	private void task(int type, int threshold, boolean enabled) throws Exception {
		new Alarm(app, enabled, bim.getAlarmTypes()[type], threshold, "", 0, 0, 0, 0, 0, 0, 3).save();
	}

	/** The type of the task that this state fires, or null. */
	private String fired(int level, float celsius, int health) {
		// Only level, temperature and health vary here; voltage is fixed at 4 and the other values
		// are zero.
		Alarm alarm = bim.getAlarmMatchingState(new BatteryState(app, 0, 0, level, celsius, 4f, health, 0));
		return alarm == null ? null : alarm.toString();
	}

	@Test
	public void eachTypeMatchesStrictlyAndDisabledTasksNever() throws Exception {
		int good = BatteryManager.BATTERY_HEALTH_GOOD;
		task(0, -1, false);
		task(1, 20, true);
		task(2, 80, true);
		task(3, 45, true);
		task(4, -1, true);

		// The charge full task is disabled
		assertEquals("Charge rises above 80%", fired(100, 25f, good));
		// Every comparison is strict: 20 is not below 20, 80 is not above 80, and 45°C does not
		// exceed 45 while 45.1 does. Only dead and unspecified-failure health count as failing;
		// overheat does not.
		assertNull(fired(20, 25f, good));
		assertEquals("Charge drops below 20%", fired(19, 25f, good));
		assertNull(fired(80, 25f, good));
		assertEquals("Charge rises above 80%", fired(81, 25f, good));
		assertNull(fired(50, 45f, good));
		assertEquals("Temperature rises above 45°C", fired(50, 45.1f, good));
		assertEquals("Battery fails", fired(50, 25f, BatteryManager.BATTERY_HEALTH_DEAD));
		assertEquals("Battery fails", fired(50, 25f, BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE));
		assertNull(fired(50, 25f, BatteryManager.BATTERY_HEALTH_OVERHEAT));
		// The first match in list order wins
		assertEquals("Charge drops below 20%", fired(10, 50f, BatteryManager.BATTERY_HEALTH_DEAD));
	}

	@Test
	public void chargeFullMatchesAtOneHundredOnly() throws Exception {
		task(0, -1, true);
		assertNull(fired(99, 25f, BatteryManager.BATTERY_HEALTH_GOOD));
		assertEquals("Charge full", fired(100, 25f, BatteryManager.BATTERY_HEALTH_GOOD));
	}
}
