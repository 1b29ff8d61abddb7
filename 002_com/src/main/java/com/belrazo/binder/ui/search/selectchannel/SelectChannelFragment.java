/*
 * Lets the user pick a set of binders from a loaded list, starting from a selection passed in the
 * fragment arguments, and returns the new selection to the calling activity. The presenter is
 * created in onCreate and attached in onViewCreated, after which it delivers binders through
 * setListItems. The adapter keeps the full list and a filtered, sorted copy. Row clicks and the
 * added-binders layout's remove callback both edit selectedBinders, redraw the rows, and enable
 * the add action only when the selection differs from the arguments. While searching, rows are
 * narrowed by title and, for internal users, by the tab filter held in tabFilter.
 */
package com.belrazo.binder.ui.search.selectchannel;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.helper.MXCoverViewHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXNoDataView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.parceler.Parcels;

public class SelectChannelFragment extends MvpFragment<SelectChannelContract$Presenter> implements SelectChannelContract$View, TabLayout.OnTabSelectedListener, View.OnClickListener {

    public static final String TAG = SelectChannelFragment.class.getSimpleName();

    /**
     * Shared by the adapter, the added-binders layout callback and onClick. Membership tests use
     * contains and remove, so they rely on UserBinder equality.
     */
    private final List<UserBinder> selectedBinders = new ArrayList<>();

    private MenuItem searchMenuItem;
    private ChannelAdapter adapter;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private MXSelectChannelLayout addedBindersLayout;
    private RecyclerView binderList;
    private ImageView addActionView;

    // 1 = all, 2 = internal, 4 = clients
    private int tabFilter = 1;
    /**
     * Applied only while searching is true; collapsing the search item resets it to empty.
     */
    private String searchQuery = "";
    /**
     * While true with an empty query, applyFilter hides both the list and the no-data view.
     */
    private boolean searching = false;

    protected MXNoDataView mNoContactsView;

    /**
     * Builds a new list on every call by unwrapping the parceled UserBinderVO list stored under
     * "extra_select_channel". A missing key, a null list or an empty list each yield an empty
     * list. The fragment must have arguments, because getArguments() is dereferenced directly.
     * isSelectionChanged calls this too, so the comparison baseline is always the original input.
     */
    private List<UserBinder> getBindersFromArguments() {
        List<UserBinder> binders = new ArrayList<>();
        Bundle bundle = getArguments();

        if (bundle.containsKey("extra_select_channel")) {
            List<UserBinderVO> vos = Parcels.unwrap(bundle.getParcelable("extra_select_channel"));

            if (vos != null && !vos.isEmpty()) {
                for (UserBinderVO vo : vos) {
                    binders.add(vo.toUserBinder());
                }
            }
        }
        return binders;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing first makes a recreated fragment start again from the arguments instead of
        // appending to an earlier selection.
        selectedBinders.clear();
        selectedBinders.addAll(getBindersFromArguments());
        // The presenter gets its interactor here, before any view exists; loading starts only when
        // onViewCreate is called at the end of onViewCreated.
        mPresenter = new SelectChannelPresenter();
        mPresenter.initialize(null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_select_channel_2, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        tabLayout = view.findViewById(R.id.tabs);
        // Tabs stay hidden until a search is expanded, and tabs are added only for internal users.
        // For other users tabCount stays 0, so showSearchView never shows the tab row. The tags 1,
        // 2 and 4 mirror tabFilter, but onTabSelected maps by position, not by tag.
        tabLayout.setVisibility(View.GONE);

        Me me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        if (me != null) {
            boolean isInternal = me.isInternalUser();
            tabLayout.setVisibility(View.GONE);
            if (isInternal) {
                tabLayout.addTab(tabLayout.newTab().setText(R.string.All).setTag(1));
                tabLayout.addTab(tabLayout.newTab().setText(R.string.internal).setTag(2));
                tabLayout.addTab(tabLayout.newTab().setText(R.string.Clients).setTag(4));
                tabLayout.addOnTabSelectedListener(this);
            }
        }
        int brandingColor = OrgBranding.getInstance().getBrandingColor();
        // The first state set that matches wins, so a selected tab gets the branding color and the
        // empty state set supplies the fallback color for all other tabs.
        ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}}, new int[]{brandingColor, getResources().getColor(R.color.select_channels_type_text_color)});
        tabLayout.setTabTextColors(colorStateList);
        tabLayout.setSelectedTabIndicatorColor(OrgBranding.getInstance().getBrandingColor());
        addedBindersLayout = view.findViewById(R.id.rv_added_binders);
        // Removing a binder from the added-binders layout drops it from the selection, rebinds
        // every row so its checkbox clears, and re-checks the add action.
        addedBindersLayout.setOnBinderItemListener(new SelectChannelAdapter.OnBinderItemListener() {
            @Override
            public void onBinderRemoved(UserBinder binder) {
                selectedBinders.remove(binder);
                adapter.notifyDataSetChanged();
                updateAddButton();
            }
        });
        // Seeds the layout with the preselected binders so it matches selectedBinders from the
        // start.
        if (!selectedBinders.isEmpty()) {
            addedBindersLayout.addAll(selectedBinders);
        }

        binderList = view.findViewById(R.id.recyclerView);
        binderList.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ChannelAdapter();
        binderList.setAdapter(adapter);

        mNoContactsView = (MXNoDataView) view.findViewById(R.id.no_data_view);
        // Must follow the adapter setup, because the presenter's result arrives through
        // setListItems, which calls adapter.setBinders.
        mPresenter.onViewCreate(this);
    }

    private void refreshList() {
        adapter.applyFilter();
    }

    /**
     * Orders binders newest first by activity time. The last feed timestamp is used when it is
     * positive; otherwise the updated time is used. Ties are broken by display title, ignoring
     * case, and a null title makes the pair equal. Example: A has feed 0 and updated 500, B has
     * feed 300, so A's time 500 beats 300 and A sorts first.
     */
    private Comparator<UserBinder> binderComparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder binder1, UserBinder binder2) {
            long feedTime1 = binder1.getLastFeedTimestamp() > 0 ? binder1.getLastFeedTimestamp() : binder1.getUpdatedTime();
            long feedTime2 = binder2.getLastFeedTimestamp() > 0 ? binder2.getLastFeedTimestamp() : binder2.getUpdatedTime();

            // Comparing with < and == instead of subtracting keeps large long timestamps from
            // overflowing an int result; the two ifs below then invert the order to get descending
            // time.
            int res = feedTime1 < feedTime2 ? -1 : (feedTime1 == feedTime2 ? 0 : 1);

            if (res > 0) return -1;
            if (res < 0) return 1;
            String name1 = BinderUtil.getDisplayTitle(binder1);
            String name2 = BinderUtil.getDisplayTitle(binder2);
            return name1 != null && name2 != null ? name1.compareToIgnoreCase(name2) : 0;
        }
    };

    @Override
    public void setListItems(Collection<UserBinder> binders) {
        // Copies the delivered collection into a new list, which becomes the adapter's allBinders
        // and is then filtered.
        adapter.setBinders(new ArrayList<>(binders));
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search_channels, menu);

        searchMenuItem = menu.findItem(R.id.menu_item_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // Opens the search field expanded and keeps it from collapsing back to an icon.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);

        ImageView icon = searchView.findViewById(R.id.search_mag_icon);
        icon.setVisibility(View.GONE);
        icon.setImageDrawable(null);

        View searchPlate = searchView.findViewById(android.support.v7.appcompat.R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }

        searchView.setQueryHint(getString(R.string.Search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;
                refreshList();
                return true;
            }
        });

        searchMenuItem.setChecked(true);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searching = true;
                showSearchView(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing resets the query and the filter to "all"; showSearchView(false) then
                // refreshes, which shows every binder again.
                searching = false;
                searchQuery = "";
                tabFilter = 1;
                showSearchView(false);
                return true;
            }
        });

        MenuItem actionItem = menu.findItem(R.id.menu_item_action);
        View actionView = actionItem.getActionView();
        if (actionView != null) {
            actionView.setOnClickListener(this);
            addActionView = (ImageView) actionView.findViewById(R.id.iv_action);
            if (addActionView != null) {
                // Starts enabled only if the selection already differs from the arguments;
                // updateAddButton keeps it current afterwards.
                addActionView.setEnabled(isSelectionChanged());
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation goes through back press, so leaving this way sets no result.
        if (id == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Does nothing unless the click came from the add action and the selection changed. Each
        // returned VO carries only the item id and object id. An empty selection still returns
        // RESULT_OK, but with no "extra_select_channel" entry.
        if (v.getId() == R.id.action_view_add && isSelectionChanged()) {
            Bundle bundle = new Bundle();
            List<EntityVO> selectedVOs = new ArrayList<>();
            if (selectedBinders != null && !selectedBinders.isEmpty()) {
                for (UserBinder binder : selectedBinders) {
                    UserBinderVO binderVO = new UserBinderVO();
                    binderVO.setItemId(binder.getId());
                    binderVO.setObjectId(binder.getObjectId());
                    selectedVOs.add(binderVO);
                }
                bundle.putParcelable("extra_select_channel", Parcels.wrap(selectedVOs));
            }
            Intent intent = new Intent();
            intent.putExtras(bundle);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    class ChannelViewHolder extends RecyclerView.ViewHolder {
        ChannelViewHolder(@NonNull View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.binder_cover);
            titleView = itemView.findViewById(R.id.tv_title);
            checkBox = itemView.findViewById(R.id.checkbox);
        }

        private MXCoverView coverView;
        private TextView titleView;
        private CheckBox checkBox;
    }

    /**
     * Reports a change when the sizes differ or when any selected binder is absent from the
     * arguments. Example: with arguments {A,B}, a selection of {B,A} is unchanged, while {A,C} is
     * changed.
     */
    private boolean isSelectionChanged() {
        List<UserBinder> input = getBindersFromArguments();
        if (input.size() != selectedBinders.size()) {
            return true;
        }

        for (UserBinder binder : selectedBinders) {
            if (!input.contains(binder)) {
                return true;
            }
        }
        return false;
    }

    private void updateAddButton() {
        if (addActionView != null) {
            addActionView.setEnabled(isSelectionChanged());
        }
    }

    class ChannelAdapter extends RecyclerView.Adapter<ChannelViewHolder> {

        @NonNull
        @Override
        public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_select_channel_list, null);
            return new ChannelViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
            UserBinder binder = filteredBinders.get(position);
            holder.titleView.setText(BinderUtil.getDisplayTitle(binder));
            MXCoverViewHelper.loadCover(holder.coverView, binder);
            // Both the checkbox and the row tint come from selectedBinders. An alpha of 26 out of
            // 255 gives the branding color roughly a 10% tint.
            holder.checkBox.setChecked(selectedBinders.contains(binder));

            if (selectedBinders.contains(binder)) {
                holder.itemView.setBackgroundColor(OrgBranding.getInstance().getBrandingColor());
                holder.itemView.getBackground().setAlpha(26);
            } else {
                holder.itemView.setBackgroundColor(Color.WHITE);
            }

            // The binder is stored as the tag so the click handler reads the binder of the row as
            // currently bound. The toggle keeps selectedBinders and addedBindersLayout in step.
            holder.itemView.setTag(binder);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserBinder binder = (UserBinder) v.getTag();

                    if (selectedBinders.contains(binder)) {
                        selectedBinders.remove(binder);
                        addedBindersLayout.remove(binder);
                    } else {
                        selectedBinders.add(binder);
                        addedBindersLayout.add(binder);
                    }

                    // The filtered list is unchanged, but selection state affects every visible
                    // row, so all rows are rebound.
                    ChannelAdapter.this.notifyDataSetChanged();
                    updateAddButton();
                }
            });
        }

        @Override
        public int getItemCount() {
            return filteredBinders.size();
        }

        public void setBinders(List<UserBinder> binders) {
            allBinders = binders;
            applyFilter();
        }

        private List<UserBinder> filteredBinders = new ArrayList<>();
        private List<UserBinder> allBinders = new ArrayList<>();

        /**
         * Has three outcomes. When not searching, it shows all binders. When searching with a
         * query, it keeps titles containing the query, ignoring case, then applies tabFilter: 2
         * keeps binders that are not external, not relation and not meet; 4 keeps external or
         * relation binders that are not meet. When searching with an empty query, it leaves
         * filteredBinders as it was and hides the views. Meet binders match a query only under
         * filter 1.
         */
        private void applyFilter() {
            if (searching) {
                if (!TextUtils.isEmpty(searchQuery)) {
                    filteredBinders.clear();

                    for (UserBinder binder : allBinders) {
                        String title = BinderUtil.getDisplayTitle(binder).toLowerCase();
                        if (title.contains(searchQuery.toLowerCase())) {
                            if (tabFilter == 1) {
                                filteredBinders.add(binder);
                            } else if (tabFilter == 2) {
                                if (!binder.isExternal() && !binder.isRelation() && !binder.isMeet()) {
                                    filteredBinders.add(binder);
                                }
                            } else if (tabFilter == 4) {
                                if (binder.isExternal() || binder.isRelation()) {
                                    if (!binder.isMeet()) {
                                        filteredBinders.add(binder);
                                    }
                                }
                            }
                        }
                    }
                    // Runs before sorting and notifying, but getItemCount reads filteredBinders
                    // directly, so the size it checks is already current.
                    checkListIsEmpty();
                } else {
                    // Until text is typed, the search shows neither rows nor the no-data view.
                    binderList.setVisibility(View.GONE);
                    if (mNoContactsView != null) {
                        mNoContactsView.setVisibility(View.GONE);
                    }
                }
            } else {
                filteredBinders.clear();
                filteredBinders.addAll(allBinders);
                checkListIsEmpty();
            }

            Collections.sort(filteredBinders, binderComparator);
            notifyDataSetChanged();
        }
    }

    /**
     * Shows the tab row only when there is more than one tab, which happens only for internal
     * users. While tabs show, it drops the toolbar elevation; when they hide, it restores 4 dp,
     * e.g. 8 px at density 2.0. It then selects the first tab and refreshes.
     */
    public void showSearchView(boolean show) {
        Log.i(TAG, "showSearchView show={}", show);
        // Returns early when detached, because the elevation reads activity resources; in that
        // case the list is not refreshed either.
        if (getActivity() == null) {
            return;
        }

        if (tabLayout != null && tabLayout.getTabCount() > 1) {
            if (show) {
                tabLayout.setVisibility(View.VISIBLE);
                if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    toolbar.setElevation(0.0f);
                }
            } else {
                tabLayout.setVisibility(View.GONE);
                float elevation = 4 * getActivity().getResources().getDisplayMetrics().density;
                if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    toolbar.setElevation(elevation);
                }
            }
            // If tab 0 is already selected, TabLayout reports a reselect, and onTabReselected does
            // nothing, so tabFilter keeps its current value.
            tabLayout.getTabAt(0).select();
        }

        refreshList();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onDestroyView() {
        // Removes the listener that onViewCreated added, so a recreated view does not add a second
        // one.
        if (tabLayout != null) {
            tabLayout.removeOnTabSelectedListener(this);
        }
        super.onDestroyView();
    }

    /**
     * Maps position 0 to 1, position 1 to 2 and any other position to 4. Both views are hidden
     * first; refreshList then decides which one to show, except with an empty query, where both
     * stay hidden.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (tabLayout.getSelectedTabPosition() == 0) {
            tabFilter = 1;
        } else if (tabLayout.getSelectedTabPosition() == 1) {
            tabFilter = 2;
        } else {
            tabFilter = 4;
        }
        if (mNoContactsView != null) {
            mNoContactsView.setVisibility(View.GONE);
        }
        if (binderList != null) {
            binderList.setVisibility(View.GONE);
        }
        refreshList();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    /**
     * Shows the no-data view when the adapter has no rows, and the list otherwise. mNoContactsView
     * and binderList must already be bound, because both are dereferenced without checks.
     */
    protected void checkListIsEmpty() {
        if (adapter != null && adapter.getItemCount() == 0) {
            mNoContactsView.setVisibility(View.VISIBLE);
            binderList.setVisibility(View.GONE);
        } else {
            mNoContactsView.setVisibility(View.GONE);
            binderList.setVisibility(View.VISIBLE);
        }
    }
}
