/*
 * Runs the whole app once with battery values taken from system properties and prints what the
 * user would see. The battery broadcast is sticky and is sent before anything starts, so a
 * receiver registered later still gets it. Once the service is started from the intent
 * MainActivity asked for, the main looper is idled. That lets the posted work, the Info refresh
 * and the notification all finish before anything is printed.
 */
package com.pelvario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelvario.services.PelvaRioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, the host here, as README says: mvn -B test -Dtest=Start with the
 * battery values as -D properties. It does only the host's part: it launches MainActivity from the
 * launcher intent, starts the service that it asks for, delivers one sticky battery broadcast and
 * prints the Info tab and the status-bar notification. Its name keeps it out of the plain test
 * run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Integer.getInteger reads -Dlevel and the others and falls back to the given default when
		// a property is unset or not a number. Temperature is in tenths of °C and voltage in mV,
		// so the defaults 250 and 4000 mean 25.0°C and 4.0V.
		app.sendStickyBroadcast(TestHelper.batteryChanged(Integer.getInteger("level", 80),
				Integer.getInteger("plugged", 0), Integer.getInteger("temperature", 250),
				Integer.getInteger("voltage", 4000), Integer.getInteger("health", 2),
				System.getProperty("technology", "Li-ion")));

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(PelvaRioService.class, service).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Info tab:");
		for (String text : TestHelper.texts(activity.findViewById(android.R.id.content)))
			System.out.println("  " + text);
		System.out.println("Notification:");
		for (String text : TestHelper.notificationLines(app))
			System.out.println("  " + text);
	}
}
