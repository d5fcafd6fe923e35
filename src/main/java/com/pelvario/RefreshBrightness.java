/*
 * Applies a brightness level passed in an intent and closes at once, with no layout of its own.
 * The brightness toggle starts it after each change.
 */
package com.pelvario;

import android.app.Activity;
import android.os.Bundle;

import com.pelvario.model.Alarm;
import com.pelvario.model.PelvaRioManager;

/**
 * Applies the brightness level given in Alarm.PARAM_BRIGHTNESS to a window of its own, so that the
 * new level takes effect, and finishes. Without the extra (0) nothing is changed.
 */
public class RefreshBrightness extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PelvaRioManager.setBrightness(this,
				getIntent().getIntExtra(Alarm.PARAM_BRIGHTNESS, 0));
		// Finishing inside onCreate means the activity is never left on screen once the level has
		// been set.
		finish();
	}
}
