package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the maker's log and update server (logs.example, app-updates.example), reached
 * through the JVM's proxy setting (http.proxyHost, http.proxyPort). GET answers the files of its
 * folder (updates/latest.json and the .apk it names); the multipart POST to /logs/upload.php
 * stores each "logfile" part as logs/DEVICEID/FILENAME in the folder.
 * Run it by itself: java stubs/server/MakerServer.java PORT FOLDER
 */
public class MakerServer {

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().equals("/logs/upload.php")) {
                    upload(exchange, folder);
                } else {
                    File file = new File(folder, exchange.getRequestURI().getPath());
                    if (file.isFile()) {
                        answer(exchange, 200, Files.readAllBytes(file.toPath()));
                    } else {
                        answer(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
                    }
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** Stores the logfile parts with the deviceId field; 400 without a logfile, 500 when it can't store. */
    private static void upload(HttpExchange exchange, File folder) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String deviceId = "unknown";
        Map<String, String> logFiles = new LinkedHashMap<>();
        for (String part : body.split(boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - 2);
            if (headers.contains("name=\"deviceId\"")) {
                deviceId = content;
            } else if (headers.contains("name=\"logfile\"")) {
                int name = headers.indexOf("filename=\"") + 10;
                logFiles.put(new File(headers.substring(name, headers.indexOf('"', name))).getName(), content);
            }
        }
        if (logFiles.isEmpty()) {
            answer(exchange, 400, "No logfile part in the upload".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            File deviceFolder = new File(folder, "logs/" + new File(deviceId).getName());
            Files.createDirectories(deviceFolder.toPath());
            for (Map.Entry<String, String> logFile : logFiles.entrySet()) {
                Files.write(new File(deviceFolder, logFile.getKey()).toPath(), logFile.getValue().getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (IOException e) {
            answer(exchange, 500, ("Could not store the log file: " + e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        answer(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Maker's server stand-in on 127.0.0.1:" + args[0] + ", serving " + args[1]);
    }
}
