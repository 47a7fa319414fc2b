/*
 * Connects the quick text dialog's layout to its fields and handlers. It looks up the text field,
 * the list and the add button by id, stores the first two in the target's fields, and routes list
 * taps, list long presses and add-button clicks to the target's methods. unbind clears the two
 * view fields.
 */
package com.ralsaren.bluetooth.messenger.view.dialogs;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralsaren.bluetooth.messenger.R;
import com.ralsaren.bluetooth.messenger.view.views.TMSEditText;

public class TMSQuickTextDialogFragment$$ViewBinder<T extends TMSQuickTextDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error when the id is missing from the layout. The quoted text
    // names the field or method in that error.
    view = finder.findRequiredView(source, R.id.et_quick_text, "field 'mEditText'");
    target.mEditText = finder.castView(view, R.id.et_quick_text, "field 'mEditText'");
    // One list view is used three ways: it is stored in the field and receives both the item-click
    // and item-long-click listeners.
    view = finder.findRequiredView(source, R.id.list, "field 'mListView', method 'onQuickMessageClick', and method 'onQuickMessageLongClick'");
    target.mListView = finder.castView(view, R.id.list, "field 'mListView'");
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(
          AdapterView<?> p0,
          View p1,
          int p2,
          long p3
        ) {
          // Only the tapped position is forwarded; the row view and id are ignored.
          target.onQuickMessageClick(p2);
        }
      });
    ((AdapterView<?>) view).setOnItemLongClickListener(
      new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(
          AdapterView<?> p0,
          View p1,
          int p2,
          long p3
        ) {
          // The target's return value decides whether the long press is consumed.
          return target.onQuickMessageLongClick(p2);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_add_new_quicktext, "method 'addNewQuickText'");
    // DebouncingOnClickListener drops clicks that arrive before the previous one has been handled,
    // so one tap adds a message once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.addNewQuickText();
        }
      });
  }

  @Override public void unbind(T target) {
    // Only the field references are cleared; the listeners set in bind stay on the views.
    target.mEditText = null;
    target.mListView = null;
  }
}
