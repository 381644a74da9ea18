/*
 * Opens the link of the banner's currently shown announcement in an external viewer when the
 * banner image is clicked.
 */
package com.dorvobex.iptv.lite.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public class AnnouncementClickListener implements View.OnClickListener {
    private final AnnouncementBanner banner;

    public AnnouncementClickListener(AnnouncementBanner banner) {
        this.banner = banner;
    }

    @Override
    public void onClick(View view) {
        // Nothing happens while no announcement has been shown yet or when its link is empty.
        // Otherwise an ACTION_VIEW intent with the parsed link is started from the activity.
        if (banner.currentAnnouncement != null &&
                (!banner.currentAnnouncement.getLink().equals("") ||
                        !banner.currentAnnouncement.getLink().isEmpty())) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(banner.currentAnnouncement.getLink()));
            banner.activity.startActivity(intent);
        }
    }
}
