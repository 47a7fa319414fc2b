/*
 * Shows a Bluetooth device picker. onCreateView fills a list with paired devices and sets up
 * single-choice selection, which enables the connect button. onResume registers a broadcast
 * receiver and starts discovery, and onPause cancels discovery and unregisters the receiver.
 * Discovery broadcasts drive the searching indicator and add found devices, which are merged by
 * address into the same list and re-sorted so bonded entries come first. The chosen index and the
 * waiting flag are saved and restored across view recreation, and a nested Builder creates the
 * fragment from the base builder's arguments and cancelable setting.
 */
package com.ralsaren.bluetooth.messenger.view.dialogs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.LoggerFactory;

public class TMSSearchBTFragmentDialog extends TMSBaseDialogFragment {

    private BluetoothAdapter mBtAdapter;
    /**
     * The selected model itself. List rows compare against it by reference, so the check mark
     * stays on the same device after the list is re-sorted.
     */
    private BluetoothDeviceModel mSelectedBluetoothDevice;

    private ListView mListView;
    private ArrayList<BluetoothDeviceModel> mBluetoothDeviceModelsList;

    private ItemAdapter mArrayAdapter;

    /**
     * Position last tapped, or -1 for no selection. At -1 the connect button stays disabled, and
     * this value is what onSaveInstanceState stores.
     */
    private int selectedIndex = -1;
    /**
     * True once the dialog is waiting. While it is set, newly found devices are ignored, and a
     * recreated view hides the list again.
     */
    private boolean isWaitingState = false;

    private static final String ARG_SELECTED_INDEX = "ARG_SELECTED_INDEX";
    private static final String ARG_WAITING = "ARG_IS_WAITING";

    private TMSBluetoothSearchingIndicator mBtStateButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_bluetooth_searching_layout, container, false);

        mTitleView = (TextView) view.findViewById(R.id.title);
        mListView = (ListView) view.findViewById(R.id.list);
        // The ListView shows this empty view whenever the adapter has no rows.
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        mBtnOk = (Button) view.findViewById(R.id.btn_connect);
        // Runs before any saved state is read, so on a fresh dialog selectedIndex is still -1 and
        // the connect button starts disabled.
        setConnectButtonStatus();
        mBtnCancel = (Button) view.findViewById(R.id.btn_cancel);
        mMessageView = (TextView) view.findViewById(R.id.status_text);
        mBtStateButton = (TMSBluetoothSearchingIndicator) view.findViewById(R.id.btn_search);
        mBtStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchingStart();
            }
        });

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        mBluetoothDeviceModelsList = new ArrayList<>();
        // The adapter wraps the same ArrayList that discovery later changes, so every add or sort
        // must be followed by notifyDataSetChanged for the rows to refresh.
        mArrayAdapter = new ItemAdapter(getActivity(), R.layout.bluetooth_recycleview_item, mBluetoothDeviceModelsList);
        mListView.setAdapter(mArrayAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores both the index and the model, then the refresh redraws every row so only
                // the tapped row's radio button is checked.
                mArrayAdapter.setSelectedIndex(position);
                mArrayAdapter.notifyDataSetChanged();
            }
        });

        // fill paired devices list
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        // If there are paired devices, add each one to the ArrayAdapter
        Iterator<BluetoothDevice> iterator = pairedDevices.iterator();
        while (iterator.hasNext()) {
            BluetoothDevice device = iterator.next();
            // Paired devices are built with false as the second argument, while devices added from
            // discovery use true.
            BluetoothDeviceModel model = new BluetoothDeviceModel(device, false);
            mBluetoothDeviceModelsList.add(model);
        }



        for (int i = 0; i < 20; i++) {
            BluetoothDeviceModel model = new BluetoothDeviceModel("i" + i);
            mBluetoothDeviceModelsList.add(model);
        }

        mArrayAdapter.notifyDataSetChanged();


        // The selection and waiting flag are restored only when the view is recreated from saved
        // state. A dialog that was waiting hides the list again.
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt(ARG_SELECTED_INDEX, selectedIndex);
            isWaitingState = savedInstanceState.getBoolean(ARG_WAITING, isWaitingState);
            if (isWaitingState) {
                setWaitingState();
            }
        }

        setCancelable(true);
        readArguments();
        return view;
    }

    @Override
    public void setWaitingState() {
        super.setWaitingState();
        // Guards calls made before onCreateView has looked up the list, when the field is still
        // null.
        if (mListView != null) {
            mListView.setVisibility(View.GONE);
        }
    }

    private void setConnectButtonStatus() {
        // Example: tapping the third row sets selectedIndex to 2, which enables the connect
        // button; only -1 disables it.
        if (selectedIndex != -1) {
            enableView(mBtnOk);
        } else {
            disableView(mBtnOk);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onCreateView when savedInstanceState is non-null.
        outState.putInt(ARG_SELECTED_INDEX, selectedIndex);
        outState.putBoolean(ARG_WAITING, isWaitingState);
    }

    /**
     * Renders each model as a name with a radio mark, in bold when the model reports it is bonded.
     * It reads and writes the dialog's selection fields directly.
     */
    private class ItemAdapter extends ArrayAdapter<BluetoothDeviceModel> {
        private ArrayList<BluetoothDeviceModel> objects;

        public ItemAdapter(Context context, int textViewResourceId, ArrayList<BluetoothDeviceModel> objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Inflates a row only when no recycled view is passed in. Recycled rows are reused,
            // and the text, check state and typeface are all set again below so no stale values
            // show.
            if (v == null) {
                LayoutInflater inflater =
                        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.bluetooth_recycleview_item, null);
            }
            BluetoothDeviceModel model = objects.get(position);
            if (model != null) {
                TextView itemView = (TextView) v.findViewById(R.id.text);
                itemView.setText(model.getName());

                RadioButton checkMark = (RadioButton) v.findViewById(R.id.check_mark);
                // Uses reference equality rather than the index, so the mark follows the chosen
                // model when sorting moves it.
                checkMark.setChecked(mSelectedBluetoothDevice == model);

                boolean isBonded = model.isBonded();
                if (isBonded) {
                    itemView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                } else {
                    itemView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                }
            }
            return v;
        }

        /**
         * Takes a list position from the click listener and records both the index and the model
         * at that position, then re-evaluates the connect button.
         */
        public void setSelectedIndex(int index) {
            selectedIndex = index;
            mSelectedBluetoothDevice = mBluetoothDeviceModelsList.get(index);
            setConnectButtonStatus();
        }

    }

    private void searchingStart() {
        // startDiscovery is skipped while a scan is already running, so tapping the indicator or
        // resuming mid-scan does not restart it.
        if (!mBtAdapter.isDiscovering()) {
            mBtAdapter.startDiscovery();
        }
    }

    private void searchindStop() {
        mBtStateButton.stopSearch();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // The three actions cover a whole scan: started and finished toggle the indicator, and
            // found adds devices.
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            // Registered here and unregistered in onPause, so broadcasts are handled only while
            // the dialog is resumed. The two calls must stay paired.
            getActivity().registerReceiver(mReceiever, filter);
            searchingStart();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling on pause keeps the scan from running on while the dialog is not in front.
        if (mBtAdapter != null && mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        if (getActivity() != null) {
            getActivity().unregisterReceiver(mReceiever);
        }
    }

    private void onDiscoverFinished() {
        mBtStateButton.stopSearch();
    }

    private void onDiscoverStarted() {
        mBtStateButton.startSearch();
    }

    private final BroadcastReceiver mReceiever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                LoggerFactory.getLogger(TMSBluetoothListFragmentDialog.class).debug("ACTION_DISCOVERY_STARTED",
                        "ACTION_DISCOVERY_STARTED");
                onDiscoverStarted();
            } else if(BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Found devices are dropped while waiting, which keeps the hidden list from
                // changing.
                if(!isWaitingState) {
                    LoggerFactory.getLogger(TMSBluetoothListFragmentDialog.class).debug("ACTION_FOUND",
                            "ACTION_FOUND");
                    onDiscoverFound(intent);
                }
            } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                LoggerFactory.getLogger(TMSBluetoothListFragmentDialog.class).debug("ACTION_DISCOVERY_FINISHED",
                        "ACTION_DISCOVERY_FINISHED");
                searchindStop();
                onDiscoverFinished();
            }
        }
    };

    private void onDiscoverFound(Intent intent) {
        // When discovery finds a device
        // Get the BluetoothDevice object from the Intent

        boolean isHasOne = false;
        // The found device arrives as the EXTRA_DEVICE parcelable of the ACTION_FOUND broadcast.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        BluetoothDeviceModel model = new BluetoothDeviceModel(device, true);

        // Scans the whole list without stopping early, so every entry whose address matches,
        // compared ignoring case, is marked bonded.
        for(int i = 0; i < mBluetoothDeviceModelsList.size(); i++) {
            BluetoothDeviceModel bluetoothDeviceModel = mBluetoothDeviceModelsList.get(i);
            if(bluetoothDeviceModel.getAdress().equalsIgnoreCase(device.getAddress())) {
                bluetoothDeviceModel.setBonded(true);
                isHasOne = true;
            }
        }

        // If it's already listed, skip it
        if (!isHasOne) {
            mBluetoothDeviceModelsList.add(model);
            // fetchUuidsWithSdp asks the remote device for its service UUIDs. It is requested only
            // for devices newly added to the list.
            device.fetchUuidsWithSdp();
        }
        // Collections.sort is stable, so bonded entries move ahead while each group keeps its
        // order. For [A unbonded, B bonded, C unbonded] the result is [B, A, C].
        Collections.sort(mBluetoothDeviceModelsList, mBluetoothComparator);
        mArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Orders only by the bonded flag, with bonded before not bonded and all other pairs equal.
     * Names and addresses play no part.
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
            } else {
                return 0;
            }
        }
    };

    /**
     * Fluent builder whose create copies the collected arguments onto a new dialog. onCreateView
     * later calls readArguments on that fragment.
     */
    public static class Builder extends TMSBaseDialogFragment.Builder<TMSSearchBTFragmentDialog.Builder> {

        public Builder(Context context) {
            super(context);
        }

        public Builder(Context context, int theme) {
            super(context, theme);
        }


        @Override
        public TMSBaseDialogFragment create() {
            TMSSearchBTFragmentDialog fragmentDialogFragment = new TMSSearchBTFragmentDialog();
            fragmentDialogFragment.setArguments(mArguments);
            // VALUE_NULL leaves the fragment's default cancelable setting untouched.
            if (mCancelable != VALUE_NULL) {
                fragmentDialogFragment.setCancelable(mCancelable == VALUE_TRUE);
            }
            return fragmentDialogFragment;
        }

    }

}
