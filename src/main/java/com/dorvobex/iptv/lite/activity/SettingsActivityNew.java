/*
 * Runs the settings screen: a five-column menu of tiles whose clicks either open dialogs that read
 * and write the app's shared settings object, or put a fragment in the container in place of the
 * menu. onCreate builds the menu and attaches one adapter to either the leanback grid or the plain
 * RecyclerView, chosen by the stored layout preference. replaceFragment hides both lists, and
 * onBackPressed shows again whichever list holds the adapter. currentFragment is the shared state
 * behind this: null means the menu is showing, and both onBackPressed and onKeyDown branch on it.
 * Account data is read from the database on AsyncTask pool threads and written into views in
 * onPostExecute on the main thread, and logout clears the stored tables before restarting at the
 * login screen.
 */
package com.dorvobex.iptv.lite.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;
import app.tv.adapters.CategoryRadioAdapter;
import app.tv.adapters.ExtensionAdapter;
import app.tv.adapters.PopupAdapter;
import app.tv.adapters.RefreshMenuAdapter;
import app.ui.dialog.CustomDialogs;
import app.ui.dialog.DialogCallback;
import app.ui.dialog.RefreshListener;
import app.catchup.ui.ParentalControlFragment;
import app.catchup.ui.RefreshNowFragment;
import app.catchup.ui.TimeZoneFragment;
import app.catchup.ui.UpdateFragment;
import app.catchup.ui.WeatherFragment;
import app.util.AppFlags;
import app.util.AppRestarter;
import app.model.Account;
import app.model.CategoryItem;
import app.model.ListItem;
import app.model.MenuItem;
import app.model.UpdateInfo;
import app.util.UiUtils;

import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.night.lite.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsActivityNew extends BaseActivity {
    /**
     * Two alternative holders for the same menu adapter: onCreate attaches settingsAdapter to only
     * one of them and hides the other, and onBackPressed uses that attachment to choose which one
     * to show again.
     */
    public VerticalGridView verticalGrid;
    public RecyclerView recyclerView;
    public BrowseFrameLayout fragmentContainer;

    /**
     * Holds MenuItem objects under the ListItem type; the click handler casts each one back to
     * MenuItem to read its id, so anything added here must be a MenuItem.
     */
    public ArrayList<ListItem> settingsItems;
    public RefreshMenuAdapter settingsAdapter;

    /**
     * The fragment now in fragmentContainer, or null while the menu is showing; onBackPressed and
     * the DPAD_UP branch of onKeyDown test it to choose between fragment handling and menu
     * behaviour.
     */
    public Fragment currentFragment;

    /**
     * Set to the activity itself in onCreate and used by every dialog, adapter and inflater here,
     * so none of the dialog methods may run before onCreate.
     */
    public Context context;
    public AppDatabase database;
    /**
     * Read from the application once in the constructor, before onCreate runs; it can be null,
     * which is why the P2P menu check tests it first.
     */
    public UpdateInfo appConfig;
    public CategoryRadioAdapter languageAdapter;
    /**
     * Written by both the account info task and the stream format task on their background threads
     * and read in their onPostExecute; each load replaces the previous value.
     */
    public Account accountInfo;
    public ExtensionAdapter streamFormatAdapter;
    /**
     * Only the latest player popup is kept here, so showPlayerPopup can dismiss an open one before
     * it creates the next.
     */
    public PopupWindow popupWindow;
    public String subtitle;
    /**
     * Static, so it survives across instances of this activity; loadLanguages overwrites it only
     * when a language code matches the stored one, and showLanguageDialog scrolls to it.
     */
    public static int languageIndex = 0;
    /**
     * Set when a language row is picked and handed to the restart dialog on OK; it is not reset
     * when the dialog opens again.
     */
    public String selectedLanguageCode = "";

    public TextView titleView;
    public ImageView backArrow;
    /**
     * Also used as the fragment tag in replaceFragment's transaction.
     */
    public String currentTitle = "";
    /**
     * Adapter position of the highlighted tile. Only the leanback grid's selection listener
     * updates it, so it stays -1 while the RecyclerView layout is in use.
     */
    public int focusedPosition = -1;

    public SettingsActivityNew() {
        this.appConfig = MyApplication.getConfig();
    }

    /**
     * Formats a byte-rate total with two decimals and switches to MB/s only when value divided by
     * 1024 is strictly above 1. For example, 2048 gives 2.00 MB/s. For 1024 the quotient is
     * exactly 1.0, so it takes the else branch and prints 1024.00 KB/s, and 512 prints 512.00
     * KB/s. In the KB/s branch the undivided value is printed.
     */
    public final String formatSpeed(long value) {
        String speed;
        DecimalFormat df = new DecimalFormat("0.00");
        double divValue = value / 1024.0;
        if (divValue > 1.0) {
            speed = df.format(divValue) + " MB/s";
        } else {
            speed = df.format(value) + " KB/s";
        }
        return speed;
    }



    /**
     * Builds the language list from a HashMap, so the row order follows the map's iteration order,
     * not the order of the put calls. languageIndex is taken from that same order, so the scroll
     * in showLanguageDialog lands on the row whose code equals the stored language code.
     */
    public final ArrayList<CategoryItem> loadLanguages() {
        Map<String, String> languageMap = new HashMap<>();
        languageMap.put("English", "en");
        languageMap.put("French", "fr");
        languageMap.put("Spanish", "es");
        languageMap.put("Chinese", "zh");
        languageMap.put("Arabic", "ar");
        languageMap.put("Portuguese", "pt");
        languageMap.put("German", "de");

        // The names are copied into a list once, so the index i used for languageIndex and the
        // position of each row come from the same sequence.
        List<String> languageNames = new ArrayList<>(languageMap.keySet());
        ArrayList<CategoryItem> categoryItems = new ArrayList<>();

        for (int i = 0; i < languageNames.size(); i++) {
            CategoryItem item = new CategoryItem();
            item.setName(languageNames.get(i));
            item.setCode(languageMap.get(languageNames.get(i)));
            // If no code matches, languageIndex keeps whatever value it already held.
            if (MyApplication.getInstance().getSettings().getLanguageCode().equals(item.getCode())) {
                languageIndex = i;
            }
            categoryItems.add(item);
        }
        return categoryItems;
    }

    /**
     * Shows the two player labels and a close entry under the clicked row. index chooses which
     * setting a pick writes: 0 is live TV, 1 movies, 2 series, 3 EPG and 4 catch-up, matching the
     * calls in showPlayerSelectionDialog. The picked label is written into textView.
     */
    public final void showPlayerPopup(final TextView textView, final int index, View view) {
        // Only one popup exists at a time; an open one is dismissed before it is replaced.
        if (popupWindow != null)
            popupWindow.dismiss();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.layout_popup_player, null);


        RecyclerView recyclerView1 = popupView.findViewById(R.id.recycler_popup);
        recyclerView1.setLayoutManager(new LinearLayoutManager(context));

        int width = (int) getResources().getDimension(R.dimen.popup_dialog_width);
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;


        // The true argument makes the window focusable, so D-pad keys reach its list and not the
        // dialog behind it.
        popupWindow = new PopupWindow(popupView, width, height, true);

        final ArrayList<String> items = new ArrayList<>();
        popupView.requestFocus();

        items.add(getString(R.string.vlc_player));
        items.add(getString(R.string.exo_player));
        items.add(getString(R.string.popup_close));

        popupWindow.setFocusable(true);
        recyclerView1.setAdapter(new PopupAdapter(context, items, new PopupAdapter.PopupItemListener() {
            @Override
            public void onItemClick(PopupAdapter.PopupViewHolder popupViewHolder, int position) {
                String data = items.get(position);
                // The close entry matches neither label, so it skips the setting writes and only
                // dismisses the popup.
                if (data.equals(getString(R.string.vlc_player)) || data.equals(getString(R.string.exo_player))) {
                    Log.e("SettingsActivityNew", "onClick: " + data);
                    // The readers and Reset use the literal name, whatever the label's language.
                    String player = data.equals(getString(R.string.exo_player)) ? "ExoPlayer" : "VLC";
                    if (index == 0) {
                        MyApplication.getInstance().getSettings().setPlayerForLiveTv(player);
                        textView.setText(data);
                    } else if (index == 1) {
                        MyApplication.getInstance().getSettings().setPlayerForMovie(player);
                        textView.setText(data);
                    } else if (index == 2) {
                        textView.setText(data);
                        MyApplication.getInstance().getSettings().setPlayerForSeries(player);
                    } else if (index == 3) {
                        MyApplication.getInstance().getSettings().setPlayerForEpg(player);
                        textView.setText(data);
                    } else if (index == 4) {
                        MyApplication.getInstance().getSettings().setPlayerForCatchup(player);
                        textView.setText(data);
                    }
                    popupWindow.dismiss();
                }
                popupWindow.dismiss();
            }
        }));

        if (popupWindow != null) {
            // Placed at the clicked view's left edge and bottom, in the coordinates
            // UiUtils.getViewRect returns, so the list opens just under the row.
            popupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT,
                    UiUtils.getViewRect(view).left, UiUtils.getViewRect(view).bottom);
        }
    }

    /**
     * Puts a fragment in the container and hides both menu lists. The case numbers are not menu
     * ids: menu id 5 reaches case 1 through the parental dialogs, id 7 goes to case 5, id 10 to
     * case 6, id 6 to case 7 and id 11 to case 8. Any other number finishes the activity.
     */
    public void replaceFragment(int i) {
        Log.e("SettingsActivityNew", "replacefragment: called" + i);
        verticalGrid.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        fragmentContainer.setVisibility(View.VISIBLE);

        Fragment fragment = null;

        switch (i) {
            case 1:
                // Each case except the update one first queues a pop for every back stack entry
                // before it replaces the fragment.
                popBackStack();
                currentTitle = context.getResources().getString(R.string.parental_control);
                fragment = ParentalControlFragment.newInstance("", "");

                break;

            case 5:
                popBackStack();
                currentTitle = context.getResources().getString(R.string.str_refresh);
                fragment = RefreshNowFragment.newInstance("", "");

                break;

            case 6:
                popBackStack();
                currentTitle = context.getResources().getString(R.string.str_change_weather_location);
                fragment = WeatherFragment.newInstance("", "");

                break;

            case 7:
                popBackStack();
                currentTitle = context.getResources().getString(R.string.change_time_zone);
                fragment = TimeZoneFragment.newInstance("", "");

                break;

            case 8:
                // Unlike the other cases, the update case does not pop the back stack first.
                currentTitle = context.getResources().getString(R.string.dialog_update);
                fragment = UpdateFragment.newInstance("", "");

                break;

            default:
                // Runs after both lists were hidden, so an unknown number closes the screen rather
                // than leaving it blank.
                finish();
                return;
        }

        // Stored before the commit, so onBackPressed and onKeyDown see the new fragment at once.
        currentFragment = fragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The title string is also the fragment tag.
        transaction.replace(R.id.fragment_container, currentFragment, currentTitle);
        transaction.commit();

        titleView.setText(currentTitle);
    }

    /**
     * Called by ParentalControlFragment once its view is inflated. replaceFragment has already
     * shown the container and set the title, so nothing more is needed here.
     */
    public void onFragmentViewCreated() {
    }

    /**
     * popBackStack only queues the pop, so the entry count read in the loop condition does not
     * drop while the loop runs. One pop request is queued for each entry present when the loop
     * starts.
     */
    public void popBackStack() {
        for (int entry = 0; entry < getSupportFragmentManager().getBackStackEntryCount(); entry++) {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onBackPressed() {
        // Only the five fragment types that replaceFragment creates are handled here; with
        // anything else the default back action leaves the activity.
        if (currentFragment != null && (currentFragment instanceof UpdateFragment ||
                currentFragment instanceof ParentalControlFragment ||
                currentFragment instanceof RefreshNowFragment ||
                currentFragment instanceof TimeZoneFragment ||
                currentFragment instanceof WeatherFragment)) {
            // Clearing currentFragment puts onKeyDown back into menu mode. The fragment stays in
            // the manager; only its container is hidden.
            currentFragment = null;
            fragmentContainer.setVisibility(View.GONE);
            currentTitle = getResources().getString(R.string.settings);
            titleView.setText(currentTitle);

            // This picks the view that onCreate gave the adapter, not the current setting. The
            // device option dialog can change the setting while the activity is open.
            if (verticalGrid.getAdapter() == settingsAdapter) {
                verticalGrid.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stores the current time in milliseconds under lastUpdate. commit writes synchronously on the
     * calling thread, unlike apply.
     */
    public void saveLastUpdate(SharedPreferences prefs) {
        Calendar cal = Calendar.getInstance();
        prefs.edit().putLong("lastUpdate", cal.getTimeInMillis()).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_new);

        // Must be set before the menu adapter and the dialogs below use it.
        context = SettingsActivityNew.this;
        database = AppDatabase.getInstance(this);

        fragmentContainer = findViewById(R.id.fragment_container);
        verticalGrid = findViewById(R.id.vg_settings);
        recyclerView = findViewById(R.id.rcy_settings);
        titleView = findViewById(R.id.title_tv);
        backArrow = findViewById(R.id.image_backArrow);
        titleView.setText(R.string.settings);
        // The on-screen arrow takes the same path as the back key.
        backArrow.setOnClickListener(view -> onBackPressed());

        // Menu ids are not in list order. They are the keys the click switch uses, so the optional
        // P2P tile can be inserted without moving any action. For example, with P2P shown the
        // parental control tile sits at position 6 but still has id 5; without P2P it sits at
        // position 5.
        settingsItems = new ArrayList<>();
        settingsItems.add(new MenuItem.MenuItemBuilder()
                .setIcon(R.drawable.ic_user_info)
                .setTitle(getResources().getString(R.string.str_account_info))
                .setId(0)
                .build());

        settingsItems.add(new MenuItem.MenuItemBuilder()
                .setIcon(R.drawable.ic_stream_video)
                .setTitle(getResources().getString(R.string.stream_format))
                .setId(1)
                .build());
        settingsItems.add(new MenuItem.MenuItemBuilder()
                .setIcon(R.drawable.ic_video_player)
                .setTitle(getResources().getString(R.string.player_selection))
                .setId(2)
                .build());
        settingsItems.add(new MenuItem.MenuItemBuilder()
                .setIcon(R.drawable.ic_timer)
                .setTitle(getResources().getString(R.string.time_format))
                .setId(3)
                .build());
        settingsItems.add(new MenuItem.MenuItemBuilder()
                .setIcon(R.drawable.ic_change_language)
                .setTitle(getResources().getString(R.string.change_language))
                .setId(4)
                .build());
        // The P2P tile appears only when the device is not low on memory, the config was loaded,
        // and its P2P flag equals true ignoring case.
        if (!MyApplication.isLowMemoryDevice() && appConfig != null && appConfig.getP2pEnabled().equalsIgnoreCase("true")) {
            settingsItems.add(new MenuItem.MenuItemBuilder()
                    .setIcon(R.drawable.ic_p2p_icon)
                    .setTitle(getResources().getString(R.string.p2p_settings))
                    .setId(8)
                    .build());
        }
        settingsItems.add(new MenuItem.MenuItemBuilder()
                .setIcon(R.drawable.ic_parental)
                .setTitle(getResources().getString(R.string.parental_control))
                .setId(5)
                .build());

        settingsItems.add(new MenuItem.MenuItemBuilder()
                .setIcon(R.drawable.ic_timeformat)
                .setTitle(getResources().getString(R.string.change_time_zone))
                .setId(6)
                .build());
        settingsItems.add(new MenuItem.MenuItemBuilder()
                .setIcon(R.drawable.ic_mobile_tv)
                .setTitle(getResources().getString(R.string.device_options))
                .setId(9)
                .build());

        settingsItems.add(new MenuItem.MenuItemBuilder()
                .setIcon(R.drawable.ic_weather)
                .setTitle(getResources().getString(R.string.str_change_weather_location))
                .setId(10)
                .build());
        settingsItems.add(new MenuItem.MenuItemBuilder()
                .setIcon(R.drawable.ic_refresh)
                .setTitle(getResources().getString(R.string.str_refresh))
                .setId(7)
                .build());

        settingsItems.add(new MenuItem.MenuItemBuilder()
                .setIcon(R.drawable.ic_check_update)
                .setTitle(getResources().getString(R.string.str_check_updates))
                .setId(11)
                .build());

        // The click switch dispatches on the tile's id, which it looks up by position in
        // settingsItems.
        settingsAdapter = new RefreshMenuAdapter(context, "REQ_FOR_SETTINGS_ITEMS", settingsItems, new RefreshMenuAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                switch (((MenuItem) settingsItems.get(position)).getId()) {
                    case 0:
                        showAccountInfoDialog();
                        break;

                    case 1:
                        showStreamFormatDialog();
                        break;

                    case 2:
                        showPlayerSelectionDialog();
                        break;

                    case 3:
                        showTimeFormatDialog(context);
                        break;

                    case 4:
                        showLanguageDialog();
                        break;

                    case 5:
                        showParentalControlDialog();
                        break;

                    case 6:
                        showTimeZoneFragment();
                        break;

                    case 7:
                        replaceFragment(5);
                        break;

                    case 8:
                        showP2pDialog();
                        break;

                    case 9:
                        showDeviceOptionDialog();
                        break;

                    case 10:
                        replaceFragment(6);
                        break;

                    case 11:
                        showUpdateFragment();
                        break;
                }
            }
        });

        View viewToFocus;
        // The stored layout preference picks either the leanback grid for TV or a list with a
        // GridLayoutManager; both are five columns wide. For the menu the preference is read only
        // here.
        if (MyApplication.getInstance().getSettings().isWantedLayout()) {
            verticalGrid.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            verticalGrid.setAdapter(settingsAdapter);
            verticalGrid.setNumColumns(5);
            verticalGrid.setVerticalSpacing(5);
            verticalGrid.setHorizontalSpacing(10);

            viewToFocus = verticalGrid;
            // Tracks the highlighted tile, so onKeyDown can tell whether focus is on the top row.
            verticalGrid.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                @Override
                public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                    super.onChildViewHolderSelected(parent, child, position, subposition);
                    focusedPosition = position;
                }
            });
        } else {
            verticalGrid.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // No selection listener is set in this branch, so focusedPosition stays -1.
            recyclerView.setLayoutManager(new GridLayoutManager(context, 5, RecyclerView.VERTICAL, false));
            recyclerView.setAdapter(settingsAdapter);

            viewToFocus = recyclerView;
        }
        // Focus goes to whichever list was made visible, so D-pad navigation starts in the menu.
        viewToFocus.requestFocus();
    }

    public final void showTimeZoneFragment() {
        replaceFragment(7);
    }

    public final void showUpdateFragment() {
        replaceFragment(8);
    }

    /**
     * Opens a full-screen dialog and fills it after the stored account is read on a pool thread.
     * The dialog shows at once with the layout's own texts, which onPostExecute overwrites; if no
     * account is stored, they stay as they are.
     */
    public final void showAccountInfoDialog() {
        final Dialog dialog = new Dialog(context, (R.style.ThemeDialog));
        dialog.setContentView(R.layout.dialog_account_info);

        TextView txtUsername = dialog.findViewById(R.id.txt_username);
        TextView txtAccountStatus = dialog.findViewById(R.id.txt_account_status);
        TextView txtExpiryDate = dialog.findViewById(R.id.txt_expiry_date);
        TextView txtIsTrial = dialog.findViewById(R.id.txt_istrial);
        TextView txtActiveCons = dialog.findViewById(R.id.txt_active);
        TextView txtCreateAt = dialog.findViewById(R.id.txt_createat);
        TextView txtMaxConnection = dialog.findViewById(R.id.txt_max_connection);
        TextView btnCancel = dialog.findViewById(R.id.btn_cancel);
        TextView btnLogout = dialog.findViewById(R.id.btn_logout);

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnLogout.setOnClickListener(v -> {
            // Logout asks for confirmation first. Only onPositive clears anything; onNegative does
            // nothing here.
            CustomDialogs.showRefreshDataWarning(context, getResources().getString(R.string.str_logout_warning), new RefreshListener() {
                @Override
                public void onPositive(Dialog warningDialog) {
                    // The flag is cleared and the account dialog closed before the deletion task
                    // starts.
                    AppFlags.isLoggedIn = false;
                    dialog.dismiss();
                    new LogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                @Override
                public void onNegative(Dialog warningDialog) {

                }
            });
        });
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> getUserInfoTask = new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                accountInfo = database.getFavoriteDao().getAccount();
                return null;
            }

            @Override
            public void onCancelled(Void aVoid) {
                super.onCancelled(aVoid);
                UiUtils.showErrorMessage(context, getString(R.string.str_something_went_wrong));
                dialog.dismiss();
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (accountInfo != null) {
                    txtUsername.setText(accountInfo.getUsername() + "");
                    txtUsername.setSelected(true);
                    txtAccountStatus.setText(accountInfo.getStatus() + "");
                    // The expiry arrives as text: both the word null and an empty string show a
                    // dash instead of a formatted date.
                    if (accountInfo.getExpDate().equals("null") || accountInfo.getExpDate().equals("")) {
                        txtExpiryDate.setText("-");
                    } else {
                        txtExpiryDate.setText(AppRestarter.formatDate(accountInfo.getExpDate()) + "");
                    }
                    // Only the exact text 0 shows no; any other value shows yes.
                    txtIsTrial.setText(accountInfo.getIsTrial().equals("0") ? R.string.dialog_no : R.string.dialog_yes);
                    txtActiveCons.setText(accountInfo.getActiveCons() + "");
                    txtCreateAt.setText(AppRestarter.formatDate(accountInfo.getCreatedAt()) + "");
                    txtMaxConnection.setText(accountInfo.getMaxConnections() + "");
                }
            }
        };

        // Runs on the shared thread pool, not the serial default executor, so it does not wait
        // behind other AsyncTasks.
        getUserInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Set after setContentView so the dialog fills the screen; every dialog here does the same
        // before show.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    /**
     * Deletes the stored account and the cached user data, then restarts at the login screen. The
     * six deletions run in order on a pool thread. The settings cache clear and the navigation run
     * afterwards on the main thread.
     */
    public class LogoutTask extends AsyncTask<String, String, String> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... strings) {
            database.getFavoriteDao().deleteAccounts();
            database.getFavoriteDao().deleteFavorites();
            database.getFavoriteDao().deleteRecents();
            database.getFavoriteDao().deleteHistory();
            database.getFavoriteDao().deleteCategories();
            database.getFavoriteDao().deleteChannels();
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
            MyApplication.getInstance().getSettings().clearCaches();
            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            // finishAffinity closes this activity and the ones below it in the task, so back does
            // not return to screens from the logged-out session.
            finishAffinity();
        }
    }

    /**
     * Lets the user switch between the TV and mobile layouts. Each radio change saves the choice
     * at once; there is no OK button, and cancel only closes. The open settings menu keeps the
     * list it was built with.
     */
    public final void showDeviceOptionDialog() {
        final Dialog dialog = new Dialog(context, R.style.ThemeDialog);
        dialog.setContentView(R.layout.dialog_device_option);
        RadioGroup radioGroup = dialog.findViewById(R.id.radioGroup);

        RadioButton tvRb = dialog.findViewById(R.id.rd_tv);
        RadioButton mobileRb = dialog.findViewById(R.id.rd_mobile);
        TextView txtDesc = dialog.findViewById(R.id.txt_device_detect_desc);

        TextView txtCancel = dialog.findViewById(R.id.btn_cancel);
        // The dialog opens on the current preference: true checks TV and false checks mobile.
        if (MyApplication.getInstance().getSettings().isWantedLayout()) {
            tvRb.setChecked(true);
            mobileRb.setChecked(false);
            txtDesc.setText(getResources().getString(R.string.device_type_tv_desc));
        } else {
            tvRb.setChecked(false);
            mobileRb.setChecked(true);
            txtDesc.setText(getResources().getString(R.string.device_type_mobile_desc));
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                radioGroup.check(checkedId);
                // Reads the TV button after the change, so checking the mobile button, or any
                // other id, stores false.
                if (tvRb.isChecked()) {
                    MyApplication.getInstance().getSettings().setWantedLayout(true);
                    txtDesc.setText(getResources().getString(R.string.device_type_tv_desc));
                } else {
                    MyApplication.getInstance().getSettings().setWantedLayout(false);
                    txtDesc.setText(getResources().getString(R.string.device_type_mobile_desc));
                }
            }
        });
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    /**
     * Lets the user choose a language and restart. Picking a row only records its code in
     * selectedLanguageCode; nothing is saved until OK hands that code to the restart dialog.
     */
    public final void showLanguageDialog() {

        Dialog dialog = new Dialog(context, (R.style.ThemeDialog));
        dialog.setContentView(R.layout.dialog_language_change);

        VerticalGridView verticalGridView = dialog.findViewById(R.id.language_vg);
        RecyclerView recyclerView = dialog.findViewById(R.id.recycler_sf);

        TextView btnOk = dialog.findViewById(R.id.sp_btn_ok);
        TextView btnCancel = dialog.findViewById(R.id.sp_btn_cancel);

        // Captured before the dialog opens, so Cancel can write it back.
        String savedlanguage = MyApplication.getInstance().getSettings().getLanguageCode();
        // Also refreshes languageIndex, which the scroll below uses.
        ArrayList<CategoryItem> languages = loadLanguages();

        languageAdapter = new CategoryRadioAdapter(context, languages, new CategoryRadioAdapter.OnCategorySelectedListener() {
            @Override
            public void onItemSelected(CategoryItem category) {
                // The returned code is not used; only the picked code is kept.
                MyApplication.getInstance().getSettings().getLanguageCode();
                selectedLanguageCode = category.getCode();
            }
        });

        btnCancel.setOnClickListener(view -> {
            dialog.dismiss();
            MyApplication.getInstance().getSettings().setLanguageCode(savedlanguage);
        });

        btnOk.setOnClickListener(view -> {
            dialog.dismiss();
            // The code passed is the one from the row picked last in any language dialog, since
            // the field keeps its value between openings.
            CustomDialogs.showRestartDialog(context, selectedLanguageCode);
        });

        // The same layout preference as the menu decides which list is shown; the other list is
        // hidden.
        if (MyApplication.getInstance().getSettings().isWantedLayout()) {
            if (verticalGridView.getVisibility() == View.GONE) {
                verticalGridView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
            verticalGridView.setAdapter(languageAdapter);
            verticalGridView.setNumColumns(1);
            verticalGridView.requestFocus();
            if (languageIndex != -1) {
                verticalGridView.scrollToPosition(languageIndex);
            }
        } else {
            if (recyclerView.getVisibility() == View.GONE) {
                recyclerView.setVisibility(View.VISIBLE);
                verticalGridView.setVisibility(View.GONE);
            }
            recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
            recyclerView.setAdapter(languageAdapter);
            recyclerView.requestFocus();
            if (languageIndex != -1) {
                recyclerView.scrollToPosition(languageIndex);
            }
        }
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    /**
     * Shows transfer totals and a P2P toggle. Each total goes through formatSpeed, and the
     * checkbox saves the flag on every change.
     */
    @SuppressLint("SetTextI18n")
    public final void showP2pDialog() {
        final Dialog dialog = new Dialog(context, R.style.ThemeDialog);
        dialog.setContentView(R.layout.dialog_p2p_enable);
        CheckBox p2p_tick = dialog.findViewById(R.id.p2p_textview);
        TextView txtHttp = dialog.findViewById(R.id.txt_http_download);
        TextView txtP2pUpload = dialog.findViewById(R.id.txt_p2p_upload);
        TextView txtP2pDownload = dialog.findViewById(R.id.txt_p2p_download);
        TextView txtBtnCancel = dialog.findViewById(R.id.sp_btn_cancel);
        LinearLayout httpLayout = dialog.findViewById(R.id.layout_http);
        LinearLayout p2pUploadLayout = dialog.findViewById(R.id.p2p_upload_layout);
        LinearLayout p2pDownloadLayout = dialog.findViewById(R.id.p2p_download_layout);
        // A zero upload total hides the upload row; otherwise a zero download total hides the
        // download row. When both totals are non-zero, both rows keep the visibility set in the
        // layout.
        if (MyApplication.getInstance().getSettings().getTotalP2pUpload() == 0) {
            p2pUploadLayout.setVisibility(View.GONE);
            p2pDownloadLayout.setVisibility(View.VISIBLE);
        } else if (MyApplication.getInstance().getSettings().getTotalP2pDownload() == 0) {
            p2pDownloadLayout.setVisibility(View.GONE);
            p2pUploadLayout.setVisibility(View.VISIBLE);
        }
        txtHttp.setText(formatSpeed(MyApplication.getInstance().getSettings().getTotalHttpDownload()));
        txtP2pUpload.setText(formatSpeed(MyApplication.getInstance().getSettings().getTotalP2pUpload()));
        txtP2pDownload.setText(formatSpeed(MyApplication.getInstance().getSettings().getTotalP2pDownload()));
        p2p_tick.setChecked(MyApplication.getInstance().getSettings().isP2pEnable());
        p2p_tick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Re-applies the state the change reported, swaps the button drawable, then stores
                // the new flag.
                p2p_tick.setChecked(buttonView.isChecked());
                p2p_tick.setButtonDrawable(getResources().getDrawable(R.drawable.dns_focus_bg));
                MyApplication.getInstance().getSettings().setP2pEnable(p2p_tick.isChecked());

            }
        });

        txtBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    /**
     * With no password stored, opens the dialog to set one and stops there. Otherwise it asks for
     * the password, then on success opens the category chooser, and only a positive result there
     * opens the parental fragment through replaceFragment(1).
     */
    public final void showParentalControlDialog() {
        String controlPassword = MyApplication.getInstance().getSettings().getParentalControlPassword();
        // A null password and an empty one both count as none set.
        if (controlPassword == null || controlPassword.isEmpty()) {
            CustomDialogs.showParentalPasswordAddDialog(context, new DialogCallback() {
                @Override
                public void onNegative(Dialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onPositive(Dialog dialog) {
                    dialog.dismiss();
                }
            }, "");
        } else {
            CustomDialogs.showParentalPasswordAskDialog(context, new DialogCallback() {
                @Override
                public void onNegative(Dialog dialog) {

                }

                @Override
                public void onPositive(Dialog dialog) {
                    CustomDialogs.showParentalChooseCategoryDialog(context, new DialogCallback() {
                        @Override
                        public void onNegative(Dialog dialog) {

                        }

                        @Override
                        public void onPositive(Dialog dialog) {
                            replaceFragment(1);
                        }
                    });

                }
            });
        }
    }

    /**
     * Shows the player for each of the five content types. Clicking a label opens showPlayerPopup
     * with that row's index, 0 to 4, and the popup writes that setting and updates the same label.
     */
    public final void showPlayerSelectionDialog() {
        Dialog dialog = new Dialog(context, (R.style.ThemeDialog));
        dialog.setContentView(R.layout.dialog_player_selection);

        TextView liveTvTextView = dialog.findViewById(R.id.txt_livetv);
        TextView moviesTextView = dialog.findViewById(R.id.txt_movies);
        TextView seriesTextView = dialog.findViewById(R.id.txt_series);
        TextView epgTextView = dialog.findViewById(R.id.txt_epg);
        TextView catchupTextView = dialog.findViewById(R.id.txt_catchup);
        TextView btnReset = dialog.findViewById(R.id.btn_player_selection_reset);
        TextView btnCancel = dialog.findViewById(R.id.btn_player_selection_cancel);

        btnCancel.setOnClickListener(view -> dialog.dismiss());

        // Reset writes the literal ExoPlayer name to all five settings, shows the localised label
        // on each row, and closes the dialog.
        btnReset.setOnClickListener(view -> {
            MyApplication.getInstance().getSettings().setPlayerForLiveTv("ExoPlayer");
            MyApplication.getInstance().getSettings().setPlayerForMovie("ExoPlayer");
            MyApplication.getInstance().getSettings().setPlayerForSeries("ExoPlayer");
            MyApplication.getInstance().getSettings().setPlayerForEpg("ExoPlayer");
            MyApplication.getInstance().getSettings().setPlayerForCatchup("ExoPlayer");
            liveTvTextView.setText(getResources().getString(R.string.exo_player));
            moviesTextView.setText(getResources().getString(R.string.exo_player));
            seriesTextView.setText(getResources().getString(R.string.exo_player));
            epgTextView.setText(getResources().getString(R.string.exo_player));
            catchupTextView.setText(getResources().getString(R.string.exo_player));
            dialog.dismiss();
        });
        // Each stored value is matched with contains on the literal player name, and anything
        // without it shows the other label.
        liveTvTextView.setText(MyApplication.getInstance().getSettings().getPlayerForLiveTv().contains("ExoPlayer") ? getResources().getString(R.string.exo_player) : getResources().getString(R.string.vlc_player));
        moviesTextView.setText(MyApplication.getInstance().getSettings().getPlayerForMovie().contains("ExoPlayer") ? getResources().getString(R.string.exo_player) : getResources().getString(R.string.vlc_player));
        seriesTextView.setText(MyApplication.getInstance().getSettings().getPlayerForSeries().contains("ExoPlayer") ? getResources().getString(R.string.exo_player) : getResources().getString(R.string.vlc_player));
        epgTextView.setText(MyApplication.getInstance().getSettings().getPlayerForEpg().contains("ExoPlayer") ? getResources().getString(R.string.exo_player) : getResources().getString(R.string.vlc_player));
        catchupTextView.setText(MyApplication.getInstance().getSettings().getPlayerForCatchup().contains("ExoPlayer") ? getResources().getString(R.string.exo_player) : getResources().getString(R.string.vlc_player));

        liveTvTextView.setOnClickListener(view -> showPlayerPopup(liveTvTextView, 0, view));
        moviesTextView.setOnClickListener(view -> showPlayerPopup(moviesTextView, 1, view));
        seriesTextView.setOnClickListener(view -> showPlayerPopup(seriesTextView, 2, view));
        epgTextView.setOnClickListener(view -> showPlayerPopup(epgTextView, 3, view));
        catchupTextView.setOnClickListener(view -> showPlayerPopup(catchupTextView, 4, view));

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    /**
     * Lists the stream formats the stored account allows and stores the one picked. The account is
     * read on a pool thread, and the list is built and attached in onPostExecute, so the dialog
     * shows no rows until then.
     */
    @SuppressLint("StaticFieldLeak")
    public void showStreamFormatDialog() {
        Dialog streamFormatDialog = new Dialog(context, (R.style.ThemeDialog));
        streamFormatDialog.setContentView(R.layout.dialog_stream_format);
        VerticalGridView verticalGridView = streamFormatDialog.findViewById(R.id.vg_stream_format);
        RecyclerView recyclerView = streamFormatDialog.findViewById(R.id.rcy_stream_format);

        TextView btnOk = streamFormatDialog.findViewById(R.id.sp_btn_ok);
        TextView btnSubmit = streamFormatDialog.findViewById(R.id.btn_submit);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen row was stored when it was clicked; this redraws the list and closes.
                if (streamFormatAdapter != null) streamFormatAdapter.notifyDataSetChanged();
                streamFormatDialog.dismiss();
            }
        });

        // Submit only closes the dialog; the pick was already stored when the row was clicked.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                streamFormatDialog.dismiss();
            }
        });
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> getAccountInfoTask = new AsyncTask<Void, Void, Void>() {
            // Filled on the worker thread and read in onPostExecute; AsyncTask makes the
            // background writes visible to the main thread.
            public List<String> formats = new ArrayList<>();

            @Override
            public Void doInBackground(Void... voids) {
                accountInfo = database.getFavoriteDao().getAccount();
                // Without a stored account the list stays empty, and onPostExecute attaches
                // nothing.
                if (accountInfo == null) return null;
                // The allowed formats come as one comma-separated string; for example, m3u8,ts
                // becomes two rows. split does not trim, so each part is kept exactly as written.
                String[] allowedFormats = accountInfo.getAllowedOutputFormats().split(",");
                formats.addAll(Arrays.asList(allowedFormats));
                return null;
            }

            @Override
            public void onCancelled(Void aVoid) {
                super.onCancelled(aVoid);
                streamFormatDialog.dismiss();
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                streamFormatAdapter = new ExtensionAdapter(context, formats, new ExtensionAdapter.OnExtensionSelectedListener() {
                    @Override
                    public void onItemSelected(int position, String formatNameString) {
                        // Dots are removed before storing, so a row labelled .ts is saved as ts.
                        MyApplication.getInstance().getSettings().setStreamFormat(formatNameString.replace(".", ""));
                    }
                });
                // The adapter is created either way but attached only when an account was found.
                if (accountInfo != null) {
                    if (MyApplication.getInstance().getSettings().isWantedLayout()) {
                        if (verticalGridView.getVisibility() == View.GONE) {
                            recyclerView.setVisibility(View.GONE);
                            verticalGridView.setVisibility(View.VISIBLE);
                        }
                        verticalGridView.setAdapter(streamFormatAdapter);
                        verticalGridView.setNumColumns(1);
                        verticalGridView.requestFocus();
                    } else {
                        if (recyclerView.getVisibility() == View.GONE) {
                            verticalGridView.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                        recyclerView.setAdapter(streamFormatAdapter);
                        recyclerView.requestFocus();
                    }
                }
            }
        };
        getAccountInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        streamFormatDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        streamFormatDialog.show();
    }

    /**
     * Shows 12-hour and 24-hour choices, preselected from the stored format. OK stores the text of
     * the chosen string resource and shows a success message; cancel only closes.
     */
    public void showTimeFormatDialog(Context c) {
        final Dialog dialog = new Dialog(c, R.style.ThemeDialog);
        dialog.setContentView(R.layout.dialog_time_format);
        TextView txtBtnOK = dialog.findViewById(R.id.btn_ok);
        TextView txtBtnCancel = dialog.findViewById(R.id.btn_cancel);
        RadioGroup radioGroup = dialog.findViewById(R.id.radioGroup);
        RadioButton hrs24Rd = dialog.findViewById(R.id.txt_24_hours);
        final RadioButton hrs12Rd = dialog.findViewById(R.id.txt_12_hours);
        // The stored value is compared, ignoring case, with the 12-hour string; any other value
        // preselects 24 hours.
        if (MyApplication.getInstance().getSettings().getTimeFormat().equalsIgnoreCase(c.getResources().getString(R.string._12_hour))) {
            hrs12Rd.setChecked(true);
            hrs24Rd.setChecked(false);
        } else {
            hrs12Rd.setChecked(false);
            hrs24Rd.setChecked(true);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                radioGroup.check(checkedId);
            }
        });
        txtBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        txtBtnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed only in the two branches where a button is checked.
                if (hrs24Rd.isChecked()) {
                    dialog.dismiss();
                    MyApplication.getInstance().getSettings().setTimeFormat(c.getResources().getString(R.string._24_hour));
                    UiUtils.showSuccessMessage(c, c.getResources().getString(R.string.str_time_format_change_successfully));
                } else if (hrs12Rd.isChecked()) {
                    dialog.dismiss();
                    MyApplication.getInstance().getSettings().setTimeFormat(c.getResources().getString(R.string._12_hour));
                    UiUtils.showSuccessMessage(c, c.getResources().getString(R.string.str_time_format_change_successfully));
                } else {
                    // Reached only when neither button is checked; the dialog stays open.
                    UiUtils.showErrorMessage(c, c.getResources().getString(R.string.str_please_select_desired_time_format));
                }
            }
        });
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    /**
     * The back key and DPAD_UP get extra handling here; other keys go straight to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Handled here, so super does not run onBackPressed a second time on key up.
                onBackPressed();
                return true;

            // Inside a fragment, the fragment's own handler decides whether focus leaves it. On
            // the menu, focus moves to the back arrow only from the top row.
            case KeyEvent.KEYCODE_DPAD_UP:
                if (currentFragment != null) {
                    if (currentFragment instanceof RefreshNowFragment) {
                        // A true result moves focus to the back arrow.
                        RefreshNowFragment refreshNowFragment = (RefreshNowFragment) currentFragment;
                        if (refreshNowFragment.handleKeyEvent(keyCode, event)) {
                            return backArrow.requestFocus();
                        }
                    } else if (currentFragment instanceof WeatherFragment) {
                        WeatherFragment weatherFragment = (WeatherFragment) currentFragment;
                        if (weatherFragment.handleKeyDown(keyCode, event)) {
                            return backArrow.requestFocus();
                        }
                    } else if (currentFragment instanceof TimeZoneFragment) {
                        TimeZoneFragment timeZoneFragment = (TimeZoneFragment) currentFragment;
                        if (timeZoneFragment.handleKey(keyCode, event)) {
                            // The attached fragment's searchView must exist by the time this
                            // runs.
                            return timeZoneFragment.searchView.requestFocus();
                        }
                    } else if (currentFragment instanceof UpdateFragment) {
                        UpdateFragment updateFragment = (UpdateFragment) currentFragment;
                        if (updateFragment.handleKeyDown(keyCode, event)) {
                            return backArrow.requestFocus();
                        }
                    }
                } else {
                    // With five columns, positions 0 to 4 make up the top row: position 3 moves
                    // focus to the arrow, while position 7 does not. This applies only in grid
                    // mode, since focusedPosition is otherwise -1.
                    if (focusedPosition >= 0 && focusedPosition < 5) {
                        backArrow.requestFocus();
                    }
                }
        }
        // Every path except the back case and an early focus return ends here, so
        // super.onKeyDown also sees that key.
        return super.onKeyDown(keyCode, event);
    }
}
