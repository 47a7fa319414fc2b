/*
 * Orders inbox messages by their date, oldest first, through Date.compareTo, so a message with a
 * null date throws NullPointerException.
 */
package com.ralsaren.bluetooth.messenger.model.comparators;

import com.ralsaren.bluetooth.messenger.model.InboxMessage;

import java.util.Comparator;
import java.util.Date;

public class InboxDateComparator implements Comparator<InboxMessage> {
    @Override
    public int compare(InboxMessage lhs, InboxMessage rhs) {
        Date lastMessageDate1 = lhs.getDate();
        Date lastMessageDate2 = rhs.getDate();
        return lastMessageDate1.compareTo(lastMessageDate2);
    }
}
