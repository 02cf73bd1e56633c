/*
 * Downloads an image from a URL in the background, decodes it at full size and frames it with
 * bottom and right shadow drawables through BitmapUtils, fitting it inside the display box. Only
 * the combined bitmap reaches the handler, on the UI thread. When the download fails, the bitmap
 * stays null, combineCoverImage returns null and the handler receives null.
 */
package com.brisanor.android.lcmn.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;

import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.utils.BitmapUtils.Cover;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoverWorkerTask extends AsyncTask<String, Void, Bitmap> {

	private static String LOG_TAG = "CoverWorkerTask";
	private static final Logger logger = LoggerFactory.getLogger(CoverWorkerTask.class);

	public static interface CoverWorkerHandler {
		public void onComplete(Bitmap result);
	}

	private CoverWorkerHandler mHandler;
	private Context mContext;
	private Point mDisplay;
	
	public CoverWorkerTask(CoverWorkerHandler handler, Context context, Point display) {
		this.mHandler = handler;
		this.mContext = context;
		this.mDisplay = display;
	}
	
	@Override
	protected Bitmap doInBackground(String... string) {
		Bitmap bm = null;
		try {
			URL aURL = new URL(string[0]);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			// Decoding uses no sampling, so the whole image is held in memory before it is scaled
			// down.
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
		} catch (MalformedURLException e) {
			logger.error("Invalid url format.");
		} catch (IOException e) {
			logger.error("Open connection failed.");
		}
		Resources res = mContext.getResources();
		Bitmap shadowBitmap = BitmapFactory.decodeResource(res, R.drawable.library_cover_bottom_shadow);
		Bitmap topRightLensBitmap = BitmapFactory.decodeResource(res, R.drawable.library_cover_right_shadow);
		// The right-shadow drawable is decoded for both lens slots.
		Bitmap leftLensBitmap = BitmapFactory.decodeResource(res, R.drawable.library_cover_right_shadow);
		Cover cover = BitmapUtils.getInstance().combineCoverImage(bm, shadowBitmap, topRightLensBitmap, leftLensBitmap, mDisplay.x, mDisplay.y, BitmapUtils.SCALE_TOUCH_IN);
		// no cover is produced when the download failed
		return cover != null ? cover.bitmap : null;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		// With no handler set, the result is dropped.
		if (mHandler != null) {
			mHandler.onComplete(result);
		}
	}

}
