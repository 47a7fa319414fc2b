/*
 * On device boot, starts TMSService with the auto-connect action unless Preferences records that
 * the user's last disconnect was manual; any other broadcast action is ignored.
 */
package com.ralsaren.bluetooth.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralsaren.bluetooth.messenger.preferences.Preferences;

import org.slf4j.LoggerFactory;

public class TMSBootCompletedIntentReceiver extends BroadcastReceiver {

    public static final String ACTION_CHECK_AUTOCONNECT = "com.ralsaren.bluetooth.messenger.free.auto_connect";
    private static final String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent) {
        LoggerFactory.getLogger(TMSBootCompletedIntentReceiver.class).debug("OnReceive");
        if (intent != null) {
            String action = intent.getAction();
            // Calling equals on the constant keeps a null action from throwing.
            if (BOOT_COMPLETED.equals(action)) {

                boolean isDisconnectedManual = Preferences.isDisconnectedManual(context);
                LoggerFactory.getLogger(TMSBootCompletedIntentReceiver.class).debug("pass intent isDisconnectedManual = " + isDisconnectedManual);

                if (!isDisconnectedManual) {
                    Intent i = new Intent(context, TMSService.class);
                    i.setAction(ACTION_CHECK_AUTOCONNECT);
                    // The same string is also sent as a boolean extra set to true, so the service
                    // can test either the action or the extra.
                    i.putExtra(TMSBootCompletedIntentReceiver.ACTION_CHECK_AUTOCONNECT, true);
                    context.startService(i);
                }
            }
        }
    }
}
