/*
 * Builds a button from an inflated layout that holds a label, an icon and a background view, and
 * restyles it by Style. The outer view gets a stroke drawable, the inner background view gets a
 * fill drawable, and the label text gets a color span. init runs from every constructor and needs
 * all of those views. Text color is chosen from the style in effect when setText runs, and
 * setStyle never recolors the label, so setStyle should be called before setText.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisanor.android.cmn.utils.ResourcesUtil;

public class BaseActionButton extends RelativeLayout {

    public enum Style {
        RED,
        BLACK,
        WHITE,
        HIDDEN,
        ACCENT
    }

    private ImageView icon;
    private View backgroundView;
    private TextView label;
    /**
     * Stays null until the first setStyle, and every color getter treats null like a non-accent
     * style.
     */
    private Style style;
    /**
     * Keeps the caller's text unstyled, while the label holds the colored copy.
     */
    private CharSequence text;

    public interface TapCallback {
        void onTapHandler();
    }

    public TapCallback tapCallback;

    protected TextView getLabel() {
        return label;
    }

    public ImageView getIcon() {
        return icon;
    }

    /**
     * The icon starts GONE in init and shows only after an image is set here.
     */
    public void setIcon(int iconRes) {
        if (icon != null) {
            icon.setImageResource(iconRes);
            icon.setVisibility(VISIBLE);
        }
    }

    public View getBackgroundView() {
        return backgroundView;
    }

    public CharSequence getText() {
        return text;
    }

    public void setText(CharSequence text) {
        this.text = text;
        // A null text is stored but leaves the label's current text in place.
        if (text != null) {
            SpannableString spannableString = new SpannableString(text);
            // RED and ACCENT use the highlight color; BLACK, WHITE, HIDDEN and a null style use
            // the normal text color.
            if (style == Style.RED || style == Style.ACCENT) {
                spannableString.setSpan(new ForegroundColorSpan(getTextHighlightColor()), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                spannableString.setSpan(new ForegroundColorSpan(getTextNormalColor()), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (label != null) {
                label.setText(spannableString);
            }
        }
    }

    public void setText(int res) {
        setText(getResources().getString(res));
    }

    public BaseActionButton(Context context) {
        super(context);
        init();
    }

    public BaseActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public boolean isAccented() {
        return style == Style.ACCENT;
    }

    public void setStyle(Style s) {
        // Repeating the current style does nothing, and because style starts null, the first call
        // always applies.
        if (this.style == s) {
            return;
        }

        this.style = s;

        if (this.style == Style.HIDDEN) {
            // INVISIBLE rather than GONE, so a hidden button keeps its space in the layout.
            setVisibility(View.INVISIBLE);
        } else {
            setVisibility(View.VISIBLE);

            if (style == Style.RED) {
                setStroke(getDrawableResId("color_button_stroke"));
                // Only RED sets a fill alpha, read from an integer resource on the 0 to 255 scale;
                // for example, 128 gives about half opacity.
                setBackground(getDrawableResId("color_button_background"), getIntegerResId("colorButtonBackgroundAlpha"));
            } else if (style == Style.ACCENT) {
                setStroke(getDrawableResId("accent_button_stroke"));
                setBackground(getDrawableResId("accent_button_background"));
            } else {
                setStroke(getDrawableResId("normal_button_stroke"));
                setBackground(getDrawableResId("normal_button_background"));
            }
        }
    }

    /**
     * Sets the outer view's own background, while setBackground below fills the inner background
     * view.
     */
    protected void setStroke(int resID) {
        setBackgroundResource(resID);
    }

    protected void setBackground(int resID){
        if (getBackgroundView() != null) {
            Drawable backgroundDrawable = ContextCompat.getDrawable(getContext(), resID);
            if (backgroundDrawable != null) {
                // mutate gives this button its own drawable state, so setting alpha does not
                // change other drawables loaded from the same resource.
                backgroundDrawable.mutate();
                // setBackground(Drawable) exists only from API 16, so older versions use the
                // deprecated setter.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    getBackgroundView().setBackgroundDrawable(backgroundDrawable);
                } else {
                    getBackgroundView().setBackground(backgroundDrawable);
                }
            }
        }
    }

    protected void setBackground(int resID, int alphaResID) {
        if (getBackgroundView() != null) {
            Drawable backgroundDrawable = ContextCompat.getDrawable(getContext(), resID);
            int alpha = getBackgroundAlpha(alphaResID);
            if (backgroundDrawable != null) {
                backgroundDrawable.mutate();
                backgroundDrawable.setAlpha(alpha);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    getBackgroundView().setBackgroundDrawable(backgroundDrawable);
                } else {
                    getBackgroundView().setBackground(backgroundDrawable);
                }
            }
        }
    }

    protected void init() {
        // Inflates with this view as the parent, so the views found below are its children.
        inflate(getContext(), getLayoutID(), this);

        View rootView = findViewById(ResourcesUtil.getResId(getContext(), "rootView", ResourcesUtil.Type.ID));
        if (rootView != null) {
            rootView.setBackgroundResource(ResourcesUtil.getResId(getContext(), "touch_effect", ResourcesUtil.Type.DRAWABLE));
        }

        label = (TextView) findViewById(ResourcesUtil.getResId(getContext(), "textView", ResourcesUtil.Type.ID));
        // Style is still null here, so the base getNormalColor returns the button_text_color
        // color.
        label.setTextColor(getNormalColor());
        backgroundView = findViewById(ResourcesUtil.getResId(getContext(), "backgroundView", ResourcesUtil.Type.ID));
        icon = (ImageView) findViewById(ResourcesUtil.getResId(getContext(), "iconView", ResourcesUtil.Type.ID));
        // SRC_IN keeps the icon's shape but paints every visible pixel in the highlight color.
        icon.setColorFilter(makeColorFilter(getHighlightColor()));
        icon.setVisibility(GONE);
    }

    protected ColorFilter makeColorFilter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Called only for RED and ACCENT text, so the accent branch serves ACCENT and the other branch
     * serves RED.
     */
    protected int getTextHighlightColor() {
        return style == Style.ACCENT ? ContextCompat.getColor(getContext(), this.getColorResId("accent_button_color")) : ContextCompat.getColor(getContext(), this.getColorResId("color_button_text_color"));
    }

    protected int getTextNormalColor() {
        return  ContextCompat.getColor(getContext(), this.getColorResId("button_text_color"));
    }

    protected int getBackgroundAlpha(int alphaResID) {
        return getResources().getInteger(alphaResID);
    }

    /**
     * The accent branch matters only after setStyle; init always sees a null style.
     */
    protected int getNormalColor() {
        return style == Style.ACCENT ? ContextCompat.getColor(getContext(), this.getColorResId("accent_button_color")) : ContextCompat.getColor(getContext(), this.getColorResId("button_text_color"));
    }

    protected int getHighlightColor() {
        return ContextCompat.getColor(getContext(), this.getColorResId("cpg_accent_color"));
    }

    protected int getLayoutID() {
        return ResourcesUtil.getResId(getContext(), "base_button_layout", ResourcesUtil.Type.LAYOUT);
    }

    /**
     * The color is referenced by name, passed with its kind to ResourcesUtil.getResId, rather than
     * through a generated R constant.
     */
    protected int getColorResId(String colorName) {
        return ResourcesUtil.getResId(getContext(), colorName, ResourcesUtil.Type.COLOR);
    }

    protected int getDrawableResId(String drawableName) {
        return ResourcesUtil.getResId(getContext(), drawableName, ResourcesUtil.Type.DRAWABLE);
    }

    protected int getIntegerResId(String integerName) {
        return ResourcesUtil.getResId(getContext(), integerName, ResourcesUtil.Type.INTEGER);
    }
}
