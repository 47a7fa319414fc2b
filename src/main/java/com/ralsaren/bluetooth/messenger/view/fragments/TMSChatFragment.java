/*
 * Shows one radio's chat as a scrolling message list with a text box and send, quick-text and
 * speech buttons, and acts as the view for a TMSChatPresenter. The radio comes from the fragment
 * arguments in onCreate. onViewCreated creates and attaches the presenter and asks it to load the
 * messages, and showTextMessageList then builds the adapter that the later add, delete, status and
 * dismiss callbacks change. Sending, swipe deletion and read marking go back through the
 * presenter. Quick-text opening, read notices and visibility changes go to the host activity
 * through TMSChatFragmentListener.
 */
package com.ralsaren.bluetooth.messenger.view.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ralsaren.bluetooth.messenger.Application;
import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.model.dao.QuickTextMessage;
import com.ralsaren.bluetooth.messenger.model.dao.Radio;
import com.ralsaren.bluetooth.messenger.model.dao.TextMessage;
import com.ralsaren.bluetooth.messenger.model.util.DatabaseContstants;
import com.ralsaren.bluetooth.messenger.presenter.TMSChatPresenter;
import com.ralsaren.bluetooth.messenger.utils.EdgeEffectUtils;
import com.ralsaren.bluetooth.messenger.view.adapters.TMSChatAdapter;
import com.ralsaren.bluetooth.messenger.view.adapters.swipetodismiss.SwipeToDismissTouchListener;
import com.ralsaren.bluetooth.messenger.view.misc.resizers.ViewResizer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class TMSChatFragment extends Fragment implements View.OnClickListener, SwipeToDismissTouchListener.DismissCallbacks, TMSChatPresenter.View, TMSChatAdapter.DataChangeListener {

    /**
     * Argument key for the Radio this chat belongs to; prefixing it with the class's canonical
     * name keeps it apart from other extras.
     */
    public static final String EXTRA_SUBSCRIBER = TMSChatFragment.class.getCanonicalName() + ".EXTRA_SUBSCRIBER";
    /**
     * Ties the speech recognizer's result back to onActivityResult.
     */
    private static final int REQ_CODE_SPEECH_INPUT = 100;
    @Bind(R.id.recyclerView1)
    RecyclerView mRecyclerView1;
    @Bind(R.id.editText1)
    EditText mEditText1;
    @Bind(R.id.imageButton1)
    ImageButton mButtonSend;
    @Bind(R.id.textViewEmptyText)
    TextView mTextViewEmptyText;
    @Bind(R.id.btnSpeak)
    ImageButton mButtonSpeak;
    @Bind(R.id.btn_quicktext_show)
    ImageButton mButtonQuickText;
    /**
     * Host activity, checked in onAttach and used for the quick-text, read and visibility
     * callbacks.
     */
    private TMSChatFragmentListener mCallback;
    private SwipeToDismissTouchListener mSwipeToDismissTouchListener;
    private InputMethodManager mInputMethodManager;
    /**
     * Created in onViewCreated and nulled in onDestroyView, so each new view gets a fresh
     * presenter.
     */
    private TMSChatPresenter mTMSChatPresenter;
    /**
     * Null until showTextMessageList runs, and each call to it replaces the adapter with a new
     * one.
     */
    private TMSChatAdapter mTextMessageAdapter;
    /**
     * Stays null when the arguments lack EXTRA_SUBSCRIBER, and getRadioId then gives 0.
     */
    @Nullable
    private Radio mRadio;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so later mCallback calls can count on the host implementing the
        // listener.
        if (!(context instanceof TMSChatFragmentListener))
            throw new ClassCastException(context.toString() + " must implement TMSChatFragmentListener.");
        mCallback = (TMSChatFragmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_section_detail, container, false);
        ButterKnife.bind(this, rootView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        // Stacking from the end keeps the newest messages at the bottom, next to the input box.
        linearLayoutManager.setStackFromEnd(true);

        mRecyclerView1.setLayoutManager(linearLayoutManager);
        mRecyclerView1.setHasFixedSize(false);
        mEditText1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's send action sends a message; other actions return false and
                // are left to the system.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    performMessageSend();
                    handled = true;
                }
                return handled;
            }
        });
        // The speech button is hidden unless the application reports isNexus.
        boolean isNexus = ((Application)getActivity().getApplication()).isNexus();
        if (!isNexus && mButtonSpeak != null)
            mButtonSpeak.setVisibility(View.GONE);

        ViewResizer.attach(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The null check stops a second presenter from being created while one is still attached.
        if (mTMSChatPresenter == null) {
            mTMSChatPresenter = new TMSChatPresenter(getActivity(), this, getRadioId());
            mTMSChatPresenter.attach();
        }
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        mButtonSend.setOnClickListener(this);
        mButtonQuickText.setOnClickListener(this);
        mButtonSpeak.setOnClickListener(this);

        // The list arrives later through showTextMessageList. Until then mTextMessageAdapter is
        // null, and the message callbacks below leave it to that list.
        mTMSChatPresenter.loadTextMessageList(getRadioId());
    }

    /**
     * Replaces the current selection with the quick text, padded by one space on each side, or
     * inserts it at the cursor when nothing is selected. Negative bounds (no cursor) are clamped
     * to 0, and min and max order the bounds, so a backwards selection with start 5 and end 2
     * replaces the text between 2 and 5.
     */
    public void setQuickText(QuickTextMessage quickText) {
        String addText = " " + quickText.getText() + " ";
        int index1 = Math.max(mEditText1.getSelectionStart(), 0);
        int index2 = Math.max(mEditText1.getSelectionEnd(), 0);

        mEditText1.getText().replace(Math.min(index1, index2), Math.max(index1, index2), addText, 0, addText.length());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT:
                // A cancelled recognition or a missing Intent leaves the box unchanged; otherwise
                // the first result replaces the whole text.
                if (resultCode == Activity.RESULT_OK && null != data) {
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    mEditText1.setText(result.get(0));
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // The presenter is detached and dropped together with the view.
        if (mTMSChatPresenter != null) {
            mTMSChatPresenter.detach();
            mTMSChatPresenter = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The host is told when the chat stops showing, and in onResume when it shows again.
        if (mCallback != null)
            mCallback.onFragmentHide(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCallback != null)
            mCallback.onFragmentVisible(this);
    }

    @Override
    public void showTextMessageList(List<TextMessage> textMessageList) {
        LoggerFactory.getLogger(TMSChatFragment.class).debug("Loading finished");
        Activity activity = getActivity();
        if (activity != null) {
            mTextMessageAdapter = new TMSChatAdapter(activity, textMessageList, this);

            // Without a radio, isGroupChat is never called.
            if (mRadio != null) {
                // A group radio type marks the chat as a group chat for the adapter.
                mTextMessageAdapter.isGroupChat(mRadio.getRadioType()==DatabaseContstants.TYPE_GROUP);
            }

            mRecyclerView1.setAdapter(mTextMessageAdapter);

            // Passing this fragment as DismissCallbacks routes swipes back through canDismiss and
            // onDismiss.
            mSwipeToDismissTouchListener = new SwipeToDismissTouchListener(mRecyclerView1, this);
            mRecyclerView1.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // The edge glow is re-themed on every scroll state change.
                    EdgeEffectUtils.themeRecyclerView(getActivity(), mRecyclerView1, R.color.chat_app_white);
                }
            });
            // A chat that already has messages opens with the soft keyboard hidden; an empty chat
            // leaves the input mode unchanged.
            if (mRecyclerView1.getAdapter().getItemCount() > 0) {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }

            updateEmptyTextVisibility();
        }
    }

    /**
     * Redraws all rows, or does nothing while the list has not loaded.
     */
    public void updateAdapter() {
        if (mTextMessageAdapter != null)
            mTextMessageAdapter.notifyDataSetChanged();
    }

    @Override
    public void showThrowable(Throwable throwable) {
        // The dialog shows the exception's simple class name, a colon and a line break, then its
        // message; its single OK button only closes the dialog.
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.error)
            .setMessage(throwable.getClass().getSimpleName() + ":\n" + throwable.getMessage())
            .setNeutralButton(android.R.string.ok, null)
            .create().show();
    }

    @Override
    public boolean canDismiss(int position) {
        return true;
    }

    @Override
    public void onTextMessageAdded(final TextMessage textMessage) {
        if (textMessage != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mTextMessageAdapter == null) {
                        return;
                    }
                    mTextMessageAdapter.insert(textMessage);
                    updateEmptyTextVisibility();
                    mRecyclerView1.scrollToPosition(mTextMessageAdapter.getItemCount() - 1);
                }
            });
        }
    }

    @Override
    public void onTextMessageDeleted(TextMessage textMessage) {
        if (textMessage != null && mTextMessageAdapter != null) {
            mTextMessageAdapter.remove(textMessage);
            updateEmptyTextVisibility();
        }
    }

    @Override
    public void onTextStatusUpdate(TextMessage textMessage) {
        LoggerFactory.getLogger(TMSChatFragment.class).debug("" + textMessage);
        // Status updates that arrive before the list has loaded are dropped.
        if (textMessage != null && mTextMessageAdapter != null) {
            mTextMessageAdapter.update(textMessage);
        }
    }

    @Override
    public void onTextMesagesLoading() {
        LoggerFactory.getLogger(TMSChatFragment.class).debug("Loading...");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the EXTRA_SUBSCRIBER key, mRadio stays null and the chat uses radio id 0.
        if (getArguments().containsKey(EXTRA_SUBSCRIBER)) {
            mRadio = (Radio)getArguments().getSerializable(EXTRA_SUBSCRIBER);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mButtonSend) {
            performMessageSend();
        } else if (v == mButtonQuickText) {
            mCallback.onOpenQuickTextMessages();
        } else if (v == mButtonSpeak) {
            displaySpeechRecognizer();
        }
    }

    /**
     * Starts the recognizer, whose result onActivityResult puts into the text box. If no app
     * handles the request, it opens the search app's store page, first with the market scheme and,
     * if nothing handles that either, with the web store address.
     */
    private void displaySpeechRecognizer() {
        String appPackageName = "com.google.android.googlequicksearchbox";
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // Asks for English as an additional recognition language.
            intent.putExtra("android.speech.extra.ADDITIONAL_LANGUAGES", new String[] { "en" });
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException e) {
            // No speech recognizer installed: open the store page of the search app
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));

            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }

    @Override
    public void onDismiss(RecyclerView recyclerView, int position) {
        TextMessage textMessage = mTextMessageAdapter.remove(position);
        if (textMessage != null) {
            mTMSChatPresenter.deleteTextMessage(textMessage);
        }
        updateEmptyTextVisibility();
    }

    private void performMessageSend() {
        // Newlines become spaces and the ends are trimmed, so "\nhi\n" is sent as "hi", while a
        // box holding only spaces or newlines sends nothing and keeps its text.
        String textMsg = mEditText1.getText().toString().replace("\n", " ").trim();
        if (!TextUtils.isEmpty(textMsg)) {
            // mRadio may be null here when no EXTRA_SUBSCRIBER was given; the box is cleared and
            // the keyboard hidden only after a send.
            mTMSChatPresenter.sendTextMessage(mRadio, null, textMsg);
            mEditText1.setText("");
            mInputMethodManager.hideSoftInputFromWindow(mEditText1.getWindowToken(), 0);
        }
    }

    private void updateEmptyTextVisibility() {
        // Shows the list when it has rows and the empty text otherwise; the list becomes GONE, but
        // the empty text only becomes INVISIBLE, so it keeps its space.
        if (mTextMessageAdapter.getItemCount() > 0) {
            mRecyclerView1.setVisibility(View.VISIBLE);
            mTextViewEmptyText.setVisibility(View.INVISIBLE);
        } else {
            mRecyclerView1.setVisibility(View.GONE);
            mTextViewEmptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts free-form recognition with a prompt built from nested format strings around the radio
     * id, which is 0 when there is no radio.
     */
    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.format_say_a_message_to, getString(R.string.format_radio, getString(R.string.format_radio_id, getRadioId()))));
        startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
    }

    private int getRadioId() {
        // Narrows the radio's id to int, with 0 standing for no radio.
        return mRadio != null ? (int) mRadio.getId() : 0;
    }

    public Radio getSelectedRadio() {
        return mRadio;
    }

    @Override
    public void onMessageUnReaded(TextMessage textMessage) {
        if (textMessage != null) {
            textMessage.setRead(true);
            mTMSChatPresenter.updateMessage(textMessage);
            mCallback.onMessageRead(textMessage);
        }
    }

    /**
     * Contract the host activity must meet, checked in onAttach; it adds the quick-text and read
     * callbacks to TMSFragmentListener.
     */
    public interface TMSChatFragmentListener extends TMSFragmentListener {

        void onOpenQuickTextMessages();

        void onMessageRead(TextMessage textMessage);

    }

}
