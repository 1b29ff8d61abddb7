package com.belrazo.binder.ui.todo.list;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.ui.base.FilterableDynamicArrayAdapter;
import com.belrazo.binder.ui.util.UserNameUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The to-dos of a conversation: open ones first, in the chosen sort order, then the completed
 * ones. The first completed row is the divider position; only open rows can be dragged to
 * reorder them. Each row has a box to complete the to-do and a star to flag it.
 */
public class TodoListAdapter extends FilterableDynamicArrayAdapter<AbsTodo> {

    public interface TaskActionListener {
        void onTaskChecked(AbsTodo todo, boolean checked);

        void onTaskMarked(AbsTodo todo, boolean marked);

        /**
         * Asks the list to scroll to the position.
         */
        void onScroll(int scroll);

        /**
         * The to-do was dragged to just after afterTodo (null: to the top).
         */
        void onTaskReorder(AbsTodo todo, AbsTodo afterTodo);
    }

    private static class ViewHolder {
        CheckBox completeBox;
        TextView titleText;
        TextView subtitleText;
        CheckBox markBox;
    }

    private final TaskActionListener listener;
    private final boolean showCompleted;
    private int selectedItem;
    private boolean readOnly;
    private boolean supportReorder;
    private TodoListFragment.SortType sortType = TodoListFragment.SortType.CUSTOMIZE;

    /**
     * @param showCompleted whether completed to-dos are listed after the open ones
     * @param selectedItem  the position shown as selected, -1 for none
     */
    public TodoListAdapter(Context context, boolean showCompleted, int selectedItem, TaskActionListener listener) {
        super(context);
        this.showCompleted = showCompleted;
        this.selectedItem = selectedItem;
        this.listener = listener;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        notifyDataSetChanged();
    }

    public void setSupportReorder(boolean supportReorder) {
        this.supportReorder = supportReorder;
    }

    public void setSelectedItem(int position) {
        selectedItem = position;
        notifyDataSetChanged();
    }

    /**
     * Sorts the open and the completed to-dos by the sort type, and scrolls to the selected one.
     */
    public void sortTask(TodoListFragment.SortType sortType) {
        AbsTodo selected = selectedItem >= 0 && selectedItem < getCount() ? getItem(selectedItem) : null;
        this.sortType = sortType;
        sort();
        notifyDataSetChanged();
        if (selected != null && listener != null) {
            selectedItem = getPosition(selected);
            listener.onScroll(selectedItem);
        }
    }

    public List<AbsTodo> getAllShowingTasks() {
        return new ArrayList<>(mShowingObjects);
    }

    /**
     * The position of the first completed to-do, or the count when none is completed.
     */
    public int getDividerPos() {
        int position = 0;
        for (AbsTodo todo : mShowingObjects) {
            if (todo.isCompleted()) {
                break;
            }
            position++;
        }
        return position;
    }

    public boolean isCanDrag(int position) {
        return supportReorder && !readOnly && position < getDividerPos();
    }

    /**
     * Moves the open to-do at from to the position to, and reports the new neighbour above it.
     */
    public void dragItem(int from, int to) {
        int divider = getDividerPos();
        if (from >= divider || to >= divider) {
            return;
        }
        AbsTodo todo = mShowingObjects.remove(from);
        mShowingObjects.add(to, todo);
        notifyDataSetChanged();
        if (listener != null) {
            listener.onTaskReorder(todo, to > 0 ? mShowingObjects.get(to - 1) : null);
        }
    }

    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filter(constraint == null ? "" : constraint.toString());
                sort();
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public boolean isMatched(AbsTodo todo, String text) {
        if (!showCompleted && todo.isCompleted()) {
            return false;
        }
        String name = todo.getName();
        return name != null && name.toLowerCase().contains(text.toLowerCase());
    }

    @Override
    protected Comparator<? super AbsTodo> getComparator() {
        return new Comparator<AbsTodo>() {
            @Override
            public int compare(AbsTodo lhs, AbsTodo rhs) {
                if (lhs.isCompleted() != rhs.isCompleted()) {
                    return lhs.isCompleted() ? 1 : -1;
                }
                switch (sortType) {
                    case PRIORITY:
                        if (lhs.isMarked() != rhs.isMarked()) {
                            return lhs.isMarked() ? -1 : 1;
                        }
                        break;
                    case DUE_DATE:
                        if (lhs.getDueDate() != rhs.getDueDate()) {
                            if (lhs.getDueDate() == 0) {
                                return 1;
                            }
                            if (rhs.getDueDate() == 0) {
                                return -1;
                            }
                            return lhs.getDueDate() < rhs.getDueDate() ? -1 : 1;
                        }
                        break;
                    case ALPHABETICALLY:
                        return compareNames(lhs.getName(), rhs.getName());
                    case ASSIGNEE:
                        return compareNames(assigneeName(lhs), assigneeName(rhs));
                    default:
                        break;
                }
                return Double.compare(lhs.getOrderNumber(), rhs.getOrderNumber());
            }
        };
    }

    private static String assigneeName(AbsTodo todo) {
        return todo.getAssignee() == null ? null : UserNameUtil.getDisplayName(todo.getAssignee());
    }

    private static int compareNames(String lhs, String rhs) {
        if (lhs == null) {
            return rhs == null ? 0 : 1;
        }
        if (rhs == null) {
            return -1;
        }
        return lhs.compareToIgnoreCase(rhs);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resource) {
        ViewHolder holder = new ViewHolder();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        holder.completeBox = new CheckBox(context);
        holder.completeBox.setFocusable(false);
        row.addView(holder.completeBox);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        holder.titleText = new TextView(context);
        holder.subtitleText = new TextView(context);
        texts.addView(holder.titleText);
        texts.addView(holder.subtitleText);
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        holder.markBox = new CheckBox(context, null, android.R.attr.starStyle);
        holder.markBox.setFocusable(false);
        row.addView(holder.markBox);
        row.setTag(holder);
        return row;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        ViewHolder holder = (ViewHolder) view.getTag();
        final AbsTodo todo = getItem(position);
        holder.titleText.setText(todo.getName());
        String assignee = assigneeName(todo);
        holder.subtitleText.setText(assignee == null ? "" : assignee);
        holder.subtitleText.setVisibility(assignee == null ? View.GONE : View.VISIBLE);
        view.setBackgroundColor(position == selectedItem ? Color.LTGRAY : Color.TRANSPARENT);

        holder.completeBox.setOnCheckedChangeListener(null);
        holder.completeBox.setChecked(todo.isCompleted());
        holder.completeBox.setEnabled(!readOnly);
        holder.completeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null) {
                    listener.onTaskChecked(todo, isChecked);
                }
            }
        });

        holder.markBox.setOnCheckedChangeListener(null);
        holder.markBox.setChecked(todo.isMarked());
        holder.markBox.setEnabled(!readOnly);
        holder.markBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null) {
                    listener.onTaskMarked(todo, isChecked);
                }
            }
        });
    }
}
