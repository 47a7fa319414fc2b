/*
 * Edits an existing Radio contact in a dialog built on the add-contact dialog's views, with the id
 * read-only and the name and group checkbox editable. The Radio arrives in the arguments bundle,
 * put there by Builder.putRadio. setRadioIfExist fills the views from it, and it is saved to and
 * restored from instance state under the same key. When the user confirms, isDataCorrect writes
 * the new type and name into that same Radio object and hands it to the host through
 * TMSEditContactCallback. The dialog then dismisses.
 */
package com.ralsaren.bluetooth.messenger.view.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.model.dao.Radio;
import com.ralsaren.bluetooth.messenger.model.util.DatabaseContstants;
import com.ralsaren.bluetooth.messenger.view.views.TMSToastError;

/**
 * Extends {@link TMSAddContactDialogFragment}
 */
public class TMSEditContactDialogFragment extends TMSAddContactDialogFragment {

    /**
     * One key serves both the arguments bundle written by Builder.putRadio and the saved-state
     * bundle, so restore code reads either source the same way.
     */
    private static final String ARG_SELECTED_RADIO_SERIALIZABLE = "radio";
    /**
     * The Radio being edited. It is updated in place and passed back, not copied.
     */
    private Radio mRadio;

    /**
     * Interface binds an activity that is using the dialog<\br>
     * Activity must implement thees callbacks for smooth interaction.
     */
    public interface TMSEditContactCallback extends TMSAddContactDialogFragmentCallback {
        /**
         * Receives the same Radio instance that was loaded, after its radio type and display name
         * have been overwritten.
         */
        void onDialogEditContactFragmentData(Radio radio);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the edit callback, because isDataCorrect casts mCallback to
        // TMSEditContactCallback.
        if (context instanceof TMSEditContactCallback) {
            mCallback = (TMSEditContactCallback) context;
        } else {
            throw new ClassCastException(context.toString() + " must " +
                    "implement TMSAddContactDialogFragmentCallback.");
        }
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The parent's view is created first, and the id and name views below are only touched
        // after this call.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setRadioIfExist();
        // The id view is made inert in every way: no clicks, no focus and no typing. It is also
        // dimmed to 20% opacity, so the id cannot change while editing. isDataCorrect still reads
        // its text back.
        mRadioIdView.setClickable(false);
        mRadioIdView.setFocusable(false);
        mRadioIdView.setFocusableInTouchMode(false);
        mRadioIdView.setAlpha(0.2f);

        mRadioIdView.setEnabled(false);
        mRadioIdView.setInputType(InputType.TYPE_NULL);
        // The name field gets focus because it is the first editable field.
        mRadioNameView.requestFocus();
        return view;
    }

    /** Get and Set Radio object if exist in arguments to dialog fragment */
    private void setRadioIfExist(){
        Bundle bundle = getArguments();
        // If no Radio was put in the arguments, this is null and the views keep whatever the
        // parent set.
        Radio radio = (Radio) bundle.getSerializable(ARG_SELECTED_RADIO_SERIALIZABLE);
        if (radio != null){
            mRadio = radio;
            // The id is shown with a "#" prefix, which getRadioIdText strips before parsing. For
            // example, id 42 is shown as "#42" and read back as "42".
            mRadioIdView.setText("#" + mRadio.getId());
            mRadioNameView.setText(mRadio.getDisplayName());
            // A group radio type is shown as the group checkbox being checked.
            setGroupCheckBoxState(mRadio.getRadioType() == DatabaseContstants.TYPE_GROUP);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written when no Radio was loaded, so restore then leaves mRadio as it is.
        if (mRadio != null) {
            // Save the current select Radio
            outState.putSerializable(ARG_SELECTED_RADIO_SERIALIZABLE, mRadio);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Only the id text is re-applied here.
            if (savedInstanceState.containsKey(ARG_SELECTED_RADIO_SERIALIZABLE)) {
                mRadio = (Radio) savedInstanceState.getSerializable(ARG_SELECTED_RADIO_SERIALIZABLE);
                if (mRadio != null) {
                    mRadioIdView.setText("#" + mRadio.getId());
                }
            }
        }
    }

    @Override
    protected boolean isDataCorrect(){
        boolean dataCorrected = false;
        String radioIdString = getRadioIdText();
        // The id text, already stripped of "#", must pass the parent's isRadioNumberValid before
        // anything is changed. Otherwise an error toast is shown and false is returned, leaving
        // the dialog open.
        if (isRadioNumberValid(radioIdString)) {
            int radioId = Integer.valueOf(radioIdString);
            String radioName = getRadioNameText();
            // A blank name falls back to the id as text. For example, id 42 with an empty name is
            // saved as "42".
            if (TextUtils.isEmpty(radioName)) {
                radioName = Integer.toString(radioId);
            }
            // The Radio is mutated before the callback, so the host receives the edited values.
            // The dialog is dismissed only on success.
            mRadio.setRadioType(getRadioTypeByCheckBoxState());
            mRadio.setDisplayName(radioName);
            ((TMSEditContactCallback) mCallback).onDialogEditContactFragmentData(mRadio);
            dismiss();
            dataCorrected = true;
        } else {
            // The toast is skipped when the fragment is no longer attached, since getActivity and
            // getString need an attached fragment.
            if (isAdded()) {
                TMSToastError.show(getActivity(), getString(R.string.error_invalid_radio_number), Toast.LENGTH_LONG);
            }
        }
        return dataCorrected;
    }

    @Override
    protected String getRadioIdText() {
        String radioIdString = super.getRadioIdText();
        // Every "#" is removed, not just a leading one. For example, "#42" becomes "42".
        radioIdString = radioIdString.replace("#", "");
        return radioIdString;
    }

    /**
     * Builder to show dialog like add contact
     */
    public static class Builder extends TMSBaseDialogFragment.Builder<TMSEditContactDialogFragment.Builder> {

        /**
         * Creates a Builder using the given {@link Context}.
         *
         * @param context     The application {@link Context}
         */
        public Builder(Context context) {
            super(context);
        }

        /**
         * Creates a Builder using the given {@link Context} and dialog resource theme id.
         *
         * @param context          The application {@link Context}
         * @param dialogThemeIdRes The dialog resource theme id
         */
        public Builder(Context context, int dialogThemeIdRes) {
            super(context, dialogThemeIdRes);
        }

        /**
         * Builds the edit fragment with no title bar and the builder's arguments, which carry the
         * Radio added by putRadio.
         */
        @Override
        public TMSBaseDialogFragment create() {
            TMSEditContactDialogFragment fragment = new TMSEditContactDialogFragment();

            fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            fragment.setArguments(mArguments);

            // VALUE_NULL leaves the default.
            if (mCancelable != VALUE_NULL) {
                fragment.setCancelable(mCancelable == VALUE_TRUE);
            }

            return fragment;
        }

        /**
         * Add {@link Radio} to argument to show in dialog.
         */
        public TMSEditContactDialogFragment.Builder putRadio(Radio radio) {
            // Stores the Radio under the key setRadioIfExist reads. Returns the builder so calls
            // can be chained.
            mArguments.putSerializable(ARG_SELECTED_RADIO_SERIALIZABLE, radio);
            return this;
        }
    }
}
