package com.belrazo.binder.ui.highlights.todo;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderFeedsInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyTodoListInteractor;
import com.belrazo.binder.model.interactor.MyTodoListInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlowTodosPresenterImpl extends MvpPresenterBase<FlowTodosView, Void> implements FlowTodosPresenter {
    private static final String TAG = FlowTodosPresenterImpl.class.getSimpleName();
    MyTodoListInteractor todoListInteractor;

    private BinderInteractor binderInteractor;
    /**
     * Cleared on every reload.
     */
    private Map<String, UserBinder> binderCache = new HashMap<>();
    private List<AbsTodo> hiddenTodos = new ArrayList<>();

    /**
     * Package-private factory that initialize calls to obtain the list interactor.
     */
    MyTodoListInteractor createTodoListInteractor() {
        return new MyTodoListInteractorImpl();
    }

    @Override
    public void initialize(Void data) {
        todoListInteractor = createTodoListInteractor();
    }

    @Override
    public void cleanup() {
        todoListInteractor = null;
        cleanupBinderInteractor();
    }

    @Override
    public void cleanupBinderInteractor() {
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
    }

    @Override
    public void onViewCreate(FlowTodosView view) {
        super.onViewCreate(view);

        // The interactor is initialized once per created view, before the first reload uses it.
        todoListInteractor.init();
        reload();
    }

    @Override
    public void reload() {
        binderCache.clear();
        showProgress();
        todoListInteractor.retrieveTodoList(new Interactor.Callback<List<AbsTodo>>() {
            @Override
            public void onCompleted(List<AbsTodo> response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);
                List<AbsTodo> newFeedList = new ArrayList<>();
                for (AbsTodo todo : response) {
                    if (hiddenTodos != null && hiddenTodos.contains(todo)) {
                        continue;
                    }
                    newFeedList.add(todo);
                }
                hideProgress();
                // The view may already be gone when the response arrives, so results are only
                // pushed while one is attached.
                if (mView != null) {
                    mView.setListData(newFeedList);
                    mView.hideRefreshIndicator();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                hideProgress();
                showError(message);
                if (mView != null) {
                    mView.hideRefreshIndicator();
                }
            }
        });
    }

    @Override
    public void preOpenBinder(AbsTodo todo) {
        loadBinder(todo, new Interactor.Callback<String>() {
            @Override
            public void onCompleted(String binderId) {
                findTodoFeed(todo, binderId, new Interactor.Callback<BinderFeed>() {
                    @Override
                    public void onCompleted(BinderFeed response) {
                        BinderObject binderObject = new BinderObject();
                        binderObject.setObjectId(binderId);
                        // The view is only asked to open the binder when a UserBinder exists for
                        // this id; with no UserBinder nothing happens.
                        UserBinder userBinder = binderObject.getUserBinder();
                        if (userBinder != null) {
                            if (mView != null) {
                                mView.openBinder(userBinder, response);
                            } else {
                                Log.e(TAG, "Open binder from todo list: userBinder is null");
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        hideTodo(todo);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                cleanupBinderInteractor();
            }
        });
    }

    @Override
    public void preOpenTodoDetail(BinderTodo todo) {
        loadBinder(todo, new Interactor.Callback<String>() {
            @Override
            public void onCompleted(String response) {
                findTodoFeed(todo, response, new Interactor.Callback<BinderFeed>() {
                    @Override
                    public void onCompleted(BinderFeed response) {
                        if (mView != null) {
                            mView.openTodoDetail(todo);
                        } else {
                            Log.e(TAG, "Open binder from todo list: userBinder is null");
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        hideTodo(todo);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    private void loadBinder(AbsTodo todo, Interactor.Callback callback) {
        // Any earlier interactor is released first, so callbacks from an older tap cannot reach
        // this request.
        showProgress();
        cleanupBinderInteractor();
        final String binderId = todo.getBinderId();
        // A one-element array, because the anonymous callback cannot reassign a local; it makes
        // sure the caller's onCompleted runs at most once, whether a load success or an up-to-date
        // event arrives first.
        final boolean[] completed = {false};
        binderInteractor = new BinderInteractorImpl();
        binderInteractor.init(new BinderInteractor.OnBinderCallback() {
            @Override
            public void onBinderLoadSuccess(boolean availableOffline) {
                // A load success only counts when the binder is available offline; otherwise the
                // code waits for onBinderUpToDate.
                if (availableOffline && !completed[0]) {
                    completed[0] = true;
                    if (callback != null) {
                        callback.onCompleted(binderId);
                    }
                    hideProgress();
                }
            }

            @Override
            public void onBinderLoadFailed(int errorCode, String errorMsg) {
                binderInteractor.cleanup();
                hideProgress();
                hideTodo(todo);
            }

            @Override
            public void onBinderLoadError(int errorCode, String errorMsg) {
                binderInteractor.cleanup();
                hideProgress();
                hideTodo(todo);
            }

            @Override
            public void onBinderUpToDate() {
                if (completed[0]) {
                    return;
                }
                completed[0] = true;
                if (callback != null) {
                    callback.onCompleted(binderId);
                }
                hideProgress();
            }

            @Override
            public void onBinderUpToDateFailed(int errorCode, String errorMsg) {
                binderInteractor.cleanup();
                hideProgress();
                hideTodo(todo);

            }

            @Override
            public void onBinderMembersCreated(List<BinderMember> members) {

            }

            @Override
            public void onBinderMembersUpdated(List<BinderMember> members) {

            }

            @Override
            public void onBinderMembersDeleted(List<BinderMember> members) {

            }

            @Override
            public void onBinderMemberTyping(BinderMember binderMember, long timeStamp) {

            }

            @Override
            public void onUserEnterBinder(BinderInteractor.ReadStatus unreadStatus) {

            }

            @Override
            public void onBinderThumbnailUpdated() {

            }

            @Override
            public void onBinderUpdated() {

            }

            @Override
            public void onBinderDeleted() {

            }

            @Override
            public void onBinderRoutingStatusUpdated() {
            }

            @Override
            public void onBinderRSVPUpdated() {
            }
        });

        binderInteractor.load(binderId, new Interactor.Callback<Constants.BinderState>() {
            @Override
            public void onCompleted(Constants.BinderState response) {
            }

            @Override
            public void onError(int errorCode, String message) {
                hideProgress();
                hideTodo(todo);
            }
        });
    }

    private void findTodoFeed(AbsTodo todo, String binderId, Interactor.Callback callback) {
        // A separate feeds interactor is created for each lookup and cleaned up in both of its
        // callbacks.
        final BinderFeedsInteractor binderFeedsInteractor = new BinderFeedsInteractorImpl();
        BinderObject binderObject = new BinderObject();
        binderObject.setObjectId(binderId);
        binderFeedsInteractor.init(binderObject, null);
        binderFeedsInteractor.subscribeAllFeeds(new Interactor.Callback<Collection<BinderFeed>>() {
            @Override
            public void onCompleted(Collection<BinderFeed> response) {
                BinderFeed findFeed = null;
                for (BinderFeed binderFeed : response) {
                    if (binderFeed.isTodoFeed() && binderFeed.getTodo() != null
                            && binderFeed.getTodo().getSequence() == todo.getSequence()) {
                        findFeed = binderFeed;
                        break;
                    }
                }
                if (findFeed != null) {
                    if (callback != null) {
                        callback.onCompleted(findFeed);
                    }
                } else {
                    if (callback != null) {
                        // Error code 0 with a message is how callers learn that no feed matched,
                        // and they respond with hideTodo.
                        callback.onError(0, "Can not find feed");
                    }
                }
                hideProgress();
                binderFeedsInteractor.cleanup();
            }

            @Override
            public void onError(int errorCode, String message) {
                hideProgress();
                binderFeedsInteractor.cleanup();
                cleanupBinderInteractor();
            }
        });
    }


    private void hideTodo(AbsTodo todo) {
        if (mView != null) {
            mView.showFeedDeletedAlert();
        }
        hiddenTodos.add(todo);
        cleanupBinderInteractor();
    }
}
