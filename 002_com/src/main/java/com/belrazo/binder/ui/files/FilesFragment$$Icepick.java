/*
 * Saves and restores four FilesFragment fields (view mode, a Parcelable, sort type and sort
 * ordering) in a Bundle through Icepick's Injector helper, keying each value by its field name
 * under the prefix given to the helper; restore does nothing when the bundle is null.
 */
package com.belrazo.binder.ui.files;

import android.os.Bundle;

import icepick.Injector;

public class FilesFragment$$Icepick<T extends FilesFragment> extends Injector.Object<T> {
  private static final Injector.Helper H = new Injector.Helper("com.belrazo.binder.ui.files.FilesFragment$$Icepick.");

  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.mLastViewMode = H.getInt(state, "mLastViewMode");
    target.mParcelable = H.getParcelable(state, "mParcelable");
    target.mSortType = (FilesAdapter.SortType) H.getSerializable(state, "mSortType");
    target.mOrdering = (FilesAdapter.SortOrdering) H.getSerializable(state, "mOrdering");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // The parent's state is written first, while restore reads these fields before handing off to
    // the parent.
    super.save(target, state);
    H.putInt(state, "mLastViewMode", target.mLastViewMode);
    H.putParcelable(state, "mParcelable", target.mParcelable);
    H.putSerializable(state, "mSortType", target.mSortType);
    H.putSerializable(state, "mOrdering", target.mOrdering);
  }
}
