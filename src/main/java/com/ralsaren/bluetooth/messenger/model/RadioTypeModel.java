package com.ralsaren.bluetooth.messenger.model;

/**
 * Application-defined model for declaration of a different types
 * of Radio Client in a user locale.
 * Can not be stored to DB automatically
 */
public class RadioTypeModel {

    /**
     * Type code paired with a string resource id for its localized name.
     */
    private int type;
    private int nameResId;

    public RadioTypeModel(int type, int nameResId) {
        this.type = type;
        this.nameResId = nameResId;
    }

    public int getType() {
        return type;
    }

    public int getNameResId() {
        return nameResId;
    }
}
