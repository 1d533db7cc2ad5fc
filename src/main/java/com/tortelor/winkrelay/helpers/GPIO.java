/*
 * Switches the two relay lights and the LCD backlight by writing "1" or "0" to their sysfs GPIO
 * value files through a root shell.
 */
package com.tortelor.winkrelay.helpers;

public class GPIO {
    public void turnTopLightOn() {
        writeSU("203", "1");
    }

    public void turnTopLightOff() {
        writeSU("203", "0");
    }

    public void turnBottomLightOn() {
        writeSU("204", "1");
    }

    public void turnBottomLightOff() {
        writeSU("204", "0");
    }

    public void turnLcdBacklightOn() {
        writeSU("30", "1");
    }

    public void turnLcdBacklightOff() {
        writeSU("30", "0");
    }

    /**
     * For pin "203" and value "1" this runs echo '1' > /sys/class/gpio/gpio203/value.
     */
    void writeSU(String gpioPin, String value) {
        String filePath = Constants.GPIO_FILE_PREFIX + gpioPin + "/value";
        String cmd = "echo '" + value + "' > " + filePath;
        Utilities.writeSU(cmd);
    }
}
