/*
 * Provides a horizontal snapping list of tags with scroll helpers that move to a tag or to an
 * index. Finding a tag's index is left to the TagsAdapter set on the view. init adds full-width
 * layout params with vertical margins, a horizontal LinearLayoutManager and the selected state on
 * top of the parent's setup.
 */
package com.brisanor.android.lcmn.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brisanor.android.cmn.ui.HorizontalSnappingRecyclerView;
import com.brisanor.android.lcmn.models.database.Tag;
import com.brisanor.android.lcmn.ui.adapters.TagsAdapter;

public class TagsRecyclerView extends HorizontalSnappingRecyclerView {
    //region TagsRecyclerView methods

    public TagsRecyclerView(Context context){
        super(context);
    }

    public TagsRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TagsRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void selectAndScrollToTag(final Tag tag) {
        // With no adapter there is nothing to look up, so the call does nothing. Any adapter set
        // here must be a TagsAdapter or the cast below throws.
        if (getAdapter() != null) {
            // Posting runs the scroll later from the view's message queue rather than inside this
            // call.
            post(new Runnable() {
                @Override
                public void run() {
                    // A tag whose record id is not in the adapter resolves to position 0, so the
                    // list scrolls back to the start.
                    smoothScrollToPosition(((TagsAdapter) getAdapter()).getItemDataPosition(tag));
                }
            });
        }
    }

    public void selectScrollTo(final int position) {
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollToPosition(position);
            }
        });
    }

    public void selectTo(int position) {
        // Unlike the two methods above, this jumps at once without animation or posting.
        scrollToPosition(position);
    }

    //endregion

    //region HorizontalSnappingRecyclerView override methods

    @Override
    protected void init() {
        super.init();

        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The margin dimen is found by name at run time. If the app defines none, the id is 0 and
        // getDimensionPixelSize throws.
        int marginId = getContext().getResources().getIdentifier("tags_recycler_view_margin", "dimen", getContext().getPackageName());
        lp.bottomMargin = getResources().getDimensionPixelSize(marginId);
        lp.topMargin = getResources().getDimensionPixelSize(marginId);
        setLayoutParams(lp);
        setHasFixedSize(false);
        // Items run left to right (reverseLayout false).
        setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL,false));
        setSelected(true);
    }

    //endregion
}
