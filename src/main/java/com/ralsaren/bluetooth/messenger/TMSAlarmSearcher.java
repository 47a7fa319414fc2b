/*
 * Receives a broadcast, logs it and starts TMSService with a fixed text under EXTRA_TAG; ACTION
 * and REQUEST_CODE are public so other code can build the matching intent or alarm.
 */
package com.ralsaren.bluetooth.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.LoggerFactory;

public class TMSAlarmSearcher extends BroadcastReceiver {
    public static final String EXTRA_TAG = "extra_tag";
    public static final String ACTION = " com.ralsaren.android.bt.messenger.searcher";
    public static final int REQUEST_CODE = 12345;

    @Override
    public void onReceive(Context context, Intent intent) {
        LoggerFactory.getLogger(TMSAlarmSearcher.class).debug("I'm in Alarm");
        Intent starter = new Intent(context, TMSService.class);
        starter.putExtra(EXTRA_TAG, "Hi!!!");
        context.startService(starter);
    }
}
