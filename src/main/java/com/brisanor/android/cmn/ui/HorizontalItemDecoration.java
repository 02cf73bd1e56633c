/*
 * Reserves the divider's intrinsic width to the right of every item but the last, and draws the
 * divider into that gap over the item's full height.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a divider drawable between the items of a horizontal list, as wide as the drawable.
 */
public class HorizontalItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;

    public HorizontalItemDecoration(Context context, int drawableRes) {
        mDivider = context.getResources().getDrawable(drawableRes);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The last adapter item gets no right offset, so no gap trails the list.
        outRect.set(0, 0, isLast(view, parent) ? 0 : mDivider.getIntrinsicWidth(), 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent)) {
                continue;
            }
            // The divider starts past the child's right margin, so it fills exactly the gap
            // reserved in getItemOffsets.
            int left = child.getRight() + ((RecyclerView.LayoutParams) child.getLayoutParams()).rightMargin;
            mDivider.setBounds(left, child.getTop(), left + mDivider.getIntrinsicWidth(), child.getBottom());
            mDivider.draw(c);
        }
    }

    private boolean isLast(View view, RecyclerView parent) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        // Compares the view's adapter position with the last index. This needs a layout manager
        // attached to the list, and with an empty adapter the last index is -1, so no view
        // matches.
        return layoutManager.getPosition(view) == layoutManager.getItemCount() - 1;
    }
}
