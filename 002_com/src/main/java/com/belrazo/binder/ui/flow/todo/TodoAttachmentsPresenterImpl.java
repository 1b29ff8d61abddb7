/*
 * Loads and keeps current the attachment list of either a to-do or a flow, and deletes attachments
 * on request. initialize picks which of the two it serves and sets up the matching interactor, and
 * onViewCreate triggers the first fetch. Each fetch subscribes through the interactor, drops
 * references whose original file is deleted, and hands the rest to the view. Every attachment
 * create, update or delete callback, and certain bus events, repeat the whole fetch instead of
 * patching the list. cleanup releases both interactors and unregisters from the two event buses
 * joined in initialize.
 */
package com.belrazo.binder.ui.flow.todo;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.model.interactor.BinderFlowInteractor;
import com.belrazo.binder.model.interactor.BinderFlowInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.binder.model.interactor.TodoProfileInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.eventbus.CoreBusProvider;
import com.belrazo.binder.ui.eventbus.CoreEvent;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class TodoAttachmentsPresenterImpl extends MvpPresenterBase<TodoAttachmentsView, AbsTodo> implements TodoProfileInteractor.OnTodoProfileCallback, BinderFlowInteractor.OnBinderFlowCallback {
    private static final String TAG = TodoAttachmentsPresenterImpl.class.getSimpleName();

    private TodoProfileInteractor todoInteractor;
    private BinderTodo todo;
    private BinderFlow flow;
    private BinderFlowInteractor flowInteractor;

    /**
     * A flow takes precedence. Without one the to-do path runs, which does nothing if no to-do
     * interactor exists.
     */
    private void refreshAttachments() {
        if (flow != null) {
            fetchFlowAttachments();
        } else {
            fetchTodoAttachments();
        }
    }

    private void fetchTodoAttachments() {
        if (todoInteractor != null) {
            // Each completion rebuilds the list from scratch, so the view receives a new list
            // every time; null or empty input gives an empty list.
            todoInteractor.subscribeReferences(new Interactor.Callback<List<BinderReference>>() {
                @Override
                public void onCompleted(List<BinderReference> attachments) {
                    Log.i(TAG, "fetchTodoAttachments: success, attachments = {}", attachments);
                    List<EntityBase> finalAttachments = new ArrayList<>();
                    if (attachments != null && !attachments.isEmpty()) {
                        for (BinderReference ref : attachments) {
                            // References whose source file is gone are hidden; for example, three
                            // references with one deleted original show two rows.
                            if (!ref.isOriginalFileDeleted()) {
                                finalAttachments.add(ref);
                            }
                        }
                    }
                    // The view may be gone by the time the callback arrives, and the result is
                    // then discarded.
                    if (mView != null) {
                        mView.showAttachmentList(finalAttachments);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    // Errors are only logged, so the view keeps showing whatever it had.
                    Log.e(TAG, "fetchTodoAttachments: errorCode = {}, message = {}", errorCode, message);
                }
            });

        }
    }

    private void fetchFlowAttachments() {
        if (flowInteractor != null) {
            flowInteractor.subscribeReferences(new Interactor.Callback<List<FlowReference>>() {
                @Override
                public void onCompleted(List<FlowReference> attachments) {
                    Log.i(TAG, "fetchFlowAttachments: success");
                    List<EntityBase> finalAttachments = new ArrayList<>();
                    if (attachments != null && !attachments.isEmpty()) {
                        for (FlowReference ref : attachments) {
                            if (!ref.isOriginalFileDeleted()) {
                                finalAttachments.add(ref);
                            }
                        }
                    }
                    if (mView != null) {
                        mView.showAttachmentList(finalAttachments);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "fetchFlowAttachments: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Cleans up any previous interactor before replacing it, then binds the new one to the to-do
     * with this presenter as the callback.
     */
    private void resetTodoInteractor() {
        if (todoInteractor != null) {
            todoInteractor.cleanup();
        }
        todoInteractor = createTodoInteractor();
        todoInteractor.init(todo, this);
    }

    private void resetFlowInteractor() {
        flowInteractor = createFlowInteractor();
        // Binds the flow with this presenter as the callback; the remaining arguments are left
        // null.
        flowInteractor.init(flow, this, null, null, null);
    }

    @Override
    public void initialize(AbsTodo data) {
        // The detour through Object lets the flow check compile whatever the declared relation of
        // the types. Data that is neither type leaves both interactors unset.
        if ((Object) data instanceof BinderFlow) {
            flow = (BinderFlow) (Object) data;
            resetFlowInteractor();
        } else if (data instanceof BinderTodo) {
            todo = (BinderTodo) data;
            resetTodoInteractor();
        }

        // Both registrations must be undone by cleanup, which unregisters this same instance.
        BusProvider.getInstance().register(this);
        CoreBusProvider.getInstance().register(this);
    }

    @Override
    public void onViewCreate(TodoAttachmentsView view) {
        super.onViewCreate(view);
        // The first fetch waits until a view is attached, so the result has somewhere to go.
        refreshAttachments();
    }

    @Override
    public void onBinderFlowUpdated() {

    }

    @Override
    public void onBinderFlowDeleted() {

    }

    @Override
    public void onFlowAttachmentsCreated(List<FlowReference> attachments) {
        // Flow attachment changes re-run the full fetch instead of applying the delivered list.
        refreshAttachments();
    }

    @Override
    public void onFlowAttachmentsUpdated(List<FlowReference> attachments) {
        refreshAttachments();
    }

    @Override
    public void onFlowAttachmentsDeleted(List<FlowReference> attachments) {
        refreshAttachments();
    }

    @Override
    public void onFlowTodoUpdated() {

    }

    @Override
    public void cleanup() {
        // Nulls both interactors, so later refreshes or deletes do nothing.
        super.cleanup();
        if (todoInteractor != null) {
            todoInteractor.cleanup();
            todoInteractor = null;
        }

        if (flowInteractor != null) {
            flowInteractor.cleanup();
            flowInteractor = null;
        }

        BusProvider.getInstance().unregister(this);
        CoreBusProvider.getInstance().unregister(this);
    }

    /**
     * Dispatches only when both the matching interactor exists and the entity has the matching
     * type; a flow reference with only a to-do interactor, or the reverse, does nothing. Success
     * needs no handling here; the list refreshes only when a deletion callback or bus event
     * arrives.
     */
    public void deleteAttachment(EntityBase entity) {
        Log.i(TAG, "deleteAttachment: entity={}", entity);
        if (flowInteractor != null && entity instanceof FlowReference) {
            flowInteractor.deleteReference((FlowReference) entity, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteAttachment: errorCode={}, message={}", errorCode, message);
                }
            });
        } else if (todoInteractor != null && entity instanceof BinderReference) {
            todoInteractor.deleteReference((BinderReference) entity, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteAttachment: errorCode={}, message={}", errorCode, message);
                }
            });
        }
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

    @Override
    public void onActivitiesCreated(List<BinderFeed> feeds) {

    }

    @Override
    public void onActivitiesUpdated(List<BinderFeed> feeds) {

    }

    @Override
    public void onActivitiesDeleted(List<BinderFeed> feeds) {

    }

    @Override
    public void onAttachmentsCreated(List<BinderReference> attachments) {
        // To-do reference changes likewise trigger a full refetch.
        refreshAttachments();
    }

    @Override
    public void onAttachmentsUpdated(List<BinderReference> attachments) {
        refreshAttachments();
    }

    @Override
    public void onAttachmentsDeleted(List<BinderReference> attachments) {
        refreshAttachments();
    }

    @Override
    public void onTodoUpdated() {

    }

    @Override
    public void onTodoDeleted() {

    }

    @Override
    public void onTodoReminderUpdated() {

    }

    /**
     * Package-private factory, so a subclass in the same package can supply another interactor.
     */
    TodoProfileInteractor createTodoInteractor() {
        return new TodoProfileInteractorImpl();
    }

    BinderFlowInteractor createFlowInteractor() {
        return new BinderFlowInteractorImpl();
    }

    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        // Only the flow-attachment-delete action refetches; other action ids are ignored.
        switch (event.getId()) {
            case ActionEvent.ACTION_FLOW_ATTACHMENT_DELETE:
                refreshAttachments();
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(CoreEvent evt) {
        // Only core event 507 triggers a refetch; every other id is ignored.
        switch (evt.getId()) {
            case 507: {
                refreshAttachments();
            } break;
        }
    }
}
