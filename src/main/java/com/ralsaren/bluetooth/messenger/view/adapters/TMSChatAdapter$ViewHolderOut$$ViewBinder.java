/*
 * Fills the name, date, text and status view fields of a TMSChatAdapter.ViewHolderOut from an
 * outgoing chat row, and clears all four on unbind. The status view is the only field this binder
 * has beyond the incoming one.
 */
package com.ralsaren.bluetooth.messenger.view.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ralsaren.bluetooth.messenger.R;

public class TMSChatAdapter$ViewHolderOut$$ViewBinder<T extends TMSChatAdapter.ViewHolderOut> implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Every lookup is required, so an outgoing row layout without any of these four ids fails at
    // bind time, and the quoted field name appears in the error message.
    view = finder.findRequiredView(source, R.id.message_radio_name, "field 'mNameView'");
    target.mNameView = finder.castView(view, R.id.message_radio_name, "field 'mNameView'");
    view = finder.findRequiredView(source, R.id.message_date, "field 'mDateView'");
    target.mDateView = finder.castView(view, R.id.message_date, "field 'mDateView'");
    view = finder.findRequiredView(source, R.id.message_text, "field 'mTextView'");
    target.mTextView = finder.castView(view, R.id.message_text, "field 'mTextView'");
    view = finder.findRequiredView(source, R.id.message_status_text, "field 'mStatusView'");
    target.mStatusView = finder.castView(view, R.id.message_status_text, "field 'mStatusView'");
  }

  @Override
  public void unbind(T target) {
    // Nulling the fields releases the holder's hold on the row views once it is unbound.
    target.mNameView = null;
    target.mDateView = null;
    target.mTextView = null;
    target.mStatusView = null;
  }
}
