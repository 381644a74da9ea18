/*
 * Holds a vertical RecyclerView of channel rows that it builds itself. setData stores the guide
 * and resets the selection, and redraw rebinds every row. Each bind drops programmes that have
 * already ended and sizes the rest by their remaining time, using the pixels per hour from
 * EpgAdapter. selectedPosition and selectedEvent are shared by setData, select and the cell
 * listeners. A selection changes the highlighted cell only on the next bind, so setData or select
 * should be followed by redraw.
 */
package com.dorvobex.iptv.lite.epg.epg_mobile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvobex.iptv.lite.guide.EpgAdapter;
import com.dorvobex.iptv.lite.guide.mobile.EpgClickListener;
import com.dorvobex.iptv.lite.guide.mobile.EpgKeyPadListener;
import com.dorvobex.iptv.lite.guide.mobile.data.EpgData;
import com.dorvobex.night.lite.R;

import java.util.List;

import app.model.Channel;
import app.model.ChannelWithEpg;
import app.model.EpgEvent;

/**
 * Programme guide for touch screens: one row per channel with its programmes from the one on air
 * onwards, scrolled sideways. A tap reports onEventFocused, a long press onEventSelected, and
 * key-pad focus and clicks go to the key-pad listener.
 */
public class EPG extends FrameLayout {

    /**
     * Index of the selected channel row; redraw(true) scrolls to it.
     */
    public int selectedPosition = 0;
    /**
     * Programme whose cell is drawn selected. Cells are matched by object identity, not by
     * content.
     */
    public EpgEvent selectedEvent;
    /**
     * Stays null until setData is called, and until then getItemCount gives zero rows.
     */
    public EpgData data;
    public EpgClickListener clickListener;
    public EpgKeyPadListener keyPadListener;
    public RecyclerView recyclerView;

    public EPG(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The list is created in code and fills the whole frame.
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new RowAdapter());
        addView(recyclerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setData(EpgData data, boolean selectCurrent) {
        this.data = data;
        // Every new data set starts at the first row with no programme selected.
        selectedPosition = 0;
        selectedEvent = null;
        // With selectCurrent, the first programme of the first channel that has not yet ended is
        // chosen, which is the one on air or else the next one. With programmes ending at 10:00
        // and 11:00 and the time 10:30, the second one is chosen.
        if (selectCurrent && data.channels != null && !data.channels.isEmpty()) {
            List<?> events = data.channels.get(0).getEpgList();
            if (events != null) {
                for (Object item : events) {
                    EpgEvent event = (EpgEvent) item;
                    if (event.getEndTime() > System.currentTimeMillis()) {
                        selectedEvent = event;
                        break;
                    }
                }
            }
        }
    }

    public void redraw(boolean scrollToSelected) {
        // Rebinding every row recomputes the widths against the current time and reapplies the
        // selected state.
        recyclerView.getAdapter().notifyDataSetChanged();
        // Only the row is scrolled into view. The sideways position within the row is not touched.
        if (scrollToSelected)
            recyclerView.scrollToPosition(selectedPosition);
    }

    public void setEPGClickListener(EpgClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setEPGKeyPadListener(EpgKeyPadListener keyPadListener) {
        this.keyPadListener = keyPadListener;
    }

    public class RowAdapter extends RecyclerView.Adapter<RowHolder> {

        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.epg_mobile_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            ChannelWithEpg channel2 = data.channels.get(position);
            final Channel channel = channel2.getChannel();
            // Final copies are made so the listeners keep the row index they were bound with.
            final int channelPosition = position;
            holder.nameText.setText(channel.getName());
            holder.nameText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null)
                        clickListener.onChannelSelected(channelPosition, channel);
                }
            });
            // A recycled holder still holds the previous row's cells, so they are removed first.
            holder.programsLayout.removeAllViews();
            float pixelsPerHour = EpgAdapter.getPixelsPerHour(getContext());
            List<?> events = channel2.getEpgList();
            // A channel without a guide shows only its name.
            if (events == null)
                return;
            int programPosition = 0;
            for (Object item : events) {
                final EpgEvent event = (EpgEvent) item;
                // Programmes that have ended are skipped. Because index counts only the cells that
                // are shown, 0 is always the first programme that has not yet ended.
                if (event.getEndTime() <= System.currentTimeMillis())
                    continue;
                final int index = programPosition++;
                // A programme already on air is measured from now, so its width covers only the
                // time left. At 300 px per hour, a show ending in 30 minutes gets 150 px, and a
                // future two-hour show gets 600 px.
                long from = Math.max(System.currentTimeMillis(), event.getStartTime());
                TextView cell = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.epg_program_cell, holder.programsLayout, false);
                cell.setLayoutParams(new LinearLayout.LayoutParams((int) (pixelsPerHour * (event.getEndTime() - from) / 3600000f), ViewGroup.LayoutParams.MATCH_PARENT));
                cell.setText(event.getTitle());
                // The reference comparison matches because setData takes selectedEvent from this
                // same list.
                cell.setSelected(event == selectedEvent);
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The selection is stored before the listeners run, so they see it. The
                        // highlight itself waits for a redraw.
                        select(channelPosition, event);
                        if (clickListener != null)
                            clickListener.onEventFocused(channelPosition, index, event, channel);
                        // A key-pad click is reported only outside touch mode, so a finger tap
                        // reaches only clickListener.
                        if (keyPadListener != null && !v.isInTouchMode())
                            keyPadListener.onEventClicked(event, channelPosition, index);
                    }
                });
                cell.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        select(channelPosition, event);
                        if (clickListener != null)
                            clickListener.onEventSelected(channelPosition, index, event, channel);
                        if (keyPadListener != null)
                            keyPadListener.onEventLongPressed(event, channelPosition, index);
                        // Returning true consumes the long press, so no click follows it.
                        return true;
                    }
                });
                cell.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Focus changes in touch mode are ignored. Only key-pad focus moves the
                        // selection.
                        if (hasFocus && !v.isInTouchMode() && keyPadListener != null) {
                            select(channelPosition, event);
                            keyPadListener.onEventFocused(event, channelPosition, index);
                        }
                    }
                });
                holder.programsLayout.addView(cell);
            }
        }

        @Override
        public int getItemCount() {
            // Before setData, or when the channel list is null, the guide shows zero rows.
            return data != null && data.channels != null ? data.channels.size() : 0;
        }
    }

    /**
     * Only records the selection and does not redraw.
     */
    public final void select(int channelPosition, EpgEvent event) {
        selectedPosition = channelPosition;
        selectedEvent = event;
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public LinearLayout programsLayout;

        public RowHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.epg_mobile_channel_name);
            programsLayout = itemView.findViewById(R.id.epg_mobile_programs);
        }
    }
}
