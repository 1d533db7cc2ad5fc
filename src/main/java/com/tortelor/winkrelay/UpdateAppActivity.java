/*
 * Lets the user fetch and install a newer build of this app. On create,
 * Utilities.getLatestAppVersion returns an AppUpdate whose details are shown, and the download
 * button is enabled only when its version code is above 12. getUpdate downloads the file named by
 * the stored URI into the public Downloads folder through DownloadManager. A completion receiver
 * then copies it into the cache, checks its package name and signatures against the installed app,
 * and runs pm install -r through su on a worker thread, reporting back with a toast on the UI
 * thread.
 */
package com.tortelor.winkrelay;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tortelor.winkrelay.helpers.OnTaskCompleted;
import com.tortelor.winkrelay.helpers.Utilities;
import com.tortelor.winkrelay.models.AppUpdate;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class UpdateAppActivity extends AppCompatActivity {

    public static final String TAG = "UPDT";
    TextView _txtUpdate;
    ProgressBar _progressBar;
    Button _btnGetUpdate;
    /**
     * Written by the version fetch callback and read by getUpdate. It stays null until the fetch
     * has answered, and that same callback is what enables the button.
     */
    private Uri updateURI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_app);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        _progressBar = findViewById(R.id.progress);
        _txtUpdate = findViewById(R.id.txtUpdate);
        _btnGetUpdate = findViewById(R.id.btnGetUpdate);


        // The fetch callback posts its view changes through this main-looper handler, so they run
        // on the main thread whichever thread delivers the callback.
        Handler handler = new Handler(getMainLooper());

        //TODO: Find out if we are on wifi. Only download the update if on WiFi.

        Utilities utilities = new Utilities(UpdateAppActivity.this);
        //Fetch the latest app version for comparison to our version of the app
        utilities.getLatestAppVersion(new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(Object response) {
                // The response must be an AppUpdate; the cast throws otherwise.
                final AppUpdate update = (AppUpdate)response;

                String updateMessage =  "Version Code: " + update.getVersionCode() + "\r\n" +
                                        "(Current Version: 12)\r\n\r\n" +
                                        "Version Name: \r\n" + update.getVersionName() + "\r\n\r\n" +
                                        "Description: \r\n" + update.getDescription() + "\r\n\r\n" +
                                        "URI: \r\n" + update.getUri();

                // Assigned before the post, so it is set by the time the button can be pressed.
                updateURI = Uri.parse(update.getUri());

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        _progressBar.setVisibility(View.GONE);
                        _btnGetUpdate.setVisibility(View.VISIBLE);
                        _txtUpdate.setVisibility(View.VISIBLE);

                        // A new local is needed because the captured updateMessage is effectively
                        // final and can't be appended to.
                        String finalUpdateMessage = updateMessage;
                        // The fetched code is compared with 12. A code of 12 or lower adds the
                        // note and disables the button, while 13 enables it.
                        if(12 >= update.getVersionCode()) {
                            finalUpdateMessage += "\r\n\r\nInstalled version is newer.";
                            _btnGetUpdate.setEnabled(false);
                        } else {
                            _btnGetUpdate.setEnabled(true);
                        }

                        _txtUpdate.setText(finalUpdateMessage);
                    }
                });


            }
        });

    }


    public void getUpdate(View view) {
        // Disabled so one press enqueues one download; nothing in this screen enables it again.
        _btnGetUpdate.setEnabled(false);

        String destination = Environment.DIRECTORY_DOWNLOADS;

        DownloadManager.Request request = new DownloadManager.Request(updateURI);
        // The saved name is the URI's last path segment: a URI ending in /files/relay.apk saves as
        // relay.apk.
        Logger.t(TAG).d("Saving file to Download directory as %s", updateURI.getLastPathSegment());
        Toast.makeText(this, "Saving file to Download directory", Toast.LENGTH_SHORT).show();

        //Create the DownloadManager request
        request.setDestinationInExternalPublicDir(destination, updateURI.getLastPathSegment());

        //clean up the file just in case if exists..
        File directory = Environment.getExternalStoragePublicDirectory(destination);
        // Any older file with this name is deleted first, so the name is free for the new
        // download, which downloadedFile is later read from.
        final File downloadedFile = new File(directory, updateURI.getLastPathSegment());
        if(downloadedFile.exists()) {
            downloadedFile.delete();
        }

        //Enqueue the request
        final DownloadManager dm = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        // This is the id DownloadManager gives this download; the receiver below filters its query
        // by it.
        final long enqueue = dm.enqueue(request);

        // Read event after download finishes
        BroadcastReceiver receiver = new BroadcastReceiver() {


            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    // This is 0 when the broadcast carries no id.
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    DownloadManager.Query query = new DownloadManager.Query();
                    // The query asks for this screen's download, not the one named in the
                    // broadcast; the check further down ties the two together.
                    query.setFilterById(enqueue);

                    Cursor c = dm.query(query);
                    // No row means DownloadManager no longer knows the download, and nothing is
                    // installed.
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            Logger.t(TAG).d( uriString);
                            // Installs only when the broadcast's id equals the first column of
                            // this download's row, so a completion of some other download does
                            // nothing here.
                            if (downloadId == c.getInt(0)) {

                                /**
                                 * Now that the file has been downloaded, let's install it...
                                 */

                                Logger.t(TAG).d("DL Mgr Path: " + c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));

                                Toast.makeText(getApplicationContext(), "App Installing...be sure to start it after the install.", Toast.LENGTH_LONG).show();
                                Logger.t(TAG).d( downloadedFile);

                                // The check and the install both read a copy in this app's own
                                // storage, which no other app can replace between them; pm reads
                                // it as another user.
                                final File apk = new File(getCacheDir(), downloadedFile.getName());
                                try {
                                    Source source = Okio.source(downloadedFile);
                                    BufferedSink sink = Okio.buffer(Okio.sink(apk));
                                    sink.writeAll(source);
                                    sink.close();
                                    source.close();
                                    // The false argument grants read access to every user, not
                                    // only the owner, which pm needs.
                                    apk.setReadable(true, false);
                                } catch (IOException e) {
                                    // A failed copy leaves no file, so neither branch below runs
                                    // and only the installing toast has been shown.
                                    apk.delete();
                                }

                                // The signature check comes first; the install starts only for a
                                // copy that passes it.
                                if( apk.exists() && !matchesInstalledSignature(apk) ) {
                                    Logger.t(TAG).e("Downloaded package %s does not match this app's package and signature", downloadedFile);
                                    Toast.makeText(getApplicationContext(), "App Installation Aborted: package could not be verified", Toast.LENGTH_LONG).show();
                                } else if( apk.exists() ) {
                                    // pm runs on a thread of its own, so waiting for it doesn't hold
                                    // up the main thread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String result = "App Installation Completed";
                                            try {
                                                // Quote the path so the shell treats it as a single argument
                                                String cmd = "pm install -r '" + apk.getAbsolutePath().replace("'", "'\\''") + "'";
                                                Logger.t(TAG).d(cmd);

                                                // su -c runs pm as root. Any exit but 0 means
                                                // nothing was installed.
                                                Process proc = Runtime.getRuntime().exec(new String[]{"su", "-c", cmd});
                                                // waitFor blocks this worker thread until pm exits.
                                                if (proc.waitFor() != 0) {
                                                    result = "App Installation Failed";
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                result = "App Installation Failed";
                                            }
                                            final String message = result;
                                            // Toasts are shown from the UI thread, so the result
                                            // is handed to it.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }).start();
                                }

                            }
                        }
                    }
                    // Closed whether or not a row was found or the install ran.
                    c.close();
                    // Once this download is complete, its receiver has nothing more to do.
                    if (downloadId == enqueue) {
                        unregisterReceiver(this);
                    }
                }
            }
        };
        // Registered on each getUpdate call and unregistered once its download is complete. The id
        // checks inside limit the install to this download.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Returns true only when the file parses as a package, carries at least one signature, has
     * this app's package name, and has a signature array equal to the installed one, element by
     * element and in order. Any exception counts as a mismatch.
     */
    private boolean matchesInstalledSignature(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            // Reads the signatures of the currently installed app, which the update has to match.
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            Logger.t(TAG).e(e, "Unable to read package signature");
            return false;
        }
    }

}
