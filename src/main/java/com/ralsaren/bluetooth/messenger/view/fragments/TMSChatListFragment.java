/*
 * Shows the conversation headers newest first in a RecyclerView, tracks which radio id is
 * selected, and swaps in an empty-list text when there are no rows. onViewCreated creates and
 * attaches a presenter and asks it for the headers. The presenter answers through
 * showTextMessageList, which sorts the list, picks a default selection, builds a new adapter and
 * updates the empty text. Added or deleted messages make the fragment reload the whole list. The
 * host activity must implement Callbacks, which onAttach checks; selection changes, radio ids
 * entered in the dialog and the action bar's plus button are all passed to it. The selected id and
 * position survive recreation through the saved-state bundle.
 */
package com.ralsaren.bluetooth.messenger.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.model.dao.TextMessage;
import com.ralsaren.bluetooth.messenger.presenter.TMSChatListPresenter;
import com.ralsaren.bluetooth.messenger.presenter.TMSChatPresenter;
import com.ralsaren.bluetooth.messenger.utils.EdgeEffectUtils;
import com.ralsaren.bluetooth.messenger.view.adapters.TMSChatListAdapter;
import com.ralsaren.bluetooth.messenger.view.adapters.TMSRadioListAdapter;
import com.ralsaren.bluetooth.messenger.view.misc.resizers.ViewResizer;
import com.ralsaren.bluetooth.messenger.view.views.TMSActionBar;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TMSChatListFragment extends Fragment implements TMSChatPresenter.View {

    /**
     * Bundle key for the selected radio id; it is only written when an id is selected, and
     * onActivityCreated checks for the key before reading it.
     */
    private static final String EXTRA_SELECTED_RADIO_ID = "EXTRA_SELECTED_RADIO_ID";
    private static final String EXTRA_SELECTED_POSITION = "EXTRA_SELECTED_RADIO_POS";
    /**
     * Orders messages by date, newest first, because it compares rhs to lhs. For example, a
     * message at 11:00 sorts before one at 10:00.
     */
    private static final Comparator<TextMessage> TEXT_MESSAGE_COMPARATOR = new Comparator<TextMessage>() {
        @Override
        public int compare(TextMessage lhs, TextMessage rhs) {
            return rhs.getDate().compareTo(lhs.getDate());
        }
    };

    /**
     * Set in onAttach and cleared in onDetach, so code that can run after detach checks it for
     * null.
     */
    private Callbacks mCallbacks;

    @Bind(R.id.recyclerView1)
    RecyclerView mRecyclerView1;
    @Bind(R.id.textViewEmptyText)
    TextView mTextViewEmptyText;
    @Bind(R.id.actionbar)
    TMSActionBar mTmsActionBar;
    /**
     * Nullable because the binder looks this view up with findOptionalView.
     */
    @Nullable
    @Bind(R.id.fab)
    ImageButton mFloatingActionButton;

    //adapters
    private TMSRadioListAdapter mRadioMessagesAdapter;
    private TMSChatListAdapter mTextMessageAdapter;
    private TMSChatListPresenter mTMSChatListPresenter;

    /**
     * Read back from the bundle in onCreateView and written out again in onSaveInstanceState.
     */
    private int _selectedPosition = 0;

    /**
     * Chooses single or no choice mode for the adapter, and whether a restored or automatic
     * selection is reported to the host.
     */
    private boolean mActivateOnItemClick = false;
    /**
     * Boxed so that null can mean "nothing selected yet"; showTextMessageList only picks a default
     * while this is null.
     */
    private Integer mSelectedRadioId;

    /**
     * Row taps from the adapter always notify the host, because they pass true; the adapter reads
     * the current selection back through getSelectedRadioId.
     */
    private TMSChatListAdapter.Callbacks mFragmentCallbacks = new TMSChatListAdapter.Callbacks() {

        @Override
        public void onRadioIdSelected(int selectedRadioId) {
            TMSChatListFragment.this.setSelectedRadioId(selectedRadioId, true);
        }

        @Override
        public Integer getSelectedRadioId() {
            return mSelectedRadioId;
        }
    };

    public TMSChatListFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        final View rootView = inflater.inflate(R.layout.fragment_section_list, container, false);
        // Binding must happen before any bound field is used below; otherwise mRecyclerView1 would
        // still be null.
        ButterKnife.bind(this, rootView);
        mRecyclerView1.setLayoutManager(new SnappingLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        mRecyclerView1.setHasFixedSize(false);
        // Applies the edge-glow colour again on every scroll state change.
        mRecyclerView1.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                EdgeEffectUtils.themeRecyclerView(getActivity(), mRecyclerView1, R.color.chat_app_white);
            }
        });

        // The button is absent from some layouts, because the binder looks it up optionally.
        if (mFloatingActionButton != null) {
            mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSubscriberSelectDialog();
                }
            });
        }

        mTmsActionBar.setPlusOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onShowContactDialog();
            }
        });
        ViewResizer.attach(rootView);
        // Restores the saved position. The selected radio id is restored later, in
        // onActivityCreated.
        if (savedInstanceState != null) {
            _selectedPosition = savedInstanceState.getInt(EXTRA_SELECTED_POSITION);
        }
        return rootView;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mSelectedRadioId != null) {
            outState.putInt(EXTRA_SELECTED_RADIO_ID, mSelectedRadioId);
        }
        outState.putInt(EXTRA_SELECTED_POSITION, _selectedPosition);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_SELECTED_RADIO_ID)) {
            // The default of 0 never applies, because the key was just checked. The host is only
            // notified when activate-on-click is set.
            setSelectedRadioId(savedInstanceState.getInt(EXTRA_SELECTED_RADIO_ID, 0), mActivateOnItemClick);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new presenter is created for each view and detached in onDestroyView, so they come and
        // go together.
        mTMSChatListPresenter = new TMSChatListPresenter(getActivity(), this);
        mTMSChatListPresenter.attach();
        mTMSChatListPresenter.loadTextMessageHeaders("");

    }

    @Override
    public void onDestroyView() {
        mTMSChatListPresenter.detach();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The check uses the hosting activity, not the passed context. A host that does not
        // implement Callbacks fails straight away instead of failing later on a callback.
        Activity activity = getActivity();
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;

    }

    @Override
    public void onStop() {
        super.onStop();
        Logger logger = LoggerFactory.getLogger(TMSChatListFragment.class);
        logger.debug("onStop");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger logger = LoggerFactory.getLogger(TMSChatListFragment.class);
        logger.debug("onPause");
    }

    @Override
    public void onDetach() {
        mCallbacks = null;
        super.onDetach();
    }

    /**
     * Does nothing until the first list has been loaded, because the adapter is only created in
     * showTextMessageList. It then inserts a placeholder row for the radio id, marks that row and
     * scrolls it to the top of the list.
     */
    public void addRadioId(final int radioId, String name) {
        if (mTextMessageAdapter != null) {
            // The radio id is widened to a Long for the message constructor and is also used as
            // the dialog id and the dialog name.
            TextMessage textMessage = new TextMessage(Long.valueOf(radioId));
            textMessage.setDate(new Date(System.currentTimeMillis()));
            textMessage.setDialogId(radioId);
            textMessage.setDialogName("" + radioId);
            textMessage.setSenderName(name);
            mTextMessageAdapter.insert(textMessage);
            mTextMessageAdapter.updateRadioIdRow(radioId);
            Integer index = mTextMessageAdapter.findIndexOfRadioId(radioId);
            // A null index means the adapter did not find the row, so no scroll is started.
            if (index != null)
                mRecyclerView1.smoothScrollToPosition(index);
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        mActivateOnItemClick = activateOnItemClick;
    }

    @Override
    public void showTextMessageList(List<TextMessage> textMessageList) {
        // Sorts the caller's list in place, so the presenter's list is reordered as well.
        Collections.sort(textMessageList, TEXT_MESSAGE_COMPARATOR);
        // When nothing is selected yet, the newest conversation becomes the default selection.
        if (mSelectedRadioId == null && !textMessageList.isEmpty()) {
            setSelectedRadioId((int) textMessageList.get(0).getDialogId(), mActivateOnItemClick);
        }
        // Builds a fresh adapter on every load instead of updating the old one, so addRadioId
        // always works on the latest list.
        mTextMessageAdapter = new TMSChatListAdapter(getActivity(), textMessageList, mFragmentCallbacks);
        mTextMessageAdapter.setChoiceMode(mActivateOnItemClick ? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_NONE);
        // Can pass null when the list was empty and nothing had been selected before.
        mTextMessageAdapter.updateRadioIdRow(mSelectedRadioId);
        mRecyclerView1.setAdapter(mTextMessageAdapter);
        // Keeps the soft keyboard hidden once there are conversations to show.
        if (mRecyclerView1.getAdapter().getItemCount() > 0) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        updateEmptyTextVisibility();
    }

    @Override
    public void showThrowable(Throwable throwable) {
        // The message joins the exception's simple class name and its message, for example
        // "IOException:\nclosed".
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error)
                .setMessage(throwable.getClass().getSimpleName() + ":\n" + throwable.getMessage())
                .setNeutralButton(android.R.string.ok, null);
        builder.create().show();
    }

    /**
     * Any addition, and likewise any deletion below, reloads the entire header list. That goes
     * back through showTextMessageList, which rebuilds the adapter and reapplies the selection.
     */
    @Override
    public void onTextMessageAdded(TextMessage textMessage) {
        //refresh
        mTMSChatListPresenter.loadTextMessageHeaders("");
    }

    @Override
    public void onTextMessageDeleted(TextMessage textMessage) {
        //refresh
        mTMSChatListPresenter.loadTextMessageHeaders("");
    }

    @Override
    public void onTextStatusUpdate(TextMessage textMessage) {
        Logger logger = LoggerFactory.getLogger(TMSRadioListFragment.class);
        logger.debug("update");
    }

    @Override
    public void onTextMesagesLoading() {
    }

    /**
     * Callback interface that all activities containing this fragment must
     * implement.
     */
    public interface Callbacks {

        /**
         * Called from the new-message dialog, only with a number that passed isRadioNumberValid.
         */
        void onRadioAdded(int radioId, String name);

        void onRadioIdSelected(int radioId);

        void onShowContactDialog();
    }

    /**
     * Asks for a radio number in a dialog with a number-only text field, padded by the activity
     * margins. OK validates the text and passes a valid number to the host; both buttons hide the
     * keyboard first.
     */
    private void showSubscriberSelectDialog() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.new_message_radio_id);
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setRawInputType(Configuration.KEYBOARD_12KEY);
        int activity_horizontal_margin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int activity_vertical_margin = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        alert.setView(input, activity_horizontal_margin, activity_vertical_margin, activity_horizontal_margin, activity_vertical_margin);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String radioNumberString = input.getText().toString();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before validation, so it also closes when the input is
                // rejected and nothing is sent.
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                if (isRadioNumberValid(radioNumberString)) {
                    int radioNumber = Integer.valueOf(radioNumberString);
                    mCallbacks.onRadioAdded(radioNumber, "Test");
                }
            }
        });
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                // Canceled.
            }
        });
        AlertDialog alertDialog = alert.create();
        // The keyboard is forced visible and the field gets focus before the dialog is shown, so
        // the user can type at once.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        input.requestFocus();
        alertDialog.show();
    }

    /**
     * Accepts only whole numbers from 1 to 16776415 inclusive. "0" and "16776416" fail the range
     * check, and "16776415" passes. Empty text, "abc" or a value beyond int range such as
     * "99999999999" throws NumberFormatException and is rejected.
     */
    private boolean isRadioNumberValid(String radioId) {
        boolean result = true;
        try {
            int radioIdValue = Integer.valueOf(radioId);
            if (radioIdValue < 1 || radioIdValue > 16776415) {
                result = false;
            }
        } catch (NumberFormatException e) {
            result = false;
        }
        return result;
    }

    /**
     * Show or hide empty-list warning.
     */
    private void updateEmptyTextVisibility() {
        // An empty adapter hides the list and shows the empty-list text instead.
        if (mTextMessageAdapter.getItemCount() > 0) {
            mRecyclerView1.setVisibility(View.VISIBLE);
            mTextViewEmptyText.setVisibility(View.GONE);
        } else {
            mRecyclerView1.setVisibility(View.GONE);
            mTextViewEmptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the selection and reports it to the host only when asked to. The null check covers
     * calls made while the fragment is detached.
     */
    private void setSelectedRadioId(int selectedRadioId, boolean notifyCallbacks) {
        mSelectedRadioId = selectedRadioId;
        if (notifyCallbacks && mCallbacks != null) {
            mCallbacks.onRadioIdSelected(selectedRadioId);
        }
    }

    /**
     * Does the same as setSelectedRadioId, but takes the id from the message's dialog id, cast
     * down to int.
     */
    private void setSelectedRadio(TextMessage textMessage, boolean notifyCallbacks) {
        mSelectedRadioId = (int) textMessage.getDialogId();
        if (notifyCallbacks && mCallbacks != null) {
            mCallbacks.onRadioIdSelected(mSelectedRadioId);
        }
    }


    /**
     * A linear layout manager whose smooth scrolls end with the target row aligned to the top of
     * the list; addRadioId relies on this to bring a new row into view.
     */
    public class SnappingLinearLayoutManager extends LinearLayoutManager {

        public SnappingLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public void smoothScrollToPosition(final RecyclerView recyclerView, final RecyclerView.State state, final int position) {
            // A new scroller is built for each request, since a smooth scroller targets one
            // position per run.
            RecyclerView.SmoothScroller smoothScroller = new TopSnappedSmoothScroller(recyclerView.getContext());
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

        private class TopSnappedSmoothScroller extends LinearSmoothScroller {
            public TopSnappedSmoothScroller(Context context) {
                super(context);
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Takes the scroll direction from the enclosing layout manager, which
                // LinearSmoothScroller needs to move toward positions that are off screen.
                return SnappingLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected int getVerticalSnapPreference() {
                // SNAP_TO_START keeps scrolling until the target's top edge meets the list's top
                // edge, instead of stopping as soon as the row becomes visible.
                return SNAP_TO_START;
            }
        }
    }
}
