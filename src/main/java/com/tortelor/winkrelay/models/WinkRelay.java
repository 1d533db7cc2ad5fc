/*
 * Holds one snapshot of the relay's state: a raw proximity text, temperature and humidity stored
 * as integers in thousandths, and flags for the top and bottom buttons and loads. Values arrive
 * either as typed values through the constructors, setAll and setSensors, or as strings that the
 * string setters parse. When parsing fails, those setters log and keep the old value. Getters turn
 * stored data into usable units: the first token of the proximity text as an int, degrees Celsius
 * or Fahrenheit, humidity as a float, and load states as "on" or "off", the same words the string
 * load setters accept.
 */
package com.tortelor.winkrelay.models;

import com.orhanobut.logger.Logger;

/**
 * WinkRelay hardware abstraction. Provides methods for parsing sensor and status data.
 */

public class WinkRelay {

    /**
     * Kept as unparsed text; getProximity extracts the number on every call.
     */
    private String RawProximity = "";
    /**
     * Thousandths of a degree Celsius, so 23500 means 23.5 °C; Humidity below uses the same
     * thousandths scale.
     */
    private int Temperature = 0;
    private int Humidity = 0;
    private boolean ButtonTop = false;
    private boolean ButtonBottom = false;
    private boolean LoadTop = false;
    private boolean LoadBottom = false;

    public WinkRelay () {
    }

    public WinkRelay(String proximity, int temperature, int humidity) {
        setSensors(proximity, temperature, humidity);
    }

    public WinkRelay(String proximity, int temperature, int humidity, boolean buttonTop, boolean buttonBottom, boolean loadTop, boolean loadBottom) {
        setAll(proximity, temperature, humidity, buttonTop, buttonBottom, loadTop, loadBottom);
    }

    public void setAll(String proximity, int temperature, int humidity, boolean buttonTop, boolean buttonBottom, boolean loadTop, boolean loadBottom) {
        RawProximity = proximity;
        Temperature = temperature;
        Humidity = humidity;
        ButtonTop = buttonTop;
        ButtonBottom = buttonBottom;
        LoadTop = loadTop;
        LoadBottom = loadBottom;
    }

    public void setSensors(String proximity, int temperature, int humidity) {
        RawProximity = proximity;
        Temperature = temperature;
        Humidity = humidity;
    }

    /**
     * Each field is parsed on its own, so a bad temperature string still lets humidity update;
     * proximity is stored exactly as given.
     */
    public void setSensors(String proximity, String temperature, String humidity) {
        setProximity(proximity);
        setTemperature(temperature);
        setHumidity(humidity);
    }

    public int getProximity() {
        // Takes the first whitespace-separated token, so "512 7 3" gives 512. A blank reading
        // yields a single empty token whose parse fails below, so the method logs and returns 0.
        String [] proximityStringArray = RawProximity.trim().split("\\s+");
        String proximityString = "";
        if(proximityStringArray.length > 0) {
            proximityString = proximityStringArray[0];
        } else {
            return 0;
        }

        int pIntVal = 0;
        try {
            pIntVal = Integer.parseInt(proximityString);
        } catch(Exception e) {
            Logger.e("Error parsing proximity data as integer. Input was: " + proximityString);
        }
        return pIntVal;
    }

    public String getRawProximity() { return this.RawProximity; }

    public void setProximity(String proximity) {
        RawProximity = proximity;
    }

    public int getRawTemperature() { return this.Temperature; }

    /**
     * Example: raw 23500 gives 23.5 °C, and 23.5 × 1.8 + 32 = 74.3 °F.
     */
    public float getTemperatureF() {
        float cTemp = getTemperatureC();
        return (cTemp * 1.8f) + 32;
    }

    public float getTemperatureC() { return (float)(Temperature) / 1000; }

    /**
     * Integer.parseInt throws on null, empty or non-numeric text; the exception is caught and
     * Temperature keeps its previous value.
     */
    public void setTemperature(String temperatureString) {
        try {
            Temperature = Integer.parseInt(temperatureString);
        } catch(Exception e) {

            if(temperatureString != null) {
                Logger.e("Could not parse temperature when attempting to set from value '" + temperatureString + "'");
            } else {
                Logger.e("Could not parse temperature when attempting from NULL value");
            }

        }
    }

    /**
     * Same thousandths scale as temperature: raw 45250 returns 45.25.
     */
    public float getHumidity() { return (float)(Humidity) / 1000; }

    public void setHumidity(String humidityString) {
        try {
            Humidity = Integer.parseInt(humidityString);
        } catch(Exception e) {

            if(humidityString != null) {
                Logger.e("Could not parse humidity when attempting to set from value '" + humidityString + "'");
            } else {
                Logger.e("Could not parse humidity when attempting from NULL value");
            }

        }
    }

    public boolean isButtonTop() { return ButtonTop; }

    public void setButtonTop(boolean isButtonTop) {
        ButtonTop = isButtonTop;
    }

    public boolean isButtonBottom() { return ButtonBottom; }

    public void setButtonBottom(boolean isButtonBottom) {
        ButtonBottom = isButtonBottom;
    }

    public boolean isLoadTop() {
        return LoadTop;
    }

    public String getLoadTopStatus() {
        return LoadTop ? "on" : "off";
    }

    public void setLoadTop(boolean isLoadTop) {
        LoadTop = isLoadTop;
    }

    /**
     * Only the exact, case-sensitive words "on" and "off" change the state; any other text is
     * logged and LoadTop is left as it was.
     */
    public void setLoadTop(String loadTopValue) {
        if(loadTopValue.contentEquals("on")) {
            LoadTop = true;
        } else if (loadTopValue.contentEquals("off")) {
            LoadTop = false;
        } else {
            Logger.e("Invalid value for LoadTop parsing.");
        }
    }

    public boolean isLoadBottom() {
        return LoadBottom;
    }

    public String getLoadBottomStatus() {
        return LoadBottom ? "on" : "off";
    }

    public void setLoadBottom(boolean isLoadBottom) {
        LoadBottom = isLoadBottom;
    }

    /**
     * Mirrors setLoadTop(String): unknown text leaves LoadBottom unchanged.
     */
    public void setLoadBottom(String loadBottomValue) {
        if(loadBottomValue.contentEquals("on")) {
            LoadBottom = true;
        } else if (loadBottomValue.contentEquals("off")) {
            LoadBottom = false;
        } else {
            Logger.e("Invalid value for LoadBottom parsing.");
        }
    }
}
