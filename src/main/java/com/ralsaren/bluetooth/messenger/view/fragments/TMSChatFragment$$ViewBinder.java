/*
 * Fills the chat fragment's six view fields from a layout. bind looks up each required view by its
 * resource id in the source and casts it into the matching field of the target. unbind sets the
 * same six fields back to null. Each lookup also receives a string naming its field, so a missing
 * or wrongly typed view is reported against that field.
 */
package com.ralsaren.bluetooth.messenger.view.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ralsaren.bluetooth.messenger.R;

public class TMSChatFragment$$ViewBinder<T extends TMSChatFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * The reused local view holds each lookup only until castView stores it. Ids and fields are
   * paired one to one, with imageButton1 going to mButtonSend and btnSpeak going to mButtonSpeak.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, final Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recyclerView1, "field 'mRecyclerView1'");
    target.mRecyclerView1 = finder.castView(view, R.id.recyclerView1, "field 'mRecyclerView1'");
    view = finder.findRequiredView(source, R.id.editText1, "field 'mEditText1'");
    target.mEditText1 = finder.castView(view, R.id.editText1, "field 'mEditText1'");
    view = finder.findRequiredView(source, R.id.imageButton1, "field 'mButtonSend'");
    target.mButtonSend = finder.castView(view, R.id.imageButton1, "field 'mButtonSend'");
    view = finder.findRequiredView(source, R.id.textViewEmptyText, "field 'mTextViewEmptyText'");
    target.mTextViewEmptyText = finder.castView(view, R.id.textViewEmptyText, "field 'mTextViewEmptyText'");
    view = finder.findRequiredView(source, R.id.btnSpeak, "field 'mButtonSpeak'");
    target.mButtonSpeak = finder.castView(view, R.id.btnSpeak, "field 'mButtonSpeak'");
    view = finder.findRequiredView(source, R.id.btn_quicktext_show, "field 'mButtonQuickText'");
    target.mButtonQuickText = finder.castView(view, R.id.btn_quicktext_show, "field 'mButtonQuickText'");
  }

  /**
   * Clears exactly the fields that bind set, so the target no longer holds these views.
   */
  @Override public void unbind(final T target) {
    target.mRecyclerView1 = null;
    target.mEditText1 = null;
    target.mButtonSend = null;
    target.mTextViewEmptyText = null;
    target.mButtonSpeak = null;
    target.mButtonQuickText = null;
  }
}
