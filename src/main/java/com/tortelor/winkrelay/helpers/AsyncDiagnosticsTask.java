/*
 * Runs a fixed series of network and environment checks off the UI thread and builds a text report
 * from them. Each check returns a string, and updateProgress both streams it to the TextView
 * through publishProgress and appends it to _diagnostics. When every check has run, the whole
 * report is written to the diagnostics file. "Done" then goes to onPostExecute, which forwards it
 * to the callback. A failing SSDP or HTTP check is reported in the text and does not stop the
 * checks after it.
 */
package com.tortelor.winkrelay.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AsyncDiagnosticsTask extends AsyncTask<Object, String, String> {

    Context _context;
    TextView _textView;
    OnTaskCompleted _callback;
    /**
     * Built up by updateProgress on the background thread and read only after the last check, when
     * it is written to the file; each message adds a CRLF-terminated line.
     */
    String _diagnostics = "";

    public AsyncDiagnosticsTask(Context context, TextView textView, OnTaskCompleted callback) {
        _context = context;
        _textView = textView;
        _callback = callback;
    }

    @Override
    protected String doInBackground(Object... params) {
        updateProgress("====TESTING NETWORK====");
        updateProgress(checkNetwork());
        updateProgress("====TESTING SSDP====");
        try {
            updateProgress(sendMSearch());
        } catch (IOException e) {
            updateProgress("Error with M-SEARCH request: " + e.getMessage());
            updateProgress(Arrays.toString(e.getStackTrace()));
        }
        updateProgress("====TESTING HTTPd====");
        try {
            updateProgress(getDeviceXML());
        } catch (IOException e) {
            updateProgress("Error with HTTP request: " + e.getMessage());
            updateProgress(Arrays.toString(e.getStackTrace()));
        }
        updateProgress("====LISTING Apps====");
        updateProgress("May be helpful in debugging a conflicting app");
        updateProgress(getInstalledApps());

        // Runs after every check so the file holds the full report; a failed write is only logged,
        // and the task still returns "Done".
        try {
            writeDiagnosticsToFile(_diagnostics);
        }
        catch (IOException e) {
            Logger.e(e, "Error writing diagnostics to file");
        }

        return "Done";
    }

    /**
     * createNewFile leaves an existing file in place and the FileOutputStream then truncates it,
     * so each run replaces the previous report; a missing STWinkRelay directory makes this throw
     * IOException to doInBackground.
     */
    private void writeDiagnosticsToFile(String diagnostics) throws IOException {
        File file = Constants.getDiagnosticsFile();

        file.createNewFile();
        FileOutputStream fOut = new FileOutputStream(file);
        try {
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut, "UTF-8");

            myOutWriter.append(diagnostics);

            // Closing the writer pushes its encoded UTF-8 bytes into fOut before the finally block
            // closes the stream.
            myOutWriter.close();

            fOut.flush();
        } finally {
            fOut.close();
        }
    }

    private void updateProgress(String message) {
        publishProgress(message);
        _diagnostics += message + "\r\n";
    }

    /**
     * Runs on the UI thread, the only place _textView is touched; each updateProgress call
     * publishes exactly one value.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        // Append the progress message to the text view
        if (values.length > 0)
            _textView.append(values[0] + "\r\n");
        super.onProgressUpdate(values);
    }

    /**
     * Runs on the UI thread after doInBackground returns, so the callback sees "Done" only after
     * the file write was attempted.
     */
    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (_callback != null)
            _callback.onTaskCompleted(s);
    }

    private String getInstalledApps() {
        final PackageManager pm = _context.getPackageManager();
        //get a list of installed apps.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        String msg = "";

        for (ApplicationInfo packageInfo : packages) {
            msg += "  " + packageInfo.packageName + "\r\n";
        }

        return msg;
    }

    /**
     * Makes a blocking request for device.xml to the HTTP server on this device's loopback
     * interface, port 8080; this is allowed because doInBackground is off the UI thread. The code
     * and the full body between >>> and <<< markers are reported even for a failed status, while a
     * refused connection throws IOException to doInBackground.
     */
    private String getDeviceXML() throws IOException {
        OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url("http://localhost:8080/device.xml")
                .get()
                .build();

        Response response = httpClient.newCall(request).execute();

        String msg;
        if (response.isSuccessful()) {
            msg = "Response was SUCCESSFUL\r\n";
        } else {
            msg = "Response FAILED\r\n";
        }
        msg += "Response code: " + response.code() + "\r\n";
        msg += ">>>\r\n";
        msg += response.body().string();
        msg += "<<<\r\n";

        return msg;
    }

    /**
     * Sends one SSDP M-SEARCH to the standard multicast group and port, asking only for devices of
     * Constants.SSDP_TYPE, and reports the first datagram that comes back. Bytes past 1024 are
     * dropped, and a timeout reaches doInBackground as an IOException.
     */
    private String sendMSearch() throws IOException {
        byte[] receiveData = new byte[1024];

        String MSEARCH = "M-SEARCH * HTTP/1.1\n" +
                "Host: 239.255.255.250:1900\n" +
                "Man: \"ssdp:discover\"\n" +
                "ST: " + Constants.SSDP_TYPE + "\n";

        byte[] sendData = MSEARCH.getBytes();

        // Send M-SEARCH multicast UDP packet
        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length,
                InetAddress.getByName("239.255.255.250"), 1900);
        DatagramSocket clientSocket = new DatagramSocket();
        try {
            // Without an answer the receive gives up after 5 s, so the diagnostics still finish.
            clientSocket.setSoTimeout(5000);
            clientSocket.send(sendPacket);

            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

            clientSocket.receive(receivePacket);

            String response = new String(receivePacket.getData(), 0, receivePacket.getLength());

            return "M-SEARCH response: " + response + "\r\n";
        } finally {
            clientSocket.close();
        }
    }

    /**
     * A null active network counts as neither connected nor WiFi, so both negative lines are
     * reported; the two checks are independent, so a connected non-WiFi link gives one positive
     * and one negative line.
     */
    private String checkNetwork() {
        ConnectivityManager cm =
                (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        String msg;
        if (isConnected) {
            msg = "Network is connected (or connecting)\r\n";
        } else {
            msg = "network is NOT connected\r\n";
        }

        boolean isWiFi = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

        if (isWiFi) {
            msg += "Network is WIFI\r\n";
        } else {
            msg += "Network is NOT WIFI ??\r\n";
        }

        return msg;
    }
}
