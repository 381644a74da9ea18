/*
 * Overrides focus search so that, with loop on, moving past either end of the list selects the
 * opposite end instead of leaving the grid.
 */
package com.dorvobex.iptv.lite.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.leanback.widget.VerticalGridView;

/**
 * A VerticalGridView whose focus can wrap from the last row to the first and back when looping
 * is on.
 */
public class LiveVerticalGridView extends VerticalGridView {

    public boolean loop = false;

    public LiveVerticalGridView(Context context) {
        super(context);
    }

    public LiveVerticalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveVerticalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // Wrapping needs at least two items; with one item the first and the last row are the
        // same.
        if (loop && getAdapter() != null && getAdapter().getItemCount() > 1) {
            int last = getAdapter().getItemCount() - 1;
            if (direction == View.FOCUS_DOWN && getSelectedPosition() == last) {
                setSelectedPosition(0);
                // Returning the focused view keeps focus inside the grid; setSelectedPosition has
                // already moved the selection, e.g. from 9 to 0 in a ten-item list.
                return focused;
            }
            if (direction == View.FOCUS_UP && getSelectedPosition() == 0) {
                setSelectedPosition(last);
                return focused;
            }
        }
        return super.focusSearch(focused, direction);
    }
}
