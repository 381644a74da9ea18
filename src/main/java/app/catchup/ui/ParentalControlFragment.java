package app.catchup.ui;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvobex.iptv.lite.activity.SettingsActivityNew;
import com.dorvobex.iptv.lite.database.AppDatabase;
import com.dorvobex.iptv.lite.views.LiveVerticalGridView;
import com.dorvobex.night.lite.R;

import java.util.ArrayList;

import app.tv.adapters.ParentalControlAdapter;
import app.model.Account;
import app.model.Channel;
import app.model.ListItem;
import app.model.MovieItem2;
import app.model.SeriesItem;
import app.storage.FavoritesStore;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ParentalControlFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ParentalControlFragment extends Fragment
{
    /**
     * Keys for the two factory arguments. onCreate reads them back, but nothing in this class keeps or
     * uses the values.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public SettingsActivityNew settingsActivity;

    public AppDatabase database;
    /**
     * These three lists are replaced with new instances by clearItems on every load. Each adapter
     * keeps the list instance it was built with.
     */
    public ArrayList<ListItem> movieItems;
    public ArrayList<ListItem> seriesItems;
    public ArrayList<ListItem> liveItems;
    public LiveVerticalGridView liveGrid, movieGrid, seriesGrid;

    public Account playlist;
    public ParentalControlAdapter liveAdapter, movieAdapter, seriesAdapter;
    public TextView liveNoData, movieNoData, seriesNoData;

    public ParentalControlFragment()
    {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ParentalControlFragment.
     */
    public static ParentalControlFragment newInstance(String param1, String param2)
    {
        ParentalControlFragment fragment = new ParentalControlFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The cast fails with ClassCastException unless the returned object is a
        // SettingsActivityNew.
        settingsActivity = (SettingsActivityNew) getActivity();

        // The arguments are read but not kept
        if (getArguments() != null)
        {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_parental_control, container, false);
        // settingsActivity is assigned only in onCreate, so onCreate must have run before this point.
        // Otherwise this call throws NullPointerException.
        settingsActivity.onFragmentViewCreated();
        database = AppDatabase.getInstance(settingsActivity);

        // database must be assigned before this call, because bindViews goes straight into
        // loadData, whose background step reads it.
        bindViews(view);

        return view;
    }

    /**
     * Bind all views from XML layout and initialize loading logic.
     *
     * @param view The root view of the fragment.
     */
    public final void bindViews(View view)
    {
        // Initialize RecyclerViews for different media categories
        liveGrid = view.findViewById(R.id.vg_livetv);
        movieGrid = view.findViewById(R.id.vg_movies);
        seriesGrid = view.findViewById(R.id.vg_series);

        // "No data" text for each category
        liveNoData = view.findViewById(R.id.live_no_data);
        movieNoData = view.findViewById(R.id.movie_no_data);
        seriesNoData = view.findViewById(R.id.series_no_data);

        // Load the content from database
        loadData();
    }

    /**
     * Load the live, movie and series items from the local database.
     * Runs asynchronously to avoid blocking the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    public final void loadData()
    {
        // onPreExecute runs before doInBackground, so clearItems always swaps in fresh lists
        // before any rows are added. The task needs a current account, because its uid keys every
        // query.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            public Void doInBackground(Void... voids)
            {
                // Fetch the active account or playlist
                playlist = database.getFavoriteDao().getCurrentAccount();

                // Load the items of each category for this account
                liveItems.addAll(FavoritesStore.getInstance(settingsActivity)
                        .getLiveChannels(playlist.getUid(), false, "live"));
                movieItems.addAll(FavoritesStore.getInstance(settingsActivity)
                        .getMovies(playlist.getUid(), false));
                seriesItems.addAll(FavoritesStore.getInstance(settingsActivity)
                        .getSeries(playlist.getUid(), false));

                return null;
            }

            @Override
            public void onPostExecute(Void unused)
            {
                super.onPostExecute(unused);

                // Update the UI for Live TV section
                if (liveItems != null && !liveItems.isEmpty())
                {
                    // The adapter holds the same list object that toggleLock later updates
                    // with set(pos, ...). Row positions in the adapter therefore match indices in
                    // liveItems.
                    liveAdapter = new ParentalControlAdapter(settingsActivity, liveItems, new ParentalControlAdapter.CategoryListener()
                    {
                        @Override
                        public void onItemFocused(int position, ListItem listItem)
                        {
                        }

                        @Override
                        public void onItemClick(int position, ListItem listItem, View view, RecyclerView.ViewHolder viewHolder)
                        {
                            // The "live" tag must match a branch in toggleLock's onPostExecute
                            // (compared ignoring case). Otherwise the row is written but not
                            // refreshed.
                            toggleLock(liveItems.get(position), viewHolder, position, "live");
                        }

                        @Override
                        public void onItemLongClick(int position, ListItem category, RecyclerView.ViewHolder viewHolder, ImageView view, ImageView lockImageView)
                        {
                        }
                    }, false, null);

                    liveNoData.setVisibility(View.GONE);
                    liveGrid.setVisibility(View.VISIBLE);
                    // One column with no wrap-around gives a single vertical list. Focus stops at
                    // both ends.
                    liveGrid.setLoop(false);
                    liveGrid.setNumColumns(1);
                    liveGrid.setPreserveFocusAfterLayout(true);
                    liveGrid.setAdapter(liveAdapter);
                    liveAdapter.notifyDataSetChanged();
                }
                else
                {
                    liveNoData.setVisibility(View.VISIBLE);
                    liveGrid.setVisibility(View.GONE);
                    // All three sections run in order, so when several are empty the last
                    // requestFocus wins. If both live and series are empty, seriesNoData ends up
                    // focused.
                    liveNoData.requestFocus();
                }

                // Update the UI for Movies section
                if (movieItems != null && !movieItems.isEmpty())
                {
                    movieAdapter = new ParentalControlAdapter(settingsActivity, movieItems, new ParentalControlAdapter.CategoryListener()
                    {
                        @Override
                        public void onItemFocused(int position, ListItem listItem)
                        {
                        }

                        @Override
                        public void onItemClick(int position, ListItem listItem, View view, RecyclerView.ViewHolder viewHolder)
                        {
                            // "vod" is the tag for the movie adapter in toggleLock. It must
                            // stay in sync with that check.
                            toggleLock(movieItems.get(position), viewHolder, position, "vod");
                        }

                        @Override
                        public void onItemLongClick(int position, ListItem category, RecyclerView.ViewHolder viewHolder, ImageView view, ImageView lockImageView)
                        {
                        }
                    }, false, null);

                    movieNoData.setVisibility(View.GONE);
                    movieGrid.setVisibility(View.VISIBLE);
                    movieGrid.setLoop(false);
                    movieGrid.setNumColumns(1);
                    movieGrid.setPreserveFocusAfterLayout(true);
                    movieGrid.setAdapter(movieAdapter);
                    movieAdapter.notifyDataSetChanged();
                }
                else
                {
                    movieNoData.setVisibility(View.VISIBLE);
                    movieGrid.setVisibility(View.GONE);
                    movieNoData.requestFocus();
                }

                // Update the UI for Series section
                if (seriesItems != null && !seriesItems.isEmpty())
                {
                    seriesAdapter = new ParentalControlAdapter(settingsActivity, seriesItems, new ParentalControlAdapter.CategoryListener()
                    {
                        @Override
                        public void onItemFocused(int position, ListItem listItem)
                        {
                        }

                        @Override
                        public void onItemClick(int position, ListItem listItem, View view, RecyclerView.ViewHolder viewHolder)
                        {
                            // "series" selects seriesAdapter for the row refresh in
                            // toggleLock.
                            toggleLock(seriesItems.get(position), viewHolder, position, "series");
                        }

                        @Override
                        public void onItemLongClick(int position, ListItem category, RecyclerView.ViewHolder viewHolder, ImageView view, ImageView lockImageView)
                        {
                        }
                    }, false, null);

                    seriesNoData.setVisibility(View.GONE);
                    seriesGrid.setVisibility(View.VISIBLE);
                    seriesGrid.setLoop(false);
                    seriesGrid.setNumColumns(1);
                    seriesGrid.setPreserveFocusAfterLayout(true);
                    seriesGrid.setAdapter(seriesAdapter);
                    seriesAdapter.notifyDataSetChanged();
                }
                else
                {
                    seriesNoData.setVisibility(View.VISIBLE);
                    seriesGrid.setVisibility(View.GONE);
                    seriesNoData.requestFocus();
                }
            }

            @Override
            public void onPreExecute()
            {
                super.onPreExecute();
                // This runs before the background step starts, so the lists are never replaced
                // while rows are being added to them.
                clearItems();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clear all preloaded data lists.
     * This ensures that old data is not displayed when reloading.
     */
    public final void clearItems()
    {
        // Clearing the old lists also empties any adapter still bound to them. The previous grids
        // therefore show no stale rows until new adapters are set.
        if (liveItems != null) liveItems.clear();
        if (movieItems != null) movieItems.clear();
        if (seriesItems != null) seriesItems.clear();

        // Fresh instances mean the coming background load never appends to a list that an existing
        // adapter is showing.
        liveItems = new ArrayList<>();
        movieItems = new ArrayList<>();
        seriesItems = new ArrayList<>();
    }

    /**
     * Handle when a user clicks on any item in the lists.
     * Flips the flag of the item, stores it and refreshes its row.
     *
     * @param listItem     The selected item (Live, VOD, or Series)
     * @param viewHolder   The view holder for the item
     * @param pos          The position of the item in its list
     * @param adapterType  The adapter type (live/vod/series)
     */
    @SuppressLint("StaticFieldLeak")
    public final void toggleLock(final ListItem listItem, RecyclerView.ViewHolder viewHolder, int pos, String adapterType)
    {
        // Flips the lock flag of one item and saves it. The list to update is chosen by the item's
        // runtime type, not by adapterType.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            public Void doInBackground(Void... voids)
            {
                // The account is read again on every click, so the flag is stored under whichever
                // account is current at that moment.
                playlist = database.getFavoriteDao().getCurrentAccount();

                // An item that is none of the three types changes nothing. Its row is still
                // refreshed and refocused in onPostExecute.
                if (listItem instanceof Channel)
                {
                    Channel channel = (Channel) listItem;
                    // Locked becomes unlocked and vice versa. pos must be a valid index into
                    // liveItems, or set throws IndexOutOfBoundsException.
                    if (channel.isLocked())
                    {
                        channel.setLocked(false);
                        liveItems.set(pos, channel);
                        FavoritesStore.getInstance(settingsActivity)
                                .setChannelLocked(playlist.getUid(), channel.getStreamId(), false);
                    }
                    else
                    {
                        channel.setLocked(true);
                        liveItems.set(pos, channel);
                        FavoritesStore.getInstance(settingsActivity)
                                .setChannelLocked(playlist.getUid(), channel.getStreamId(), true);
                    }
                }

                else if (listItem instanceof MovieItem2)
                {
                    MovieItem2 movieItem2 = (MovieItem2) listItem;
                    if (movieItem2.isLocked())
                    {
                        movieItem2.setLocked(false);
                        movieItems.set(pos, movieItem2);
                        FavoritesStore.getInstance(settingsActivity)
                                .setMovieLocked(playlist.getUid(), movieItem2.getStreamId(), false);
                    }
                    else
                    {
                        movieItem2.setLocked(true);
                        movieItems.set(pos, movieItem2);
                        FavoritesStore.getInstance(settingsActivity)
                                .setMovieLocked(playlist.getUid(), movieItem2.getStreamId(), true);
                    }
                }

                else if (listItem instanceof SeriesItem)
                {
                    // Series are keyed by getSeriesId, while channels and movies are keyed by
                    // getStreamId.
                    SeriesItem seriesItem = (SeriesItem) listItem;
                    if (seriesItem.isLocked())
                    {
                        seriesItem.setLocked(false);
                        seriesItems.set(pos, seriesItem);
                        FavoritesStore.getInstance(settingsActivity)
                                .setSeriesLocked(playlist.getUid(), seriesItem.getSeriesId(), false);
                    }
                    else
                    {
                        seriesItem.setLocked(true);
                        seriesItems.set(pos, seriesItem);
                        FavoritesStore.getInstance(settingsActivity)
                                .setSeriesLocked(playlist.getUid(), seriesItem.getSeriesId(), true);
                    }
                }

                return null;
            }

            @Override
            public void onPostExecute(Void unused)
            {
                super.onPostExecute(unused);

                // A null adapterType skips both the row refresh and the refocus.
                if (adapterType != null)
                {
                    if (adapterType.equalsIgnoreCase("live"))
                    {
                        // liveAdapter is not null here, because the click that started this task
                        // came from it.
                        liveAdapter.notifyItemChanged(pos);
                    }
                    else if (adapterType.equalsIgnoreCase("vod"))
                    {
                        movieAdapter.notifyItemChanged(pos);
                    }
                    else if (adapterType.equalsIgnoreCase("series"))
                    {
                        seriesAdapter.notifyItemChanged(pos);
                    }

                    if (viewHolder != null)
                    {
                        // Focus goes back to the clicked row after the rebind, so D-pad navigation
                        // resumes from the same item.
                        viewHolder.itemView.requestFocus();
                    }
                }
            }

        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
