/*
 * Shows the user's categories in a list where a tap picks the current category and, when the
 * edit-category flag is on, categories can be created, renamed or deleted through tagged alert
 * dialogs. onCreate builds the adapter, registers with the event bus, and creates and initializes
 * a CategoryPresenterImpl. onViewCreated wires the list and hands this view to the presenter,
 * which answers through setListItems and the notify and create callbacks. Dialog content and
 * positive clicks are routed by the dialog's fragment tag, and a category's ids travel from dialog
 * creation to the click handler in a bundle. Picking a category or a successful create posts
 * ACTION_CURRENT_CATEGORY_CHANGED on the bus.
 */
package com.belrazo.binder.ui.category;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.List;

public class CategoryMgrFragment extends MvpFragment<CategoryPresenter> implements CategoryView,
        View.OnClickListener, SimpleBarConfigurationFactory, AdapterView.OnItemClickListener {

    public final static String TAG = "category_mgr_fragment";
    /**
     * These dialog tags are also routing keys: getView and onClickPositive compare dialog.getTag()
     * against them to decide what a dialog shows and does.
     */
    private static final String TAG_CREATE_NEW_CATEGORY = "create_new_category";
    private static final String TAG_RENAME_CATEGORY = "rename_category";
    private static final String TAG_DELETE_CATEGORY = "delete_category";


    /**
     * Item ids for the context menu, delete = 0 and rename = 1; onContextItemSelected switches on
     * them, so they must stay distinct.
     */
    private final static int MENU_ID_DELETE = 0;
    private final static int MENU_ID_RENAME = MENU_ID_DELETE + 1;

    protected ListView mTableView;
    protected CategoriesViewAdapter mTableViewAdapter;
    private CategoryPresenter mPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built here, before any view exists, so onViewCreated can attach it;
        // subclasses can override initAdapter to supply a different adapter.
        initAdapter();
        // Registration lasts for the fragment's whole life and is paired with the unregister in
        // onDestroy.
        BusProvider.getInstance().register(this);
        mPresenter = new CategoryPresenterImpl();
        // The presenter is initialized with no arguments here; it only receives the view later, in
        // onViewCreated.
        mPresenter.initialize(null);
    }

    protected void initAdapter() {
        mTableViewAdapter = new CategoriesViewAdapter(getActivity(), false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mTableViewAdapter != null) {
            UserCategory category = mTableViewAdapter.getItem(position);
            // A null item is ignored, so nothing is closed and no event is posted.
            if (category == null)
                return;
            // The adaptive UI is closed before the change event is posted, so choosing a category
            // also dismisses this screen.
            onCancel();
            ActionEvent event = new ActionEvent(category, ActionEvent.ACTION_CURRENT_CATEGORY_CHANGED);
            BusProvider.getInstance().post(event);
        }
    }

    protected void onRenameCategory(final UserCategory category, String newCategoryName) {
        // An empty name or a missing category ends here without contacting the presenter.
        if (TextUtils.isEmpty(newCategoryName) || category == null) {
            return;
        }
        if (mPresenter != null) {
            mPresenter.renameCategory(category, newCategoryName);
        }
    }

    protected void onCreateNewCategory(String newCategoryName) {
        if (TextUtils.isEmpty(newCategoryName)) {
            return;
        }
        // The progress HUD appears before the presenter is asked to create the category.
        MXProgressHUD.show(getActivity(), ApplicationDelegate.getString(R.string.Create_Category));
        if (mPresenter != null)
            mPresenter.createNewCategory(newCategoryName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_categories, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTableView = (ListView) view.findViewById(R.id.tableView);
        mTableView.setOnItemClickListener(this);
        mTableView.setAdapter(mTableViewAdapter);
        // The context-menu listener is only installed when the enable_edit_category flag is on, so
        // with the flag off a long press shows no menu.
        if (Flaggr.getInstance().isEnabled(R.bool.enable_edit_category))
            mTableView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v,
                                                ContextMenu.ContextMenuInfo menuInfo) {
                    // The position comes from the AdapterContextMenuInfo the ListView attaches to
                    // the long-pressed row.
                    final int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
                    if (mTableViewAdapter == null)
                        return;
                    UserCategory category = mTableViewAdapter.getItem(position);
                    // Only ordinary categories get Rename and Delete; default, org and team
                    // categories get an empty menu. The dialog methods check default and org
                    // again.
                    if (category != null && !category.isDefault() && !category.isOrg() && !category.isTeam()) {
                        menu.add(Menu.NONE, MENU_ID_RENAME, Menu.NONE,
                                R.string.Rename);
                        menu.add(Menu.NONE, MENU_ID_DELETE, Menu.NONE,
                                R.string.Delete);
                    }
                }
            });
        if (mPresenter != null)
            mPresenter.onViewCreate(this);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info carries the same row position used when the menu was built, so the adapter
        // lookup finds the long-pressed category.
        AdapterView.AdapterContextMenuInfo menuInfo =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int id = item.getItemId();
        switch (id) {
            case MENU_ID_DELETE:
                if (mTableViewAdapter != null) {
                    UserCategory category = mTableViewAdapter.getItem(menuInfo.position);
                    showDeleteCategoryDialog(category);
                }
                break;
            case MENU_ID_RENAME:
                if (mTableViewAdapter != null) {
                    UserCategory category = mTableViewAdapter.getItem(menuInfo.position);
                    showRenameCategoryDialog(category);
                }
                break;
        }
        // The result of super is returned for every item, including the two handled here.
        return super.onContextItemSelected(item);
    }

    /*
     * Override methods of SimpleBarConfigurationFactory.
     */
    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {

            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Categories);
                // With the flag on, the bar shows a text Close on the left and a create image on
                // the right; with it off, only a text Close on the right. onClick handles both
                // layouts.
                if (Flaggr.getInstance().isEnabled(R.bool.enable_edit_category)) {
                    actionbar.showLeftButtonAsNormal(R.string.Close);
                    actionbar.showRightButtonAsImage(R.drawable.create_conversation);
                } else {
                    actionbar.hideLeftButton();
                    actionbar.showRightButtonAsNormal(R.string.Close);
                }
            }
        };
    }

    /*
     * Override methods of OnClickListener
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Both text buttons close the screen, whichever side Close is on; only the image button
        // opens the create dialog.
        if (R.id.btn_left_text == viewId) {
            onCancel();
        } else if (R.id.btn_right_text == viewId) {
            onCancel();
        } else if (R.id.btn_right_image == viewId) {
            showCreateNewCategoryDialog();
        }
    }

    protected void onCancel() {
        // onCancel tears down the adaptive UI, while onBack only pops this fragment.
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    protected void onBack() {
        UIDevice.popFragment(getActivity());
    }

    private void showRenameCategoryDialog(UserCategory category) {
        if (category == null || category.isDefault() || category.isOrg()) {
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(R.string.Rename_Category);
        // Passing the fragment as the view source means getView(dialog) supplies the dialog body
        // once the dialog exists.
        builder.setView(this);
        builder.setPositiveButton(R.string.Rename, this);
        builder.setNegativeButton(R.string.cancel, this);
        //save category id
        Bundle bundle = new Bundle();
        bundle.putString("objectId", category.getObjectId());
        bundle.putString("itemId", category.getId());
        builder.setExtras(bundle);
        super.showDialog(builder.create(), TAG_RENAME_CATEGORY);
    }

    private void showDeleteCategoryDialog(final UserCategory category) {
        if (category == null || category.isDefault() || category.isOrg()) {
            return;
        }
        // The confirmation text is formatted with the category's name; this dialog sets no view,
        // so getView returns null for it.
        String message = getString(R.string.Delete_category, category.getName());
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        Bundle bundle = new Bundle();
        bundle.putString("objectId", category.getObjectId());
        bundle.putString("itemId", category.getId());
        builder.setExtras(bundle);
        super.showDialog(builder.create(), TAG_DELETE_CATEGORY);
    }

    private void showCreateNewCategoryDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(R.string.Category_Name);
        builder.setView(this);
        builder.setPositiveButton(R.string.Create, this);
        builder.setNegativeButton(R.string.cancel, this);
        super.showDialog(builder.create(), TAG_CREATE_NEW_CATEGORY);
    }

    @Override
    public View getView(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The create dialog gets an empty edit field. The rename dialog gets the same layout with
        // its text set and selected when a category is rebuilt from the arguments. Any other tag,
        // such as delete, gets null.
        if (TAG_CREATE_NEW_CATEGORY.equals(tag)) {
            return inflater.inflate(R.layout.dialog_with_edit, null);
        } else if (TAG_RENAME_CATEGORY.equals(tag)) {
            View view = inflater.inflate(R.layout.dialog_with_edit, null);
            EditText etName = (EditText) view.findViewById(R.id.editText);
            UserCategory category = getUserCategoryFromDialogArguments(dialog);
            if (category != null) {
                etName.setText(category.getName());
                etName.selectAll();
            }
            return view;
        }
        return null;
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if (TAG_CREATE_NEW_CATEGORY.equals(tag)) {
            // The name is read from the live dialog's edit field. An empty name skips creation,
            // but the soft keyboard is hidden either way.
            EditText etName = (EditText) (dialog.getDialog().findViewById(R.id.editText));
            String name = etName.getText().toString();
            if (!TextUtils.isEmpty(name)) {
                onCreateNewCategory(name);
            }
            UIDevice.hideSoftKeyboard(getActivity(), etName);
        } else if (TAG_RENAME_CATEGORY.equals(tag)) {
            // The category handed on is rebuilt from the stored ids, not taken from the adapter.
            UserCategory category = getUserCategoryFromDialogArguments(dialog);
            EditText etName = (EditText) (dialog.getDialog().findViewById(R.id.editText));
            String name = etName.getText().toString();
            if (category != null) {
                onRenameCategory(category, name);
            }
        } else if (TAG_DELETE_CATEGORY.equals(tag)) {
            // Deletion goes straight to the presenter with the rebuilt category; the list is
            // updated only when notifyItemsDeleted is called back.
            UserCategory category = getUserCategoryFromDialogArguments(dialog);
            if (category != null) {
                if (mPresenter != null)
                    mPresenter.deleteCategory(category);
            }
        }
    }

    /**
     * Builds a new UserCategory with only objectId and id set from the dialog arguments, so
     * callers get an identity-only object, not the adapter's instance.
     */
    private UserCategory getUserCategoryFromDialogArguments(AlertDialogFragment dialog) {
        Bundle bundle = dialog.getArguments();
        String objectId = bundle.getString("objectId");
        String itemId = bundle.getString("itemId");
        UserCategory userCategory = new UserCategory();
        userCategory.setObjectId(objectId);
        userCategory.setId(itemId);
        return userCategory;
    }

    @Override
    public void setListItems(List<UserCategory> categories) {
        if (mTableViewAdapter != null && categories != null) {
            // addAll appends to what the adapter already holds; nothing is cleared first.
            mTableViewAdapter.addAll(categories);
            mTableViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyItemsAdded(final List<UserCategory> categories) {
        // A null or empty list is skipped, so no redraw happens when nothing was added.
        if (mTableViewAdapter != null && categories != null && !categories.isEmpty()) {
            mTableViewAdapter.addAll(categories);
            mTableViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyItemsUpdated(List<UserCategory> categories) {
        // The list argument is not read; the adapter is only told to redraw its current items.
        if (mTableViewAdapter != null) {
            mTableViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyItemsDeleted(List<UserCategory> categories) {
        if (mTableViewAdapter != null && categories != null && !categories.isEmpty()) {
            // Each reported category is removed from the adapter, and a single redraw follows
            // after the whole loop.
            for (UserCategory category : categories) {
                mTableViewAdapter.remove(category);
            }
            mTableViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCategoryCreateSuccess(UserCategory category) {
        // The screen closes after a create only when AndroidUtils.isPhone is true; otherwise it
        // stays open while the new category still becomes current through the posted event.
        if (AndroidUtils.isPhone(ApplicationDelegate.getContext())) {
            onCancel();
        }
        ActionEvent event = new ActionEvent(category, ActionEvent.ACTION_CURRENT_CATEGORY_CHANGED);
        BusProvider.getInstance().post(event);
    }

    @Override
    public void onCategoryCreateFailed(int errorCode, String errorMessage) {
    }
}
