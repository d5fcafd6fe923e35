/*
 * Exercises the Tasks tab: creating, editing, enabling and deleting tasks through the list, its
 * editor and its long-press menu. Tasks are saved before MainActivity opens on the Tasks tab, so
 * the list starts from the stored rows. The system does not run the editor here. editor() builds
 * AlarmsPreferences from the intent that the list started for a result. finish() hands the
 * editor's result code and intent back to MainActivity, so the list refreshes as it would on a
 * device.
 */
package com.pelvario.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvario.MainActivity;
import com.pelvario.R;
import com.pelvario.TestHelper;
import com.pelvario.model.Alarm;
import com.pelvario.model.PelvaRioManager;
import com.pelvario.preferences.AlarmsPreferences;
import com.pelvario.utilities.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmsFragmentTest {
	private ActivityController<MainActivity> screen;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		TestHelper.resetSingletons();
	}

	/**
	 * Saving comes before the activity is built, so the list shows these tasks from the start.
	 */
	private void openTasks(Alarm... stored) throws Exception {
		for (Alarm alarm : stored)
			alarm.save();
		Intent intent = new Intent().putExtra(MainActivity.PARAM_FRAGMENT_TASKS, true);
		screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = screen.get();
	}

	private static Alarm task(int type, boolean enabled, int threshold, int wifi, int sound) {
		Context app = RuntimeEnvironment.getApplication();
		// In these tests type 0 lists as Charge full, 1 as Charge drops below and 2 as Charge
		// rises above. The other arguments pass straight to the constructor.
		return new Alarm(app, enabled, PelvaRioManager.getInstance(app).getAlarmTypes()[type],
				threshold, "", 0, 0, wifi, 0, 0, 0, sound);
	}

	private ListView list() {
		return (ListView) main.findViewById(android.R.id.list);
	}

	private List<String> row(int position) {
		// Type and actions; the checkbox has no text
		return TestHelper.texts(list().getAdapter().getView(position, null, list())).subList(0, 2);
	}

	private String countLine() {
		return ((TextView) main.findViewById(R.id.txtAlarmsInfo)).getText().toString();
	}

	/** Runs the editor that the list started, as the system would, and hands its result back. */
	private AlarmsPreferences editor() {
		// peek leaves the intent queued, so finish can take the same intent later with
		// getNextStartedActivityForResult.
		Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(AlarmsPreferences.class, started).setup().get();
	}

	private void finish(AlarmsPreferences editor) {
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		// receiveResult needs the exact intent that was started for a result, so that the request
		// code matches what MainActivity is waiting for.
		shadowOf(main).receiveResult(started, shadowOf(editor).getResultCode(),
				shadowOf(editor).getResultIntent());
	}

	private int storedRows() {
		// Counts rows in the alarm table directly, independent of what the list shows.
		Cursor c = new DBHelper(main).getReadableDatabase().rawQuery("SELECT _id FROM alarm", null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void newTaskWithDefaultsIsSavedAndListed() throws Exception {
		openTasks();
		assertEquals("No tasks", countLine());

		main.findViewById(R.id.btnNewTask).performClick();
		AlarmsPreferences editor = editor();
		ListPreference threshold = (ListPreference) editor.findPreference("threshold");
		assertEquals("No action", editor.findPreference("conf_wifi").getSummary());
		assertEquals("No action", editor.findPreference("configure_sound").getSummary());
		assertEquals("No action", editor.findPreference("adjust_brightness").getSummary());

		((ListPreference) editor.findPreference("alarms_type")).setValue("Temp rises above...");
		// A temperature type enables the threshold and lists °C values from 30, with 40°C
		// preselected. Battery fails disables it, and the charge types use percentages starting at
		// 40%.
		assertTrue(threshold.isEnabled());
		assertEquals("40°C", threshold.getSummary());
		assertEquals("30°C", threshold.getEntries()[0]);
		((ListPreference) editor.findPreference("alarms_type")).setValue("Battery fails");
		assertFalse(threshold.isEnabled());
		((ListPreference) editor.findPreference("alarms_type")).setValue("Charge drops below...");
		assertEquals("40%", threshold.getSummary());
		threshold.setValue("20");
		assertEquals("20%", threshold.getSummary());
		((ListPreference) editor.findPreference("conf_wifi")).setValue("1");
		assertEquals("On", editor.findPreference("conf_wifi").getSummary());
		((ListPreference) editor.findPreference("adjust_brightness")).setValue("35");
		assertEquals("35%", editor.findPreference("adjust_brightness").getSummary());

		// Saving finishes the editor and toasts the task. The list changes only once finish
		// delivers the result.
		shadowOf(editor).clickMenuItem(R.id.menu_save_alarm);
		assertTrue(editor.isFinishing());
		assertEquals("Task enabled: charge drops below 20%", ShadowToast.getTextOfLatestToast());
		finish(editor);

		assertEquals("1 task", countLine());
		// The actions line names only the actions that were set, here Wi-Fi and brightness. Sound
		// stayed at No action and is left out.
		assertEquals(Arrays.asList("Charge drops below 20%", "Actions: Wi-Fi on, Brightness 35%"), row(0));
		assertEquals(1, storedRows());
	}

	@Test
	public void cancelAndUpLeaveWithoutStoring() throws Exception {
		openTasks();
		main.findViewById(R.id.btnNewTask).performClick();
		AlarmsPreferences editor = editor();
		shadowOf(editor).clickMenuItem(R.id.menu_cancel);
		assertTrue(editor.isFinishing());
		finish(editor);

		main.findViewById(R.id.btnNewTask).performClick();
		editor = editor();
		shadowOf(editor).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(),
				shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, storedRows());
		assertEquals("No tasks", countLine());
	}

	@Test
	public void tappedTaskIsEditedInItsOwnRow() throws Exception {
		// Two stored tasks. The first is enabled at 80% with no actions, and the second is
		// disabled with Wi-Fi off.
		openTasks(task(2, true, 80, 0, 3), task(0, false, -1, 2, 3));
		assertEquals("2 tasks", countLine());

		list().performItemClick(null, 0, 0);
		AlarmsPreferences editor = editor();
		assertEquals("Charge rises above...", editor.findPreference("alarms_type").getSummary());
		assertEquals("80%", editor.findPreference("threshold").getSummary());
		((ListPreference) editor.findPreference("configure_sound")).setValue("1");
		assertEquals("Vibrate", editor.findPreference("configure_sound").getSummary());
		shadowOf(editor).clickMenuItem(R.id.menu_save_alarm);
		finish(editor);

		// Still two rows: saving updates the tapped task instead of adding a new one.
		assertEquals(2, storedRows());
		assertEquals(Arrays.asList("Charge rises above 80%", "Actions: Sound profile Vibrate"), row(0));
		assertEquals(Arrays.asList("Charge full", "Actions: Wi-Fi off"), row(1));
	}

	@Test
	public void checkboxTogglesAndStoresTheTask() throws Exception {
		openTasks(task(0, false, -1, 0, 3));
		View row = list().getAdapter().getView(0, null, list());
		CheckBox enabled = (CheckBox) row.findViewById(R.id.chbOnOff);
		assertFalse(enabled.isChecked());

		// One click flips the box and also stores the change. The reset below forces getInstance
		// to start afresh, so the enabled flag must have reached storage, not only the cached
		// object.
		enabled.performClick();
		assertTrue(enabled.isChecked());
		assertEquals("Task enabled: charge full", ShadowToast.getTextOfLatestToast());
		TestHelper.resetSingletons();
		assertTrue(PelvaRioManager.getInstance(main).getAlarms().get(0).isEnabled());
	}

	@Test
	public void longPressMenuEditsTogglesAndDeletes() throws Exception {
		openTasks(task(1, false, 15, 0, 3));
		AlertDialog menu = longPress(0);
		// The third item reads Activate for a disabled task and Deactivate for an enabled one, and
		// clicking it saves the new state.
		assertEquals("Activate", shadowOf(menu).getItems()[2]);
		shadowOf(menu).clickOnItem(2);
		assertTrue(PelvaRioManager.getInstance(main).getAlarms().get(0).isEnabled());
		assertEquals("Task enabled: charge drops below 15%", ShadowToast.getTextOfLatestToast());

		menu = longPress(0);
		assertEquals(Arrays.asList("Edit", "Delete", "Deactivate"), Arrays.asList(shadowOf(menu).getItems()));
		shadowOf(menu).clickOnItem(0);
		// Edit starts the editor for a result, carrying the task's id in the _id extra.
		Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(PelvaRioManager.getInstance(main).getAlarms().get(0).getId(), edit.getLongExtra("_id", 0));

		// Delete removes the task from the table and from the list at once, without opening the
		// editor.
		shadowOf(longPress(0)).clickOnItem(1);
		assertEquals("No tasks", countLine());
		assertEquals(0, storedRows());
	}

	@Test
	public void longPressMenuKeepsItsTaskThroughARotation() throws Exception {
		openTasks(task(0, false, -1, 0, 3), task(1, false, 15, 0, 3));
		// The dialog opened before recreate must come back for the same task, the second one. Its
		// Edit item must still open that task, not the first.
		longPress(1);
		main = screen.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Charge drops below 15%", shadowOf(menu).getTitle());

		shadowOf(menu).clickOnItem(0);
		Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(PelvaRioManager.getInstance(main).getAlarms().get(1).getId(), edit.getLongExtra("_id", 0));
	}

	private AlertDialog longPress(int position) {
		// The listener is called directly, with the position passed as both position and id. idle
		// then lets the dialog show before it is read.
		list().getOnItemLongClickListener().onItemLongClick(list(), null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void failedSaveShowsTheError() throws Exception {
		openTasks(task(0, true, -1, 0, 3));
		list().performItemClick(null, 0, 0);
		AlarmsPreferences editor = editor();
		// The task is deleted meanwhile, so the manager cannot update it
		PelvaRioManager.getInstance(main).removeAlarm(PelvaRioManager.getInstance(main).getAlarms().get(0));
		shadowOf(editor).clickMenuItem(R.id.menu_save_alarm);
		// The editor reports the failed update through RESULT_ERROR. MainActivity shows the toast
		// only after finish passes that code back to it.
		assertEquals(AlarmsPreferences.RESULT_ERROR, shadowOf(editor).getResultCode());
		finish(editor);
		assertEquals("The task could not be saved", ShadowToast.getTextOfLatestToast());
	}
}
