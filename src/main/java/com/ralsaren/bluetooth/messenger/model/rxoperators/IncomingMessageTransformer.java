/*
 * Turns incoming TMS simple-text messages into stored TextMessage rows and drops every other
 * message type. Each text is keyed by sender and request id against a set that is shared across
 * all items of every stream this instance transforms. On first sight, the sender's radio is looked
 * up or created, the message is saved, and a TextMessageIncomeEvent is posted. The set is emptied
 * by the first message arriving 60 seconds or more after the last clearing, so repeats are caught
 * only inside one window.
 */
package com.ralsaren.bluetooth.messenger.model.rxoperators;

import com.ralsaren.bluetooth.messenger.eventbus.RxBus;
import com.ralsaren.bluetooth.messenger.eventbus.events.TextMessageIncomeEvent;
import com.ralsaren.bluetooth.messenger.model.dao.Radio;
import com.ralsaren.bluetooth.messenger.model.dao.TextMessage;
import com.ralsaren.bluetooth.messenger.model.util.DatabaseContstants;
import com.ralsaren.bluetooth.messenger.model.util.DatabaseHelper;
import com.ralsaren.enginee.mototrbo.tms.TMSMessage;
import com.ralsaren.enginee.mototrbo.tms.messages.TMSSimpleTextMessage;
import com.ralsaren.enginee.mototrbo.utils.CAINetwork;

import java.net.Inet4Address;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.LoggerFactory;

import rx.Observable;

public class IncomingMessageTransformer implements Observable.Transformer<TMSMessage, TextMessage> {

    private static final int MAX_SIZE = 5;
    /**
     * Window length in milliseconds: 60 * 1000 = 60000, one minute.
     */
    private static final long FILTER_TIME = 60 * 1000L;
    private final DatabaseHelper mDatabaseHelper;
    private Set<Long> mFilter = new LinkedHashSet<>();

    /**
     * Sender and request-id pairs seen in the current window.
     */
    private Set<IncomingObject> mIncomingFilter = new LinkedHashSet<>();

    /**
     * Epoch milliseconds of the last clearing; 0 means none yet, so the first message starts the
     * window.
     */
    private long mLastUpdatedTime = 0L;

    public IncomingMessageTransformer(DatabaseHelper databaseHelper) {
        mDatabaseHelper = databaseHelper;
    }


    @Override
    public Observable<TextMessage> call(Observable<TMSMessage> tmsMessageObservable) {
        return tmsMessageObservable
                .filter(tmsMessage -> tmsMessage instanceof TMSSimpleTextMessage)
                .map(tmsMessage -> {
                    // The cast holds because the filter above lets only TMSSimpleTextMessage
                    // through.
                    TMSSimpleTextMessage tmsSimpleTextMessage = (TMSSimpleTextMessage) tmsMessage;
                    // A sender address other than IPv4 makes this cast throw and errors the
                    // stream.
                    Inet4Address address = (Inet4Address) tmsSimpleTextMessage.getSender();
                    int cai = CAINetwork.getCaiByAddress(address);
                    int senderType = CAINetwork.getSenderTypeByCai(cai);
                    long id = CAINetwork.getIdByAddress(address);
                    // Narrowed to int, the width request ids are stored and looked up with.
                    Integer requestId = (int) tmsMessage.getRequestId();
                    String text = tmsSimpleTextMessage.getMessageText().trim();

                    // Built before the duplicate check from the sender id, its decimal text and
                    // its type, the trimmed text, the current time, MSG_NO_STATUS and the request
                    // id; the dialog name is set below.
                    TextMessage textMessage = new TextMessage(null
                            , false
                            , id
                            , String.valueOf(id)
                            , senderType
                            , null
                            , null
                            , id
                            , String.valueOf(id)
                            , senderType
                            , ""
                            , text
                            , new Date()
                            , false, DatabaseContstants.MSG_NO_STATUS, null, requestId, null, id);
                    LoggerFactory.getLogger(IncomingMessageTransformer.class).debug(" above filtering new sqId = "
                            + tmsSimpleTextMessage.getSequenceNumber() +
                            " request id = " +
                            requestId);
                    // Runs before the lookup, so a repeat arriving after the window has expired
                    // counts as new.
                    timeCheckIncommingMessage();
                    // The pair is keyed on sender and request id together, so two radios using the
                    // same request id both get through.
                    if (isUnique(id, requestId)) {

                        Radio radio = mDatabaseHelper.getRadio(id);

                        if (radio != null) {
                            textMessage.setRadioId(radio.getId());
                            textMessage.setDialogName(radio.getDisplayName());
                        } else {
                            // An unknown sender gets a new TYPE_RADIO entry named by its decimal
                            // id; for example, id 1203 gives "1203". It is saved at once so later
                            // messages find it.
                            radio = new Radio(id, id + "", DatabaseContstants.TYPE_RADIO, null, 0.0, 0.0, 5, true, true, true, "", 0);
                            textMessage.setRadioId(radio.getId());
                            textMessage.setDialogName(radio.getDisplayName());
                            mDatabaseHelper.insertOrReplace(radio);
                        }

                        long newId = mDatabaseHelper.insertOrReplace(textMessage);


                        // Saving the radio after the message reruns the name propagation over
                        // stored messages that match it as a radio dialog or sender.
                        mDatabaseHelper.insertOrReplace(radio);

                        LoggerFactory.getLogger(DatabaseHelper.class).debug(textMessage.getText() + " new id = " + newId + " request id = " + requestId);
                        RxBus.get().getObserver().onNext(new TextMessageIncomeEvent(textMessage));
                    } else {
                        // A repeat is mapped to null, not dropped, so everything downstream must
                        // accept null items.
                        textMessage = null;
                    }
                    return textMessage;
                });
    }


    /**
     * For example, after a clearing at t=0, a message at 59999 ms keeps the set, and one at 60000
     * ms empties it.
     */
    private void timeCheckIncommingMessage() {
        long nowTime = System.currentTimeMillis();
        if (mLastUpdatedTime == 0L || (nowTime - mLastUpdatedTime) >= FILTER_TIME) {
            LoggerFactory.getLogger(IncomingMessageTransformer.class).debug(" clearing... start size=" + mFilter.size() + " at=" + nowTime);
            mIncomingFilter.clear();
            mLastUpdatedTime = nowTime;
        }
    }


    /**
     * Method that checks if the message was already received.
     */
    private boolean isUnique(long senderId, long requestId) {
        // Set.add returns false for a pair already present, so one call both checks and records.
        return mIncomingFilter.add(new IncomingObject(senderId, requestId));
    }

    private class IncomingObject {
        long requestId, senderId;

        IncomingObject(long senderId, long requestId) {
            this.senderId = senderId;
            this.requestId = requestId;
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof IncomingObject && this.senderId ==
                    ((IncomingObject) o).senderId && this.requestId == ((IncomingObject) o).requestId);

        }

        @Override
        public int hashCode() {
            // Each long is folded to int by xoring its halves and then combined with the factor
            // 31, so pairs that are equal by equals hash equally.
            int result = (int) (requestId ^ (requestId >>> 32));
            result = 31 * result + (int) (senderId ^ (senderId >>> 32));
            return result;
        }
    }
}
