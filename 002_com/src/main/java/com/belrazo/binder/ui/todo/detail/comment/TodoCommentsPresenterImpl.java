/*
 * Keeps a to-do's activity feed in step with a comments view and passes comment create, update and
 * delete requests to a to-do profile interactor. initialize must run before onViewCreate, because
 * it sets the to-do that createBinderObject reads and builds the interactor that onViewCreate
 * subscribes through. The first subscription result fills the held feed list, and the
 * onActivities* callbacks, which arrive because this presenter registers itself with the
 * interactor, then patch that list and push it to the view. The comment and attachment callbacks
 * only log, and the to-do callbacks do nothing.
 */
package com.belrazo.binder.ui.todo.detail.comment;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.binder.model.interactor.TodoProfileInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter for the to-do comments view.
 */
public class TodoCommentsPresenterImpl extends MvpPresenterBase<TodoCommentsView, BinderTodo>
        implements TodoCommentsPresenter, TodoProfileInteractor.OnTodoProfileCallback {
    private static final String logTag = TodoCommentsPresenterImpl.class.getSimpleName();

    private BinderTodo todo;
    private TodoProfileInteractor interactor;
    /**
     * Null until the first subscribeActivities result arrives; the onActivities* callbacks add to
     * or remove from this list, and ignore events that arrive before that result.
     */
    private List<BinderFeed> feeds;

    /**
     * Hands the view the same list instance each time rather than a copy; with no view attached
     * the list is still kept current and only the push is skipped.
     */
    private void refreshActivities() {
        if (mView != null) {
            mView.showActivities(feeds);
        }
    }

    /**
     * Package-private so a subclass in the same package can override it and supply another
     * interactor.
     */
    TodoProfileInteractor createInteractor() {
        return new TodoProfileInteractorImpl();
    }

    BinderObject createBinderObject() {
        final BinderObject object = new BinderObject();
        object.setObjectId(todo.getBinderId());
        return object;
    }

    @Override
    public void initialize(BinderTodo todo) {
        this.todo = todo;
        interactor = createInteractor();
        // Passing this as the callback is what routes the onTodo*, onComments*, onActivities* and
        // onAttachments* events to this presenter.
        interactor.init(todo, this);
    }

    @Override
    public void onViewCreate(TodoCommentsView view) {
        super.onViewCreate(view);

        // Progress is shown before subscribing so that both onCompleted and onError can hide it.
        showProgress();
        // subscribe activities
        interactor.subscribeActivities(new Interactor.Callback<List<BinderFeed>>() {
            @Override
            public void onCompleted(List<BinderFeed> response) {
                Log.i(logTag, "onCompleted called with: response = {}", response);
                hideProgress();
                if (mView != null) {
                    // The list is created only while a view is attached, so a first result that
                    // arrives with no view leaves feeds null and later activity events stay
                    // ignored.
                    if (feeds == null) {
                        feeds = new ArrayList<>();
                    }
                    // Clearing and refilling keeps the same list instance while replacing its
                    // contents with the full response.
                    feeds.clear();
                    feeds.addAll(response);
                    refreshActivities();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(logTag, "onError called with: errorCode = {}, message = {}", errorCode, message);
                hideProgress();
                // On error feeds is left as it was, which may still be null.
                showError(message);
            }
        });

        // get group members as mention list
        List mentionList = createBinderObject().getMembers(false);
        // The member list is read even without a view and is only handed over while one is
        // attached.
        if (mView != null) {
            mView.setMentionedMemberList(mentionList);
        }
    }

    @Override
    public void createComment(String comment) {
        Log.i(logTag, "createComment called with: comment = {}", comment);
        // Nothing in this presenter changes feeds when this call completes; the list changes only
        // through the onActivities* callbacks.
        interactor.createComment(comment, null, null, 0L,
                getCallbackWithHideProgressOnly(BinderComment.class, logTag, false));
    }

    @Override
    public void updateComment(BinderComment comment, String text) {
        Log.i(logTag, "updateComment() called with: comment = [" + comment + "], text = [" + text + "]");
        interactor.updateComment(comment, text, null, getCallbackWithHideProgressOnly(Void.class, logTag, false));
    }

    @Override
    public void deleteComment(BinderComment comment) {
        Log.i(logTag, "deleteComment() called with: comment = [" + comment + "]");
        interactor.deleteComment(comment, getCallbackWithHideProgressOnly(Void.class, logTag, false));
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
     * Comment events only log and leave the feed list untouched.
     */
    @Override
    public void onCommentsCreated(List<BinderComment> comments) {
        Log.i(logTag, "onCommentsCreated called with: comments = {}", comments);
    }

    @Override
    public void onCommentsUpdated(List<BinderComment> comments) {
        Log.i(logTag, "onCommentsUpdated called with: comments = {}", comments);
    }

    @Override
    public void onCommentsDeleted(List<BinderComment> comments) {
        Log.i(logTag, "onCommentsDeleted called with: comments = {}", comments);
    }

    /**
     * New items go to the end of the list; events that come before the first subscription result
     * are dropped.
     */
    @Override
    public void onActivitiesCreated(List<BinderFeed> feedItems) {
        Log.i(logTag, "onActivitiesCreated called with: mFeeds = {}", feedItems);
        if (feeds == null) {
            return;
        }
        feeds.addAll(feedItems);
        refreshActivities();
    }

    @Override
    public void onActivitiesUpdated(List<BinderFeed> feedItems) {
        Log.i(logTag, "onActivitiesUpdated called with: mFeeds = {}", feedItems);
        if (feeds == null) {
            return;
        }
        // Replacement relies on BinderFeed equality, and updated items move to the end, e.g. feeds
        // [a, b, c] with an update [b'] equal to b becomes [a, c, b'].
        feeds.removeAll(feedItems);
        feeds.addAll(feedItems);
        refreshActivities();
    }

    @Override
    public void onActivitiesDeleted(List<BinderFeed> feedItems) {
        Log.i(logTag, "onActivitiesDeleted called with: mFeeds = {}", feedItems);
        if (feeds == null) {
            return;
        }
        // removeAll drops every entry equal to any given item, duplicates included.
        feeds.removeAll(feedItems);
        refreshActivities();
    }

    /**
     * Attachment events only log.
     */
    @Override
    public void onAttachmentsCreated(List<BinderReference> attachments) {
        Log.i(logTag, "onAttachmentsCreated called with: attachments = {}", attachments);
    }

    @Override
    public void onAttachmentsUpdated(List<BinderReference> attachments) {
        Log.i(logTag, "onAttachmentsUpdated called with: attachments = {}", attachments);
    }

    @Override
    public void onAttachmentsDeleted(List<BinderReference> attachments) {
        Log.i(logTag, "onAttachmentsDeleted called with: attachments = {}", attachments);
    }
}
