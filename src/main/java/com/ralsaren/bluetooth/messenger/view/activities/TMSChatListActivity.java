/*
 * Main screen after login, with one container that shows either the conversation list, the contact
 * list or an open conversation. The two tabs call showList, which clears any open conversation and
 * swaps the list. Picking a radio in either list calls openConversation, which stacks a
 * TMSChatFragment over the list so back returns to it. Bus events are handled on the main thread:
 * they mark the link as lost, end the screen when the trial expires, or show a popup for a message
 * from another conversation. The dialog callbacks write through the TMSManager held by Application
 * or through the shown contact list, and the activity sends the user to login whenever no manager
 * exists.
 */
package com.ralsaren.bluetooth.messenger.view.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ralsaren.bluetooth.messenger.Application;
import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.TMSService;
import com.ralsaren.bluetooth.messenger.evaluation.EvaluationTimeoutMessageActivity;
import com.ralsaren.bluetooth.messenger.eventbus.RxBus;
import com.ralsaren.bluetooth.messenger.eventbus.events.BluetoothPanNetworkDisconnectEvent;
import com.ralsaren.bluetooth.messenger.eventbus.events.DestroyTMSServiceEvent;
import com.ralsaren.bluetooth.messenger.eventbus.events.EvaluationExpiredEvent;
import com.ralsaren.bluetooth.messenger.eventbus.events.TextMessageIncomeEvent;
import com.ralsaren.bluetooth.messenger.model.TMSManager;
import com.ralsaren.bluetooth.messenger.model.dao.QuickTextMessage;
import com.ralsaren.bluetooth.messenger.model.dao.Radio;
import com.ralsaren.bluetooth.messenger.model.dao.TextMessage;
import com.ralsaren.bluetooth.messenger.model.util.DatabaseContstants;
import com.ralsaren.bluetooth.messenger.view.dialogs.TMSAddContactDialogFragment;
import com.ralsaren.bluetooth.messenger.view.dialogs.TMSEditContactDialogFragment;
import com.ralsaren.bluetooth.messenger.view.dialogs.TMSQuickTextDialogFragment;
import com.ralsaren.bluetooth.messenger.view.dialogs.TMSRadioListEditDialogFragment;
import com.ralsaren.bluetooth.messenger.view.fragments.TMSChatFragment;
import com.ralsaren.bluetooth.messenger.view.fragments.TMSChatListFragment;
import com.ralsaren.bluetooth.messenger.view.fragments.TMSRadioListFragment;
import com.ralsaren.bluetooth.messenger.view.views.TMSNewMessageView;
import com.ralsaren.bluetooth.messenger.view.views.TMSPopupWindowsManager;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * The main screen: the conversations and the contacts, and the conversation that is open.
 */
public class TMSChatListActivity extends TMSBaseActivity implements TMSChatListFragment.Callbacks,
        TMSRadioListFragment.Callbacks, TMSChatFragment.TMSChatFragmentListener,
        TMSQuickTextDialogFragment.OnQuickTextListener, TMSEditContactDialogFragment.TMSEditContactCallback,
        TMSRadioListEditDialogFragment.OnButtonClickListener {

    /**
     * Fragment and dialog tags: showList compares the container's current tag with them, the
     * lookup helpers find fragments by them, and dismissDialog closes a dialog by one.
     */
    private static final String TAG_CHAT_LIST = "chat_list";
    private static final String TAG_RADIO_LIST = "radio_list";
    private static final String TAG_CHAT = "chat";
    private static final String TAG_QUICK_TEXT = "quick_text";
    private static final String TAG_ADD_CONTACT = "add_contact";
    private static final String TAG_EDIT_CONTACT = "edit_contact";
    private static final String TAG_RADIO_EDIT = "radio_edit";

    /**
     * Kept so onDestroy can stop event delivery; it stays null when onCreate returns early for the
     * login redirect.
     */
    private Subscription mBusSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before setContentView and the bus subscription leaves mBusSubscription null,
        // which onDestroy allows for.
        if (getTMSManager() == null) {
            // no open session (the app was started anew from a notification): log in first
            startActivity(new Intent(this, TMSLoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_chat_list);
        setCustomToolbar((Toolbar) findViewById(R.id.toolbar));
        setToolBarTitleDefaultText();
        hideConnectionLostButton();
        // The indicator starts as connected, and in this class only a
        // BluetoothPanNetworkDisconnectEvent switches it off.
        mBluetoothStateButton.setBluetoothConnected(true);

        findViewById(R.id.chat_list_tab_conversations).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList(TAG_CHAT_LIST);
            }
        });
        findViewById(R.id.chat_list_tab_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList(TAG_RADIO_LIST);
            }
        });
        // On recreation the fragment manager restores whatever the container held, possibly an
        // open conversation, so a list is added only on first creation.
        if (savedInstanceState == null) {
            showList(TAG_CHAT_LIST);
        }

        // Events can be posted from any thread; observeOn moves handling to the main thread
        // because each branch touches views or starts activities. Events of any other type are
        // ignored.
        mBusSubscription = RxBus.get().getObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object event) {
                        if (event instanceof BluetoothPanNetworkDisconnectEvent) {
                            showConnectionLostButton();
                            mBluetoothStateButton.setBluetoothConnected(false);
                        } else if (event instanceof EvaluationExpiredEvent) {
                            // the trial ran out: the timeout screen comes up over the app
                            startActivity(new Intent(TMSChatListActivity.this, EvaluationTimeoutMessageActivity.class));
                            finish();
                        } else if (event instanceof TextMessageIncomeEvent) {
                            onTextMessageIncome(((TextMessageIncomeEvent) event).getTextMessage());
                        }
                    }
                });
    }

    @Override
    protected boolean usesService() {
        return true;
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate redirected to login before subscribing.
        if (mBusSubscription != null) {
            mBusSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Nullable
    private TMSManager getTMSManager() {
        return ((Application) getApplication()).getTMSManager();
    }

    /**
     * Switches the container to a list. Example: a conversation is open over the conversation list
     * and the contacts tab is tapped; the pop shows the conversation list again, its tag
     * "chat_list" differs from "radio_list", so the contact list replaces it. If the requested
     * list is already shown, the method returns before touching the tab states.
     */
    private void showList(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry synchronously, so the
        // findFragmentById call below sees the list under any open conversation.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment current = fm.findFragmentById(R.id.chat_list_container);
        if (current != null && tag.equals(current.getTag())) {
            return;
        }
        // Any tag other than TAG_CHAT_LIST yields the contact list.
        Fragment fragment = TAG_CHAT_LIST.equals(tag) ? new TMSChatListFragment() : new TMSRadioListFragment();
        fm.beginTransaction().replace(R.id.chat_list_container, fragment, tag).commit();
        // The selected state of the two tab views follows the list being shown.
        findViewById(R.id.chat_list_tab_conversations).setSelected(TAG_CHAT_LIST.equals(tag));
        findViewById(R.id.chat_list_tab_contacts).setSelected(TAG_RADIO_LIST.equals(tag));
    }

    @Nullable
    private TMSChatFragment getChatFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_CHAT);
        // A fragment found by tag but no longer added is not counted as open; callers get null
        // whenever no conversation is showing.
        return fragment instanceof TMSChatFragment && fragment.isAdded() ? (TMSChatFragment) fragment : null;
    }

    @Nullable
    private TMSRadioListFragment getRadioListFragment() {
        // Null while the contact list has not been shown or has been replaced; callers also check
        // isAdded before using it.
        return (TMSRadioListFragment) getSupportFragmentManager().findFragmentByTag(TAG_RADIO_LIST);
    }

    /**
     * Opens the conversation with the radio in place of the list; back returns to the list.
     */
    private void openConversation(Radio radio) {
        // The radio travels as a Serializable argument so the fragment can rebuild it after
        // recreation.
        TMSChatFragment fragment = new TMSChatFragment();
        Bundle args = new Bundle();
        args.putSerializable(TMSChatFragment.EXTRA_SUBSCRIBER, radio);
        fragment.setArguments(args);
        // TAG_CHAT lets getChatFragment find it, and the back stack entry lets back or showList
        // pop it to bring the list back.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.chat_list_container, fragment, TAG_CHAT)
                .addToBackStack(TAG_CHAT)
                .commit();
    }

    /**
     * A radio unknown to the manager gets a Radio built on the spot whose name is its id as text,
     * e.g. id 1234 is named "1234"; this fallback is not stored here.
     */
    private Radio findOrCreateRadio(int radioId) {
        Radio radio = getTMSManager().getRadioById(radioId);
        return radio != null ? radio : new Radio(radioId, String.valueOf(radioId), DatabaseContstants.TYPE_RADIO, null, 0.0, 0.0, 5, true, true, false, "", 0);
    }

    /**
     * A text from a radio whose conversation is not open shows the new-message popup.
     */
    private void onTextMessageIncome(TextMessage textMessage) {
        // The popup needs an open conversation whose radio differs from the message's dialog: with
        // radio 7 open, dialogId 9 shows it and dialogId 7 does not. While only a list is shown,
        // no popup appears.
        TMSChatFragment chat = getChatFragment();
        Radio open = chat != null ? chat.getSelectedRadio() : null;
        if (chat != null && (open == null || open.getId() != textMessage.getDialogId())) {
            new TMSNewMessageView(this).showAtLocation(mToolBar);
        }
    }

    // TMSChatListFragment.Callbacks

    @Override
    public void onRadioAdded(int radioId, String name) {
        // The new id goes into the conversation list when that list is present under its tag; the
        // conversation then opens over it.
        Fragment list = getSupportFragmentManager().findFragmentByTag(TAG_CHAT_LIST);
        if (list instanceof TMSChatListFragment) {
            ((TMSChatListFragment) list).addRadioId(radioId, name);
        }
        openConversation(findOrCreateRadio(radioId));
    }

    @Override
    public void onRadioIdSelected(int radioId) {
        openConversation(findOrCreateRadio(radioId));
    }

    @Override
    public void onShowContactDialog() {
        // The conversation list's contact request reuses the add-contact dialog.
        onShowAddContactDialog();
    }

    // TMSRadioListFragment.Callbacks

    @Override
    public void onRadioIdSelected(@Nullable Radio radio) {
        // A null selection is ignored.
        if (radio != null) {
            openConversation(radio);
        }
    }

    @Override
    public void onRadioDeleted(Radio radio) {
    }

    @Override
    public void onShowEditRadioListDialog(@Nullable Radio radio) {
        TMSRadioListEditDialogFragment.newInstance(radio).show(getSupportFragmentManager(), TAG_RADIO_EDIT);
    }

    @Override
    public void onShowAddContactDialog() {
        new TMSAddContactDialogFragment.Builder(this)
                .setTitle(getString(R.string.add_contact))
                .setPositiveButton(getString(R.string.ok))
                .setNegativeButton(getString(R.string.cancel))
                .show(getSupportFragmentManager(), TAG_ADD_CONTACT);
    }

    @Override
    public void onRadioListLoaded(List<Radio> radiosList) {
    }

    @Override
    public void onRadioListEmpty() {
    }

    // TMSChatFragment.TMSChatFragmentListener

    @Override
    public void onOpenQuickTextMessages() {
        // The picked text comes back through onQuickTextSelected.
        TMSQuickTextDialogFragment.newInstance().show(getSupportFragmentManager(), TAG_QUICK_TEXT);
    }

    @Override
    public void onMessageRead(TextMessage textMessage) {
    }

    @Override
    public void onFragmentVisible(Fragment fragment) {
        // The toolbar shows the open radio's name; onFragmentHide restores the default title when
        // the conversation goes away.
        if (fragment instanceof TMSChatFragment) {
            Radio radio = ((TMSChatFragment) fragment).getSelectedRadio();
            if (radio != null) {
                setToolbarLabelName(radio.getDisplayName());
            }
        }
    }

    @Override
    public void onFragmentHide(Fragment fragment) {
        if (fragment instanceof TMSChatFragment) {
            setToolBarTitleDefaultText();
        }
    }

    // TMSQuickTextDialogFragment.OnQuickTextListener

    @Override
    public void onQuickTextSelected(QuickTextMessage quickTextMessage) {
        // A quick text picked after the conversation closed is dropped.
        TMSChatFragment chat = getChatFragment();
        if (chat != null) {
            chat.setQuickText(quickTextMessage);
        }
    }

    @Override
    public void onQuickTextDeleted(QuickTextMessage quickTextMessage) {
        getTMSManager().removeQuickMessage(quickTextMessage);
    }

    @Override
    public void onQuickTextAdded(QuickTextMessage quickTextMessage) {
        getTMSManager().insertQuickMessage(quickTextMessage);
    }

    // TMSEditContactDialogFragment.TMSEditContactCallback

    @Override
    public void onDialogAddContactFragmentData(Radio newRadio) {
        // dismissAllowingStateLoss lets the dialog close even after the activity's state has been
        // saved.
        dismissDialog(TAG_ADD_CONTACT);
        TMSRadioListFragment list = getRadioListFragment();
        // When the contact list is showing, the radio is handed to it; otherwise it is stored
        // straight through the manager.
        if (list != null && list.isAdded()) {
            list.addRadio(newRadio);
        } else {
            getTMSManager().insertRadio(newRadio);
        }
    }

    @Override
    public void onDialogEditContactFragmentData(Radio radio) {
        // storing it this way renames its conversations too
        getTMSManager().insertRadio(radio);
        // The store above runs in every case; the shown contact list is only refreshed to match.
        TMSRadioListFragment list = getRadioListFragment();
        if (list != null && list.isAdded()) {
            list.updateRadio(radio);
        }
    }

    private void dismissDialog(String tag) {
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(tag);
        // The instanceof check also covers a null lookup.
        if (dialog instanceof android.support.v4.app.DialogFragment) {
            ((android.support.v4.app.DialogFragment) dialog).dismissAllowingStateLoss();
        }
    }

    @Override
    public void onFragmentKeyboardHide() {
    }

    // TMSRadioListEditDialogFragment.OnButtonClickListener

    @Override
    public void onRadioListDialogEditClicked(@Nullable Radio radio) {
        // Editing needs a radio; the dialog is filled from it through putRadio.
        if (radio != null) {
            new TMSEditContactDialogFragment.Builder(this).putRadio(radio)
                    .setTitle(getString(R.string.edit))
                    .setPositiveButton(getString(R.string.ok))
                    .setNegativeButton(getString(R.string.cancel))
                    .show(getSupportFragmentManager(), TAG_EDIT_CONTACT);
        }
    }

    @Override
    public void onRadioListDialogDeleteClicked(@Nullable Radio radio) {
        TMSRadioListFragment list = getRadioListFragment();
        // Deleting goes only through the contact list, so nothing happens while that list is not
        // present.
        if (radio != null && list != null) {
            list.deleteRadio(radio);
        }
    }

    // TMSBaseActivity

    /**
     * Closes the session, drops the radio's link through the service (a manual disconnect, so no
     * auto-reconnect follows) and goes back to log in.
     */
    @Override
    protected void onDisconnectButtonClick() {
        // mService is null while the service is unbound; then only the session event and the
        // return to login happen.
        if (mService != null) {
            mService.disconnectFromDevice();
        }
        // the session closes and the trial clock stops as for every destroy event
        RxBus.get().getObserver().onNext(new DestroyTMSServiceEvent());
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above a login screen already in the task.
        Intent intent = new Intent(this, TMSLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void initTmsPopuButtons(TMSPopupWindowsManager.Builder builder) {
        // Menu order: text size, disconnect, buy full version, about.
        addTextSizePopupButton(builder);
        addTmsPopupButton(builder, getString(R.string.disconnect), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes first, then the same path as the toolbar's disconnect runs.
                closeTmsPopupWindow();
                onDisconnectButtonClick();
            }
        });
        addBuyFullVersionPopupWindow(builder);
        addAboutPopupButton(builder);
    }
}
