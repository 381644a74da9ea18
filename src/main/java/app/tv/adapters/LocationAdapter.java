/*
 * Shows a list of weather locations, each with city and country, temperature, description, an icon
 * drawn with a weather font and a small map shown in a WebView from a bundled HTML page. isDark
 * and isSelected are fixed at construction and switch all text to white. Clicks go through the
 * ViewHolder, which reports the view and its current adapter position to a listener set through
 * setListener.
 */
package app.tv.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvobex.night.lite.R;

import java.util.ArrayList;

import app.model.CityWeather;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {

    /**
     * Must be non-null; getItemCount and getItem read it without a check.
     */
    public ArrayList<CityWeather> locations;
    public LocationClickListener listener;

    public boolean isDark = false;
    public boolean isSelected = false;
    public LayoutInflater inflater;
    public Context context;

    public CityWeather getItem(int position) {
        return locations.get(position);
    }

    public LocationAdapter(Context context, ArrayList<CityWeather> locations, boolean isDark, boolean isSelected) {
        this.context = context;
        this.locations = locations;
        this.isDark = isDark;
        this.isSelected = isSelected;
        this.inflater = LayoutInflater.from(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onBindViewHolder(LocationViewHolder holder, int position) {

        // The font is looked up on every bind and applied to the icon text, so the icon string is
        // drawn as glyphs of that font.
        Typeface weatherFont = ResourcesCompat.getFont(context, R.font.weather);

        CityWeather local = locations.get(position);
        // Example: city Oslo and country NO give "Oslo, NO".
        holder.cityText.setText(String.format("%s, %s", local.getCity(), local.getCountry()));
        holder.temperatureText.setText(local.getTemperature());
        holder.descriptionText.setText(local.getDescription());
        holder.iconText.setText(local.getIcon());
        holder.iconText.setTypeface(weatherFont);

        // JavaScript is enabled before loading so the bundled map page's scripts can run.
        holder.mapView.getSettings().setJavaScriptEnabled(true);
        // The coordinates go into the query string along with zoom 10 and a pin flag, and the page
        // is reloaded on every bind.
        holder.mapView.loadUrl("file:///android_asset/map.html?lat=" + local.getLatitude() + "&lon=" + local.getLongitude() + "&zoom=10&appid=notneeded&displayPin=true");
        // Both flags are set once for the whole adapter, so every row gets the same text colours.
        if (isDark || isSelected) {
            holder.cityText.setTextColor(Color.WHITE);
            holder.temperatureText.setTextColor(Color.WHITE);
            holder.descriptionText.setTextColor(Color.WHITE);
            holder.iconText.setTextColor(Color.WHITE);
        }
    }

    @NonNull
    @Override
    public LocationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new LocationViewHolder(inflater.inflate(R.layout.list_location_row, parent, false));
    }

    /**
     * Until this is called, clicks do nothing because onClick checks for a null listener.
     */
    public void setListener(LocationClickListener locationClickListener) {
        listener = locationClickListener;
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    public interface LocationClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * The holder itself is the click listener for its whole row.
     */
    public class LocationViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public TextView cityText;
        public TextView temperatureText;
        public TextView descriptionText;
        public TextView iconText;
        public WebView mapView;

        public LocationViewHolder(View itemView) {

            super(itemView);
            cityText = itemView.findViewById(R.id.rowCityTextView);
            temperatureText = itemView.findViewById(R.id.rowTemperatureTextView);
            descriptionText = itemView.findViewById(R.id.rowDescriptionTextView);
            iconText = itemView.findViewById(R.id.rowIconTextView);
            mapView = itemView.findViewById(R.id.webView2);

            FrameLayout cardView = (FrameLayout) itemView.findViewById(R.id.rowCardView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is read at click time, so the reported position reflects the
            // row's current place in the adapter.
            if (listener != null)
                listener.onItemClick(view, getAdapterPosition());
        }
    }
}
