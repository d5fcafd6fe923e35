/*
 * Lists the stored alarms and opens the AlarmsPreferences screen to add or edit one.
 * updateListView reloads the list from PelvaRioManager and rebuilds the adapter. A tap or long
 * press stores the row position in selectedAlarm, which editAlarm and the context menu then use. A
 * successful save reported back by the preferences screen triggers another reload.
 */
package com.pelvario.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvario.R;
import com.pelvario.model.Alarm;
import com.pelvario.model.PelvaRioManager;
import com.pelvario.preferences.AlarmsPreferences;
import com.pelvario.utilities.AlarmAdapter;

import java.util.LinkedList;

public class AlarmsFragment extends SherlockFragment {
	/**
	 * Holds the list from the last updateListView call; list view row positions index into it, so
	 * it is replaced together with the adapter.
	 */
	private LinkedList<Alarm> alarms;
	private ListView lvAlarms;
	/**
	 * Position of the last tapped row. editAlarm() reads alarms at this index, so it must be set
	 * first and still fit the currently loaded list. AlarmDialogContextMenu sets it for its Edit item.
	 */
	int selectedAlarm;
	
	// Views
	private View view;
	private TextView txtAlarmsInfo;

	// Parameters
	public static final boolean ACTION_NEW = true;
	public static final boolean ACTION_EDIT = false;	
	public static final String PARAM_ACTION = "action";
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.alarms_list_fragment, container, false);
		
		txtAlarmsInfo = (TextView) view.findViewById(R.id.txtAlarmsInfo);
		
		lvAlarms = (ListView) view.findViewById(android.R.id.list); 
		
		// Must run after txtAlarmsInfo and lvAlarms are found, because it writes to both.
		updateListView();
		
		lvAlarms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				selectedAlarm = pos;
				editAlarm();
			}
		});
		
		lvAlarms.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> adapter, View view,
					int pos, long id) {
				selectedAlarm = pos;
				
				// AlertDialog
				AlarmDialogContextMenu cm = new AlarmDialogContextMenu(alarms.get(pos));
		        cm.show(getActivity().getSupportFragmentManager(), PelvaRioManager.TAG);
				
				// Returning true consumes the long press, so the tap handler above does not also
				// open the editor.
				return true;
			}
		});
		
		Button btnNewTask = (Button) view.findViewById(R.id.btnNewTask);
		btnNewTask.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Settings intent
				Intent intent = new Intent(getActivity(), AlarmsPreferences.class);
				intent.putExtra(PARAM_ACTION, ACTION_NEW);
				// Presets the shared enabled setting to true before the screen opens for a new
				// alarm.
				AlarmsPreferences.setAlarmEnabled(getActivity(), true);
				startActivityForResult(intent, 1);				
			}
		});
		
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on the result code alone, because both launches use request code 1; any result
		// without a case here leaves the list untouched.
		switch (resultCode) {
		// Saved new or edited alarm
		case AlarmsPreferences.RESULT_NEW:
		case AlarmsPreferences.RESULT_EDIT:
			updateListView();
			break;
		// Saving failed
		case AlarmsPreferences.RESULT_ERROR:
			Toast.makeText(getActivity(), 
				getString(R.string.error_save_alarm),
				Toast.LENGTH_SHORT).show();
			break;
		}
	}



	public void updateListView() {
		alarms = PelvaRioManager.getInstance(getActivity()).getAlarms();

		String msg;

		// Picks the text by count and formats it with that count, so 3 alarms fills 3 into
		// txt_task_entries.
		switch (alarms.size()) {
		case 0:
			msg = getString(R.string.txt_task_no_data);
			break;
		case 1:
			msg = getString(R.string.txt_task_one_entry);
			break;
		default:
			msg = getString(R.string.txt_task_entries);
			break;
		}

		txtAlarmsInfo.setText(String.format(msg, alarms.size()));

		lvAlarms.setAdapter(new AlarmAdapter(getActivity(),
				R.layout.alarms_list_row, alarms));
	}
	
	public void editAlarm() {
		// Settings intent
		Intent intent = new Intent(getActivity(), AlarmsPreferences.class);
		Alarm alarm = alarms.get(selectedAlarm);
		
		// The alarm's settings are all written into AlarmsPreferences before the screen starts,
		// and its id goes in the "_id" extra to mark which alarm is being edited.
		intent.putExtra(PARAM_ACTION, ACTION_EDIT);
		intent.putExtra("_id", alarm.getId());
		
		AlarmsPreferences.setAlarmEnabled(getActivity(), alarm.isEnabled());
		AlarmsPreferences.setAlarmType(getActivity(), alarm.getType());
		AlarmsPreferences.setThreshold(getActivity(), alarm.getThreshold());
		AlarmsPreferences.setRingtone(getActivity(), alarm.getRingtone());
		AlarmsPreferences.setSetting(getActivity(), AlarmsPreferences.KEY_SYNC, alarm.getAutoSync());
		AlarmsPreferences.setSetting(getActivity(), AlarmsPreferences.KEY_BLUETOOTH, alarm.getBluetooth());
		AlarmsPreferences.setSetting(getActivity(), AlarmsPreferences.KEY_WIFI, alarm.getWifi());
		AlarmsPreferences.setSetting(getActivity(), AlarmsPreferences.KEY_MOBILE_DATA, alarm.getMobileData());
		AlarmsPreferences.setSetting(getActivity(), AlarmsPreferences.KEY_AIRPLANE, alarm.getAirplane());
		AlarmsPreferences.setSetting(getActivity(), AlarmsPreferences.KEY_SOUND, alarm.getSoundProfile());
		AlarmsPreferences.setSetting(getActivity(), AlarmsPreferences.KEY_BRIGHTNESS, alarm.getBrightnessLevel());
	
		startActivityForResult(intent, 1);		
	}	
}
