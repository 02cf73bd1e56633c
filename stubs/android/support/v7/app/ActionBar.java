// Stand-in for the support library's android.support.v7.app.ActionBar: wraps the framework ActionBar.
package android.support.v7.app;

import android.view.View;

/**
 * Every call goes straight to the framework ActionBar, whereas the support library supplies its
 * own action bar implementation.
 */
public class ActionBar {

    public static final int DISPLAY_SHOW_CUSTOM = android.app.ActionBar.DISPLAY_SHOW_CUSTOM;

    final android.app.ActionBar mBar;

    ActionBar(android.app.ActionBar bar) {
        mBar = bar;
    }

    public void show() {
        mBar.show();
    }

    public void hide() {
        mBar.hide();
    }

    public void setHomeButtonEnabled(boolean enabled) {
        mBar.setHomeButtonEnabled(enabled);
    }

    public CharSequence getTitle() {
        return mBar.getTitle();
    }

    public void setTitle(CharSequence title) {
        mBar.setTitle(title);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        mBar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setDisplayShowHomeEnabled(boolean showHome) {
        mBar.setDisplayShowHomeEnabled(showHome);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        mBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setDisplayUseLogoEnabled(boolean useLogo) {
        mBar.setDisplayUseLogoEnabled(useLogo);
    }

    public int getDisplayOptions() {
        return mBar.getDisplayOptions();
    }

    public void setDisplayOptions(int options) {
        mBar.setDisplayOptions(options);
    }

    public View getCustomView() {
        return mBar.getCustomView();
    }

    public void setCustomView(View view) {
        mBar.setCustomView(view);
    }

    /**
     * Inflates the layout into the bar.
     */
    public void setCustomView(int resId) {
        mBar.setCustomView(resId);
    }
}
