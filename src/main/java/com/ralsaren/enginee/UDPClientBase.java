/*
 * Binds a UDP socket with address reuse in start(). A daemon thread then receives into a new
 * buffer for each datagram and pushes every packet into a subject. Subscribers see the subclass's
 * transformer output with null results dropped. Outgoing messages go through the observer: each
 * onNext renders the message and sends it through the current socket, and any failure is only
 * logged. stop() closes the socket, which ends the receive loop, then waits up to a second for the
 * thread to finish.
 */
package com.ralsaren.enginee;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

import rx.Observable;
import rx.Observer;
import rx.subjects.PublishSubject;

/**
 * UDP endpoint on one port: received datagrams come out of getObservable() as messages made by
 * the subclass's transformer; messages handed to getObserver() are rendered and sent to their
 * recipient end point.
 */
public abstract class UDPClientBase<T extends UDPMessage> {
    private static final Logger LOG = LoggerFactory.getLogger(UDPClientBase.class);
    /**
     * 65507 is the largest UDP payload over IPv4: 65535 less the 8-byte UDP header and the 20-byte
     * IP header. A buffer this size can hold any datagram whole.
     */
    private static final int C_BUFFER_SIZE = 65507;

    private final int m_port;
    /**
     * A PublishSubject does not buffer, so packets that arrive while nothing is subscribed are
     * lost.
     */
    private final PublishSubject<DatagramPacket> m_packets = PublishSubject.create();
    private final Observable<T> m_observable;
    private final Observer<T> m_observer;
    /**
     * Written by start() and read by send(), stop() and getLocalSocketAddress(), possibly on other
     * threads. volatile makes each newly bound socket visible to them.
     */
    private volatile DatagramSocket m_socket;
    private Thread m_receiver;

    public UDPClientBase(int port) {
        m_port = port;
        // share() lets all subscribers use a single transformer chain, which stays connected to
        // the subject only while at least one subscriber exists. The filter drops packets the
        // transformer maps to null.
        m_observable = m_packets.compose(createTransformer()).filter(message -> message != null).share();
        m_observer = new Observer<T>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Errors sent into the observer are only logged. The socket stays open and sending
                // continues.
                LOG.error("", e);
            }

            @Override
            public void onNext(T message) {
                send(message);
            }
        };
    }

    protected abstract Observable.Transformer<DatagramPacket, T> createTransformer();

    public Observable<T> getObservable() {
        return m_observable;
    }

    public Observer<T> getObserver() {
        return m_observer;
    }

    public void start() throws SocketException {
        // The socket is created unbound so that address reuse can be switched on before bind,
        // because the setting must be in place before binding to take effect.
        final DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(m_port));
        m_socket = socket;
        Thread receiver = new Thread(() -> {
            while (!socket.isClosed()) {
                // A new buffer is made for every packet because the packet object is handed to
                // subscribers. Reusing one buffer would overwrite data they may still hold.
                DatagramPacket packet = new DatagramPacket(new byte[C_BUFFER_SIZE], C_BUFFER_SIZE);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    // Closing the socket in stop() makes receive throw. That exception is expected
                    // and not logged, and the loop condition then ends the thread. While the
                    // socket is open, an error is logged and the loop simply receives again.
                    if (!socket.isClosed()) {
                        LOG.error("", e);
                    }
                    continue;
                }
                m_packets.onNext(packet);
            }
        }, getClass().getSimpleName() + ":" + m_port);
        // As a daemon, the receiver never keeps the JVM alive on its own.
        receiver.setDaemon(true);
        receiver.start();
        m_receiver = receiver;
    }

    public void stop() {
        DatagramSocket socket = m_socket;
        if (socket != null) {
            socket.close();
        }
        // the socket lets go of its port only once the receiving thread has left receive()
        Thread receiver = m_receiver;
        // The join is skipped when stop() runs on the receiver thread itself, for example from a
        // subscriber reacting to a packet. Otherwise the thread would wait on itself for the full
        // second.
        if (receiver != null && receiver != Thread.currentThread()) {
            try {
                receiver.join(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    public InetSocketAddress getLocalSocketAddress() {
        DatagramSocket socket = m_socket;
        // Before start(), this reports the wildcard address with the configured port.
        return socket != null ? (InetSocketAddress) socket.getLocalSocketAddress() : new InetSocketAddress(m_port);
    }

    /**
     * Render errors, send errors and a socket that was never started all end in the catch below.
     * They are logged, the message is dropped, and nothing reaches the caller.
     */
    private void send(T message) {
        DatagramSocket socket = m_socket;
        try {
            byte[] data = message.render();
            socket.send(new DatagramPacket(data, data.length, message.getRecipientEndPoint()));
        } catch (Exception e) {
            LOG.error("Unable to send " + message.getClass().getSimpleName(), e);
        }
    }
}
