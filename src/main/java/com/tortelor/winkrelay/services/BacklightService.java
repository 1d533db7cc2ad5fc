/*
 * Keeps the backlight on for a set time after each request, then turns it off, unless the
 * "backlight" preference selects always-on. Requests arrive as local broadcasts and go through
 * requestBacklight, which restarts one delayed turn-off task on a shared Handler. onStartCommand
 * registers the receiver and preference listener and loads alwaysOn and timeoutMillis from
 * preferences, while the listener keeps those two fields current afterwards. onDestroy unregisters
 * both.
 */
package com.tortelor.winkrelay.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.tortelor.winkrelay.helpers.BacklightController;
import com.orhanobut.logger.Logger;

public class BacklightService extends Service {
    LocalBroadcastManager broadcastManager;
    private boolean alwaysOn = false;
    /**
     * Defaults to 15 seconds and is replaced from the "backlightTimeout" preference when the
     * service starts.
     */
    private int timeoutMillis = 1000 * 15;

    private BroadcastReceiver backlightRequestReceiver;
    private Runnable turnOffBacklightTask;

    private Handler handler;
    private BacklightController backlightController;

    /**
     * Runs on every preference change, but only the "backlight" and "backlightTimeout" keys update
     * state.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener(){
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.contentEquals("backlight")) {
                String backlightModeName = sharedPreferences.getString(key, "motion");
                alwaysOn = backlightModeName.contentEquals("alwaysOn");

                if (alwaysOn) {
                    Logger.t("BKLT").d("backlight setting changed to alwaysOn - cancelling pending runnables that would turn backlight off");
                    // Turning always-on back off does not reschedule anything, so the backlight
                    // stays lit until the next request schedules a turn-off.
                    handler.removeCallbacks(turnOffBacklightTask);
                }
            } else if (key.contentEquals("backlightTimeout")) {
                String timeoutSecondsString = sharedPreferences.getString(key, "15");
                try {
                    // The stored value is in seconds, so "30" becomes 30000 ms, and text that
                    // fails to parse, such as "abc", resets it to 15000 ms.
                    timeoutMillis = 1000 * Integer.parseInt(timeoutSecondsString);
                } catch (Exception e) {
                    timeoutMillis = 1000 * 15;
                }
            }
        }
    };

    public BacklightService() {
        Logger.t("BKLT").d("Starting BacklightService");

        this.backlightRequestReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.tortelor.winkrelay.BROADCAST_BACKLIGHT_REQUEST")) {
                    String source = intent.getStringExtra("source");
                    Logger.t("BKLT").d("Broadcast received for backlight request");
                    // Touch requests keep the "touch" source, motion and proximity both map to
                    // "motion", and any other source maps to "unknown".
                    if (source.contentEquals("touch")) {
                        BacklightService.this.requestBacklight("touch");
                    } else if (source.contentEquals("motion") || source.contentEquals("proximity")) {
                        BacklightService.this.requestBacklight("motion");
                    } else {
                        BacklightService.this.requestBacklight("unknown");
                    }
                }
            }
        };

        turnOffBacklightTask = new Runnable() {
            @Override
            public void run() {
                backlightController.turnOff();
            }
        };

        // A Handler created without arguments posts to the Looper of the thread that constructs
        // the service.
        this.handler = new Handler();
        this.backlightController = new BacklightController();
    }

    public void requestBacklight(String source) {
        backlightController.turnOn();
        // Removing the pending task before posting a new one restarts the countdown on each
        // request, so with a 15 s timeout, requests at 0 s and 10 s turn the light off at 25 s.
        handler.removeCallbacks(turnOffBacklightTask);
        // In always-on mode the light is turned on and no turn-off is queued.
        if (!alwaysOn) {
            handler.postDelayed(turnOffBacklightTask, timeoutMillis);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        // broadcastManager is set only in onStartCommand, so this assumes the service was started
        // before it is destroyed.
        broadcastManager.unregisterReceiver(backlightRequestReceiver);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tortelor.winkrelay.BROADCAST_BACKLIGHT_REQUEST");
        broadcastManager.registerReceiver(backlightRequestReceiver, filter);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        String backlightModeName = sharedPreferences.getString("backlight", "motion");
        this.alwaysOn = backlightModeName.contentEquals("alwaysOn");

        String timeoutSecondsString = sharedPreferences.getString("backlightTimeout", "15");
        try {
            this.timeoutMillis = 1000 * Integer.parseInt(timeoutSecondsString);
        } catch (Exception e) {
            this.timeoutMillis = 1000 * 15;
        }

        // The listener is registered after the initial read, so later changes overwrite the values
        // loaded here.
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        return super.onStartCommand(intent, flags, startId);
    }
}
