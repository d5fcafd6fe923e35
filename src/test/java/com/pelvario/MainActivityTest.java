/*
 * Drives MainActivity through Robolectric: launching with and without the Tasks extra, each
 * options menu item, and the screens and files they lead to. Every test resets the singletons and
 * builds a fresh activity. It then clicks a menu item through the shadow and checks the side
 * effect: a started intent, a toast, a file, a database table or a system setting.
 */
package com.pelvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.pelvario.fragments.InfoFragment;
import com.pelvario.model.BatteryState;
import com.pelvario.model.PelvaRioManager;
import com.pelvario.preferences.MainPreferences;
import com.pelvario.preferences.OtherSettingsPreferences;
import com.pelvario.preferences.StatusBarIconPreferences;
import com.pelvario.services.PelvaRioService;
import com.pelvario.utilities.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		// Without the reset the manager would still hold the Context of an earlier test's
		// Application.
		TestHelper.resetSingletons();
	}

	@Test
	public void startShowsInfoAndTasksTabsAndStartsTheService() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		ActionBar bar = activity.getSupportActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals("Info", bar.getTabAt(0).getText());
		assertEquals("Tasks", bar.getTabAt(1).getText());
		// Index 0 is selected because no extra was passed, and the content area holds the Info
		// fragment that its tab listener put there.
		assertEquals(0, bar.getSelectedNavigationIndex());
		assertTrue(activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.content) instanceof InfoFragment);

		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(PelvaRioService.class.getName(), service.getComponent().getClassName());
		// Starting the service writes conf.ini, and its first token is expected to be true.
		Scanner conf = new Scanner(new FileInputStream(activity.getFileStreamPath("conf.ini")));
		assertEquals("true", conf.next());
		conf.close();
	}

	@Test
	public void tasksExtraOpensTheTasksTab() {
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(MainActivity.PARAM_FRAGMENT_TASKS, true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

		assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
		assertSame(activity.getAlarmsFragment(), activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.content));
	}

	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * getNextStartedActivity consumes the intent, so each call checks the next activity that from
	 * started, in order.
	 */
	private static String startedClass(android.app.Activity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void settingsMenuOpensBothSettingsScreens() {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		assertEquals(MainPreferences.class.getName(), startedClass(activity));

		MainPreferences settings = Robolectric.buildActivity(MainPreferences.class).setup().get();
		assertNotNull(settings.findPreference("pref_main_other").getIcon());
		assertNotNull(settings.findPreference("pref_status_bar_icon").getIcon());
		// Positions 0 and 1 are the two settings entries in the order the screen lists them. The
		// home item then leads back to MainActivity.
		settings.getListView().performItemClick(null, 0, 0);
		assertEquals(OtherSettingsPreferences.class.getName(), startedClass(settings));
		settings.getListView().performItemClick(null, 1, 1);
		assertEquals(StatusBarIconPreferences.class.getName(), startedClass(settings));
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), startedClass(settings));
	}

	@Test
	public void exportWritesTheHistoryAsCsv() throws Exception {
		MainActivity activity = start();
		PelvaRioManager bim = PelvaRioManager.getInstance(activity);
		// Two states logged in this order: discharging at 60% and 30°C, then charging over USB at
		// 61% and 28.5°C.
		bim.registerLog(new BatteryState(activity, 0, 0, 60, 30f, 3.9f, 2, 2));
		bim.registerLog(new BatteryState(activity, BatteryManager.BATTERY_PLUGGED_USB, 0, 61, 28.5f, 4.2f, 2, 1));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(activity).clickMenuItem(R.id.menu_export);

		String msg = ShadowToast.getTextOfLatestToast();
		assertTrue(msg.startsWith("History exported to "));
		List<String> lines = new ArrayList<String>();
		Scanner csv = new Scanner(new File(msg.substring("History exported to ".length())));
		while (csv.hasNextLine())
			lines.add(csv.nextLine());
		csv.close();
		assertEquals(3, lines.size());
		assertEquals("Date,Time,State,Level (%),Temperature (°C),Temperature (°F),Voltage (V)", lines.get(0));
		assertTrue(lines.get(1), lines.get(1).endsWith(",Charging (USB),61,28.5,83.3,4.2"));
		assertTrue(lines.get(2), lines.get(2).endsWith(",Discharging,60,30.0,86.0,3.9"));
		// Seven fields, like the header, so neither the date nor the time adds a comma of its own.
		assertEquals(7, lines.get(2).split(",").length);
	}

	@Test
	public void exportReportsStorageThatCannotBeWritten() throws Exception {
		MainActivity activity = start();
		// Each storage state maps to its own message, and the export checks the state again on
		// every click.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		shadowOf(activity).clickMenuItem(R.id.menu_export);
		assertEquals("The external storage is read-only", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(activity).clickMenuItem(R.id.menu_export);
		assertEquals("The external storage is not available", ShadowToast.getTextOfLatestToast());
		// A file where the folder should be: the export fails and says so
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// createNewFile returns true only if nothing existed under that name, so this also
		// confirms that the earlier clicks created no folder.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "PelvaRio").createNewFile());
		shadowOf(activity).clickMenuItem(R.id.menu_export);
		assertEquals("The history could not be exported", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clearEmptiesTheHistory() {
		MainActivity activity = start();
		// The service has to be running for the delivered broadcast to be logged, which gives the
		// clear one row to remove.
		TestHelper.startService();
		TestHelper.deliver(TestHelper.batteryChanged(50, 0, 250, 4000, 2, "Li-ion"));
		shadowOf(activity).clickMenuItem(R.id.menu_clear);

		Cursor c = new DBHelper(activity).getReadableDatabase().rawQuery("SELECT _id FROM history", null);
		// Both the history table and the manager's in-memory list must be empty afterwards.
		assertEquals(0, c.getCount());
		c.close();
		assertEquals(0, PelvaRioManager.getInstance(activity).getHistory().size());
	}

	@Test
	public void quickTogglesSwitchThePhoneSettings() throws Exception {
		MainActivity activity = start();
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		// Each toggle is compared with the value read just before its click, so the checks hold
		// whatever the starting state is.
		boolean wifiOn = wifi.isWifiEnabled();
		shadowOf(activity).clickMenuItem(R.id.menu_toggle_wifi);
		assertEquals(!wifiOn, wifi.isWifiEnabled());

		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		boolean bluetoothOn = bluetooth.isEnabled();
		shadowOf(activity).clickMenuItem(R.id.menu_toggle_bluetooth);
		assertEquals(!bluetoothOn, bluetooth.isEnabled());

		boolean syncOn = ContentResolver.getMasterSyncAutomatically();
		shadowOf(activity).clickMenuItem(R.id.menu_toggle_sync);
		assertEquals(!syncOn, ContentResolver.getMasterSyncAutomatically());

		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Three clicks step the ringer through silent, vibrate and normal, in that order.
		for (int mode : new int[] { AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE,
				AudioManager.RINGER_MODE_NORMAL }) {
			shadowOf(activity).clickMenuItem(R.id.menu_toggle_sound);
			assertEquals(mode, audio.getRingerMode());
		}

		// Airplane mode acts below API 17 only; the hidden mobile data call is logged
		shadowOf(activity).clickMenuItem(R.id.menu_toggle_airplane);
		shadowOf(activity).clickMenuItem(R.id.menu_toggle_mobile_data);
		// get(0) is the first entry under that tag, so this check holds only while nothing earlier
		// in this test logs under PelvaRioManager.TAG.
		assertEquals(Log.ERROR, ShadowLog.getLogsForTag(PelvaRioManager.TAG).get(0).type);
	}

	@Test
	public void brightnessToggleCyclesItsPositions() throws Exception {
		MainActivity activity = start();
		ContentResolver cr = activity.getContentResolver();
		// Each click moves to the next stored level and sets the system mode to manual (0). It
		// applies the same level to this window as a fraction (89 gives 89/255 ≈ 0.35) and starts
		// RefreshBrightness.
		for (int stored : new int[] { 25, 89, 255 }) {
			shadowOf(activity).clickMenuItem(R.id.menu_toggle_brightness);
			assertEquals(stored, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS));
			assertEquals(stored / 255f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
			assertEquals(0, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE));
			assertEquals(RefreshBrightness.class.getName(), startedClass(activity));
		}
		// The fourth click switches to automatic mode, and the fifth wraps round to the first
		// level, 25.
		shadowOf(activity).clickMenuItem(R.id.menu_toggle_brightness);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
				Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE));
		shadowOf(activity).clickMenuItem(R.id.menu_toggle_brightness);
		assertEquals(25, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS));
	}
}
