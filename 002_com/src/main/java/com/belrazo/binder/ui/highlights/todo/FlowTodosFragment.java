package com.belrazo.binder.ui.highlights.todo;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flow.todo.TodoDetailsFragment;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.widget.EmptyRecyclerView;
import com.belrazo.util.Log;

import java.util.List;

import org.parceler.Parcels;

public class FlowTodosFragment extends MvpFragment<FlowTodosPresenter> implements FlowTodosView, FlowTodosViewHolder.OnActionListener {
    private final static String TAG = FlowTodosFragment.class.getSimpleName();

    private FlowTodosAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private EmptyRecyclerView recyclerView;

    public static FlowTodosFragment newInstance() {
        return new FlowTodosFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPresenter != null) {
            // Releases any binder interactor still open from opening an item earlier, so each new
            // tap starts with a fresh one.
            mPresenter.cleanupBinderInteractor();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialize must run here, before onViewCreated, because onViewCreate uses the list
        // interactor that initialize creates.
        mPresenter = new FlowTodosPresenterImpl();
        mPresenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_flow_todos, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        adapter = new FlowTodosAdapter();
        // Set before setAdapter so that the first rows created already carry this fragment as
        // their listener.
        adapter.setOnItemClickListener(this);
        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshAll();
            }
        });

        // Configure the refreshing colors
        swipeRefreshLayout.setColorSchemeResources(R.color.light_blue, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_purple);

        View emptyView = view.findViewById(R.id.empty);
        recyclerView.setEmptyView(emptyView);

        if (mPresenter != null) {
            // Triggers the first list load, so it must come after the adapter exists to receive
            // setListData.
            mPresenter.onViewCreate(this);
        }
    }

    public void refreshAll() {
        if (recyclerView != null) {
            // Scrolls to the top and clears the adapter before reloading, so stale rows are not
            // shown while the new list is fetched.
            recyclerView.scrollToPosition(0);
        }

        if (adapter != null) {
            adapter.clear();
        }

        if (mPresenter != null) {
            mPresenter.reload();
        }
    }

    @Override
    public void setListData(List<AbsTodo> todos) {
        if (adapter != null) {
            adapter.setData(todos);
        }
    }

    @Override
    public void hideRefreshIndicator() {
        // Callbacks can arrive after the fragment is detached, so the refresh spinner is only
        // touched while an activity exists.
        if (getActivity() == null) {
            return;
        }
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onBinderClick(View view, AbsTodo todo) {
        Log.i(TAG, "onBinderClick: todo={}", todo);
        if (mPresenter != null) {
            mPresenter.preOpenBinder(todo);
        }
    }

    @Override
    public void openBinder(UserBinder userBinder, BinderFeed feed) {
        // The binder is opened by the feed's binder id; userBinder only decides whether navigation
        // happens at all.
        if (userBinder != null) {
            //open binder
            Navigator.navigateToSearchResult(getActivity(), null, feed.getBinderId(), 0, feed, null);
        }
    }

    @Override
    public void onItemClick(View view, AbsTodo todoItem, boolean isShowKeyboard) {
        if (todoItem instanceof BinderTodo) {
            if (mPresenter != null) {
                mPresenter.preOpenTodoDetail((BinderTodo) todoItem);
            }
        }
    }

    @Override
    public void openTodoDetail(BinderTodo binderTodo) {
        Bundle args = new Bundle();
        BinderTodoVO vo = new BinderTodoVO();
        vo.copyFrom(binderTodo);
        args.putParcelable("BinderTodoVO", Parcels.wrap(vo));
        args.putBoolean("arg_flow_detail_show_keyboard", false);
        args.putBoolean("extra_need_clear_focus_for_edittext", true);
        args.putInt("arg_start_from_tag", 1);
        args.putBoolean("arg_flow_detail_show_binder_name", true);

        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                TodoDetailsFragment.class.getName(), args, TodoDetailsFragment.TAG);
    }

    @Override
    public void showFeedDeletedAlert() {
        MXAlertDialog.showAlert(getContext(), getString(R.string.This_item_has_been_deleted),
                new MXAlertDialog.OnAlertDialogListener() {
                    @Override
                    public void onCancelled() {
                        refreshAll();
                    }
                });
    }
}
