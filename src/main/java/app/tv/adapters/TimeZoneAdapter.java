/*
 * Lists time zone IDs with a search filter and passes clicks and focus changes to an
 * OnTimeZoneListener. allZones is a separate copy of the starting IDs. displayedZones is the same
 * list object the caller passed in. filter empties and refills that list from allZones and
 * rebinds, so the caller's list changes along with it.
 */
package app.tv.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvobex.night.lite.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZoneAdapter extends RecyclerView.Adapter<TimeZoneAdapter.TimeZoneViewHolder> {
    public ArrayList<String> allZones;
    public ArrayList<String> displayedZones;
    public OnTimeZoneListener listener;

    public TimeZoneAdapter(Context context, ArrayList<String> timeZones, OnTimeZoneListener listener) {
        this.displayedZones = timeZones;
        this.listener = listener;
        this.allZones = new ArrayList<>();
        this.allZones.addAll(timeZones);
    }

    /**
     * Matching is a case-insensitive substring search, so "lon" keeps "Europe/London". An empty
     * query restores every zone in its original order, and a null query throws.
     */
    public void filter(String query) {
        String filterText = query.toLowerCase(Locale.getDefault());
        this.displayedZones.clear();

        if (filterText.length() == 0) {
            this.displayedZones.addAll(this.allZones);
        } else {
            for (String zone : this.allZones) {
                if (zone.toLowerCase(Locale.getDefault()).contains(filterText)) {
                    this.displayedZones.add(zone);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public TimeZoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.timezone_item, parent, false);
        return new TimeZoneViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TimeZoneViewHolder holder, final int position) {
        // getDisplayName(false, 0) asks for the standard-time name in TimeZone.SHORT style, which
        // is 0. An ID that Java doesn't recognise falls back to GMT.
        String displayText = this.displayedZones.get(position) + "  (" + 
                TimeZone.getTimeZone(this.displayedZones.get(position)).getDisplayName(false, 0) + ")";
        holder.zoneText.setText(displayText);

        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Positions index displayedZones as it was at bind time. After filter they refer
                // to the filtered list, whose rows notifyDataSetChanged rebinds.
                listener.onZoneFocus(hasFocus, position);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onZoneClick(holder, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.displayedZones.size();
    }

    public class TimeZoneViewHolder extends RecyclerView.ViewHolder {
        public TextView zoneText;

        public TimeZoneViewHolder(View itemView) {
            super(itemView);
            zoneText = itemView.findViewById(R.id.txt_popup_item_name);
        }
    }

    public interface OnTimeZoneListener {
        void onZoneClick(TimeZoneViewHolder holder, int position);

        void onZoneFocus(boolean hasFocus, int position);
    }
}
