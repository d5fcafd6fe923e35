/*
 * Stores one battery-triggered alarm rule and the device changes to make when it fires, and
 * persists it through the inherited save() using getContentValues and getTable. Each setter marks
 * the object as changed so save() will write it. toString and getActionsSummary build readable
 * text for the condition and the actions from string resources; toString matches type against the
 * ordered array from PelvaRioManager.getAlarmTypes. execute posts a notification, applies each
 * configured setting change, then disables and saves the alarm so that it does not fire again
 * until re-enabled.
 */
package com.pelvario.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelvario.MainActivity;
import com.pelvario.R;
import com.pelvario.RefreshBrightness;
import com.pelvario.utilities.DBHelper;
import com.pelvario.utilities.SystemConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Model of a PelvaRio Alarm
 */
public class Alarm extends BaseEntity {

	/**
	 * Fixed id passed to NotificationManager.notify, so a newly fired alarm replaces any earlier
	 * alarm notification still showing.
	 */
	private static final int ID_NOTIFICATION = 3;

	public static final String PARAM_BRIGHTNESS = "brightness";
	/**
	 * The value -1 marks threshold and brightness as not yet chosen; the single-argument
	 * constructor starts from these values.
	 */
	public static final int DEF_THRESHOLD = -1;
	public static final int DEF_BRIGHTNESS = -1;
	private boolean enabled;
	private String type;
	private int threshold;
	private String ringtone;
	private int autoSync;
	private int bluetooth;
	private int wifi;
	private int mobileData;
	private int airplane;
	/**
	 * Codes 0, 1 and 2 are labelled silent, vibrate and normal in the summary; execute skips code
	 * 3 and passes any other value to PelvaRioManager.setSoundProfile.
	 */
	private int soundProfile;
	/**
	 * Percentage shown in the summary and sent to RefreshBrightness; execute treats 0 as leaving
	 * brightness unchanged.
	 */
	private int brightnessLevel;

	private final String UNIT_CELCIUS = "\u00b0C";

	private final String UNIT_FARENHEIT = "\u00b0F";

	/**
	 * Tri-state codes for bluetooth, wifi, mobileData, autoSync and airplane: 0 leaves the setting
	 * alone, 1 turns it on, and the apply methods and the summary treat any other nonzero value as
	 * off.
	 */
	public static final int CONF_NO_ACTION = 0;

	public static final int CONF_ENABLED = 1;

	public static final int CONF_DISABLED = 2;

	/**
	 * Creates a new alarm with no row yet: the base constructor sets id to DEF_ID and allows
	 * saving, so the first save() inserts a row.
	 */
	public Alarm(Context context) {
		super(context);
		threshold = DEF_THRESHOLD;
		brightnessLevel = DEF_BRIGHTNESS;
	}

	/**
	 * Rebuilds an alarm already stored under id; the base constructor clears canSave, so save()
	 * throws until a setter is called.
	 */
	public Alarm(Context context, long id, boolean enabled, String type,
			int threshold, String ringtone, int autoSync, int bluetooth,
			int wifi, int mobileData, int airplane, int brightnessLevel,
			int sound) {
		super(id, context);
		this.enabled = enabled;
		this.type = type;
		this.threshold = threshold;
		this.ringtone = ringtone;
		this.autoSync = autoSync;
		this.bluetooth = bluetooth;
		this.wifi = wifi;
		this.mobileData = mobileData;
		this.airplane = airplane;
		this.brightnessLevel = brightnessLevel;
		this.soundProfile = sound;
	}

	/**
	 * Builds a fully configured alarm with no row yet; save() inserts it and keeps the generated
	 * id.
	 */
	public Alarm(Context context, boolean enabled, String type, int threshold,
			String ringtone, int autoSync, int bluetooth, int wifi,
			int mobileData, int airplane, int brightnessLevel, int sound) {
		super(context);
		this.enabled = enabled;
		this.type = type;
		this.threshold = threshold;
		this.ringtone = ringtone;
		this.autoSync = autoSync;
		this.bluetooth = bluetooth;
		this.wifi = wifi;
		this.mobileData = mobileData;
		this.airplane = airplane;
		this.brightnessLevel = brightnessLevel;
		this.soundProfile = sound;
	}

	public int getSoundProfile() {
		return soundProfile;
	}

	public void setSoundProfile(int soundProfile) {
		this.soundProfile = soundProfile;
		// Every setter sets canSave, which save() checks before writing; without it save() throws
		// instead of writing.
		canSave = true;
	}

	public int getAutoSync() {
		return autoSync;
	}

	public void setAutoSync(int autoSync) {
		this.autoSync = autoSync;
		canSave = true;
	}

	public int getBluetooth() {
		return bluetooth;
	}

	public void setBluetooth(int bluetooth) {
		this.bluetooth = bluetooth;
		canSave = true;

	}

	public int getWifi() {
		return wifi;
	}

	public void setWifi(int wifi) {
		this.wifi = wifi;
		canSave = true;
	}

	public int getMobileData() {
		return mobileData;
	}

	public void setMobileData(int mobileData) {
		this.mobileData = mobileData;
		canSave = true;
	}

	public int getAirplane() {
		return airplane;
	}

	public void setAirplane(int airplane) {
		this.airplane = airplane;
		canSave = true;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		canSave = true;
	}

	public void toggleEnabled() {
		this.enabled = !enabled;
		canSave = true;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
		canSave = true;

	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
		canSave = true;
	}

	public String getRingtone() {
		return ringtone;
	}

	public String getRingToneName() {
		String ringToneName;
		// An empty string stands for silent, so no ringtone lookup is made for it.
		if (ringtone.equals("")) {
			ringToneName = context.getString(R.string.txt_ringtone_silent);
		} else {
			try {
				Uri ringtoneUri = Uri.parse(ringtone);
				Ringtone ringtone = RingtoneManager.getRingtone(context,
						ringtoneUri);
				ringToneName = ringtone.getTitle(context);
			} catch (Exception e) {
				// Ringtone no longer exists
				ringToneName = context.getString(R.string.txt_ringtone_silent);
				// Clears the stored uri so that later calls report silent without a lookup;
				// canSave is not set here, so save() does not persist this change by itself.
				this.ringtone = "";

			}

		}
		return ringToneName;
	}

	public void setRingtone(String ringtone) {
		this.ringtone = ringtone;
		canSave = true;
	}

	public int getBrightnessLevel() {
		return brightnessLevel;
	}

	public void setBrightnessLevel(int brightnessLevel) {
		this.brightnessLevel = brightnessLevel;
		canSave = true;
	}

	@Override
	protected ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		// The enabled flag goes through the Boolean overload of ContentValues; each key is a
		// DBHelper column constant.
		values.put(DBHelper.ENABLED, enabled);
		values.put(DBHelper.ALARM_TYPE, type);
		values.put(DBHelper.THRESHOLD, threshold);
		values.put(DBHelper.RINGTONE, ringtone);
		values.put(DBHelper.WIFI, wifi);
		values.put(DBHelper.MOBILE_DATA, mobileData);
		values.put(DBHelper.BLUETOOTH, bluetooth);
		values.put(DBHelper.AIRPLANE, airplane);
		values.put(DBHelper.SYNC, autoSync);
		values.put(DBHelper.BRIGHTNESS, getBrightnessLevel());
		values.put(DBHelper.SOUND, soundProfile);
		return values;
	}

	@Override
	protected String getTable() {
		return DBHelper.TABLE_ALARM;
	}

	/**
	 * @return the threshold for the alarm (formatted according to temperature
	 *         system)
	 */
	private String getTempThresholdString() {
		String result;
		// With Fahrenheit selected, a threshold of 40 gives 40 * 1.8 + 32 = 104.0, printed with a
		// decimal part because the value is a float.
		if (SystemConfiguration.getInstance(context).isCelcius()) {
			result = threshold + UNIT_CELCIUS;
		} else {
			// TO Farenheit
			float temp = threshold * 1.8f + 32;
			result = temp + UNIT_FARENHEIT;
		}
		return result;
	}

	@Override
	public String toString() {

		// Entries 0 to 4 of the returned array are compared in order, so the array must hold at
		// least five entries; a type that matches none of them produces an empty string.
		String[] types = PelvaRioManager.getInstance(context)
				.getAlarmTypes();
		String result;
		if (type.equals(types[0])) {
			// Fully Charged
			result = context.getString(R.string.txt_alarm_fully_charged);
		} else if (type.equals(types[1])) {
			// Battery below
			result = String.format(
					context.getString(R.string.txt_alarm_charge_below),
					threshold + "%");
		} else if (type.equals(types[2])) {
			// Battery above
			result = String.format(
					context.getString(R.string.txt_alarm_charge_above),
					threshold + "%");
		} else if (type.equals(types[3])) {
			// temperature
			result = String.format(
					context.getString(R.string.txt_alarm_temp),
					getTempThresholdString());

		} else if (type.equals(types[4])) {
			// Health Fails
			result = context.getString(R.string.txt_alarm_health_fails);
		} else {
			result = "";
		}

		return result;
	}

	private String getSoundProfileString() {
		String profile = context.getString(R.string.txt_task_profile);
		String result;
		// Any value outside 0 to 2, including the no-action code 3, yields an empty string, and no
		// profile then appears in the summary.
		switch (soundProfile) {
		case 0:
			result = profile
					+ " "
					+ context
							.getString(R.string.list_item_alarm_sound_silent);
			break;
		case 1:
			result = profile
					+ " "
					+ context
							.getString(R.string.list_item_alarm_sound_vibrate);
			break;
		case 2:
			result = profile
					+ " "
					+ context
							.getString(R.string.list_item_alarm_sound_normal);
			break;
		default:
			result = "";
		}
		return result;
	}

	/**
	 * Lists each configured action in a fixed order (profile, bluetooth, wifi, mobile data, sync,
	 * airplane, brightness) after the actions label and a colon. For example, profile 3, bluetooth
	 * 1, wifi 2 and the rest 0 give the label, then the bluetooth text with "on", a comma, and the
	 * wifi text with "off".
	 */
	public String getActionsSummary() {
		String result = context.getString(R.string.txt_task_actions);
		String on = context.getString(R.string.txt_task_setting_on);
		String off = context.getString(R.string.txt_task_setting_off);
		String actions = "";
		String comma;
		// Sound Profile
		String profile = getSoundProfileString();
		if (!profile.equals("")) {
			actions += profile;
		}
		if (bluetooth != CONF_NO_ACTION) {
			// Adds the separator only after an earlier action, so the list never starts with a
			// comma.
			comma = actions.equals("") ? "" : ", ";
			actions += comma
					+ context.getString(R.string.txt_task_bluetooth);
			// Only CONF_ENABLED reads as on, which matches how the apply methods treat the same
			// code.
			actions += " " + (bluetooth == CONF_ENABLED ? on : off);
		}
		if (wifi != CONF_NO_ACTION) {
			comma = actions.equals("") ? "" : ", ";
			actions += comma + context.getString(R.string.txt_task_wifi);
			actions += " " + (wifi == CONF_ENABLED ? on : off);
		}
		if (mobileData != CONF_NO_ACTION) {
			comma = actions.equals("") ? "" : ", ";
			actions += comma + context.getString(R.string.txt_task_mobile_data);
			actions += " " + (mobileData == CONF_ENABLED ? on : off);
		}
		if (autoSync != CONF_NO_ACTION) {
			comma = actions.equals("") ? "" : ", ";
			actions += comma + context.getString(R.string.txt_task_sync);
			actions += " " + (autoSync == CONF_ENABLED ? on : off);
		}
		if (airplane != CONF_NO_ACTION) {
			comma = actions.equals("") ? "" : ", ";
			actions += comma + context.getString(R.string.txt_task_airplane);
			actions += " " + (airplane == CONF_ENABLED ? on : off);
		}
		if (brightnessLevel != CONF_NO_ACTION) {
			comma = actions.equals("") ? "" : ", ";
			actions += comma + context.getString(R.string.txt_task_brightness);
			// Brightness is shown as its percentage rather than as on or off.
			actions += " " + brightnessLevel + "%";
		}
		// When no action is configured, a "none" text is used so the summary is never left blank
		// after the colon.
		if (actions.equals("")) {
			actions += context.getString(R.string.txt_task_actions_none);
		}
		result += ": " + actions;
		return result;
	}

	/**
	 * When this method is called, a notification to the user is thrown and the
	 * actions are executed
	 * */
	public void execute(Context serviceContext) {
		// Notify
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// serviceContext is used only to start the brightness activity; the notification and every
		// other action go through the stored context.
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		String contentTitle = context.getString(R.string.app_name);
		String contentText = toString();
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.putExtra(MainActivity.PARAM_FRAGMENT_TASKS, true);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		// the next two lines initialize the Notification, using the
		// configurations above
		Notification notification = new Notification(icon, null, when);
		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		// This makes the notification disappear when the user clicks it
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Vibrate
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		// LED flashes when event happens
		notification.ledARGB = 0xFF00FF00;
		// The LED stays on for 300 ms and off for 1000 ms while the notification is showing.
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		// sound
		notification.sound = Uri.parse(ringtone);
		// Bluetooth
		if (bluetooth != CONF_NO_ACTION) {
			applyBluetoothStatus();
		}
		// Auto sync
		if (autoSync != CONF_NO_ACTION) {
			applyAutoSyncStatus();
		}
		// Mobile data
		if (mobileData != CONF_NO_ACTION) {
			// Mobile data switching uses reflection and may throw; the error is logged so that
			// wifi, airplane, sound and brightness still run.
			try {
				applyMobileDataStatus();
			} catch (Exception e) {
				Log.e(PelvaRioManager.TAG, String.valueOf(e.getMessage()));
			}
		}
		// Wifi
		if (wifi != CONF_NO_ACTION) {
			applyWifiStatus();
		}
		// Airplane mode
		if (airplane != CONF_NO_ACTION) {
			applyAirplainModeStatus();
		}
		// Sound Profile (3 means no action)
		if (soundProfile != 3) {
			PelvaRioManager.setSoundProfile(context, soundProfile);
		}
		// Brightness
		if (brightnessLevel != 0) {
			applyBrightnessLevel(serviceContext);
		}
		// The notification is posted only after every configured action has been attempted.
		notificationManager.notify(ID_NOTIFICATION, notification);
		try {
			// Disabling makes the alarm one-shot, and setEnabled also sets canSave so save()
			// writes the row instead of throwing. If saving fails, the in-memory flag goes back to
			// true so it matches the unchanged row.
			setEnabled(false);
			save();
		} catch (Exception e) {
			Log.e(PelvaRioManager.TAG, String.valueOf(e.getMessage()));
			setEnabled(true);
		}

	}

	private void applyAirplainModeStatus() {
		// Acts only below API 17; on newer releases this method changes nothing.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			boolean activate = (airplane == CONF_ENABLED);
			boolean isEnabled = Settings.System.getInt(
					context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0) == 1;

			// Changes the Airplane mode settings
			if (isEnabled && !activate)
				Settings.System.putInt(context.getContentResolver(),
						Settings.System.AIRPLANE_MODE_ON, 0);
			else if (!isEnabled && activate)
				Settings.System.putInt(context.getContentResolver(),
						Settings.System.AIRPLANE_MODE_ON, 1);

			// Post an intent to reload with the state that is now set
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			// The broadcast is sent even when the setting already matched, and it carries the
			// requested state.
			intent.putExtra("state", activate);
			context.sendBroadcast(intent);
		}
	}

	private void applyMobileDataStatus() throws Exception {
		boolean activate = (mobileData == CONF_ENABLED);
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Only a connected data state counts as on, so data that is enabled but not connected is
		// treated as off, and an enable request is still sent.
		boolean isDataEnabled = telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED;
		if ((isDataEnabled && !activate) || (!isDataEnabled && activate)) {
			// Gingerbread and later switch data through the connectivity service; older releases
			// use the telephony interface.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				setMobileDataEnabledGingerbread(activate);
			} else {
				setMobileDataEnabledFroyo(activate);
			}
		}
	}

	private void setMobileDataEnabledGingerbread(boolean enabled)
			throws Exception {
		final ConnectivityManager conman = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Reads the private mService field to get the connectivity service object, then calls its
		// setMobileDataEnabled(boolean). A missing field or method throws back to execute, which
		// logs it.
		final Class conmanClass = Class.forName(conman.getClass().getName());
		final Field iConnectivityManagerField = conmanClass
				.getDeclaredField("mService");
		iConnectivityManagerField.setAccessible(true);

		final Object iConnectivityManager = iConnectivityManagerField
				.get(conman);
		final Class iConnectivityManagerClass = Class
				.forName(iConnectivityManager.getClass().getName());
		final Method setMobileDataEnabledMethod = iConnectivityManagerClass
				.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
		setMobileDataEnabledMethod.setAccessible(true);

		setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
	}

	private void setMobileDataEnabledFroyo(boolean enabled) throws Exception {
		final TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		final Class telephonyManagerClass = Class.forName(telephonyManager
				.getClass().getName());
		// Calls the non-public getITelephony, then enableDataConnectivity or
		// disableDataConnectivity on the returned object; setAccessible is needed because these
		// members are not public.
		final Method getITelephonyMethod = telephonyManagerClass
				.getDeclaredMethod("getITelephony");
		getITelephonyMethod.setAccessible(true);
		final Object ITelephonyStub = getITelephonyMethod
				.invoke(telephonyManager);
		final Class ITelephonyClass = Class.forName(ITelephonyStub.getClass()
				.getName());

		Method dataConnSwMethod;
		if (!enabled) {
			dataConnSwMethod = ITelephonyClass
					.getDeclaredMethod("disableDataConnectivity");
		} else {
			dataConnSwMethod = ITelephonyClass
					.getDeclaredMethod("enableDataConnectivity");
		}
		dataConnSwMethod.setAccessible(true);
		dataConnSwMethod.invoke(ITelephonyStub);
	}

	private void applyWifiStatus() {
		boolean activate = (wifi == CONF_ENABLED);
		WifiManager wManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// Called without comparing against the current Wi-Fi state, unlike the Bluetooth and
		// mobile data paths.
		wManager.setWifiEnabled(activate);
	}

	private void applyAutoSyncStatus() {
		// Sets the device-wide auto-sync switch, which covers all accounts at once.
		ContentResolver.setMasterSyncAutomatically(autoSync == CONF_ENABLED);
	}

	private void applyBluetoothStatus() {
		boolean activate = (bluetooth == CONF_ENABLED);
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		// The adapter is changed only when its current state differs from the requested one.
		if (!activate && bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.disable();
		} else if (activate && !bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.enable();
		}
	}

	private void applyBrightnessLevel(Context serviceContext) {
		// The brightness is applied by a separate activity started as a new task
		Intent intent = new Intent(serviceContext, RefreshBrightness.class);
		intent.putExtra(PARAM_BRIGHTNESS, brightnessLevel);
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context such
		// as a service.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		serviceContext.startActivity(intent);

	}

}
