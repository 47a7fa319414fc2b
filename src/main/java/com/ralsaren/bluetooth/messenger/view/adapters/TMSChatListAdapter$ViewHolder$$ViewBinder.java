/*
 * Fills the six optional view fields of TMSChatListAdapter.ViewHolder from a chat list row and
 * clears them on unbind. Every lookup is optional, so a row layout lacking one of these ids leaves
 * that field null instead of failing, and the list adapter tests the fields it uses for null
 * before touching them.
 */
package com.ralsaren.bluetooth.messenger.view.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ralsaren.bluetooth.messenger.R;

public class TMSChatListAdapter$ViewHolder$$ViewBinder<T extends TMSChatListAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The null passed as the last argument marks the lookup as optional; a missing view gives no
    // error.
    view = finder.findOptionalView(source, R.id.message_radio_id, null);
    target.mRadioIdView = finder.castView(view, R.id.message_radio_id, "field 'mRadioIdView'");
    view = finder.findOptionalView(source, R.id.message_date, null);
    target.mDateView = finder.castView(view, R.id.message_date, "field 'mDateView'");
    view = finder.findOptionalView(source, R.id.message_radio_name, null);
    target.mRadioNameView = finder.castView(view, R.id.message_radio_name, "field 'mRadioNameView'");
    view = finder.findOptionalView(source, R.id.message_indicator, null);
    target.mIndicator = finder.castView(view, R.id.message_indicator, "field 'mIndicator'");

    // The count views are looked up like the others, so a layout without a counter leaves these
    // fields empty too.
    view = finder.findOptionalView(source, R.id.message_count, null);
    target.mCountView = finder.castView(view, R.id.message_count, "field 'mCountView'");

    view = finder.findOptionalView(source, R.id.message_count_ico, null);
    target.mCounterIcoView = finder.castView(view, R.id.message_count_ico, "field 'mCounterIcoView'");
  }

  @Override
  public void unbind(T target) {
    // Every field set in bind is nulled here, so the holder keeps no row views after unbind.
    target.mRadioIdView = null;
    target.mDateView = null;
    target.mRadioNameView = null;
    target.mIndicator = null;
    target.mCountView = null;
    target.mCounterIcoView = null;
  }
}
