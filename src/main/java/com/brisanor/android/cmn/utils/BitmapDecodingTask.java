package com.brisanor.android.cmn.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;

/**
 * Decodes an image file off the main thread, down-sampled to about the given size. The listener
 * hears of the result unless the task was cancelled.
 */
public class BitmapDecodingTask extends AsyncTask<String, Void, Bitmap> {

    public interface BitmapDecodingListener {
        void onComplete(Bitmap bitmap);

        void onError(Exception exception);
    }

    private BitmapDecodingListener mListener;
    private Point mSize;
    /**
     * Shared by both passes and by cancelDecode, so requestCancelDecode reaches the decode in
     * progress.
     */
    private BitmapFactory.Options mOptions = new BitmapFactory.Options();

    public BitmapDecodingTask(BitmapDecodingListener listener, Point size) {
        mListener = listener;
        mSize = size;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Only the first path is decoded.
        String path = params[0];
        // First pass reads the bounds only; the sample size is the larger rounded ratio to the
        // target size, e.g. 2000x3000 into 1080x1920 gives 2.
        mOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, mOptions);
        // An unreadable file or a cancellation returns null before the full decode.
        if (isCancelled() || mOptions.outWidth <= 0 || mOptions.outHeight <= 0) {
            return null;
        }
        int ratio = 1;
        // With no target size, or a zero dimension, the image decodes at full size.
        if (mSize != null && mSize.x > 0 && mSize.y > 0) {
            ratio = Math.max(Math.round(mOptions.outWidth / (float) mSize.x),
                    Math.round(mOptions.outHeight / (float) mSize.y));
        }
        // The ratio rounds to 0 for images under half the target, e.g. 400 into 1080, so it is
        // clamped to 1. BitmapFactory rounds other values down to a power of 2.
        mOptions.inSampleSize = Math.max(1, ratio);
        mOptions.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, mOptions);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            mListener.onComplete(bitmap);
        } else {
            // A null from either pass reaches the listener as onError; the listener must not be
            // null.
            mListener.onError(new Exception("Bitmap decoding failed"));
        }
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {
        // A bitmap decoded after cancellation reaches no one, so it is recycled here.
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Cancels the task and the decode in progress.
     */
    public void cancelDecode() {
        // requestCancelDecode stops the decode in progress, and cancel(true) also keeps
        // onPostExecute from running.
        mOptions.requestCancelDecode();
        cancel(true);
    }
}
