/*
 * Keeps every object in originalItems and shows a filtered copy in items, built by testing each
 * original against the last filter text with the subclass's matches. Each mutator changes
 * originalItems under lock and then calls reapplyFilter, which rebuilds items from scratch. Apart
 * from sort2, nothing edits items directly. Nothing here calls notifyDataSetChanged, so the caller
 * refreshes the attached view after changes. Row views come from newView and bindView, with
 * convertView reused when given.
 */
package com.belrazo.binder.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belrazo.binder.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class DynamicFilterAdapter<T> extends BaseAdapter {
    protected List<T> items = null;
    protected List<T> originalItems = null;
    private Context context;
    /**
     * Stays null until filter is called with a non-null constraint, and is then reused by every
     * reapplyFilter.
     */
    private String filterText = null;
    protected LayoutInflater inflater;
    private int itemResource;
    private int dropDownResource;
    protected final Object lock = new Object();

    public DynamicFilterAdapter(Context context) {
        init(context,  0, new ArrayList<T>());
    }

    /**
     * Return true to keep t in items; it is also called with an empty constraint when a non-empty
     * filter text is replaced by "".
     */
    public abstract boolean matches(T t, String constraint);

    public void add(T object) {
        synchronized (lock) {
            originalItems.add(object);
        }
        reapplyFilter();
    }

    public void addAll(Collection<? extends T> collection) {
        synchronized (lock) {
            originalItems.addAll(collection);
        }
        reapplyFilter();
    }

    public void insert(T object, int index) {
        synchronized (lock) {
            originalItems.add(index, object);
        }
        reapplyFilter();
    }

    public void remove(T object) {
        synchronized (lock) {
            originalItems.remove(object);
        }
        reapplyFilter();
    }

    public void clear() {
        synchronized (lock) {
            originalItems.clear();
        }
        reapplyFilter();
    }

    /**
     * Sorts only the visible items, so the next reapplyFilter restores the order of originalItems.
     * An IllegalArgumentException from a comparator that breaks its contract is logged instead of
     * thrown.
     */
    public void sort2() {
        try {
            Collections.sort(items, getComparator());
        } catch (IllegalArgumentException exc) {
            Logger.error("FilterableDynamicArrayAdapter", "sort()", exc);
        }
    }

    protected abstract Comparator<? super T> getComparator();

    /**
     * Copies all originals back before filtering, because filter returns early when both the old
     * and new text are empty and would otherwise leave items unchanged.
     */
    public void reapplyFilter() {
        synchronized (lock) {
            items.clear();
            items.addAll(originalItems);
            filter(filterText);
        }
    }

    private void init(Context context, int resource, List<T> objects) {
        // With a null context this returns before assigning the lists, leaving items and
        // originalItems null.
        if (context == null) {
            return;
        }

        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dropDownResource = resource;
        itemResource = resource;
        originalItems = objects;
        // items is a separate list, so filtering never removes anything from originalItems.
        items = new ArrayList<T>();
        if (originalItems != null) items.addAll(originalItems);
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

    public void filter(String constraint) {
        // A null constraint with a non-empty previous text falls past this check but changes
        // nothing, keeping the old filter.
        if(TextUtils.isEmpty(filterText) && TextUtils.isEmpty(constraint)) {
            return;
        }

        if(constraint != null) {
            filterText = constraint;
            // Non-matching items are collected first and removed after the loop, since removing
            // inside the for-each would throw ConcurrentModificationException.
            ArrayList<T> removeItems = new ArrayList<T>();

            items.clear();
            items.addAll(originalItems);
            for(T t : items) {
                if(!matches(t, constraint)) {
                    removeItems.add(t);
                }
            }

            items.removeAll(removeItems);
        }
    }
}
