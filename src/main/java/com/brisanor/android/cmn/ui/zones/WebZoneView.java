/*
 * Shows a zone's web content in a full-size WebView, with an optional alternate image drawn above
 * it. configure runs the base setup first. Then addWebView loads the address from getUrl, and
 * showAlternateImageIfApplicable picks an image in one of two ways. External content gets a
 * bundled drawable that opens WebViewActivity on click, but only while a network is connected.
 * Local content gets an alt.png decoded off the UI thread. On a non-interactive page, taps feed
 * the base gesture detector, whose listener posts single- and double-tap events to the default
 * EventBus; clear destroys both web views and cancels any pending decode.
 */
package com.brisanor.android.cmn.ui.zones;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisanor.android.cmn.WebViewActivity;
import com.brisanor.android.cmn.events.PageDoubleTapEvent;
import com.brisanor.android.cmn.events.PageSingleTapEvent;
import com.brisanor.android.cmn.models.interactivity.WebViewVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.utils.ResourcesUtil;

import de.greenrobot.event.EventBus;

import java.io.File;

public class WebZoneView extends ZoneView {
	protected WebView mWebView;
	
	protected ImageView mAlternateImage;
	
	protected AlternateImageDecodingTask mTask;

	// The last new window's view: it only hands on its first URL, so the next one and clear destroy it.
	protected WebView mWindowWebView;
	
	/**
	 * Installed only for non-interactive content: every touch goes to the gesture detector, and
	 * returning true consumes it, so the page itself never scrolls or receives clicks.
	 */
	private View.OnTouchListener mWebViewTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			gestureDetectorOnTouchEvent(event);
			return true;
		}
	};
	
	private WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// On a load error the page is stopped and hidden; INVISIBLE keeps its layout slot, so
			// no error page shows over the zone.
			view.stopLoading(); 
			view.setVisibility(View.INVISIBLE);
		}
	};
	
	private WebChromeClient mWebChromeClient = new WebChromeClient() {
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			if (mWindowWebView != null) mWindowWebView.destroy();
			WebView targetWebView = mWindowWebView = new WebView(getContext());
			targetWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Any URL the popup tries to load is sent out as an ACTION_VIEW intent and
					// true is returned, so the popup view never renders it itself.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						getContext().startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// no installed app opens this link, so it stays unopened
					}
					return true;
				}
			});
			
			// The new view reaches the page through the WebViewTransport in resultMsg, and
			// sendToTarget must follow setWebView for the popup request to complete.
			WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
			transport.setWebView(targetWebView);
			resultMsg.sendToTarget();
			return true;
		}
	};
	
	protected WebViewVO getWebViewData(){
		// Yields null for any other entry type; addWebView, getUrl and getAlternateImagePath
		// dereference the result, so they require WebViewVO data.
		return getData() != null && getData() instanceof WebViewVO ?
				(WebViewVO)getData() : null;
	}
	
	public WebZoneView(Context context) {
		super(context);
	}

	@Override
	public void configure(IEntry data, FrameVO frameVO) {
		// Base setup must run first, because it stores the data that getWebViewData reads and
		// creates the gesture detector that the touch listener feeds.
		super.configure(data, frameVO);
		addWebView();
		showAlternateImageIfApplicable();
	}
	
	@Override
	public void clear() {
		// The client is detached before destroy so no callbacks reach this zone, and cancelling
		// the task stops a late bitmap landing; the ImageView itself is kept for reuse by
		// setupAlternateImage.
		super.clear();
		if(mWebView != null){
			mWebView.setWebViewClient(null);
			removeView(mWebView);
			mWebView.destroy();
			mWebView = null;
		}
		if (mWindowWebView != null) {
			mWindowWebView.destroy();
			mWindowWebView = null;
		}
		
		if(mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
		
		if(mAlternateImage != null){
			mAlternateImage.setImageBitmap(null);
			removeView(mAlternateImage);
			setOnClickListener(null);
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	protected void addWebView(){
		// Index 0 puts the web view behind every other child, including the icon the base
		// configure already added.
		if(mWebView == null) mWebView = new WebView(getContext());
		LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(mWebView, 0, lp);
    	
    	mWebView.setWebViewClient(mWebViewClient);
    	mWebView.setWebChromeClient(mWebChromeClient);
    	// Fully transparent, so the zone's background shows through.
    	mWebView.setBackgroundColor(Color.TRANSPARENT);
    	// Multiple-window support is what makes onCreateWindow fire for popup links; from API 17
    	// media may also start without a tap.
    	mWebView.getSettings().setSupportMultipleWindows(true);
    	mWebView.getSettings().setBuiltInZoomControls(false);
    	mWebView.getSettings().setJavaScriptEnabled(true);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) 
    		mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    	mWebView.setInitialScale(100);
    	
    	if(!getWebViewData().interactive)
    		mWebView.setOnTouchListener(mWebViewTouchListener);
    	
    	mWebView.loadUrl(getUrl());
    	mWebView.requestFocus();
	}
	
	protected String getUrl(){
		String url = getWebViewData().url;
		if(!getWebViewData().external) {
			File f = new File(url + "/index.html");
	    	if(f.exists()) 
	    		url = "file://" + f.getAbsolutePath();
		}
		return url;
	}
	
	protected void showAlternateImageIfApplicable(){
		// Without an active connected network, external content gets no image and no click
		// handler.
		if(getWebViewData().external){
			ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				setupAlternateImage();
				mAlternateImage.setImageResource(ResourcesUtil.getResId(getContext(), "webview_alternate_image", 
						ResourcesUtil.Type.DRAWABLE));
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg) {
						openInternalBrowser();
					}
				});
			}
		}else {
			String path = getAlternateImagePath();
			if( path != null ){
				setupAlternateImage();
				decodeAlternateImageAsync(path);
			}
		} 
	}
	
	protected void setupAlternateImage(){
		if(mAlternateImage == null) mAlternateImage = new ImageView(getContext());
		LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		lp.topMargin = 10;
		addView(mAlternateImage, lp);
	}
	
	protected void decodeAlternateImageAsync(String path){
		// A decode still running is cancelled so that only the latest path's bitmap reaches the
		// image view.
		if(mTask != null) mTask.cancel(true);
		mTask = new AlternateImageDecodingTask();
		mTask.execute(path);
	}
	
	protected String getAlternateImagePath(){
		String url = getWebViewData().url;
		if(!getWebViewData().external) {
			File f = new File(url + "/alt.png");
	    	if(f.exists()) return f.getAbsolutePath();
		}
		return null;
	}
	
	protected void openInternalBrowser(){
		Intent intent = new Intent(getContext(), WebViewActivity.class);
		intent.putExtra("url", getUrl());
		getContext().startActivity(intent);
	}
	
	@Override
	protected int getDoubleIconResources() {
		return ResourcesUtil.getResId(getContext(), "swipe_icon_double", ResourcesUtil.Type.DRAWABLE);
	}

	@Override
	protected int getNormalIconResources() {
		return ResourcesUtil.getResId(getContext(), "swipe_icon", ResourcesUtil.Type.DRAWABLE);
	}

	@Override
	protected void layoutIcon(int w, int h) {
		super.layoutIcon(w, h);
		if(mIconView != null) {
			// The base lays the icon out at 0,0; setX and setY then move it to the bottom-right,
			// so a 48x48 icon in a 600x400 zone sits at 552,352.
			mIconView.setX(w - mIconSize.x);
			mIconView.setY(h - mIconSize.y);
		}
	}

	@Override
	protected GestureDetector.OnGestureListener instantiateGestureListener() {
		return new WebZoneViewGestureListener();
	}

	private class WebZoneViewGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override 
		public boolean onDoubleTap(MotionEvent e) {
			EventBus.getDefault().post(new PageDoubleTapEvent(e, WebZoneView.this));
			return true;
		}
		@Override 
		public boolean onSingleTapConfirmed(MotionEvent e) {
			EventBus.getDefault().post(new PageSingleTapEvent(e, WebZoneView.this));
			return true;
		}
	}
	
	private class AlternateImageDecodingTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... screenPath) {
			// inSampleSize follows the zone's sample rate; for example, 2 decodes at half width
			// and height. Cancellation is checked before and after the decode, and a bitmap that
			// will not be shown is recycled.
			if(isCancelled()) return null;
			BitmapFactory.Options thumbnailOpts = new BitmapFactory.Options();
			thumbnailOpts.inSampleSize = mSampleRate;
			String path = screenPath[0];
			if(path == null) return null;
			Bitmap b = BitmapFactory.decodeFile(path, thumbnailOpts);
			if(isCancelled()){
				if(b != null) b.recycle();
				return null;
			}return b;		
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs only for tasks that were not cancelled, which is why clear cancels the task
			// before detaching the image.
			mAlternateImage.setImageBitmap(result);
		}
	}
}
