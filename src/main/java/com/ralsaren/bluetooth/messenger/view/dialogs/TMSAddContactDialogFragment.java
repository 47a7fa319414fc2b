/*
 * Shows a dialog that collects a contact's name, numeric radio id and a group flag, checks the id,
 * and hands a new Radio to the host activity. initView builds the two text fields and a checkbox
 * in code and adds them to the base class's mFrameContainerView; onCreateView calls it right after
 * the base view is created. The positive button, or Done on the id field, leads to isDataCorrect,
 * which either shows an error toast or passes the built Radio to mCallback. onAttach requires the
 * host activity to implement TMSAddContactDialogFragmentCallback; dismissal hides the soft
 * keyboard and then notifies that callback. Field text is kept across recreation through the
 * saved-instance bundle.
 */
package com.ralsaren.bluetooth.messenger.view.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.model.RadioTypeModel;
import com.ralsaren.bluetooth.messenger.model.dao.Radio;
import com.ralsaren.bluetooth.messenger.model.util.DatabaseContstants;
import com.ralsaren.bluetooth.messenger.view.adapters.RadioTypeSpinnerAdapter;
import com.ralsaren.bluetooth.messenger.view.views.TMSEditText;
import com.ralsaren.bluetooth.messenger.view.views.TMSToastError;

public class TMSAddContactDialogFragment extends TMSBaseDialogFragment {

    private static final int REQ_RADIO_NAME_CODE = 101;
    private static final int REQ_RADIO_ID_CODE = 102;

    protected TMSEditText mRadioNameView;
    protected TMSEditText mRadioIdView;

    protected TMSAddContactDialogFragmentCallback mCallback;

    /**
     * Holds the last field that gained focus; losing focus does not clear it, so it keeps pointing
     * at the most recent field.
     */
    private View mCurrentFocusedView;
    private AppCompatCheckBox mRadioTypeCheckBox;
    private RadioTypeSpinnerAdapter mRadioTypeSpinnerAdapter;


    /**
     * One listener instance is shared by both text fields, so either field can update
     * mCurrentFocusedView.
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                mCurrentFocusedView = v;
            }
        }
    };

    private static final String BUNDLE_RADIO_ID = "bundle_radio_id";
    private static final String BUNDLE_RADIO_NAME = "bundle_radio_name";

    /**
     * Done on the name field moves focus to the id field while the id is still empty, and submits
     * otherwise. Returning true consumes the action so the keyboard's default Done handling does
     * not also run.
     */
    private TextView.OnEditorActionListener onRadioNameEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (TextUtils.isEmpty(mRadioIdView.getText())) {
                    mRadioIdView.setFocus();
                } else {
                    onPositiveButtonClick();
                }
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Done on the id field submits even when the field is empty; isDataCorrect then rejects the
     * empty id with a toast.
     */
    private TextView.OnEditorActionListener onRadioIdEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onPositiveButtonClick();
                handled = true;
            }
            return handled;
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base layout is built first, and initView then adds its fields into the base class's
        // mFrameContainerView.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        initView();
        return v;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The anonymous Dialog overrides cancel, so a back press or outside touch hides the soft
        // keyboard before the dialog closes. The null checks skip the hiding when the fragment has
        // no activity or view.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void cancel() {
                if (getActivity() != null && getView() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
                super.cancel();
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The keyboard is hidden before the base dismissal runs, and the callback is told
        // afterwards; mCallback is set in onAttach, which throws if the host lacks the interface.
        closeSoftKeyboard();
        super.onDismiss(dialog);
        mCallback.onFragmentKeyboardHide();
    }

    /**
     * Builds the whole form in code as a vertical LinearLayout: name field, id field, then a
     * padded row with the group checkbox. Both fields share one LayoutParams object, so they get
     * the same full width and medium_bar_height.
     */
    protected void initView() {
        LinearLayout parent = new LinearLayout(getActivity());
        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        parent.setLayoutParams(parentParams);
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.setDividerDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.divider_blue, null));
        // SHOW_DIVIDER_MIDDLE draws the blue divider only between children, here between the name
        // field, the id field and the checkbox row, not above the first or below the last.
        parent.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.medium_bar_height));
        int color = getColorFromResources(R.color.login_actionbar_blue_dark);
        mRadioIdView = new TMSEditText(getActivity());
        mRadioIdView.setLayoutParams(params);
        mRadioIdView.setEditTextColor(color);

        mRadioNameView = new TMSEditText(getActivity());
        mRadioNameView.setLayoutParams(params);
        mRadioNameView.setEditTextColor(color);
        mRadioNameView.setMinimumHeight(R.dimen.medium_bar_height);

        mRadioNameView.setInputType(InputType.TYPE_CLASS_TEXT);
        // The id field takes numeric input only, while the name field takes plain text.
        mRadioIdView.setInputType(InputType.TYPE_CLASS_NUMBER);
        mRadioIdView.setRawInputType(Configuration.KEYBOARD_12KEY);

        mRadioIdView.setSpeakButtonVisibility(View.GONE);
        mRadioNameView.setSpeakButtonVisibility(View.GONE );

        mRadioIdView.setHint(R.string.new_contact_hint_radio_id);
        mRadioNameView.setHint(R.string.new_contact_hint_radio_name);

        mRadioIdView.setEditTextGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        mRadioNameView.setEditTextGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        // Both fields report focus to the shared listener, and each has its own Done handler.
        mRadioIdView.setOnFocusChangeListener(onFocusChangeListener);
        mRadioNameView.setOnFocusChangeListener(onFocusChangeListener);

        mRadioIdView.setOnEditorActionListener(onRadioIdEditorActionListener);
        mRadioNameView.setOnEditorActionListener(onRadioNameEditorActionListener);

        // The name field goes above the id field, which matches the Done flow where the name's
        // Done moves focus on to the id.
        parent.addView(mRadioNameView);
        parent.addView(mRadioIdView);

        // Wrapper row for the checkbox, with the same height as the text fields and a left padding
        // so the checkbox lines up with the list cell padding.
        LinearLayout linearLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams spinnerLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.medium_bar_height));
        linearLayout.setLayoutParams(spinnerLayoutParams);
        int padding = getResources().getDimensionPixelSize(R.dimen.chat_list_cell_message_padding_left);
        linearLayout.setPadding(padding, 0, 0, 0);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        mRadioTypeCheckBox = new AppCompatCheckBox(getActivity());

        LinearLayoutCompat.LayoutParams checkboxParams = new LinearLayoutCompat.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mRadioTypeCheckBox.setLayoutParams(checkboxParams);
        mRadioTypeCheckBox.setText(getString(R.string.dialog_new_contact_group_contact));

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_checked}, new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(),
                R.drawable.new_contact_checkbox)));
        states.addState(new int[]{android.R.attr.state_checked}, new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(),
                R.drawable.new_contact_checkbox_select)));
        states.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(),
                R.drawable.new_contact_checkbox_select)));
        mRadioTypeCheckBox.setTextColor(ResourcesCompat.getColor(getResources(), R.color.login_actionbar_blue_dark, null));
        mRadioTypeCheckBox.setGravity(Gravity.CENTER);
        // The box itself is colored through a tint list: dark blue when unchecked and button blue
        // when checked. The text uses the same dark blue.
        setAppCompatCheckBoxColors(mRadioTypeCheckBox, getColorFromResources(R.color.login_actionbar_blue_dark), getColorFromResources
                (R.color.login_button_blue) );
        mRadioTypeCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_toolbar_small));
        linearLayout.addView(mRadioTypeCheckBox);

        parent.addView(linearLayout);

        mFrameContainerView.addView(parent);
    }

    /**
     * Builds a two-entry ColorStateList. The first matching state set wins, and every view is
     * either checked or not, so exactly one of the two colors always applies.
     */
    private void setAppCompatCheckBoxColors(AppCompatCheckBox appCompatCheckBox, int colorUnchecked, int colorChecked) {

        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked}
        };

        int[] colors = new int[]{
                colorUnchecked,
                colorChecked
        };

        appCompatCheckBox.setSupportButtonTintList(new ColorStateList(states, colors));
    }

    private int getColorFromResources(int color) {
        return ResourcesCompat.getColor(getResources(), color, null);
    }

    /**
     * The null check lets callers set the state before initView has created the checkbox; such an
     * early call is simply ignored.
     */
    protected void setGroupCheckBoxState(boolean checked) {
        if (mRadioTypeCheckBox != null) {
            mRadioTypeCheckBox.setChecked(checked);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the callback fails at once with a
        // ClassCastException instead of failing later when data is delivered.
        if (context instanceof TMSAddContactDialogFragmentCallback) {
            mCallback = (TMSAddContactDialogFragmentCallback) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement TMSAddContactDialogFragmentCallback.");
        }
    }

    @Override
    protected void onNegativeButtonClick() {
        super.onNegativeButtonClick();
        // dismiss leads to onDismiss, which hides the keyboard and calls onFragmentKeyboardHide.
        dismiss();
    }

    private void closeSoftKeyboard() {
        if (getActivity() != null && getView() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    @Override
    protected void onPositiveButtonClick() {
        super.onPositiveButtonClick();
        // Validation and delivery of the new contact both happen inside isDataCorrect.
        isDataCorrect();
    }

    /**
     * Returns true and delivers a Radio only when the id passes isRadioNumberValid. A blank name
     * falls back to the id as text: id "42" with an empty name gives name "42". An invalid id
     * shows a long error toast, but only while the fragment is added, since getString and
     * getActivity need an attached fragment.
     */
    protected boolean isDataCorrect() {
        boolean correctness = false;
        String name = getRadioNameText();

        if (isRadioNumberValid(getRadioIdText())) {
            correctness = true;
        } else {
            if (isAdded()) {
                TMSToastError.show(getActivity(), getString(R.string.error_invalid_radio_number), Toast.LENGTH_LONG);
            }
            correctness = false;
        }

        if (correctness) {
            int radioType = getRadioTypeByCheckBoxState();
            // Parsing cannot throw here because isRadioNumberValid already parsed the same text
            // successfully.
            int uid = Integer.valueOf(getRadioIdText());
            if (TextUtils.isEmpty(name)) {
                name = Integer.toString(uid);
            }

            Radio radio = new Radio(uid, name, radioType, null, 0.0, 0.0, 5, true, true, true, "", 0);
            // The callback receives the Radio built from the id, the name (or its fallback) and
            // the type taken from the checkbox.
            mCallback.onDialogAddContactFragmentData(radio);
        }

        return correctness;
    }

    //get int id of radio type by checkbox state (use instead of spinner): group when checked, radio otherwise
    protected int getRadioTypeByCheckBoxState() {
        // The checkbox stands in for a type picker, so only TYPE_GROUP or TYPE_RADIO can come out
        // of this dialog.
        return mRadioTypeCheckBox.isChecked() ? DatabaseContstants.TYPE_GROUP : DatabaseContstants.TYPE_RADIO;
    }

    protected String getRadioIdText() {
        // Returns an empty string before initView has run; isRadioNumberValid rejects an empty
        // string, so nothing is submitted in that case.
        return mRadioIdView != null ? mRadioIdView.getText() : "";
    }

    protected String getRadioNameText() {
        return mRadioNameView != null ? mRadioNameView.getText() : "";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both fields are read without null checks, so this relies on initView having run, which
        // onCreateView does before any state is saved.
        outState.putString(BUNDLE_RADIO_ID, mRadioIdView.getText());
        outState.putString(BUNDLE_RADIO_NAME, mRadioNameView.getText());
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // By this point onCreateView has rebuilt the fields, so the saved id and name text are
        // written back into the new views.
        if (savedInstanceState != null) {
            mRadioIdView.setText(savedInstanceState.getString(BUNDLE_RADIO_ID));
            mRadioNameView.setText(savedInstanceState.getString(BUNDLE_RADIO_NAME));
        }
    }

    /**
     * Parses the current id field text through getRadioIdText and accepts 1 to 16776415 inclusive.
     * For example, "0" and "16776416" fail the bounds check, while "" or "abc" throw
     * NumberFormatException and also yield false.
     */
    protected boolean isRadioNumberValid(String id) {
        boolean res = true;
        try {
            int intId = Integer.valueOf(getRadioIdText());
            if (intId < 1 || intId > 16776415) {
                res = false;
            }
        } catch (NumberFormatException e) {
            res = false;
        }

        return res;
    }

    /**
     * Returns null when the fragment is not added. Otherwise it returns an adapter over five type
     * entries: auto detect, radio, group, BT and USB, in that order.
     */
    private RadioTypeSpinnerAdapter initSpinnerAdapter() {
        RadioTypeSpinnerAdapter adapter = null;
        if (isAdded()) {
            RadioTypeModel[] types = {
                    new RadioTypeModel(DatabaseContstants.TYPE_AUTO_DETECT, R.string.radio_type_auto),
                    new RadioTypeModel(DatabaseContstants.TYPE_RADIO, R.string.radio_type_radio),
                    new RadioTypeModel(DatabaseContstants.TYPE_GROUP, R.string.radio_type_group),
                    new RadioTypeModel(DatabaseContstants.TYPE_BT, R.string.radio_type_bt),
                    new RadioTypeModel(DatabaseContstants.TYPE_USB, R.string.radio_type_usb)
            };

            adapter = new RadioTypeSpinnerAdapter(getActivity(), types);
        }

        return adapter;
    }

    /**
     * Interface for delivering dialog data to activity
     */
    public interface TMSAddContactDialogFragmentCallback {
        /**
         * Called once for each accepted submission, with a newly built Radio.
         */
        void onDialogAddContactFragmentData(final Radio newRadio);

        /**
         * Called at the end of every dismissal, after the soft keyboard has been asked to hide.
         */
        void onFragmentKeyboardHide();
    }

    /**
     * The generic parameter is this Builder itself, so the chained setters inherited from the base
     * builder return this type.
     */
    public static class Builder extends TMSBaseDialogFragment.Builder<TMSAddContactDialogFragment.Builder> {

        public Builder(Context context) {
            super(context);
        }

        public Builder(Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        public TMSBaseDialogFragment create() {
            final TMSAddContactDialogFragment fragment = new TMSAddContactDialogFragment();
            // STYLE_NO_TITLE removes the dialog title bar, and a theme of 0 keeps the default
            // theme for that style.
            fragment.setStyle(STYLE_NO_TITLE, 0);
            // The builder's arguments become the fragment arguments, which Android keeps when it
            // recreates the fragment.
            fragment.setArguments(mArguments);

            // VALUE_NULL means cancelable was never set, so the dialog keeps its default.
            if (mCancelable != VALUE_NULL) {
                // If they specifically set the dialog to be cancelable or not
                // then override the default behavior
                fragment.setCancelable(mCancelable == VALUE_TRUE);
            }

            return fragment;
        }
    }
}
