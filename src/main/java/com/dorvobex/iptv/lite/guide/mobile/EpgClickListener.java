/*
 * Callbacks raised by the touch guide: a programme chosen or focused, given with its channel and
 * programme positions, a channel chosen, or a redraw needed.
 */
package com.dorvobex.iptv.lite.guide.mobile;

import app.model.Channel;
import app.model.EpgEvent;

/**
 * Touch callbacks of the mobile programme guide.
 */
public interface EpgClickListener {
    void onEventSelected(int channelPosition, int programPosition, EpgEvent event, Channel channel);

    void onEventFocused(int channelPosition, int programPosition, EpgEvent event, Channel channel);

    void onRedrawRequested();

    void onChannelSelected(int position, Channel channel);
}
