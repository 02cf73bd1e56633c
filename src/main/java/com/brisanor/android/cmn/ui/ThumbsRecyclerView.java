/*
 * A horizontal snapping recycler for thumbnails whose init override first runs the superclass
 * init, then adds its own setup. That setup installs a horizontal LinearLayoutManager, full-width
 * wrap-content params, bottom padding of a divider dimension and a themed, semi-transparent filled
 * background. Colours come from theme attributes and sizes from dimension resources, all resolved
 * by name at runtime.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.brisanor.android.cmn.utils.ResourcesUtil;
import com.brisanor.android.cmn.utils.ThemeUtil;

public class ThumbsRecyclerView extends HorizontalSnappingRecyclerView {


    public ThumbsRecyclerView(Context context) {
        super(context);
    }

    public ThumbsRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbsRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
		super.init();

        // LinearLayout params, so the parent is expected to be a LinearLayout; width fills it and
        // height follows the thumbnails.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int dividerSize = getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "thumbs_list_divider_size", ResourcesUtil.Type.DIMENSION));
        // Only bottom padding, leaving a divider-sized gap under the thumbnails.
        setPadding(0, 0, 0, dividerSize);

        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip
        // relayout of itself.
        setHasFixedSize(true);
        setLayoutParams(lp);
        setSelected(true);

        // Create a Drawable object to be set as background of the list view with themes support
        ShapeDrawable fillDrawable = new ShapeDrawable(new RectShape());
        // The resolved attribute's data field is used directly as an ARGB colour int.
        fillDrawable.getPaint().setColor(
                ThemeUtil.getAttribute(getContext(), ThemeUtil.getResourceId(getContext(), "thumbsListBackgroundColor", "attr")).data
        );
        fillDrawable.getPaint().setStyle(Paint.Style.FILL);
        // Overrides the colour's alpha with 100 of 255, about 39% opacity.
        fillDrawable.getPaint().setAlpha(100);

        ShapeDrawable strokeDrawable = new ShapeDrawable(new RectShape());
        strokeDrawable.getPaint().setColor(
                ThemeUtil.getAttribute(getContext(), ThemeUtil.getResourceId(getContext(), "thumbsListStrokeColor", "attr")).data
        );

        strokeDrawable.getPaint().setStyle(Paint.Style.STROKE);
        strokeDrawable.getPaint().setStrokeWidth(
                this.getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "stroke_width", ResourcesUtil.Type.DIMENSION))
        );

        // Only the fill layer goes into the background.
        Drawable [] layers = new Drawable[] { fillDrawable };

        LayerDrawable drawable = new LayerDrawable(layers);

        // setBackground exists from JELLY_BEAN on, so older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(drawable);
        } else {
            setBackground(drawable);
        }
	}
}
