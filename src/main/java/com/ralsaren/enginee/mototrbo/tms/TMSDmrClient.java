/*
 * Receives datagrams on a port and parses each one as a TMSDmrTextMessage. It copies only the
 * received length and stamps sender and recipient endpoints from the datagram and the local
 * socket. Unlike TMSClient, it builds no outgoing messages and attaches no automatic
 * acknowledgement; callers work through getObservable and getObserver.
 */
package com.ralsaren.enginee.mototrbo.tms;

import com.ralsaren.enginee.MessageParseException;
import com.ralsaren.enginee.UDPClientBase;
import com.ralsaren.enginee.mototrbo.tms.messages.TMSDmrTextMessage;
import com.ralsaren.enginee.mototrbo.utils.CAINetwork;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Observer;
import rx.functions.Func1;

public class TMSDmrClient extends UDPClientBase<TMSDmrTextMessage> {

    public TMSDmrClient(int caiNetworkId, int port) {
        super(port);
        // The network id is set through a static call on CAINetwork rather than on this instance.
        CAINetwork.setNetworkID((byte) caiNetworkId);
    }

    @Override
    protected Observable.Transformer<DatagramPacket, TMSDmrTextMessage> createTransformer() {
        Observable.Transformer<DatagramPacket, TMSDmrTextMessage> transformer = new Observable.Transformer<DatagramPacket, TMSDmrTextMessage>() {
            @Override
            public Observable<TMSDmrTextMessage> call(Observable<DatagramPacket> datagramPacketObservable) {
                Observable<TMSDmrTextMessage> messageObservable = datagramPacketObservable.map(new Func1<DatagramPacket, TMSDmrTextMessage>() {
                    @Override
                    public TMSDmrTextMessage call(DatagramPacket receivePacket) {
                        InetSocketAddress senderSocketAddress = (InetSocketAddress) receivePacket.getSocketAddress();
                        TMSDmrTextMessage message = null;
                        try {
                            // No type dispatch happens here: every datagram goes straight to the
                            // TMSDmrTextMessage constructor.
                            message = new TMSDmrTextMessage(
                                    Arrays.copyOfRange(receivePacket.getData(), 0, receivePacket.getLength()),
                                    senderSocketAddress.getAddress(), getLocalSocketAddress().getAddress());
                            message.setSender(senderSocketAddress.getAddress());
                            message.setRecipient(getLocalSocketAddress().getAddress());
                            message.setSenderEndPoint(senderSocketAddress);
                            message.setRecipientEndPoint(getLocalSocketAddress());
                        } catch (MessageParseException e) {
                            // A datagram that fails to parse is logged at debug level and becomes
                            // null.
                            LoggerFactory.getLogger(TMSDmrClient.class).debug("", e);
                        }
                        return message;
                    }
                });
                return messageObservable;
            }
        };
        return transformer;
    }

    @Override
    public Observable<TMSDmrTextMessage> getObservable() {
        return super.getObservable();
    }

    @Override
    public Observer<TMSDmrTextMessage> getObserver() {
        return super.getObserver();
    }
}
