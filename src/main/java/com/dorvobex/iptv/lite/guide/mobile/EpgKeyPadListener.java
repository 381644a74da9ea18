/*
 * Key-pad guide callbacks for a programme that is clicked, long-pressed or focused, each with the
 * selected channel and programme indices.
 */
package com.dorvobex.iptv.lite.guide.mobile;

import app.model.EpgEvent;

/**
 * Key-pad callbacks of the mobile programme guide.
 */
public interface EpgKeyPadListener {
    void onEventClicked(EpgEvent event, int selectedChannel, int selectedProgram);

    void onEventLongPressed(EpgEvent event, int selectedChannel, int selectedProgram);

    void onEventFocused(EpgEvent event, int selectedChannel, int selectedProgram);
}
