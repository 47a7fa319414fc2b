/*
 * Screen shown once the evaluation period has expired. Reset restarts the evaluation timer, clears
 * its notification and tells the host; buy only tells the host. The host must implement the
 * callback interface, which onAttach enforces. It is told that the fragment is visible in onStart
 * and that it is hidden in onDestroy.
 */
package com.ralsaren.bluetooth.messenger.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.evaluation.TMSEvaluationTimer;
import com.ralsaren.bluetooth.messenger.utils.NotificationUtils;

public class TMSEvaluationExpiredFragment extends Fragment {
    private TMSEvaluationExpiredFragmentCallback mCallback;

    public TMSEvaluationExpiredFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement the callback; any other host makes onAttach throw, so
        // the fragment never runs without one.
        if (context instanceof TMSEvaluationExpiredFragmentCallback) {
            mCallback = (TMSEvaluationExpiredFragmentCallback) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement TMSEvaluationExpiredFragmentCallback.");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_timeout, container, false);
        // Binds this fragment's binder on its own view, so the click handlers run on this fragment.
        ButterKnife.bind(this, view);
        return view;
    }

    @OnClick(R.id.btn_reset)
    public void onResetClick() {
        TMSEvaluationTimer evaluationTimer = new TMSEvaluationTimer(getActivity());
        // Restarts the timer first (that stores the expired notification's id), then clears the
        // notification, then tells the host.
        evaluationTimer.restartExpired();
        // -1 means no evaluation notification is shown
        if (evaluationTimer.getNotificationID() != -1) {
            NotificationUtils.getInstance(getActivity()).clearNotificationById(evaluationTimer.getNotificationID());
        }
        mCallback.onEvaluationFragmentRestartButtonClick();
    }

    @OnClick(R.id.btn_paid)
    public void onBuyClick() {
        mCallback.onEvaluationFragmentBuyButtonClick();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart can run several times during one lifetime, while onDestroy runs once. The host
        // may therefore receive several visible calls for a single hide.
        if (mCallback != null) {
            mCallback.onFragmentVisible(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCallback != null) {
            mCallback.onFragmentHide(this);
        }
    }

    /**
     * Extends the lifecycle listener, so the host receives the visible and hide calls together
     * with the two button events.
     */
    public interface TMSEvaluationExpiredFragmentCallback extends TMSFragmentLifecycleListener {
        void onEvaluationFragmentBuyButtonClick();

        void onEvaluationFragmentRestartButtonClick();
    }
}
