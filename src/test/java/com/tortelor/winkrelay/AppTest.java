/*
 * Robolectric tests that drive the app as a whole, each starting from a prepared panel and a fully
 * set up MainActivity. They cover disk logging, sensor text parsing, the main screen's reaction to
 * local broadcasts and taps, the stock-app disable flow, the settings headers, the services screen
 * and the boot receiver. The GPIO helpers, broadcast and waitFor come from ServicesTest, and text
 * comes from MakerServerTest. The relay value files those helpers read are real paths and must
 * exist where the tests run.
 */
package com.tortelor.winkrelay;

import static com.tortelor.winkrelay.MakerServerTest.text;
import static com.tortelor.winkrelay.ServicesTest.GPIO;
import static com.tortelor.winkrelay.ServicesTest.broadcast;
import static com.tortelor.winkrelay.ServicesTest.read;
import static com.tortelor.winkrelay.ServicesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;

import com.orhanobut.logger.Logger;
import com.tortelor.winkrelay.logger.DiskLogStrategy;
import com.tortelor.winkrelay.models.WinkRelay;
import com.tortelor.winkrelay.services.HttpService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The app, its main screen and its settings, as the manifest joins them. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = PanelHost.preparePanel();
        // setup() runs create, start and resume, so every test begins with the main screen
        // resumed.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void logLinesLandAsCsvInFilesOfTheGivenSize() throws Exception {
        // The app's own logger writes under STWinkRelay/logs on external storage. The row must
        // contain ",STWink,Panel started", so the CSV carries that field just before the message.
        File logs = new File(Environment.getExternalStorageDirectory(), "STWinkRelay/logs");
        Logger.i("Panel started");
        waitFor(() -> new File(logs, "logs_0.csv").exists()
                && new String(Files.readAllBytes(new File(logs, "logs_0.csv").toPath())).contains(",STWink,Panel started"));

        // A separate strategy on its own thread, with a 10-byte limit, checks rollover. The first
        // 11-byte line fills logs_0.csv, so the second goes to logs_1.csv and logs_0 keeps only
        // the first line.
        HandlerThread thread = new HandlerThread("test");
        thread.start();
        File small = new File(logs.getParentFile(), "small");
        DiskLogStrategy strategy = new DiskLogStrategy(new DiskLogStrategy.WriteHandler(thread.getLooper(), small.getPath(), 10));
        strategy.log(0, "T", "first line\n");
        strategy.log(0, "T", "second line\n");
        waitFor(() -> new File(small, "logs_1.csv").exists());
        assertEquals("first line\n", new String(Files.readAllBytes(new File(small, "logs_0.csv").toPath())));
        // Quitting the looper keeps the thread from outliving the test.
        thread.quit();
    }

    @Test
    public void sensorReadingsParseAsThePanelWritesThem() {
        // setSensors takes proximity, temperature and humidity text in that order. "  1200 7\n"
        // gives 1200, so only the first number after the leading spaces counts.
        WinkRelay panel = new WinkRelay();
        panel.setSensors("  1200 7\n", "23500", "45000");
        assertEquals(1200, panel.getProximity());
        // Unparsable text keeps the previous value, so 23500 still reads as 74.3 °F.
        panel.setTemperature("not a number");
        assertEquals(74.3f, panel.getTemperatureF(), 0.01);
        // Empty proximity text gives 0 rather than keeping 1200.
        panel.setProximity("");
        assertEquals(0, panel.getProximity());
    }

    @Test
    public void showsBroadcastSensorValues() {
        // broadcast idles the main looper after sending, so the receiver has already updated the
        // text views when the asserts run.
        broadcast(new Intent("com.tortelor.winkrelay.NEW_SENSOR_VALUES")
                .putExtra("temperature", 74.3f).putExtra("humidity", 45f).putExtra("proximity", 1200));
        assertEquals("1200", text(activity, R.id.txtProximity));
        assertEquals("74.3", text(activity, R.id.txtTemperature));
        assertEquals("45.0", text(activity, R.id.txtHumidity));
    }

    @Test
    public void lightButtonsSwitchTheRelays() throws Exception {
        // The handlers are called directly with a null View. Pin 203 holds the top relay and 204
        // the bottom one.
        activity.topLightOn(null);
        activity.bottomLightOn(null);
        assertEquals("1", read(GPIO + "203/value"));
        assertEquals("1", read(GPIO + "204/value"));
        activity.topLightOff(null);
        activity.bottomLightOff(null);
        assertEquals("0", read(GPIO + "203/value"));
        assertEquals("0", read(GPIO + "204/value"));
    }

    @Test
    public void buttonPushShowsToastForTopAndBottomOnly() {
        // Pin 8 is the top button and shows a toast. Pin 3 is neither button, so the toast count
        // must not change.
        broadcast(new Intent("com.tortelor.winkrelay.BUTTON_PUSHED").putExtra("pin", 8));
        assertEquals("Button pushed: Top", ShadowToast.getTextOfLatestToast());
        // The count is compared rather than the latest text, because the latest text would still
        // say Top after pin 3.
        int shown = ShadowToast.shownToastCount();
        broadcast(new Intent("com.tortelor.winkrelay.BUTTON_PUSHED").putExtra("pin", 3));
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void disablingTheStockAppOpensButtonSettingsAndHidesTheButton() {
        // While the stock app is still enabled, the tap starts nothing.
        activity.startOemDisable(null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once the package manager reports the stock app disabled, the same tap opens
        // SettingsActivity straight on the button fragment, with the headers hidden.
        app.getPackageManager().setApplicationEnabledSetting(PanelHost.STOCK_APP, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        activity.startOemDisable(null);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(SettingsActivity.ButtonPreferenceFragment.class.getName(), settings.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        assertTrue(settings.getBooleanExtra(PreferenceActivity.EXTRA_NO_HEADERS, false));
        // Pausing and resuming reruns the resume checks, which now hide the disable button.
        controller.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.btnOemDisable).getVisibility());
    }

    @Test
    public void mainScreenResumesWithoutTheStockApp() {
        // With the stock package removed entirely, resuming must not fail, and the disable button
        // stays visible.
        shadowOf(app.getPackageManager()).removePackage(PanelHost.STOCK_APP);
        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnOemDisable).getVisibility());
    }

    @Test
    public void settingsMenuLeadsToButtonActionsAndTheThreeScreens() {
        shadowOf(activity).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The settings activity is built from the intent the menu item started. onBuildHeaders is
        // then called directly to check the header order.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        settings.onBuildHeaders(headers);
        assertEquals(SettingsActivity.ButtonPreferenceFragment.class.getName(), headers.get(0).fragment);
        assertEquals(ServicesActivity.class.getName(), headers.get(1).intent.getComponent().getClassName());
        assertEquals(LogUploadActivity.class.getName(), headers.get(2).intent.getComponent().getClassName());
        assertEquals(UpdateAppActivity.class.getName(), headers.get(3).intent.getComponent().getClassName());

        SettingsActivity.ButtonPreferenceFragment fragment = new SettingsActivity.ButtonPreferenceFragment();
        // commitNow creates the fragment and its preferences at once. Setting the list value then
        // persists it under top_button in the default shared preferences.
        settings.getFragmentManager().beginTransaction().add(fragment, "buttons").commitNow();
        ((ListPreference) fragment.findPreference("top_button")).setValue("relay1");
        assertEquals("relay1", PreferenceManager.getDefaultSharedPreferences(app).getString("top_button", "none"));
    }

    @Test
    public void servicesScreenShowsStatesAndRestartsStoppedOnes() {
        // Only HttpService is reported running. The empty loop drains the starts queued during
        // setUp, so the later count sees only the restarts.
        ActivityManager.RunningServiceInfo http = new ActivityManager.RunningServiceInfo();
        http.service = new android.content.ComponentName(app, HttpService.class);
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setServices(java.util.Collections.singletonList(http));
        while (shadowOf(app).getNextStartedService() != null) { }

        ServicesActivity services = Robolectric.buildActivity(ServicesActivity.class).setup().get();
        assertEquals("RUNNING", text(services, R.id.txtHTTP));
        assertEquals("STOPPED", text(services, R.id.txtSSDP));
        // Of the five services, only the four stopped ones are restarted.
        services.restartStoppedServices(null);
        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent.getComponent().getShortClassName());
        }
        assertEquals(4, started.size());
        assertTrue(!started.contains(".services.HttpService"));
    }

    @Test
    public void bootStartsTheFiveServices() {
        // Earlier starts are drained first. BOOT_COMPLETED is then sent to this package, and the
        // main looper is idled so the receiver runs before the count.
        while (shadowOf(app).getNextStartedService() != null) { }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        int started = 0;
        while (shadowOf(app).getNextStartedService() != null) {
            started++;
        }
        assertEquals(5, started);
    }
}
