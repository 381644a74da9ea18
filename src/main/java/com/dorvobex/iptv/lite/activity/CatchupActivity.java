/*
 * Shows catch-up channel groups and their channels, and opens a catch-up player fragment for a
 * chosen channel. On start, a background task reads the current account and its cached groups. If
 * no fetch is stamped for today, the cache is empty, or its first group has no channels, the
 * categories are fetched from the server, then all live streams are downloaded, parsed, stored and
 * the groups reloaded. Choosing a group loads its channels with EPG data into a second list, and
 * choosing a channel swaps the lists for CatchupPagerFragment. Public fields carry the state
 * shared by the tasks, callbacks and key handling.
 */
package com.dorvobex.iptv.lite.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.iptv.lite.views.LiveVerticalGridView;
import com.dorvobex.night.lite.R;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.base.BaseActivity;
import app.tv.adapters.CategoryAdapter;
import app.iptv.player.core.adapter.CatchupChannelAdapter;
import app.storage.FavoritesStore;
import app.catchup.ui.CatchupPagerFragment;
import app.ui.dialog.ApiRequestTask;
import app.ui.dialog.CustomDialogs;
import app.ui.dialog.DialogCallback;
import app.ui.dialog.HttpClientHolder;
import app.model.Account;
import app.model.Channel;
import app.model.ChannelWithEpg;
import app.model.ListItem;
import app.util.UiUtils;
import app.util.MiscUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Holds two list layouts: one-column leanback grids for TV and vertical RecyclerViews otherwise.
 * onCreate picks one, and each later method checks isTvLayout again to reach the matching pair.
 */
public class CatchupActivity extends BaseActivity {

    /**
     * The player fragment while it is shown, else null; onBackPressed and onKeyDown test it to
     * decide whether keys belong to the fragment.
     */
    public Fragment currentFragment;
    public FragmentManager fragmentManager;
    /**
     * Batch buffer for saveStreamsToDatabase, kept across the parse loop and emptied after each
     * insert.
     */
    public List<Channel> pendingChannels = new ArrayList<>();
    public Account connectionInfo;
    public CatchupActivity activity;
    public BrowseFrameLayout fragmentContainer;
    public LiveVerticalGridView categoryGridView;
    public RecyclerView categoryRecyclerView;
    public LiveVerticalGridView channelGridView;
    public RecyclerView channelRecyclerView;
    public ProgressDialog progressDialog;
    public CategoryAdapter categoryAdapter;
    public TextView noChannelText;
    public ImageView backArrow;
    public boolean skipFirstItem = false;
    /**
     * Which list last took a selection or click, "cat" or "channel"; onKeyDown compares it when
     * deciding whether up moves focus to the back arrow.
     */
    public String selectedType = null;
    public ConstraintLayout catchupLayout;
    public String title;
    public List<Channel> liveChannels = null;
    /**
     * categories holds the group entries shown in the first list; channels holds the entries of
     * the chosen group, copied from channelsWithEpg.
     */
    public ArrayList<ListItem> categories, channels;
    /**
     * Maps each category_id to its name with "_" and its position in the server array appended;
     * filled by loadCallback.onResponse.
     */
    public HashMap<String, String> categoryNames;
    public String currentGroupName = null;
    public View selectedView = null;
    /**
     * Positions last selected in the TV grids; -1 until a grid reports a selection.
     */
    public int categoryIndex = -1, channelIndex = -1;
    public List<ChannelWithEpg> channelsWithEpg;
    /**
     * categoriesRefreshing mirrors the deleteOld flag of the latest loadLiveCategories call;
     * categoryFocused follows the category adapter's focus callback.
     */
    public boolean fetchStarted, categoriesRefreshing, categoryFocused;


    /**
     * popBackStack is asynchronous, so each pass only queues a pop and the count read in the
     * condition stays the same, giving one queued pop per entry present at the start.
     */
    public void clearFragmentStack() {
        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            getSupportFragmentManager().popBackStack();
        }
    }


    @Override
    public void onBackPressed() {
        // While the catch-up player fragment is shown, back returns to the lists by swapping
        // visibility and drops the fragment's back-stack entry, and the activity stays open.
        if (currentFragment != null) {
            if (currentFragment instanceof CatchupPagerFragment) {
                clearFragmentStack();
                // showPlayerFragment hid the lists rather than destroying them, so they must be
                // shown again here; popping the fragment alone would leave them hidden.
                fragmentContainer.setVisibility(View.GONE);
                catchupLayout.setVisibility(View.VISIBLE);
                // Clearing the field stops onKeyDown from routing up presses to the closed
                // fragment and lets the next back press reach the default handling.
                currentFragment = null;
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catchup);

        // activity serves as the Context for the tasks, adapters and dialogs created later,
        // including from inner classes.
        activity = CatchupActivity.this;
        // title is passed with the account uid to FavoritesStore.getChannelGroups and to
        // CategoryAdapter, so the groups read and shown are those stored under this value.
        title = "Catch up";
        fragmentContainer = findViewById(R.id.fragment_container);
        backArrow = findViewById(R.id.image_backArrow);
        categoryGridView = findViewById(R.id.rvcategory);
        categoryRecyclerView = findViewById(R.id.rv_category);
        channelGridView = findViewById(R.id.rvchannel);
        channelRecyclerView = findViewById(R.id.rv_channel);
        catchupLayout = findViewById(R.id.catchup_layout);
        noChannelText = findViewById(R.id.live_classic_no_channel);

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CatchupActivity.this.onBackPressed();
            }
        });

        // In TV layout each grid has one column and the channel grid does not loop, so focus stops
        // at the last channel. Other layouts use plain RecyclerViews with vertical linear
        // managers.
        if (MyApplication.getInstance().getSettings().isTvLayout()) {
            categoryRecyclerView.setVisibility(View.GONE);
            channelRecyclerView.setVisibility(View.GONE);
            channelGridView.setVisibility(View.VISIBLE);
            categoryGridView.setVisibility(View.VISIBLE);
            categoryGridView.setNumColumns(1);
            channelGridView.setNumColumns(1);
            channelGridView.setLoop(false);
        } else {
            categoryGridView.setVisibility(View.GONE);
            channelGridView.setVisibility(View.GONE);
            categoryRecyclerView.setVisibility(View.VISIBLE);
            channelRecyclerView.setVisibility(View.VISIBLE);
            categoryRecyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
            channelRecyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        }

        // Loading starts only after views and layout managers are set, since the task results go
        // straight into these views.
        loadInitialData();
    }


    /**
     * Reads cached groups off the main thread, then chooses between showing them and refetching
     * everything from the server.
     */
    @SuppressLint("StaticFieldLeak")
    public final void loadInitialData() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                showProgress(getResources().getString(R.string.please_wait));
            }

            @Override
            public Void doInBackground(Void... voids) {
                fetchStarted = true;
                // Load the current connection
                connectionInfo = AppDatabase.getInstance(activity).getFavoriteDao().getCurrentAccount();

                // connectionInfo is dereferenced here, so an account must exist. The first cached
                // group becomes the current group so its channels can load first.
                liveChannels = FavoritesStore.getInstance(activity).getChannelGroups(connectionInfo.getUid(), title);
                if (liveChannels != null && liveChannels.size() > 0) {
                    setCurrentGroupName(liveChannels.get(0));
                }

                if (liveChannels != null && liveChannels.size() > 0) {
                    // categories is replaced only when groups exist, so an empty result leaves any
                    // earlier list in place.
                    categories = new ArrayList<>();
                    categories.addAll(liveChannels);
                }
                return null;
            }

            @Override
            public void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                // lastUpdateDate is compared as text with today formatted "dd-MMM-yyyy" in the US
                // locale, the same pattern the stream task writes, so data is refetched at most
                // once per calendar day when fetches succeed; an empty value means no fetch has
                // finished.
                String lastCatchupUpdateDate = MyApplication.getInstance().getSettings().getLastUpdateDate();
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);

                // The dialog from onPreExecute is dismissed before each fetch because
                // loadCallback.onStart opens its own.
                if (lastCatchupUpdateDate.isEmpty() || !lastCatchupUpdateDate.equals(sdf.format(new Date()))) {
                    dismissProgress();
                    loadLiveCategories(false);
                } else {
                    // With no cached groups on an up-to-date day, the groups are fetched as for an
                    // empty first group.
                    if (liveChannels == null || liveChannels.isEmpty()) {
                        dismissProgress();
                        loadLiveCategories(false);
                    } else {
                        // A first group with channel count zero is treated as an incomplete cache
                        // and refetched; otherwise setupCategoryAdapter shows the cache and
                        // dismisses the dialog.
                        if (!(liveChannels.get(0).getChannelCount() == 0)) {
                            setupCategoryAdapter();
                        } else {
                            // While a deleting refresh is under way this returns and leaves the
                            // progress dialog open.
                            if (categoriesRefreshing) return;
                            dismissProgress();
                            loadLiveCategories(false);

                        }
                    }
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts to player_api.php on the account's server through ApiRequestTask with loadCallback;
     * categories come back in onResponse and the stream download starts from onSuccess.
     */
    public final void loadLiveCategories(boolean deleteOld) {
        categoriesRefreshing = deleteOld;

        String apiUrl = connectionInfo.getServerUrl() + "/player_api.php";
        ApiRequestTask apiRequestTask = new ApiRequestTask(activity, ApiRequestTask.REQUEST_POST, apiUrl, null, loadCallback);

        // This will run the AsyncTask in parallel with other AsyncTasks
        apiRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The callbacks share state through activity fields: onResponse fills categoryNames, which
     * onSuccess hands to LiveStreamFetchTask, so the stream download relies on the response having
     * been parsed first.
     */
    public ApiRequestTask.ApiCallback loadCallback = new ApiRequestTask.ApiCallback() {
        @Override
        public void onSuccess() {
            String apiUrl = connectionInfo.getServerUrl() + "/player_api.php";

            // Fetch the live streams
            LiveStreamFetchTask apiTask = new LiveStreamFetchTask(categoryNames);
            // The same URL is the task's only parameter; doInBackground rejects it unless it
            // contains "http".
            apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiUrl);
            UiUtils.log("CatchupActivitylive_category_success", String.valueOf(apiUrl));
        }

        @Override
        public void onError(String errorMsg, int errorType) {
            dismissProgress();
            Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
            // A failure fetching categories closes the activity after the toast.
            activity.finish();
        }

        @Override
        public void onResponse(String result) {
            // A fresh map for each response; a JSON error part way keeps the pairs read so far,
            // and streams whose category is missing from the map are later marked uncategorised.
            categoryNames = new HashMap<>();
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(result);
                // For
                // [{"category_id":"7","category_name":"Sports"},{"category_id":"9","category_name":"Kids_HD"}]
                // the map gets 7 to "Sports_0" and 9 to "Kids_HD_1"; saveStreamsToDatabase splits
                // at the last "_", so names that contain "_" survive.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String itemId = jsonObject.getString("category_id");
                    // This local title shadows the activity field for the rest of the loop body
                    // only.
                    String title = jsonObject.getString("category_name");

                    // Key is the category_id, value is the category_name with "_" + i appended
                    categoryNames.put(itemId, title + "_" + i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                UiUtils.log("CatchupActivitylive_category_ee", String.valueOf(e));
            }
        }

        @Override
        public void onStart() {
            showProgress(getString(R.string.str_please_wait_fetching_catchup));
        }

        @Override
        public HashMap<String, String> getHeaders() {
            return null;
        }

        // Credentials and action go as multipart form fields; the stream fetch builds the same
        // form with action get_live_streams.
        @Override
        public RequestBody getRequestBody() {
            // Create request body
            MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("username", connectionInfo.getUsername())
                    .addFormDataPart("password", connectionInfo.getPassword())
                    .addFormDataPart("action", "get_live_categories");
            return requestBody.build();
        }
    };

    /**
     * A click here marks "channel" as the selected type and remembers the view, then loads the
     * clicked group's channels; items that are not Channel only update the selection state.
     */
    public final void handleChannelClick(int position, ListItem item, View view) {
        if (selectedType != null) {
            selectedType = null;
        }
        selectedType = "channel";
        if (selectedView != null) {
            selectedView = null;
        }
        selectedView = view;
        Log.e("CatchupActivity", "OnClicked: multipleTypeAdapterrvchannel");
        if (item instanceof Channel) {
            loadChannelsForGroup((Channel) item, true);
        }
    }

    /**
     * Hides the TV channel grid while the new group loads; showChannelList shows it again when the
     * group has channels. The "cat" set here is overwritten by handleChannelClick, so after a
     * group click selectedType is "channel".
     */
    public final void selectChannelItem(int position, ListItem item, View view) {
        channelGridView.setVisibility(View.GONE);
        if (selectedType != null) {
            selectedType = null;
        }
        selectedType = "cat";
        selectedView = view;
        handleChannelClick(position, item, view);
    }


    /**
     * Hides only the channel list of the active layout and shows the empty message;
     * showChannelList reverses both.
     */
    public final void showNoChannels() {
        noChannelText.setVisibility(View.VISIBLE);
        if (MyApplication.getInstance().getSettings().isTvLayout()) {
            channelGridView.setVisibility(View.GONE);
        } else {
            channelRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * The group name is set on the main thread before the task runs, so currentGroupName already
     * names the new group when a player bundle is built.
     */
    @SuppressLint("StaticFieldLeak")
    public final void loadChannelsForGroup(final Channel channel, boolean refresh) {
        setCurrentGroupName(channel);
        new AsyncTask<Void, Void, Void>() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread and empties the previous group's lists before the
                // background read replaces them.
                clearLists();
            }

            @Override
            public Void doInBackground(Void... voids) {
                Log.e("CatchupActivity", "doInBackground: getChannelDataFromDatabase called");

                // Without an account nothing is read; channels keeps its cleared or null value and
                // onPostExecute shows the empty message.
                if (connectionInfo != null) {
                    channelsWithEpg = FavoritesStore.getInstance(activity).getChannelsWithEpg(connectionInfo.getUid(), channel.getGroupName());
                    channels = new ArrayList<>();
                    // channels is a new list copied from the EPG entries, so every item is a
                    // ChannelWithEpg, which setupChannelAdapter relies on when it casts items for
                    // the player bundle.
                    channels.addAll(channelsWithEpg);
                    Log.e("CatchupActivity", "doInBackground: channelList:" + channelsWithEpg.size());
                    UiUtils.log("channelEPG123_", String.valueOf(channelsWithEpg));
                }
                return null;
            }

            @Override
            public void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                // A non-empty result rebuilds the channel adapter; an empty or null one hides the
                // list and shows the message.
                if (channels != null && channels.size() > 0) {
                    Log.e("CatchupActivity", "onPostExecute: called channelList :" + channelsWithEpg);
                    setupChannelAdapter(refresh);
                } else {
                    showNoChannels();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public final void clearLists() {
        if (channels != null) {
            channels.clear();
        }

        if (channelsWithEpg != null) {
            channelsWithEpg.clear();
        }
    }

    public final void showChannelList() {
        noChannelText.setVisibility(View.GONE);
        if (MyApplication.getInstance().getSettings().isTvLayout()) {
            channelGridView.setVisibility(View.VISIBLE);
        } else {
            channelRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a new CatchupChannelAdapter over the shared channels list on each call. A click on a
     * parentally locked channel opens the password dialog and builds the player bundle only on
     * confirm; cancelling does nothing.
     */
    public final void setupChannelAdapter(boolean runFade) {
        showChannelList();
        RecyclerView.Adapter<RecyclerView.ViewHolder> channelAdapter;
        channelAdapter = new CatchupChannelAdapter(activity, channels, new CatchupChannelAdapter.ChannelListener() {
            @Override
            public void onChannelClick(CatchupChannelAdapter.ViewHolder holder, Channel liveChannel, int position) {
                if (liveChannel.isParentalLocked()) {
                    CustomDialogs.showParentalPasswordAskDialog(activity, new DialogCallback() {
                        @Override
                        public void onCancel(Dialog dialog) {

                        }

                        @Override
                        public void onConfirm(Dialog dialog) {
                            // The bundle carries the account, the current group name and the
                            // clicked ChannelWithEpg, and becomes the fragment's arguments in
                            // showPlayerFragment.
                            Bundle b = new Bundle();
                            b.putParcelable("connectionInfoModel", connectionInfo);
                            b.putString("currentlySelectedGroupName", currentGroupName);
                            // channels is read when the dialog is confirmed, so the entry taken is
                            // whatever sits at the adapter position at that moment.
                            b.putParcelable("liveChannelWithEpgModel", (ChannelWithEpg) channels.get(position));
                            showPlayerFragment(b);

                        }
                    });
                } else {
                    Bundle b = new Bundle();
                    b.putParcelable("connectionInfoModel", connectionInfo);
                    b.putString("currentlySelectedGroupName", currentGroupName);
                    b.putParcelable("liveChannelWithEpgModel", (ChannelWithEpg) channels.get(position));
                    showPlayerFragment(b);
                }
            }
        });
        if (MyApplication.getInstance().getSettings().isTvLayout()) {
            channelGridView.setAdapter(channelAdapter);
            // channelIndex keeps the grid position for onKeyDown, which moves focus to the back
            // arrow on up from index 0.
            channelGridView.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                @Override
                public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                    super.onChildViewHolderSelected(parent, child, position, subposition);
                    channelIndex = position;
                    if (selectedType != null) {
                        selectedType = null;
                    }
                    selectedType = "cat";
                }
            });
        } else {
            channelRecyclerView.setAdapter(channelAdapter);
        }


        channelAdapter.notifyDataSetChanged();

    }

    /**
     * Queued back-stack pops come first so the stack holds one player entry; the lists layout is
     * hidden, not destroyed, so onBackPressed can show it again with its state.
     */
    public final void showPlayerFragment(Bundle b) {
        clearFragmentStack();
        catchupLayout.setVisibility(View.GONE);
        fragmentContainer.setVisibility(View.VISIBLE);
        fragmentManager = getSupportFragmentManager();
        // newInstance gets two empty strings; all data arrives through the bundle set as arguments
        // before the transaction commits.
        currentFragment = CatchupPagerFragment.newInstance("", "");
        currentFragment.setArguments(b);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, currentFragment, currentFragment.getClass().getName());
        // The entry added here is what clearFragmentStack pops when back returns to the lists.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    /**
     * Binds the groups to the category list, then loads the first group's channels; with no groups
     * it only dismisses the progress dialog.
     */
    public final void setupCategoryAdapter() {
        if (categories != null && !categories.isEmpty()) {
            Log.e("CatchupActivity", "setcatadaptor: called if ");
            // A locked group needs the parental password before its channels load. The adapter
            // receives the negation of skipFirstItem, which is true while the field keeps its
            // initial false, along with the current group name.
            categoryAdapter = new CategoryAdapter(activity, categories, title, new CategoryAdapter.CategoryListener() {
                @Override
                public void onCategoryFocus(int position, ListItem item, boolean hasfocus) {
                    categoryFocused = hasfocus;
                }

                @Override
                public void onCategoryLongClick(int position, ListItem item, RecyclerView.ViewHolder holder, ImageView img) {


                }

                @Override
                public void onCategoryClick(int position, ListItem item, View view) {
                    if (item instanceof Channel) {
                        if (((Channel) item).isParentalLocked()) {
                            CustomDialogs.showParentalPasswordAskDialog(activity, new DialogCallback() {
                                @Override
                                public void onCancel(Dialog dialog) {

                                }

                                @Override
                                public void onConfirm(Dialog dialog) {
                                    selectChannelItem(position, item, view);
                                }
                            });
                        } else {
                            selectChannelItem(position, item, view);
                        }

                    }


                }
            }, skipFirstItem ? false : true, currentGroupName);

            if (MyApplication.getInstance().getSettings().isTvLayout()) {

                // Focus is kept on the same group across layouts, and the grid stops at its ends
                // instead of wrapping.
                categoryGridView.setPreserveFocusAfterLayout(true);
                categoryGridView.setLoop(false);
                categoryGridView.setAdapter(categoryAdapter);
                categoryGridView.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                    @Override
                    public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                        super.onChildViewHolderSelected(parent, child, position, subposition);
                        // categoryIndex feeds onKeyDown, where up from index 0 with "cat" selected
                        // moves focus to the back arrow.
                        categoryIndex = position;
                        if (selectedType != null) {
                            selectedType = null;
                        }
                        selectedType = "cat";
                    }

                });
            } else {
                categoryRecyclerView.setAdapter(categoryAdapter);
                categoryRecyclerView.scrollToPosition(0);
            }

            categoryAdapter.notifyDataSetChanged();
            // Loading the first group right after binding fills the channel list without a click,
            // and loadChannelsForGroup also makes it the current group.
            if (categories.get(0) instanceof Channel) {
                loadChannelsForGroup((Channel) categories.get(0), true);
            }

        }

        // Runs whether or not categories exist, closing whichever dialog showProgress opened last.
        dismissProgress();
    }

    /**
     * currentGroupName goes into each player bundle and to CategoryAdapter, so it must be set
     * before either is built.
     */
    public final void setCurrentGroupName(Channel liveChannel) {
        currentGroupName = liveChannel.getGroupName();
        Log.e("CatchupActivity", "setcurrentgroupname: " + currentGroupName);
    }


    /**
     * Hands the account to MiscUtils.refreshDatabase; called after a successful stream download
     * once categories are shown.
     */
    public final void refreshDatabase() {
        MiscUtils.refreshDatabase(activity, connectionInfo);
    }

    /**
     * A null field, before any showProgress call, is skipped.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    /**
     * Each call builds a new non-cancelable spinner and replaces progressDialog, so
     * dismissProgress reaches only the newest one.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(activity, R.style.MyPorgressDialogStyle);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Back always goes through onBackPressed and is consumed. Because && binds tighter than ||, up
     * moves focus to the back arrow in two cases: a category item focused at index 0 with "cat",
     * or a channel row at index 0 with "channel". Otherwise, while the player is open, its
     * handleKeyEvent decides; true from it also sends focus to the back arrow. Other keys and
     * unhandled ups reach the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (getCurrentFocus() != null && (getCurrentFocus().getId() == R.id.ll_catitem) && selectedType.equals("cat") && categoryIndex == 0
                        || getCurrentFocus() != null && (getCurrentFocus().getId() == R.id.catchup_channel_layout) && selectedType.equals("channel") && channelIndex == 0) {
                    return backArrow.requestFocus();
                } else {
                    if (currentFragment != null) {
                        // currentFragment is only assigned a CatchupPagerFragment, in
                        // showPlayerFragment.
                        if (((CatchupPagerFragment) currentFragment).handleKeyEvent(keyCode, event)) {
                            return backArrow.requestFocus();
                        }

                    }
                }
                break;
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Downloads all live streams for the account, stores them and reloads the groups in the
     * background, then shows them or closes the activity. resultCode 1 means success; 0 means
     * failure with errorMessage filled; onPostExecute reads both.
     */
    @SuppressLint("StaticFieldLeak")
    public class LiveStreamFetchTask extends AsyncTask<String, String, Void> {
        public int resultCode = 0;
        public String errorMessage = "";
        public HashMap<String, String> categoryNameMap;
        /**
         * Byte count of the latest read, -1 once the stream ends.
         */
        public long lastReadCount;


        /**
         * The map may be null or partly filled; saveStreamsToDatabase skips the name lookup when
         * it is null.
         */
        public LiveStreamFetchTask(HashMap<String, String> categoryNames) {
            categoryNameMap = categoryNames;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(String... ur) {
            // A cancelled task returns before any request; AsyncTask then calls onCancelled, which
            // does nothing, instead of onPostExecute.
            if (isCancelled()) return null;
            // Only a non-null URL containing "http" is requested; anything else ends with the
            // invalid-URL message.
            if (!(ur[0] == null || !ur[0].contains("http"))) {

                // Build the request body
                MultipartBody.Builder requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("username", connectionInfo.getUsername())
                        .addFormDataPart("password", connectionInfo.getPassword())
                        .addFormDataPart("action", "get_live_streams"); // Use "get_live_streams" for fetching streams

                MultipartBody formBody = requestBody.build();

                Request request = new Request.Builder()
                        .url(ur[0])  // Use the first element of the ur array as the URL
                        .post(formBody)
                        .build();

                OkHttpClient okHttpClient = HttpClientHolder.getClient();
                try {
                    // execute blocks this worker thread; IO errors land in the catch below with
                    // the server-error message.
                    Response response = okHttpClient.newCall(request).execute();

                    // OkHttp leaves networkResponse null when the network was not used, for
                    // example a cached response; that case counts as a server error.
                    if (response.networkResponse() != null) {
                        // Both 200 and 401 lead to reading the body; any other code reports no
                        // internet connection.
                        int status = response.networkResponse().code();
                        UiUtils.log("CatchupActivityfetch1231_status", String.valueOf(status));

                        // Check for valid response codes
                        if (status == 200 || status == 401) {
                            if (response.body() != null) {
                                // Get the response body as input stream
                                InputStream inputStream = response.body().byteStream();

                                // Get the total length of the response body
                                long fileLength = response.body().contentLength();
                                UiUtils.log("CatchupActivityfetch1231_lengthoffile", String.valueOf(fileLength));

                                // Reads 1 KB chunks into memory; the whole body is held before
                                // decoding.
                                byte[] buffer = new byte[1024];
                                long totalBytesRead = 0;
                                ByteArrayOutputStream stringBuilder = new ByteArrayOutputStream();

                                // Read the data from the input stream
                                while ((lastReadCount = inputStream.read(buffer)) != -1) {
                                    totalBytesRead += lastReadCount;

                                    // Keep the bytes; they are decoded as UTF-8 once the whole body is read
                                    stringBuilder.write(buffer, 0, (int) lastReadCount);

                                    // Publish progress if length is available
                                    if (fileLength != -1) {
                                        // The percentage uses long math before the int cast: 512
                                        // bytes of 2048 gives 51200 / 2048 = 25. contentLength is
                                        // -1 when unknown, which sends empty strings instead.
                                        publishProgress(String.valueOf((int) ((totalBytesRead * 100) / fileLength)));
                                    } else {
                                        // If file length is not available, publish empty progress
                                        publishProgress("");
                                    }
                                }

                                // Process the data as a JSON string
                                UiUtils.log("CatchupActivityfetch1231_stringBuilder", String.valueOf(stringBuilder.toString()));

                                // Decoding once at the end keeps multi-byte characters split
                                // across chunk edges whole. A JSON error inside becomes a
                                // RuntimeException, caught below as a failure.
                                saveStreamsToDatabase(stringBuilder.toString("UTF-8"));
                                liveChannels = FavoritesStore.getInstance(activity).getChannelGroups(connectionInfo.getUid(), title);
                                // categories becomes a fresh copy of the groups just stored, ready
                                // for setupCategoryAdapter.
                                categories = new ArrayList<>(liveChannels);

                                // Close input stream
                                inputStream.close();

                                // Success is set only after parsing, storing and rereading all
                                // completed.
                                resultCode = 1;
                            } else {
                                resultCode = 0;
                                errorMessage = activity.getString(R.string.str_error_internal_server_error);
                            }
                        } else {
                            resultCode = 0;
                            errorMessage = activity.getString(R.string.str_error_no_internet_connection);
                        }
                    } else {
                        resultCode = 0;
                        errorMessage = activity.getString(R.string.str_error_internal_server_error);
                    }
                } catch (Exception e) {
                    resultCode = 0;
                    e.printStackTrace();
                    errorMessage = activity.getString(R.string.str_error_internal_server_error);
                }
            } else {
                resultCode = 0;
                errorMessage = activity.getString(R.string.str_error_invalid_url);
            }
            return null;
        }


        @SuppressLint("SetTextI18n")
        @Override
        public void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);


        }

        @Override
        public void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // Dismisses the dialog opened by loadCallback.onStart before either outcome.
            dismissProgress();

            if (resultCode == 0) {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                // A failed download closes the activity after the toast.
                activity.finish();
            } else {
                if (!MyApplication.getInstance().getSettings().isLiveStreamsLoaded()) {
                    MyApplication.getInstance().getSettings().setLiveStreamsLoaded(true);
                }
                // Writes today's day string in the pattern loadInitialData compares, so later
                // starts on the same day can use the cache.
                MyApplication.getInstance().getSettings().setLastUpdateDate(new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(new Date()));
                // Uses the groups reloaded after the fetch. Categories appear only when the first
                // group reports a non-zero channel count.
                if (liveChannels != null && liveChannels.size() > 0 && liveChannels.get(0).getChannelCount() != 0) {
                    setupCategoryAdapter();
                    // refreshDatabase runs only after the categories are shown.
                    refreshDatabase();
                } else {
                    showNoChannels();
                }
            }
        }

        @Override
        public void onCancelled(Void unused) {

        }

        /**
         * Replaces every stored channel of the account with the parsed streams. Favourite and
         * parental-lock names are read before the delete and reapplied by channel name. A
         * malformed array fails before anything is deleted; an error in one entry leaves only the
         * batches already inserted.
         */
        public void saveStreamsToDatabase(String result) {
            try {
                // Parse the response JSON
                JSONArray jsonArray = new JSONArray(result);

                ArrayList<String> previouslyFavouriteNames = LiveTvActivity.getPreviousFavourites(activity, connectionInfo);
                ArrayList<String> parentalLockedNames = LiveTvActivity.getParentalLockedNames("", activity, connectionInfo);

                FavoritesStore.getInstance(activity).deleteChannels(connectionInfo.getUid());

                // Loop through the JSON array to process each stream
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // Build the channel from the JSON entry
                    Channel liveChannel = new Channel();
                    // Each JSON field is optional; a missing key leaves its Channel setter
                    // uncalled.
                    liveChannel.setConnectionId(connectionInfo.getUid());

                    // Extract and set data

                    if (jsonObject.has("num")) {
                        liveChannel.setNum(jsonObject.getLong("num"));
                    }
                    if (jsonObject.has("name")) {
                        liveChannel.setName(jsonObject.getString("name"));
                    }
                    if (jsonObject.has("stream_type")) {
                        // "created_live" is stored as "live"; other stream types are kept as they
                        // come.
                        liveChannel.setStreamType(jsonObject.getString("stream_type").equals("created_live") ? "live" : jsonObject.getString("stream_type"));
                    }
                    if (jsonObject.has("stream_id")) {
                        liveChannel.setStreamId(jsonObject.getString("stream_id"));
                    }
                    if (jsonObject.has("stream_icon")) {
                        liveChannel.setStreamIcon(jsonObject.getString("stream_icon"));
                    }
                    if (jsonObject.has("epg_channel_id")) {
                        liveChannel.setEpgChannelId(jsonObject.getString("epg_channel_id"));
                    }
                    if (jsonObject.has("added")) {
                        liveChannel.setAdded(jsonObject.getString("added"));
                    }

                    if (jsonObject.has("category_id")) {
                        Object categoryIdObj = jsonObject.get("category_id");
                        // String.valueOf gives the id as text whatever its JSON type, so numeric 7
                        // becomes "7" and is looked up like a string id in categoryNameMap.
                        String categoryId = String.valueOf(categoryIdObj);  // Convert category_id to String
                        int defaultCategoryIndex;
                        // Check if category_id is a String
                        if (categoryIdObj instanceof String) {
                            liveChannel.setCategoryId(jsonObject.getString("category_id"));
                            if (categoryNameMap != null) {
                                String categorisedItemCurrentCategory = categoryNameMap.get(liveChannel.getCategoryId());
                                if (categorisedItemCurrentCategory != null && categorisedItemCurrentCategory.contains("_")) {
                                    // Splitting at the last "_" undoes the suffix added in
                                    // onResponse: "Kids_HD_1" yields name "Kids_HD" and index 1.
                                    // An id not in the map, or a value without "_", marks the
                                    // channel uncategorised.
                                    String extractedCategoryName = categorisedItemCurrentCategory.substring(0, categorisedItemCurrentCategory.lastIndexOf("_"));
                                    UiUtils.log("category123_category_name", extractedCategoryName);
                                    String categoryIndex = categorisedItemCurrentCategory.substring(categorisedItemCurrentCategory.lastIndexOf("_") + 1);
                                    defaultCategoryIndex = Integer.parseInt(categoryIndex);
                                    UiUtils.log("category123_default_category_index", String.valueOf(defaultCategoryIndex));
                                    liveChannel.setCategoryName(extractedCategoryName);
                                    liveChannel.setDefaultCategoryIndex(defaultCategoryIndex);
                                } else {
                                    LiveTvActivity.markUncategorised(liveChannel);
                                }
                            }

                        }
                        // category_id is not a String
                        else {
                            if (jsonObject.isNull("category_id") && categoryId.equals("category_id")) {
                                LiveTvActivity.markUncategorised(liveChannel);
                            } else {
                                // Use the category_id and look up the category name in the map
                                liveChannel.setCategoryId(categoryId);
                                if (categoryNameMap != null) {
                                    String categorisedItemCurrentCategory = categoryNameMap.get(liveChannel.getCategoryId());
                                    if (categorisedItemCurrentCategory != null && categorisedItemCurrentCategory.contains("_")) {
                                        String extractedCategoryName = categorisedItemCurrentCategory.substring(0, categorisedItemCurrentCategory.lastIndexOf("_"));
                                        UiUtils.log("category123_category_name", extractedCategoryName);
                                        String categoryIndex = categorisedItemCurrentCategory.substring(categorisedItemCurrentCategory.lastIndexOf("_") + 1);
                                        defaultCategoryIndex = Integer.parseInt(categoryIndex);
                                        UiUtils.log("category123_default_category_index", String.valueOf(defaultCategoryIndex));
                                        liveChannel.setCategoryName(extractedCategoryName);
                                        liveChannel.setDefaultCategoryIndex(defaultCategoryIndex);
                                    } else {
                                        LiveTvActivity.markUncategorised(liveChannel);
                                    }
                                }


                            }
                        }
                    }

                    if (jsonObject.has("custom_sid")) {
                        liveChannel.setCustomSid(jsonObject.getString("custom_sid"));
                    }
                    if (jsonObject.has("tv_archive")) {
                        liveChannel.setTvArchive(jsonObject.getString("tv_archive"));
                    }
                    if (jsonObject.has("direct_source")) {
                        liveChannel.setDirectSource(jsonObject.getString("direct_source"));
                    }
                    if (jsonObject.has("tv_archive_duration")) {
                        liveChannel.setTvArchiveDuration(jsonObject.getString("tv_archive_duration"));
                    }

                    UiUtils.log("previouslyFavourite123_getName", String.valueOf(liveChannel.getName()));


                    // An empty favourite list leaves the new channel's default; otherwise the flag
                    // is true only for names in the list, so channels sharing a name share the
                    // flag.
                    if (!previouslyFavouriteNames.isEmpty()) {
                        liveChannel.setFavourite(previouslyFavouriteNames.contains(liveChannel.getName()));
                    }

                    // Parental locks follow the same rule: applied by name only when the locked
                    // list is non-empty.
                    if (!parentalLockedNames.isEmpty()) {
                        if (parentalLockedNames.contains(liveChannel.getName())) {
                            liveChannel.setParentalLocked(true);
                        } else {
                            liveChannel.setParentalLocked(false);
                        }
                    }

                    // Add to pending list for batch insert
                    pendingChannels.add(liveChannel);


                    // If 5000 items are reached, perform batch insert and reset the list
                    if (pendingChannels.size() == 5000) {
                        // Inserting every 5000 entries bounds the buffer: 12000 streams give two
                        // inserts in the loop and one of 2000 after it.
                        FavoritesStore.getInstance(activity).insertChannels(pendingChannels);
                        pendingChannels.clear();
                    }
                }

                // Insert remaining items after the loop if the list is not empty
                if (pendingChannels != null && !pendingChannels.isEmpty()) {
                    FavoritesStore.getInstance(activity).insertChannels(pendingChannels);
                    pendingChannels.clear();
                }

                // Update last download time after the data fetch is complete
                AppDatabase.getInstance(activity).getFavoriteDao().updateLastDownloadTime(System.currentTimeMillis(), connectionInfo.getUid());

            } catch (JSONException e) {
                e.printStackTrace();
                UiUtils.log("CatchupActivity_eeee", String.valueOf(e));
                throw new RuntimeException(e);
            }
        }


    }


}
