package com.belrazo.binder.ui.common;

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

/**
 * A list adapter over an array of items, like ArrayAdapter, whose subclasses make a row in newView
 * (given the row's view type) and fill it in bindView. As with ArrayAdapter, each change tells the
 * list unless setNotifyOnChange(false) was called; notifyDataSetChanged turns that on again.
 */
public abstract class EnhancedArrayAdapter<T> extends BaseAdapter {

    protected final Object mLock = new Object();

    protected List<T> mObjects;

    protected LayoutInflater mInflater;

    private final Context mContext;

    private boolean mNotifyOnChange = true;

    public EnhancedArrayAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mObjects = new ArrayList<T>();
    }

    public void add(T object) {
        synchronized (mLock) {
            mObjects.add(object);
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void addAll(Collection<? extends T> collection) {
        synchronized (mLock) {
            mObjects.addAll(collection);
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void addAll(T... items) {
        synchronized (mLock) {
            Collections.addAll(mObjects, items);
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void insert(T object, int index) {
        synchronized (mLock) {
            mObjects.add(index, object);
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void remove(T object) {
        synchronized (mLock) {
            mObjects.remove(object);
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void clear() {
        synchronized (mLock) {
            mObjects.clear();
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void sort(Comparator<? super T> comparator) {
        synchronized (mLock) {
            Collections.sort(mObjects, comparator);
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        mNotifyOnChange = true;
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        mNotifyOnChange = notifyOnChange;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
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
        View view = convertView;
        if (view == null) {
            view = newView(mContext, position, parent, getItemViewType(position));
        }
        bindView(view, mContext, position);
        return view;
    }

    /**
     * Makes a new row view for the position; viewType is getItemViewType(position).
     */
    protected abstract View newView(Context context, int position, ViewGroup parent, int viewType);

    /**
     * Fills the row view with the item at the position.
     */
    protected abstract void bindView(View view, Context context, int position);
}
