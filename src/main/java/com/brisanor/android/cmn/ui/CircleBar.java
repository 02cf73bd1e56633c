/*
 * Draws a row of page dots centred in the view. configure sets the count and the selected index,
 * setSelected only moves the highlight, and each redraw sizes the dots from the view's height.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.brisanor.android.cmn.utils.ResourcesUtil;

/**
 * Page indicator: one dot per page, centred in the view, the selected page's dot in the accent
 * colour.
 */
public class CircleBar extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mAccentColor;
    private int mCount;
    private int mSelected;

    public CircleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAccentColor = ContextCompat.getColor(context,
                ResourcesUtil.getResId(context, "cpg_accent_color", ResourcesUtil.Type.COLOR));
    }

    public void configure(int count, int selected) {
        mCount = count;
        // Going through setSelected makes configure trigger a redraw as well.
        setSelected(selected);
    }

    public void setSelected(int position) {
        mSelected = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 4f;
        // Each dot has radius height/4 and dots are 4 radii apart, so the row spans (4*count-2)
        // radii. For example, height 20 gives radius 5; three dots span 50, so in a width of 100
        // the first centre is 25+5=30, then 50, then 70.
        float x = (getWidth() - (mCount * 4 - 2) * radius) / 2 + radius;
        for (int i = 0; i < mCount; i++, x += 4 * radius) {
            mPaint.setColor(i == mSelected ? mAccentColor : Color.LTGRAY);
            canvas.drawCircle(x, getHeight() / 2f, radius, mPaint);
        }
    }
}
