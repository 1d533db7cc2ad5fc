/*
 * Reads a sensor or output state with a root cat of its sysfs file. Proximity, temperature and
 * humidity return the trimmed raw text. The relay and backlight cases map "1" to "on" and anything
 * else to "off", reading the same gpio203, gpio204 and gpio30 files that GPIO writes.
 */
package com.tortelor.winkrelay.helpers;

public class Sensors {

    public String read(SensorType sensorType) {
        String tmp;

        switch (sensorType) {
            case Proximity:
                return Utilities.readFileToStringSU("/sys/bus/i2c/devices/2-005a/input/input3/ps_input_data").trim();
            case Temperature:
                return Utilities.readFileToStringSU("/sys/bus/i2c/devices/2-0040/temp1_input").trim();
            case Humidity:
                return Utilities.readFileToStringSU("/sys/bus/i2c/devices/2-0040/humidity1_input").trim();
            case RelayTop:
                tmp = Utilities.readFileToStringSU("/sys/class/gpio/gpio203/value").trim();
                return (tmp != null && tmp.contentEquals("1")) ? "on" : "off";
            case RelayBottom:
                tmp = Utilities.readFileToStringSU("/sys/class/gpio/gpio204/value").trim();
                return (tmp != null && tmp.contentEquals("1")) ? "on" : "off";
            case LCDBacklight:
                tmp = Utilities.readFileToStringSU("/sys/class/gpio/gpio30/value").trim();
                return (tmp != null && tmp.contentEquals("1")) ? "on" : "off";
        }

        // Every current enum constant returns above, so null comes back only for a constant added
        // without a case.
        return null;
    }

    public enum SensorType {
        Proximity,
        Temperature,
        Humidity,
        RelayTop,
        RelayBottom,
        LCDBacklight,
    }
}
