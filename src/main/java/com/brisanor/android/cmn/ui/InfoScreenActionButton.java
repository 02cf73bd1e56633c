/*
 * Action button whose normal color, highlight color and both text colors all resolve to the same
 * dialog_default_dark_color resource, looked up by name, so normal and highlighted states look
 * alike. Its layout is also resolved by name as info_screen_button_layout; applying the colors and
 * layout is left to BaseActionButton.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.brisanor.android.cmn.utils.ResourcesUtil;

/**
 * UI button component. Used in Info screen between sections. Provides different coloring of icon / label.
 */
public class InfoScreenActionButton extends BaseActionButton
{
    public InfoScreenActionButton( Context context )
    {
        super( context );
    }

    public InfoScreenActionButton( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public InfoScreenActionButton( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
    }

    @Override
    protected int getTextNormalColor()
    {
        return getNormalColor();
    }

    @Override
    protected int getTextHighlightColor()
    {
        return getNormalColor();
    }

    @Override
    protected int getHighlightColor()
    {
        return getNormalColor();
    }

    @Override
    protected int getNormalColor()
    {
        // ContextCompat.getColor resolves the color in the current context's theme, and it runs
        // again on every call.
        return ContextCompat.getColor( getContext(), getColorResId( "dialog_default_dark_color" ) );
    }

    @Override
    protected int getLayoutID()
    {
        return ResourcesUtil.getResId( getContext(), "info_screen_button_layout", ResourcesUtil.Type.LAYOUT );
    }
}
