package app.ui.dialog;

import android.app.Dialog;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Percentage progress dialog: CustomDialogs hands over the progress views before the dialog is
 * shown and reports the cancel button.
 */
public interface ProgressListener {

    default void onProgressViewsCreated(Dialog dialog, ProgressBar progressBar, TextView percentageText) {
    }

    default void onCancel(Dialog dialog) {
    }
}
