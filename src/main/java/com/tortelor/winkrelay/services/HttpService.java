/*
 * Runs a foreground service that hosts a NanoHTTPD server on port 8080. The server exposes the
 * relays, the LCD backlight and raw sensor readings as small JSON endpoints, accepts a callback
 * URI for subscriptions, and serves a UPnP device description. The server is built in onCreate but
 * only listens once onStartCommand runs, and onDestroy stops it. Each request reaches serve, which
 * dispatches on the lowercased path to GPIO for switching or to Sensors for reading, then wraps
 * the result in jsonResponse. A subscribe request stores the callback in the default shared
 * preferences and broadcasts it locally, so the sensor polling service can pass it to its
 * SmartHub.
 */
package com.tortelor.winkrelay.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.tortelor.winkrelay.helpers.GPIO;
import com.tortelor.winkrelay.helpers.Sensors;
import com.tortelor.winkrelay.helpers.ServiceNotificationCreator;
import com.tortelor.winkrelay.helpers.Utilities;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpService extends Service {

    private static final String TAG = "HTTP";
    /**
     * Created in onCreate and used by onStartCommand and onDestroy, so both of those rely on
     * onCreate having run first.
     */
    MyHttpServer _httpServer;

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the notification and id that ServiceNotificationCreator supplies, as the other
        // services in this package also do.
        startForeground(ServiceNotificationCreator.getNotificationId(), ServiceNotificationCreator.getNotification(this));

        // Constructing only records port 8080, which the device.xml urlBase and the SSDP LOCATION
        // header also name; nothing listens until start() is called in onStartCommand.
        _httpServer = new MyHttpServer(8080);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Logger.t(TAG).d("Requested to start WebServer");

            // A second start finds the server running already.
            if (!_httpServer.isAlive()) {
                _httpServer.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Without a working server the service doesn't stay running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // stop closes the listening socket, so port 8080 is free again for a later start.
        _httpServer.stop();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported, so this returns null.
        return null;
    }

    /**
     * Inner class, so it can reach the service's assets, context and application context for
     * device.xml and the preferences.
     */
    private class MyHttpServer extends NanoHTTPD {
        static final String TAG = "HTTP";
        static final String URI_RELAY_TOP_ON = "/relay/top/on";
        static final String URI_RELAY_TOP_OFF = "/relay/top/off";
        static final String URI_RELAY_BOTTOM_ON = "/relay/bottom/on";
        static final String URI_RELAY_BOTTOM_OFF = "/relay/bottom/off";
        static final String URI_LCD_BACKLIGHT_ON = "/lcd/backlight/on";
        static final String URI_LCD_BACKLIGHT_OFF = "/lcd/backlight/off";
        static final String URI_RELAY_TOP_STATUS = "/relay/top";
        static final String URI_RELAY_BOTTOM_STATUS = "/relay/bottom";
        static final String URI_LCD_BACKLIGHT = "/lcd/backlight";

        static final String URI_SENSOR_PROXIMITY = "/sensor/proximity";
        static final String URI_SENSOR_PROXIMITY_RAW = "/sensor/proximity/raw";
        static final String URI_SENSOR_TEMPERATURE = "/sensor/temperature";
        static final String URI_SENSOR_TEMPERATURE_C = "/sensor/temperaturec";
        static final String URI_SENSOR_TEMPERATURE_F = "/sensor/temperaturef";
        static final String URI_SENSOR_TEMPERATURE_RAW = "/sensor/temperature/raw";
        static final String URI_SENSOR_HUMIDITY = "/sensor/humidity";
        static final String URI_SENSOR_HUMIDITY_RAW = "/sensor/humidity/raw";

        static final String URI_SUBSCRIBE = "/subscribe";

        /**
         * Created once per server and reused for every request: GPIO drives the switches and
         * Sensors reads the state.
         */
        Sensors _sensors;
        GPIO _gpio;
        Gson _gson;

        public MyHttpServer(int port) {
            super(port);

            _sensors = new Sensors();
            _gpio = new GPIO();
            _gson = new Gson();
        }

        @Override
        public Response serve(IHTTPSession session) {
            // Lowercasing makes matching case-insensitive, e.g. "/Relay/Top/ON" becomes
            // "/relay/top/on".
            String uri = session.getUri().toLowerCase();

            Logger.t(TAG).d("Received URI request !!!!: " + uri);

            // Matching uses startsWith in a fixed order. Each status path such as "/relay/top" is
            // a prefix of its on and off paths, so the switching branches must be tested first, or
            // "/relay/top/on" would only report status. Prefix matching also accepts trailing
            // segments, e.g. "/relay/top/on/x" still switches the relay on.
            if (uri.startsWith(URI_RELAY_TOP_ON)) {
                _gpio.turnTopLightOn();
                return jsonResponse("Relay1", "on");
            } else if (uri.startsWith(URI_RELAY_TOP_OFF)) {
                _gpio.turnTopLightOff();
                return jsonResponse("Relay1", "off");
            } else if (uri.startsWith(URI_RELAY_BOTTOM_ON)) {
                _gpio.turnBottomLightOn();
                return jsonResponse("Relay2", "on");
            } else if (uri.startsWith(URI_RELAY_BOTTOM_OFF)) {
                _gpio.turnBottomLightOff();
                return jsonResponse("Relay2", "off");
            } else if (uri.startsWith(URI_LCD_BACKLIGHT_ON)) {
                _gpio.turnLcdBacklightOn();
                return jsonResponse("LCDBacklight", "on");
            } else if (uri.startsWith(URI_LCD_BACKLIGHT_OFF)) {
                _gpio.turnLcdBacklightOff();
                return jsonResponse("LCDBacklight", "off");
            } else if (uri.startsWith(URI_RELAY_TOP_STATUS)) {
                // The status value is whatever string Sensors returns, placed under the same key
                // the switching branches use, e.g. {"Relay1": <reading>}.
                return jsonResponse("Relay1", _sensors.read(Sensors.SensorType.RelayTop));
            } else if (uri.startsWith(URI_RELAY_BOTTOM_STATUS)) {
                return jsonResponse("Relay2", _sensors.read(Sensors.SensorType.RelayBottom));
            } else if (uri.startsWith(URI_LCD_BACKLIGHT)) {
                return jsonResponse("LCDBacklight", _sensors.read(Sensors.SensorType.LCDBacklight));

            } else if (uri.startsWith(URI_SENSOR_PROXIMITY_RAW)) {
                // Get Proximity
                try {
                    // Sensor readings go out as an object holding the reading and "isRaw": true;
                    // if building it throws JSONException, the error is printed and control falls
                    // to the default response at the end.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("Proximity", _sensors.read(Sensors.SensorType.Proximity));
                    jsonObject.put("isRaw", true);
                    return jsonResponse(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (uri.startsWith(URI_SENSOR_TEMPERATURE_RAW)) {
                // Get Temperature
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("Temperature", _sensors.read(Sensors.SensorType.Temperature));
                    jsonObject.put("isRaw", true);
                    return jsonResponse(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (uri.startsWith(URI_SENSOR_HUMIDITY_RAW)) {
                // Get Humidity
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("Humidity", _sensors.read(Sensors.SensorType.Humidity));
                    jsonObject.put("isRaw", true);
                    return jsonResponse(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if(uri.contentEquals(URI_SUBSCRIBE)) {
                // Store the callback URI sent in the request header
                String callbackUri = session.getHeaders().get("callback");
                // The header may be absent, in which case callbackUri is null and that null is
                // both stored and broadcast.
                SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(HttpService.this).edit();
                spe.putString("callback", callbackUri);
                // commit writes synchronously, so the stored value is in place before the
                // broadcast below goes out.
                spe.commit();

                Logger.t(TAG).d("Added callback URI: " + callbackUri);

                // Send local Intent
                Intent sendValues = new Intent("com.tortelor.winkrelay.NEW_CALLBACK_URL");
                sendValues.putExtra("callback", callbackUri);
                // The receiver in SensorPollingService passes a non-null value to
                // SmartHub.updateCallbackUrl and only logs a null one.
                LocalBroadcastManager.getInstance(HttpService.this.getApplicationContext()).sendBroadcast(sendValues);

                return jsonResponse("status", "success");
            } else if(uri.contentEquals("/device.xml")) {
                try {
                    // Served as text/xml built from the asset; any IOException while reading it
                    // becomes a 500 with a plain message.
                    return newFixedLengthResponse(Response.Status.OK, "text/xml", getDeviceDescriptionXML());
                }catch(IOException ex) {
                    Logger.t(TAG).e(ex, "Error processing XML request");
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/xml", "Error processing XML request");
                }
            }

            // A path matched by no branch, or a raw sensor branch whose JSON building failed, gets
            // NanoHTTPD's default response.
            return super.serve(session);
        }

        /**
         * Sends an already serialized JSON string as a 200 application/json body.
         */
        private Response jsonResponse(String jsonString) {
            return newFixedLengthResponse(Response.Status.OK, "application/json", jsonString);
        }

        /**
         * Wraps one key/value pair, e.g. ("Relay2", "off") gives {"Relay2":"off"}; a JSONException
         * yields a 500 plain-text error instead.
         */
        private Response jsonResponse(String key, Object value) {
            try {
                final JSONObject jsonObject = new JSONObject();

                jsonObject.put(key, value);
                return newFixedLengthResponse(Response.Status.OK, "application/json", jsonObject.toString());
            } catch (JSONException e) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Error parsing JSON");
            }
        }

        /**
         * Reads the device_description.xml asset and fills its {{...}} placeholders; an
         * IOException propagates to serve's catch.
         */
        private String getDeviceDescriptionXML() throws IOException {
            StringBuilder sb = new StringBuilder();
            InputStream inputStream = getAssets().open("device_description.xml");

            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String lineString;
            // readLine drops line terminators, so the lines are joined with no newline between
            // them.
            while ((lineString = in.readLine()) != null) {
                sb.append(lineString);
            }

            in.close();

            // Replace some tokens.
            String xmlString = sb.toString();

            xmlString = xmlString.replace("{{urn}}", "urn:sharptools-io:device:WinkRelay:1");
            // The uuid comes from ANDROID_ID, the same value the SSDP reply puts in its USN
            // header, so discovery and description name the same device.
            xmlString = xmlString.replace("{{uuid}}", "uuid:" + Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
            // urlBase uses the current IP from Utilities and port 8080, the port this server was
            // constructed with.
            xmlString = xmlString.replace("{{urlBase}}", "http://" + new Utilities(getApplicationContext()).getIpAddress() + ":8080");
            xmlString = xmlString.replace("{{friendlyName}}", "Wink Relay");

            return xmlString;
        }
    }
}
