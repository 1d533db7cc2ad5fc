/*
 * Tests the screens that reach outside the device: diagnostics, log upload, and the app update
 * check and download. Each test starts a MakerServer that serves from a temporary folder. It
 * points the JVM's HTTP proxy at that server, so every plain http URL the app opens reaches it,
 * whatever the host name. HttpService and SsdpDiscoveryService also run, so diagnostics can find
 * the device over SSDP and HTTP. tearDown clears the proxy properties, because system properties
 * would otherwise carry into later tests in the same JVM.
 */
package com.tortelor.winkrelay;

import static com.tortelor.winkrelay.ServicesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tortelor.winkrelay.helpers.Constants;
import com.tortelor.winkrelay.services.HttpService;
import com.tortelor.winkrelay.services.SsdpDiscoveryService;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.MakerServer;

/** Diagnostics, log upload and app update, against the maker's server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MakerServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Application app;
    HttpServer server;
    ServiceController<HttpService> http;
    ServiceController<SsdpDiscoveryService> ssdp;

    @Before
    public void setUp() throws Exception {
        app = PanelHost.preparePanel();
        // Port 0 lets the system pick a free port, which is read back for the proxy setting.
        server = MakerServer.start(0, folder.getRoot());
        // This is how names such as app-updates.example reach the local server without any DNS
        // entry.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // create().startCommand(0, 1) follows Android's lifecycle for a started service.
        http = Robolectric.buildService(HttpService.class).create().startCommand(0, 1);
        ssdp = Robolectric.buildService(SsdpDiscoveryService.class).create().startCommand(0, 1);
        // Up to 20 searches of 500 ms each, about 10 s in all, wait until the SSDP service
        // answers, so no test runs before it listens.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(500);
            for (int i = 0; i < 20 && ServicesTest.search(socket, Constants.SSDP_TYPE) == null; i++) { }
        }
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Destroying the services releases their sockets, including port 8080, which the next
        // test's HttpService binds again.
        http.destroy();
        ssdp.destroy();
        server.stop(0);
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the diagnostics and returns what they showed, once the same is written to the file. */
    static String diagnose() throws Exception {
        LogUploadActivity activity = Robolectric.buildActivity(LogUploadActivity.class).setup().get();
        // The results arrive asynchronously, and waitFor turns the main looper so they reach the
        // screen.
        activity.runDiagnostics(null);
        File file = Constants.getDiagnosticsFile();
        // The wait ends only when the stock app's package name appears and the file matches the
        // screen exactly, so both hold the full output.
        waitFor(() -> text(activity, R.id.txtScrollable).contains(PanelHost.STOCK_APP)
                && file.exists() && new String(Files.readAllBytes(file.toPath())).equals(text(activity, R.id.txtScrollable)));
        return text(activity, R.id.txtScrollable);
    }

    @Test
    public void diagnosticsShowAndWriteNetworkSsdpHttpAndApps() throws Exception {
        String diagnostics = diagnose();
        // The whole output is passed as the assertion message, so a failure shows everything
        // diagnostics printed.
        assertTrue(diagnostics, diagnostics.contains("Network is") && diagnostics.contains("M-SEARCH response: HTTP/1.1 200 OK")
                && diagnostics.contains("Response code: 200") && diagnostics.contains("<deviceType>urn:sharptools-io:device:WinkRelay:1"));
    }

    @Test
    public void diagnosticsFinishWithoutAnSsdpAnswer() throws Exception {
        // Without the SSDP service the search gets no answer, yet the HTTP check must still report
        // 200.
        ssdp.destroy();
        String diagnostics = diagnose();
        assertTrue(diagnostics, diagnostics.contains("Error with M-SEARCH request: ") && diagnostics.contains("Response code: 200"));
    }

    /**
     * Writes two small files into the app's log folder. It returns the folder, under the temporary
     * root, where the uploaded copies are expected.
     */
    File writeLogs() throws Exception {
        File logs = new File(Constants.getBasePath(), "logs");
        logs.mkdirs();
        Files.write(new File(logs, "logs_0.csv").toPath(), "first\n".getBytes());
        Files.write(new File(logs, "logs_1.csv").toPath(), "second\n".getBytes());
        return new File(folder.getRoot(), "logs");
    }

    @Test
    public void uploadsEveryLogFileAndDiagnosticsWithTheDeviceId() throws Exception {
        // Uploads land in a folder named after the ANDROID_ID that preparePanel sets.
        File received = new File(writeLogs(), "0123456789abcdef");
        LogUploadActivity activity = Robolectric.buildActivity(LogUploadActivity.class).setup().get();
        activity.uploadLogs(null);
        // startRequestedServices never returns null. The first clause only makes each turn create
        // and start whatever services the activity asked for.
        waitFor(() -> PanelHost.startRequestedServices() != null && new File(received, "diagnostics.txt").exists()
                && text(activity, R.id.txtStatus).equals("Uploads complete. Share your device ID with the developer."));
        assertEquals("second\n", new String(Files.readAllBytes(new File(received, "logs_1.csv").toPath())));
        assertTrue(new File(received, "logs_0.csv").exists());
        ProgressBar total = activity.findViewById(R.id.progressTotal);
        // A finished upload leaves the total bar full, at 200 of 200.
        assertEquals(200, total.getMax());
        assertEquals(200, total.getProgress());
    }

    @Test
    public void uploadFailureShowsTheServerMessage() throws Exception {
        // A plain file where the received logs folder belongs makes the server fail to store the
        // upload, and its message reaches the status line.
        Files.write(writeLogs().toPath(), "a file where the folder should be".getBytes());
        LogUploadActivity activity = Robolectric.buildActivity(LogUploadActivity.class).setup().get();
        activity.uploadLogs(null);
        waitFor(() -> PanelHost.startRequestedServices() != null
                && text(activity, R.id.txtStatus).startsWith("Upload failed: Could not store the log file"));
    }

    @Test
    public void uploadWithoutALogFolderOrAServerShowsWhy() throws Exception {
        // Storage without a logs folder and a proxy on port 1, where no listener is expected, lead
        // to a refused connection. The exception message shows in the status.
        ShadowEnvironment.setExternalStorageDirectory(folder.newFolder("storage without logs").toPath());
        System.setProperty("http.proxyPort", "1");
        LogUploadActivity activity = Robolectric.buildActivity(LogUploadActivity.class).setup().get();
        activity.uploadLogs(null);
        waitFor(() -> PanelHost.startRequestedServices() != null
                && text(activity, R.id.txtStatus).equals("Upload failed: Connection refused"));
    }

    UpdateAppActivity showLatest(int versionCode) throws Exception {
        new File(folder.getRoot(), "updates").mkdirs();
        // latest.json is written under the server's updates folder with versionName "1.N" and a
        // fixed apk uri whose host the proxy serves.
        Files.write(new File(folder.getRoot(), "updates/latest.json").toPath(), ("{\"versionCode\":" + versionCode
                + ",\"versionName\":\"1." + versionCode + "\",\"description\":\"Fixes\",\"uri\":\"http://app-updates.example/updates/winkrelay.apk\"}").getBytes());
        UpdateAppActivity activity = Robolectric.buildActivity(UpdateAppActivity.class).setup().get();
        // The check starts when the activity is created, and the download button becoming visible
        // marks it done.
        waitFor(() -> activity.findViewById(R.id.btnGetUpdate).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void updateCheckEnablesDownloadOnlyAboveVersion12() throws Exception {
        // The expected text shows the installed versionCode as 12. An offered 13 enables the
        // download, while 12 leaves it disabled with a note instead.
        UpdateAppActivity newer = showLatest(13);
        assertTrue(newer.findViewById(R.id.btnGetUpdate).isEnabled());
        // Lines are separated by \r\n, and the installed code is printed beside the offered one.
        assertEquals("Version Code: 13\r\n(Current Version: 12)\r\n\r\nVersion Name: \r\n1.13\r\n\r\nDescription: \r\nFixes\r\n\r\n"
                + "URI: \r\nhttp://app-updates.example/updates/winkrelay.apk", text(newer, R.id.txtUpdate));

        UpdateAppActivity same = showLatest(12);
        assertFalse(same.findViewById(R.id.btnGetUpdate).isEnabled());
        assertTrue(text(same, R.id.txtUpdate).endsWith("\r\n\r\nInstalled version is newer."));
    }

    @Test
    public void downloadedUpdateThatIsNotThisAppIsNotInstalled() throws Exception {
        UpdateAppActivity activity = showLatest(13);
        // The served apk is plain text, so the app must refuse to install it after download.
        Files.write(new File(folder.getRoot(), "updates/winkrelay.apk").toPath(), "not an apk".getBytes());
        ((Button) activity.findViewById(R.id.btnGetUpdate)).performClick();

        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow DownloadManager records request 0 but downloads nothing. The test therefore
        // copies the file through the proxy into the requested destination itself.
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("http://app-updates.example/updates/winkrelay.apk", shadowOf(request).getUri().toString());
        File apk = new File(shadowOf(request).getDestination().getPath());
        assertEquals("Download/winkrelay.apk", apk.getParentFile().getName() + "/" + apk.getName());
        try (InputStream in = new URL("http://app-updates.example/updates/winkrelay.apk").openStream()) {
            Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Marking id 0 successful and broadcasting DOWNLOAD_COMPLETE with that id lets the app's
        // receiver treat it as a finished download.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("App Installation Aborted: package could not be verified", ShadowToast.getTextOfLatestToast());
    }
}
