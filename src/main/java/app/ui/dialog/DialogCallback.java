package app.ui.dialog;

import android.app.Dialog;

/**
 * Two-button result of the parental PIN dialogs. CustomDialogs calls onSuccess and onCancel;
 * implementors override onSuccess, onConfirm or onPositive for the positive result and onCancel
 * or onNegative for the negative one. Each default hands the call on, so whichever name an
 * implementor overrides is the one that runs.
 */
public interface DialogCallback {

    default void onSuccess(Dialog dialog) {
        onConfirm(dialog);
    }

    default void onConfirm(Dialog dialog) {
        onPositive(dialog);
    }

    default void onPositive(Dialog dialog) {
    }

    default void onCancel(Dialog dialog) {
        onNegative(dialog);
    }

    default void onNegative(Dialog dialog) {
    }
}
