/*
 * A preference row with a seek bar and a percentage label whose value is persisted as an int.
 * onSetInitialValue loads the stored value, or validates and stores the default, into oldValue.
 * onCreateView then sets the bar and label from that value. Dragging snaps the bar to the
 * interval, and only releasing the thumb writes the value.
 */
package com.pelvario.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvario.R;

public class ColorSeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    /**
     * Holds the value shown by the bar, so it survives each rebuild of the row's view.
     */
    private float oldValue = 50;
    private TextView txtPercentage;
    private int maximum = 100;
    private int minumum = 0;
    /**
     * Static, so every instance of this preference shares a single step size.
     */
    public static int interval = 1;

    public ColorSeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }

    public ColorSeekBarPreference(Context context, AttributeSet attrs) {
	super(context, attrs);

    }

    public ColorSeekBarPreference(Context context) {
	super(context);

    }

    public int getMaximum() {
	return maximum;
    }

    public void setMaximum(int maximum) {
	this.maximum = maximum;
    }

    public int getMinumum() {
	return minumum;
    }

    public void setMinumum(int minumum) {
	this.minumum = minumum;
    }

    /** SeekBarOnChangeListener **/
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	// Snaps to the nearest multiple of interval; e.g. interval 5: 47 becomes 45 and 48 becomes 50.
	// A value below minumum is raised to it. setProgress re-enters here with an already-snapped
	// value, which snaps to itself and stops.
	int newProgress = Math.round((float)progress / interval) * interval;
	if (newProgress < minumum)
	    newProgress = minumum;
	seekBar.setProgress(newProgress);
	oldValue = newProgress;
	txtPercentage.setText(newProgress + "%");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
	updatePreference(seekBar.getProgress());
    }

    /** Preference methods **/
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
	// Called from Preference's constructor, before maximum and minumum are set: the value is
	// validated in onSetInitialValue.
	return a.getInt(index, 50);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
	// A restored value is used as stored, with 50 when none exists. Only a default value is
	// clamped and snapped, and then persisted.
	int temp = restoreValue ? getPersistedInt(50) : validateValue((Integer) defaultValue);
	if (!restoreValue) {
	    persistInt(temp);
	    notifyChanged();
	}
	oldValue = temp;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
	View v = super.onCreateView(parent);
	// The row's layout must contain these four view ids.
	txtPercentage = (TextView) v.findViewById(R.id.txtThresholdPercentage);
	TextView txtTitle = (TextView) v.findViewById(R.id.txtThresholdTitle);
	txtTitle.setText(getTitle());
	TextView txtSum = (TextView) v.findViewById(R.id.txtThresholdSum);
	txtSum.setText(getSummary());
	SeekBar bar = (SeekBar) v.findViewById(R.id.sbThreshold);
	bar.setMax(maximum);
	// Maximum is enforced by setMax, while values below minumum are raised here before they are
	// shown.
	if (oldValue < minumum)
	    oldValue = minumum;
	bar.setProgress((int) oldValue);
	txtPercentage.setText((int) oldValue + "%");
	bar.setOnSeekBarChangeListener(this);
	return v;
    }

    private void updatePreference(int newValue) {
	SharedPreferences.Editor editor = getEditor();
	editor.putInt(getKey(), newValue);
	editor.commit();
	notifyChanged();
	txtPercentage.setText(newValue + "%");
    }

    /**
     * The range is checked first, so a clamped value is returned without snapping. Example with
     * maximum 100 and interval 5: 120 becomes 100, 47 becomes 45, and 50 is returned unchanged.
     */
    private int validateValue(int value) {
	if (value > maximum)
	    value = maximum;
	else if (value < minumum)
	    value = minumum;
	else if (value % interval != 0)
	    value = Math.round((float) value / interval) * interval;

	return value;
    }
}
