package com.belrazo.binder.ui.todo.creation;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.eventbus.SwitchBinderEvent;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

public class TodoCreationFragment extends MvpFragment<TodoCreationPresenter> implements TodoCreationView {
    public final static String TAG = TodoCreationFragment.class.getSimpleName();
    private UserBinder binder;
    private TextView sortView;
    private TextView addTodoView;

    private View.OnClickListener sortClickListener;

    /**
     * Only read in onViewCreated, so it must be set before the view is created to take effect.
     */
    public void setIvSortOnClickListener(View.OnClickListener l) {
        sortClickListener = l;
    }

    @Subscribe
    public void processEvents(SwitchBinderEvent event) {
        switchBinder(event.getBinder());
    }

    /**
     * The old presenter is detached and its interactors released before a new presenter is built
     * for the new binder.
     */
    private void switchBinder(UserBinder binder) {
        if (mPresenter != null) {
            mPresenter.onViewDestroy();
            mPresenter.cleanup();
            mPresenter = null;
        }
        this.binder = binder;

        // Rewriting the argument matters because the add button copies all arguments into the
        // bundle for AddTodoFragment.
        if (getArguments() != null) {
            getArguments().putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        }

        mPresenter = new TodoCreationPresenterImpl();
        mPresenter.initialize(this.binder);
        // The new presenter is attached at once if the view exists, otherwise in onViewCreated.
        if (getView() != null) {
            mPresenter.onViewCreate(this);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires a UserBinderVO argument. The presenter is built here, before any view exists,
        // and is attached in onViewCreated.
        UserBinderVO binderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        this.binder = binderVO.toUserBinder();
        mPresenter = new TodoCreationPresenterImpl();
        mPresenter.initialize(this.binder);
        //add event bus register
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        //add event bus unregister
        EventBus.getDefault().unregister(this);
        // Unregistering in onDestroy pairs with the registration in onCreate, so switch events
        // arrive only for the fragment's lifetime.
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_todo_creation,
                container, false);

        return view;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        mRootView = (ViewGroup) v.findViewById(R.id.layout_todo_creation_root);
        sortView = (TextView) v.findViewById(R.id.tv_sort_by);
        addTodoView = (TextView) v.findViewById(R.id.tv_add_todo);
        addTodoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                // Passing every argument on gives AddTodoFragment the same UserBinderVO, including
                // one rewritten by switchBinder.
                bundle.putAll(getArguments());

                UIDevice.showAdaptiveUI(getActivity(), MXStackActivity.class,
                        AddTodoFragment.class.getName(), bundle,
                        AddTodoFragment.TAG);
            }
        });
        // Applies whatever listener setIvSortOnClickListener stored, which is null if it was never
        // set.
        sortView.setOnClickListener(sortClickListener);

        // Attached only after the views are looked up, because the presenter's callbacks call
        // updateViews, which uses addTodoView.
        mPresenter.onViewCreate(this);
    }

    @Override
    public void updateViewsAfterRoleChange() {
        updateViews();
    }

    @Override
    public void updateViews() {
        // The add control is hidden while no presenter exists or while the presenter reports that
        // writing is not allowed.
        boolean canWrite = (mPresenter != null && mPresenter.canWrite());
        addTodoView.setVisibility(canWrite ? View.VISIBLE : View.GONE);
    }
}
