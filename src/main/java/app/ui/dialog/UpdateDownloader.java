package app.ui.dialog;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Downloads an update APK with the system DownloadManager into the app's own download folder
 * (no storage permission needed) and, when it is complete, opens the package installer on it.
 * The callback is told once the download has ended.
 */
public class UpdateDownloader {
    public Activity activity;
    public String apkUrl;
    public boolean silent;
    public String fileName;
    public int requestCode;
    public UpdateCallback callback;
    public boolean keepOldFile;
    public long downloadId = -1;

    /**
     * @param silent      true hides the download notification
     * @param fileName    name of the saved file; null uses "update.apk"
     * @param requestCode request code that onRequestPermissionsResult answers to
     * @param keepOldFile false deletes an earlier download of the same name first
     */
    public UpdateDownloader(Activity activity, String apkUrl, boolean silent, String fileName, int requestCode,
                         UpdateCallback callback, boolean keepOldFile) {
        this.activity = activity;
        this.apkUrl = apkUrl;
        this.silent = silent;
        this.fileName = fileName == null ? "update.apk" : fileName;
        this.requestCode = requestCode;
        this.callback = callback;
        this.keepOldFile = keepOldFile;
        startDownload();
    }

    public void startDownload() {
        File target = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        if (!keepOldFile && target.exists()) {
            target.delete();
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
        request.setMimeType("application/vnd.android.package-archive");
        request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setNotificationVisibility(silent ? DownloadManager.Request.VISIBILITY_HIDDEN
                : DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        final DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
                    return;
                }
                context.unregisterReceiver(this);
                Uri apkUri = manager.getUriForDownloadedFile(downloadId);
                if (apkUri != null) {
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(install);
                }
                if (callback != null) {
                    callback.onFinished();
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        downloadId = manager.enqueue(request);
    }

    /**
     * Starts the download again when a permission asked for with requestCode has been granted.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == this.requestCode && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startDownload();
        }
    }
}
