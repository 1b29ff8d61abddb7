package com.belrazo.binder.ui.base;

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

/**
 * Adapter whose shown list, mObjects, can be narrowed by a prefix filter. mOriginalValues holds the
 * full list, but it only exists after the first filter run. Before that, mutators change items
 * alone.
 */
public abstract class FilterableArrayAdapter<T> extends BaseAdapter implements Filterable {
    protected List<T> mObjects;
    private Context context;
    protected ArrayList<T> mOriginalValues;
    protected CharSequence mFilterString;
    protected Filter mFilter;
    private boolean notifyOnChange = true;
    protected final Object mLock = new Object();

    protected LayoutInflater inflater;
    private int itemResource;
    private int dropDownResource;

    public FilterableArrayAdapter(Context context) {
        init(context,  0, new ArrayList<T>());
    }

    public FilterableArrayAdapter(Context context, List<T> objects) {
        init(context, 0, objects);
    }

    public CharSequence getFilterString() {
        return mFilterString;
    }

    /**
     * Only stores the text. Call filter() to refilter.
     */
    public void setFilterString(String constraint) {
        this.mFilterString = constraint;
    }

    /**
     * Case-insensitive prefix match of toString() against the stored constraint. English locale
     * rules keep lowercasing independent of the device locale. Example: "Ab" matches "abc" but not
     * "cab". An empty constraint matches every item. An item with an empty toString() matches
     * nothing while a constraint is set.
     */
    protected boolean isMatched(T t) {
        if (TextUtils.isEmpty(this.mFilterString)) {
            return true;
        } else if(TextUtils.isEmpty(t.toString())) {
            return false;
        } else {
            return t.toString().toLowerCase(Locale.ENGLISH).startsWith(this.mFilterString.toString().toLowerCase(Locale.ENGLISH));
        }
    }

    protected CharSequence convertToString(Object result) {
        return result == null ? "" : result.toString();
    }

    public void add(T object) {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                mOriginalValues.add(object);
            }

            // The full list always receives the item. The shown list receives it only if it passes
            // the current constraint.
            if (mObjects != null && isMatched(object)) {
                mObjects.add(object);
            }
        }
        if (notifyOnChange) this.notifyDataSetChanged();
    }

    /**
     * Filter.filter is asynchronous, so mObjects changes later, when publishResults runs on the UI
     * thread.
     */
    public void filter() {
        Filter f = getFilter();
        if(f != null) {
            f.filter(this.mFilterString);
        }
    }

    public void addAll(Collection<? extends T> collection) {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                mOriginalValues.addAll(collection);
            }

            if (mObjects != null) {
                mObjects.addAll(collection);
            }
        }
        if (notifyOnChange) this.notifyDataSetChanged();
    }

    public void remove(T object) {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                mOriginalValues.remove(object);
            }

            if (mObjects != null) {
                mObjects.remove(object);
            }
        }
        if (notifyOnChange) this.notifyDataSetChanged();
    }

    public void clear() {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                mOriginalValues.clear();
            }

            if (mObjects != null) {
                mObjects.clear();
            }
        }
        if (notifyOnChange) this.notifyDataSetChanged();
    }

    public void sort(Comparator<? super T> comparator) {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                Collections.sort(mOriginalValues, comparator);
            }

            if (mObjects != null) {
                Collections.sort(mObjects, comparator);
            }
        }
        if (notifyOnChange) this.notifyDataSetChanged();
    }


    /**
     * Re-enables automatic notification after every explicit notify.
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
        mObjects = objects;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int i) {
        return mObjects.get(i);
    }

    public int getPosition(T item) {
        return mObjects.indexOf(item);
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

    /**
     * bindView runs for new and recycled views alike, so it must set every field it shows.
     */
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

    /**
     * Created once and reused for every later filter call.
     */
    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ItemFilter();
        }
        return mFilter;
    }

    private class ItemFilter extends Filter {
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults results = new Filter.FilterResults();
            // The first run snapshots the current items as the full list. Later runs start from
            // that snapshot.
            if(mOriginalValues == null) {
                synchronized (mLock) {
                    mOriginalValues = new ArrayList<T>(mObjects);
                }
            }

            if(constraint != null && constraint.length() != 0) {
                ArrayList<T> list1;
                synchronized (mLock) {
                    // Copies under the mLock, then matches outside it, so mutators are not blocked
                    // and the loop sees no concurrent changes.
                    list1 = new ArrayList<T>(mOriginalValues);
                }

                int count = list1.size();
                ArrayList<T> newItems = new ArrayList<T>();

                for(int i = 0; i < count; ++i) {
                    T t = list1.get(i);
                    t.toString();
                    // isMatched reads the mFilterString field, not this method's parameter. The
                    // parameter only decides whether to filter at all, and filter passes the
                    // field, so the two agree.
                    if(isMatched(t)) {
                        newItems.add(t);
                    }
                }

                results.values = newItems;
                results.count = newItems.size();
            } else {
                ArrayList<T> list2;
                synchronized (mLock) {
                    list2 = new ArrayList<T>(mOriginalValues);
                }
                results.values = list2;
                results.count = list2.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // mObjects becomes a new list object. From here on, the list passed to the constructor is
            // no longer the one shown.
            mObjects = (List)results.values;
            // An empty result invalidates the adapter instead of reporting a change.
            if(results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }

        }

        /**
         * null becomes the empty string through convertToString.
         */
        public CharSequence convertResultToString(Object resultValue) {
            return convertToString(resultValue);
        }
    }
}
