// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager: places the items of a
// RecyclerView side by side in a row (the orientation the project uses), from an anchor item and its offset,
// never moving the first item's start or the last item's end inside the list.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = 0;

    private int mAnchorPosition;
    // distance of the anchor item's start from the list's start padding
    private int mAnchorOffset;

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    }

    public void scrollToPositionWithOffset(int position, int offset) {
        mAnchorPosition = position;
        mAnchorOffset = offset;
        if (mRecyclerView != null) {
            mRecyclerView.requestLayout();
        }
    }

    @Override
    void scrollToPosition(int position) {
        scrollToPositionWithOffset(position, 0);
    }

    @Override
    int fill(int width, int heightSpec, int dx) {
        RecyclerView rv = mRecyclerView;
        SparseArray<View> shown = rv.shownViews();
        int count = getItemCount();
        int space = width - rv.getPaddingLeft() - rv.getPaddingRight();
        if (count == 0 || space <= 0) {
            for (int i = 0; i < shown.size(); i++) {
                rv.recycleView(shown.valueAt(i));
            }
            return 0;
        }
        ArrayList<View> views = new ArrayList<>();
        int first = Math.max(0, Math.min(mAnchorPosition, count - 1));
        int last = first - 1;
        int start = mAnchorOffset - dx;
        int end = start;
        int shift = 0;
        while (last < count - 1 && end < space) {
            View view = rv.obtainView(++last, shown);
            end += measure(view, space, heightSpec);
            views.add(view);
        }
        while (first > 0 && start > 0) {
            View view = rv.obtainView(--first, shown);
            start -= measure(view, space, heightSpec);
            views.add(0, view);
        }
        if (last == count - 1 && end < space) {
            shift = space - end;
            start += shift;
            end = space;
            while (first > 0 && start > 0) {
                View view = rv.obtainView(--first, shown);
                start -= measure(view, space, heightSpec);
                views.add(0, view);
            }
        }
        if (first == 0 && start > 0) {
            shift -= start;
            end -= start;
            start = 0;
            while (last < count - 1 && end < space) {
                View view = rv.obtainView(++last, shown);
                end += measure(view, space, heightSpec);
                views.add(view);
            }
        }

        // Items wholly outside the list go back to the pool; the first one shown becomes the anchor.
        ArrayList<View> kept = new ArrayList<>();
        int left = start;
        for (int k = 0; k < views.size(); k++) {
            View view = views.get(k);
            int extent = extent(view);
            if (left + extent > 0 && left < space) {
                if (kept.isEmpty()) {
                    mAnchorPosition = first + k;
                    mAnchorOffset = left;
                }
                kept.add(view);
            } else {
                rv.recycleView(view);
            }
            left += extent;
        }
        for (int i = 0; i < shown.size(); i++) {
            rv.recycleView(shown.valueAt(i));
        }
        left = mAnchorOffset;
        for (int index = 0; index < kept.size(); index++) {
            View view = kept.get(index);
            if (view.getParent() == null) {
                rv.addView(view, index);
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            int l = rv.getPaddingLeft() + left + lp.mDecorInsets.left + lp.leftMargin;
            int t = rv.getPaddingTop() + lp.mDecorInsets.top + lp.topMargin;
            view.layout(l, t, l + view.getMeasuredWidth(), t + view.getMeasuredHeight());
            left += extent(view);
        }
        return dx - shift;
    }

    private int measure(View view, int space, int heightSpec) {
        RecyclerView rv = mRecyclerView;
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        Rect insets = rv.getItemDecorInsets(view);
        int usedWidth = lp.leftMargin + lp.rightMargin + insets.left + insets.right;
        int widthSpec = lp.width >= 0 ? View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY)
                : lp.width == ViewGroup.LayoutParams.MATCH_PARENT
                ? View.MeasureSpec.makeMeasureSpec(Math.max(0, space - usedWidth), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, rv.getPaddingTop() + rv.getPaddingBottom()
                + lp.topMargin + lp.bottomMargin + insets.top + insets.bottom, lp.height);
        view.measure(widthSpec, childHeightSpec);
        return extent(view);
    }

    private static int extent(View view) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        return lp.mDecorInsets.left + lp.leftMargin + view.getMeasuredWidth() + lp.rightMargin + lp.mDecorInsets.right;
    }
}
