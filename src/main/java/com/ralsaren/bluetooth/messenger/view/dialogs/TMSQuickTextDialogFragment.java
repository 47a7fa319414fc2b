/*
 * Shows a dialog listing stored quick text messages and lets the user add, pick or delete them.
 * onCreateView reads the messages once from DatabaseHelper into an adapter. After that, adding,
 * deleting and selecting change only the adapter's list, and each action is reported to the host
 * through OnQuickTextListener. A long press marks one row as selected, which reveals its delete
 * button. Scrolling clears that selection. The soft keyboard is hidden when a message is added or
 * picked and when the dialog is cancelled or dismissed.
 */
package com.ralsaren.bluetooth.messenger.view.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;
import butterknife.OnItemLongClick;

import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.model.dao.QuickTextMessage;
import com.ralsaren.bluetooth.messenger.model.util.DatabaseHelper;
import com.ralsaren.bluetooth.messenger.view.views.TMSEditText;

import java.util.Collections;
import java.util.List;

/**
 * Dialog which shows list of available quick messages or add new
 */
public class TMSQuickTextDialogFragment extends DialogFragment {

    private static final int REQ_SPEACH_CODE = 101;
    /**
     * The host activity, set in onAttach. Every add, select and delete is reported here.
     */
    private OnQuickTextListener mCallback;
    @Bind(R.id.list) ListView mListView;
    @Bind(R.id.et_quick_text) TMSEditText mEditText;

    private DatabaseHelper mDatabaseHelper;
    private QuickTextMessageArrayAdapter mListAdapter;
    private boolean isNexus = false;
    private Animation mAnimationAdd;

    // Callback to event of edited text done from keyboard
    // used to add a new quick text message
    private TextView.OnEditorActionListener onEditorActionListener =
            new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    boolean handled = false;
                    // Only the Done action adds a message. Other actions return false so the
                    // default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        addNewQuickText();
                        handled = true;
                    }
                    return handled;
                }
            };

    /**
     * Create new instance of dialog
     */
    public static TMSQuickTextDialogFragment newInstance(){
        TMSQuickTextDialogFragment fragment = new TMSQuickTextDialogFragment();
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return fragment;
    }

    /**
     * Interface binds an activity that is using the dialog<\br>
     * Activity must implement all callbacks for smooth interaction.
     */
    public interface OnQuickTextListener {
        /**
         * Callback call if the quick text message was selected
         */
        void onQuickTextSelected(QuickTextMessage quickTextMessage);

        /**
         * Callback call if the quick text message was deleted from the list
         */
        void onQuickTextDeleted(QuickTextMessage quickTextMessage);

        /**
         * Callback call if new quick text message was added
         */
        void onQuickTextAdded(QuickTextMessage quickTextMessage);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnQuickTextListener, because every user action calls mCallback
        // without a null check.
        if (context instanceof OnQuickTextListener) {
            mCallback = (OnQuickTextListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must " +
                    "implement OnQuickTextListener.");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public
    @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        // cancel is overridden to hide the soft keyboard before the dialog closes by back press or
        // outside touch. The null checks skip this when the fragment is detached or has no view.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void cancel() {
                if(getActivity() != null && getView() != null) {
                    InputMethodManager imm =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
                super.cancel();
            }
        };
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_quicktext_layout, container, false);
        // Binding must come before the lines below, because they use mEditText and mListView.
        ButterKnife.bind(this, view);

        mDatabaseHelper = DatabaseHelper.get(getActivity());

        List<QuickTextMessage> messages = mDatabaseHelper.getQuickTextMessages();
        // The list is reversed in place, so the last stored message is shown first. This matches
        // addNewQuickText, which inserts new messages at index 0.
        Collections.reverse(messages);
        mEditText.setEditTextGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // Done is the keyboard action handled by onEditorActionListener. The no-extract flag keeps
        // the keyboard from taking over the full screen in landscape.
        mEditText.setImeOption(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        mEditText.setSpeakButtonVisibility(View.GONE);
        mEditText.setOnEditorActionListener(onEditorActionListener);

        mListAdapter = new QuickTextMessageArrayAdapter(
                getActivity(), R.layout.quicktext_cell_layout, messages);

        mListView.setAdapter(mListAdapter);
        // The empty view is shown instead of the list whenever the adapter has no items.
        mListView.setEmptyView(view.findViewById(android.R.id.empty));

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // If the user scrolled the list - disable button editing. onScroll is not used,
                // because the list calls it after every layout too.
                if (scrollState != SCROLL_STATE_IDLE && mListAdapter.selectedPosition != Integer.MIN_VALUE){
                    // Integer.MIN_VALUE is the no-selection marker, because no list position can
                    // equal it.
                    mListAdapter.setSelectedPosition(Integer.MIN_VALUE);
                    mListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
        return view;
    }

    /**
     * Add new quick message to the list and notify the callback
     */
    @OnClick(R.id.btn_add_new_quicktext)
    public void addNewQuickText(){

        String quickMessageText = mEditText.getText();

        // Empty input is ignored: nothing is added, the callback is not called and the keyboard
        // stays open.
        if (!TextUtils.isEmpty(quickMessageText)){

            QuickTextMessage quickTextMessage = new QuickTextMessage();
            quickTextMessage.setText(quickMessageText);

            // The new message goes to the top of the list, and the list scrolls there so the user
            // sees it. The message passed to the host has only its text set.
            mListAdapter.insert(quickTextMessage, 0);
            mListAdapter.notifyDataSetChanged();
            mListView.smoothScrollToPosition(0);

            mEditText.setText("");

            // call event to main activity
            mCallback.onQuickTextAdded(quickTextMessage);

            closeKeyboard();
        }
    }

    /**
     * Handle click on quick message, call event to main activity for sending quick message
     */
    @OnItemClick(R.id.list)
    public void onQuickMessageClick(int position){
        // getItem reads the adapter's list, so the position from the click maps directly to a
        // message.
        if (mListAdapter != null) {
            // call event to main activity for sending quick message
            mCallback.onQuickTextSelected(mListAdapter.getItem(position));
        }
        // The dialog closes after a tap even when there is no adapter.
        closeKeyboard();
        dismiss();
    }

    /**
     * Handle long click on quick message, show or hide buttons near message cell
     */
    @OnItemLongClick(R.id.list)
    public boolean onQuickMessageLongClick(int position){
        if (mListAdapter != null) {
            // The delete button is shown on this row only. Returning true consumes the long press,
            // so no item click follows it.
            mListAdapter.selectedPosition = position;
            mListAdapter.notifyDataSetChanged();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps a reference to the same List given to ArrayAdapter, so insert and remove on the
     * adapter are visible through quickTextMessagesList.
     */
    private class QuickTextMessageArrayAdapter extends ArrayAdapter<QuickTextMessage> {
        private int layoutResourceId;
        private List<QuickTextMessage> quickTextMessagesList;
        /**
         * The row whose delete button is shown, or Integer.MIN_VALUE for none. Only one row can be
         * selected at a time.
         */
        private int selectedPosition = Integer.MIN_VALUE;

        public QuickTextMessageArrayAdapter(Context context, int layoutResourceId, List<QuickTextMessage> data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.quickTextMessagesList = data;
        }

        public @Nullable
        QuickTextMessage getItem(int position){
            // Reads straight from the backing list. An out-of-range position throws rather than
            // returning null.
            return quickTextMessagesList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Assign the view we are converting to a local variable
            View v = convertView;
            final QuickMessageHolder holder;

            // First check to see if the view is null. if so, inflate the view
            if (v == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                v = inflater.inflate(layoutResourceId, parent, false);
                holder = new QuickMessageHolder();
                holder.mTitleView = (TextView) v.findViewById(R.id.quicktext_cell_tv_text);
                holder.mBtnDel = (ImageButton)v.findViewById(R.id.quicktext_cell_ib_delete);

                v.setTag(holder);
            } else {
                holder = (QuickMessageHolder)v.getTag();
            }

            final QuickTextMessage quickTextMessage = getItem(position);
            if (quickTextMessage != null) {
                holder.mTitleView.setText(quickTextMessage.getText());
                // The delete button is visible, focusable and clickable only on the selected row.
                // INVISIBLE rather than GONE keeps the row's layout the same either way.
                holder.mBtnDel.setVisibility((position == selectedPosition) ? View.VISIBLE : View.INVISIBLE);
                holder.mBtnDel.setFocusable(position == selectedPosition);
                holder.mBtnDel.setClickable(position == selectedPosition);
                // The listener is replaced on every bind, because recycled rows show different
                // messages. It captures this row's message, not its position.
                holder.mBtnDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The message is removed and the selection is cleared before the refresh.
                        // This way no other row inherits the selected index, and the host is told
                        // afterwards.
                        remove(quickTextMessage);
                        selectedPosition = Integer.MIN_VALUE;
                        notifyDataSetChanged();
                        mCallback.onQuickTextDeleted(quickTextMessage);
                    }
                });
            }
            return v;
        }

        /**
         * Called by the scroll listener to clear the selection. The caller must call
         * notifyDataSetChanged itself.
         */
        public void setSelectedPosition(int position){
            selectedPosition = position;
        }

        class QuickMessageHolder {
            TextView mTitleView;
            ImageButton mBtnDel;
        }
    }

    // method to hide the keyboard
    private void closeKeyboard(){
        // Skipped when the fragment is not attached, because getActivity would then be null.
        if (isAdded()) {
            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The keyboard is hidden before the base dismissal runs, while the text field's window
        // token is still available.
        closeKeyboard();
        super.onDismiss(dialog);
    }
}
