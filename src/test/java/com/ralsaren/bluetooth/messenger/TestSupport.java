package com.ralsaren.bluetooth.messenger;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ralsaren.bluetooth.messenger.model.util.DatabaseHelper;
import com.ralsaren.bluetooth.messenger.view.activities.TMSChatListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import rx.Observable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the phone's devices as Robolectric state, and waiting on the main looper.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * What a new process starts with: the process-wide database helper outlives Robolectric's
     * per-test database reset, and ButterKnife's click debouncing waits for a main-thread post
     * that a finished test's looper drops.
     */
    public static void resetProcessState() throws Exception {
        // The static helper is cleared so the next DatabaseHelper.get builds a new one over the
        // database Robolectric has just reset.
        Field instance = DatabaseHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field enabled = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        // Debouncing is re-enabled, or the next test's first click would be swallowed.
        enabled.set(null, true);
    }

    /** The permissions the manifest asks for, granted as the system grants them at install. */
    public static void grantManifestPermissions(Context context) throws Exception {
        String[] permissions = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf((android.app.Application) context.getApplicationContext()).grantPermissions(permissions);
    }

    /** Bluetooth on and a connected Bluetooth PAN network, as the linked radio gives them. */
    public static void connectBluetoothNetwork(Context context) throws Exception {
        grantManifestPermissions(context);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_BLUETOOTH, 0, true, NetworkInfo.State.CONNECTED);
        // The network is registered as a connected Bluetooth network, as the phone shows it while
        // linked to a radio.
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(7), info);
    }

    /**
     * The app's service, created as the system creates it; binding to it (as the screens do) hands
     * on its binder.
     */
    public static TMSService startService(Context context) {
        // the app's process runs in the foreground, as the system lists it
        android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), android.os.Process.myPid(), new String[]{context.getPackageName()});
        // Foreground importance makes the process list show the app as in front.
        process.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(process));
        TMSService service = Robolectric.buildService(TMSService.class).create().get();
        // A bindService call for TMSService then receives this instance's binder instead of
        // creating a second service.
        shadowOf((android.app.Application) context.getApplicationContext()).setComponentNameAndServiceForBindService(
                new ComponentName(context, TMSService.class), service.onBind(null));
        return service;
    }

    /**
     * The main screen as a login leaves it: the session open over the Bluetooth network with CAI
     * network 127, the service running.
     */
    public static TMSChatListActivity openMainScreen(int port, int dmrPort) throws Throwable {
        Application app = (Application) RuntimeEnvironment.getApplication();
        connectBluetoothNetwork(app);
        startService(app);
        await(app.createTMSManager(127, port, dmrPort));
        return Robolectric.buildActivity(TMSChatListActivity.class).setup().get();
    }

    /** Lays a view out on a phone-sized screen, so a list binds its rows. */
    public static void layout(android.view.View view) {
        // The view is laid out at exactly 480 × 800, so list rows get sizes and positions.
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** A fragment of the screen by its tag, once the pending transactions are done. */
    public static android.support.v4.app.Fragment fragment(android.support.v4.app.FragmentActivity activity, String tag) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** A finger's tap on a row of a list, as the touch screen delivers it. */
    public static void tap(android.view.View list, android.view.View row) {
        touch(list, row, 50);
    }

    /** A finger held on a row of a list until the long press is taken. */
    public static void longPress(android.view.View list, android.view.View row) {
        // The hold is 100 ms past the long-press timeout, so the press is taken as long.
        touch(list, row, android.view.ViewConfiguration.getLongPressTimeout() + 100);
    }

    private static void touch(android.view.View list, android.view.View row, long heldMillis) {
        // The touch lands at the row's centre. The row's left and top are in the list's
        // coordinates.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper runs for the hold time, so a long-press callback scheduled at the timeout
        // fires before the finger lifts.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(heldMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + heldMillis, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // The looper runs once more, so the click posted on ACTION_UP is handled before the caller
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline is ten seconds of wall-clock time. A condition that already holds returns
        // after one final idle.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets socket and Rx threads move on between passes of the looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs whatever the final pass posted, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first item of an observable that delivers on the main thread; its error is thrown. */
    public static <T> T await(Observable<T> observable) throws Throwable {
        AtomicReference<Object> result = new AtomicReference<>();
        // Both items and errors land in the same reference. A null item is never seen and runs
        // into the timeout, and an item that is a Throwable is thrown.
        observable.first().subscribe(result::set, result::set);
        waitUntil("a result", () -> result.get() != null);
        if (result.get() instanceof Throwable) {
            throw (Throwable) result.get();
        }
        @SuppressWarnings("unchecked") T value = (T) result.get();
        return value;
    }
}
