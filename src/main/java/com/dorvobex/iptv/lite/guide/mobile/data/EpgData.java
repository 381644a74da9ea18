package com.dorvobex.iptv.lite.guide.mobile.data;

import java.util.List;

import app.model.Channel2;

/**
 * The channels, with their programmes, shown by the mobile programme guide.
 */
public class EpgData {

    public List<Channel2> channels;

    public EpgData(List<Channel2> channels) {
        this.channels = channels;
    }
}
