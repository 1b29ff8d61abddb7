/*
 * Shows one checklist attached to a flow and lets the user create it, edit it or delete it. The
 * flow is unpacked from the arguments in onCreate and handed to a presenter. The presenter is
 * attached in onViewCreated and then reports back through setChecklistAndTasks, setTemplateData
 * and the notify methods. The mode field (new, normal or edit) decides which layouts and action
 * bar buttons appear. It also decides whether a task change goes to the presenter at once or is
 * held in the adapter and deletedTasks until Create or Done. The "editable" argument sets whether
 * editing is offered at all.
 */
package com.belrazo.binder.ui.flow;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderChecklist;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.ChecklistTask;
import com.belrazo.binder.model.entity.ChecklistTemplate;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.adapter.FilterableArrayAdapter;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.util.MentionedPeopleUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.DecorateChecklistTask;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.ContextMenuRecyclerView;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

/**
 * Acts as the presenter's view, as the click listener for its own views and the action bar
 * buttons, as the row callback for the adapter, as the back-press handler and as the listener for
 * its alert dialogs.
 */
public class FlowChecklistFragment extends MvpFragment<FlowChecklistPresenter> implements View.OnClickListener, SimpleBarConfigurationFactory, FlowChecklistView, FlowChecklistAdapter.OnViewsClickListener, MXActivity.IBackPressedListener, AlertDialogFragment.OnDismissListener {
    public static final String TAG = FlowChecklistFragment.class.getSimpleName();
    public static final int REQUEST_CODE_EXIST_CHECKLIST = 101;
    /**
     * Item id of the single Delete entry the row context menu offers, always in menu group 19.
     */
    public static final int MENU_ID_SUB_TASK_DELETE = 1001;
    /**
     * Mode used when the presenter reports that no checklist exists yet, so nothing is saved until
     * Create.
     */
    public static final int TYPE_NEW = 100;
    public static final int TYPE_NORMAL = 101;
    /**
     * Mode in which row adds, removals and renames are buffered until Done or dropped on Cancel.
     */
    public static final int TYPE_EDIT = 102;
    private ActionBarView actionBar;
    private ContextMenuRecyclerView recyclerView;
    private FlowChecklistAdapter adapter;
    private LinearLayout checklistLayout;
    private LinearLayout deleteLayout;
    private AutoMentionedTextView checklistNameEdit;
    private TextView seeExistingView;
    private AutoMentionedTextView addTaskEdit;

    /**
     * Rows removed through the context menu while in edit mode, passed to the presenter on Done
     * and cleared whenever edit mode is left.
     */
    private List<DecorateChecklistTask> deletedTasks = new ArrayList<DecorateChecklistTask>();
    private BinderChecklist checklist;
    private BinderFlow flow;
    /**
     * Starts at 0, which matches none of the TYPE_ values, so updateActionBar changes nothing
     * until the presenter reports a checklist or its absence.
     */
    private int mode;
    private MentionedPeopleAdapter mentionedPeopleAdapter;
    /**
     * Set when this fragment itself starts a delete, so the resulting deletion notice does not
     * show the "has been deleted" dialog; reset in onDestroy.
     */
    private boolean checklistDeleting = false;

    /**
     * Copies the flow into a BinderFlowVO and parcels it under the same "BinderFlowVO" key that
     * onCreate reads, then pushes ExistChecklistFragment with this class's TAG. A null flow does
     * nothing.
     */
    private void openExistChecklist(BinderFlow flow) {
        if (flow == null)
            return;

        Bundle bundle = new Bundle();
        BinderFlowVO flowVO = new BinderFlowVO();
        flowVO.copyFrom(flow);
        bundle.putParcelable("BinderFlowVO", Parcels.wrap(flowVO));
        UIDevice.pushFragment(getActivity(), new ExistChecklistFragment(), bundle, true, TAG);
    }

    /**
     * Leaves edit mode and has the presenter reload, so unsaved local adds, removals and renames
     * are replaced by the stored state; any pending text in the add-task field is dropped.
     */
    private void cancelEdit() {
        setEditMode(false);
        if (mPresenter != null) {
            mPresenter.reload();
        }
        if (addTaskEdit != null) {
            addTaskEdit.setText("");
        }
    }

    /**
     * Adds a row only to the adapter, with nothing sent to the server; saveChecklist later
     * collects such rows through adapter.getAddTasks().
     */
    private void addTaskLocally(String taskName) {
        DecorateChecklistTask checklistTask = new DecorateChecklistTask(1);
        checklistTask.setTaskName(taskName);
        if (adapter != null) {
            adapter.add(checklistTask);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The flag is raised before the presenter call so that a deletion notice caused by this
     * request is ignored; onDeleteSuccess then closes the fragment.
     */
    private void deleteChecklist2() {
        if (mPresenter != null) {
            checklistDeleting = true;
            mPresenter.deleteChecklist(checklist);
        }
    }

    /**
     * A name that is empty after trimming, e.g. "   ", returns without saving. In new mode the
     * name, its mentions and the added rows are sent to createCheckList. In edit mode the added
     * and updated rows, along with deletedTasks, are sent to updateCheckListAndSubTask.
     */
    private void saveChecklist() {
        String checklistName = checklistNameEdit.getText().toString();
        if (TextUtils.isEmpty(checklistName.trim())) {
            return;
        }
        checklistNameEdit.requestFocus();
        if (mode == TYPE_NEW) {
            List<DecorateChecklistTask> addTasks = null;
            if (adapter != null) {
                addTasks = adapter.getAddTasks();
            }
            if (mPresenter != null) {
                mPresenter.createCheckList(checklistName, getMentionedUserIds(checklistName), applyMentions(addTasks));
            }
        } else if (mode == TYPE_EDIT) {
            // Locally added rows are taken out of the adapter before the update call, while the
            // addTasks list is still passed on to the presenter.
            List<DecorateChecklistTask> addTasks = null;
            List<DecorateChecklistTask> updateTasks = null;
            if (adapter != null) {
                addTasks = adapter.getAddTasks();
                updateTasks = adapter.getUpdateTasks();
                if (addTasks != null && !addTasks.isEmpty()) {
                    for (DecorateChecklistTask task : addTasks) {
                        adapter.remove(task);
                    }
                }
            }
            if (mPresenter != null) {
                mPresenter.updateCheckListAndSubTask(checklist, checklistName, getMentionedUserIds(checklistName), applyMentions(addTasks), applyMentions(updateTasks), deletedTasks);
            }
        }
    }



    /**
     * Fills each task's mentioned user ids from its own name, changing the tasks in place and
     * returning the same list. A null or empty list returns null, so the presenter receives null
     * rather than an empty list.
     */
    private List<DecorateChecklistTask> applyMentions(List<DecorateChecklistTask> tasks) {
        if(tasks != null && !tasks.isEmpty()) {
            for (DecorateChecklistTask task : tasks) {
                task.setMentionedUserIds(getMentionedUserIds(task.getTaskName()));
            }
            return tasks;
        }
        return null;
    }

    /**
     * Entering edit mode shows the name editor and the delete row, switches the adapter to edit
     * rows and fills the name field from the checklist. Leaving it hides both layouts and clears
     * buffered deletes. The action bar is redrawn in both cases.
     */
    private void setEditMode(boolean isEditMode) {
        if (isEditMode) {
            mode = TYPE_EDIT;
            checklistLayout.setVisibility(View.VISIBLE);
            deleteLayout.setVisibility(View.VISIBLE);
            if (adapter != null) {
                adapter.setEditMode(true);
            }
            if (checklist != null) {
                checklistNameEdit.setText(checklist.getName());
            }
        } else {
            mode = TYPE_NORMAL;
            checklistLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
            if (adapter != null) {
                adapter.setEditMode(false);
            }
            deletedTasks.clear();
        }
        updateActionBar();
    }

    /**
     * Does nothing until getBarConfiguration's configure has stored the bar. Normal mode shows
     * Back, shows Edit only when editable, and uses the checklist name as title. New and edit
     * modes show Cancel with Create or Done, and the right button's state comes from
     * updateRightButtonState.
     */
    private void updateActionBar() {
        if (actionBar != null) {
            if (mode == TYPE_NORMAL) {
                actionBar.showDefaultBackButton(0);
                if (canEdit()) {
                    actionBar.showRightButtonAsNormal(R.string.Edit);
                } else {
                    actionBar.hideRightButton();
                }
                if (checklist != null) {
                    actionBar.setTitle(checklist.getName());
                }
            } else if (mode == TYPE_NEW) {
                actionBar.showLeftButtonAsNormal(R.string.Cancel);
                actionBar.showRightButtonAsNormal(R.string.Create);
                actionBar.setTitle(getString(R.string.new_checklist));
                updateRightButtonState();
            } else if (mode == TYPE_EDIT) {
                actionBar.showLeftButtonAsNormal(R.string.Cancel);
                actionBar.showRightButtonAsNormal(R.string.Done);
                actionBar.setTitle(getString(R.string.edit_checklist));
                updateRightButtonState();
            }
        }
    }

    /**
     * Outside normal mode the right button is enabled only when the trimmed name is non-empty and
     * the add-task field is empty. For example, name "Trip" with "tickets" still typed in the add
     * field disables Done until that text is submitted or cleared. In normal mode the Edit button
     * is always enabled.
     */
    private void updateRightButtonState() {
        if (actionBar != null) {
            if (mode != TYPE_NORMAL) {
                String checklistName = checklistNameEdit.getText().toString().trim();
                String taskName = addTaskEdit.getText().toString();
                if (TextUtils.isEmpty(checklistName) || !TextUtils.isEmpty(taskName)) {
                    actionBar.setRightButtonTextEnable(false);
                } else {
                    actionBar.setRightButtonTextEnable(true);
                }
            } else {
                actionBar.setRightButtonTextEnable(true);
            }
        }
    }

    /**
     * Missing arguments, or a missing "editable" key, both give false.
     */
    private boolean canEdit() {
        final Bundle args = getArguments();
        if (args == null) return false;
        return args.getBoolean("editable");
    }

    /**
     * Its OK button does nothing in onClickPositive; closing happens in onDismiss, which matches
     * this dialog's tag.
     */
    private void showChecklistDeletedDialog(){
        final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(ApplicationDelegate.getString(R.string.This_checklist_has_been_deleted_its_not_available_anymore));
        builder.setPositiveButton(R.string.OK, this);
        builder.setOnDismissListener(this);
        showDialog(builder.create(), "notify_delete_checklist_dlg");
    }

    //****************life cycle************************
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the target fragment to be an AbsFlowDetailsFragment. Its mention
        // adapter is shared by both text fields and the row adapter, and getMentionedUserIds reads
        // it.
        mentionedPeopleAdapter = ((AbsFlowDetailsFragment)getTargetFragment()).getMentionedPeopleAdapter();
        // The arguments must hold a parceled BinderFlowVO under "BinderFlowVO"; it is turned back
        // into a BinderFlow for the presenter.
        flow = ((BinderFlowVO) Parcels.unwrap(getArguments().getParcelable("BinderFlowVO"))).toBinderFlow();

        // The presenter is built before any view exists and is only attached to this view at the
        // end of onViewCreated.
        mPresenter = new FlowChecklistPresenterImpl();
        mPresenter.initialize(flow);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_check_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        seeExistingView = (TextView) view.findViewById(R.id.tv_see_existing);
        seeExistingView.setOnClickListener(this);
        addTaskEdit = (AutoMentionedTextView) view.findViewById(R.id.ed_add_task);
        // Non-editable users get no add-task field at all.
        addTaskEdit.setEnabled(canEdit());
        addTaskEdit.setVisibility(canEdit() ? View.VISIBLE : View.GONE);
        addTaskEdit.setAdapter(mentionedPeopleAdapter);
        addTaskEdit.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onPerformFiltering(CharSequence charSequence) {
                // Each mention query typed in the field becomes the filter constraint of the
                // shared adapter; the cast requires that adapter to be a FilterableArrayAdapter.
                if (mentionedPeopleAdapter != null) {
                    ((FilterableArrayAdapter)mentionedPeopleAdapter).setConstraint(charSequence.toString());
                }
            }
        });

        checklistLayout = (LinearLayout) view.findViewById(R.id.layout_checklist);
        checklistNameEdit = (AutoMentionedTextView) view.findViewById(R.id.ed_checklist_name);
        checklistNameEdit.setEnabled(canEdit());
        checklistNameEdit.setAdapter(mentionedPeopleAdapter);
        checklistNameEdit.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onPerformFiltering(CharSequence charSequence) {
                if (mentionedPeopleAdapter != null) {
                    ((FilterableArrayAdapter)mentionedPeopleAdapter).setConstraint(charSequence.toString());
                }
            }
        });

        recyclerView = (ContextMenuRecyclerView) view.findViewById(R.id.recyclerView);
        // Row events such as completion toggles and renames come back to this fragment through the
        // OnViewsClickListener methods.
        adapter = new FlowChecklistAdapter(this, mentionedPeopleAdapter);
        adapter.setEditable(canEdit());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // Visible by default so a new checklist can be named; setChecklistAndTasks hides it once a
        // checklist exists.
        checklistLayout.setVisibility(View.VISIBLE);
        deleteLayout = (LinearLayout) view.findViewById(R.id.layout_delete);
        deleteLayout.setOnClickListener(this);

        checklistNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The "see existing" link reappears only when the name field loses focus while
                // creating a checklist with an empty name and no rows; any other focus change
                // hides it.
                if (!hasFocus && mode == TYPE_NEW && checklistNameEdit.getText().length() == 0 && adapter.getItemCount() == 0) {
                    if (seeExistingView != null) {
                        seeExistingView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (seeExistingView != null) {
                        seeExistingView.setVisibility(View.GONE);
                    }
                }
            }
        });
        checklistNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each name change re-checks whether Create or Done may be enabled.
                updateRightButtonState();
            }
        });
        addTaskEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On IME Done the keyboard is hidden. Non-blank text is created on the server at
                // once in normal mode, or kept as a local row in the other modes. Returning true
                // consumes Done even for blank text.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    String taskName = addTaskEdit.getText().toString();
                    if (!TextUtils.isEmpty(taskName.trim())) {
                        if (mode == TYPE_NORMAL) {
                            if (mPresenter != null) {
                                mPresenter.createSubTask(checklist, taskName, getMentionedUserIds(taskName));
                            }
                        } else {
                            addTaskLocally(taskName);
                        }
                        // Cleared only after the text was used, so blank input stays in the field.
                        addTaskEdit.setText("");
                    }
                    return true;
                }
                return false;
            }
        });
        addTaskEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Pending text in this field disables Create or Done, so each change re-checks the
                // button.
                updateRightButtonState();
            }
        });

        final View spaceView = view.findViewById(R.id.space);
        spaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the blank area makes it focusable and moves focus onto it, which takes
                // focus off the text fields and fires the name field's focus listener. Returning
                // false lets the touch go on to other handlers.
                spaceView.setFocusable(true);
                spaceView.setFocusableInTouchMode(true);
                spaceView.requestFocus();

                return false;
            }
        });

        if (mPresenter != null) {
            // Attached last because the presenter's callbacks use the views and the adapter set up
            // above.
            mPresenter.onViewCreate(this);
        }

        recyclerView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // Group 19 and MENU_ID_SUB_TASK_DELETE are the pair that onContextItemSelected
                // matches.
                contextMenu.add(19, MENU_ID_SUB_TASK_DELETE, 0, ApplicationDelegate.getString(R.string.Delete));
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The clicked view takes focus first, which can fire the name field's focus listener
        // before the click is handled.
        view.requestFocus();
        int id = view.getId();
        if (id == R.id.btn_right_text) {
            // From normal mode the right button enters edit mode. From new or edit mode it saves
            // and then sets normal mode; a blank name saves nothing, though updateRightButtonState
            // keeps the button disabled in that case.
            if (mode == TYPE_NORMAL) {
                setEditMode(true);
            } else {
                saveChecklist();
                setEditMode(false);
            }
        } else if (R.id.btn_left_text == id) {
            // Cancel in edit mode discards the changes; in any other mode, including new, the left
            // button closes the fragment.
            if (mode == TYPE_EDIT) {
                cancelEdit();
            } else {
                onClose();
            }
        } else if (R.id.layout_delete == id) {
            showDeleteConfirmation();
        } else if (R.id.tv_see_existing == id) {
            openExistChecklist(flow);
        }
        // The keyboard is hidden after every click, whichever view was clicked.
        UIDevice.hideSoftKeyboard(getActivity());
    }

    public void showDeleteConfirmation() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(R.string.delete_checklist_x);
        String message = ApplicationDelegate.getString(R.string.this_action_cannot_be_undone);
        builder.setMessage(message);

        // The Delete answer comes back to onClickPositive with the tag "delete_checklist_confirm".
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel);

        builder.show(getFragmentManager(), "delete_checklist_confirm");
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        super.onClickPositive(dialog);
        String tag = dialog.getTag();
        // The dialog tag picks the action; for the deleted notice, closing is done in onDismiss
        // instead.
        if ("delete_checklist_confirm".equals(tag)) {
            deleteChecklist2();
        } else if("notify_delete_checklist_dlg".equals(tag)){
            //nothing
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isLandscape) {
        return new SimpleBarConfiguration() {

            // The action bar can only be obtained here, so each configure stores the new bar and
            // redraws it for the current mode.
            @Override
            public void configure(ActionBarView actionbar) {
                actionBar = actionbar;
                updateActionBar();
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is released with the fragment, and the delete flag is reset for a later
        // instance.
        if (mPresenter != null) {
            mPresenter.cleanup();
        }
        checklistDeleting = false;
    }

    protected void onClose() {
        UIDevice.popFragment(getActivity());
    }

    public List<String> getMentionedUserIds(String text) {
        // Resolves mentions in the given text against getOriginalValues of the shared mention
        // adapter; used for checklist names and task names.
        return MentionedPeopleUtil.getMentionedUserIds(text, mentionedPeopleAdapter.getOriginalValues());
    }

    // ****************************************** FlowChecklistView ***************************************************//
    @Override
    public void setChecklistAndTasks(BinderChecklist checklist, List<ChecklistTask> tasks) {
        // A non-null checklist keeps edit mode if it is already active and otherwise sets normal
        // mode; its tasks are wrapped and replace the adapter data. A null checklist means none
        // exists yet, so the mode becomes new and the link to existing checklists is shown.
        if (checklist != null) {
            if (mode != TYPE_EDIT) {
                mode = TYPE_NORMAL;
            }
            this.checklist = checklist;
            List<DecorateChecklistTask> taskList = new ArrayList<DecorateChecklistTask>();
            if (tasks != null && !tasks.isEmpty()) {
                for (ChecklistTask task : tasks) {
                    taskList.add(DecorateChecklistTask.wrap(task));
                }
            }
            if (adapter != null && recyclerView != null) {
                adapter.setData(taskList);
                // The refresh is posted to the recycler view's queue, so it runs on a later pass
                // of the main loop rather than inside this callback.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });

            }
            // The name editor is hidden whenever a checklist arrives, even when mode stays
            // TYPE_EDIT.
            checklistLayout.setVisibility(View.GONE);
            // Sets the title and the right button directly instead of calling updateActionBar, so
            // the left button is not touched.
            if (actionBar != null) {
                if (this.checklist != null) {
                    actionBar.setTitle(this.checklist.getName());
                }
                if (canEdit()) {
                    actionBar.showRightButtonAsNormal(R.string.Edit);
                } else {
                    actionBar.hideRightButton();
                }
            }
            if (seeExistingView != null) {
                seeExistingView.setVisibility(View.GONE);
            }
        } else {
            mode = TYPE_NEW;
            if (seeExistingView != null) {
                seeExistingView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onEditSuccess() {

    }

    @Override
    public void onEditFailed() {

    }

    @Override
    public void onDeleteSuccess() {
        onClose();
    }

    @Override
    public void notifyChecklistUpdated() {
        // Re-reads the name from the stored checklist object, so the title follows whatever that
        // object now holds.
        if (actionBar != null && checklist != null) {
            actionBar.setTitle(checklist.getName());
        }
    }

    @Override
    public void notifyChecklistDeleted() {
        // Only a deletion not started here, for example one made elsewhere, shows the notice that
        // later closes this fragment.
        if(!checklistDeleting){
            showChecklistDeletedDialog();
        }
    }

    @Override
    public void notifyChecklistTaskAdded(List<ChecklistTask> tasks) {
        // Wraps each added task and appends it; a null or empty list adds nothing but still
        // refreshes the list.
        List<DecorateChecklistTask> taskList = new ArrayList<DecorateChecklistTask>();
        if (tasks != null && !tasks.isEmpty()) {
            for (ChecklistTask task : tasks) {
                taskList.add(DecorateChecklistTask.wrap(task));
            }
        }
        if (adapter != null) {
            adapter.addAll(taskList);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyChecklistTaskUpdated(List<ChecklistTask> tasks) {
        if (adapter != null) {
            // Each task is matched and replaced in the adapter; the refresh is skipped while the
            // recycler view is computing its layout.
            for (ChecklistTask task : tasks) {
                adapter.update(task);
            }
            if (recyclerView != null && !recyclerView.isComputingLayout()) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void notifyChecklistTaskDeleted(List<ChecklistTask> tasks) {
        if (adapter != null) {
            // Removes each reported task from the adapter by its task object and then refreshes
            // the list.
            for (ChecklistTask task : tasks) {
                adapter.remove(task);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row is removed from the adapter at once using the menu position. In normal mode it
        // is deleted through the presenter; in edit mode it waits in deletedTasks until Done. In
        // new mode it is simply dropped. The result of super is always returned.
        if (item.getGroupId() == 19 && item.getItemId() == MENU_ID_SUB_TASK_DELETE) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (adapter != null) {
                DecorateChecklistTask removeItem = adapter.remove(menuInfo.position);
                if (removeItem != null) {
                    if (mode == TYPE_NORMAL) {
                        if (mPresenter != null) {
                            mPresenter.deleteChecklistTask(checklist, removeItem);
                        }
                    } else if (mode == TYPE_EDIT){
                        deletedTasks.add(removeItem);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCompletedTask(DecorateChecklistTask checklistTask, boolean isComplete) {
        // Completion toggles are ignored in new mode because the rows have not been saved yet.
        if (mPresenter != null && mode != TYPE_NEW) {
            mPresenter.completedChecklistTask(checklistTask, isComplete);
        }
    }

    @Override
    public void onUpdateTaskName(DecorateChecklistTask checklistTask, String taskName) {
        // Renames are sent at once only in normal mode, with mentions taken from the name the task
        // now holds. Edit-mode saves instead read adapter.getUpdateTasks().
        if (checklistTask != null && mode == TYPE_NORMAL) {
            checklistTask.setMentionedUserIds(getMentionedUserIds(checklistTask.getTaskName()));
            if (mPresenter != null) {
                mPresenter.updateChecklistTask(checklistTask);
            }
        }
    }

    @Override
    public boolean onBack() {
        // Back in edit mode discards the edits and consumes the event; in other modes false leaves
        // the back press to its default handling.
        if (mode == TYPE_EDIT) {
            cancelEdit();
            return true;
        }
        return false; //do not consume the event
    }

    @Override
    public void setTemplateData(ChecklistTemplate template) {
        // A null template is ignored. Otherwise its name fills the name field and each task name
        // becomes a new local row that replaces the adapter data. The mode is left as it is, so
        // Create sends these rows.
        if (template == null) {
            return;
        }
        checklistNameEdit.setText(template.getName());
        List<DecorateChecklistTask> taskList = new ArrayList<DecorateChecklistTask>();
        List<String> tasks = template.getTasks();
        if (tasks != null && !tasks.isEmpty()) {
            for (String task : tasks) {
                DecorateChecklistTask checklistTask = new DecorateChecklistTask(1);
                checklistTask.setTaskName(task);
                taskList.add(checklistTask);
            }
        }
        if (seeExistingView != null) {
            seeExistingView.setVisibility(View.GONE);
        }
        if (adapter != null) {
            adapter.setData(taskList);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDismiss(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        // Closes the fragment only when the "checklist deleted" notice is dismissed, whether by OK
        // or otherwise.
        if("notify_delete_checklist_dlg".equals(tag)){
            onClose();
        }
    }

}
