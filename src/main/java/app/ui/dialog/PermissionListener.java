package app.ui.dialog;

import android.app.Dialog;

/**
 * Answer of the declined-permission dialog; CustomDialogs calls both methods.
 */
public interface PermissionListener {

    default void onPositiveClick(Dialog dialog) {
    }

    default void onNegativeClick(Dialog dialog) {
    }
}
