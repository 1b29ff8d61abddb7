/*
 * Maps adapter positions to holders through weak references, so a cached holder can still be
 * garbage-collected after the list lets go of it. A lookup returns a holder only while it is alive
 * and still reports the same position; otherwise the stale entry is removed.
 */
package com.belrazo.binder.ui.files;

import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class SelectableHolderCache {
    private SparseArray<WeakReference<SelectableHolder> > holders = new SparseArray();

    public SelectableHolderCache() {
    }

    public SelectableHolder getHolder(int position) {
        WeakReference<SelectableHolder> ref = (WeakReference)this.holders.get(position);
        if(ref == null) {
            return null;
        } else {
            SelectableHolder holder = (SelectableHolder)ref.get();
            if(holder != null && holder.getPosition() == position) {
                return holder;
            } else {
                this.holders.remove(position);
                return null;
            }
        }
    }

    public void putHolder(SelectableHolder holder, int position) {
        this.holders.put(position, new WeakReference(holder));
    }

    public List<SelectableHolder> getHolders() {
        ArrayList holderList = new ArrayList();

        // Walks backward because getHolder may remove the current entry, and inserts at the front
        // so the result stays in ascending position order.
        for(int i = this.holders.size() - 1; i >= 0; --i) {
            SelectableHolder holder = this.getHolder(this.holders.keyAt(i));
            if(holder != null) {
                holderList.add(0, holder);
            }
        }

        return holderList;
    }
}
