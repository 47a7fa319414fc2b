package com.ralsaren.bluetooth.messenger.view.adapters.swipetodismiss;

import android.view.View;

/**
 * Receives the clicked item view together with its adapter position, so one listener can serve
 * every row.
 */
public interface OnItemClickListener {
    /**
     * Callback method to be invoked when an item has been clicked.
     *
     * @param view     The itemView that was clicked.
     * @param position The position of the view in the adapter.
     */
    void onItemClick(View view, int position);
}
