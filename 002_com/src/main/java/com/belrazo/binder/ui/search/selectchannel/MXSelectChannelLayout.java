/*
 * Shows a horizontal, scrollable row of UserBinder items by wrapping a RecyclerView that a
 * SelectChannelAdapter drives. Callers push data through add, addAll and remove, which forward to
 * the adapter. Every adapter change fires a data observer that hides this layout while the list is
 * empty and then tells the registered onContactsListener. Remove-button callbacks for items go
 * straight to the adapter's listener. After unregisterAdapterDataObserver detaches that observer,
 * visibility and onDataChanged stop following the data.
 */
package com.belrazo.binder.ui.search.selectchannel;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.widget.HorizontalSpaceItemDecoration;
import com.belrazo.common.framework.R;

import java.util.List;

public class MXSelectChannelLayout extends LinearLayout {

    private final static String TAG = "MXSelectChannelLayout";

    private SelectChannelAdapter adapter;

    private RecyclerView recyclerView;

    private onContactsListener listener;

    public MXSelectChannelLayout(Context context) {
        super(context);
        setup(context, null, 0);
    }

    public MXSelectChannelLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs, 0);
    }

    public MXSelectChannelLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs, defStyleAttr);
    }

    /**
     * All three constructors call this after field initializers have run, so dataObserver is
     * already set when it is registered here.
     */
    private void setup(Context context, AttributeSet attrs, int defStyleAttr) {
        adapter = new SelectChannelAdapter();
        adapter.registerAdapterDataObserver(dataObserver);

        recyclerView = new RecyclerView(context);

        //RecyclerView default layout
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);

        //RecyclerView default divider
        recyclerView.addItemDecoration(new HorizontalSpaceItemDecoration(
                getContext(),
                R.dimen.dimen_16,
                R.dimen.dimen_16,
                R.dimen.dimen_16
        ));

        // The layout starts visible even with no items, because the observer first sets visibility
        // on the first data change.
        addView(recyclerView);
    }

    public void setOnContactsListener(onContactsListener listener) {
        this.listener = listener;
    }

    public void setOnBinderItemListener(SelectChannelAdapter.OnBinderItemListener listener) {
        if (adapter != null) {
            adapter.setOnBinderItemListener(listener);
        }
    }

    public void unregisterAdapterDataObserver() {
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(dataObserver);
        }
    }

    /**
     * Each adapter mutation calls notifyDataSetChanged, which lands here. Going from one item to
     * zero sets GONE, and adding any item sets VISIBLE again.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            MXSelectChannelLayout.this.setVisibility(adapter.getItemCount() == 0 ? GONE : VISIBLE);

            if (listener != null) {
                listener.onDataChanged();
            }
        }
    };

    public void addAll(List<UserBinder> list) {
        // A null list is logged and ignored, so no change event fires.
        if (list == null) {
            Log.w(TAG, "onContactItemClick: invalid binder!");
            return;
        }

        if (adapter != null) {
            adapter.addAll(list);
        }
    }

    public void add(UserBinder binder) {
        if (binder == null) {
            Log.w(TAG, "onContactItemClick: invalid binder!");
            return;
        }

        if (adapter != null) {
            adapter.add(binder);
        }
    }

    /**
     * Removal uses the adapter list's equals-based remove. A binder that is not in the list leaves
     * it unchanged but still fires onChanged.
     */
    public void remove(UserBinder binder) {
        if (binder == null) {
            Log.w(TAG, "onContactItemClick: invalid binder!");
            return;
        }

        if (adapter != null) {
            adapter.remove(binder);
        }
    }

    public int getItemCount() {
        if (adapter != null) {
            return adapter.getItemCount();
        }

        return 0;
    }

    public interface onContactsListener {
        void onDataChanged();
    }
}
