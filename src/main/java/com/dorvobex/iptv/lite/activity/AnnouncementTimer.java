/*
 * A countdown (ten seconds as AnnouncementBanner creates it) that, when it finishes, shows the
 * announcement at the banner's index, moves the index on with wrap-around and restarts itself, so
 * the rotation runs until the timer is cancelled.
 */
package com.dorvobex.iptv.lite.activity;

import android.os.CountDownTimer;

import com.squareup.picasso.Picasso;

public class AnnouncementTimer extends CountDownTimer {

    private final AnnouncementBanner banner;

    public AnnouncementTimer(AnnouncementBanner banner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.banner = banner;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        // A null or empty list ends the cycle, because the timer is then not restarted.
        if (banner.announcements != null && banner.announcements.size() > 0) {
            MainActivity.getAnnounceTitle(banner.activity).setText(banner.announcements.get(banner.index)
                    .getTitle());
            MainActivity.getAnnounceDesc(banner.activity).setText(banner.announcements.get(banner.index)
                    .getDescription());
            Picasso.get().load(banner.announcements.get(banner.index)
                    .getImage())
                    .into(MainActivity.getBannerImage(banner.activity));
            banner.currentAnnouncement = banner.announcements.get(banner.index);
            banner.index++;
            // With 3 entries, index goes 0, 1, 2 and is set back to 0 after the third is shown.
            if (banner.index == banner.announcements.size()) {
                banner.index = 0;
            }
            // Restarting the same CountDownTimer runs another full countdown with the original
            // duration.
            this.start();
        }
    }
}
