/*
 * A plain ListView for the topics list whose three constructors pass straight to ListView's, so it
 * can be created in code or inflated from XML.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The reader's list of topics, shown under the action bar.
 */
public class TopicsListView extends ListView {

    public TopicsListView(Context context) {
        super(context);
    }

    public TopicsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopicsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
