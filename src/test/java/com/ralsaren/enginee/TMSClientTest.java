/*
 * Checks that TMSClient receives TMS datagrams over real loopback UDP, publishes the parsed
 * messages to its observable and sends back an acknowledgement. A local socket plays the radio. It
 * sends a junk datagram and then a text that asks for an acknowledgement. The test then checks the
 * published message and reads the acknowledgement the client sent back. It also checks that
 * stopping the client frees its port.
 */
package com.ralsaren.enginee;

import com.ralsaren.enginee.mototrbo.tms.TMSClient;
import com.ralsaren.enginee.mototrbo.tms.TMSMessage;
import com.ralsaren.enginee.mototrbo.tms.messages.TMSAcknowledgementMessage;
import com.ralsaren.enginee.mototrbo.tms.messages.TMSSimpleTextMessage;
import com.ralsaren.enginee.mototrbo.utils.CAINetwork;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TMSClientTest {

    private static final int PORT = 41007;

    /**
     * The CAI network ID is static state, so it is reset to 12 after each test so that no test's
     * setting carries into another.
     */
    @After
    public void resetNetwork() {
        CAINetwork.setNetworkID((byte) 12);
    }

    @Test
    public void receivesTextAndAcknowledgesIt() throws Exception {
        TMSClient client = new TMSClient(127, PORT);
        BlockingQueue<TMSMessage> received = new LinkedBlockingQueue<>();
        // The subscriber is attached before start so that nothing published between start and
        // subscribe can be missed.
        client.getObservable().subscribe(received::add);
        client.start();

        InetAddress radio = InetAddress.getByName("127.0.0.2");
        try (DatagramSocket socket = new DatagramSocket(null)) {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(radio, PORT));
            // Without a timeout, receive would block forever if the client never acknowledges.
            socket.setSoTimeout(5000);

            // a datagram too short to parse is dropped; the next one still comes through
            socket.send(new DatagramPacket(new byte[]{0, 1}, 2, new InetSocketAddress("127.0.0.1", PORT)));
            TMSSimpleTextMessage text = new TMSSimpleTextMessage();
            text.setSequenceNumber((byte) 7);
            text.setSequenceNumberExt((byte) 2);
            text.setMessageText("\r\nping");
            text.setAcknowledgementRequired(true);
            byte[] data = text.render();
            socket.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", PORT)));

            TMSMessage message = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(message);
            assertEquals("\r\nping", ((TMSSimpleTextMessage) message).getMessageText());
            assertEquals(radio, message.getSender());
            assertEquals(2, CAINetwork.getIdByAdressIncome((java.net.Inet4Address) message.getSender()));

            DatagramPacket reply = new DatagramPacket(new byte[512], 512);
            socket.receive(reply);
            // The raw reply is trimmed to its real length before parsing, since the 512-byte
            // buffer is mostly unused.
            TMSMessage ack = TMSMessage.createMessage(Arrays.copyOf(reply.getData(), reply.getLength()), radio, radio);
            assertTrue(ack instanceof TMSAcknowledgementMessage);
            assertTrue(((TMSAcknowledgementMessage) ack).isSuccess());
            // The acknowledgement must echo both sequence bytes of the text it answers.
            assertEquals(7, ((TMSAcknowledgementMessage) ack).getSequenceNumber());
            assertEquals(2, ((TMSAcknowledgementMessage) ack).getSequenceNumberExt());
        } finally {
            client.stop();
        }

        // Binding the same port again only succeeds if stop closed the client's socket.
        try (DatagramSocket again = new DatagramSocket(PORT)) {
            assertEquals(PORT, again.getLocalPort());
        }
    }
}
