/*
 * Sends and receives text messages over UDP. Each incoming datagram is parsed into a TMSMessage by
 * the transformer. The constructor chains a pipeline on the received stream that answers every
 * message whose first header asks for acknowledgement, handing a TMSAcknowledgementMessage to the
 * client's own observer. The constructTMSMessage overloads build an outgoing text message lazily
 * on a new thread, resolving the radio's address through CAINetwork; they emit the message but do
 * not send it. Both directions take endpoints and the port number from the client's local socket
 * address.
 */
package com.ralsaren.enginee.mototrbo.tms;

import com.ralsaren.enginee.MessageParseException;
import com.ralsaren.enginee.UDPClientBase;
import com.ralsaren.enginee.mototrbo.tms.messages.TMSAcknowledgementMessage;
import com.ralsaren.enginee.mototrbo.tms.messages.TMSSimpleTextMessage;
import com.ralsaren.enginee.mototrbo.utils.CAINetwork;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class TMSClient extends UDPClientBase<TMSMessage> {

    /**
     * The network id goes through a static call on CAINetwork rather than into this instance. The
     * subscription is made here in the constructor, so acknowledgements are produced for as long
     * as the client's observable emits.
     */
    public TMSClient(int caiNetworkId, int port) {
        super(port);
        CAINetwork.setNetworkID((byte) caiNetworkId);
        // Only messages with the acknowledgement bit (0x40) set in their first header pass on to
        // be answered.
        getObservable()
                .filter(new Func1<TMSMessage, Boolean>() {
                    @Override
                    public Boolean call(TMSMessage tmsMessage) {
                        return tmsMessage.getFirstHeader().isAcknowledgementRequired();
                    }
                })
                .map(new Func1<TMSMessage, TMSMessage>() {
                    @Override
                    public TMSMessage call(TMSMessage tmsMessage) {
                        // The reply is addressed to the incoming message's sender and sender
                        // endpoint and is always marked as successful.
                        TMSAcknowledgementMessage acknowledgementMessage = new TMSAcknowledgementMessage();
                        acknowledgementMessage.setSender(tmsMessage.getSender());
                        acknowledgementMessage.setRecipient(tmsMessage.getSender());
                        acknowledgementMessage.setSenderEndPoint(tmsMessage.getSenderEndPoint());
                        acknowledgementMessage.setRecipientEndPoint(tmsMessage.getSenderEndPoint());
                        acknowledgementMessage.setSuccess(true);
                        // The request id is cut to 16 bits and split into two bytes: 0x1234 gives
                        // sequence number 0x34 and extension 0x12, and any bits above 16 are
                        // dropped.
                        short requestId = (short) tmsMessage.getRequestId();
                        byte lowerByte = (byte) (requestId & 0x00FF);
                        byte higherByte = (byte) ((requestId >> 8) & 0x00FF);
                        acknowledgementMessage.setSequenceNumber(lowerByte);
                        acknowledgementMessage.setSequenceNumberExt(higherByte);
                        return acknowledgementMessage;
                    }
                })
                .subscribe(getObserver());
    }

    @Override
    protected Observable.Transformer<DatagramPacket, TMSMessage> createTransformer() {
        Observable.Transformer<DatagramPacket, TMSMessage> transformer = new Observable.Transformer<DatagramPacket, TMSMessage>() {
            @Override
            public Observable<TMSMessage> call(Observable<DatagramPacket> datagramPacketObservable) {
                // Each datagram is copied only up to getLength(), because the packet's backing
                // array can be longer than what was received. The parsed message's endpoints are
                // then set to the datagram's source and to this client's local socket.
                Observable<TMSMessage> messageObservable = datagramPacketObservable.map(new Func1<DatagramPacket, TMSMessage>() {
                    @Override
                    public TMSMessage call(DatagramPacket receivePacket) {
                        InetSocketAddress senderSocketAddress = (InetSocketAddress) receivePacket.getSocketAddress();
                        TMSMessage message = null;
                        try {
                            message = TMSMessage.createMessage(
                                    Arrays.copyOfRange(receivePacket.getData(), 0, receivePacket.getLength()),
                                    senderSocketAddress.getAddress(), getLocalSocketAddress().getAddress());
                            message.setSender(senderSocketAddress.getAddress());
                            message.setRecipient(getLocalSocketAddress().getAddress());
                            message.setSenderEndPoint(senderSocketAddress);
                            message.setRecipientEndPoint(getLocalSocketAddress());
                        } catch (MessageParseException e) {
                            // A datagram that fails to parse is logged and mapped to null, which
                            // the base client drops.
                            LoggerFactory.getLogger(TMSClient.class).debug("", e);
                        }
                        return message;
                    }
                });
                return messageObservable;
            }
        };
        return transformer;
    }

    public Observable<TMSMessage> constructTMSMessage(final short requestId, final int radioId, final String text) {
        // Nothing is built until subscription, and each subscriber gets its own message, built on
        // a fresh thread from subscribeOn below.
        Observable<TMSMessage> observable = Observable.create(new Observable.OnSubscribe<TMSMessage>() {

            @Override
            public void call(Subscriber<? super TMSMessage> subscriber) {

                // If the radio id can't be mapped to an address, the error goes to the subscriber
                // and no message is emitted.
                final Inet4Address radioIp;
                try {
                    radioIp = CAINetwork.getAddressByRadioID(radioId);
                } catch (UnknownHostException e) {
                    subscriber.onError(e);
                    return;
                }

                InetSocketAddress sender = getLocalSocketAddress();
                // The radio is addressed on the same port number this client listens on.
                InetSocketAddress reciever = new InetSocketAddress(radioIp, getLocalSocketAddress().getPort());

                final TMSSimpleTextMessage tmsTextMessage = new TMSSimpleTextMessage();
                tmsTextMessage.setRecipientEndPoint(reciever);
                tmsTextMessage.setRecipient(reciever.getAddress());
                tmsTextMessage.setSenderEndPoint(sender);
                tmsTextMessage.setSender(sender.getAddress());

                // This uses the same byte split as the acknowledgement: requestId 0x0102 gives
                // sequence number 0x02 and extension 0x01.
                byte lowerByte = (byte) (requestId & 0x00FF);
                byte higherByte = (byte) ((requestId >> 8) & 0x00FF);
                tmsTextMessage.setSequenceNumber(lowerByte);
                tmsTextMessage.setSequenceNumberExt(higherByte);
                // The text is always prefixed with a CR LF pair before being stored.
                tmsTextMessage.setMessageText("\r\n" + text);
                // This sets only bit 0x40 of the first header and leaves its other bits as they
                // were.
                tmsTextMessage.getFirstHeader().setAcknowledgementRequired(true);

                Logger LOG = LoggerFactory.getLogger(TMSClient.class);
                LOG.debug("Request ID = " + tmsTextMessage.getRequestId());

                subscriber.onNext(tmsTextMessage);
            }
        });
        return observable.subscribeOn(Schedulers.newThread());
    }


    /**
     * Works like the three-argument overload, except that the radio's address is resolved from
     * both its id and its type.
     */
    public Observable<TMSMessage> constructTMSMessage(final short requestId, final int radioId, final int radioType, final String text) {
        Observable<TMSMessage> observable = Observable.create(new Observable.OnSubscribe<TMSMessage>() {

            @Override
            public void call(Subscriber<? super TMSMessage> subscriber) {

                final Inet4Address radioIp;
                try {
                    radioIp = CAINetwork.getAdressByRadioIdAndType(radioId, radioType);
                } catch (UnknownHostException e) {
                    subscriber.onError(e);
                    return;
                }


                InetSocketAddress sender = getLocalSocketAddress();
                InetSocketAddress reciever = new InetSocketAddress(radioIp, getLocalSocketAddress().getPort());

                final TMSSimpleTextMessage tmsTextMessage = new TMSSimpleTextMessage();
                tmsTextMessage.setRecipientEndPoint(reciever);
                tmsTextMessage.setRecipient(reciever.getAddress());
                tmsTextMessage.setSenderEndPoint(sender);
                tmsTextMessage.setSender(sender.getAddress());

                byte lowerByte = (byte) (requestId & 0x00FF);
                byte higherByte = (byte) ((requestId >> 8) & 0x00FF);
                tmsTextMessage.setSequenceNumber(lowerByte);
                tmsTextMessage.setSequenceNumberExt(higherByte);
                tmsTextMessage.setMessageText("\r\n" + text);
                tmsTextMessage.getFirstHeader().setAcknowledgementRequired(true);

                Logger LOG = LoggerFactory.getLogger(TMSClient.class);
                LOG.debug("Request ID = " + tmsTextMessage.getRequestId());

                subscriber.onNext(tmsTextMessage);
            }
        });
        return observable.subscribeOn(Schedulers.newThread());
    }

    /**
     * Both overrides only delegate to the base class.
     */
    @Override
    public Observable<TMSMessage> getObservable() {
        return super.getObservable();
    }

    @Override
    public Observer<TMSMessage> getObserver() {
        return super.getObserver();
    }
}
