/*
 * Fills the chat list fragment's view fields from its inflated layout, and clears them again on
 * unbind. The three fields bound with findRequiredView must be present in the layout, while the
 * floating button is looked up optionally.
 */
package com.ralsaren.bluetooth.messenger.view.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.view.views.TMSActionBar;

public class TMSChatListFragment$$ViewBinder<T extends com.ralsaren.bluetooth.messenger.view.fragments.TMSChatListFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recyclerView1, "field 'mRecyclerView1'");
    target.mRecyclerView1 = (RecyclerView) finder.castView(view, R.id.recyclerView1, "field 'mRecyclerView1'");
    view = finder.findRequiredView(source, R.id.textViewEmptyText, "field 'mTextViewEmptyText'");
    target.mTextViewEmptyText = (TextView) finder.castView(view, R.id.textViewEmptyText, "field 'mTextViewEmptyText'");
    view = finder.findRequiredView(source, R.id.actionbar, "field 'mTmsActionBar'");
    target.mTmsActionBar = (TMSActionBar) finder.castView(view, R.id.actionbar, "field 'mTmsActionBar'");
    // The floating button may be missing from some layouts, so this field can end up null; the
    // fragment checks for null before it attaches a click listener.
    view = finder.findOptionalView(source, R.id.fab, null);
    target.mFloatingActionButton = (ImageButton) finder.castView(view, R.id.fab, "field 'mFloatingActionButton'");
  }

  @Override
  public void unbind(T target) {
    // Clearing every bound field on unbind drops the fragment's references to views that belong to
    // a destroyed layout.
    target.mRecyclerView1 = null;
    target.mTextViewEmptyText = null;
    target.mTmsActionBar = null;
    target.mFloatingActionButton = null;
  }
}
