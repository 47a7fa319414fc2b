/*
 * Builds and posts the app's status bar notifications: one ongoing status notification that is
 * swapped between not-connected, searching, PAN-connected and all-connected states, plus one
 * notification per incoming message and an evaluation notice. A single shared instance holds the
 * NotificationManager and two maps. Every posted status variant goes through saveAndNotify, which
 * reuses TMSService.RALSAREN_NOTIFICATION_ID, so a new state replaces the shown one in place.
 * Message notifications take increasing ids from lastId and are tracked in the same map, so the
 * clear methods can cancel either the status slot or the messages. Action buttons reach TMSService
 * or TMSLoginActivity through PendingIntents told apart by their action strings.
 */
package com.ralsaren.bluetooth.messenger.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.TMSService;
import com.ralsaren.bluetooth.messenger.model.dao.TextMessage;
import com.ralsaren.bluetooth.messenger.view.activities.TMSChatListActivity;
import com.ralsaren.bluetooth.messenger.view.activities.TMSLoginActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class NotificationUtils {
    private static final String TAG = NotificationUtils.class.getSimpleName();

    /**
     * Static, so it is shared; getInstance overwrites it on each call, and all builders below use
     * the latest context passed in.
     */
    private static Context context;

    /**
     * Created by the first getInstance call and reused afterwards.
     */
    private static NotificationUtils instance;
    /**
     * Last id given to a message notification; it is incremented before use, so the first message
     * gets id 1.
     */
    private int lastId = 0;

    /**
     * Action strings put on the PendingIntents built below; NOTIFICATION_FLAG_TIMEOUT also serves
     * as a boolean extra key.
     */
    public static final String NOTIFICATION_FLAG_CONNECT = "intent_connect";
    public static final String NOTIFICATION_FLAG_DISCONNECT = "intent_disconnect";
    public static final String NOTIFICATION_FLAG_DISCONNECT_PAN = "intent_diconnect_pan";
    public static final String NOTIFICATION_FLAG_TIMEOUT = "intent_timeout";
    public static final String NOTIFICATION_FLAG_POLLING_CANCEL = "intent_polling_cancel";
    static final String TAG_CONNECTED = "notif_connected";
    static final String TAG_SEARCHING = "notif_searching";
    static final String TAG_NOTCONNECTED = "notif_notconnected";
    static final String TAG_PAN = "notif_pan";
    /**
     * Sent as a broadcast by the service notification, and as a service action by the
     * not-connected variant that shows a Close button.
     */
    private static final String ACTION_DESTROY_SELF = "com.ralsaren.bluetooth.messenger.free.ACTION_DESTROY_SELF";

    /**
     * Obtained once, from the context given to the first getInstance call.
     */
    private NotificationManager manager;
    
    /**
     * Notifications this class has built or posted, by id: the status notification under
     * TMSService.RALSAREN_NOTIFICATION_ID and message notifications under lastId values 1, 2, 3
     * and so on.
     */
    private HashMap<Integer, Notification> notifications;
    /**
     * Keyed by tag; the searching notification is kept under TAG_SEARCHING, every other caller
     * passes null.
     */
    private HashMap<String, Notification> activeTags;


    private NotificationUtils(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = new HashMap<Integer, Notification>();
        activeTags = new HashMap<String, Notification>();
    }

    /**
     * Lazily creates the shared instance; later calls keep the existing maps and manager but
     * replace the context, so strings, resources and PendingIntents come from the most recent
     * caller's context.
     */
    public static NotificationUtils getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationUtils(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    /**
     * Builds the ongoing status notification with a Close action and records it in the status
     * slot, but does not post it through the manager; the caller gets it back. activeTags is not
     * touched, so clearNotificationSearching never matches this notification.
     */
    public Notification createTmsServiceNotification() {
        Intent targetActivity = new Intent(context, TMSLoginActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, targetActivity, 0);

        Intent destroySelf = new Intent(ACTION_DESTROY_SELF);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, destroySelf, 0);
        // Tapping Close sends the destroySelf broadcast above.
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(
                R.drawable.messenger_icon_close,
                context.getString(R.string.close),
                pendingIntent).build();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.addAction(action)
                .setSmallIcon(R.drawable.messenger_icon_notification)
                .setContentTitle(getAppName())
                .setContentText(context.getString(R.string.service_not_connected))
                .setWhen(0)
                .setOngoing(true);
        builder.setContentIntent(resultPendingIntent);
        Notification notification = builder.build();
        notifications.put(TMSService.RALSAREN_NOTIFICATION_ID, notification);
        return notification;
    }

    /**
     * Cancels and forgets every tracked notification except the status one, which leaves only the
     * message notifications affected. Removal goes through the iterator, so the map can shrink
     * inside the loop without a ConcurrentModificationException.
     */
    public void clearMessagesNotificationAll() {
        Iterator<Map.Entry<Integer, Notification>> it = notifications.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Notification> entry = it.next();
            if (entry.getKey()!=null && entry.getKey()!=TMSService.RALSAREN_NOTIFICATION_ID){
                manager.cancel(entry.getKey());
                it.remove();
            }
        }
    }

    /**
     * Drops the message entries from the map first; cancelAll then also removes the status
     * notification and untracked ones such as the evaluation notice, while the status entry itself
     * stays in the notifications map.
     */
    public void clearAllNotification() {
        clearMessagesNotificationAll();
        manager.cancelAll();
    }

    /**
     * Cancels by id only; any entry for that id stays in the notifications map.
     */
    public void clearNotificationById(int id) {
        manager.cancel(id);
        LoggerFactory.getLogger(getClass()).debug("id="+id);
    }

    /**
     * Cancels by numeric id, the same as clearNotificationById but without logging.
     */
    public void clearNotificationByTag(int id) {
        manager.cancel(id);
    }

    /**
     * For example, after createSearchingPollingNotification and then
     * createAllConnectedNotification, the slot holds the connected notification while
     * TAG_SEARCHING still maps to the older searching one, so nothing is cleared.
     */
    public void clearNotificationSearching() {
        // saveAndNotify posts without a tag, so the status slot is cleared only while it still
        // holds the notification saved under TAG_SEARCHING.
        if (notifications.get(TMSService.RALSAREN_NOTIFICATION_ID) != null && notifications.get(TMSService.RALSAREN_NOTIFICATION_ID) == activeTags.get(TAG_SEARCHING)) {
            clearNonActiveNotifications();
        }
    }
    /**
     * Clears the status slot first, so the old status notification is cancelled before the grey
     * not-connected one, with its Connect button, is posted in its place.
     */
    public Notification createNotConnectedNotification() {
        clearNonActiveNotifications();
        Intent targetActivity = new Intent(context, TMSLoginActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, targetActivity, 0);

        PendingIntent disconnectPendingIntent = getConnectPendingIntent();
        NotificationCompat.Action actionDisconnect = new NotificationCompat.Action
                .Builder(0, context.getString(R.string.connect), disconnectPendingIntent).build();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.addAction(actionDisconnect)
                .setSmallIcon(R.drawable.messenger_icon_notification)
                .setContentTitle(getAppName())
                .setContentText(context.getString(R.string.service_not_connected))
                .setWhen(0)
                .setOngoing(true)
                .setContentIntent(resultPendingIntent)
                .setColor(context.getResources().getColor(R.color.disabled_grey));
        Notification notification = builder.build();
        saveAndNotify(null, notification);
        return notification;
    }

    /**
     * All posted status variants funnel through here: using the same id in the map and in
     * manager.notify makes the new notification replace the shown one. An untagged call stores
     * under the null key, which HashMap allows, so activeTags holds at most one untagged entry
     * plus the latest searching one.
     */
    private void saveAndNotify(String tag, Notification notification) {
        notifications.put(TMSService.RALSAREN_NOTIFICATION_ID, notification);
        activeTags.put(tag, notification);
        manager.notify(TMSService.RALSAREN_NOTIFICATION_ID, notification);
    }

    /**
     * Posts over the current status notification without clearing the slot first; with
     * showCancelButton the Close action is added after Connect, so it becomes the second button.
     */
    public Notification createNotConnectedNotification(boolean showCancelButton) {
        Intent targetActivity = new Intent(context, TMSLoginActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, targetActivity, 0);

        // Close here starts TMSService with ACTION_DESTROY_SELF instead of sending the broadcast
        // used by createTmsServiceNotification.
        Intent intent = new Intent(context, TMSService.class);
        intent.setAction(ACTION_DESTROY_SELF);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        NotificationCompat.Action action = new NotificationCompat.Action
                .Builder(0, context.getString(R.string.close), pendingIntent).build();

        PendingIntent disconnectPendingIntent = getConnectPendingIntent();
        NotificationCompat.Action actionDisconnect = new NotificationCompat.Action
                .Builder(0, context.getString(R.string.connect), disconnectPendingIntent).build();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.addAction(actionDisconnect);
        if (showCancelButton){
            builder.addAction(action);
        }
        builder.setSmallIcon(R.drawable.messenger_icon_notification)
                .setContentTitle(getAppName())
                .setContentText(context.getString(R.string.service_not_connected))
                .setWhen(0)
                .setOngoing(true)
                .setContentIntent(resultPendingIntent)
                .setColor(context.getResources().getColor(R.color.disabled_grey));
        Notification notification = builder.build();
        saveAndNotify(null, notification);
        return notification;
    }
    /**
     * PAN-connected state: a blue status notification whose Disconnect button starts TMSService
     * with NOTIFICATION_FLAG_DISCONNECT_PAN.
     */
    public void createPANConnectedNotification() {
        clearNonActiveNotifications();
        Intent targetActivity = new Intent(context, TMSLoginActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, targetActivity, 0);


        PendingIntent disconnectPendingIntent = getDisconnectPanPendingIntent();
        NotificationCompat.Action actionDisconnect = new NotificationCompat.Action
                .Builder(0, context.getString(R.string.disconnect), disconnectPendingIntent).build();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.addAction(actionDisconnect)
                .setSmallIcon(R.drawable.messenger_icon_notification)
                .setContentTitle(getAppName())
                .setContentText(context.getString(R.string.service_connected))
                .setWhen(0)
                .setOngoing(true)
                .setContentIntent(resultPendingIntent)
                .setColor(context.getResources().getColor(R.color.login_button_blue));
        Notification notification = builder.build();
        saveAndNotify(null, notification);
    }

    /**
     * Orange searching state whose Cancel button starts TMSService with
     * NOTIFICATION_FLAG_POLLING_CANCEL.
     */
    public void createSearchingPollingNotification() {
        clearNonActiveNotifications();
        Intent targetActivity = new Intent(context, TMSLoginActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, targetActivity, 0);

        NotificationCompat.Action actionCloseNotification = new NotificationCompat.Action
                .Builder(0, context.getString(R.string.cancel), getPollingCancelPendingIntent()).build();
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.addAction(actionCloseNotification)
                .setSmallIcon(R.drawable.messenger_icon_notification)
                .setContentTitle(getAppName())
                .setContentText(context.getString(R.string.service_searching))
                .setWhen(0)
                .setOngoing(true)
                .setContentIntent(resultPendingIntent)
                .setColor(context.getResources().getColor(android.R.color.holo_orange_dark));
        Notification notification = builder.build();
        // Saved under TAG_SEARCHING so clearNotificationSearching can check whether this is still
        // the status notification on show.
        saveAndNotify(TAG_SEARCHING, notification);
    }

    /**
     * Green connected state; tapping it opens the chat list instead of the login screen, and
     * Disconnect starts TMSService with NOTIFICATION_FLAG_DISCONNECT.
     */
    public void createAllConnectedNotification() {
        clearNonActiveNotifications();
        Intent targetActivity = new Intent(context, TMSChatListActivity.class);
        // FLAG_UPDATE_CURRENT refreshes an existing chat list PendingIntent with request code 0
        // instead of handing it back unchanged.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, targetActivity, PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent disconnectPendingIntent = getDisconnectPendingIntent();
        NotificationCompat.Action actionDisconnect = new NotificationCompat.Action
                .Builder(0, context.getString(R.string.disconnect), disconnectPendingIntent).build();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.addAction(actionDisconnect)
                .setSmallIcon(R.drawable.messenger_icon_notification)
                .setContentTitle(getAppName())
                .setContentText(context.getString(R.string.service_radio_messanger_connected))
                .setWhen(0)
                .setOngoing(true)
                .setContentIntent(resultPendingIntent)
                .setColor(context.getResources().getColor(R.color.message_notification_green));
        Notification notification = builder.build();
        saveAndNotify(null, notification);
    }

    @NonNull
    private String getAppName() {
        return context.getString(R.string.app_name_free);
    }

    /**
     * Posts one auto-cancelling notification per message, titled with the sender id and
     * timestamped with the message date. Each call takes the next id, so messages stack as
     * separate notifications rather than replacing one another.
     */
    public void createNewMessageNotification(TextMessage textMessage) {
        Intent intent = new Intent(context, TMSChatListActivity.class);
        // The request code is the current time cut to an int, so successive messages get distinct
        // PendingIntent entries even though their intents are identical; the cast keeps only the
        // low 32 bits and can be negative.
        PendingIntent pIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setContentTitle(String.format(context.getString(R.string.message_notification_push), textMessage.getSenderId()))
                .setContentText(textMessage.getText())
                .setSmallIcon(R.drawable.message_icon_notification)
                .setContentIntent(pIntent)
                .setColor(context.getResources().getColor(R.color.message_notification_green))
                .setWhen(textMessage.getDate().getTime())
                .setAutoCancel(true)
                .build();
        // With lastId at 2, this message is stored and posted under id 3.
        lastId++;
        notifications.put(lastId, builder.build());
        manager.notify(lastId, builder.build());
    }

    /**
     * Posts the evaluation notice under the caller's id without adding it to the notifications
     * map, so clearMessagesNotificationAll leaves it alone; cancelAll in clearAllNotification or
     * an explicit cancel by that id removes it.
     */
    public void createTimeExpiredNotification(int id) {
        Intent notificationIntent = new Intent(context, TMSLoginActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.putExtra(NOTIFICATION_FLAG_TIMEOUT, true);
        // PendingIntent matching ignores extras, so this distinct action keeps the intent from
        // resolving to another login PendingIntent that also uses request code 0 and flags 0,
        // which would drop the timeout extra.
        notificationIntent.setAction(NOTIFICATION_FLAG_TIMEOUT);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(context.getString(R.string.evaluation_notification_title))
                .setContentText(context.getString(R.string.evaluation_notification_message))
                .setSmallIcon(R.drawable.messenger_icon_notification)
                .setContentIntent(contentIntent)
                .setColor(context.getResources().getColor(R.color.message_status_red))
                .setWhen(0).build();
        manager.notify(id, builder.build());
    }
    /**
     * Posts a fixed sample notification under id 0 whose content and three buttons all open the
     * login screen; it is not tracked in the notifications map.
     */
    public void createSimpleButtonNotification() {
        Intent intent = new Intent(context, TMSLoginActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), intent, 0);

        Notification n  = new Notification.Builder(context)
                .setContentTitle("New mail from " + "sender@mail.example")
                .setContentText("Subject")
                .setSmallIcon(R.drawable.messenger_icon_notification)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .addAction(R.drawable.messenger_icon_close, "Call", pIntent)
                .addAction(R.drawable.messenger_icon_close, "More", pIntent)
                .addAction(R.drawable.messenger_icon_close, "And more", pIntent).build();
        manager.notify(0, n);
    }

    /**
     * Cancels only the status notification: the entry under TMSService.RALSAREN_NOTIFICATION_ID is
     * cancelled and removed from the map, while message entries stay. Most status variants call it
     * first so that each new status notification starts from an empty slot.
     */
    public void clearNonActiveNotifications() {
        Iterator<Map.Entry<Integer, Notification>> it = notifications.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Notification> entry = it.next();
            if (entry.getKey()==TMSService.RALSAREN_NOTIFICATION_ID){
                manager.cancel(entry.getKey());
                it.remove();
            }
        }
        LoggerFactory.getLogger(getClass()).debug("");
    }
    
    /**
     * These PendingIntent helpers all use request code 0; their distinct actions keep them apart,
     * and FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
     */
    private PendingIntent getDisconnectPendingIntent() {
        Intent intent = new Intent(context, TMSService.class);
        intent.setAction(NOTIFICATION_FLAG_DISCONNECT);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens the login screen with the splash skipped; both not-connected variants use it for their
     * Connect button.
     */
    private PendingIntent getConnectPendingIntent() {
        Intent intent = new Intent(context, TMSLoginActivity.class);
        intent.setAction(NOTIFICATION_FLAG_CONNECT);
        intent.putExtra(TMSLoginActivity.EXTRA_FLAG_NO_SPLASH, true);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    /**
     * Target of the Disconnect button on the PAN-connected notification.
     */
    private PendingIntent getDisconnectPanPendingIntent() {
        Intent intent = new Intent(context, TMSService.class);
        intent.setAction(NOTIFICATION_FLAG_DISCONNECT_PAN);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    /**
     * Target of the Cancel button on the searching notification.
     */
    private PendingIntent getPollingCancelPendingIntent() {
        Intent intent = new Intent(context, TMSService.class);
        intent.setAction(NOTIFICATION_FLAG_POLLING_CANCEL);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
