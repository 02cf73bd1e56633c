package com.brisanor.android.cmn.stores;

import android.graphics.Bitmap;

/**
 * Bitmap resizing for the gallery pages.
 */
public class BitmapStore {

    private static BitmapStore instance;

    /**
     * Created lazily; synchronized so two threads cannot make two instances.
     */
    public static synchronized BitmapStore getInstance() {
        if (instance == null) {
            instance = new BitmapStore();
        }
        return instance;
    }

    /**
     * A new bitmap, the source keeping its aspect ratio and scaled to cover width x height; when
     * either is 0 (not measured yet) its longer side becomes defaultSize. The source stays
     * untouched, the caller recycles it.
     */
    public Bitmap resizeBitmap(Bitmap bitmap, int width, int height, int defaultSize) {
        float scale;
        if (width <= 0 || height <= 0) {
            // A 400x200 source with defaultSize 100 gives scale 0.25, so 100x50.
            scale = (float) defaultSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        } else {
            // The larger ratio covers the box and may overflow one side: 100x50 into 80x80 gives
            // scale 1.6, so 160x80.
            scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        }
        // At least 1 pixel, since createScaledBitmap rejects a size of 0.
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        if (w == bitmap.getWidth() && h == bitmap.getHeight()) {
            // createScaledBitmap would hand back the source itself.
            return bitmap.copy(bitmap.getConfig(), false);
        }
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }
}
