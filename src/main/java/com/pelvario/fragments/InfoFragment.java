/*
 * Shows the battery's level, icon, remaining time, charge source and health details from a
 * BatteryState. onCreateView finds every label once. onResume fetches PelvaRioManager's current
 * state and, when there is one, passes it to update, which rewrites every label and both charger
 * colors. update can also be called directly with a new state, but only after onCreateView has
 * found the views.
 */
package com.pelvario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvario.R;
import com.pelvario.model.BatteryState;
import com.pelvario.model.PelvaRioManager;

public class InfoFragment extends SherlockFragment {
	private View view;

	private TextView txtBatteryLevel;
	private ImageView imgBattery;
	
	private TextView txtHours;
	private TextView txtMinutes;
	private TextView txtUntil;
	private TextView txtStatus;
	private TextView txtHealth;
	private TextView txtType;
	private TextView txtVoltage;
	private TextView txtTemperature;
	private TextView txtAC;
	private TextView txtUSB;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.info_fragment, container, false);
		
		txtBatteryLevel = (TextView)view.findViewById(R.id.lblBatteryLevel);
		imgBattery = (ImageView)view.findViewById(R.id.imageView1);
		txtHours = (TextView)view.findViewById(R.id.txtInfoHours);
		txtMinutes = (TextView)view.findViewById(R.id.txtInfoMinutes);
		txtUntil = (TextView)view.findViewById(R.id.txtInfoUntil);
		txtStatus = (TextView)view.findViewById(R.id.txtInfoStatus);
		txtHealth = (TextView)view.findViewById(R.id.txtInfoHealth);
		txtType = (TextView)view.findViewById(R.id.txtInfoTechnology);
		txtVoltage = (TextView)view.findViewById(R.id.txtInfoVoltage);
		txtTemperature = (TextView)view.findViewById(R.id.txtInfoTemperature);
		txtAC = (TextView)view.findViewById(R.id.txtInfoAC);
		txtUSB = (TextView)view.findViewById(R.id.txtInfoUSB);
		
		return view;
 	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Initialize view
		BatteryState bs = PelvaRioManager.getInstance(getActivity()).getCurrentState();
		// A null state leaves the labels as the layout defines them.
		if (bs != null) update(bs);		
	}

	public void update(BatteryState bs) {
		// Update level and icon
		int level = bs.getBatteryLevel();
		txtBatteryLevel.setText(level + "%");
		imgBattery.setImageResource(bs.getIcon());

		// Remaining time
		int[] dhm = PelvaRioManager.getInstance(getActivity()).getTimeRemaining();
		// The array holds days, hours and minutes, and days are shown only when nonzero. For
		// example, {0, 5, 30} gives "5h" and "30m", while {2, 5, 30} gives "2d, 5h" and "30m".
		if (dhm[0] == 0) {
			txtHours.setText(dhm[1] + "h");
			txtMinutes.setText(dhm[2] + "m");
		} else {
			txtHours.setText(dhm[0] + "d, " + dhm[1] + "h");
			txtMinutes.setText(dhm[2] + "m");
		}
		
		// Set status and charging indicators
		String state = bs.getState();
		// Both charge labels start with the offline text; at most one is switched to online below.
		String txtChargeAC = getString(R.string.txt_offline);
		String txtChargeUSB = txtChargeAC;
		// Online labels are green and offline ones red.
		if (bs.isCharging()) {
			// Get charged label
			txtUntil.setText(getActivity().getString(R.string.txt_until_charged));

			// Update connections
			if (bs.getChargeStatus() == android.os.BatteryManager.BATTERY_PLUGGED_AC) {
				txtChargeAC = getString(R.string.txt_online);
				// Each branch sets both colors, because the text views keep whatever color the
				// previous update gave them.
				txtAC.setTextColor(getResources().getColor(R.color.bt_color_forest_green));
				txtUSB.setTextColor(getResources().getColor(R.color.redStart));
			} else if (bs.getChargeStatus() == android.os.BatteryManager.BATTERY_PLUGGED_USB) {
				txtChargeUSB = getString(R.string.txt_online);
				txtUSB.setTextColor(getResources().getColor(R.color.bt_color_forest_green));
				txtAC.setTextColor(getResources().getColor(R.color.redStart));
			} else {
				// Charging from neither AC nor USB leaves both labels red and offline.
				txtAC.setTextColor(getResources().getColor(R.color.redStart));
				txtUSB.setTextColor(getResources().getColor(R.color.redStart));
			}
		} else {
			// Get drained label
			txtUntil.setText(getActivity().getString(R.string.txt_until_drained));
			txtAC.setTextColor(getResources().getColor(R.color.redStart));
			txtUSB.setTextColor(getResources().getColor(R.color.redStart));
		}
			
		// A charging battery at exactly 100 percent is labelled charged instead of showing the
		// state the BatteryState reports.
		if (bs.isCharging() && bs.getBatteryLevel() == 100) {
			state = getString(R.string.txt_charged);
		}
		
		
		// Update values
		txtStatus.setText(state);
		txtHealth.setText(bs.getHealthString());
		// Technology comes from a static field of BatteryState, not from this bs instance.
		txtType.setText(BatteryState.technology);
		// The voltage is shown as returned, with "V" appended.
		txtVoltage.setText(bs.getVoltage() + "V");
		txtTemperature.setText(bs.getTemperatureString());
		txtAC.setText(txtChargeAC);
		txtUSB.setText(txtChargeUSB);
	}
}
