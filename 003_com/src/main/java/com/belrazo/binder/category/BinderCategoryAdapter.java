/*
 * Backs a fragment pager with one page per ContactItem, kept in an ordered list. Callers change
 * that list through addAllAt, addBinderIfAbsent, replaceBinder and removeBinder, and the last
 * three find items with isSameBinder, not equals. The pager then asks getItemPosition whether each
 * live BinderGridFragment still sits at its recorded index, and rebuilds it when it does not.
 * getItem builds each page from a key (label or contact id) plus its position, and getPageTitle
 * labels it. None of the mutators notify the pager, so callers must do that after changing the
 * list.
 */
package com.belrazo.binder.category;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.board.ContactItem;
import com.belrazo.binder.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class BinderCategoryAdapter extends FragmentStatePagerAdapter {

    /**
     * Index i here is pager position i. The list starts empty, so it is never null in the code
     * shown.
     */
    private List<ContactItem> binders = new ArrayList<>();

    /**
     * Last fragment handed to setPrimaryItem.
     */
    private Fragment currentFragment;


    public BinderCategoryAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Inserts before the element at index and shifts later pages right; an index outside 0..count
     * makes addAll throw IndexOutOfBoundsException.
     */
    public void addAllAt(int index, Collection<ContactItem> newBinders) {
        binders.addAll(index, newBinders);
    }

    /**
     * Returns the first position whose item matches target under isSameBinder, or -1 for a null
     * target or no match.
     */
    public int indexOfBinder(ContactItem target) {
        if (binders == null || target == null) {
            return -1;
        }

        int i = 0;
        for (ContactItem item : binders) {
            if (isSameBinder(item, target)) {
                return i;
            } else {
                i++;
            }
        }

        return -1;
    }

    /**
     * Removes only the first matching item; a null or unmatched binder leaves the list as it is.
     */
    public void removeBinder(ContactItem binder) {
        if (binder == null) {
            return;
        }
        ContactItem item = null;
        Iterator<ContactItem> iterator = binders.iterator();
        while (iterator.hasNext()) {
            item = iterator.next();
            if (isSameBinder(binder, item)) {
                iterator.remove();
                break;
            }
        }

    }

    /**
     * Swaps the first item matching binder for binder itself, so the pager later sees the new
     * object at the same position; returns that position or -1.
     */
    public int replaceBinder(ContactItem binder) {
        if (binder == null) {
            return -1;
        }
        ContactItem item = null;
        for (ContactItem p : binders) {
            if (isSameBinder(binder, p)) {
                item = p;
                break;
            }
        }

        if (item != null) {
            // indexOf finds the matched element's slot with ContactItem.equals, not isSameBinder.
            int index = binders.indexOf(item);
            binders.set(index, binder);
            return index;
        }

        return -1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions at or past the end get an empty title instead of an exception.
        if (binders == null || position >= getCount()) {
            return "";
        }

        ContactItem binder = binders.get(position);
        CharSequence title;
        // A selected item is titled with the Business_Library string; any other item uses its
        // category.
        if (binder.isSelected()) {
            title = ApplicationDelegate.getString(R.string.Business_Library);
        } else {
            title = binder.getCategory();
        }

        return title;
    }

    /**
     * Appends binder at the end only when no existing item matches it under isSameBinder, and
     * returns true when it was added.
     */
    public boolean addBinderIfAbsent(ContactItem binder) {
        boolean absent = true;
        for (ContactItem item : binders) {
            if (isSameBinder(item, binder)) {
                absent = false;
                break;
            }
        }
        if (absent) {
            binders.add(binder);
        }

        return absent;
    }

    public ContactItem getBinder(int position) {
        if (position < 0 || position >= binders.size()) {
            return null;
        }
        return binders.get(position);
    }

    /**
     * The pager keeps a fragment (POSITION_UNCHANGED) only when its binder is still in the list at
     * the index the fragment was created with. Otherwise POSITION_NONE makes the pager drop and
     * rebuild the page; e.g. a fragment created at index 2 whose binder now sits at 1 is rebuilt.
     */
    @Override
    public int getItemPosition(Object object) {
        if (binders == null) {
            return PagerAdapter.POSITION_NONE;
        }

        BinderGridFragment fragment = (BinderGridFragment) object;
        ContactItem binder = fragment.getCategory2();
        if (binder == null) {
            return PagerAdapter.POSITION_NONE;
        }

        // This lookup uses equals, unlike the isSameBinder matching in the mutators.
        int pagerPosition = binders.indexOf(binder);
        int fragmentPosition = fragment.getCategoryIndex();
        return (pagerPosition == -1 || fragmentPosition != pagerPosition)
                ? PagerAdapter.POSITION_NONE : PagerAdapter.POSITION_UNCHANGED;
    }

    @Override
    public Fragment getItem(int position) {
        // A null list entry yields an empty placeholder fragment.
        ContactItem binder = binders.get(position);
        if (binder == null) {
            return new Fragment();
        }

        return BinderGridFragment.newInstance(getFragmentKey(binder), position);
    }

    /**
     * Marked items are keyed by label, all others by contact id as text.
     */
    private String getFragmentKey(ContactItem binder) {
        return (binder.isMarked()) ? binder.getLabel() : String.valueOf(binder.getContactId());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // An IllegalStateException from the base removal is logged and swallowed, so the pager
        // keeps going.
        try {
            super.destroyItem(container, position, object);
        } catch (IllegalStateException ex) {
            Logger.error(BinderCategoryAdapter.class.getSimpleName(), "destroyItem()", ex);
        }
    }

    @Override
    public int getCount() {
        return binders.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        Fragment fragment = (Fragment) object;
        if (fragment != currentFragment) {
            currentFragment = fragment;
        }
    }

    /**
     * Two items match only if isSameKind holds. Then two id-less items match, two selected
     * (business library) items match, two marked items match when their labels are equal, and
     * otherwise the contact ids must be equal. Example: marked "A" against marked "B" is false;
     * plain ids 7 and 7 is true.
     */
    public boolean isSameBinder(ContactItem binder, ContactItem target) {
        if (isSameKind(binder, target)) {
            if (binder.hasNoId() && target.hasNoId()) {
                return true;
            }

            // For the case of business library
            if (binder.isSelected() && target.isSelected()) {
                return true;
            }

            // For the case of marked binder
            if (binder.isMarked() && target.isMarked()) {
                return binder.getLabel().equals(target.getLabel());
            }

            return binder.getContactId() == target.getContactId();
        }

        return false;
    }

    /**
     * The kinds are id-less, selected and marked, and plain means none of these. Two items share a
     * kind when both carry the same flag or both are plain, so a marked item never matches a plain
     * one.
     */
    public boolean isSameKind(ContactItem binder, ContactItem target) {
        if (binder.hasNoId() && target.hasNoId()) {
            return true;
        }

        // For the case of business library
        if (binder.isSelected() && target.isSelected()) {
            return true;
        }

        // For the case of marked binder
        if (binder.isMarked() && target.isMarked()) {
            return true;
        }

        // Neither item is of any special kind
        return !(binder.hasNoId() || binder.isSelected() || binder.isMarked()
                || target.hasNoId() || target.isSelected() || target.isMarked());
    }
}
