/*
 * Builds and shows full-screen themed dialogs for several flows: a refresh warning, a declined
 * permission, a percentage progress bar, the parental-control PIN (ask, set, change, menu), a
 * restart after a language change, and a choice of update method. Each show method inflates a
 * layout and looks up its views. It wires button clicks to a caller-supplied listener, stretches
 * the window to MATCH_PARENT and calls show(). The PIN dialogs read and write the stored PIN
 * through MyApplication's settings, and their OK buttons go through the two validation helpers
 * here. The three static visibility flags are shared by every PIN dialog and are reset each time
 * one of them is built.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvobex.iptv.lite.activity.SettingsActivityNew;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.night.lite.R;

import app.util.AppRestarter;
import app.util.LocaleHelper;
import app.util.UiUtils;

/**
 * Holds only static methods and static toggle state, so every dialog built here shares the same
 * three flags below.
 */
public class CustomDialogs {
    /**
     * Track whether each PIN field currently shows plain text. They are static, so they are reset
     * when a PIN dialog is built; a tap on an eye icon flips its flag and swaps both the icon and
     * the field's transformation. The ask dialog reuses newPasswordVisible for its single field.
     */
    public static
    boolean newPasswordVisible = false, confirmPasswordVisible = false, oldPasswordVisible = false;

    /**
     * The listener is called without a null check, so it must not be null. Each button dismisses
     * first and then reports, handing the already-dismissed dialog to the callback.
     */
    public static void showRefreshDataWarning(Context context, String message, final RefreshListener listener) {
        final Dialog dialog = new Dialog(context, R.style.ThemeDialog);
        dialog.setContentView(R.layout.dialog_refreshdatawarning);

        TextView tv_msg = dialog.findViewById(R.id.text_msg);
        TextView tvNo = dialog.findViewById(R.id.btn_no);
        TextView tvYes = dialog.findViewById(R.id.btn_yes);

        tv_msg.setText(message);

        // Focus starts on No, so a confirm key pressed without moving focus picks the negative
        // answer.
        tvNo.requestFocus();
        tvNo.setOnClickListener(view -> {
            dialog.dismiss();
            listener.onNegativeClick(dialog);
        });
        tvYes.setOnClickListener(view -> {
            dialog.dismiss();
            listener.onPositiveClick(dialog);
        });
        // Stretches the window to the full screen; this is done after setContentView and before
        // show so the first frame already fills the screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }


    /**
     * Passes every argument straight to validateChangePasswordFields and returns its result; the
     * change-password dialog's OK button uses this name.
     */
    public static boolean validateChangePasswordInputs(
            EditText oldPassword,
            EditText newPassword,
            EditText confirmPassword,
            ImageView newPasswordVisibility,
            ImageView confirmPasswordVisibility,
            ImageView oldPasswordVisibility,
            Context context
    ) {
        return validateChangePasswordFields(
                oldPassword,
                newPassword,
                confirmPassword,
                newPasswordVisibility,
                confirmPasswordVisibility,
                oldPasswordVisibility,
                context
        );
    }


    /**
     * Checks run in order and stop at the first failure: new field non-empty, new field parseable
     * as an int, confirm field non-empty, then both equal. For example "1234"/"1234" passes, while
     * "12a4" fails at parseInt. A digit string beyond int range such as "99999999999" also throws
     * NumberFormatException and is rejected the same way.
     */
    public static boolean validateNewPinPair(
            EditText newPasswordField,
            EditText confirmPasswordField,
            ImageView newPasswordVisibility,
            ImageView confirmPasswordVisibility,
            Context context
    ) {

        // Validate new password
        if (newPasswordField.getText().toString().length() <= 0) {
            newPasswordField.setError(context.getResources().getString(R.string.enter_parental_control_pin));
            newPasswordField.requestFocus();
            // The eye icon is hidden while the error is shown; the field's TextWatcher makes it
            // visible again on the next edit.
            newPasswordVisibility.setVisibility(View.GONE);
            return false;
        } else {
            String passwordLength = newPasswordField.getText().toString();
            try {
                // The parsed value is discarded; the call only proves the text is an int, so a
                // leading minus such as "-5" is also accepted.
                Integer.parseInt(passwordLength);
            } catch (NumberFormatException e) {
                newPasswordField.setError(context.getResources().getString(R.string.enter_parental_control_pin));
                newPasswordField.requestFocus();
                return false;
            }
        }

        // Validate confirm password
        if (confirmPasswordField.getText().toString().length() <= 0) {
            confirmPasswordField.setError(context.getResources().getString(R.string.enter_confirm_password));
            confirmPasswordField.requestFocus();
            confirmPasswordVisibility.setVisibility(View.GONE);
            return false;
        } else if (!newPasswordField.getText().toString().equalsIgnoreCase(confirmPasswordField.getText().toString())) {
            // A mismatch is reported through UiUtils.showError instead of a field error, and focus
            // is not moved.
            UiUtils.showError(context, context.getResources().getString(R.string.login_confirm_password_same));
            return false;
        }

        return true;
    }

    /*Validate Function for old, new, and confirm password fields*/
    public static boolean validateChangePasswordFields(
            EditText oldPassword,
            EditText newPassword,
            EditText confirmPassword,
            ImageView newPasswordVisibility,
            ImageView confirmPasswordVisibility,
            ImageView oldPasswordVisibility,
            Context context
    ) {
        // Validate old password
        if (oldPassword.getText().toString().length() <= 0) {
            // All three fields are checked for emptiness first, in order old, new, confirm. Only
            // then is the old value compared to the stored PIN and the new value compared to the
            // confirm value, and the first failure returns false.
            oldPassword.setError(context.getResources().getString(R.string.old_pin));
            oldPassword.requestFocus();
            oldPasswordVisibility.setVisibility(View.GONE);
            return false;
        }

        // Validate new password
        if (newPassword.getText().toString().length() <= 0) {
            newPassword.setError(context.getResources().getString(R.string.str_enter_parental_password));
            newPassword.requestFocus();
            newPasswordVisibility.setVisibility(View.GONE);
            return false;
        }

        // Validate confirm password
        if (confirmPassword.getText().toString().length() <= 0) {
            confirmPassword.setError(context.getResources().getString(R.string.parental_enter_confirm_new_password));
            confirmPassword.requestFocus();
            confirmPasswordVisibility.setVisibility(View.GONE);
            return false;
        }

        // Check old password
        String correctPassword = MyApplication.getInstance().getSettings().getParentalControlPassword();
        // When no PIN is stored (null), this check is skipped and any non-empty old value is
        // accepted; otherwise the comparison ignores case.
        if (correctPassword != null && !oldPassword.getText().toString().equalsIgnoreCase(correctPassword)) {

            // A wrong old PIN is reported with a long Toast instead of a field error, and focus
            // goes back to the old field.
            Toast.makeText(context, context.getResources().getString(R.string.parental_invalid_old_password), Toast.LENGTH_LONG).show();
            oldPassword.requestFocus();
            return false;
        }

        // Check new and confirm password match
        if (!newPassword.getText().toString().equalsIgnoreCase(confirmPassword.getText().toString())) {
            // A mismatch is shown as a Toast and focus returns to the new field, leaving the
            // confirm field as typed.
            Toast.makeText(context, context.getResources().getString(R.string.login_confirm_password_same), Toast.LENGTH_LONG).show();
            newPassword.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, so one of the two buttons must
     * close it. Here the listener is null-checked and called before dismiss, the reverse order
     * from the refresh warning.
     */
    public static void showDeclinePermissionDialog(Context context, final PermissionListener listener) {
        final Dialog dialog = new Dialog(context, R.style.ThemeDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_decline_permission);

        TextView tv_msg = dialog.findViewById(R.id.text_msg);
        TextView tvNo = dialog.findViewById(R.id.btn_no);
        TextView tvYes = dialog.findViewById(R.id.btn_yes);

        tvNo.setOnClickListener(view -> {
            if (listener != null) listener.onNegativeClick(dialog);
            dialog.dismiss();
        });
        tvYes.setOnClickListener(view -> {
            if (listener != null) listener.onPositiveClick(dialog);
            dialog.dismiss();
        });
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    /**
     * Returns the shown dialog so the caller can dismiss it when the work ends. Back cannot close
     * it; only the cancel button or the caller can.
     */
    public static Dialog showPercentageProgressDialog(Context context, final ProgressListener listener) {
        final Dialog dialog = new Dialog(context, R.style.ThemeDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_percentage_progress);

        ProgressBar percentageProgressBar = dialog.findViewById(R.id.percentage_progressBar);
        TextView percentageTxt = dialog.findViewById(R.id.text_progress_percentage);
        TextView cancelProgress = dialog.findViewById(R.id.btn_cancel);

        // Hands the progress bar and percentage text to the caller before show(), so the caller
        // can update them as progress arrives.
        if (listener != null) listener.onProgressViewsCreated(dialog, percentageProgressBar, percentageTxt);
        cancelProgress.setOnClickListener(view -> {
            // Cancel reports first and then dismisses the dialog itself, so the listener need not
            // close it.
            if (listener != null) listener.onCancel(dialog);
            dialog.dismiss();
        });
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
        return dialog;
    }


    /**
     * Dialog for replacing the stored PIN after confirming the old one. On back, the host is
     * finished unless the context is SettingsActivityNew; the cast means the context must be an
     * Activity in that case.
     */
    public static void showParentalChangePasswordDialog(Context context, final DialogCallback listener) {
        final Dialog dialog = new Dialog(context, R.style.ThemeDialog) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
                Log.e("CustomDialogs", "onBackPressed: showParentalDialog ");
                if (!(context instanceof SettingsActivityNew)) {
                    ((Activity) context).finish();
                }
            }
        };
        dialog.setContentView(R.layout.dialog_parental_control_changepass);
        final EditText oldPasswordField = dialog.findViewById(R.id.et_oldpass);
        final EditText newPasswordField = dialog.findViewById(R.id.sp_et_password);
        final EditText confirmPasswordField = dialog.findViewById(R.id.sp_et_confirm_password);
        final TextView btnChangePassword = dialog.findViewById(R.id.sp_btn_ok);
        final TextView btnCancel = dialog.findViewById(R.id.sp_btn_cancel);
        // Resets the shared flags so the first tap on each eye icon reveals its field, even if an
        // earlier dialog left a flag set.
        newPasswordVisible = false;
        confirmPasswordVisible = false;
        oldPasswordVisible = false;
        final ImageView newPasswordVisibility = dialog.findViewById(R.id.view_password);
        final ImageView confirmPasswordVisibility = dialog.findViewById(R.id.confirm_view_password);
        final ImageView oldPasswordVisibility = dialog.findViewById(R.id.old_view_password);
        // Each eye icon toggles its own flag; the visible state uses
        // HideReturnsTransformationMethod (plain text) and the hidden state uses
        // PasswordTransformationMethod (masked).
        newPasswordVisibility.setOnClickListener(view -> {
            if (!newPasswordVisible) {
                newPasswordVisible = true;
                newPasswordVisibility.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_password_visibility));
                newPasswordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                newPasswordVisible = false;
                newPasswordVisibility.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_password_hide));
                newPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        confirmPasswordVisibility.setOnClickListener(view -> {
            if (!confirmPasswordVisible) {
                confirmPasswordVisible = true;
                confirmPasswordVisibility.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_password_visibility));
                confirmPasswordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                confirmPasswordVisible = false;
                confirmPasswordVisibility.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_password_hide));
                confirmPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        oldPasswordVisibility.setOnClickListener(view -> {
            if (!oldPasswordVisible) {
                oldPasswordVisible = true;
                oldPasswordVisibility.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_password_visibility));
                oldPasswordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                oldPasswordVisible = false;
                oldPasswordVisibility.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_password_hide));
                oldPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        // Add TextWatcher to handle text changes
        newPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any edit brings back the eye icon that a failed validation hid.
                newPasswordVisibility.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no effect
            }

            @Override
            public void afterTextChanged(Editable s) {
                // no effect
            }
        });

        // Add TextWatcher to handle text changes
        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                confirmPasswordVisibility.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no effect
            }

            @Override
            public void afterTextChanged(Editable s) {
                // no effect
            }
        });

        // Add TextWatcher to handle text changes
        oldPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                oldPasswordVisibility.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no effect
            }

            @Override
            public void afterTextChanged(Editable s) {
                // no effect
            }
        });
        // Focus starts on the old PIN field, the first one the validation checks.
        oldPasswordField.requestFocus();
        // Hides the keyboard anchored to the button, reports the cancel if a listener was given,
        // then dismisses.
        btnCancel.setOnClickListener(view -> {
            UiUtils.hideKeyboard(context, btnCancel);
            if (listener != null) listener.onCancel(dialog);
            dialog.dismiss();
        });
        btnChangePassword.setOnClickListener(view -> {
            // On success the new PIN is saved, a success message is shown and the dialog closes.
            // The listener is not told about success here; only cancel reaches it.
            if (validateChangePasswordInputs(oldPasswordField, newPasswordField, confirmPasswordField, newPasswordVisibility, confirmPasswordVisibility, oldPasswordVisibility, context)) {

                final String newParentalPassword = newPasswordField.getText().toString();
                MyApplication.getInstance().getSettings().setParentalControlPassword(newParentalPassword);
                UiUtils.showSuccess(context, context.getResources().getString(R.string.str_change_password_successfully));
                dialog.dismiss();
            }
        });
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    /**
     * Menu shown after the PIN is accepted, offering to open categories, change the PIN or cancel.
     * Back behaves as in the change dialog and finishes a host that is not SettingsActivityNew.
     */
    public static void showParentalChooseCategoryDialog(Context context, final DialogCallback listener) {
        final Dialog dialog = new Dialog(context, R.style.ThemeDialog) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
                Log.e("CustomDialogs", "onBackPressed: showParentalDialog ");
                if (!(context instanceof SettingsActivityNew)) {
                    ((Activity) context).finish();
                }
            }
        };
        dialog.setContentView(R.layout.dialog_parental_control_chosse_cat);

        final TextView btnChangePassword = dialog.findViewById(R.id.txt_changepass);
        final TextView btnGotoCat = dialog.findViewById(R.id.txt_gotocat);
        // Focus starts on the categories entry, so a confirm key goes there unless the user moves.
        btnGotoCat.requestFocus();
        final TextView btnCancel = dialog.findViewById(R.id.sp_btn_cancel);
        btnCancel.setOnClickListener(view -> {
            UiUtils.hideKeyboard(context, btnCancel);
            if (listener != null) listener.onCancel(dialog);
            dialog.dismiss();
        });
        btnGotoCat.setOnClickListener(view -> {
            // Reports success to the listener, which decides what opening categories means, then
            // dismisses the menu.
            if (listener != null) listener.onSuccess(dialog);
            dialog.dismiss();
        });
        btnChangePassword.setOnClickListener(view -> {
            UiUtils.hideKeyboard(context, btnChangePassword);
            // The menu is dismissed before the change dialog opens. The change dialog gets a null
            // listener, so this caller's listener hears nothing about the change.
            dialog.dismiss();
            CustomDialogs.showParentalChangePasswordDialog(context, null);
        });
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    /**
     * Asks for the PIN and reports success only on an exact match with the stored one. Unlike the
     * other parental dialogs, back only closes this dialog and does not finish the host.
     */
    public static void showParentalPasswordAskDialog(Context context, final DialogCallback listener) {
        final Dialog dialog = new Dialog(context, R.style.ThemeDialog) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
                Log.e("CustomDialogs", "onBackPressed: showParentalDialog ");
            }
        };

        // Only the shared new-field flag is reset, because this dialog's single field reuses it.
        newPasswordVisible = false;

        dialog.setContentView(R.layout.dialog_parental_control_pass_ask);
        final EditText passwordField = dialog.findViewById(R.id.sp_et_password);
        final TextView btnOk = dialog.findViewById(R.id.sp_btn_ok);
        final TextView btnCancel = dialog.findViewById(R.id.sp_btn_cancel);
        final ImageView passwordVisibility = dialog.findViewById(R.id.view_password);
        passwordVisibility.setOnClickListener(view -> {
            if (!newPasswordVisible) {
                newPasswordVisible = true;
                passwordVisibility.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_password_visibility));
                passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                newPasswordVisible = false;
                passwordVisibility.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_password_hide));
                passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        // Numeric password input shows a digit keyboard and masks the text, in step with the reset
        // flag and the hide icon.
        passwordField.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
        // Text direction follows the locale, so the digits lay out in the reading direction of the
        // current language.
        passwordField.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        passwordField.requestFocus();

        btnCancel.setOnClickListener(view -> {
            UiUtils.hideKeyboard(context, btnCancel);
            if (listener != null) listener.onCancel(dialog);
            dialog.dismiss();
        });

        // Add TextWatcher to handle text changes
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                passwordVisibility.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no effect
            }

            @Override
            public void afterTextChanged(Editable s) {
                // no effect
            }
        });

        // Empty input and a wrong PIN each set their own field error and hide the eye icon. The
        // match uses case-sensitive equals on the entered text, so when no PIN is stored (null)
        // every entry is rejected.
        btnOk.setOnClickListener(view -> {
            String password = passwordField.getText().toString();
            if (!TextUtils.isEmpty(password)) {
                if (password.equals(MyApplication.getInstance().getSettings().getParentalControlPassword())) {
                    // The listener is told before dismiss, so it receives a dialog that is still
                    // showing.
                    if (listener != null) listener.onSuccess(dialog);
                    dialog.dismiss();
                } else {
                    passwordField.setError(context.getResources().getString(R.string.str_error_incorrect_parental_password));
                    passwordVisibility.setVisibility(View.GONE);
                    passwordField.requestFocus();
                }
            } else {
                passwordField.setError(context.getResources().getString(R.string.str_enter_parental_password));
                passwordVisibility.setVisibility(View.GONE);
                passwordField.requestFocus();
            }
        });
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    /**
     * Sets a new PIN by entering it twice. existingPassword must not be null, because back calls
     * isEmpty() on it.
     */
    public static void showParentalPasswordAddDialog(Context context, final DialogCallback listener, final String existingPassword) {
        final Dialog dialog = new Dialog(context, R.style.ThemeDialog) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
                // Finish the activity on back unless existingPassword is empty
                if (!existingPassword.isEmpty()) {
                    ((Activity) context).finish();
                }
            }
        };
        dialog.setContentView(R.layout.dialog_parental_control_pass_add);
        final EditText newPasswordField = dialog.findViewById(R.id.sp_et_password);
        final EditText confirmPasswordField = dialog.findViewById(R.id.sp_et_confirm_password);
        final TextView btnCancel = dialog.findViewById(R.id.sp_btn_cancel);
        final TextView btnOk = dialog.findViewById(R.id.sp_btn_ok);
        // Resets the two flags this dialog uses; oldPasswordVisible is left as it was.
        newPasswordVisible = false;
        confirmPasswordVisible = false;
        final ImageView newPasswordVisibility = dialog.findViewById(R.id.view_password);
        final ImageView confirmPasswordVisibility = dialog.findViewById(R.id.confirm_view_password);
        newPasswordVisibility.setOnClickListener(view -> {
            if (!newPasswordVisible) {
                newPasswordVisible = true;
                newPasswordVisibility.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_password_visibility));
                newPasswordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                newPasswordVisible = false;
                newPasswordVisibility.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_password_hide));
                newPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        confirmPasswordVisibility.setOnClickListener(view -> {
            if (!confirmPasswordVisible) {
                confirmPasswordVisible = true;
                confirmPasswordVisibility.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_password_visibility));
                confirmPasswordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                confirmPasswordVisible = false;
                confirmPasswordVisibility.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_password_hide));
                confirmPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        // Add TextWatcher to handle text changes
        newPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                newPasswordVisibility.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no effect
            }

            @Override
            public void afterTextChanged(Editable s) {
                // no effect
            }
        });
        // Add TextWatcher to handle text changes
        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                confirmPasswordVisibility.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no effect
            }

            @Override
            public void afterTextChanged(Editable s) {
                // no effect
            }
        });
        // Both fields take digits only and are masked, matching the numeric check in
        // validateNewPinPair.
        newPasswordField.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
        confirmPasswordField.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
        newPasswordField.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        confirmPasswordField.setTextDirection(View.TEXT_DIRECTION_LOCALE);

        newPasswordField.requestFocus();
        // A valid pair is saved as the PIN, a success message is shown and the listener is told.
        // The dialog is not dismissed here, so it stays open unless the listener closes it.
        btnOk.setOnClickListener(view -> {
            if (validateNewPinPair(newPasswordField, confirmPasswordField, newPasswordVisibility, confirmPasswordVisibility, context)) {

                final String newParentalPassword = newPasswordField.getText().toString();
                MyApplication.getInstance().getSettings().setParentalControlPassword(newParentalPassword);
                UiUtils.showSuccess(context, context.getResources().getString(R.string.str_set_pin_successfully));
                if (listener != null) listener.onSuccess(dialog);

            }
        });

        // Handle cancel of dialog
        btnCancel.setOnClickListener(view -> {
            // Cancel only reports to the listener and does not dismiss; with a null listener the
            // button does nothing.
            if (listener != null) listener.onCancel(dialog);
        });

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    /**
     * languageCode must not be null. An empty value leaves the stored language code unchanged.
     */
    public static void showRestartDialog(Context context, final String languageCode) {
        // Both buttons dismiss. Accept stores a non-empty language code, applies the stored code
        // and then restarts the app.
        final Dialog dialog = new Dialog(context, R.style.ThemeDialog);
        dialog.setContentView(R.layout.dialog_restart);

        TextView accept = dialog.findViewById(R.id.btn_yes);
        TextView cancel = dialog.findViewById(R.id.btn_no);

        cancel.setOnClickListener(view -> dialog.dismiss());
        accept.setOnClickListener(view -> {
            if (!languageCode.isEmpty() && !languageCode.equals("")) {
                MyApplication.getInstance().getSettings().setLanguageCode(languageCode);
            }
            dialog.dismiss();
            // This reads the saved language code back from settings rather than using the argument.
            // When languageCode is empty, the previously saved value is launched with. The restart
            // runs after the launch.
            LocaleHelper.changeLanguage(context, MyApplication.getInstance().getSettings().getLanguageCode());
            // Runs last, after the new language has been applied and the dialog dismissed.
            AppRestarter.restart(context);
        });
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    /**
     * Asks how to update before reporting a choice. A method must be picked before Update
     * proceeds; cancel dismisses first and then tells the listener.
     */
    public static void showUpdateByDialog(Context context, final DialogClickListener listener) {
        Dialog dialog = new Dialog(context, R.style.ThemeDialog);
        dialog.setContentView(R.layout.dialog_update_by);

        LinearLayout byPlaystore = dialog.findViewById(R.id.ll_by_playstore);
        LinearLayout byApk = dialog.findViewById(R.id.ll_by_apk);
        TextView tvUpdate = dialog.findViewById(R.id.btn_update);
        TextView tvCancel = dialog.findViewById(R.id.btn_cancel);

        // A one-element array so the click lambdas can change the selection: -1 means none, 1 the
        // store row, 2 the APK row. Tapping the APK row after the store row leaves 2.
        final int[] type = {-1};
        // Each row marks itself selected and clears the other, so exactly one row looks selected
        // once a choice is made.
        byPlaystore.setOnClickListener(view -> {
            byPlaystore.setSelected(true);
            byApk.setSelected(false);
            type[0] = 1;
        });
        byApk.setOnClickListener(view -> {
            byPlaystore.setSelected(false);
            byApk.setSelected(true);
            type[0] = 2;
        });
        tvCancel.setOnClickListener(view -> {
            dialog.dismiss();

            if (listener != null) listener.onCancel(dialog);
        });
        tvUpdate.setOnClickListener(view -> {

            // With a choice made, for example 2, the dialog is dismissed and 2 is passed to the
            // listener. With -1, a Toast asks for a method and the dialog stays open.
            if (type[0] != -1) {
                dialog.dismiss();
                if (listener != null) listener.onUpdateMethodSelected(dialog, type[0]);
            } else {
                Toast.makeText(context, context.getString(R.string.str_select_any_method), Toast.LENGTH_LONG).show();
            }
        });

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }
}
