// Stand-in for the closed VLC player view wrapper com.fof.android.vlcplayer.VLCPlayer (over libVLC):
// plain stand-in. It renders nothing; it keeps the player's state (source, playing/paused, live,
// controls shown), tells the listener OnStarted when playback starts with a source and OnStopped
// when stop() ends it; with no video output it never reports OnVout or OnEndedReached.
package com.fof.android.vlcplayer;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class VLCPlayer extends FrameLayout {

    public interface VlcEventchangerLisener {
        void OnStarted();

        void OnEndedReached();

        void OnStopped();

        void OnVout();
    }

    private final TextView mediaNameTextView;
    private Uri source;
    private VlcEventchangerLisener listener;
    private boolean playing;
    private boolean liveContent;

    public VLCPlayer(Context context) {
        this(context, null);
    }

    public VLCPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        mediaNameTextView = new TextView(context);
        mediaNameTextView.setTextColor(Color.WHITE);
        mediaNameTextView.setBackgroundColor(0x99000000);
        mediaNameTextView.setPadding(24, 12, 24, 12);
        mediaNameTextView.setVisibility(View.GONE);
        addView(mediaNameTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /** Prepares the player in a view; options are libVLC options (none are used here). */
    public void initPlayer(VLCPlayer playerView, ArrayList<String> options) {
        playing = false;
    }

    /** Sets the media and starts it. */
    public void setSource(Uri uri, String subtitlePath, VlcEventchangerLisener listener) {
        this.source = uri;
        this.listener = listener;
        start();
    }

    public void setLiveContent(boolean live) {
        this.liveContent = live;
    }

    public Uri getSource() {
        return source;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void start() {
        if (source == null || playing) {
            return;
        }
        playing = true;
        if (listener != null) {
            listener.OnStarted();
        }
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        boolean wasPlaying = playing;
        playing = false;
        if (wasPlaying && listener != null) {
            listener.OnStopped();
        }
    }

    public void release() {
        playing = false;
        source = null;
        listener = null;
    }

    /** D-pad keys show the controls; play/pause toggles playback. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (playing) {
                    pause();
                } else {
                    start();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                mediaNameTextView.setVisibility(View.VISIBLE);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public TextView getMediaNameTextView() {
        return mediaNameTextView;
    }

    public boolean isControllerShown() {
        return mediaNameTextView.getVisibility() == View.VISIBLE;
    }

    public void hideControl() {
        mediaNameTextView.setVisibility(View.GONE);
    }

    public void toggleControls() {
        mediaNameTextView.setVisibility(isControllerShown() ? View.GONE : View.VISIBLE);
    }
}
