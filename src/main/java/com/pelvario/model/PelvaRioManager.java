/*
 * Keeps one shared manager that loads the battery-state history from SQLite, newest first, and
 * caches the alarms read from the same database. Each new state is prepended by registerLog, which
 * redraws the status-bar notification. getAlarmMatchingState picks the first enabled alarm whose
 * rule the current state meets. The history also feeds remaining-time estimates and CSV export.
 * Static helpers toggle Wi-Fi, auto-sync, Bluetooth, airplane mode, mobile data, the ringer mode
 * and screen brightness. The alarm list must be loaded, through getAlarms or
 * getAlarmMatchingState, before addAlarm, updateAlarm or removeAlarm touch it.
 */
package com.pelvario.model;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.pelvario.R;
import com.pelvario.RefreshBrightness;
import com.pelvario.services.PelvaRioService;
import com.pelvario.utilities.ConversionHelper;
import com.pelvario.utilities.DBHelper;
import com.pelvario.utilities.NotificationSDK;
import com.pelvario.utilities.SystemConfiguration;
import com.pelvario.utilities.TimeCalculator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;

/**
 * Core Manager for Battery Tasker Application
 *
 */

public class PelvaRioManager {
    /**
     * Log tag used by every Log call in this class.
     */
    public static final String TAG = "Battery Tasker";

    /**
     * Notification id for the battery notification; a separate value from the lock-screen id
     * below.
     */
    public static final int NOTIFICATION_BATTERY_ID = 1;

    public static final int NOTIFICATION_LOCK_SCREEN_ID = 2;

    /**
     * Brightness steps in percent, in toggle order; index 0 makes toggleBrightnessLevel switch to
     * automatic brightness rather than set the screen to zero.
     */
    private static final int[] BRIGHTNESS_VALUES = { 0, 10, 35, 100 };

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static PelvaRioManager instance;

    /**
     * Appended to the date column so history rows come back newest first, which puts the latest
     * state at index 0 of states.
     */
    private final String SORT_ORDER_DESC = " DESC";

	/* Ringer modes in toggle order */
    private final int[] RINGER_MODES = {
            AudioManager.RINGER_MODE_SILENT,
            AudioManager.RINGER_MODE_VIBRATE,
            AudioManager.RINGER_MODE_NORMAL };

    /**
     * Battery states with the newest at index 0, both from the descending query and from
     * registerLog prepending.
     */
    private LinkedList<BatteryState> states;

    private TimeCalculator calculator;

    /**
     * Database helper shared by every history and alarm read, delete and clear in this class.
     */
    private DBHelper batteryIndicatorDB;

    /**
     * Context passed to the first getInstance call, used for resources, system services, toasts
     * and the database.
     */
    private Context context;

    /* Alarm management */
    private LinkedList<Alarm> alarms;

    /**
     * Alarm type codes from a resource array; alarmMatchesState tells types apart by their
     * position 0 to 4, so the resource order decides each type's rule.
     */
    private String[] alarmTypes;

    /**
     * History is read from the database at construction, while alarms are only loaded on first
     * use.
     */
    private PelvaRioManager(Context context) {
        this.context = context;

        batteryIndicatorDB = new DBHelper(context);
        states = loadBatteryHistory();
        calculator = new TimeCalculator();
    }

    /**
     * Only the first call's context is stored; contexts passed to later calls are ignored.
     */
    public static PelvaRioManager getInstance(Context context) {
        if (instance == null) {
            instance = new PelvaRioManager(context);
        }
        return instance;
    }

    /**
     * Batery States history (log)
     *
     * @return Battery States history
     */
    public LinkedList<BatteryState> getHistory() {
        return states;
    }

    /**
     * Scans the cached alarms in list order and returns the first one that alarmMatchesState
     * accepts, or null when the list is empty or nothing matches. Loads the alarms first if they
     * are not cached yet.
     */
    public Alarm getAlarmMatchingState(BatteryState bs) {
        int pos = 0;
        if (alarms == null) {
            alarms = loadAlarms();
        }
        if (alarms.size() > 0) {
            while (pos < alarms.size()
                    && !alarmMatchesState(alarms.get(pos), bs)) {
                pos++;
            }
            if (pos < alarms.size()) {
                return alarms.get(pos); // Matched Alarm
            } else {
                return null; // No matching Alarm
            }
        } else {
            return null;
        }
    }

    /**
     * Reads the type array from resources once, then returns the cached array.
     */
    public String[] getAlarmTypes() {
        if (alarmTypes == null) {
            alarmTypes = loadAlarmTypes();
        }
        return alarmTypes;
    }

    private String[] loadAlarmTypes() {
        return context.getResources().getStringArray(
                R.array.entryvalues_list_alarms_type);
    }

    /**
     * Disabled alarms never match, and neither does a type outside the five known positions.
     * Comparisons are strict: with a threshold of 15, a low-battery alarm at position 1 matches
     * level 14 but not level 15.
     */
    private boolean alarmMatchesState(Alarm alarm, BatteryState bs) {
        if (alarm.isEnabled()) {
            // Position 0 matches only a full battery, level exactly 100.
            if (alarm.getType().equals(getAlarmTypes()[0])) {
                return bs.getBatteryLevel() == 100;
            } else if (alarm.getType().equals(getAlarmTypes()[1])) {
                return bs.getBatteryLevel() < alarm.getThreshold();
            } else if (alarm.getType().equals(getAlarmTypes()[2])) {
                return bs.getBatteryLevel() > alarm.getThreshold();
            } else if (alarm.getType().equals(getAlarmTypes()[3])) {
                // Thresholds are kept in Celsius, whatever unit is shown
                return bs.getTemperatureCelcius() > alarm.getThreshold();
            } else if (alarm.getType().equals(getAlarmTypes()[4])) {
                // Health alarms fire only for the dead or unspecified-failure health codes; every
                // other health value, including overheat, returns false here.
                if (bs.getHealth() == BatteryManager.BATTERY_HEALTH_DEAD
                        || bs.getHealth() == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Loads alarms lazily on the first call and then returns the same cached list, which the add,
     * update and remove methods change in place.
     */
    public LinkedList<Alarm> getAlarms() {
        if (alarms == null) {
            alarms = loadAlarms();
        }
        return alarms;
    }

    /**
     * Only the in-memory list changes here; no database row is written.
     */
    public void addAlarm(Alarm alarm) {
        alarms.add(alarm);
    }

    /**
     * Replaces the cached alarm that has the same id at its old position, so list order, and with
     * it the matching priority, is kept. The database is not updated here.
     */
    public void updateAlarm(Alarm alarm) {
        // Find position
        int pos = 0;
        while (pos < alarms.size() && alarms.get(pos).getId() != alarm.getId()) {
            pos++;
        }
        alarms.remove(pos);
        alarms.add(pos, alarm);
    }

    /**
     * Deletes the alarm's row by id, then drops it from the cached list so both stay in step.
     */
    public void removeAlarm(Alarm alarm) {
        SQLiteDatabase db = batteryIndicatorDB.getWritableDatabase();
        String WHERE = "_id == " + alarm.getId();
        db.delete(DBHelper.TABLE_ALARM, WHERE, null);
        db.close();
        alarms.remove(alarm);
    }

    /**
     * Reads every alarm row. If the read fails, the error is logged, a toast is shown and only the
     * alarms built so far are returned.
     */
    private LinkedList<Alarm> loadAlarms() {
        LinkedList<Alarm> result = new LinkedList<Alarm>();
        SQLiteDatabase db = batteryIndicatorDB.getWritableDatabase();

        // The cursor getters below read columns by position, so this order must match indexes 0 to
        // 11.
        final String[] FROM = { BaseColumns._ID, DBHelper.ENABLED,
                DBHelper.ALARM_TYPE, DBHelper.THRESHOLD,
                DBHelper.RINGTONE, DBHelper.SYNC,
                DBHelper.BLUETOOTH, DBHelper.WIFI,
                DBHelper.MOBILE_DATA, DBHelper.AIRPLANE,
                DBHelper.BRIGHTNESS, DBHelper.SOUND };
        Cursor cursor = null;
        try {
            cursor = db.query(DBHelper.TABLE_ALARM, FROM, null, null, null,
                    null, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // The enabled column is stored as an integer; only 1 counts as enabled.
                boolean enabled = cursor.getInt(1) == 1;
                String type = cursor.getString(2);
                int threshold = cursor.getInt(3);
                String ringtone = cursor.getString(4);
                int sync = cursor.getInt(5);
                int bluetooth = cursor.getInt(6);
                int wifi = cursor.getInt(7);
                int mobileData = cursor.getInt(8);
                int airplane = cursor.getInt(9);
                int brightnessLevel = cursor.getInt(10);
                int sound = cursor.getInt(11);

                Alarm alarm = new Alarm(context, id, enabled, type, threshold,
                        ringtone, sync, bluetooth, wifi, mobileData, airplane,
                        brightnessLevel, sound);
                result.add(alarm);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
            Toast.makeText(context,
                    context.getString(R.string.error_read_alarms),
                    Toast.LENGTH_SHORT).show();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Last battery state loaded
     *
     * @return Last battery state
     */
    public BatteryState getCurrentState() {
        // Returns null when the history is empty, for example right after clearLogs.
        return states.size() > 0 ? states.get(0) : null;
    }

    /**
     * Register the new battery log (State)
     *
     * @param state
     *            New battery state
     */
    public void registerLog(BatteryState state) {
        // Inserting at index 0 keeps the newest-first order, so the notification drawn next shows
        // this state.
        states.add(0, state);

        // Update notification bar
        displayBatteryNotification();
    }

    /**
     * Deletes history rows dated before now minus 30 days. Only the table changes; the states list
     * already in memory keeps its entries.
     */
    public void cleanHistory() {
        int expirationDays = 30;
        long millis = ConversionHelper.dayToMillis(expirationDays);
        // Turns the 30-day span into an absolute cutoff time in epoch milliseconds, matching the
        // date column.
        millis = System.currentTimeMillis() - millis;
        SQLiteDatabase db = batteryIndicatorDB.getWritableDatabase();
        String WHERE = "date < " + millis;
        db.delete(DBHelper.TABLE_HISTORY, WHERE, null);
        db.close();
    }

    /**
     * Battery Status history
     *
     * @return Data History
     */
    private LinkedList<BatteryState> loadBatteryHistory() {
        // On a read error this logs, shows a toast and returns the states read so far, possibly
        // none.
        LinkedList<BatteryState> result = new LinkedList<BatteryState>();
        // Sorts by the date column, newest first.
        String sortOrder = DBHelper.DATE + SORT_ORDER_DESC;
        SQLiteDatabase db = batteryIndicatorDB.getWritableDatabase();
        final String[] FROM = { DBHelper.CHARGE_STATUS,
                DBHelper.DATE, DBHelper.BATTERY_LEVEL,
                DBHelper.TEMPERATURE, DBHelper.VOLTAGE,
                DBHelper.HEALTH, DBHelper.ACTION };
        Cursor cursor = null;
        try {
            cursor = db.query(DBHelper.TABLE_HISTORY, FROM, null, null, null,
                    null, sortOrder);
            while (cursor.moveToNext()) {
                int chStatus = cursor.getInt(0);
                long date = cursor.getLong(1);
                int level = cursor.getInt(2);
                float temp = cursor.getFloat(3);
                float volt = cursor.getFloat(4);
                int helth = cursor.getInt(5);
                int action = cursor.getInt(6);
                BatteryState state = new BatteryState(context, chStatus, date,
                        level, temp, volt, helth, action);
                result.add(state);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
            Toast.makeText(context, context.getString(R.string.error_read_log),
                    Toast.LENGTH_SHORT).show();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Starts the background service, then records that it was running so the setting can be
     * checked when the device shuts down.
     */
    public void startService() throws IOException {
        Intent iService = new Intent(context, PelvaRioService.class);
        context.startService(iService);

        /* Remember that the service is running */
        SystemConfiguration.getInstance(context).setRunningWhenShutdown(true);
    }

    /* NOTIFICATION MANAGEMENT */
    public void displayBatteryNotification() {
        // Builds the notification from the latest state only.
        NotificationSDK notification = NotificationSDK.getInstance();
        BatteryState state = getCurrentState();
        // With no logged state (after clearLogs) the next logged state draws the notification.
        if (state == null)
            return;
        SystemConfiguration conf = SystemConfiguration.getInstance(context);

        String vitalSigns = getVitalSignsLine(state);
        // The bottom line is the battery level followed by the health, temperature and voltage
        // text, for example "85% / " and the formatted vital signs.
        String bottomLine = state.getBatteryLevel() + "% / " + vitalSigns;
        String topLine = context.getString(R.string.app_name);

        notification.display(context, topLine, bottomLine,
                state.getBatteryLevel(), state.getIcon(),
                state.getIconNotification(conf));
    }

    /**
     * Fills the resource format string with three values in order: health text, temperature text
     * and voltage.
     */
    private String getVitalSignsLine(BatteryState state) {
        StringBuilder line = new StringBuilder();
        String strTemp = state.getTemperatureString();

        String format = context.getString(R.string.txt_notif_battery_msg);
        line.append(String.format(format, state.getHealthString(), strTemp,
                String.valueOf(state.getVoltage())));
        return line.toString();
    }

    /* STATISTICS AND REPORTING */
    /**
     * Estimate time remaining. Both estimations per charge and battery use are
     * returned.
     *
     * @return Array with [0] Charge time remaining [1] Use time remaining
     */
    public int[] getTimeRemaining() {
        // Passes the whole newest-first history to the calculator; index 0 of the result is charge
        // time remaining and index 1 is use time remaining.
        return calculator.getTimeRemaining(states);
    }

    /**
     * Clean battery logs
     */
    public void clearLogs() {
        // The where clause "1" is true for every row, so the whole history table is emptied.
        SQLiteDatabase db = batteryIndicatorDB.getWritableDatabase();
        db.delete(DBHelper.TABLE_HISTORY, "1", null);
        db.close();
        // A fresh empty list makes getCurrentState return null until registerLog adds a state.
        states = new LinkedList<BatteryState>();
    }

    /**
     * Export Battery logs to external file in CSV format
     *
     * @return Result message
     * @throws IOException
     */
    public String exportCsv() throws IOException {
        // Writes only when external storage is mounted writable; read-only and other states return
        // their own message instead of throwing.
        final String state = Environment.getExternalStorageState();
        String result = null;
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File file = null;
            // The file name joins a base name from resources with a timestamp taken from the
            // current time.
            String fileName = context
                    .getString(R.string.app_save_base_file)
                    + DateFormat.format("MMddyyyhhmm",
                    System.currentTimeMillis()) + ".csv";
            File saveDir = new File(Environment
                    .getExternalStorageDirectory().getAbsolutePath()
                    + context.getString(R.string.app_save_dir));
            // Creates the save directory and any missing parents; its boolean result is not
            // checked.
            saveDir.mkdirs();

            file = new File(saveDir, fileName);

            StringBuilder data = new StringBuilder();
            data.append(context.getString(R.string.cvs_header));
            data.append("\n");
            // Rows follow the history order, so the newest state is written first.
            for (BatteryState bs : states) {
                // This format contains a comma, so date and time fill two separate CSV columns.
                data.append(DateFormat.format("M/d/yyyy,h:mm a",
                        bs.getDateTime()));
                data.append(",");
                data.append(bs.getState());
                // While charging, the charge mode is added in parentheses after the state text.
                if (bs.isCharging()) {
                    data.append(" (");
                    data.append(bs.getChargeModeString());
                    data.append(")");
                }
                data.append(",");
                data.append(bs.getBatteryLevel());
                data.append(",");
                data.append(bs.getTemperatureCelcius());
                data.append(",");
                data.append(bs.getTemperatureFarenheit());
                data.append(",");
                data.append(bs.getVoltage());
                data.append("\n");
            }
            // Write errors propagate as IOException to the caller.
            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            OutputStreamWriter osw = new OutputStreamWriter(bos);
            try {
                osw.write(data.toString());
                osw.flush();
            } finally {
                // Closing the writer also closes the buffered and file streams beneath it.
                osw.close();
            }

            // On success the message includes the absolute path of the written file.
            result = String.format(
                    context.getString(R.string.txt_export_ok),
                    file.getAbsolutePath());
        } else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            result = context.getString(R.string.txt_export_read_only);
        } else {
            result = context.getString(R.string.txt_export_error);

        }
        return result;
    }

	/* Static Batter and System Manager */

    public static void toggleWifiStatus(Context context) {
        // Reads the current Wi-Fi state and requests the opposite one.
        final WifiManager wifi = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        boolean enable = !wifi.isWifiEnabled();
        wifi.setWifiEnabled(enable);
    }

    public static void toggleAutoSyncStatus() {
        // Flips the device-wide automatic sync switch.
        boolean masterEnabled = ContentResolver.getMasterSyncAutomatically();
        ContentResolver.setMasterSyncAutomatically(!masterEnabled);
    }

    public static void toggleBluetoothStatus() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        // Requests the opposite of the adapter's current enabled state.
        if (bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
        } else {
            bluetoothAdapter.enable();
        }
    }

    /**
     * Acts only below API level 17; on later versions this method does nothing.
     */
    @SuppressWarnings("deprecation")
    public static void toggleAirplainModeStatus(Context context) {
        // Writes the inverted airplane-mode value, then broadcasts the mode-change intent with the
        // new state in its "state" extra.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            boolean isEnabled = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) == 1;
            if (isEnabled) {
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, 0);
            }
            if (!isEnabled) {
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, 1);
            }
            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent.putExtra("state", !isEnabled);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Counts data as on only when the telephony state is DATA_CONNECTED, so a connecting or
     * suspended link is treated as off and gets enabled. Reflection failures propagate to the
     * caller.
     */
    public void toggleMobileDataStatus() throws Exception {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Gingerbread and later go through the connectivity service; older versions go through the
        // telephony interface.
        boolean isDataEnabled = telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setMobileDataEnabledGingerbread(!isDataEnabled);
        } else {
            setMobileDataEnabledFroyo(!isDataEnabled);
        }
    }

    /**
     * Reads the hidden mService field of ConnectivityManager and calls its
     * setMobileDataEnabled(boolean) method by reflection.
     */
    private void setMobileDataEnabledGingerbread(boolean enabled)
            throws Exception {
        final ConnectivityManager conman = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Uses the runtime class of the manager object, so the field lookup depends on that
        // concrete class declaring mService.
        final Class<?> conmanClass = Class.forName(conman.getClass().getName());
        final Field iConnectivityManagerField = conmanClass
                .getDeclaredField("mService");
        iConnectivityManagerField.setAccessible(true);
        final Object iConnectivityManager = iConnectivityManagerField
                .get(conman);
        final Class<?> iConnectivityManagerClass = Class
                .forName(iConnectivityManager.getClass().getName());

        final Method setMobileDataEnabledMethod = iConnectivityManagerClass
                .getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
        setMobileDataEnabledMethod.setAccessible(true);
        setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
    }

    /**
     * Gets the internal telephony interface through the hidden getITelephony method, then calls
     * its enable or disable data method by reflection.
     */
    private void setMobileDataEnabledFroyo(boolean enabled) throws Exception {
        final TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        final Class<?> telephonyManagerClass = Class
                .forName(telephonyManager.getClass().getName());
        final Method getITelephonyMethod = telephonyManagerClass
                .getDeclaredMethod("getITelephony");
        getITelephonyMethod.setAccessible(true);
        final Object ITelephonyStub = getITelephonyMethod
                .invoke(telephonyManager);
        final Class<?> ITelephonyClass = Class.forName(ITelephonyStub.getClass()
                .getName());
        Method dataConnSwMethod;
        // The boolean chooses which of the two no-argument methods is looked up and invoked.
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

    /**
     * Maps the current ringer mode to its index in RINGER_MODES.
     */
    private int getCurrentRingerModePos(AudioManager am) {
        int mode = am.getRingerMode();
        int pos = 0;

        if (mode == RINGER_MODES[0]) {
            pos = 0;
        } else if (mode == RINGER_MODES[1]) {
            pos = 1;
        } else {
            // Any mode other than silent or vibrate is treated as normal, at position 2.
            pos = 2;
        }

        return pos;
    }

    /**
     * The profile value is passed straight to AudioManager as a ringer mode.
     */
    public static void setSoundProfile(Context context, int profile) {
        AudioManager audio = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(profile);
    }

    /**
     * Cycles the ringer mode silent, vibrate, normal and back to silent.
     */
    public void toggleSoundProfile() {
        AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);

        // Increase Sound Pos
        int pos = getCurrentRingerModePos(audioManager) + 1;
        // Wraps past the last of the three modes back to silent.
        if (pos == 3) {
            pos = 0;
        }

        audioManager.setRingerMode(RINGER_MODES[pos]);
    }

    /**
     * Writes the system brightness mode: automatic when enabled is true, manual otherwise.
     */
    @SuppressWarnings("deprecation")
    private static void setAutoBrightnessStatus(boolean enabled, Context context) {
        int value = enabled ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, value);
    }

    /**
     * Converts the system brightness from 0–255 to a percentage with integer division and buckets
     * it: 0 gives 0, 1 to 25 gives 1, 26 to 99 gives 2, 100 gives 3. For example, 128 gives 50 and
     * position 2, and 64 gives 25 and position 1.
     */
    @SuppressWarnings("deprecation")
    private static int getCurrentBrightnessPos(Context context) {
        int brightness = 0;
        int pos = 0;

        // If the setting is missing, brightness stays 0 and the position is 0.
        try {
            brightness = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

        // Integer division rounds down, so only the full value 255 reaches 100.
        brightness = (brightness * 100) / 255;

        if (brightness == 0) {
            pos = 0;
        } else if (brightness <= 25) {
            pos = 1;
        } else if (brightness < 100) {
            pos = 2;
        } else if (brightness == 100) {
            pos = 3;
        }
        return pos;
    }

    /**
     * Steps to the next brightness value. Starting from 10 percent, stored as 25, read back as 9
     * and position 1, the next step is 35 percent. That is stored as 89 and read back as 34 at
     * position 2, then comes 100 percent, then automatic mode.
     */
    public static void toggleBrightnessLevel(Context context) {
        int pos = getCurrentBrightnessPos(context) + 1;
        if (pos > 3) {
            pos = 0; // Dismiss max. configuration
        }
        int brightPercent = BRIGHTNESS_VALUES[pos];

        // Switching from manual to automatic only changes the mode and starts RefreshBrightness;
        // no level is written.
        if (brightPercent == 0 && !isAutoBrightness(context)) {
            setAutoBrightnessStatus(true, context);
            context.startActivity(new Intent(context, RefreshBrightness.class));
        } else {
            // If automatic mode is already on, the zero step becomes the 10 percent minimum, so
            // the toggle leaves automatic mode and does not stay on it.
            if (brightPercent == 0 && isAutoBrightness(context)) {
                brightPercent = BRIGHTNESS_VALUES[1]; // Min. configuration
            }

            // The context must be an Activity, because the current window's brightness is set
            // directly.
            Activity act = (Activity) context;
            setAutoBrightnessStatus(false, context);
            WindowManager.LayoutParams lp = act.getWindow().getAttributes();
            lp.screenBrightness = brightPercent / 100f;
            act.getWindow().setAttributes(lp);
            context.startActivity(new Intent(context, RefreshBrightness.class));

            // Also stores the level in the system 0–255 scale, for example 35 percent becomes 89,
            // so getCurrentBrightnessPos sees the new step.
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, (brightPercent * 255)
                            / 100);
        }
    }

    /**
     * Reports automatic mode by default, also when the setting cannot be read.
     */
    @SuppressWarnings("deprecation")
    private static boolean isAutoBrightness(Context context) {
        boolean result = true;
        try {
            if (Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE) != Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                result = false;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A level above zero is a percentage applied in manual mode, a negative level switches to
     * automatic mode, and zero changes nothing.
     */
    @SuppressWarnings("deprecation")
    public static void setBrightness(Context context, int brightnessLevel) {
        if (brightnessLevel > 0) {

            // Manual mode is set first so the written brightness value is not overridden by
            // automatic control.
            setAutoBrightnessStatus(false, context);
            Activity act = (Activity) context;
            WindowManager.LayoutParams lp = act.getWindow().getAttributes();
            lp.screenBrightness = brightnessLevel / 100f;
            act.getWindow().setAttributes(lp);

            // Scales the percentage to the 0–255 system range, for example 35 gives 89.
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS,
                    (255 * brightnessLevel) / 100);

        } else if (brightnessLevel < 0) {
            // Negative levels only turn on automatic brightness and leave the stored level
            // unchanged.
            setAutoBrightnessStatus(true, context);
        }
    }
}
