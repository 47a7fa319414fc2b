/*
 * Sets the height of RelativeLayout containers tagged "bar" to the regular or large bar height,
 * the same dimensions BarButtonResizer uses, so bars and their buttons change together. Only the
 * height changes; the width stays as the layout set it.
 */
package com.ralsaren.bluetooth.messenger.view.misc.resizers;

import android.content.Context;
import android.widget.RelativeLayout;

import com.ralsaren.bluetooth.messenger.R;

public class BarResizer extends ViewResizer<RelativeLayout> {
    private final int mRegularToolbarHeight;
    private final int mLargeToolbarHeight;

    public BarResizer(Context context) {
        super(context, RelativeLayout.class);
        mRegularToolbarHeight = context.getResources().getDimensionPixelSize(R.dimen.regular_bar_height);
        mLargeToolbarHeight = context.getResources().getDimensionPixelSize(R.dimen.large_bar_height);
    }

    @Override
    protected void onResizedToRegular(RelativeLayout view) {
        // Other RelativeLayouts found by the traversal are left alone.
        if ("bar".equals(view.getTag())) {
            view.getLayoutParams().height = mRegularToolbarHeight;
        }
    }

    @Override
    protected void onResizedToLarge(RelativeLayout view) {
        if ("bar".equals(view.getTag())) {
            view.getLayoutParams().height = mLargeToolbarHeight;
        }
    }
}
