/*
 * Checks TMSEvaluationTimer against the trial time stored by SharedPreferenceEvaluationStorage and
 * the AlarmManager alarm it schedules. start schedules an alarm for when the remaining time runs
 * out. stop takes the elapsed time off the stored value and cancels the alarm. New storage and
 * timer instances read the same value, so the count is persisted rather than kept in one object.
 * Expiry is tested separately: isExpiredNonNotificatable only reports, while isExpired also posts
 * EvaluationExpiredEvent on RxBus.
 */
package com.ralsaren.bluetooth.messenger.evaluation;

import android.app.AlarmManager;
import android.content.Context;

import com.ralsaren.bluetooth.messenger.eventbus.RxBus;
import com.ralsaren.bluetooth.messenger.eventbus.events.EvaluationExpiredEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TMSEvaluationTimerTest {

    private Context mContext;
    private SharedPreferenceEvaluationStorage mStorage;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mStorage = new SharedPreferenceEvaluationStorage(mContext);
    }

    @Test
    public void aSessionTakesItsLengthOffTheRemainingTime() throws Exception {
        TMSEvaluationTimer timer = new TMSEvaluationTimer(mContext);
        long before = System.currentTimeMillis();
        timer.start();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager()).peekNextScheduledAlarm();
        // the alarm goes off when the whole remaining time is used up
        assertTrue(alarm.getTriggerAtMs() >= before + SharedPreferenceEvaluationStorage.MAX_REMAINING);
        Thread.sleep(60);
        timer.stop();
        long after = System.currentTimeMillis();

        long remaining = mStorage.getRemainingTime();
        // The session lasted at least the 60 ms slept, so at least that much is gone.
        assertTrue(remaining <= SharedPreferenceEvaluationStorage.MAX_REMAINING - 60);
        // At most the measured span is gone; for example, a 75 ms span leaves between
        // MAX_REMAINING - 75 and MAX_REMAINING - 60.
        assertTrue(remaining >= SharedPreferenceEvaluationStorage.MAX_REMAINING - (after - before));
        assertNull(shadowOf(alarmManager()).peekNextScheduledAlarm());

        // the time left is kept for the next session, and a second stop takes nothing more
        timer.stop();
        // Read through a new storage instance, which shows the value was saved and not just held
        // by mStorage.
        assertEquals(remaining, (long) new SharedPreferenceEvaluationStorage(mContext).getRemainingTime());
        assertFalse(new TMSEvaluationTimer(mContext).isExpired());
    }

    @Test
    public void atZeroTheTrialIsExpiredAndTheEventPosted() {
        List<Object> events = new ArrayList<>();
        Subscription subscription = RxBus.get().getObservable().ofType(EvaluationExpiredEvent.class).subscribe(events::add);
        try {
            TMSEvaluationTimer timer = new TMSEvaluationTimer(mContext);
            assertFalse(timer.isExpired());
            assertTrue(events.isEmpty());

            timer.start();
            timer.putRemaningToZero();
            // Reports expiry without posting, which the empty event list right after confirms.
            assertTrue(timer.isExpiredNonNotificatable());
            assertTrue(events.isEmpty());
            assertTrue(timer.isExpired());
            // isExpired is the call that posts, and it posts exactly one event.
            assertEquals(1, events.size());
            // expiry stops the clock; the session's time never turns the count positive again
            assertNull(shadowOf(alarmManager()).peekNextScheduledAlarm());
            assertTrue(mStorage.getRemainingTime() <= 0);
        } finally {
            subscription.unsubscribe();
        }
    }

    /**
     * Fetched on each call rather than kept in a field.
     */
    private AlarmManager alarmManager() {
        return (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }
}
