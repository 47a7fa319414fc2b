/*
 * Screen shown when the evaluation period has ended. It appears over the lock screen, keeps the
 * display on and posts a time-expired notification when created. It offers two buttons. Reset
 * relaunches the app's launch activity, restores the full evaluation time and clears the expired
 * notification. Buy opens the full-version page. Its popup menu holds only the buy entry and
 * About.
 */
package com.ralsaren.bluetooth.messenger.evaluation;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.utils.NotificationUtils;
import com.ralsaren.bluetooth.messenger.view.activities.TMSBaseActivity;
import com.ralsaren.bluetooth.messenger.view.fragments.TMSFragmentLifecycleListener;
import com.ralsaren.bluetooth.messenger.view.views.TMSPopupWindowsManager;

public class EvaluationTimeoutMessageActivity extends TMSBaseActivity implements TMSFragmentLifecycleListener {


    @Nullable
    @Bind(R.id.toolbar)
    Toolbar mToolBar;

    /**
     * Flags are added once the window is attached, so that when this screen starts on a locked
     * device it shows above the keyguard, turns the screen on and keeps it on.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeout);
        // Binding must come after setContentView so the toolbar and buttons can be found; mToolBar
        // may still be null, because its binding is optional.
        ButterKnife.bind(this);
        setCustomToolbar(mToolBar);
        setToolBarTitleDefaultText();
        hideConnectionLostButton();
        removeBluetoothIndicator();
        // Posts with the fixed NOTIF_ID, the same value restart stores, which onResetClick later
        // reads back to clear this notification.
        NotificationUtils.getInstance(this)
                .createTimeExpiredNotification(SharedPreferenceEvaluationStorage.NOTIF_ID);
    }

    @OnClick(R.id.btn_reset)
    public void onResetClick() {
        // Relaunches the package's launch activity with CLEAR_TOP, so an existing instance of it
        // in the task is brought forward and the activities above it are removed.
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        TMSEvaluationTimer evaluationTimer = new TMSEvaluationTimer(this);
        // Resets the remaining time to the full period before this screen closes; that also
        // stores the expired notification's id, which the clearing below reads.
        evaluationTimer.restartExpired();
        //clear notification
        if (evaluationTimer.getNotificationID() != -1) {
            // The stored id is -1 only when preferences could not be reached; otherwise
            // restartExpired has just stored NOTIF_ID, which matches the notification posted in
            // onCreate.
            NotificationUtils.getInstance(this)
                    .clearNotificationById(evaluationTimer.getNotificationID());
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @OnClick(R.id.btn_paid)
    public void onBuyClick() {
        showFullVersionPage();
    }

    @Override
    protected void setToolBarTitleDefaultText() {
        setToolbarLabelName(getString(R.string.app_name_short));
        mToolBarIcon.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDisconnectButtonClick() {

    }

    @Override
    public void onFragmentHide(Fragment fragment) {

    }

    @Override
    public void onFragmentVisible(Fragment fragment) {

    }

    @Override
    public void onFragmentKeyboardHide(Fragment fragment) {

    }

    /**
     * The menu holds just the buy entry and an About entry; About closes the popup before it shows
     * the About page.
     */
    @Override
    protected void initTmsPopuButtons(TMSPopupWindowsManager.Builder builder) {

        addBuyFullVersionPopupWindow(builder);

        addTmsPopupButton(builder, getString(R.string.about), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTmsPopupWindow();
                showAboutFragment();
            }
        });

    }
}
