/*
 * Custom FrameLayout that shows a programme guide in one of two layouts, chosen from a setting at
 * inflation. The TV layout is a VerticalGridView with a day label, five half-hour time labels and
 * a moving current-time marker. The mobile layout is an EPG view fed through EpgData. In the grid,
 * baseTime marks the start of a 2.5-hour window: setBaseTime refreshes the labels, setEPGAdapter
 * rebuilds the rows for that window, and D-pad left/right moves the window by an hour when the
 * focused event reaches its edge. Events from both layouts go to the EpgActionListener, and
 * currentEvent, focusedEvent and selectedIndex decide whether a selection is reported as focus,
 * click or long press.
 */
package com.dorvobex.iptv.lite.epg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import app.util.UiUtils;
import com.dorvobex.iptv.lite.app.MyApplication;
import com.dorvobex.iptv.lite.epg.epg_mobile.EPG;
import com.dorvobex.night.lite.R;

import androidx.leanback.widget.OnChildViewHolderSelectedListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import com.dorvobex.iptv.lite.guide.EpgAdapter;
import com.dorvobex.iptv.lite.guide.mobile.EpgClickListener;
import com.dorvobex.iptv.lite.guide.mobile.EpgKeyPadListener;
import com.dorvobex.iptv.lite.guide.mobile.data.EpgData;
import app.model.Channel;
import app.model.ChannelWithEpg;
import app.model.EpgEvent;

public class EPGView extends FrameLayout {


    /**
     * Cancels the pending marker refresh so the one-second timeUpdater loop stops once the view is
     * detached.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(timeUpdater);
    }

    public static String TAG = "EPGView";
    /**
     * Event last reported as focus. onEventClicked compares against it to detect a second press.
     */
    public EpgEvent currentEvent;
    /**
     * Null until the grid adapter reports its first selection. shiftTimeWindow reads its start and
     * end times.
     */
    public EpgEvent focusedEvent;

    public VerticalGridView gridView;


    public EpgAdapter adapter;
    public EpgActionListener actionListener;

    /**
     * Only the TV layout binds the day label, time labels and marker view, so setBaseTime and
     * updateTimeIndicator can only run in that layout. The setBaseTime(0) call there anchors the
     * window to the current hour.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        isTvos = MyApplication.getInstance().getSettings().isWantedLayout();
        UiUtils.log("tvos1234_", String.valueOf(isTvos));
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (isTvos) {
            View v = inflater.inflate(R.layout.layout_epg_tvos, null);
            currentTimeView =v.findViewById(R.id.current_time_view);

            dayText = v.findViewById(R.id.day);

            timeTexts[0] = v.findViewById(R.id.text1);
            timeTexts[1] = v.findViewById(R.id.text2);
            timeTexts[2] = v.findViewById(R.id.text3);
            timeTexts[3] = v.findViewById(R.id.text4);
            timeTexts[4] = v.findViewById(R.id.text5);
            gridView = v.findViewById(R.id.live_vertical_grid);


            addView(v);
            setBaseTime(0);
        }else {
            // The mobile layout leaves gridView null, and setEpgList and onKeyDown treat a null
            // gridView as the mobile case.
            View v = inflater.inflate(R.layout.layout_epg_mobile,this, false);
            epgMobile = v.findViewById(R.id.epg_mobile);
            addView(v);

        }


    }

    /**
     * Start of the visible window in epoch milliseconds; 0 means the window is not yet set.
     */
    public long baseTime = 0;
    /**
     * Labels for baseTime plus 0, 30, 60, 90 and 120 minutes.
     */
    public TextView[] timeTexts = new TextView[5];
    public TextView dayText;


    public View currentTimeView;
    /**
     * Grid row restored whenever the adapter is rebuilt. The selection listener keeps it current.
     */
    public int selectedPosition=0;
    /**
     * Row of currentEvent, compared in onEventClicked.
     */
    public int selectedIndex=0;
    public boolean isTvos=false;
    public Context context;
    public View highlightView;
    /**
     * Bound to the looper of the thread that builds the view and used to rerun timeUpdater every
     * second.
     */
    public Handler handler = new Handler();

    public EPGView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    private EpgEvent getCurrentEvent() {
        return currentEvent;
    }

    private EpgEvent setCurrentEvent(EpgEvent event) {
        this.currentEvent=event;
        return currentEvent;
    }

    private EpgActionListener getActionListener() {
        return actionListener;
    }

    private EpgEvent getFocusedEvent() {
        return focusedEvent;
    }

    private EpgEvent setFocusedEvent(EpgEvent epgEvent) {
        this.focusedEvent = epgEvent;
        return focusedEvent;
    }

    private void applyBaseTime(long time) {
        setBaseTime(time);
    }
    public EPG epgMobile;

    private List<ChannelWithEpg> getChannels() {

        return channels;
    }

    private void applyEpgAdapter(List<ChannelWithEpg> channels) {
        setEPGAdapter(channels);
    }

    private View getHighlightView() {
        return highlightView;
    }

    private View setHighlightView(View view) {
        this.highlightView = view;
        return highlightView;
    }

    /**
     * A zero baseTime becomes the current time rounded down to a whole epoch hour (a UTC hour
     * boundary); any other value is shifted by time. For example, 10:47:12.500 UTC drops 2,832,500
     * ms and becomes 10:00:00.000. A later call with 0 leaves the window where it is but still
     * refreshes the labels and marker.
     */
    private void setBaseTime(long time) {
        if (baseTime == 0){
            // Start at the beginning of the current hour
            baseTime = System.currentTimeMillis();
            baseTime -= baseTime % 3600000L;
        }else {
            baseTime += time;
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone(MyApplication.getInstance().getSettings().getTimeZone()));

            SimpleDateFormat simpleTimeFormat = null;
        SimpleDateFormat amFormat = null;
        // A time-format setting containing "24" picks HH:mm; anything else picks hh:mm.
        if (MyApplication.getInstance().getSettings().getTimeFormat().contains("24")) {
            simpleTimeFormat = new SimpleDateFormat("HH:mm");
        }else {
            simpleTimeFormat = new SimpleDateFormat("hh:mm");
        }
        simpleTimeFormat.setTimeZone(TimeZone.getTimeZone(MyApplication.getInstance().getSettings().getTimeZone()));


        // When the device is not in 24-hour mode, hh:mm with a lowercase am/pm suffix is used
        // regardless of the setting above, for example "09:30pm".
        if (!DateFormat.is24HourFormat(context)) {
            simpleTimeFormat = new SimpleDateFormat("hh:mm");
            simpleTimeFormat.setTimeZone(TimeZone.getTimeZone(MyApplication.getInstance().getSettings().getTimeZone()));
            amFormat = new SimpleDateFormat("a");
            amFormat.setTimeZone(TimeZone.getTimeZone(MyApplication.getInstance().getSettings().getTimeZone()));
        }


        // Repositions or hides the marker for the new window before the labels are written.
        updateTimeIndicator();


        dayText.setText(simpleDateFormat.format(new Date(baseTime)));
        // One label per half hour
        for (int i = 0; timeTexts.length > i; i++) {
            // Label i shows baseTime plus i half hours. With baseTime at 10:00 and the suffix on,
            // the labels run from 10:00am to 12:00pm.
            if (amFormat != null) {
                Date d1 = new Date(baseTime + (i * 1800000L));
                timeTexts[i].setText(simpleTimeFormat.format(d1) + amFormat.format(d1).toLowerCase());
            } else
                timeTexts[i].setText(simpleTimeFormat.format(new Date(baseTime + (i * 1800000L))));

        }


    }



    /**
     * Builds a new adapter for the window from baseTime to baseTime + 9,000,000 ms (2.5 hours),
     * passing in the focused event and the row to restore. A null list leaves the current adapter
     * in place.
     */
    private void setEPGAdapter(List<ChannelWithEpg> channelList) {
        if (channelList != null) {
            adapter = new EpgAdapter(context, channelList, baseTime,
                    baseTime + 9000000L, focusedEvent,
                    selectedPosition, new EpgAdapter.OnEventListener() {
                @Override
                public void onEventSelected(Channel ch, EpgEvent event, int position, Object obj) {
                    // While focusedEvent is null, a selection is reported as focus and stored as
                    // currentEvent together with its row. Once focusedEvent is set, every later
                    // selection is reported as a click. focusedEvent is updated in both cases and
                    // is kept across adapter rebuilds.
                    if (getFocusedEvent() == null) {
                        if (actionListener != null) {
                            actionListener.onEventFocused(position, event, ch);
                            setCurrentEvent(event);
                            selectedIndex=position;

                        }
                    } else {
                        if (actionListener != null) {

                            actionListener.onEventClicked(position, event, ch);
                        }
                    }
                    setFocusedEvent(event);
                }

                @Override
                public void onEventAction(Channel ch, EpgEvent event, int position, View view, Object obj) {
                    if (actionListener != null) {
                        actionListener.onEventViewAction(position, event, ch, view, obj);
                    }

                }

                @Override
                public void onEventClicked(Channel ch, EpgEvent event, int position, Object obj) {
                    // A press on the same event id and the same row as currentEvent is reported as
                    // a long press. Any other press becomes the new current event and is reported
                    // as focus, but only when a listener is set.
                    Toast.makeText(context, event.getTitle(), Toast.LENGTH_LONG).show();
                        if (getCurrentEvent()!=null && getCurrentEvent().getId() == event.getId() && position==selectedIndex) {
                            if (actionListener!=null) {
                                actionListener.onEventLongPressed(position, event, ch);
                            }
                    }else {
                            if (actionListener != null) {
                                setCurrentEvent(event);
                                selectedIndex = position;
                                actionListener.onEventFocused(position, event, ch);
                            }
                        }
                }

                @Override
                public void onTimeShift(int addToTime) {
                    // Shifts the window by whole hours, then rebuilds from the stored channels.
                    // For example, -1 moves the start back 3,600,000 ms.
                    applyBaseTime(addToTime * 3600000);
                    applyEpgAdapter(getChannels());
                }


            });


            // Without the grid, the adapter is built but never attached.
            if (gridView != null) {
                gridView.setAdapter(adapter);
                gridView.setSelectedPosition(selectedPosition);
                gridView.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener(){
                    @SuppressLint("LongLogTag")
                    @Override
                    public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subpositions) {
                        super.onChildViewHolderSelected(parent, child, position, subpositions);
                        UiUtils.log("currentSelectedPosition_onChildViewHolderSelected",String.valueOf(position));
                        // Clears the previous row's selected state before marking the new row, so
                        // at most one row shows as selected. A null child returns after clearing,
                        // and the old view stays stored.
                        selectedPosition = position;
                        if (getHighlightView() != null) {
                            getHighlightView().setSelected(false);

                        }
                        if ( child == null)
                            return;
                        EpgAdapter.ChannelViewHolder holder = (EpgAdapter.ChannelViewHolder) child ;
                        setHighlightView(holder.rowView);
                        getHighlightView().setSelected(true);
                    }
                });

                // Requests focus for the grid so that D-pad keys reach the rebuilt grid.
                gridView.requestFocus();
            }else {
                Log.e(TAG, "setEPGAdapter: " );
            }
        }
    }

    public List<ChannelWithEpg> channels;


    /**
     * Keeps the list for rebuilds after time shifts. The layout is decided here by whether
     * gridView exists, not by the setting read at inflation.
     */
    public void setEpgList(List<ChannelWithEpg> channelList) {
        this.channels = channelList;

              isTvos = gridView != null;
        if (isTvos) {

            setEPGAdapter(channelList);
        } else {
            // Mobile path: wraps the list in EpgData, redraws with false, attaches both listeners,
            // then reports the mobile view's current selection as focus with no channel.
            EpgData myEpgInfo = new EpgData(channelList);
            epgMobile.setData(myEpgInfo, true);
            epgMobile.redraw(false);
            epgMobile.setEPGClickListener(clickListener);
            epgMobile.setEPGKeyPadListener(keyPadListener);
            if (actionListener != null) {
                actionListener.onEventFocused(epgMobile.selectedPosition, epgMobile.selectedEvent, null);


            }
        }

    }

    /**
     * Forwards mobile taps and focus changes with the first index as the position; the second
     * index is unused. A redraw request passes true to the mobile view.
     */
    public EpgClickListener clickListener = new EpgClickListener() {
        @Override
        public void onEventSelected(int i2, int i, EpgEvent event, Channel channel) {

            UiUtils.log("click1234_","onEventSelected");
            UiUtils.log("click1234_onEventSelected",i2+"--"+i+"--"+event);
            if (getActionListener()!=null)
                getActionListener().onEventClicked(i2,event,channel);
        }

        @Override
        public void onEventFocused(int i2, int i, EpgEvent epgevent, Channel channel) {
            if (getActionListener()!=null)
                getActionListener().onEventFocused(i2,epgevent,channel);
        }

        @Override
        public void onRedrawRequested() {
            if (getEpgMobile()!=null) {
                getEpgMobile().redraw(true);

            }
        }

        @Override
        public void onChannelSelected(int position, Channel channel) {

        }
    };
    /**
     * Key-pad events from the mobile view carry no channel, so null is passed for it and the
     * channel index is used as the position.
     */
    public EpgKeyPadListener keyPadListener = new EpgKeyPadListener() {
        @Override
        public void onEventClicked(EpgEvent event, int selectedChannel, int selectedProgram) {
            if (getActionListener() != null) {
                getActionListener().onEventClicked(selectedChannel, event, null);
            }

        }

        @Override
        public void onEventLongPressed(EpgEvent event, int selectedChannel, int selectedProgram) {
            if (getActionListener() != null) {
                getActionListener().onEventLongPressed(selectedChannel, event, null);
            }
        }

        @Override
        public void onEventFocused(EpgEvent event, int selectedChannel, int selectedProgram) {
            if (getActionListener() != null) {
                getActionListener().onEventFocused(selectedChannel, event, null);
            }
        }
    };





    public void setOnActionListener(EpgActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Handles only left and right, and only in the grid layout. When shiftTimeWindow moves the
     * window, the adapter is rebuilt for it. Returning false leaves the key to default handling.
     * The logging casts context to Activity, so the view needs an Activity context.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        UiUtils.log("center123_onKeyDown","onKeyDown");
        isTvos = gridView != null;
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (isTvos) {
                handled = shiftTimeWindow(true, false);
                UiUtils.log("center123_KEYCODE_DPAD_LEFT","KEYCODE_DPAD_LEFT");

                UiUtils.log("center123_KEYCODE_DPAD_LEFT", String.valueOf(((Activity) context).getCurrentFocus()));
                UiUtils.log("center123_performScroll", String.valueOf(handled));
                if (handled) {
                    setEPGAdapter(channels);
                }
            }
        }else if( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
            if (isTvos) {

                handled = shiftTimeWindow(false, true);
                UiUtils.log("center123_KEYCODE_DPAD_RIGHT", "KEYCODE_DPAD_RIGHT");
                UiUtils.log("center123_KEYCODE_DPAD_LEFT", String.valueOf(((Activity) context).getCurrentFocus()));
                UiUtils.log("center123_onKeyDown", String.valueOf(handled));

                if (handled) {

                    setEPGAdapter(channels);
                }
            }
        }

        return handled;
    }

    public interface EpgActionListener {
        void onEventClicked(int position, EpgEvent event, Channel ch);
        void onEventFocused(int position, EpgEvent event, Channel ch);

        void onEventLongPressed(int selectedProgram, EpgEvent event, Channel channel);

        void onEventViewAction(int position, EpgEvent event, Channel channel, View view, Object obj);
    }

    /**
     * Selects the last row whose channel id equals ch's, or row 0 when none matches. The local
     * selectedIndex hides the field, which stays unchanged. A null argument, null channels or the
     * mobile layout change nothing.
     */
    public void scrollToChannel(ChannelWithEpg ch) {
        int counter=-1,selectedIndex=-1;
        if (channels != null && ch != null) {
            for (ChannelWithEpg channel : channels) {
                counter++;
                if (ch.getChannel().getId().equals(channel.getChannel().getId()))
                    selectedIndex=counter;
            }

            UiUtils.log("epg2421_index",String.valueOf(selectedIndex));
            int index = selectedIndex;
            if (index ==-1)
                index=0;

            if (isTvos) {
                if (gridView != null) {
                    gridView.setSelectedPosition(index);
                }
            }


        }
    }

    // Moves the visible window by one hour when the focused event reaches its edge
    public boolean shiftTimeWindow(boolean isLeft, boolean isRight) {
        // Left moves back an hour only when the focused event starts at or before baseTime. Right
        // moves forward only when it ends at or after the window end. Example: with a 10:00–12:30
        // window and a focused event from 12:00 to 13:00, right shifts the window to 11:00–13:30.
        // With no focused event, or with neither flag set, false is returned and nothing moves.
        boolean doneHandling = false;
        if (isLeft) {
            if (focusedEvent == null) {
                return false;
            }
            long start = focusedEvent.getStartTime();
            long end = focusedEvent.getEndTime();
            if (start > baseTime) {
                return false;
            }
            applyBaseTime(-3600000);
            return true;
        }
        if (isRight) {
            if (focusedEvent == null) {
                return false;
            }
            long start = focusedEvent.getStartTime();
            long end = focusedEvent.getEndTime();
            if (end < baseTime + 9000000L) {
                return false;
            }
            applyBaseTime(3600000);
            return true;

        }
        return doneHandling;
    }


    /**
     * Keeps rescheduling itself through updateTimeIndicator for as long as the current time stays
     * inside the window.
     */
    public Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            updateTimeIndicator();
        }
    };

    private EPG getEpgMobile() {
        return epgMobile;
    }

    /**
     * Draws a 2-pixel full-height marker offset by a fixed dimension plus the elapsed hours times
     * the adapter's pixels per hour. Example: 45 minutes after baseTime gives 0.75 hours, so the
     * extra offset is 0.75 × pixels per hour. For Arabic the right margin is used instead. Outside
     * the window the marker is hidden and the refresh loop stops.
     */
    public final void updateTimeIndicator() {
        // The marker is only shown while now lies inside the visible window
        if ((System.currentTimeMillis()> baseTime  && System.currentTimeMillis() < baseTime + 9000000L  )) {
            currentTimeView.setVisibility(View.VISIBLE);
            float timeSinceBase = (float)(System.currentTimeMillis() - baseTime );
            float hoursSinceBase = timeSinceBase / 3600000f;
                int pxOffset = (int)(EpgAdapter.getPixelsPerHour(context) * hoursSinceBase);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(2, RelativeLayout.LayoutParams.MATCH_PARENT);
                if (MyApplication.getInstance().getSettings().getLanguageCode().equalsIgnoreCase("ar")) {
                    params.setMargins(0, 0, (int) context.getResources().getDimension(R.dimen._111sdp) + pxOffset, 0);
                } else {
                    params.setMargins((int) context.getResources().getDimension(R.dimen._111sdp) + pxOffset, 0, 0, 0);

                }
                currentTimeView.setLayoutParams(params);
                // Removing first keeps only one pending refresh, because both timeUpdater and
                // setBaseTime call this method.
                handler.removeCallbacks(timeUpdater);
                handler.postDelayed(timeUpdater, 1000);


        }else {
            handler.removeCallbacks(timeUpdater);
            currentTimeView.setVisibility(View.GONE);
        }

    }


}
