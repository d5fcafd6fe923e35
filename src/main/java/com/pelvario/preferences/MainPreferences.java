/*
 * Shows the top-level settings screen, gives two of its entries icons, and sends the Up button
 * back to MainActivity.
 */
package com.pelvario.preferences;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelvario.MainActivity;
import com.pelvario.R;

public class MainPreferences extends SherlockPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	addPreferencesFromResource(R.xml.main);
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	// The cast requires these entries in the XML to be IconPreferenceScreen instances.
	IconPreferenceScreen aux = (IconPreferenceScreen) findPreference(getString(R.string.pref_key_main_other));
	Drawable icon = getResources().getDrawable(R.drawable.ic_pref_settings);
	aux.setIcon(icon);
	aux = (IconPreferenceScreen) findPreference(getString(R.string.pref_key_status_bar_icon));
	icon = getResources().getDrawable(R.drawable.ic_pref_icon);
	aux.setIcon(icon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean r = true;
	if (item.getItemId() == android.R.id.home) {
	    // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and finishes the
	    // activities above it in the task.
	    Intent i = new Intent(this, MainActivity.class);
	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(i);
	} else {
	    r = super.onOptionsItemSelected(item);
	}
	return r;
    }
}
