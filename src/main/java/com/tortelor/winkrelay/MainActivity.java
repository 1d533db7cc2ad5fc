package com.tortelor.winkrelay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tortelor.winkrelay.helpers.Constants;
import com.tortelor.winkrelay.helpers.GPIO;
import com.tortelor.winkrelay.helpers.Utilities;
import com.orhanobut.logger.Logger;

/**
 * Main screen. It shows sensor values and button pushes sent by the app's services as local
 * broadcasts, switches the lights through GPIO, and can disable the OEM Wink app.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MAIN";
    private static final String WINK_PACKAGE = "com.quirky.android.wink.projectone";

    private TextView txtProximity;
    private TextView txtTemperature;
    private TextView txtHumidity;
    private Button btnOemDisable;

    private GPIO _gpio;
    LocalBroadcastManager _broadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        _gpio = new GPIO();
        _broadcastManager = LocalBroadcastManager.getInstance(this);


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tortelor.winkrelay.BUTTON_PUSHED");
        intentFilter.addAction("com.tortelor.winkrelay.NEW_SENSOR_VALUES");
        // Registered here and unregistered in onDestroy; the two calls must stay paired. Local
        // broadcasts arrive through the main looper, so onReceive can't run before onCreate
        // finishes looking up the views.
        _broadcastManager.registerReceiver(_broadcastReceiver, intentFilter);

        setupControls();

        Utilities utilities = new Utilities(MainActivity.this);
        // Starts the background services every time this screen is created.
        utilities.startServices();


    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so the button hides after returning from disabling the OEM app.
        if( isOemDisabled() ) {
            btnOemDisable.setVisibility(View.GONE);
        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        _broadcastManager.unregisterReceiver(_broadcastReceiver);

    }

    // This is a local (i.e. "internal") broadcast receiver. It can be used
    // to receive broadcasts from the app's services. If the app needed to
    // receive broadcasts from outside the app, it would register a
    // broadcast receiver in the manifest. Also, in that case, the
    // broadcast receiver would need to be made public (to receive messages
    // from external processes).
    private BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.tortelor.winkrelay.NEW_SENSOR_VALUES")) {
                // A missing extra defaults to 0, which shows as "0" or "0.0".
                float temperature = intent.getFloatExtra("temperature", 0);
                float humidity = intent.getFloatExtra("humidity", 0);
                int proximity = intent.getIntExtra("proximity", 0);


                txtProximity.setText(String.format("%d", proximity));
                txtTemperature.setText(String.format("%.1f", temperature));
                txtHumidity.setText(String.format("%.1f", humidity));

            }
            if (intent.getAction().equals("com.tortelor.winkrelay.BUTTON_PUSHED")) {
                //Return the top or bottom button that was pushed (8 or 7 respectively)
                int pin = intent.getIntExtra("pin", -1);

                // Only pins 7 and 8 react. The -1 default means a broadcast without a pin is
                // ignored.
                if (pin == Constants.GPIO_PIN_BOTTOM_BUTTON || pin == Constants.GPIO_PIN_TOP_BUTTON) {

                    String bt = "";
                    if (pin == Constants.GPIO_PIN_BOTTOM_BUTTON) {
                        bt = "Bottom";
                    } else if (pin == Constants.GPIO_PIN_TOP_BUTTON) {
                        bt = "Top";
                    }

                    Logger.t(TAG).d("GPIO %d (%s) was pushed", pin, bt);
                    Toast.makeText(MainActivity.this, "Button pushed: " + bt, Toast.LENGTH_LONG).show();

                }
            }
        }
    };

    private void setupControls() {
        txtProximity = findViewById(R.id.txtProximity);
        txtTemperature = findViewById(R.id.txtTemperature);
        txtHumidity = findViewById(R.id.txtHumidity);

        btnOemDisable = findViewById(R.id.btnOemDisable);

    }

    //region GPIO Event Handlers
    public void topLightOn(View view) {
        _gpio.turnTopLightOn();
    }

    public void topLightOff(View view) {
        _gpio.turnTopLightOff();
    }

    public void bottomLightOn(View view) {
        _gpio.turnBottomLightOn();
    }

    public void bottomLightOff(View view){
        _gpio.turnBottomLightOff();
    }
    //endregion GPIO Event Handlers


    public void startOemDisable(View view) {

        // Runs as root. The package is disabled first, then its running process is stopped.
        Utilities.writeSU("pm disable " + WINK_PACKAGE );
        Utilities.writeSU("am force-stop " + WINK_PACKAGE );

        //Make sure the package was disabled before opening the settings screen
        if( isOemDisabled() ) {
            Toast.makeText(MainActivity.this, "OEM Wink App Disabled.\r\n\r\nPlease configure button actions.", Toast.LENGTH_LONG).show();
            //launch a new activity showing the button settings
            Intent i = new Intent(this, SettingsActivity.class);
            // Opens settings directly on the button fragment, with the header list hidden.
            i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.ButtonPreferenceFragment.class.getName() );
            i.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true );
            startActivity(i);

        }


    }

    /**
     * Returns true only for the explicit DISABLED state. Default and other states count as
     * enabled, and a package that is not installed returns false too.
     */
    private boolean isOemDisabled() {

        PackageManager packageManager = getPackageManager();
        int packageState;
        try {
            packageState = packageManager.getApplicationEnabledSetting(WINK_PACKAGE);
        } catch (IllegalArgumentException e) {
            // Thrown when the package is not installed
            return false;
        }

        return packageState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }


    //region Menu Event Handlers
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Only the settings item is handled here. Everything else, including Home/Up, falls
        // through to the superclass.
        switch (id) {
            case R.id.settings:
                Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                return true;

        }

        return super.onOptionsItemSelected(item);

    }
//endregion Menu Event Handlers


}
