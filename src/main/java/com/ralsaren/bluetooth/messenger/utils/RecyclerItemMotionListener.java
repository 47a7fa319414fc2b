/*
 * Turns raw touches on a RecyclerView into per-item click and long-click callbacks.
 * onInterceptTouchEvent records the RecyclerView in the inner GestureListener and feeds each event
 * to a GestureDetector. The listener finds the child under the touch, toggles its pressed state
 * and reports the child with its adapter position to the OnItemMotionEventListener. Interception
 * returns false, so the RecyclerView keeps handling every event itself.
 */
package com.ralsaren.bluetooth.messenger.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.slf4j.LoggerFactory;

public class RecyclerItemMotionListener implements RecyclerView.OnItemTouchListener {

    private final OnItemMotionEventListener mListener;
    private final GestureDetector mGestureDetector;
    private final GestureListener mGestureListener;

    public RecyclerItemMotionListener (Context context, OnItemMotionEventListener listener) {
        mListener = listener;
        mGestureListener = new GestureListener();
        mGestureDetector = new GestureDetector(context, mGestureListener);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        // Must be set before the detector runs, since every gesture callback looks up children
        // through mRecyclerView.
        mGestureListener.setRecyclerView(view);
        mGestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, final MotionEvent motionEvent) {
        // Marks the whole RecyclerView pressed on down and releases it on up or cancel.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            view.setPressed(true);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL
                || motionEvent.getAction() == MotionEvent.ACTION_UP) {
            view.setPressed(false);
        }
        LoggerFactory.getLogger(RecyclerItemMotionListener.class).debug("motionAction="+motionEvent.getAction());
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface OnItemMotionEventListener {

        void onItemClick(View child, int position);

        void onItemLongClick(View child, int position);
    }

    /**
     * No-op implementation, so callers override only the callback they need.
     */
    public static class SimpleItemMotionEventListener implements OnItemMotionEventListener {

        @Override
        public void onItemClick(View child, int position) {}

        @Override
        public void onItemLongClick(View child, int position) {}
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private RecyclerView mRecyclerView;

        /**
         * A tap releases the pressed state set in onDown and then reports the click; it returns
         * true even when no child was under the touch.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            View view = findView(e);
            if (validate(view)){
                view.setPressed(false);
                int position = findPosition(view);
                mListener.onItemClick(view, position);
            }
            LoggerFactory.getLogger(RecyclerItemMotionListener.class).debug("");
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            super.onShowPress(e);
            LoggerFactory.getLogger(RecyclerItemMotionListener.class).debug("");
        }

        /**
         * Scrolling clears the highlight on the child where the gesture began, so it does not stay
         * pressed while the list moves.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            View view = findView(e1);
            if (validate(view)) view.setPressed(false);

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        /**
         * Highlights the child under the finger as soon as it goes down; the tap, scroll or
         * long-press callbacks clear it again.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            View view = findView(e);
            if (validate(view)) view.setPressed(true);
            LoggerFactory.getLogger(RecyclerItemMotionListener.class).debug("");
            return super.onDown(e);
        }

        /**
         * Reports a long press on the child under the touch and clears its highlight first.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            View view = findView(e);
            if (validate(view)) {
                view.setPressed(false);
                int position = findPosition(view);
                mListener.onItemLongClick(view, position);
            }
        }

        /**
         * No child is found when the touch lands outside every item; a null listener also skips
         * the callbacks.
         */
        private boolean validate(View view) {
            return view != null && mListener != null;
        }

        private View findView(MotionEvent e) {
            return mRecyclerView.findChildViewUnder(e.getX(), e.getY());
        }

        /**
         * Returns RecyclerView.NO_POSITION when the child is no longer bound to an adapter item.
         */
        private int findPosition(View view) {
            return mRecyclerView.getChildAdapterPosition(view);
        }

        public void setRecyclerView(RecyclerView mRecyclerView) {
            this.mRecyclerView = mRecyclerView;
        }
    }

}
