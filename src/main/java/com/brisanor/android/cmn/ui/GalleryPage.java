/*
 * A zoomable page that shows one image inside a pager. When it becomes visible it first shows a
 * `.thumb` file next to the image, if one exists, by decoding it synchronously, and then decodes
 * the full image on a BitmapDecodingTask sized to the frame. When it leaves visibility it recycles
 * the shown bitmap, removes the ImageView, cancels the task and resets the base view. configure
 * supplies the image path and the frame that loading reads, and the isThumb and isImage flags keep
 * a re-entry from reloading what is already shown. Taps are posted on the default EventBus, and a
 * pinch that starts at fit scale and shrinks past a small margin posts one PinchOutEvent per
 * gesture.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisanor.android.cmn.events.GalleryDoubleTapEvent;
import com.brisanor.android.cmn.events.GallerySingleTapEvent;
import com.brisanor.android.cmn.events.PinchOutEvent;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ImageVO;
import com.brisanor.android.cmn.stores.BitmapStore;
import com.brisanor.android.cmn.utils.BitmapDecodingTask;
import com.brisanor.android.cmn.view.ScalableScrollView;

import de.greenrobot.event.EventBus;

import java.io.File;

public class GalleryPage extends ScalableScrollView implements ViewPagerChild
{
    /**
     * False, so the constructor marks this view as not drawing itself; its children still draw.
     */
    private static final boolean ALLOW_DRAW = false;

    protected ImageVO mDataVO;
    protected FrameVO mFrameVO;
    protected boolean mAnimating;
    protected BitmapDecodingTask mBitmapProcessingTask;
    /**
     * Running product of scale factors since a gesture began at fit scale; it is used only to
     * detect a pinch-out.
     */
    protected float mComputedScale;
    /**
     * Armed in onScaleBegin when the page is at fit scale, and disarmed once the computed scale
     * leaves the grey zone in either direction.
     */
    protected boolean mDetectPinchOut;
    /**
     * Set after a scale type change and cleared at the next onScaleBegin; while it is set, onScale
     * is swallowed.
     */
    protected boolean mIgnoreScaleGesture;
    protected boolean isInVisibleRect;
    protected boolean isThumb;
    protected boolean isImage;
    protected ImageView mImage;
    protected ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_CENTER;

    public GalleryPage( Context context )
    {
        super( context );
        mDetectPinchOut = false;
        mIgnoreScaleGesture = false;
        isInVisibleRect = false;
        isThumb = false;
        isImage = false;

        if ( !ALLOW_DRAW )
        {
            setWillNotDraw( true );
        }

        setBackgroundColor( Color.BLACK );
    }

    @Override
    protected void init()
    {
        super.init();

        // Gallery pages allow the base view to scale up to 3.
        mMaxScale = 3f;
    }

    @Override
    protected ScaleGestureDetector.OnScaleGestureListener instantiateScaleGestureDetectorListener()
    {
        return new GalleryOnScaleGestureListener();
    }

    /**
     * A null type is ignored. Without an ImageView the type is only stored, and addImage applies
     * it later.
     */
    public void updateImageScaleType( ImageView.ScaleType scaleType )
    {
        if ( scaleType != null )
        {
            mScaleType = scaleType;

            if ( mImage != null )
            {
                // FIT_CENTER wraps the content, so the bounds-adjusting ImageView takes the
                // bitmap's aspect; other types fill the page.
                int size = mScaleType == ImageView.ScaleType.FIT_CENTER ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
                mImage.getLayoutParams().width = size;
                mImage.getLayoutParams().height = size;
                mImage.setScaleType( mScaleType );
                mIgnoreScaleGesture = true;

                if ( !isInFitScale() )
                {
                    performScale( mFitScale );
                }
            }
        }
    }

    /**
     *
     * @param data - image data
     * @param frameVO - frame the image is shown in
     */
    public void configure( ImageVO data, FrameVO frameVO )
    {
        // If the page is already visible, loading starts at once; otherwise it waits for
        // setIsVisibleRect(true).
        mDataVO = data;
        mFrameVO = frameVO;

        if ( isInVisibleRect )
        {
            enterToVisibleState();
        }
    }

    public boolean setIsVisibleRect( boolean isVisibleRect )
    {
        // Returns true only when the flag flips, so repeating the same value triggers no load or
        // clear.
        boolean changed = ( isInVisibleRect != isVisibleRect );

        if ( changed )
        {
            isInVisibleRect = isVisibleRect;

            if ( isInVisibleRect )
            {
                enterToVisibleState();
            }
            else
            {
                enterToInvisibleState();
            }
        }

        return changed;
    }

    public boolean setSettled( boolean isSettled )
    {
        return false;
    }

    protected void enterToVisibleState()
    {
        if ( mDataVO != null )
        {
            // The thumbnail is loaded only when the sibling file exists and a thumbnail is not
            // already shown. It is decoded on the calling thread so something appears before the
            // full decode finishes.
            if ( isThumbFile( mDataVO.src ) && !isThumb )
            {
                loadThumb( mDataVO.src + ".thumb" );
            }

            // Skipped once the full image is shown; loadImageAsync also refuses to start while a
            // live task exists.
            if ( !isImage )
            {
                loadImageAsync( mDataVO.src );
            }
        }
    }

    protected void enterToInvisibleState()
    {
        clear();
    }

    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b )
    {
        super.onLayout( changed, l, t, r, b );
        if ( mImage != null )
        {
            Log.d( "gallery", "Image measured dimens: " + mImage.getMeasuredWidth() + " x " + mImage.getMeasuredHeight() );
        }

        // Skipped while mAnimating is set and for non-bitmap drawables. The requestLayout in
        // onComplete brings a freshly decoded image through here.
        if ( mImage != null && !mAnimating && mImage.getDrawable() != null &&
                mImage.getDrawable() instanceof BitmapDrawable )
        {
            Bitmap originalBitmap = ( (BitmapDrawable) mImage.getDrawable() ).getBitmap();
            // A bitmap narrower than this view is scaled up to the view size; the old one is
            // recycled only once the resized copy has replaced it.
            if ( originalBitmap != null && ( originalBitmap.getWidth() < getMeasuredWidth() ) )
            {
                Bitmap resizeBitmap = null;
                try
                {
                    resizeBitmap = BitmapStore.getInstance()
                                              .resizeBitmap( originalBitmap, getMeasuredWidth(), getMeasuredHeight(),
                                                             300 );
                }
                catch ( OutOfMemoryError e )
                {
                    Log.d(getClass().getSimpleName(),"While resizing image throw OutOfMemory!");
                }

                if ( resizeBitmap != null )
                {
                    mImage.setImageBitmap( resizeBitmap );
                    originalBitmap.recycle();
                    originalBitmap = null;
                }
            }
        }
    }

    protected void addImage()
    {
        // Idempotent: the ImageView is created once and centered in the page until clear removes
        // it.
        if ( mImage == null )
        {
            mImage = new ImageView( getContext() );
            mImage.setAdjustViewBounds( true );

            int size = mScaleType == ImageView.ScaleType.FIT_CENTER ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams( size, size, Gravity.CENTER );
            addView( mImage, lp );

            mImage.setScaleType( mScaleType );
        }
    }

    /**
     * Treats the source as a local file path and reports whether the derived `.thumb` file exists
     * on disk.
     */
    protected boolean isThumbFile( String url )
    {
        String thumb = url + ".thumb";
        File f = new File( thumb );
        return f.exists();
    }

    public void clear()
    {
        if ( mImage != null )
        {
            // The bitmap is recycled before the view is removed. The flags are reset so the next
            // visible state loads both the thumbnail and the full image again.
            recycleBitmap( mImage );
            removeView( mImage );
            mImage = null;
            isThumb = false;
            isImage = false;
        }

        // Nulling the task here makes a later onComplete fail its guard, so a decode that finishes
        // after clear is not shown.
        cancelBitmapProcessingTask();

        isInVisibleRect = false;
        reset();
    }

    protected void recycleBitmap( ImageView imageView )
    {
        Drawable drawable = null;
        if ( imageView != null )
        {
            drawable = imageView.getDrawable();
        }

        if ( drawable != null && drawable instanceof BitmapDrawable )
        {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

            Bitmap bitmap = null;
            if ( bitmapDrawable != null )
            {
                bitmap = bitmapDrawable.getBitmap();
            }

            if ( bitmap != null )
            {
                // The drawable is then cleared from the view, so it is not left holding a recycled
                // bitmap.
                bitmap.recycle();
                bitmap = null;
            }
        }

        imageView.setImageBitmap(null);

        System.gc();
    }

    protected void loadImageAsync( String url )
    {
        // A live task makes this call a no-op; only a missing or cancelled task allows a new
        // decode.
        if ( mBitmapProcessingTask == null || mBitmapProcessingTask.isCancelled() )
        {
            Point displaySize = getDisplaySize();
            mBitmapProcessingTask = new BitmapDecodingTask( new BitmapDecodingTask.BitmapDecodingListener()
            {
                @Override
                public void onComplete( Bitmap originalBitmap )
                {
                    // The same field that cancelBitmapProcessingTask nulls, so results arriving
                    // after a clear are dropped.
                    if ( mBitmapProcessingTask != null && !mBitmapProcessingTask.isCancelled() )
                    {
                        if ( mImage == null )
                        {
                            addImage();
                        }
                        // Frees the thumbnail, if any, before the full image replaces it.
                        recycleBitmap(mImage);
                        mImage.setImageBitmap( originalBitmap );

                        isThumb = false;
                        isImage = true;

                        // Triggers onLayout, which may scale the new bitmap up to the page width.
                        requestLayout();
                    }
                }

                @Override
                public void onError( Exception e )
                {
                }
            }, displaySize );

            mBitmapProcessingTask.execute( new String[] { url } );
        }
    }

    /**
     * Returns the frame size used as the target size for decoding.
     */
    protected Point getDisplaySize()
    {
        return new Point( mFrameVO.width, mFrameVO.height );
    }

    protected void loadThumb( String url )
    {
        // The thumbnail is resized to the page's measured size. The decoded original is recycled
        // whenever it exists, whether or not the resize succeeded.
        File targetFile = new File( url );
        Bitmap originalBitmap = null;
        if ( targetFile.exists() )
        {
            try
            {
                originalBitmap = BitmapFactory.decodeFile( targetFile.getAbsolutePath() );
            }catch (OutOfMemoryError e){

                Log.d(getClass().getSimpleName(),"While loading thumb throw OutOfMemory!");
            }
        }

        Bitmap resizeBitmap = null;
        if ( originalBitmap != null )
        {
            try
            {
                resizeBitmap = BitmapStore.getInstance()
                                          .resizeBitmap( originalBitmap, getMeasuredWidth(), getMeasuredHeight(), 300 );
            }catch (OutOfMemoryError e){

                Log.d(getClass().getSimpleName(),"While loading thumb throw OutOfMemory!");
            }
        }
        if ( resizeBitmap != null )
        {
            if ( mImage == null )
            {
                addImage();
            }

            mImage.setImageBitmap( resizeBitmap );
            // isThumb is set only when a resized bitmap was actually shown.
            isThumb = true;
        }

        if (originalBitmap != null) {
            originalBitmap.recycle();
            originalBitmap= null;
        }
    }

    protected void cancelBitmapProcessingTask()
    {
        if ( mBitmapProcessingTask != null )
        {
            // cancel(true) may interrupt the running decode. Nulling the field lets loadImageAsync
            // start a new one.
            mBitmapProcessingTask.cancel( true );
            mBitmapProcessingTask = null;
        }
    }

    @Override
    protected boolean performDoubleTap( MotionEvent e )
    {
        // Returning true consumes the gesture; handling is left to EventBus subscribers, which
        // receive this page.
        EventBus.getDefault().post( new GalleryDoubleTapEvent( e, this ) );

        return true;
    }

    @Override
    protected boolean performSingleTap( MotionEvent e )
    {
        EventBus.getDefault().post( new GallerySingleTapEvent( e, this ) );

        return true;
    }

    public class GalleryOnScaleGestureListener extends ScalableScrollView.OnScaleGestureListener
    {
        @Override
        public boolean onScaleBegin( ScaleGestureDetector detector )
        {
            // Stops the parent, such as the pager, from taking over the touch stream during a
            // pinch.
            requestParentDisallowInterceptTouchEvent( true );

            mIgnoreScaleGesture = false;

            if ( isInFitScale() )
            {
                // Tracking starts from the current scale. A pinch that begins while zoomed in
                // never arms pinch-out detection.
                mComputedScale = mActualScale;
                mDetectPinchOut = true;
            }

            return super.onScaleBegin( detector );
        }

        @Override
        public boolean onScale( ScaleGestureDetector detector )
        {
            boolean processed = false;

            if ( !mIgnoreScaleGesture )
            {
                final float pinchOutGrayZone = 0.05f;

                // With a fit scale of 1.0, factors 0.97 and 0.97 give 0.9409, a diff of −0.0591,
                // which is below −0.05, so PinchOutEvent is posted and detection stops. Growing
                // first to 1.06 gives a diff of 0.06 and stops detection without an event. Between
                // −0.05 and 0.05 tracking continues.
                if ( mDetectPinchOut )
                {
                    mComputedScale *= detector.getScaleFactor();
                    float diff = mComputedScale - mFitScale;

                    if ( diff < -pinchOutGrayZone )
                    {
                        mDetectPinchOut = false;
                        EventBus.getDefault().post( new PinchOutEvent( GalleryPage.this ) );
                    }
                    else if ( diff > pinchOutGrayZone )
                    {
                        mDetectPinchOut = false;
                    }
                }

                // While mIgnoreScaleGesture is set, the base view never sees the scale and false
                // is returned.
                processed = super.onScale( detector );
            }

            return processed;
        }
    }
}
