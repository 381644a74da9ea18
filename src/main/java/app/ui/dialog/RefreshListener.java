package app.ui.dialog;

import android.app.Dialog;

/**
 * Yes/No answer of the refresh-data (logout) warning. CustomDialogs calls onPositiveClick and
 * onNegativeClick; implementors override onConfirm/onCancel or onPositive/onNegative. Each
 * default hands the call on, so whichever name an implementor overrides is the one that runs.
 */
public interface RefreshListener {

    default void onPositiveClick(Dialog dialog) {
        onConfirm(dialog);
    }

    default void onConfirm(Dialog dialog) {
        onPositive(dialog);
    }

    default void onPositive(Dialog dialog) {
    }

    default void onNegativeClick(Dialog dialog) {
        onCancel(dialog);
    }

    default void onCancel(Dialog dialog) {
        onNegative(dialog);
    }

    default void onNegative(Dialog dialog) {
    }
}
