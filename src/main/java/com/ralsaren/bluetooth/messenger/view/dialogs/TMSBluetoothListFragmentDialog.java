/*
 * Shows a dialog for picking a Bluetooth device to connect to. When the view is built, the list is
 * filled with paired devices that have a non-empty name; a broadcast receiver registered in
 * onResume then merges in devices found by discovery and re-sorts the list. Clicking a row selects
 * it and enables connect; connect cancels discovery, hands the adapter and the selected model to
 * the hosting context, and dismisses the dialog. The waiting state hides the list and locks the
 * buttons; it and the selected device's address are kept across recreation through the saved state
 * bundle.
 */
package com.ralsaren.bluetooth.messenger.view.dialogs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.model.dao.BluetoothDeviceModel;
import com.ralsaren.bluetooth.messenger.view.views.TMSBluetoothSearchingIndicator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class TMSBluetoothListFragmentDialog extends DialogFragment {
    /**
     * Bundle keys for the selected device's address and the waiting flag, written in
     * onSaveInstanceState and read back in onCreateView.
     */
    private static final String ARG_SELECTED_ADDRESS = "ARG_SELECTED_ADDRESS";
    private static final String ARG_WAITING = "ARG_IS_WAITING";
    /**
     * Host context taken in onAttach; the connect button reports the chosen device to it.
     */
    private OnItemConnectSelected mCallback;

    private ListView mListView;
    private TextView mStatusView;

    private BluetoothAdapter mBtAdapter;
    /**
     * The row shown as checked; getView compares rows against it by reference, so the mark follows
     * this object even when sorting moves it.
     */
    private BluetoothDeviceModel mSelectedBluetoothDevice;

    private ItemAdapter mArrayAdapter;
    private ArrayList<BluetoothDeviceModel> items;
    private ArrayList<BluetoothDeviceModel> mBluetoothDeviceModelsList;

    private Button mConnectBtn;
    private Button mCancelBtn;
    private TMSBluetoothSearchingIndicator mBtStateButton;

    /**
     * Must be set before the fragment attaches, because onDialogShowed is sent from onAttach.
     */
    private TMSBaseDialogFragment.FragmentDialogStateListener mStateCallback;
    /**
     * Index into mBluetoothDeviceModelsList; -1 means nothing is selected and keeps the connect
     * button disabled. Sorting after discovery can move items, so the index may then point at a
     * different device than the radio mark shows; connect hands on mSelectedBluetoothDevice.
     */
    private int selectedIndex = -1;

    /**
     * While true, ACTION_FOUND broadcasts are ignored, so the hidden list is not changed.
     */
    private boolean isWaitingState = false;

    /**
     * Only sets the untitled style and passes no arguments, so a new dialog starts with no
     * selection and outside the waiting state.
     */
    public static TMSBluetoothListFragmentDialog newInstance() {
        TMSBluetoothListFragmentDialog f = new TMSBluetoothListFragmentDialog();
        f.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement OnItemConnectSelected fails at once with
        // ClassCastException rather than later at connect time.
        if (context instanceof OnItemConnectSelected) {
            mCallback = (OnItemConnectSelected) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement OnItemConnectSelected.");
        }

        // The listener is told the dialog is shown each time the fragment attaches, so it also
        // fires again after recreation if it was set on the new instance.
        if (this.mStateCallback != null) {
            this.mStateCallback.onDialogShowed(this);

        }
    }

    public void setOnStateListener(TMSBaseDialogFragment.FragmentDialogStateListener listener) {
        this.mStateCallback = listener;
    }

    public interface OnItemConnectSelected {
        public void onConnectBluetootsDevice(BluetoothAdapter adapter, BluetoothDeviceModel selectedBluetoothDevice);
    }

    private class ItemAdapter extends ArrayAdapter<BluetoothDeviceModel> {

        private ArrayList<BluetoothDeviceModel> objects;

        public ItemAdapter(Context context, int textViewResourceId,
                           ArrayList<BluetoothDeviceModel> objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Reuses a recycled row when given one and inflates without a parent only when it is
            // null.
            if (v == null) {
                LayoutInflater inflater =
                        (LayoutInflater) getContext().
                                getSystemService(
                                        Context.LAYOUT_INFLATER_SERVICE
                                );
                v = inflater.inflate(R.layout.bluetooth_recycleview_item, null);

            }
            BluetoothDeviceModel model = objects.get(position);
            if (model != null) {
                TextView itemView = (TextView) v.findViewById(R.id.text);
                String name = model.getName();
                // Unnamed devices are labelled with their address instead of an empty row.
                if (isFieldEmpty(name)) {
                    name = model.getAdress();
                }
                itemView.setText(name);

                RadioButton checkMark = (RadioButton) v.findViewById(R.id.check_mark);
                checkMark.setChecked(mSelectedBluetoothDevice == model);

                final boolean isBonded = model.isBonded();

                // Rows flagged as bonded are drawn bold; the comparator also lists these rows
                // first.
                if (isBonded) {
                    itemView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                } else {
                    itemView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                }
            }

            return v;
        }

        /**
         * Position comes from the list click or a restored address, so it is within the list.
         */
        public void setSelectedIndex(int index) {
            selectedIndex = index;
            // Keeps the index and the model in step and refreshes the connect button. The caller
            // must call notifyDataSetChanged for the radio marks to redraw.
            mSelectedBluetoothDevice = mBluetoothDeviceModelsList.get(selectedIndex);

            setConnectButtonStatus();
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_bluetooth_searching_layout, container, false);
        mListView = (ListView) view.findViewById(R.id.list);
        mListView.setEmptyView(view.findViewById(android.R.id.empty));

        mConnectBtn = (Button) view.findViewById(R.id.btn_connect);
        mConnectBtn.setOnClickListener(onClickListener);
        // Nothing is selected yet (selectedIndex is -1), so connect starts disabled.
        setConnectButtonStatus();

        mCancelBtn = (Button) view.findViewById(R.id.btn_cancel);
        mCancelBtn.setOnClickListener(onClickListener);
        mStatusView = (TextView) view.findViewById(R.id.status_text);
        mBtStateButton = (TMSBluetoothSearchingIndicator) view.findViewById(R.id.btn_search);


        mBtStateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchingStart();
            }
        });

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothDeviceModelsList = new ArrayList<>();
        // The adapter wraps mBluetoothDeviceModelsList itself, so later additions and sorting only
        // need notifyDataSetChanged.
        mArrayAdapter = new ItemAdapter(getActivity(), R.layout.bluetooth_recycleview_item, mBluetoothDeviceModelsList);
        mListView.setAdapter(mArrayAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mArrayAdapter.setSelectedIndex(position);
                mArrayAdapter.notifyDataSetChanged();
            }

        });
        // Paired devices without a name are skipped here; they can still appear later through
        // discovery.
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {

            BluetoothDeviceModel model = new BluetoothDeviceModel(device, false);

            if (!TextUtils.isEmpty(device.getName())) {
                mBluetoothDeviceModelsList.add(model);
            }

        }
        mArrayAdapter.notifyDataSetChanged();

        // The selection is restored by address, so a rebuilt list that lacks the device or holds
        // it elsewhere gives no selection or its new index.
        if (savedInstanceState != null) {
            String selectedAddress = savedInstanceState.getString(ARG_SELECTED_ADDRESS);
            // indexOf relies on BluetoothDeviceModel equality with a model built from the address
            // alone.
            int index = selectedAddress != null ? mBluetoothDeviceModelsList.indexOf(new BluetoothDeviceModel(selectedAddress)) : -1;
            if (index != -1) {
                mArrayAdapter.setSelectedIndex(index);
            }
            // Falls back to the current value if the key is absent. The waiting state is applied
            // after the selection is restored: setSelectedIndex enables connect, and
            // disableButtons must run afterwards to keep it disabled while waiting.
            isWaitingState = savedInstanceState.getBoolean(ARG_WAITING, isWaitingState);
            setWaitingState(isWaitingState);
        }

        // Back press and outside taps do not close the dialog; only the connect and cancel buttons
        // do.
        setCancelable(false);
        return view;
    }

    private void setConnectButtonStatus() {
        if (selectedIndex !=-1){
            enableView(mConnectBtn);
        } else {
            disableView(mConnectBtn);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Dims the screen behind the dialog to half.
        getDialog().getWindow().setDimAmount(0.5f);
    }

    private final BroadcastReceiver mReceiever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Start and finish drive the searching indicator; found devices go to onDiscoverFound.
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                LoggerFactory.getLogger(TMSBluetoothListFragmentDialog.class).debug("ACTION_DISCOVERY_STARTED", "ACTION_DISCOVERY_STARTED");

                onDiscoverStarted();

            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                if (!isWaitingState) {
                    LoggerFactory.getLogger(TMSBluetoothListFragmentDialog.class).debug("ACTION_FOUND", "ACTION_FOUND");

                    onDiscoverFound(intent);
                }


            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                LoggerFactory.getLogger(TMSBluetoothListFragmentDialog.class).debug("ACTION_DISCOVERY_FINISHED", "ACTION_DISCOVERY_FINISHED");

                searchindStop();
                onDiscoverFinished();
            }

        }

    };

    @Override
    public void onResume() {

        super.onResume();
        // The receiver is registered again and discovery restarted on every resume, matching the
        // unregistering and cancelling in onPause.
        if(getActivity() != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);

            getActivity().registerReceiver(mReceiever, filter);
            searchingStart();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mBtAdapter != null) {
            // Stops a running discovery so it does not go on while the dialog is in the
            // background.
            if (mBtAdapter.isDiscovering()) {
                mBtAdapter.cancelDiscovery();
            }
        }
        if(getActivity() != null) {
            // Balances the registration done in onResume; both calls are guarded by the same
            // getActivity check.
            getActivity().unregisterReceiver(mReceiever);
        }
    }

    /**
     * Orders bonded rows before the others and returns 0 otherwise. Collections.sort is stable, so
     * relative order within each group is kept: [A unbonded, B bonded, C unbonded] becomes [B, A,
     * C].
     */
    private Comparator<BluetoothDeviceModel> mBluetoothComparator = new Comparator<BluetoothDeviceModel>() {
        @Override
        public int compare(BluetoothDeviceModel model1, BluetoothDeviceModel model2) {
            boolean b1 = model1.isBonded();
            boolean b2 = model2.isBonded();

            if (b1 && !b2) {
                return -1;
            } else if (!b1 && b2) {
                return 1;
            }
            return 0;
        }
    };


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the address rather than the index, since a rebuilt list may order devices
        // differently; null when nothing is selected.
        outState.putString(ARG_SELECTED_ADDRESS, mSelectedBluetoothDevice != null ? mSelectedBluetoothDevice.getAdress() : null);
        outState.putBoolean(ARG_WAITING, isWaitingState);
    }


    private void searchingStart() {
        // Calling again while a discovery is running does nothing, so repeated taps on the
        // indicator do not restart it.
        if (!mBtAdapter.isDiscovering()) {
            mBtAdapter.startDiscovery();
        }
    }

    private void searchindStop() {
        mBtStateButton.stopSearch();
    }

    private void pairDevice(BluetoothDevice device) {


        try {
            Log.d("pairDevice()", "Start Pairing...");

            Method m = device.getClass().getMethod("createBond", (Class[]) null);
            m.invoke(device, (Object[]) null);

            Log.d("pairDevice()", "Pairing finished.");
        } catch (Exception e) {
            Log.e("pairDevice()", e.getMessage());
        }
    }

    private void onDiscoverFinished() {
        mBtStateButton.stopSearch();
    }

    private void onDiscoverStarted() {
        mBtStateButton.startSearch();
    }

    private void onDiscoverFound(Intent intent) {
        // Matches against the list by address, ignoring case, in a linear scan.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        boolean isHasOne = false;
        BluetoothDeviceModel model =  new BluetoothDeviceModel(device, true);
        for (int i = 0; i< mBluetoothDeviceModelsList.size(); i++){
            BluetoothDeviceModel bluetoothDeviceModel = mBluetoothDeviceModelsList.get(i);
            if (bluetoothDeviceModel.getAdress().equalsIgnoreCase(device.getAddress())){
                // A device already listed is marked bonded instead of being added twice. Its name
                // is filled in only when the stored one is empty, so an existing name is never
                // overwritten.
                bluetoothDeviceModel.setBonded(true);
                if (isFieldEmpty(bluetoothDeviceModel.getName())) {
                    bluetoothDeviceModel.setName(model.getName());
                }
                isHasOne = true;
                break;
            }

        }
        if (!isHasOne) {
            // New devices are appended and an SDP service lookup is started for them.
            mBluetoothDeviceModelsList.add(model);
            device.fetchUuidsWithSdp();
        }
        // Re-sorts after every found event, so rows can move under the current selectedIndex.
        Collections.sort(mBluetoothDeviceModelsList, mBluetoothComparator);
        mArrayAdapter.notifyDataSetChanged();

    }

    private boolean isFieldEmpty(String field) {
        return TextUtils.isEmpty(field);
    }

    private boolean isNameIsMacAdress(String name) {
        String macAddressPattern = "^([a-fA-F0-9][:-]){5}[a-fA-F0-9][:-]$";
        final Pattern p = Pattern.compile(macAddressPattern);
        final Matcher m = p.matcher(name);
        return m.find();
    }

    /**
     * Touches the status and list views directly, so it may only be called once onCreateView has
     * run.
     */
    public void setWaitingState(boolean isWaiting) {
        isWaitingState = isWaiting;

        // The status text and the list are shown one at a time: waiting shows the status,
        // otherwise the list.
        mStatusView.setVisibility(isWaiting ? View.VISIBLE : View.GONE);
        mListView.setVisibility(isWaiting ? View.GONE : View.VISIBLE);

        if (isWaiting) {
            disableButtons();
        } else {
            enableButtons();
        }
    }

    /**
     * Stops only the indicator animation, not the discovery itself; found results are dropped by
     * the receiver while waiting.
     */
    public void disableButtons() {
        disableView(mConnectBtn);
        disableView(mCancelBtn);
        searchindStop();

        // Hides the search indicator so a new discovery cannot be started while waiting.
        mBtStateButton.setVisibility(View.GONE);
    }


    public void enableButtons() {
        // Connect is enabled only with a device selected.
        setConnectButtonStatus();
        enableView(mCancelBtn);

        mBtStateButton.setVisibility(View.VISIBLE);
    }

    /**
     * Null-safe, so it can run before the buttons exist. A disabled view stays visible at half
     * opacity.
     */
    private void disableView(View view) {
        if (view != null) {
            view.setEnabled(false);
            view.setClickable(false);
            view.setAlpha(0.5f);
        }
    }

    private void enableView(View view) {
        if (view != null) {
            view.setEnabled(true);
            view.setClickable(true);
            view.setAlpha(1f);
        }
    }

    private final View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // One listener serves both buttons and tells them apart by view id.
            switch (v.getId()) {

                case R.id.btn_connect:
                    // Discovery is cancelled before the host is called, and the indicator is
                    // stopped directly rather than by waiting for the finished broadcast.
                    mBtAdapter.cancelDiscovery();
                    onDiscoverFinished();
                    // The checked device itself, since sorting after discovery can move its index.
                    mCallback.onConnectBluetootsDevice(mBtAdapter, mSelectedBluetoothDevice);
                    dismiss();
                    break;
                case R.id.btn_cancel:
                    // Cancel only dismisses; the discovery is then stopped by onPause.
                    dismiss();

                    break;

                default:
                    break;
            }

        }

    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener hears of every dismissal, whether it came from connect or from cancel.
        if (this.mStateCallback != null) {
            this.mStateCallback.onDialogDismissed(this);
        }
    }
}
