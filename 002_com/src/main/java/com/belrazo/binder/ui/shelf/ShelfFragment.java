/*
 * Lists the user's category shelves with an action bar, a popup menu to add or manage categories,
 * and a row context menu for moving a binder to another category. A presenter is built in
 * onCreate, gets this view once the lazy layout exists, is detached in onDestroyView, and is
 * cleaned up and dropped in onDestroy. setItems, the ShelfView callback, refills the adapter. Taps
 * go through onClick by view id, and menu choices through showMoreOptions and
 * onContextItemSelected.
 */
package com.belrazo.binder.ui.shelf;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.binder.ui.base.LazyFragment;
import com.belrazo.binder.ui.category.CategoryMgrFragment;
import com.belrazo.binder.ui.category.CreateCategoryFragment;
import com.belrazo.binder.ui.category.SelectCategoryBaseFragment;
import com.belrazo.binder.ui.category.SelectCategoryFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.ShelfInfo;
import com.belrazo.binder.ui.vo.UserCategoryVO;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class ShelfFragment extends LazyFragment implements View.OnClickListener, ShelfView {
    private static final String TAG = ShelfFragment.class.getSimpleName();

    private ListView listView;
    private ShelfViewAdapter adapter;
    private ActionBarView actionBar;
    private ShelfPresenter presenter;
    private TextView createCategoryView;

    /**
     * The arguments ask the base class for lazy view creation and record whether a back button is
     * wanted; hasBackButtonArgument reads "showBack" later.
     */
    public static ShelfFragment newInstance(boolean isBack) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("intent_boolean_lazyLoad", true);
        bundle.putBoolean("showBack", isBack);
        ShelfFragment fragment = new ShelfFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ShelfPresenterImpl();
        // The presenter starts with a null argument before any view exists; it receives this view
        // only later, in initViews.
        presenter.initialize(null);
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        super.setContentView(R.layout.fragment_tab_shelf);

        initViews();
    }

    private void initViews() {
        actionBar = (ActionBarView) super.findViewById(R.id.navigation_bar);
        actionBar.setTitle(R.string.Categories);
        // The back button appears only when newInstance got isBack true, so the left slot stays
        // empty on the top-level tab.
        if (hasBackButtonArgument()) {
            actionBar.showDefaultBackButton(R.string.Back);
        } else {
            actionBar.hideLeftButton();
        }
        actionBar.showRightButtonAsImage(R.drawable.nav_more_button, UIDevice.dip2px(getContext(), 10.0F));
        // onClick tells the right image button and the left text button apart by their view ids.
        actionBar.setOnClickListener(this);

        listView = (ListView) super.findViewById(R.id.lv_shelf_list);
        adapter = new ShelfViewAdapter(getActivity());
        listView.setAdapter(adapter);

        //set empty view
        View emptyView = super.findViewById(R.id.empty);
        // The list shows this view whenever the adapter is empty, which setItems also forces for a
        // lone empty default shelf.
        listView.setEmptyView(emptyView);

        createCategoryView = (TextView) findViewById(R.id.tv_create_a_category);
        createCategoryView.setOnClickListener(this);

        // Long-pressed rows open a context menu; the chosen item comes back through
        // onContextItemSelected.
        listView.setOnCreateContextMenuListener(this);

        // The presenter can be null after onDestroy, so every call on it is guarded.
        if (presenter != null) {
            presenter.onViewCreate(this);
        }
    }

    @Override
    public void onDestroyView() {
        // The presenter is detached before the base class tears down the views it may still touch.
        if (presenter != null) {
            presenter.onViewDestroy();
        }

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_image) {
            showMoreOptions(v);
        } else if (id == R.id.btn_left_text) {
            getActivity().finish();
        } else if (id == R.id.tv_create_a_category) {
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                    CreateCategoryFragment.class.getName(), null, CreateCategoryFragment.TAG);
        }
    }

    @Override
    public void setItems(List<ShelfInfo> items) {
        // A fresh list is filled so the adapter never holds the caller's list; null input leaves
        // it empty.
        List<ShelfInfo> items2 = new ArrayList<>();
        // a single empty default shelf is shown as an empty list
        if (items != null && (items.size() != 1 || !items.get(0).getShelfObject().isDefault() || !items.get(0).getShelfList().isEmpty())) {
            items2.addAll(items);
        }

        if (adapter != null) {
            // Change notification is switched off so clear, addAll and sort don't each redraw; a
            // single notifyDataSetChanged follows the sort.
            adapter.setNotifyOnChange(false);
            adapter.clear();
            adapter.addAll(items2);
            adapter.sort();
            adapter.notifyDataSetChanged();
        }
    }

    public void showMoreOptions(View anchor) {
        PopupMenu popup = new PopupMenu(getActivity(), anchor);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 0:
                        //Do Create
                        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                                CreateCategoryFragment.class.getName(), null, CreateCategoryFragment.TAG);
                        break;
                    case 1:
                        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                                CategoryMgrFragment.class.getName(), null, "category_mgr_fragment");
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        popup.getMenu().add(0, 0, 0, R.string.add_category);
        popup.getMenu().add(0, 1, 0, R.string.manage_categories);
        popup.show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Only items in group 15 are handled here; the base class is still called for every item.
        switch (menuItem.getGroupId()) {
            case 15:
                menuItemSelected(menuItem);
        }

        return super.onContextItemSelected(menuItem);
    }

    public boolean menuItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            case 0:
                // The row's tag must be a ShelfUserBinderAdapter.ViewHolder whose name view
                // carries the UserBinder as its tag, or these casts fail.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
                ShelfUserBinderAdapter.ViewHolder holder = (ShelfUserBinderAdapter.ViewHolder) info.targetView.getTag();
                UserBinder binder = (UserBinder) holder.mTvBinderName.getTag();
                showSelectCategory(binder);
                break;
            default:
                break;
        }

        return true;
    }

    private void showSelectCategory(UserBinder binder) {
        // A row with no binder attached opens nothing.
        if (binder == null) {
            return;
        }
        if (presenter != null) {
            // The presenter stores the binder before the category picker opens.
            presenter.setTargetBinder(binder);
        }
        UserCategory userCategory = binder.getCategory();

        SelectCategoryFragment fragment = new SelectCategoryFragment();
        Bundle bundle = new Bundle();
        // The current category is passed as a wrapped UserCategoryVO copy only when the binder has
        // one; otherwise the bundle has no "UserCategoryVO" key.
        if (userCategory != null) {
            UserCategoryVO userCategoryVO = new UserCategoryVO();
            userCategoryVO.copyFrom(userCategory);
            bundle.putParcelable("UserCategoryVO", Parcels.wrap(userCategoryVO));
        }
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                SelectCategoryBaseFragment.class.getName(), bundle, "category_mgr_fragment");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the field after cleanup makes later guarded calls skip the presenter.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
    }

    private boolean hasBackButtonArgument() {
        // Without arguments, for example when the fragment wasn't built through newInstance, no
        // back button is shown.
        if (super.getArguments() == null) {
            return false;
        }

        return super.getArguments().getBoolean("showBack", false);
    }
}
