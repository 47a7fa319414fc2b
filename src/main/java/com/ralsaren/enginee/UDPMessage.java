/*
 * Carries a message's addressing: the sender and recipient host addresses, plus separate end
 * points that include ports. Subclasses supply the wire bytes, the protocol number and the request
 * id. UDPClientBase sends to getRecipientEndPoint(), so that end point must be set on every
 * outgoing message. dump() builds a short text summary for logs.
 */
package com.ralsaren.enginee;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Base of every message sent or received over UDP: who sent it, who gets it, and its wire form.
 */
public abstract class UDPMessage {
    private InetAddress m_sender;
    private InetAddress m_recipient;
    private InetSocketAddress m_senderEndPoint;
    private InetSocketAddress m_recipientEndPoint;

    /**
     * For messages built locally. All four addresses start null until they are set.
     */
    protected UDPMessage() {
    }

    /**
     * Only the two addresses are stored here. The buffer is not read, so parsing and throwing
     * MessageParseException fall to subclasses. The end points stay null until set.
     */
    public UDPMessage(byte[] buffer, InetAddress sender, InetAddress recipient) throws MessageParseException {
        m_sender = sender;
        m_recipient = recipient;
    }

    public abstract byte[] render() throws IOException;

    public abstract int getProtocol();

    public abstract long getRequestId();

    public InetAddress getSender() {
        return m_sender;
    }

    public void setSender(InetAddress value) {
        m_sender = value;
    }

    public InetAddress getRecipient() {
        return m_recipient;
    }

    public void setRecipient(InetAddress value) {
        m_recipient = value;
    }

    public InetSocketAddress getSenderEndPoint() {
        return m_senderEndPoint;
    }

    public void setSenderEndPoint(InetSocketAddress value) {
        m_senderEndPoint = value;
    }

    public InetSocketAddress getRecipientEndPoint() {
        return m_recipientEndPoint;
    }

    public void setRecipientEndPoint(InetSocketAddress value) {
        m_recipientEndPoint = value;
    }

    public String dump() {
        StringBuilder sb = new StringBuilder();
        sb.append("Type: ").append(getClass().getSimpleName()).append("\n");
        sb.append("Sender: ").append(getSenderEndPoint() != null ? getSenderEndPoint() : getSender()).append("\n");
        sb.append("Recipient: ").append(getRecipientEndPoint() != null ? getRecipientEndPoint() : getRecipient()).append("\n");
        sb.append("Protocol: ").append(getProtocol()).append("\n");
        sb.append("RequestId: ").append(getRequestId()).append("\n");
        return sb.toString();
    }
}
