/*
 * Shows page thumbnails in a RecyclerView, decoding each thumbnail file in a BitmapDecodingTask.
 * Every bind sizes the row from the thumb_width dimension and the aspect ratio given to the
 * constructor and, when the file exists, shows the progress bar and starts a decode whose callback
 * hides the bar and sets the bitmap. When a row is recycled its bitmap is freed, its task
 * cancelled and the bar shown again, so a reused holder starts empty.
 */
package com.brisanor.android.cmn.adapters;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.utils.BitmapDecodingTask;
import com.brisanor.android.cmn.utils.ThemeUtil;

import java.io.File;
import java.util.List;

public class ThumbsAdapter extends RecyclerView.Adapter<ThumbsAdapter.ViewHolder> {
    private List<PageVO> mSource;
    /**
     * Width over height of a thumbnail; values below 1.0 give portrait rows.
     */
    private double mThumbAspectRatio;

    public void refresh(List<PageVO> source) {
        this.mSource = source;
        notifyDataSetChanged();
    }

    public ThumbsAdapter(List<PageVO> source, double thumbAspectRatio) {
        mThumbAspectRatio = thumbAspectRatio;
        refresh(source);
    }

    public int getItemPosition(PageVO page) {
        return mSource.indexOf(page);
    }

    public PageVO getItemAtPosition(int position) {
        return mSource.get(position);
    }

    @Override
    public ThumbsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(ThemeUtil.getResourceId(parent.getContext(), "thumb_layout", "layout"), parent, false);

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
        private ImageView mImageView;
        private ProgressBar mProgressBar;
        private BitmapDecodingTask mBitmapDecodingTask;

        public ViewHolder(View itemView) {
            super(itemView);
            int id = ThemeUtil.getResourceId(itemView.getContext(), "thumbImageView", "id");
            mImageView = (ImageView)itemView.findViewById(id);
            id = ThemeUtil.getResourceId(itemView.getContext(), "thumbProgressBar", "id");
            mProgressBar = (ProgressBar)itemView.findViewById(id);
        }

        public void bind(PageVO data){
            // thumb_width serves as both bounds, so no row is wider than it and the height follows
            // from the aspect ratio.
            int thumbW = (int)itemView.getContext().getResources().getDimension(ThemeUtil.getResourceId(itemView.getContext(), "thumb_width", "dimen"));
            // Every PageVO needs a thumbVO whose getFile result is not null, since exists() is
            // called on it.
            File thumbFile = data.thumbVO.getFile();

            Point thumbSize = calculateThumbSize(thumbW, thumbW, mThumbAspectRatio);
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            layoutParams.width = thumbSize.x;
            layoutParams.height = thumbSize.y;
            // requestLayout makes the new size take effect on a view that may already be attached.
            itemView.requestLayout();

            // When the file is missing no task starts, and the row keeps the empty image and the
            // bar left by recycle or the layout.
            if (thumbFile.exists()) {
                mProgressBar.setVisibility(View.VISIBLE);
                Point display = new Point(thumbSize.x, thumbSize.y);
                mBitmapDecodingTask = new BitmapDecodingTask(new BitmapDecodingTask.BitmapDecodingListener() {
                    @Override
                    public void onComplete(Bitmap bitmap) {
                        mProgressBar.setVisibility(View.GONE);

                        mImageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onError(Exception e) {
                        // A failed decode clears the image view; the progress bar stays shown.
                        recycleBitmap(mImageView);
                    }
                }, display);
                mBitmapDecodingTask.execute(thumbFile.getAbsolutePath());
            }
        }

        public void recycle() {
            recycleBitmap(mImageView);

            // cancel(true) may interrupt a running decode; the field is then dropped so this
            // holder no longer refers to the old task.
            if (mBitmapDecodingTask != null && !mBitmapDecodingTask.isCancelled()) {
                mBitmapDecodingTask.cancel(true);
                mBitmapDecodingTask = null;
            }
            mProgressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Bitmap.recycle frees the pixel memory before the view lets go of it, so that bitmap must
         * not be drawn anywhere else afterwards.
         */
        private void recycleBitmap(ImageView imageView) {
            Drawable d = imageView.getDrawable();
            if (d != null && d instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable)d;
                Bitmap bm = null;
                if (bd != null) {
                    bm = bd.getBitmap();
                }

                if (bm != null)
                    bm.recycle();
            }

            imageView.setImageBitmap(null);
        }
    }

    /**
     * For an aspect below 1.0 the width shrinks by the ratio; otherwise the full width is kept,
     * and the height comes from width and aspect alone. E.g. width 200 with aspect 0.5 gives 100
     * by 200, and aspect 2.0 gives 200 by 100; casts truncate.
     */
    private Point calculateThumbSize(int destinationW, int destinationH, double aspect) {
        int w, h;

        if (aspect < 1.0) {
            w = (int) (destinationW * aspect);
            h = (int) (w * (1.0 / aspect));
        } else {
            w = destinationW;
            h = (int) (w * (1.0 / aspect));
        }

        return new Point(w, h);
    }
}
