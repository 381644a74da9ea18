package app.ui.dialog;

import android.app.Dialog;

/**
 * Choice made in the update-method dialog (1 = Play Store, 2 = APK). CustomDialogs calls
 * onUpdateMethodSelected and onCancel; implementors override onOptionSelected and onDismiss.
 * Each default hands the call on, so whichever name an implementor overrides is the one that runs.
 */
public interface DialogClickListener {

    default void onUpdateMethodSelected(Dialog dialog, int method) {
        onOptionSelected(dialog, method);
    }

    default void onOptionSelected(Dialog dialog, int method) {
    }

    default void onCancel(Dialog dialog) {
        onDismiss(dialog);
    }

    default void onDismiss(Dialog dialog) {
    }
}
