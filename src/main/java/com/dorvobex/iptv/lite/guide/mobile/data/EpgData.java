package com.dorvobex.iptv.lite.guide.mobile.data;

import java.util.List;

import app.model.ChannelWithEpg;

/**
 * The channels, with their programmes, shown by the mobile programme guide.
 */
public class EpgData {

    public List<ChannelWithEpg> channels;

    public EpgData(List<ChannelWithEpg> channels) {
        this.channels = channels;
    }
}
