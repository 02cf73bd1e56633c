package com.brisanor.android.lcmn.banners;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brisanor.android.lcmn.R;

/**
 * WebView that stays hidden until the loaded page reports its own height through a console
 * message. It becomes visible only if that height is above 20; otherwise the listener gets
 * onLoadingFailed.
 */
public class BannerView extends WebView {

	private final static String BANNER_HEIGHT_SCHEMA = "coverpage://banner_height/";
	private final static int JAVASCRIP_LOAD_DELAY = 1000;

	private OnBannerListener onBannerListener;
	private String mData;
	private String mBannerBaseUrl;

	public static interface OnBannerListener {
		public void onLoadingStarted();

		public void onLoadingCompleted();

		public void onLoadingFailed();
	}

	public BannerView(Context context) {
		super(context);
		init(null, 0);
	}

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public BannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	/**
	 * Clean the view and the content it shows.
	 */
	public void clear() {
		// Dropping the listener means no later page or console event can call back into the
		// previous owner.
		if (mData != null) {
			mData = null;
		}

		if (onBannerListener != null) {
			onBannerListener = null;
		}

		clearHistory();
		clearCache(true);
	}

	@Override
	public void reload() {
		// Does nothing until configure has produced content, and again after clear().
		if (mData != null && mData.length() > 0)
			load(mData);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void configure(String bannerScriptString, String bannerBaseUrl, OnBannerListener bannerListener) {
		onBannerListener = bannerListener;
		mBannerBaseUrl = bannerBaseUrl;

		setBackgroundColor(Color.TRANSPARENT);
		setScrollContainer(false);
		getSettings().setBuiltInZoomControls(false);
		getSettings().setJavaScriptEnabled(true);

		setWebChromeClient(new BannerWebViewChromeClient());
		setWebViewClient(new BannerWebViewClient());

		// The script is formatted into the html_banner string resource. The result is kept in
		// mData so reload() can render the same page again.
		mData = getResources().getString(R.string.html_banner, bannerScriptString);

		load(mData);
	}

	protected void load(String data) {
		if (onBannerListener != null)
			onBannerListener.onLoadingStarted();
		// onLoadingStarted fires on every load, including reload(). Relative URLs in the page
		// resolve against mBannerBaseUrl.
		loadDataWithBaseURL(mBannerBaseUrl, data, "text/html", "utf-8", null);
	}

	protected void init(AttributeSet attrs, int defStyle) {
		// Set the same dimensions but hide it
		setVisibility(View.GONE);
	}

	@SuppressLint("DefaultLocale")
	private class BannerWebViewChromeClient extends WebChromeClient {

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

			String msg = consoleMessage.message();

			if (msg.contains(BANNER_HEIGHT_SCHEMA)) {
				// The height is read from the schema's length onward, so the message must start
				// with the schema. Any other text before it fails the parse and leaves the height
				// at 0.
				String value = msg.substring(BANNER_HEIGHT_SCHEMA.length());
				int bannerHeight = 0;

				try {
					bannerHeight = Integer.valueOf(value);
				} catch (Exception ex) {
					// unparsable height, keep the default
				}

				if (bannerHeight > 20) {
					// all good show the banner
					if (onBannerListener != null)
						onBannerListener.onLoadingCompleted();
					setVisibility(View.VISIBLE);
				} else {
					if (onBannerListener != null)
						onBannerListener.onLoadingFailed();
					setVisibility(View.GONE);
				}
			}

			// Returning true marks every console message as handled, not only height messages.
			return true;
		}
	}

	private class BannerWebViewClient extends WebViewClient {

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// We want all links to be opened in our default browser if possible
			Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
			// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
			if (!(getContext() instanceof Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				getContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// no installed app opens this link, so it is not followed
			}

			// Returning true keeps the banner page in place; the WebView itself never navigates to
			// the link.
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		/**
		 * Informs the host application that the current page has finished loading.
		 * This can be called only once per page load, and by the main frame.
		 *
		 * @param view The {@link WebView} that is initiating the callback.
		 * @param url The url of the page.
		 */

		public void onPageFinished(WebView view, String url) {

			final WebView v = view;

			// The Handler binds to the thread that runs onPageFinished. onDOMReady() is then
			// called there, 1000 ms after the page finishes.
			Handler h = new Handler();

			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					v.loadUrl("javascript:onDOMReady()");
				}

			}, JAVASCRIP_LOAD_DELAY);

		}

	}

	protected WebView instantiateWebView() {
		return new WebView(getContext());
	}

}
