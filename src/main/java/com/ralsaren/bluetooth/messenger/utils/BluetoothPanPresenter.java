/*
 * Drives a Bluetooth PAN link to one remote device through Android's hidden BluetoothPan class,
 * which it reaches by reflection. Each operation opens a profile proxy with its own
 * ServiceListener: getConnectedDevicesInfo() asks which devices are connected, connectPan() calls
 * the proxy's connect method, and disconnectPan() calls its disconnect method. Each listener
 * closes its proxy when it is done. Outcomes reach the View as connected, disconnected or error
 * callbacks, while the public state field tracks the current step. mConnectedDevice is shared by
 * all paths, so whichever call set it last decides the device that connect and disconnect act on.
 */
package com.ralsaren.bluetooth.messenger.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ns.android.shared.bt.BluetoothPanNetworkManager;
import com.ralsaren.bluetooth.messenger.presenter.TMSBluetoothConnectionException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.slf4j.LoggerFactory;

public class BluetoothPanPresenter {
    @NonNull
    private Context mContext;

    /**
     * Profile id passed to getProfileProxy() and closeProfileProxy() and compared with the id each
     * listener receives.
     */
    private static final int PAN = 5;
    @Nullable
    private BluetoothProfile mConnectedProfile;
    @Nullable
    private BluetoothDevice mConnectedDevice;
    private View mView;

    private boolean isInfoListenerBounded = false;
    private boolean isConnectionListenerBounded = false;
    private boolean isDisconnectListenerBounded = false;

    public enum STATE {IDLE, CONNECTING, CONNECTED, GET_INFO, DISCONNECTING, DISCONNECTED}

    /**
     * Transitions: GET_INFO while a connected-devices query runs, IDLE when it answers, CONNECTING
     * during a connect attempt, CONNECTED once a device is found, DISCONNECTED after a successful
     * drop; connectPan() reads it to refuse work during a query.
     */
    public STATE state = STATE.IDLE;


    public interface View {
        void onPanConnected(BluetoothDevice device);
        void onPanDisconnected(BluetoothDevice device);
        void onPanDataUpdated(BluetoothDevice device);
        void onPanError(BluetoothDevice device, Throwable e);
    }

    public BluetoothPanPresenter(Context context, @NonNull View view) {
        mContext = context;
        mView = view;
    }

    /**
     * Answers getConnectedDevicesInfo(); only a PAN proxy is examined, but the proxy is closed
     * whatever the profile id.
     */
    BluetoothProfile.ServiceListener mInfoProfileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            isInfoListenerBounded = true;
            // Inside this branch, mConnectedDevice ends up as the last device in the list, and the
            // View is told that it is connected. With an empty list, the previous device and
            // profile are kept.
            if (profile == PAN) {
                // The query is over, so state leaves GET_INFO before any device is checked; if no
                // device is connected it simply stays IDLE and the View hears nothing.
                state = STATE.IDLE;
                List<BluetoothDevice> devices = proxy.getConnectedDevices();
                LoggerFactory.getLogger(BluetoothPanPresenter.class).debug("mInfoProfileListener = " + devices);
                if (devices.size() != 0) {
                    for (BluetoothDevice device : devices) {
                        mConnectedDevice = device;
                        mConnectedProfile = proxy;
                        LoggerFactory.getLogger(BluetoothPanPresenter.class).debug("mInfoProfileListener to=" + device.getName() + " by " + profile);
                    }
                    // Example: with devices [A, B], the loop leaves mConnectedDevice = B, and
                    // onConnected reports B once.
                    onConnected(proxy);
                }
            }
            closeProxy(proxy);
        }

        public void onServiceDisconnected(int profile) {
            LoggerFactory.getLogger(BluetoothPanPresenter.class).debug("mInfoProfileListener " + profile);
            isInfoListenerBounded = false;
        }
    };

    public void getConnectedDevicesInfo() {
        LoggerFactory.getLogger(BluetoothPanPresenter.class).debug("");
        // Setting GET_INFO first makes connectPan() ignore requests until the info listener
        // answers and resets the state.
        state = STATE.GET_INFO;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter() returns null on hardware without Bluetooth, and then this call
        // throws NullPointerException.
        bluetoothAdapter.getProfileProxy(mContext, mInfoProfileListener, PAN);
    }

    /**
     * Drops the link to mConnectedDevice by calling the proxy's disconnect(BluetoothDevice)
     * through reflection, because that method is not on the public BluetoothProfile interface.
     */
    BluetoothProfile.ServiceListener onDisconnectProfileListener = new BluetoothProfile.ServiceListener() {

        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            isDisconnectListenerBounded = true;
            LoggerFactory.getLogger(BluetoothPanPresenter.class).debug("onDisconnectProfileListener");
            Method disconnectMethod;
            boolean isDropped = false;
            try {
                disconnectMethod = proxy.getClass().getDeclaredMethod("disconnect", BluetoothDevice.class);
                // A false result becomes a TMSBluetoothConnectionException with code 102; an
                // exception thrown inside disconnect arrives wrapped in InvocationTargetException.
                isDropped = (boolean) disconnectMethod.invoke(proxy, mConnectedDevice);
                if (!isDropped) {
                    Log.e("MyApp", "Unable to drop connection");
                    LoggerFactory.getLogger(BluetoothPanPresenter.class).error("Unable to drop connection");
                    onError(new TMSBluetoothConnectionException("Unable to drop connection", 102), proxy);
                }
                else {
                    onDisconnected(proxy);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                LoggerFactory.getLogger(BluetoothPanPresenter.class).error("Unable to drop connection", e);
                onError(e, proxy);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                onError(e, proxy);
                LoggerFactory.getLogger(BluetoothPanNetworkManager.class).error("Unable to drop connection", e);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                onError(e, proxy);
                LoggerFactory.getLogger(BluetoothPanNetworkManager.class).error("Unable to drop connection", e);
            }
            closeProxy(proxy);
        }

        public void onServiceDisconnected(int profile) {
            LoggerFactory.getLogger(BluetoothPanPresenter.class).debug("onDisconnectProfileListener " + profile);
            isDisconnectListenerBounded = false;
        }
    };

    /**
     * Creates a so-called Proxy object to access some profile with Bluetooth
     * callbacks
     */

    public void connectPan(Context context, BluetoothDevice device) {
        // The device is stored even when no connect starts: during a pending GET_INFO query the
        // request is dropped without telling the View, and the info listener may then overwrite
        // this device with one it finds.
        mConnectedDevice = device;
        if (state != STATE.GET_INFO) {
            state = STATE.CONNECTING;
            try {
                // The constructed object is not kept; the connect call happens in
                // onConnectPanListener once that listener receives the proxy.
                String sClassName = "android.bluetooth.BluetoothPan";
                Class<?> classBluetoothPan = Class.forName(sClassName);
                Constructor<?> ctor = classBluetoothPan.getDeclaredConstructor(Context.class, BluetoothProfile.ServiceListener.class);
                ctor.setAccessible(true);
                ctor.newInstance(context, onConnectPanListener);
                LoggerFactory.getLogger(BluetoothPanPresenter.class).debug("");
            } catch (Exception e) {
                LoggerFactory.getLogger(BluetoothPanNetworkManager.class).error("Unable to reflect android.bluetooth.BluetoothPan", e);
                // A reflection failure goes to the View directly, and state stays CONNECTING.
                mView.onPanError(device, e);
            }
        }
    }

    public void disconnectPan() {
        LoggerFactory.getLogger(BluetoothPanPresenter.class).debug("mConnectedProfile = " + mConnectedProfile + " mConnectedDevice=" + mConnectedDevice);
        // Without a stored device nothing happens and no callback fires; state is changed later by
        // the listener's outcome, not here.
        if (mConnectedDevice != null) {
                try {
                    String sClassName = "android.bluetooth.BluetoothPan";
                    Class<?> classBluetoothPan = Class.forName(sClassName);
                    final Constructor ctor = classBluetoothPan.getDeclaredConstructor(Context.class, BluetoothProfile.ServiceListener.class);
                    ctor.setAccessible(true);
                    ctor.newInstance(mContext, onDisconnectProfileListener);
                } catch (Exception e) {
                    LoggerFactory.getLogger(BluetoothPanNetworkManager.class).error("Unable to reflect android.bluetooth.BluetoothPan", e);
                    onError(e, mConnectedProfile);
                }
        }
    }

    public void setConnectedDevice(BluetoothDevice device) {
        this.mConnectedDevice = device;
    }

    /**
     * A null proxy is skipped, so callers may pass an unset profile; the log line runs either way.
     */
    public void closeProxy(BluetoothProfile proxy) {
        if (proxy != null)
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(PAN, proxy);
        LoggerFactory.getLogger(BluetoothPanPresenter.class).debug(" proxy = " + proxy);
    }

    public void attach() {
        getConnectedDevicesInfo();
    }

    public void detach() {
        // Closes only the proxy remembered by the info listener; the connect and disconnect
        // listeners close their own.
        closeProxy(mConnectedProfile);
    }

    private BluetoothProfile.ServiceListener onConnectPanListener = new BluetoothProfile.ServiceListener() {

        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            isConnectionListenerBounded = true;
            try {
                Method connect = proxy.getClass().getDeclaredMethod("connect", BluetoothDevice.class);
                // A true result only starts a fresh query; for example, connectPan(ctx, A) sets
                // CONNECTING, connect returns true, the query sets GET_INFO, the info listener
                // sees [A] and onConnected reports A with state CONNECTED. A false result gives
                // error code 101.
                boolean isConnected = (boolean) connect.invoke(proxy, mConnectedDevice);
                if (!isConnected) {
                    LoggerFactory.getLogger(BluetoothPanPresenter.class).error("Unable invoke connect PAN " + mConnectedDevice);
                    onError(new TMSBluetoothConnectionException("Unable invoke connect PAN", 101), proxy);
                } else {
                    LoggerFactory.getLogger(BluetoothPanPresenter.class).debug("Connected Called " + proxy.getConnectedDevices());
                    getConnectedDevicesInfo();
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                onError(e, proxy);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                onError(e, proxy);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                onError(e, proxy);
            }
            closeProxy(proxy);
        }

        public void onServiceDisconnected(int profile) {
            LoggerFactory.getLogger(BluetoothPanPresenter.class).debug("onConnectPanListener " + profile);
            isConnectionListenerBounded = false;
        }
    };

    /**
     * The View is notified before state becomes CONNECTED, so state read inside onPanConnected
     * still shows IDLE.
     */
    private void onConnected(BluetoothProfile proxy) {
        LoggerFactory.getLogger(BluetoothPanPresenter.class).debug(mConnectedDevice + " by " + proxy);
        if (mView != null) {
            mView.onPanConnected(mConnectedDevice);
        }
        state = STATE.CONNECTED;
        closeProxy(proxy);
    }

    /**
     * Reports refreshed data for mConnectedDevice and sets GET_INFO, which makes connectPan()
     * ignore requests until the state changes again.
     */
    private void onUpdated(BluetoothProfile proxy) {
        if (mView != null) {
            mView.onPanDataUpdated(mConnectedDevice);
        }
        state = STATE.GET_INFO;
        closeProxy(proxy);
    }

    private void onDisconnected(BluetoothProfile proxy) {
        if (mView != null) {
            mView.onPanDisconnected(mConnectedDevice);
        }
        state = STATE.DISCONNECTED;
        closeProxy(proxy);
    }

    /**
     * Errors leave state unchanged, so after a failed connect it stays CONNECTING.
     */
    private void onError(Exception e, BluetoothProfile proxy) {
        if (mView != null) {
            mView.onPanError(mConnectedDevice, e);
        }
        closeProxy(proxy);
    }

}
