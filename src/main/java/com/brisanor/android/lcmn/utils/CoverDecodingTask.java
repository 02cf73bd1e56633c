/*
 * Downloads a cover image from the URL passed to execute, decodes it downsampled toward the
 * display size and combines it with three overlay drawables into a Cover. The constructor decodes
 * the overlays on the calling thread. doInBackground fetches the URL twice, first reading only the
 * image bounds to pick a sample size, then decoding pixels, and it checks for cancellation between
 * steps. A cancelled or failed path runs clear, which recycles every bitmap and drops the options
 * and display, so an instance serves one execution. The listener hears the outcome on the UI
 * thread through onComplete or onError.
 */
package com.brisanor.android.lcmn.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;

import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.utils.BitmapUtils.Cover;

import java.io.InputStream;
import java.net.URL;

public class CoverDecodingTask extends AsyncTask<String, Void, Cover> {

	public static interface CoverDecodingListener {
		public void onComplete(Cover result);
		public void onError(Exception exception);
	}
	
	private CoverDecodingListener coverDecodingListener;
	private Point display;
	private BitmapFactory.Options opt = null;
	private Context context;
	private Resources res = null;
	private Bitmap shadowBitmap = null;
	private Bitmap topRightLensBitmap = null;
	private Bitmap leftLensBitmap = null;
	private Bitmap originalBitmap = null;
	private Cover cover;
	private InputStream is = null;
	
	public CoverDecodingTask(CoverDecodingListener coverDecodingListener, Point display, Context context, int shadowID, int topRightLensID, int leftLensID) {
		super();
		this.coverDecodingListener = coverDecodingListener;
		this.display = display;
		this.context = context;
		res = this.context.getResources();
		shadowBitmap = BitmapFactory.decodeResource(res, shadowID);
		topRightLensBitmap = BitmapFactory.decodeResource(res, topRightLensID);
		leftLensBitmap = BitmapFactory.decodeResource(res, leftLensID);
		opt = new BitmapFactory.Options();
	}
	
	@Override
	protected Cover doInBackground(String... params) {
		Cover result = null;
		String url = params[0];
		// Fit-inside scaling is the default; non-large layouts switch to fit-to-width below.
		int scaleType = BitmapUtils.SCALE_TOUCH_IN;
		if (isCancelled()) {
			clear();
			result = null;
		} else {
			opt.inInputShareable = true;
			opt.inPurgeable = true;
			// With inJustDecodeBounds set, the first pass returns no pixels and only fills
			// outWidth and outHeight. Its errors are ignored because the second fetch decides
			// failure.
			opt.inJustDecodeBounds = true;
			try {
				is = new URL(url).openStream();
				originalBitmap = BitmapFactory.decodeStream(is, new Rect(), opt);
				is.close();
			} catch (Exception e) {
			}
			if (!isCancelled()) {
				// Example: a 2160x3840 image on a 1080x1920 display gives ratios 2 and 2, so every
				// other pixel is kept. Images smaller than the display round to 0, which
				// BitmapFactory treats as 1.
				int widthRatio = Math.round(opt.outWidth / (float) display.x);
				int heightRatio = Math.round(opt.outHeight / (float) display.y);
				int ratio = Math.max(widthRatio, heightRatio);
				if (!isCancelled()) {
					opt.inSampleSize = ratio;
					opt.inJustDecodeBounds = false;
					if (!isCancelled()) {
						try {
							is = new URL(url).openStream();
							originalBitmap = BitmapFactory.decodeStream(is, new Rect(), opt);
							is.close();
						} catch (Exception e) {
							clear();
							return null;
						}
						if (!res.getBoolean(R.bool.is_large_layout)) {
							scaleType = BitmapUtils.SCALE_TOUCH_W;
						}
						cover = BitmapUtils.getInstance().combineCoverImage(originalBitmap, shadowBitmap, topRightLensBitmap, leftLensBitmap, display.x, display.y, scaleType);
						if (!isCancelled()) {
							try {
								is.close();
							} catch (Exception e) {}
							// The decoded source and the overlays are released once they are drawn
							// into the combined bitmap, while the returned cover is kept for the
							// listener.
							recycleBitmap(originalBitmap);
							recycleBitmap(shadowBitmap);
							recycleBitmap(topRightLensBitmap);
							recycleBitmap(leftLensBitmap);
							opt.requestCancelDecode();
							opt = null;
							display = null;
							result = cover;
						} else {
							clear();
							result = null;
						}
					} else {
						clear();
						result = null;
					}
				} else {
					clear();
					result = null;
				}
			} else {
				clear();
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * Close errors are swallowed, including those for a stream that was never opened. Unlike the
	 * success path, this also recycles the combined cover bitmap, so nothing survives a cancelled
	 * run.
	 */
	protected void clear() {
		try {
			is.close();
		} catch (Exception e) {}
		recycleBitmap(originalBitmap);
		recycleBitmap(shadowBitmap);
		recycleBitmap(topRightLensBitmap);
		recycleBitmap(leftLensBitmap);
		opt.requestCancelDecode();
		opt = null;
		display = null;
		if (cover != null) {
			recycleBitmap(cover.bitmap);
			if (cover.rect != null) {
				cover.rect = null;
			}
			cover = null;
		}
	}
	
	protected void recycleBitmap(Bitmap bmp) {
		if (bmp != null) {
			bmp.recycle();
		}
	}
	
	@Override
	protected void onPostExecute(Cover result) {
		if (result != null) {
			coverDecodingListener.onComplete(result);
		} else {
			coverDecodingListener.onError(new Exception("Cover bitmap decoding task failed!"));
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	
	@Override
	protected void onCancelled(Cover result) {
		super.onCancelled(result);
		coverDecodingListener.onError(new Exception("Cover bitmap decoding task failed!"));
	}
	
}
