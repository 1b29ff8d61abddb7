/*
 * Shows a checklist of decorated tasks in a RecyclerView, using one row layout per task. Each
 * bound row switches between a checkbox and an indicator icon depending on editMode. It also shows
 * either a mention-aware editable field or read-only text, depending on the editable flag and
 * whether the task is completed. Checkbox taps and committed name edits go back through
 * OnViewsClickListener. The list is changed through add, addAll, remove, update and setData, none
 * of which notify the RecyclerView, so callers must notify themselves; only setEditMode refreshes
 * rows. getAddTasks and getUpdateTasks collect pending work from the list by task type and changed
 * state.
 */
package com.belrazo.binder.ui.flow;

import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.ChecklistTask;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.adapter.FilterableArrayAdapter;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.vo.DecorateChecklistTask;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

public class FlowChecklistAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * Null until setData, addAll or add runs; getDataCount treats null as zero rows.
     */
    private List<DecorateChecklistTask> tasks;
    private OnViewsClickListener listener;
    private MentionedPeopleAdapter mentionedPeopleAdapter;
    /**
     * Read at bind time and inside click listeners; setEditMode is the only way to change it and
     * rebinds every row.
     */
    private boolean editMode = false;

    /**
     * Unlike editMode, changing this does not rebind, so the new value shows only when rows are
     * next bound.
     */
    private boolean editable;

    public FlowChecklistAdapter(OnViewsClickListener listener, MentionedPeopleAdapter adapter) {
        this.listener = listener;
        this.mentionedPeopleAdapter = adapter;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_check_list, parent, false);
        return new ChecklistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.onBindViewHolder(position);
    }

    @Override
    public int getItemCount() {
        return getDataCount();
    }

    protected int getDataCount() {
        if (tasks != null) {
            return tasks.size();
        }

        return 0;
    }

    public DecorateChecklistTask getItem(int position) {
        // Valid positions are 0 to count minus one; anything else, including any position while
        // tasks is null, yields null instead of throwing.
        if (position >= 0 && position <= (getItemCount() - 1)) {
            return tasks.get(position);
        }
        return null;
    }

    /**
     * Matches by reference on the wrapped ChecklistTask, not equals, so an equal but separate
     * instance is not found. The loop returns immediately after removing, which avoids iterating a
     * list that has just been modified.
     */
    public boolean remove(ChecklistTask task) {
        if (tasks != null && !tasks.isEmpty() && task != null) {
            for (DecorateChecklistTask dec : tasks) {
                if (dec.getTask() == task) {
                    tasks.remove(dec);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When no list is held yet, the caller's list itself is stored, so later add or remove calls
     * change that same list object.
     */
    public void addAll(List<DecorateChecklistTask>  tks) {
        if (tasks == null) {
            tasks = tks;
        } else {
            tasks.addAll(tks);
        }
    }

    /**
     * Finds the wrapper whose task is this exact instance and re-initialises it from that task;
     * unknown tasks are ignored silently.
     */
    public void update(ChecklistTask task) {
        if (tasks != null && !tasks.isEmpty() && task != null) {
            for (DecorateChecklistTask dec : tasks) {
                if (dec.getTask() == task) {
                    dec.initTask(task);
                    return;
                }
            }
        }
    }
    public void setData(List<DecorateChecklistTask> tks) {
        tasks = tks;
    }

    class ChecklistViewHolder extends BaseViewHolder {
        private final ImageView indicationIcon;
        private TextView taskNameView;
        private AutoMentionedTextView taskNameEdit;
        private CheckBox completedCheckBox;

        public ChecklistViewHolder(View view) {
            super(view);
            taskNameEdit = (AutoMentionedTextView) view.findViewById(R.id.ed_task_name);
            completedCheckBox = (CheckBox) view.findViewById(R.id.chk_task);
            taskNameView = (TextView) view.findViewById(R.id.tv_task_name);
            indicationIcon = (ImageView)view.findViewById(R.id.iv_task_indication);
            // Starts hidden; each bind then shows it only in edit mode.
            indicationIcon.setVisibility(View.GONE);
        }

        @Override
        public void onBindViewHolder(final int position) {
            final DecorateChecklistTask task = tasks.get(position);
            // In edit mode the checkbox is replaced by the indicator icon, which shows completion
            // with a branded or disabled colour filter.
            completedCheckBox.setVisibility(editMode ? View.GONE : View.VISIBLE);
            completedCheckBox.setEnabled(editable);

            indicationIcon.setVisibility(editMode ? View.VISIBLE : View.GONE);
            if (task.isCompleted()) {
                indicationIcon.setImageResource(R.drawable.ic_todo_xs);
                indicationIcon.setColorFilter(OrgBranding.getInstance().getDisabledColorFilter());
            } else {
                indicationIcon.setImageResource(R.drawable.ic_cb_inactive);
                indicationIcon.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
            }
            // Shadows the adapter field: a completed task is never editable even when the adapter
            // allows editing, so it is always shown as plain text.
            boolean editable = FlowChecklistAdapter.this.editable && !task.isCompleted();
            if (editable) {
                taskNameEdit.setVisibility(View.VISIBLE);
                taskNameView.setVisibility(View.GONE);
                taskNameView.setFocusableInTouchMode(true);
            } else {
                taskNameEdit.setVisibility(View.GONE);
                taskNameView.setVisibility(View.VISIBLE);
                taskNameView.setFocusable(false);
            }

            taskNameView.setText(task.getTaskName());
            taskNameEdit.setText(task.getTaskName());

            // Set before the click listener below is attached, so binding a row never reports a
            // change.
            completedCheckBox.setChecked(task.isCompleted());
            if (task.isCompleted()) {
                taskNameEdit.setPaintFlags(taskNameEdit.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                taskNameView.setPaintFlags(taskNameEdit.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                taskNameEdit.setPaintFlags(taskNameEdit.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                taskNameView.setPaintFlags(taskNameEdit.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            completedCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DecorateChecklistTask task1 = tasks.get(position);
                    if (listener != null && !editMode) {
                        listener.onCompletedTask(task1, !completedCheckBox.isChecked());
                    }
                }
            });

            // Reports the checkbox state after the tap, for the task captured at bind time.
            completedCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCompletedTask(task, completedCheckBox.isChecked());
                    }
                }
            });

            // Stores the edit mode in effect at bind time so the focus listener can read it later.
            // Since the tag is always set here first, the Boolean cast below never sees null.
            taskNameEdit.setTag(editMode);
            taskNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Work happens only when focus leaves the field. An empty entry restores the
                    // old name in both views. A different name is written to the task, and the
                    // listener is told only when the row was bound outside edit mode. For example,
                    // if "Buy milk" is renamed to "Buy bread" in edit mode, the task changes but
                    // onUpdateTaskName is not called.
                    if (!hasFocus) {
                        String newName =  taskNameEdit.getText().toString();
                        String oldName = task.getTaskName();
                        if (!TextUtils.isEmpty(newName)) {
                            if (!TextUtils.equals(newName, oldName)) {
                                task.setTaskName(newName);
                                boolean edit = (Boolean) taskNameEdit.getTag();
                                if (!edit && listener != null) {
                                    listener.onUpdateTaskName(task, newName);
                                }
                                taskNameView.setText(newName);
                            }
                        } else {
                            taskNameEdit.setText(oldName);
                            taskNameView.setText(oldName);
                        }
                    }
                }
            });
            // Forwards a long press on the name to the whole row and returns true to consume it,
            // so row-level long-click handling works over the text views.
            taskNameView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    itemView.performLongClick();
                    return true;
                }
            });
            taskNameEdit.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    itemView.performLongClick();
                    return true;
                }
            });
            // Each bind shares the adapter's single mention adapter with this row's field.
            taskNameEdit.setAdapter(FlowChecklistAdapter.this.mentionedPeopleAdapter);
            taskNameEdit.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
                @Override
                public void onPerformFiltering(CharSequence text) {
                    // The mention adapter must also be a FilterableArrayAdapter, otherwise this
                    // cast throws ClassCastException; the typed text becomes its filter
                    // constraint.
                    if (mentionedPeopleAdapter != null) {
                        ((FilterableArrayAdapter)mentionedPeopleAdapter).setConstraint(text.toString());
                    }
                }
            });
        }

        @Override
        public void onItemClick(View view, int position) {

        }
    }

    /**
     * Implemented by the screen hosting the list; it receives completion toggles and name changes
     * made outside edit mode.
     */
    public interface OnViewsClickListener {
        public void onCompletedTask(DecorateChecklistTask task, boolean completed);

        public void onUpdateTaskName(DecorateChecklistTask task, String name);
    }

    public void add(DecorateChecklistTask decorateChecklistTask) {
        if (tasks == null) {
            tasks = new ArrayList<>();
        }
        tasks.add(decorateChecklistTask);
    }

    /**
     * Matches the decorated wrapper itself by reference.
     */
    public boolean remove(DecorateChecklistTask task) {
        if (tasks != null && !tasks.isEmpty() && task != null) {
            for (DecorateChecklistTask dec : tasks) {
                if (dec == task) {
                    tasks.remove(task);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Requires data to be set, since the size check dereferences tasks. A removed task of type 1
     * is still taken out of the list, but null is returned in its place, so callers get back only
     * tasks of other types.
     */
    public DecorateChecklistTask remove(int item) {
        if (item >=0 && item < tasks.size()) {
            DecorateChecklistTask removedTask = tasks.remove(item);
            if (removedTask.getType() == 1) {
                removedTask = null;
            }
            return removedTask;
        }
        return null;
    }

    /**
     * Returns a new list of type-1 tasks whose names are not empty. For example, types [1 "A", 1
     * "", 0 "B"] give just "A".
     */
    public List<DecorateChecklistTask> getAddTasks() {
        List<DecorateChecklistTask> addTask = new ArrayList<>();
        if (tasks != null) {
            for (DecorateChecklistTask cl : tasks) {
                if (cl.getType() == 1 && !TextUtils.isEmpty(cl.getTaskName())) {
                    addTask.add(cl);
                }
            }
        }
        return addTask;
    }

    /**
     * Skips types 1 and 2 and keeps only tasks reporting isChanged; the result is a new list,
     * empty when no data is set.
     */
    public List<DecorateChecklistTask> getUpdateTasks() {
        List<DecorateChecklistTask> updateTask = new ArrayList<>();
        if (tasks != null) {
            for (DecorateChecklistTask cl : tasks) {
                if (cl.getType() != 1 && cl.getType() != 2 && cl.isChanged()) {
                    updateTask.add(cl);
                }
            }
        }
        return updateTask;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
