/*
 * Connects the three @Bind fields of TMSRadioListFragment to views in the inflated layout, and
 * clears them again. bind finds each view by id with findRequiredView, which fails when the id is
 * missing, and then casts it to the field's type. unbind sets the same three fields back to null,
 * so the fragment holds no views after its view is gone.
 */
package com.ralsaren.bluetooth.messenger.view.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.view.views.TMSActionBar;

public class TMSRadioListFragment$$ViewBinder<T extends TMSRadioListFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * The quoted field name in each call is the text ButterKnife uses in its error message when that
   * view is absent.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recyclerView1, "field 'mRecyclerView1'");
    target.mRecyclerView1 = finder.castView(view, R.id.recyclerView1, "field 'mRecyclerView1'");
    view = finder.findRequiredView(source, R.id.textViewEmptyText, "field 'mTextViewEmptyText'");
    target.mTextViewEmptyText = finder.castView(view, R.id.textViewEmptyText, "field 'mTextViewEmptyText'");
    view = finder.findRequiredView(source, R.id.actionbar, "field 'mTmsActionBar'");
    target.mTmsActionBar = finder.castView(view, R.id.actionbar, "field 'mTmsActionBar'");
  }

  @Override public void unbind(T target) {
    target.mRecyclerView1 = null;
    target.mTextViewEmptyText = null;
    target.mTmsActionBar = null;
  }
}
