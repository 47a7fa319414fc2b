package com.ralsaren.bluetooth.messenger.eventbus.events;

/**
 * Apply to destroy the TMS service by event bus
 */
public class DestroyTMSServiceEvent {}
