/*
 * Shows RUNNING or STOPPED for each of five background services, asking
 * Utilities.isMyServiceRunning about each class in turn. The labels are filled on create and again
 * by checkStatus. restartStoppedServices calls startServices but doesn't refresh the labels, so
 * another check is needed to see the result.
 */
package com.tortelor.winkrelay;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.tortelor.winkrelay.helpers.Utilities;
import com.tortelor.winkrelay.services.FileObserverService;
import com.tortelor.winkrelay.services.GpioPollingService;
import com.tortelor.winkrelay.services.HttpService;
import com.tortelor.winkrelay.services.SensorPollingService;
import com.tortelor.winkrelay.services.SsdpDiscoveryService;

public class ServicesActivity extends AppCompatActivity {

    Utilities _utils;
    TextView _txtTouch;
    TextView _txtGpio;
    TextView _txtHttp;
    TextView _txtSensor;
    TextView _txtSSDP;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Built with this activity as its context; both the status checks and the restart go
        // through it.
        _utils = new Utilities(ServicesActivity.this);

        _txtTouch = findViewById(R.id.txtTouch);
        _txtGpio = findViewById(R.id.txtGPIO);
        _txtHttp = findViewById(R.id.txtHTTP);
        _txtSensor = findViewById(R.id.txtSensor);
        _txtSSDP = findViewById(R.id.txtSSDP);

        checkServices();

    }

    public void checkStatus(View view) {
        checkServices();
    }
    /**
     * The labels keep showing the state from the last check until checkStatus is called.
     */
    public void restartStoppedServices(View view) {
        _utils.startServices();
    }

    private void checkServices() {

        // Reused for each of the five queries; the initial false is always overwritten before it
        // is read.
        boolean isRunning = false;

        isRunning = _utils.isMyServiceRunning(FileObserverService.class);
        _txtTouch.setText(isRunning ? "RUNNING" : "STOPPED");

        isRunning = _utils.isMyServiceRunning(GpioPollingService.class);
        _txtGpio.setText(isRunning ? "RUNNING" : "STOPPED");

        isRunning = _utils.isMyServiceRunning(HttpService.class);
        _txtHttp.setText(isRunning ? "RUNNING" : "STOPPED");

        isRunning = _utils.isMyServiceRunning(SensorPollingService.class);
        _txtSensor.setText(isRunning ? "RUNNING" : "STOPPED");

        isRunning = _utils.isMyServiceRunning(SsdpDiscoveryService.class);
        _txtSSDP.setText(isRunning ? "RUNNING" : "STOPPED");


    }
}
