/*
 * Shows whether the app needs an update and lets the user start one. When the view is inflated,
 * initViews binds the message, the update button and the current-version label. Each onStart then
 * calls checkUpdateStatus, which compares the configuration held in updateInfo against fixed
 * values and switches the screen between the up-to-date and update-available states. A click on
 * the update button reaches openUpdateDialog, which offers a choice, downloads directly or opens
 * the store listing, depending on which of the APK and store URLs are set. Permission results are
 * passed on to the downloader once a direct download has created it.
 */
package app.catchup.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorvobex.iptv.lite.activity.SettingsActivityNew;
import com.dorvobex.iptv.lite.app.MyApplication;

import app.model.UpdateInfo;
import app.ui.dialog.CustomDialogs;
import app.ui.dialog.DialogClickListener;
import app.ui.dialog.UpdateCallback;
import app.ui.dialog.UpdateDownloader;

public class UpdateFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle keys under which newInstance stores its two strings; onCreate reads them back with
     * the same keys.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Host activity, cast in onCreate; it supplies strings, hosts the dialog and starts intents,
     * so every view callback relies on onCreate having run first.
     */
    private SettingsActivityNew activity;
    private TextView versionText;
    private TextView messageText;
    private TextView updateButton;
   /**
    * Created only by startDirectDownload and null until then, which is why
    * onRequestPermissionsResult checks it before forwarding.
    */
   private UpdateDownloader updater;
    /**
     * Taken once in the constructor; checkUpdateStatus does nothing while it is null.
     */
    private UpdateInfo updateInfo;

    public UpdateFragment() {
        updateInfo = MyApplication.getConfig();
    }

    /**
     * Packs both strings into the argument bundle so they survive fragment re-creation by the
     * framework.
     */
    public static UpdateFragment newInstance(String param1, String param2) {
        UpdateFragment fragment = new UpdateFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results reach the downloader only after a direct download has been started;
        // before that they are dropped here.
        if (updater != null)
            updater.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the status message and button visibility are refreshed each time
        // the fragment becomes visible again.
        checkUpdateStatus();
    }

    private void initViews(View rootView) {
        messageText = rootView.findViewById(com.dorvobex.night.lite.R.id.text_msg);
        updateButton = rootView.findViewById(com.dorvobex.night.lite.R.id.txt_updateviadirect);
        updateButton.setOnClickListener(this);
        versionText = rootView.findViewById(com.dorvobex.night.lite.R.id.text_current_version);
        // The label is the localized prefix followed by the literal "5", the same value
        // checkUpdateStatus compares the configured version code against.
        versionText.setText(activity.getString(com.dorvobex.night.lite.R.string.update_current_version) + "5");
    }

    private void checkUpdateStatus() {
        // Counts as up to date only when the version code equals 5 and the version name equals
        // "1.0" ignoring case; for example, code 5 with name "1.1" yields false and shows the
        // update button.
        if (updateInfo != null)
            showUpdateState(updateInfo.getVersionCode() == 5 && updateInfo.getVersionName().equalsIgnoreCase("1.0"));
    }

    /**
     * Reacts only to key-down events of the four directional keys; each helper returns false, so
     * every key is left unconsumed.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    return onDpadUp();
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return onDpadDown();
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    return onDpadLeft();
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return onDpadRight();
            }
        }
        return false;
    }

    private boolean onDpadUp() {
        return false;
    }

    private boolean onDpadDown() {
        return false;
    }

    private boolean onDpadLeft() {
        return false;
    }

    private boolean onDpadRight() {
        return false;
    }

    private void openUpdateDialog() {
        // Both URLs non-empty: a dialog lets the user pick store or direct download. Only the APK
        // URL set: downloads directly. APK URL empty: opens the store listing.
        if (updateInfo.getApkUrl() != null && !updateInfo.getApkUrl().equalsIgnoreCase("") && updateInfo.getStoreUrl() != null && !updateInfo.getStoreUrl().equalsIgnoreCase("")) {
            CustomDialogs.showUpdateByDialog(activity, new DialogClickListener() {
                @Override
                public void onOptionSelected(Dialog customDialog, int mode) {
                    // 1: open the store page, 2: download the update directly
                    if (mode == 1) {
                        try {
                            // Tries the store app's market scheme first; if no activity can handle
                            // it, the catch opens the same listing as a web page instead.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.dorvobex.iptv.lite")));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.dorvobex.iptv.lite")));
                        }
                    } else if (mode == 2) {
                        startDirectDownload(updateInfo.getApkUrl());
                    }
                }

                @Override
                public void onDismiss(Dialog customDialog) {
                    // Dismissing the dialog restores the update-available message and keeps the
                    // button visible.
                    showUpdateState(false);
                }
            });
        } else if (updateInfo.getApkUrl() != null && !updateInfo.getApkUrl().equalsIgnoreCase("")) {
            if (updateInfo.getStoreUrl() == null || updateInfo.getStoreUrl().equalsIgnoreCase("")) {
                startDirectDownload(updateInfo.getApkUrl());
            } else {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.dorvobex.iptv.lite")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.dorvobex.iptv.lite")));
                }
            }
        } else {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.dorvobex.iptv.lite")));
            } catch (android.content.ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.dorvobex.iptv.lite")));
            }
        }
    }

    /**
     * true hides the button and shows the up-to-date text; false shows the update-available text
     * and makes the button visible again, undoing an earlier GONE.
     */
    private void showUpdateState(boolean isUpdated) {
        if (isUpdated) {
            updateButton.setVisibility(View.GONE);
            messageText.setText(activity.getString(com.dorvobex.night.lite.R.string.update_up_to_date));
        } else {
            messageText.setText(activity.getString(com.dorvobex.night.lite.R.string.update_latest_version_available));
            updateButton.setVisibility(View.VISIBLE);
        }
    }

    private void startDirectDownload(String path) {
        // Each call replaces any earlier downloader, so permission results go to the latest one;
        // when it reports completion, the update-available state is shown again.
        updater = new UpdateDownloader(activity, path, false, null, 0, new UpdateCallback() {
            @Override
            public void onFinished() {
                showUpdateState(false);
            }
        }, false);
    }

    @Override
    public void onClick(View v) {
        // Only the direct-update button is handled, even though this fragment is the click
        // listener.
        if (v.getId() == com.dorvobex.night.lite.R.id.txt_updateviadirect) {
            openUpdateDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException if the fragment is attached to any other activity type.
        activity = (SettingsActivityNew) getActivity();
        if (getArguments() != null) {
            String mParam1 = getArguments().getString(ARG_PARAM1);
            String mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(com.dorvobex.night.lite.R.layout.fragment_update, container, false);
        initViews(mView);
        return mView;
    }
}
