/*
 * Shows a Bluetooth search button that is swapped for a frame animation in the same spot while a
 * search runs. startSearch hides the button, reveals the animated image and starts it, and
 * stopSearch stops the animation and reverses the swap. Clicks set through setOnClickListener go
 * to the inner button, not to this layout.
 */
package com.ralsaren.bluetooth.messenger.view.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralsaren.bluetooth.messenger.R;

public class TMSBluetoothSearchingIndicator extends RelativeLayout {
    private ImageButton mBtnStartSearch;
    private ImageView mAnimatedView;
    private AnimationDrawable mAnimationDrawable;

    public TMSBluetoothSearchingIndicator(Context context) {
        super(context);
        init(context, null, 0);
    }

    public TMSBluetoothSearchingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TMSBluetoothSearchingIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * getBackground() is cast to AnimationDrawable, so animation_bt_search must be an animation
     * drawable resource. The view starts idle, with the animation hidden and the button visible.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        if (context != null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.button_bt_search_animated, this);
            mBtnStartSearch = (ImageButton) findViewById(R.id.bt_search_btn);
            mAnimatedView = (ImageView) findViewById(R.id.bt_search_animated);

            mAnimatedView.setBackgroundResource(R.drawable.animation_bt_search);
            mAnimationDrawable = (AnimationDrawable) mAnimatedView.getBackground();
            mAnimatedView.setVisibility(GONE);
            mBtnStartSearch.setVisibility(VISIBLE);
        }
    }

    /**
     * Overridden so callers wire the inner button directly; the layout itself gets no listener.
     */
    @Override
    public void setOnClickListener(OnClickListener clickListener) {
        mBtnStartSearch.setOnClickListener(clickListener);
    }

    public void startSearch() {
        mAnimatedView.setVisibility(VISIBLE);
        mBtnStartSearch.setVisibility(View.GONE);
        mAnimationDrawable.start();
    }

    /**
     * The animation is stopped before its view is hidden, so no frames keep cycling while it is
     * out of sight.
     */
    public void stopSearch() {
        mAnimationDrawable.stop();
        mAnimatedView.setVisibility(GONE);
        mBtnStartSearch.setVisibility(View.VISIBLE);
    }
}
