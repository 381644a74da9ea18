/*
 * Drives the rotating announcement banner on the main screen. It acts as the request callback that
 * receives the announcement feed, parses it into Announcement objects, and fills the title,
 * description and image views of MainActivity. onStart clears the list and resets the index,
 * onResponse fills the list, and onComplete shows the entry at index and starts an
 * AnnouncementTimer. The timer then moves index on every ten seconds, and
 * AnnouncementClickListener opens the link of currentAnnouncement, so all three classes share the
 * public fields here.
 */
package com.dorvobex.iptv.lite.activity;

import android.graphics.Paint;
import android.util.Base64;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import app.ui.dialog.ApiRequestTask;
import app.model.Announcement;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.RequestBody;

public class AnnouncementBanner implements ApiRequestTask.ApiCallback {
    /**
     * Filled by onResponse and null until onStart runs, so onComplete and the timer check for null
     * before reading it.
     */
    public ArrayList<Announcement> announcements;
    public Announcement currentAnnouncement;
    /**
     * Position of the next announcement the timer shows; the timer's wrap-around keeps it in
     * 0..size-1.
     */
    public int index;
    public AnnouncementTimer timer;

    public final MainActivity activity;

    public AnnouncementBanner(MainActivity activity) {
        this.activity = activity;
        this.index = 0;
    }

    @Override
    public void onComplete() {
        // The underline flag is added to the existing paint flags, so flags already set are kept.
        MainActivity.getAnnounceTitle(activity).setPaintFlags(MainActivity.getAnnounceTitle(activity).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // With 3 announcements and index 0, the first one is shown here. The timer's first finish
        // shows index 0 again and moves to 1, so the first entry stays up about 20 seconds and
        // later ones about 10.
        if (announcements != null && announcements.size() > 0) {
            MainActivity.getAnnounceDesc(activity).setVisibility(View.VISIBLE);
            MainActivity.getAnnounceTitle(activity).setVisibility(View.VISIBLE);
            MainActivity.getBannerImage(activity).setFocusable(true);
            MainActivity.getAnnounceTitle(activity).setText(announcements.get(index).getTitle());
            MainActivity.getAnnounceDesc(activity).setText(announcements.get(index).getDescription());
            Picasso.get().load(announcements.get(index).getImage())
                    .into(MainActivity.getBannerImage(activity));
            currentAnnouncement = announcements.get(index);
        } else {
            MainActivity.getBannerImage(activity).setFocusable(false);
            MainActivity.getAnnounceDesc(activity).setVisibility(View.GONE);
            MainActivity.getAnnounceTitle(activity).setVisibility(View.GONE);
        }
        // A running timer is cancelled before a new one starts, so a second fetch does not leave
        // two timers rotating the same views. With no announcements the timer still runs once, but
        // its onFinish does nothing and does not restart.
        if (timer != null) timer.cancel();
        (timer = new AnnouncementTimer(this, 10000, 1000)).start();

        MainActivity.getBannerImage(activity).setOnClickListener(new AnnouncementClickListener(this));
    }

    @Override
    public void onProgress(String s, int i) {

    }

    @Override
    public void onResponse(String response) {
        if (response != null) {
            // the payload is Base64-encoded four times
            for (int i = 0; i < 4; i++) {
                try {
                    // Each pass decodes the previous pass's output, and the JSON is parsed only
                    // after the fourth decode (i == 3).
                    byte[] data = Base64.decode(response.getBytes(), Base64.DEFAULT);
                    response = new String(data, "UTF-8");
                    if (i == 3) {
                        JSONObject mainObject = new JSONObject(response);
                        if (mainObject.has("app_announce")) {
                            JSONArray announceArray = mainObject.getJSONArray("app_announce");
                            for (int j = 0; j < announceArray.length(); j++) {
                                // Each element is parsed again from its string form. title,
                                // short_description, image and insert_date are required, so one
                                // missing key throws JSONException and stops the remaining
                                // entries, while those already added are kept.
                                String announcementObjString = announceArray.get(j).toString();
                                JSONObject announceObj = new JSONObject(announcementObjString);
                                Announcement announcement
                                        = new Announcement();
                                announcement.setTitle(announceObj.getString("title"));
                                announcement.setDescription(announceObj.getString("short_description"));
                                announcement.setImage(announceObj.getString("image"));
                                announcement.setDate(announceObj.getString("insert_date"));
                                // optString gives an empty string when link is absent, and the
                                // click listener treats that as no link.
                                announcement.setLink(announceObj.optString("link"));
                                // Relies on onStart having created the list beforehand.
                                announcements.add(announcement);
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onStart() {
        // A new list and index 0 mean each fetch starts the rotation from the first entry of the
        // new feed.
        announcements = new ArrayList<>();
        index = 0;
    }

    @Override
    public HashMap<String, String> getHeaders() {
        return null;
    }

    @Override
    public RequestBody getRequestBody() {
        return null;
    }
}
