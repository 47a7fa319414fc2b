/*
 * Shows a single text-entry screen with a keyboard, an enter button and a voice-input button, and
 * hands the entered text to the host activity for checking. The host must implement
 * TMSLoginFragmentListener; onAttach stores it as mCallback, and visibility and keyboard events
 * are reported to it. Default text and input type come from the newInstance arguments or, after
 * recreation, from saved state, and onCreateView applies them to the field. Submitted text goes
 * through passTextToActivity: a null reply from onDataValid pops the fragment off the back stack,
 * and any other reply is shown as an error toast.
 */
package com.ralsaren.bluetooth.messenger.view.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.view.views.TMSToastError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

public class TMSLoginFragment extends Fragment {
    /**
     * Package-visible so TMSLoginFragment$$ViewBinder can assign these during ButterKnife.bind in
     * onCreateView.
     */
    @Bind(R.id.btnSpeak) ImageButton mSpeakButton;
    @Bind(R.id.editText1) EditText mEditText;
    @Bind(R.id.button_enter) Button mEnterButton;

    /**
     * Passed to startActivityForResult and matched again in onActivityResult to pick out
     * recognizer results.
     */
    private static final int SPEECH_REQUEST_CODE = 0;

    private static final String TAG = TMSLoginFragment.class.getName();


    /**
     * Used as keys both in the newInstance arguments and in the saved state, so onCreate reads
     * either source the same way.
     */
    public static final String BUNDLE_DEF = "def_value";
    public static final String BUNDLE_TYPE = "def_type";



    public interface TMSLoginFragmentListener extends TMSFragmentLifecycleListener {
        /**
         * A null return accepts newDataStr; any other value is treated as error text and shown in
         * a toast.
         */
        String onDataValid(String newDataStr);
    }

    private TMSLoginFragmentListener mCallback;

    /**
     * CharSequence that get passed upon creation of Fragment
     */
    private CharSequence _defaultCharSequence;
    private int _defType;
    /**
     * Chooses the toast form in showErrorToast; doLandscapeView and doPortraitView keep it
     * current.
     */
    private boolean isLandscapeMode = true;

    public TMSLoginFragment() {
        // Required empty public constructor
    }

    /**
     * The values go into the arguments bundle rather than into fields, so they remain available
     * when the system recreates the fragment through the empty constructor.
     */
    public static TMSLoginFragment newInstance(CharSequence defaultText, int defInputType) {
        TMSLoginFragment myFragment = new TMSLoginFragment();

        Bundle args = new Bundle();

        args.putCharSequence(BUNDLE_DEF, defaultText);
        args.putInt(BUNDLE_TYPE, defInputType);
        myFragment.setArguments(args);

        return myFragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host does not implement the listener, because later
        // callbacks all go through mCallback.
        if (!(context instanceof TMSLoginFragmentListener))
        {
            throw new ClassCastException(context.toString()
                    + " must implement TMSLoginEditTextFragmentListener.");
        }
        mCallback = (TMSLoginFragmentListener) context;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Storing both values lets onCreate restore them after recreation without reading the
        // arguments.
        outState.putInt(BUNDLE_TYPE, _defType);
        outState.putCharSequence(BUNDLE_DEF, _defaultCharSequence);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over arguments; the else branch relies on the fragment
        // having been built through newInstance, and a missing int key reads as 0.
        if(savedInstanceState != null){
            _defaultCharSequence = savedInstanceState.getCharSequence(BUNDLE_DEF);
            _defType = savedInstanceState.getInt(BUNDLE_TYPE);
        }else {
            _defaultCharSequence = getArguments().getCharSequence(BUNDLE_DEF);
            _defType = getArguments().getInt(BUNDLE_TYPE);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        ButterKnife.bind(this, rootView);

        mSpeakButton.setOnClickListener(onClickListener);
        mEnterButton.setOnClickListener(onClickListener);

        // _defType is applied directly as the EditText's input type flags.
        mEditText.setInputType(_defType);
        // "fix" the cursor position in the editText
        mEditText.setText(_defaultCharSequence);
        // _defaultCharSequence must be non-null here because its length is read.
        mEditText.setSelection(_defaultCharSequence.length());
        // "trick" to actually show the keyboard in the fragment view
        mEditText.setFocusableInTouchMode(true);
        // remove the error message that was implemented into the editText
        mEditText.setError(null,null);
        // The portrait margin is applied once the view is bound.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            doPortraitView();
        }
        // show the keyboard
        showInputMethod();

        // set the listener for the "enter" action and handle it accordingly.
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false still lets the default handling run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Only the Done action submits the text; other editor actions do nothing here.
                    passTextToActivity();
                }
                return false;
            }
        });

        // Tapping anywhere on the root view hides the keyboard; returning false leaves the touch
        // unconsumed.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeInputMethod();
                return false;
            }
        });

        return rootView;
    }


    // save the data from the editText and pop the current fragment out of the back stack.
    private void passTextToActivity() {
        // Without a listener, the text is not submitted and nothing happens.
        if(mCallback != null) {
            String errorType = mCallback.onDataValid(mEditText.getText().toString());

            if(errorType == null){
                // Focus is cleared and the keyboard is closed before popping, so the keyboard does
                // not stay open after the fragment leaves.
                mEditText.clearFocus();
                closeInputMethod();
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }else{
                showErrorToast(errorType);
            }
        }
    }

    private void showErrorToast(String errorText){
        // In portrait, the toast's four-argument form receives the EditText's current width.
        if(isLandscapeMode) {
            TMSToastError.show(getActivity(), errorText, Toast.LENGTH_SHORT);
        }
        else
            TMSToastError.show(getActivity(), errorText, Toast.LENGTH_SHORT, mEditText.getWidth());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the host the fragment is on screen; onStop sends the matching onFragmentHide.
        if(mCallback != null){
            mCallback.onFragmentVisible(this);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // closeInputMethod calls onFragmentKeyboardHide, so the host gets that callback before
        // onFragmentHide.
        mEditText.clearFocus();
        closeInputMethod();
        if(mCallback != null){
            mCallback.onFragmentHide(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Both buttons share this listener, which dispatches on view identity; the speak button hides
     * the keyboard before recognition starts.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if( v == mEnterButton){
                passTextToActivity();

            }else if( v == mSpeakButton ){
                closeInputMethod();

                displaySpeechRecognizer();

            }
        }
    };

    // Create an intent that can start the Speech Recognizer activity
    private void displaySpeechRecognizer() {
        String appPackageName = "com.google.android.googlequicksearchbox";
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // Adds English as an extra recognition language through the literal extra key.
            intent.putExtra("android.speech.extra.ADDITIONAL_LANGUAGES", new String[]{"en"} );

            startActivityForResult(intent, SPEECH_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // When no activity handles speech recognition, opens the store page for
            // appPackageName, first with a market: URI and then with a web URL if nothing handles
            // market:.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }

    // open the editText's keyboard
    private void showInputMethod() {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard's visibility, so the outcome depends on whether
            // it was already showing.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    // close the editText's keyboard
    private void closeInputMethod() {
        if (getActivity() != null) {
            // The host is told about the keyboard hiding before it is dismissed through the
            // EditText's window token.
            if(mCallback != null)
                mCallback.onFragmentKeyboardHide(this);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(),0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientations other than landscape and portrait leave the layout unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            doLandscapeView();

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            doPortraitView();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        logger.debug("");
        // Cancelled results and other request codes fall through to the superclass without
        // changing the text.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // take only the first option that was recognized
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String spokenText = results.get(0);
            // set the text to the spoken text
            mEditText.setText(spokenText);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void doLandscapeView(){
        // Returns early when the fragment is detached or the views are not yet bound.
        if(getActivity() == null || mEditText == null)
            return;
        // calculate the editText's location to be in a good looking height
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mEditText.getLayoutParams();
        // Integer division is used, so a portrait margin of 90 becomes 30, while a margin of 100
        // becomes 33.
        params.topMargin /= 3;
        mEditText.setLayoutParams(params);
        isLandscapeMode = true;
    }

    private void doPortraitView(){
        if(getActivity() == null || mEditText == null)
            return;
        // calculate the editText's location to be in a good looking height
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mEditText.getLayoutParams();
        // Each call scales the current margin, so it only restores the earlier value when it
        // alternates with doLandscapeView; for example, 30 becomes 90 and 33 becomes 99.
        params.topMargin *= 3;
        mEditText.setLayoutParams(params);
        isLandscapeMode = false;
    }

}
