package com.belrazo.binder.ui.todo.creation;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderTodoListInteractor;
import com.belrazo.binder.model.interactor.BinderTodoListInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.binder.model.interactor.TodoProfileInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Presenter for adding a to-do.
 */
public class AddTodoPresenterImpl extends MvpPresenterBase<AddTodoView, UserBinder> implements AddTodoPresenter {
    private static final String LOG_TAG = "AddTodoPresenterImpl";

    /**
     * The binder this presenter works on, set by initialize. Its id addresses the to-do board, and
     * it is the object loaded in onViewCreate.
     */
    private UserBinder binder;
    /**
     * Package-private so the static BinderEventListener can read it. It is null after cleanup, and
     * the listener and canWrite check for that before using it.
     */
    BinderInteractor binderInteractor;

    private BinderTodoListInteractor todoListInteractor;

    /**
     * Replaced with a new instance each time a to-do is created, so the detail updates target the
     * to-do just created.
     */
    private TodoProfileInteractor todoProfileInteractor;
    /**
     * Counts the requests still outstanding for the current addTodo. finishIfIdle decrements it
     * and closes the view when it drops to zero or below.
     */
    private AtomicInteger pendingRequests;

    public AddTodoPresenterImpl() {
        pendingRequests = new AtomicInteger(0);
    }

    /**
     * Creates the interactor used to load the binder.
     */
    BinderInteractor createBinderInteractor() {
        return new BinderInteractorImpl();
    }

    /**
     * Creates the interactor used to create to-dos.
     */
    BinderTodoListInteractor createTodoListInteractor() {
        return new BinderTodoListInteractorImpl();
    }

    /*
     **********************************************************************************************
     * mvp public methods
     **********************************************************************************************
     */

    @Override
    public void initialize(UserBinder data) {
        // Must run before onViewCreate, which uses binder and binderInteractor without a null
        // check.
        this.binder = data;
        this.todoListInteractor = createTodoListInteractor();
        // The to-do board is a BinderObject carrying the binder's own id, so new to-dos are
        // created in this binder.
        BinderObject todoBoard = new BinderObject();
        todoBoard.setObjectId(this.binder.getBinderId());
        this.todoListInteractor.init(todoBoard, null);
        // Only constructed here. Registering the listener and loading the binder wait for
        // onViewCreate, so the callbacks have a view to update.
        this.binderInteractor = createBinderInteractor();
    }

    @Override
    public void onViewCreate(AddTodoView view) {
        super.onViewCreate(view);
        // The listener is registered before load is called, so the load result reaches it.
        this.binderInteractor.init(
                new BinderEventListener(this)
        );
        this.binderInteractor.load(this.binder, null);
    }

    @Override
    public void cleanup() {
        // Interactors are nulled after cleanup, so canWrite and BinderEventListener treat them as
        // gone instead of calling into released objects.
        super.cleanup();
        if (this.todoListInteractor != null) {
            this.todoListInteractor.cleanup();
            this.todoListInteractor = null;
        }

        if (this.binderInteractor != null) {
            this.binderInteractor.cleanup();
            this.binderInteractor = null;
        }
    }

    @Override
    public boolean canWrite() {
        // Before initialize or after cleanup there is no interactor, and writing is reported as
        // not allowed.
        if (this.binderInteractor != null) {
            return this.binderInteractor.canWrite();
        }
        return false;
    }

    @Override
    public void addTodo(String name, final String comment, final boolean starred, final long dueDate,
                        final UserObject owner, final long remindAt, List<String> owners) {
        Log.i(LOG_TAG, "addTodo called with: name = {}", name);
        showProgress();

        // This count stands for the create call itself. It is held until finishIfIdle runs at the
        // end of onCompleted.
        pendingRequests.incrementAndGet();

        // The to-do is created with only the name and the owner list. The other fields are sent
        // from onCompleted, through a profile interactor initialised with the created to-do.
        this.todoListInteractor.createTodo(name, null, owners, new Interactor.Callback<BinderTodo>() {

            @Override
            public void onCompleted(BinderTodo response) {
                Log.i(LOG_TAG, "onCompleted called with: response = {}", response);

                todoProfileInteractor = new TodoProfileInteractorImpl();
                todoProfileInteractor.init(response, null);

                // Each helper below increments pendingRequests only for a field that is set, and
                // does so before sending its request.
                updateNote(comment);

                setFlagged(starred);

                setDueDate(dueDate);

                setReminder(remindAt);

                assignOwner(owner);

                // Releases the count taken for the create call. Holding it until now keeps a
                // detail request that completes quickly from bringing the count to zero and
                // closing the view while other requests are still being sent. Example: with a note
                // and a due date set, the count goes 1, then 2, then 3. This call leaves 2, and
                // the two callbacks bring it to 1 and then 0, which closes the view. With no
                // details set, the count drops from 1 to 0 here and the view closes at once.
                finishIfIdle();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(LOG_TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);

                // A failed create releases its count and leaves the view open showing the error.
                // No detail requests were sent.
                pendingRequests.decrementAndGet();
                hideProgress();
                showError(message);
            }
        });
    }

    private void updateNote(String note) {
        // An empty note sends no request and takes no count.
        if (!TextUtils.isEmpty(note)) {
            pendingRequests.incrementAndGet();
            // A failure counts the same as a success. The view still closes, and no error is shown
            // for a detail that did not save.
            todoProfileInteractor.updateNote(note, true, new Interactor.Callback<Void>() {

                @Override
                public void onCompleted(Void response) {
                    finishIfIdle();
                }

                @Override
                public void onError(int errorCode, String message) {
                    finishIfIdle();
                }
            });
        }
    }

    private void setFlagged(boolean starred) {
        // Only true is ever sent, so an unstarred to-do makes no flag request.
        if (starred) {
            pendingRequests.incrementAndGet();

            todoProfileInteractor.markFlagged(starred, new Interactor.Callback<Void>() {

                @Override
                public void onCompleted(Void response) {
                    finishIfIdle();
                }

                @Override
                public void onError(int errorCode, String message) {
                    finishIfIdle();
                }
            });
        }
    }

    private void setDueDate(long dueDate) {
        // Zero or a negative value means no due date was chosen, and no request is sent.
        if (dueDate > 0l) {
            pendingRequests.incrementAndGet();
            todoProfileInteractor.setDueDate(dueDate, true, new Interactor.Callback<Void>() {

                @Override
                public void onCompleted(Void response) {
                    finishIfIdle();
                }

                @Override
                public void onError(int errorCode, String message) {
                    finishIfIdle();
                }
            });
        }
    }

    private void setReminder(long remindAt) {
        // Zero or a negative value means no reminder was chosen, and no request is sent.
        if (remindAt > 0l) {
            pendingRequests.incrementAndGet();
            todoProfileInteractor.setReminderMe(remindAt, new Interactor.Callback<Void>() {

                @Override
                public void onCompleted(Void response) {
                    finishIfIdle();
                }

                @Override
                public void onError(int errorCode, String message) {
                    finishIfIdle();
                }
            });
        }
    }

    private void assignOwner(UserObject owner) {
        // A null owner leaves the to-do unassigned and takes no count.
        if (owner != null) {
            pendingRequests.incrementAndGet();
            todoProfileInteractor.assignTo(owner, true, new Interactor.Callback<Void>() {

                @Override
                public void onCompleted(Void response) {
                    finishIfIdle();
                }

                @Override
                public void onError(int errorCode, String message) {
                    finishIfIdle();
                }
            });
        }
    }

    private void finishIfIdle() {
        // If no view is attached, both hiding the progress and closing are skipped, though the
        // count is still consumed.
        if (pendingRequests.decrementAndGet() <= 0) {
            if (mView != null) {
                mView.hideProgress();
                mView.onClose();
            }
        }
    }

    /**
     * Static nested class that holds the presenter explicitly. It reads the presenter's fields on
     * each callback, so it sees binderInteractor become null after cleanup.
     */
    static class BinderEventListener implements BinderInteractor.OnBinderCallback {

        final AddTodoPresenterImpl presenter;

        BinderEventListener(AddTodoPresenterImpl presenter) {
            this.presenter = presenter;
        }

        @Override
        public void onBinderLoadSuccess(boolean isLazy) {
            // The member subscription and the bot fetch start only after the binder has loaded,
            // and not at all if cleanup already ran.
            if (this.presenter.binderInteractor != null) {
                this.presenter.binderInteractor.subscribeMembers(
                        new MembersListener(this)
                );
                this.presenter.binderInteractor.fetchBots(
                        new BotsListener(this)
                );
            }
            // Refreshes the view now that the loaded binder can answer canWrite.
            if (this.presenter.mView != null) {
                this.presenter.mView.updateViews();
            }
        }

        @Override
        public void onBinderLoadFailed(int errCode, String error) {
            // do nothing so far
        }

        @Override
        public void onBinderUpToDateFailed(int errCode, String error) {
            // do nothing so far
        }

        @Override
        public void onBinderUpToDate() {
            // do nothing so far
        }

        @Override
        public void onBinderMembersCreated(List<BinderMember> members) {
            // do nothing so far
        }

        @Override
        public void onBinderMembersUpdated(List<BinderMember> members) {
            if (this.presenter.mView != null) {
                // A membership change can change the user's role, so the view re-checks whether
                // writing is allowed.
                this.presenter.mView.updateViewsAfterRoleChange();
            }
        }

        @Override
        public void onBinderMembersDeleted(List<BinderMember> members) {
            // do nothing so far
        }

        @Override
        public void onBinderThumbnailUpdated() {
            // do nothing so far
        }

        @Override
        public void onBinderUpdated() {
            // do nothing so far
        }

        @Override
        public void onBinderDeleted() {
            // do nothing so far
        }

        @Override
        public void onBinderMemberTyping(BinderMember member, long time) {
            // do nothing so far
        }

        @Override
        public void onUserEnterBinder(BinderInteractor.ReadStatus status) {
            // do nothing so far
        }

        @Override
        public void onBinderLoadError(int errCode, String error) {
            // do nothing so far
        }

        @Override
        public void onBinderRoutingStatusUpdated() {
        }

        @Override
        public void onBinderRSVPUpdated() {
        }
    }

    /**
     * Delivers the subscribed member list to an attached view. It reaches the presenter through
     * the parent listener and ignores errors.
     */
    static class MembersListener implements Interactor.Callback<List<BinderMember>> {
        final BinderEventListener listener;

        MembersListener(BinderEventListener parent) {
            listener = parent;
        }

        @Override
        public void onCompleted(List<BinderMember> response) {
            if (null != listener.presenter.mView) {
                listener.presenter.mView.reloadBinderMembers(response);
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            // do nothing so far
        }
    }

    /**
     * Delivers the fetched bot list to an attached view, reaching the presenter through the parent
     * listener and ignoring errors.
     */
    static class BotsListener implements Interactor.Callback<List<Bot>> {
        final BinderEventListener listener;

        BotsListener(BinderEventListener parent) {
            listener = parent;
        }

        @Override
        public void onCompleted(List<Bot> response) {
            if (null != listener.presenter.mView) {
                listener.presenter.mView.reloadBots(response);
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            // do nothing so far
        }
    }
}
