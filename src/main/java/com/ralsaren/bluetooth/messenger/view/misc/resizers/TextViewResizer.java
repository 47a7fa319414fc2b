/*
 * Sets the text size of text views by their tag, choosing among four size classes ("small",
 * "normal", "medium", "toolbar"), each with its own dimension for the regular and large modes. The
 * base class decides which of the two methods runs; views with any other tag, or none, keep their
 * size.
 */
package com.ralsaren.bluetooth.messenger.view.misc.resizers;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.widget.TextView;

import com.ralsaren.bluetooth.messenger.R;

public class TextViewResizer extends ViewResizer<TextView> {
    /**
     * The Resources object is kept rather than the sizes, so each call looks up its dimension when
     * it runs.
     */
    private final Resources mResources;

    public TextViewResizer(Context context) {
        super(context, TextView.class);
        mResources = context.getResources();
    }

    @Override
    protected void onResizedToRegular(TextView view) {
        if ("small".equals(view.getTag())) {
            // The size is given in pixels because getDimensionPixelSize has already converted the
            // dimension; passing it as sp would scale it a second time.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mResources.getDimensionPixelSize(R.dimen.text_size_regular_small));
        } else if ("normal".equals(view.getTag())) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mResources.getDimensionPixelSize(R.dimen.text_size_regular_normal));
        } else if ("medium".equals(view.getTag())) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mResources.getDimensionPixelSize(R.dimen.text_size_regular_medium));
        } else if ("toolbar".equals(view.getTag())) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mResources.getDimensionPixelSize(R.dimen.text_size_regular_toolbar));
        }
    }

    @Override
    protected void onResizedToLarge(TextView view) {
        if ("small".equals(view.getTag())) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mResources.getDimensionPixelSize(R.dimen.text_size_large_small));
        } else if ("normal".equals(view.getTag())) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mResources.getDimensionPixelSize(R.dimen.text_size_large_normal));
        } else if ("medium".equals(view.getTag())) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mResources.getDimensionPixelSize(R.dimen.text_size_large_medium));
        } else if ("toolbar".equals(view.getTag())) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mResources.getDimensionPixelSize(R.dimen.text_size_large_toolbar));
        }
    }
}
