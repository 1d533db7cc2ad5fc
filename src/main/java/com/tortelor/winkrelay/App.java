/*
 * Sets up process-wide logging and upload settings once, when the app process starts. Log calls go
 * to two adapters: one prints to logcat under the STWink tag, and the other formats each entry as
 * CSV and hands it to a DiskLogStrategy. That strategy's handler runs on a dedicated background
 * thread and writes into STWinkRelay/logs on external storage.
 */
package com.tortelor.winkrelay;

import android.app.Application;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import com.tortelor.winkrelay.logger.DiskLogStrategy;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.CsvFormatStrategy;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.FormatStrategy;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

import java.io.File;

import net.gotev.uploadservice.UploadService;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Set at process start, before any activity can build an upload request.
        UploadService.NAMESPACE = "com.tortelor.winkrelay";

        FormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                .tag("STWink")   // Global tag for every log
                .build();


        Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy));

        final String diskPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // LogUploadActivity rebuilds this same path to find the files it uploads, so the two must
        // stay in step.
        final String folder = diskPath + File.separatorChar + "STWinkRelay" + File.separatorChar + "logs";

        // The thread is started before getLooper is called because getLooper returns null for a
        // thread that hasn't started.
        HandlerThread ht = new HandlerThread( "AndroidFileLogger." + folder);
        ht.start();
        Handler handler = new DiskLogStrategy.WriteHandler(ht.getLooper(), folder, 500 * 1024);

        DiskLogStrategy logStrategy = new DiskLogStrategy(handler);

        FormatStrategy csvFormatStrategy = CsvFormatStrategy.newBuilder()
                .tag("STWink")   // Global tag for every log
                .logStrategy(logStrategy)
                .build();


        Logger.addLogAdapter(new DiskLogAdapter(csvFormatStrategy));

    }
}
