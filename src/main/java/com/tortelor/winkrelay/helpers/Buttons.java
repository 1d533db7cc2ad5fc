/*
 * Maps a GPIO button event to the action chosen for that button in the default preferences and
 * toggles the matching relay light. processButtonRequest ignores every value except 0, reads both
 * button settings, and picks the setting for pin 7 (bottom) or pin 8 (top); other pins do nothing.
 * triggerAction reads both relay states through Sensors and writes the opposite state through
 * GPIO.
 */
package com.tortelor.winkrelay.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Buttons {

    private Context _context;

    public Buttons(Context context) {
        _context = context;
    }

    public void processButtonRequest(int pin, int value) {
        if (value != 0)
            return;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
        String topButtonAction = sp.getString("top_button", "none");
        String bottomButtonAction = sp.getString("bottom_button", "none");

        switch(pin)
        {
            case Constants.GPIO_PIN_BOTTOM_BUTTON:
                triggerAction(bottomButtonAction);
                break;
            case Constants.GPIO_PIN_TOP_BUTTON:
                triggerAction(topButtonAction);
                break;
        }
    }

    /**
     * Only "relay1" (top relay, gpio203) and "relay2" (bottom relay, gpio204) act; "none", the
     * default for an unset preference, and any other value fall through.
     */
    private void triggerAction(String action) {
        Sensors sensors = new Sensors();
        GPIO gpio = new GPIO();

        String bottomValue = sensors.read(Sensors.SensorType.RelayBottom);
        String topValue = sensors.read(Sensors.SensorType.RelayTop);

        switch(action) {
            case "relay1":
                if (topValue == "on")
                    gpio.turnTopLightOff();
                else
                    gpio.turnTopLightOn();
                break;

            case "relay2":
                if (bottomValue == "on")
                    gpio.turnBottomLightOff();
                else
                    gpio.turnBottomLightOn();
                break;
        }
    }
}
