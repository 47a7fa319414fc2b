package com.ralsaren.enginee;

/**
 * Thrown when a received buffer can't be parsed as a message.
 */
public class MessageParseException extends Exception {

    /**
     * Only wraps a cause; Exception takes its message from the cause's toString().
     */
    public MessageParseException(Throwable cause) {
        super(cause);
    }
}
