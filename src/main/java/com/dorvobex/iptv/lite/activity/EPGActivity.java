/*
 * Shows a TV program guide with a category bar and a small live preview player, loading the active
 * account, its live categories and each category's channel EPG list from the database on
 * background tasks. Choosing, focusing or confirming a channel stores its name and stream id in
 * the app settings, raises a play count and posts playRunnable. That runnable builds the stream
 * URL, may route it through the P2pEngine, and hands it to ExoPlayer through buildMediaSource or
 * to the VLC view. The play count drives ad insertion: once it reaches the configured interval,
 * buildMediaSource attaches an IMA ad tag, and the ad listeners reset the count and may move
 * playback back to VLC. Channel popups toggle favourites and open LiveTvActivity full screen,
 * locked channels and categories go through a parental password dialog, and the screen is left
 * only through the exit dialog.
 */
package com.dorvobex.iptv.lite.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fof.android.vlcplayer.VLCPlayer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.iptv.lite.epg.EPGView;
import com.dorvobex.night.lite.R;

import java.util.ArrayList;
import java.util.List;

import net.p2p.core.segment.SegmentIdGenerator;
import p2p.proxy.core.config.P2pListener;
import proxy.mp4.P2pEngine;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import app.base.BaseActivity;
import app.tv.adapters.EpgCategoryAdapter;
import app.tv.adapters.PopupAdapter;
import app.tv.dao.FavoriteDao;
import app.storage.FavoritesStore;
import app.util.AppFlags;
import app.util.AppRestarter;
import app.model.Account;
import app.model.Channel;
import app.model.ChannelWithEpg;
import app.model.EpgEvent;
import com.dorvobex.iptv.lite.guide.EpgAdapter.ChannelViewHolder;
import app.ui.dialog.CustomDialogs;
import app.ui.dialog.DialogCallback;
import app.util.AppHelper;
import app.util.UiUtils;

public class EPGActivity extends BaseActivity implements Player.EventListener, PlaybackPreparer, EpgCategoryAdapter.CategoryListener {
    public String tag = getClass().getSimpleName();
    public Context context;
    public StyledPlayerView playerView;
    public VLCPlayer vlcPlayer;
    public ProgressBar spinner;
    public TextView titleText, noDataText, channelNameText, showDescText;
    public ImageView backArrow;
    public ConstraintLayout playerLayout, mainLayout, categoryLayout;
    public HorizontalGridView categoryGrid;
    public RecyclerView categoryRecycler;
    public ProgressDialog progressDialog;
    public EPGView epgView;
    public AppDatabase database;
    public SimpleExoPlayer exoPlayer;
    public DefaultTrackSelector trackSelector;
    public DefaultTrackSelector.Parameters trackSelectorParameters;
    public DataSource.Factory dataSourceFactory;
    public MediaSourceFactory mediaSourceFactory;
    public ImaAdsLoader adsLoader;
    /**
     * Active account, set by both load tasks; its id scopes every category and channel query in
     * this class.
     */
    public Account currentPlaylist;
    public List<Channel> categories;
    public List<ChannelWithEpg> epgChannels;
    public ChannelWithEpg selectedEpg;
    public EpgCategoryAdapter categoryAdapter;
    /**
     * Empty until playRunnable first runs in this instance; onResume, LoadChannelsTask and the
     * player click all treat empty as nothing having been played yet.
     */
    public String streamUrl = "";
    /**
     * Set by the category adapter's focus callback and read by onKeyDown to decide where Back and
     * the left/right keys go.
     */
    public boolean inCategoryPane = false;
    /**
     * Channel being played or last chosen; showChannelPopup compares names against it to offer
     * Fullscreen instead of Play.
     */
    public Channel currentChannel;
    /**
     * URL as built before the P2P rewrite, kept so the P2P setup can fall back to it on failure.
     */
    public String lastUrl = "";
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * main thread, where the players and views can be touched.
     */
    public Handler handler = new Handler();
    /**
     * Only one popup is kept; both popup builders dismiss the old one before making a new one.
     */
    public PopupWindow popupWindow;

    /**
     * Resolves the saved channel to a URL and starts it on the active player. Callers that post
     * this after a selection store currentChannel's stream id as the last stream id first, so the
     * check on the next line and the URL taken from currentChannel name the same channel.
     */
    @SuppressLint("StaticFieldLeak")
    public Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            // A saved id containing "http" is already a full URL and is played as is; any other
            // id, such as "123", goes to AppRestarter.buildStreamUrl with type "live" and the
            // saved stream format.
            if (MyApplication.getInstance().getSettings().getLastStreamId().contains("http")) {
                streamUrl = currentChannel.getStreamId();
            } else {
                streamUrl = AppRestarter.buildStreamUrl(EPGActivity.this, currentPlaylist, "live", MyApplication.getInstance().getSettings().getLastStreamId(), MyApplication.getInstance().getSettings().getStreamFormat());
            }

            // ExoPlayer is used when the setting names it, or when an ExoPlayer still exists
            // because an ad is due for a VLC user. Once the ad listeners call releaseExoPlayer,
            // exoPlayer is null and VLC users reach setVlcSource below.
            if (MyApplication.getInstance().getSettings().getPlayerName().contains("ExoPlayer") || exoPlayer != null) {
                // vlcPlayer is set to null only in onDestroy, so this check also stops a late run
                // from playing after destruction.
                if (streamUrl != null && vlcPlayer != null) {
                    lastUrl = streamUrl;

                    // The running stream is stopped before buildMediaSource replaces the media
                    // item.
                    if (exoPlayer != null)
                        if (exoPlayer.isPlaying())
                            exoPlayer.stop();

                    // The P2P route needs a config switch value, the user's setting turned on and
                    // a device not marked low-memory; the inner check then needs the switch to
                    // read "true" and the global flag to allow it.
                    if (MyApplication.getConfig().getCdnSwitch() != null && MyApplication.getInstance().getSettings().isCdnEnabled() && !MyApplication.isLowMemoryDevice()) {
                        if (MyApplication.getConfig().getCdnSwitch().equalsIgnoreCase("true") && !AppFlags.cdnDisabled) {
                            new AsyncTask<Void, Void, Void>() {
                                // This task's own copy: the main thread may change streamUrl while it runs.
                                String url = streamUrl;

                                @Override
                                public Void doInBackground(Void... voids) {
                                    try {
                                        // Only this string rewrite runs off the main thread. Every
                                        // ".ts" becomes ".m3u8", so "live/u/p/123.ts" becomes
                                        // "live/u/p/123.m3u8" and the engine receives an HLS
                                        // address.
                                        url = url.replace(".ts", ".m3u8");
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    return null;
                                }

                                @Override
                                public void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    try {
                                        // The engine is set up here in onPostExecute, on the main
                                        // thread, after the rewrite has finished.
                                        MyApplication.initCdnByte();
                                        P2pEngine engine = P2pEngine.getInstance();
                                        // Segment ids are the sequence number written in decimal,
                                        // so j = 42 gives "42"; the string argument is not used.
                                        P2pEngine.getInstance().setSegmentIdGenerator(new SegmentIdGenerator() {
                                            @Override
                                            public String getSegmentId(long j, String str) {
                                                return String.format("%d", j);
                                            }
                                        });

                                        String newUrl;
                                        // The channel name is the last path segment, so
                                        // "live/u/p/123.m3u8" yields "123.m3u8"; the engine gets
                                        // both and returns the URL that is played.
                                        String[] sub = url.split("/");
                                        String channelName = sub[sub.length - 1];
                                        newUrl = engine.parseStreamUrl(url, channelName);
                                        engine.setListener(new P2pListener() {
                                            @Override
                                            public void onPeers(List<String> list) {
                                                if (list.isEmpty()) {
                                                    return;
                                                }
                                            }

                                            @Override
                                            public void onHttpDownloaded(long bytes) {
                                            }

                                            @Override
                                            public void onServerConnected(boolean connected) {
                                            }
                                        });

                                        // This overwrites the shared field, but playRunnable
                                        // recomputes streamUrl from the settings on every run, so
                                        // the engine URL is never fed back in as input.
                                        streamUrl = newUrl;

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        // Any failure in the CDN setup plays lastUrl, the URL
                                        // from before the ".m3u8" rewrite made in doInBackground.
                                        streamUrl = lastUrl;
                                    }

                                    // Playback starts only here, once the engine setup or its
                                    // fallback is done, so on this route nothing plays until the
                                    // background task returns.
                                    playUrl(streamUrl);
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                        } else {
                            playUrl(streamUrl);
                        }

                    } else {
                        playUrl(streamUrl);
                    }
                }
            } else {
                // VLC path: the URL, built but never rewritten, goes straight to the VLC view.
                setVlcSource(streamUrl);
            }
        }
    };
    public boolean actionInProgress;
    /**
     * True from the first ad event until a skip, completion or ad error; while set, clicks on the
     * preview do not open full screen.
     */
    public boolean adPlaying = false;

    /**
     * Binds the views, picks the starting player, starts the loading chain and wires the click and
     * guide listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epg);

        context = this;
        database = AppDatabase.getInstance(EPGActivity.this);
        mainLayout = findViewById(R.id.main_epg_layout);
        playerView = findViewById(R.id.playerView);
        spinner = findViewById(R.id.spinnerVideoDetails);

        ProgressBar progressBar = findViewById(R.id.progressBarLoadingRecite);
        backArrow = findViewById(R.id.image_backArrow);
        titleText = findViewById(R.id.title_tv);
        ConstraintLayout titleLayout = findViewById(R.id.titlebar_layout);
        channelNameText = findViewById(R.id.channel_name_tv);
        showDescText = findViewById(R.id.show_desc_tv);

        categoryGrid = findViewById(R.id.hg_channel_categories);
        categoryRecycler = findViewById(R.id.rc_channel_categories);
        categoryLayout = findViewById(R.id.category_layout);

        ConstraintLayout descriptionLayout = findViewById(R.id.description_layout);
        epgView = findViewById(R.id.live_epgview);
        playerLayout = findViewById(R.id.player_layout);
        noDataText = findViewById(R.id.txt_no_data_found);

        vlcPlayer = findViewById(R.id.vlc_player);

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onExitRequested();
            }
        });

        titleText.setText(R.string.epg);

        // Any player setting other than ExoPlayer starts on VLC unless an ad is due; the ExoPlayer
        // setting goes straight to initPlayer.
        if (!MyApplication.getInstance().getSettings().getPlayerName().contains("ExoPlayer")) {
            // VLC is kept when no ad can run: no config, ads disabled, no or empty ad tag, or the
            // ad interval is at least the play count. With an interval of 5, VLC is used for play
            // counts up to 5, and from 6 on the ExoPlayer view is set up instead. The ad listeners
            // in getAdsLoader switch back to VLC afterwards.
            if (MyApplication.getConfig() == null || !MyApplication.getConfig().isAdsEnabled() || MyApplication.getConfig().getAdTagUrl() == null || MyApplication.getConfig().getAdTagUrl().isEmpty() || MyApplication.getConfig().getAdInterval() >= MyApplication.getInstance().getSettings().getPlayCount()) {
                vlcPlayer.setVisibility(View.VISIBLE);
                playerView.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
                vlcPlayer.initPlayer(vlcPlayer, null);
                vlcPlayer.setLiveContent(true);
            } else {
                vlcPlayer.setVisibility(View.GONE);
                playerView.setVisibility(View.VISIBLE);
                initPlayer();
            }
        } else {
            vlcPlayer.setVisibility(View.GONE);
            playerView.setVisibility(View.VISIBLE);
            initPlayer();
        }

        // Starts the loading chain: LoadPlaylistTask shows the progress dialog, then starts
        // LoadChannelsTask, which fills the guide and closes the dialog.
        new LoadPlaylistTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        playerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The full-screen screen opens only when no ad is running and a stream has been
                // started here; the intent carries no extras.
                if (!adPlaying) {
                    if (streamUrl.isEmpty() || streamUrl.equals(""))
                        return;
                    Intent intent = new Intent(EPGActivity.this, LiveTvActivity.class);
                    startActivity(intent);
                }
            }
        });

        epgView.setOnActionListener(new EPGView.EpgActionListener() {
            @Override
            public void onEventViewAction(int channelIndex, EpgEvent event, Channel channel, View v, Object object) {
                actionInProgress = false;
                // Locked channels ask for the parental password first; showProgramDialog plays the
                // channel only after a positive answer.
                if (channel.isLocked()) {
                    showProgramDialog(event, channelIndex);
                } else {
                    // Acting on the channel already saved as last played opens its menu instead of
                    // restarting the same stream.
                    if (MyApplication.getInstance().getSettings().getLastChannelName().equals(channel.getName())) {
                        showChannelMenu(channel, v, object);
                    } else {
                        channelNameText.setText("" + event.getTitle());
                        showDescText.setText("" + event.getDescription());
                        // Concatenating a null description with "" gives the text "null", so a
                        // program with no description shows a blank field instead.
                        if (showDescText.getText().toString().equals("null"))
                            showDescText.setText("");
                        currentChannel = channel;
                        // Name and id are saved before posting because playRunnable reads the id
                        // from the settings; the play count increase feeds the ad interval check
                        // in buildMediaSource.
                        MyApplication.getInstance().getSettings().setLastChannelName(channel.getName());
                        MyApplication.getInstance().getSettings().setLastStreamId(currentChannel.getStreamId());
                        MyApplication.getInstance().getSettings().setPlayCount(MyApplication.getInstance().getSettings().getPlayCount() + 1);
                        // Removing before posting keeps at most one pending run, so quick
                        // successive selections play only the last one.
                        handler.removeCallbacks(playRunnable);
                        handler.post(playRunnable);
                    }
                }
            }

            @Override
            public void onEventLongPressed(int channelIndex, EpgEvent event, Channel channel) {
            }

            @Override
            public void onEventFocused(int channelIndex, EpgEvent event, Channel channel) {
                // A locked channel asks for the password each time focus lands on it.
                if (channel != null && channel.isLocked()) {
                    showProgramDialog(event, channelIndex);
                } else {
                    // Outside TV mode, focus only updates the text and opens the channel popup; in
                    // TV mode, focusing a channel starts playing it.
                    if (!MyApplication.getInstance().getSettings().isTvMode()) {
                        if (event != null) {
                            channelNameText.setText("" + event.getTitle());
                            showDescText.setText("" + event.getDescription());
                            if (showDescText.getText().toString().equals("null"))
                                showDescText.setText("");
                            // The popup gets a null holder, so a favourite change made there shows
                            // a toast but updates no row icon.
                            if (channel != null)
                                showChannelPopup(channelIndex, event, channel, null);
                        }
                    } else {
                        if (event != null) {
                            channelNameText.setText("" + event.getTitle());
                            showDescText.setText("" + event.getDescription());
                            if (showDescText.getText().toString().equals("null"))
                                showDescText.setText("");
                            if (channel != null) {
                                currentChannel = channel;
                                MyApplication.getInstance().getSettings().setLastChannelName(channel.getName());
                                MyApplication.getInstance().getSettings().setLastStreamId(currentChannel.getStreamId());
                                MyApplication.getInstance().getSettings().setPlayCount(MyApplication.getInstance().getSettings().getPlayCount() + 1);
                                handler.removeCallbacks(playRunnable);
                                handler.post(playRunnable);
                            }
                        }
                    }
                }
            }

            @Override
            public void onEventClicked(int channelIndex, EpgEvent event, Channel channel) {
                // A plain click only shows the program's title and description; playback is not
                // touched.
                if (event != null) {
                    channelNameText.setText("" + event.getTitle());
                    showDescText.setText("" + event.getDescription());
                    if (showDescText.getText().toString().equals("null"))
                        showDescText.setText("");
                }
            }
        });
    }

    /**
     * Builds a centred popup with Play or Fullscreen, a watchlist toggle and Close, and runs the
     * chosen action.
     */
    public final void showChannelPopup(int position, EpgEvent event, Channel channel, Object holder) {
        UiUtils.log(tag, channel.getName());

        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.layout_popup_player, null);
        RecyclerView popupRecycler = popupView.findViewById(R.id.recycler_popup);
        popupRecycler.setLayoutManager(new LinearLayoutManager(this));

        float width = getResources().getDimension(R.dimen.popup_dialog_width);
        popupWindow = new PopupWindow(popupView, (int) width, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        final ArrayList<String> items = new ArrayList<>();

        popupView.requestFocus();

        // Names are compared without case; a match means this channel is already playing, so
        // Fullscreen is offered instead of Play.
        if (currentChannel != null && currentChannel.getName().equalsIgnoreCase(channel.getName())) {
            items.add(getResources().getString(R.string.fullscreen));
        } else {
            items.add(getString(R.string.play));
        }
        if (channel.isFavourite())
            items.add(getString(R.string.remove_from_watchlist));
        else
            items.add(getString(R.string.add_to_watchlist));
        items.add(getString(R.string.popup_close));
        popupWindow.setFocusable(true);
        PopupAdapter popupAdapter = new PopupAdapter(this, items, new PopupAdapter.PopupItemListener() {
            @Override
            public void onItemClick(PopupAdapter.PopupViewHolder viewHolder, int position) {
                // Actions are chosen by comparing the row's text with the same string resources
                // used to build the list.
                String item = items.get(position);
                if (item.equals(getString(R.string.fullscreen))) {
                    popupWindow.dismiss();
                    Intent intent = new Intent(EPGActivity.this, LiveTvActivity.class);
                    startActivity(intent);
                } else {
                    if (item.equals(getString(R.string.play))) {
                        currentChannel = channel;
                        MyApplication.getInstance().getSettings().setLastChannelName(channel.getName());
                        MyApplication.getInstance().getSettings().setLastStreamId(currentChannel.getStreamId());
                        MyApplication.getInstance().getSettings().setPlayCount(MyApplication.getInstance().getSettings().getPlayCount() + 1);
                        handler.removeCallbacks(playRunnable);
                        handler.post(playRunnable);

                    } else if (item.equals(getString(R.string.add_to_watchlist))) {
                        // position here is the tapped menu row, because the listener's parameter
                        // hides the method's; updateFavourite does not read it.
                        updateFavourite("Add to Favourite", channel, position, holder);

                    } else if (item.equals(getString(R.string.remove_from_watchlist))) {
                        updateFavourite("Remove from Favourite", channel, position, holder);

                    }
                }
                // Close has no branch of its own and just reaches this dismiss, as do all other
                // items.
                popupWindow.dismiss();
            }
        });
        popupRecycler.setAdapter(popupAdapter);

        if (popupWindow != null)
            popupWindow.showAtLocation(mainLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Writes the favourite flag for the channel's stream id on a worker thread, then updates the
     * row icon and shows a toast on the main thread. An action matching "Add to Favourite",
     * ignoring case, adds; any other string removes.
     */
    @SuppressLint("StaticFieldLeak")
    public final void updateFavourite(String action, Channel channel, int position, Object holder) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                if (action.equalsIgnoreCase("Add to Favourite")) {

                    Log.e(tag, "doInBackground: liveChannelModel" + channel);
                    FavoriteDao dao = AppDatabase.getInstance(EPGActivity.this).getFavoriteDao();
                    dao.setFavourite(true, channel.getStreamId());
                    channel.setFavourite(true);
                } else {
                    FavoriteDao dao = AppDatabase.getInstance(EPGActivity.this).getFavoriteDao();
                    dao.setFavourite(false, channel.getStreamId());
                    channel.setFavourite(false);
                }
                return null;
            }

            @Override
            public void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                if (action.equalsIgnoreCase("Add to Favourite")) {
                    // Only a ChannelViewHolder has its icon changed; a null or other holder leaves
                    // the list untouched.
                    if (holder != null && holder instanceof ChannelViewHolder) {
                        ((ChannelViewHolder) holder).favouriteIcon.setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(EPGActivity.this, getResources().getString(R.string.str_added_to_favourite), Toast.LENGTH_SHORT).show();
                } else {
                    if (holder != null && holder instanceof ChannelViewHolder) ((ChannelViewHolder) holder).favouriteIcon.setVisibility(View.GONE);
                    Toast.makeText(EPGActivity.this, getResources().getString(R.string.str_removed_from_favourite), Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * First step of the loading chain: reads the active account in the background and then starts
     * LoadChannelsTask.
     */
    public class LoadPlaylistTask extends AsyncTask<String, String, String> {
        @Override
        public String doInBackground(String... params) {
            currentPlaylist = AppDatabase.getInstance(context).getFavoriteDao().getActiveAccount();
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
            new LoadChannelsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled and stays up until LoadChannelsTask.onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(EPGActivity.this, R.style.MyPorgressDialogStyle);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.str_please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    public class LoadChannelsTask extends AsyncTask<String, String, String> {
        @Override
        public String doInBackground(String... strings) {
            // Reads the active account again, so this task does not rely on the field set by the
            // previous task.
            currentPlaylist = AppDatabase.getInstance(EPGActivity.this).getFavoriteDao().getActiveAccount();
            categories = FavoritesStore.getInstance(context).getCategories(currentPlaylist.getId(), true, "live");

            // An empty saved stream id means no channel has been played yet; the first category's
            // channels are loaded and its first channel becomes current.
            if (MyApplication.getInstance().getSettings().getLastStreamId() != null && MyApplication.getInstance().getSettings().getLastStreamId().isEmpty()) {
                epgChannels = new ArrayList<>();
                epgChannels = FavoritesStore.getInstance(context).getEpgChannels(currentPlaylist.getId(), categories.get(0).getCategoryId());
                currentChannel = epgChannels.get(0).getChannel();
                selectedEpg = epgChannels.get(0);
                // Saving the first channel's name and id here means later launches take the
                // restore branch below.
                MyApplication.getInstance().getSettings().setLastChannelName(currentChannel.getName());
                MyApplication.getInstance().getSettings().setLastStreamId(currentChannel.getStreamId());
            } else {
                epgChannels = new ArrayList<>();
                // Restore path: the saved channel's EPG entry is looked up, and its category's
                // channel list is loaded so the guide opens on that category.
                selectedEpg = FavoritesStore.getInstance(EPGActivity.this).getEpgChannel(currentPlaylist.getId(), MyApplication.getInstance().getSettings().getLastStreamId());
                Channel lastChannel = database.getFavoriteDao().getChannelByStreamId(MyApplication.getInstance().getSettings().getLastStreamId());
                epgChannels = FavoritesStore.getInstance(context).getEpgChannels(currentPlaylist.getId(), lastChannel.getCategoryId());
                currentChannel = lastChannel;
            }

            return null;
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);

            epgView.setVisibility(View.VISIBLE);

            // An empty or null result leaves the guide without a new list, though it is still made
            // visible.
            if (epgChannels != null && epgChannels.size() > 0) {
                epgView.setEpgList(epgChannels);
            }

            categoryLayout.setVisibility(View.VISIBLE);

            // The adapter's initial selection uses the selected channel's category id when a
            // stream id is saved; after the first-run branch above saves one, this check sees it
            // as well.
            if (MyApplication.getInstance().getSettings().getLastStreamId() != null && !MyApplication.getInstance().getSettings().getLastStreamId().isEmpty())
                categoryAdapter = new EpgCategoryAdapter(EPGActivity.this, categories, EPGActivity.this, selectedEpg.getChannel().getCategoryId());
            else
                categoryAdapter = new EpgCategoryAdapter(EPGActivity.this, categories, EPGActivity.this, categories.get(0).getCategoryName());

            // TV mode uses the horizontal grid; touch mode uses a RecyclerView with a horizontal
            // LinearLayoutManager. Only the chosen one is visible.
            if (MyApplication.getInstance().getSettings().isTvMode()) {
                if (categoryGrid.getVisibility() == View.GONE) {
                    categoryGrid.setVisibility(View.VISIBLE);
                    categoryRecycler.setVisibility(View.GONE);
                }

                categoryGrid.setAdapter(categoryAdapter);
            } else {
                if (categoryRecycler.getVisibility() == View.GONE) {
                    categoryGrid.setVisibility(View.GONE);
                    categoryRecycler.setVisibility(View.VISIBLE);
                }
                categoryRecycler.setLayoutManager(new LinearLayoutManager(EPGActivity.this, RecyclerView.HORIZONTAL, false));

                categoryRecycler.setAdapter(categoryAdapter);
            }

            // streamUrl is set only by playRunnable and starts empty in a new activity, so this
            // posts only if a stream has already been played in this instance.
            if (!streamUrl.isEmpty())
                handler.post(playRunnable);

            if (MyApplication.getInstance().getSettings().getLastStreamId() != null && !MyApplication.getInstance().getSettings().getLastStreamId().equals("")) {
                // Finds the first guide row whose stream id equals the saved one, makes it current
                // and scrolls the guide to it.
                for (int i = 0; i < epgChannels.size(); i++) {
                    if (epgChannels.get(i).getChannel().getStreamId().equals(MyApplication.getInstance().getSettings().getLastStreamId())) {
                        currentChannel = epgChannels.get(i).getChannel();
                        epgView.scrollToChannel(epgChannels.get(i));
                        break;
                    }
                }
            }

            // Closes the dialog opened in LoadPlaylistTask.onPreExecute and gives the guide focus
            // for key navigation.
            progressDialog.dismiss();
            epgView.requestFocus();
        }
    }

    @Override
    public void onCategorySelected(final Channel category) {
        if (category.isLocked()) {
            confirmLoadChannels(category);
        } else {
            loadChannelsFromDatabase(category.getCategoryId());
        }
    }

    /**
     * Replaces the guide contents with one category's channels; the guide is hidden during the
     * load and comes back showing either the list or the no-data text.
     */
    @SuppressLint("StaticFieldLeak")
    public final void loadChannelsFromDatabase(String categoryId) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // The shared list is cleared and the guide hidden before the query, so the old
                // channels are not shown while the new ones load.
                if (epgChannels != null)
                    epgChannels.clear();
                epgView.setVisibility(View.GONE);
                noDataText.setVisibility(View.GONE);
            }

            @Override
            public Void doInBackground(Void... voids) {
                Log.e(tag, "doInBackground: getChannelDataFromDatabase called");
                epgChannels = new ArrayList<>();
                epgChannels = FavoritesStore.getInstance(EPGActivity.this).getEpgChannels(currentPlaylist.getId(), categoryId);
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (epgChannels != null && epgChannels.size() > 0) {
                    Log.e(tag, "onPostExecute: called channelList :" + epgChannels.size());
                    noDataText.setVisibility(View.GONE);
                    epgView.setVisibility(View.VISIBLE);
                    epgView.setEpgList(epgChannels);
                    // A new category always opens at its first channel.
                    epgView.scrollToChannel(epgChannels.get(0));

                } else {
                    noDataText.setVisibility(View.VISIBLE);
                    epgView.setVisibility(View.GONE);

                }
                // Focus goes back to the category grid so the user can keep moving through
                // categories.
                categoryGrid.requestFocus();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Points the VLC view at the URL; both extra arguments are passed as null.
     */
    public final void setVlcSource(String url) {
        vlcPlayer.setSource(Uri.parse(url), null, null);
    }

    /**
     * Loads a URL into ExoPlayer and may attach an IMA ad tag; does nothing when no ExoPlayer
     * exists, for example after releaseExoPlayer.
     */
    public final void buildMediaSource(String url) {
        Log.e(tag, "buildMediaSource: " + url);
        if (exoPlayer == null)
            return;

        Uri uri = Uri.parse(url);
        // The MIME type is inferred from the URI: a path ending in ".m3u8" gives the HLS type,
        // while a ".ts" path gives no adaptive type, leaving detection to the player.
        String mimeType = Util.getAdaptiveMimeTypeForContentType(Util.inferContentType(uri, null));

        MediaItem.Builder mediaItem = new MediaItem.Builder();

        // An ad tag is attached only when the tag is non-empty, the interval is non-zero and the
        // play count has reached the interval. The count then restarts at 1, not 0. With an
        // interval of 3, counts go 1, then 2, then 3 (ad, back to 1), so after the first reset an
        // ad plays on every second channel switch.
        if (MyApplication.getConfig().getAdTagUrl() != null && MyApplication.getConfig().getAdInterval() != 0 && MyApplication.getConfig().getAdInterval() <= MyApplication.getInstance().getSettings().getPlayCount() && !MyApplication.getConfig().getAdTagUrl().isEmpty()) {
            MyApplication.getInstance().getSettings().setPlayCount(1);
            Uri imaUrl = Uri.parse(MyApplication.getConfig().getAdTagUrl());

            mediaItem.setUri(uri).setAdTagUri(imaUrl).setMediaMetadata(new MediaMetadata.Builder().setTitle("com.dorvobex.iptv.lite").build()).setMimeType(mimeType);

        } else
            mediaItem.setUri(uri).setMediaMetadata(new MediaMetadata.Builder().setTitle("com.dorvobex.iptv.lite").build()).setMimeType(mimeType);

        // Passing true resets the position, so a live stream starts fresh on each switch; prepare
        // and playWhenReady then start it, and the listener feeds the spinner updates in
        // onPlayerStateChanged.
        exoPlayer.setMediaItem(mediaItem.build(), true);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.addListener(this);
        playerView.hideController();
    }

    /**
     * Shows the ExoPlayer view and creates the player, track selector and media source factory
     * once; later calls only toggle visibility because exoPlayer is no longer null.
     */
    public void initPlayer() {
        playerView.setVisibility(View.VISIBLE);
        vlcPlayer.setVisibility(View.GONE);

        if (exoPlayer == null) {

            playerView.setBackgroundColor(Color.BLACK);

            trackSelector = new DefaultTrackSelector(this);
            trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder(this).build();
            trackSelector.setParameters(trackSelectorParameters);

            RenderersFactory render = AppHelper.createPlayer(this, true);
            boolean enableAds = false;
            // When ads are enabled, the factory asks getAdsLoader for a loader whenever a media
            // item carries an ad tag; otherwise ad tags are not acted on.
            enableAds = MyApplication.getConfig() != null && MyApplication.getConfig().isAdsEnabled();

            dataSourceFactory = AppHelper.getDataSourceFactory(this, null);
            DefaultMediaSourceFactory mediaSourceFactory;

            if (enableAds) {
                mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
                mediaSourceFactory.setAdsLoaderProvider(this::getAdsLoader);
            } else {
                mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
            }

            // The player view is registered to host the ad UI either way.
            mediaSourceFactory.setAdViewProvider(playerView);
            this.mediaSourceFactory = mediaSourceFactory;

            SimpleExoPlayer.Builder player = new SimpleExoPlayer.Builder(this, render);
            player.setMediaSourceFactory(this.mediaSourceFactory);
            player.setTrackSelector(trackSelector);
            exoPlayer = player.build();

            playerView.setPlayer(exoPlayer);
            playerView.hideController();
            playerView.setPlaybackPreparer(this);
        }
    }

    /**
     * Builds a single IMA loader the first time it is needed and binds it to the current ExoPlayer
     * on every call, since the player can be released and recreated.
     */
    public final AdsLoader getAdsLoader(MediaItem.AdsConfiguration adsConfiguration) {
        if (adsLoader == null) {
            ImaAdsLoader.Builder builder = new ImaAdsLoader.Builder(this);
            builder.setAdErrorListener(new AdErrorEvent.AdErrorListener() {
                @Override
                public void onAdError(AdErrorEvent adErrorEvent) {
                    // On an ad error, a user whose setting is not exactly "ExoPlayer" is moved
                    // back to VLC: the ExoPlayer is released and streamUrl plays in the VLC view.
                    adPlaying = false;
                    if (!MyApplication.getInstance().getSettings().getPlayerName().equals("ExoPlayer")) {
                        vlcPlayer.setVisibility(View.VISIBLE);
                        playerView.setVisibility(View.GONE);
                        spinner.setVisibility(View.GONE);
                        vlcPlayer.initPlayer(vlcPlayer, null);
                        vlcPlayer.setLiveContent(true);
                        releaseExoPlayer();
                        setVlcSource(streamUrl);
                    }
                }
            });
            builder.setAdEventListener(new AdEvent.AdEventListener() {
                @Override
                public void onAdEvent(AdEvent adEvent) {
                    // Any ad event marks an ad as playing; a skip, completion of all ads, or a
                    // change in the skippable state ends it and resets the play count to 1.
                    adPlaying = true;
                    if (adEvent.getType().equals(AdEvent.AdEventType.SKIPPED) || adEvent.getType().equals(AdEvent.AdEventType.ALL_ADS_COMPLETED) || adEvent.getType().equals(AdEvent.AdEventType.SKIPPABLE_STATE_CHANGED)) {
                        MyApplication.getInstance().getSettings().setPlayCount(1);
                        adPlaying = false;
                        // VLC users return to VLC here in the same way as on an ad error.
                        if (!MyApplication.getInstance().getSettings().getPlayerName().equals("ExoPlayer")) {
                            vlcPlayer.setVisibility(View.VISIBLE);
                            playerView.setVisibility(View.GONE);
                            spinner.setVisibility(View.GONE);
                            vlcPlayer.initPlayer(vlcPlayer, null);
                            vlcPlayer.setLiveContent(true);
                            releaseExoPlayer();
                            setVlcSource(streamUrl);
                        }
                    }
                }
            });
            adsLoader = builder.build();
        }
        // Re-binding keeps the loader attached to whichever player now exists.
        adsLoader.setPlayer(exoPlayer);
        return adsLoader;
    }

    @Override
    public void onCategoryFocusChanged(int position, boolean hasFocus) {
        this.inCategoryPane = hasFocus;
    }

    /**
     * Routes keys between the category bar and the guide. Back is handled only here because
     * onBackPressed is empty.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                // && binds tighter than ||, so the exit dialog opens when focus is on the back
                // arrow, when the category pane has focus, or when focus is on the categories
                // frame.
                if (getCurrentFocus() != null && getCurrentFocus().getId() == R.id.image_backArrow || inCategoryPane || getCurrentFocus() != null && getCurrentFocus().getId() == R.id.epg_categories_frame) {
                    backArrow.requestFocus();
                    onExitRequested();
                } else {
                    // Otherwise Back moves focus up to the category grid, so a later press can
                    // meet one of the exit conditions.
                    categoryGrid.requestFocus();
                }
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (!inCategoryPane && epgView != null) {
                    // Left and right go to the guide's own handler and its result is returned, so
                    // these keys do not reach the default handling while the guide has focus.
                    return epgView.onKeyDown(keyCode, event);
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Moving down leaves the category bar; the flag is cleared and the key still
                // reaches the default handling.
                if (inCategoryPane) {
                    inCategoryPane = false;
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    public final void onExitRequested() {
        showExitDialog();
    }

    /**
     * Full-screen confirmation dialog; Yes finishes the activity and No only closes the dialog.
     */
    public void showExitDialog() {
        final Dialog dialog = new Dialog(this, R.style.ThemeDialog);
        dialog.setContentView(R.layout.dialog_exit);
        TextView textTitle = dialog.findViewById(R.id.text_exit);
        TextView btnPositive = dialog.findViewById(R.id.btn_yes);
        TextView btnNegative = dialog.findViewById(R.id.btn_no);
        textTitle.setText(getResources().getString(R.string.confirm_back));
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    /**
     * Left empty so the system back action never finishes the activity directly; exit goes through
     * showExitDialog.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The controls stay hidden over the small preview whenever loading changes.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {
        playerView.hideController();
    }

    /**
     * For a cause that is behind the live window, an HTTP data source error or a bad response
     * code, playWhenReady is set to true again; other errors are only logged.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {

        Log.e(tag, "onPlayerError: " + error.getMessage());

        if (error instanceof ExoPlaybackException && error.getCause() instanceof BehindLiveWindowException) {

            exoPlayer.setPlayWhenReady(true);

        }

        if (error instanceof ExoPlaybackException && error.getCause() instanceof HttpDataSource.HttpDataSourceException) {
            exoPlayer.setPlayWhenReady(true);
        }
        if (error instanceof ExoPlaybackException && error.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
            exoPlayer.setPlayWhenReady(true);
        }

        playerView.hideController();
    }

    /**
     * Releases ExoPlayer and nulls the field, which makes buildMediaSource do nothing and sends
     * VLC users down playRunnable's VLC path. The ads loader is only detached here and is released
     * in onDestroy.
     */
    public final void releaseExoPlayer() {
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
            if (adsLoader != null) {
                adsLoader.setPlayer(null);
            }
        }
    }

    @Override
    public void onSeekProcessed() {

    }

    /**
     * The spinner is shown right after the media is handed to ExoPlayer; onPlayerStateChanged
     * hides it when the player reports READY.
     */
    public final void playUrl(String url) {
        buildMediaSource(url);
        spinner.setVisibility(View.VISIBLE);
    }


    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    /**
     * Keeps the controller hidden and shows the spinner while buffering and hides it when ready;
     * other states leave it as it is.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        playerView.hideController();

        switch (playbackState) {
            case Player.STATE_BUFFERING:
                spinner.setVisibility(View.VISIBLE);
                break;
            case Player.STATE_READY:
                spinner.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }



    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    /**
     * Called by the player view when it asks to prepare playback again; this retries the current
     * item.
     */
    @Override
    public void preparePlayback() {
        exoPlayer.retry();

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }


    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }


    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    /**
     * ExoPlayer is stopped whenever it exists; VLC is stopped only when the ExoPlayer view is
     * hidden, that is when VLC is the visible player.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (exoPlayer != null)
            exoPlayer.stop();

        if (vlcPlayer != null && playerView.getVisibility() == View.GONE)
            vlcPlayer.stop();
    }

    /**
     * Restarts the last stream when returning, but only once a stream has been played;
     * playRunnable recomputes the URL from the settings.
     */
    @Override
    public void onResume() {
        super.onResume();
        if ((exoPlayer != null || vlcPlayer != null) && !streamUrl.isEmpty()) {
            handler.post(playRunnable);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlayer();
    }

    /**
     * Pauses ExoPlayer without releasing it; VLC is not paused here.
     */
    public final void pausePlayer() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.getPlaybackState();
        }
    }

    public final void resumePlayer() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
            exoPlayer.getPlaybackState();
        }
    }

    /**
     * Runs before onStart and onResume on the way back, so ExoPlayer is set to play before
     * onResume posts playRunnable to rebuild the media item.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        resumePlayer();
    }

    /**
     * Removes any pending play run before the players are released, so it cannot run against a
     * released VLC view or a null ExoPlayer.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(playRunnable);

        if (vlcPlayer != null) {
            vlcPlayer.release();
            vlcPlayer = null;
        }

        // The player is released before the ads loader, which releaseExoPlayer has already
        // detached from it.
        releaseExoPlayer();
        if (adsLoader != null) {
            adsLoader.release();
        }

        Log.e(tag, "onDestroy");
    }

    /**
     * Shows the parental password dialog for a locked category and loads its channels only on a
     * positive answer.
     */
    public final void confirmLoadChannels(final Channel category) {
        @SuppressLint("SetTextI18n") DialogCallback callback = new DialogCallback() {
            @Override
            public void onNegative(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onPositive(Dialog dialog) {
                dialog.dismiss();
                loadChannelsFromDatabase(category.getCategoryId());
            }
        };
        CustomDialogs.showParentalPasswordAskDialog(EPGActivity.this, callback);
    }

    /**
     * Password gate for a locked channel; a positive answer updates the text, saves the channel
     * and plays it like an unlocked selection.
     */
    public final void showProgramDialog(final EpgEvent event, final int position) {
        @SuppressLint("SetTextI18n") DialogCallback callback = new DialogCallback() {
            @Override
            public void onNegative(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onPositive(Dialog dialog) {
                dialog.dismiss();
                channelNameText.setText("" + event.getTitle());
                showDescText.setText("" + event.getDescription());
                if (showDescText.getText().toString().equals("null"))
                    showDescText.setText("");
                // position indexes the current guide list in epgChannels, so it must come from the
                // rows now shown.
                currentChannel = epgChannels.get(position).getChannel();
                MyApplication.getInstance().getSettings().setLastChannelName(epgChannels.get(position).getChannel().getName());
                MyApplication.getInstance().getSettings().setLastStreamId(currentChannel.getStreamId());
                MyApplication.getInstance().getSettings().setPlayCount(MyApplication.getInstance().getSettings().getPlayCount() + 1);

                handler.removeCallbacks(playRunnable);
                handler.post(playRunnable);
            }
        };
        CustomDialogs.showParentalPasswordAskDialog(EPGActivity.this, callback);
    }

    /**
     * Menu for the channel already playing, so it offers no Play item: the watchlist toggle,
     * Fullscreen and Close.
     */
    public final void showChannelMenu(Channel channel, View view, Object holder) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.layout_popup_player, null);
        RecyclerView popupRecycler = popupView.findViewById(R.id.recycler_popup);
        popupRecycler.setLayoutManager(new LinearLayoutManager(this));

        float width = getResources().getDimension(R.dimen.popup_dialog_width);
        popupWindow = new PopupWindow(popupView, (int) width, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        final ArrayList<String> items = new ArrayList<>();

        popupView.requestFocus();

        if (channel.isFavourite())
            items.add(getString(R.string.remove_from_watchlist));
        else items.add(getString(R.string.add_to_watchlist));
        items.add(getString(R.string.fullscreen));
        items.add(getString(R.string.popup_close));
        popupWindow.setFocusable(true);
        PopupAdapter popupAdapter = new PopupAdapter(this, items, new PopupAdapter.PopupItemListener() {
            @Override
            public void onItemClick(PopupAdapter.PopupViewHolder viewHolder, int position) {
                String item = items.get(position);

                if (item.equals(getString(R.string.fullscreen))) {
                    popupWindow.dismiss();
                    Intent intent = new Intent(EPGActivity.this, LiveTvActivity.class);
                    startActivity(intent);
                } else if (item.equals(getString(R.string.add_to_watchlist))) {
                    updateFavourite("Add to Favourite", channel, position, holder);
                } else if (item.equals(getString(R.string.remove_from_watchlist))) {
                    updateFavourite("Remove from Favourite", channel, position, holder);
                }
                popupWindow.dismiss();
            }
        });
        popupRecycler.setAdapter(popupAdapter);

        // The popup's top-left corner is placed at the left and bottom of the rectangle that
        // UiUtils.getViewRect returns for the tapped view.
        if (popupWindow != null)
            popupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, UiUtils.getViewRect(view).left, UiUtils.getViewRect(view).bottom);
    }
}
