/*
 * Wires the reset and buy buttons of the expired-evaluation layout to the fragment's click
 * methods. Both views are required, and each uses a DebouncingOnClickListener, which ignores a
 * second click that comes in quick succession.
 */
package com.ralsaren.bluetooth.messenger.view.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralsaren.bluetooth.messenger.R;

public class TMSEvaluationExpiredFragment$$ViewBinder<T extends com.ralsaren.bluetooth.messenger.view.fragments.TMSEvaluationExpiredFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_reset, "method 'onResetClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onResetClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_paid, "method 'onBuyClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onBuyClick();
        }
      });
  }

  /**
   * Nothing is cleared here, because the binder stores no view fields on the target, only click
   * listeners.
   */
  @Override
  public void unbind(T target) {
  }
}
