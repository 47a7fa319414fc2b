/*
 * An empty class with no fields or methods.
 */
package com.ralsaren.bluetooth.messenger.utils;

public class RadioListSortManager {
}
