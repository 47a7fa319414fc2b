/*
 * Runs the login screen's logic and reports each outcome to a View callback interface that the
 * screen implements. It checks the typed network number and ports, asks the Application to build a
 * TMSManager with them, and saves the values to Preferences once that completes. It turns
 * Bluetooth on and Wi-Fi off through RxJava observables that register broadcast receivers, wait
 * for the right adapter state, then emit and complete. The attempt methods keep each Subscription
 * so the cancel methods can unsubscribe it. connectToDevicePan bonds a remote device if needed,
 * then connects its PAN profile by reflection and stores the connected profile and device in
 * fields that isPanConnected() and saveConnection read. The remaining methods check or close the
 * Application's TMSManager, or switch Wi-Fi off directly.
 */
package com.ralsaren.bluetooth.messenger.presenter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ralsaren.bluetooth.messenger.Application;
import com.ralsaren.bluetooth.messenger.TMSException;
import com.ralsaren.bluetooth.messenger.model.TMSManager;
import com.ralsaren.bluetooth.messenger.model.dao.BluetoothDeviceModel;
import com.ralsaren.bluetooth.messenger.preferences.Preferences;
import com.ralsaren.bluetooth.messenger.view.activities.TMSBaseActivity;
import com.ralsaren.bluetooth.messenger.view.activities.TMSLoginActivity;
import com.ralsaren.bluetooth.messenger.view.dialogs.TMSBaseDialogFragment;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public class TMSLoginPresenter {

    /**
     * Callbacks the presenter drives. Creation results come from attemptLogin, adapter results
     * from the attempt methods, and PAN events from connectToDevicePan and connectPan.
     */
    public interface View {
        void showCreateError(Throwable error);

        void showCreateSuccess();

        void onBluetoothEnabled();

        void onWifiDisabled();

        void onBluetoothPanServiceConnected(int profile, BluetoothProfile proxy, BluetoothDevice device);

        void onBluetoothPanServiceDisconnected(BluetoothProfile profile, BluetoothDevice device);

        void onBluetoothConnectionError(TMSException error);
    }

    @NonNull
    private final Application mApplication;

    @NonNull
    private final View mView;

    /**
     * Set together in connectPan once the reflected connect call returns true. On service
     * disconnect only the profile is cleared and the device is kept, so isPanConnected() goes
     * false while mConnectedDevice still names the last device.
     */
    private BluetoothProfile mConnectedProfile = null;
    private BluetoothDevice mConnectedDevice = null;

    /**
     * Handles to the running Rx chains. The Bluetooth and Wi-Fi handles are unsubscribed by the
     * cancel methods, and the Wi-Fi observer reads its own field to decide whether it may still
     * touch the dialog.
     */
    Subscription mConnectingToPanSubscription;
    Subscription mBluetoothConnectionSubscription;
    Subscription mWifiConnectionSubscription;

    public TMSLoginPresenter(@NonNull Activity activity, @NonNull View view){
        // The activity's application must be this app's Application class, or the cast throws
        // ClassCastException.
        mApplication = (Application) activity.getApplication();
        mView = view;
    }


    public void attemptLogin(final int caiNetwork, final int tmsPort, final int tmsDmrPort) {
        // The three values are saved to Preferences only in onCompleted, so a failed creation
        // leaves the stored settings as they were. The emitted TMSManager is ignored here because
        // callers reach it later through the Application.
        mApplication.createTMSManager(caiNetwork, tmsPort, tmsDmrPort)
                .subscribe(new Observer<TMSManager>() {
                    @Override
                    public void onCompleted() {
                        Preferences.putCAINetwork(mApplication, caiNetwork);
                        Preferences.putTMSPort(mApplication, tmsPort);
                        Preferences.putTMSDmrPort(mApplication, tmsDmrPort);
                        mView.showCreateSuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Logs the failure at debug level with an empty message, then hands the
                        // same Throwable to the view.
                        LoggerFactory.getLogger(TMSLoginPresenter.class).debug("", e);
                        mView.showCreateError(e);
                    }

                    @Override
                    public void onNext(TMSManager tmsManager) {
                    }
                });
    }


    public void attemptBluetoothOn(TMSLoginActivity activity, @Nullable final TMSBaseDialogFragment btDialog) {
        // The dialog enters its waiting state before subscribing, and each terminal path below
        // calls enableButtons and dismiss to undo it.
        if(btDialog != null) btDialog.setWaitingState();
        // toggleBluetoothAdapter always ends with the adapter on. If Bluetooth is already on, it
        // is switched off and then on again before onNext and onCompleted arrive.
        mBluetoothConnectionSubscription = toggleBluetoothAdapter(activity)
                .subscribe(new Subscriber<BluetoothAdapter>() {
                    @Override
                    public void onCompleted() {
                         // The subscriber asks its own state, because the field is only assigned
                         // after subscribe() returns and an error may come during subscribe.
                         if(!isUnsubscribed()) {
                             mView.onBluetoothEnabled();
                             if (btDialog != null) {
                                 btDialog.enableButtons();
                                 btDialog.dismiss();
                             }
                         }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(!isUnsubscribed() && btDialog != null) {
                            btDialog.enableButtons();
                            btDialog.dismiss();
                        }
                    }

                    @Override
                    public void onNext(BluetoothAdapter bluetoothAdapter) {
                        // The observable calls onNext right before onCompleted, so the dialog is
                        // dismissed here and again in onCompleted. Only onCompleted tells the view
                        // that Bluetooth is enabled.
                        if(!isUnsubscribed() && btDialog != null) {
                            btDialog.enableButtons();
                            btDialog.dismiss();
                        }
                    }
                });
    }

    public void attemptWifiOff(TMSLoginActivity activity, final TMSBaseDialogFragment wifiDialog) {
        // wifiDialog has no null check, unlike btDialog, so callers must pass a dialog.
        wifiDialog.setWaitingState();
        mWifiConnectionSubscription = toogleOfWifi(activity)
                .subscribe(new Observer<WifiManager>() {
                    @Override
                    public void onCompleted() {
                        // The gate reads the stored field, not the subscriber's own state. After
                        // cancelAttemptWifiOff, a late broadcast therefore leaves the dialog and
                        // the view alone.
                        if(!mWifiConnectionSubscription.isUnsubscribed()) {
                            // Only completion means Wi-Fi is off. onNext and onError just restore
                            // and close the dialog.
                            mView.onWifiDisabled();
                            wifiDialog.enableButtons();
                            wifiDialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(!mWifiConnectionSubscription.isUnsubscribed()) {
                            wifiDialog.enableButtons();
                            wifiDialog.dismiss();
                        }
                    }

                    @Override
                    public void onNext(WifiManager wifiManager) {
                        if(!mWifiConnectionSubscription.isUnsubscribed()) {
                            wifiDialog.enableButtons();
                            wifiDialog.dismiss();
                        }
                    }
                });
    }

    public void cancelAttemptBluetoothOn() {
        // Null check covers a cancel before any attempt has started. Unsubscribing does not
        // unregister the broadcast receiver; it only makes the observer's isUnsubscribed checks
        // skip the dialog and view updates.
        if(mBluetoothConnectionSubscription != null) mBluetoothConnectionSubscription.unsubscribe();
    }

    public void cancelAttemptWifiOff() {
        if(mWifiConnectionSubscription != null) mWifiConnectionSubscription.unsubscribe();
    }

    public Integer parseCAINetwork(String caiNetwork){
        // Returns null for text that is not a plain decimal int, including null and text with
        // spaces, and for values outside 1..126. For example "126" gives 126, while "0", "127" and
        // "abc" give null.
        Integer caiNetworkValue = null;
        try{
            int value = Integer.valueOf(caiNetwork);
            if(value >= 1 && value <= 126) caiNetworkValue = value;
        }catch (NumberFormatException e){
            caiNetworkValue = null;
        }
        return caiNetworkValue;
    }


    public Integer parsePort(String tmsPort){
        // Accepts only 1024..65535, so "8080" gives 8080, while "80", "70000" and an overflowing
        // "99999999999" give null. The last throws NumberFormatException inside valueOf.
        Integer tmsPortValue = null;
        try{
            int value = Integer.valueOf(tmsPort);
            if(value >= 1024 && value <= 65535) tmsPortValue = value;
        }catch (NumberFormatException e){
            tmsPortValue = null;
        }
        return tmsPortValue;
    }

    /**
     * Toggles Bluetooth Adapter
     *
     * @param context the context used to register the state receiver
     * @return Observable
     */
    public Observable<BluetoothAdapter> toggleBluetoothAdapter(final Context context){
         // Nothing happens until subscription, and each subscriber gets its own receiver and its
         // own toggle request, on the thread that subscribes.
         return Observable.create(new Observable.OnSubscribe<BluetoothAdapter>() {
            @Override
            public void call(final Subscriber<? super BluetoothAdapter> subscriber) {
                // Define Vars
                final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                // With no adapter on the device the error is sent at once and no receiver is
                // registered, so nothing needs unregistering.
                if(bluetoothAdapter == null) {
                    final TMSException bluetoothException = new TMSException("Missing Bluetooth Adapter!", TMSException.Kind.BLUETOOTH_CONNECTION_ERROR);
                    subscriber.onError(bluetoothException);
                }else {

                    final TMSException bluetoothException = new TMSException("Unable to toggle BluetoothAdapter!", TMSException.Kind.BLUETOOTH_CONNECTION_ERROR);

                    // Every state other than STATE_ON, including the TURNING_ states, counts as
                    // off. So newStatus is STATE_ON when the adapter is not fully on, and
                    // STATE_OFF when it is.
                    int oldStatus = (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) ?
                            BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
                    int newStatus = (oldStatus == BluetoothAdapter.STATE_ON) ?
                            BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON;

                    // The receiver is registered before enable or disable is called, so the first
                    // state change broadcast cannot slip past it.
                    IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                    // The anonymous receiver below captures this final copy of the expected end
                    // state.
                    final int finalNewStatus = newStatus;

                    /**
                     * Intercepts Bluetooth Adapter state changes
                     */
                    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                        /*
                         * Obtain new state of Bluetooth Adapter
                         */
                            int intentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                            // stateValue only feeds the debug log; an unknown state logs an empty
                            // name.
                            String stateValue = "";
                            switch (intentState) {
                                case BluetoothAdapter.STATE_TURNING_ON:
                                    stateValue = "STATE_TURNING_ON";
                                    break;
                                case BluetoothAdapter.STATE_ON:
                                    stateValue = "STATE_ON";
                                    break;
                                case BluetoothAdapter.STATE_TURNING_OFF:
                                    stateValue = "STATE_TURNING_OFF";
                                    break;
                                case BluetoothAdapter.STATE_OFF:
                                    stateValue = "STATE_OFF";
                                    break;
                                default:
                                    break;
                            }
                            LoggerFactory.getLogger(TMSBaseActivity.class).debug("BluetoothToggler: New state for BluetoothAdapter is : " + stateValue);

                        /*
                         * Completes once the adapter is on. If the adapter has just been turned off,
                         * it is enabled again; if that fails, the observable terminates with an error.
                         */
                            if (intentState == finalNewStatus) {
                                /*
                                 * Last status to catch. If the enable action did not work, an error is
                                 * sent to observer.
                                 */
                                if(intentState == BluetoothAdapter.STATE_ON){
                                    subscriber.onNext(bluetoothAdapter);
                                    subscriber.onCompleted();
                                    // Unregistered after completing so later adapter broadcasts
                                    // cannot call the finished subscriber again.
                                    context.unregisterReceiver(this);
                                } else {
                                    // Example with the adapter ON at subscribe: finalNewStatus is
                                    // OFF, so disable() runs. TURNING_OFF is ignored, OFF matches
                                    // here and enable() is called, and TURNING_ON is ignored. ON
                                    // then reaches the else branch below and completes.
                                    if (!bluetoothAdapter.enable()) {
                                        subscriber.onError(bluetoothException);
                                        context.unregisterReceiver(this);
                                    }
                                }
                            } else {
                                /*
                                 * Not the last state
                                 */
                                if (intentState == BluetoothAdapter.STATE_ON) {
                                    // This branch is reached only in the on-off-on path, where ON
                                    // is not the expected state but still means success.
                                    subscriber.onNext(bluetoothAdapter);
                                    subscriber.onCompleted();
                                    context.unregisterReceiver(this);
                                }
                            }
                        }
                    };

                    // Register receiver to catch
                    context.registerReceiver(broadcastReceiver, intentFilter);

                    // Call Toggle action and if an error occurs, un register receiver
                    if (bluetoothAdapter.isEnabled()) {
                        // disable() and enable() return false when the request cannot start. No
                        // state broadcast will follow then, so the receiver is removed along with
                        // the error.
                        if (!bluetoothAdapter.disable()) {
                            subscriber.onError(bluetoothException);
                            context.unregisterReceiver(broadcastReceiver);
                        }
                    } else {
                        if (!bluetoothAdapter.enable()) {
                            subscriber.onError(bluetoothException);
                            context.unregisterReceiver(broadcastReceiver);
                        }
                    }
                }
            }
        });
    }


    public Observable<WifiManager> toogleOfWifi(final Context context) {
        // Follows the same subscribe-time pattern as toggleBluetoothAdapter, but emits and
        // completes only when Wi-Fi ends up disabled.
        return Observable.create(new Observable.OnSubscribe<WifiManager>() {
            @Override
            public void call(final Subscriber<? super WifiManager> subscriber) {
                // Define Vars
                final WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

                // Enabling, disabling and unknown states all count as disabled, so newStatus is
                // WIFI_STATE_DISABLED only when Wi-Fi is fully enabled at subscribe.
                int oldStatus = (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) ?
                        WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED;
                int newStatus = (oldStatus == WifiManager.WIFI_STATE_ENABLED) ?
                        WifiManager.WIFI_STATE_DISABLED : WifiManager.WIFI_STATE_ENABLED;

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                // Network state broadcasts carry no EXTRA_WIFI_STATE, so they read -1 below. That
                // never equals finalNewStatus, so they only go through the isWifiEnabled check in
                // the else branch.
                intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                final int finalNewStatus = newStatus;

                /**
                 * Intercepts Wifi state changes
                 */
                final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        /*
                         * Obtain new state of Wifi
                         */
                            int wifi_state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                            LoggerFactory.getLogger(TMSBaseActivity.class).debug("WifiToggler: New state for Wifi is : " + wifi_state);
                            String stateValue = "";
                            switch (wifi_state) {
                                case WifiManager.WIFI_STATE_ENABLING:
                                    stateValue = "WIFI_STATE_ENABLING";
                                    break;
                                case WifiManager.WIFI_STATE_ENABLED:
                                    stateValue = "WIFI_STATE_ENABLED";
                                    break;
                                case WifiManager.WIFI_STATE_DISABLING:
                                    stateValue = "WIFI_STATE_DISABLING";
                                    break;
                                case WifiManager.WIFI_STATE_DISABLED:
                                    stateValue = "WIFI_STATE_DISABLED";
                                    break;
                                default:
                                    break;
                            }
                            LoggerFactory.getLogger(TMSBaseActivity.class).debug("WifiToggler: New state for Wifi is : " + stateValue);

                        /*
                         * Completes once Wifi is disabled. If the last state is reached while Wifi
                         * is still enabled, the receiver is unregistered without completing.
                         */
                            if (wifi_state == finalNewStatus) {
                                /*
                                 * Last status to catch.
                                 */
                                if (!wifiManager.isWifiEnabled()) {
                                    subscriber.onNext(wifiManager);
                                    subscriber.onCompleted();
                                    context.unregisterReceiver(this);
                                } else {
                                    if (wifiManager.isWifiEnabled()) {
                                        context.unregisterReceiver(this);
                                    }
                                }
                            } else {
                                /*
                                 * Not the last state
                                 */
                                if (!wifiManager.isWifiEnabled()) {
                                    subscriber.onNext(wifiManager);
                                    subscriber.onCompleted();
                                    context.unregisterReceiver(this);
                                }
                            }

                    }
                };

                // Register receiver to catch
                context.registerReceiver(broadcastReceiver, intentFilter);

                // Call Toggle action
                if (wifiManager.isWifiEnabled()) {
                    // The boolean result of setWifiEnabled is not checked. The observable ends
                    // only through the receiver, and has no error path here.
                    wifiManager.setWifiEnabled(false);
                } else {
                    wifiManager.setWifiEnabled(true);
                }
            }
        });
    }







    /**
     * Connects bluetooth pan device
     * @param context the context used to register the receiver and connect the PAN profile
     * @param bDevice the BluetoothDeviceModel to connect to
     */
    public void connectToDevicePan(final Context context, @Nullable final BluetoothDeviceModel bDevice) {
        // Subscribes immediately. Success is not signalled through this chain: onNext and
        // onCompleted do nothing, and connectPan tells the view directly through
        // onBluetoothPanServiceConnected.
        mConnectingToPanSubscription = Observable.create(new Observable.OnSubscribe<BluetoothAdapter>() {
            @Override
            public void call(Subscriber<? super BluetoothAdapter> subscriber) {
                /**
                 *  Unless unsubscription *
                 */
                if(!subscriber.isUnsubscribed()) {
                    // Define Vars
                    final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    // The adapter is checked before the model, so a missing adapter is reported
                    // even when bDevice is null. In both cases no receiver is registered.
                    if(bluetoothAdapter == null) {
                        final TMSException bluetoothException = new TMSException("Missing Bluetooth Adapter!", TMSException.Kind.BLUETOOTH_CONNECTION_ERROR);
                        subscriber.onError(bluetoothException);
                    } else {
                        if (bDevice == null) {
                            final TMSException bluetoothException = new TMSException("Model is null", TMSException.Kind.BLUETOOTH_CONNECTION_ERROR);
                            subscriber.onError(bluetoothException);
                        } else {
                            // Get the connection device by MAC address
                            final BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(bDevice.getAdress());

                            IntentFilter intentFilter = new IntentFilter();
                            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                // ACTION_PAIRING_REQUEST is a public constant only from KitKat, so
                                // the filter adds it only there.
                                intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
                            }
                            // Connectivity changes are watched so the receiver can stop listening
                            // once a Bluetooth network change arrives.
                            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

                            /**
                             * Intercepts bonding and connectivity changes
                             */
                            final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    String action = intent.getAction();
                                    // Adapter state changes match the filter but are ignored.
                                    if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){

                                    } else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)
                                            && bluetoothDevice.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))){
                                        // Bond broadcasts for other devices are dropped by the
                                        // equals check above. The device's current bond state is
                                        // then read directly, not taken from the broadcast's
                                        // bond-state extra.
                                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                                        switch(device.getBondState()){
                                            case BluetoothDevice.BOND_BONDING:
                                                // Bonding...
                                                break;
                                            case BluetoothDevice.BOND_BONDED:
                                                // Bonded: the PAN profile connects as for a device
                                                // that was bonded already.
                                                context.unregisterReceiver(this);
                                                // Unregistering first keeps later bond broadcasts
                                                // for the same device from starting a second PAN
                                                // connection.
                                                connectPan(context, device, subscriber);
                                                break;
                                            case BluetoothDevice.BOND_NONE:
                                                // Not bonded
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                    // A return to BOND_NONE, for example after a failed
                                                    // or rejected bond, starts bonding again. createBond
                                                    // is public from KitKat, and older versions call it
                                                    // through reflection in pairDevice.
                                                    device.createBond();
                                                } else {
                                                    pairDevice(device);
                                                }
                                                break;
                                        }
                                    } else if(BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)){
                                            intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 0);
                                            try {
                                                int sdkVersion = Build.VERSION.SDK_INT;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                    } else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){

                                        // Extras are read without a null check, and Bundle.getInt
                                        // gives 0 when the key is absent. Only a Bluetooth network
                                        // type unregisters the receiver.
                                        int tetherType = intent.getExtras().getInt(ConnectivityManager.EXTRA_NETWORK_TYPE);
                                        if (tetherType == ConnectivityManager.TYPE_BLUETOOTH) {
                                            context.unregisterReceiver(this);
                                        }
                                    }
                                }
                            };
                            // The receiver is registered before bonding starts so the BOND_BONDED
                            // broadcast is not missed.
                            context.registerReceiver(broadcastReceiver, intentFilter);
                            // A device already bonded connects the PAN profile directly; an
                            // unbonded one starts bonding here and connects once bonded, and a
                            // BOND_BONDING device connects when its bonding ends.
                            if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    bluetoothDevice.createBond();
                                } else {
                                    pairDevice(bluetoothDevice);
                                }
                            } else if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                                connectPan(context, bluetoothDevice, subscriber);
                            }
                        }
                    }
                }
            }
        }).subscribe(new Observer<BluetoothAdapter>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

                // Errors raised in this chain are TMSException instances, which the cast relies on
                // before they go to the view.
                mView.onBluetoothConnectionError((TMSException)e);
            }

            @Override
            public void onNext(BluetoothAdapter adapter) {

            }
        });



    }

    private void connectPan(Context context, final BluetoothDevice device, final Subscriber<? super BluetoothAdapter> subscriber) {
        try {

            // BluetoothPan is a hidden framework class. It is loaded by name, and its (Context,
            // ServiceListener) constructor is made accessible so constructing it binds the PAN
            // service and later calls the listener.
            String sClassName = "android.bluetooth.BluetoothPan";
            Class<?> classBluetoothPan = Class.forName(sClassName);
            Constructor<?> ctor = classBluetoothPan.getDeclaredConstructor(Context.class, BluetoothProfile.ServiceListener.class);
            ctor.setAccessible(true);
            ctor.newInstance(context, new BluetoothProfile.ServiceListener() {

                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    try {
                        // connect(BluetoothDevice) is looked up on the proxy's runtime class. Its
                        // boolean result says whether the connection request started.
                        Method connect = proxy.getClass().getDeclaredMethod("connect", BluetoothDevice.class);
                        if (!(Boolean) connect.invoke(proxy, device)) {
                            LoggerFactory.getLogger(TMSLoginPresenter.class).debug("Unable to start connection");
                            // The failure goes to the subscriber, whose observer forwards it to
                            // the view. The view is then told again directly with a new exception
                            // of the same kind.
                            subscriber.onError(new TMSException("Unable to start connection", TMSException.Kind.BLUETOOTH_PAN_ERROR));
                            subscriber.unsubscribe();
                            mView.onBluetoothConnectionError(new TMSException("Unable to start connection", TMSException.Kind.BLUETOOTH_PAN_ERROR));

                        } else {

                            // Stored only when connect returned true. isPanConnected(),
                            // saveConnection and onServiceDisconnected read these fields.
                            mConnectedProfile = proxy;
                            mConnectedDevice = device;
                            mView.onBluetoothPanServiceConnected(profile, proxy, device);

                        }
                    } catch (NoSuchMethodException e) {
                        // A missing connect method is only printed, so neither the subscriber nor
                        // the view hears about it.
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        subscriber.onError(new TMSException(e.getMessage(), TMSException.Kind.BLUETOOTH_PAN_ERROR));
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        subscriber.onError(new TMSException("Missing Bluetooth Adapter!", TMSException.Kind.BLUETOOTH_CONNECTION_ERROR));
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    // The view receives the stored profile and device before the profile is
                    // cleared.
                    mView.onBluetoothPanServiceDisconnected(mConnectedProfile, mConnectedDevice);
                    Log.e("MyApp", "onServiceDisconnected");
                    mConnectedProfile = null;
                }
            });

        } catch (Exception e) {
            // Any failure to load or construct BluetoothPan is only logged, so the Rx chain stays
            // open with no event.
            Log.e("MyApp", "Unable to reflect android.bluetooth.BluetoothPan", e);
        }
    }

    public boolean isPanConnected() {
        // Reflects only this presenter's reflected connection state, not the system's network
        // state; see the Context overload for that.
        return mConnectedProfile != null;
    }

    /**
     * Pair Android device with other Bluetooth device.
     */
    private void pairDevice(BluetoothDevice device) {
        // Used below KitKat, where createBond is not public API, so it is invoked by reflection
        // with no arguments. Any failure is only logged.
        try {
            Log.d("pairDevice()", "Start Pairing...");
            Method m = device.getClass().getMethod("createBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
            Log.d("pairDevice()", "Pairing finished.");
        } catch (Exception e) {
            Log.e("pairDevice()", e.getMessage());
        }
    }

    @TargetApi(19)
    protected void onPairingRequest(BluetoothDevice device, int pin) throws Exception {
        // The pin is sent as its decimal text in UTF-8, so a pin of 1234 becomes the four bytes of
        // "1234". The pairing is then confirmed.
        Log.d("Bonded", device.getName());
        //convert Integer to String
        byte[] pinBytes = (""+pin).getBytes("UTF-8");
        device.setPin(pinBytes);
        device.setPairingConfirmation(true);
    }

    public boolean isPanConnected(Context context) {
        // Asks ConnectivityManager for the first network of Bluetooth type and reports whether it
        // is connected. The result is false when there is none.
        boolean result = false;

        ConnectivityManager connectivityManager;
        NetworkInfo bluetoothNetworkInfo = null;

        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo allNets[];
        // From Lollipop the per-Network API is used; older versions use getAllNetworkInfo. Both
        // loops stop at the first Bluetooth entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Network[] networks = connectivityManager.getAllNetworks();
            allNets = new NetworkInfo[networks.length];
            for (int i = 0; i < networks.length; i++) {
                allNets[i] = connectivityManager.getNetworkInfo(networks[i]);
                if (allNets[i].getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                    bluetoothNetworkInfo = allNets[i];
                    break;
                }
            }
        } else {

            allNets = connectivityManager.getAllNetworkInfo();
            for (NetworkInfo ni : allNets) {
                if (ni.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                    bluetoothNetworkInfo = ni;
                    break;
                }
            }
        }
        if (bluetoothNetworkInfo != null) {
            result = bluetoothNetworkInfo.isConnected();
        }

        return result;
    }

    public void checkPanAndDisconnect(Activity activity) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        // Does nothing when the Application has no TMSManager. The reflection exceptions in this
        // method's throws clause pass through to the caller.
        TMSManager tmsManager = ((Application)activity.getApplication()).getTMSManager();
        if(tmsManager != null) {
            tmsManager.disconnectPan();
        }
    }


    public void checkTms(Activity activity) {
        // A missing manager is a no-op. An IOException from close is only printed, so callers
        // cannot tell whether the close succeeded.
        TMSManager tmsManager = ((Application)activity.getApplication()).getTMSManager();
        if (tmsManager == null) {
            return;
        }
        try {
            tmsManager.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveConnection(Activity activity) {
        TMSManager tmsManager = ((Application)activity.getApplication()).getTMSManager();

        if (tmsManager != null) {
            // Hands the stored profile and device to the manager. Both are null if no PAN
            // connection succeeded, and the profile alone is null after a service disconnect.
            tmsManager.setConnectedPanProfile(mConnectedProfile, mConnectedDevice);
        }
    }

    public void disconnectWifi(Context context){
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // Unlike toogleOfWifi, this only requests Wi-Fi off and does not wait for any state
        // broadcast.
        if(wifiManager.isWifiEnabled()) wifiManager.setWifiEnabled(false);
    }

}
