/*
 * Runs the Application under Robolectric to check crash-report logging at startup and the life of
 * a TMS session. A session must fail without a Bluetooth network and must schedule an alarm once a
 * network is connected. It must also close when either of two bus events arrives. The session
 * tests end by binding both UDP ports again, which succeeds only if the session released its
 * sockets.
 */
package com.ralsaren.bluetooth.messenger;

import android.app.AlarmManager;
import android.content.Context;

import com.ralsaren.bluetooth.messenger.eventbus.RxBus;
import com.ralsaren.bluetooth.messenger.eventbus.events.DestroyTMSServiceEvent;
import com.ralsaren.bluetooth.messenger.eventbus.events.EvaluationExpiredEvent;
import com.ralsaren.bluetooth.messenger.model.TMSManager;
import com.splunk.mint.Mint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.DatagramSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    /**
     * Both ports must be free on the machine running the tests.
     */
    private static final int PORT = 46007;
    private static final int DMR_PORT = 46016;

    private Application mApplication;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetProcessState();
        mApplication = (Application) RuntimeEnvironment.getApplication();
    }

    @Test
    public void startOpensTheCrashReportSessionAndItsAppender() {
        // The test itself opens nothing, so the session with this key must already be open once
        // the application has started.
        assertEquals(Application.SPLUNK_MINT_API_KEY, Mint.getSessionApiKey());
        org.slf4j.LoggerFactory.getLogger(ApplicationTest.class).error("radio gone");
        org.slf4j.LoggerFactory.getLogger(ApplicationTest.class).debug("quiet line");
        // The last logged event must end with the error line, under either newline convention. The
        // debug line must appear in no event, so debug records never reach the session's log.
        String last = Mint.getLoggedEvents().get(Mint.getLoggedEvents().size() - 1);
        assertTrue(last, last.endsWith("radio gone\n") || last.endsWith("radio gone" + System.lineSeparator()));
        for (String event : Mint.getLoggedEvents()) {
            assertFalse(event.contains("quiet line"));
        }
    }

    @Test
    public void sessionFailsWithoutBluetoothNetwork() {
        try {
            // The failure surfaces from awaiting the result as an IOException that carries the
            // app's own message. It must leave no client started and no alarm scheduled.
            TestSupport.await(mApplication.createTMSManager(127, PORT, DMR_PORT));
            fail("opened without a Bluetooth network");
        } catch (Throwable e) {
            assertTrue(e instanceof IOException);
            assertEquals(mApplication.getString(R.string.unable_to_start_tms_service), e.getMessage());
        }
        assertFalse(mApplication.isTMSClientStarted());
        assertNull(shadowOf(alarmManager()).peekNextScheduledAlarm());
    }

    @Test
    public void sessionOpensOverBluetoothNetworkAndStartsTheTrialClock() throws Throwable {
        TestSupport.connectBluetoothNetwork(mApplication);
        TMSManager manager = TestSupport.await(mApplication.createTMSManager(127, PORT, DMR_PORT));
        try {
            assertNotNull(manager);
            assertTrue(mApplication.isTMSClientStarted());
            assertNotNull(shadowOf(alarmManager()).peekNextScheduledAlarm());
        } finally {
            // Closing in finally means the ports are released even when an assertion fails.
            mApplication.closeTmsClient();
        }
        assertFalse(mApplication.isTMSClientStarted());
        assertPortsFree();
    }

    @Test
    public void busEventsCloseTheSessionAndStopTheClock() throws Throwable {
        TestSupport.connectBluetoothNetwork(mApplication);
        // Each event gets its own round on the same application. Every round opens a new session,
        // so the previous round must have released both ports.
        for (Object event : new Object[]{new EvaluationExpiredEvent(), new DestroyTMSServiceEvent()}) {
            TestSupport.await(mApplication.createTMSManager(127, PORT, DMR_PORT));
            assertTrue(mApplication.isTMSClientStarted());
            RxBus.get().getObserver().onNext(event);
            // The session closes some time after the event is posted, so the test polls rather
            // than asserting at once.
            TestSupport.waitUntil("the session to close", () -> !mApplication.isTMSClientStarted());
            assertNull(mApplication.getTMSManager());
            assertNull(shadowOf(alarmManager()).peekNextScheduledAlarm());
            assertPortsFree();
        }
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) mApplication.getSystemService(Context.ALARM_SERVICE);
    }

    private static void assertPortsFree() throws IOException {
        // A socket still bound to either port makes this constructor throw a SocketException, an
        // IOException, and the test fails.
        new DatagramSocket(PORT).close();
        new DatagramSocket(DMR_PORT).close();
    }
}
