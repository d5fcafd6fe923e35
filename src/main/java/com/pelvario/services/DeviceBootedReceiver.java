package com.pelvario.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.pelvario.R;
import com.pelvario.model.PelvaRioManager;
import com.pelvario.preferences.OtherSettingsPreferences;

import java.io.IOException;

/**
 * Custom BroadcastReceiver to check if the device was set to auto start the
 * Battery Tasker service on boot and if so do it.
 */
public class DeviceBootedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Nothing happens on boot unless auto start is enabled in the settings.
		boolean autostart = OtherSettingsPreferences.getAutoStart(context);
		if (autostart) {
			try {
				PelvaRioManager.getInstance(context).startService();
			} catch (IOException e) {
				// An IOException from starting the service is reported as a configuration save
				// error.
				Log.e(PelvaRioManager.TAG, e.getLocalizedMessage());
				Toast.makeText(context, context.getString(R.string.error_save_conf),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
