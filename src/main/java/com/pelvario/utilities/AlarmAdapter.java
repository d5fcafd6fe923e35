/*
 * Feeds a list view with one row per Alarm, showing its type, a summary of its actions and an
 * on/off checkbox. Each inflated row is stored with a ViewHolder, so recycled rows skip
 * findViewById. The checkbox click handler is created once per inflated row. It reads the alarm
 * from the checkbox's tag, which getView resets on every bind. A click toggles the alarm, saves it
 * and updates the manager, and undoes the toggle if any of that throws.
 */
package com.pelvario.utilities;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvario.R;
import com.pelvario.model.Alarm;
import com.pelvario.model.PelvaRioManager;

import java.util.List;

/**
 * Data adapter to display all of the preference alarms configured in the
 * format required by the list view
 *
 */
public class AlarmAdapter extends ArrayAdapter<Alarm> {

	private LayoutInflater mInflater;
	/**
	 * This is the same list passed to the superclass, and getCount and getItem read it directly.
	 */
	private List<Alarm> data;
	private int mViewResourceId;

	public AlarmAdapter(Context ctx, int row_list, List<Alarm> data) {
		super(ctx, row_list, data);
		this.mInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.data = data;
		this.mViewResourceId = row_list;
	}

	public int getCount() {
		return this.data.size();
	}

	public Alarm getItem(int position) {
		return this.data.get(position);
	}

	public long getItemId(int position) {
		// Row ids are just positions, so they change when the list is reordered.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final Alarm dat = data.get(position);
		View v = convertView;
		if (v == null) {
			// Inflated without a parent, so the row layout's own root layout parameters are not
			// applied.
			v = mInflater.inflate(this.mViewResourceId, null);
			final ViewHolder holder = new ViewHolder();

			holder.txtType = (TextView) v.findViewById(R.id.txtType);
			holder.txtActions = (TextView) v.findViewById(R.id.txtActions);
			holder.enabled = (CheckBox) v.findViewById(R.id.chbOnOff);
			// Only new rows get a listener; reused rows keep theirs, which is why the alarm comes
			// from the tag rather than from dat.
			holder.enabled.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row may have been recycled, so use the alarm bound to the checkbox
					Alarm alarm = (Alarm) v.getTag();
					alarm.toggleEnabled();
										
					try {
						alarm.save();
						PelvaRioManager.getInstance(getContext()).updateAlarm(alarm);
						// Sets the box from the saved value, so it matches what was stored.
						holder.enabled.setChecked(alarm.isEnabled());
					} catch (Exception e) {
						// Not stored: the toggle is undone in memory and on the box
						alarm.toggleEnabled();
						holder.enabled.setChecked(alarm.isEnabled());
						Toast.makeText(getContext(), R.string.error_save_alarm, Toast.LENGTH_SHORT).show();
						Log.e(PelvaRioManager.TAG, String.valueOf(e.getLocalizedMessage()));						
						return;
					}
										
					// Reached only after a successful save
					if (alarm.isEnabled()) {
						// Only turning an alarm on shows a message, built from the format string
						// and the alarm's lower-cased text.
						String format = getContext().getString(R.string.txt_alarm_toast_msg);						
						String msg = String.format(format, alarm.toString().toLowerCase());
						
						Toast.makeText(getContext(), msg,
								Toast.LENGTH_LONG).show();
					}
				}
			});

			// The row's tag holds the holder, and the checkbox's own tag holds the alarm.
			v.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) v.getTag();
		// Must happen on every bind, before the user can click, so a recycled row acts on the
		// alarm now shown.
		holder.enabled.setTag(dat);
		holder.txtType.setText(dat.toString());
		holder.txtActions.setText(dat.getActionsSummary());
		// Needed on reused rows, which would otherwise keep the previous alarm's check state.
		holder.enabled.setChecked(dat.isEnabled());
		return v;
	}

	private static class ViewHolder {
		public TextView txtType;
		public TextView txtActions;
		public CheckBox enabled;
	}

}
