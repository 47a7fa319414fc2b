/*
 * Orders radios by display name with String.compareTo, which compares characters by code, so "Zed"
 * sorts before "alpha".
 */
package com.ralsaren.bluetooth.messenger.model.comparators;

import com.ralsaren.bluetooth.messenger.model.dao.Radio;

import java.util.Comparator;

public class RadioListNameComparator implements Comparator<Radio> {
    @Override
    public int compare(Radio lhs, Radio rhs) {
        return lhs.getDisplayName().compareTo(rhs.getDisplayName());
    }
}
