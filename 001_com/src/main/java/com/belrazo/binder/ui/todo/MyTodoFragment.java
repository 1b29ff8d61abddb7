/*
 * Hosts a to-do list with a detail pane that slides up from the bottom. On first creation it adds
 * the list child fragment and a detail fragment that is added but hidden. After recreation it
 * finds both again by container id and re-attaches their listeners, because the recreated fragment
 * instances carry none of the earlier ones. openTodo first offers a to-do to an open listener on
 * one of two SDK controllers and shows the detail pane itself only when neither handles it. A back
 * press or the detail's close action hides the pane with an animation, and the container becomes
 * invisible once the exit animation ends.
 */
package com.belrazo.binder.ui.todo;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.search.global.GlobalSearchFragment;
import com.belrazo.binder.ui.todo.detail.DefaultTodoDetailFragment;
import com.belrazo.binder.ui.todo.detail.TodoDetailFragment;
import com.belrazo.binder.ui.todo.list.TodoListFragment;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.chat.controller.TodoController;
import com.belrazo.sdk.chat.impl.GlobalSearchControllerImpl;
import com.belrazo.sdk.chat.impl.MyTodosControllerImpl;
import com.belrazo.sdk.chat.impl.TodoImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;

/**
 * The type My task list fragment.
 */
public class MyTodoFragment extends MXFragment implements View.OnClickListener,
        MXActivity.IBackPressedListener,
        SimpleBarConfigurationFactory, TodoDetailFragment.OnOpenTodoListener {
    /**
     * Both child fragments are assigned in setupChildFragments, either newly created or found
     * after recreation.
     */
    private TodoListFragment todoListFragment;
    private TodoDetailFragment todoDetailFragment;

    private LinearLayout detailsContainer;

    /**
     * Fetched by name in onViewCreated and possibly null; openTodo checks both before using them.
     */
    private GlobalSearchControllerImpl globalSearchController;
    private MyTodosControllerImpl myTodosController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_task_list, container, false);

        return mRootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            // Clicking the left text button tears down the adaptive UI for the host activity.
            UIDevice.destroyAdaptiveUI(getActivity());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupChildFragments(savedInstanceState);

        detailsContainer = (LinearLayout) view.findViewById(R.id.todo_details);

        // The container is hidden only after the exit animation ends, so the pane visibly slides
        // out. The enter case needs nothing here because openTodo makes the container visible
        // first.
        todoDetailFragment
                .setOnAnimationActionCallback(new TodoDetailFragment.OnAnimationActionCallback() {
                    @Override
                    public void onEnterAnimationStarted() {

                    }

                    @Override
                    public void onExitAnimationEnded() {
                        detailsContainer.setVisibility(View.INVISIBLE);
                    }
                });
        // Looked up by registered name with a null first argument. The casts fail if the stored
        // object is of another type.
        globalSearchController = (GlobalSearchControllerImpl) ActionListenerManager.getInstance()
                .getObject(null, "GlobalSearchController");
        myTodosController = (MyTodosControllerImpl) ActionListenerManager.getInstance()
                .getObject(null, "MyTodosController");
    }

    /**
     * Subclasses can override this to supply a different detail fragment; it is only called on
     * first creation.
     */
    protected TodoDetailFragment getTodoFragment() {
        return new DefaultTodoDetailFragment();
    }

    private void setupChildFragments(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            todoListFragment = new TodoListFragment();
            FragmentUtil.addFragmentById(getChildFragmentManager(), todoListFragment, null,
                    R.id.todo_list_container);
        } else {
            todoListFragment = (TodoListFragment) FragmentUtil
                    .findFragmentById(getChildFragmentManager(), R.id.todo_list_container);
        }
        todoListFragment.setOnOpenTodoListener(this);

        if (savedInstanceState == null) {
            todoDetailFragment = getTodoFragment();
            Bundle bundle = new Bundle();
            // Puts the start tag value 1 into the arguments of the new detail fragment.
            bundle.putInt("arg_start_from_tag", 1);
            // The detail fragment is added hidden under a tag, so later opens usually only need to
            // show it.
            FragmentUtil.addAndHideFragment(getChildFragmentManager(), todoDetailFragment, bundle,
                    "todo_detail_fragment_tag", R.id.todo_details);
        } else {
            todoDetailFragment = (TodoDetailFragment) FragmentUtil
                    .findFragmentById(getChildFragmentManager(), R.id.todo_details);
        }
        // Closing from inside the detail hides it the same way a back press does, and only while
        // it is visible.
        todoDetailFragment.setTodoDetailActionListener(new TodoController.TodoDetailActionListener() {
            @Override
            public void onClose() {
                Fragment f = FragmentUtil.findFragmentByTag(getChildFragmentManager(),
                        "todo_detail_fragment_tag");
                if (f != null && !f.isHidden()) {
                    FragmentUtil.hideFragmentWithAnimation(getChildFragmentManager(), f,
                            R.anim.push_bottom_out);
                }
            }
        });
    }

    @Override
    public boolean onBack() {
        // Returns true to consume the back press only when the detail pane is open; otherwise the
        // host handles back.
        Fragment f = FragmentUtil.findFragmentByTag(getChildFragmentManager(),
                "todo_detail_fragment_tag");
        if (f != null && !f.isHidden()) {
            FragmentUtil.hideFragmentWithAnimation(getChildFragmentManager(), f,
                    R.anim.push_bottom_out);
            return true;
        }
        return false;
    }

    @Override
    public void openTodo(BinderTodo todo) {
        if (isInTodoHost() && globalSearchController != null
                && globalSearchController.getOpenTodoActionListener() != null) {
            globalSearchController.getOpenTodoActionListener().onAction(null, new TodoImpl(todo));
            return;
        }
        if (myTodosController != null
                && myTodosController.getOpenTodoActionListener() != null) {
            myTodosController.getOpenTodoActionListener().onAction(null, new TodoImpl(todo));
            return;
        }
        // Under the "Belrazo SDK" user agent with no listener, no detail pane is shown.
        if ("Belrazo SDK".equals(
                ApplicationDelegate.getInstance().getBizServerFactory().getProvider().getUserAgent())) {
            return;
        }
        // The container must be visible before the enter animation, since the exit callback leaves
        // it invisible.
        detailsContainer.setVisibility(View.VISIBLE);

        Fragment f = FragmentUtil.findFragmentByTag(getChildFragmentManager(),
                "todo_detail_fragment_tag");
        // Normally the tagged fragment exists from setup and is just shown; the add branch covers
        // the case where the tag lookup finds nothing.
        if (f == null) {
            FragmentUtil.addFragmentByIdWithAnimation(getChildFragmentManager(), todoDetailFragment,
                    null,
                    "todo_detail_fragment_tag", R.id.todo_details,
                    R.anim.push_bottom_in);
        } else {
            FragmentUtil.showFragmentWithAnimation(getChildFragmentManager(), todoDetailFragment,
                    R.anim.push_bottom_in);
        }
    }

    private boolean isInTodoHost() {
        // True when hosted by MyTodoActivity or nested in a GlobalSearchFragment.
        return (getActivity() instanceof MyTodoActivity) || (getParentFragment() instanceof GlobalSearchFragment);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        // Sets the bar title, hides the right button and shows a back button labeled with the Back
        // string.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.My_To_Do);
                actionbar.hideRightButton();
                actionbar.showDefaultBackButton(R.string.Back);
            }
        };
    }
}
