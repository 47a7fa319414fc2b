/*
 * Summarizes the messages of one radio: it copies the radio id and date from a TextMessage and
 * counts them with increaseAmount, starting from zero. Any two summaries with the same radio id
 * are equal, so sets and maps keep one entry per radio.
 */
package com.ralsaren.bluetooth.messenger.model;

import com.ralsaren.bluetooth.messenger.model.dao.TextMessage;

import java.util.Date;

public class InboxMessage {

    private long radioId;
    private int amount = 0;
    private Date mDate;

    public InboxMessage(TextMessage textMessage) {
        radioId = textMessage.getRadioId();
        mDate = textMessage.getDate();
    }

    public long getRadioId() {
        return radioId;
    }

    public int getAmount() {
        return amount;
    }

    public Date getDate() {
        return mDate;
    }

    public void increaseAmount() {
        ++amount;
    }

    @Override
    public boolean equals(Object obj) {
        // isAssignableFrom also accepts subclasses; hashCode below matches this equals.
        if (obj != null && InboxMessage.class.isAssignableFrom(obj.getClass())) {
            InboxMessage inboxMessage = (InboxMessage) obj;
            return radioId == inboxMessage.radioId;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit radio id into 32 bits the same way Long.hashCode does, so equal radio
        // ids give equal hashes.
        return (int) (radioId ^ (radioId >>> 32));
    }
}
