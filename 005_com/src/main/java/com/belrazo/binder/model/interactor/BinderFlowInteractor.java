package com.belrazo.binder.model.interactor;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderChecklist;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.ChecklistTask;
import com.belrazo.binder.model.entity.ChecklistTemplate;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.model.entity.UserObject;

import java.util.List;

public interface BinderFlowInteractor extends Interactor {

    void init(BinderFlow binderFlow, OnBinderFlowCallback cb, OnFlowActivityCallback actCb, OnFlowChecklistCallback checklistCb, OnChecklistTaskCallback taskCb);

    void subscribe(Callback<Void> callback);

    void subscribeReferences(Callback<List<FlowReference>> callback);

    void subscribeActivities(Callback<List<BinderFeed>> callback);

    void subscribeChecklists(Callback<List<BinderChecklist>> callback);

    void subscribeChecklistTasks(@NonNull BinderChecklist checklist, Callback<List<ChecklistTask>> callback);

    void subscribeChecklistTemplates(Callback<List<ChecklistTemplate>> callback);

    /**
     * The three template methods that take String[] are deprecated. Checklists themselves are
     * created through createCheckList with a List of task names.
     */
    @Deprecated
    void createChecklistTemplate(@NonNull String name, String[] items, Callback<Void> callback);

    @Deprecated
    void updateChecklistTemplate(@NonNull ChecklistTemplate checklistTemplate, String name, String[] items, Callback<Void> callback);

    @Deprecated
    void deleteChecklistTemplate(@NonNull ChecklistTemplate checklistTemplate, Callback<Void> callback);

    /**
     * Message methods complete with Void, and editing or deleting needs the BinderComment that
     * identifies the message.
     */
    void sendTextMessage(String message, String msgId, List<String> atTokenIds, Callback<Void> callback);

    void updateTextMessage(@NonNull BinderComment comment, String message, String msgId, List<String> atTokenIds, Callback<Void> callback);

    void deleteTextMessage(@NonNull BinderComment comment, Callback<Void> callback);

    void sendVoiceMessage(String filePath, long duration, Callback<Void> callback);

    void setBookmarked(boolean status, Callback<Void> callback);

    void setDueDate(long timestamp, Callback<Void> callback);

    void makeTodo(boolean setTodo, String message, List<String> atTokenIds, Callback<Void> callback);

    void update(String title, List<String> uids, String notes, boolean isNeedClearNotes, Callback<Void> callback);

    /**
     * Creation answers with the new BinderChecklist, while update and delete complete with Void.
     */
    void createCheckList(@NonNull String name, List<String> taskNames, Callback<BinderChecklist> callback);

    void updateChecklist(@NonNull BinderChecklist checklist, String name, List<String> itemNames, Callback<Void> callback);

    void deleteChecklist(@NonNull BinderChecklist checklist, Callback<Void> callback);

    void createChecklistTask(@NonNull BinderChecklist checklist, String title, List<String> assignees, Callback<Void> callback);

    void updateChecklistTask(@NonNull ChecklistTask task, String title, List<String> assignees, boolean checked, Callback<Void> callback);

    /**
     * Deleting a task needs both the checklist and the task, whereas updating needs only the task.
     */
    void deleteChecklistTask(@NonNull BinderChecklist checklist, @NonNull ChecklistTask task, Callback<Void> callback);

    /**
     * References come either from files and pages passed in here or from the two upload methods
     * below, which answer with the new BinderReference.
     */
    void createReferences(List<BinderFile> files, List<BinderPage> pages, Callback<Void> callback);

    void deleteReference(FlowReference flowReference, Callback<Void> callback);

    void uploadClipFile(final BinderFolder destFolder, final String fileName, String fileUri, Callback<BinderReference> callback);

    /**
     * filePath is marked non-null even though a Uri is also passed; thumbPath carries no such
     * mark.
     */
    void uploadResourceFile(final BinderFolder destFolder, final Uri uri, @NonNull final String filePath, String thumbPath, final boolean isPublic, Callback<BinderReference> callback);

    /**
     * These status setters each take a single value and complete with Void.
     */
    void setCompleted(boolean completed, Callback<Void> callback);

    void setFlagged(boolean flagged, Callback<Void> callback);

    void setReminderMe(long timeStamp, Callback<Void> callback);

    void assignTo(UserObject object, Callback<Void> callback);

    void cleanup();

    /**
     * Activity listener: created, updated and deleted activities each arrive as a list of
     * BinderFeed.
     */
    interface OnFlowActivityCallback {
        void onActivitiesCreated(List<BinderFeed> binderFeeds);

        void onActivitiesUpdated(List<BinderFeed> binderFeeds);

        void onActivitiesDeleted(List<BinderFeed> binderFeeds);
    }

    interface OnBinderFlowCallback {
        void onBinderFlowUpdated();

        void onBinderFlowDeleted();

        void onFlowAttachmentsCreated(List<FlowReference> binderFiles);

        void onFlowAttachmentsUpdated(List<FlowReference> binderFiles);

        void onFlowAttachmentsDeleted(List<FlowReference> binderFiles);

        void onFlowTodoUpdated();
    }

    /**
     * The checklist and task listeners follow the same created, updated and deleted shape, each
     * with its own entity type.
     */
    interface OnFlowChecklistCallback {
        void onChecklistsCreated(List<BinderChecklist> checklists);

        void onChecklistsUpdated(List<BinderChecklist> checklists);

        void onChecklistsDeleted(List<BinderChecklist> checklists);
    }

    interface OnChecklistTaskCallback {
        void onChecklistTasksCreated(List<ChecklistTask> tasks);

        void onChecklistTasksUpdated(List<ChecklistTask> tasks);

        void onChecklistTasksDeleted(List<ChecklistTask> tasks);
    }
}
