/*
 * Shared test plumbing. It clears the app's singletons between tests, builds battery broadcasts
 * shaped like the system's, starts the service, and delivers broadcasts. It also reads text back
 * from view trees and from the status-bar notification. The reset must come before the first
 * getInstance of a test, or the old Context stays bound.
 */
package com.pelvario;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvario.model.BatteryState;
import com.pelvario.model.PelvaRioManager;
import com.pelvario.services.PelvaRioService;
import com.pelvario.utilities.NotificationSDK;
import com.pelvario.utilities.SystemConfiguration;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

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
			// Each class keeps its singleton in a private static field named instance. Setting it
			// to null makes the next getInstance build a new one around the current Context.
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// This static field also outlives a single test, so it is reset together with the
		// singletons.
		BatteryState.technology = "";
	}

	/** The system's battery broadcast: temperature in tenths of °C, voltage in mV. */
	public static Intent batteryChanged(int level, int plugged, int temperature, int voltage,
			int health, String technology) {
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
		// With a scale of 100 the level extra is the percentage itself, so 50 means 50%.
		intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
		intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
		intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
		intent.putExtra(BatteryManager.EXTRA_VOLTAGE, voltage);
		intent.putExtra(BatteryManager.EXTRA_HEALTH, health);
		intent.putExtra(BatteryManager.EXTRA_TECHNOLOGY, technology);
		return intent;
	}

	/** Starts the logging service as the system would. */
	public static PelvaRioService startService() {
		return Robolectric.buildService(PelvaRioService.class).create().startCommand(0, 1).get();
	}

	/** Sends the battery broadcast to the registered receivers and lets them run. */
	public static void deliver(Intent battery) {
		RuntimeEnvironment.getApplication().sendBroadcast(battery);
		// sendBroadcast only queues the delivery on the main looper. idle runs the receivers, and
		// anything they post in turn, before returning.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The status-bar battery notification, or null. */
	public static Notification batteryNotification(Context context) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(1);
	}

	/** The texts of the battery notification's custom layout: top line, bottom line. */
	public static List<String> notificationLines(Context context) {
		// contentView is a RemoteViews, and apply inflates it into real views that texts can walk.
		// With no notification posted, the null result makes this throw a NullPointerException.
		return texts(batteryNotification(context).contentView.apply(context, null));
	}

	/** The texts of every TextView in the tree, in layout order. */
	public static List<String> texts(View view) {
		List<String> result = new ArrayList<String>();
		// Depth first, so a child's texts come before its later siblings'. A CheckBox is a
		// TextView, so its text, often empty, is included as well.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				result.addAll(texts(((ViewGroup) view).getChildAt(i)));
		} else if (view instanceof TextView) {
			result.add(((TextView) view).getText().toString());
		}
		return result;
	}
}
