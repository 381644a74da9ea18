package app.ui.dialog;

/**
 * Told by UpdateDownloader when an APK download has ended, whether it worked or not.
 */
public interface UpdateCallback {
    void onFinished();
}
