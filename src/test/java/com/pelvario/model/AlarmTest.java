/*
 * Tests Alarm end to end under Robolectric. A saved task is fired by a battery broadcast that
 * reaches the started service. The firing posts a notification, applies the task's device actions
 * and disables the task so it fires only once. Each test starts from TestHelper.resetSingletons,
 * so saved state is read afresh. The alarm helper picks a type by its index in the manager's type
 * list. The other two tests check the text a task gives for its actions and for its type.
 */
package com.pelvario.model;

import static com.pelvario.TestHelper.batteryChanged;
import static com.pelvario.TestHelper.deliver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.util.Log;

import com.pelvario.MainActivity;
import com.pelvario.RefreshBrightness;
import com.pelvario.TestHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	private Application app;
	/**
	 * Alarm type names in the manager's order. As the toString checks show, index 0 is charge
	 * full, 1 drops below, 2 rises above, 3 temperature and 4 battery fails.
	 */
	private String[] types;

	@Before
	public void setUp() throws Exception {
		TestHelper.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		types = PelvaRioManager.getInstance(app).getAlarmTypes();
	}

	/**
	 * Builds an enabled task, passing the action arguments in constructor order. That order
	 * differs from the order in which getActionsSummary lists the actions.
	 */
	private Alarm alarm(int type, int threshold, int sync, int bluetooth, int wifi, int mobileData,
			int airplane, int brightness, int sound) {
		return new Alarm(app, true, types[type], threshold, "", sync, bluetooth, wifi, mobileData,
				airplane, brightness, sound);
	}

	@Test
	public void matchingStateFiresTheTaskOnceWithItsActions() throws Exception {
		// Threshold 20 with a 19% reading makes this drop-below task the match.
		alarm(1, 20, Alarm.CONF_ENABLED, Alarm.CONF_ENABLED, Alarm.CONF_DISABLED, Alarm.CONF_ENABLED,
				Alarm.CONF_ENABLED, 35, AudioManager.RINGER_MODE_VIBRATE).save();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi starts on so that the task switching it off can be seen.
		wifi.setWifiEnabled(true);
		TestHelper.startService();

		// The arguments are level, plug, temperature in tenths of a degree, voltage in millivolts,
		// health and technology, as the stored values in the service tests show.
		deliver(batteryChanged(19, 0, 250, 3700, BatteryManager.BATTERY_HEALTH_GOOD, "Li-ion"));

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(3);
		assertEquals("Charge drops below 20%", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra(MainActivity.PARAM_FRAGMENT_TASKS, false));
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertTrue(ContentResolver.getMasterSyncAutomatically());
		assertFalse(wifi.isWifiEnabled());
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		// The hidden mobile data call is gone on this SDK: logged, and the rest still happen
		assertEquals(Log.ERROR, ShadowLog.getLogsForTag(PelvaRioManager.TAG).get(0).type);

		Intent brightness = shadowOf(app).getNextStartedActivity();
		assertEquals(RefreshBrightness.class.getName(), brightness.getComponent().getClassName());
		assertEquals(35, brightness.getIntExtra(Alarm.PARAM_BRIGHTNESS, 0));
		// RefreshBrightness applies the level and finishes at once. The stored 89 is consistent
		// with 35% of the 0–255 system brightness scale (89.25) rounded down.
		assertTrue(Robolectric.buildActivity(RefreshBrightness.class, brightness).setup().get().isFinishing());
		assertEquals(89, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

		// The ringer is reset and a still lower level delivered, and the ringer is unchanged, so
		// the task does not fire again. Reloading the singletons then shows that the disabled flag
		// was saved and not only held in memory.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		deliver(batteryChanged(18, 0, 250, 3700, BatteryManager.BATTERY_HEALTH_GOOD, "Li-ion"));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		TestHelper.resetSingletons();
		assertFalse(PelvaRioManager.getInstance(app).getAlarms().get(0).isEnabled());
	}

	@Test
	public void actionsSummaryListsTheSetActionsInOrder() {
		// Action values of 0 and a sound value of 3 add nothing. Otherwise 1 reads as on, 2 as
		// off, sound 0 as Silent, sound 2 as Normal, and a nonzero brightness is shown as a
		// percentage.
		assertEquals("Actions: none", alarm(0, -1, 0, 0, 0, 0, 0, 0, 3).getActionsSummary());
		assertEquals("Actions: Wi-Fi off", alarm(0, -1, 0, 0, 2, 0, 0, 0, 3).getActionsSummary());
		assertEquals("Actions: Sound profile Silent, Bluetooth on, Wi-Fi off, Mobile data on, "
				+ "Auto-sync off, Airplane mode on, Brightness 100%",
				alarm(0, -1, 2, 1, 2, 1, 1, 100, 0).getActionsSummary());
		assertEquals("Actions: Sound profile Normal, Brightness 10%",
				alarm(0, -1, 0, 0, 0, 0, 0, 10, 2).getActionsSummary());
	}

	@Test
	public void eachTypeDescribesItself() {
		assertEquals("Charge full", alarm(0, -1, 0, 0, 0, 0, 0, 0, 3).toString());
		assertEquals("Charge drops below 15%", alarm(1, 15, 0, 0, 0, 0, 0, 0, 3).toString());
		assertEquals("Charge rises above 85%", alarm(2, 85, 0, 0, 0, 0, 0, 0, 3).toString());
		assertEquals("Temperature rises above 45°C", alarm(3, 45, 0, 0, 0, 0, 0, 0, 3).toString());
		assertEquals("Battery fails", alarm(4, -1, 0, 0, 0, 0, 0, 0, 3).toString());
		// A type name that is not in the manager's list yields an empty description.
		assertEquals("", new Alarm(app, true, "Other", 1, "", 0, 0, 0, 0, 0, 0, 3).toString());
	}
}
