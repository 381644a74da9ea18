/*
 * Runs an HTTP GET for a city search on a background thread and turns the reply into a
 * SearchOutput, while the subclass supplies the endpoint name and the JSON parsing. handleOutput
 * takes that output, dismisses the progress dialog and shows a toast for any result other than OK.
 */
package app.search;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dorvobex.iptv.lite.activity.SettingsActivityNew;
import com.dorvobex.night.lite.R;

import java.net.URLEncoder;

import app.ui.dialog.HttpClientHolder;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Searches the weather API by city name. Run with ("city", query); the subclass names the API
 * call ("find") and parses the JSON reply, and onPostExecute receives the outcome.
 */
@SuppressLint("StaticFieldLeak")
public abstract class AsyncSearchTask extends AsyncTask<String, String, SearchOutput> {

    public static final String API_BASE_URL = "https://api.openweathermap.org/data/2.5/";

    public final Context context;
    public final SettingsActivityNew activity;
    public final ProgressDialog progressDialog;

    public AsyncSearchTask(Context context, SettingsActivityNew activity, ProgressDialog progressDialog) {
        this.context = context;
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    public abstract String getSearchType();

    public abstract SearchResult parseCityList(String json);

    @Override
    protected SearchOutput doInBackground(String... params) {
        // With two or more arguments the second is the query, so ("city", "Paris") searches Paris;
        // a single argument is the query itself.
        String query = params.length > 1 ? params[1] : params[0];
        try {
            // The query is URL-encoded, so "New York" becomes q=New+York.
            String url = API_BASE_URL + getSearchType() + "?q=" + URLEncoder.encode(query, "UTF-8")
                    + "&type=like&units=imperial&appid=" + context.getString(R.string.apiKey);
            Request request = new Request.Builder().url(url).get().build();
            // try-with-resources closes the response, also on the early return.
            try (Response response = HttpClientHolder.getClient().newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    // A 404 maps to CITY_NOT_FOUND; other failures give a null result.
                    return new SearchOutput(response.code() == 404 ? SearchResult.CITY_NOT_FOUND : null);
                }
                return new SearchOutput(parseCityList(body.string()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new SearchOutput(null);
        }
    }

    /** Closes the wait dialog and tells the user when no list can be shown. */
    public void handleOutput(SearchOutput output) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        SearchResult result = output != null ? output.getResult() : null;
        if (result == SearchResult.OK) {
            return;
        }
        // JSON_EXCEPTION and a null result both fall to the generic message.
        int message = result == SearchResult.CITY_NOT_FOUND ? R.string.str_no_city_found
                : R.string.str_something_went_wrong;
        Toast.makeText(context, context.getString(message), Toast.LENGTH_LONG).show();
    }
}
