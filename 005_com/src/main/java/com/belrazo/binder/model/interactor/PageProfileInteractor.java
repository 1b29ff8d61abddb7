/*
 * Declares the operations on one binder page. init supplies the page and an OnBinderPageCallback.
 * The page-scoped operations take no page argument, so they work on the page given to init. The
 * subscribe methods deliver the current elements, comments, position comments and activity feed.
 * Other methods create, update and delete elements, signature elements, signees and comments, and
 * rotate, rename or change the page's vector and editor. Results arrive through
 * Interactor.Callback, while later changes reach the page listener as created/updated/deleted
 * batches. cleanup ends the interactor's use.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.UserObject;

import java.util.List;

import org.json.JSONArray;

public interface PageProfileInteractor extends Interactor {


    /**
     * Five kinds of item (elements, comments, position comments, activities) each get created,
     * updated and deleted events that carry the affected items as a list. The page-level events,
     * onPageUpdated, onPageVectorUpdated and onPageDeleted, take no arguments.
     */
    interface OnBinderPageCallback {
        void onPageElementsCreated(List<BinderPageElement> elementList);

        void onPageElementsUpdated(List<BinderPageElement> elementList);

        void onPageElementsDeleted(List<BinderPageElement> elementList);

        void onPageUpdated();

        void onPageVectorUpdated();

        void onPageDeleted();

        void onPageCommentsCreated(List<BinderComment> commentList);

        void onPageCommentsUpdated(List<BinderComment> commentList);

        void onPageCommentsDeleted(List<BinderComment> commentList);

        void onPositionCommentsCreated(List<BinderPositionComment> binderPositionCommentList);

        void onPositionCommentsUpdated(List<BinderPositionComment> binderPositionCommentList);

        void onPositionCommentsDeleted(List<BinderPositionComment> binderPositionCommentList);

        void onPageActivitiesCreated(List<BinderFeed> feedList);

        void onPageActivitiesUpdated(List<BinderFeed> feedList);

        void onPageActivitiesDeleted(List<BinderFeed> feedList);
    }

    /**
     * Binds the page and its listener that the other methods use.
     */
    void init(BinderPage binderPage, OnBinderPageCallback binderPageCallback);

    void subscribe();

    void subscribeElements(Interactor.Callback<List<BinderPageElement>> resultCallback);

    void subscribeComments(Interactor.Callback<List<BinderComment>> resultCallback);

    void subscribePositionComments(Interactor.Callback<List<BinderPositionComment>> resultCallback);

    /**
     * reverse sets which way the activity list is ordered.
     */
    void subscribeActivities(boolean reverse, Interactor.Callback<List<BinderFeed>> resultCallback);

    void deleteElement(@NonNull BinderPageElement element, Interactor.Callback<Void> resultCallback);

    void deleteElements(@NonNull List<BinderPageElement> elements, Interactor.Callback<Void> resultCallback);

    /**
     * Four createElement overloads widen step by step: first a role id and permission flag, then
     * one path and mime, then lists of paths and mimes. In the wider forms the callback is no
     * longer the last argument.
     */
    void createElement(String mimeType, Interactor.Callback<BinderPageElement> resultCallback);

    void createElement(String mimeType, int roleId, Interactor.Callback<BinderPageElement> resultCallback, boolean permission);

    void createElement(String mimeType, int roleId, String path, String mime, Interactor.Callback<BinderPageElement> resultCallback, boolean permission);

    void createElement(String mimeType, int roleId, List<String> path, List<String> mime, Interactor.Callback<BinderPageElement> resultCallback, boolean permission);

    /**
     * The callback here is named stringCallback, but it delivers a BinderPageElement.
     */
    void createSignatureElement(@NonNull String mimeType, int roleId, Callback<BinderPageElement> stringCallback);

    /**
     * Like the list form of createElement, takes parallel path and mime lists next to the content.
     */
    void updateSignatureElement(@NonNull BinderPageElement pe, @NonNull String content, List<String> path, List<String> mime, Callback<Void> resultCallback);

    void deleteSignatureElements(@NonNull List<BinderPageElement> elements, Callback<Void> resultCallback);

    void updateElement(@NonNull BinderPageElement element, String content, Interactor.Callback<BinderPageElement> resultCallback);

    void updateElement(@NonNull BinderPageElement element, String content, List<String> path, List<String> mime, Interactor.Callback<BinderPageElement> resultCallback);

    /**
     * A signee can be created from a UserObject, a string, or a JSONArray of several signees.
     * Every form reports through a single-signee callback.
     */
    void createSignee(UserObject user, Callback<BinderSignee> resultCallback);

    void createSignee(String signee, Callback<BinderSignee> resultCallback);

    void createSignees(JSONArray signees, Callback<BinderSignee> resultCallback);

    /**
     * Attaches a signature element to a user. unassignSignatureElement removes that link.
     */
    void assignSignatureElementTo(@NonNull BinderPageElement pe, UserObject user, Callback<Void> resultCallback);

    void unassignSignatureElement(@NonNull BinderPageElement pe, Callback<Void> resultCallback);

    /**
     * Has the same parameters as signElement, with the signing kept offline.
     */
    void signElementOffline(@NonNull BinderSignatureElement element, String s, String i, String t, Callback<Void> resultCallback);

    void signElement(@NonNull BinderSignatureElement element, String s, String i, String t, Callback<Void> resultCallback);

    /**
     * currentUser is a flag passed alongside the file path, type and name of the uploaded
     * resource.
     */
    void uploadSignatureElementResource(BinderSignatureElement element, String path, String type, String fileName, boolean currentUser, Callback<Void> resultCallback);

    /**
     * The overload below adds a parentComment, so the new comment is created under an existing
     * one.
     */
    void createComment(String content, List<String> attachments, String meetOrGroupId, long msgId, Interactor.Callback<BinderComment> resultCallback);

    void createComment(String content, List<String> attachments, String meetOrGroupId, long msgId, BinderComment parentComment, Interactor.Callback<BinderComment> resultCallback);

    /**
     * The overload further down adds x and y, the int position also used by createPositionComment.
     */
    void updateComment(@NonNull BinderComment comment, @NonNull String content, List<String> attachments, Interactor.Callback<Void> resultCallback);

    void deleteComment(@NonNull BinderComment comment, Interactor.Callback<Void> resultCallback);

    void rotate(long degree, Interactor.Callback<Void> resultCallback);

    void updateVector(String mime, boolean large, Interactor.Callback<Void> resultCallback);

    void requestPageEditor(Interactor.Callback<Void> resultCallback);

    void removePageEditor(Interactor.Callback<Void> resultCallback);

    void rename(@NonNull String name, Interactor.Callback<Void> resultCallback);

    /**
     * Takes an int position plus an optional jog audio file id and its duration, besides the text
     * and attachments.
     */
    void createPositionComment(int x, int y, String content, String jogAudioFileId, long jogDuration, List<String> attachments, Interactor.Callback<BinderPositionComment> resultCallback);

    void updateComment(@NonNull BinderComment comment, int x, int y, String content, List<String> attachments, Interactor.Callback<Void> resultCallback);

    /**
     * Ends use of the page that init bound.
     */
    void cleanup();

    /**
     * dpi sets the image resolution. The thumb flag is passed alongside the initials path.
     */
    void updateSigneeInitials(BinderSignee signee, String path, int dpi, boolean thumb, Interactor.Callback<Void> resultCallback);

    void updateSigneeSignature(BinderSignee signee, String path, String initials, String name, int dpi, Interactor.Callback<Void> resultCallback);

    void submitSigneeViewTime(BinderSignee signee, Interactor.Callback<Void> resultCallback);

    void updateEditorType(int pageEditorType, Interactor.Callback<Void> resultCallback);
}
