package com.belrazo.binder.ui.todo;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flow.todo.TodoDetailsFragment;
import com.belrazo.binder.ui.search.global.GlobalSearchFragment;
import com.belrazo.binder.ui.todo.detail.TodoDetailFragment;
import com.belrazo.binder.ui.todo.list.TodoListFragment;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.chat.impl.GlobalSearchControllerImpl;
import com.belrazo.sdk.chat.impl.MyTodosControllerImpl;
import com.belrazo.sdk.chat.impl.TodoImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import org.parceler.Parcels;

public class MyTodoFragment extends MXFragment implements View.OnClickListener, MXActivity.IBackPressedListener,
        SimpleBarConfigurationFactory, TodoDetailFragment.OnOpenTodoListener {
    private static final String TAG = MyTodoFragment.class.getSimpleName();

    private static final String KEY_OPEN_TODO_ITEMID = "open_todo_itemId_key";

    private static final String KEY_OPEN_TODO_OBJECTID = "open_todo_objectId_key";

    private ActionBarView actionBar;

    private TodoListFragment todoListFragment;

    private String openTodoItemId;

    private String openTodoObjectId;

    private GlobalSearchControllerImpl globalSearchController;

    private MyTodosControllerImpl myTodosController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is null on first creation, so ids are restored only when the fragment is
        // recreated.
        if (savedInstanceState != null) {
            openTodoItemId = savedInstanceState.getString(KEY_OPEN_TODO_ITEMID);
            openTodoObjectId = savedInstanceState.getString(KEY_OPEN_TODO_OBJECTID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_task_list, container, false);
        return mRootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both ids are saved only when both are non-empty, so onCreate restores either a full pair
        // or nothing.
        if (!TextUtils.isEmpty(openTodoItemId) && !TextUtils.isEmpty(openTodoObjectId)) {
            outState.putString(KEY_OPEN_TODO_ITEMID, openTodoItemId);
            outState.putString(KEY_OPEN_TODO_OBJECTID, openTodoObjectId);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // The action bar's left text button (its back button) tears down the adaptive UI for
            // the host activity.
            case R.id.btn_left_text:
                UIDevice.destroyAdaptiveUI(getActivity());
                break;

        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        actionBar = (ActionBarView) view.findViewById(R.id.action_bar);
        // The layout may lack an action bar, so it is only configured when found.
        if (actionBar != null) {
            actionBar.hideRightButton();
            actionBar.showLeftButton();
            actionBar.setTitle(R.string.My_To_Dos);
            actionBar.showDefaultBackButton(R.string.Back);
            actionBar.setOnClickListener(this);
        }

        // The saved-state bundle decides whether a new list child is added or the existing one is
        // looked up.
        setupTodoList(savedInstanceState);

        if (!TextUtils.isEmpty(openTodoObjectId) && !TextUtils.isEmpty(openTodoItemId)) {
            BinderTodo targetTodo = new BinderTodo();
            targetTodo.setObjectId(openTodoObjectId);
            targetTodo.setId(openTodoItemId);
        }

        // Both controllers are looked up by name from the ActionListenerManager singleton. Either
        // may be null, and openTodo checks for that before using it.
        globalSearchController = (GlobalSearchControllerImpl) ActionListenerManager.getInstance().getObject(null,
                "GlobalSearchController");
        myTodosController = (MyTodosControllerImpl) ActionListenerManager.getInstance().getObject(null,
                "MyTodosController");

    }

    private void setupTodoList(Bundle savedInstanceState) {
        // On recreation the child fragment manager has already restored the list child, so it is
        // found by container id rather than added a second time. The listener is set in both
        // branches so either instance reports back to this fragment.
        if (savedInstanceState == null) {
            todoListFragment = new TodoListFragment();
            FragmentUtil.addFragmentById(getChildFragmentManager(), todoListFragment, null, R.id.todo_list_container);
        } else {
            todoListFragment = (TodoListFragment) FragmentUtil.findFragmentById(getChildFragmentManager(),
                    R.id.todo_list_container);
        }
        todoListFragment.setOnOpenTodoListener(this);

    }

    @Override
    public boolean onBack() {
        this.openTodoObjectId = null;
        this.openTodoItemId = null;
        return false;
    }

    @Override
    public void openTodo(AbsTodo todo, boolean isShowPagePreview) {

        if (isInMyTodoContext() && globalSearchController != null
                && globalSearchController.getOpenTodoActionListener() != null) {
            globalSearchController.getOpenTodoActionListener().onAction(null, new TodoImpl(todo));
        } else if (myTodosController != null && myTodosController.getOpenTodoActionListener() != null) {
            myTodosController.getOpenTodoActionListener().onAction(null, new TodoImpl(todo));
        } else {
            if ("Belrazo SDK".equals(ApplicationDelegate.getInstance().getBizServerFactory().getProvider().getUserAgent())) {
                return;
            }

            if (todo instanceof BinderTodo) {
                showTodoDetails((BinderTodo) todo);
            } else {
                showFlow((BinderFlow) todo);
            }
        }
    }

    private void showTodoDetails(BinderTodo binderTodo) {
        Bundle args = new Bundle();
        BinderTodoVO binderTodoVO = new BinderTodoVO();
        binderTodoVO.copyFrom(binderTodo);
        args.putParcelable("BinderTodoVO", Parcels.wrap(binderTodoVO));
        args.putBoolean("extra_need_clear_focus_for_edittext", true);
        args.putInt("arg_start_from_tag", 1);

        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                TodoDetailsFragment.class.getName(), args, TodoDetailsFragment.TAG);
    }

    /**
     * Opens the flow through Navigator, passing the BinderFlow entity itself.
     */
    private void showFlow(BinderFlow flow) {
        Bundle args = new Bundle();
        BinderFlowVO binderFlowVO = new BinderFlowVO();
        binderFlowVO.copyFrom(flow);
        args.putParcelable("BinderFlowVO", Parcels.wrap(binderFlowVO));

        Navigator.navigateToFlow(getActivity(), flow, false, false, true);
    }

    /**
     * True when hosted by MyTodoActivity or nested under a GlobalSearchFragment.
     */
    private boolean isInMyTodoContext() {
        return getActivity() instanceof MyTodoActivity || (getParentFragment() instanceof GlobalSearchFragment);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        // Matches the title and back button set in onViewCreated, but does not register a click
        // listener.
        SimpleBarConfiguration simpleBarConfiguration = new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.My_To_Dos);
                actionbar.hideRightButton();
                actionbar.showDefaultBackButton(R.string.Back);
            }
        };
        return simpleBarConfiguration;
    }
}
