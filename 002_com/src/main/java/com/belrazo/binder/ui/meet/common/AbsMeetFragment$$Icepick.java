/*
 * Copies the fragment's panel id and meet link into a saved-state Bundle and reads them back,
 * using the shared Icepick helper for the keyed get and put calls.
 */
package com.belrazo.binder.ui.meet.common;

import android.os.Bundle;

import icepick.Injector;

@SuppressWarnings("ConstantConditions")
public class AbsMeetFragment$$Icepick<T extends com.belrazo.binder.ui.meet.common.AbsMeetFragment> extends Injector.Object<T> {
  private static final Injector.Helper H = new Injector.Helper("com.belrazo.binder.ui.meet.common.AbsMeetFragment$$Icepick.");

  @Override public void restore(T target, Bundle state) {
    // A null bundle means nothing was saved, so both fields keep their current values and the
    // superclass restore is skipped as well.
    if (state == null) return;
    target.mPanelId = H.getInt(state, "mPanelId");
    target.mMeetLink = H.getString(state, "mMeetLink");
    // This class's fields are restored before the superclass chain runs.
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // The superclass chain writes its fields first, then this class adds its own.
    super.save(target, state);
    H.putInt(state, "mPanelId", target.mPanelId);
    H.putString(state, "mMeetLink", target.mMeetLink);
  }
}
