/*
 * Supplies tag cells for a RecyclerView, each a TextView showing "#" plus a localized or stored
 * name. refresh diffs the current list against a new one and dispatches the changes, so only
 * affected rows are rebound. TagsRecyclerView uses getItemDataPosition to map a tag to the index
 * it scrolls to.
 */
package com.brisanor.android.lcmn.ui.adapters;

import android.content.Context;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisanor.android.cmn.utils.ResourcesUtil;
import com.brisanor.android.lcmn.models.database.Tag;

import java.util.ArrayList;
import java.util.List;

public class TagsAdapter extends RecyclerView.Adapter<TagsAdapter.ViewHolder> {

    //region Properties

    private List<Tag> mSource = new ArrayList<>();

    //endregion

    //region Constructors

    public TagsAdapter(List<Tag> source) {
        // mSource starts empty, so this first diff reports every tag as an insertion.
        refresh(source);
    }

    //endregion

    //region TagsAdapter methods

    public void refresh(List<Tag> source) {
        // The diff must run while mSource still holds the old list. Swapping first would compare
        // the new list with itself and report no change. A null source throws because its size is
        // read.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new TagsDiffCallback(mSource, source));
        diffResult.dispatchUpdatesTo(this);
        mSource = source;
    }

    public Tag getItemData(int position) {
        // Returns null for an empty list. Otherwise an out-of-range position throws.
        return mSource == null || mSource.size() == 0 ? null : mSource.get(position);
    }

    public int getItemDataPosition(Tag tag) {
        if (mSource != null)
            for (int i = 0; i < mSource.size(); i++) {
                Tag sourceTag = mSource.get(i);
                // Matches on record id only; the first match wins.
                if (sourceTag.getRecordId() == tag.getRecordId()) return i;
            }

        // An unknown tag and an empty list both give 0.
        return 0;
    }

    //endregion

    //region RecyclerView.Adapter<TagsAdapter.ViewHolder> override methods

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cell layout is found by name, and its root view must be a TextView for the
        // ViewHolder cast.
        int layoutResID = parent.getContext().getResources().getIdentifier("tag_renderer_layout", "layout", parent.getContext().getPackageName());
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutResID, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(mSource.get(position));
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // The holder's recycle hook runs after the framework's own recycling.
        holder.recycle();
    }

    @Override
    public int getItemCount() {
        return mSource.size();
    }

    //endregion

    //region TagsDiffCallback

    class TagsDiffCallback extends DiffUtil.Callback {
        private List<Tag> mOldList;
        private List<Tag> mNewList;

        public TagsDiffCallback(List<Tag> oldList, List<Tag> newList) {
            mOldList = oldList;
            mNewList = newList;
        }

        @Override
        public int getOldListSize() {
            return mOldList.size();
        }

        @Override
        public int getNewListSize() {
            return mNewList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Same record id means the same tag; areContentsTheSame then decides whether a rebind
            // is needed.
            return mOldList.get(oldItemPosition).getRecordId() ==
                    mNewList.get(newItemPosition).getRecordId();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return mOldList.get(oldItemPosition).equals(mNewList.get(newItemPosition));
        }
    }

    //endregion

    //region TagsAdapter.ViewHolder

    public class ViewHolder extends RecyclerView.ViewHolder {

        //region Properties

        private TextView mTextView;

        //Recycle all stuff for this view holder
        public void recycle() {

        }

        //endregion

        //Constructors

        public ViewHolder(View itemView) {
            super(itemView);

            mTextView = (TextView) itemView;
        }

        //region Configure view holder methods

        public void bind(Tag data) {
            String name = null;
            // Hyphens become underscores so the key can name a string resource; e.g. a key
            // "sci-fi" looks up sci_fi.
            if (!TextUtils.isEmpty(data.getLocalizationKey())) {
                String localizationKey = data.getLocalizationKey().replaceAll("-", "_");
                Context context = mTextView.getContext();
                int stringResourceId = context.getResources().getIdentifier(localizationKey, "string", context.getPackageName());
                // getIdentifier returns 0 when no such string exists, and the stored name is used
                // instead.
                if (stringResourceId > 0) {
                    name = context.getResources().getString(stringResourceId);
                }
            }
            // The stored name is also used when the key is empty or the resource string is empty.
            if (TextUtils.isEmpty(name)) {
                name = data.getName();
            }
            mTextView.setText("#" + name);
        }

        //endregion
    }

    //endregion

    //region Helper methods

    protected int getDrawableResId(Context context, String drawableName) {
        // Resolves a drawable id by name through ResourcesUtil.
        return ResourcesUtil.getResId(context, drawableName, ResourcesUtil.Type.DRAWABLE);
    }

    protected int getIntegerResId(Context context, String integerName) {
        return ResourcesUtil.getResId(context, integerName, ResourcesUtil.Type.INTEGER);
    }

    protected int getBackgroundAlpha(Context context, int alphaResID) {
        // The id is expected to name an integer resource, such as one from getIntegerResId.
        return context.getResources().getInteger(alphaResID);
    }

    //endregion
}
