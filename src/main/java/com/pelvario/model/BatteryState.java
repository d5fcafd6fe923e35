/*
 * Models one battery reading: charge status, timestamp, level, temperature, voltage, health and a
 * plug or unplug action. It turns these values into localized strings and drawable ids through the
 * inherited context, and gives BaseEntity a ContentValues row for the history table. Every setter
 * sets canSave, while the full constructor assigns the fields directly. Temperature is kept in
 * Celsius and converted on read to the unit chosen in SystemConfiguration.
 */
package com.pelvario.model;

import android.content.ContentValues;
import android.content.Context;
import android.os.BatteryManager;

import com.pelvario.R;
import com.pelvario.utilities.ConversionHelper;
import com.pelvario.utilities.DBHelper;
import com.pelvario.utilities.SystemConfiguration;

public class BatteryState extends BaseEntity {

    /**
     * A value of 0 means not plugged in; any other value is treated as charging and is compared
     * against the BatteryManager plug constants.
     */
    private int chargeStatus = 0;
    private long dateTime;
    private int batteryLevel;
    private float temperature;
    private float voltage;
    private int health;

    /**
     * Starts as ACTION_NONE, for which getActionString returns an empty string, as it does for any
     * value other than plugged or unplugged.
     */
    private int action = 0;
    public static final int ACTION_NONE = 0;
    public static final int ACTION_PLUGGED = 1;
    public static final int ACTION_UNPLUGGED = 2;
    public static final String UNIT_CELCIUS = "\u00b0C";
    public static final String UNIT_FARENHEIT = "\u00b0F";
    /**
     * Static, so one value is shared by every instance.
     */
    public static String technology = "";

    /**
     * Gets the action
     */
    public String getActionString() {
        String retorno = "";

        if (action == ACTION_PLUGGED)
            retorno = context.getString(R.string.txt_plugged);
        else if (action == ACTION_UNPLUGGED)
            retorno = context.getString(R.string.txt_unplugged);

        return retorno;

    }

    public int getAction() {
        return this.action;
    }

    public void setAction(int action) {
        this.action = action;
        // Each setter marks the entity as changed through canSave; the eight-argument constructor
        // does not.
        this.canSave = true;
    }

    /**
     * Gets battery state (Charging or Discharging)
     */
    public String getState() {
        // We are using this state to know if we are charging or discharging
        return chargeStatus == 0 ? context.getString(R.string.txt_state_discharging) : context.getString(R.string.txt_state_charging);
    }

    /**
     * Gets the date time
     */
    public long getDateTime() {
        return this.dateTime;

    }

    public void setDateTime(long dateTime) {

        this.dateTime = dateTime;
        canSave = true;
    }

    /**
     * Gets the battery level
     */
    public int getBatteryLevel() {
        return this.batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
        canSave = true;
    }

    /**
     * In the configured unit: Celsius unless Fahrenheit is chosen.
     */
    public float getTemperature() {
        // The configuration is read on every call, so a change of unit shows on the next read
        // without touching the stored value.
        return SystemConfiguration.getInstance(context).isCelcius() ? getTemperatureCelcius()
                : getTemperatureFarenheit();
    }

    public float getTemperatureFarenheit() {
        // Example: a stored 25.0 becomes 1.8 × 25 + 32 = 77.0, then is rounded to two decimals.
        return (float) ConversionHelper.round(this.convertTemperatureFarenheit(), 2);
    }

    public float getTemperatureCelcius() {
        return (float) ConversionHelper.round(this.temperature, 2);
    }

    public String getTemperatureString() {
        // The unit matches getTemperature.
        String unit = SystemConfiguration.getInstance(context).isCelcius() ? UNIT_CELCIUS : UNIT_FARENHEIT;
        // Float concatenation uses Float.toString, so 25.0 in Celsius gives "25.0°C".
        return this.getTemperature() + unit;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
        canSave = true;
    }

    /**
     * Gets the voltage
     */
    public float getVoltage() {
        // Round to 2 decimals
        return (float) ConversionHelper.round(this.voltage, 2);
    }

    public void setVoltage(float voltage) {
        this.voltage = voltage;
        canSave = true;
    }

    public int getChargeStatus() {
        return this.chargeStatus;
    }

    public String getChargeModeString() {
        String retorno = "";
        // Status 0 gives an empty string, matching the discharging state; any nonzero status other
        // than AC or USB gets the unknown label.
        switch (chargeStatus) {
            case 0:
                retorno = "";
                break;
            case BatteryManager.BATTERY_PLUGGED_AC:
                retorno = context.getString(R.string.txt_charge_mode_ac);
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                retorno = context.getString(R.string.txt_charge_mode_usb);
                break;
            default:
                retorno = context.getString(R.string.txt_charge_mode_unknown);
        }
        return retorno;

    }

    public void setChargeStatus(int chargeStatus) {
        this.chargeStatus = chargeStatus;
        canSave = true;
    }

    /**
     * Any nonzero status counts as charging, including plug types that getChargeModeString labels
     * as unknown.
     */
    public boolean isCharging() {
        if (chargeStatus == 0)
            return false;
        else
            return true;
    }

    public int getHealth() {
        return health;
    }

    public void setHealth(int health) {
        this.health = health;
        canSave = true;
    }

    private float convertTemperatureFarenheit() {
        //Convert to farenheit
        return 1.8f * this.temperature + 32f;

    }

    public boolean isBatteryDead() {
        return this.health == BatteryManager.BATTERY_HEALTH_DEAD;
    }

    public String getHealthString() {
        String retorno = "";
        // BATTERY_HEALTH_UNKNOWN and the default case return the same text.
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_DEAD:
                retorno = context.getString(R.string.txt_battery_health_dead);
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                retorno = context.getString(R.string.txt_battery_health_good);
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                retorno = context.getString(R.string.txt_battery_health_overheat);
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                retorno = context.getString(R.string.txt_battery_health_overvoltage);
                break;
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                retorno = context.getString(R.string.txt_battery_health_unknown);
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                retorno = context.getString(R.string.txt_battery_health_unespecified_failure);
                break;
            default:
                retorno = context.getString(R.string.txt_battery_health_unknown);
                break;
        }
        return retorno;

    }

    /**
     * Builds a drawable name from a colour prefix and the level, then looks it up by name;
     * getIdentifier returns 0 when no such drawable exists. Example: with a red threshold of 15,
     * level 7 gives "r" + "00" + "7" = "r007"; level 55 with a yellow threshold of 60 gives
     * "a055"; level 100 gives "g0100".
     */
    public int getIconNotification(SystemConfiguration conf) {
        String sLevel = "0";
        if (batteryLevel < 10) {
            sLevel = "00";
        }
        int ressource = 0;
        String color = "g";
        // Red is tested first, so a level at or below both thresholds is shown red.
        if (batteryLevel <= conf.getColorThresholdRed()) {
            color = "r";
        } else if (batteryLevel <= conf.getColorThresholdYellow()) {
            color = "a";
        }

        String name = color + sLevel + batteryLevel;

        ressource = context.getResources().getIdentifier(name, "drawable",
                context.getPackageName());

        return ressource;

    }

    public BatteryState(Context context) {
        super(context);
    }

    /**
     * Assigns the fields without the setters, so canSave is left as BaseEntity set it.
     */
    public BatteryState(Context context, int chargeStatus, long date, int lastLevel, float temp, float voltage, int health, int action) {
        super(context);
        this.chargeStatus = chargeStatus;
        this.dateTime = date;
        this.batteryLevel = lastLevel;
        this.temperature = temp;
        this.voltage = voltage;
        this.health = health;
        this.action = action;
    }

    public int getIcon() {
        int res = 0;
        // A dead battery always gets ic_0s whatever its level. Otherwise the bands are: below 10 →
        // ic_0s, 10–20 → ic_20s, 21–30 → ic_30s, 31–45 → ic_40s, 46–60 → ic_60s, 61–90 → ic_75s,
        // above 90 → ic_100s. Example: level 40 falls in 31–45 and gives ic_40s.
        if (!isBatteryDead()) {
            res = R.drawable.ic_0s;
            if (batteryLevel < 10) {
                res = R.drawable.ic_0s;
            } else if (batteryLevel <= 20) {
                res = R.drawable.ic_20s;
            } else if (batteryLevel <= 30) {
                res = R.drawable.ic_30s;
            } else if (batteryLevel <= 45) {
                res = R.drawable.ic_40s;
            } else if (batteryLevel <= 60) {
                res = R.drawable.ic_60s;
            } else if (batteryLevel <= 90) {
                res = R.drawable.ic_75s;
            } else {
                res = R.drawable.ic_100s;
            }
        } else {
            res = R.drawable.ic_0s;
        }
        return res;
    }


    @Override
    protected ContentValues getContentValues() {
        // Stores the raw fields, unrounded, with temperature in Celsius whatever unit is
        // configured, so values read back are not affected by display settings.
        ContentValues cv = new ContentValues();
        cv.put(DBHelper.CHARGE_STATUS, chargeStatus);
        cv.put(DBHelper.DATE, dateTime);
        cv.put(DBHelper.BATTERY_LEVEL, batteryLevel);
        cv.put(DBHelper.TEMPERATURE, temperature);
        cv.put(DBHelper.VOLTAGE, voltage);
        cv.put(DBHelper.HEALTH, health);
        cv.put(DBHelper.ACTION, action);
        return cv;
    }

    @Override
    protected String getTable() {
        // Every BatteryState is saved to the history table.
        return DBHelper.TABLE_HISTORY;
    }
}
