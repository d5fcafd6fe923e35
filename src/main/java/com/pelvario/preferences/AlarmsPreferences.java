/*
 * Lets the user create or edit one battery alarm through a preference screen whose values live in
 * the default shared preferences. On creation, a new alarm gets default values written to those
 * preferences, while an existing alarm has its stored values read back to fill the summaries and
 * the threshold list. While the activity is resumed, a change listener keeps each summary in step
 * with the value just written. The save menu copies every value into an Alarm, saves it, hands it
 * to PelvaRioManager, and reports the outcome to the caller through the activity result.
 */
package com.pelvario.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvario.MainActivity;
import com.pelvario.R;
import com.pelvario.fragments.AlarmsFragment;
import com.pelvario.model.Alarm;
import com.pelvario.model.BatteryState;
import com.pelvario.model.PelvaRioManager;

public class AlarmsPreferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String KEY_AIRPLANE = "conf_airplane_mode";
    public static final String KEY_BLUETOOTH = "conf_bluetooth";
    public static final String KEY_MOBILE_DATA = "conf_mobile_data";
    public static final String KEY_SYNC = "conf_auto_sync";
    public static final String KEY_WIFI = "conf_wifi";
    public static final String KEY_BRIGHTNESS = "adjust_brightness";
    public static final String KEY_SOUND = "configure_sound";
    public static final String DEF_ALARM_TYPE = "Charge full";
    public static final String DEF_RINGTONE = "";
    public static final int RESULT_DISCARD = 0;
    public static final int RESULT_NEW = 1;
    public static final int RESULT_EDIT = 2;
    public static final int RESULT_ERROR = -1;
    private static final boolean DEF_ENABLE_ALARM = false;
    private static final String KEY_ALARM_TYPE = "alarms_type";
    private static final String KEY_RINGTONE = "ringtone";
    private static final String KEY_THRESHOLD = "threshold";
    private final String HEALTH_FAILS = "Battery fails";
    private final String TEMPERATURE_RISES = "Temp rises above...";
    private final String CHARGE_RISES = "Charge rises above...";
    private final String CHARGE_DROPS = "Charge drops below...";
    private static final String KEY_ENABLE_ALARM = "enable_alarm";
    private final static String DEF_THRESHOLD = "40";
    private final static String DEF_SOUND = "3";
    private final static String DEF_BRIGHTNESS = "0";
    private Preference ringTonePreference;
    private ListPreference threshold;
    private String selectedCharge;
    private String selectedTemp;
    private String[] chargeThreshold;
    private String[] tempThreshold;
    private String[] confOptions;
    private String[] soundProfiles;
    private SharedPreferences sp;
    /**
     * True when the launching intent asked to edit an existing alarm; it chooses between
     * updateAlarm and addAlarm and picks the result code on save.
     */
    private boolean edit;
    /**
     * Built in initData and filled from the preferences only when the alarm is saved; for an edit
     * it carries the id taken from the intent.
     */
    private Alarm alarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	addPreferencesFromResource(R.xml.alarms);
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	sp = getPreferenceScreen().getSharedPreferences();
	ringTonePreference = findPreference(KEY_RINGTONE);
	// Must run before initData, which uses the threshold list, the option labels and the sound
	// labels loaded here.
	initThresholds();
	initData();
	// The ringtone summary is refreshed from this listener rather than from
	// onSharedPreferenceChanged; an empty value shows the silent label.
	ringTonePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

	    @Override
	    public boolean onPreferenceChange(Preference preference, Object newValue) {
		String ringToneName;
		if (newValue.toString().equals(""))
		    ringToneName = getBaseContext().getString(R.string.txt_ringtone_silent);
		else
		    ringToneName = getRingtoneName(newValue.toString());
		preference.setSummary(ringToneName);
		return true;
	    }
	});
    }

    private void initThresholds() {
	Resources res = getResources();
	chargeThreshold = res.getStringArray(R.array.entryvalues_list_alarms_threshold);
	tempThreshold = res.getStringArray(R.array.entryvalues_list_alarm_temp_threshold);
	threshold = (ListPreference) findPreference(KEY_THRESHOLD);
	confOptions = res.getStringArray(R.array.entries_alarm_settings);
	soundProfiles = res.getStringArray(R.array.entries_alarm_sound);
    }

    private void initData() {
	Bundle extras = getIntent().getExtras();
	// The flag defaults to true, so an intent without it is treated as a new alarm.
	boolean action = extras.getBoolean(AlarmsFragment.PARAM_ACTION, true);
	edit = !action;
	alarm = new Alarm(this);
	// Both fields are still null on a fresh activity, so both start at "40" until updateThreshold
	// reads a stored value.
	if (selectedCharge == null)
	    selectedCharge = DEF_THRESHOLD;
	if (selectedTemp == null)
	    selectedTemp = DEF_THRESHOLD;
	// The setters commit before onResume registers the listener, so each summary is set directly
	// here instead of through onSharedPreferenceChanged.
	if (action) {
	    setAlarmType(this, DEF_ALARM_TYPE);
	    setThreshold(this, Integer.parseInt(DEF_THRESHOLD));
	    // Stored sound 3 is shown with entry 0, through the wrap in updateSoundSummary.
	    setSetting(this, KEY_SOUND, Integer.parseInt(DEF_SOUND));
	    updateSoundSummary();
	    setRingtone(this, DEF_RINGTONE);
	    confDefaultSettings();
	    setSetting(this, KEY_BRIGHTNESS, Integer.parseInt(DEF_BRIGHTNESS));
	} else {
	    // The id falls back to 0 when the extra is absent.
	    alarm.setId(extras.getLong("_id", 0));
	    // Must run before switchAlarmType. It copies the stored threshold into selectedCharge or
	    // selectedTemp, and switchAlarmType then writes that value back and selects it in the
	    // list. Example: type "Charge drops below..." with threshold "20" sets selectedCharge to
	    // "20", and the charge branch selects "20".
	    updateThreshold();
	    switchAlarmType();
	    confSettings();
	    String ringToneName = getRingtoneName(getRingTone());
	    ringTonePreference.setSummary(ringToneName);
	    updateSoundSummary();
	}
	confBrightnessSummary();
    }

    private void updateSoundSummary() {
	Preference prefSound = findPreference(KEY_SOUND);
	// Stored value n is shown with entry n + 1; the last value wraps to entry 0
	int sound = getSetting(KEY_SOUND) + 1;
	if (sound == 4)
	    sound = 0;
	prefSound.setSummary(soundProfiles[sound]);
    }

    /**
     * Each stored toggle value is used directly as an index into the option labels, so stored 0
     * shows confOptions[0].
     */
    private void confSettings() {
	String[] keys = { KEY_SYNC, KEY_BLUETOOTH, KEY_WIFI, KEY_MOBILE_DATA, KEY_AIRPLANE };
	for (String key : keys) {
	    int value = getSetting(key);
	    setSettingSummary(key, confOptions[value]);
	}
    }

    private void confDefaultSettings() {
	String[] keys = { KEY_SYNC, KEY_BLUETOOTH, KEY_WIFI, KEY_MOBILE_DATA, KEY_AIRPLANE };
	for (String key : keys) {
	    setSetting(this, key, 0);
	    setSettingSummary(key, confOptions[0]);
	}
    }

    /**
     * An empty URI, or any failure while looking up or reading the ringtone, gives the silent
     * label instead of an error.
     */
    private String getRingtoneName(String strRingtone) {
	String result;
	if (strRingtone.equals(""))
	    result = getString(R.string.txt_ringtone_silent);
	else
	    try {
		Uri ringtoneUri = Uri.parse(strRingtone);
		Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
		result = ringtone.getTitle(this);
	    } catch (Exception e) {
		result = getString(R.string.txt_ringtone_silent);
	    }
	return result;
    }

    /**
     * Sets the threshold list to suit the current alarm type. "Charge full" and "Battery fails"
     * disable the list. The temperature type uses temperature values with a unit suffix, and every
     * other type uses charge values. The last value chosen for the selected kind is written back
     * as the threshold, so charge and temperature choices are kept apart when the type is switched
     * back and forth.
     */
    private void switchAlarmType() {
	String typeSelected = getAlarmType();
	Preference pref = findPreference(KEY_ALARM_TYPE);
	pref.setSummary(typeSelected);
	if (typeSelected.equals(DEF_ALARM_TYPE) || typeSelected.equals(HEALTH_FAILS)) {
	    threshold.setEnabled(false);
	    threshold.setSummary(getString(R.string.pref_sum_alarms_threshold));
	} else if (typeSelected.equals(TEMPERATURE_RISES)) {
	    threshold.setEnabled(true);
	    String s = null;
	    // The unit comes from OtherSettingsPreferences and is only appended to the labels; the
	    // entry values themselves stay the raw numbers from the resource array.
	    if (OtherSettingsPreferences.isConvertToFarenheitEnabled(this))
		s = BatteryState.UNIT_FARENHEIT;
	    else
		s = BatteryState.UNIT_CELCIUS;
	    String format = getString(R.string.pref_sum_alarms_threshold_temp_enabled);
	    threshold.setSummary(String.format(format, Integer.parseInt(selectedTemp), s));
	    threshold.setEntries(createTempEntries(s));
	    threshold.setEntryValues(tempThreshold);
	    // This commit can fire onSharedPreferenceChanged for the threshold key, which then runs
	    // updateThreshold and re-reads the value just written.
	    setThreshold(this, Integer.parseInt(selectedTemp));
	    threshold.setValue(selectedTemp);
	} else {
	    threshold.setEnabled(true);
	    String format = getString(R.string.pref_sum_alarms_threshold_bat_enabled);
	    threshold.setSummary(String.format(format, Integer.parseInt(selectedCharge)));
	    threshold.setEntries(createChargeEntries());
	    threshold.setEntryValues(chargeThreshold);
	    setThreshold(this, Integer.parseInt(selectedCharge));
	    threshold.setValue(selectedCharge);
	}
    }

    /**
     * Reads the stored threshold into the field for the current kind and refreshes the summary and
     * entries. For "Charge full", "Battery fails" or any other type it changes nothing.
     */
    private void updateThreshold() {
	String typeSelected = getAlarmType();
	if (typeSelected.equals(TEMPERATURE_RISES)) {
	    selectedTemp = String.valueOf(getThreshold());
	    String s = null;
	    if (OtherSettingsPreferences.isConvertToFarenheitEnabled(this))
		s = BatteryState.UNIT_FARENHEIT;
	    else
		s = BatteryState.UNIT_CELCIUS;
	    String format = getString(R.string.pref_sum_alarms_threshold_temp_enabled);
	    threshold.setSummary(String.format(format, Integer.parseInt(selectedTemp), s));
	    threshold.setEntries(createTempEntries(s));
	    threshold.setEntryValues(tempThreshold);
	} else if (typeSelected.equals(CHARGE_DROPS) || typeSelected.equals(CHARGE_RISES)) {
	    selectedCharge = String.valueOf(getThreshold());
	    String format = getString(R.string.pref_sum_alarms_threshold_bat_enabled);
	    threshold.setSummary(String.format(format, Integer.parseInt(selectedCharge)));
	    threshold.setEntries(createChargeEntries());
	    threshold.setEntryValues(chargeThreshold);
	}
    }

    /**
     * Labels line up index by index with tempThreshold, which serves as the entry values. Example:
     * "40" with a Celsius unit becomes "40" followed by that unit string.
     */
    private String[] createTempEntries(String unit) {
	String[] result = new String[tempThreshold.length];
	for (int i = 0; i < result.length; i++)
	    result[i] = tempThreshold[i] + unit;
	return result;
    }

    /**
     * Appending the char to a String concatenates it, so "40" becomes "40%".
     */
    private String[] createChargeEntries() {
	String[] result = new String[chargeThreshold.length];
	for (int i = 0; i < result.length; i++)
	    result[i] = chargeThreshold[i] + '%';
	return result;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	if (key.equals(KEY_ALARM_TYPE))
	    switchAlarmType();
	else if (key.equals(KEY_THRESHOLD))
	    updateThreshold();
	else if (key.equals(KEY_SYNC) || key.equals(KEY_BLUETOOTH) || key.equals(KEY_WIFI) || key.equals(KEY_MOBILE_DATA) || key.equals(KEY_AIRPLANE)) {
	    // The toggles are stored as strings, so the value is parsed back to an int before it
	    // indexes the option labels.
	    int value = Integer.parseInt(sharedPreferences.getString(key, String.valueOf(0)));
	    setSettingSummary(key, confOptions[value]);
	} else if (key.equals(KEY_BRIGHTNESS)) {
	    confBrightnessSummary();
	} else if (key.equals(KEY_SOUND)) {
	    updateSoundSummary();
	}
    }

    /**
     * Stored 1 and 0 each have a fixed label. Any other value is treated as a percentage, so 70 is
     * passed to the percent format string.
     */
    private void confBrightnessSummary() {
	Preference pref = findPreference(KEY_BRIGHTNESS);
	int brightness = getSetting(KEY_BRIGHTNESS);
	String sum;
	if (brightness == 1) {
	    sum = getString(R.string.pref_sum_brightness);
	} else if (brightness == 0) {
	    sum = getString(R.string.pref_sum_conf_alarm_settings);
	} else {
	    String format = getString(R.string.pref_sum_brightness_percent);
	    sum = String.format(format, brightness);
	}
	pref.setSummary(sum);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	getSupportMenuInflater().inflate(R.menu.alarms_preference, menu);
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean r = true;
	if (item.getItemId() == android.R.id.home) {
	    Intent i = new Intent(this, MainActivity.class);
	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(i);
	} else if (item.getItemId() == R.id.menu_save_alarm) {
	    alarm.setEnabled(isAlarmEnabled());
	    alarm.setType(getAlarmType());
	    alarm.setThreshold(getThreshold());
	    alarm.setRingtone(getRingTone());
	    alarm.setAutoSync(getSetting(KEY_SYNC));
	    alarm.setBluetooth(getSetting(KEY_BLUETOOTH));
	    alarm.setWifi(getSetting(KEY_WIFI));
	    alarm.setMobileData(getSetting(KEY_MOBILE_DATA));
	    alarm.setAirplane(getSetting(KEY_AIRPLANE));
	    alarm.setSoundProfile(getSetting(KEY_SOUND));
	    alarm.setBrightnessLevel(getSetting(KEY_BRIGHTNESS));
	    Intent intent = new Intent();
	    try {
		alarm.save();
		if (edit) {
		    PelvaRioManager.getInstance(this).updateAlarm(alarm);
		} else {
		    PelvaRioManager.getInstance(this).addAlarm(alarm);
		}
		// Set only after the save and the manager call both succeed; any exception falls to
		// RESULT_ERROR below.
		setResult(edit ? RESULT_EDIT : RESULT_NEW, intent);
		if (alarm.isEnabled()) {
		    String format = getString(R.string.txt_alarm_toast_msg);
		    String msg = String.format(format, alarm.toString().toLowerCase());
		    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	    } catch (Exception e) {
		setResult(RESULT_ERROR, intent);
		// String.valueOf turns a null exception message into the text "null".
		Log.e(PelvaRioManager.TAG, String.valueOf(e.getLocalizedMessage()));
	    }
	    // The activity finishes after both a successful and a failed save.
	    finish();
	} else if (item.getItemId() == R.id.menu_cancel) {
	    this.onBackPressed();
	} else {
	    r = super.onOptionsItemSelected(item);
	}
	return r;
    }

    @Override
    protected void onPause() {
	super.onPause();
	// Pairs with onResume, so summaries are updated only while the screen is in the foreground.
	sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
	super.onResume();
	sp.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Reads from the default preferences, defaulting to false when nothing is stored.
     */
    private boolean isAlarmEnabled() {
	return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(KEY_ENABLE_ALARM, DEF_ENABLE_ALARM);
    }

    public static void setAlarmEnabled(Context context, boolean value) {
	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
	editor.putBoolean(KEY_ENABLE_ALARM, value);
	editor.commit();
    }

    private String getAlarmType() {
	return PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_ALARM_TYPE, DEF_ALARM_TYPE);
    }

    public static void setAlarmType(Context context, String value) {
	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
	editor.putString(KEY_ALARM_TYPE, value);
	editor.commit();
    }

    private String getRingTone() {
	return PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_RINGTONE, DEF_RINGTONE);
    }

    public static void setRingtone(Context context, String value) {
	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
	editor.putString(KEY_RINGTONE, value);
	editor.commit();
    }

    private int getThreshold() {
	return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_THRESHOLD, DEF_THRESHOLD));
    }

    /**
     * Thresholds are stored as strings, which is why getThreshold parses them back.
     */
    public static void setThreshold(Context context, int value) {
	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
	editor.putString(KEY_THRESHOLD, String.valueOf(value));
	editor.commit();
    }

    /**
     * Stores the int as a string, the form these list-backed keys hold, and getSetting parses it
     * back with 0 as the default.
     */
    public static void setSetting(Context context, String key, int value) {
	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
	editor.putString(key, String.valueOf(value));
	editor.commit();
    }

    private void setSettingSummary(String key, String summary) {
	Preference pref = findPreference(key);
	pref.setSummary(summary);
    }

    private int getSetting(String key) {
	return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(key, String.valueOf(0)));
    }
}
