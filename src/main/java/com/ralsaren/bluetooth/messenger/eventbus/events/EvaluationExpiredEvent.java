package com.ralsaren.bluetooth.messenger.eventbus.events;

/**
 * Apply to notify about expiration date of evaluation
 */
public class EvaluationExpiredEvent {}
