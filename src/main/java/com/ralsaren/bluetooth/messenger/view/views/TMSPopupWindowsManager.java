/*
 * Builds and shows a drop-down list menu anchored to a view, where each row is a titled button
 * with its own click listener. A Builder gathers the items, width, row layout, anchor and
 * item-click listener, and creates the ListPopupWindow up front. build() hands all of that to the
 * manager, which shares the Builder's item list and popup. show() attaches a fresh adapter and
 * opens the popup, and rows read the disabled flags and the divider setting when they are bound,
 * so those must be set before the rows are drawn.
 */
package com.ralsaren.bluetooth.messenger.view.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.ListPopupWindow;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsaren.bluetooth.messenger.R;

import java.util.ArrayList;
import java.util.List;

public class TMSPopupWindowsManager {
    private static final String TITLE = "title";
    private static final String LISTENER = "listener";
    private static final String ICON = "icon";
    /**
     * Replaced by the Builder's list in the constructor, so items added to the Builder after
     * build() also appear here.
     */
    private List<TMSPopupMenuItem> mItems = new ArrayList<TMSPopupMenuItem>();
    private Context mContext;
    private ListPopupWindow mPopupWindow;
    /**
     * Popup width in pixels, applied in show(); the Builder default is 400.
     */
    private int _width;
    private int cellLayoutId;
    private View anchorView;
    private AdapterView.OnItemClickListener listener;
    /**
     * When true, only the final row of a menu with two or more items shows its divider; the
     * Builder does not set this, only setDilimeterLast does.
     */
    private boolean isLastItemDilimeter = true;

    private TMSPopupWindowsManager(Builder builder) {
        mContext = builder.mContext;
        mPopupWindow = builder.mPopupWindow;
        _width = builder._width;
        cellLayoutId = builder.cellLayoutId;
        anchorView = builder.anchorView;
        listener = builder.listener;
        mItems = builder.mItems;
    }

    /**
     * The themed getDrawable overload is used from API 21 on, and the older one below that.
     */
    public void show() {
        Drawable backGroundDrawable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            backGroundDrawable = mContext.getResources().getDrawable
                    (R.drawable.listpopupwindow_cell_selector, mContext.getTheme());
        } else {
            backGroundDrawable = mContext.getResources().getDrawable(R.drawable.listpopupwindow_cell_selector);
        }
        mPopupWindow.setBackgroundDrawable(backGroundDrawable);
        mPopupWindow.setAnchorView(anchorView);
        mPopupWindow.setAdapter(new ProjectListAdapter());
        mPopupWindow.setWidth(_width);
        mPopupWindow.setOnItemClickListener(listener);
        mPopupWindow.show();
    }

    /**
     * Marks the item so its row is drawn at half opacity and cannot be tapped; positions at or
     * past the end are ignored. It takes effect on the next bind, so call it before show() or
     * before the list redraws.
     */
    public void setDisabledItem(int itemPosition) {
        if (itemPosition < mItems.size()) {
            TMSPopupMenuItem item = mItems.get(itemPosition);
            if (item != null) {
                item.setDisabled(true);
            }
        }
    }

    public void setDisabledLast() {
        setDisabledItem(mItems.size() - 1);
    }

    public void setDilimeterLast(boolean state) {
        isLastItemDilimeter = state;
    }

    /**
     * Dismisses, then waits 500 ms on a new thread so the UI thread is not blocked, and hands the
     * re-show to postShow. Does nothing if the popup is not showing.
     */
    public void reopen() {
        if (isShowing()) {
            mPopupWindow.dismiss();
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mPopupWindow.postShow();
                }
            }.start();
        }
    }

    public void close() {
        if (isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    public boolean isShowing() {
        return mPopupWindow != null && mPopupWindow.isShowing();
    }

    public static class Builder {
        private AdapterView.OnItemClickListener listener;
        private List<TMSPopupMenuItem> mItems = new ArrayList<TMSPopupMenuItem>();
        private Context mContext;
        private ListPopupWindow mPopupWindow;
        private View anchorView;
        private int _width = 400;
        /**
         * The layout that getView inflates for each cell.
         */
        private int cellLayoutId = R.layout.login_listpopupwindow_cell_layout;

        /**
         * Creates the popup at once; its height stays WRAP_CONTENT, while the WRAP_CONTENT width
         * is replaced by _width when show() runs.
         */
        public Builder(Context context) {
            mContext = context;
            mPopupWindow = new ListPopupWindow(context);
            mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        public Builder setWidth(int width) {
            this._width = width;
            return this;
        }

        /**
         * Items keep insertion order, which is also their row position and the id the adapter
         * reports.
         */
        public Builder addItem(String title, View.OnClickListener listener) {
            TMSPopupMenuItem item = new TMSPopupMenuItem(title, listener);
            mItems.add(item);
            return this;
        }

        public Builder setAnchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;

        }

        public Builder setCellViewLayout(int cellLayoutId) {
            this.cellLayoutId = cellLayoutId;
            return this;
        }

        public Builder setOnItenClickListener(AdapterView.OnItemClickListener listener) {
            this.listener = listener;
            return this;
        }

        public TMSPopupWindowsManager build() {
            return new TMSPopupWindowsManager(this);
        }
    }

    /**
     * An inner class, so it reads the manager's items, row layout and divider flag directly;
     * show() creates a new adapter each time.
     */
    public class ProjectListAdapter extends BaseAdapter {
        LayoutInflater lInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public TMSPopupMenuItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A row counts as last only when there are at least two rows: with 3 items position 2 is
         * last, and with a single item no row is.
         */
        private boolean isLastItem(int position) {
            boolean isLast = false;
            if (getCount() > 1) {
                isLast = position == (getCount() - 1);
            }
            return isLast;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, so every property below is written on each
            // bind, not only when the row is new.
            View view = convertView;
            if (view == null) {
                view = lInflater.inflate(cellLayoutId, parent, false);
            }
            TMSPopupMenuItem item = getItem(position);

            if (item != null) {
                boolean isLast = false;
                if (isLastItemDilimeter) {
                    isLast = isLastItem(position);
                }
                boolean isDisabled = item.isDisabled;
                TextView button = (TextView) view.findViewById(R.id.button);
                View divider = view.findViewById(R.id.divider);
                button.setText(item.getText());
                // The row's own listener goes on the button; the popup-wide item listener is set
                // separately in show().
                button.setOnClickListener(item.getListener());
                button.setEnabled(!isDisabled);
                button.setClickable(!isDisabled);
                button.setAlpha(isDisabled ? 0.5f : 1f);

                // Set both ways, so a recycled cell does not keep a divider from an earlier
                // position.
                divider.setVisibility(isLast ? View.VISIBLE : View.GONE);
            }
            return view;
        }
    }

    /**
     * Holds one row's title, tap listener and disabled flag; items start enabled.
     */
    public static class TMSPopupMenuItem {
        private String text;
        private View.OnClickListener listener;
        private boolean isDisabled = false;

        public TMSPopupMenuItem(String title, View.OnClickListener listener) {
            text = title;
            this.listener = listener;
        }

        public String getText() {
            return text;
        }

        public View.OnClickListener getListener() {
            return listener;
        }

        public boolean isDisabled() {
            return isDisabled;
        }

        public void setDisabled(boolean disabled) {
            isDisabled = disabled;
        }
    }

}
