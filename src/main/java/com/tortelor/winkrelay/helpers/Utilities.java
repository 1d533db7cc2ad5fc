/*
 * Collects helpers shared across the app: root shell commands through su for reading and writing
 * system files, sysfs GPIO paths and edge setup, permission changes, plain file IO, and a fetch of
 * the latest app version. The static helpers stand alone. The instance methods use the Context
 * given at construction to query WiFi and running services and to start the five background
 * services. Every su helper starts a new su process, writes the command to its input, closes that
 * input and waits for the process to exit.
 */
package com.tortelor.winkrelay.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.tortelor.winkrelay.models.AppUpdate;
import com.tortelor.winkrelay.services.FileObserverService;
import com.tortelor.winkrelay.services.GpioPollingService;
import com.tortelor.winkrelay.services.HttpService;
import com.tortelor.winkrelay.services.SensorPollingService;
import com.tortelor.winkrelay.services.SsdpDiscoveryService;
import com.orhanobut.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {

    /**
     * Used only by the instance methods; the static helpers never touch it.
     */
    private Context _context;

    /**
     * Fetches the latest release description asynchronously. The callback runs on OkHttp's worker
     * thread, not the UI thread, and only when versionCode, versionName, description and uri all
     * parse. Network and JSON errors are only logged, so in those cases the callback is never
     * called.
     */
    public void getLatestAppVersion(final OnTaskCompleted callback) {
        OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .get()
                .url(Constants.APP_UPDATE_LATEST_JSON_URL)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e(e, "Error getting latest.json");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is parsed whatever the status code, so a non-JSON error page ends as a
                // logged JSONException.
                String jsonString = response.body().string();
                try {
                    JSONObject update = new JSONObject(jsonString);
                    int versionCode = update.getInt("versionCode");
                    String versionName = update.getString("versionName");
                    String description = update.getString("description");
                    String uri = update.getString("uri");

                    callback.onTaskCompleted(new AppUpdate(versionCode, versionName, description, uri));

                } catch (JSONException e) {
                    Logger.e(e, "Error parsing JSON from latest.json");
                }
            }
        });
    }

    public Utilities(Context context) {
        _context = context;
    }

    /**
     * Reads a file without root, joining lines with no separator, so "12\n34" gives "1234";
     * returns null on any IOException, including a missing file.
     */
    public static String readFileToString(String filePath) {

        StringBuilder stringBuilder = new StringBuilder();
        String receiveString;
        try {
            FileInputStream fis = new FileInputStream(filePath);

            if (fis != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(fis);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                fis.close();

                return stringBuilder.toString();
            }
        } catch (IOException e) {
            Logger.e(e, "IO Exception while reading sensor input");
        }

        return null;
    }

    public static String readFileToStringSU(String filePath) {
        String cmd = "cat " + filePath;
        return readResultOfCmdSU(cmd);
    }

    /**
     * Returns what the command printed to standard output, or null if su cannot start or the wait
     * is interrupted.
     */
    public static String readResultOfCmdSU(String cmd) {
        try {

            Process process = Runtime.getRuntime().exec("su");
            InputStream in = process.getInputStream();
            OutputStream out = process.getOutputStream();

            // Closing the input ends the shell's input, so su runs the command and exits, which
            // lets waitFor return.
            out.write(cmd.getBytes());
            out.flush();
            out.close();

            //read response; -1 when the command wrote nothing, which reads as ""
            final byte[] buffer = new byte[12288];
            // One read call fills at most 12288 bytes; anything printed after that call returns is
            // not included.
            int length = in.read(buffer);
            String content = new String(buffer, 0, Math.max(length, 0));

            process.waitFor();
            // Releases the process's pipes
            process.destroy();

            return content;
        } catch (IOException e) {
            Logger.e("IOException, " + e.getMessage());
        } catch (InterruptedException e) {
            Logger.e("InterruptedException, " + e.getMessage());
        }

        return null;
    }

    /**
     * Writes value to the file without root, replacing its contents; errors are only logged.
     */
    public static void write(String filepath, String value) {
        File file = new File(filepath);
        try {
            FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
            OutputStreamWriter myOutWriter =
                    new OutputStreamWriter(fos);
            myOutWriter.write(value);

            myOutWriter.close();

            fos.close();
        } catch (FileNotFoundException e) {
            Logger.e(e, "Error writing to file. FileNotFoundException");
        } catch (IOException e) {
            Logger.e(e, "Error writing to file. IOException");
        }
    }

    /**
     * Runs a command as root like readResultOfCmdSU but ignores its output, returning once su
     * exits; failures are only logged.
     */
    public static void writeSU(String cmd) {
        try {

            Process process = Runtime.getRuntime().exec("su");
            InputStream in = process.getInputStream();
            OutputStream out = process.getOutputStream();

            out.write(cmd.getBytes());
            out.flush();
            out.close();

            process.waitFor();
            // Releases the process's pipes
            process.destroy();

        } catch (IOException e) {
            Logger.e("IOException, " + e.getMessage());
        } catch (InterruptedException e) {
            Logger.e("InterruptedException, " + e.getMessage());
        }
    }

    /**
     * Formats the WiFi IPv4 address as dotted text; with no address assigned, the value 0 formats
     * as 0.0.0.0.
     */
    public String getIpAddress() {
        // Get IP address
        WifiManager wm = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
        return Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
    }

    /**
     * Matches the fully qualified class name against the services the ActivityManager reports as
     * running.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts only the services not found running, so it can be called repeatedly, as on boot,
     * without a second startService for a live one.
     */
    public void startServices() {
        if (!isMyServiceRunning(FileObserverService.class)) {
            Logger.i("TOUCH service was stopped. Starting...");
            Intent fileObserverServiceIntent = new Intent(_context, FileObserverService.class);
            _context.startService(fileObserverServiceIntent);
        }

        if (!isMyServiceRunning(SensorPollingService.class)) {
            Logger.i("SENSOR service was stopped. Starting...");
            Intent sensorPollingServiceIntent = new Intent(_context, SensorPollingService.class);
            _context.startService(sensorPollingServiceIntent);
        }

        if (!isMyServiceRunning(GpioPollingService.class)) {
            Logger.i("GPIO service was stopped. Starting...");
            Intent gpioPollingServiceIntent = new Intent(_context, GpioPollingService.class);
            _context.startService(gpioPollingServiceIntent);
        }

        if (!isMyServiceRunning(SsdpDiscoveryService.class)) {
            Logger.i("SSDP service was stopped. Starting...");
            Intent ssdpDiscoveryServiceIntent = new Intent(_context, SsdpDiscoveryService.class);
            _context.startService(ssdpDiscoveryServiceIntent);
        }

        if (!isMyServiceRunning(HttpService.class)) {
            Logger.i("HTTP service was stopped. Starting...");
            Intent httpServiceIntent = new Intent(_context, HttpService.class);
            _context.startService(httpServiceIntent);
        }
    }

    /**
     * ls -l output begins with the mode string, so index 7 is the read flag for others: for
     * "-rwxrw-r-- ..." it is 'r' and the result is true.
     */
    public static boolean isFileWorldReadable(String filename) {
        String command = "ls -l " + filename;
        String result = readResultOfCmdSU(command);
        // An empty listing, as for a missing file, has no permission to read
        String readPermission = result.length() > 7 ? result.substring(7, 8) : "";
        return readPermission.contentEquals("r");
    }

    /**
     * 764 gives the owner read, write and execute, the group read and write, and others read only.
     */
    public static void setDefaultFilePermissions(String fileName) {
        setFilePermissions(fileName, "764");
    }

    public static void setFilePermissions(String fileName, String filePermissions) {
        final String cmd = "chmod " + filePermissions + " " + fileName;
        writeSU(cmd);
    }

    /**
     * Sysfs path helpers for GPIO pins by number, separate from the GPIO class in this package
     * that switches the lights.
     */
    public static class GPIO {
        public static String getValueFile(int pin) {
            return "/sys/class/gpio/gpio" + pin + "/value";
        }

        /**
         * The edge file holds "both" when the pin signals on rising and falling edges; for pin 7
         * this reads /sys/class/gpio/gpio7/edge.
         */
        public static boolean isGpioEdgeConfigured(int pin) {
            String file = "/sys/class/gpio/gpio" + pin + "/edge";
            return readFileToStringSU(file).trim().contentEquals("both");
        }

        /**
         * Writes "both", the setting isGpioEdgeConfigured checks for, so that value changes on
         * either edge are signalled.
         */
        public static void configureEdge(int pin) {
            String file = "/sys/class/gpio/gpio" + pin + "/edge";
            String cmd = "echo 'both' > " + file;
            writeSU(cmd);
        }
    }
}
