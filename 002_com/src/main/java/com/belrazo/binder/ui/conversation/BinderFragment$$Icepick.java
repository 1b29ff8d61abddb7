/*
 * Copies BinderFragment's two @State fields into and out of a Bundle through Icepick's helper
 * under class-prefixed keys. Restore reads them before the superclass injector runs, while save
 * writes them after it.
 */
package com.belrazo.binder.ui.conversation;

import android.os.Bundle;

import icepick.Injector;

public class BinderFragment$$Icepick<T extends BinderFragment> extends Injector.Object<T> {
  private static final Injector.Helper H = new Injector.Helper("com.belrazo.binder.ui.conversation.BinderFragment$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    // A null state leaves the field initialisers in force.
    if (state == null) return;
    target.mSelectedTab = H.getInt(state, "mSelectedTab");
    target.mCurrentFragmentTag = H.getString(state, "mCurrentFragmentTag");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "mSelectedTab", target.mSelectedTab);
    H.putString(state, "mCurrentFragmentTag", target.mCurrentFragmentTag);
  }
}
