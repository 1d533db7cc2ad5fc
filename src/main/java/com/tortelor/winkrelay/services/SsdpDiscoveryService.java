package com.tortelor.winkrelay.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.tortelor.winkrelay.helpers.ServiceNotificationCreator;
import com.tortelor.winkrelay.helpers.Utilities;
import com.orhanobut.logger.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.Scanner;

public class SsdpDiscoveryService extends Service {

    private static final String TAG = "SSDP";
    /**
     * Volatile because the main thread writes it and the loop on the handler thread reads it;
     * _clientSocket is volatile for the same reason.
     */
    private volatile boolean _isStopRequested = false;
    private volatile MulticastSocket _clientSocket;
    private HandlerThread _handlerThread;
    private Handler _handler;
    private Utilities _utilities;

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(ServiceNotificationCreator.getNotificationId(), ServiceNotificationCreator.getNotification(this));

        // Start a thread when the service starts
        _handlerThread = new HandlerThread("SsdpDiscoveryThread", Process.THREAD_PRIORITY_BACKGROUND);
        _handlerThread.start();

        _handler = new Handler(_handlerThread.getLooper());
        _utilities = new Utilities(getApplicationContext());
    }

    private void runSsdp() {
        DatagramSocket unicastSocket = null;
        String ipAddress = "";

        try {
            // Create and configure a new datagram socket for listening.
            Logger.t(TAG).d("Initializing client socket");

            _clientSocket = new MulticastSocket(1900);
            // For MulticastSocket, true disables loopback, so packets this device sends to the
            // group are not received back.
            _clientSocket.setLoopbackMode(true);
            _clientSocket.joinGroup(InetAddress.getByName("239.255.255.250"));

            // Bind the reply socket to this device's own address
            unicastSocket = new DatagramSocket(null);
            // The socket is created unbound so address reuse can be set before binding to port
            // 1900, which the multicast socket already holds.
            unicastSocket.setReuseAddress(true);
            ipAddress = _utilities.getIpAddress();
            unicastSocket.bind(new InetSocketAddress(ipAddress, 1900));
        }
        catch(Exception ex) {
            Logger.t(TAG).e(ex, "Error creating socket for SSDP");
        }

        // If the socket is null for any reason, stop and return.
        if (_clientSocket == null || unicastSocket == null) {
            // Setting the flag makes the loop below exit at its first check without touching a
            // null socket.
            _isStopRequested = true;
            stopSelf();
        }

        Logger.t(TAG).d("Starting SSDP loop...");

        while (true) {
            try {
                if (_isStopRequested) {
                    break;
                }

                // Receive a new packet of data on the socket...
                byte[] buf = new byte[1024];
                // Datagrams longer than 1024 bytes are cut to the buffer; msg decodes only the
                // received length.
                int length = buf.length;
                DatagramPacket dp = new DatagramPacket(buf, length);

                _clientSocket.receive(dp);

                final byte[] data = dp.getData();
                int realLength = dp.getLength();
                final String msg = new String(data, 0, realLength);
                final String receivedIP =  dp.getAddress() == null ? "" : dp.getAddress().toString();

                Logger.t(TAG).v("SSDP Message Received: %s", msg.replace("\r", ""));

                // Any datagram containing "M-SEARCH" anywhere counts as a search; other messages,
                // such as NOTIFY, are only logged.
                if (msg.contains("M-SEARCH")) {
                    final String targetRequest = parseHeaderValue(dp, "ST");

                    if (targetRequest != null && targetRequest.contains("urn:sharptools-io:device:WinkRelay:1")) {
                        Logger.t(TAG).d("Responding to M-SEARCH Request for STWinkRelay from: " + receivedIP);

                        final String LE_BODY = "\r\n";
                        final String LE_END = "\r\n";

                        String reply = "HTTP/1.1 200 OK" + LE_BODY +
                                "ST: urn:sharptools-io:device:WinkRelay:1" + LE_BODY +
                                "HOST: 239.255.255.250:1900" + LE_BODY +
                                "SERVER: Android/4.3 UPnP/1.0 WinkRelay/1.0" + LE_BODY +
                                "EXT:" + LE_BODY +
                                "CACHE-CONTROL: max-age=1800" + LE_BODY +
                                "LOCATION: http://" + _utilities.getIpAddress() + ":8080/device.xml" + LE_BODY +
                                "USN: uuid:" + Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID) + LE_END +
                                LE_END;

                        byte[] bytes = reply.getBytes();
                        int len = reply.length();
                        // The reply goes to the sender's source address and port, sent from the
                        // socket bound to this device's own address.
                        InetAddress address = dp.getAddress();
                        int port = dp.getPort();

                        InetSocketAddress socketAddress = new InetSocketAddress(address, port);

                        DatagramPacket response = new DatagramPacket(bytes, len, socketAddress);
                        unicastSocket.send(response);
                    }
                }
            } catch(Exception ex) {
                // When onDestroy closes the socket, receive throws and lands here, so the break is
                // how a stop ends a blocked wait; any other error also ends the loop.
                Logger.t(TAG).e(ex, "Error processing SSDP");
                break;
            }
        }

        // However the loop ends, the sockets are released, and port 1900 and the group with them.
        if (_clientSocket != null) {
            _clientSocket.close();
        }
        if (unicastSocket != null) {
            unicastSocket.close();
        }
    }

    /**
     * Skips the request line, then returns the trimmed text after the first colon of the first
     * line whose name matches case-insensitively, or null. Example: "ST:
     * urn:sharptools-io:device:WinkRelay:1" gives name "ST" and value
     * "urn:sharptools-io:device:WinkRelay:1", with the colons inside the value kept.
     */
    private String parseHeaderValue(String content, String headerName) {
        Scanner s = new Scanner(content);
        s.nextLine(); // ignore the first line of the HTTP-like message

        while (s.hasNextLine()) {
            String line = s.nextLine();
            int index = line.indexOf(':');
            if (index < 0) {
                continue;
            }
            String header = line.substring(0, index);
            if (headerName.equalsIgnoreCase(header.trim())) {
                return line.substring(index + 1).trim();
            }
        }

        return null;
    }

    private String parseHeaderValue(DatagramPacket dp, String headerName) {
        return parseHeaderValue(new String(dp.getData()), headerName);
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        Logger.t(TAG).d("Starting SSDP Service");
        _isStopRequested = false;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                runSsdp();
            }
        });

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();

        Logger.t(TAG).d("Stopping SSDP Service");
        _isStopRequested = true;
        // Closing the socket ends a receive that waits for the next packet.
        if (_clientSocket != null) {
            _clientSocket.close();
        }
        // quit drops any runSsdp still queued; the one already running ends through the closed
        // socket.
        _handlerThread.quit();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
