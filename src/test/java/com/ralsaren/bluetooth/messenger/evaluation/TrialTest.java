/*
 * Walks the trial as a user meets it. setUp resets process state and stores CAI network 127 and
 * the ports that the login and TestSupport.openMainScreen then use. runOut logs in, fires the
 * scheduled trial alarm's PendingIntent directly, and waits for the session to close and the
 * timeout screen to start. The tests then check the stored remaining time, the manual-disconnect
 * flag, the expiry notification under NOTIF_ID, that login is refused while expired, and the buy
 * and reset buttons on both the expired fragment and the timeout activity. tearDown closes any
 * session still open.
 */
package com.ralsaren.bluetooth.messenger.evaluation;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;

import com.ralsaren.bluetooth.messenger.Application;
import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.TMSService;
import com.ralsaren.bluetooth.messenger.TestSupport;
import com.ralsaren.bluetooth.messenger.eventbus.RxBus;
import com.ralsaren.bluetooth.messenger.eventbus.events.DestroyTMSServiceEvent;
import com.ralsaren.bluetooth.messenger.preferences.Preferences;
import com.ralsaren.bluetooth.messenger.utils.NotificationUtils;
import com.ralsaren.bluetooth.messenger.view.activities.TMSChatListActivity;
import com.ralsaren.bluetooth.messenger.view.activities.TMSLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The trial as a user runs into it: a fresh trial, used up when its alarm fires.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialTest {

    private static final int PORT = 54007;

    private Application mApplication;
    private SharedPreferenceEvaluationStorage mStorage;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetProcessState();
        mApplication = (Application) RuntimeEnvironment.getApplication();
        mStorage = new SharedPreferenceEvaluationStorage(mApplication);
        Preferences.putCAINetwork(mApplication, 127);
        Preferences.putTMSPort(mApplication, PORT);
        Preferences.putTMSDmrPort(mApplication, PORT + 9);
    }

    @After
    public void tearDown() {
        mApplication.closeTmsClient();
    }

    @Test
    public void aClosedSessionTakesItsTimeOffTheTrial() throws Throwable {
        TestSupport.connectBluetoothNetwork(mApplication);
        TestSupport.await(mApplication.createTMSManager(127, PORT, PORT + 9));
        // Gives the session a measurable length to take off the trial.
        Thread.sleep(50);
        // Closing the session through the bus also stops the trial clock and saves what is left.
        RxBus.get().getObserver().onNext(new DestroyTMSServiceEvent());
        TestSupport.waitUntil("the session to close", () -> !mApplication.isTMSClientStarted());
        long remaining = new SharedPreferenceEvaluationStorage(mApplication).getRemainingTime();
        assertTrue(remaining <= SharedPreferenceEvaluationStorage.MAX_REMAINING - 50);
        // Still positive, so a short session ends the session without expiring the trial.
        assertTrue(remaining > 0);
    }

    @Test
    public void theAlarmEndsTheSessionAndBringsUpTheTimeoutScreen() throws Throwable {
        TMSChatListActivity main = runOut();
        // set to zero when the alarm fires; closing the session then takes its length off too
        assertTrue(mStorage.getRemainingTime() <= 0);
        assertFalse(mApplication.isTMSClientStarted());
        // Marked as a manual disconnect, which the boot receiver and the service check before
        // connecting on their own.
        assertTrue(Preferences.isDisconnectedManual(mApplication));
        assertNotNull(shadowOf(notifications()).getNotification(SharedPreferenceEvaluationStorage.NOTIF_ID));
        // The main screen finishes along with the session.
        assertTrue(main.isFinishing());
    }

    @Test
    public void noLoginWhileExpired() throws Throwable {
        runOut();
        // the expired notification opens the login screen in the expired state
        Intent fromNotification = shadowOf(shadowOf(notifications()).getNotification(SharedPreferenceEvaluationStorage.NOTIF_ID)
                .contentIntent).getSavedIntent();
        // This action is what makes the login screen open in its expired state.
        assertEquals(NotificationUtils.NOTIFICATION_FLAG_TIMEOUT, fromNotification.getAction());
        TMSLoginActivity login = Robolectric.buildActivity(TMSLoginActivity.class, fromNotification).setup().get();
        ((WifiManager) login.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        assertNotNull(login.getSupportFragmentManager().findFragmentByTag("expired"));
        login.findViewById(R.id.login_connect).performClick();
        // Idles the main looper once so the click is handled before the checks.
        TestSupport.waitUntil("the click", () -> true);
        assertFalse(mApplication.isTMSClientStarted());
        // No screen was started, so the click led nowhere.
        assertNull(shadowOf(login).peekNextStartedActivity());

        // the fragment's buy button opens the store; its reset button starts a new trial
        Fragment expired = login.getSupportFragmentManager().findFragmentByTag("expired");
        expired.getView().findViewById(R.id.btn_paid).performClick();
        assertEquals("market://details?id=com.ralsaren.bluetooth.messenger", shadowOf(login).getNextStartedActivity().getDataString());
        // Lets a main-looper frame pass, because ButterKnife's debouncing ignores a second click
        // until its main-thread post has run.
        TestSupport.waitUntil("the next frame", () -> true);
        expired.getView().findViewById(R.id.btn_reset).performClick();
        TestSupport.waitUntil("the fragment to go", () -> login.getSupportFragmentManager().findFragmentByTag("expired") == null);
        assertNull(shadowOf(notifications()).getNotification(SharedPreferenceEvaluationStorage.NOTIF_ID));
        // Reset restores the full allowance and cancels the expiry notification.
        assertEquals(SharedPreferenceEvaluationStorage.MAX_REMAINING, (long) mStorage.getRemainingTime());
    }

    @Test
    public void timeoutScreenButtons() throws Throwable {
        runOut();
        EvaluationTimeoutMessageActivity timeout = Robolectric.buildActivity(EvaluationTimeoutMessageActivity.class).setup().get();
        timeout.findViewById(R.id.btn_paid).performClick();
        Intent store = shadowOf(timeout).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Opening the store leaves the trial expired.
        assertTrue(mStorage.isExpired());

        // Again lets the debouncing post run, so the reset click is taken.
        TestSupport.waitUntil("the next frame", () -> true);
        timeout.findViewById(R.id.btn_reset).performClick();
        assertEquals(TMSLoginActivity.class.getName(), shadowOf(timeout).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(notifications()).getNotification(SharedPreferenceEvaluationStorage.NOTIF_ID));
        assertFalse(mStorage.isExpired());
        assertTrue(timeout.isFinishing());
    }

    /** Logs in, then lets the trial's alarm fire as it does when the remaining time is used up. */
    private TMSChatListActivity runOut() throws Throwable {
        TMSChatListActivity main = TestSupport.openMainScreen(PORT, PORT + 9);
        AlarmManager alarms = (AlarmManager) mApplication.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        // Sends the alarm's PendingIntent as the system does when the trigger time comes, instead
        // of waiting the full trial length.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        TestSupport.waitUntil("the expiry", () -> !mApplication.isTMSClientStarted());
        TestSupport.waitUntil("the timeout screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(EvaluationTimeoutMessageActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        return main;
    }

    private NotificationManager notifications() {
        return (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
