/*
 * Keeps the tracking list screen in sync with the user's flows and runs the actions a user takes
 * on a list row. reload subscribes through the user-flows interactor, drops any flow recorded as
 * deleted by a bus event, hands the list to the view and stores the newest update time as a
 * highlights timestamp. Live created and updated callbacks compare a flow's update time against
 * that timestamp to decide whether the new-activities banner shows. Row actions build short-lived
 * interactors that are cleaned up in their own callbacks. initialize must run before onViewCreate,
 * because reload uses the interactor it creates, and cleanup releases everything and unregisters
 * from the event bus.
 */
package com.belrazo.binder.ui.trackinglist;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.BinderFlowInteractor;
import com.belrazo.binder.model.interactor.BinderFlowInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MxTag;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.binder.model.interactor.TodoProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserFlowsInteractor;
import com.belrazo.binder.model.interactor.UserFlowsInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.trackinglist.TrackingListProvider;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Presenter for TrackingListView with no start arguments; it also receives the user-flow change
 * callbacks and answers binder lookups for the list.
 */
public class TrackingListPresenterImpl extends MvpPresenterBase<TrackingListView, Void>
        implements UserFlowsInteractor.OnUserFlowCallback, TrackingListProvider {

    private static final String TAG = TrackingListPresenterImpl.class.getSimpleName();

    /**
     * Long-lived interactors built in initialize and released and nulled in cleanup; the
     * per-action interactors below are separate objects that each action creates and cleans up
     * itself.
     */
    private UserFlowsInteractor userFlowsInteractor;
    private UserBindersInteractor userBindersInteractor;

    /**
     * Flows reported deleted through the event bus; reload removes matching entries from each
     * fresh list until cleanup clears it.
     */
    private List<BinderFlow> deletedFlows = new ArrayList<>();
    /**
     * Newest updated time seen in the last reload, 0 until then; the highlights checks use the
     * larger of this and the stored tag value.
     */
    private long highlightsAccessTime = 0;

    /**
     * Creates the interactors and registers for bus events; init(this) makes this presenter the
     * receiver of the onUserFlows* callbacks.
     */
    @Override
    public void initialize(Void args) {
        userFlowsInteractor = new UserFlowsInteractorImpl();
        userFlowsInteractor.init(this);

        userBindersInteractor = new UserBindersInteractorImpl();

        // Registration is what lets the Otto bus deliver ActionEvent to processEvent; cleanup
        // undoes it.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onViewCreate(TrackingListView view) {
        super.onViewCreate(view);

        reload();
    }

    /**
     * Shows progress and subscribes for the current user flows; both outcomes clear the progress
     * and pull-to-refresh indicators, and neither touches the view if it has been detached.
     */
    public void reload() {
        mView.showProgress();

        userFlowsInteractor.subscribe(new Interactor.Callback<List<UserFlow>>() {
            @Override
            public void onCompleted(List<UserFlow> flows) {
                onSuccess(flows);
            }

            // Order matters: deleted flows are filtered out of the list before the view receives
            // it, and the access time is recorded afterwards from the same list.
            public void onSuccess(List<UserFlow> flows) {
                if (mView != null) {
                    mView.hideProgress();
                    mView.hideRefreshIndicator();
                    // The return value is unused because removal happens in place on the list
                    // object that setListItems then receives.
                    removeDeletedUserFlows(flows);
                    mView.setListItems(flows);
                    // This sorts the list in place, newest first, after the view has already been
                    // given it.
                    updateHighlightsAccessTime(flows);
                }
            }

            // Errors are not reported to the user; only the indicators are hidden.
            @Override
            public void onError(int errorCode, String message) {
                if (mView != null) {
                    mView.hideProgress();
                    mView.hideRefreshIndicator();
                }
            }
        });
    }

    /**
     * Removes, in place, each user flow whose flow id and binder id both match a recorded deleted
     * flow's id and object id, and returns the same list; it expects a non-null list since its
     * size is logged first.
     */
    private List<UserFlow> removeDeletedUserFlows(List<UserFlow> userFlows) {
        Log.i(TAG, "Before removeDeletedUserFlow userFlows.size() = {} ", userFlows.size());
        if (deletedFlows == null || deletedFlows.isEmpty()) {
            Log.i(TAG, "mDeleteFlows is null. After removeDeletedUserFlow userFlows.size() = {} ", userFlows.size());
            return userFlows;
        }
        if (userFlows != null) {
            // An explicit Iterator is used so i.remove() can drop entries while walking the list
            // without a ConcurrentModificationException.
            for (final Iterator<UserFlow> i = userFlows.iterator(); i.hasNext(); ) {
                final UserFlow flow = i.next();
                if (flow.getFlow() != null) {
                    for (BinderFlow deleteFlow : deletedFlows) {
                        // Both ids must match, so a flow with the same id in another binder is
                        // kept; break stops after the first match because the entry is already
                        // removed.
                        if (flow.getFlow().getId().equals(deleteFlow.getId())
                                && flow.getFlow().getBinderId().equals(deleteFlow.getObjectId())) {
                            i.remove();
                            break;
                        }
                    }
                }
            }
        }
        Log.i(TAG, "After removeDeletedUserFlow userFlows.size() = {} ", userFlows.size());
        return userFlows;
    }

    @Subscribe
    public void processEvent(ActionEvent event) {
        switch (event.getId()) {
            case ActionEvent.ACTION_TODO_CLOSED: // todo completed
                if (mView != null) {
                    mView.onTodoCompleted((BinderTodo) event.getTag());
                }
                break;
            // The deleted flow is recorded only while a view is attached, so a deletion that
            // arrives with no view is not filtered from the next reload.
            case ActionEvent.ACTION_FLOW_DELETED: // flow deleted
                if (mView != null) {
                    BinderFlow todoFlow = (BinderFlow) event.getSource();
                    // A null source is skipped so the filter loop never dereferences a null
                    // BinderFlow.
                    if (deletedFlows != null && todoFlow != null) {
                        deletedFlows.add(todoFlow);
                    }
                    mView.showFlowDeletedAlert();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onViewDestroy() {
        super.onViewDestroy();
    }

    /**
     * Releases both long-lived interactors and nulls them, so later actions that check for null
     * skip their work instead of using a cleaned-up interactor.
     */
    @Override
    public void cleanup() {
        super.cleanup();

        if (userBindersInteractor != null) {
            userBindersInteractor.cleanup();
            userBindersInteractor = null;
        }

        if (userFlowsInteractor != null) {
            userFlowsInteractor.cleanup();
            userFlowsInteractor = null;
        }
        // Clearing here means flows deleted in this session are no longer filtered if the
        // presenter is initialized again.
        deletedFlows.clear();

        // Without unregistering, the bus would keep a reference to this presenter and keep calling
        // processEvent.
        BusProvider.getInstance().unregister(this);
    }

    //////////////////////////////////////////////////////////////////////////////
    // implements UserFlowsInteractor.OnUserFlowCallback

    @Override
    public void onUserFlowsCreated(List<UserFlow> flows) {
        // Pushes newly created flows to the view, then uses only the first flow of the batch to
        // decide whether the new-activities banner shows.
        Log.i(TAG, "onUserFlowsCreated: flows={}", flows);

        if (mView != null) {
            mView.notifyUserFlowsCreated(flows);
        }

        // check the flow is previous updated or not
        if (flows != null && !flows.isEmpty()) {
            checkHighlightsTag(flows.get(0));
        }
    }

    /**
     * Pushes updated flows to the view, then checks the first flow of the batch, counting only
     * activity by someone other than the current user.
     */
    @Override
    public void onUserFlowsUpdated(List<UserFlow> flows) {
        Log.i(TAG, "onUserFlowsUpdated: flows={}", flows);

        if (mView != null) {
            mView.notifyUserFlowsUpdated(flows);
        }

        // check the update activity is from me or not
        if (flows != null && !flows.isEmpty()) {
            checkHighlightsTagForActivity(flows.get(0));
        }
    }

    /**
     * Server-side deletions are passed with false, whereas a dismissal made from this screen uses
     * true in deleteUserFlow.
     */
    @Override
    public void onUserFlowsDeleted(List<UserFlow> flows) {
        Log.i(TAG, "onUserFlowsDeleted: flows={}", flows);

        if (mView != null) {
            mView.notifyUserFlowsRemoved(flows, false);
        }
    }

    /**
     * Dismissing a bookmarked flow first clears its bookmark, then removes the flow from the
     * user's tracking list.
     */
    public void dismiss(UserFlow userFlow) {
        Log.i(TAG, "dismiss: userFlow={}", userFlow);
        if (userFlow != null) {
            BinderFlow flow = userFlow.getFlow();
            // The un-bookmark call has no callback, so its outcome is neither awaited nor reported
            // and the dismissal proceeds right away.
            if (flow != null && flow.isBookmarked()) {
                // un-bookmarked
                final BinderFlowInteractor interactor = new BinderFlowInteractorImpl();
                interactor.init(flow, null, null, null, null);
                interactor.setBookmarked(false, null);
            }
            // Runs whether or not the flow was bookmarked or had a BinderFlow at all.
            deleteUserFlow(userFlow);
        }
    }

    /**
     * Does nothing once cleanup has nulled the interactor; on success the view is told to remove
     * this single row, on failure the error message is shown.
     */
    private void deleteUserFlow(final UserFlow userFlow) {
        if (userFlowsInteractor != null) {
            if (mView != null) {
                mView.showProgress();
            }
            // The final userFlow is captured so the success path can name exactly the row that was
            // dismissed.
            userFlowsInteractor.dismiss(userFlow, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    onSuccess(aVoid);
                }

                public void onSuccess(Void aVoid) {
                    hideProgress();
                    if (mView != null) {
                        mView.notifyUserFlowsRemoved(Arrays.asList(userFlow), true);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideProgress();
                    showError(message);
                }
            });
        }
    }

    /**
     * Flips the bookmark to the opposite of the flow's current isBookmarked value; the base-class
     * callback only hides progress, so the row is expected to change through the
     * onUserFlowsUpdated callback.
     */
    public void toggleBookmark(UserFlow userFlow) {
        Log.i(TAG, "toggleBookmark: userFlow={}", userFlow);
        if (userFlow != null) {
            BinderFlow flow = userFlow.getFlow();
            if (flow != null) {
                if (mView != null) {
                    mView.showProgress();
                }
                BinderFlowInteractor interactor = new BinderFlowInteractorImpl();
                interactor.init(flow, null, null, null, null);
                // Example: a bookmarked flow sends setBookmarked(false), an unbookmarked one
                // setBookmarked(true).
                interactor.setBookmarked(!flow.isBookmarked(), super.getCallbackWithHideProgressOnly(Void.class, TAG));
            }
        }
    }

    /**
     * Only opens the picker; the chosen date comes back through setDueDate with the same
     * BinderFlow.
     */
    public void selectDueDate(UserFlow userFlow) {
        Log.i(TAG, "selectDueDate: userFlow={}", userFlow);
        if (userFlow != null) {
            BinderFlow flow = userFlow.getFlow();
            if (flow != null) {
                if (mView != null) {
                    mView.showDatePicker(flow);
                }
            }
        }
    }

    /**
     * dueDate is passed through unchanged as milliseconds; the result only hides the progress
     * indicator.
     */
    public void setDueDate(BinderFlow flow, long dueDate) {
        Log.i(TAG, "setDueDate: binderFlow={}, timeInMillis={}", flow, dueDate);
        if (flow != null) {
            if (mView != null) {
                mView.showProgress();
            }
            final BinderFlowInteractor interactor = new BinderFlowInteractorImpl();
            interactor.init(flow, null, null, null, null);
            interactor.setDueDate(dueDate, super.getCallbackWithHideProgressOnly(Void.class, TAG));
        }
    }

    public void setTodoPriority(BinderFlow flow, boolean priority) {
        Log.i(TAG, "setTodoPriority: binderFlow={}, highPriority={}", flow, priority);
        if (flow != null) {
            if (mView != null) {
                mView.showProgress();
            }
            TodoProfileInteractor interactor = new TodoProfileInteractorImpl();
            interactor.init((BinderTodo) flow.getBaseObject(), null);
            interactor.markFlagged(priority, getCallbackWithHideProgressOnly(Void.class, TAG));
        }
    }

    public void setTodoCompleted(BinderFlow flow, boolean completed) {
        Log.i(TAG, "setTodoCompleted: binderFlow={}, completed={}", flow, completed);
        if (flow != null) {
            if (mView != null) {
                mView.showProgress();
            }
            TodoProfileInteractor interactor = new TodoProfileInteractorImpl();
            interactor.init((BinderTodo) flow.getBaseObject(), null);
            interactor.markCompleted(completed, getCallbackWithHideProgressOnly(Void.class, TAG));
        }
    }

    /**
     * Declines a signature with a reason; the binder must load first, so the decline request is
     * sent only from the load-success callback, and every terminal path hides progress and cleans
     * up the interactor.
     */
    public void declineSign(BinderObject binderObject, final SignatureFile signatureFile, final String reason) {
        Log.i(TAG, "declineSign: binderObject={}, signatureFile={}, reason={}", binderObject, signatureFile, reason);
        if (binderObject != null && signatureFile != null) {
            showProgress();
            final BinderInteractor interactor = new BinderInteractorImpl();
            // Only the load outcomes matter here; the other binder notifications are left empty.
            interactor.init(new BinderInteractor.OnBinderCallback() {

                @Override
                public void onBinderLoadSuccess(boolean upToDate) {
                    // signatureFile and reason are final so this callback, which runs after the
                    // binder loads, can still use them.
                    interactor.declineSignatureFile(signatureFile, reason, new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void aVoid) {
                            onSuccess(aVoid);
                        }

                        public void onSuccess(Void aVoid) {
                            Log.i(TAG, "declineSign - onCompleted() called with: response = {}", aVoid);
                            hideProgress();
                            if(null != interactor) {
                                interactor.cleanup();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "declineSign - onError() called with: errorCode = {}, message = {}", errorCode,
                                    message);
                            hideProgress();
                            if (mView != null) {
                                // Only this exact code and message pair is read as the file having
                                // been deleted; any other failure shows the generic error.
                                if (400 == errorCode && "item object not found".equals(message)) {
                                    mView.showFileWasDeletedError();
                                } else {
                                    mView.showGenericError();
                                }
                            }
                            if(null != interactor) {
                                interactor.cleanup();
                            }
                        }
                    });
                }

                // A binder that fails to load means the decline is never sent; the user sees the
                // generic error.
                @Override
                public void onBinderLoadFailed(int i, String s) {
                    hideProgress();
                    if (mView != null) {
                        mView.showGenericError();
                    }
                    if (null != interactor) {
                        interactor.cleanup();
                    }
                }

                // The error and failed outcomes are handled the same way by forwarding here.
                @Override
                public void onBinderLoadError(int errorCode, String message) {
                    onBinderLoadFailed(errorCode, message);
                }

                // Unlike checkAttachmentExist and checkFlowExist, the up-to-date notification does
                // not trigger the action here; only onBinderLoadSuccess sends the decline.
                @Override
                public void onBinderUpToDate() {
                }

                @Override
                public void onBinderUpToDateFailed(int i, String s) {
                }

                @Override
                public void onBinderMembersCreated(List<BinderMember> list) {
                }

                @Override
                public void onBinderMembersUpdated(List<BinderMember> list) {
                }

                @Override
                public void onBinderMembersDeleted(List<BinderMember> list) {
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
                public void onBinderMemberTyping(BinderMember binderMember, long l) {
                }

                @Override
                public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {
                }

                @Override
                public void onBinderRoutingStatusUpdated() {
                }

                @Override
                public void onBinderRSVPUpdated() {
                }
            });
            // The load starts only after the callback is installed, so no load outcome can arrive
            // before there is a handler for it.
            interactor.load(binderObject.getObjectId(), null);
        }
    }

    /**
     * Opens the checklist view for the row's flow; editable is passed through unchanged and
     * nothing happens when the row has no flow.
     */
    public void openChecklist(UserFlow userFlow, boolean editable) {
        Log.i(TAG, "openChecklist: userFlow={}", userFlow);
        if (userFlow != null) {
            BinderFlow flow = userFlow.getFlow();
            if (flow != null) {
                if (mView != null) {
                    mView.showChecklist(flow, editable);
                }
            }
        }
    }

    /**
     * Opens the binder that holds the flow, passing the flow so the view can show it; each missing
     * link from row to inner binder to user binder stops silently.
     */
    public void openBinder(UserFlow userFlow) {
        Log.i(TAG, "openBinder: userFlow={}", userFlow);
        if (userFlow != null) {
            BinderObject iBinder = userFlow.getInnerBinder();
            if (iBinder != null) {
                UserBinder userBinder = iBinder.getUserBinder();
                if (userBinder != null) {
                    if (mView != null) {
                        mView.openBinder(userBinder, userFlow.getFlow());
                    }
                }
            }
        }
    }

    /**
     * Unlike the other row actions the row is not null-checked here; the view receives it as given
     * and the choice comes back through assignTo.
     */
    public void selectAssignee(UserFlow userFlow) {
        Log.i(TAG, "selectAssignee: userFlow={}", userFlow);
        if (mView != null) {
            mView.showAssigneeList(userFlow);
        }
    }

    public void assignTo(BinderFlow flow, UserObject newAssignee) {
        Log.i(TAG, "assignTo: flow={}, newAssignee={}", flow, newAssignee);
        if (flow == null) {
            return;
        }

        EntityBase entityBase = flow.getBaseObject();
        if (entityBase instanceof BinderTodo) {
            boolean assigneeChanged = false;
            if (newAssignee == null && ((BinderTodo) entityBase).getAssignee() != null) {
                assigneeChanged = true;
            }
            if (newAssignee != null && !newAssignee.equals(((BinderTodo) entityBase).getAssignee())) {
                assigneeChanged = true;
            }
            TodoProfileInteractor interactor = new TodoProfileInteractorImpl();
            BinderTodo todo = new BinderTodo();
            todo.setId(entityBase.getId());
            todo.setObjectId(flow.getBinderId());
            interactor.init(todo, null);
            // Success and failure are only logged; the view gets no progress or error feedback
            // from this call.
            interactor.assignTo(newAssignee, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    onSuccess(aVoid);
                }

                public void onSuccess(Void done) {
                    Log.i(TAG, "assignTo: success");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "assignTo: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    public void setTodoRemindDate(UserFlow userFlow) {

    }

    /**
     * Checks that the binder and flow still exist before opening an item's attachment list; it
     * loads the binder by the row's binder id and continues on a completed load or an up-to-date
     * notice.
     */
    public void checkAttachmentExist(final BinderFeed item, final UserFlow userFlow) {
        if (mView != null) {
            mView.showProgress();
        }
        final BinderInteractor interactor = new BinderInteractorImpl();
        interactor.init(new BinderInteractor.OnBinderCallback() {

            // With upToDate false nothing further happens in this callback, so progress stays
            // visible and the interactor stays alive until another callback ends the check.
            @Override
            public void onBinderLoadSuccess(boolean upToDate) {
                // Example: a cached binder that is current reports true and goes straight to the
                // attachment check, which keeps the list from opening on stale data.
                if (upToDate) {
                    checkAttachmentExistAndOpen(userFlow, item);
                    interactor.cleanup();
                }
            }

            @Override
            public void onBinderLoadFailed(int i, String s) {
                if (mView != null) {
                    mView.hideProgress();
                }
                interactor.cleanup();
            }

            @Override
            public void onBinderLoadError(int i, String s) {
                if (mView != null) {
                    mView.hideProgress();
                }
                interactor.cleanup();
            }

            // The up-to-date path continues the same way as a successful load.
            @Override
            public void onBinderUpToDate() {
                checkAttachmentExistAndOpen(userFlow, item);
                interactor.cleanup();
            }

            @Override
            public void onBinderUpToDateFailed(int i, String s) {
                if (mView != null) {
                    mView.hideProgress();
                }
                interactor.cleanup();
            }

            @Override
            public void onBinderMembersCreated(List<BinderMember> list) {
            }

            @Override
            public void onBinderMembersUpdated(List<BinderMember> list) {
            }

            @Override
            public void onBinderMembersDeleted(List<BinderMember> list) {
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
            public void onBinderMemberTyping(BinderMember binderMember, long l) {
            }

            @Override
            public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {
            }

            @Override
            public void onBinderRoutingStatusUpdated() {
            }

            @Override
            public void onBinderRSVPUpdated() {
            }
        });
        // userFlow must be non-null, as its binder id is read here without a check.
        interactor.load(userFlow.getBinderId(), null);
    }

    private void checkAttachmentExistAndOpen(final UserFlow userFlow, final BinderFeed item) {
        final BinderFlowInteractor binderFlowInteractor = new BinderFlowInteractorImpl();
        BinderFlow binderFlow = new BinderFlow();
        binderFlow.setId(userFlow.getFlow().getId());
        binderFlow.setObjectId(userFlow.getBinderId());
        binderFlowInteractor.init(binderFlow, null, null, null, null);
        // The subscription error path only hides progress; it shows no alert, unlike
        // openFlowAfterCheck.
        binderFlowInteractor.subscribe(new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                onSuccess(aVoid);
            }

            public void onSuccess(Void aVoid) {
                binderFlowInteractor.subscribeReferences(new Interactor.Callback<List<FlowReference>>() {
                    @Override
                    public void onCompleted(List<FlowReference> flowReferences) {
                        onSuccess(flowReferences);
                    }

                    public void onSuccess(List<FlowReference> flowReferences) {
                    }

                    @Override
                    public void onError(int i, String s) {
                    }
                });

                // Progress is hidden before any branch, so every later return leaves the indicator
                // cleared.
                if (mView != null) {
                    mView.hideProgress();
                }
                // With no feed item there is nothing to open, so the check ends here.
                if (item == null) {
                    binderFlowInteractor.cleanup();
                    return;
                }
                BinderReference mReference = item.getTodoReference();
                if (mReference != null) {
                    BinderReference todoReference = new BinderReference();
                    todoReference.setId(mReference.getId());
                    todoReference.setObjectId(userFlow.getBinderId());
                    boolean todoAttachmentExist = (todoReference == null
                            || (!todoReference.isDeleted() && !todoReference.isOriginalFileDeleted()));
                    Log.i(TAG, "checkAttachmentExist: todo attachment deleted? {}",
                            !todoAttachmentExist);
                    if (!todoAttachmentExist) {
                        if (mView != null) {
                            mView.showAttachmentDeletedAlert();
                        }
                        return;
                    }
                }

                FlowReference flowRef = item.getFlowReference();
                if (flowRef != null) {
                    FlowReference flowReference = new FlowReference();
                    flowReference.setId(flowRef.getId());
                    flowReference.setObjectId(userFlow.getBinderId());
                    boolean flowAttachmentExist = (flowReference == null
                            || (!flowReference.isDeleted() && !flowReference.isOriginalFileDeleted()));
                    Log.i(TAG, "checkAttachmentExist: flow attachment deleted? {}",
                            !flowAttachmentExist);
                    if (!flowAttachmentExist) {
                        if (mView != null) {
                            mView.showAttachmentDeletedAlert();
                        }
                        return;
                    }
                }
                // Reached only when every present reference passed its deleted checks.
                if (mView != null) {
                    mView.openAttachmentList(item, userFlow);
                }
                binderFlowInteractor.cleanup();
            }

            @Override
            public void onError(int i, String s) {
                if (mView != null) {
                    mView.hideProgress();
                }
                binderFlowInteractor.cleanup();
            }
        });
    }

    /**
     * Looks up a user binder for the list; the AtomicReference lets the anonymous callback hand
     * its value back to this method.
     */
    @Override
    public UserBinder fetchUserBinder(String binderId) {
        // The holder starts empty, so an error, or a callback that has not run by the time
        // fetchUserBinder returns, leaves the result null.
        final AtomicReference<UserBinder> binder = new AtomicReference<>();
        userBindersInteractor.fetchUserBinder(binderId, new Interactor.Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                onSuccess(userBinder);
            }

            public void onSuccess(UserBinder userBinder) {
                binder.set(userBinder);
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
        // Read immediately after the call, so only a result delivered during fetchUserBinder
        // itself is returned.
        return binder.get();
    }

    /**
     * Same existence check as checkAttachmentExist, but on success opens the flow itself, passing
     * through whether the keyboard should show.
     */
    public void checkFlowExist(final UserFlow userFlow, final boolean isShowKeyboard) {
        if (mView != null) {
            mView.showProgress();
        }
        final BinderInteractor interactor = new BinderInteractorImpl();
        interactor.init(new BinderInteractor.OnBinderCallback() {
            // The boolean here is the same up-to-date flag as in checkAttachmentExist; false
            // leaves progress showing and the interactor alive.
            @Override
            public void onBinderLoadSuccess(boolean success) {
                if (success) {
                    openFlowAfterCheck(userFlow, isShowKeyboard);
                    interactor.cleanup();
                }
            }

            @Override
            public void onBinderLoadFailed(int i, String s) {
                if (mView != null) {
                    mView.hideProgress();
                }
                interactor.cleanup();
            }

            @Override
            public void onBinderLoadError(int i, String s) {
                if (mView != null) {
                    mView.hideProgress();
                }
                interactor.cleanup();
            }

            // An up-to-date binder is enough to move on to the flow check.
            @Override
            public void onBinderUpToDate() {
                openFlowAfterCheck(userFlow, isShowKeyboard);
                interactor.cleanup();
            }

            @Override
            public void onBinderUpToDateFailed(int i, String s) {
                if (mView != null) {
                    mView.hideProgress();
                }
                interactor.cleanup();
            }

            @Override
            public void onBinderMembersCreated(List<BinderMember> list) {
            }

            @Override
            public void onBinderMembersUpdated(List<BinderMember> list) {
            }

            @Override
            public void onBinderMembersDeleted(List<BinderMember> list) {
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
            public void onBinderMemberTyping(BinderMember binderMember, long l) {
            }

            @Override
            public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {
            }

            @Override
            public void onBinderRoutingStatusUpdated() {
            }

            @Override
            public void onBinderRSVPUpdated() {
            }
        });
        interactor.load(userFlow.getBinderId(), null);
    }

    /**
     * Subscribes to the flow identified by the row's flow id and binder id; the row must carry a
     * BinderFlow or getFlow().getId() throws.
     */
    private void openFlowAfterCheck(final UserFlow userFlow, final boolean isShowKeyboard) {
        final BinderFlowInteractor binderFlowInteractor = new BinderFlowInteractorImpl();
        BinderFlow binderFlow = new BinderFlow();
        binderFlow.setId(userFlow.getFlow().getId());
        binderFlow.setObjectId(userFlow.getBinderId());
        binderFlowInteractor.init(binderFlow, null, null, null, null);
        // A successful subscription opens the flow; the interactor is cleaned up on both outcomes.
        binderFlowInteractor.subscribe(new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                onSuccess(aVoid);
            }

            public void onSuccess(Void aVoid) {
                if (mView != null) {
                    mView.hideProgress();
                    mView.openFlow(userFlow, isShowKeyboard);
                }
                binderFlowInteractor.cleanup();
            }

            // Any subscription failure is shown as the flow having been deleted.
            @Override
            public void onError(int i, String s) {
                if (mView != null) {
                    mView.hideProgress();
                    mView.showFlowDeletedAlert();
                }
                binderFlowInteractor.cleanup();
            }
        });
    }

    /**
     * Records the newest updated time among the flows in memory and in the user's highlights tag,
     * so later change callbacks can tell new activity from seen activity.
     */
    private void updateHighlightsAccessTime(List<UserFlow> userFlows) {
        if (userFlows == null || userFlows.isEmpty()) {
            return;
        }

        // Sorting newest first puts the latest update at index 0; for updated times 100, 300 and
        // 200 the stored time is 300.
        Collections.sort(userFlows, flowUpdatedTimeComparator);
        long time =  userFlows.get(0).getUpdatedTime();
        highlightsAccessTime = time;
        Log.i(TAG, "updateHighlightsAccessTime time = {}", time);

        // The tag is created on first use and updated afterwards; both calls pass no callback, so
        // the write is not confirmed.
        MxTag tag = getHighlightsTag();
        if (tag == null) {
            MyProfileInteractorImpl.getInstance().createUserTag("highlights_access_timestamp", String.valueOf(time), null);
        } else {
            MyProfileInteractorImpl.getInstance().updateUserTag(tag, String.valueOf(time), null);
        }
    }

    /**
     * Linear search of the profile tags by key; returns the first match or null when none exists.
     */
    private MxTag getHighlightsTag() {
        MxTag highLightsTag = null;
        List<MxTag> tags = MyProfileInteractorImpl.getInstance().getTags();
        for (MxTag tag : tags) {
            if ("highlights_access_timestamp".equals(tag.getKey())) {
                highLightsTag = tag;
                break;
            }
        }
        return highLightsTag;
    }

    /**
     * Orders flows by updated time descending: a flow updated at 200 sorts before one at 100
     * because compare(100, 200) returns 1; equal times return 0.
     */
    private Comparator<UserFlow> flowUpdatedTimeComparator = new Comparator<UserFlow>() {
        @Override
        public int compare(UserFlow userFlow1, UserFlow userFlow2) {
            long createdTime1 = userFlow1.getUpdatedTime();
            long createdTime2 = userFlow2.getUpdatedTime();
            if (createdTime1 < createdTime2) {
                return 1;
            } else if (createdTime1 > createdTime2) {
                return -1;
            }
            return 0;
        }
    };

    /**
     * Decides whether the new-activities banner shows for a newly created flow, and tells the view
     * either way so the banner can also be hidden.
     */
    private void checkHighlightsTag(UserFlow userFlow) {
        MxTag highLightsTag = getHighlightsTag();

        boolean needShow = false;
        // With no stored tag at all, any new flow counts as unseen.
        if (highLightsTag == null) {
            needShow = true;
        } else {
            Log.i(TAG, "checkHighLightsTag time = {}, userFlow.getUpdatedTime() = {} ",
                    highLightsTag.getValue(),
                    userFlow.getUpdatedTime());
            // Uses the later of the in-memory and stored times; the tag value must parse as a long
            // or Long.valueOf throws. Example: in memory 500 and tag "300" give 500, so a flow
            // updated at 600 shows the banner and one at 450 does not.
            long checkHighlightsTime = highlightsAccessTime > Long.valueOf(highLightsTag.getValue()) ? highlightsAccessTime : Long.valueOf(highLightsTag.getValue());
            if (checkHighlightsTime < userFlow.getUpdatedTime()) {
                needShow = true;
            }
        }
        if (mView != null) {
            mView.showNewActivitiesLayout(needShow);
        }
    }

    /**
     * Like checkHighlightsTag, but for updated flows the banner also needs the latest activity to
     * be by another member.
     */
    private void checkHighlightsTagForActivity(UserFlow userFlow) {
        MxTag highLightsTag = getHighlightsTag();

        boolean needShow = false;
        if (highLightsTag == null) {
            needShow = true;
        } else {
            // The last entry of the activities list is taken as the latest activity, and its actor
            // as who made the change.
            BinderFlow flow = userFlow.getFlow();
            BinderMember created = null;
            if (flow != null) {
                List<BinderFeed> activities = flow.getActivities();
                if (activities != null && !activities.isEmpty()) {
                    created = activities.get(activities.size() - 1).getActor();
                }
            }

            Log.i(TAG, "checkHighLightsTag time = {}, userFlow.getUpdatedTime() = {} ",
                    highLightsTag.getValue(),
                    userFlow.getUpdatedTime());
            long checkHighlightsTime = highlightsAccessTime > Long.valueOf(highLightsTag.getValue()) ? highlightsAccessTime : Long.valueOf(highLightsTag.getValue());
            // All three must hold: the flow is newer than the check time, the actor is known and
            // the actor is not the current user, so a user's own edits never raise the banner.
            if (checkHighlightsTime < userFlow.getUpdatedTime() && created != null && !created.isMyself()) {
                needShow = true;
            }
        }

        if (mView != null) {
            mView.showNewActivitiesLayout(needShow);
        }

    }
}
