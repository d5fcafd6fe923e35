package com.pelvario.utilities;

import android.os.BatteryManager;

import com.pelvario.model.BatteryState;

import java.util.LinkedList;

public class TimeCalculator {
    private final long DEFAULT_AC_SPEED = 171428; //charging speed on AC
    private final long DEFAULT_USB_SPEED = 320000; //charging speed on USB
    private final long DEFAULT_DISCHARGE_SPEED = 491186; //discharging speed
    private long lastGuessCharging = 0; //latest charging time guess
    private long lastGuessDischarging = 0; //latest discharging time guess

    //Initializer
    public TimeCalculator() {
    }

    //Get current phone state
    private BatteryState getCurrentState(LinkedList<BatteryState> states) {
        // Index 0 is the newest state, so the list must be non-empty or this throws.
        return states.get(0);
    }

    //Get remaining time guess
    public int[] getTimeRemaining(LinkedList<BatteryState> states) {
        int[] timeUntilEnd;

        //If phone is charging
        BatteryState current = getCurrentState(states);
        if (current.isCharging()) {
            // Zero means no guess yet. The charger type is only checked for the first guess, and a
            // later guess is kept even if the charger changes.
            if (lastGuessCharging == 0) {
                //No guess yet: pick the default speed for the connected charger
                if (current.getChargeStatus() == BatteryManager.BATTERY_PLUGGED_AC) {
                    lastGuessCharging = DEFAULT_AC_SPEED;
                } else {
                    lastGuessCharging = DEFAULT_USB_SPEED;
                }
            }
            timeUntilEnd = ConversionHelper.getTime(getChargeSpeed(states));
        } else {
            if (lastGuessDischarging == 0) {
                lastGuessDischarging = DEFAULT_DISCHARGE_SPEED;
            }
            timeUntilEnd = ConversionHelper.getTime(getDischargeSpeed(states));
        }

        return timeUntilEnd;
    }

    //Get approximate remaining charging time
    private long getChargeSpeed(LinkedList<BatteryState> states) {
        //indexes: 0 = current, 1 = ini, size - 1 = last
        int posCurrent = 0;
        int posIni = 1;
        int posEnd = states.size() - 1;
        long timeUntilEnd;

        //If I have multiple values to compare and current value is different from latest value
        if (states.size() > 1 &&
                states.get(posCurrent).getBatteryLevel() != states.get(posIni).getBatteryLevel()) {

            //Skip the recorded charging values that share the latest battery level
            int pos = posIni;
            while (pos <= posEnd && states.get(pos).isCharging() &&
                    states.get(posIni).getBatteryLevel() == states.get(pos).getBatteryLevel()) {
                pos++;
            }

            //Keep pos inside the list
            if (pos == states.size()) pos--;

            //Time elapsed between the latest recorded value and the one found
            long time = states.get(posIni).getDateTime() - states.get(pos).getDateTime();

            //If time is not 0
            if (time != 0) {
                //Compute batteryLevel field difference and divide the time elapsed by it
                // to extract the average
                int lvlDiff = states.get(posIni).getBatteryLevel() - states.get(pos).getBatteryLevel();
                // With a zero level difference, the whole elapsed time is kept as the per-level
                // speed.
                if (lvlDiff != 0) time /= lvlDiff;
                // Example: level 50 at 10000 and level 48 at 4000 give 6000 / 2 = 3000 per level.
                lastGuessCharging = time;

                // This is the time per level times the levels left to 100. At level 51 that is
                // 3000 * 49 = 147000.
                timeUntilEnd = time * (100 - states.get(posCurrent).getBatteryLevel());
            } else {
                timeUntilEnd = lastGuessCharging * (100 - states.get(posCurrent).getBatteryLevel());
            }
        } else {
            timeUntilEnd = lastGuessCharging * (100 - states.get(posCurrent).getBatteryLevel());
        }
        return timeUntilEnd;
    }

    //Get approximate remaining discharging time
    private long getDischargeSpeed(LinkedList<BatteryState> states) {
        //indexes: 0 = current, 1 = ini, size - 1 = last
        int posCurrent = 0;
        int posIni = 1;
        int posEnd = states.size() - 1;
        long timeUntilEnd;

        //If I have multiple values to compare and current value is different from latest value
        if (states.size() > 1 &&
                states.get(posCurrent).getBatteryLevel() != states.get(posIni).getBatteryLevel()) {

            //Skip the recorded discharging values that share the latest battery level
            int pos = posIni;
            while (pos <= posEnd && !states.get(pos).isCharging()
                    && states.get(posIni).getBatteryLevel() == states.get(pos).getBatteryLevel()) {
                pos++;
            }

            //Keep pos inside the list
            if (pos == states.size()) pos--;

            //Time elapsed between the latest recorded value and the one found
            long time = states.get(posIni).getDateTime() - states.get(pos).getDateTime();

            //If time is not 0
            if (time != 0) {
                //Compute batteryLevel field difference and divide the time elapsed by it
                // to extract the average
                int lvlDiff = states.get(pos).getBatteryLevel() - states.get(posIni).getBatteryLevel();
                if (lvlDiff != 0) time /= lvlDiff;
                // Once stored here, this speed is the fallback while the level stays unchanged.
                lastGuessDischarging = time;

                // While discharging, the levels left are the current level itself, counting down
                // to 0.
                timeUntilEnd = time * states.get(posCurrent).getBatteryLevel();
            } else {
                timeUntilEnd = lastGuessDischarging * states.get(posCurrent).getBatteryLevel();
            }
        } else {
            timeUntilEnd = lastGuessDischarging * states.get(posCurrent).getBatteryLevel();
        }
        return timeUntilEnd;
    }
}
