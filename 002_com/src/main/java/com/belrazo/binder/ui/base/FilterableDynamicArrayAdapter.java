package com.belrazo.binder.ui.base;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 *
 * An data adapter which support to dynamic add new items at runtime
 * and allows to filter data at runtime by specified filter.
 *
 *
 */
public abstract class FilterableDynamicArrayAdapter<T> extends BaseAdapter {
    /**
     * Keeps two lists. mOriginalValues holds all items, and mShowingObjects holds the filtered
     * subset that the list view reads. Every mutator changes mOriginalValues and then rebuilds
     * mShowingObjects. None of them calls notifyDataSetChanged, so callers must.
     */
    private static final String TAG = FilterableDynamicArrayAdapter.class.getSimpleName();

    protected LayoutInflater mInflater;

    /**
     * The resource indicating what views to inflate to display the content of this
     * array adapter.
     */
    private int resource;

    /**
     * The resource indicating what views to inflate to display the content of this
     * array adapter in a drop down widget.
     */
    private int dropDownResource;

    /**
     * The object to lock on when modifying the list.
     */
    protected final Object mLock = new Object();

    /**
     * Always a list created by this adapter, while mOriginalValues is the list passed in, not a
     * copy.
     */
    protected List<T> mShowingObjects = null;

    protected List<T> mOriginalValues = null;

    private Context context = null;
    private String filterText = null;

    /**
     * Creates a new FilterableDynamicArrayAdapter.
     *
     * @param context The current context.
     */
    public FilterableDynamicArrayAdapter(Context context) {
        setup(context, 0, new ArrayList<T>());
    }

    /**
     * Creates a new FilterableDynamicArrayAdapter.
     *
     * @param context  The current context.
     * @param resource The resource ID for a layout file to use when
     *                 instantiating views.
     */
    public FilterableDynamicArrayAdapter(Context context, int resource) {
        setup(context, resource, new ArrayList<T>());
    }

    /**
     * Creates a new FilterableDynamicArrayAdapter.
     *
     * @param context The current context.
     * @param objects The objects to represent in the ListView.
     */
    public FilterableDynamicArrayAdapter(Context context, T[] objects) {
        setup(context, 0, new ArrayList<T>(Arrays.asList(objects)));
    }

    /**
     * Creates a new FilterableDynamicArrayAdapter.
     *
     * @param context  The current context.
     * @param resource The resource ID for a layout file to use when
     *                 instantiating views.
     * @param objects  The objects to represent in the ListView.
     */
    public FilterableDynamicArrayAdapter(Context context, int resource, T[] objects) {
        setup(context, resource, new ArrayList<T>(Arrays.asList(objects)));
    }

    /**
     * Creates a new FilterableDynamicArrayAdapter.
     *
     * @param context The current context.
     * @param objects The objects to represent in the ListView.
     */
    public FilterableDynamicArrayAdapter(Context context, List<T> objects) {
        setup(context, 0, objects);
    }

    /**
     * Creates a new FilterableDynamicArrayAdapter.
     *
     * @param context  The current context.
     * @param resource The resource ID for a layout file to use when
     *                 instantiating views.
     * @param objects  The objects to represent in the ListView.
     */
    public FilterableDynamicArrayAdapter(Context context, int resource, List<T> objects) {
        setup(context, resource, objects);
    }

    /**
     * With a null context nothing is set up and both lists stay null. The one resource serves
     * normal and drop-down views until setDropDownViewResource changes the latter.
     */
    private void setup(Context context, int resource, List<T> objects) {
        if (context == null) {
            return;
        }

        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resource = this.dropDownResource = resource;
        mOriginalValues = objects;
        mShowingObjects = new ArrayList<T>();
        if (mOriginalValues != null)
            mShowingObjects.addAll(mOriginalValues);
    }

    /**
     * Determine if the input object matches the filter
     * It should be overrided
     *
     * @param object The object will be matched.
     * @param text   The filter.
     * @return true if the object match the specified filter
     */
    public abstract boolean isMatched(T object, String text);

    /**
     * Adds the specified object at the end of the array.
     *
     * @param object The object to add at the end of the array.
     */
    public void add(T object) {
        // Only the change to the full list is locked here; updateShowingObject takes the lock
        // itself afterwards.
        synchronized (mLock) {
            mOriginalValues.add(object);
        }
        updateShowingObject();
    }

    /**
     * Adds the specified Collection at the end of the array.
     *
     * @param collection The Collection to add at the end of the array.
     */
    public void addAll(Collection<? extends T> collection) {
        synchronized (mLock) {
            mOriginalValues.addAll(collection);
        }
        updateShowingObject();
    }

    /**
     * Adds the specified items at the end of the array.
     *
     * @param items The items to add at the end of the array.
     */
    public void addAll(T... items) {
        synchronized (mLock) {
            Collections.addAll(mOriginalValues, items);
        }
        updateShowingObject();
    }

    /**
     * Inserts the specified object at the specified index in the array.
     *
     * @param object The object to insert into the array.
     * @param index  The index at which the object must be inserted.
     */
    public void insert(T object, int index) {
        synchronized (mLock) {
            mOriginalValues.add(index, object);
        }
        updateShowingObject();
    }

    /**
     * Removes the specified object from the array.
     *
     * @param object The object to remove.
     */
    public void remove(T object) {
        synchronized (mLock) {
            // Removes only the first equal element.
            mOriginalValues.remove(object);
        }
        updateShowingObject();
    }

    /**
     * Remove all elements from the list.
     */
    public void clear() {
        synchronized (mLock) {
            mOriginalValues.clear();
        }
        updateShowingObject();
    }


    /**
     * Sort the showing objects
     */
    public void sort() {
        // The entity check looks only at the first element, and the casts below assume every
        // element is an EntityBase.
        boolean isEntityList = mShowingObjects != null && !mShowingObjects.isEmpty() && mShowingObjects.get(0) instanceof EntityBase;
        try {
            if (isEntityList) {
                //enable entity caching while sorting
                for (EntityBase entity : (List<EntityBase>) mShowingObjects) {
                    entity.setCacheEnabled(true);
                }
            }
            // Only mShowingObjects is reordered. The next rebuild copies mOriginalValues again, so
            // the previous order returns.
            Collections.sort(mShowingObjects, getComparator());
            if (isEntityList) {
                //disable entity caching again after sorting
                for (EntityBase entity : (List<EntityBase>) mShowingObjects) {
                    entity.setCacheEnabled(false);
                }
            }
        } catch (IllegalArgumentException e) {
            // The exception is logged and not rethrown; in that case the loop that turns caching
            // back off does not run.
            Log.e(TAG, "FilterableDynamicArrayAdapter", "sort()", e);
        }
    }


    protected abstract Comparator<? super T> getComparator();

    /**
     * Rebuilds from the full list and reapplies the last filter text. If no filter was ever set,
     * filter returns at once and every item shows.
     */
    public void updateShowingObject() {
        synchronized (mLock) {
            mShowingObjects.clear();
            mShowingObjects.addAll(mOriginalValues);
            filter(filterText);
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return mShowingObjects.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T getItem(int position) {
        return mShowingObjects.get(position);
    }

    /**
     * Returns the position of the specified item in the array.
     *
     * @param object The item to retrieve the position of.
     * @return The position of the specified item.
     */
    public int getPosition(T object) {
        // -1 when the item is filtered out or absent.
        return mShowingObjects.indexOf(object);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        // Ids are positions in the filtered list, so they change whenever the filter or the data
        // changes.
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent, resource);
    }

    private View createItemView(int position, View convertView, ViewGroup parent, int resource) {
        View view;

        // A recycled view is reused whichever resource it came from, and bindView runs for new and
        // recycled views alike.
        if (convertView == null) {
            view = newView(context, position, parent, resource);
        } else {
            view = convertView;
        }

        bindView(view, context, position);

        return view;
    }

    /**
     * Callback of newView, we create the view first time the view display on screen.
     */
    protected abstract View newView(Context context, int position, ViewGroup parent, int resource);

    /**
     * The view is already created, bind data to the view here.
     */
    protected abstract void bindView(View view, Context context, int position);

    /**
     * <p>Sets the layout resource to create the drop down views.</p>
     *
     * @param resource the layout resource defining the drop down views
     * @see #getDropDownView(int, android.view.View, android.view.ViewGroup)
     */
    public void setDropDownViewResource(int resource) {
        this.dropDownResource = resource;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent, dropDownResource);
    }


    /**
     * Filter the data  by specifed text
     * It may cause threading troubles because it will modify this adapter data.
     *
     * @param text The filter text.
     */
    public void filter(String text) {
        // Does nothing when neither the old nor the new text is set. A null text keeps the current
        // filter and list untouched. An empty text after a filter is still stored, and isMatched
        // then decides each item with "".
        if (TextUtils.isEmpty(filterText) && TextUtils.isEmpty(text)) {
            return; //There exist no filter before this filter
        }

        if (text == null)
            return;

        filterText = text;

        // For example, with items [a, b, c] and text "b", if only b matches, the showing list
        // becomes [b]. Non-matches are collected first because removing during the loop would
        // throw ConcurrentModificationException.
        ArrayList<T> needRemove = new ArrayList<T>();

        mShowingObjects.clear();
        mShowingObjects.addAll(mOriginalValues);
        for (T item : mShowingObjects) {
            if (!isMatched(item, text)) {
                needRemove.add(item);
            }
        }

        mShowingObjects.removeAll(needRemove);
    }

    /**
     * Counts all items regardless of the filter, and 0 when setup never ran.
     */
    public int getOriginalValuesCount() {
        if (mOriginalValues != null)
            return mOriginalValues.size();
        return 0;
    }


}
