/*
 * Follows one gesture at a time. On the down, it records the row under the finger and asks the
 * callbacks whether that row may be dismissed. Once a move travels sideways further than the touch
 * slop and further than it travels vertically, the listener takes over the rest of the gesture.
 * From then on the row's translation follows the finger. On release the row snaps back, and the
 * callbacks receive its adapter position when it went far enough.
 */
package com.ralsaren.bluetooth.messenger.view.adapters.swipetodismiss;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a row of a list be swiped sideways off the screen; a swipe past a third of the row's width
 * dismisses it, a shorter one puts it back. It registers itself on the list it is made for.
 */
public class SwipeToDismissTouchListener implements RecyclerView.OnItemTouchListener {

    private final RecyclerView mRecyclerView;
    private final DismissCallbacks mCallbacks;
    /**
     * System touch slop in pixels. Sideways travel must exceed it before a swipe starts.
     */
    private final int mSlop;

    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private View mDownView;
    /**
     * Stays NO_POSITION when the down lands outside any row.
     */
    private int mDownPosition = RecyclerView.NO_POSITION;

    public SwipeToDismissTouchListener(RecyclerView recyclerView, DismissCallbacks callbacks) {
        mRecyclerView = recyclerView;
        mCallbacks = callbacks;
        mSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
        recyclerView.addOnItemTouchListener(this);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownView = recyclerView.findChildViewUnder(event.getX(), event.getY());
                mDownPosition = mDownView != null ? recyclerView.getChildAdapterPosition(mDownView) : RecyclerView.NO_POSITION;
                // A row the callbacks refuse keeps mDownView null, so neither a swipe nor a
                // dismiss can start from it. The down itself is never intercepted, so taps still
                // reach the row.
                if (mDownPosition != RecyclerView.NO_POSITION && !mCallbacks.canDismiss(mDownPosition)) {
                    mDownView = null;
                }
                mDownX = event.getX();
                mDownY = event.getY();
                mSwiping = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - mDownX;
                // Both conditions must hold. With a slop of 16, a move of dx=40, dy=10 starts a
                // swipe, while dx=40, dy=50 does not, so the list can scroll. Disallowing
                // interception keeps ancestor views from taking the gesture once the swipe has
                // begun.
                if (mDownView != null && Math.abs(dx) > mSlop && Math.abs(dx) > Math.abs(event.getY() - mDownY)) {
                    mSwiping = true;
                    recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Returning true makes the RecyclerView route the rest of the gesture to
                // onTouchEvent.
                return mSwiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDownView = null;
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        if (mDownView == null) {
            return;
        }
        float dx = event.getX() - mDownX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mDownView.setTranslationX(dx);
                break;
            case MotionEvent.ACTION_UP:
                // The row is put back before the decision is made, so onDismiss is left to remove
                // or animate it. For example, a 900-pixel row is dismissed only when it is
                // released more than 300 pixels from where the finger went down.
                mDownView.setTranslationX(0);
                if (Math.abs(dx) > mDownView.getWidth() / 3f) {
                    mCallbacks.onDismiss(mRecyclerView, mDownPosition);
                }
                mDownView = null;
                mSwiping = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mDownView.setTranslationX(0);
                mDownView = null;
                mSwiping = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(RecyclerView recyclerView, int position);
    }
}
