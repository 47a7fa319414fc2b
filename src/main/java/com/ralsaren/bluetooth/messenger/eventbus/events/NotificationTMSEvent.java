package com.ralsaren.bluetooth.messenger.eventbus.events;

/**
 * Apply for notification about processing of TMS messages
 */
public class NotificationTMSEvent {}
