/*
 * For each ChannelWithEpg, keeps the programmes that overlap the window [startTime, endTime) and
 * clips them to it. The clipped length is turned into a width using the epg_hour_width dimension.
 * addCell inflates each cell and connects its focus, click and long-press events to the listener.
 * All fields are set by the constructor. If the window or the channel list changes, the fields
 * must be updated and the rows rebound, for example with notifyDataSetChanged.
 */
package com.dorvobex.iptv.lite.guide;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvobex.night.lite.R;

import java.util.List;

import app.model.Channel;
import app.model.ChannelWithEpg;
import app.model.EpgEvent;

/**
 * Rows of the TV programme guide: the channel name, then one cell per programme inside the
 * window [startTime, endTime), each as wide as its share of the window. Focusing a cell reports
 * onEventSelected, clicking it onEventAction, and a long press onEventClicked.
 */
public class EpgAdapter extends RecyclerView.Adapter<EpgAdapter.ChannelViewHolder> {

    public Context context;
    public List<ChannelWithEpg> channels;
    /**
     * Window limits in milliseconds, on the same clock as the event start and end times.
     */
    public long startTime, endTime;
    public EpgEvent focusedEvent;
    public int selectedPosition;
    /**
     * Cells call it without a null check, so it must be set before any row is bound.
     */
    public OnEventListener listener;

    public EpgAdapter(Context context, List<ChannelWithEpg> channels, long startTime, long endTime, EpgEvent focusedEvent, int selectedPosition, OnEventListener listener) {
        this.context = context;
        this.channels = channels;
        this.startTime = startTime;
        this.endTime = endTime;
        this.focusedEvent = focusedEvent;
        this.selectedPosition = selectedPosition;
        this.listener = listener;
    }

    /**
     * Width of one hour of programmes in pixels.
     */
    public static float getPixelsPerHour(Context context) {
        // getDimension returns the dimen converted to pixels for the screen density.
        return context.getResources().getDimension(R.dimen.epg_hour_width);
    }

    public interface OnEventListener {
        void onEventSelected(Channel channel, EpgEvent event, int position, Object holder);

        void onEventAction(Channel channel, EpgEvent event, int position, View view, Object holder);

        void onEventClicked(Channel channel, EpgEvent event, int position, Object holder);

        void onTimeShift(int hours);
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ChannelViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.epg_channel_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ChannelViewHolder holder, int position) {
        final Channel channel = channels.get(position).getChannel();
        holder.nameText.setText(channel.getName());
        // GONE frees the icon's space, so names without the icon start at the same place.
        holder.favouriteIcon.setVisibility(channel.isFavourite() ? View.VISIBLE : View.GONE);
        // Clears the cells left over from the row this recycled holder showed before.
        holder.programsLayout.removeAllViews();

        float pixelsPerHour = getPixelsPerHour(context);
        List<?> epgList = channels.get(position).getEpgList();
        boolean added = false;
        if (epgList != null) {
            for (Object item : epgList) {
                EpgEvent event = (EpgEvent) item;
                // Half-open overlap test. With a window of 10:00 to 12:00, a programme from 9:30
                // to 10:30 is kept, and one from 12:00 to 13:00 is skipped.
                if (event.getEndTime() <= startTime || event.getStartTime() >= endTime)
                    continue;
                // Clips to the window. The 9:30 to 10:30 programme keeps 30 minutes, which at 240
                // px per hour is 120 px wide.
                long from = Math.max(startTime, event.getStartTime());
                long to = Math.min(endTime, event.getEndTime());
                // The int cast drops any fraction of a pixel.
                addCell(holder, channel, event, position, (int) (pixelsPerHour * (to - from) / 3600000f));
                added = true;
            }
        }
        if (!added) {
            // A channel without programmes in the window still gets one cell, so it can be
            // focused and played.
            EpgEvent empty = new EpgEvent();
            // Only the title is set on the placeholder, and the listeners receive it like a real
            // programme.
            empty.setTitle(channel.getName());
            // The placeholder spans the whole window. A three-hour window at 240 px per hour gives
            // 720 px.
            addCell(holder, channel, empty, position, (int) (pixelsPerHour * (endTime - startTime) / 3600000f));
        }
    }

    public final void addCell(final ChannelViewHolder holder, final Channel channel, final EpgEvent event, final int position, int width) {
        // Inflating with the row as parent, without attaching, lets the layout params that follow
        // set the width.
        TextView cell = (TextView) LayoutInflater.from(context).inflate(R.layout.epg_program_cell, holder.programsLayout, false);
        cell.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        cell.setText(event.getTitle());
        // Text that does not fit a narrow cell ends with an ellipsis.
        cell.setEllipsize(TextUtils.TruncateAt.END);
        cell.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus is reported. Losing focus gives no callback.
                if (hasFocus)
                    listener.onEventSelected(channel, event, position, holder);
            }
        });
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEventAction(channel, event, position, v, holder);
            }
        });
        cell.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onEventClicked(channel, event, position, holder);
                // Returning true consumes the long press, so onEventAction does not also fire.
                return true;
            }
        });
        holder.programsLayout.addView(cell);
    }

    @Override
    public int getItemCount() {
        // A null channel list gives no rows.
        return channels != null ? channels.size() : 0;
    }

    public static class ChannelViewHolder extends RecyclerView.ViewHolder {
        public View rowView;
        public TextView nameText;
        public ImageView favouriteIcon;
        public LinearLayout programsLayout;

        public ChannelViewHolder(@NonNull View itemView) {
            super(itemView);
            rowView = itemView.findViewById(R.id.epg_row);
            nameText = itemView.findViewById(R.id.epg_channel_name);
            favouriteIcon = itemView.findViewById(R.id.epg_fav_icon);
            programsLayout = itemView.findViewById(R.id.epg_programs);
        }
    }
}
