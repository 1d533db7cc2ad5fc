/*
 * Makes the Robolectric environment look to the app the way the panel does, and acts as the
 * Android side that actually runs services. Robolectric only records startService calls. Every
 * test class calls preparePanel first. startRequestedServices then turns the recorded requests
 * into created, started services and reports them to the ActivityManager shadow as running. run
 * repeats this in a loop for the requested number of seconds, so the app stays up that long.
 */
package com.tortelor.winkrelay;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The app's host for a run: Robolectric, doing only what Android would on the panel. Like every
 * test it runs inside the panel stand-in: mvn test -Dtest=PanelHost -Dseconds=N, with
 * -Dmaker.port=PORT to reach the maker's server stand-in through the proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelHost {

    static final String STOCK_APP = "com.quirky.android.wink.projectone";
    /**
     * This list is shared across calls, so each startRequestedServices adds to it. preparePanel
     * clears it, so one test's services are not reported in the next.
     */
    static final List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();

    /** What the panel has: the stock app installed, an ANDROID_ID, and Wi-Fi at 127.0.0.1. */
    static Application preparePanel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo stockApp = new PackageInfo();
        stockApp.packageName = STOCK_APP;
        // A PackageInfo holding only the name is enough for the package manager to report the
        // stock app as installed.
        shadowOf(app.getPackageManager()).installPackage(stockApp);
        // This id shows up as the device UDN and as the upload folder name.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        running.clear();
        return app;
    }

    /** Creates and starts each service that the app asked for, and reports it running. */
    @SuppressWarnings("unchecked")
    static List<Service> startRequestedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Service> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Building with the recorded intent passes its extras on to onStartCommand.
            started.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = intent.getComponent();
            running.add(info);
        }
        // setServices replaces the whole list, so it is given every service started so far, not
        // just this call's.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        return started;
    }

    @Test
    public void run() throws Exception {
        // Android log output goes to the console so the run can be followed.
        ShadowLog.stream = System.out;
        // When maker.port is given, plain http is routed through that local port, the same way
        // MakerServerTest does it.
        if (System.getProperty("maker.port") != null) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", System.getProperty("maker.port"));
        }
        preparePanel();
        Robolectric.buildActivity(MainActivity.class).setup();
        // seconds defaults to 0, so without it the loop never runs and the test returns right
        // after setup.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 0);
        while (System.currentTimeMillis() < end) {
            startRequestedServices();
            // The main looper's clock advances 100 ms and the thread also sleeps 100 ms, so
            // delayed posts and real background threads both make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
