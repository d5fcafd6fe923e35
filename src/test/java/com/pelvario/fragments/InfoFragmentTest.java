/*
 * Checks that the Info tab follows the battery. Each delivered broadcast reaches the service,
 * whose log broadcast triggers MainActivity's receiver, which refreshes the fragment. setUp resets
 * the singletons, opens the activity on the Info tab and starts the service, so every delivered
 * broadcast ends up in the views. The two remaining-time tests log two older states first, so the
 * speed comes from the history.
 */
package com.pelvario.fragments;

import static com.pelvario.TestHelper.batteryChanged;
import static com.pelvario.TestHelper.deliver;
import static org.junit.Assert.assertEquals;

import android.os.BatteryManager;
import android.widget.TextView;

import com.pelvario.MainActivity;
import com.pelvario.R;
import com.pelvario.TestHelper;
import com.pelvario.model.BatteryState;
import com.pelvario.model.PelvaRioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoFragmentTest {
	/**
	 * Expected text colours: GREEN for a power source shown as Online, RED for one shown as
	 * Offline.
	 */
	private static final int GREEN = 0xFF228B22, RED = 0xFFCC0000;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		TestHelper.resetSingletons();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestHelper.startService();
	}

	private TextView text(int id) {
		return (TextView) activity.findViewById(id);
	}

	private void assertInfo(String level, String status, String ac, String usb) {
		assertEquals(level, text(R.id.lblBatteryLevel).getText().toString());
		assertEquals(status, text(R.id.txtInfoStatus).getText().toString());
		assertEquals(ac, text(R.id.txtInfoAC).getText().toString());
		assertEquals(usb, text(R.id.txtInfoUSB).getText().toString());
	}

	@Test
	public void eachLoggedStateRefreshesTheInfoTab() {
		// A temperature of 312 tenths shows as 31.2°C, and 3950 mV shows as 3.95V.
		deliver(batteryChanged(50, 0, 312, 3950, BatteryManager.BATTERY_HEALTH_GOOD, "Li-poly"));
		assertInfo("50%", "Discharging", "Offline", "Offline");
		assertEquals("Good", text(R.id.txtInfoHealth).getText().toString());
		assertEquals("Li-poly", text(R.id.txtInfoTechnology).getText().toString());
		assertEquals("3.95V", text(R.id.txtInfoVoltage).getText().toString());
		assertEquals("31.2°C", text(R.id.txtInfoTemperature).getText().toString());
		// No history yet: 491186 ms a level, 50 levels left
		assertEquals("6h", text(R.id.txtInfoHours).getText().toString());
		assertEquals("49m", text(R.id.txtInfoMinutes).getText().toString());
		assertEquals("until drained", text(R.id.txtInfoUntil).getText().toString());

		deliver(batteryChanged(51, BatteryManager.BATTERY_PLUGGED_AC, 312, 3950,
				BatteryManager.BATTERY_HEALTH_GOOD, "Li-poly"));
		// With AC plugged in, the status turns to Charging and the remaining time counts towards
		// full.
		assertInfo("51%", "Charging", "Online", "Offline");
		assertEquals(GREEN, text(R.id.txtInfoAC).getCurrentTextColor());
		assertEquals(RED, text(R.id.txtInfoUSB).getCurrentTextColor());
		assertEquals("until charged", text(R.id.txtInfoUntil).getText().toString());

		deliver(batteryChanged(52, BatteryManager.BATTERY_PLUGGED_USB, 312, 3950,
				BatteryManager.BATTERY_HEALTH_GOOD, "Li-poly"));
		assertInfo("52%", "Charging", "Offline", "Online");
		assertEquals(RED, text(R.id.txtInfoAC).getCurrentTextColor());
		assertEquals(GREEN, text(R.id.txtInfoUSB).getCurrentTextColor());

		deliver(batteryChanged(100, BatteryManager.BATTERY_PLUGGED_AC, 312, 3950,
				BatteryManager.BATTERY_HEALTH_GOOD, "Li-poly"));
		// At 100% while still plugged in, the status is Charged rather than Charging.
		assertInfo("100%", "Charged", "Online", "Offline");
	}

	@Test
	public void remainingTimeShowsDaysFromTheChargingSpeed() {
		// One level an hour while charging: 48 levels left from 52 are 2 days
		long now = System.currentTimeMillis();
		PelvaRioManager bim = PelvaRioManager.getInstance(activity);
		int ac = BatteryManager.BATTERY_PLUGGED_AC;
		// Logged two hours and one hour ago at 50% and 51%, so with the delivered 52% the speed is
		// one level an hour.
		bim.registerLog(new BatteryState(activity, ac, now - 7200000L, 50, 25f, 4f, 2, 0));
		bim.registerLog(new BatteryState(activity, ac, now - 3600000L, 51, 25f, 4f, 2, 0));
		deliver(batteryChanged(52, ac, 250, 4000, BatteryManager.BATTERY_HEALTH_GOOD, "Li-ion"));

		// Once there are days, the hours field shows only the remainder after whole days. Minutes
		// stay at 0 because the speed is exactly one hour per level.
		assertEquals("2d, 0h", text(R.id.txtInfoHours).getText().toString());
		assertEquals("0m", text(R.id.txtInfoMinutes).getText().toString());
	}

	@Test
	public void remainingTimeShowsDaysFromTheDischargingSpeed() {
		// One level an hour on battery: 50 levels left are 2 days and 2 hours
		long now = System.currentTimeMillis();
		PelvaRioManager bim = PelvaRioManager.getInstance(activity);
		// 52%, then 51%, then the delivered 50%: one level lost each hour.
		bim.registerLog(new BatteryState(activity, 0, now - 7200000L, 52, 25f, 4f, 2, 0));
		bim.registerLog(new BatteryState(activity, 0, now - 3600000L, 51, 25f, 4f, 2, 0));
		deliver(batteryChanged(50, 0, 250, 4000, BatteryManager.BATTERY_HEALTH_GOOD, "Li-ion"));

		assertEquals("2d, 2h", text(R.id.txtInfoHours).getText().toString());
		assertEquals("0m", text(R.id.txtInfoMinutes).getText().toString());
	}
}
