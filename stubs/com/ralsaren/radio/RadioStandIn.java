package com.ralsaren.radio;

import com.ralsaren.enginee.MessageParseException;
import com.ralsaren.enginee.mototrbo.tms.TMSMessage;
import com.ralsaren.enginee.mototrbo.tms.messages.TMSAcknowledgementMessage;
import com.ralsaren.enginee.mototrbo.tms.messages.TMSDmrTextMessage;
import com.ralsaren.enginee.mototrbo.tms.messages.TMSSimpleTextMessage;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for a two-way radio (a device): a UDP peer bound with address reuse to its own
 * loopback address (radio 2 on 127.0.0.2 with CAI network 127) on the TMS port. It acknowledges
 * each TMS text it receives with the same sequence bytes, and sends texts to the app.
 */
public class RadioStandIn implements Closeable {

    private final DatagramSocket mSocket;
    private final BlockingQueue<TMSSimpleTextMessage> mReceivedTexts = new LinkedBlockingQueue<>();
    private final BlockingQueue<TMSAcknowledgementMessage> mReceivedAcknowledgements = new LinkedBlockingQueue<>();
    private volatile boolean mAcknowledgeSuccess = true;
    private final Thread mReceiver;

    public RadioStandIn(InetAddress address, int tmsPort) throws IOException {
        mSocket = new DatagramSocket(null);
        mSocket.setReuseAddress(true);
        mSocket.bind(new InetSocketAddress(address, tmsPort));
        mReceiver = new Thread(this::receive, "radio " + address.getHostAddress());
        mReceiver.setDaemon(true);
        mReceiver.start();
    }

    /** Whether the acknowledgements this radio sends say success (the default) or failure. */
    public void setAcknowledgeSuccess(boolean success) {
        mAcknowledgeSuccess = success;
    }

    /** Texts received from the app, in order. */
    public BlockingQueue<TMSSimpleTextMessage> getReceivedTexts() {
        return mReceivedTexts;
    }

    /** Acknowledgements received from the app, in order. */
    public BlockingQueue<TMSAcknowledgementMessage> getReceivedAcknowledgements() {
        return mReceivedAcknowledgements;
    }

    /** Sends a TMS text that asks for an acknowledgement, with a 5-bit sequence number. */
    public void sendText(SocketAddress app, int sequenceNumber, String text) throws IOException {
        TMSSimpleTextMessage message = new TMSSimpleTextMessage();
        message.setSequenceNumber((byte) sequenceNumber);
        message.setMessageText("\r\n" + text);
        message.setAcknowledgementRequired(true);
        send(message.render(), app);
    }

    /** Sends a DMR text (UTF-16BE, no headers) from this radio's address to the app's DMR port. */
    public void sendDmrText(InetSocketAddress appDmr, String text) throws IOException {
        TMSDmrTextMessage message = new TMSDmrTextMessage();
        message.setMessageText(text);
        byte[] data = message.render();
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(mSocket.getLocalAddress(), 0))) {
            socket.send(new DatagramPacket(data, data.length, appDmr));
        }
    }

    private void send(byte[] data, SocketAddress to) throws IOException {
        mSocket.send(new DatagramPacket(data, data.length, to));
    }

    private void receive() {
        byte[] buffer = new byte[65507];
        while (!mSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                mSocket.receive(packet);
                TMSMessage message = TMSMessage.createMessage(Arrays.copyOf(packet.getData(), packet.getLength()),
                        packet.getAddress(), mSocket.getLocalAddress());
                if (message instanceof TMSSimpleTextMessage) {
                    TMSSimpleTextMessage text = (TMSSimpleTextMessage) message;
                    mReceivedTexts.add(text);
                    if (text.isAcknowledgementRequired()) {
                        TMSAcknowledgementMessage ack = new TMSAcknowledgementMessage();
                        ack.setSuccess(mAcknowledgeSuccess);
                        ack.setSequenceNumber(text.getSequenceNumber());
                        ack.setSequenceNumberExt(text.getSequenceNumberExt());
                        send(ack.render(), packet.getSocketAddress());
                    }
                } else if (message instanceof TMSAcknowledgementMessage) {
                    mReceivedAcknowledgements.add((TMSAcknowledgementMessage) message);
                }
            } catch (IOException | MessageParseException e) {
                if (!mSocket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void close() {
        mSocket.close();
        try {
            mReceiver.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
