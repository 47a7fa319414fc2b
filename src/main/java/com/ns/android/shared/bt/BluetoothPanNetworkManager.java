/*
 * Tracks the device's Bluetooth (TYPE_BLUETOOTH) network and lets the process route its traffic
 * over it. The constructor snapshots the current Bluetooth network, then turns connectivity and
 * Bluetooth connection-state broadcasts into a hot stream of ConnectionState values. That stream
 * refreshes the snapshot on each Bluetooth event and republishes disconnects to callers. bind and
 * unbind pin or release the process default network using the snapshot. getConnectedDevicesInfo or
 * setConnectedPanProfile record a device and profile proxy, which disconnectPan reaches by
 * reflection on the hidden BluetoothPan class; destroy unbinds, stops the stream and calls
 * disconnectPan.
 */
package com.ns.android.shared.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.cantrowitz.rxbroadcast.RxBroadcast;
import com.ns.android.shared.ConnectionState;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.observables.ConnectableObservable;

public class BluetoothPanNetworkManager {

    /**
     * Profile id passed to getProfileProxy and checked in the service listeners.
     */
    private static final int PAN = 5;

    /**
     * Result of connecting the shared stream; unsubscribing it in destroy stops broadcasts
     * reaching every downstream subscriber.
     */
    @NonNull
    private final Subscription
            mConnectivitySubscription;

    /**
     * Hot stream: a caller who subscribes sees only disconnects that arrive afterwards, with no
     * replay of earlier events.
     */
    @NonNull
    private final ConnectableObservable<ConnectionState>
            mBluetoothPanDisconnectObservable;

    @NonNull
    private final ConnectivityManager
            mConnectivityManager;
    
    @Nullable
    private NetworkInfo
            mBluetoothNetworkInfo;

    /**
     * Set only on Lollipop and later; on older releases it stays null and bind does not need it.
     */
    @Nullable
    private Network
            mBluetoothNetwork;

    /**
     * Set by setConnectedPanProfile or mConnectProfileListener; disconnectPan acts only when this
     * and mConnectedProfile are both non-null.
     */
    @Nullable
    private BluetoothDevice mConnectedDevice;

    @Nullable
    private BluetoothProfile mConnectedProfile;

    @Nullable
    private Context mContext;


    public BluetoothPanNetworkManager(@NonNull Context context) {

        mContext = context;
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Taken before the broadcast subscription exists, so bind works even if no broadcast has
        // arrived yet.
        updateBluetoothNetworkStatus();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);

        ConnectableObservable<ConnectionState> connectionStateObservable = RxBroadcast.fromBroadcast(context, intentFilter)
                .map(new Func1<Intent, ConnectionState>() {
                    @Override
                    public ConnectionState call(Intent intent) {
                        ConnectionState connectionState = null;

                        LoggerFactory.getLogger(BluetoothPanNetworkManager.class).debug(" Connection Lost");

                        final String action = intent.getAction();
                        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                            // Any network type passes through here; the filter below keeps only
                            // Bluetooth, so a Wi-Fi change yields a state that is then dropped.
                            connectionState = new ConnectionState(networkInfo.getType(), networkInfo.isConnected());

                        } else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {

                            int state = intent.getIntExtra(
                                    BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                            // Only a drop to disconnected produces a value; connecting and other
                            // states stay null and are filtered out, as does a missing extra,
                            // which reads as -1.
                            if (state == BluetoothAdapter.STATE_DISCONNECTED) {

                                connectionState = new ConnectionState(ConnectivityManager.TYPE_BLUETOOTH, false);

                            }

                        }
                        return connectionState;
                    }

                })
                .filter(new Func1<ConnectionState, Boolean>() {
                    @Override
                    public Boolean call(ConnectionState connectionState) {
                        // Keeps Bluetooth states whether connected or not, so the snapshot
                        // refreshes on both connect and disconnect.
                        return connectionState != null
                                ? connectionState.getType() == ConnectivityManager.TYPE_BLUETOOTH
                                : false;
                    }
                }).publish()
                ;


        // Registered before either connect call, so for each event the snapshot is refreshed
        // before the disconnect stream below re-emits it.
        connectionStateObservable.subscribe(new Action1<ConnectionState>() {
            @Override
            public void call(ConnectionState connectionState) {
                updateBluetoothNetworkStatus();
            }
        });

        // A second published layer over the same source that forwards only states whose connected
        // flag is false.
        mBluetoothPanDisconnectObservable = connectionStateObservable
                .filter(new Func1<ConnectionState, Boolean>() {
                    @Override
                    public Boolean call(ConnectionState connectionState) {
                        return !connectionState.isConnected();
                    }
                })
                .publish()
                ;

        // Connecting this first attaches it to the upstream stream; connecting the upstream next
        // starts the broadcasts, so no event is emitted before both subscribers are in place.
        mBluetoothPanDisconnectObservable.connect();
        mConnectivitySubscription = connectionStateObservable.connect();

    }

    /**
     * Logs at verbose level the action, component and every extra key with its value, or "no
     * extras" when the bundle is null.
     */
    private void debugIntent(Intent intent, String tag) {
        Log.v(tag, "action: " + intent.getAction());
        Log.v(tag, "component: " + intent.getComponent());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Log.v(tag, "key [" + key + "]: " +
                        extras.get(key));
            }
        }
        else {
            Log.v(tag, "no extras");
        }
    }



    /**
     * Both fields are cleared first so a Bluetooth network that has gone away leaves null rather
     * than stale values.
     */
    private void updateBluetoothNetworkStatus() {

        mBluetoothNetwork = null;
        mBluetoothNetworkInfo = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Keeps the first network whose info reports TYPE_BLUETOOTH; a network whose
            // getNetworkInfo returns null is skipped.
            Network networks[] = mConnectivityManager.getAllNetworks();
            NetworkInfo networkInfos[] = new NetworkInfo[networks.length];
            for (int i = 0; i < networks.length; i ++) {
                networkInfos[i] = mConnectivityManager.getNetworkInfo(networks[i]);
                if (networkInfos[i] != null && networkInfos[i].getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                    mBluetoothNetwork = networks[i];
                    mBluetoothNetworkInfo = networkInfos[i];
                    break;
                }
            }

        } else {

            // Older releases expose only NetworkInfo objects, so mBluetoothNetwork stays null on
            // this path.
            NetworkInfo networkInfos[] = mConnectivityManager.getAllNetworkInfo();
            for (NetworkInfo networkInfo: networkInfos) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                    mBluetoothNetworkInfo = networkInfo;
                    break;
                }
            }

        }

    }

    private boolean isBluetoothPanNetworkConnected() {
        return mBluetoothNetworkInfo != null && mBluetoothNetworkInfo.isConnected();
    }

    /**
     * Returns true only when a connected Bluetooth network was found at the last refresh. On
     * Lollipop and later that network also becomes the process default (bindProcessToNetwork on M
     * and later, the static setProcessDefaultNetwork before), and false is returned if no Network
     * object was stored; on older releases true is returned without binding anything.
     */
    public boolean bind() {

        boolean result = false;

        if (isBluetoothPanNetworkConnected()) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                if (mBluetoothNetwork != null) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        result = mConnectivityManager.bindProcessToNetwork(mBluetoothNetwork);
                    } else {
                        result = ConnectivityManager.setProcessDefaultNetwork(mBluetoothNetwork);
                    }
                }

            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Passing null clears any process binding; before Lollipop nothing is done and true is
     * returned.
     */
    public boolean unbind() {

        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                result = mConnectivityManager.bindProcessToNetwork(null);
            } else {
                result = ConnectivityManager.setProcessDefaultNetwork(null);
            }

        }

        return result;
    }

    /**
     * Releases the process binding, stops the broadcast stream, then disconnects any recorded PAN
     * device; reflection failures are printed, not thrown.
     */
    public void destroy() {
        unbind();
        mConnectivitySubscription.unsubscribe();
        try {
            disconnectPan();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public Observable<ConnectionState> getBluetoothPanDisconnectObservable() {
        return mBluetoothPanDisconnectObservable;
    }

    /**
     * Lets a caller record a profile and device directly; isConnectedDevice is true only when both
     * are non-null.
     */
    public void setConnectedPanProfile(BluetoothProfile profile, BluetoothDevice device) {
        mConnectedProfile = profile;
        mConnectedDevice = device;
    }

    public boolean isConnectedDevice() {
        return mConnectedDevice != null && mConnectedProfile != null;
    }

    public BluetoothDevice getConnectedDevice() {
        return mConnectedDevice;
    }

    public BluetoothProfile getConnectedProfile() {
        return mConnectedProfile;
    }

    /**
     * Does nothing unless both a profile and a device are recorded. Constructing BluetoothPan with
     * onDisconnectProfileListener only starts the work: the disconnect happens later, in that
     * listener's onServiceConnected. Any failure to find or construct the class is logged here.
     */
    public void disconnectPan() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        if (mConnectedProfile != null && mConnectedDevice != null) {
            Class<?> classBluetoothPan = null;
            try {
                String sClassName = "android.bluetooth.BluetoothPan";
                classBluetoothPan = Class.forName(sClassName);
                Constructor<?> btPanCtor = classBluetoothPan.getDeclaredConstructor(Context.class, BluetoothProfile.ServiceListener.class);
                btPanCtor.setAccessible(true);
                btPanCtor.newInstance(mContext, onDisconnectProfileListener);
            } catch (Exception e) {
                LoggerFactory.getLogger(BluetoothPanNetworkManager.class).error("Unable to reflect android.bluetooth.BluetoothPan", e);
            }
        }
    }

    /**
     * Same reflective path as disconnectPan but without checking the recorded profile and device,
     * so the listener calls disconnect with whatever mConnectedDevice holds, possibly null.
     */
    public void disconnectPanSilent() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Class<?> classBluetoothPan = null;
        try {
            String sClassName = "android.bluetooth.BluetoothPan";
            classBluetoothPan = Class.forName(sClassName);
            Constructor<?> btPanCtor = classBluetoothPan.getDeclaredConstructor(Context.class, BluetoothProfile.ServiceListener.class);
            btPanCtor.setAccessible(true);
            btPanCtor.newInstance(mContext, onDisconnectProfileListener);
        } catch (Exception e) {
            LoggerFactory.getLogger(BluetoothPanNetworkManager.class).error("Unable to reflect android.bluetooth.BluetoothPan", e);
        }
    }

    /**
     * Requests a PAN profile proxy; the answer arrives asynchronously in mConnectProfileListener,
     * which records the device. Nothing happens when mContext is null.
     */
    public void getConnectedDevicesInfo() {
        if (mContext != null) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothAdapter.getProfileProxy(mContext, mConnectProfileListener, PAN);
        }
    }

    BluetoothProfile.ServiceListener mConnectProfileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == PAN) {
                LoggerFactory.getLogger(BluetoothPanNetworkManager.class).debug("onServiceConnected");
                List<BluetoothDevice> connectedDevices = proxy.getConnectedDevices();

                // Each device overwrites the previous one, so the last in the list wins: with
                // devices A then B, B is recorded. An empty list leaves both fields unchanged.
                if (connectedDevices.size() != 0) {
                    for (BluetoothDevice device : connectedDevices) {
                        mConnectedDevice = device;
                        mConnectedProfile = proxy;
                        LoggerFactory.getLogger(BluetoothPanNetworkManager.class).debug("onServiceConnected to=" + device.getName() + " by " + profile);
                    }
                }
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(PAN, proxy);
            }
        }
        public void onServiceDisconnected(int profile) {
            LoggerFactory.getLogger(BluetoothPanNetworkManager.class).debug("" + profile);
        }
    };

    /**
     * Passed to the BluetoothPan constructor; once the service connects it calls the hidden
     * disconnect(BluetoothDevice) method on the proxy for mConnectedDevice.
     */
    BluetoothProfile.ServiceListener onDisconnectProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {

            try {
                Method disconnect = proxy.getClass().getDeclaredMethod("disconnect", BluetoothDevice.class);
                boolean returnValue = (boolean) disconnect.invoke(proxy, mConnectedDevice);

                // A false result is only logged; mConnectedProfile is still cleared below.
                if (!returnValue) {
                    LoggerFactory.getLogger(BluetoothPanNetworkManager.class).error("Unable to drop connection");
                } else {
                    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(PAN, proxy);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                LoggerFactory.getLogger(BluetoothPanNetworkManager.class).error("Unable to drop connection", e);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                LoggerFactory.getLogger(BluetoothPanNetworkManager.class).error("Unable to drop connection", e);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                LoggerFactory.getLogger(BluetoothPanNetworkManager.class).error("Unable to drop connection", e);
            }
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(PAN, proxy);
            // Clearing only the profile makes isConnectedDevice false and disconnectPan a no-op
            // until a profile is recorded again; mConnectedDevice is kept.
            mConnectedProfile = null;
        }

        @Override
        public void onServiceDisconnected(int profile) {

        }
    };



}
