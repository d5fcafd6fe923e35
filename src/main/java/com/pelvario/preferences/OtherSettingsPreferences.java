/*
 * A settings screen for the temperature unit and start-on-boot behaviour. It also provides static
 * readers that other classes use to query these preferences. While the screen is resumed, its
 * change listener rewrites summaries from the new value. A change of unit is also pushed into
 * SystemConfiguration.
 */
package com.pelvario.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelvario.MainActivity;
import com.pelvario.R;
import com.pelvario.utilities.SystemConfiguration;

public class OtherSettingsPreferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String KEY_CONVERT_FAHRENHIET = "convert_fahrenheit";
    /**
     * Fahrenheit conversion is off when nothing is stored, so temperatures default to Celsius.
     */
    private static final boolean DEF_CONVERT_FAHRENHIET = false;
    private static final String KEY_AUTO_START_BOOT = "autostart_boot";
    private static final String AUTO_START_BOOT_ALWAYS = "always";
    private static final String AUTO_START_BOOT_IF_RUNNING = "if_running_on_shutdown";
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.other_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        sp = this.getPreferenceScreen().getSharedPreferences();
        // Only the unit summary is filled at creation; the auto-start summary changes only when
        // its value is changed.
        confTempUnit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r = true;
        if (item.getItemId() == android.R.id.home) {
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else {
            r = super.onOptionsItemSelected(item);
        }
        return r;
    }

    private void confTempUnit() {
        Preference pref = findPreference(KEY_CONVERT_FAHRENHIET);
        boolean selected = isConvertToFarenheitEnabled(this);
        // The summary names the other unit, the one that switching the option would select, so an
        // enabled option shows the Celsius text.
        pref.setSummary(selected ? getString(R.string.pref_sum_convert_to_Celcuis)
                : getString(R.string.pref_sum_convert_to_fahrenheit));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Looked up before the key check but only used in the auto-start branch.
        Preference pref = findPreference(key);
        if (key.equals(KEY_CONVERT_FAHRENHIET)) {
            boolean selected = sharedPreferences.getBoolean(key, DEF_CONVERT_FAHRENHIET);
            confTempUnit();
            // The flag is inverted because SystemConfiguration stores whether Celsius is in use.
            SystemConfiguration.getInstance(this).setCelcius(!selected);
        } else if (key.equals(KEY_AUTO_START_BOOT)) {
            String format = getString(R.string.pref_sum_line_param);
            String selected = sharedPreferences.getString(key, AUTO_START_BOOT_ALWAYS);
            String sum;
            if (selected.equals(AUTO_START_BOOT_ALWAYS))
                sum = getString(R.string.list_item_autostart_always);
            else if (selected.equals(AUTO_START_BOOT_IF_RUNNING))
                sum = getString(R.string.list_item_autostart_running);
            else
                sum = getString(R.string.list_item_autostart_never);
            pref.setSummary(String.format(format, sum));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sp.registerOnSharedPreferenceChangeListener(this);
    }

    public static boolean isConvertToFarenheitEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_CONVERT_FAHRENHIET,
                DEF_CONVERT_FAHRENHIET);
    }

    /**
     * Decides whether to start at boot. "always" gives true. "if_running_on_shutdown", which is
     * also the default when nothing is stored, defers to SystemConfiguration's record of whether
     * it was running at shutdown. Any other value gives false.
     */
    public static boolean getAutoStart(Context context) {
        boolean result;
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_AUTO_START_BOOT,
                AUTO_START_BOOT_IF_RUNNING);
        if (value.equals(AUTO_START_BOOT_ALWAYS))
            result = true;
        else if (value.equals(AUTO_START_BOOT_IF_RUNNING))
            result = SystemConfiguration.getInstance(context).isRunningWhenShutdown();
        else
            result = false;
        return result;
    }
}
