/*
 * Orders radios by the date of their last text message, oldest first, so it suits ascending sorts
 * of radios by recent activity.
 */
package com.ralsaren.bluetooth.messenger.model.comparators;

import com.ralsaren.bluetooth.messenger.model.dao.Radio;
import com.ralsaren.bluetooth.messenger.model.dao.TextMessage;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RadioListDateComparator implements Comparator<Radio> {
    @Override
    public int compare(Radio lhs, Radio rhs) {
        List<TextMessage> radioTextMessages1 = lhs.getTextMessageList();
        List<TextMessage> radioTextMessages2 = rhs.getTextMessageList();

        // The epoch default puts a radio with a null or empty message list before any radio whose
        // messages carry later dates; two such radios compare equal.
        Date lastMessageDate1 = new Date(0L);
        Date lastMessageDate2 = new Date(0L);

        // Calling getTextMessageList on a detached radio whose list is not loaded throws
        // DaoException instead of returning null.
        if (radioTextMessages1 != null && radioTextMessages1.size() > 0) {
            // The last list entry is taken as the newest, so the list must already be in date
            // order for this to hold.
            lastMessageDate1 = radioTextMessages1.get(radioTextMessages1.size() - 1).getDate();
        }
        if (radioTextMessages2 != null && radioTextMessages2.size() > 0) {
            lastMessageDate2 = radioTextMessages2.get(radioTextMessages2.size() - 1).getDate();
        }

        return lastMessageDate1.compareTo(lastMessageDate2);
    }
}
