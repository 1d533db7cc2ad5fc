/*
 * Shows the device's ANDROID_ID, runs diagnostics into a scrollable text view, and uploads each
 * file in STWinkRelay/logs plus the diagnostics file as separate multipart requests tagged with
 * that ID. Log files are started oldest first, with their upload ids kept in _uploadIds and their
 * latest percent in _uploads. The upload library reports back through this class as delegate, and
 * onProgress and onCompleted update the map and recompute the total bar. The diagnostics upload
 * shares the delegate, but its id is never put in _uploadIds, so it doesn't count toward the
 * total.
 */
package com.tortelor.winkrelay;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortelor.winkrelay.helpers.AsyncDiagnosticsTask;
import com.tortelor.winkrelay.helpers.Constants;
import com.tortelor.winkrelay.helpers.OnTaskCompleted;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadStatusDelegate;
import net.gotev.uploadservice.okhttp.OkHttpStack;

public class LogUploadActivity extends AppCompatActivity implements UploadStatusDelegate {

    /**
     * Indexed like the sorted files; a slot stays null when that file's request failed to start.
     */
    String[] _uploadIds;
    /**
     * Maps an upload id to its last reported percent, from 0 to 100.
     */
    HashMap<String, Integer> _uploads;
    ProgressBar _progressTotal;
    ProgressBar _progressActive;
    TextView _txtDeviceId;
    TextView _txtStatus;
    TextView _txtScrollable;
    String _deviceId = "";
    /**
     * Only runDiagnostics sets this. A diagnostics run started by an upload leaves it false, so
     * the next upload runs diagnostics again.
     */
    private boolean _isDiagnosticsRun = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_upload);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        _txtStatus = findViewById(R.id.txtStatus);
        _txtDeviceId = findViewById(R.id.txtDeviceId);
        _txtScrollable = findViewById(R.id.txtScrollable);
        _progressTotal = findViewById(R.id.progressTotal);
        _progressActive = findViewById(R.id.progressActive);

        // Sent as the deviceId parameter with every upload; the completion message asks the user
        // to share it.
        _deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        _txtDeviceId.setText(_deviceId);

    }
    public void runDiagnostics(View view) {
        _txtScrollable.setText("");
        new AsyncDiagnosticsTask(LogUploadActivity.this, _txtScrollable, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(Object response) {
                // Set only once the file is written: an upload before then runs diagnostics itself.
                _isDiagnosticsRun = true;
            }
        }).execute();
    }

    public void uploadLogs(View view) {

        uploadLogs();

    }
    private void uploadLogs() {

        //TODO: Disable upload button so user only presses once (but re-enable it when done uploading...)

        _txtStatus.setText("");

        final String diskPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        final String folderPath = diskPath + File.separatorChar + "STWinkRelay" + File.separatorChar + "logs";

        File directory = new File(folderPath);
        File[] files = directory.listFiles();
        // null when the folder is missing or can't be read: then there are no log files to send.
        if (files == null) {
            files = new File[0];
        }

        // Each pair reads lastModified once, so the sort compares fixed values even if a file is
        // written during it.
        FilePair[] pairs = new FilePair[files.length];
        for (int i = 0; i < files.length; i++) {
            pairs[i] = new FilePair(files[i]);
        }
        //Order the files by LastModified
        Arrays.sort(pairs);

        // Set before both the diagnostics request and the log requests below are built, so all of
        // them use this HTTP stack.
        UploadService.HTTP_STACK = new OkHttpStack();

        //Make sure diagnostics are run so a current diagnostics file is created.
        if(_isDiagnosticsRun) {
            uploadDiagnosticsFile();
        } else {
            new AsyncDiagnosticsTask(LogUploadActivity.this, _txtScrollable, new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(Object response) {
                    Logger.d("Diagnostics run complete. Uploading file now...");
                    uploadDiagnosticsFile();
                }
            }).execute();
        }

        int loopCount = files.length;
        Logger.d("There are %d files and we will loop through %d files", files.length, loopCount);

        // Each log file contributes 0 to 100, so with 3 files the maximum is 300. With no files it
        // is 0, and the first diagnostics callback finds no unfinished slot and shows the
        // completion message.
        _progressTotal.setMax(loopCount * 100);

        _uploadIds = new String[loopCount];
        _uploads = new HashMap<>();


        //TODO: Only do 500 at a time

        for (int i = 0; i < loopCount; i++) {
            try {

                Logger.d("Uploading file (%d): %s", i, pairs[i].f.getAbsolutePath());

                // One request per file, each started without waiting for the previous one; the
                // library calls this class back with each id.
                String uploadId = new MultipartUploadRequest(getApplicationContext(), "http://logs.example/logs/upload.php")
                        .addFileToUpload(pairs[i].f.getAbsolutePath(), "logfile")
                        .addParameter("deviceId", _deviceId)
                        .setNotificationConfig(new UploadNotificationConfig())
                        .setMaxRetries(2)
                        .setUsesFixedLengthStreamingMode(false)
                        .setDelegate(this)
                        .startUpload();

                _uploadIds[i] = uploadId;
                // Entered at 0 right away so every stored id has a value: updateTotalProgress
                // unboxes the Integer from get, and a missing key would make that throw a
                // NullPointerException.
                _uploads.put(uploadId, 0);

            } catch (Exception e) {
                // The slot for this file stays null, and the loop goes on with the next file.
                Logger.e(e, e.getMessage());
            }

        }

    }

    /**
     * Sends Constants.getDiagnosticsFile to the same endpoint with the same parameters as a log
     * file. Its id is dropped, so its progress lands in _uploads but never in the total, and a
     * failure to start it is only logged.
     */
    private void uploadDiagnosticsFile() {
        try {
            new MultipartUploadRequest(getApplicationContext(), "http://logs.example/logs/upload.php")
                    .addFileToUpload(Constants.getDiagnosticsFile().getAbsolutePath(), "logfile")
                    .addParameter("deviceId", _deviceId)
                    .setNotificationConfig(new UploadNotificationConfig())
                    .setMaxRetries(2)
                    .setUsesFixedLengthStreamingMode(false)
                    .setDelegate(this)
                    .startUpload();
        } catch (Exception ex) {
            Logger.e(ex, "Error uploading diagnostics file");

        }
    }
    /**
     * Sums the percent of each started log upload. For example, ids at 100 and 40 plus a null slot
     * give 140 of a 300 maximum, with allDone false. The completion text appears only once every
     * slot has an id whose value is at least 100.
     */
    private void updateTotalProgress() {

        int total = 0;
        boolean allDone = true;

        for (String uploadId : _uploadIds) {
            // A request that failed to start has no id, and counts as unfinished.
            if (uploadId == null) {
                allDone = false;
                continue;
            }
            total += _uploads.get(uploadId);
            if(_uploads.get(uploadId) < 100) {
                allDone = false;
            }
        }

        _progressTotal.setProgress(total);

        if(allDone) {
            _txtStatus.setText("Uploads complete. Share your device ID with the developer.");
        }
    }

    /**
     * Pairs a file with its modification time so files sort oldest first; a file that no longer
     * exists has time 0 and sorts first.
     */
    class FilePair implements Comparable {
        public File f;
        public long t;

        public FilePair(File file) {
            f = file;
            t = file.lastModified();
        }

        @Override
        public int compareTo(Object obj) {
            long u = ((FilePair) obj).t;
            // Compares explicitly instead of subtracting, since a long difference could overflow
            // when cast to int.
            return (t < u ? -1 : (t == u ? 0 : 1));
        }
    }



    @Override
    public void onProgress(Context context, UploadInfo uploadInfo) {
        Logger.d("%s is %d%% complete", uploadInfo.getUploadId(), uploadInfo.getProgressPercent());
        // Also called for the diagnostics upload; its entry is stored but ignored by the total.
        _uploads.put(uploadInfo.getUploadId(), uploadInfo.getProgressPercent());

        updateTotalProgress();
    }

    @Override
    public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
        Logger.e(exception, "Error during upload");

        // A network error brings no server response, only the exception.
        String reason = serverResponse == null ? exception.getMessage() : serverResponse.getBodyAsString();
        String msg = "Upload failed.\r\n";
        msg += reason + "\r\n";
        msg += "HTTP Code: " + (serverResponse == null ? "none" : serverResponse.getHttpCode());

        // Nothing here changes _uploads. A failed log upload keeps its last percent, so allDone
        // stays false and the completion message doesn't show for this batch.
        Logger.e(msg);

        // Shows the server's response body, or the network error, so the user sees the reason.
        _txtStatus.setText(String.format("Upload failed: %s", reason));

    }

    @Override
    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
        Logger.i("Upload completed for " + uploadInfo.getUploadId());
        // A completed upload counts as 100 percent: the percent in its last report can stop short,
        // since the multipart trailer's bytes are not counted.
        _uploads.put(uploadInfo.getUploadId(), 100);

        updateTotalProgress();
    }

    /**
     * Leaves the cancelled upload's last percent in place, so it counts as unfinished.
     */
    @Override
    public void onCancelled(Context context, UploadInfo uploadInfo) {
    }
}
