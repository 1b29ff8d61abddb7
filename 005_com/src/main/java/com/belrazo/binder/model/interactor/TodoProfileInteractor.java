package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;

import java.util.List;

public interface TodoProfileInteractor extends Interactor {

    void init(BinderTodo binderTodo, OnTodoProfileCallback callback);

    interface OnTodoProfileCallback {

        void onCommentsCreated(List<BinderComment> comments);

        void onCommentsUpdated(List<BinderComment> comments);

        void onCommentsDeleted(List<BinderComment> comments);

        void onActivitiesCreated(List<BinderFeed> activities);

        void onActivitiesUpdated(List<BinderFeed> activities);

        void onActivitiesDeleted(List<BinderFeed> activities);

        void onAttachmentsCreated(List<BinderReference> references);

        void onAttachmentsUpdated(List<BinderReference> references);

        void onAttachmentsDeleted(List<BinderReference> references);

        void onTodoUpdated();

        void onTodoDeleted();

        void onTodoReminderUpdated();
    }

    void copyTodo(@NonNull final UserBinder userBinder, final Callback<Void> callback);

    void deleteTodo(final Callback<Void> callback);

    void subscribeComments(Callback<List<BinderComment>> callback);

    void subscribeActivities(Callback<List<BinderFeed>> callback);

    void subscribeReferences(Callback<List<BinderReference>> callback);

    void createReferences(List<EntityBase> references, Callback<Void> callback);

    void deleteReference(BinderReference reference, Callback<Void> callback);

    void updateName(String name, Callback<Void> callback);

    /**
     * updateNote, setDueDate and assignTo each come in two forms, one without and one with an
     * explicit notify flag.
     */
    void updateNote(String numNote, Callback<Void> callback);

    void updateNote(String numNote, boolean notify, Callback<Void> callback);

    void updateEditorType(int editorType, int version, Callback<Void> callback);

    /**
     * Deprecated. The next overload takes the same fields plus editorType and version, the same
     * pair that updateEditorType sets on its own.
     */
    @Deprecated
    void update(String name,
                List<String> assigneeUserIds,
                String note,
                long dueDate,
                Callback<Void> callback);

    void update(String name,
                List<String> assigneeUserIds,
                String note,
                long dueDate,
                int editorType,
                int version,
                Callback<Void> callback);

    void setDueDate(long dueDate, Callback<Void> callback);

    void setDueDate(long dueDate, boolean notify, Callback<Void> callback);

    void setReminderMe(long epochTime, Callback<Void> callback);

    void assignTo(UserObject userObject, Callback<Void> callback);

    void assignTo(UserObject userObject, boolean notify, Callback<Void> callback);

    /**
     * The comment text travels with the ids of the mentioned users, an attachment id and a
     * duration value, and the callback returns the created BinderComment.
     */
    void createComment(String comment,
                       List<String> mentionUserIds,
                       String attachmentId,
                       final long duration,
                       Callback<BinderComment> callback);

    void updateComment(@NonNull BinderComment binderComment,
                       @NonNull String comment,
                       List<String> mentionUserIds,
                       Callback<Void> callback);

    /**
     * updateComment and deleteComment both require the existing BinderComment, which is marked
     * non-null.
     */
    void deleteComment(@NonNull BinderComment binderComment, Callback<Void> callback);

    void markFlagged(boolean flagged, Callback<Void> callback);

    void markCompleted(boolean markCompleted, Callback<Void> callback);

    void cleanup();
}
