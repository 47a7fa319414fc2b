/*
 * Base for TMS messages. It parses a datagram into a first header, an optional UTF-16LE address, a
 * chain of extension sub headers and, when a subclass allows, a text payload, and renders them
 * back in the same order. Bytes 0-1 carry a big-endian length of everything after them; parsing
 * skips them and render fills them in last. createMessage reads the type bits of byte 2 to pick
 * which subclass parses the buffer.
 */
package com.ralsaren.enginee.mototrbo.tms;

import com.ralsaren.enginee.MessageParseException;
import com.ralsaren.enginee.UDPMessage;
import com.ralsaren.enginee.mototrbo.Header;
import com.ralsaren.enginee.mototrbo.SubHeader;
import com.ralsaren.enginee.mototrbo.tms.messages.TMSAcknowledgementMessage;
import com.ralsaren.enginee.mototrbo.tms.messages.TMSServiceAvailabilityMessage;
import com.ralsaren.enginee.mototrbo.tms.messages.TMSSimpleTextMessage;
import com.ralsaren.enginee.mototrbo.tms.messages.TMSUnknownMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class TMSMessage extends UDPMessage {
    private TMSFirstHead m_firstHead;
    private List<SubHeader> m_subHeaders;
    private String m_address = "";
    private TMSPayload m_payload;

    protected TMSMessage() {
        m_firstHead = new TMSFirstHead((byte) 0);
        m_subHeaders = new ArrayList<>();
    }

    /**
     * The layout is [len hi][len lo][first header][address byte count][address bytes][sub
     * headers...][payload to end]. Any failure, such as a buffer too short for its declared
     * address or header chain, becomes a MessageParseException.
     */
    public TMSMessage(byte[] buffer, InetAddress sender, InetAddress recipient) throws MessageParseException {
        super(buffer, sender, recipient);


        int j = 2;
        try {
            m_firstHead = new TMSFirstHead(buffer[j++]);

            // The length byte is read unsigned, as render() writes it.
            int addressSize = buffer[j++] & 0xFF;
            if (addressSize > 0) {
                // The assignment inside copyOfRange moves j past the address, so the sub headers
                // are read right after it.
                m_address = new String(Arrays.copyOfRange(buffer, j, j = j + addressSize), Charset.forName("UTF-16LE"));
            }
            m_subHeaders = new ArrayList<>();
            Header header = m_firstHead;
            // Each header's top bit says whether another follows, so the loop starts from the
            // first header and stops at the first byte with that bit clear.
            while (header.isExtentionsExists()) {
                header = new SubHeader(buffer[j++]);
                m_subHeaders.add((SubHeader) header);
            }

            // Subclasses opt in by overriding isAllowPayload, and the payload then takes every
            // byte after the last sub header.
            if (isAllowPayload())
                m_payload = new TMSPayload(buffer, j);

        } catch (Exception e) {
            throw new MessageParseException(e);
        }
    }

    @Override
    public byte[] render() throws IOException {
        // Walking backwards avoids index shifts on removal. Each pass sets bit 7 on every sub
        // header except the last, then drops the last one if it is zero; this repeats, so trailing
        // empty sub headers are stripped. For example, with [0x05, 0x00], index 1 is zero and
        // removed, then index 0 becomes last and keeps 0x05 with bit 7 clear. The message's own
        // list is changed.
        for (int i = m_subHeaders.size() - 1; i >= 0; i--) {
            m_subHeaders.get(i).setExtentionsExists(i < m_subHeaders.size() - 1);

            if (m_subHeaders.get(i).getData() == 0) {
                m_subHeaders.remove(i);
            }
        }
        // The first header's bit 7 is set only when sub headers remain after that pruning.
        m_firstHead.setExtentionsExists(m_subHeaders.size() > 0);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(0); // First byte of size
        stream.write(0); // Second byte of size

        stream.write(getFirstHeader().getData());

        if (m_address != null && !m_address.equals("")) {
            byte[] buff = Charset.forName("UTF-16LE").encode(m_address).array();
            // The address length is a byte count, not a character count, and it is written as a
            // single byte.
            stream.write((byte) buff.length);
            stream.write(buff, 0, buff.length);
        } else {
            stream.write(0);
        }

        for (SubHeader subheader : m_subHeaders) {
            stream.write(subheader.getData());
        }
        if (m_payload != null) {
            byte[] buff = m_payload.render();
            stream.write(buff, 0, buff.length);
        }
        byte[] buffer = stream.toByteArray();
        // The length excludes the two length bytes, so a 9-byte buffer stores 7 as 0x00, 0x07.
        short len = (short) (buffer.length - 2);
        buffer[0] = (byte) ((len >> 8) & 0xFF);
        buffer[1] = (byte) (len & 0xFF);
        return buffer;
    }

    public static TMSMessage createMessage(byte[] buffer, InetAddress sender, InetAddress receiver) throws MessageParseException {
        // Only byte 2 is read to pick the subclass; each constructor then parses the whole buffer
        // again. A buffer too short to hold it fails to parse like any other.
        if (buffer.length < 3) {
            throw new MessageParseException(new ArrayIndexOutOfBoundsException(buffer.length));
        }
        TMSFirstHead firstHead = new TMSFirstHead(buffer[2]);
        TMSMessage message;
        // Types 0x10 and 0x1F both carry the system bit. Any type without its own class, including
        // TMSContact, becomes a TMSUnknownMessage.
        switch (firstHead.getType()) {
            case TMSMessageTypes.TMSSimpleText:
                message = new TMSSimpleTextMessage(buffer, sender, receiver);
                break;
            case TMSMessageTypes.TMSServiceAvailability:
                message = new TMSServiceAvailabilityMessage(buffer, sender, receiver);
                break;
            case TMSMessageTypes.TMSAcknowledgement:
                message = new TMSAcknowledgementMessage(buffer, sender, receiver);
                break;
            default:
                message = new TMSUnknownMessage(buffer, sender, receiver);
                break;
        }
        return message;
    }


    public TMSFirstHead getFirstHeader() {
        return m_firstHead;
    }

    public List<SubHeader> getSubHeaders() {
        return m_subHeaders;
    }

    public TMSPayload getPayload() {
        return m_payload;
    }

    public void setPayload(TMSPayload value) {
        m_payload = value;
    }

    protected boolean isAllowPayload() {
        return false;
    }

    @Override
    public int getProtocol() {
        // TMS protocol id
        return 4;
    }

    public String getAddress() {
        return m_address;
    }

    public void setAddress(String value) {
        m_address = value;
    }

    public boolean isAcknowledgementRequired() {
        return m_firstHead.isAcknowledgementRequired();
    }

    public boolean isSystem() {
        return m_firstHead.isSystem();
    }

    public byte getMessageType() {
        return m_firstHead.getType();
    }

    @Override
    public String dump() {
        StringBuilder sb = new StringBuilder();

        sb.append(super.dump());
        sb.append("Address: ").append(getAddress()).append("\n");
        sb.append("AcknowledgementRequired: ").append(isAcknowledgementRequired()).append("\n");
        sb.append("System: ").append(isSystem()).append("\n");
        sb.append("MessageType: ").append(TMSMessageTypes.getName(getMessageType())).append("\n");

        return sb.toString();
    }
}
