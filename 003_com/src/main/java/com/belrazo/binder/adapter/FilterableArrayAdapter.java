/*
 * Implements Filterable by keeping the full set in originalItems and the shown subset in items.
 * originalItems stays null until the first filtering pass copies items into it; before that,
 * mutators change only items. Once it exists, add and addAll put objects into both lists, but into
 * items only when they match the current constraint; remove, clear and sort apply to both.
 * ItemFilter computes a new list in performFiltering and swaps it into items in publishResults.
 * Android's Filter runs the first on a worker thread and the second on the UI thread, so list
 * copies are taken under lock.
 */
package com.belrazo.binder.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public abstract class FilterableArrayAdapter<T> extends BaseAdapter implements Filterable {
    protected List<T> items;
    private Context context;
    protected ArrayList<T> originalItems;
    /**
     * Read by matchesFilter. performFiltering uses its own argument only to test for emptiness, so
     * set this with setConstraint before calling getFilter().filter, or use applyFilter, which
     * passes this field.
     */
    protected CharSequence constraint;
    protected Filter filter;
    private boolean notifyOnChange = true;
    protected final Object lock = new Object();

    protected LayoutInflater inflater;
    private int itemResource;
    private int dropDownResource;

    public FilterableArrayAdapter(Context context) {
        init(context,  0, new ArrayList<T>());
    }

    public FilterableArrayAdapter(Context context, List<T> objects) {
        init(context, 0, objects);
    }

    public CharSequence getConstraint() {
        return constraint;
    }

    public void setConstraint(String constraint) {
        this.constraint = constraint;
    }

    /**
     * Case-insensitive prefix match on toString: constraint "Ab" keeps "abc" and drops "cab". An
     * empty constraint keeps everything, and an item with an empty toString is never kept.
     * Locale.ENGLISH keeps the lowercasing the same on every device locale.
     */
    protected boolean matchesFilter(T t) {
        if (TextUtils.isEmpty(this.constraint)) {
            return true;
        } else if(TextUtils.isEmpty(t.toString())) {
            return false;
        } else {
            return t.toString().toLowerCase(Locale.ENGLISH).startsWith(this.constraint.toString().toLowerCase(Locale.ENGLISH));
        }
    }

    /**
     * Null becomes an empty string; subclasses can override to change what the filter reports as a
     * result's text.
     */
    protected CharSequence convertToString(Object result) {
        return result == null ? "" : result.toString();
    }

    public void add(T object) {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.add(object);
            }

            if (items != null && matchesFilter(object)) {
                items.add(object);
            }
        }
        if (notifyOnChange) this.notifyDataSetChanged();
    }

    /**
     * Filtering is asynchronous, so items changes after this returns, when publishResults runs.
     */
    public void applyFilter() {
        Filter f = getFilter();
        if(f != null) {
            f.filter(this.constraint);
        }
    }

    public void addAll(Collection<? extends T> collection) {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.addAll(collection);
            }

            if (items != null) {
                for (T object : collection) {
                    // Before the first filter pass, or with no constraint, every object is shown;
                    // otherwise only matches are.
                    if (originalItems == null || TextUtils.isEmpty(constraint) || matchesFilter(object)) items.add(object);
                }
            }
        }
        if (notifyOnChange) this.notifyDataSetChanged();
    }

    public void remove(T object) {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.remove(object);
            }

            if (items != null) {
                items.remove(object);
            }
        }
        if (notifyOnChange) this.notifyDataSetChanged();
    }

    public void clear() {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.clear();
            }

            if (items != null) {
                items.clear();
            }
        }
        if (notifyOnChange) this.notifyDataSetChanged();
    }

    public void sort(Comparator<? super T> comparator) {
        synchronized (lock) {
            if (originalItems != null) {
                Collections.sort(originalItems, comparator);
            }

            if (items != null) {
                Collections.sort(items, comparator);
            }
        }
        if (notifyOnChange) this.notifyDataSetChanged();
    }


    /**
     * Also reached from publishResults, so a finished filter pass turns notifyOnChange back on.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        notifyOnChange = true;
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    private void init(Context context, int resource, List<T> objects) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dropDownResource = resource;
        itemResource = resource;
        // Kept by reference until the first publishResults replaces items with a new list.
        items = objects;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int i) {
        return items.get(i);
    }

    public int getPosition(T item) {
        return items.indexOf(item);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, itemResource);
    }

    protected abstract void bindView(View view, Context context, int position);

    protected abstract View newView(Context context, int position, ViewGroup parent, int layout);

    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        View view;

        if (convertView == null) {
            view = newView(context, position, parent, resource);
        } else {
            view = convertView;
        }

        bindView(view, context, position);

        return view;
    }

    public View getDropDownView(int position, View view, ViewGroup parent) {
        return createViewFromResource(position, view, parent, dropDownResource);
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so all filter requests go through the same Filter instance.
        if (filter == null) {
            filter = new ItemFilter();
        }
        return filter;
    }

    private class ItemFilter extends Filter {
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults results = new Filter.FilterResults();
            // The first pass snapshots the current items as the full set; later passes keep using
            // it.
            if(originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<T>(items);
                }
            }

            if(constraint != null && constraint.length() != 0) {
                ArrayList<T> list1;
                synchronized (lock) {
                    // Copied under lock so the loop can run without holding it while mutators
                    // change originalItems.
                    list1 = new ArrayList<T>(originalItems);
                }

                int count = list1.size();
                ArrayList<T> newItems = new ArrayList<T>();

                for(int i = 0; i < count; ++i) {
                    T t = list1.get(i);
                    t.toString();
                    if(matchesFilter(t)) {
                        newItems.add(t);
                    }
                }

                results.values = newItems;
                results.count = newItems.size();
            } else {
                // An empty constraint publishes a copy of the whole set, undoing earlier
                // filtering.
                ArrayList<T> list2;
                synchronized (lock) {
                    list2 = new ArrayList<T>(originalItems);
                }
                results.values = list2;
                results.count = list2.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // The new list replaces items without taking lock; a count of 0 calls
            // notifyDataSetInvalidated instead of notifyDataSetChanged.
            items = (List)results.values;
            if(results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }

        }

        /**
         * Delegates to convertToString so subclasses customise result text in one place.
         */
        public CharSequence convertResultToString(Object resultValue) {
            return convertToString(resultValue);
        }
    }
}
