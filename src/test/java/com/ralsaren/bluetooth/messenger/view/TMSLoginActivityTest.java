/*
 * Robolectric tests of the login screen: stored settings shown on open, edits that are checked and
 * saved only once a login succeeds, the Bluetooth-off and Wi-Fi-on prompts, login over a Bluetooth
 * network, and picking a radio followed by failed PAN attempts, a cancel or a later bond. setUp
 * resets the process, grants the manifest permissions and stores a CAI network and two ports
 * before it starts the service and builds the activity, so the screen opens on these values with
 * Wi-Fi off. Each test drives the screen through clicks, broadcasts and main-looper time. tearDown
 * destroys the service and closes the client.
 */
package com.ralsaren.bluetooth.messenger.view;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsaren.bluetooth.messenger.Application;
import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.TMSService;
import com.ralsaren.bluetooth.messenger.TestSupport;
import com.ralsaren.bluetooth.messenger.model.dao.BluetoothDeviceModel;
import com.ralsaren.bluetooth.messenger.preferences.Preferences;
import com.ralsaren.bluetooth.messenger.view.activities.TMSChatListActivity;
import com.ralsaren.bluetooth.messenger.view.activities.TMSLoginActivity;
import com.ralsaren.bluetooth.messenger.view.dialogs.TMSBaseDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TMSLoginActivityTest {

    /**
     * The two stored ports are nine apart, 49007 and 49016.
     */
    static final int PORT = 49007;
    static final int DMR_PORT = 49016;

    private Application mApplication;
    private ActivityController<TMSLoginActivity> mController;
    private TMSLoginActivity mActivity;
    private TMSService mService;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetProcessState();
        mApplication = (Application) RuntimeEnvironment.getApplication();
        TestSupport.grantManifestPermissions(mApplication);
        // Stored before the activity is built so that showsTheStoredSettings can read 127 back
        // from the screen.
        Preferences.putCAINetwork(mApplication, 127);
        Preferences.putTMSPort(mApplication, PORT);
        Preferences.putTMSDmrPort(mApplication, DMR_PORT);
        mService = TestSupport.startService(mApplication);
        // setup() takes the activity through create, start and resume; the controller is kept so
        // one test can recreate the activity.
        mController = Robolectric.buildActivity(TMSLoginActivity.class).setup();
        mActivity = mController.get();
        // the phone's Wi-Fi is off
        ((WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
    }

    @After
    public void tearDown() {
        // The service was started by TestSupport rather than by the system, so the test calls
        // onDestroy itself.
        mService.onDestroy();
        mApplication.closeTmsClient();
    }

    @Test
    public void showsTheStoredSettings() {
        assertEquals("127", text(R.id.login_cai_network_value));
        assertEquals(String.valueOf(PORT), text(R.id.login_tms_port_value));
        assertEquals(String.valueOf(DMR_PORT), text(R.id.login_tms_dmr_port_value));
    }

    @Test
    public void editedSettingsAreCheckedAndSavedOnlyByALogin() throws Exception {
        // in portrait the editor's field sits at three times its layout margin
        click(R.id.login_cai_network);
        // The editor is the fragment in the login container; it opens when the setting row is
        // clicked.
        View field = mActivity.getSupportFragmentManager().findFragmentById(R.id.login_fragment_container).getView().findViewById(R.id.editText1);
        // Expected margin: at a density of 1.0, round(16 × 1.0) = 16, and 3 × 16 = 48 px.
        assertEquals(3 * Math.round(16 * mActivity.getResources().getDisplayMetrics().density),
                ((android.view.ViewGroup.MarginLayoutParams) field.getLayoutParams()).topMargin);
        // Closes the editor so the first enter() call starts with an empty container.
        mActivity.getSupportFragmentManager().popBackStackImmediate();

        // Each of zero, the current value and a non-number is rejected with the same message, and
        // the row keeps showing 127.
        for (String bad : new String[]{"0", "127", "abc"}) {
            assertEquals(mActivity.getString(R.string.error_invalid_cai_network), enter(R.id.login_cai_network, bad));
            assertEquals("127", text(R.id.login_cai_network_value));
        }
        // Port 80 and port 70000 are both rejected with the port message.
        assertEquals(mActivity.getString(R.string.error_invalid_port), enter(R.id.login_tms_port, "80"));
        assertEquals(mActivity.getString(R.string.error_invalid_port), enter(R.id.login_tms_dmr_port, "70000"));

        // enter() returns null when the editor closed, which means the value was accepted.
        assertNull(enter(R.id.login_cai_network, "126"));
        assertEquals("126", text(R.id.login_cai_network_value));
        assertNull(enter(R.id.login_tms_port, String.valueOf(PORT + 1)));
        assertEquals(String.valueOf(PORT + 1), text(R.id.login_tms_port_value));
        // Accepted edits are only shown on screen; Preferences still hold the values from setUp
        // until a login.
        assertEquals(127, Preferences.getCAINetwork(mApplication));
        assertEquals(PORT, Preferences.getTMSPort(mApplication));

        TestSupport.connectBluetoothNetwork(mApplication);
        click(R.id.login_connect);
        TestSupport.waitUntil("the login", mApplication::isTMSClientStarted);
        // The new CAI network and TMS port are saved after the login; the DMR port, never edited,
        // stays 49016.
        TestSupport.waitUntil("the settings saved", () -> Preferences.getCAINetwork(mApplication) == 126);
        assertEquals(PORT + 1, Preferences.getTMSPort(mApplication));
        assertEquals(DMR_PORT, Preferences.getTMSDmrPort(mApplication));
    }

    @Test
    public void bluetoothOffIsTurnedOnFromAPrompt() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        click(R.id.login_connect);
        TMSBaseDialogFragment prompt = (TMSBaseDialogFragment) fragment("bluetooth_prompt");
        assertNotNull(prompt);
        // The prompt is found by its tag and must show the Bluetooth-off message.
        assertEquals(mActivity.getString(R.string.bluetooth_off_message), ((TextView) prompt.getView().findViewById(R.id.text)).getText().toString());

        prompt.getView().findViewById(R.id.btn_ok).performClick();
        // OK turns the adapter on, but the prompt stays until the state broadcast that follows.
        TestSupport.waitUntil("Bluetooth on", adapter::isEnabled);
        // the system tells that the adapter is on; the prompt closes
        mActivity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        TestSupport.waitUntil("the prompt to close", () -> fragment("bluetooth_prompt") == null);
    }

    @Test
    public void wifiOnIsTurnedOffFromAPrompt() {
        WifiManager wifi = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        click(R.id.login_connect);
        TMSBaseDialogFragment prompt = (TMSBaseDialogFragment) fragment("wifi_prompt");
        assertNotNull(prompt);
        prompt.getView().findViewById(R.id.btn_ok).performClick();
        // Checked straight after the click, with no wait: OK turns Wi-Fi off at once.
        assertFalse(wifi.isWifiEnabled());
        mActivity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        // The prompt closes only after the Wi-Fi-disabled broadcast.
        TestSupport.waitUntil("the prompt to close", () -> fragment("wifi_prompt") == null);
    }

    @Test
    public void loginOverTheBluetoothNetworkOpensTheConversations() throws Exception {
        TestSupport.connectBluetoothNetwork(mApplication);
        click(R.id.login_connect);
        TestSupport.waitUntil("the main screen", () -> shadowOf(mActivity).peekNextStartedActivity() != null);
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(TMSChatListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(mApplication.isTMSClientStarted());
        // On success the login screen starts the main screen and finishes itself.
        assertTrue(mActivity.isFinishing());

        TMSChatListActivity main = Robolectric.buildActivity(TMSChatListActivity.class, next).setup().get();
        // The main screen built from the same intent shows the chat list and its empty text, since
        // no conversation exists yet.
        TestSupport.waitUntil("the conversations", () -> main.getSupportFragmentManager().findFragmentByTag("chat_list") != null
                && main.findViewById(R.id.textViewEmptyText).getVisibility() == View.VISIBLE);
    }

    @Test
    public void withoutALinkTheErrorShowsAndLoginStays() throws Exception {
        // No Bluetooth network is connected here, so the connect tap opens the device list with
        // the one bonded radio.
        BluetoothAdapter adapter = bondedRadio();
        click(R.id.login_connect);
        // the screen turns before a pick: connect stays off
        mController.recreate();
        mActivity = mController.get();
        DialogFragment list = (DialogFragment) fragment("device_list");
        // Recreating the activity must not turn on connect while no radio is picked.
        assertFalse(list.getView().findViewById(R.id.btn_connect).isEnabled());
        ListView devices = (ListView) list.getView().findViewById(R.id.list);
        assertEquals(1, devices.getAdapter().getCount());
        // Picks row 0, the bonded radio.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        // another radio found after the pick goes to the top; the picked one is still the one connected
        mActivity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:77")));
        // The found radio is added to the list, giving two rows.
        TestSupport.waitUntil("the found radio", () -> devices.getAdapter().getCount() == 2);
        list.getView().findViewById(R.id.btn_connect).performClick();
        TestSupport.waitUntil("the connection dialog", () -> fragment("connection") != null);
        // a radio is one device whatever the case of its address
        assertEquals(1, new java.util.HashSet<>(java.util.Arrays.asList(new BluetoothDeviceModel("00:11:22:33:44:aa"),
                new BluetoothDeviceModel("00:11:22:33:44:AA"))).size());
        // the picked radio is remembered
        assertTrue(mApplication.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getString(mApplication.getString(R.string.preference_radio_connected_mac), "").contains("00:11:22:33:44:55"));

        // no PAN link comes up: after the attempts the dialog tells so
        for (int i = 0; i < 4; i++) {
            // Four steps of 21 s advance the main looper by 84 s in total, which is meant to cover
            // every attempt and its retry delay.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(21, java.util.concurrent.TimeUnit.SECONDS);
        }
        TMSBaseDialogFragment connection = (TMSBaseDialogFragment) fragment("connection");
        assertEquals(mActivity.getString(R.string.error_bt_pan_unable_to_connect),
                ((TextView) connection.getView().findViewById(R.id.text)).getText().toString());
        // The failure leaves no session, starts no activity and keeps the login screen open.
        assertFalse(mApplication.isTMSClientStarted());
        assertNull(shadowOf(mActivity).peekNextStartedActivity());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void cancelDuringTheRetryDelayEndsTheAttempts() {
        BluetoothAdapter adapter = bondedRadio();
        // Connects straight to the bonded radio, without the device list.
        mActivity.onConnectBluetootsDevice(adapter, new BluetoothDeviceModel(adapter.getRemoteDevice("00:11:22:33:44:55"), false));
        // the first attempt times out; the next one waits 5 s, and the user cancels meanwhile
        org.robolectric.shadows.ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.SECONDS);
        ((TMSBaseDialogFragment) fragment("connection")).getView().findViewById(R.id.btn_cancel).performClick();
        ShadowLog.clear();
        // Cleared after the cancel, so any log under the tag MyApp in the next 10 s, which covers
        // the 5 s delay, would come from a further attempt.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(ShadowLog.getLogsForTag("MyApp").isEmpty());
    }

    @Test
    public void aRadioNotYetPairedConnectsOnceBonded() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice radio = adapter.getRemoteDevice("00:11:22:33:44:66");
        mActivity.onConnectBluetootsDevice(adapter, new BluetoothDeviceModel(radio, false));
        ShadowLog.clear();
        // The radio starts out unbonded; bonding it and sending the bond-state broadcast is what
        // should start the PAN connect.
        shadowOf(radio).setBondState(BluetoothDevice.BOND_BONDED);
        mActivity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, radio));
        // the PAN connect starts; on this SDK the hidden PAN class refuses it and says so
        TestSupport.waitUntil("the PAN connect", () -> ShadowLog.getLogsForTag("MyApp").stream()
                .anyMatch(log -> log.msg.startsWith("Unable to reflect")));
    }

    /**
     * Turns the adapter on and makes one named radio its only bonded device, then returns the
     * adapter.
     */
    private BluetoothAdapter bondedRadio() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice radio = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(radio).setName("Radio 2");
        shadowOf(radio).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(radio));
        return adapter;
    }

    /**
     * Opens the editor for a setting, types the value and presses enter. Returns null if the
     * editor closed, which means the value was accepted. Otherwise it returns the text of the
     * latest custom toast and closes the editor. Toasts are reset first, so the message read is
     * the one from this entry; for example, "80" in the TMS port field returns the invalid-port
     * text.
     */
    private String enter(int fieldId, String value) {
        click(fieldId);
        Fragment editor = mActivity.getSupportFragmentManager().findFragmentById(R.id.login_fragment_container);
        ((EditText) editor.getView().findViewById(R.id.editText1)).setText(value);
        ShadowToast.reset();
        ((Button) editor.getView().findViewById(R.id.button_enter)).performClick();
        TestSupport.waitUntil("the editor", () -> true);
        if (mActivity.getSupportFragmentManager().findFragmentById(R.id.login_fragment_container) == null) {
            return null;
        }
        Toast toast = ShadowToast.getLatestToast();
        String error = ((TextView) toast.getView().findViewById(R.id.custom_toast_message)).getText().toString();
        // Closing the rejected editor lets the next call open a fresh one.
        mActivity.getSupportFragmentManager().popBackStackImmediate();
        return error;
    }

    /**
     * Clicks the view on the current activity, then calls waitUntil with a condition that is
     * always true.
     */
    private void click(int id) {
        mActivity.findViewById(id).performClick();
        TestSupport.waitUntil("the click", () -> true);
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /**
     * Looks the fragment up on the current activity, which changes after recreate().
     */
    private Fragment fragment(String tag) {
        return mActivity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
