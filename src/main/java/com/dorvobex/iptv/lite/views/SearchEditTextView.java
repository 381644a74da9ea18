/*
 * Edit text that hands its whole text to one listener on each change, so a caller can filter
 * results as the user types.
 */
package com.dorvobex.iptv.lite.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An edit text that reports every change of its text to a search listener.
 */
public class SearchEditTextView extends AppCompatEditText {
    /**
     * Null until set; changes made while it is null are not reported later.
     */
    public SearchListener searchListener;

    public SearchEditTextView(Context context) {
        super(context);
        init();
    }

    public SearchEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Each constructor calls init, so every instance gets exactly one watcher whichever
        // constructor the layout inflater uses.
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is the full current text, not just the changed part; programmatic setText
                // calls reach the listener too.
                if (searchListener != null) searchListener.onSearch(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    public interface SearchListener {
        void onSearch(CharSequence text);
    }
}
