/*
 * Binds TMSLoginFragment's speak button, text field and enter button to their views by id, and
 * clears those three fields again in unbind.
 */
package com.ralsaren.bluetooth.messenger.view.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import com.ralsaren.bluetooth.messenger.R;

public class TMSLoginFragment$$ViewBinder<T extends TMSLoginFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from source and names the quoted field in its
    // message; castView then converts the view to the field's declared type.
    view = finder.findRequiredView(source, R.id.btnSpeak, "field 'mSpeakButton'");
    target.mSpeakButton = finder.castView(view, R.id.btnSpeak, "field 'mSpeakButton'");
    view = finder.findRequiredView(source, R.id.editText1, "field 'mEditText'");
    target.mEditText = finder.castView(view, R.id.editText1, "field 'mEditText'");
    view = finder.findRequiredView(source, R.id.button_enter, "field 'mEnterButton'");
    target.mEnterButton = finder.castView(view, R.id.button_enter, "field 'mEnterButton'");
  }

  @Override public void unbind(T target) {
    target.mSpeakButton = null;
    target.mEditText = null;
    target.mEnterButton = null;
  }
}
