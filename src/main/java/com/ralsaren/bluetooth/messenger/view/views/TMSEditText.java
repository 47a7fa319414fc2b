/*
 * Combines an EditText with a speak button, both inflated from login_edittext, and forwards hint,
 * text, error, focus, input type, IME and listener settings to the inner EditText. Callers treat
 * it as one text field: getText and setText work on the EditText's content, and the speak button
 * is reached through its visibility setter, click setter and getter.
 */
package com.ralsaren.bluetooth.messenger.view.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsaren.bluetooth.messenger.R;

public class TMSEditText extends LinearLayout {
    private ImageButton mBtnSpeak;
    private EditText mEditText;
    private CharSequence mHintCharSequence;

    public TMSEditText(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public TMSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public TMSEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TMSEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * attributeSet and the style arguments are accepted but never applied; the layout must supply
     * both btnSpeak and editText1.
     */
    private void init(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.login_edittext, this);
        mBtnSpeak = (ImageButton) findViewById(R.id.btnSpeak);
        mEditText = (EditText) findViewById(R.id.editText1);
    }

    public void setSpeakButtonVisibility(int visibility) {
        mBtnSpeak.setVisibility(visibility);
    }

    public void setHint(String text) {
        mHintCharSequence = text;
        mEditText.setHint(mHintCharSequence);
    }

    /**
     * Resolves the resource text, then goes through setHint(String); toString drops any styled
     * spans from the resource, so the hint shows as plain text.
     */
    public void setHint(int resId) {
        mHintCharSequence = getContext().getResources().getText(resId);
        setHint(mHintCharSequence.toString());
    }

    public void setEditTextColor(int color) {
        mEditText.setTextColor(color);
    }

    public void setEditTextGravity(int gravity) {
        mEditText.setGravity(gravity);
    }

    public void setError(String text) {
        mEditText.setError(text);
    }

    /**
     * Returns a String snapshot, so later edits in the field do not change the returned value.
     */
    public String getText() {
        return mEditText.getText().toString();
    }

    public void setFocus() {
        mEditText.requestFocus();
    }

    /**
     * Puts the cursor after the last character; for example, setText("abc") leaves the selection
     * at 3. Null or empty text skips the selection call.
     */
    public void setText(String text) {
        mEditText.setText(text);
        if (!TextUtils.isEmpty(text)) {
            mEditText.setSelection(text.length());
        }
    }

    /**
     * Overridden so focus changes are reported for the inner EditText, the view setFocus gives
     * focus to, rather than for this container.
     */
    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        mEditText.setOnFocusChangeListener(listener);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        if (mEditText != null) {
            mEditText.setOnEditorActionListener(listener);
        }
    }

    public void setInputType(int inputType) {
        mEditText.setInputType(inputType);
    }

    public void setRawInputType(int inputType) {
        mEditText.setRawInputType(inputType);
    }

    public void setImeOption(int imeOptions) {
        mEditText.setImeOptions(imeOptions);
    }

    public void setSpeakButtonClickListener(OnClickListener listener) {
        mBtnSpeak.setOnClickListener(listener);
    }

    public ImageButton getBtnSpeak() {
        return mBtnSpeak;
    }
}
