/*
 * Fills the name, date and text view fields of a TMSChatAdapter.ViewHolderIn from an incoming chat
 * row, and clears them again on unbind.
 */
package com.ralsaren.bluetooth.messenger.view.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ralsaren.bluetooth.messenger.R;

public class TMSChatAdapter$ViewHolderIn$$ViewBinder<T extends TMSChatAdapter.ViewHolderIn> implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup is required, so a row layout without one of these ids fails here, with the
    // quoted field name used in the error message.
    view = finder.findRequiredView(source, R.id.message_radio_name, "field 'mNameView'");
    target.mNameView = finder.castView(view, R.id.message_radio_name, "field 'mNameView'");
    view = finder.findRequiredView(source, R.id.message_date, "field 'mDateView'");
    target.mDateView = finder.castView(view, R.id.message_date, "field 'mDateView'");
    view = finder.findRequiredView(source, R.id.message_text, "field 'mTextView'");
    target.mTextView = finder.castView(view, R.id.message_text, "field 'mTextView'");
  }

  @Override
  public void unbind(T target) {
    // Clearing the fields drops the holder's references to the row views.
    target.mNameView = null;
    target.mDateView = null;
    target.mTextView = null;
  }
}
