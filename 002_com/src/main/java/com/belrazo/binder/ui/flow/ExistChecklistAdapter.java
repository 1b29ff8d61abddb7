/*
 * Shows checklist templates in a RecyclerView and narrows them to those whose name starts with the
 * typed text, ignoring case. setData replaces the shown list directly, while filter() runs an
 * Android Filter that copies the full list once into originalItems, picks the matches from that
 * copy and publishes them as the new shown list. Rows show each template's name and subtask count
 * and pass clicks to the listener.
 */
package com.belrazo.binder.ui.flow;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import com.belrazo.binder.model.entity.ChecklistTemplate;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Although generic, every item is cast to ChecklistTemplate in isMatched and in the row holder, so
 * each item must be one.
 */
public class ExistChecklistAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {
    private List<T> items;
    /**
     * Snapshot of the unfiltered items, taken on the first filter run and used as the source for
     * every later run; setData does not update it.
     */
    private List<T> originalItems;
    /**
     * Guards the copies made from items and originalItems inside performFiltering, which Filter
     * runs on a worker thread.
     */
    protected final Object mLock = new Object();
    protected CharSequence mFilterString;
    protected Filter mFilter;
    private OnViewsClickListener clickListener;

    public ExistChecklistAdapter(OnViewsClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.mx_item_flow_exist_check_list, parent, false);
        return new ChecklistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.onBindViewHolder(position);
    }

    @Override
    public int getItemCount() {
        // setData must be called before the adapter is laid out, since items starts as null.
        return items.size();
    }

    public void setData(List<T> data) {
        // No notification is sent here; the caller must notify the adapter itself.
        this.items = data;
    }

    public CharSequence getFilterString() {
        return mFilterString;
    }

    public void setFilterString(String filterString) {
        mFilterString = filterString;
    }

    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ChecklistFilter();
        }
        return mFilter;
    }

    public void filter() {
        // Filtering is asynchronous; the shown list changes only when publishResults runs.
        Filter filter = getFilter();
        if (filter != null) {
            filter.filter(mFilterString);
        }
    }

    protected boolean isMatched(T checklist) {
        // An empty filter matches everything. Otherwise the template name, lowercased with the
        // English locale, must start with the lowercased filter: "Daily Review" matches "da" but
        // not "review".
        if (TextUtils.isEmpty(mFilterString)) {
            return true;
        }
        String src = checklist.toString();
        // An item whose toString is empty never matches, whatever its name.
        if (TextUtils.isEmpty(src)) {
            return false;
        }
        src = ((ChecklistTemplate) checklist).getName().toString();
        String dist = mFilterString.toString();

        src = src.toLowerCase(Locale.ENGLISH);
        dist = dist.toLowerCase(Locale.ENGLISH);
        return src.startsWith(dist);
    }

    private class ChecklistFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            if (originalItems == null) {
                synchronized (mLock) {
                    originalItems = new ArrayList<>(items);
                }
            }

            // A null or empty constraint restores a full copy of the snapshot.
            if (constraint == null || constraint.length() == 0) {
                ArrayList<T> list;
                synchronized (mLock) {
                    list = new ArrayList<T>(originalItems);
                }
                results.values = list;
                results.count = list.size();
            } else {
                ArrayList<T> list;
                synchronized (mLock) {
                    list = new ArrayList<>(originalItems);
                }

                int count = list.size();
                final ArrayList<T> newValues = new ArrayList<T>();

                for (int i = 0; i < count; i++) {
                    final T value = list.get(i);
                    value.toString();

                    if (isMatched(value)) {
                        newValues.add(value);
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override

        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Runs on the main thread, replacing items with the filtered copy and redrawing every
            // row.
            items = (List<T>) results.values;
            notifyDataSetChanged();
        }
    }

    class ChecklistViewHolder extends BaseViewHolder {
        private TextView nameView;
        private TextView subTaskCountView;

        public ChecklistViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.tv_checklist_name);
            subTaskCountView = (TextView) itemView.findViewById(R.id.tv_sub_task_count);
        }

        @Override
        public void onBindViewHolder(int position) {
            ChecklistTemplate checklist = (ChecklistTemplate) items.get(position);
            if (checklist == null) {
                return;
            }

            if (nameView != null) {
                nameView.setText(checklist.getName());
            }

            if (subTaskCountView != null) {
                // The size of the template's task list chooses the plural form and also fills the
                // format argument.
                subTaskCountView.setText(ApplicationDelegate.getQuantityString(
                        R.plurals.x_subtasks, checklist.getTasks().size(), checklist.getTasks().size()));
            }
        }

        @Override
        public void onItemClick(View v, int position) {
            if (clickListener != null) {
                clickListener.onItemClick((ChecklistTemplate) items.get(position));
            }
        }
    }

    public interface OnViewsClickListener {
        public void onItemClick(ChecklistTemplate checklist);
    }
}
