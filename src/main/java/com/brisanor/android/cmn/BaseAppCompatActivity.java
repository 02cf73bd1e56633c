/*
 * Base activity that adds window and action bar helpers for its subclasses. On every start it
 * tints the status bar with a darker version of the theme's colorPrimary attribute, on Lollipop
 * and later only. Hiding the status bar saves the decor view's current system UI flags in a field,
 * and showing it again restores exactly those flags, so show depends on an earlier hide having
 * filled that field. The action bar helpers use the framework action bar first, fall back to the
 * support one, and do nothing when neither exists. The Facebook app id is read from a string
 * resource the first time it is checked and then kept.
 */
package com.brisanor.android.cmn;

import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brisanor.android.cmn.utils.ThemeUtil;

/**
 * Shared AppCompat activity
 */
@SuppressWarnings("deprecation")
public class BaseAppCompatActivity extends AppCompatActivity {

    /**
     * Facebook application id
     */
    private String mFacebookAppId;

    /**
     * System UI visibility to restore when the status bar is shown again
     */
    private int mDefaultUiOptions = 0;

    /**
     * The tint is recomputed on every start, not only when the activity is created.
     */
    @Override
    protected void onStart() {
        super.onStart();

        applyHueOnStatusBar();
    }

    /**
     * Returns null until isFacebookAppInitialized has run and found the resource, because the
     * lookup happens only there.
     */
    protected String getFacebookAppId() {
        return mFacebookAppId;
    }

    public boolean isFacebookAppInitialized() {

        // The resource is looked up by name at runtime. A resID of 0 means the app defines no such
        // string, so the field stays null and the next call searches again.
        if (mFacebookAppId == null) {
            // Search value in the resources
            int resID = getResources().getIdentifier("facebook_app_id", "string", getPackageName());
            if (resID > 0) {
                mFacebookAppId = getResources().getString(resID);
            }
        }

        // An empty string resource counts as not initialized, the same as a missing one.
        return (mFacebookAppId != null && !mFacebookAppId.isEmpty());
    }

    public void hideStatusBarAndActionBar() {

        // Below Jelly Bean the window's fullscreen flag is used. From Jelly Bean on, the decor
        // view's system UI flags are swapped instead.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
            // Keep default UI options
            mDefaultUiOptions = decorView.getSystemUiVisibility();
            // Remember that you should never show the action bar if the
            // status bar is hidden, so hide that too if necessary.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;

            // This replaces all current flags with FULLSCREEN alone. The previous set was saved
            // just above so that it can be restored later.
            decorView.setSystemUiVisibility(uiOptions);
        }

        hideActionBar();
    }

    public void showStatusBarAndActionBar() {

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // If hide was never called, mDefaultUiOptions is still 0, and restoring it clears
            // every system UI flag.
            View decorView = getWindow().getDecorView();
            // Restore default UI options
            decorView.setSystemUiVisibility(mDefaultUiOptions);
        }

        showActionBar();
    }

    /**
     * Like showActionBar and setActionBarHomeButtonEnable, this touches the support action bar
     * only when getActionBar returns null.
     */
    public void hideActionBar() {

        if (getActionBar() != null) {
            getActionBar().hide();
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    public void showActionBar() {

        if (getActionBar() != null) {
            getActionBar().show();
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
    }

    public void setActionBarHomeButtonEnable(boolean enable) {

        if (getActionBar() != null) {
            getActionBar().setHomeButtonEnabled(enable);
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(enable);
        }
    }

    /**
     * Set custom action bar title
     *
     * @param title a String or a string resource id
     */
    public void setCustomActionBarTitle(Object title) {

        // Title display is enabled even when title is null; in that case the current title is left
        // as it is.
        allowDisplayShowTittle();
        // Load tittle
        if (title != null) {
            CharSequence titleString = null;
            // Any type other than String or Integer, for example a Long, leaves titleString null,
            // so a null title is set.
            if (title instanceof String) {
                titleString = String.valueOf(title);
            } else if (title instanceof Integer) {
                // An Integer is treated as a string resource id; an id that does not exist makes
                // getString throw.
                titleString = getResources().getString(Integer.class.cast(title));
            }
            // Set tittle
            if (getActionBar() != null) {
                getActionBar().setTitle(titleString);
            } else if (getSupportActionBar() != null){
                getSupportActionBar().setTitle(titleString);
            }
        }
    }

    /**
     * Change status bar's color associated to the current theme
     */
    private void applyHueOnStatusBar() {

        Window window = getWindow();
        int currentHueColor = 0;
        // If the app has no colorPrimary attribute, currentHueColor stays 0, and the darkened
        // result is opaque black.
        int attrColorId = getResources().getIdentifier("colorPrimary", "attr", getPackageName());
        if (attrColorId > 0) {
            TypedValue typedValue = ThemeUtil.getAttribute(this, attrColorId);
            currentHueColor = typedValue.data;
        }
        float[] hsv = new float[3];
        Color.colorToHSV(currentHueColor, hsv);
        // Halving the HSV value roughly halves each RGB channel. For example, #3F51B5 becomes
        // about #1F285A. HSVToColor returns the colour fully opaque, so any alpha in colorPrimary
        // is lost.
        hsv[2] *= 0.5f; // Reduces brightness by 50%
        int newHueColor = Color.HSVToColor(hsv);

        // Material design
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The translucent flag is cleared and the window is set to draw system bar
            // backgrounds, because setStatusBarColor has no visible effect without both.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(newHueColor);
        }
    }

    /**
     * Enables title display on whichever action bar is found first, so that
     * setCustomActionBarTitle's text is shown.
     */
    private void allowDisplayShowTittle() {

        if (getActionBar() != null) {
            getActionBar().setDisplayShowTitleEnabled(true);
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }
}
