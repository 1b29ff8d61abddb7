/*
 * Shows the transactions assigned to the current user in one binder, newest update first, and
 * opens a transaction's flow when it is tapped. The fragment builds its presenter in onCreate from
 * the binder id in its arguments. It creates the adapter before handing itself to the presenter in
 * onViewCreated, so the first list delivery has somewhere to land. After that the presenter pushes
 * a full list, then incremental create, update and delete notices. Each notice is filtered again
 * by assignment before the adapter changes. Every notice is ignored once the fragment is detached
 * from its activity.
 */
package com.belrazo.binder.ui.transactionlist;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.base.MvpListFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.Comparator;
import java.util.List;

public class TransListFragment extends MvpListFragment<TransListContract.Presenter> implements SimpleBarConfigurationFactory, View.OnClickListener, TransListContract.View {

    private final static String TAG = TransListFragment.class.getSimpleName();

    private TransactionAdapter adapter;

    /**
     * The binder id travels in the fragment arguments, so it is still available when the fragment
     * is recreated; getBinderId reads it back.
     */
    public static TransListFragment newInstance(String binderId) {
        TransListFragment fragment = new TransListFragment();
        Bundle args = new Bundle();
        args.putString("binderId", binderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isTablet) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView bar) {
                bar.setTitle(R.string.Title_Transactions);
                // The right button is the Close button; onClick matches its id, btn_right_text.
                bar.showRightButtonAsNormal(R.string.Close);
            }
        };
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_right_text) {
            UIDevice.destroyAdaptiveUI(getActivity());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPresenter = new TransListPresenterImpl();

        String binderId = getBinderId();
        Log.i(TAG, "onCreate: binderId={}", binderId);
        mPresenter.initialize(binderId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trans_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new TransactionAdapter(getContext());
        setListAdapter(adapter);

        // Must follow setListAdapter: setListItems drops data while the adapter is null, so
        // calling it earlier could lose the initial list.
        mPresenter.onViewCreate(this);
    }

    @Override
    public void setListItems(List<BinderTransaction> items) {
        // A null list leaves the current contents untouched instead of clearing them.
        if (items != null && adapter != null) {
            adapter.clear();
            adapter.addAll(items);
            // The comparator orders by updated time, newest first, so the list is sorted again
            // after every replacement.
            adapter.sort(updatedTimeComparator);
        }
    }

    @Override
    public void notifyTransactionsCreated(List<BinderTransaction> list) {
        if (getActivity() == null) {
            return;
        }

        boolean modified = false;
        if (adapter != null && list != null) {
            for (BinderTransaction tx : list) {
                // Entries that are null or not assigned to this user are skipped even though the
                // presenter has already filtered them.
                if (tx != null && tx.isAssignedToMe()) {
                    adapter.add(tx);
                    modified = true;
                }
            }

            // Sorting runs only when at least one item was added, so a list with no usable entries
            // leaves the order alone.
            if (modified) {
                adapter.sort(updatedTimeComparator);
            }
        }
    }

    @Override
    public void notifyTransactionsUpdated(List<BinderTransaction> list) {
        if (getActivity() == null) {
            return;
        }

        boolean modified = false;
        // The adapter contents are not changed here; the list is only redrawn, and only when at
        // least one updated item is assigned to this user.
        if (adapter != null) {
            if (list != null) {
                for (BinderTransaction tx : list) {
                    if (tx != null && tx.isAssignedToMe()) {
                        modified = true;
                        break;
                    }
                }
            }

            if (modified) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void notifyTransactionsDeleted(List<BinderTransaction> list) {
        if (getActivity() == null) {
            return;
        }

        if (adapter != null && list != null) {
            // Automatic notification is turned off so each remove does not trigger its own
            // refresh, and the single notifyDataSetChanged after the loop redraws once.
            adapter.setNotifyOnChange(false);

            for (BinderTransaction tx : list) {
                if (tx != null && tx.isAssignedToMe()) {
                    adapter.remove(tx);
                }
            }

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final BinderTransaction transaction = adapter.getItem(position);
        if (mPresenter != null) {
            mPresenter.fetchFlow(transaction, new Interactor.Callback<BinderFlow>() {
                @Override
                public void onCompleted(BinderFlow flow) {
                    // The flow arrives asynchronously, so navigation is skipped if the fragment
                    // was detached in the meantime; a null flow also does nothing.
                    if (getActivity() == null) {
                        return;
                    }
                    if (flow != null) {
                        Navigator.navigateToFlow(getContext(), flow, false);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // Fetch errors are only logged; the user gets no feedback.
                    Log.e(TAG, "fetchFlow: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    private String getBinderId() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString("binderId");
    }

    private class TransactionAdapter extends EnhancedArrayAdapter<BinderTransaction> {

        public TransactionAdapter(Context context) {
            super(context);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int type) {
            // The holder is stored in the view's tag so that bindView can reuse an inflated row
            // without looking up the title view again.
            TransactionViewHolder holder = new TransactionViewHolder();
            View view = LayoutInflater.from(context).inflate(R.layout.transaction_list_item, null);
            holder.titleView = (TextView) view.findViewById(R.id.tv_title);
            view.setTag(holder);
            return view;
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            BinderTransaction transaction = getItem(position);
            TransactionViewHolder holder = (TransactionViewHolder) view.getTag();
            holder.bind(transaction);
        }

        private class TransactionViewHolder {
            public TextView titleView;

            void bind(BinderTransaction transaction) {
                // A null item leaves whatever title a reused row already showed.
                if (transaction != null) {
                    titleView.setText(transaction.getTitle());
                }
            }
        }
    }

    /**
     * Descending by updated time: for times 100 and 200, compare returns 1, so the item updated at
     * 200 comes first; equal times return 0.
     */
    private Comparator<BinderTransaction> updatedTimeComparator = new Comparator<BinderTransaction>() {
        @Override
        public int compare(BinderTransaction tx1, BinderTransaction tx2) {
            long time1 = tx1.getUpdatedTime();
            long time2 = tx2.getUpdatedTime();
            if (time1 < time2) {
                return 1;
            } else if (time1 > time2) {
                return -1;
            }
            return 0;
        }
    };
}
