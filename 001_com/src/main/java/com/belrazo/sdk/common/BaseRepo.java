/*
 * Generic repository contract with a current item list, one listener told of created, updated and
 * deleted batches, and cleanup.
 */
package com.belrazo.sdk.common;

import java.util.List;

public interface BaseRepo<T> {

    interface OnRepoChangedListener<V> {
        void onCreated(List<V> list);

        void onUpdated(List<V> list);

        void onDeleted(List<V> list);
    }

    void setOnChangedListener(OnRepoChangedListener<T> listener);

    List<T> getList();

    void cleanup();
}
