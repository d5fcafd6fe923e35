package com.pelvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;
import com.pelvario.fragments.InfoFragment;
import com.pelvario.services.PelvaRioService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		TestHelper.resetSingletons();
	}

	@Test
	public void startShowsInfoAndTasksTabsAndStartsTheService() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		ActionBar bar = activity.getSupportActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals("Info", bar.getTabAt(0).getText());
		assertEquals("Tasks", bar.getTabAt(1).getText());
		assertEquals(0, bar.getSelectedNavigationIndex());
		assertTrue(activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.content) instanceof InfoFragment);

		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(PelvaRioService.class.getName(), service.getComponent().getClassName());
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
}
