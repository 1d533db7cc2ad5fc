/*
 * Watches the two button GPIO pins and reports the values they produce. On start it checks that
 * each pin's value file is world-readable and its edge setting is configured, tries to fix either,
 * and starts a single polling thread only when every check passes. That thread loops on
 * NativeGpio.readGpio. Its callback broadcasts a local BUTTON_PUSHED intent when a pin reads 0,
 * queues a hub update and then hands the value to the Buttons helper. Hub posts run on a separate
 * background HandlerThread, so polling never waits for them. A NEW_CALLBACK_URL broadcast updates
 * the same SmartHub object those posts use.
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

import com.tortelor.winkrelay.helpers.Buttons;
import com.tortelor.winkrelay.helpers.Constants;
import com.tortelor.winkrelay.helpers.NativeGpio;
import com.tortelor.winkrelay.helpers.ServiceNotificationCreator;
import com.tortelor.winkrelay.helpers.SmartHub;
import com.tortelor.winkrelay.helpers.Utilities;
import com.orhanobut.logger.Logger;

/**
 * GPIO Polling Service - Sends command to scan GPIO and then sends the data
 * to the Wink Hub.
 *
 */

public class GpioPollingService extends Service {

    private static final String TAG = "GPIO";

    private Handler _handler;
    private HandlerThread _handlerThread;
    private Thread _gpioThread;

    SmartHub _smartHub;
    private LocalBroadcastManager _broadcastManager;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.startForeground(ServiceNotificationCreator.getNotificationId(), ServiceNotificationCreator.getNotification(this));
        _smartHub = new SmartHub(this.getApplicationContext());
        _broadcastManager = LocalBroadcastManager.getInstance(this);
        // Background-priority thread whose Looper backs _handler; sendHubUpdate posts onto it, so
        // SmartHub calls run one at a time off the polling thread.
        _handlerThread = new HandlerThread("GpioPollingThread", Process.THREAD_PRIORITY_BACKGROUND);
        _handlerThread.start();
        _handler = new Handler(_handlerThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.t(TAG).d("Starting GPIO Polling service");
        // Runs on every start request; the readable and edge checks repeat each time, while the
        // polling thread is only created once.
        startPollingGpio();

        // register for broadcasts for setting new callback url
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tortelor.winkrelay.NEW_CALLBACK_URL");
        _broadcastManager.registerReceiver(_broadcastReceiver, intentFilter);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Interrupting ends the polling loop; quitting the HandlerThread drops any hub posts still
        // queued.
        _gpioThread.interrupt();
        _handlerThread.quit();
        _broadcastManager.unregisterReceiver(_broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Broadcast receiver for receiving a new callback URL for the hub
     */
    BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // read the new callback URL from the intent extras
            if(intent.getAction().equals("com.tortelor.winkrelay.NEW_CALLBACK_URL")) {
                String callback = intent.getStringExtra("callback");
                if(callback != null) {
                    // Runs on the main thread while postData runs on the handler thread, and both
                    // use the same _smartHub.
                    _smartHub.updateCallbackUrl(callback);
                } else {
                    Logger.t(TAG).e("Callback URL was null. Not updating the SmartHub object.");
                }
            }
        }
    };

    private void startPollingGpio() {
        int [] pins = { Constants.GPIO_PIN_BOTTOM_BUTTON, Constants.GPIO_PIN_TOP_BUTTON };

        // Both flags start true and are cleared by any pin that stays unfixable, so one failing
        // pin blocks polling for both.
        boolean readable = true;
        boolean edgeConfigured = true;

        for (int pin : pins) {
            String gpioFile = Utilities.GPIO.getValueFile(pin);

            Logger.d("Checking setup for pin %d at file %s", pin, gpioFile);

            // set readable file permissions if it's not readable
            boolean isGpioReadable = Utilities.isFileWorldReadable(gpioFile);
            if(!isGpioReadable) {
                Logger.t(TAG).d("GPIO %d was not readable. Attempting to make readable.", pin);
                // The result of this attempt is not used here; only the re-check below decides
                // whether the pin counts as readable.
                Utilities.setDefaultFilePermissions(gpioFile);

                // get the file permissions again
                boolean isGpioReadableAfterAttempt = Utilities.isFileWorldReadable(gpioFile);
                if(!isGpioReadableAfterAttempt) {
                    readable = false;
                }
            }

            // configure the GPIO edge if it's not configured
            boolean isEdgeConfigured = Utilities.GPIO.isGpioEdgeConfigured(pin);
            if(!isEdgeConfigured) {
                Logger.t(TAG).d("GPIO %d EDGE was not configured. Attempting to adjust to 'both'.", pin);
                Utilities.GPIO.configureEdge(pin);

                boolean isEdgeConfiguredAfterAttempt = Utilities.GPIO.isGpioEdgeConfigured(pin);
                if(!isEdgeConfiguredAfterAttempt) {
                    edgeConfigured = false;
                }
            }
        }

        // create the GPIO thread once
        if(_gpioThread == null) {
            Logger.t(TAG).d("GPIO watching thread is not created. Creating now.");
            _gpioThread = new Thread(new GpioPollingRunnable(), "GPIO-Thread");
        }

        // start thread if possible
        if(_gpioThread != null && !_gpioThread.isAlive() && readable && edgeConfigured) {
            Logger.t(TAG).d("Starting thread for polling");
            _gpioThread.start();
        } else {
            // An already running thread also reaches this branch, and then nothing is logged if
            // both flags are true.
            if(readable == false) {
                Logger.t(TAG).e("At least one GPIO is not readable");
            }

            if(edgeConfigured == false) {
                Logger.t(TAG).e("At least one GPIO EDGE is not configured to 'both'");
            }
        }
    }

    private class GpioPollingRunnable implements Runnable {

        @Override
        public void run() {
            // readGpio is called again after each return, so both pins stay watched until onDestroy
            // interrupts the thread; readGpio then returns too.
            while (!Thread.currentThread().isInterrupted()) {
                Logger.t(TAG).d("Before readGpio");
                NativeGpio.readGpio(new NativeGpio.GpioInterruptCallback() {
                    @Override
                    public void onNewValue(int pin, int value) {
                        Logger.t(TAG).d("GPIO %d Value: %s", pin, value);

                        // notify any interested parties about a button push
                        if(value == 0) {

                            Intent i = new Intent("com.tortelor.winkrelay.BUTTON_PUSHED");
                            i.putExtra("pin", pin);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);

                        }

                        // send updated value to the hub
                        sendHubUpdate(pin, value);

                        // update screen attached hardware
                        Buttons buttonsHelper = new Buttons(getApplicationContext());
                        buttonsHelper.processButtonRequest(pin, value);
                        Logger.t(TAG).v("Buttons.processButtonRequest() complete");
                    }
                });
                Logger.t(TAG).d("After readGpio");
            }
        }
    }

    /**
     * Maps the pin to a hub key and the level to a word; for example, the bottom pin with value 1
     * gives BottomButton: off. An unknown pin, or any value other than 0 or 1, is logged and
     * nothing is sent.
     */
    public void sendHubUpdate(int pin, int value) {
        String itemKey = null;

        switch (pin) {
            case Constants.GPIO_PIN_BOTTOM_BUTTON:
                itemKey = "BottomButton";
                break;
            case Constants.GPIO_PIN_TOP_BUTTON:
                itemKey = "TopButton";
                break;
            default:
                Logger.t(TAG).e("Error parsing pin %d while attempting to send hub update", pin);
                return;
        }

        String itemValue = null;

        switch (value) {
            case 0:
                itemValue = "on";
                break;
            case 1:
                itemValue = "off";
                break;
            default:
                Logger.t(TAG).e("Error parsing gpio value %d when attempting to send hub update", value);
                return;
        }

        if(itemKey != null && itemValue != null) {
            Logger.t(TAG).d("Sending update to hub; %s: %s", itemKey, itemValue);
        }

        // post the update on the background handler thread
        final String finalItemKey = itemKey;
        final String finalItemValue = itemValue;

        _handler.post(new Runnable() {
            @Override
            public void run() {
                // Catching here keeps a failing post from escaping the handler thread, so later
                // updates queued on it still run.
                try {
                    GpioPollingService.this._smartHub.postData(finalItemKey, finalItemValue);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.t(TAG).v("_smartHub.postData() complete");
            }
        });
        Logger.t(TAG).v("sendHubUpdate() complete");
    }
}
