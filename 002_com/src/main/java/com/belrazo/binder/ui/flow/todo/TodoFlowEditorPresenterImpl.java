/*
 * Presenter for a to-do editor screen, given either a to-do or an item that belongs to one.
 * initialize registers on the event bus, asks the SDK which flow holds the item, picks the to-do,
 * builds a profile interactor and a flow interactor, and prepares a binder object for the item's
 * binder. onViewCreate fills the view from the to-do and flow, counts attachments, and loads the
 * binder so that member updates refresh write permission. The save and attachment methods pass
 * edits to the profile interactor, or to a flow interactor for due dates and flow references, and
 * return early once the to-do is completed or absent. Copy or move runs in two steps: copyOrMoveTo
 * asks the view for a target binder, then processEvent receives that binder from the bus and
 * starts the copy; cleanup releases the interactors and unregisters from the bus.
 */
package com.belrazo.binder.ui.flow.todo;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.BinderFlowInteractor;
import com.belrazo.binder.model.interactor.BinderFlowInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.binder.model.interactor.TodoProfileInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.StringUtils;

import java.util.List;
import java.util.UUID;

/**
 * Implementing OnTodoProfileCallback lets the profile interactor report to-do changes back to this
 * presenter; only onTodoDeleted acts on them, the rest are empty.
 */
public class TodoFlowEditorPresenterImpl extends MvpPresenterBase<TodoFlowEditorView,EntityBase> implements TodoProfileInteractor.OnTodoProfileCallback {
    /**
     * Package-private so that DeleteSourceCallback can log under the same tag.
     */
    final static String TAG = TodoFlowEditorPresenterImpl.class.getSimpleName();

    /**
     * Rebuilt by reloadProfileInteractor whenever a to-do is known; cleanup sets it to null, and
     * every use checks for null first.
     */
    TodoProfileInteractor profileInteractor;

    private BinderFlow flow;
    private BinderTodo todo;
    /**
     * Set once in initialize; its id is the item_id sent by fetchFlow and its concrete type
     * decides where getBinderId reads the binder id.
     */
    private EntityBase entity; //may todo or comment/page/... which belong to a todo
    private BinderFlowInteractor flowInteractor;

    protected BinderInteractor mBinderInteractor;
    protected BinderObject mBinderObject;

    /**
     * Recorded by copyOrMoveTo before the view is asked to pick a target binder; package-private
     * so code in this package can read it.
     */
    boolean isMove;

    private void reloadProfileInteractor() {
        if (profileInteractor != null) {
            profileInteractor.cleanup();
        }
        if (todo != null) {
            profileInteractor = createTodoProfileInteractor();
            profileInteractor.init(todo,this);
        }
    }

    /**
     * The flow may still be null here; the other four init arguments are always null from this
     * presenter.
     */
    private void initFlowInteractor() {
        flowInteractor = createFlowInteractor();
        flowInteractor.init(flow,null,null,null,null);
    }

    /**
     * Sends GET_FLOW_FROM_ITEMOBJECT with a random UUID request id, the binder id as object id and
     * the entity id as item_id, then reports the result to the optional callback.
     */
    private void fetchFlow(final Interactor.Callback<BinderFlow> callback) {
        Log.i(TAG, "fetchFlow: mBaseObject={}", entity);
        // Without an entity there is no item id to send, so the callback gets error 404 instead of
        // never being called.
        if (entity == null) {
            Log.w(TAG, "fetchFlow: no entity!");
            if (callback != null) {
                callback.onError(404, "no item object");
            }
            return;
        }

        JsonRequest request = new JsonRequest("GET_FLOW_FROM_ITEMOBJECT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(getBinderId());
        request.addDataItem("item_id", entity.getId());
        SdkFactory.getBinderSdk().sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String token) {
                Log.i(TAG, "fetchFlow: response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    // On success the callback receives null when the response has no data or an
                    // empty flow_id; otherwise it receives a BinderFlow carrying only that id and
                    // the binder id, e.g. flow_id "f1" gives a flow with id "f1".
                    BinderFlow flow = null;
                    if (datas != null) {
                        String flowId = datas.stringValueWithKey("flow_id");
                        if (!StringUtils.isEmpty(flowId)) {
                            flow = new BinderFlow();
                            flow.setId(flowId);
                            flow.setObjectId(getBinderId());
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(flow);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    private boolean isTodoOpen(){
        return todo != null && !todo.isCompleted();
    }

    /**
     * Only comments, pages, files and to-dos carry a binder id here; any other entity type, or no
     * entity, yields an empty string.
     */
    private String getBinderId(){
        if (entity != null) {
            if (BinderComment.class.isInstance(entity)) {
                return ((BinderComment)entity).getBinderId();
            } else if (BinderPage.class.isInstance(entity)) {
                return ((BinderPage)entity).getBinderId();
            } else if (BinderFile.class.isInstance(entity)) {
                return ((BinderFile)entity).getBinderId();
            } else if (BinderTodo.class.isInstance(entity)) {
                return ((BinderTodo)entity).getBinderId();
            }
        }
        return "";
    }

    /**
     * initialize the presenter
     * @param data the to-do, or an item which belongs to a to-do
     */
    @Override
    public void initialize(EntityBase data) {
        // Registration happens before the null check, so even a null data argument leaves the
        // presenter on the bus until cleanup unregisters it.
        BusProvider.getInstance().register(this);
        if(data == null)
            return;
        Log.i(TAG, "initialize: data={}", data);
        entity = data;

        // Errors are ignored and leave flow unset; flow is assigned only when this callback runs.
        fetchFlow(new Interactor.Callback<BinderFlow>() {
            @Override
            public void onCompleted(BinderFlow response) {
                flow = response;
            }

            @Override
            public void onError(int errorCode, String message) {}
        });

        // A to-do entity is used directly; any other item takes its to-do from the flow, and stays
        // null if flow is not set at this point.
        if (entity instanceof BinderTodo) {
            todo = (BinderTodo) entity;
        } else {
            todo = flow != null ? flow.getTodo() : null;
        }
        reloadProfileInteractor();
        initFlowInteractor();

        // The binder object carries just the binder id; canWrite and getBinderName read from it,
        // and onViewCreate loads the binder by this id.
        mBinderObject = new BinderObject();
        mBinderObject.setObjectId(getBinderId());
        mBinderInteractor = new BinderInteractorImpl();
    }

    @Override
    public void cleanup() {
        // The interactors are set to null after cleanup so later calls such as delete or save skip
        // them; unregistering matches the register call in initialize.
        super.cleanup();
        if (profileInteractor != null) {
            profileInteractor.cleanup();
            profileInteractor = null;
        }

        if (mBinderInteractor != null) {
            mBinderInteractor.cleanup();
            mBinderInteractor = null;
        }

        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onViewCreate(TodoFlowEditorView view) {
        super.onViewCreate(view);
        // With no to-do the fields are left unset, but the binder is still loaded below so member
        // updates can reach the view.
        if (todo == null) {
            Log.w(TAG, "onViewCreate: no base object");
        } else {
            String name = todo.getName();
            Log.i(TAG, "onViewCreate: name={}", name);
            if (StringUtils.isEmpty(name))
                mView.setTitle("");
            else
                mView.setTitle(name);

            String description = todo.getNote();
            Log.i(TAG, "onViewCreate: note={}", description);
            if (StringUtils.isEmpty(description))
                mView.setDescription("");
            else
                mView.setDescription(description);

            // The flow's due date wins, and 0 falls back to the to-do's: flow due date 0 and to-do
            // due date 5000 set 5000 on the view. No due date is set when the flow is unknown.
            if (flow != null) {
                long dueDate = flow.getDueDate();
                if (dueDate == 0) {
                    dueDate = todo.getDueDate();
                }
                Log.i(TAG, "onViewCreate: dueDate={}", dueDate);
                if (mView != null) {
                    mView.setDueDate(dueDate);
                }
            }

            boolean marked = todo.isMarked();
            Log.i(TAG, "onViewCreate: marked={}", marked);
            mView.setMarked(marked);

            selectAssignee(todo.getAssignee());

            long remindOn = todo.getReminderTime();
            Log.i(TAG, "onViewCreate: remindOn={}", remindOn);
            mView.setRemindOn(remindOn);

            // Captured as a final local so both branches of the asynchronous callback below can
            // count it.
            final List<BinderReference> attachments = todo.getReferences();

            // A second flow lookup feeds the attachment count: flow references plus to-do
            // references, e.g. 2 and 3 give 5; a null flow counts only the to-do's, and on error
            // only the to-do's are counted.
            fetchFlow(new Interactor.Callback<BinderFlow>(){
                @Override
                public void onCompleted(BinderFlow response) {
                    int attCount = 0;
                    List<?> refs = response != null ? response.getReferences() : null;
                    if (refs != null) {
                        attCount += refs.size();
                    }
                    if (attachments != null)
                        attCount += attachments.size();
                    if (mView != null) {
                        mView.setTotalAttachmentCount(attCount);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    int attCount = 0;
                    if (attachments != null)
                        attCount += attachments.size();
                    if (mView != null) {
                        mView.setTotalAttachmentCount(attCount);
                    }
                }
            });

            // canWrite returns true while no binder object exists, so editing stays enabled until
            // member updates say otherwise.
            mView.updateViewsAfterRoleChange(isTodoOpen(), canWrite());
        }

        // mBinderObject is null only when initialize got null data, in which case the binder
        // interactor is left uninitialised and never loaded.
        if (mBinderObject != null) {
            mBinderInteractor.init(new BinderInteractor.OnBinderCallback() {
                @Override
                public void onBinderLoadSuccess(boolean isFromCache) {
                    // Member subscription starts only after a successful load, so
                    // onBinderMembersUpdated fires only from then on.
                    mBinderInteractor.subscribeMembers(null);
                }

                @Override
                public void onBinderLoadFailed(int errorCode, String msg) {
                }

                @Override
                public void onBinderLoadError(int errorCode, String msg) {
                }

                @Override
                public void onBinderUpToDate() {
                }

                @Override
                public void onBinderUpToDateFailed(int errorCode, String description) {
                }

                @Override
                public void onBinderMembersCreated(List<BinderMember> list) {
                }

                @Override
                public void onBinderMembersUpdated(List<BinderMember> list) {
                    // Permission is re-read from the binder interactor on each member update and
                    // pushed to the view together with the current open state.
                    updateViewsAfterRoleChange(mBinderInteractor.canWrite());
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
                public void onBinderMemberTyping(BinderMember member, long seconds) {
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
            // Loads by the same binder id that getBinderId produced in initialize.
            mBinderInteractor.load(mBinderObject.getObjectId(), null);
        }
    }

    /**
     * Comment, activity and attachment notifications from the profile interactor do not refresh
     * this view.
     */
    @Override
    public void onCommentsCreated(List<BinderComment> comments){}
    @Override
    public void onCommentsUpdated(List<BinderComment> comments){}
    @Override
    public void onCommentsDeleted(List<BinderComment> comments){}
    @Override
    public void onActivitiesCreated(List<BinderFeed> activities){}
    @Override
    public void onActivitiesUpdated(List<BinderFeed> activities){}
    @Override
    public void onActivitiesDeleted(List<BinderFeed> activities){}
    @Override
    public void onAttachmentsCreated(List<BinderReference> atts){}
    @Override
    public void onAttachmentsUpdated(List<BinderReference> atts){}
    @Override
    public void onAttachmentsDeleted(List<BinderReference> atts){}
    @Override
    public void onTodoUpdated(){}
    /**
     * Closes the editor when the profile interactor reports the to-do deleted, as happens after
     * delete.
     */
    @Override
    public void onTodoDeleted(){
        if (mView != null)
            mView.closeView();
    }

    @Override
    public void onTodoReminderUpdated()
    {
    }

    /**
     * save to-do priority
     * @param priority true means priority is high, false means normal
     */
    public void savePriority(boolean priority) {
        Log.i(TAG, "savePriority: highPriority={}", priority);
        if (!isTodoOpen()) {
            Log.i(TAG, "saveTitle: the to-do is already completed!");
            return;
        }

        // The request is sent only when the flag differs from the to-do's current mark; the
        // outcome is only logged and the view is not updated here.
        if (profileInteractor != null && priority != todo.isMarked()) {
            profileInteractor.markFlagged(priority,new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "savePriority: success");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "savePriority: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Sends one update holding only the changed parts, with null for each unchanged part;
     * attachments travel only with a title change, and an empty title never counts as a change.
     */
    public void save(String title, List<String> attachments, String description) {
        Log.i(TAG, "save: newTitle={}, newDescription={}", title, description);
        if (!isTodoOpen()) {
            Log.i(TAG, "save: the to-do is already completed!");
            return;
        }
        if (this.todo == null) {
            Log.w(TAG, "save: no to-do object!");
            return;
        }

        boolean profileChanged = false;
        if (StringUtils.isNotEmpty(title) && !StringUtils.equals(title, this.todo.getName())) {
            profileChanged = true;
        }

        // Any difference counts, including a null or empty description against an existing note:
        // title "A" equal to the name with description "x" against note "y" sends update(null,
        // null, "x", -1L, ...).
        boolean descChanged = !StringUtils.equals(description, todo.getNote());

        if (profileInteractor != null) {
            profileInteractor.update(profileChanged ? title : null,
                    profileChanged ? attachments : null,
                    descChanged ? description : null,
                    -1L,
                    new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "save: success");
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            showError(message);
                        }
                    });
        }
    }

    public void saveDueDate(long timeInMillis) {
        Log.i(TAG, "saveDueDate: timeInMillis={}, mFlow={}", timeInMillis, flow);
        if (!isTodoOpen()) {
            Log.i(TAG, "saveDueDate: the to-do is already completed!");
            return;
        }

        // Uses a freshly built flow interactor, not the flowInteractor field, and sends only when
        // a flow is known and the time differs from the flow's due date.
        if (flow != null && timeInMillis != flow.getDueDate()) {
            BinderFlowInteractor interactor = new BinderFlowInteractorImpl();
            ((BinderFlowInteractorImpl)interactor).init(flow,null,null,null,null);
            interactor.setDueDate(timeInMillis, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "saveDueDate: success");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "saveDueDate: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    public void saveRemindOn(Long remindOn) {
        Log.i(TAG, "saveRemindOn: timeInMillis={}", remindOn);
        if (!isTodoOpen()) {
            Log.i(TAG, "saveRemindOn: the to-do is already completed!");
            return;
        }

        // Compared with the to-do's stored reminder time; the warning branch also runs when there
        // is no profile interactor.
        if (profileInteractor != null && remindOn != todo.getReminderTime()) {
            profileInteractor.setReminderMe(remindOn, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "saveRemindOn: success");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "saveRemindOn: errorCode={}, message={}", errorCode, message);
                }
            });
        } else {
            Log.w(TAG, "saveRemindOn: remind date is not changed!");
        }
    }

    /**
     * Requires an attached view, since mView is used without a null check. A BinderMember with an
     * empty id leaves the name unchanged; a team member shows the team name, any other user shows
     * the name, and null clears it.
     */
    public void selectAssignee(UserObject member) {
        Log.i(TAG, "selectAssignee: member={}", member);
        if(member instanceof BinderMember){
            if (!TextUtils.isEmpty(member.getId())) {
                BinderMember bm = (BinderMember)member;
                if (bm.isTeam()) {
                    mView.setAssigneeName(bm.getTeamName());
                } else {
                    mView.setAssigneeName(member.getName());
                }
            }
        }else if (member != null) {
            mView.setAssigneeName(member.getName());
        } else {
            mView.setAssigneeName("");
        }
    }

    /**
     * save to-do assign to
     * @param member new assignee
     */
    public void saveAssignee(UserObject member) {
        Log.i(TAG, "saveAssignee: newAssignee={}", member);
        if (!isTodoOpen()) {
            Log.i(TAG, "saveAssignee: the to-do is already completed!");
            return;
        }

        // Clearing an existing assignee counts as a change, two nulls do not, and a non-null
        // member is compared with equals.
        boolean changed =
                (member == null && todo.getAssignee() != null)
                        || (member != null && !member.equals(todo.getAssignee()));
        if (profileInteractor != null && changed) {
            profileInteractor.assignTo(member, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "saveAssignee: success");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "saveAssignee: errorCode={}, message={}", errorCode, message);
                }
            });
        } else {
            Log.i(TAG, "saveAssignee: assignee is not changed!");
        }
    }

    /**
     * copy or move to a target
     * @param isMove true this action is move, false this action is copy
     */
    public void copyOrMoveTo(boolean isMove) {
        // Only records the mode and asks the view for a target binder; the copy itself starts in
        // processEvent when the chosen binder arrives on the bus.
        Log.i(TAG, "copyOrMoveTo: isMove={}", isMove);
        this.isMove = isMove;
        if (mView != null) {
            mView.selectTargetBinder(isMove);
        }
    }

    /**
     * delete to-do
     */
    public void delete() {
        // Unlike the edits, deletion does not check isTodoOpen, so a completed to-do can still be
        // deleted; the view closes through onTodoDeleted if the interactor reports the deletion.
        Log.i(TAG, "delete");
        if (profileInteractor != null) {
            showProgress();
            profileInteractor.deleteTodo(getCallbackWithHideProgressOnly(Void.class, TAG));
        }
    }

    public void addAttachments(List<EntityBase> attachments)
    {
        Log.i(TAG, "addAttachments: addedAttachments={}", attachments);
        if (!isTodoOpen()) {
            Log.i(TAG, "saveTitle: the to-do is already completed!");
            return;
        }

        // The whole list goes to createReferences in a single call, and a failure is shown to the
        // user.
        if (profileInteractor != null) {
            profileInteractor.createReferences(attachments, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "onCompleted called with: response = {}", response);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                    showError(message);
                }
            });
        }
    }

    public void removeAttachments(List<EntityBase> attachments)
    {
        Log.i(TAG, "removeAttachments: removedAttachments={}", attachments);
        if (!isTodoOpen()) {
            Log.i(TAG, "removeAttachments: the to-do is already completed!");
            return;
        }

        // A null or empty list returns before any request is sent.
        if (attachments == null || attachments.isEmpty()) {
            return;
        }

        // Each attachment is deleted by its own request: to-do references through the profile
        // interactor, flow references through the flow interactor, and other types are skipped;
        // failures are only logged.
        for (EntityBase att: attachments) {
            if (BinderReference.class.isInstance(att)) {
                if (profileInteractor != null) {
                    profileInteractor.deleteReference((BinderReference)att, new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "removeAttachments: success");
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "removeAttachments: errorCode={}, message={}", errorCode, message);
                        }
                    });
                }
            } else if (att instanceof FlowReference) {
                if (flowInteractor != null) {
                    flowInteractor.deleteReference((FlowReference) att, new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "removeAttachments: success");
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "removeAttachments: errorCode={}, message={}", errorCode, message);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called through the Otto bus registered in initialize; only the copy/move action is handled
     * and its source must be a UserBinder.
     */
    @Subscribe
    public void processEvent(final ActionEvent event){
        switch (event.getId()){
            case ActionEvent.ACTION_BINDER_TODO_COPY_MOVE: // copy or move the to-do to the target binder
                UserBinder targetBinder = (UserBinder) event.getSource();
                Log.i(TAG, "ACTION_TODO_COPY_MOVE: targetBinder={}", targetBinder);
                if (profileInteractor != null) {
                    showProgress();
                    // CopyTodoCallback receives this presenter; DeleteSourceCallback reaches it
                    // through editorPresenter to hide the progress shown just above.
                    profileInteractor.copyTodo(targetBinder, new CopyTodoCallback(this));
                }
                break;
        }
    }

    /**
     * Package-private factories: overriding them changes the interactors that
     * reloadProfileInteractor and initFlowInteractor build, though saveDueDate builds its own.
     */
    TodoProfileInteractor createTodoProfileInteractor() {
        return new TodoProfileInteractorImpl();
    }

    BinderFlowInteractor createFlowInteractor() { return new BinderFlowInteractorImpl(); }

    public BinderTodo getTodo()
    {
        return todo;
    }

    /**
     * Defaults to writable when no binder object exists, e.g. after initialize received null data.
     */
    protected boolean canWrite() {
        if (mBinderObject != null) {
            return mBinderObject.canWrite();
        }
        return true;
    }

    /**
     * Falls back to an empty string when there is no binder object.
     */
    protected String getBinderName() {
        if (mBinderObject != null) {
            return mBinderObject.getName();
        }
        return "";
    }

    /**
     * Does nothing without an attached view; the open state is re-evaluated on each call.
     */
    protected void updateViewsAfterRoleChange(boolean canWrite) {
        if (mView != null)
            mView.updateViewsAfterRoleChange(isTodoOpen(), canWrite);
    }
}
