package com.belrazo.binder.ui.todo.detail;

import android.os.Bundle;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderTodoListInteractor;
import com.belrazo.binder.model.interactor.BinderTodoListInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.binder.model.interactor.TodoProfileInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.files.DecoratedFile;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class TodoDetailPresenterImpl extends MvpPresenterBase<TodoDetailView, BinderTodo> implements TodoDetailPresenter, TodoProfileInteractor.OnTodoProfileCallback {
    static final String TAG = TodoDetailPresenterImpl.class.getSimpleName();

    /**
     * Compared with the "arg_start_from_tag" value of incoming bus events; defaults to 2 until
     * setStartFromTag changes it.
     */
    private int startFromTag = 2;

    private String binderId;
    private String todoId;
    private BinderInteractor binderInteractor;
    TodoProfileInteractor profileInteractor;
    private BinderTodo todo;

    /**
     * Set by onCopyOrMove before the binder picker opens, then read by CopyTodoCallback to decide
     * whether to delete the original after a copy.
     */
    boolean moveAfterCopy;

    /**
     * Each factory call builds a fresh instance, so every refresh or load gets its own interactor.
     */
    TodoProfileInteractor createProfileInteractor() {
        return new TodoProfileInteractorImpl();
    }

    BinderInteractor makeBinderInteractor() {
        return new BinderInteractorImpl();
    }

    BinderTodoListInteractor createBinderTodoListInteractor() {
        return new BinderTodoListInteractorImpl();
    }

    private void resetProfileInteractor() {
        if (profileInteractor != null) {
            profileInteractor.cleanup();
        }
        profileInteractor = createProfileInteractor();
        profileInteractor.init(todo, this);
    }

    private void refreshTodoDetails() {
        if (mView != null) {
            mView.showTodoDetails(todo);
        }
    }

    /**
     * Returns without subscribing when there is no view; a later refreshAll or attachment event
     * subscribes again.
     */
    private void subscribeReferences() {
        if (mView == null) {
            return;
        }
        // Each call resubscribes and the callback redraws the whole reference list from the
        // response rather than merging changes.
        profileInteractor.subscribeReferences(new Interactor.Callback<List<BinderReference>>() {
            @Override
            public void onCompleted(List<BinderReference> response) {
                Log.d(TAG, "onCompleted called with: response = {}", response);
                if (mView != null) {
                    mView.showReferences(response);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                showError(message);
            }
        });
    }

    private void subscribeActivities() {
        if (todo.isDeleted()) {
            return;
        }
        if (mView == null) {
            return;
        }
        profileInteractor.subscribeActivities(new Interactor.Callback<List<BinderFeed>>() {
            @Override
            public void onCompleted(List<BinderFeed> response) {
                Log.d(TAG, "subscribeActivities - onCompleted called with: response = {}", response);
                // Only the newest feed and the count reach the view; with three feeds it shows
                // response.get(2) and 3, and an empty or null list shows nothing.
                if (response != null && !response.isEmpty() && mView != null) {
                    mView.showActivities(response.get(response.size() - 1), response.size());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeActivities - onError called with: errorCode = {}, message = {}", errorCode, message);
                showError(message);
            }
        });
    }

    private void refreshAll() {
        resetProfileInteractor();

        refreshTodoDetails();

        subscribeReferences();

        subscribeActivities();
    }

    /**
     * The binder load is asynchronous; the view is filled only once BinderLoadCallback reports
     * success.
     */
    private void loadBinder() {
        binderId = todo.getBinderId();
        todoId = todo.getId();
        binderInteractor = makeBinderInteractor();
        binderInteractor.init(new BinderLoadCallback());
        binderInteractor.load(binderId, null);
    }

    @Override
    public void initialize(BinderTodo data) {
        this.todo = data;

        if (todo != null) {
            loadBinder();
        }

        BusProvider.getInstance().register(this);
    }

    @Override
    public void onViewCreate(TodoDetailView view) {
        super.onViewCreate(view);
        // When the binder has already loaded this fills the new view at once; otherwise it binds
        // early and the load callback refreshes again.
        if (todo != null) {
            refreshAll();
        }
    }

    /**
     * Both interactors are released and nulled and the bus registration made in initialize is
     * undone.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        if (profileInteractor != null) {
            profileInteractor.cleanup();
            profileInteractor = null;
        }
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void completeTodo(boolean isCompleted) {
        Log.d(TAG, "completeTodo called with: isCompleted = {}", isCompleted);
        showProgress();
        profileInteractor.markCompleted(isCompleted, getCallbackWithHideProgressOnly(Void.class, TAG));
    }

    @Override
    public void flagTodo(boolean isFlag) {
        Log.d(TAG, "flagTodo called with: isFlag = {}", isFlag);
        showProgress();
        profileInteractor.markFlagged(isFlag, getCallbackWithHideProgressOnly(Void.class, TAG));
    }

    @Override
    public void onDeleteClick() {
        Log.d(TAG, "onDeleteClick");
        if (mView != null) {
            mView.showDeleteConfirmDialog();
        }
    }

    @Override
    public void deleteTodo() {
        showProgress();
        profileInteractor.deleteTodo(getCallbackWithHideProgressOnly(Void.class, TAG));
    }

    /**
     * A time equal to the stored due date returns early with no progress shown and no request
     * sent; setRemindMe does the same against the reminder time.
     */
    @Override
    public void setDueDate(long time) {
        Log.d(TAG, "setDueDate called with: time = {}", time);
        if (time == todo.getDueDate()) {
            Log.i(TAG, "No update found and return now.");
            return;
        }

        showProgress();
        profileInteractor.setDueDate(time, getCallbackWithHideProgressOnly(Void.class, TAG));
    }

    @Override
    public void setRemindMe(long time) {
        Log.d(TAG, "setRemindMe called with: time = {}", time);
        if (time == todo.getReminderTime()) {
            Log.i(TAG, "No update found and return now.");
            return;
        }

        showProgress();
        profileInteractor.setReminderMe(time, getCallbackWithHideProgressOnly(Void.class, TAG));
    }

    /**
     * Uses its own callback so a failure hides progress and reports the message to the view.
     */
    @Override
    public void updateName(String name) {
        Log.d(TAG, "updateName called with: name = {}", name);
        this.showProgress();
        profileInteractor.updateName(name, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                hideProgress();
            }

            @Override
            public void onError(int errorCode, String message) {
                hideProgress();
                showError(message);
            }
        });
    }

    @Override
    public void onCopyOrMove(boolean moveAfterCopy) {
        this.moveAfterCopy = moveAfterCopy;
        if (mView != null) {
            mView.showBinderSelectView();
        }
    }

    /**
     * Only onBinderLoadSuccess acts; every other binder event is ignored here.
     */
    private class BinderLoadCallback implements BinderInteractor.OnBinderCallback {

        @Override
        public void onUserEnterBinder(BinderInteractor.ReadStatus readTimeStatus) {
            // NOP
        }

        @Override
        public void onBinderLoadSuccess(boolean containTodos) {
            Log.d(TAG, "onBinderLoadSuccess called with: upToDate = {}, binderId = {}", containTodos, todo.getBinderId());

            if (!todo.getObjectId().equals(todo.getBinderId())) {
                // look up the real BinderTodo by sequence in the binder's todo list
                Log.d(TAG, "Get the real binder todo now.");
                BinderTodoListInteractor binderTodoListInteractor = createBinderTodoListInteractor();
                BinderObject binderObject = new BinderObject();
                binderObject.setObjectId(todo.getBinderId());
                binderTodoListInteractor.init(binderObject, null);
                binderTodoListInteractor.retrieveAllTodoList(new Interactor.Callback<List<AbsTodo>>() {
                    @Override
                    public void onCompleted(List<AbsTodo> response) {
                        Log.d(TAG, "onCompleted called with: response = {}", response);
                        boolean found = false;
                        // The first BinderTodo whose sequence matches wins; entries of other
                        // AbsTodo types are skipped even if their sequence matches.
                        for (AbsTodo absTodo : response) {
                            if (absTodo instanceof BinderTodo &&
                                    absTodo.getSequence() == todo.getSequence()) {
                                todo = (BinderTodo) absTodo;
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            refreshAll();
                        } else {
                            Log.e(TAG, "Can't find the real BinderTodo");
                        }
                    }

                    // A failed lookup only logs; nothing is shown to the user.
                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                    }
                });

            } else {
                refreshAll();
            }
        }

        @Override
        public void onBinderLoadFailed(int errorCode, String errorMessage) {
            // NOP
        }

        @Override
        public void onBinderUpToDate() {
            // NOP
        }

        @Override
        public void onBinderUpToDateFailed(int errorCode, String errorMessage) {
            // NOP
        }

        @Override
        public void onBinderMembersCreated(List<BinderMember> members) {
            // NOP
        }

        @Override
        public void onBinderMembersUpdated(List<BinderMember> members) {
            // NOP
        }

        @Override
        public void onBinderMembersDeleted(List<BinderMember> members) {
            // NOP
        }

        @Override
        public void onBinderLoadError(int errorCode, String errorMsg) {
            // NOP
        }

        @Override
        public void onBinderUpdated() {
            // NOP
        }

        @Override
        public void onBinderDeleted() {
            // NOP
        }

        @Override
        public void onBinderMemberTyping(BinderMember member, long timestamp) {
            // NOP
        }

        @Override
        public void onBinderThumbnailUpdated() {
            // NOP
        }

        @Override
        public void onBinderRoutingStatusUpdated() {
        }

        @Override
        public void onBinderRSVPUpdated() {
        }
    }

    @Override
    public void deleteAttachment(BinderReference feedAttachment) {
        showProgress();
        profileInteractor.deleteReference(feedAttachment, getCallbackWithHideProgressOnly(Void.class, TAG));
    }

    @Override
    public void onCommentsCreated(List<BinderComment> comments) {

    }

    @Override
    public void onCommentsUpdated(List<BinderComment> comments) {

    }

    @Override
    public void onCommentsDeleted(List<BinderComment> comments) {

    }

    /**
     * Each activity or attachment change re-queries the full list through a new subscription
     * instead of applying the delivered items.
     */
    @Override
    public void onActivitiesCreated(List<BinderFeed> feeds) {
        Log.d(TAG, "onActivitiesCreated called with: feeds = {}", feeds);
        subscribeActivities();
    }

    @Override
    public void onActivitiesUpdated(List<BinderFeed> feeds) {
        Log.d(TAG, "onActivitiesUpdated called with: feeds = {}", feeds);
        subscribeActivities();
    }

    @Override
    public void onActivitiesDeleted(List<BinderFeed> feeds) {
        Log.d(TAG, "onActivitiesDeleted called with: feeds = {}", feeds);
        subscribeActivities();
    }

    @Override
    public void onAttachmentsCreated(List<BinderReference> attachments) {
        Log.d(TAG, "onFlowAttachmentsCreated called with: attachments = {}", attachments);
        subscribeReferences();
    }

    @Override
    public void onAttachmentsUpdated(List<BinderReference> attachments) {
        Log.d(TAG, "onFlowAttachmentsUpdated called with: attachments = {}", attachments);
        subscribeReferences();
    }

    @Override
    public void onAttachmentsDeleted(List<BinderReference> attachments) {
        Log.d(TAG, "onFlowAttachmentsDeleted called with: attachments = {}", attachments);
        subscribeReferences();
    }

    @Override
    public void onTodoUpdated() {
        Log.d(TAG, "onTodoUpdated");
        refreshTodoDetails();
    }

    @Override
    public void onTodoDeleted() {
        Log.d(TAG, "onTodoDeleted");
        if (mView != null) {
            mView.hideTodoDetails();
        }
        ActionEvent event = new ActionEvent(171);
        if (todo != null) {
            Bundle args = new Bundle();
            args.putString("ItemId", todoId);
            args.putString("BinderId", binderId);
            event.setArguments(args);
        }
        BusProvider.getInstance().post(event);
    }

    @Override
    public void onTodoReminderUpdated() {
        Log.d(TAG, "onTodoReminderUpdated");
        refreshTodoDetails();
    }

    /**
     * Events without arguments or without the start tag key are handled by every presenter; one
     * whose tag is 1 is dropped by a presenter left at 2.
     */
    @Subscribe
    public void processEvent(ActionEvent event) {
        Bundle args = event.getArguments();
        // ignore events tagged for another start source
        if (args != null && args.containsKey("arg_start_from_tag") &&
                args.getInt("arg_start_from_tag") != startFromTag) {
            return;
        }
        switch (event.getId()) {
            case ActionEvent.ACTION_OPEN_TODO_DETAIL:
                todo = (BinderTodo) event.getTag();
                loadBinder();
                break;
            case ActionEvent.ACTION_CLOSE_TODO_DETAIL:
                // Only the binder interactor is cleaned here; the field keeps its reference and
                // cleanup handles it again later.
                if (binderInteractor != null) {
                    binderInteractor.cleanup();
                }
                if (mView != null) {
                    mView.onViewClosed();
                }
                break;
            case ActionEvent.ACTION_TODO_COPY_MOVE:
                // The event source is the target binder picked after onCopyOrMove; progress stays
                // shown until CopyTodoCallback or its delete step finishes.
                showProgress();
                final UserBinder binder = (UserBinder) event.getSource();
                profileInteractor.copyTodo(binder, new CopyTodoCallback(this));
                break;
            case ActionEvent.ACTION_TODO_ADD_ATTACHMENT: {
                // An empty or null selection returns without a request; otherwise each
                // DecoratedFile is unwrapped to its source before upload.
                List source = (List) event.getSource();
                if (source == null || source.isEmpty()) {
                    return;
                }
                final List files = new ArrayList<>(source.size());
                for (Object object : source) {
                    files.add(((DecoratedFile) object).getSource());
                }
                profileInteractor.createReferences(files, new Interactor.Callback<Void>() {
                    // Success only logs and shows no progress; the attachment list is redrawn by
                    // the attachment callbacks that resubscribe references.
                    @Override
                    public void onCompleted(Void response) {
                        Log.d(TAG, "onCompleted called with: response = {}", response);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                        showError(message);
                    }
                });
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void setStartFromTag(int tag) {
        startFromTag = tag;
    }

    /**
     * A static class that reaches the presenter through the stored reference; a move is a copy
     * followed by deleting the original, chained through DeleteAfterMoveCallback.
     */
    private static class CopyTodoCallback implements Interactor.Callback<Void> {
        private final TodoDetailPresenterImpl presenter;

        CopyTodoCallback(TodoDetailPresenterImpl presenter) {
            this.presenter = presenter;
        }

        @Override
        public void onCompleted(Void response) {
            Log.d(TAG, "onCompleted called with: response = {}", response);
            // For a move progress stays up and the original is deleted next; a plain copy ends
            // here with a success message.
            if (presenter.moveAfterCopy) {
                presenter.profileInteractor.deleteTodo(new DeleteAfterMoveCallback(this));
            } else {
                presenter.hideProgress();
                if (presenter.mView != null) {
                    presenter.mView.showCopySuccessMessage();
                }
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
            presenter.hideProgress();
            presenter.showError(message);
        }

        private static class DeleteAfterMoveCallback implements Interactor.Callback<Void> {
            private final CopyTodoCallback copyTodoCallback;

            DeleteAfterMoveCallback(CopyTodoCallback copyTodoCallback) {
                this.copyTodoCallback = copyTodoCallback;
            }

            /**
             * After a move both the copy and the delete have succeeded, so the details are hidden
             * and the move message shown.
             */
            @Override
            public void onCompleted(Void response) {
                Log.d(TAG, "onCompleted called with: response = {}", response);
                copyTodoCallback.presenter.hideProgress();
                if (copyTodoCallback.presenter.mView != null) {
                    copyTodoCallback.presenter.mView.hideTodoDetails();
                    copyTodoCallback.presenter.mView.showMoveSuccessMessage();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                copyTodoCallback.presenter.hideProgress();
                copyTodoCallback.presenter.showError(message);
            }
        }
    }
}
