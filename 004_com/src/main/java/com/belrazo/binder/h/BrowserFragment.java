/*
 * Abstract multi-select file browser over a ListView. Each opened folder gets its own
 * FileBrowserAdapter pushed on backStack; the top adapter is the one shown and held in adapter,
 * and an empty stack means root level. Subclasses supply loading, folder tests and adapters, and
 * call pushFolder and setItems. List clicks check or reject files, and the action bar's right
 * button flips between Cancel and Import according to the checked rows. Button tags carry the
 * RightAction or LeftAction value that onClick reads back.
 */
package com.belrazo.binder.h;

import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.ActionBarConfig;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.ui.adapter.FileBrowserAdapter;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The type Browser fragment.
 *
 * @param <T> the type parameter
 */
public abstract class BrowserFragment<T> extends BaseListFragment2 implements View.OnClickListener, ActionBarProvider {

    /**
     * showRightButtonAsNormal stores these as the right button's tag, and onClick casts the tag
     * back.
     */
    private enum RightAction {
        CANCEL,
        UPLOAD
    }

    private enum LeftAction {
        BACK,
        SIGN_OUT
    }

    /**
     * The Adapter.
     */
    protected FileBrowserAdapter<T> adapter;
    private ActionBarView actionBar;
    /**
     * Holds one adapter per folder level, with the current level on top. onDestroy sets it to
     * null; after that pushFolder and goBack do nothing and isRootLevel reports true.
     */
    private Stack<FileBrowserAdapter<T>> backStack = new Stack<FileBrowserAdapter<T>>();

    /**
     * The Selected item.
     */
    protected T selectedItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_file_browser, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host activity must be an MXStackActivity, or this cast throws.
        actionBar = ((MXStackActivity) getActivity()).getActionBarView();

        // Multiple choice lets getCheckedItemPositions report every checked row to
        // getSelectedItems.
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        loadItems();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies subclass stack state and the right button on every resume; these are the same
        // steps the action bar config runs.
        onStackChanged();
        updateActionButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (backStack != null) {
            backStack.clear();
            backStack = null;
        }

        adapter = null;
    }

    private void updateLeftButton() {
        if (actionBar == null)
            return;

        if (isRootLevel()) {
            actionBar.hideLeftButton();
        } else {
            actionBar.showLeftButtonAsNormal(R.string.Back, LeftAction.BACK);
        }
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean isTabFragment) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBar) {
                onStackChanged();
                updateActionButton();
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            // SIGN_OUT is routed to onUploadRequested, and BACK pops one folder level.
            LeftAction action = (LeftAction) v.getTag();
            if (action == LeftAction.SIGN_OUT) {
                onUploadRequested();
            } else if (action == LeftAction.BACK) {
                goBack();
            }
        } else if (id == R.id.btn_right_text) {
            RightAction action = (RightAction) v.getTag();
            if (action == RightAction.CANCEL) {
                AppUtils.finishActivity(getActivity());
            } else if (action == RightAction.UPLOAD) {
                onItemsSelected(getSelectedItems());
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // At root level (empty stack) a click reloads items instead of handling the row. Otherwise
        // a file that is unsupported or over the size limit is unchecked again with a toast, and
        // an accepted file refreshes the right button. A folder becomes selectedItem before
        // selectItem is called, so pushFolder can attach it as the new level's folder entry.
        if (isRootLevel()) {
            loadItems();
        } else if (adapter != null) {
            Object item = l.getAdapter().getItem(position);
            if (!isFolder((T) item)) {
                if (isFileSupported((T) item)) {
                    if (!exceedsSizeLimit((T) item)) {
                        updateActionButton();
                    } else {
                        l.setItemChecked(position, false);
                        AppUtils.showToast(getActivity(), getString(R.string.You_have_exceeded_the_limit_on_file_size));
                    }
                } else {
                    l.setItemChecked(position, false);
                    AppUtils.showToast(getActivity(), getString(R.string.This_file_format_is_not_currently_supported));
                }
            } else {
                selectedItem = (T) item;
                selectItem((T) item);
            }
        }
        updateLeftButton();
        onStackChanged();
    }

    /**
     * On items selected.
     *
     * @param items the items
     */
    protected abstract void onItemsSelected(List<T> items);

    /**
     * Is file supported boolean.
     *
     * @param item the item
     * @return the boolean
     */
    protected abstract boolean isFileSupported(T item);

    /**
     * Exceeds size limit boolean.
     *
     * @param item the item
     * @return the boolean
     */
    protected abstract boolean exceedsSizeLimit(T item);

    /**
     * Select item.
     *
     * @param item the item
     */
    protected abstract void selectItem(T item);

    /**
     * Is folder boolean.
     *
     * @param item the item
     * @return the boolean
     */
    protected abstract boolean isFolder(T item);

    /**
     * Load items.
     */
    protected abstract void loadItems();

    /**
     * Create adapter.
     *
     * @param title the title
     * @return the adapter
     */
    protected abstract FileBrowserAdapter<T> createAdapter(String title);

    /**
     * On upload requested.
     */
    protected abstract void onUploadRequested();

    /**
     * Sets items.
     *
     * @param items the items
     */
    protected void setItems(List<T> items) {
        // Does nothing until pushFolder has created an adapter. The list contents are replaced,
        // not appended.
        if (adapter != null) {
            adapter.clear();
            adapter.addAll(items);
            updateActionButton();
        }
    }

    /**
     * Push folder.
     *
     * @param title the title
     */
    protected void pushFolder(String title) {

        // An empty title is ignored, as is any call after onDestroy.
        if (TextUtils.isEmpty(title) || backStack == null)
            return;

        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.showRightButtonAsNormal(R.string.Cancel, RightAction.CANCEL);
        }

        FileBrowserAdapter<T> levelAdapter = createAdapter(title);
        adapter = levelAdapter;
        // Uses selectedItem as it stands, so callers must set it first; on a first push from root
        // it may still be null.
        adapter.setFolderEntry(selectedItem);

        backStack.push(levelAdapter);
        getListView().setAdapter(levelAdapter);
    }

    /**
     * Go back.
     */
    public void goBack() {
        if (backStack == null) {
            return;
        }

        if (actionBar != null) {
            actionBar.showRightButtonAsNormal(R.string.Cancel, RightAction.CANCEL);
        }

        // Pops one level; if that empties the stack, the activity is finished instead of showing
        // root. Example: stack [A, B] pops to [A], which is shown with A's entry name as title;
        // stack [A] pops to empty and the activity finishes.
        if (backStack.isEmpty()) {
            AppUtils.finishActivity(getActivity());
        } else {
            backStack.pop();
            if (backStack.isEmpty()) {
                AppUtils.finishActivity(getActivity());
            } else {
                updateLeftButton();
                // updateLeftButton and onStackChanged run before the adapter is switched, so at
                // that point adapter still refers to the popped level.
                onStackChanged();
                final FileBrowserAdapter<T> levelAdapter = backStack.peek();
                adapter = levelAdapter;
                super.getListView().setAdapter(levelAdapter);
                if (actionBar != null) {
                    actionBar.setTitle(levelAdapter.getEntryName());
                }
            }
        }
    }

    /**
     * Falls back to an empty array when there is no list view. The framework result can still be
     * null, and getSelectedItems checks for that.
     */
    private SparseBooleanArray checkedPositions() {
        if (getListView() == null) {
            return new SparseBooleanArray();
        }

        return getListView().getCheckedItemPositions();
    }

    /**
     * Gets selected items.
     *
     * @return the selected items
     */
    protected List<T> getSelectedItems() {
        List<T> ret = new ArrayList<T>();

        SparseBooleanArray positions = checkedPositions();
        if (positions == null || positions.size() == 0) {
            return ret;
        }

        if (adapter == null) {
            return ret;
        }

        // The sparse array also keeps rows that were unchecked (value false), so only true entries
        // count. Positions past the list view adapter's count are skipped. Example: {0:true,
        // 2:false, 5:true} with 4 rows yields row 0 only.
        for (int i = 0; i < positions.size(); i++) {
            if (positions.valueAt(i)) {
                int pos = positions.keyAt(i);
                if (pos < getListView().getAdapter().getCount()) {
                    ret.add((T) getListView().getAdapter().getItem(pos));
                }
            }
        }

        return ret;
    }

    private void updateActionButton() {
        // The selection is read before the null check; with no action bar nothing is shown.
        java.util.List<T> items = getSelectedItems();
        if (actionBar == null) {
            return;
        }

        if (items != null && !items.isEmpty()) {
            actionBar.showRightButtonAsNormal(R.string.Import, RightAction.UPLOAD);
        } else {
            actionBar.showRightButtonAsNormal(R.string.Cancel, RightAction.CANCEL);
        }
    }

    /**
     * On stack changed.
     */
    protected void onStackChanged() {
        // for sub class...
    }

    /**
     * Is root level boolean.
     *
     * @return the boolean
     */
    protected boolean isRootLevel() {
        if (backStack == null) {
            return true;
        }

        return backStack.isEmpty();
    }

    /**
     * Can go back boolean.
     *
     * @return the boolean
     */
    public boolean canGoBack() {
        // True only with two or more levels, which matches goBack finishing the activity when it
        // pops the last level.
        return backStack != null && backStack.size() > 1;
    }

    /**
     * Update action bar.
     *
     * @param showSignOut the show sign out
     */
    protected void updateActionBar(boolean showSignOut) {
        // With fewer than two levels the left button shows Sign Out or is hidden; deeper levels
        // show Back. Unlike updateLeftButton, this does not null-check actionBar, so onViewCreated
        // must have run first.
        if (backStack == null || backStack.size() < 2) {
            if (showSignOut) {
                actionBar.showLeftButtonAsNormal(getSignOutLabel(), LeftAction.SIGN_OUT);
            } else {
                actionBar.hideLeftButton();
            }
        } else {
            actionBar.showLeftButtonAsNormal(R.string.Back, LeftAction.BACK);
        }
    }

    /**
     * Gets sign out label.
     *
     * @return the sign out label
     */
    protected int getSignOutLabel() {
        // Subclasses may override this to change the Sign Out label.
        return R.string.Sign_Out;
    }

    @Override
    public ListView getListView() {
        return super.getListView();
    }
}
