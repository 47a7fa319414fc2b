package com.ralsaren.bluetooth.messenger.view.misc.resizers;

import android.content.Context;
import android.widget.EditText;

import com.ralsaren.bluetooth.messenger.R;

/**
 * Sets the height of every EditText under the root, with no tag check, from the edit-text
 * dimensions.
 */
public class EditTextSizeChager extends ViewResizer<EditText> {
    private final int mRegularToolbarHeight;
    private final int mLargeToolbarHeight;

    public EditTextSizeChager(Context context) {
        super(context, EditText.class);
        // Reads edit-text dimensions, not bar ones, despite the field names.
        mRegularToolbarHeight = context.getResources().getDimensionPixelSize(R.dimen.regular_edit_text_height);
        mLargeToolbarHeight = context.getResources().getDimensionPixelSize(R.dimen.large_edit_text_height);
    }

    @Override
    protected void onResizedToRegular(EditText view) {
        view.getLayoutParams().height = mRegularToolbarHeight;
    }

    @Override
    protected void onResizedToLarge(EditText view) {
        view.getLayoutParams().height = mLargeToolbarHeight;
    }
}
