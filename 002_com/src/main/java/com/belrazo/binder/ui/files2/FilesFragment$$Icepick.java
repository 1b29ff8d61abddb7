/*
 * Copies FilesFragment's saved view mode, parcelable state and sort settings into an Android state
 * Bundle, and back out again. The keys carry this class's prefix.
 */
package com.belrazo.binder.ui.files2;

import android.os.Bundle;

import icepick.Injector;

public class FilesFragment$$Icepick<T extends FilesFragment> extends Injector.Object<T> {
  private static final Injector.Helper H = new Injector.Helper("com.belrazo.binder.ui.files2.FilesFragment$$Icepick.");

  @Override public void restore(T target, Bundle state) {
    // A null bundle, such as on a first launch, leaves the fields at their defaults. The parent
    // restore runs after these fields, while save runs the parent first.
    if (state == null) return;
    target.mLastViewMode = H.getInt(state, "mLastViewMode");
    target.mParcelable = H.getParcelable(state, "mParcelable");
    target.mSortType = (com.belrazo.binder.ui.files2.FilesAdapter.SortType) H.getSerializable(state, "mSortType");
    target.mOrdering = (com.belrazo.binder.ui.files2.FilesAdapter.SortOrdering) H.getSerializable(state, "mOrdering");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "mLastViewMode", target.mLastViewMode);
    H.putParcelable(state, "mParcelable", target.mParcelable);
    H.putSerializable(state, "mSortType", target.mSortType);
    H.putSerializable(state, "mOrdering", target.mOrdering);
  }
}
