/*
 * Tests whether the boot receiver starts PelvaRioService. The choice depends on the autostart_boot
 * preference and, for the default, on whether the service was running at shutdown. Each boot
 * discards the singletons and the record of started services, so a result reflects only what was
 * saved beforehand.
 */
package com.pelvario.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pelvario.TestHelper;
import com.pelvario.model.PelvaRioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DeviceBootedReceiverTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestHelper.resetSingletons();
		app = RuntimeEnvironment.getApplication();
	}

	/** A restart: a new process reads conf.ini again, then the system announces the boot. */
	private String boot() throws Exception {
		TestHelper.resetSingletons();
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper runs the receiver for the broadcast sent just above.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		return started == null ? null : started.getComponent().getClassName();
	}

	private void autostart(String value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("autostart_boot", value).commit();
	}

	@Test
	public void startsTheServiceIfItWasRunningOnShutdown() throws Exception {
		// With no preference set, a first boot starts nothing because the service never ran.
		// Starting the service is remembered, and a service that is created and then destroyed
		// counts as stopped.
		assertNull(boot());

		PelvaRioManager.getInstance(app).startService();
		assertEquals(PelvaRioService.class.getName(), boot());

		ServiceController<PelvaRioService> service = Robolectric.buildService(PelvaRioService.class)
				.create().startCommand(0, 1);
		service.destroy();
		assertNull(boot());
	}

	@Test
	public void alwaysAndNeverIgnoreTheShutdownState() throws Exception {
		// "always" starts the service even though it never ran, and "never" ignores that it was
		// started.
		autostart("always");
		assertEquals(PelvaRioService.class.getName(), boot());

		autostart("never");
		PelvaRioManager.getInstance(app).startService();
		assertNull(boot());
	}
}
