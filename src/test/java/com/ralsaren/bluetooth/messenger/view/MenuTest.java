/*
 * Robolectric tests that drive the toolbar's popup menu on the main chat-list screen and check
 * what each entry does: the about fragment, a text-size switch that resizes open screens and is
 * kept in Preferences, a manual disconnect that keeps Bluetooth from restarting the connection,
 * and the store intent. One test also covers a dropped network leading to the login screen and an
 * automatic login when the radio returns. Each test starts from a reset process state with the
 * main screen opened by TestSupport, and tearDown closes the TMS client afterwards. The helpers
 * find menu entries by their visible text, not by position, so openMenu, items and click are used
 * together for every menu action.
 */
package com.ralsaren.bluetooth.messenger.view;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralsaren.bluetooth.messenger.Application;
import com.ralsaren.bluetooth.messenger.BuildConfig;
import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.TMSService;
import com.ralsaren.bluetooth.messenger.TestSupport;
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
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The toolbar menu of the screens: text size, disconnect, about, buy full version.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Passed to openMainScreen along with PORT + 9, that is 52016; TMSLoginActivityTest uses its
     * own pair, 49007 and 49016, also nine apart.
     */
    private static final int PORT = 52007;

    private Application mApplication;
    private TMSChatListActivity mActivity;

    @Before
    public void setUp() throws Throwable {
        // Runs before the application and screen are fetched, so the screen opens on state cleared
        // of what an earlier test left behind.
        TestSupport.resetProcessState();
        mApplication = (Application) RuntimeEnvironment.getApplication();
        mActivity = TestSupport.openMainScreen(PORT, PORT + 9);
    }

    @After
    public void tearDown() {
        // Closes the session each test may have opened, so no test starts with a client still
        // running.
        mApplication.closeTmsClient();
    }

    @Test
    public void menuItemRunsAndCloses() {
        PopupWindow menu = openMenu();
        // Counts only TextViews with the id button in the laid-out content; a new or missing entry
        // changes this number.
        assertEquals(4, items(menu).size());
        // The entry is matched by its localized title, so this fails with an AssertionError if no
        // entry shows that text.
        click(menu, R.string.about);
        assertFalse(menu.isShowing());
        assertNotNull(fragment("about"));
    }

    @Test
    public void textSizeSwitchesEveryOpenScreenAndIsStored() {
        // The stored scale is compared as an int, so the two resource strings are parsed once and
        // reused in the later Preferences assertions.
        int regular = Integer.parseInt(mActivity.getString(R.string.font_size_regular));
        int large = Integer.parseInt(mActivity.getString(R.string.font_size_large));
        // A second screen is opened before the switch so the test can check that a screen that is
        // already open changes too, not only the one that holds the menu.
        TMSLoginActivity other = Robolectric.buildActivity(TMSLoginActivity.class).setup().get();
        // Selecting a radio opens the conversation, whose input bar holds editText1; its parent's
        // height is checked after the switch.
        mActivity.onRadioIdSelected(2);
        TestSupport.waitUntil("the conversation", () -> mActivity.findViewById(R.id.editText1) != null);
        // Baseline before the switch, so the later assertions show a change rather than a size
        // that was large from the start.
        assertSizes(mActivity, R.dimen.text_size_regular_toolbar, R.dimen.regular_bar_height);

        click(openMenu(), R.string.text_size_large);
        assertEquals(large, Preferences.getTextScale(mApplication));
        assertSizes(mActivity, R.dimen.text_size_large_toolbar, R.dimen.large_bar_height);
        // the main screen's tab bar and the conversation's input bar
        assertEquals((int) px(R.dimen.large_bar_height), ((View) mActivity.findViewById(R.id.chat_list_tab_conversations).getParent()).getLayoutParams().height);
        // Layout heights are whole pixels, so the float from px is cast to int before comparing.
        assertEquals((int) px(R.dimen.large_bar_height), ((View) mActivity.findViewById(R.id.editText1).getParent()).getLayoutParams().height);
        assertSizes(other, R.dimen.text_size_large_toolbar, R.dimen.large_bar_height);
        TextView empty = (TextView) mActivity.findViewById(R.id.textViewEmptyText);
        // A reference to the empty-text view is kept so that the same view object is checked again
        // after switching back at the end.
        assertEquals(px(R.dimen.text_size_large_medium), empty.getTextSize(), 0.5);

        // a screen opened later starts at the stored size
        TMSLoginActivity later = Robolectric.buildActivity(TMSLoginActivity.class).setup().get();
        // Built after the switch, this screen can only get the large size from the stored value.
        assertSizes(later, R.dimen.text_size_large_toolbar, R.dimen.large_bar_height);

        click(openMenu(), R.string.text_size_regular);
        assertEquals(regular, Preferences.getTextScale(mApplication));
        // Switching back must reach the screen opened later as well as the main one.
        assertSizes(mActivity, R.dimen.text_size_regular_toolbar, R.dimen.regular_bar_height);
        assertSizes(later, R.dimen.text_size_regular_toolbar, R.dimen.regular_bar_height);
        assertEquals(px(R.dimen.text_size_regular_medium), empty.getTextSize(), 0.5);
    }

    @Test
    public void disconnectClosesTheSessionWithoutAutoReconnect() {
        // The service is kept so that its isTryingToConnect state can be checked after the
        // Bluetooth broadcast.
        TMSService service = TestSupport.startService(mApplication);
        mActivity = Robolectric.buildActivity(TMSChatListActivity.class).setup().get();
        // Set to false first, so that the true value read after the click can only come from the
        // disconnect entry.
        Preferences.putDisconnectedManual(mApplication, false);
        click(openMenu(), R.string.disconnect);
        TestSupport.waitUntil("the session to close", () -> !mApplication.isTMSClientStarted());
        assertTrue(Preferences.isDisconnectedManual(mApplication));
        // The disconnect sends the user to the login screen.
        assertEquals(TMSLoginActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        // Bluetooth coming on again does not start polling the radio
        mApplication.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The condition is always true; the call only puts a waitUntil step between sending the
        // broadcast and checking the service.
        TestSupport.waitUntil("the broadcast", () -> true);
        // With the manual-disconnect flag set, Bluetooth turning on must leave the service not
        // trying to connect.
        assertFalse(service.isTryingToConnect());
    }

    @Test
    public void droppedNetworkShowsConnectionLostThatLeadsToLoginAndTheRadioBackLogsInAgain() throws Exception {
        View lost = mActivity.findViewById(R.id.toolbar_connection_lost);
        // The connection-lost indicator starts hidden while the session is up.
        assertEquals(View.GONE, lost.getVisibility());
        // the radio's network goes away, as the system tells it
        NetworkInfo gone = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_BLUETOOTH, 0, true, NetworkInfo.State.DISCONNECTED);
        ConnectivityManager cm = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Cleared so the connectivity manager no longer reports the network that is described as
        // gone in the broadcast.
        shadowOf(cm).clearAllNetworks();
        mApplication.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, gone));
        TestSupport.waitUntil("the session to close", () -> !mApplication.isTMSClientStarted());
        TestSupport.waitUntil("the button", () -> lost.getVisibility() == View.VISIBLE);
        // Tapping the indicator must start the login screen; the intent it started is reused to
        // build that screen.
        lost.performClick();
        Intent toLogin = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(TMSLoginActivity.class.getName(), toLogin.getComponent().getClassName());
        TMSLoginActivity login = Robolectric.buildActivity(TMSLoginActivity.class, toLogin).setup().get();
        ((android.net.wifi.WifiManager) login.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);

        // the radio comes back: its PAN profile lists it, its network is up, the system reports the link
        BluetoothDevice radio = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // A dynamic proxy stands in for the PAN profile: getConnectedDevices returns the single
        // radio, equals compares by identity, and any other call returns a fixed string.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.PAN, (BluetoothProfile) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{BluetoothProfile.class}, (proxy, method, args) ->
                        method.getName().equals("getConnectedDevices") ? Collections.singletonList(radio)
                                : method.getName().equals("equals") ? proxy == args[0] : "PAN profile"));
        TestSupport.connectBluetoothNetwork(mApplication);
        // Together with the PAN profile and the connected network, this ACL broadcast is the
        // sequence that should lead to an automatic login.
        mApplication.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, radio));
        TestSupport.waitUntil("the session", mApplication::isTMSClientStarted);
        TestSupport.waitUntil("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(TMSChatListActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // After opening the main screen, the login screen finishes itself.
        assertTrue(login.isFinishing());
        // the service telling it again starts no second login
        LocalBroadcastManager.getInstance(mApplication).sendBroadcast(new Intent(TMSService.ACTION_HIDE_SERCHING_INTENT).putExtra(TMSService.ACTION_ATTEMPT_LOGIN, true));
        TestSupport.waitUntil("the broadcast", () -> true);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        mActivity.showAboutFragment();
        Fragment about = fragment("about");
        String text = ((TextView) about.getView().findViewById(R.id.text)).getText().toString();
        // The message passed to assertTrue is the text itself, so a failure shows what the
        // fragment actually displayed.
        assertTrue(text, text.contains(mActivity.getString(R.string.app_name_free)) && text.contains(BuildConfig.VERSION_NAME));
        // the manifest gives the same version
        android.content.pm.PackageInfo info = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
        // Name and code are joined into one string so a mismatch in either shows both values in
        // the failure.
        assertEquals(BuildConfig.VERSION_NAME + " " + BuildConfig.VERSION_CODE, info.versionName + " " + info.versionCode);
    }

    @Test
    public void buyOpensTheStorePageAndUnlocksNothing() {
        click(openMenu(), R.string.buy_full_version);
        Intent store = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The intent opens the store's details page for this package.
        assertEquals("market://details?id=com.ralsaren.bluetooth.messenger", store.getDataString());
        // The evaluation flag is a build constant, so tapping buy cannot change it while the app
        // runs.
        assertTrue(BuildConfig.EVALUATION);
    }

    /**
     * Opens the menu from the toolbar button and returns the application's latest popup window,
     * asserting that it is showing.
     */
    private PopupWindow openMenu() {
        mActivity.findViewById(R.id.toolbar_menu).performClick();
        TestSupport.waitUntil("the menu", () -> true);
        PopupWindow menu = shadowOf(mApplication).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return menu;
    }

    /**
     * The content is measured at exactly 480 px wide and at most 800 px high, then laid out at
     * that size before the tree is walked, so that any child views created during layout are
     * present.
     */
    private static List<TextView> items(PopupWindow menu) {
        View content = menu.getContentView();
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        content.layout(0, 0, 480, content.getMeasuredHeight());
        List<TextView> items = new ArrayList<>();
        collect(content, items);
        return items;
    }

    /**
     * Depth-first walk in child order that collects TextViews with the id button; the list
     * therefore follows the menu's top-to-bottom order.
     */
    private static void collect(View view, List<TextView> items) {
        if (view instanceof TextView && view.getId() == R.id.button) {
            items.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), items);
            }
        }
    }

    /**
     * Clicks the first entry whose text equals the given string resource exactly, so a case or
     * wording change fails here with the title in the AssertionError.
     */
    private void click(PopupWindow menu, int titleId) {
        String title = mActivity.getString(titleId);
        for (TextView item : items(menu)) {
            if (title.equals(item.getText().toString())) {
                item.performClick();
                TestSupport.waitUntil("the item", () -> true);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Checks the toolbar title's text size within half a pixel, and the toolbar's layout height
     * exactly.
     */
    private void assertSizes(android.app.Activity activity, int titleSize, int barHeight) {
        TextView title = (TextView) activity.findViewById(R.id.toolbar_title);
        assertEquals(px(titleSize), title.getTextSize(), 0.5);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals((int) px(barHeight), toolbar.getLayoutParams().height);
    }

    /**
     * getDimensionPixelSize rounds to whole pixels; the result is returned as a float for
     * comparisons with getTextSize. The main screen's resources are used for every screen.
     */
    private float px(int dimen) {
        return mActivity.getResources().getDimensionPixelSize(dimen);
    }

    private Fragment fragment(String tag) {
        return TestSupport.fragment(mActivity, tag);
    }
}
