/*
 * Adapts a list of publications to LibraryItemView cells for an AdapterView. getView reuses a cell
 * and moves its download observer from the old downloader to the current publication's. It then
 * fills in the cell and starts two Glide loads. The first scales the placeholder drawable to the
 * cover's aspect ratio; the second loads the cover URL into the cover view. Both hand their bitmap
 * to updateLayout. Item ids come from modification times, and the adapter reports them as stable.
 */
package com.brisanor.android.lcmn.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.v7.util.DiffUtil;
import android.support.v7.util.ListUpdateCallback;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.models.PublicationDownloader;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.ui.LibraryItemView;

import java.util.Iterator;
import java.util.List;

public class LibraryBaseAdapter extends BaseAdapter {

    //region Properties

    private List<Publication> mList;
    /**
     * Each callback ignores its notification.
     */
    private ListUpdateCallback mListUpdateCallback = new ListUpdateCallback() {
        @Override
        public void onInserted(int position, int count) {
        }

        @Override
        public void onRemoved(int position, int count) {
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
        }

        @Override
        public void onChanged(int position, int count, Object payload) {
        }
    };
    Resources res = null;
    /**
     * Taken from ApplicationManager in the constructor and used for inflating cells, resources and
     * Glide requests.
     */
    final Context context;

    //endregion

    //region Constructor

    public LibraryBaseAdapter(List<Publication> list) {

        // Read before setData so the context is in place once the adapter holds data.
        context = ApplicationManager.getInstance().getApplicationContext();

        setData(list);

        res = context.getResources();
    }

    //endregion

    //region BaseAdapter override methods

    @Override
    public int getCount() {
        // Throws if setData was given null.
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The id is the getTime() value of the modification date. Two publications modified at the
        // same instant share an id, and editing a publication gives it a new one.
        return mList.get(i).getModificationDate().getTime();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    //endregion

    //region LibraryBaseAdapter methods

    public void setData(List<Publication> list) {
        // Keeps the caller's list by reference and sends no change notification, so observers only
        // see the new data once notified elsewhere.
        mList = list;
    }

    /**
     * Linear scan returning the first publication whose identifier matches ignoring case, or null
     * when none does. A null argument matches nothing, since equalsIgnoreCase(null) is false.
     */
    public Publication getPublicationByProductIdentifier(String productIdentifier) {
        Publication result = null;
        Iterator iterator = mList.iterator();
        while (iterator.hasNext()) {
            Publication nextItem = (Publication) iterator.next();
            if (nextItem.getProductIdentifier().equalsIgnoreCase(productIdentifier)) {
                result = nextItem;
                break;
            }
        }

        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //region Initializations
        final Publication pub = mList.get(position);
        // Only new cells register their overlay for a context menu, so each overlay is registered
        // once however often the cell is reused.
        if (convertView == null) {
            convertView = new LibraryItemView(this.context);
            ApplicationManager.getInstance().getCurrentActivity().registerForContextMenu(((LibraryItemView) convertView).getCoverHighlightOverlay());
        }

        final LibraryItemView libraryItemView = ((LibraryItemView) convertView);
        // The view keeps the publication it shows, so that a placeholder arriving after the view
        // was recycled is dropped.
        libraryItemView.setTag(pub);
        // Detach from the downloader of the publication this cell showed before, so its progress
        // no longer reaches the cell.
        if (libraryItemView.getPublicationDownloader() != null) {
            libraryItemView.getPublicationDownloader().removeDownloadObserver(libraryItemView);
            libraryItemView.setPublicationDownloader(null);
        }

        final PublicationDownloader currentDownloader = pub.getDownloader();
        // Publications with no downloader leave the cell with none, which the removal above
        // guarantees.
        if (currentDownloader != null) {
            currentDownloader.addDownloadObserver(libraryItemView);
            libraryItemView.setPublicationDownloader(currentDownloader);
        }

        libraryItemView.configure(pub);
        libraryItemView.getActionTitleText().setText(pub.getName());
        libraryItemView.updateViewsVisibility();

        Resources res = this.context.getResources();

        boolean isLargeLayout = this.context.getResources().getBoolean(R.bool.is_large_layout);
        int finalItemWidth = res.getDimensionPixelSize(R.dimen.library_item_width);
        // Large layouts size the placeholder to the image height alone; other layouts use the full
        // item height.
        int finalItemHeight = res.getBoolean(R.bool.is_large_layout) ?
                res.getDimensionPixelSize(R.dimen.library_item_image_height) :
                res.getDimensionPixelSize(R.dimen.library_item_height);
        // Placeholder drawable looked up by name, like the margin dimen, so each app can supply
        // its own.
        int placeHolderResource = this.context.getResources().getIdentifier("placeholder", "drawable", this.context.getPackageName());
        // Example: a 300-wide, 400-high slot with a cover aspect of 1.5 gives a 300 by 200
        // placeholder.
        final Point placeholderSize = calculatePlaceHolderSize(finalItemWidth, finalItemHeight, pub.getCoverAspectRatio());

        //endregion

        //region Setup the asynchronous download listener
        com.bumptech.glide.Glide.with(context)
                .load(placeHolderResource)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .listener(new RequestListener<Integer, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false lets Glide carry on with its default failure handling.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Integer model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {

                        // A view recycled for another publication keeps that one's layout.
                        if (libraryItemView.getTag() != pub) {
                            return false;
                        }

                        // The drawable is stretched to the computed size so the placeholder
                        // already has the cover's proportions before the cover arrives.
                        Bitmap bitmap = Bitmap.createScaledBitmap(resource, placeholderSize.x, placeholderSize.y, true);

                        libraryItemView.getPlaceholderImage().setImageBitmap(bitmap);
                        libraryItemView.updateLayout(bitmap, libraryItemView.getPlaceholderImage(), isLargeLayout);

                        return false;
                    }
                })
                .into(placeholderSize.x, placeholderSize.y);

        com.bumptech.glide.Glide.with(context)
                .load(pub.getCoverImageURL())
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {

                        // Returning false below means Glide still sets the bitmap into the cover
                        // view itself after the layout update.
                        libraryItemView.updateLayout(resource, libraryItemView.getCoverImageView(), isLargeLayout);

                        return false;
                    }
                })
                .into(libraryItemView.getCoverImageView());
        //endregion

        return convertView;
    }


    //endregion

    //region Helper methods

    private Point calculatePlaceHolderSize(int destinationW, int destinationH, double coverAspect) {

        // The (int) casts truncate toward zero, so a fractional size loses its fraction.
        int placeHolderW;
        int placeHolderH;

        // Portrait covers (aspect < 1) shrink the width to fit the height. Example: width 300,
        // height 400, aspect 0.75 gives width 300 and height 400. Landscape covers keep the full
        // width and derive the height, e.g. 300 at 1.5 gives 200. An aspect of 0 makes the width 0
        // and the height come from dividing by zero.
        if (coverAspect < 1) {
            placeHolderW = (int) (destinationH * coverAspect);
            placeHolderH = (int) (placeHolderW * (1 / coverAspect));
        } else {
            placeHolderW = destinationW;
            placeHolderH = (int) (placeHolderW * (1 / coverAspect));
        }

        return new Point(placeHolderW, placeHolderH);
    }

    //endregion

    class PublicationDiffCallback extends DiffUtil.Callback {
        /**
         * Both lists are read during DiffUtil.calculateDiff, so they should not change while the
         * diff runs.
         */
        private List<Publication> mOldList;
        private List<Publication> mNewList;

        public PublicationDiffCallback(List<Publication> oldList, List<Publication> newList) {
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
            // Identity is the record id, while content equality uses Publication.equals.
            return mOldList.get(oldItemPosition).getRecordId() ==
                    mNewList.get(newItemPosition).getRecordId();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return mOldList.get(oldItemPosition).equals(mNewList.get(newItemPosition));
        }
    }
}
