/*
 * Shows a list of category entries in a RecyclerView, one TextView row per entry. refresh swaps in
 * a new list and redraws every row, and the constructor goes through it too, so the list is set
 * before any bind. The row layout and theme colours are looked up by resource name at runtime, and
 * each bound entry is cast to CategoryVO to read its title.
 */
package com.brisanor.android.cmn.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisanor.android.cmn.models.publication.CategoryVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.utils.ThemeUtil;

import java.util.List;

public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.ViewHolder> {
    private List<IEntry> mSource;

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show once
     * the adapter is notified again.
     */
    public void refresh(List<IEntry> source) {
        this.mSource = source;
        notifyDataSetChanged();
    }

    public CategoriesAdapter(List<IEntry> source) {
        refresh(source);
    }

    /**
     * Uses List.indexOf, so matching goes by equals and gives -1 for an entry not in the list.
     */
    public int getItemPosition(IEntry page) {
        return mSource.indexOf(page);
    }

    public IEntry getItemAtPosition(int position) {
        return mSource.get(position);
    }

    @Override
    public CategoriesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is found by name in the app's own package; getIdentifier gives 0 when no
        // "category_layout" exists, and inflating 0 throws.
        int layoutResID = parent.getContext().getResources().getIdentifier("category_layout","layout",parent.getContext().getPackageName());
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(layoutResID, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(mSource.get(position));
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        holder.recycle();
    }

    @Override
    public int getItemCount() {
        return mSource.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ColorStateList mSelector;
        private TextView mTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            // The inflated layout's root must itself be a TextView, or this cast throws.
            mTextView = (TextView)itemView;

            Context context = itemView.getContext();

            mSelector = ThemeUtil.makeDefaultSelector(context, ThemeUtil.getAttribute(context, ThemeUtil.getResourceId(context, "defaultLightColor", "attr")).data,
                    ThemeUtil.getAttribute(context, ThemeUtil.getResourceId(context, "defaultLightColor", "attr")).data,
                    ThemeUtil.getAttribute(context, ThemeUtil.getResourceId(context, "colorAccent", "attr")).data,
                    ThemeUtil.getAttribute(context, ThemeUtil.getResourceId(context, "defaultLightColor", "attr")).data);
        }

        public void bind(IEntry data){
            // Every entry in the list must be a CategoryVO, or this cast throws
            // ClassCastException.
            mTextView.setText(((CategoryVO)data).title);
        }

        public void recycle() {
        }
    }
}
