/*
 * Sets up a full-width horizontal category strip on top of the snapping recycler view. It uses a
 * fixed size and a horizontal linear layout manager. Its background is a theme-colored fill with a
 * theme-colored stroke drawn over it. All of this runs in init, after the parent's own setup.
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

public class CategoriesRecyclerView extends HorizontalSnappingRecyclerView {
    public CategoriesRecyclerView(Context context) {
        super(context);
    }

    public CategoriesRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CategoriesRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();

        // LinearLayout params with full width and content height replace any params the view had
        // before.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);

        // Tells RecyclerView that adapter content changes do not change this view's own size, so
        // it can skip re-measuring for them.
        setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(linearLayoutManager);

        setSelected(true);

        ShapeDrawable fillDrawable = new ShapeDrawable(new RectShape());
        // The theme attribute is resolved by name, and its data value is used directly as the ARGB
        // paint color.
        fillDrawable.getPaint().setColor(ThemeUtil.getAttribute(getContext(), ThemeUtil.getResourceId(getContext(), "categoriesBackgroundColor",  "attr")).data);
        fillDrawable.getPaint().setStyle(Paint.Style.FILL);

        ShapeDrawable strokeDrawable = new ShapeDrawable(new RectShape());
        strokeDrawable.getPaint().setColor(ThemeUtil.getAttribute(getContext(), ThemeUtil.getResourceId(getContext(), "thumbsListStrokeColor",  "attr")).data);
        strokeDrawable.getPaint().setStyle(Paint.Style.STROKE);
        // The width comes from a dimension resource converted to whole pixels.
        strokeDrawable.getPaint().setStrokeWidth(getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "stroke_width", ResourcesUtil.Type.DIMENSION)));

        // Layers draw in array order, so the stroke is painted over the fill.
        Drawable[] layers = {fillDrawable, strokeDrawable};

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        // setBackground(Drawable) needs API 16, so earlier versions use the older setter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(layerDrawable);
        } else {
            setBackground(layerDrawable);
        }
    }
}
