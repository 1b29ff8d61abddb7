/*
 * Presenter for a flow's checklist screen. When the view is created it asks a BinderFlowInteractor
 * for the flow's checklists, then for the tasks of the last checklist, and hands both to the view.
 * Edits to a checklist and its tasks go out as separate interactor calls that share one pending
 * counter, and the view hears onEditSuccess or onEditFailed when that counter falls to zero.
 * Change notifications from the interactor are passed on to the view, and template-select events
 * from the event bus fill the view with template data. initialize must run before onViewCreate
 * because it creates the interactor, and cleanup releases the interactor and unregisters from the
 * bus.
 */
package com.belrazo.binder.ui.flow;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderChecklist;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.ChecklistTask;
import com.belrazo.binder.model.entity.ChecklistTemplate;
import com.belrazo.binder.model.interactor.BinderFlowInteractor;
import com.belrazo.binder.model.interactor.BinderFlowInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.vo.DecorateChecklistTask;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Define all the business logic of checklist.
 */
public class FlowChecklistPresenterImpl extends MvpPresenterBase<FlowChecklistView, BinderFlow> implements FlowChecklistPresenter, BinderFlowInteractor.OnFlowChecklistCallback, BinderFlowInteractor.OnChecklistTaskCallback {
    private static final String TAG = FlowChecklistPresenterImpl.class.getSimpleName();

    /**
     * Set in initialize only when the flow is non-null, and null again after cleanup. Every
     * operation checks it, so without a flow the operations do nothing.
     */
    private BinderFlowInteractor interactor;

    /**
     * The checklist on screen, which is the last entry of the most recent subscribeChecklists
     * result. It is compared with change notifications and cleared on deletion or cleanup.
     */
    private BinderChecklist currentChecklist;

    /**
     * Number of edit calls still waiting for a result. Each caller increments it before sending a
     * call that uses getEditCallback, and each callback decrements it. Being atomic, no count is
     * lost when callbacks arrive on different threads.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);

    /**
     * Template list from the subscription in onViewCreate. It stays null until the first result
     * arrives, and while null isTemplateNameTaken reports no duplicates.
     */
    private List<ChecklistTemplate> templates;

    /**
     * A subclass in the same package can override this to change the interactor that initialize
     * uses.
     */
    BinderFlowInteractor createInteractor() {
        return new BinderFlowInteractorImpl();
    }

    @Override
    public void initialize(BinderFlow flow) {
        // Registration comes before the null check, so bus events arrive even without a flow, and
        // cleanup can unregister unconditionally.
        BusProvider.getInstance().register(this);
        if (flow == null) {
            return;
        }
        interactor = createInteractor();
        // this is passed for both callback interfaces the class implements, so the onChecklists…
        // and onChecklistTasks… methods receive change notifications.
        interactor.init(flow, null, null, this, this);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
        currentChecklist = null;
        templates = null;
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onViewCreate(FlowChecklistView view) {
        super.onViewCreate(view);
        this.mView = view;

        loadChecklists();
        if (interactor != null) {
            interactor.subscribeChecklistTemplates(new Interactor.Callback<List<ChecklistTemplate>>() {
                @Override
                public void onCompleted(List<ChecklistTemplate> templates) {
                    // The parameter shadows the field, so the field is named explicitly.
                    FlowChecklistPresenterImpl.this.templates = templates;
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    @Override
    public void reload() {
        Log.i(TAG, "reload");
        loadChecklists();
    }

    @Override
    public void onViewDestroy() {
        super.onViewDestroy();
    }

    @Override
    public void createCheckList(final String name, final List<String> mentionedUserIds, final List<DecorateChecklistTask> subTasks) {
        if (interactor != null) {
            showProgress();
            interactor.createCheckList(name, mentionedUserIds, new Interactor.Callback<BinderChecklist>() {
                @Override
                public void onCompleted(BinderChecklist checklist) {
                    // With sub-tasks, progress stays visible. For example, three sub-tasks raise
                    // pendingCount to 3, and the third completed callback brings it to 0, hides
                    // progress and reports success.
                    if (subTasks != null && !subTasks.isEmpty()) {
                        createChecklistTasks(checklist, subTasks);
                    } else {
                        hideProgress();
                        if (mView != null) {
                            mView.onEditSuccess();
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    // A failure here hides progress but does not call onEditFailed.
                    Log.e(TAG, "createCheckList errorCode = {}, message = {}", errorCode, message);
                    hideProgress();
                }
            });
        }
        // Runs even when the interactor is null and without waiting for the creation result.
        // saveChecklistTemplate skips empty names and names already cached.
        saveChecklistTemplate(name, subTasks);
    }

    @Override
    public void deleteChecklist(BinderChecklist checklist) {
        if (interactor != null && checklist != null) {
            interactor.deleteChecklist(checklist, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (mView != null) {
                        mView.onDeleteSuccess();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteChecklist errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void updateCheckListAndSubTask(BinderChecklist checklist, String name, List<String> mentionedUserIds, List<DecorateChecklistTask> addedTasks, List<DecorateChecklistTask> updatedTasks, List<DecorateChecklistTask> deletedTasks) {
        if (checklist == null) {
            return;
        }

        // TextUtils.equals treats two nulls as equal. New mentions alone, with an unchanged name,
        // send no checklist update.
        if (!TextUtils.equals(checklist.getName(), name)) {
            // Each increment comes before its call, so the matching callback's decrement always
            // has a count to consume.
            pendingCount.incrementAndGet();
            updateChecklist(checklist, name, mentionedUserIds);
        }

        if (addedTasks != null && !addedTasks.isEmpty()) {
            for (DecorateChecklistTask task : addedTasks) {
                pendingCount.incrementAndGet();
                createChecklistTask(checklist, task);
            }
        }
        if (updatedTasks != null && !updatedTasks.isEmpty()) {
            for (DecorateChecklistTask task : updatedTasks) {
                pendingCount.incrementAndGet();
                updateChecklistTask(task);
            }
        }
        if (deletedTasks != null && !deletedTasks.isEmpty()) {
            for (DecorateChecklistTask task : deletedTasks) {
                pendingCount.incrementAndGet();
                deleteChecklistTask(checklist, task);
            }
        }

        // When nothing changed, no call was sent and success is reported at once. Because
        // pendingCount is shared, this also requires that no earlier edit is still outstanding.
        if (pendingCount.get() == 0 && mView != null) {
            mView.onEditSuccess();
        }
    }

    /**
     * Does not touch pendingCount itself, so the caller must have incremented it already.
     */
    private void updateChecklist(BinderChecklist checklist, String name, List<String> mentionedUserIds) {
        if (interactor != null) {
            showProgress();
            interactor.updateChecklist(checklist, name, mentionedUserIds, getEditCallback());
        }
    }

    private void createChecklistTasks(BinderChecklist checklist, List<DecorateChecklistTask> tasks) {
        // Returns without counting when there is no checklist or no task.
        if (checklist == null || tasks == null || tasks.isEmpty()) {
            return;
        }
        for (DecorateChecklistTask task : tasks) {
            pendingCount.incrementAndGet();
            createChecklistTask(checklist, task);
        }
    }

    private void createChecklistTask(BinderChecklist checklist, DecorateChecklistTask task) {
        if (interactor != null) {
            showProgress();
            interactor.createChecklistTask(checklist, task.getTaskName(), task.getMentionedUserIds(), getEditCallback());
        }
    }

    /**
     * Uses the shared edit callback but does not change pendingCount. updateCheckListAndSubTask
     * raises the count before calling it.
     */
    @Override
    public void updateChecklistTask(DecorateChecklistTask task) {
        if (interactor != null) {
            showProgress();
            // The wrapper supplies the underlying task from getTask() together with its edited
            // name, mentions and completion flag.
            interactor.updateChecklistTask(task.getTask(), task.getTaskName(), task.getMentionedUserIds(), task.isCompleted(), getEditCallback());
        }
    }

    @Override
    public void deleteChecklistTask(BinderChecklist checklist, DecorateChecklistTask task) {
        if (interactor != null) {
            showProgress();
            interactor.deleteChecklistTask(checklist, task.getTask(), getEditCallback());
        }
    }

    /**
     * Each call returns a new callback, but all of them share pendingCount. The check uses <= 0,
     * so a count below zero also ends progress and notifies the view.
     */
    protected Interactor.Callback getEditCallback() {
        return new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);
                if (pendingCount.decrementAndGet() <= 0) {
                    hideProgress();
                    if (mView != null) {
                        mView.onEditSuccess();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                // Every failing call shows its own error. Which final notice the view gets depends
                // only on whether the call that brought the count to zero failed or succeeded.
                showError(message);

                if (pendingCount.decrementAndGet() <= 0) {
                    hideProgress();
                    if (mView != null) {
                        mView.onEditFailed();
                    }
                }
            }
        };
    }

    /**
     * A reload happens only when no checklist is on screen. Once one is shown, newly created
     * checklists do not replace it.
     */
    public void onChecklistsCreated(List<BinderChecklist> checklists) {
        Log.i(TAG, "onChecklistsCreated");
        if (currentChecklist == null) {
            reload();
        }
    }

    public void onChecklistsUpdated(List<BinderChecklist> checklists) {
        Log.i(TAG, "onChecklistsUpdated");
        for (BinderChecklist checklist : checklists) {
            // Uses reference identity, so only the same object as currentChecklist counts as a
            // match.
            if (checklist == currentChecklist && mView != null) {
                mView.notifyChecklistUpdated();
            }
        }
    }

    public void onChecklistsDeleted(List<BinderChecklist> checklists) {
        Log.i(TAG, "onChecklistsDeleted");
        for (BinderChecklist checklist : checklists) {
            if (checklist == currentChecklist) {
                // Clearing the field lets a later onChecklistsCreated trigger a reload.
                currentChecklist = null;
                if (mView != null) {
                    mView.notifyChecklistDeleted();
                }
            }
        }
    }

    /**
     * The task lists are passed to the view as they come, without checking them against
     * currentChecklist.
     */
    public void onChecklistTasksCreated(List<ChecklistTask> tasks) {
        Log.i(TAG, "onChecklistTasksCreated");
        if (mView != null) {
            mView.notifyChecklistTaskAdded(tasks);
        }
    }

    public void onChecklistTasksUpdated(List<ChecklistTask> tasks) {
        Log.i(TAG, "onChecklistTasksUpdated");
        if (mView != null) {
            mView.notifyChecklistTaskUpdated(tasks);
        }
    }

    public void onChecklistTasksDeleted(List<ChecklistTask> tasks) {
        Log.i(TAG, "onChecklistTasksDeleted");
        if (mView != null) {
            mView.notifyChecklistTaskDeleted(tasks);
        }
    }

    @Override
    public void completedChecklistTask(DecorateChecklistTask task, boolean completed) {
        if (interactor != null) {
            showProgress();
            // Only the completion flag changes, with null name and mentions. pendingCount is not
            // used, so the view sees nothing beyond the progress indicator.
            interactor.updateChecklistTask(task.getTask(), null, null, completed, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideProgress();
                    Log.e(TAG, "completedChecklistTask onError: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void createSubTask(@NonNull BinderChecklist checklist, @NonNull String taskName, List<String> mentions) {
        if (interactor != null) {
            showProgress();
            // Has its own callback outside pendingCount, so neither onEditSuccess nor onEditFailed
            // is raised.
            interactor.createChecklistTask(checklist, taskName, mentions, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideProgress();
                }
            });
        }
    }

    // Subscribes to the flow's checklists and then to the tasks of the last one.
    private void loadChecklists() {
        Log.i(TAG, "subscribeChecklists");
        if (interactor != null) {
            showProgress();
            interactor.subscribeChecklists(new Interactor.Callback<List<BinderChecklist>>() {
                @Override
                public void onCompleted(List<BinderChecklist> checklists) {
                    if (checklists != null && !checklists.isEmpty()) {
                        // Takes the last checklist; for [A, B, C] that is C. Progress stays
                        // visible until the task subscription answers.
                        currentChecklist = checklists.get(checklists.size() - 1);
                        subscribeChecklistTasks(currentChecklist);
                    } else {
                        hideProgress();
                        if (mView != null) {
                            // With no checklists, the view is given nulls for both the checklist
                            // and the tasks.
                            mView.setChecklistAndTasks(null, null);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeChecklists errorCode = {}, message = {}", errorCode, message);
                    hideProgress();
                }
            });
        }
    }

    private void subscribeChecklistTasks(final BinderChecklist checklist) {
        Log.i(TAG, "subscribeChecklistTasks");
        if (interactor != null) {
            showProgress();
            interactor.subscribeChecklistTasks(checklist, new Interactor.Callback<List<ChecklistTask>>() {
                @Override
                public void onCompleted(List<ChecklistTask> tasks) {
                    hideProgress();
                    if (mView != null) {
                        // Passes the same checklist object that was subscribed, which is
                        // currentChecklist as it was when the call was made.
                        mView.setChecklistAndTasks(checklist, tasks);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeChecklistTasks errorCode = {}, message = {}", errorCode, message);
                    hideProgress();
                }
            });
        }
    }

    private void saveChecklistTemplate(@NonNull String name, List<DecorateChecklistTask> tasks) {
        // Empty or null names never become templates.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (isTemplateNameTaken(name)) {
            return;
        }
        String[] subtasks = null;
        // No tasks gives a null array rather than an empty one.
        if (tasks == null || tasks.isEmpty()) {
            subtasks = null;
        } else {
            // Copies only task names, in list order, so mentions are not stored in the template.
            subtasks = new String[tasks.size()];
            for (int index = 0; index < tasks.size(); index++) {
                subtasks[index] = tasks.get(index).getTaskName();
            }
        }
        createChecklistTemplate(name, subtasks);
    }

    private void createChecklistTemplate(@NonNull String name, String[] tasks) {
        if (interactor != null) {
            // The result is ignored, and success or failure has no effect on the view.
            interactor.createChecklistTemplate(name, tasks, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {

                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    private boolean isTemplateNameTaken(String name) {
        if (templates == null) {
            return false;
        }
        // An exact, case-sensitive match on template names.
        for (ChecklistTemplate template : templates) {
            String templateName = template.getName();
            if (TextUtils.equals(templateName, name)) {
                return true;
            }
        }
        return false;
    }

    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        if (event.getId() == ActionEvent.ACTION_CHECKLIST_TEMPLATE_SELECT) {
            // For this event id the source must be a ChecklistTemplate, or the cast throws
            // ClassCastException.
            ChecklistTemplate template = (ChecklistTemplate)event.getSource();
            if (mView != null && template != null) {
                mView.setTemplateData(template);
            }
        }
    }
}
