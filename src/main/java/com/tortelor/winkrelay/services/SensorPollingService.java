/*
 * Polls proximity, temperature, humidity and both relay states about every 500 ms on a background
 * HandlerThread, and parses them into a WinkRelay model. A value is posted to SmartHub only when
 * it has moved past its threshold since the last post. Every pass also broadcasts the current
 * humidity, temperature and proximity locally. The last-posted values live in fields that only the
 * polling runnable reads and writes. A local receiver takes the callback URLs that HttpService's
 * subscribe endpoint broadcasts and passes them to the same SmartHub.
 */
package com.tortelor.winkrelay.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.tortelor.winkrelay.helpers.Sensors;
import com.tortelor.winkrelay.helpers.ServiceNotificationCreator;
import com.tortelor.winkrelay.helpers.SmartHub;
import com.tortelor.winkrelay.models.WinkRelay;
import com.orhanobut.logger.Logger;

public class SensorPollingService extends Service {

    private static final String TAG = "SNSR";
    private HandlerThread _handlerThread;
    private Handler _handler;

    private Sensors _sensors;
    private WinkRelay _winkRelay;
    private SmartHub _smartHub;
    private LocalBroadcastManager _broadcastManager;

    /**
     * Baselines for change detection start at zero and false, so the first poll posts any reading
     * farther than its threshold from zero and any relay that is on.
     */
    private Float _lastHumidity = new Float(0);
    private Float _lastTemperature = new Float(0);
    private int _lastProximity = 0;
    private boolean _lastRelay1 = false;
    private boolean _lastRelay2 = false;
    /**
     * Stops onStartCommand from starting a second polling chain; it is never reset, because the
     * instance ends with onDestroy.
     */
    private boolean _isPolling = false;

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(ServiceNotificationCreator.getNotificationId(), ServiceNotificationCreator.getNotification(this));

        _sensors = new Sensors();

        // A background thread keeps the sensor reads and the hub post calls off the main thread.
        _handlerThread = new HandlerThread("SensorPollingThread", Process.THREAD_PRIORITY_BACKGROUND);
        _handlerThread.start();

        _handler = new Handler(_handlerThread.getLooper());

        _winkRelay = new WinkRelay();
        _smartHub = new SmartHub(getApplicationContext());

        _broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.t(TAG).d("Requested to start SensorPollingService");

        // Only the first start begins polling and registers the receiver: a second chain of
        // polls would double the reads and the hub posts.
        if (!_isPolling) {
            _isPolling = true;
            _handler.post(_pollSensorsRunnable);

            // Register a local Intent Listener for messages
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.tortelor.winkrelay.NEW_CALLBACK_URL");
            _broadcastManager.registerReceiver(_broadcastReceiver, intentFilter);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Removing the pending runnable first stops the self-rescheduling chain; quit then ends
        // the looper and drops any message still queued.
        _handler.removeCallbacks(_pollSensorsRunnable);
        _handlerThread.quit();

        // Remove reference for broadcast receiver
        _broadcastManager.unregisterReceiver(_broadcastReceiver);

        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so this runs there rather than on the
     * polling thread.
     */
    BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.tortelor.winkrelay.NEW_CALLBACK_URL")) {
                String url = intent.getStringExtra("callback");
                // A null callback, e.g. from a subscribe request without a callback header, leaves
                // SmartHub's current URL unchanged.
                if (url != null) {
                    _smartHub.updateCallbackUrl(url);
                } else {
                    Logger.t(TAG).e("Callback URL was null. Not updating the SmartHub object.");
                }
            }
        }
    };

    /**
     * Each run reads all five values, updates the model, posts changed values, broadcasts, then
     * posts itself again, so one chain runs until onDestroy removes it.
     */
    Runnable _pollSensorsRunnable = new Runnable() {
        @Override
        public void run() {
            String proximityData = _sensors.read(Sensors.SensorType.Proximity);
            String temperatureData = _sensors.read(Sensors.SensorType.Temperature);
            String humidityData = _sensors.read(Sensors.SensorType.Humidity);
            String relay1Data = _sensors.read(Sensors.SensorType.RelayTop);
            String relay2Data = _sensors.read(Sensors.SensorType.RelayBottom);

            // Sensors returns strings; WinkRelay parses them, and the getters below read the
            // parsed values.
            _winkRelay.setSensors(proximityData, temperatureData, humidityData);
            _winkRelay.setLoadTop(relay1Data);
            _winkRelay.setLoadBottom(relay2Data);

            // Every 0.5% humidity update...
            if (Math.abs(_winkRelay.getHumidity() - _lastHumidity.floatValue()) > 0.5) {
                // Example: with 40.0 last posted, a reading of 40.4 differs by 0.4 and is skipped,
                // while 40.6 differs by 0.6, is posted and becomes the new baseline, so small
                // drifts add up until they pass the threshold.
                try {
                    Logger.t(TAG).d("Sending humidity update: " + _winkRelay.getHumidity());
                    // The baseline updates before postData, so if posting throws, the value still
                    // counts as sent and is not retried until it moves past the threshold again.
                    _lastHumidity = _winkRelay.getHumidity();
                    _smartHub.postData("Humidity", _winkRelay.getHumidity());
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Every 0.5F change update...
            if (Math.abs(_winkRelay.getTemperatureF() - _lastTemperature.floatValue()) > 0.5) {
                try {
                    Logger.t(TAG).d("Sending temperature update: " + _winkRelay.getTemperatureF());
                    _lastTemperature = _winkRelay.getTemperatureF();
                    _smartHub.postData("Temperature", _winkRelay.getTemperatureF());
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Every proximity change ~100 update...
            if (Math.abs(_winkRelay.getProximity() - _lastProximity) > 100) {
                // Proximity compares ints against a threshold of 100: from 200, a reading of 350
                // posts and 290 does not.
                try {
                    Logger.t(TAG).d("Sending proximity update: " + _winkRelay.getProximity());
                    _lastProximity = _winkRelay.getProximity();
                    _smartHub.postData("Proximity", _winkRelay.getProximity());
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Relay 1
            if (_winkRelay.isLoadTop() != _lastRelay1) {
                // Relays post on any change of their boolean state, but send the status string
                // rather than the boolean.
                try {
                    Logger.t(TAG).d("Sending Relay 1 (top) update: " + _winkRelay.getLoadTopStatus());
                    _lastRelay1 = _winkRelay.isLoadTop();
                    _smartHub.postData("Relay1", _winkRelay.getLoadTopStatus());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Relay 2
            if (_winkRelay.isLoadBottom() != _lastRelay2) {
                try {
                    Logger.t(TAG).d("Sending Relay 2 (bottom) update: " + _winkRelay.getLoadBottomStatus());
                    _lastRelay2 = _winkRelay.isLoadBottom();
                    _smartHub.postData("Relay2", _winkRelay.getLoadBottomStatus());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Send local Intent
            Intent sendValues = new Intent("com.tortelor.winkrelay.NEW_SENSOR_VALUES");
            sendValues.putExtra("humidity", _winkRelay.getHumidity());
            sendValues.putExtra("temperature", _winkRelay.getTemperatureF());
            sendValues.putExtra("proximity", _winkRelay.getProximity());
            // The broadcast goes out on every pass, changed or not; the runnable then schedules
            // itself 500 ms later, so the period is 500 ms plus the time this pass took.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(sendValues);

            // Post again after 0.5 seconds
            _handler.postDelayed(this, 500);
        }
    };
}
