// Stand-in for the closed VLC wrapper's com.fof.android.vlcplayer.common.OnSwipeTouchListener:
// plain stand-in. A touch listener that reports taps, double taps and swipes through a
// GestureDetector.
package com.fof.android.vlcplayer.common;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class OnSwipeTouchListener implements View.OnTouchListener {

    public enum Direction {
        LEFT, RIGHT, UP, DOWN
    }

    private final boolean doubleTapEnabled;
    private GestureDetector detector;
    private View view;
    private Direction direction;

    /** With doubleTapEnabled a click waits to rule out a double tap; without, it comes at once. */
    public OnSwipeTouchListener(boolean doubleTapEnabled) {
        this.doubleTapEnabled = doubleTapEnabled;
    }

    public abstract void onClick(View view);

    public abstract void onDoubleTap(MotionEvent event);

    /** delta: the distance moved since the gesture began along direction's axis, in px. */
    public abstract void onMove(Direction direction, float delta);

    public abstract void onBeforeMove(Direction direction);

    public abstract void onAfterMove();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        view = v;
        if (detector == null) {
            detector = new GestureDetector(v.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    if (!doubleTapEnabled) {
                        onClick(view);
                    }
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (doubleTapEnabled) {
                        onClick(view);
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (doubleTapEnabled) {
                        OnSwipeTouchListener.this.onDoubleTap(e);
                    }
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    if (e1 == null) {
                        return false;
                    }
                    float dx = e2.getX() - e1.getX();
                    float dy = e2.getY() - e1.getY();
                    if (direction == null) {
                        if (Math.abs(dx) > Math.abs(dy)) {
                            direction = dx > 0 ? Direction.RIGHT : Direction.LEFT;
                        } else {
                            direction = dy > 0 ? Direction.DOWN : Direction.UP;
                        }
                        onBeforeMove(direction);
                    }
                    boolean horizontal = direction == Direction.LEFT || direction == Direction.RIGHT;
                    onMove(direction, horizontal ? dx : dy);
                    return true;
                }
            });
        }
        boolean handled = detector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && direction != null) {
            direction = null;
            onAfterMove();
        }
        return handled || action == MotionEvent.ACTION_UP;
    }
}
