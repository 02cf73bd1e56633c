/*
 * Registers itself as the current activity with ApplicationManager, makes a WebView its whole
 * content and loads the extra's page into it. The up arrow only finishes the activity, and
 * onDestroy tears the WebView down before the superclass runs.
 */
package com.brisanor.android.cmn;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brisanor.android.cmn.managers.ApplicationManager;

/**
 * The internal browser: shows the page of the "url" extra, following its links in place.
 */
public class WebViewActivity extends AppCompatActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApplicationManager.getInstance().setCurrentActivity(this);

        mWebView = new WebView(this);
        // Without a client, link clicks would be handed to another app; a plain WebViewClient
        // keeps them loading in this view.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        setContentView(mWebView);
        mWebView.loadUrl(getIntent().getStringExtra("url"));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // destroy frees the WebView's native resources, and nulling the field keeps the
            // destroyed view from being used again.
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
}
