/*
 * Shows every time zone ID known to the Java runtime in a searchable list, lets the user pick one
 * and stores it in the app settings. onCreate takes the host activity, and onCreateView inflates
 * the layout and calls bindViews. bindViews fills the current-zone label, picks a one-column grid
 * in TV mode or a vertical RecyclerView otherwise, then calls setupTimeZoneList to attach one
 * adapter to that view. Clicking a row only sets selectedZone and the label; the setting changes
 * when Yes is pressed, while No writes the device default at once. handleKey answers D-pad presses
 * from the focused row index.
 */
package app.catchup.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvobex.iptv.lite.activity.SettingsActivityNew;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.views.LiveVerticalGridView;
import com.dorvobex.iptv.lite.views.SearchEditTextView;
import com.dorvobex.night.lite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

import app.tv.adapters.TimeZoneAdapter;
import app.util.UiUtils;

/**
 * TimeZoneFragment displays a list or grid of available time zones,
 * allows searching, and stores the selected time zone in the app settings.
 */
public class TimeZoneFragment extends Fragment implements View.OnClickListener
{
    /**
     * Keys for the two factory arguments. onCreate reads them back, but nothing in this class
     * keeps or uses the values.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Host activity, assigned in onCreate. It is the context for resources, the adapter, toasts
     * and keyboard hiding, so bindViews depends on onCreate having run first.
     */
    public SettingsActivityNew settingsActivity;
    /**
     * Stays empty until a row is clicked. The Yes button saves only when it is non-empty.
     */
    public String selectedZone = "";
    /**
     * Index of the last row reported by onZoneFocus, or -1 before any row has been focused.
     * handleKey compares it with 0.
     */
    public int selectedIndex = -1;
    public View searchMenuView;

    public LiveVerticalGridView cityGrid;
    public RecyclerView cityList;
    public TextView yesButton, noButton, timeZoneText;
    public SearchEditTextView searchView;
    public ImageView searchCancelButton;
    public TimeZoneAdapter timeZoneAdapter;
    /**
     * Latest text from the search listener. The delayed filter reads it when it runs, not when the
     * search key is pressed.
     */
    public String searchQuery = "";

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public TimeZoneFragment() { }

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TimeZoneFragment.
     */
    public static TimeZoneFragment newInstance(String param1, String param2)
    {
        TimeZoneFragment fragment = new TimeZoneFragment();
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
        // The cast throws ClassCastException if the host activity is not a SettingsActivityNew.
        settingsActivity = (SettingsActivityNew) getActivity();

        // The arguments are read but not kept
        if (getArguments() != null)
        {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_timezone, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Bind UI components such as search bar, city list/grid, and buttons.
     * Also handles search filtering, default timezone detection, and button actions.
     */
    @SuppressLint("SetTextI18n")
    public final void bindViews(View view)
    {
        searchMenuView = view.findViewById(R.id.llsearchmenu);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        TextView textNoDataFound = view.findViewById(R.id.text_no_data_found);

        cityGrid = view.findViewById(R.id.vg_city);
        cityList = view.findViewById(R.id.rcy_city);

        timeZoneText = view.findViewById(R.id.txt_timezone);
        yesButton = view.findViewById(R.id.btn_yes);
        noButton = view.findViewById(R.id.btn_no);

        // Default timezone handling
        String defaultZone = TimeZone.getDefault().getID();
        String defaultDisplay;

        // The default-zone branch runs only when the stored ID exists and is empty. That branch
        // also saves the device zone, so later views take the else branch. Any other stored value
        // is shown through the else branch.
        if (MyApplication.getInstance().getSettings().getTimeZoneId() != null &&
                MyApplication.getInstance().getSettings().getTimeZoneId().isEmpty())
        {
            TimeZone tz = TimeZone.getTimeZone(defaultZone);
            // Label format is the ID, two spaces and the short standard-time name, e.g.
            // "Europe/Paris  (CET)".
            defaultDisplay = defaultZone + "  (" + tz.getDisplayName(false, TimeZone.SHORT) + ")";
            MyApplication.getInstance().getSettings().setTimeZoneId(defaultZone);
            timeZoneText.setText("" + defaultDisplay);
        }
        else
        {
            // TimeZone.getTimeZone falls back to GMT for an unknown ID. A stored ID it does not
            // recognize still shows its own text, but with the GMT short name.
            TimeZone tz = TimeZone.getTimeZone(MyApplication.getInstance().getSettings().getTimeZoneId());
            String saved = MyApplication.getInstance().getSettings().getTimeZoneId() + "  (" + tz.getDisplayName(false, TimeZone.SHORT) + ")";
            timeZoneText.setText("" + saved);
        }

        // Select grid or list layout
        if (MyApplication.getInstance().getSettings().isTvMode())
        {
            cityList.setVisibility(View.GONE);
            cityGrid.setVisibility(View.VISIBLE);
            cityGrid.setLoop(false);
            cityGrid.setNumColumns(1);
            cityGrid.setPreserveFocusAfterLayout(true);
        }
        else
        {
            cityList.setVisibility(View.VISIBLE);
            cityGrid.setVisibility(View.GONE);
            cityList.setLayoutManager(new LinearLayoutManager(settingsActivity, RecyclerView.VERTICAL, false));
        }

        // Search components
        searchView = view.findViewById(R.id.et_search);
        searchCancelButton = view.findViewById(R.id.btn_search_cancel);

        // The same drawable is set here and on every focus change, so the search bar keeps one
        // background whether focused or not.
        searchMenuView.setBackground(settingsActivity.getResources().getDrawable(R.drawable.bg_search_et));

        setupTimeZoneList();

        // Search box focus handling
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                searchMenuView.setBackground(settingsActivity.getResources().getDrawable(R.drawable.bg_search_et));
            }
        });

        // Search text listener
        searchView.setSearchListener(new SearchEditTextView.SearchListener()
        {
            @Override
            public void onSearch(CharSequence c)
            {
                searchQuery = c.toString();
                // Moves the cursor to the end of the text after each search update.
                searchView.setSelection(searchQuery.length());
            }
        });

        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(final TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    searchView.setSelection(searchView.getText().length());
                    UiUtils.hideKeyboard(settingsActivity, v.getRootView());

                    // The filter runs 1000 ms after the search key. An empty query skips
                    // filtering, so the list keeps its last filter until the cancel button resets
                    // it.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // searchQuery is read at run time, so text typed during the delay is
                            // the text that gets filtered.
                            final String toFind = searchQuery;
                            if (!toFind.isEmpty())
                            {
                                settingsActivity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (timeZoneAdapter != null)
                                            timeZoneAdapter.filter(toFind);
                                    }
                                });
                            }
                        }
                    }, 1000);

                    return true;
                }
                return false;
            }
        });

        // Clear search button
        searchCancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                searchQuery = "";
                // Both the stored query and the visible text are cleared, and filter("") is called
                // on the adapter.
                searchView.setText("");
                if (timeZoneAdapter != null)
                    timeZoneAdapter.filter("");
            }
        });

        // "No" button — reset to default zone
        noButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Resets to the device default. Unlike Yes, this writes the setting and the label
                // together at once.
                String z = TimeZone.getDefault().getID();
                TimeZone tz = TimeZone.getTimeZone(z);
                String selected = z + "  (" + tz.getDisplayName(false, TimeZone.SHORT) + ")";
                MyApplication.getInstance().getSettings().setTimeZoneId(z);
                timeZoneText.setText("" + selected);
            }
        });

        // "Yes" button — save selected zone
        yesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!selectedZone.isEmpty())
                {
                    // The toast is shown before the setting is written. Pressing Yes when no row
                    // has been clicked does nothing.
                    UiUtils.showToast(settingsActivity,
                            getResources().getString(R.string.str_successfully_chanege_time_zone));
                    MyApplication.getInstance().getSettings().setTimeZoneId(selectedZone);
                }
            }
        });

        searchView.requestFocus();
    }

    /**
     * Initializes the adapter with all available time zones and handles selection events.
     */
    public final void setupTimeZoneList()
    {
        // All zone IDs from the runtime are copied into a mutable list. The click handler looks
        // names up by position in this list.
        String[] allZones = TimeZone.getAvailableIDs();
        Log.e("VPNFragment", "onCreate: " + allZones.length);

        final ArrayList<String> zoneIds = new ArrayList<>(Arrays.asList(allZones));

        timeZoneAdapter = new TimeZoneAdapter(settingsActivity, zoneIds, new TimeZoneAdapter.OnTimeZoneListener()
        {
            @SuppressLint("SetTextI18n")
            @Override
            public void onZoneClick(TimeZoneAdapter.TimeZoneViewHolder holder, final int position)
            {
                // The label uses the same "ID  (short name)" format as bindViews, but the setting
                // is not written until Yes is pressed.
                selectedZone = zoneIds.get(position);
                String display = zoneIds.get(position) + "  (" + TimeZone.getTimeZone(zoneIds.get(position)).getDisplayName(false, TimeZone.SHORT) + ")";
                timeZoneText.setText("" + display);
            }

            @Override
            public void onZoneFocus(boolean hasFocus, int position)
            {
                // Records the position whether hasFocus is true or false, so the index is the last
                // row that changed focus.
                selectedIndex = position;
            }
        });

        // Only the view chosen in bindViews gets the adapter and focus. Because the same mode
        // check is used in both places, the hidden view never gets the adapter.
        if (MyApplication.getInstance().getSettings().isTvMode())
        {
            cityGrid.setVisibility(View.VISIBLE);
            cityGrid.setAdapter(timeZoneAdapter);
            cityGrid.setNumColumns(1);
            cityGrid.setLoop(false);
            cityGrid.requestFocus();
        }
        else
        {
            cityList.setVisibility(View.VISIBLE);
            cityList.setAdapter(timeZoneAdapter);
            cityList.scrollToPosition(0);
            cityList.requestFocus();
        }
    }

    /**
     * Returns true only for D-pad up while the first row (index 0) is the focused one. Down, left
     * and right always return false through the three helpers below, as does any other key.
     */
    public boolean handleKey(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_UP:
                return selectedIndex == 0;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return canMoveDown();
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return canMoveLeft();
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return canMoveRight();
        }
        return false;
    }

    public final boolean canMoveLeft() { return false; }
    public final boolean canMoveRight() { return false; }
    public final boolean canMoveDown() { return false; }

    @Override
    public void onClick(View v) { }
}
