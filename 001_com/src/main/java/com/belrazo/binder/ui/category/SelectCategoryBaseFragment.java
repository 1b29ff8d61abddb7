/*
 * Lets the user pick one of their categories from a list and, when the enable_edit_category flag
 * is on, create, rename or delete them. onCreate builds the adapter, marks any category passed in
 * the arguments as selected, and initializes a CategoryPresenterImpl. onViewCreated attaches the
 * adapter and calls presenter.onViewCreate; after that the presenter fills and updates the list
 * through the CategoryView methods at the end. Tapping a row, or a successful create, posts
 * ACTION_CATEGORY_SELECTED on the bus. Create, rename and delete go through AlertDialogFragment
 * dialogs that use this fragment as both view provider and button handler. The dialogs are told
 * apart by tag, and rename and delete carry the category's ids in the dialog's extras.
 */
package com.belrazo.binder.ui.category;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.EntityBase;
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
import com.belrazo.binder.ui.vo.UserCategoryVO;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.List;

import org.parceler.Parcels;

public class SelectCategoryBaseFragment extends MvpFragment<CategoryPresenter> implements
        View.OnClickListener, AdapterView.OnItemClickListener, SimpleBarConfigurationFactory, CategoryView {

    public static final String TAG = "category_mgr_fragment";


    protected ListView mTableView;
    /**
     * Built in onCreate, before the list view exists; onViewCreated attaches it.
     */
    protected CategoriesViewAdapter mTableViewAdapter;

    private CategoryPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initAdapter();
        // Stays registered until onDestroy unregisters it.
        BusProvider.getInstance().register(this);

        // Initialize Presenter
        presenter = new CategoryPresenterImpl();
        // Initialized here, before onViewCreated calls onViewCreate, so the interactor exists when
        // the view subscribes to categories.
        presenter.initialize(null);
    }

    protected void initAdapter() {
        // Passing true keeps team and org categories out of this list.
        mTableViewAdapter = new CategoriesViewAdapter(getActivity(), true);

        // getArguments() must not be null here, so the fragment has to be created with an
        // arguments bundle even when no category is preselected.
        if(getArguments().containsKey("UserCategoryVO")) {
            // The preselected category arrives wrapped with Parceler and is used only to highlight
            // its row.
            UserCategoryVO vo = Parcels.unwrap(getArguments().getParcelable("UserCategoryVO"));
            if(null != vo && null != mTableViewAdapter) {
                mTableViewAdapter.setSelectCategory( vo.toUserCategory() );
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    /************************************************************************
     ********************      AdapterView.OnItemClickListener Impl      ****
     ************************************************************************/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mTableViewAdapter != null) {
            UserCategory c = mTableViewAdapter.getItem(position);
            if (c != null) {
                // The adaptive UI is closed before the selection event is posted.
                onCancel();
                // Bus listeners receive the chosen category through ACTION_CATEGORY_SELECTED;
                // onCategoryCreateSuccess posts the same event.
                ActionEvent e = new ActionEvent(c, ActionEvent.ACTION_CATEGORY_SELECTED);
                BusProvider.getInstance().post(e);
            }
        }
    }

    protected void onRenameCategory(UserCategory userCategory, String newCategoryName) {
        // Empty names and a missing category are dropped here, so the presenter never sees them.
        if (TextUtils.isEmpty(newCategoryName) || (null == userCategory)) {
            return;
        }

        if (null != presenter) {
            presenter.renameCategory(userCategory, newCategoryName);

        }
    }

    protected void onCreateNewCategory(String newCategoryName) {
        if (TextUtils.isEmpty(newCategoryName))
            return;
        // The HUD is shown here because the presenter's createNewCategory does not call
        // showProgress itself.
        MXProgressHUD.show(getActivity(), ApplicationDelegate.getString(R.string.create_category_c6461dada8e6dd1346ea1b23371bcac3));

        if (null != presenter) {
            presenter.createNewCategory(newCategoryName);
        }
    }

    /************************************************************************
     ********************        View Override       ********************
     ************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_categories, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTableView = (ListView) view.findViewById(R.id.tableView);
        mTableView.setOnItemClickListener(this);
        mTableView.setAdapter(mTableViewAdapter);
        // Editing depends on the enable_edit_category flag. Without it no context menu is offered,
        // and getBarConfiguration shows no create button.
        if (Flaggr.getInstance().isEnabled(R.bool.enable_edit_category)) {
            mTableView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
                    if (mTableViewAdapter != null) {
                        UserCategory c = mTableViewAdapter.getItem(position);
                        // Default Category, Business Binder and Team cannot be deleted or renamed
                        if (c != null && !c.isDefault() && !c.isOrg() && !c.isTeam()) {
                            // Group 12, with item id 1 for rename and 0 for delete, must match the
                            // checks in onContextItemSelected.
                            menu.add(12, 1, 0, R.string.Rename);
                            menu.add(12, 0, 0, R.string.Delete);
                        }
                    }
                }
            });
        } else {
            mTableView.setOnCreateContextMenuListener(null);
        }

        if (null != presenter) {
            // Starts the category subscription; results come back through setListItems.
            presenter.onViewCreate(this);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        // Only group 12 items are handled here, and every item is still passed on to super.
        if (groupId == 12) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            int id = item.getItemId();
            switch (id) {
                case 0:
                    if (mTableViewAdapter != null) {
                        UserCategory c = mTableViewAdapter.getItem(menuInfo.position);
                        showDeleteDialog(c);
                    }
                    break;
                case 1:
                    if (mTableViewAdapter != null) {
                        UserCategory c = mTableViewAdapter.getItem(menuInfo.position);
                        showRenameDialog(c);
                    }
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    /************************************************************************
     ********************    SimpleBarConfigurationFactory    ********************
     ************************************************************************/
    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Categories);
                // With editing on, Close sits on the left as text and the right button is the
                // create image. Otherwise the only button is Close on the right. These match the
                // ids handled in onClick.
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

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both text buttons close the screen. Only the image button, shown when editing is
        // enabled, opens the create dialog.
        if (R.id.btn_left_text == id) {
            onCancel();
        } else if (R.id.btn_right_text == id) {
            onCancel();
        } else if (R.id.btn_right_image == id) {
            showCreateDialog();
        }
    }

    protected void onCancel() {
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    protected void onBack() {
        UIDevice.popFragment(getActivity());
    }

    private void showRenameDialog(UserCategory c) {
        if (c == null || c.isDefault() || c.isOrg()) {
            // Default Category and Business Binder cannot be deleted or renamed
            return;
        }

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(R.string.Rename_Category);
        // This fragment supplies the dialog body through getView and handles confirmation through
        // onClickPositive; the tag passed to showDialog tells the dialogs apart.
        builder.setView(this);
        builder.setPositiveButton(R.string.Rename, this);
        builder.setNegativeButton(R.string.Cancel, this);

        // Set the category information as extra
        Bundle bundle = new Bundle();
        // Only these two ids travel with the dialog; getCategoryFromDialog rebuilds a UserCategory
        // from them when the user confirms.
        bundle.putString("objectId", ((EntityBase)c).getObjectId() );
        bundle.putString("itemId", ((EntityBase)c).getId());
        builder.setExtras(bundle);

        super.showDialog(builder.create(), "rename_category");
    }

    private void showDeleteDialog(UserCategory c) {
        if (c == null || c.isDefault() || c.isOrg()) {
            // Default Category and Business Binder cannot be deleted or renamed
            return;
        }
        // The category name is inserted into the localized confirmation text.
        String message = getString(R.string.Delete_category, c.getName());

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);

        // Set the category information as extra
        Bundle bundle = new Bundle();
        bundle.putString("objectId", ((EntityBase)c).getObjectId() );
        bundle.putString("itemId", ((EntityBase)c).getId());
        builder.setExtras(bundle);

        super.showDialog(builder.create(), "delete_category");
    }

    private void showCreateDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(R.string.Category_Name);
        builder.setView(this);
        builder.setPositiveButton(R.string.Create, this);
        builder.setNegativeButton(R.string.Cancel, this);
        super.showDialog(builder.create(), "create_new_category");
    }

    /************************************************************************
     ********************    AlertDialogFragment callbacks    ********************
     ************************************************************************/
    @Override
    public View getView(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        if ("create_new_category".equals(tag)) {
            // The create dialog starts with an empty edit box.
            return inflater.inflate(R.layout.dialog_with_edit, null);
        } else if ("rename_category".equals(tag)) {
            View view = inflater.inflate(R.layout.dialog_with_edit, null);

            EditText etName = (EditText) view.findViewById(R.id.editText);
            UserCategory c = getCategoryFromDialog(dialog);
            if (c != null) {
                etName.setText(c.getName());
                // Selecting all the text lets typing replace the current name at once.
                etName.selectAll();
            }
            return view;
        }

        // The delete dialog has no custom view, only the message set in showDeleteDialog.
        return null;
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("create_new_category".equals(tag)) {
            EditText etName = (EditText) dialog.getDialog().findViewById(R.id.editText);
            String name = etName.getText().toString();
            // An empty name creates nothing; the keyboard is hidden either way.
            if (!TextUtils.isEmpty(name)) {
                onCreateNewCategory(name);
            }
            UIDevice.hideSoftKeyboard(getActivity(), etName);
        } else if ("rename_category".equals(tag)) {
            UserCategory c = getCategoryFromDialog(dialog);
            EditText etName = (EditText) dialog.getDialog().findViewById(R.id.editText);
            String name = etName.getText().toString();
            // getCategoryFromDialog always returns a new object, so this check always passes;
            // empty names are rejected later in onRenameCategory.
            if (c != null) {
                onRenameCategory(c, name);
            }
        } else if ("delete_category".equals(tag)) {
            UserCategory c = getCategoryFromDialog(dialog);
            if (null != c) {
                if (null != presenter) {
                    presenter.deleteCategory(c);
                }
            }
        }
    }

    private UserCategory getCategoryFromDialog(AlertDialogFragment dialog) {
        // Reads back the objectId and itemId keys that the show methods passed to setExtras. Only
        // these two ids are set on the returned category, which is enough to identify it to the
        // presenter.
        Bundle bundle = dialog.getArguments();
        String objectId = bundle.getString("objectId");
        String itemId = bundle.getString("itemId");

        UserCategory c = new UserCategory();
        c.setObjectId(objectId);
        c.setId(itemId);
        return c;
    }

    /************************************************************************
     ********************        CategoryView Impl       ********************
     ************************************************************************/
    @Override
    public void setListItems(List<UserCategory> items) {
        if (mTableViewAdapter != null) {
            if (items != null) {
                // addAll appends and resorts, and with the adapter's filter it still drops team
                // and org entries.
                mTableViewAdapter.addAll(items);
                mTableViewAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void notifyItemsAdded(List<UserCategory> items) {
        if (mTableViewAdapter != null) {
            // A null or empty list skips both the add and the redraw.
            if ((null != items) && !items.isEmpty()) {
                mTableViewAdapter.addAll(items);
                mTableViewAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void notifyItemsUpdated(List<UserCategory> items) {
        if (mTableViewAdapter != null) {
            // Redraws from the adapter's current items.
            mTableViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyItemsDeleted(List<UserCategory> items) {
        if (mTableViewAdapter != null) {
            if ((null != items) && !items.isEmpty()) {
                for (UserCategory category : items) {
                    // Each deleted category is removed from the adapter in turn, with a single
                    // redraw after the loop.
                    mTableViewAdapter.remove(category);
                }
                mTableViewAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCategoryCreateFailed(int errorCode, String message) {
    }

    @Override
    public void onCategoryCreateSuccess(UserCategory category) {
        // On phones the screen closes after a create; on other devices it stays open. In both
        // cases the new category is then posted as selected.
        if(AndroidUtils.isPhone(ApplicationDelegate.getContext())) {
            onCancel();
        }
        ActionEvent e = new ActionEvent(category, ActionEvent.ACTION_CATEGORY_SELECTED);
        BusProvider.getInstance().post(e);
    }
}
