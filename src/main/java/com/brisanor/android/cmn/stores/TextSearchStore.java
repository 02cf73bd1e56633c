package com.brisanor.android.cmn.stores;

import android.view.View;

import java.util.ArrayDeque;

/**
 * Pool of the highlight views of the text search, shared by all pages: a page returns its
 * highlights here when it clears them and takes them back for its next highlights.
 */
public class TextSearchStore {

    private static TextSearchStore instance;

    /**
     * Last in, first out: pop hands back the view pushed most recently.
     */
    private final ArrayDeque<View> mViews = new ArrayDeque<View>();

    public static synchronized TextSearchStore getInstance() {
        if (instance == null) {
            instance = new TextSearchStore();
        }
        return instance;
    }

    /**
     * Returns null when the pool is empty.
     */
    public View pop() {
        return mViews.pollFirst();
    }

    public void push(View view) {
        // ArrayDeque.addFirst throws NullPointerException on null, so push must be given a view.
        mViews.addFirst(view);
    }
}
