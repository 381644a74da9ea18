/*
 * Runs a login screen that fetches a remote config on every resume, decodes it and merges it into
 * the shared app config, the server list and the version fields, then saves the result as JSON in
 * the app settings. The user either picks a server from a popup list or types a URL. The login
 * button checks the fields according to the app mode, then posts the username and password to the
 * chosen base URL plus "/player_api.php". loginCallback turns the response into an Account stored
 * in the database and opens FetchDataActivity when the form matches that account. Saved logins in
 * settings pre-fill the form, and the remember checkbox adds or removes them.
 */
package com.dorvobex.iptv.lite.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.night.lite.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.tv.adapters.DnsAdapter;
import app.base.BaseActivity;
import app.model.Account;
import app.model.DnsServer;
import app.model.LoginDetails;
import app.model.UpdateInfo;
import app.ui.dialog.ApiRequestTask;
import app.util.AppHelper;
import app.util.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Screen state lives in public fields that the two request callbacks, the popup and the click
 * listeners all read and write on the same instance, so field values carry over between requests.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Bound in onCreate and null before it, so neither callback can touch them before the layout
     * is set.
     */
    public EditText usernameInput, passwordInput, urlInput;
    public Button loginButton;
    public ImageView passwordToggle;
    public CheckBox rememberCheckBox;
    public TextView serverListText;
    public Pattern passwordPattern;
    public Matcher passwordMatcher;
    /**
     * Account read back from the database after a non-expired login; loginCallback.onSuccess
     * treats null as a login that produced no stored account.
     */
    public Account currentUser;
    public String logTag = "LoginActivity";
    public JSONObject loginResponse = null;
    public Context context;
    /**
     * Cleared and refilled from "app_dns" each time the config is parsed, then read by the server
     * label click and the popup.
     */
    public ArrayList<DnsServer> dnsList = new ArrayList<>();
    /**
     * URL typed by the user after a missing scheme has been added; set only in the non-server-list
     * login path.
     */
    public String resolvedUrl = "";
    public PopupWindow popupWindow;
    /**
     * Set by a popup choice or by tapping the label when exactly one server exists; the CodeLogin
     * and Xstream modes refuse to log in while it is null.
     */
    public DnsServer selectedDns;
    /**
     * Starts as the application-wide config and is replaced outright when a fetched config carries
     * "app_conf".
     */
    public UpdateInfo appConfig = MyApplication.getConfig();
    /**
     * passwordVisible drives the eye toggle; versionCheck is taken from the "version" block of the
     * fetched config.
     */
    public boolean passwordVisible = false, versionCheck;
    /**
     * Callback for the config GET request; it sends no parameters and no body.
     */
    public final ApiRequestTask.ApiCallback dnsCallback = new ApiRequestTask.ApiCallback() {

        @Override
        public HashMap<String, String> getParams() {
            return null;
        }

        @Override
        public RequestBody getBody() {
            return null;
        }

        @Override
        public void onSuccess() {

            // Uses whatever onResponse left in dnsList, showing the first server's name and
            // putting its address in the URL field; an empty list leaves the form unchanged.
            if (dnsList != null && !dnsList.isEmpty()) {

               serverListText.setVisibility(View.VISIBLE);

                serverListText.setText(dnsList.get(0).getName());
                urlInput.setText(dnsList.get(0).getDns());

            }
        }

        @Override
        public void onError(String error, int requestId) {


        }

        @Override
        public void onComplete() {

        }

        @Override
        public void onResponse(String response) {

            // A null response skips all parsing, so appConfig and dnsList keep their earlier
            // values.
            if (response != null) {
                // The config is Base64-encoded four times; it is parsed after the last decode.
                for (int i = 0; i < 4; i++) {
                    try {
                        // Each pass decodes the output of the previous pass, and the bytes are
                        // taken in the platform default charset.
                        response = new String(Base64.decode(response.getBytes(), Base64.DEFAULT), "UTF-8");
                        // Only the fourth pass's output is parsed as JSON.
                        if (i == 3) {
                            JSONObject mainObject = null;
                            JSONObject dataObject = null;
                            try {
                                mainObject = new JSONObject(response);
                                // Gson builds a fresh UpdateInfo from "app_conf", so fields
                                // missing there get Gson defaults; the keys below then patch that
                                // new object.
                                if (mainObject.has("app_conf")) {
                                    dataObject = mainObject.getJSONObject("app_conf");
                                    Gson gson = new Gson();
                                    appConfig = gson.fromJson(String.valueOf(dataObject.toString()), UpdateInfo.class);
                                }

                                try {
                                    // "app_mode" is read from the top-level object, not from
                                    // "app_conf".
                                    if (mainObject.has("app_mode")) {
                                        appConfig.setAppMode(AppHelper.valueToString(mainObject.getString("app_mode")));
                                        Log.e(logTag, "parseJson: " + appConfig.getAppMode());
                                    }
                                    if (dataObject.has("p2p")) {
                                        String p2p = dataObject.getString("p2p");
                                        // A value of "#" means "keep the current value", and every
                                        // string field below follows the same rule.
                                        if (!p2p.equals("#")) {
                                            appConfig.setP2p(p2p);
                                            // A new P2P address also clears the stored "setting
                                            // changed" flag.
                                            MyApplication.getInstance().getSettings().setP2pSettingChanged(false);

                                        }
                                    }

                                    if (dataObject.has("p2p_signal")) {
                                        String p2pSignal = dataObject.getString("p2p_signal");
                                        if (!p2pSignal.equals("#")) {
                                            appConfig.setP2pSignal(p2pSignal);
                                        }
                                    }

                                    if (dataObject.has("p2p_setting_default")) {
                                        String p2pSetting = dataObject.getString("p2p_setting_default");
                                        if (!p2pSetting.equals("#")) {

                                            appConfig.setP2pSettingDefault(p2pSetting);

                                            if (!MyApplication.getInstance().getSettings().isP2pSettingDefaultFromServer()) {

                                                // Case-insensitive match: "TRUE" or "true" enables
                                                // P2P, and any other text disables it.
                                                boolean settingDefault = p2pSetting.equalsIgnoreCase("true");
                                                MyApplication.getInstance().getSettings().setP2pEnable(settingDefault);
                                                MyApplication.getInstance().getSettings().setP2pSettingChanged(false);
                                                if (settingDefault) {
                                                    // Turning P2P on also sets the default player to
                                                    // ExoPlayer; turning it off leaves the player choice
                                                    // unchanged.
                                                    MyApplication.getInstance().getSettings().setDefaultPlayer("ExoPlayer");
                                                }
                                                MyApplication.getInstance().getSettings().setP2pSettingDefaultFromServer(true);


                                            }


                                        }
                                    } else {
                                        // When "p2p_setting_default" is missing, P2P is switched
                                        // off on every parse, whatever the user chose.
                                        MyApplication.getInstance().getSettings().setP2pEnable(false);
                                    }

                                    if (dataObject.has("intro_video")) {
                                        String introVideo = dataObject.getString("intro_video");
                                        if (!introVideo.equals("#")) {
                                            appConfig.setIntroVideo(introVideo);
                                        }
                                    }

                                    // The server list is replaced entirely, each array element
                                    // being mapped to a DnsServer by Gson.
                                    if (mainObject.has("app_dns")) {
                                        JSONArray dnsArray = mainObject.getJSONArray("app_dns");
                                        Gson gson = new Gson();
                                        dnsList.clear();
                                        for (int j = 0; j < dnsArray.length(); j++) {
                                            DnsServer dnsServer = gson.fromJson(String.valueOf(dnsArray.get(j).toString()), DnsServer.class);
                                            dnsList.add(dnsServer);
                                        }
                                        appConfig.setDnsList(dnsList);
                                    }

                                    if (mainObject.has("version")) {
                                        UiUtils.logValue("version123_version_code", "version");
                                        JSONObject jsonObject = mainObject.getJSONObject("version");
                                        if (jsonObject.has("version_check")) {
                                            versionCheck = jsonObject.getBoolean("version_check");
                                        }

                                        if (jsonObject.has("version_code")) {
                                            String versionCode = jsonObject.getString("version_code");
                                            UiUtils.logValue("version123_version_code", String.valueOf(versionCode));
                                            if (!versionCode.equals("#")) {
                                                appConfig.setVersionCode(Long.parseLong(versionCode));
                                            }
                                        }
                                        if (jsonObject.has("version_name")) {
                                            String versionName = jsonObject.getString("version_name");
                                            if (!versionName.equals("#")) {
                                                appConfig.setVersionName(versionName);
                                            }
                                        }
                                        if (jsonObject.has("version_download_url")) {
                                            String downloadUrl = jsonObject.getString("version_download_url");
                                            if (!downloadUrl.equals("#")) {
                                                appConfig.setVersionDownloadUrl(downloadUrl);
                                            }
                                        }
                                        if (jsonObject.has("version_download_url_apk")) {
                                            String downloadUrl = jsonObject.getString("version_download_url_apk");
                                            if (!downloadUrl.equals("#")) {
                                                appConfig.setVersionDownloadUrlApk(downloadUrl);
                                            }
                                        }
                                        if (jsonObject.has("version_update_msg")) {
                                            String updateMsg = jsonObject.getString("version_update_msg");
                                            if (!updateMsg.equals("#")) {
                                                appConfig.setVersionUpdateMsg(updateMsg);

                                            }
                                        }
                                        // Unlike the string fields, this one has no "#" check;
                                        // org.json's getBoolean accepts true or false and the
                                        // strings "true" or "false".
                                        if (jsonObject.has("version_force_update")) {
                                            boolean forceUpdate = jsonObject.getBoolean("version_force_update");
                                            appConfig.setVersionForceUpdate(forceUpdate);
                                        }
                                    }
                                    // The whole merged config is saved only when every earlier
                                    // step in this block ran without throwing.
                                    String json = new Gson().toJson(appConfig);


                                    MyApplication.getInstance().getSettings().setRemoteConfig(json);


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

            }
        }

    };
    /**
     * Base URL of the login in progress, set by loginToServer and copied into the Account when the
     * response arrives.
     */
    public String baseUrl = "";
    /**
     * Callback for the login POST: getBody builds the form, onResponse parses the account, onError
     * maps status codes and onSuccess decides where to go.
     */
    public ApiRequestTask.ApiCallback loginCallback = new ApiRequestTask.ApiCallback() {
        // True when the last fully parsed response reported the status Expired; onSuccess reads it
        // to show the expiry message instead of logging in.
        public boolean isEx = false;

        @Override
        public HashMap<String, String> getParams() {
            return null;
        }

        @Override
        public RequestBody getBody() {
            // Multipart form with the trimmed username and password, read from the fields when the
            // request is built.
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart("username", getTrimmedUsername());
            builder.addFormDataPart("password", getTrimmedPassword());

            return builder.build();
        }


        @Override
        public void onComplete() {

        }

        @Override
        public void onResponse(String response) {
            // A new Account is built for each response, so nothing from an earlier login carries
            // into it.
            Account acc = new Account();
            try {
                loginResponse = new JSONObject(response);
                JSONObject jsonObject2;
                try {

                    // "user_info" and each key read from it are required; any missing key throws,
                    // and the catch leaves currentUser and isEx as they were.
                    jsonObject2 = loginResponse.getJSONObject("user_info");
                    acc.setExpDate(jsonObject2.getString("exp_date"));
                    acc.setPassword(jsonObject2.getString("password"));
                    acc.setUsername(jsonObject2.getString("username"));
                    acc.setStatus(jsonObject2.getString("status"));
                    acc.setTrial(jsonObject2.getString("is_trial"));
                    acc.setActiveCons(jsonObject2.getString("active_cons"));
                    acc.setCreatedAt(jsonObject2.getString("created_at"));
                    acc.setMaxConnections(jsonObject2.getString("max_connections"));


                    // "server_info" must be present even though only its optional "timezone" is
                    // used; without it nothing is stored.
                    JSONObject jsonObject3 = loginResponse.getJSONObject("server_info");

                    acc.setBaseUrl(baseUrl);

                    if (jsonObject3.has("timezone")) {
                        acc.setTimezone(jsonObject3.getString("timezone"));
                    }

                    JSONArray jsonArray = jsonObject2.getJSONArray("allowed_output_formats");
                    // The JSON array text loses its brackets only: ["m3u8","ts"] becomes
                    // "m3u8","ts", with the quotes kept.
                    acc.setAllowedOutputFormats(jsonArray.toString().replace("[", "").replace("]", ""));
                    // The status is compared case-insensitively; only an account that is not
                    // expired is written to the database.
                    if (!acc.getStatus().equalsIgnoreCase("Expired")) {
                        isEx = false;
                        AppDatabase.getInstance(LoginActivity.this).getFavoriteDao().insertAccount(acc);
                        // currentUser is read back from the database rather than taken from acc,
                        // so it is whatever getAccount returns after the insert.
                        currentUser = AppDatabase.getInstance(LoginActivity.this).getFavoriteDao().getAccount();
                    } else {
                        isEx = true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(String error, int code) {
            String errorMessage;

            // 401 and 404 become the username/password message, code 0 becomes the invalid-URL
            // message, and any other code shows the error text passed in.
            switch (code) {
                case 401:
                case 404:
                    errorMessage = getResources().getString(R.string.str_username_password_validation);
                    break;
                case 0:
                    errorMessage = getResources().getString(R.string.str_error_invalid_url);
                    break;
                default:
                    errorMessage = error; // Use the received error message for other codes
                    break;
            }

            UiUtils.showErrorToast(context, errorMessage);
        }

        @Override
        public void onSuccess() {
            // Three outcomes: an expired account, a stored account to check against the form, or
            // no account at all, which shows the invalid-login message.
            if (isEx) {
                UiUtils.showErrorToast(context, getResources().getString(R.string.str_login_expired));
            } else if (currentUser != null) {

                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                // The field text is compared as typed, without trimming, against the stored
                // username and then the stored password.
                if (usernameInput.getText().toString().equals(currentUser.getUsername())) {
                    if (passwordInput.getText().toString().equals(currentUser.getPassword())) {
                        UiUtils.showToast(context, getResources().getString(R.string.str_login_successfully));
                        Intent intent = new Intent(LoginActivity.this, FetchDataActivity.class);
                        startActivity(intent);
                        // finish() removes the login screen from the back stack once the data
                        // screen starts.
                        finish();

                    } else {
                        passwordInput.setError(getString(R.string.enter_password_valid));
                    }
                } else {
                    usernameInput.setError(getString(R.string.enter_username_valid));
                }
            } else {
                UiUtils.showErrorToast(context, getResources().getString(R.string.invalid_login));
                loginButton.requestFocus();
            }
        }
    };

    /**
     * Called from onResume, so the config and the server list are fetched again each time the
     * screen returns to the foreground.
     */
    public final void fetchDnsList() {
        ApiRequestTask apiRequestTask = new ApiRequestTask(context, ApiRequestTask.REQUEST_GET, "https://config.example/users/default/app.txt", null, dnsCallback);
        apiRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Any popup already showing is dismissed first, and the field then points to the new one, so
     * at most one server list is open.
     */
    public void showServerPopup(ArrayList<DnsServer> dnsServers, View anchorView) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.layout_popup, null);

        RecyclerView recyclerView = popupView.findViewById(R.id.recycler_popup);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The last argument makes the popup focusable, so it takes key and back events while it is
        // open.
        popupWindow = new PopupWindow(popupView, (int) getResources().getDimension(R.dimen.popup_dialog_width1), WindowManager.LayoutParams.WRAP_CONTENT, true);

        popupView.requestFocus();

        DnsAdapter adapter = new DnsAdapter(this, dnsServers, new DnsAdapter.DnsSelectListener() {

            @SuppressLint("SetTextI18n")
            @Override
            public void onDnsSelected(int position, DnsServer dnsServer) {
                // The "" + prefix turns a null name or address into the text "null" instead of
                // throwing.
                serverListText.setText("" + dnsServer.getName());
                urlInput.setText("" + dnsServer.getDns());
                selectedDns = dnsServer;

                // Saved logins are scanned in order. A non-matching entry clears the form, and the
                // first entry whose URL contains the chosen server's address fills it and stops
                // the loop. For entries [A, B] where only B matches, A clears the form and B fills
                // it; with no match the form ends up cleared.
                if (MyApplication.getInstance().getSettings().getLoginDetails() != null && !MyApplication.getInstance().getSettings().getLoginDetails().isEmpty()) {
                    for (int i = 0; i < MyApplication.getInstance().getSettings().getLoginDetails().size(); i++) {
                        LoginDetails loginModel = MyApplication.getInstance().getSettings().getLoginDetails().get(i);
                        if (loginModel.getUrl() != null && !loginModel.getUrl().isEmpty() && loginModel.getUrl().contains(dnsServers.get(position).getDns())) {
                            usernameInput.setText(loginModel.getUsername());
                            passwordInput.setText(loginModel.getPassword());
                            // Checking the box here fires the checked-change listener whenever the
                            // state changes, which saves the form again as a login.
                            rememberCheckBox.setChecked(true);
                            break;
                        } else {
                            usernameInput.setText("");
                            passwordInput.setText("");
                            rememberCheckBox.setChecked(false);
                        }
                    }
                } else {
                    usernameInput.setText("");
                    passwordInput.setText("");
                    rememberCheckBox.setChecked(false);
                }
                popupWindow.dismiss();
            }
        });

        recyclerView.setAdapter(adapter);

        if (popupWindow != null) {
            // Shown below the tapped label, shifted 50 pixels to the right.
            popupWindow.showAsDropDown(anchorView, 50, 0);
        }
    }

    @SuppressLint({"StaticFieldLeak", "UseCompatLoadingForDrawables"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = LoginActivity.this;
        usernameInput = findViewById(R.id.edt_username);
        passwordInput = findViewById(R.id.edt_password);
        urlInput = findViewById(R.id.edt_dns);
        loginButton = findViewById(R.id.btn_login);
        passwordToggle = findViewById(R.id.view_password);
        rememberCheckBox = findViewById(R.id.remember_btn);
        serverListText = findViewById(R.id.txt_server_list);

        // The server label is shown only for the four listed modes; an empty mode leaves the
        // layout's own visibility.
        if (appConfig != null && !appConfig.getAppMode().isEmpty()) {
            if (appConfig.getAppMode().equalsIgnoreCase("CodeLogin") || appConfig.getAppMode().equalsIgnoreCase("Public") || appConfig.getAppMode().equalsIgnoreCase("Xtream") || appConfig.getAppMode().equalsIgnoreCase("Xstream")) {
                serverListText.setVisibility(View.VISIBLE);
            } else {
                serverListText.setVisibility(View.GONE);
            }
        }
        AppDatabase.getInstance(LoginActivity.this);
        // Compiled once; the login button builds passwordMatcher from it on every click.
        passwordPattern = Pattern.compile("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%^&+=])(?=\\\\S+$).{2,}$");

        if (MyApplication.getInstance().getSettings().getLoginDetails() != null && !MyApplication.getInstance().getSettings().getLoginDetails().isEmpty()) {
            if (serverListText.getVisibility() == View.VISIBLE) {
                // Each pass fills the form from the first saved entry whose URL equals this
                // entry's URL, ignoring case. The last pass therefore decides what stays: the last
                // entry, or an earlier entry with the same URL.
                for (LoginDetails loginModel : MyApplication.getInstance().getSettings().getLoginDetails()) {
                    if (fillSavedLogin(loginModel)) {
                        rememberCheckBox.setChecked(true);
                    } else {
                        rememberCheckBox.setChecked(false);
                        usernameInput.setText("");
                        passwordInput.setText("");
                        urlInput.setText("");
                    }
                }
            } else {
                // Without the server label, only the first saved login is used.
                LoginDetails loginModel = MyApplication.getInstance().getSettings().getLoginDetails().get(0);
                rememberCheckBox.setChecked(true);
                usernameInput.setText(loginModel.getUsername());
                passwordInput.setText(loginModel.getPassword());
                urlInput.setText(loginModel.getUrl());
            }
        } else {
            rememberCheckBox.setChecked(false);
            usernameInput.setText("");
            passwordInput.setText("");
            // With no saved logins, the URL field starts with a default address.
            urlInput.setText("http://iptv.example:8080");
        }

        rememberCheckBox.setButtonDrawable(getResources().getDrawable(R.drawable.dns_focus_bg));

        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!passwordVisible) {
                    passwordVisible = true;
                    passwordToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_password_visibility));
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordVisible = false;
                    passwordToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_password_hide));
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        // Moves each cursor to the end of its pre-filled text.
        usernameInput.setSelection(usernameInput.getText().length());
        passwordInput.setSelection(passwordInput.getText().length());
        urlInput.setSelection(urlInput.getText().length());

        rememberCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box has already toggled when onClick runs, so "not checked" here means the
                // user just unchecked it.
                if (!rememberCheckBox.isChecked()) {
                    if (serverListText.getVisibility() == View.GONE) {
                        if (!usernameInput.getText().toString().isEmpty() && !passwordInput.getText().toString().isEmpty() && !urlInput.getText().toString().isEmpty()) {
                            // Without the server label, removal is requested with an all-empty
                            // LoginDetails; what it matches is decided by the settings'
                            // removeLoginDetail.
                            LoginDetails lm = new LoginDetails("", "", "", "");
                            MyApplication.getInstance().getSettings().removeLoginDetail(context, lm);
                        }
                    } else {
                        if (!serverListText.getText().toString().isEmpty() && !usernameInput.getText().toString().isEmpty() && !passwordInput.getText().toString().isEmpty() && !urlInput.getText().toString().isEmpty()) {
                            LoginDetails lm = new LoginDetails(serverListText.getText().toString(), usernameInput.getText().toString().trim(), passwordInput.getText().toString().trim(), urlInput.getText().toString().trim());
                            MyApplication.getInstance().getSettings().removeLoginDetail(context, lm);
                        }
                    }
                }
            }
        });
        // Registered after the pre-fill in onCreate, so only later state changes, from the user or
        // from the popup, save the current form as a login.
        rememberCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rememberCheckBox.setChecked(buttonView.isChecked());
                if (rememberCheckBox.isChecked()) {
                    LoginDetails lm = new LoginDetails(serverListText.getText().toString(), usernameInput.getText().toString().trim(), passwordInput.getText().toString().trim(), urlInput.getText().toString().trim());
                    MyApplication.getInstance().getSettings().addLoginDetail(context, lm);

                }
                rememberCheckBox.setButtonDrawable(getResources().getDrawable(R.drawable.dns_focus_bg));
            }
        });
        serverListText.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View view) {
                // Two or more servers open the popup, a single server is picked directly, and an
                // empty list only logs its size.
                if (dnsList != null && dnsList.size() > 1) {
                    showServerPopup(dnsList, view);
                } else {
                    if (dnsList != null && dnsList.size() == 1) {
                        serverListText.setText("" + dnsList.get(0).getName());
                        selectedDns = dnsList.get(0);
                    }
                    Log.e(logTag, "onClick: " + dnsList.size());
                }

            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onClick(View v) {
                passwordMatcher = passwordPattern.matcher(passwordInput.getText().toString());
                if (appConfig != null && appConfig.getAppMode() != null) {
                    // In these two modes the typed URL is ignored; login goes to selectedDns, and
                    // the empty second argument makes startLogin use its address.
                    if (appConfig.getAppMode().equalsIgnoreCase("CodeLogin") || appConfig.getAppMode().equalsIgnoreCase("Xstream")) {

                        if (usernameInput.getText().toString().isEmpty()) {
                            usernameInput.setError(getString(R.string.enter_username));
                        } else if (passwordInput.getText().toString().isEmpty()) {
                            passwordInput.setError(getString(R.string.enter_pwd));
                        } else if (selectedDns != null) {
                            startLogin(selectedDns, "");
                        } else {
                            UiUtils.showErrorToast(context, getString(R.string.str_please_choose_server));
                        }

                    } else {
                        if (urlInput.getText().toString().isEmpty()) {
                            urlInput.setError(getString(R.string.str_login_url));
                        } else if (usernameInput.getText().toString().isEmpty()) {
                            usernameInput.setError(getString(R.string.enter_username));
                        } else if (passwordInput.getText().toString().isEmpty()) {
                            passwordInput.setError(getString(R.string.enter_pwd));
                        } else {
                            String urlInput2 = urlInput.getText().toString().trim();
                            if (!urlInput2.contains("http://")&&!urlInput2.contains("https://")){
                                urlInput2 = "http://" + urlInput2;
                            }
                            resolvedUrl = urlInput2;

                            startLogin(selectedDns, resolvedUrl.replace("/player_api.php", ""));
                        }
                    }
                }
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a new config request on the shared thread pool, and its result
        // replaces dnsList and appConfig.
        fetchDnsList();
    }

    @SuppressLint("StaticFieldLeak")
    public final void startLogin(DnsServer selectedDns, String mUrl) {
        // An empty URL means "use the chosen server's address", so selectedDns must be non-null on
        // that path.
        if (mUrl.isEmpty()) {
            loginToServer(selectedDns.getDns());
        } else {
            loginToServer(mUrl);
        }
    }

    public final String getTrimmedPassword() {
        return passwordInput.getText().toString().trim();
    }

    public final String getTrimmedUsername() {
        return usernameInput.getText().toString().trim();
    }


    /**
     * Returns true after filling the form from the first saved login whose URL equals the given
     * one, ignoring case; returns false when nothing is saved or nothing matches, leaving the form
     * untouched.
     */
    public boolean fillSavedLogin(LoginDetails loginModel) {
        ArrayList<LoginDetails> savedLogins = MyApplication.getInstance().getSettings().getLoginDetails();
        if (savedLogins == null || savedLogins.isEmpty()) {
            return false;
        }
        for (int i = 0; i < savedLogins.size(); i++) {
            LoginDetails savedLogin = savedLogins.get(i);
            if (savedLogin.getUrl().equalsIgnoreCase(loginModel.getUrl())) {
                serverListText.setText(savedLogin.getServerName());
                usernameInput.setText(savedLogin.getUsername());
                passwordInput.setText(savedLogin.getPassword());
                urlInput.setText(savedLogin.getUrl());
                return true;
            }
        }
        return false;
    }


    public final void loginToServer(String mUrl) {
        // baseUrl is set before the request starts so onResponse can store it in the Account; a
        // second login started before the first one answers overwrites it.
        baseUrl = mUrl;
        ApiRequestTask apiRequestTask = new ApiRequestTask(context, ApiRequestTask.REQUEST_POST, mUrl + "/player_api.php", null, loginCallback);
        apiRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


}
