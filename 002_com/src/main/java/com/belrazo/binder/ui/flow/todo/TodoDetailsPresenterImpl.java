package com.belrazo.binder.ui.flow.todo;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.BinderTodoListInteractor;
import com.belrazo.binder.model.interactor.BinderTodoListInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.binder.model.interactor.TodoProfileInteractorImpl;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.flow.AbsFlowDetailsPresenter;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Passed as the profile callback in initTodoInteractor, so the to-do and attachment notification
 * methods below run for the current interactor.
 */
public class TodoDetailsPresenterImpl extends AbsFlowDetailsPresenter<TodoDetailsView, BinderTodo> implements TodoProfileInteractor.OnTodoProfileCallback {
    /**
     * Package-visible so CopyTodoCallback and MoveTodoCallback log under the same tag as this
     * presenter.
     */
    static final String TAG11 = TodoDetailsPresenterImpl.class.getSimpleName();
    /**
     * When true, onBinderLoadSuccess swaps mBaseObject for the matching BinderTodo from the
     * binder's to-do list before loading anything.
     */
    private boolean isFromMyTodoList = false;

    /**
     * Set by copyOrMoveTo and read by CopyTodoCallback after the copy succeeds, to decide whether
     * the source is deleted. It is never reset, so it keeps the last choice until copyOrMoveTo
     * runs again.
     */
    boolean isMove;
    /**
     * Replaced on each initTodoInteractor call. Most actions do nothing while it is null, before the
     * binder has loaded.
     */
    TodoProfileInteractor todoInteractor;

    /**
     * The order matters: initTodoInteractor replaces the interactor, and loadActivities subscribes on
     * whichever interactor is current, so swapping the two would subscribe on the old one.
     */
    private void onTodoLoaded() {
        if (mView != null) {
            mView.onBinderDataReady(mBaseObject);
        }

        initTodoInteractor();
        loadActivities();
    }

    /**
     * Builds a new interactor bound to mBaseObject. The old one is cleaned
     * up first so its subscriptions stop calling back into this presenter. Without a base object
     * it returns and the previous interactor stays in place.
     */
    private void initTodoInteractor() {
        if (mBaseObject == null) {
            Log.w(TAG11, "initTodoInteractor: no base object!");
            return;
        }
        if (todoInteractor != null) {
            todoInteractor.cleanup();
        }
        todoInteractor = createTodoProfileInteractor();
        todoInteractor.init(mBaseObject, this);
        todoInteractor.subscribeReferences(null);
    }

    /**
     * Subscribes on whichever interactor is current, and each delivered feed list replaces the
     * view's list. Errors are ignored, so the view keeps its previous list. If initTodoInteractor
     * returned early on a first load, this does nothing.
     */
    private void loadActivities() {
        if (todoInteractor != null) {
            todoInteractor.subscribeActivities(new Interactor.Callback<List<BinderFeed>>() {

                @Override
                public void onCompleted(List<BinderFeed> response) {
                    if (mView != null) {
                        mView.setListData(response);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    @Override
    public void onViewCreate(TodoDetailsView view) {
        super.onViewCreate(view);
    }

    @Override
    public void onBinderLoadSuccess(boolean isDataChanged) {
        super.onBinderLoadSuccess(isDataChanged);
        if (isFromMyTodoList) {
            // A temporary list interactor is bound to a bare BinderObject that carries only the
            // to-do's binder id, with no callback. It serves only this one lookup.
            BinderTodoListInteractor interactor = new BinderTodoListInteractorImpl();
            BinderObject binder = new BinderObject();
            binder.setObjectId(mBaseObject.getBinderId());
            interactor.init(binder, null);
            interactor.retrieveAllTodoList(new Interactor.Callback<List<AbsTodo>>() {
                @Override
                public void onCompleted(List<AbsTodo> response) {
                    Log.i(TAG11, "onCompleted called with: response = {}", response);

                    boolean found = false;
                    // The first BinderTodo whose sequence equals the current one wins, and other
                    // AbsTodo types are skipped. For example, with current sequence 7 and a list
                    // holding sequences 3 and 7, the entry with 7 becomes mBaseObject.
                    for (AbsTodo todo : response) {
                        if (todo instanceof BinderTodo && ((BinderTodo) todo).getSequence() == mBaseObject.getSequence()) {
                            found = true;
                            mBaseObject = (BinderTodo) todo;
                            break;
                        }
                    }
                    if (found) {
                        onTodoLoaded();
                    } else {
                        // When no match is found, onTodoLoaded never runs. No interactor is built
                        // and most actions below stay no-ops.
                        Log.e(TAG11, "Can't find the real BinderTodo");
                    }

                }

                @Override
                public void onError(int errorCode, String message) {
                    // A failed lookup is only logged, which leaves the screen in the same unloaded
                    // state as a missing match.
                    Log.e(TAG11, "onError called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        } else {
            onTodoLoaded();
        }
    }

    /**
     * Comment creation, update and deletion cause no view refresh here.
     */
    public void onCommentsCreated(List<BinderComment> comments) {

    }

    public void onCommentsUpdated(List<BinderComment> comments) {

    }

    public void onCommentsDeleted(List<BinderComment> comments) {

    }

    /**
     * For each attachment change the list is only logged, and the whole UI is redrawn.
     */
    public void onAttachmentsCreated(List<BinderReference> attachments) {
        Log.i(TAG11, "onAttachmentsCreated: attachments={}", attachments);
        if (mView != null) {
            mView.updateUI();
        }
    }

    public void onAttachmentsUpdated(List<BinderReference> attachments) {
        Log.i(TAG11, "onAttachmentsUpdated: attachments={}", attachments);
        if (mView != null) {
            mView.updateUI();
        }
    }

    public void onAttachmentsDeleted(List<BinderReference> attachments) {
        Log.i(TAG11, "onAttachmentsDeleted: attachments={}", attachments);
        if (mView != null) {
            mView.updateUI();
        }
    }

    /**
     * A to-do change refreshes the header as well as the body.
     */
    public void onTodoUpdated() {
        if (mView != null) {
            mView.updateHeaderView();
            mView.updateUI();
        }
    }

    public void onTodoDeleted() {
        if (mView != null) {
            mView.closeView();
        }
    }

    /**
     * The reminder shown is read from mBaseObject rather than passed in.
     */
    public void onTodoReminderUpdated() {
        if (mView != null) {
            mView.setReminderDate(mBaseObject.getReminderTime());
        }
    }

    @Override
    public void completeTodo(final boolean completed) {
        Log.i(TAG11, "completeTodo: isCompleted={}", completed);

        showProgress();
        if (todoInteractor != null) {
            todoInteractor.markCompleted(completed, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (mView != null) {
                        mView.hideProgress();
                    }
                    // 188: todo completed, 189: todo marked as not completed
                    ActionEvent event = new ActionEvent(completed ? 188 : 189);
                    event.setTag(mBaseObject);
                    BusProvider.getInstance().post(event);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG11, "completeTodo: errorCode={}, message={}", errorCode, message);
                    if (mView != null) {
                        mView.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void flagTodo(boolean isFlag) {
        Log.i(TAG11, "flagTodo: isFlag={}", isFlag);

        showProgress();
        if (todoInteractor != null) {
            todoInteractor.markFlagged(isFlag, getCallbackWithHideProgressOnly(Void.class, TAG11));
        }
    }

    /**
     * Package-visible factory for the interactor; it is called on every reload in initTodoInteractor.
     */
    TodoProfileInteractor createTodoProfileInteractor() {
        return new TodoProfileInteractorImpl();
    }

    /**
     * First step of copy or move: only the mode is stored and the view asked to pick a target. The
     * copy starts later, in processEvent, when the chosen binder arrives as a bus event.
     */
    public void copyOrMoveTo(boolean isMove) {
        Log.i(TAG11, "copyOrMoveTo: isMove={}", isMove);
        this.isMove = isMove;
        if (mView != null) {
            mView.selectTargetBinder(isMove);
        }
    }

    /**
     * Progress is shown only when a delete request is actually sent.
     */
    public void delete() {
        Log.i(TAG11, "delete");
        if (todoInteractor != null) {
            showProgress();
            todoInteractor.deleteTodo(getCallbackWithHideProgressOnly(Void.class, TAG11));
        }
    }

    @Subscribe
    public void processEvent(ActionEvent event) {
        // 180: copy or move the todo to the selected binder
        if (event.getId() == ActionEvent.ACTION_BINDER_TODO_COPY_MOVE) {
            showProgress();
            final UserBinder targetBinder = (UserBinder) event.getSource();
            Log.i(TAG11, "ACTION_TODO_COPY_MOVE: targetBinder={}", targetBinder);

            if (todoInteractor != null) {
                todoInteractor.copyTodo(targetBinder, new CopyTodoCallback(this, targetBinder));
            }
        }
    }

    /**
     * Progress is shown through the view directly, even when there is no interactor to send the
     * delete to.
     */
    public void deleteTodoAttachment(BinderReference attachment) {
        Log.i(TAG11, "deleteTodoAttachment: attachment={}", attachment);
        if (mView != null) {
            mView.showProgress();
        }

        if (todoInteractor != null) {
            todoInteractor.deleteReference(attachment, getCallbackWithHideProgressOnly(Void.class, TAG11));
        }
    }

    @Override
    public void sendTextMessage(String commentBody, List<String> comment_att_ids) {
        if (todoInteractor != null) {
            todoInteractor.createComment(commentBody, comment_att_ids, null, 0, new Interactor.Callback<BinderComment>() {
                @Override
                public void onCompleted(BinderComment response) {
                    Log.i(TAG11, "Todo createComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG11, "Todo createComment(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void sendVoiceMessage(String voiceFilePath, long duration, String note) {
        if (todoInteractor != null) {
            todoInteractor.createComment(null, null, voiceFilePath, duration, new Interactor.Callback<BinderComment>() {
                @Override
                public void onCompleted(BinderComment response) {
                    Log.i(TAG11, "Todo createComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG11, "Todo createComment(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void uploadFile(BinderFolder folder, String filePath, final boolean scannedDocument) {
        if (TextUtils.isEmpty(filePath)) {
            Log.e(TAG11, "uploadFile path is null");
            return;
        }
        if (mFileImportInteractor != null) {
            final File filePathObj = new File(filePath);
            Interactor.Callback<BinderFile> callback = new Interactor.Callback<BinderFile>() {
                @Override
                public void onCompleted(BinderFile fileObj) {
                    Log.i(TAG11, "uploadResourceFile onCompleted");
                    if (mView != null) {
                        mView.dismissLargerFileAlertDialog();
                    }
                    if (scannedDocument) {
                        postFileScanActivityLog(filePathObj.getName(), fileObj);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG11, "uploadResourceFile onError(), errorCode={}, message={}", errorCode, message);
                    if (mView != null) {
                        mView.dismissLargerFileAlertDialog();
                    }
                    if (mView != null) {
                        mView.showUploadFileErrorDialog(errorCode, message);
                    }
                }
            };
            JsonResponse newFileObj = mFileImportInteractor.uploadResourceFile(null, filePath, filePathObj.getName(), true, null, callback);
            handleCreateFileResponse(newFileObj);
        }
    }

    @Override
    protected void createAttachments(List<BinderFile> files, List<BinderPage> pages) {
        if (todoInteractor != null) {
            List attachments = new ArrayList<>();
            if (files != null && !files.isEmpty()) {
                for (BinderFile file : files) {
                    attachments.add(file);
                }
            }

            if (pages != null && !pages.isEmpty()) {
                for (BinderPage page : pages) {
                    attachments.add(page);
                }
            }

            if (attachments.isEmpty()) {
                Log.e(TAG11, "Todo createAttachments refs can not be null");
                return;
            }

            todoInteractor.createReferences(attachments, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG11, "Todo createAttachments onCompleted called with: response = {}", response);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG11, "Todo createAttachments onError called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * A null feed is ignored. Otherwise the feed's to-do comment is updated with the new body and
     * attachment ids, and the result is only logged.
     */
    public void updateTodoComment(BinderFeed feed, String newBody, List<String> comment_att_ids) {
        if (feed == null) {
            return;
        }
        BinderComment comment = feed.getTodoComment();
        todoInteractor.updateComment(comment, newBody, comment_att_ids, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG11, "Todo updateTodoComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG11, "Todo updateTodoComment(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * A null feed is ignored. Otherwise the feed's to-do comment is deleted and the outcome only
     * logged.
     */
    public void deleteTodoComment(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        BinderComment comment = feed.getTodoComment();
        todoInteractor.deleteComment(comment, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG11, "Todo deleteComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG11, "Todo deleteComment(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void assignTo(final UserObject newAssignee) {
        Log.i(TAG11, "assignTo: newAssignee={}, mBaseObject={}", newAssignee, mBaseObject);
        boolean changed = false;
        if (todoInteractor != null && mBaseObject != null) {
            changed = (newAssignee == null && mBaseObject.getAssignee() != null);
            if (!changed) {
                changed = (newAssignee != null && !newAssignee.equals(mBaseObject.getAssignee()));
            }
        } else {
            Log.i(TAG11, "assignTo: assignee is not changed!");
            return;
        }

        Log.i(TAG11, "assignTo: changed={}", changed);
        if (changed) {
            todoInteractor.assignTo(newAssignee, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG11, "assignTo: success");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG11, "assignTo: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void setRemindMe(long timeInMillis) {
        Log.i(TAG11, "setRemindMe: timeInMillis={}", timeInMillis);

        if (todoInteractor != null) {
            todoInteractor.setReminderMe(timeInMillis, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG11, "setRemindMe: success");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG11, "setRemindMe: errorCode={}, message={}", errorCode, message);
                }
            });
        } else {
            Log.w(TAG11, "setRemindMe: remind date is not changed!");
        }
    }

    @Override
    public void setDueDate(long newTimeInMillis) {
        if (todoInteractor != null) {
            todoInteractor.setDueDate(newTimeInMillis, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG11, "setDueDate errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void updateTodoName(String newName, List<String> emails) {
        if (todoInteractor != null) {
            todoInteractor.updateName(newName, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG11, "updateName errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void updateTodoDes(String data) {
        if (todoInteractor != null) {
            todoInteractor.updateNote(data, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG11, "updateNote errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Must be set before the binder finishes loading for the to-do-list lookup in
     * onBinderLoadSuccess to take effect.
     */
    public void setFromMytodoList(boolean isFromMyTodoList) {
        this.isFromMyTodoList = isFromMyTodoList;
    }

    /**
     * Routing-status and RSVP updates need no action on this screen.
     */
    @Override
    public void onBinderRoutingStatusUpdated() {
    }

    @Override
    public void onBinderRSVPUpdated() {
    }
}
