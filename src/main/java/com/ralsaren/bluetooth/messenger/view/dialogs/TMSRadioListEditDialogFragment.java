/*
 * Shows a small dialog with Edit and Delete buttons for one Radio. newInstance puts the Radio in
 * the arguments. onCreateView takes it from there on first creation and from saved state after
 * recreation, and onSaveInstanceState writes it back under the same key. Either button passes the
 * Radio to the host's OnButtonClickListener and then dismisses. While a button is held, the
 * separator line between the buttons is hidden.
 */
package com.ralsaren.bluetooth.messenger.view.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.model.dao.Radio;

public class TMSRadioListEditDialogFragment extends DialogFragment {

    private OnButtonClickListener mCallback;
    // Argument keys
    private static final String ARG_RADIO_OBJ = "radio";
    /**
     * The Radio the buttons act on. It can be null if the arguments held none, which is why the
     * callbacks accept null.
     */
    private Radio mSelectedRadio;
    private Button mBtnEdit;
    private Button mBtnDelete;
    private View mSeparatorView;

    /**
     * Builds the dialog with no title bar, cancelable by back press or outside touch, and carrying
     * the given Radio.
     */
    public static TMSRadioListEditDialogFragment newInstance(Radio radio) {
        TMSRadioListEditDialogFragment fragment = new TMSRadioListEditDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_RADIO_OBJ, radio);
        fragment.setArguments(args);
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        fragment.setCancelable(true);
        return fragment;
    }

    public interface OnButtonClickListener {
        void onRadioListDialogEditClicked(@Nullable Radio radio);
        void onRadioListDialogDeleteClicked(@Nullable Radio radio);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnButtonClickListener, because the click listener calls
        // mCallback without a null check.
        if (context instanceof OnButtonClickListener) {
            mCallback = (OnButtonClickListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must " +
                    "implement TMSRadioListEditDialogFragment.OnButtonClickListener.");
        }
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_radiolist_edit_layout, container, false);

        mBtnEdit = (Button)view.findViewById(R.id.btn_edit);
        mBtnDelete = (Button)view.findViewById(R.id.btn_delete);
        mSeparatorView = view.findViewById(R.id.separator_line);

        // Set listeners for buttons
        mBtnEdit.setOnClickListener(onClickListener);
        // Each button gets both listeners. The touch listener returns false, so the click still
        // fires after the separator is toggled.
        mBtnEdit.setOnTouchListener(onTouchListener);

        mBtnDelete.setOnClickListener(onClickListener);
        mBtnDelete.setOnTouchListener(onTouchListener);

        // On recreation the saved state is used. onSaveInstanceState always writes this key, even
        // when the value is null.
        if (savedInstanceState == null) {
            // get Arguments
            mSelectedRadio = (Radio) getArguments().getSerializable(ARG_RADIO_OBJ);
        } else {
            // Restore selected radio from saved state bundle.
            mSelectedRadio = (Radio) savedInstanceState.getSerializable(ARG_RADIO_OBJ);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written unconditionally, so the restore branch in onCreateView always finds the key.
        outState.putSerializable(ARG_RADIO_OBJ, mSelectedRadio);
    }

    // define buttons behavior
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // pass the selected radio to the Activity
            if (view == mBtnEdit){
                // Edit button is clicked
                mCallback.onRadioListDialogEditClicked(mSelectedRadio);
            } else if (view == mBtnDelete) {
                // Delete button is clicked
                mCallback.onRadioListDialogDeleteClicked(mSelectedRadio);
            }

            // The dialog closes after either button, once the host has been called.
            dismiss();

        }
    };

    // hide the separator line while a button is pressed
    public View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // A cancelled press shows the separator again, as a released one does.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A press hides the separator. A release or a cancelled gesture shows it
                    // again.
                    mSeparatorView.setVisibility(View.INVISIBLE);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mSeparatorView.setVisibility(View.VISIBLE);
                    break;
            }
            // Returning false leaves the event to the button, so its pressed state and click
            // handling still work.
            return false;
        }
    };
}
