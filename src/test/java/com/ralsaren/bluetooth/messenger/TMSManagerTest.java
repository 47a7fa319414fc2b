package com.ralsaren.bluetooth.messenger;

import com.ralsaren.bluetooth.messenger.eventbus.RxBus;
import com.ralsaren.bluetooth.messenger.eventbus.events.TextMessageIncomeEvent;
import com.ralsaren.bluetooth.messenger.model.TMSManager;
import com.ralsaren.bluetooth.messenger.model.dao.Radio;
import com.ralsaren.bluetooth.messenger.model.dao.TextMessage;
import com.ralsaren.bluetooth.messenger.model.util.DatabaseContstants;
import com.ralsaren.bluetooth.messenger.model.util.DatabaseHelper;
import com.ralsaren.enginee.mototrbo.tms.messages.TMSAcknowledgementMessage;
import com.ralsaren.enginee.mototrbo.tms.messages.TMSSimpleTextMessage;
import com.ralsaren.radio.RadioStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import rx.Subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The messaging session as Application opens it, with radio 2 (127.0.0.2) as a stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TMSManagerTest {

    /**
     * The session listens on this port, and the radio is built with it as well;
     * closingFreesThePorts checks that both this port and DMR_PORT can be bound again after the
     * session closes.
     */
    private static final int PORT = 47007;
    private static final int DMR_PORT = 47016;
    /**
     * The address the radio sends texts to; it has to be the loopback address and port the session
     * binds, or sendText reaches nothing.
     */
    private static final InetSocketAddress APP = new InetSocketAddress("127.0.0.1", PORT);

    private Application mApplication;
    private TMSManager mManager;
    private RadioStandIn mRadio;
    private DatabaseHelper mDatabase;
    /**
     * Filled from the subscriptions in setUp as the session reports events, and read by the tests
     * with timed polls.
     */
    private final BlockingQueue<TextMessage> mAdded = new LinkedBlockingQueue<>();
    private final BlockingQueue<TextMessage> mDelivered = new LinkedBlockingQueue<>();
    private final BlockingQueue<TextMessageIncomeEvent> mIncomeEvents = new LinkedBlockingQueue<>();
    private Subscription mBusSubscription;

    @Before
    public void setUp() throws Throwable {
        // Runs before anything touches the database, so DatabaseHelper.get below builds a new
        // helper over this test's database instead of reusing one from an earlier test.
        TestSupport.resetProcessState();
        mApplication = (Application) RuntimeEnvironment.getApplication();
        TestSupport.connectBluetoothNetwork(mApplication);
        mManager = TestSupport.await(mApplication.createTMSManager(127, PORT, DMR_PORT));
        mDatabase = DatabaseHelper.get(mApplication);
        // Nulls are filtered because a LinkedBlockingQueue throws on null elements.
        mManager.getTextMessageAddedObservable().filter(m -> m != null).subscribe(mAdded::add);
        mManager.getTextMessageDeliveredObservable().filter(m -> m != null).subscribe(mDelivered::add);
        // The only subscription kept, because RxBus.get() is shared beyond this test; tearDown
        // cancels it so later tests' events don't land in this queue.
        mBusSubscription = RxBus.get().getObservable().ofType(TextMessageIncomeEvent.class).subscribe(mIncomeEvents::add);
        // The radio is created last, after every subscription, so nothing it sends can arrive
        // before a listener is there.
        mRadio = new RadioStandIn(InetAddress.getByName("127.0.0.2"), PORT);
    }

    @After
    public void tearDown() {
        mBusSubscription.unsubscribe();
        mRadio.close();
        mApplication.closeTmsClient();
    }

    @Test
    public void receivedTextIsStoredAcknowledgedAndAnnouncedOnce() throws Exception {
        // Sequence number 9 is the value the acknowledgement must carry back, as checked below.
        mRadio.sendText(APP, 9, "hello app");

        TextMessage message = mAdded.poll(5, TimeUnit.SECONDS);
        assertNotNull(message);
        assertEquals("hello app", message.getText());
        // The sender id 2 matches the radio sending from 127.0.0.2.
        assertEquals(2L, (long) message.getSenderId());
        assertFalse(message.getIsOutgoing());
        assertEquals("hello app", mIncomeEvents.poll(1, TimeUnit.SECONDS).getTextMessage().getText());

        TMSAcknowledgementMessage ack = mRadio.getReceivedAcknowledgements().poll(5, TimeUnit.SECONDS);
        assertNotNull(ack);
        assertTrue(ack.isSuccess());
        assertEquals(9, ack.getSequenceNumber());

        // an unknown sender becomes a radio named by its number
        Radio radio = mDatabase.getRadio(2);
        assertNotNull(radio);
        assertEquals("2", radio.getDisplayName());

        // the radio repeats the same request within the filter window: acknowledged, not stored again
        mRadio.sendText(APP, 9, "hello app");
        assertNotNull(mRadio.getReceivedAcknowledgements().poll(5, TimeUnit.SECONDS));
        // A later text with a new sequence number arrives after the repeated one; once "second" is
        // in the queue, an empty queue shows that the repeat was never added.
        mRadio.sendText(APP, 10, "second");
        assertEquals("second", mAdded.poll(5, TimeUnit.SECONDS).getText());
        assertTrue(mAdded.isEmpty());
        assertEquals(1, mIncomeEvents.size());
        // Looks up rows by the first message's request id; one row means the repeat did not create
        // a second.
        assertEquals(1, mDatabase.getTextMessagesByRequestId(message).size());
    }

    @Test
    public void dmrTextArrivesOnTheDmrPort() throws Exception {
        // DMR texts use their own port but end up in the same added stream as TMS texts.
        mRadio.sendDmrText(new InetSocketAddress("127.0.0.1", DMR_PORT), "dmr hello");
        TextMessage message = mAdded.poll(5, TimeUnit.SECONDS);
        assertNotNull(message);
        assertEquals("dmr hello", message.getText());
        assertEquals(2L, (long) message.getSenderId());
    }

    @Test
    public void sentTextIsDeliveredWhenTheRadioAcknowledges() throws Throwable {
        Radio radio = new Radio(2, "Unit 2", 1, null, 0.0, 0.0, 5, true, true, false, "", 0);
        // await idles the main looper until the send observable emits the stored outgoing message.
        TextMessage sent = TestSupport.await(mManager.sendTextMessage(radio, "", "to radio"));
        assertTrue(sent.getIsOutgoing());

        TMSSimpleTextMessage onAir = mRadio.getReceivedTexts().poll(5, TimeUnit.SECONDS);
        assertNotNull(onAir);
        // The text on the air starts with CR LF before the body, even though the second argument
        // is empty.
        assertEquals("\r\nto radio", onAir.getMessageText());
        // The request id stored with the message is the one sent on the air; the acknowledgement
        // is matched back to the stored text through it.
        assertEquals((long) sent.getRequestId(), onAir.getRequestId());

        TextMessage delivered = mDelivered.poll(5, TimeUnit.SECONDS);
        assertNotNull(delivered);
        // Ids are compared because the delivered stream emits a message object read back from the
        // store, not necessarily the same instance.
        assertEquals(sent.getId(), delivered.getId());
        assertEquals(DatabaseContstants.MSG_DELIVERED, mDatabase.getTextMessageById(sent.getId()).getSendStatus());
    }

    @Test
    public void everyTextIsMatchedToItsAcknowledgementThoughIdsRepeat() throws Throwable {
        // incoming texts store request ids of their own
        mRadio.sendText(APP, 3, "incoming");
        assertNotNull(mAdded.poll(5, TimeUnit.SECONDS));
        // seven bits of request id reach the air, so among 40 texts some share one
        for (int i = 0; i < 40; i++) {
            // Each iteration waits for its own delivery before sending again, so only one text is
            // awaiting an acknowledgement at a time.
            TextMessage sent = TestSupport.await(mManager.sendTextMessage(2, "", "text " + i));
            // Takes whatever the send put on the added queue; the result is not checked.
            mAdded.poll(5, TimeUnit.SECONDS);
            TextMessage delivered = mDelivered.poll(5, TimeUnit.SECONDS);
            assertNotNull("text " + i, delivered);
            assertEquals("text " + i, sent.getId(), delivered.getId());
            assertEquals(DatabaseContstants.MSG_DELIVERED, mDatabase.getTextMessageById(sent.getId()).getSendStatus());
        }
    }

    @Test
    public void failedAcknowledgementMarksTheTextAsError() throws Throwable {
        // From here on the radio acknowledges with its success flag cleared.
        mRadio.setAcknowledgeSuccess(false);
        TextMessage sent = TestSupport.await(mManager.sendTextMessage(2, "", "lost"));
        // The delivered stream also emits when the acknowledgement reports failure; the stored
        // status tells the two outcomes apart.
        TextMessage updated = mDelivered.poll(5, TimeUnit.SECONDS);
        assertNotNull(updated);
        assertEquals(DatabaseContstants.MSG_ERROR, mDatabase.getTextMessageById(sent.getId()).getSendStatus());
    }

    @Test
    public void closingFreesThePorts() throws Exception {
        mRadio.close();
        mApplication.closeTmsClient();
        assertFalse(mManager.isOpened());
        assertNull(mApplication.getTMSManager());
        // Opening a DatagramSocket on a port still held by the session throws, which fails the
        // test.
        new java.net.DatagramSocket(PORT).close();
        new java.net.DatagramSocket(DMR_PORT).close();
    }
}
