/*
 * Lets the user search cities by name and pick one, whose id is then saved to preferences.
 * initViews wires the search field: the search listener records the typed text in query, and the
 * keyboard's search action starts a CityFinder task with that query after a one-second delay.
 * CityFinder turns the JSON reply into CityWeather rows with a formatted temperature and a weather
 * icon. Its onPostExecute attaches the adapter to the grid and tracks the selected row.
 * handleKeyDown uses that position to move focus from the first row back to the search field, and
 * a row click stores the chosen city id in the default shared preferences.
 */
package app.catchup.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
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
import androidx.recyclerview.widget.RecyclerView;

import com.dorvobex.iptv.lite.activity.SettingsActivityNew;
import com.dorvobex.iptv.lite.views.LiveVerticalGridView;
import com.dorvobex.iptv.lite.views.SearchEditTextView;

import androidx.leanback.widget.OnChildViewHolderSelectedListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import app.model.CityWeather;
import app.search.AsyncSearchTask;
import app.search.SearchOutput;
import app.search.SearchResult;
import app.tv.adapters.LocationAdapter;
import app.util.AvailabilityChecker;
import app.util.TemperatureUtils;
import app.util.UiUtils;
import app.util.WeatherDescriber;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link WeatherFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WeatherFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Host activity, cast in onCreate; it is used for resources, the keyboard helper, toasts and
     * as the search task's context.
     */
    private SettingsActivityNew activity;
    private LiveVerticalGridView cityGrid;
    /**
     * Rebuilt by CityFinder on every parsed response and read by onPostExecute and onItemClick; it
     * wraps the same list the parser fills.
     */
    private LocationAdapter cityAdapter;
    /**
     * Default shared preferences: they supply the temperature unit and decimal setting during
     * parsing and receive the chosen city id.
     */
    private SharedPreferences prefs;
    private WeatherDescriber weatherIconProvider;
    private View searchMenu;
    private ImageView clearButton;
    /**
     * Adapter position of the selected grid row, updated by the selection listener set in
     * onPostExecute; it stays -1 until results have been shown.
     */
    private int selectedPosition = -1;
    private SearchEditTextView searchField;
    private ProgressDialog progressDialog;
    /**
     * Latest text reported by the search listener; the delayed search reads it and the clear
     * button resets it to empty.
     */
    private String query = "";


    public WeatherFragment() {
        // Required empty public constructor
    }

    public static WeatherFragment newInstance(String param1, String param2) {
        WeatherFragment fragment = new WeatherFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void initViews(View rootView) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        searchMenu = rootView.findViewById(com.dorvobex.night.lite.R.id.llsearchmenu);
        ProgressBar progressBar = rootView.findViewById(com.dorvobex.night.lite.R.id.progressBar);
        TextView noDataTxt = rootView.findViewById(com.dorvobex.night.lite.R.id.text_no_data_found);
        cityGrid = rootView.findViewById(com.dorvobex.night.lite.R.id.vg_city);
        // One column without wraparound; focus is kept on the current row after a relayout.
        cityGrid.setLoop(false);
        cityGrid.setNumColumns(1);
        cityGrid.setPreserveFocusAfterLayout(true);
        weatherIconProvider = new WeatherDescriber(getActivity());
        searchField = rootView.findViewById(com.dorvobex.night.lite.R.id.et_search);
        clearButton = rootView.findViewById(com.dorvobex.night.lite.R.id.btn_search_cancel);
        searchMenu.setBackground(activity.getResources().getDrawable(com.dorvobex.night.lite.R.drawable.bg_search_et));
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Sets the same background whether focus is gained or lost.
                searchMenu.setBackground(activity.getResources().getDrawable(com.dorvobex.night.lite.R.drawable.bg_search_et));
            }
        });
        searchField.setSearchListener(new SearchEditTextView.SearchListener() {
            @Override
            public void onSearch(CharSequence searchedText) {
                query = searchedText.toString();
                // Keeps the cursor at the end of the text after each search callback.
                searchField.setSelection(query.length());
            }
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchField.setSelection(searchField.getText().length());
                    UiUtils.hideKeyboard(activity, v.getRootView());

                    // The runnable reads query when it fires one second later, not when the key is
                    // pressed, so text reported in between is what gets searched.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final String searchQuery = query;

                            // An empty query starts no task, so the grid keeps whatever it showed
                            // before.
                            if (!searchQuery.isEmpty())

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Passes "city" and the query as task parameters; the
                                        // thread-pool executor lets the task run alongside other
                                        // AsyncTasks rather than queuing on the default serial
                                        // executor.
                                        new CityFinder(activity, activity, progressDialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "city", searchQuery);
                                    }

                                });

                        }
                    }, 1000);
                    return true;

                } else {
                    return false;
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the grid but leaves its adapter attached; the next successful search makes
                // it visible again.
                query = "";
                searchField.setText("");
                cityGrid.setVisibility(View.GONE);
            }
        });

        // The search field gets initial focus so typing can start immediately.
        searchField.requestFocus();
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up on a result card whose selected position is 0 returns focus to the search
                // field and consumes the key; on any other row or view, the key is left to default
                // handling.
                if (activity.getCurrentFocus() != null && activity.getCurrentFocus().getId() == com.dorvobex.night.lite.R.id.rowCardView) {
                    if (selectedPosition == 0) {
                        searchField.requestFocus();
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return onDpadDown();
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return onDpadLeft();
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return onDpadRight();
            default:
                return false;
        }
    }

    private boolean onDpadDown() {
        return false;
    }

    private boolean onDpadLeft() {
        return false;
    }

    private boolean onDpadRight() {
        return false;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (SettingsActivityNew) getActivity();
        if (getArguments() != null) {
            String mParam1 = getArguments().getString(ARG_PARAM1);
            String mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mView = inflater.inflate(com.dorvobex.night.lite.R.layout.fragment_weather, container, false);
        // Created before initViews because the delayed search hands this dialog to each
        // CityFinder.
        progressDialog = new ProgressDialog(activity);
        initViews(mView);
        return mView;
    }


    /**
     * Search task built on AsyncSearchTask; it also acts as the click listener for the adapter it
     * creates, so row clicks arrive in onItemClick.
     */
    private class CityFinder extends AsyncSearchTask implements LocationAdapter.LocationClickListener {

        CityFinder(Context context, SettingsActivityNew sourceActivity, ProgressDialog waitDialog) {
            super(context, sourceActivity, waitDialog);
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public String getSearchType() {
            return "find";
        }

        @Override
        public SearchResult parseCityList(String jsonCode) {
            ArrayList<CityWeather> parsedCities;
            try {
                JSONObject userLocationReading = new JSONObject(jsonCode);
                // optInt yields 0 both when "count" is 0 and when it is missing, and either case
                // reports CITY_NOT_FOUND without touching the adapter.
                if (userLocationReading.optInt("count") == 0) {
                    Log.e("Geolocation", "No city found");
                    return SearchResult.CITY_NOT_FOUND;
                }
                // The inner catch stops the loop at the first malformed entry, but keeps earlier
                // cities and still falls through to OK.
                try {
                    JSONArray cityArray = userLocationReading.getJSONArray("list");
                    parsedCities = new ArrayList<CityWeather>();
                    // The adapter wraps the list before it is filled, so every city added below
                    // appears in it.
                    cityAdapter = new LocationAdapter(activity, parsedCities, true, true);
                    cityAdapter.setListener(this);
                    for (int index = 0; index < cityArray.length(); index++) {
                        JSONObject locationObject = cityArray.getJSONObject(index);
                        JSONArray weatherArray = locationObject.getJSONArray("weather");
                        // Only the first element of each city's weather array supplies the
                        // description and condition code.
                        JSONObject weatherReading = weatherArray.getJSONObject(0);
                        JSONObject mainObject = locationObject.getJSONObject("main");
                        JSONObject coorObject = locationObject.getJSONObject("coord");
                        JSONObject sysObject = locationObject.getJSONObject("sys");

                        Calendar lastUpdateTime = Calendar.getInstance();
                        // Appending "000" turns the seconds value into milliseconds; "12" becomes
                        // "12000" ms for setTimeInMillis.
                        String timestamp = locationObject.getString("dt") + "000";
                        String name = locationObject.getString("name");
                        String countryCode = sysObject.getString("country");
                        String id = locationObject.getString("id");
                        String description = weatherReading.getString("description");
                        String weatherCode = weatherReading.getString("id");
                        // The raw temperature is converted according to the stored preferences
                        // before formatting.
                        float temperature = TemperatureUtils.convertTemperature(
                                Float.parseFloat(mainObject.getString("temp")), prefs);
                        double lat = coorObject.getDouble("lat");
                        double lon = coorObject.getDouble("lon");
                        lastUpdateTime.setTimeInMillis(Long.parseLong(timestamp));
                        CityWeather parsedCity = new CityWeather();
                        parsedCity.setName(name);
                        parsedCity.setCountry(countryCode);
                        parsedCity.setId(id);
                        // Capitalizes only the first character, so "light rain" becomes "Light
                        // rain".
                        parsedCity.setDescription(description.substring(0, 1).toUpperCase() + description.substring(1));
                        parsedCity.setLat(lat);
                        parsedCity.setLon(lon);
                        // The icon depends on the condition code and on whether the update time
                        // falls in daytime for the city's coordinates.
                        parsedCity.setWeatherIcon(weatherIconProvider.getWeatherDescription(Integer.parseInt(weatherCode),
                                AvailabilityChecker.isDaytime(parsedCity, lastUpdateTime)));
                        // With decimal zeroes on, 21.0 formats as "21.0 °C"; otherwise "#.#" drops
                        // it to "21 °C", while 21.46 gives "21.5" either way.
                        boolean displayZeroes = prefs.getBoolean("displayDecimalZeroes", false);
                        String temperatureString;
                        if (displayZeroes) {
                            temperatureString = new DecimalFormat("0.0").format(temperature) + " " + prefs.getString("unit", "°C");
                        } else {
                            temperatureString = new DecimalFormat("#.#").format(temperature) + " " + prefs.getString("unit", "°C");
                        }
                        parsedCity.setTemperature(temperatureString);
                        parsedCities.add(parsedCity);
                    }
                } catch (JSONException exception) {
                    // a malformed entry ends the list; the cities parsed so far are kept
                    exception.printStackTrace();
                }
            } catch (JSONException exception) {
                Log.e("JSONException Data", jsonCode);
                exception.printStackTrace();
                return SearchResult.JSON_EXCEPTION;
            }
            // Reached both after a full loop and after an inner parse error, so a partial list is
            // reported as OK.
            return SearchResult.OK;
        }

        @Override
        public void onPostExecute(SearchOutput searchOutput) {
            cityGrid.setVisibility(View.VISIBLE);
            searchMenu.setVisibility(View.VISIBLE);
            // A null or non-OK output detaches the adapter, so earlier results disappear from the
            // grid.
            cityGrid.setAdapter(searchOutput != null && searchOutput.getResult() == SearchResult.OK ? cityAdapter : null);
            cityGrid.setNumColumns(1);
            // Replaced on every result so selectedPosition always follows the current list.
            cityGrid.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                @Override
                public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                    super.onChildViewHolderSelected(parent, child, position, subposition);
                    selectedPosition = position;
                }
            });
            cityGrid.requestFocus();
            // The output is handed on only after the grid is visible, populated and focused.
            handleOutput(searchOutput);
        }

        @Override
        public void onItemClick(View v, int position) {
            CityWeather weather = cityAdapter.getItem(position);
            Log.e("VPNFragment", "onItemClickListener:  weather.getId() :" + weather.getId());
            // Each commit writes synchronously; the city id is saved before the cityChanged flag
            // is set to true.
            prefs.edit().putString("cityId", weather.getId()).commit();
            prefs.edit().putBoolean("cityChanged", true).commit();
            UiUtils.showToast(activity, WeatherFragment.this.getResources().getString(com.dorvobex.night.lite.R.string.str_city_saved_successfully));
        }
    }
}
