package com.ralsaren.bluetooth.messenger.eventbus.events;

import com.ralsaren.bluetooth.messenger.model.dao.TextMessage;

/**
 * Apply to receive hardware pushes by {@link TextMessage} object
 */
public class TextMessageIncomeEvent {

    private TextMessage mTextMessage;

    /**
     * The message is held by reference; null is not rejected.
     */
    public TextMessageIncomeEvent(TextMessage textMessage) {
        mTextMessage = textMessage;
    }

    public TextMessage getTextMessage() {
        return mTextMessage;
    }
}
