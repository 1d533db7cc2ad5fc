/*
 * Keeps the LCD backlight on only while the device is in use. A FileObserver on the /dev/input/
 * directory treats any event there as activity, and a local BUTTON_PUSHED broadcast from either
 * button pin does the same. Each trigger turns the backlight on and restarts a 15-second countdown
 * on a Handler; when the countdown ends, the backlight is switched off. The observer is built in
 * onCreate, started with the broadcast registration in onStartCommand, and both are torn down in
 * onDestroy.
 */
package com.tortelor.winkrelay.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.tortelor.winkrelay.helpers.Constants;
import com.tortelor.winkrelay.helpers.GPIO;
import com.tortelor.winkrelay.helpers.ServiceNotificationCreator;
import com.orhanobut.logger.Logger;

import java.util.Calendar;
import java.util.Date;

public class FileObserverService extends Service {

    private static final String TAG = "TCHs";

    private MyFileObserver _screenFileObserver;
    private String _screenFilePath = "/dev/input/";

    LocalBroadcastManager _broadcastManager;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.startForeground(ServiceNotificationCreator.getNotificationId(), ServiceNotificationCreator.getNotification(this));
        // Created here, before onStartCommand runs, because both startWatching and the receiver's
        // triggerOn calls need the observer to exist.
        _screenFileObserver = new MyFileObserver(_screenFilePath, this.getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.t(TAG).d("onStartCommand: starting watching");
        _screenFileObserver.startWatching();

        _broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tortelor.winkrelay.BUTTON_PUSHED");
        intentFilter.addAction("com.tortelor.winkrelay.NEW_SENSOR_VALUES");
        _broadcastManager.registerReceiver(_broadcastReceiver, intentFilter);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.t(TAG).d("onDestroyCommand: stopping watching");
        _broadcastManager.unregisterReceiver(_broadcastReceiver);
        _screenFileObserver.stopWatching();
    }

    private BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only BUTTON_PUSHED for one of the two button pins relights the screen; other actions
            // do nothing, and a missing pin extra reads as -1.
            if(intent.getAction().equals("com.tortelor.winkrelay.BUTTON_PUSHED")) {
                int pin = intent.getIntExtra("pin", -1);
                if (pin == Constants.GPIO_PIN_BOTTOM_BUTTON || pin == Constants.GPIO_PIN_TOP_BUTTON) {
                    _screenFileObserver.triggerOn();
                }
            }
        }
    };

    private class MyFileObserver extends FileObserver {

        private static final String TAG = "TCHo";

        private String _path;
        private Context _context;
        private Handler _handler;
        private Date _lastTouch;
        private GPIO _gpio;

        public MyFileObserver(String path) {
            super(path);
            _path = path;
            Logger.t(TAG).d("Starting FileObserver for " +path);
            _handler = new Handler();
            _gpio = new GPIO();
        }

        public MyFileObserver(String path, Context context) {
            super(path);
            _path = path;
            _context = context;
            Logger.t(TAG).d("Starting FileObserver for " + path + " (WITH CONTEXT)");
            // Handler() binds to the looper of the constructing thread, here the service's main
            // thread. The delayed off-switch therefore runs there, while onEvent arrives on
            // FileObserver's own thread.
            _handler = new Handler();
            _gpio = new GPIO();
        }

        @Override
        public void onEvent(int event, @Nullable String fileName) {
            // Keeps the low twelve bits of the event mask; any nonzero result, of whatever kind,
            // counts as activity.
            int eventCode = 0xfff & event;
            if(eventCode != 0) {
                Logger.t(TAG).v("Received touch event");
                triggerOn();
            }
        }

        private Runnable runnableScreenOff = new Runnable() {
            @Override
            public void run() {
                _gpio.turnLcdBacklightOff();
            }
        };

        public void triggerOn() {
            _gpio.turnLcdBacklightOn();
            _lastTouch = Calendar.getInstance().getTime();
            // Cancelling the pending off-switch before reposting restarts the countdown, so the
            // backlight turns off 15 s after the last trigger, not the first.
            _handler.removeCallbacks(runnableScreenOff);
            _handler.postDelayed(runnableScreenOff, 15*1000);
        }
    }
}
