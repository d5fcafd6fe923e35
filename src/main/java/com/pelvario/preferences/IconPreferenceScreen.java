/*
 * A bare Preference subclass with only the two-argument constructor that inflating from preference
 * XML uses.
 */
package com.pelvario.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Entry of the main settings screen that shows an icon and opens the screen named by its intent.
 */
public class IconPreferenceScreen extends Preference {

    public IconPreferenceScreen(Context context, AttributeSet attrs) {
	super(context, attrs);
    }
}
