/*
 * Lets the user browse a folder tree of items of type T and pick items to import. Each opened
 * folder gets its own adapter, pushed on backStack. An empty stack means root level, and the top
 * of the stack is the folder on screen. Subclasses load the root, create folder adapters, open
 * items and judge whether an item can be selected. The list uses multiple choice, and
 * updateButtons turns the right action bar button into Import when any row is checked, or Cancel
 * when none is. The action bar buttons carry RightAction or LeftAction tags, and onClick acts on
 * the tag, so a button's label and its effect are set together.
 */
package com.belrazo.binder.browser2;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.adapter.SelectableAdapter;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * A fragment to browse the files.
 *
 */
public abstract class FileBrowserFragment<T> extends DialogQueueFragment implements View.OnClickListener,
        ActionBarProvider {
    /**
     * Stored as the tag of the action bar's right button; onClick reads it back to decide between
     * finishing and importing.
     */
    private enum RightAction {
        CANCEL,
        UPLOAD
    }

    /**
     * Stored as the tag of the left button; onClick uses it to choose between going back and
     * signing out.
     */
    private enum LeftAction {
        BACK,
        SIGN_OUT
    }

    private ActionBarView actionBar;
    /**
     * One adapter per opened folder, with the current folder on top. It is set to null in
     * onDestroy, which is why every use checks for null.
     */
    private Stack<SelectableAdapter<T>> backStack = new Stack<SelectableAdapter<T>>();
    protected SelectableAdapter<T> currentAdapter;
    /**
     * The last item opened as a folder; openFolder passes it to each new adapter.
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

        // The hosting activity must be an MXStackActivity, or this cast fails.
        actionBar = ((MXStackActivity) getActivity()).getActionBarView();

        // Multiple choice makes the ListView track checked positions, which getCheckedItems reads.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        loadRootItems();
    }

    @Override
    public void onResume() {
        super.onResume();
        onRefresh2();
        updateButtons();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (backStack != null) {
            backStack.clear();
            backStack = null;
        }
        currentAdapter = null;
    }

    private void updateActionBar() {
        if (actionBar == null) {
            return;
        }
        if (isRootLevel()) {
            actionBar.hideLeftButton();
        } else {
            actionBar.showLeftButtonAsNormal(R.string.Back, LeftAction.BACK);
        }
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean addToBackStack) {
        // When the action bar is configured, this re-runs the refresh hook and the button update
        // so the right button matches the checked rows.
        ActionBarConfig config = new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                onRefresh2();
                updateButtons();
            }
        };
        return config;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            LeftAction action = (LeftAction) v.getTag();
            if (action == LeftAction.SIGN_OUT) {
                onSignOut();
            } else if (action == LeftAction.BACK) {
                goBack();
            }
        } else if (id == R.id.btn_right_text) {
            RightAction action = (RightAction) v.getTag();
            if (action == RightAction.CANCEL) {
                // Cancel finishes the activity with RESULT_CANCELED and no data.
                AppUtils.setResultAndFinish2(getActivity(), Activity.RESULT_CANCELED, null);
            } else if (action == RightAction.UPLOAD) {
                // Import hands the checked items of the current list to the subclass.
                List<T> list = getCheckedItems();
                onItemsLoaded(list);
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // At root level a click reloads the root items instead of reading the clicked item.
        if (isRootLevel()) {
            loadRootItems();
        } else if (currentAdapter != null) {
            T item = (T) l.getAdapter().getItem(position);
            // Selectable items are checked by the ListView itself. One with an unsupported format
            // or over the size limit is unchecked again and a toast explains why; otherwise only
            // the buttons update.
            if (isSelectable(item)) {
                if (isFormatSupported(item)) {
                    if (!isOverSizeLimit(item)) {
                        updateButtons();
                    } else {
                        l.setItemChecked(position, false);
                        AppUtils.showToast(getActivity(), getString(R.string.You_have_exceeded_the_limit_on_file_size));
                    }
                } else {
                    l.setItemChecked(position, false);
                    AppUtils.showToast(getActivity(), getString(R.string.This_file_format_is_not_currently_supported));
                }
            } else {
                // A non-selectable item is remembered and opened, typically through openFolder.
                selectedItem = item;
                openItem(item);
            }
        }
        // Runs after any navigation so the Back button and refresh hook reflect the new depth.
        updateActionBar();
        onRefresh2();
    }

    /*
     * the sub-class MUST override this method to receive the result.
     */
    protected abstract void onItemsLoaded(List<T> items);

    protected abstract boolean isFormatSupported(T item);

    protected abstract boolean isOverSizeLimit(T item);

    protected abstract void openItem(T item);

    protected abstract boolean isSelectable(T item);

    protected abstract void loadRootItems();

    protected abstract SelectableAdapter<T> createAdapter(String folderId);

    protected abstract void onSignOut();

    /**
     * Replaces the current folder's rows; it does nothing while no folder adapter exists, such as
     * at root level.
     */
    protected void setItems(List<T> items) {
        if (currentAdapter != null) {
            currentAdapter.clear();
            currentAdapter.addAll(items);
            updateButtons();
        }
    }

    protected void openFolder(String folderId) {
        // An empty folder id, or a stack already cleared by onDestroy, opens nothing.
        if (TextUtils.isEmpty(folderId) || backStack == null) {
            return;
        }

        if (actionBar != null) {
            actionBar.setTitle(folderId);
            actionBar.showRightButtonAsNormal(R.string.Cancel, RightAction.CANCEL);
        }

        // The new adapter becomes current, gets the remembered item, goes on top of the stack and
        // is shown in the list.
        SelectableAdapter<T> adapter = createAdapter(folderId);
        currentAdapter = adapter;
        currentAdapter.setSelectedItem(selectedItem);
        backStack.push(adapter);
        getListView().setAdapter(adapter);
    }

    /**
     * Pops the current folder. With [A, B] on the stack, B is popped and A is shown again, titled
     * by its key. With [A] or an empty stack, the fragment itself is popped.
     */
    public void goBack() {
        if (backStack == null) {
            return;
        }
        if (actionBar != null) {
            actionBar.showRightButtonAsNormal(R.string.Cancel, RightAction.CANCEL);
        }
        if (backStack.isEmpty()) {
            AppUtils.popFragment(getActivity());
        } else {
            backStack.pop();
            if (!backStack.isEmpty()) {
                // These run while currentAdapter is still the popped folder's adapter; it is
                // replaced just after.
                updateActionBar();
                onRefresh2();
                SelectableAdapter<T> adapter = backStack.peek();
                currentAdapter = adapter;
                getListView().setAdapter(adapter);
                if (actionBar != null) {
                    actionBar.setTitle(adapter.getKey());
                }
            } else {
                AppUtils.popFragment(getActivity());
            }
        }
    }

    private SparseBooleanArray getCheckedPositions() {
        if (getListView() == null) {
            // Before the list exists this returns an empty set, so callers see no checked rows.
            return new SparseBooleanArray();
        }
        return getListView().getCheckedItemPositions();
    }

    protected List<T> getCheckedItems() {
        List<T> files = new ArrayList<T>();
        SparseBooleanArray checked = getCheckedPositions();
        // getCheckedItemPositions can return null, which is treated as nothing checked.
        if (checked == null || checked.size() == 0 || currentAdapter == null) {
            return files;
        }

        for (int i = 0; i < checked.size(); ++i) {
            if (checked.valueAt(i)) {
                int position = checked.keyAt(i);
                // Checked positions are kept by the ListView across adapter swaps, so positions
                // past the current adapter's end are skipped.
                if (position < getListView().getAdapter().getCount()) {
                    files.add((T) getListView().getAdapter().getItem(position));
                }
            }
        }
        return files;
    }

    private void updateButtons() {
        List<T> files = getCheckedItems();
        if (actionBar == null) {
            return;
        }

        if (files != null && !files.isEmpty()) {
            actionBar.showRightButtonAsNormal(R.string.Import, RightAction.UPLOAD);
        } else {
            actionBar.showRightButtonAsNormal(R.string.Cancel, RightAction.CANCEL);
        }
    }

    /**
     * Hook for subclasses; the default does nothing.
     */
    protected void onRefresh2() {

    }

    protected boolean isRootLevel() {
        // Once onDestroy has run, the fragment counts as root level.
        return backStack == null ? true : backStack.isEmpty();
    }

    /**
     * True only with two or more folders, meaning going back shows another folder instead of
     * leaving the fragment.
     */
    public boolean canGoBack() {
        if (backStack != null) {
            return backStack.size() > 1;
        }
        return false;
    }

    protected void updateLeftButton(boolean backButton) {
        // Two or more folders give Back. Otherwise backButton chooses between a sign-out button
        // and no left button. actionBar must be set before this is called.
        if (backStack != null && backStack.size() >= 2) {
            actionBar.showLeftButtonAsNormal(R.string.Back, LeftAction.BACK);
        } else if (backButton) {
            actionBar.showLeftButtonAsNormal(getSignOutLabelRes(), LeftAction.SIGN_OUT);
        }
        else {
            actionBar.hideLeftButton();
        }
    }

    /**
     * Label for the sign-out button; subclasses may return another string resource.
     */
    protected int getSignOutLabelRes() {
        return R.string.Sign_Out;
    }

    @Override
    public ListView getListView() {
        return super.getListView();
    }
}
