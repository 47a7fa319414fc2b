package com.ralsaren.bluetooth.messenger.eventbus.events;

/**
 * Apply to receive disconnect event for Bluetooth Pan network communication
 */
public class BluetoothPanNetworkDisconnectEvent {}
