/*
 * Drives TMSService through Robolectric. setUp resets process state, turns Bluetooth on with a
 * connected PAN network, picks a remote device by address and creates the service through a
 * ServiceController, so onCreate runs and posts the foreground status notification. Tests feed the
 * service RxBus events, system broadcasts, start intents and direct method calls. They then read
 * the result from the status notification under RALSAREN_NOTIFICATION_ID, the polling flag, stored
 * Preferences, and the intents the shadows record. Much of the service reacts on the main looper,
 * so checks go through TestSupport.waitUntil, which idles the looper until the condition holds or
 * ten seconds pass. tearDown closes any session a test opened.
 */
package com.ralsaren.bluetooth.messenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ralsaren.bluetooth.messenger.eventbus.RxBus;
import com.ralsaren.bluetooth.messenger.eventbus.events.BluetoothPanNetworkDisconnectEvent;
import com.ralsaren.bluetooth.messenger.eventbus.events.TextMessageIncomeEvent;
import com.ralsaren.bluetooth.messenger.preferences.Preferences;
import com.ralsaren.bluetooth.messenger.view.activities.TMSChatListActivity;
import com.ralsaren.bluetooth.messenger.view.activities.TMSLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background service through its controller; Bluetooth through the shadow adapter and
 * broadcasts sent as the system sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class TMSServiceTest {

    /**
     * The TMS port for sessions opened here; the DMR port is always PORT + 9.
     */
    private static final int PORT = 53007;

    private Application mApplication;
    private ServiceController<TMSService> mController;
    private TMSService mService;
    private BluetoothDevice mRadio;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetProcessState();
        mApplication = (Application) RuntimeEnvironment.getApplication();
        TestSupport.connectBluetoothNetwork(mApplication);
        // The device the service is told is linked, through setConnectedDevice, and the device
        // named in the ACL broadcast.
        mRadio = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Only create() runs here; tests that need onStartCommand call startCommand on the
        // controller with their own intent.
        mController = Robolectric.buildService(TMSService.class).create();
        mService = mController.get();
    }

    @After
    public void tearDown() {
        mApplication.closeTmsClient();
    }

    @Test
    public void runsInTheForegroundWithAStatusNotificationThatFollowsTheLink() {
        // Read from the foreground call; later checks use status() because the service reposts a
        // new notification under the same id.
        Notification status = shadowOf(mService).getLastForegroundNotification();
        assertEquals(TMSService.RALSAREN_NOTIFICATION_ID, shadowOf(mService).getLastForegroundNotificationId());
        assertEquals(text(R.string.service_not_connected), contentText(status));
        // the status notification opens the login screen
        assertEquals(TMSLoginActivity.class.getName(), shadowOf(status.contentIntent).getSavedIntent().getComponent().getClassName());

        mService.setConnectedDevice(mRadio);
        // With a linked device set, a PAN disconnect on the bus starts the search, and the status
        // text changes to searching.
        RxBus.get().getObserver().onNext(new BluetoothPanNetworkDisconnectEvent());
        TestSupport.waitUntil("searching", () -> text(R.string.service_searching).equals(contentText(status())));

        // An ACL connection from the linked device, broadcast as the system would, ends the search
        // and switches the status to connected.
        mApplication.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, mRadio));
        TestSupport.waitUntil("PAN connected", () -> text(R.string.service_connected).equals(contentText(status())));
        assertFalse(mService.isTryingToConnect());

        // Once the session is up, the notification's tap target moves from the login screen to the
        // chat list.
        mService.showAllConnectedNotification();
        assertEquals(text(R.string.service_radio_messanger_connected), contentText(status()));
        assertEquals(TMSChatListActivity.class.getName(), shadowOf(status().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void loginBindsTheServiceAndClearsTheManualFlag() throws Exception {
        // Set beforehand so that the assertion after the click can show that logging in clears it.
        Preferences.putDisconnectedManual(mApplication, true);
        Preferences.putCAINetwork(mApplication, 127);
        Preferences.putTMSPort(mApplication, PORT);
        Preferences.putTMSDmrPort(mApplication, PORT + 9);
        // Registers the service's binder so that the login screen's bindService reaches this
        // instance.
        TestSupport.startService(mApplication);
        TMSLoginActivity login = Robolectric.buildActivity(TMSLoginActivity.class).setup().get();
        ((android.net.wifi.WifiManager) login.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // The click opens a session on CAI network 127 with the ports stored above.
        login.findViewById(R.id.login_connect).performClick();
        TestSupport.waitUntil("the login", mApplication::isTMSClientStarted);
        TestSupport.waitUntil("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertFalse(Preferences.isDisconnectedManual(mApplication));
        // getNextStartedService consumes the recorded intent, so each call sees the next one.
        assertEquals(TMSService.class.getName(), shadowOf(mApplication).getNextStartedService().getComponent().getClassName());
        assertEquals(text(R.string.service_radio_messanger_connected), contentText(status()));
    }

    @Test
    public void pollingStopsAfterItsAttemptsOrOnCancel() {
        mService.setConnectedDevice(mRadio);
        RxBus.get().getObserver().onNext(new BluetoothPanNetworkDisconnectEvent());
        TestSupport.waitUntil("polling", mService::isTryingToConnect);
        // 30 attempts 10 s apart, after a first wait of 5 s
        ShadowLooper.idleMainLooper(5 + 29 * 10, TimeUnit.SECONDS);
        assertTrue(mService.isTryingToConnect());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(mService.isTryingToConnect());
        assertEquals(text(R.string.service_not_connected), contentText(status()));

        // A new disconnect event starts a new round after the last one ran out, so the attempt
        // limit applies per round.
        RxBus.get().getObserver().onNext(new BluetoothPanNetworkDisconnectEvent());
        TestSupport.waitUntil("polling again", mService::isTryingToConnect);
        // the cancel broadcast stops polling and takes the searching notification away
        mApplication.sendBroadcast(new Intent("intent_polling_cancel"));
        TestSupport.waitUntil("polling to stop", () -> !mService.isTryingToConnect());
        // status() returns null once the notification under the status id has been cancelled.
        assertNull(status());
        // Cleared first so that the next assertion shows the cancel command set the flag again.
        Preferences.putDisconnectedManual(mApplication, false);
        // The same cancel action, this time sent as a start command instead of a broadcast, also
        // stops the service itself.
        mController.withIntent(new Intent("intent_polling_cancel")).startCommand(0, 1);
        assertFalse(mService.isTryingToConnect());
        assertTrue(Preferences.isDisconnectedManual(mApplication));
        assertTrue(shadowOf(mService).isStoppedBySelf());
    }

    @Test
    public void manualDisconnectBlocksPollingWhenBluetoothComesOn() {
        Preferences.putDisconnectedManual(mApplication, true);
        mApplication.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // A condition that is already true idles the main looper once, which delivers the
        // broadcast.
        TestSupport.waitUntil("the broadcast", () -> true);
        assertFalse(mService.isTryingToConnect());
    }

    @Test
    public void localBroadcastsReachTheLoginScreen() {
        // Replaces the instance from setUp with one whose binder the login screen binds, so the
        // service's broadcasts reach that screen.
        mService = TestSupport.startService(mApplication);
        Preferences.putCAINetwork(mApplication, 127);
        Preferences.putTMSPort(mApplication, PORT);
        Preferences.putTMSDmrPort(mApplication, PORT + 9);
        TMSLoginActivity login = Robolectric.buildActivity(TMSLoginActivity.class).setup().get();
        ((android.net.wifi.WifiManager) login.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        View searching = login.findViewById(R.id.login_searching);
        // Made visible first, so that GONE afterwards can only come from the stopSearching
        // broadcast.
        searching.setVisibility(View.VISIBLE);

        mService.stopSearching();
        TestSupport.waitUntil("hidden", () -> searching.getVisibility() == View.GONE);

        // Cleared so that the latest toast can only come from rejectPanConnection.
        ShadowToast.reset();
        mService.rejectPanConnection();
        TestSupport.waitUntil("the toast", () -> ShadowToast.getLatestToast() != null);

        // The broadcast makes the login screen open the session, which the wait below observes.
        mService.checkConnection();
        TestSupport.waitUntil("the login", mApplication::isTMSClientStarted);
    }

    @Test
    public void notificationActionsDoWhatTheServiceSays() throws Throwable {
        // Each action runs on a freshly created service, so one stop does not hide the next.
        for (String action : new String[]{"intent_disconnect", "intent_diconnect_pan"}) {
            // Cleared in each round so that the assertion shows this action set the flag.
            Preferences.putDisconnectedManual(mApplication, false);
            ServiceController<TMSService> controller = Robolectric.buildService(TMSService.class).create();
            controller.withIntent(new Intent(action)).startCommand(0, 1);
            assertTrue(action, Preferences.isDisconnectedManual(mApplication));
            assertTrue(action, shadowOf(controller.get()).isStoppedBySelf());
        }

        // the destroy-self broadcast ends the session
        TestSupport.await(mApplication.createTMSManager(127, PORT, PORT + 9));
        mApplication.sendBroadcast(new Intent("com.ralsaren.bluetooth.messenger.free.ACTION_DESTROY_SELF"));
        TestSupport.waitUntil("the session to close", () -> !mApplication.isTMSClientStarted());

        // with the app in the background a new message's notification comes; it opens the main screen
        android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo(
                mApplication.getPackageName(), android.os.Process.myPid(), new String[]{mApplication.getPackageName()});
        // The cached importance is what the service's process check sees when it decides whether
        // to post a message notification.
        process.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((android.app.ActivityManager) mApplication.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(process));
        NotificationManager manager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        RxBus.get().getObserver().onNext(new TextMessageIncomeEvent(com.ralsaren.bluetooth.messenger.view.ConversationsTest.incoming(2, "hi", System.currentTimeMillis())));
        // More than one because the status notification is already posted.
        TestSupport.waitUntil("the notification", () -> shadowOf(manager).size() > 1);
        Notification message = null;
        // Matched by text because the message notification's id is not known here.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if ("hi".equals(contentText(n))) {
                message = n;
            }
        }
        assertNotNull(message);
        assertEquals(TMSChatListActivity.class.getName(), shadowOf(message.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootStartsTheServiceUnlessDisconnectedByHand() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // With the manual flag set, the boot receiver starts no service.
        Preferences.putDisconnectedManual(mApplication, true);
        new TMSBootCompletedIntentReceiver().onReceive(mApplication, boot);
        assertNull(shadowOf(mApplication).getNextStartedService());

        Preferences.putDisconnectedManual(mApplication, false);
        new TMSBootCompletedIntentReceiver().onReceive(mApplication, boot);
        Intent started = shadowOf(mApplication).getNextStartedService();
        assertEquals(TMSService.class.getName(), started.getComponent().getClassName());
        // The started intent carries ACTION_CHECK_AUTOCONNECT, which tells the service why it was
        // started.
        assertEquals(TMSBootCompletedIntentReceiver.ACTION_CHECK_AUTOCONNECT, started.getAction());

        new TMSAlarmSearcher().onReceive(mApplication, new Intent(TMSAlarmSearcher.ACTION));
        assertEquals(TMSService.class.getName(), shadowOf(mApplication).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Re-reads the current status notification from NotificationManager; it returns null when it
     * has been cancelled.
     */
    private Notification status() {
        NotificationManager manager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(TMSService.RALSAREN_NOTIFICATION_ID);
    }

    private static String contentText(Notification notification) {
        // Returns null both when there is no notification and when it has no EXTRA_TEXT.
        CharSequence text = notification != null ? notification.extras.getCharSequence(Notification.EXTRA_TEXT) : null;
        return text != null ? text.toString() : null;
    }

    private String text(int id) {
        return mApplication.getString(id);
    }
}
