/*
 * An abstract multi-select list browser over folder trees whose entries have type T. Subclasses
 * supply listing, type and size checks, adapter creation, upload and sign-out. Navigation keeps a
 * stack of adapters, one per opened folder. navigateTo pushes a new adapter and shows it, and
 * onBack pops the top one and shows the one below, so topAdapter is always the adapter on top.
 * Clicking a folder stores it in topEntry and calls listFolder. Clicking a file keeps or undoes
 * its check. The right button shows Import while any row is checked and Cancel otherwise, and the
 * left button shows Back once a folder is open.
 */
package com.belrazo.binder.ui.common;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrazo.binder.ui.adapter.FileBrowserAdapter;
import com.belrazo.binder.ui.base.MXListFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public abstract class FileBrowserFragment<T> extends MXListFragment implements View.OnClickListener, SimpleBarConfigurationFactory {
    protected ActionBarView mActionBarView;
    /**
     * Adapter at the top of mEntries, which is the one the list shows. It is null until the first
     * navigateTo and again after onDestroy.
     */
    protected FileBrowserAdapter<T> topAdapter;
    /**
     * Holds one adapter per opened folder, with the earliest at the bottom. onDestroy sets it to
     * null, so every method that reads it checks for null first.
     */
    protected Stack<FileBrowserAdapter<T>> mEntries = new Stack<FileBrowserAdapter<T>>();

    /**
     * Last folder entry clicked. navigateTo gives it to the adapter it creates, so it must be set
     * before the push.
     */
    protected T topEntry;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_file_browser, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mActionBarView = ((MXStackActivity) getActivity()).getActionBarView();

        // Multiple choice lets several rows be checked at once. getCheckedItems and the right
        // button both read these checks.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listRootFolder();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The buttons are refreshed here because the checks or stack depth may have changed while
        // the fragment was paused.
        checkLeftButton();
        updateRightButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mEntries != null) {
            mEntries.clear();
            mEntries = null;
        }
        topAdapter = null;
    }

    protected abstract void reload();

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean init) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                checkLeftButton();
                updateRightButton();
            }
        };
    }

    /**
     * Does nothing by default. A subclass can override it, for example by calling
     * checkLeftButtonWithSignOut.
     */
    protected void checkLeftButton() {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The left button's tag is a LeftButtonState. SIGN_OUT leads to onSignOut and BACK to the
        // same path as onBack.
        if (id == R.id.btn_left_text) {
            Object tag = v.getTag();
            if ((LeftButtonState) tag == LeftButtonState.SIGN_OUT) {
                onSignOut();
            } else if ((LeftButtonState) tag == LeftButtonState.BACK) {
                onBack();
            }
        } else if (id == R.id.btn_right_text) {
            RightButtonAction action = (RightButtonAction) v.getTag();
            if (action == RightButtonAction.CANCEL) {
                // Cancel closes the screen with result code 0 and no data.
                UIDevice.destroyAdaptiveUIForResult(getActivity(), 0, null);
            } else if (action == RightButtonAction.UPLOAD) {
                // Import passes only the rows checked in the folder currently shown.
                onUpload(getCheckedItems());
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // With no folder open yet, a click lists the root again instead of treating the row as an
        // entry.
        if (isEmpty()) {
            listRootFolder();
        } else {
            if (topAdapter != null) {
                // ListView toggles the row's check before this callback runs. Rejected files
                // therefore have their check undone here.
                T entry = (T) l.getAdapter().getItem(position);
                // A file keeps its check only if its type is supported and it is within the size
                // limit. Otherwise the check is undone and a toast explains why. A folder becomes
                // topEntry and is listed.
                if (isFile(entry)) {
                    if (isSupportedFileType(entry)) {
                        if (!isExceededSizeLimit(entry)) {
                            updateRightButton();
                        } else {

                            l.setItemChecked(position, false);
                            UIDevice.showToastMessage(getActivity(),
                                    getString(R.string.You_have_exceeded_the_limit_on_file_size));
                        }
                    } else {
                        l.setItemChecked(position, false);
                        UIDevice.showToastMessage(getActivity(),
                                getString(R.string.This_file_format_is_not_currently_supported));
                    }
                } else {
                    topEntry = entry;
                    listFolder(entry);
                }
            }
        }

        updateLeftButton();
        checkLeftButton();
    }

    protected abstract void onUpload(List<T> items);

    protected abstract boolean isSupportedFileType(T item);

    protected abstract boolean isExceededSizeLimit(T item);

    protected abstract void listFolder(T folderEntry);

    protected abstract boolean isFile(T entry);

    protected abstract void listRootFolder();

    protected abstract FileBrowserAdapter<T> createAdapter(String entryName);

    protected abstract void onSignOut();

    /**
     * Replaces every row of the top adapter and then recomputes the right button from the checks.
     * Nothing happens when no adapter exists yet.
     */
    protected void fillIntoTopEntry(List<T> entries) {
        if (topAdapter != null) {
            topAdapter.clear();
            topAdapter.addAll(entries);
            updateRightButton();
        }

    }

    /**
     * Ignores an empty name or a destroyed stack. Otherwise it sets the title, resets the right
     * button to Cancel, pushes a new adapter bound to topEntry and shows it.
     */
    protected void navigateTo(String entryName) {
        if (TextUtils.isEmpty(entryName) || mEntries == null) {
            return;
        }

        if (mActionBarView != null) {
            mActionBarView.setTitle(entryName);
            mActionBarView.showRightButtonAsNormal(R.string.Cancel, RightButtonAction.CANCEL);
        }

        FileBrowserAdapter<T> adapter = createAdapter(entryName);
        topAdapter = adapter;
        topAdapter.setFolderEntry(topEntry);

        mEntries.push(adapter);

        ListView lv = getListView();
        lv.setAdapter(adapter);
    }

    /**
     * Back is shown whenever at least one folder is on the stack and hidden when the stack is
     * empty. checkLeftButton runs after this and may override it.
     */
    private void updateLeftButton() {
        if (mActionBarView != null) {
            if (isEmpty()) {
                mActionBarView.hideLeftButton();
            } else {
                mActionBarView.showDefaultBackButton(LeftButtonState.BACK,
                        R.string.Back);
            }
        }
    }

    private SparseBooleanArray getCheckedPositions() {
        if (getListView() == null) {
            return new SparseBooleanArray();
        }

        return getListView().getCheckedItemPositions();
    }

    /**
     * The checked items are read before the bar check, and the bar may still be null early in the
     * lifecycle.
     */
    private void updateRightButton() {
        List<T> selectedItems = getCheckedItems();

        if (mActionBarView == null) {
            return;
        }

        if (selectedItems != null && !selectedItems.isEmpty()) {
            mActionBarView.showRightButtonAsNormal(R.string.Import,
                    RightButtonAction.UPLOAD);
        } else {
            mActionBarView.showRightButtonAsNormal(R.string.Cancel,
                    RightButtonAction.CANCEL);
        }
    }

    /**
     * With the stack [root, A], back pops A and shows root with its title. With [root], back pops
     * root and then pops the fragment. An already empty stack pops the fragment directly.
     */
    public void onBack() {
        if (mEntries == null) {
            return;
        }

        if (mActionBarView != null) {
            // The shown list changes, so any Import state is dropped in favour of Cancel.
            mActionBarView.showRightButtonAsNormal(R.string.Cancel, RightButtonAction.CANCEL);
        }

        if (mEntries.isEmpty()) {
            UIDevice.popFragment(getActivity());
            return;
        }

        //remove the current stack if it has any
        mEntries.pop();

        if (!mEntries.isEmpty()) {
            updateLeftButton();
            checkLeftButton();

            topAdapter = mEntries.peek();
            super.getListView().setAdapter(topAdapter);

            if (mActionBarView != null) {
                mActionBarView.setTitle(topAdapter.getEntryName());
            }
        } else {
            UIDevice.popFragment(getActivity());
        }
    }

    /**
     * The result is never null, only possibly empty. Positions marked false, and keys at or past
     * the current adapter count, are skipped. For example, checks {0:true, 3:false, 5:true} over 4
     * rows yield only row 0.
     */
    protected List<T> getCheckedItems() {
        List<T> items = new ArrayList<T>();

        SparseBooleanArray array = getCheckedPositions();
        if (array == null || array.size() == 0 || topAdapter == null) {
            return items;
        }

        for (int i = 0; i < array.size(); i++) {
            if (array.valueAt(i)) {
                int key = array.keyAt(i);
                if (key < getListView().getAdapter().getCount()) {
                    T value = (T) getListView().getAdapter().getItem(key);
                    items.add(value);
                }
            }
        }

        return items;
    }

    /**
     * The position indexes the checked items, not the list rows. For example, with rows 2 and 5
     * checked, position 1 returns row 5's item. Any out-of-range position returns null.
     */
    protected T getSelectedItem(int position) {
        List<T> items = getCheckedItems();
        if (items == null) {
            return null;
        }

        if (position < items.size() && position >= 0) {
            return items.get(position);
        }

        return null;
    }

    /**
     * A destroyed stack counts as empty.
     */
    protected boolean isEmpty() {
        if (mEntries == null) {
            return true;
        }

        return mEntries.isEmpty();
    }

    /**
     * True only when two or more folders are stacked. MXFileBrowserActivity uses this to decide
     * whether back stays inside the browser.
     */
    public boolean isOnTop() {
        return !(mEntries == null) && mEntries.size() > 1;
    }

    /**
     * Shows Back at two or more levels. Otherwise it shows the sign-out label or hides the button,
     * depending on showSignOut. mActionBarView must already be set.
     */
    protected void checkLeftButtonWithSignOut(boolean showSignOut) {
        if (mEntries != null && mEntries.size() >= 2) {
            mActionBarView.showDefaultBackButton(
                    LeftButtonState.BACK,
                    R.string.Back);
        } else {
            if (showSignOut) {
                mActionBarView.showLeftButtonAsNormal(getSignOutRes(),
                        LeftButtonState.SIGN_OUT);
            } else {
                mActionBarView.hideLeftButton();
            }
        }
    }

    public enum LeftButtonState {
        BACK, SIGN_OUT,
    }

    private enum RightButtonAction {
        CANCEL,
        UPLOAD
    }

    /**
     * Subclasses can override this to change the sign-out label.
     */
    protected int getSignOutRes() {
        return R.string.Sign_Out;
    }

    @Override
    public ListView getListView() {
        return super.getListView();
    }

}
