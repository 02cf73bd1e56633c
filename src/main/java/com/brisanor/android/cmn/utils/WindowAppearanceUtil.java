/*
 * Hides or shows the status bar together with the support action bar of an activity passed as a
 * Context. Before Jelly Bean it sets window fullscreen flags; from Jelly Bean on it sets system UI
 * visibility flags on the decor view. Both hiding and showing keep the layout-in-screen or
 * layout-fullscreen flag. Content therefore stays laid out behind the status bar area in either
 * state.
 */
package com.brisanor.android.cmn.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class WindowAppearanceUtil {

    @SuppressLint("InlinedApi")
    public static void hideStatusBar(Context context) {

        // The cast throws ClassCastException if the context is not an AppCompatActivity. A null
        // context passes the cast and is skipped by the check below.
        AppCompatActivity act = (AppCompatActivity) context;

        if (act != null) {

            Window window = act.getWindow();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                if (window != null)
                    window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                View decorView = window != null ? window.getDecorView() : null;
                if (decorView != null) {
                    // LAYOUT_FULLSCREEN lets content extend under the status bar, and FULLSCREEN
                    // hides the bar.
                    int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
                    decorView.setSystemUiVisibility(uiOptions);
                }
            }

            hideActionBar(context);
        }
    }

    @SuppressLint("InlinedApi")
    public static void showStatusBar(Context context) {
        AppCompatActivity act = (AppCompatActivity) context;

        if (act != null) {
            Window window = act.getWindow();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                if (window != null) {
                    // The mask also covers FULLSCREEN and FORCE_NOT_FULLSCREEN, so both are
                    // cleared while LAYOUT_IN_SCREEN stays set.
                    window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN
                                    | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                }
            } else {

                View decorView = window != null ? window.getDecorView() : null;
                if (decorView != null) {
                    // The visibility value is replaced as a whole, so keeping only
                    // LAYOUT_FULLSCREEN clears FULLSCREEN. The bar comes back without content
                    // being laid out again.
                    int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                    decorView.setSystemUiVisibility(uiOptions);
                }
            }

            showActionBar(context);
        }
    }

    /**
     * Does nothing when the activity has no support action bar, for example under a theme without
     * one.
     */
    public static void hideActionBar(Context context) {
        AppCompatActivity act = (AppCompatActivity) context;
        if (act != null && act instanceof AppCompatActivity) {
            ActionBar actionBar = act.getSupportActionBar();

            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    public static void showActionBar(Context context) {
        AppCompatActivity act = (AppCompatActivity) context;
        if (act != null && act instanceof AppCompatActivity) {
            ActionBar actionBar = act.getSupportActionBar();

            if (actionBar != null) {
                actionBar.show();
            }
        }
    }
}
