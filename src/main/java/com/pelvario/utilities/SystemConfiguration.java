/*
 * Holds the user's settings in memory as a single shared instance. It reads the color thresholds
 * and temperature unit from preferences, and reads the running-when-shutdown flag from a private
 * file. The threshold and unit setters refresh the battery notification through the manager. The
 * running flag is written back to the file only when it changes. The first getInstance call's
 * context is kept and used for all later file access and notifications.
 */
package com.pelvario.utilities;

import android.content.Context;
import android.util.Log;

import com.pelvario.model.PelvaRioManager;
import com.pelvario.preferences.OtherSettingsPreferences;
import com.pelvario.preferences.StatusBarIconPreferences;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * This class is to store in memory the user's preferences. It saves some values
 * in a file on the phone and loads them from there.
 */
public class SystemConfiguration {
	private final String FILE_NAME = "conf.ini";
	/**
	 * The file is read in chunks of this many characters, which are joined into one string.
	 */
	private final int READ_BLOCK_SIZE = 100;

	private static SystemConfiguration instance;
	private int colorThresholdYellow, colorThresholdRed;
	private final int POS_RUNNING = 0;
	/**
	 * celcius is the inverse of the Fahrenheit preference at creation time.
	 */
	private boolean celcius, runningWhenShutdown;
	private Context context;

	private SystemConfiguration(Context ctx) {
		this.context = ctx;
		this.colorThresholdYellow = StatusBarIconPreferences
				.getYellowThreshold(context);
		this.colorThresholdRed = StatusBarIconPreferences
				.getRedThreshold(context);
		this.celcius = !OtherSettingsPreferences
				.isConvertToFarenheitEnabled(context);

		// Only the running flag comes from the file. A null result means no file or a read error,
		// and leaves the flag false.
		boolean[] temp = loadStatus();
		if (temp != null) {
			this.runningWhenShutdown = temp[POS_RUNNING];
		} else
			this.runningWhenShutdown = false;
	}

	public static SystemConfiguration getInstance(Context ctx) {
		// Later calls ignore their ctx and return the instance built with the first one.
		if (instance == null) {
			instance = new SystemConfiguration(ctx);
		}
		return instance;
	}

	public boolean isCelcius() {
		return celcius;
	}

	public void setCelcius(boolean celcius) {
		this.celcius = celcius;
		// Refreshes the notification so the new unit shows without waiting for the next battery
		// reading.
		PelvaRioManager.getInstance(context).displayBatteryNotification();
	}

	public int getColorThresholdRed() {
		return colorThresholdRed;
	}

	public void setColorThresholdRed(int colorThresholdRed) {
		this.colorThresholdRed = colorThresholdRed;
		PelvaRioManager.getInstance(context).displayBatteryNotification();
	}

	public int getColorThresholdYellow() {
		return colorThresholdYellow;
	}

	public void setColorThresholdYellow(int colorThresholdYellow) {
		this.colorThresholdYellow = colorThresholdYellow;
		PelvaRioManager.getInstance(context).displayBatteryNotification();
	}

	public boolean isRunningWhenShutdown() {
		return runningWhenShutdown;
	}

	public void setRunningWhenShutdown(boolean runningWhenShutdown)
			throws IOException {
		// Unchanged values skip the write. The field is updated before save, so if save throws,
		// memory holds the new value and the file holds the old one.
		if (this.runningWhenShutdown != runningWhenShutdown) {
			this.runningWhenShutdown = runningWhenShutdown;
			save();
		}
	}

	private void save() throws IOException {
		FileOutputStream fos;
		OutputStreamWriter osw;

		// MODE_PRIVATE replaces the whole file, which ends up containing just "true" or "false".
		fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
		osw = new OutputStreamWriter(fos);
		String data = String.valueOf(this.runningWhenShutdown);
		osw.write(data);
		osw.flush();
		osw.close();
	}

	private boolean[] loadStatus() {
		boolean[] result = null;

		try {
			FileInputStream fIn = context.openFileInput(FILE_NAME);
			InputStreamReader isr = new InputStreamReader(fIn);

			char[] inputBuffer = new char[READ_BLOCK_SIZE];
			String s = "";
			int charRead;

			// read returns -1 at the end of the file, which ends the loop.
			while ((charRead = isr.read(inputBuffer)) > 0) {
				String readString = String
						.copyValueOf(inputBuffer, 0, charRead);
				s += readString;
				inputBuffer = new char[READ_BLOCK_SIZE];
			}
			isr.close();

			// The running flag is the first field, as save writes it
			String[] strArray = s.split(",");
			result = new boolean[3];
			// parseBoolean gives true only for "true", ignoring case, and false for any other
			// text.
			result[POS_RUNNING] = Boolean.parseBoolean(strArray[POS_RUNNING]);
		} catch (IOException e) {
			// A missing file also lands here, as FileNotFoundException is an IOException, and
			// result stays null.
			Log.e(PelvaRioManager.TAG, e.getMessage());
		}

		return result;
	}
}
