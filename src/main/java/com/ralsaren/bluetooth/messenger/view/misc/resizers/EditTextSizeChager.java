/*
 * Switches the height of each EditText the base class collects between a regular and a large pixel
 * value, with no tag check, so every edit field under the root follows the font size setting.
 */
package com.ralsaren.bluetooth.messenger.view.misc.resizers;

import android.content.Context;
import android.widget.EditText;

import com.ralsaren.bluetooth.messenger.R;

public class EditTextSizeChager extends ViewResizer<EditText> {
    private final int mRegularEditTextHeight;
    private final int mLargeEditTextHeight;

    public EditTextSizeChager(Context context) {
        super(context, EditText.class);
        mRegularEditTextHeight = context.getResources().getDimensionPixelSize(R.dimen.regular_edit_text_height);
        mLargeEditTextHeight = context.getResources().getDimensionPixelSize(R.dimen.large_edit_text_height);
    }

    @Override
    protected void onResizedToRegular(EditText view) {
        // Writing into the existing layout params keeps the width and other layout rules as the
        // layout set them.
        view.getLayoutParams().height = mRegularEditTextHeight;
    }

    @Override
    protected void onResizedToLarge(EditText view) {
        view.getLayoutParams().height = mLargeEditTextHeight;
    }
}
