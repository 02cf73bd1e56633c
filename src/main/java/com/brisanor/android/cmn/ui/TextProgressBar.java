/*
 * Shows a progress bar with a text line from an inflated layout, starting with a "preparing"
 * string from resources. configure clears both and sets the maximum, then updateProgress shows the
 * value and text. A negative progress switches the bar to indeterminate mode.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brisanor.android.cmn.utils.ResourcesUtil;

public class TextProgressBar extends LinearLayout {

    private TextView mText;

    public TextView getText() {
        return mText;
    }

    public android.widget.ProgressBar mProgressBar;

    public TextProgressBar(Context context) {
        super(context);
        init(null, 0);
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public void configure(int max, int progress, String text) {
        // reset zeroes the maximum first, so the max passed here is the one kept.
        reset();
        mProgressBar.setMax(max);
        updateProgress(max, progress, text);
    }

    protected void reset() {
        mText.setText("");
        mProgressBar.setProgress(0);
        mProgressBar.setMax(0);
    }

    public void updateProgress(int max, int progress, String text) {

        // Negative progress means unknown, so the bar becomes indeterminate and the previous value
        // stays.
        if (progress < 0) {
            mProgressBar.setIndeterminate(true);
        }
        else {
            mProgressBar.setIndeterminate(false);
            // The max is taken only while it is still 0. After configure(100, 10, t),
            // updateProgress(200, 50, t) keeps 100 and shows 50 of 100.
            if (mProgressBar.getMax() == 0) {
                mProgressBar.setMax(max);
            }

            mProgressBar.setProgress(progress);
        }

        mText.setText(text);
    }

    protected void init(AttributeSet attrs, int defStyle) {
        // Inflate from XML
        LayoutInflater inflater = (LayoutInflater) getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the layout's views children of this bar, which the lookups below
        // need.
        inflater.inflate(
            ResourcesUtil.getResId(this.getContext(), "text_progressbar_layout", ResourcesUtil.Type.LAYOUT),
            this,
            true
        );

        mText =
            (TextView) findViewById(ResourcesUtil.getResId(getContext(), "progressbar_text", ResourcesUtil.Type.ID));

        //initial "preparing" text
        mText.setText(getResources().getString(
            ResourcesUtil.getResId(getContext(), "Library_PublicationPurchasingState_Preparing", ResourcesUtil.Type.STRING)));

        mProgressBar = (ProgressBar) findViewById(ResourcesUtil.getResId(getContext(), "smoothProgressBar", ResourcesUtil.Type.ID));
    }
}
