/*
 * Shows the user's to-do flows in a swipe-to-refresh list backed by FlowTodosAdapter and driven by
 * FlowTodosPresenterImpl. The presenter is made in onCreate. The adapter is made in onViewCreated,
 * with the presenter cast to its TrackingListProvider, and only then is the presenter attached to
 * the view. The presenter pushes lists through setListData and reports deletions and updates.
 * Deleted flows are cached in the adapter, so a later tap on one shows an alert whose dismissal
 * reloads everything.
 */
package com.belrazo.binder.ui.highlights;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.widget.EmptyRecyclerView;
import com.belrazo.util.Log;

import java.util.Arrays;
import java.util.List;
import com.belrazo.binder.ui.trackinglist.TrackingListProvider;

public class FlowTodosFragment extends MvpFragment<FlowTodosPresenter> implements FlowTodosView, FlowTodosViewHolder.OnActionListener {
    private static final String TAG = FlowTodosFragment.class.getSimpleName();
    private EmptyRecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private FlowTodosAdapter adapter;

    public static FlowTodosFragment newInstance() {
        return new FlowTodosFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any view exists. It is attached to this fragment later, in onViewCreated.
        mPresenter = new FlowTodosPresenterImpl();
        mPresenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_flow_todos, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The presenter implementation must also be a TrackingListProvider, or this cast throws
        // ClassCastException.
        adapter = new FlowTodosAdapter((TrackingListProvider)mPresenter);
        adapter.setOnItemClickListener(this);
        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshAll();
            }
        });
        refreshLayout.setColorSchemeResources(R.color.light_blue, R.color.holo_green_light, R.color.holo_orange_light, R.color.holo_purple);

        View emptyView = view.findViewById(R.id.empty);
        recyclerView.setEmptyView(emptyView);

        // Attached only after the adapter is on the list, so data pushed during onViewCreate has
        // somewhere to go.
        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
        }
    }

    public void refreshAll() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }

        if (adapter != null) {
            // Clearing also empties the adapter's deleted-flow cache, so old deleted marks do not
            // survive a reload.
            adapter.clear();
        }

        if (mPresenter != null) {
            mPresenter.reload();
        }
    }

    @Override
    public void setListData(List<UserFlow> flowList) {
        if (adapter != null) {
            adapter.setData(flowList);
        }
    }

    @Override
    public void hideRefreshIndicator() {
        // Does nothing once the fragment is no longer attached to an activity.
        if (getActivity() == null) {
            return;
        }

        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onBinderClick(View v, UserFlow flow) {
        Log.i(TAG, "onBinderClick: userFlow={}", flow);
        // Navigation happens only when the flow, its inner binder and the user binder are all
        // non-null.
        if (flow != null) {
            BinderObject binderObject = flow.getInnerBinder();
            if (binderObject != null) {
                UserBinder binder = binderObject.getUserBinder();
                if (binder != null) {
                    Navigator.navigateToBinder(getActivity(), binder, flow.getFlow());
                }
            }
        }
    }

    @Override
    public void onItemClick(View v, UserFlow userFlow, boolean isShowKeyboard) {
        // A flow marked deleted shows an alert instead of opening.
        if (adapter != null && adapter.isItemDeleted(userFlow)) {
            showFlowDeletedAlert();
        } else {
            Navigator.navigateToFlow(getContext(), userFlow.getFlow(), isShowKeyboard, false, true);
        }
    }

    @Override
    public void notifyItemsDeleted(List<UserFlow> todos) {
        Log.i(TAG, "notifyItemsDeleted");
        if (adapter == null) {
            return;
        }

        adapter.cacheDeletedFlows(todos);
    }

    @Override
    public void notifyItemsCreated(List<UserFlow> todos) {
        // Only logs; created flows are not added to the adapter here.
        Log.i(TAG, "notifyItemsCreated");
    }

    @Override
    public void notifyItemsUpdated(List<UserFlow> todos) {
        Log.i(TAG, "notifyItemsUpdated");
        if (adapter == null) {
            return;
        }

        if (todos != null && !todos.isEmpty()) {
            for (UserFlow todo : todos) {
                BinderFlow flow = todo.getFlow();
                // Example: a listed flow whose to-do flag was cleared is marked deleted but stays
                // in the list. An unlisted flow that gained the flag is passed to
                // notifyItemsCreated, which only logs.
                if (!adapter.isExist(todo) && flow != null && flow.hasTodoFlag()) {
                    notifyItemsCreated(Arrays.asList(todo));
                } else if (adapter.isExist(todo) && flow != null && !flow.hasTodoFlag()) {
                    notifyItemsDeleted(Arrays.asList(todo));
                }
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void showFlowDeletedAlert() {
        // Cancelling the alert reloads the whole list.
        MXAlertDialog.showAlert(getContext(), getString(R.string.Msg_flows_deleted), new MXAlertDialog.OnAlertDialogListener() {
            @Override
            public void onCancelled() {
                refreshAll();
            }
        });
    }
}
