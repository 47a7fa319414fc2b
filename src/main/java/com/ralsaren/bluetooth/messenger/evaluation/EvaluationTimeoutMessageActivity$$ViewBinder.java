/*
 * Wires the timeout activity's views after its layout is set. The optional toolbar goes into
 * mToolBar, and the reset and paid buttons, which must exist in the layout, call onResetClick and
 * onBuyClick through debouncing listeners. unbind clears only the toolbar field, and the click
 * listeners stay on the views.
 */
package com.ralsaren.bluetooth.messenger.evaluation;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralsaren.bluetooth.messenger.R;

public class EvaluationTimeoutMessageActivity$$ViewBinder<T extends EvaluationTimeoutMessageActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // An optional lookup, so a layout without a toolbar leaves mToolBar null instead of failing
    // the bind.
    view = finder.findOptionalView(source, R.id.toolbar, null);
    target.mToolBar = finder.castView(view, R.id.toolbar, "field 'mToolBar'");
    view = finder.findRequiredView(source, R.id.btn_reset, "method 'onResetClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onResetClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_paid, "method 'onBuyClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onBuyClick();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mToolBar = null;
  }
}
