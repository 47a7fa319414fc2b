/*
 * Turns TMS acknowledgements into delivery updates of stored outgoing messages and drops every
 * other message type. Acks whose message is already MSG_DELIVERED are filtered out. The rest set
 * the newest outgoing message with that request id to MSG_DELIVERED on success or MSG_ERROR
 * otherwise, save it and emit it. The message is loaded once in the filter and again in the map,
 * so each step sees the database as it is at that moment.
 */
package com.ralsaren.bluetooth.messenger.model.rxoperators;

import com.ralsaren.bluetooth.messenger.model.dao.TextMessage;
import com.ralsaren.bluetooth.messenger.model.util.DatabaseContstants;
import com.ralsaren.bluetooth.messenger.model.util.DatabaseHelper;
import com.ralsaren.enginee.mototrbo.tms.TMSMessage;
import com.ralsaren.enginee.mototrbo.tms.messages.TMSAcknowledgementMessage;

import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.LoggerFactory;

import rx.Observable;

public class OutgoingMessageTransformer implements Observable.Transformer<TMSMessage, TextMessage> {

    private final DatabaseHelper mDatabaseHelper;

    private Set<Long> mFilter = new LinkedHashSet<>();

    public OutgoingMessageTransformer(DatabaseHelper databaseHelper) {
        mDatabaseHelper = databaseHelper;
    }

    @Override
    public Observable<TextMessage> call(Observable<TMSMessage> tmsMessageObservable) {
        return tmsMessageObservable
                .filter(tmsMessage -> tmsMessage instanceof TMSAcknowledgementMessage)
                .filter(tmsMessage -> {
                    TMSAcknowledgementMessage tmsAcknowledgementMessage = (TMSAcknowledgementMessage) tmsMessage;
                    long requestId = tmsAcknowledgementMessage.getRequestId();
                    LoggerFactory.getLogger(OutgoingMessageTransformer.class).debug("Filter Delivered requestId = " + requestId);
                    // The request id is narrowed to int to match how request ids are stored;
                    // the newest outgoing row with that id is taken.
                    TextMessage textMessage = mDatabaseHelper.getTextMessageByRequestId((int) requestId);
                    // An ack with no matching message still passes, so the map below emits null
                    // for it.
                    if (textMessage != null && textMessage.getSendStatus() == DatabaseContstants.MSG_DELIVERED) {
                        return false;
                    } else {
                        return true;
                    }
                })
                .map(tmsMessage -> {
                    TMSAcknowledgementMessage tmsAcknowledgementMessage = (TMSAcknowledgementMessage) tmsMessage;
                    long requestId = tmsAcknowledgementMessage.getRequestId();
                    LoggerFactory.getLogger(OutgoingMessageTransformer.class).debug("Delivered requestId = " + requestId);
                    TextMessage textMessage = mDatabaseHelper.getTextMessageByRequestId((int) requestId);
                    if (textMessage != null) {
                        textMessage.getSendStatus();
                        // A failed ack cannot downgrade a delivered message, since those are
                        // filtered out above; an MSG_ERROR can still be replaced by a later
                        // successful ack.
                        textMessage.setSendStatus(tmsAcknowledgementMessage.isSuccess() ? DatabaseContstants.MSG_DELIVERED : DatabaseContstants.MSG_ERROR);
                        mDatabaseHelper.update(textMessage);
                        LoggerFactory.getLogger(OutgoingMessageTransformer.class).debug("Delivered = " + textMessage.getSendStatus());
                    }
                    return textMessage;
                });
    }
}
