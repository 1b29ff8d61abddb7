/*
 * Holds a list of objects for an AdapterView and turns each position into a row view through the
 * subclass hooks newView2 and bindView2. Every mutator takes lock and writes to pendingItems when
 * that list is non-null, or to items otherwise. It then calls notifyDataSetChanged outside the
 * lock unless notifyOnChange is false. getCount, getItem and getPosition read only items, so
 * objects routed to pendingItems are not shown. getView and getDropDownView share one path that
 * reuses convertView when given and binds on every call.
 */
package com.belrazo.binder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class BaseObjectAdapter<T> extends BaseAdapter {
    /**
     * The list passed to the constructor is kept by reference, not copied, so changes made here
     * also appear in the caller's list.
     */
    protected List<T> items;
    private Context context;
    /**
     * Nothing in this class sets it; while a subclass keeps it non-null, every mutator edits it
     * instead of items.
     */
    protected ArrayList<T> pendingItems;
    protected LayoutInflater inflater;
    private int itemResource;
    private int dropDownResource;
    private boolean notifyOnChange = true;
    /**
     * Guards the list mutations; contains and the getters read without it.
     */
    protected final Object lock = new Object();


    public BaseObjectAdapter(Context context) {
        init(context, 0, new ArrayList<T>());
    }

    public BaseObjectAdapter(Context context, List<T> objects) {
        init(context, 0, objects);
    }

    public void add(T object) {
        synchronized (lock) {
            if (pendingItems != null) {
                pendingItems.add(object);
            } else {
                items.add(object);
            }
        }
        if (notifyOnChange) {
            this.notifyDataSetChanged();
        }
    }

    public void addAll(Collection<? extends T> collection) {
        synchronized (lock) {
            if (pendingItems != null) {
                pendingItems.addAll(collection);
            } else {
                items.addAll(collection);
            }
        }
        if (notifyOnChange) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * index must be from 0 to the list size; List.add throws IndexOutOfBoundsException otherwise.
     */
    public void insert(T object, int index) {
        synchronized (lock) {
            if (pendingItems != null) {
                pendingItems.add(index, object);
            } else {
                items.add(index, object);
            }
        }
        if (notifyOnChange) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Removes only the first element equal to object; a missing object leaves the list unchanged
     * but still notifies.
     */
    public void remove(T object) {
        synchronized (lock) {
            if (pendingItems != null) {
                pendingItems.remove(object);
            } else {
                items.remove(object);
            }
        }
        if (notifyOnChange) {
            this.notifyDataSetChanged();
        }
    }

    public void clear() {
        synchronized (lock) {
            if (pendingItems != null) {
                pendingItems.clear();
            } else {
                items.clear();
            }
        }
        if (notifyOnChange) {
            this.notifyDataSetChanged();
        }
    }

    public void sort(Comparator<? super T> comparator) {
        synchronized (lock) {
            if (pendingItems != null) {
                Collections.sort(pendingItems, comparator);
            } else {
                Collections.sort(items, comparator);
            }
        }
        if (notifyOnChange) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Checks both lists, so an object waiting in pendingItems counts as contained even though
     * getCount does not include it.
     */
    public boolean contains(T object) {
        boolean flag = false;
        if (pendingItems != null && pendingItems.contains(object)) {
            flag = true;
        }

        if (items != null && items.contains(object)) {
            flag = true;
        }

        return flag;
    }

    /**
     * Resets notifyOnChange to true, so setNotifyOnChange(false) silences only one batch: after
     * add(a), add(b) and one explicit notifyDataSetChanged, the view refreshes once and later
     * mutators notify again.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        this.notifyOnChange = true;
    }

    public boolean isNotifyOnChange() {
        return this.notifyOnChange;
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    /**
     * resource is 0 from both constructors, so newView2 always receives 0 as its layout argument.
     */
    private void init(Context context, int resource, List<T> objects) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dropDownResource = resource;
        this.itemResource = resource;
        this.items = objects;
    }

    public Context getContext() {
        return this.context;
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

    /**
     * The id is just the position, so it changes whenever items shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, itemResource);
    }

    protected abstract void bindView2(View view, Context context, int position);

    protected abstract View newView2(Context context, int position, ViewGroup parent, int layout);

    /**
     * A new view is built only when convertView is null; recycled views are rebound, so bindView2
     * must set every field it uses.
     */
    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        View view;

        if (convertView == null) {
            view = newView2(context, position, parent, resource);
        } else {
            view = convertView;
        }

        bindView2(view, context, position);

        return view;
    }

    public View getDropDownView(int position, View view, ViewGroup parent) {
        return createViewFromResource(position, view, parent, dropDownResource);
    }

}
