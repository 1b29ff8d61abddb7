package com.belrazo.binder.binderlist;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.board.ContactItem;
import com.belrazo.binder.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Each page is one category. Categories are matched throughout by getContactId(), not by
 * equals().
 */
public class CategoryPagerAdapter extends FragmentStatePagerAdapter {

    private List<ContactItem> categories = new ArrayList<>();

    private Fragment currentFragment;

    public CategoryPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * position must be within 0..size or addAll throws IndexOutOfBoundsException. The pager sees
     * the change only after notifyDataSetChanged().
     */
    public void addCategories(int position, Collection<ContactItem> categories) {
        this.categories.addAll(position, categories);
    }

    public int indexOfCategory(ContactItem category) {
        if (categories == null || category == null) {
            return -1;
        }

        int index = 0;
        for (ContactItem c : categories) {
            if (c.getContactId() == category.getContactId()) {
                return index;
            }
            index++;
        }

        return -1;
    }

    /**
     * Removes only the first category with a matching getContactId(). A null argument does
     * nothing.
     */
    public void removeCategory(ContactItem category) {
        if (category == null) {
            return;
        }

        Iterator<ContactItem> it = categories.iterator();
        ContactItem item = null;
        while (it.hasNext()) {
            ContactItem c = it.next();
            if (category.getContactId() == c.getContactId()) {
                item = c;
                break;
            }
        }

        if (item != null) {
            it.remove();
        }
    }

    /**
     * Returns the replaced index, or -1 when no category matches.
     */
    public int replaceCategory(ContactItem category) {
        if (category == null) {
            return -1;
        }

        ContactItem c = null;
        for (ContactItem item  : categories) {
            if (category.getContactId() == item.getContactId()) {
                c = item;
                break;
            }
        }

        if (c != null) {
            int index = categories.indexOf(c);
            categories.set(index, category);
            return index;
        }

        return -1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (categories != null && position < getCount()) {
            ContactItem category = categories.get(position);
            // The selected (business library) category is titled Business_Library instead of its own name.
            if (category.isSelected())
                return ApplicationDelegate.getString(R.string.Business_Library);
            else
                return category.getCategory();
        }

        return "";
    }

    /**
     * Appends only when no existing category has the same getContactId(). Returns true if it
     * appended.
     */
    public boolean addIfAbsent(ContactItem category) {
        boolean found = false;
        for (ContactItem item : categories) {
            if (item.getContactId() == category.getContactId()) {
                found = true;
                break;
            }
        }

        if (!found) {
            categories.add(category);
        }
        return !found;
    }

    public ContactItem getCategory(int position) {
        if (position >= 0 && position < categories.size()) {
            return categories.get(position);
        }

        return null;
    }

    // Used by ViewPager.  "Object" represents the page; tell the ViewPager where the
    // page should be displayed, from left-to-right.  If the page no longer exists,
    // return POSITION_NONE.
    @Override
    public int getItemPosition(Object object) {
        if (categories == null) {
            return POSITION_NONE;
        }

        BinderGridFragment grid = (BinderGridFragment) object;
        ContactItem category = grid.getCategory();
        if (category == null) {
            return POSITION_NONE;
        }

        // indexOf uses equals(), unlike the getContactId() matching elsewhere. A category that
        // moved to another index also gives POSITION_NONE, so the page is rebuilt with its new
        // position.
        int index = categories.indexOf(category);
        int gridIndex = grid.getCategoryIndex();

        if (index == -1 || gridIndex != index) {
            return POSITION_NONE;
        }

        return POSITION_UNCHANGED;
    }

    // Returns the fragment to display for a particular page.
    @Override
    public Fragment getItem(int position) {
        ContactItem category = categories.get(position);
        if (category == null) {
            return new Fragment();
        }

        // The position is stored in the fragment so getItemPosition can tell when its category has
        // shifted.
        return BinderGridFragment.newInstanceWithIndex((int)category.getContactId(), position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        try {
            super.destroyItem(container, position, object);
        } catch (IllegalStateException ex) {
            // Logged, not rethrown, so an error while tearing down a page cannot crash the pager.
            Logger.error("BinderCategoryAdapter", "destroyItem()", ex);
        }
    }

    // Returns the number of pages to be displayed in the ViewPager.
    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        Fragment fragment = (Fragment) object;
        if (fragment != currentFragment) {
            currentFragment = fragment;
        }
    }
}
