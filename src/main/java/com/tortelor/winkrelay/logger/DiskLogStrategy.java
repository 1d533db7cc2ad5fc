/*
 * Writes log lines to disk by posting each one as a message to a Handler. The handler's looper
 * thread then appends the line to a numbered series of CSV files. Lines are written in the order
 * of the handler's message queue. The handler keeps the current file number between messages, so
 * it does not search from the start each time.
 */
package com.tortelor.winkrelay.logger;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.orhanobut.logger.LogStrategy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Hands each formatted log line to a WriteHandler, which appends it to a file off the main thread.
 */
public class DiskLogStrategy implements LogStrategy {

    private final Handler _handler;

    public DiskLogStrategy(Handler handler) {
        _handler = handler;
    }

    @Override
    public void log(int priority, String tag, String message) {
        // Priority travels as the message's what and the text as obj. The tag is dropped, so the
        // line must already carry whatever the formatter put in it.
        _handler.sendMessage(_handler.obtainMessage(priority, message));
    }

    /**
     * Appends to logs_N.csv in the folder, made if missing. Once a file has reached maxBytes the
     * next line starts logs_N+1.csv.
     */
    public static class WriteHandler extends Handler {

        private final String _folder;
        private final int _maxBytes;
        /**
         * This starts at 0 for every new handler and only grows. After a restart, the search walks
         * past every full file again.
         */
        private int _index = 0;

        public WriteHandler(Looper looper, String folder, int maxBytes) {
            super(looper);
            _folder = folder;
            _maxBytes = maxBytes;
        }

        @Override
        public void handleMessage(Message msg) {
            File folder = new File(_folder);
            // This runs on every message, so a folder deleted while running is recreated. The
            // result is ignored, and a failure shows up as an IOException below.
            folder.mkdirs();

            File file = new File(folder, "logs_" + _index + ".csv");
            // Example with maxBytes 10, as AppTest uses: "first line\n" is 11 bytes, so the second
            // message finds logs_0 full and writes logs_1. A missing file has length 0, which ends
            // the loop. Size is checked only before writing, so a file can pass maxBytes by one
            // line.
            while (file.length() >= _maxBytes) {
                _index++;
                file = new File(folder, "logs_" + _index + ".csv");
            }

            // The file is opened in append mode and closed again for each line. A failed write is
            // logged to Logcat and that line is lost.
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.append((String) msg.obj);
            } catch (IOException e) {
                Log.e("DiskLogStrategy", "Error writing log file", e);
            }
        }
    }
}
