/*
 * Screen that edits the three connection settings and walks the phone through the steps needed to
 * open a TMS session. The CAI network, TMS port and TMS DMR port are held as ints, taken from
 * saved state or Preferences, edited in a TMSLoginFragment and checked by the presenter in
 * onDataValid. onConnectClick checks one requirement after another: trial not expired, Bluetooth
 * on, Wi-Fi off, PAN linked, session open. It stops at the first one that fails and asks the user
 * about it. Each later callback (Bluetooth enabled, Wi-Fi disabled, PAN connected or timed out,
 * service broadcast) calls it again, so the sequence resumes. Once every requirement is met it
 * starts TMSService and the presenter's login, and mLoggingIn keeps duplicate triggers from
 * starting a second one.
 */
package com.ralsaren.bluetooth.messenger.view.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsaren.bluetooth.messenger.Application;
import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.TMSException;
import com.ralsaren.bluetooth.messenger.TMSService;
import com.ralsaren.bluetooth.messenger.evaluation.TMSEvaluationTimer;
import com.ralsaren.bluetooth.messenger.model.dao.BluetoothDeviceModel;
import com.ralsaren.bluetooth.messenger.preferences.Preferences;
import com.ralsaren.bluetooth.messenger.presenter.TMSLoginPresenter;
import com.ralsaren.bluetooth.messenger.view.dialogs.TMSBaseDialogFragment;
import com.ralsaren.bluetooth.messenger.view.dialogs.TMSBluetoothListFragmentDialog;
import com.ralsaren.bluetooth.messenger.view.dialogs.TMSConnectionDialogFragment;
import com.ralsaren.bluetooth.messenger.view.fragments.TMSEvaluationExpiredFragment;
import com.ralsaren.bluetooth.messenger.view.fragments.TMSLoginFragment;
import com.ralsaren.bluetooth.messenger.view.views.TMSBluetoothSearchingIndicator;
import com.ralsaren.bluetooth.messenger.view.views.TMSPopupWindowsManager;
import com.ralsaren.bluetooth.messenger.view.views.TMSToastError;

import org.slf4j.LoggerFactory;

/**
 * The launcher: the CAI network and TMS ports, and the connect button that prepares the phone,
 * links the radio's Bluetooth PAN and opens the TMS session.
 */
public class TMSLoginActivity extends TMSBaseActivity implements TMSLoginPresenter.View,
        TMSLoginFragment.TMSLoginFragmentListener, TMSConnectionDialogFragment.CallBack,
        TMSBluetoothListFragmentDialog.OnItemConnectSelected, TMSBaseDialogFragment.FragmentDialogStateListener,
        TMSBaseDialogFragment.OnClickListener, TMSEvaluationExpiredFragment.TMSEvaluationExpiredFragmentCallback {

    /** Set by the notifications that open this screen; no splash screen is shown either way. */
    public static final String EXTRA_FLAG_NO_SPLASH = "extra_flag_no_splash";

    /**
     * Dialog and fragment tags; onClickPositive and onClickNegative tell the two prompts apart by
     * them.
     */
    private static final String TAG_BLUETOOTH_PROMPT = "bluetooth_prompt";
    private static final String TAG_WIFI_PROMPT = "wifi_prompt";
    private static final String TAG_DEVICE_LIST = "device_list";
    private static final String TAG_CONNECTION = "connection";
    private static final String TAG_EXPIRED = "expired";

    /**
     * Bundle keys for the edited values, so edits survive recreation instead of being reloaded
     * from Preferences.
     */
    private static final String STATE_CAI_NETWORK = "cai_network";
    private static final String STATE_TMS_PORT = "tms_port";
    private static final String STATE_TMS_DMR_PORT = "tms_dmr_port";

    private TMSLoginPresenter mPresenter;
    private TextView mCaiNetworkView;
    private TextView mTmsPortView;
    private TextView mTmsDmrPortView;
    private TMSBluetoothSearchingIndicator mSearchingIndicator;

    private int mCaiNetwork;
    private int mTmsPort;
    private int mTmsDmrPort;
    /** The field that the open TMSLoginFragment edits. */
    private int mEditedFieldId;

    /**
     * Remembered so a retry from the connection dialog targets the same device; null until one is
     * picked.
     */
    private BluetoothDeviceModel mSelectedDevice;
    /** Set while a login runs and once one succeeded, so that the service's broadcast starts none again. */
    private boolean mLoggingIn;

    /** The service's local broadcasts: polling ended, the radio is linked, or the link was refused. */
    private final BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast ends the searching indicator first. The reject extra is checked before
            // the login case, so a rejection never triggers a login; a login follows either the
            // ATTEMPT_LOGIN action or a true extra of that name on the other action.
            mSearchingIndicator.stopSearch();
            mSearchingIndicator.setVisibility(View.GONE);
            if (intent.getBooleanExtra(TMSService.ACTION_PAN_CONNECTION_REJECT, false)) {
                TMSToastError.show(TMSLoginActivity.this, getString(R.string.pan_connection_rejected), Toast.LENGTH_LONG);
            } else if (TMSService.ACTION_ATTEMPT_LOGIN.equals(intent.getAction())
                    || intent.getBooleanExtra(TMSService.ACTION_ATTEMPT_LOGIN, false)) {
                onConnectClick();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setCustomToolbar((Toolbar) findViewById(R.id.toolbar));
        setToolBarTitleDefaultText();
        hideConnectionLostButton();
        // A null default adapter, meaning the device has no Bluetooth, shows as disconnected.
        mBluetoothStateButton.setBluetoothConnected(BluetoothAdapter.getDefaultAdapter() != null
                && BluetoothAdapter.getDefaultAdapter().isEnabled());

        mPresenter = new TMSLoginPresenter(this, this);
        mCaiNetworkView = (TextView) findViewById(R.id.login_cai_network_value);
        mTmsPortView = (TextView) findViewById(R.id.login_tms_port_value);
        mTmsDmrPortView = (TextView) findViewById(R.id.login_tms_dmr_port_value);
        mSearchingIndicator = (TMSBluetoothSearchingIndicator) findViewById(R.id.login_searching);

        // Saved state wins over Preferences, so values edited before recreation are kept.
        if (savedInstanceState != null) {
            mCaiNetwork = savedInstanceState.getInt(STATE_CAI_NETWORK);
            mTmsPort = savedInstanceState.getInt(STATE_TMS_PORT);
            mTmsDmrPort = savedInstanceState.getInt(STATE_TMS_DMR_PORT);
        } else {
            mCaiNetwork = Preferences.getCAINetwork(this);
            mTmsPort = Preferences.getTMSPort(this);
            mTmsDmrPort = Preferences.getTMSDmrPort(this);
        }
        showSettings();

        View.OnClickListener editListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettingEditor(v.getId());
            }
        };
        findViewById(R.id.login_cai_network).setOnClickListener(editListener);
        findViewById(R.id.login_tms_port).setOnClickListener(editListener);
        findViewById(R.id.login_tms_dmr_port).setOnClickListener(editListener);
        findViewById(R.id.login_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConnectClick();
            }
        });

        // Registered in onCreate and removed in onDestroy, so the service's broadcasts are also
        // received while this screen is stopped.
        IntentFilter filter = new IntentFilter(TMSService.ACTION_HIDE_SERCHING_INTENT);
        filter.addAction(TMSService.ACTION_ATTEMPT_LOGIN);
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceReceiver, filter);

        // On recreation the fragment manager restores an expired fragment already added, so the
        // trial is checked only on first creation; onNewIntent checks again for later launches.
        if (savedInstanceState == null) {
            checkEvaluation();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent.
        setIntent(intent);
        checkEvaluation();
    }

    @Override
    protected boolean usesService() {
        return true;
    }

    @Override
    protected void onServiceBound(TMSService service) {
        // Binding to a service that is still polling brings the indicator back; mServiceReceiver
        // hides it again.
        if (service.isTryingToConnect()) {
            mSearchingIndicator.setVisibility(View.VISIBLE);
            mSearchingIndicator.startSearch();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceReceiver);
        // Stops any Bluetooth or Wi-Fi change still pending from the prompts.
        mPresenter.cancelAttemptBluetoothOn();
        mPresenter.cancelAttemptWifiOff();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CAI_NETWORK, mCaiNetwork);
        outState.putInt(STATE_TMS_PORT, mTmsPort);
        outState.putInt(STATE_TMS_DMR_PORT, mTmsDmrPort);
    }

    private void showSettings() {
        mCaiNetworkView.setText(String.valueOf(mCaiNetwork));
        mTmsPortView.setText(String.valueOf(mTmsPort));
        mTmsDmrPortView.setText(String.valueOf(mTmsDmrPort));
    }

    /** While the trial is expired (also when its notification opened this screen) no login runs. */
    private boolean checkEvaluation() {
        // The expired fragment is added only if none is present under TAG_EXPIRED, so repeated
        // checks on each connect click do not stack copies. commitAllowingStateLoss lets this run
        // from onNewIntent, which can arrive after state was saved.
        boolean expired = new TMSEvaluationTimer(this).isExpiredNonNotificatable();
        if (expired && getSupportFragmentManager().findFragmentByTag(TAG_EXPIRED) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.login_fragment_container, new TMSEvaluationExpiredFragment(), TAG_EXPIRED)
                    .commitAllowingStateLoss();
        }
        return expired;
    }

    /**
     * mEditedFieldId records which field is open, and onDataValid and onFragmentVisible read it
     * later; the back stack entry lets back close the editor.
     */
    private void openSettingEditor(int fieldId) {
        mEditedFieldId = fieldId;
        // Any id other than the CAI network or TMS port row falls to the DMR port.
        int value = fieldId == R.id.login_cai_network ? mCaiNetwork : fieldId == R.id.login_tms_port ? mTmsPort : mTmsDmrPort;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.login_fragment_container, TMSLoginFragment.newInstance(String.valueOf(value), InputType.TYPE_CLASS_NUMBER))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public String onDataValid(String newDataStr) {
        // Returns the error text when the presenter's parse yields null, which leaves the field
        // unchanged; otherwise it stores the value, refreshes the labels and returns null.
        if (mEditedFieldId == R.id.login_cai_network) {
            Integer value = mPresenter.parseCAINetwork(newDataStr);
            if (value == null) {
                return getString(R.string.error_invalid_cai_network);
            }
            mCaiNetwork = value;
        } else {
            // Both port fields share one parse, so they accept the same range.
            Integer value = mPresenter.parsePort(newDataStr);
            if (value == null) {
                return getString(R.string.error_invalid_port);
            }
            if (mEditedFieldId == R.id.login_tms_port) {
                mTmsPort = value;
            } else {
                mTmsDmrPort = value;
            }
        }
        showSettings();
        return null;
    }

    /**
     * Each step that the phone is not ready for asks the user first; once all are met, the
     * session opens.
     */
    private void onConnectClick() {
        // mLoggingIn comes first, so broadcasts and callbacks that arrive after a login started
        // return at once; an expired trial also stops here and shows its fragment.
        if (mLoggingIn || checkEvaluation()) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Steps run in a fixed order and only the first unmet one is acted on. Example: with
        // Bluetooth off and Wi-Fi on, only the Bluetooth prompt appears; onBluetoothEnabled then
        // calls back here and the Wi-Fi prompt follows.
        if (adapter == null || !adapter.isEnabled()) {
            showPrompt(R.string.bluetooth_off_message, TAG_BLUETOOTH_PROMPT);
        } else if (wifiManager != null && wifiManager.isWifiEnabled()) {
            showPrompt(R.string.wifi_on_message, TAG_WIFI_PROMPT);
        } else if (!mPresenter.isPanConnected(this)) {
            TMSBluetoothListFragmentDialog dialog = TMSBluetoothListFragmentDialog.newInstance();
            dialog.setOnStateListener(this);
            dialog.show(getSupportFragmentManager(), TAG_DEVICE_LIST);
        } else if (((Application) getApplication()).isTMSClientStarted()) {
            showCreateSuccess();
        } else {
            // Set before the login is requested, so a broadcast that arrives meanwhile cannot
            // start a second one; showCreateError clears it again.
            mLoggingIn = true;
            startService(new Intent(this, TMSService.class));
            mPresenter.attemptLogin(mCaiNetwork, mTmsPort, mTmsDmrPort);
        }
    }

    private void showPrompt(int messageId, String tag) {
        // Non-cancelable, so the prompt closes only through its buttons and the matching click
        // handler always runs.
        new TMSBaseDialogFragment.Builder(this)
                .setTitle(getString(R.string.app_name_short))
                .setMessage(getString(messageId))
                .setPositiveButton(getString(R.string.ok), this)
                .setNegativeButton(getString(R.string.cancel), this)
                .setStateListener(this)
                .setCancelable(false)
                .show(getSupportFragmentManager(), tag);
    }

    @Override
    public void onClickPositive(TMSBaseDialogFragment dialog) {
        if (TAG_BLUETOOTH_PROMPT.equals(dialog.getTag())) {
            // The prompt's tag picks the action; the results arrive through onBluetoothEnabled and
            // onWifiDisabled. A dialog with any other tag just closes.
            mPresenter.attemptBluetoothOn(this, dialog);
        } else if (TAG_WIFI_PROMPT.equals(dialog.getTag())) {
            mPresenter.attemptWifiOff(this, dialog);
        } else {
            dialog.dismiss();
        }
    }

    @Override
    public void onClickNegative(TMSBaseDialogFragment dialog) {
        if (TAG_BLUETOOTH_PROMPT.equals(dialog.getTag())) {
            // Declining drops any pending change for that prompt before the dialog closes.
            mPresenter.cancelAttemptBluetoothOn();
        } else if (TAG_WIFI_PROMPT.equals(dialog.getTag())) {
            mPresenter.cancelAttemptWifiOff();
        }
        dialog.dismiss();
    }

    @Override
    public void onClickNeutral(TMSBaseDialogFragment dialog) {
        dialog.dismiss();
    }

    @Override
    public void onBluetoothEnabled() {
        mBluetoothStateButton.setBluetoothConnected(true);
        // Resumes the connect sequence at the next step.
        onConnectClick();
    }

    @Override
    public void onWifiDisabled() {
        onConnectClick();
    }

    @Override
    public void onConnectBluetootsDevice(BluetoothAdapter adapter, BluetoothDeviceModel selectedDevice) {
        // The chosen device is kept for retries and written to Preferences, and the service is
        // started. The service is also given the device when bound; otherwise only Preferences
        // holds it. A countdown dialog then waits while the presenter links the PAN. The outcome
        // arrives through onBluetoothPanServiceConnected, onBluetoothConnectionError or
        // onConnectingTimeOut.
        mSelectedDevice = selectedDevice;
        BluetoothDevice device = adapter.getRemoteDevice(selectedDevice.getAdress());
        Preferences.putConnectedDevice(this, device);
        startService(new Intent(this, TMSService.class));
        if (mService != null) {
            mService.setConnectedDevice(device);
        }
        TMSConnectionDialogFragment.Builder builder = new TMSConnectionDialogFragment.Builder(this);
        builder.setWithCountdown(true);
        builder.setTitle(getString(R.string.connection_title))
                .setMessage(getString(R.string.waiting_status))
                .setNegativeButton(getString(R.string.cancel), this)
                .setCancelable(false)
                .show(getSupportFragmentManager(), TAG_CONNECTION);
        mPresenter.connectToDevicePan(this, selectedDevice);
    }

    @Override
    public void onBluetoothPanServiceConnected(int profile, BluetoothProfile proxy, BluetoothDevice device) {
        LoggerFactory.getLogger(TMSLoginActivity.class).debug("PAN connected to " + device);
        // The link is checked again through the presenter before the dialog closes and the
        // sequence resumes.
        if (mPresenter.isPanConnected(this)) {
            dismissConnectionDialog();
            onConnectClick();
        }
    }

    @Override
    public void onBluetoothPanServiceDisconnected(BluetoothProfile profile, BluetoothDevice device) {
        LoggerFactory.getLogger(TMSLoginActivity.class).debug("PAN disconnected from " + device);
    }

    @Override
    public void onBluetoothConnectionError(TMSException error) {
        // The error appears in the connection dialog while it is open, and as a toast otherwise.
        TMSConnectionDialogFragment dialog = getConnectionDialog();
        if (dialog != null) {
            dialog.onError(error.getMessage(), false);
        } else {
            TMSToastError.show(this, error.getMessage(), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onConnectionDialogNewAttempt() {
        // Retries the device stored by onConnectBluetootsDevice.
        mPresenter.connectToDevicePan(this, mSelectedDevice);
    }

    @Override
    public void isConnectionDialogAttemptFinished() {
        LoggerFactory.getLogger(TMSLoginActivity.class).debug("no connection attempts left");
    }

    @Override
    public void onConnectingTimeOut() {
        // When the countdown ends, a PAN that came up anyway still continues the sequence;
        // otherwise the dialog shows the failure.
        if (mPresenter.isPanConnected(this)) {
            dismissConnectionDialog();
            onConnectClick();
        } else {
            TMSConnectionDialogFragment dialog = getConnectionDialog();
            if (dialog != null) {
                dialog.onError(getString(R.string.error_bt_pan_unable_to_connect), true);
            }
        }
    }

    private TMSConnectionDialogFragment getConnectionDialog() {
        // Null while no connection dialog is showing.
        return (TMSConnectionDialogFragment) getSupportFragmentManager().findFragmentByTag(TAG_CONNECTION);
    }

    private void dismissConnectionDialog() {
        TMSConnectionDialogFragment dialog = getConnectionDialog();
        if (dialog != null) {
            // Allowing state loss lets a callback close the dialog even after state was saved.
            dialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public void showCreateSuccess() {
        // mLoggingIn stays true after success, so no broadcast arriving before finish starts a
        // second login. The manual-disconnect flag is cleared and the connection saved before the
        // chat list opens.
        mLoggingIn = true;
        Preferences.putDisconnectedManual(this, false);
        mPresenter.saveConnection(this);
        if (mService != null) {
            mService.showAllConnectedNotification();
        }
        startActivity(new Intent(this, TMSChatListActivity.class));
        finish();
    }

    @Override
    public void showCreateError(Throwable error) {
        // Cleared so the next connect click can try again.
        mLoggingIn = false;
        TMSToastError.show(this, error.getMessage(), Toast.LENGTH_LONG);
    }

    @Override
    public void onDialogShowed(DialogFragment dialog) {
    }

    @Override
    public void onDialogDismissed(DialogFragment dialog) {
    }

    @Override
    public void onFragmentVisible(Fragment fragment) {
        if (fragment instanceof TMSLoginFragment) {
            // The title names the field being edited, chosen from mEditedFieldId in the same way
            // as in openSettingEditor.
            setToolbarLabelName(getString(mEditedFieldId == R.id.login_cai_network ? R.string.login_cai_network
                    : mEditedFieldId == R.id.login_tms_port ? R.string.login_tms_port : R.string.login_tms_dmr_port));
        }
    }

    @Override
    public void onFragmentHide(Fragment fragment) {
        // Any fragment hiding restores the default title.
        setToolBarTitleDefaultText();
    }

    @Override
    public void onFragmentKeyboardHide(Fragment fragment) {
    }

    @Override
    public void onEvaluationFragmentBuyButtonClick() {
        showFullVersionPage();
    }

    @Override
    public void onEvaluationFragmentRestartButtonClick() {
        // Removing the expired fragment frees the form; the next connect click checks the trial
        // again and adds it back if it is still expired.
        Fragment expired = getSupportFragmentManager().findFragmentByTag(TAG_EXPIRED);
        if (expired != null) {
            getSupportFragmentManager().beginTransaction().remove(expired).commit();
        }
    }

    @Override
    protected void onDisconnectButtonClick() {
    }

    @Override
    protected void initTmsPopuButtons(TMSPopupWindowsManager.Builder builder) {
        // Same menu as the chat screen without the disconnect item.
        addTextSizePopupButton(builder);
        addBuyFullVersionPopupWindow(builder);
        addAboutPopupButton(builder);
    }
}
