/*
 * Composes a cover image with shadow and lens overlay bitmaps into one framed bitmap sized for a
 * display box. The shared instance exposes combineCoverImage, which calls getScaleByType to size
 * each layer, draws all layers onto a new ARGB canvas and recycles the intermediate copies. The
 * result is a Cover pairing the combined bitmap with the rectangle of the cover area above the
 * bottom shadow.
 */
package com.brisanor.android.lcmn.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

public class BitmapUtils {

	private static BitmapUtils instance;
	private static Object lock = new Object();

	/**
	 * The instance is created at most once; the second null check inside the lock stops two racing
	 * callers from each building one.
	 */
	public static BitmapUtils getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new BitmapUtils();
				}
			}
		}
		return instance;
	}

	protected void recycleBitmap(Bitmap bmp) {
		if (bmp != null) {
			bmp.recycle();
		}
	}

	public static final int SCALE_TOUCH_IN = 0, SCALE_TOUCH_OUT = 1, SCALE_TOUCH_W = 2, SCALE_TOUCH_H = 3;

	/**
	 * 
	 * @param coverBitmap
	 * @param shadowBitmap
	 * @param rightLens
	 * @param leftLens
	 * @param width
	 * @param height
	 * @param scaleType
	 *            -- BitmapUtils.SCALE_TOUCH_IN,
	 *            BitmapUtils.SCALE_TOUCH_OUT, BitmapUtils.SCALE_TOUCH_W,
	 *            BitmapUtils.SCALE_TOUCH_H
	 * @return result combined bitmap
	 */
	public Cover combineCoverImage(Bitmap coverBitmap, Bitmap shadowBitmap,
			Bitmap rightLens, Bitmap leftLens, int width, int height,
			int scaleType) {
		// Returns null when coverBitmap is null; the shadow and lens bitmaps are read
		// unconditionally otherwise, so they must be non-null.
		Cover cover = null;
		if (coverBitmap != null) {
			int finalW = 0;
			int finalH = 0;
			// Cover image
			PointF scale = this.getScaleByType(coverBitmap.getWidth(),
					coverBitmap.getHeight(), width, (height -
							shadowBitmap.getHeight()*2), scaleType);
			// The cover box leaves room for twice the unscaled shadow height. Example: a 1080x1920
			// display with a 1080x40 shadow gives a 1080x1840 box, and a 500x750 cover under
			// SCALE_TOUCH_IN takes min(2.16, 2.45) = 2.16 and becomes 1080x1620.
			int coverW = (int) (coverBitmap.getWidth() * scale.x);
			int coverH = (int) (coverBitmap.getHeight() * scale.y);
			Bitmap scaledCover = Bitmap.createScaledBitmap(coverBitmap, coverW,
					coverH, true);
			// The final width is set by the cover alone, and every later layer is scaled against
			// it.
			finalW += coverW;
			finalH += coverH;
			// Shadow
			scale = getScaleByType(shadowBitmap.getWidth(),
					shadowBitmap.getHeight(), finalW, finalH, BitmapUtils.SCALE_TOUCH_W);
			int shadowW = (int) (shadowBitmap.getWidth() * scale.x);
			int shadowH = (int) (shadowBitmap.getHeight() * scale.y);
			Bitmap shadow = Bitmap.createScaledBitmap(
					shadowBitmap, shadowW, shadowH, true);
			// The shadow is scaled to the cover width and stacked below the cover, so in the
			// example finalH becomes 1620 + 40 = 1660.
			finalH += shadowH;
			// Right lens
			scale = getScaleByType(rightLens.getWidth(),
					rightLens.getHeight(), finalW, finalH, BitmapUtils.SCALE_TOUCH_W);
			int rightLensW = rightLens.getWidth();
			int rightLensH = rightLens.getHeight();
			// The right lens is only shrunk to fit the width, never enlarged.
			if (scale.x < 1.0f) {
				rightLensW = (int) (rightLensW * scale.x);
				rightLensH = (int) (rightLensH * scale.y);
				rightLens = Bitmap.createScaledBitmap(rightLens, rightLensW, rightLensH,
						true);
			}
			// Left lens
			leftLens = Bitmap.createScaledBitmap(leftLens,
					leftLens.getWidth(), scaledCover.getHeight(), true);
			Bitmap combinedBitmap = Bitmap.createBitmap(finalW, finalH,
					Bitmap.Config.ARGB_8888);
			Paint rectPaint = new Paint();
			rectPaint.setColor(Color.YELLOW);
			// bitmapRect marks the cover area without the shadow strip and is handed back to the
			// caller in Cover.
			Rect bitmapRect = new Rect(0, 0, finalW, finalH - shadowH);
			Canvas canvas = new Canvas(combinedBitmap);
			// Layers are painted in order, so the yellow fill sits behind the cover and the lenses
			// end up over the cover's top corners.
			canvas.drawRect(0.0f, 0.0f, finalW, finalH - shadowH, rectPaint);
			// The horizontal offset is 0 here because finalW equals coverW.
			canvas.drawBitmap(scaledCover, (finalW - coverW) / 2, 0.0f, null);
			canvas.drawBitmap(shadow, 0.0f, finalH - shadowH, null);
			canvas.drawBitmap(rightLens, finalW - rightLensW, 0.0f, null);
			canvas.drawBitmap(leftLens, 0.0f, 0.0f, null);

			// recycle
			this.recycleBitmap(scaledCover);
			// Recycling comes after drawing because the combined bitmap holds its own pixels; when
			// the right lens was not shrunk, the bitmap recycled is the one the caller passed in.
			this.recycleBitmap(shadow);
			this.recycleBitmap(rightLens);
			this.recycleBitmap(leftLens);
			
			cover = new Cover(combinedBitmap, bitmapRect);
		}
		return cover;
	}

	/**
	 * Example: a 400x600 image into an 800x900 box gives scaleW 2.0 and scaleH 1.5, so IN yields
	 * 1.5, OUT 2.0, W 2.0 and H 1.5. Both axes always get the same factor, so the aspect ratio is
	 * kept.
	 */
	protected PointF getScaleByType(int targetW, int targetH, int destinationW,
			int destinationH, int scaleType) {
		float scaleW = (float) destinationW / (float) targetW;
		float scaleH = (float) destinationH / (float) targetH;
		float maxScale = Math.max(scaleW, scaleH);
		float minScale = Math.min(scaleW, scaleH);
		PointF scale;
		switch (scaleType) {
		case SCALE_TOUCH_IN:
			scale = new PointF(minScale, minScale);
			break;
		case SCALE_TOUCH_OUT:
			scale = new PointF(maxScale, maxScale);
			break;
		case SCALE_TOUCH_W:
			scale = new PointF(scaleW, scaleW);
			break;
		case SCALE_TOUCH_H:
			scale = new PointF(scaleH, scaleH);
			break;
		default:
			scale = new PointF(1.0f, 1.0f);
		}
		return scale;
	}
	
	/**
	 * Inner non-static class, so each instance is created through a BitmapUtils instance, as
	 * combineCoverImage does.
	 */
	public class Cover {
		public Bitmap bitmap;
		public Rect rect;
		public Cover(Bitmap cover, Rect rect) {
			this.bitmap = cover;
			this.rect = rect;
		}
	}
}
