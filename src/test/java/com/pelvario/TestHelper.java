package com.pelvario;

import android.content.Intent;
import android.os.BatteryManager;

import com.pelvario.model.BatteryState;
import com.pelvario.model.PelvaRioManager;
import com.pelvario.utilities.NotificationSDK;
import com.pelvario.utilities.SystemConfiguration;

import java.lang.reflect.Field;

/**
 * The manager, the configuration and the notification are singletons that keep the first Context,
 * while Robolectric makes a new Application for each test: each test starts from none of them.
 */
public final class TestHelper {

	private TestHelper() {
	}

	public static void resetSingletons() throws Exception {
		for (Class<?> c : new Class<?>[] { PelvaRioManager.class, SystemConfiguration.class,
				NotificationSDK.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		BatteryState.technology = "";
	}

	/** The system's battery broadcast: temperature in tenths of °C, voltage in mV. */
	public static Intent batteryChanged(int level, int plugged, int temperature, int voltage,
			int health, String technology) {
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
		intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
		intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
		intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
		intent.putExtra(BatteryManager.EXTRA_VOLTAGE, voltage);
		intent.putExtra(BatteryManager.EXTRA_HEALTH, health);
		intent.putExtra(BatteryManager.EXTRA_TECHNOLOGY, technology);
		return intent;
	}
}
