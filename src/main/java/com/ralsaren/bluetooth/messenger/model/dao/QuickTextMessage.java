/*
 * Plain holder for one row of the quick-text table: a nullable id and the message text.
 */
package com.ralsaren.bluetooth.messenger.model.dao;

import java.io.Serializable;

/**
 * Entity mapped to table "quick_text_messages".
 */
public class QuickTextMessage implements Serializable {

    /**
     * Null until QuickTextMessageDao inserts the row and writes the new row id back here.
     */
    private Long id;
    private String text;

    public QuickTextMessage() {
    }

    public QuickTextMessage(Long id) {
        this.id = id;
    }

    public QuickTextMessage(Long id, String text) {
        this.id = id;
        this.text = text;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

}
