/*
 * Sizes image buttons tagged "bar" to the bar height for the chosen font size, as one of the
 * resizers ViewResizer.attach registers on a root view. The pixel sizes are read once here and
 * written into layout params when the base class picks regular or large.
 */
package com.ralsaren.bluetooth.messenger.view.misc.resizers;

import android.content.Context;
import android.widget.ImageButton;

import com.ralsaren.bluetooth.messenger.R;

public class BarButtonResizer extends ViewResizer<ImageButton> {
    private final int mRegularToolbarHeight;
    private final int mLargeToolbarHeight;

    public BarButtonResizer(Context context) {
        super(context, ImageButton.class);
        mRegularToolbarHeight = context.getResources().getDimensionPixelSize(R.dimen.regular_bar_height);
        mLargeToolbarHeight = context.getResources().getDimensionPixelSize(R.dimen.large_bar_height);
    }

    @Override
    protected void onResizedToRegular(ImageButton view) {
        // Calling equals on the literal makes a null tag simply fail the match, so untagged
        // buttons keep their size.
        if ("bar".equals(view.getTag())) {
            view.getLayoutParams().height = mRegularToolbarHeight;
            view.getLayoutParams().width = mRegularToolbarHeight;
        }
    }

    @Override
    protected void onResizedToLarge(ImageButton view) {
        if ("bar".equals(view.getTag())) {
            view.getLayoutParams().height = mLargeToolbarHeight;
            view.getLayoutParams().width = mRegularToolbarHeight;
        }
    }
}
