/*
 * Resizes toolbars to the regular or large bar height and swaps the title text appearance to
 * match, recoloring the title of toolbars tagged "gray" with the primary text color. It works on
 * each Toolbar the base class collects and reads the heights and the color once, at construction.
 */
package com.ralsaren.bluetooth.messenger.view.misc.resizers;

import android.content.Context;
import android.support.v7.widget.Toolbar;

import com.ralsaren.bluetooth.messenger.R;

public class ToolbarResizer extends ViewResizer<Toolbar> {
    private final int mRegularToolbarHeight;
    private final int mLargeToolbarHeight;
    private final int mMaterialTextPrimary;

    public ToolbarResizer(Context context) {
        super(context, Toolbar.class);
        mRegularToolbarHeight = context.getResources().getDimensionPixelSize(R.dimen.regular_bar_height);
        mLargeToolbarHeight = context.getResources().getDimensionPixelSize(R.dimen.large_bar_height);
        mMaterialTextPrimary = context.getResources().getColor(R.color.material_text_primary);
    }

    @Override
    protected void onResizedToRegular(Toolbar view) {
        view.getLayoutParams().height = mRegularToolbarHeight;
        // Setting the minimum height as well keeps it in step with the layout height.
        view.setMinimumHeight(mRegularToolbarHeight);
        view.setTitleTextAppearance(view.getContext(), R.style.AppTheme_TextAppearance_Toolbar);
        // The color is applied after the text appearance so that any color in that style does not
        // replace it.
        if ("gray".equals(view.getTag())) {
            view.setTitleTextColor(mMaterialTextPrimary);
        }
    }

    @Override
    protected void onResizedToLarge(Toolbar view) {
        view.getLayoutParams().height = mLargeToolbarHeight;
        view.setMinimumHeight(mLargeToolbarHeight);
        view.setTitleTextAppearance(view.getContext(), R.style.AppTheme_TextAppearance_Toolbar_Large);
        if ("gray".equals(view.getTag())) {
            view.setTitleTextColor(mMaterialTextPrimary);
        }
    }
}
