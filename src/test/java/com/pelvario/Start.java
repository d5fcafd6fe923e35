package com.pelvario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
		print(activity.findViewById(android.R.id.content));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(1);
		View lines = notification.contentView.apply(app, null);
		System.out.println("Notification:");
		print(lines);
	}

	private static void print(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i));
		} else if (view instanceof TextView) {
			System.out.println("  " + ((TextView) view).getText());
		}
	}
}
