/*
 * Holds shared constants: the button GPIO pin numbers, the sysfs GPIO path prefix, the SSDP search
 * type, broadcast action names and the update and log endpoints. Its helpers build the app's paths
 * under external storage.
 */
package com.tortelor.winkrelay.helpers;

import android.os.Environment;

import java.io.File;

/**
 * Contains some global constants
 */
public class Constants {
    public static final int GPIO_PIN_BOTTOM_BUTTON = 7;
    public static final int GPIO_PIN_TOP_BUTTON = 8;
    /**
     * The pin number and "/value" are appended to this, as GPIO.writeSU does.
     */
    public static final String GPIO_FILE_PREFIX = "/sys/class/gpio/gpio";
    public static final String SSDP_TYPE = "urn:sharptools-io:device:WinkRelay:1";
    public static final String BROADCAST_SENSOR_VALUES = "com.tortelor.winkrelay.NEW_SENSOR_VALUES";
    public static final String BROADCAST_CALLBACK_URL = "com.tortelor.winkrelay.NEW_CALLBACK_URL";
    public static final String BROADCAST_BUTTON_PUSHED = "com.tortelor.winkrelay.BUTTON_PUSHED";
    public static final String UPLOAD_LOGS_URL = "http://app-updates.example/logs/upload.php";
    public static final String APP_UPDATE_JSON_URL = "http://app-updates.example/updates/updates.json";
    public static final String APP_UPDATE_LATEST_JSON_URL = "http://app-updates.example/updates/latest.json";

    public static String getDiskPath() {
        File directory = Environment
                .getExternalStorageDirectory();

        return directory.getAbsolutePath();
    }

    /**
     * Ends with a separator so callers append a file name directly, as getDiagnosticsFile does to
     * get <external storage>/STWinkRelay/diagnostics.txt.
     */
    public static String getBasePath() {
        String diskPath = getDiskPath();
        return diskPath + File.separatorChar + "STWinkRelay" + File.separatorChar;
    }

    public static File getDiagnosticsFile() {
        String diagnosticsPath = getBasePath() + "diagnostics.txt";

        return new File(diagnosticsPath);
    }
}
