package com.belrazo.binder.browser;

import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Cache of holders keyed by adapter position, held by weak references.
 */

class HolderCache {

	// position is a key, value is a weak reference to the holder
	private SparseArray<WeakReference<SelectableHolder>> views = new SparseArray<WeakReference<SelectableHolder>>();

	/**
	 * Returns null when the holder has been collected or now sits at another position. In either
	 * case the stale entry is removed.
	 */
	public SelectableHolder getHolder(int position) {
		WeakReference<SelectableHolder> ref = views.get(position);
		if (ref == null)
			return null;

		SelectableHolder holder = ref.get();
		if (holder != null && holder.getPosition() == position) {
			return holder;
		}

		// remove references with stale position, clean cache
		views.remove(position);

		return null;
	}

	public void putHolder(SelectableHolder holder, int position) {
		views.put(position, new WeakReference<SelectableHolder>(holder));
	}

	/**
	 * Only holders that are still alive and still at their keyed position are returned.
	 */
	public List<SelectableHolder> getAllHolders() {
		List<SelectableHolder> list = new ArrayList<SelectableHolder>();
		for (int i = views.size() - 1; i >= 0; i--) {
			SelectableHolder holder = getHolder(views.keyAt(i));
			if (holder != null)
				list.add(0, holder);
		}

		return list;
	}

}
