/*
 * Unit tests for TMS message encoding and decoding and for CAINetwork address rules, with no
 * sockets involved. Most tests render a message and parse the bytes back through
 * TMSMessage.createMessage, then check that each field survives. Other tests check how unknown and
 * truncated input is handled. The last test checks how radio IDs and sender types map to IPv4
 * addresses. CAINetwork holds a static network ID, so one test sets it to 127 and teardown
 * restores it.
 */
package com.ralsaren.enginee;

import com.ralsaren.enginee.mototrbo.tms.TMSMessage;
import com.ralsaren.enginee.mototrbo.tms.messages.TMSAcknowledgementMessage;
import com.ralsaren.enginee.mototrbo.tms.messages.TMSServiceAvailabilityMessage;
import com.ralsaren.enginee.mototrbo.tms.messages.TMSSimpleTextMessage;
import com.ralsaren.enginee.mototrbo.tms.messages.TMSUnknownMessage;
import com.ralsaren.enginee.mototrbo.utils.CAINetwork;

import org.junit.After;
import org.junit.Test;

import java.net.Inet4Address;
import java.net.InetAddress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TMSMessageTest {

    /**
     * Sender and receiver addresses do not affect how these buffers parse, so loopback is used for
     * both.
     */
    private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

    @After
    public void resetNetwork() {
        CAINetwork.setNetworkID((byte) 12);
    }

    @Test
    public void simpleTextRoundTrip() throws Exception {
        TMSSimpleTextMessage message = new TMSSimpleTextMessage();
        // five bits of sequence number, two of extension
        message.setSequenceNumber((byte) 0x14);
        message.setSequenceNumberExt((byte) 0x02);
        message.setMessageText("\r\nhello radio");
        message.setAcknowledgementRequired(true);

        byte[] data = message.render();
        // The first two bytes are a big-endian count of the bytes that follow, so the total length
        // minus 2 must equal them.
        assertEquals(data.length - 2, ((data[0] & 0xFF) << 8) | (data[1] & 0xFF));

        TMSMessage parsed = TMSMessage.createMessage(data, LOCAL, LOCAL);
        assertTrue(parsed instanceof TMSSimpleTextMessage);
        TMSSimpleTextMessage text = (TMSSimpleTextMessage) parsed;
        assertEquals("\r\nhello radio", text.getMessageText());
        assertEquals(0x14, text.getSequenceNumber());
        assertEquals(0x02, text.getSequenceNumberExt());
        assertEquals(4, text.getEncoding());
        assertTrue(text.isAcknowledgementRequired());
        // The request ID joins the extension as the high byte with the sequence number as the low
        // byte: (0x02 << 8) | 0x14 = 0x0214.
        assertEquals(0x0214, text.getRequestId());
    }

    @Test
    public void acknowledgementSuccessIsInvertedAckBit() throws Exception {
        TMSAcknowledgementMessage ack = new TMSAcknowledgementMessage();
        ack.setSuccess(true);
        ack.setSequenceNumber((byte) 0x05);
        ack.setSequenceNumberExt((byte) 0x01);
        // A successful acknowledgement is rendered with the acknowledgement-required bit clear.
        // Setting success to false sets that bit, as checked at the end of this test.
        assertFalse(ack.getFirstHeader().isAcknowledgementRequired());

        TMSAcknowledgementMessage parsed = (TMSAcknowledgementMessage) TMSMessage.createMessage(ack.render(), LOCAL, LOCAL);
        assertTrue(parsed.isSuccess());
        assertEquals(0x0105, parsed.getRequestId());

        ack.setSuccess(false);
        parsed = (TMSAcknowledgementMessage) TMSMessage.createMessage(ack.render(), LOCAL, LOCAL);
        assertFalse(parsed.isSuccess());
        assertTrue(parsed.getFirstHeader().isAcknowledgementRequired());
    }

    @Test
    public void serviceAvailabilityAndUnknownTypes() throws Exception {
        TMSServiceAvailabilityMessage availability = new TMSServiceAvailabilityMessage();
        availability.setDevice((byte) 0x0B);
        TMSServiceAvailabilityMessage parsed =
                (TMSServiceAvailabilityMessage) TMSMessage.createMessage(availability.render(), LOCAL, LOCAL);
        // Only low bits of the device survive the round trip: 0x0B comes back as 3.
        assertEquals(3, parsed.getDevice());

        // Type 0x07 has no dedicated class, so it parses to TMSUnknownMessage. That message keeps
        // the whole input, length prefix included.
        byte[] unknown = {0, 1, 0x07, 0};
        TMSMessage message = TMSMessage.createMessage(unknown, LOCAL, LOCAL);
        assertTrue(message instanceof TMSUnknownMessage);
        assertArrayEquals(unknown, ((TMSUnknownMessage) message).getData());
        // The dump shows the raw bytes as one hex string.
        assertTrue(message.dump().contains("Data: 0x00010700"));
    }

    @Test(expected = MessageParseException.class)
    public void truncatedBufferFailsToParse() throws Exception {
        // the first header says a sub-header follows, but the buffer ends
        TMSMessage.createMessage(new byte[]{0, 2, (byte) 0x80, 0}, LOCAL, LOCAL);
    }

    @Test
    public void caiNetworkAddresses() throws Exception {
        CAINetwork.setNetworkID((byte) 127);
        Inet4Address radio = CAINetwork.getAddressByRadioID(0x010203);
        // With network 127, radio ID 0x010203 spreads its three bytes over the last three octets,
        // giving 127.1.2.3. getIdByAddress reverses this.
        assertEquals("/127.1.2.3", radio.toString());
        assertEquals(0x010203, CAINetwork.getIdByAddress(radio));

        // Type 0 puts the address on first octet 0xE1, types 5 and 6 use 14 and 13, and type 1
        // uses the configured network ID. getSenderTypeByCai maps these first octets back to the
        // types.
        assertEquals((byte) 0xE1, CAINetwork.getAdressByRadioIdAndType(2, 0).getAddress()[0]);
        assertEquals(14, CAINetwork.getAdressByRadioIdAndType(2, 5).getAddress()[0]);
        assertEquals(13, CAINetwork.getAdressByRadioIdAndType(2, 6).getAddress()[0]);
        assertEquals(127, CAINetwork.getAdressByRadioIdAndType(2, 1).getAddress()[0]);
        assertEquals(5, CAINetwork.getSenderTypeByCai(14));
        assertEquals(6, CAINetwork.getSenderTypeByCai(13));
        assertEquals(1, CAINetwork.getSenderTypeByCai(127));
        // a sender on the group network is a group
        assertEquals(0, CAINetwork.getSenderTypeByCai(CAINetwork.getCaiByAddress(CAINetwork.getAdressByRadioIdAndType(2, 0))));

        // only the low four bits of the second octet count for an incoming sender
        Inet4Address income = (Inet4Address) InetAddress.getByAddress(new byte[]{127, (byte) 0xF1, 2, 3});
        // 0xF1 in the second octet keeps only its low nibble 1, so the ID is 0x010203.
        assertEquals(0x010203, CAINetwork.getIdByAdressIncome(income));
    }
}
