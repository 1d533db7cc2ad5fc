/*
 * Tests each of the five services on its own. Robolectric creates and starts them, but they work
 * on real files, sockets and HTTP. setUp prepares the panel and starts a loopback hub that queues
 * every post it receives. It also stores the hub's /hub path as the callback preference and
 * records the app's local broadcasts. Each test starts one service through start, which keeps its
 * controller so tearDown can destroy it before stopping the hub. The static helpers for files,
 * waiting, broadcasts and SSDP searches are also used by the other test classes.
 */
package com.tortelor.winkrelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.tortelor.winkrelay.services.FileObserverService;
import com.tortelor.winkrelay.services.GpioPollingService;
import com.tortelor.winkrelay.services.HttpService;
import com.tortelor.winkrelay.services.SensorPollingService;
import com.tortelor.winkrelay.services.SsdpDiscoveryService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The five services, each as Android creates and starts it, inside the panel stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * These are absolute sysfs paths that the tests read and write as plain files, so they must be
     * writable where the tests run.
     */
    static final String GPIO = "/sys/class/gpio/gpio";
    static final String I2C = "/sys/bus/i2c/devices/2-0040/";

    Application app;
    BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    HttpServer hub;
    String hubUrl;
    List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    ServiceController<?> service;

    static String read(String path) throws Exception {
        // trim drops the newline that write adds, so a pin reads back as just "0" or "1".
        return new String(Files.readAllBytes(Paths.get(path))).trim();
    }

    static void write(String path, String value) throws Exception {
        Files.write(Paths.get(path), (value + "\n").getBytes());
    }

    /** Turns the main looper until the condition holds; fails after 20 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 400 turns with 50 ms sleeps give the 20 s limit. The looper is idled before each check,
        // so work posted to the main thread runs while background threads continue.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting");
    }

    /** A hub on loopback: records the path and body of each post to it. */
    static HttpServer hub(BlockingQueue<String> posts) throws Exception {
        // Port 0 picks a free port, and a backlog of 0 asks for the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Path and body are joined by one space, as "/hub {...}". Tests compare these strings
            // exactly and in arrival order.
            posts.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes()));
            // Length -1 sends no body, and close ends the exchange so the client's call returns.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Before
    public void setUp() throws Exception {
        app = PanelHost.preparePanel();
        hub = hub(posts);
        hubUrl = "http://127.0.0.1:" + hub.getAddress().getPort();
        // commit writes the callback before any service starts and reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("callback", hubUrl + "/hub").commit();
        IntentFilter filter = new IntentFilter("com.tortelor.winkrelay.NEW_SENSOR_VALUES");
        filter.addAction("com.tortelor.winkrelay.BUTTON_PUSHED");
        filter.addAction("com.tortelor.winkrelay.NEW_CALLBACK_URL");
        // All three app actions are recorded in arrival order. Tests read the first entry or wait
        // on the count.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Every test must call start, or service is still null here.
        service.destroy();
        hub.stop(0);
    }

    <T extends android.app.Service> T start(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create().startCommand(0, 1);
        // Only the last controller is kept for tearDown, so each test starts a single service.
        service = controller;
        return controller.get();
    }

    static void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        // Idling right after sending makes delivery complete before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Response get(String path, String callback) throws Exception {
        // HttpService is expected on loopback port 8080. The callback, when given, travels as a
        // request header.
        Request.Builder request = new Request.Builder().url("http://127.0.0.1:8080" + path);
        if (callback != null) {
            request.header("callback", callback);
        }
        return new OkHttpClient().newCall(request.build()).execute();
    }

    @Test
    public void httpApiSwitchesAndReadsThePanel() throws Exception {
        start(HttpService.class);
        // Each pin is set first, so the reply shows the state after the request. /relay/top/on
        // sets pin 203 to 1, /relay/bottom without on or off only reports pin 204, and
        // /lcd/backlight/off clears pin 30.
        write(GPIO + "203/value", "0");
        assertEquals("{\"Relay1\":\"on\"}", get("/relay/top/on", null).body().string());
        assertEquals("1", read(GPIO + "203/value"));
        write(GPIO + "204/value", "1");
        assertEquals("{\"Relay2\":\"on\"}", get("/relay/bottom", null).body().string());
        write(GPIO + "30/value", "1");
        assertEquals("{\"LCDBacklight\":\"off\"}", get("/lcd/backlight/off", null).body().string());
        assertEquals("0", read(GPIO + "30/value"));
        assertEquals("{\"Temperature\":\"23500\",\"isRaw\":true}", get("/sensor/temperature/raw", null).body().string());
        // An unknown relay name gets 404.
        assertEquals(404, get("/relay/middle", null).code());
    }

    @Test
    public void httpApiSubscribesAndDescribesTheDevice() throws Exception {
        start(HttpService.class);
        // The callback header replaces the stored callback preference and is announced by a
        // NEW_CALLBACK_URL broadcast.
        assertEquals("{\"status\":\"success\"}", get("/subscribe", hubUrl + "/new").body().string());
        assertEquals(hubUrl + "/new", PreferenceManager.getDefaultSharedPreferences(app).getString("callback", null));
        waitFor(() -> !broadcasts.isEmpty());
        assertEquals(hubUrl + "/new", broadcasts.get(0).getStringExtra("callback"));

        String xml = get("/device.xml", null).body().string();
        // The description is filled with the ANDROID_ID, the Wi-Fi address and port 8080. No "{{"
        // from the template may remain.
        assertTrue(xml, xml.contains("<deviceType>urn:sharptools-io:device:WinkRelay:1</deviceType>")
                && xml.contains("<UDN>uuid:0123456789abcdef</UDN>") && xml.contains("<URLBase>http://127.0.0.1:8080</URLBase>")
                && xml.contains("<friendlyName>Wink Relay</friendlyName>") && !xml.contains("{{"));
    }

    /** Lets the clock reach the next poll and waits for its broadcast. */
    void nextPoll() throws Exception {
        // The count is taken from its size before the wait, so broadcasts already received do not
        // end it.
        int before = broadcasts.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> broadcasts.size() > before);
    }

    @Test
    public void sensorPollingPostsChangesPastTheirStepsToTheHub() throws Exception {
        // Both relays start off, so the first three posts are the sensors, in the order humidity,
        // temperature, proximity.
        write(GPIO + "203/value", "0");
        write(GPIO + "204/value", "0");
        write(I2C + "temp1_input", "23500");
        start(SensorPollingService.class);
        assertEquals("/hub {\"Humidity\":45}", posts.poll(10, TimeUnit.SECONDS));
        assertEquals("/hub {\"Temperature\":74.3}", posts.poll(10, TimeUnit.SECONDS));
        assertEquals("/hub {\"Proximity\":1200}", posts.poll(10, TimeUnit.SECONDS));
        waitFor(() -> !broadcasts.isEmpty());
        assertEquals(74.3f, broadcasts.get(0).getFloatExtra("temperature", 0), 0.01);
        assertEquals(45f, broadcasts.get(0).getFloatExtra("humidity", 0), 0.01);
        assertEquals(1200, broadcasts.get(0).getIntExtra("proximity", 0));

        // By the test's own pairs (23500 as 74.3 and 25000 as 77), 23600 is about 0.18 °F higher.
        // That is too small a change to post, so the queue stays empty.
        write(I2C + "temp1_input", "23600");
        nextPoll();
        assertNull(posts.poll());

        // Turning relay 1 on is posted on the next poll.
        write(GPIO + "203/value", "1");
        nextPoll();
        assertEquals("/hub {\"Relay1\":\"on\"}", posts.poll(10, TimeUnit.SECONDS));

        // After the broadcast, posts go to the new path. The last write restores 23500, because
        // the file outlives the test.
        broadcast(new Intent("com.tortelor.winkrelay.NEW_CALLBACK_URL").putExtra("callback", hubUrl + "/moved"));
        write(I2C + "temp1_input", "25000");
        nextPoll();
        assertEquals("/moved {\"Temperature\":77}", posts.poll(10, TimeUnit.SECONDS));
        write(I2C + "temp1_input", "23500");
    }

    @Test
    public void touchOrButtonTurnsTheBacklightOnUntil15sPass() throws Exception {
        write(GPIO + "30/value", "0");
        start(FileObserverService.class);
        // Any write to the touch input file counts as a touch.
        write("/dev/input/event0", "touch");
        waitFor(() -> read(GPIO + "30/value").equals("1"));
        // The real sleep lets the observer's thread finish first. After 14 s of clock the light is
        // still on, and one more second, 15 in all, turns it off.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals("1", read(GPIO + "30/value"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0", read(GPIO + "30/value"));

        // A button broadcast, pin 7 here, turns the light back on at once without any file event.
        broadcast(new Intent("com.tortelor.winkrelay.BUTTON_PUSHED").putExtra("pin", 7));
        assertEquals("1", read(GPIO + "30/value"));
    }

    static String search(DatagramSocket socket, String target) throws Exception {
        // This is an SSDP M-SEARCH to the standard multicast group with MX 1. The answer is read
        // on the same socket.
        byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
                + target + "\r\n\r\n").getBytes();
        socket.send(new DatagramPacket(search, search.length, InetAddress.getByName("239.255.255.250"), 1900));
        return receive(socket);
    }

    static String receive(DatagramSocket socket) throws Exception {
        // One reply fits in 1024 bytes, and a longer one is cut off. A timeout returns null, which
        // callers treat as no answer.
        DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
        try {
            socket.receive(answer);
            return new String(answer.getData(), 0, answer.getLength());
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    @Test
    public void ssdpAnswersOnlyItsOwnSearchTarget() throws Exception {
        start(SsdpDiscoveryService.class);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(500);
            String answer = null;
            // A datagram may be lost or the service may not listen yet, so up to 20 searches are
            // tried.
            for (int i = 0; i < 20 && answer == null; i++) {
                answer = search(socket, "urn:sharptools-io:device:WinkRelay:1");
            }
            assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK") && answer.contains("LOCATION: http://127.0.0.1:8080/device.xml\r\n"));
            // Repeated answers are drained until a timeout, so the next search does not read a
            // stale reply.
            while (receive(socket) != null) {
                // a repeated answer
            }
            // A search for another device type must get no answer within 500 ms.
            assertNull(search(socket, "urn:schemas-upnp-org:device:MediaRenderer:1"));
        }
    }

    @Test
    public void buttonChangesReachTheHubAndRunTheButtonAction() throws Exception {
        // Only bottom_button is given an action, so only the bottom push may switch a relay.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bottom_button", "relay2").commit();
        write(GPIO + "203/value", "0");
        write(GPIO + "204/value", "0");
        GpioPollingService gpio = start(GpioPollingService.class);
        for (int pin : new int[] { 7, 8 }) {
            // Before watching, the service sets each button pin's edge to both and makes its value
            // readable by others.
            assertEquals("both", read(GPIO + pin + "/edge"));
            assertTrue(Files.getPosixFilePermissions(Paths.get(GPIO + pin + "/value")).contains(PosixFilePermission.OTHERS_READ));
        }
        // This gives the watcher thread time to start before the first change.
        Thread.sleep(1000);

        // Button values are active low: 0 is posted as on and 1 as off.
        write(GPIO + "8/value", "0");
        assertEquals("/hub {\"TopButton\":\"on\"}", posts.poll(10, TimeUnit.SECONDS));
        waitFor(() -> !broadcasts.isEmpty());
        assertEquals(8, broadcasts.get(0).getIntExtra("pin", -1));
        write(GPIO + "8/value", "1");
        assertEquals("/hub {\"TopButton\":\"off\"}", posts.poll(10, TimeUnit.SECONDS));
        // Relay 1 stays at 0 because the top button has no action set.
        assertEquals("0", read(GPIO + "203/value"));

        write(GPIO + "7/value", "0");
        assertEquals("/hub {\"BottomButton\":\"on\"}", posts.poll(10, TimeUnit.SECONDS));
        waitFor(() -> read(GPIO + "204/value").equals("1"));
        write(GPIO + "7/value", "1");
        assertEquals("/hub {\"BottomButton\":\"off\"}", posts.poll(10, TimeUnit.SECONDS));

        // Pin 3 is no button and 2 is neither value, so neither call posts anything.
        gpio.sendHubUpdate(3, 0);
        gpio.sendHubUpdate(8, 2);
        assertNull(posts.poll(1, TimeUnit.SECONDS));

        // Destroying here, ahead of tearDown, lets the test see GPIO-Thread end.
        service.destroy();
        waitFor(() -> !gpioThreadRuns());
    }

    static boolean gpioThreadRuns() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("GPIO-Thread"));
    }

    @Test
    public void buttonsAreNotWatchedWhenAPinCannotBeListed() throws Exception {
        // With pin 7's value file missing, the watcher thread must not start. finally puts the
        // file back for other tests.
        Files.delete(Paths.get(GPIO + "7/value"));
        try {
            start(GpioPollingService.class);
            assertFalse(gpioThreadRuns());
        } finally {
            write(GPIO + "7/value", "1");
        }
    }
}
