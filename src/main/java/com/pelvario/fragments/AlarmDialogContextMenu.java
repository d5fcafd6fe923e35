package com.pelvario.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.Toast;

import com.pelvario.MainActivity;
import com.pelvario.R;
import com.pelvario.model.Alarm;
import com.pelvario.model.PelvaRioManager;

/**
 * Long-press menu for one alarm. The alarm is set through the constructor, or found again by its
 * id when the system recreates the menu, and every menu action works on that instance.
 */
public class AlarmDialogContextMenu extends DialogFragment {
	private Alarm alarm;

	public AlarmDialogContextMenu() {
	}

	public AlarmDialogContextMenu(Alarm alarm) {
		this.alarm = alarm;
		Bundle args = new Bundle();
		args.putLong("_id", alarm.getId());
		setArguments(args);
	}	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (alarm == null)
			for (Alarm stored : PelvaRioManager.getInstance(getActivity()).getAlarms())
				if (stored.getId() == getArguments().getLong("_id"))
					alarm = stored;
		
		// The two arrays are chosen by the enabled state, so item 2 reads as activate or
		// deactivate while its handler stays the same.
		int menuResource = alarm.isEnabled() ? R.array.alarm_context_menu_items_deact : R.array.alarm_context_menu_items_act;
		
		// AlertDialog builder
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(alarm.toString());
		builder.setIcon(android.R.drawable.ic_lock_idle_alarm);
		builder.setItems(menuResource, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				// `which` is the tapped item's position in that array. 1 deletes, 2 toggles, and 0
				// or any other position opens the editor.
				switch (which) {
				case 1:
					// Delete
					PelvaRioManager.getInstance(getActivity()).removeAlarm(alarm);
					((MainActivity)getActivity()).getAlarmsFragment().updateListView();
					break;
				case 2:
					try {
						// The toggle comes before the save, so the stored state is the new one.
						// The toast appears only when the alarm ends up enabled.
						alarm.toggleEnabled();
						alarm.save();
						
						// Update
						((MainActivity)getActivity()).getAlarmsFragment().updateListView();
						
						if (alarm.isEnabled()) {
							String msg = String.format(getString(R.string.txt_alarm_toast_msg), alarm.toString().toLowerCase());
							Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						// Any exception from the toggle, the save or the refresh lands here as a
						// short error toast plus a log line.
						Toast.makeText(getActivity(), 
								getString(R.string.error_save_alarm),
								Toast.LENGTH_SHORT).show();
				        Log.e(PelvaRioManager.TAG, String.valueOf(e.getLocalizedMessage()));
					}
					
					break;
				default:
					// Edit this menu's alarm: a Tasks tab made again after a rotation has lost its selection
					AlarmsFragment tasks = ((MainActivity)getActivity()).getAlarmsFragment();
					tasks.selectedAlarm = PelvaRioManager.getInstance(getActivity()).getAlarms().indexOf(alarm);
					tasks.editAlarm();
					break;
				}
			}
		});

		return builder.create();

	}

}
