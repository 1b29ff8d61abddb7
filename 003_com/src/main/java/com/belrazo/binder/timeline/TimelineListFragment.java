/*
 * Shows the user's binders as a list with a header for network state, creating, searching and
 * filtering, and keeps that list in step with app events. A TimelineAdapter made in onCreate holds
 * the board items; Otto-subscribed methods and handleBinderEvent add, remove, replace or refilter
 * them, and every data-set change re-posts the unread count on the EventBus and refreshes the
 * filter title. The filter panel gets a new FilterAdapter each time it opens; picking an entry
 * sets the adapter's filter mode (0 to 3) and stores a label in the chosen ContactItem's payload,
 * which onResume uses to restore the title. onCreate registers the bus, adapter observer and
 * network receiver, and onDestroy undoes all three. On tablets the highlighted binder id survives
 * state saves.
 */
package com.belrazo.binder.timeline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.FeatureFlags;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.adapter.BaseObjectAdapter;
import com.belrazo.binder.board.BinderGroup;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardFeedManager;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.board.ContactItem;
import com.belrazo.binder.board.CreateBinderModel;
import com.belrazo.binder.board.CreateChatModel;
import com.belrazo.binder.board.MeetSessionState;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.browser2.QueuedFragment;
import com.belrazo.binder.conversation.ConversationMembersFragment;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.event.PageEvent;
import com.belrazo.binder.event.UserEvent;
import com.belrazo.binder.member.BinderDetailsFragment;
import com.belrazo.binder.meet.MeetInfoFragment;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.search.MXSearchActivity;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.ProgressHud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TimelineListFragment extends QueuedFragment implements View.OnClickListener, AdapterView.OnItemClickListener, Observer {
    /**
     * Log tag only.
     */
    private static String TAG = TimelineListFragment.class.getSimpleName();

    private View headerView;
    private ListView listView;
    private TimelineAdapter adapter;

    private ImageView logoView;
    private ViewFlipper networkFlipper;
    private ImageButton createConversationButton;
    private ImageButton globalSearchButton;
    private DataSetObserver dataSetObserver;

    /**
     * Row under the last long press; onCreateContextMenu sets it and handleContextItem reads it,
     * because the chosen MenuItem does not carry the row.
     */
    private BoardItem3 contextItem;

    /**
     * Made on the thread that builds the fragment; it runs the delayed flipper switch in
     * setNetworkDisconnected.
     */
    private Handler handler = new Handler();

    private TextView filterTitle;

    private ViewGroup filterLayout;
    private ListView filterList;
    /**
     * Active filter, found by identity against the three static sentinels below or a category item
     * from CategoryManager. It starts as ALL_FILTER and falls back to it when the active category
     * is dropped.
     */
    private ContactItem selectedFilter = ALL_FILTER;
    /**
     * These three shared instances are told apart from category entries by reference (==), not by
     * content. Their payload labels are shared by every instance of this fragment.
     */
    public static final ContactItem ALL_FILTER = new ContactItem();
    public static final ContactItem FAVORITES_FILTER = new ContactItem();
    public static final ContactItem UNREAD_FILTER = new ContactItem();

    /**
     * Board key of the highlighted row on tablets. It is kept under "selected_binder_id" so the
     * highlight survives recreation.
     */
    private String selectedBinderId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Lets the Otto @Subscribe methods processEvent and onBoardListViewEvent receive posts
        // until onDestroy unregisters.
        EventBus.getInstance().register(this);

        adapter = new TimelineAdapter(getActivity());
        // Each change to the timeline data re-sends the unread count and redraws the title arrow,
        // so the header tracks the list without other callers doing it.
        dataSetObserver = new DataSetObserver() {
            public void onChanged() {
                postBinderCount();
                updateFilterTitle();
            }

            public void onInvalidated() {
                postBinderCount();
                updateFilterTitle();
            }
        };
        adapter.registerDataSetObserver(dataSetObserver);

        // Registered on the application context, so it lives for the whole fragment, not just the
        // view; onDestroy must unregister it with the same instance.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(networkReceiver,
                new IntentFilter("belrazo.intent.action.NETWORK_INDICATION"));

        if (savedInstanceState != null) {
            selectedBinderId = savedInstanceState.getString("selected_binder_id");
        }

        Log.d(TAG, "onCreate done");
    }

    /**
     * Sets the filter title's text and icons from the adapter. An empty list gets a left drawable
     * and no arrow; a non-empty one gets the spinner arrow on the right. In mode 0 (all binders)
     * the text is also cleared or set to "Binders". Other modes keep the text set by
     * onFilterItemSelected or onResume.
     */
    private void updateFilterTitle() {
        int filterTextId = 0;
        int rightDrawableId = 0;
        int filterMode = adapter.getFilterMode();
        if (adapter == null || adapter.isEmpty()) {
            // All filter
            if (filterMode == 0) {
                filterTitle.setText("");
            }
            filterTextId = R.drawable.belrazo_top_gray;
        } else {
            rightDrawableId = R.drawable.abc_spinner_ab_default_holo_light;
            // All filter
            if (filterMode == 0) {
                filterTitle.setText(R.string.Binders);
            }
        }
        filterTitle.setCompoundDrawablesWithIntrinsicBounds(filterTextId, 0, rightDrawableId, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);

        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataSetObserver);
            ViewRecycler.releaseViews(adapter);
            // After this, handleBinderEvent and isFilterActive return early.
            adapter = null;
        }
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(networkReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView comes from QueuedFragment; only this inflated layout is returned.
        rootView = inflater.inflate(R.layout.fragment_timeline_list, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageButton btn = (ImageButton)view.findViewById(R.id.nav_slide_button);
        btn.setOnClickListener(this);
        // 10 dp left padding, turned to pixels for this screen's density.
        btn.setPadding(AppUtils.dpToPx(ApplicationDelegate.getContext(), 10.0F), 0, 0, 0);
        btn.setImageResource(R.drawable.blue_navigation_back);

        headerView = view.findViewById(R.id.header_view);

        logoView = (ImageView) view.findViewById(R.id.iv_logo);
        networkFlipper = (ViewFlipper) view.findViewById(R.id.flipper_network);

        // Child 2 is the connected state; setNetworkDisconnected(false) shows the same child, and
        // onResume switches away if there is no connectivity.
        networkFlipper.setDisplayedChild(2);

        createConversationButton = (ImageButton) view.findViewById(R.id.create_conversation_button);
        createConversationButton.setOnClickListener(this);
        createConversationButton.setVisibility(FeatureFlags.getInstance().isShowNewBinder() ? View.VISIBLE : View.GONE);

        globalSearchButton = (ImageButton) view.findViewById(R.id.global_search_button);
        globalSearchButton.setOnClickListener(this);

        filterTitle = (TextView) view.findViewById(R.id.binder_filter);
        filterTitle.setOnClickListener(this);
        // Restores the label for favorites (1) and unread (2) when the view is rebuilt but the
        // adapter kept its mode. Mode 0 is titled by updateFilterTitle; mode 3 gets its label in
        // onResume.
        if (adapter != null) {
            switch (adapter.getFilterMode()) {
                case 1:
                    filterTitle.setText(R.string.Favorites);
                    break;
                case 2:
                    filterTitle.setText(R.string.Unread);
                    break;
            }
        }

        filterList = (ListView) view.findViewById(R.id.filter_list);
        filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onFilterItemSelected(parent, view, position, id);
            }
        });

        filterLayout = (ViewGroup) view.findViewById(R.id.filter_layout);
        // Tapping the dim area outside the list closes the panel and drops the FilterAdapter, so
        // the next open builds a fresh one with fresh counts.
        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterLayout.setVisibility(View.GONE);
                filterList.setAdapter(null);
            }
        });

        listView = (ListView) view.findViewById(android.R.id.list);
        View emptyView = view.findViewById(R.id.empty);
        listView.setEmptyView(emptyView);
        listView.setOnCreateContextMenuListener(this); // Long tap
        // Empty listener; scrapped rows get no extra cleanup.
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            // to dummy
            public void onMovedToScrapHeap(View view) {

            }
        });
        listView.setSelector(R.drawable.time_line_list_selector);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastScrollState;

            // Avatars are hidden during fling or touch scroll. On SCROLL_STATE_IDLE they are
            // turned back on, and notifyDataSetChanged rebinds the visible rows so the avatars
            // draw; the hiding branch does not notify because rows bound while scrolling already
            // see the flag.
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                lastScrollState = scrollState;
                if (lastScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    adapter.setHideAvatars(false);
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.setHideAvatars(true);
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

        });
        listView.setAdapter(adapter);

        updateFilterTitle();

        // The id is read again here because the view can be rebuilt with a saved state while the
        // fragment survives. Setting it on the adapter and notifying draws the highlight on the
        // first layout.
        if (AndroidUtils.isTablet(getActivity())) {
            if (savedInstanceState != null) {
                selectedBinderId = savedInstanceState.getString("selected_binder_id");
            }
            if (selectedBinderId != null) {
                adapter.setSelectedItemId(selectedBinderId);
                adapter.notifyDataSetChanged();
            }
        }

        // Sends the count right away, since the observer only fires on later data changes.
        postBinderCount();

    }

    /**
     * Maps the tapped entry's view type to a timeline filter mode. Types 0, 1 and 2 are the fixed
     * all, favorites and unread filters (modes 0 to 2). Types 3, 4 and 6 filter by the item's
     * category name, and 5 by the default category; these all use mode 3 and also pass the item to
     * the adapter through setSelectedFilter. The label saved in the payload is what onResume
     * shows.
     */
    private void onFilterItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (filterLayout != null) {
            filterLayout.setVisibility(View.GONE);
        }

        ContactItem selected = (ContactItem) parent.getItemAtPosition(position);
        selectedFilter = selected;
        int itemType = parent.getAdapter().getItemViewType(position);
        switch (itemType) {
            case 0:
                // No setText here: in mode 0 updateFilterTitle below writes "Binders" or clears
                // the title, based on whether the list is empty.
                selectedFilter.setPayload(getString(R.string.Binders));
                adapter.setFilterMode(0);
                break;
            case 1:
                filterTitle.setText(R.string.Favorites);
                selectedFilter.setPayload(getString(R.string.Favorites));
                adapter.setFilterMode(1);
                break;
            case 2:
                filterTitle.setText(R.string.Unread);
                selectedFilter.setPayload(getString(R.string.Unread));
                adapter.setFilterMode(2);
                break;
            case 3:
            case 4:
            case 6:
                setSelectedFilter(selected);
                filterTitle.setText(selected.getCategory());
                selectedFilter.setPayload(selected.getCategory());
                adapter.setFilterMode(3);
                break;
            case 5:
                setSelectedFilter(selected);
                filterTitle.setText(R.string.Default_Category);
                selectedFilter.setPayload(getString(R.string.Default_Category));
                adapter.setFilterMode(3);
                break;

        }
        // Drops the panel's adapter so its rows are released; onFilterButtonClicked makes a new
        // one when reopened.
        filterList.setAdapter(null);
        updateFilterTitle();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Positions come from the timeline ListView, since only that list gets this fragment as
        // its context-menu listener.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        if (listView != null) {
            ListAdapter adapter = listView.getAdapter();
            if (adapter != null) {
                contextItem = (BoardItem3) adapter.getItem(position);
                // No custom items for an empty row, a board with a live session, or one the user
                // is only invited to.
                if (contextItem == null || contextItem.isSessionActive()
                        || contextItem.getMemberStatus() == BinderTypes.BoardMemberStatus.BOARD_INVITED) {
                    super.onCreateContextMenu(menu, v, menuInfo);
                } else {
                    menu.setHeaderTitle(BinderDisplayUtils.getBoardItemName(contextItem));
                    // Item ids 4 and 3 select the Settings and Mark as read cases in
                    // handleContextItem; the group is Menu.NONE so onContextItemSelected passes
                    // them on.
                    menu.add(Menu.NONE, 4, 0, R.string.Settings);

                    if (contextItem != null && contextItem.getUnreadCount() > 0) {
                        menu.add(Menu.NONE, 3, 0, R.string.Mark_As_Read);
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only on tablets, matching the tablet-only restore in onViewCreated.
        if (AndroidUtils.isTablet(getActivity()) && selectedBinderId != null) {
            outState.putString("selected_binder_id", selectedBinderId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Only items in group Menu.NONE are handled here; super still gets every item.
        if (item.getGroupId() == Menu.NONE) {
            handleContextItem(item);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Runs the action for a context-menu item id on contextItem. Ids 0 and 1 post message 200 for
     * templates or 199 for other boards, with the board as replyTo. Id 2 asks for a to-do text, 3
     * marks the board read, and 4 opens the board's settings screen. Cases 2 to 4 do nothing on
     * locked boards.
     */
    private void handleContextItem(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
            case 1:
                if (contextItem == null) {
                    break;
                }
                Message msg = null;
                if (contextItem.isTemplate()) {
                    msg = new Message(200);
                    msg.setReplyTo(contextItem);
                    EventBus.getInstance().post(msg);
                } else {
                    msg = new Message(199);
                    msg.setReplyTo(contextItem);
                    EventBus.getInstance().post(msg);
                }
                break;
            case 2:
                if (contextItem != null && !contextItem.isLocked()) {
                    String boardId = contextItem.getBoardKey();

                    Bundle arguments = new Bundle();
                    arguments.putString("board_id", boardId);
                    // Request code 193 and the "board_id" argument match the 193 case in
                    // processEvent, which reads "board_id" and "textInput" back from the message
                    // bundle.
                    super.showInput2(ApplicationDelegate.getString(R.string.Add_a_To_Do_item), null,
                            193, R.string.Done, arguments);
                }
                break;
            case 3:
                if (contextItem != null && !contextItem.isLocked()) {
                    UserContactModel.getInstance().getRepository().markAsRead(contextItem);
                }
                break;
            case 4:
                if (contextItem != null && !contextItem.isLocked()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("board_id", contextItem.getBoardKey());
                    int src = 1;
                    bundle.putInt("binder_option_src", src);
                    // The board is also placed in MeetSessionState before the stack activity
                    // starts.
                    MeetSessionState.getInstance().setBoard(contextItem);
                    // Templates open the member list screen; other boards open the binder details
                    // screen. Both get board_id and source 1.
                    if (contextItem.isTemplate()) {
                        AppUtils.startStackActivity(getActivity(), MXStackActivity.class,
                                ConversationMembersFragment.class.getName(), bundle);
                    } else {
                        AppUtils.startStackActivity(getActivity(), MXStackActivity.class,
                                BinderDetailsFragment.class.getName(), bundle);
                    }
                }
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver only reports changes, so the current state is checked on each resume.
        if (!ApplicationDelegate.getClient().isConnectivityAvailable())
            setNetworkDisconnected(true);
        // The payload holds the label saved by onFilterItemSelected, or by onBoardListViewEvent on
        // fallback. A filter never chosen has no label, and the title is left alone.
        if (selectedFilter != null) {
            String label = (String) selectedFilter.getPayload();
            if (label != null) {
                filterTitle.setText(label);
            }
        }

        // Runs after the label so that, in mode 0, the empty/non-empty text and arrow win.
        updateFilterTitle();
        Log.d(TAG, "onResume");
    }

    /**
     * Rows of the filter panel: the three fixed filters first, then the categories given to
     * addAll. Each row is sorted and drawn by its view type. Counts for the fixed filters are
     * taken once, when it is built.
     */
    private class FilterAdapter extends BaseObjectAdapter<ContactItem> {
        /**
         * Used only to pick blue or gray styling; it does not change the timeline filter.
         */
        private ContactItem selectedFilter;
        private int totalCount = 0, favoriteCount = 0, unreadCount = 0;

        public FilterAdapter(Context context) {
            super(context);

            super.add(ALL_FILTER);
            super.add(FAVORITES_FILTER);
            super.add(UNREAD_FILTER);

            loadCounts();
        }

        /**
         * Counts all boards from UserContactModel; a board can count as both a favorite and
         * unread. Example: 5 boards, 2 favorites, 3 with unread messages, one of them a favorite,
         * give total 5, favorite 2, unread 3. A null list leaves all three at 0.
         */
        private void loadCounts() {
            List<BoardItem3> boards = UserContactModel.getInstance().getAllUsers();
            if (boards == null) {
                return;
            }
            for (BoardItem3 board : boards) {
                if (board.isFavorite()) {
                    favoriteCount++;
                }
                if (board.getUnreadCount() > 0) {
                    unreadCount++;
                }
            }
            totalCount = boards.size();
        }

        @Override
        public void addAll(Collection<? extends ContactItem> collection) {
            // Hidden entries are dropped before adding. The whole list is then sorted so the fixed
            // filters (types 0 to 2) stay above the categories.
            super.addAll(excludeHidden(collection));

            sort(sortComparator);
        }

        private List<ContactItem> excludeHidden(Collection<? extends ContactItem> collection) {
            ArrayList<ContactItem> items = new ArrayList<ContactItem>();
            for (ContactItem item : collection) {
                // ignore hidden sections
                if (item.hasNoId()) {
                    continue;
                }
                items.add(item);
            }
            return items;
        }

        private Comparator<ContactItem> sortComparator = new Comparator<ContactItem>() {
            // Orders by view type difference. Example: FAVORITES_FILTER (1) against a plain
            // category (6) gives -5, so favorites sorts first. Two items of the same type compare
            // as 0.
            private int compareFilters(ContactItem lhs, ContactItem rhs) {
                int result = 0;
                // The type is looked up through each item's current position, because
                // getItemViewType works on positions, not items.
                int ltype = getItemViewType(getPosition(lhs));
                int rtype = getItemViewType(getPosition(rhs));

                result = ltype - rtype;
                return result;
            }

            @Override
            public int compare(ContactItem lhs, ContactItem rhs) {
                return compareFilters(lhs, rhs);
            }
        };

        @Override
        public int getViewTypeCount() {
            // One type per value 0 to 6 returned by getItemViewType, so the ListView recycles rows
            // only between the same kind.
            return 7;
        }

        @Override
        public int getItemViewType(int position) {
            if (getItem(position) == ALL_FILTER) {
                return 0;
            } else if (getItem(position) == FAVORITES_FILTER) {
                return 1;
            } else if (getItem(position) == UNREAD_FILTER) {
                return 2;
            } else if (getItem(position).isSelected()) {
                return 3;
            } else if (getItem(position).isMarked()) {
                return 4;
            } else if ((getItem(position).getCategory()).equals("Undefined category")) {
                return 5;
            } else {
                return 6;
            }
        }

        @Override
        protected void bindView2(View view, Context context, int position) {
            ContactItem item = super.getItem(position);
            if (item == null) {
                return;
            }
            // The tag is the FilterViewHolder stored by newView2.
            FilterViewHolder holder = (FilterViewHolder) view.getTag();
            view.setVisibility(View.VISIBLE);
            // Each type picks its icon pair and name. The chosen filter's text and count turn
            // blue, and others stay dark gray. Types 0 to 2 show counts from loadCounts; types 3
            // to 6 ask CategoryManager to count that category's items at bind time.
            switch (getItemViewType(position)) {
                case 0:
                    holder.icon.setImageResource(isFilterSelected(item) ? R.drawable.filter_binder_selected
                            : R.drawable.filter_binder);
                    holder.nameView.setText(R.string.All_Binders);
                    holder.nameView.setTextColor(isFilterSelected(item) ? ApplicationDelegate.getColor2(R.color.belrazo_blue)
                            : ApplicationDelegate.getColor2(R.color.belrazo_darkgray));
                    holder.countView.setText(String.valueOf(totalCount));
                    holder.countView.setTextColor(isFilterSelected(item) ? ApplicationDelegate.getColor2(R.color.belrazo_blue)
                            : ApplicationDelegate.getColor2(R.color.belrazo_darkgray));
                    break;

                case 1:
                    holder.icon.setImageResource(isFilterSelected(item) ? R.drawable.filter_favorites_selected
                            : R.drawable.filter_favorites);
                    holder.nameView.setTextColor(isFilterSelected(item) ? ApplicationDelegate.getColor2(R.color.belrazo_blue)
                            : ApplicationDelegate.getColor2(R.color.belrazo_darkgray));
                    holder.nameView.setText(R.string.Favorites);
                    holder.countView.setTextColor(isFilterSelected(item) ? ApplicationDelegate.getColor2(R.color.belrazo_blue)
                            : ApplicationDelegate.getColor2(R.color.belrazo_darkgray));
                    holder.countView.setText(String.valueOf(favoriteCount));
                    break;
                case 2:
                    holder.icon.setImageResource(isFilterSelected(item) ? R.drawable.filter_unread_selected : R.drawable.filter_unread);
                    holder.nameView.setTextColor(isFilterSelected(item) ? ApplicationDelegate.getColor2(R.color.belrazo_blue)
                            : ApplicationDelegate.getColor2(R.color.belrazo_darkgray));
                    holder.nameView.setText(R.string.Unread);
                    holder.countView.setText(String.valueOf(unreadCount));
                    holder.countView.setTextColor(isFilterSelected(item) ? ApplicationDelegate.getColor2(R.color.belrazo_blue)
                            : ApplicationDelegate.getColor2(R.color.belrazo_darkgray));
                    break;
                case 3:
                    holder.icon.setImageResource(isFilterSelected(item) ? R.drawable.filter_team_selected : R.drawable.filter_team);
                    // Type 3 adds the localized "Business" word in parentheses after the category
                    // name.
                    holder.nameView.setText(item.getCategory()+"("+TimelineListFragment.this.getString(R.string.Business)+")");
                    holder.nameView.setTextColor(isFilterSelected(item) ? ApplicationDelegate.getColor2(R.color.belrazo_blue)
                            : ApplicationDelegate.getColor2(R.color.belrazo_darkgray));
                    holder.countView.setText(String.valueOf(CategoryManager.getInstance().getManager().countItems(item)));
                    holder.countView.setTextColor(isFilterSelected(item) ? ApplicationDelegate.getColor2(R.color.belrazo_blue)
                            : ApplicationDelegate.getColor2(R.color.belrazo_darkgray));
                    break;
                case 4:
                    holder.icon.setImageResource(isFilterSelected(item) ? R.drawable.filter_team_selected : R.drawable.filter_team);
                    holder.nameView.setTextColor(isFilterSelected(item) ? ApplicationDelegate.getColor2(R.color.belrazo_blue)
                            : ApplicationDelegate.getColor2(R.color.belrazo_darkgray));
                    holder.nameView.setText(item.getCategory());
                    holder.countView.setText(String.valueOf(CategoryManager.getInstance().getManager().countItems(item)));
                    holder.countView.setTextColor(isFilterSelected(item) ? ApplicationDelegate.getColor2(R.color.belrazo_blue)
                            : ApplicationDelegate.getColor2(R.color.belrazo_darkgray));
                    break;
                case 5:
                    holder.icon.setImageResource(isFilterSelected(item) ? R.drawable.filter_category_selected
                            : R.drawable.filter_category);
                    holder.nameView.setTextColor(isFilterSelected(item) ? ApplicationDelegate.getColor2(R.color.belrazo_blue)
                            : ApplicationDelegate.getColor2(R.color.belrazo_darkgray));
                    holder.nameView.setText(R.string.Default_Category);
                    holder.countView.setText(String.valueOf(CategoryManager.getInstance().getManager().countItems(item)));
                    holder.countView.setTextColor(isFilterSelected(item) ? ApplicationDelegate.getColor2(R.color.belrazo_blue)
                            : ApplicationDelegate.getColor2(R.color.belrazo_darkgray));
                    break;
                case 6:
                    holder.icon.setImageResource(isFilterSelected(item) ? R.drawable.filter_category_selected
                            : R.drawable.filter_category);
                    holder.nameView.setTextColor(isFilterSelected(item) ? ApplicationDelegate.getColor2(R.color.belrazo_blue)
                            : ApplicationDelegate.getColor2(R.color.belrazo_darkgray));
                    holder.nameView.setText(item.getCategory());
                    holder.countView.setText(String.valueOf(CategoryManager.getInstance().getManager().countItems(item)));
                    holder.countView.setTextColor(isFilterSelected(item) ? ApplicationDelegate.getColor2(R.color.belrazo_blue)
                            : ApplicationDelegate.getColor2(R.color.belrazo_darkgray));
                    break;
            }
        }

        private boolean isFilterSelected(ContactItem item) {
            // Identity compare, matching how the sentinels and category items are told apart
            // elsewhere.
            return selectedFilter == item;
        }

        @Override
        protected View newView2(Context context, int position, ViewGroup parent, int itemType) {
            FilterViewHolder holder = new FilterViewHolder();
            // Inflated with no parent, so the row uses the layout's own size rather than the
            // ListView's params.
            View view = LayoutInflater.from(context).inflate(R.layout.timeline_filter_item, null);

            holder.icon = (ImageView) view.findViewById(R.id.filter_icon);
            holder.nameView = (TextView) view.findViewById(R.id.filter_name);
            holder.countView = (TextView) view.findViewById(R.id.filter_num);
            if (view != null) {
                view.setTag(holder);
            }
            return view;
        }

        public void setSelectedFilter(ContactItem filter) {
            selectedFilter = filter;
        }
    }

    public static class FilterViewHolder {
        public ImageView icon;
        public TextView nameView;
        public TextView countView;
    }

    /**
     * A missing "network_connected" extra reads as false, so an intent without it is treated as
     * disconnected.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                boolean connected = intent.getBooleanExtra("network_connected", false);
                if (connected) {
                    setNetworkDisconnected(false);
                } else {
                    setNetworkDisconnected(true);
                }
            }
        }
    };

    /**
     * Applies a board change from a UserEvent code to the adapter. Codes 0 and 1 add or append the
     * payload board and rerun the active filter so a new board not matching it is hidden. Code 2
     * removes, 3 replaces, and 15 appends without refiltering. Codes 7 and 8 count invite results
     * for the progress HUD opened in processEvent. After onDestroy the adapter is null, so events
     * are ignored.
     */
    public void handleBinderEvent(UserEvent event) {
        if (adapter == null) {
            return;
        }
        BoardItem3 changedBoard = null;
        switch (event.getCode()) {
            case 0:
                adapter.addItem((BoardItem3) event.getPayload());
                if (isFilterActive()) {
                    adapter.applyFilter();
                }
                break;

            case 1:
                changedBoard = (BoardItem3) event.getPayload();
                adapter.appendItem(changedBoard);
                if (isFilterActive()) {
                    adapter.applyFilter();
                }
                break;

            case 2:
                changedBoard = (BoardItem3) event.getPayload();
                adapter.removeItem(changedBoard);
                break;

            case 3:
                changedBoard = (BoardItem3) event.getPayload();
                adapter.replaceItem(changedBoard);
                break;

            case 7:
                // new invite member
                if ("invite_contacts".equals(event.getTag())) {
                    // Every success is counted, but the toast shows only when all invites
                    // succeeded. After a failure the HUD closes once the model is ready, with no
                    // toast.
                    CreateChatModel.getInstance().recordSuccess();
                    if (CreateChatModel.getInstance().isAllSucceeded()) {
                        ProgressHud.dismiss2();
                        AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Send_successfully);
                    } else if (CreateChatModel.getInstance().isReady()) {
                        ProgressHud.dismiss2();
                    }
                }
                break;
            case 8:
                if ("invite_contacts".equals(event.getTag())) {
                    // A failure is recorded so isReady can become true; no toast is shown on this
                    // path.
                    CreateChatModel.getInstance().recordFailure();
                    if (CreateChatModel.getInstance().isReady()) {
                        ProgressHud.dismiss2();
                    }
                }
                break;
            case 15:
                BoardItem3 board = (BoardItem3) event.getPayload();
                adapter.appendItem(board);
                break;
        }
    }

    /**
     * True when a mode other than 0 (all binders) is set.
     */
    private boolean isFilterActive() {
        if (adapter == null) {
            return false;
        }
        if (adapter.getFilterMode() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Posts message 145 with the unread count as replyTo. It runs on every adapter change, on view
     * creation, and on message 210.
     */
    private void postBinderCount() {
        int unreadCount = adapter.getUnreadCount();
        Message msg = new Message(145);
        msg.setReplyTo(Integer.valueOf(unreadCount));
        EventBus.getInstance().post(msg);
    }

    /**
     * Before the view exists the flipper is null and the call is skipped; onResume checks again
     * once it exists.
     */
    private void setNetworkDisconnected(boolean on) {
        if (networkFlipper == null) {
            return;
        }

        // Offline: the create and search buttons hide, and the flipper shows child 0, then child 1
        // after 15 * 1000 = 15000 ms. Online: child 2, and the create button goes back to the
        // feature flag's visibility.
        if (on) {
            if (createConversationButton != null) {
                createConversationButton.setVisibility(View.GONE);
            }
            if (globalSearchButton != null) {
                globalSearchButton.setVisibility(View.GONE);
            }
            networkFlipper.setDisplayedChild(0);
            handler.removeMessages(0);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.removeMessages(0);
                    networkFlipper.setDisplayedChild(1);
                }
            }, 15 * 1000);
        } else {
            networkFlipper.setDisplayedChild(2);
            handler.removeMessages(0);
            if (createConversationButton != null) {
                createConversationButton.setVisibility(FeatureFlags.getInstance().isShowNewBinder() ? View.VISIBLE : View.GONE);
            }
            if (globalSearchButton != null) {
                globalSearchButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Tablet only. It scrolls to and highlights the board with boardId, and returns without
     * changes if the adapter has no such board. The scroll is posted so it runs after the list
     * handles the data change below.
     */
    public void selectBinder(String boardId) {
        if (AndroidUtils.isTablet(getActivity()) && adapter != null) {
            BoardItem3 boardItem = adapter.findItemById(boardId);
            final int position = adapter.getPosition(boardItem);
            if (boardItem == null) {
                return;
            }
            listView.post(new Runnable() {
                @Override
                public void run() {
                    if (listView != null) {
                        listView.setSelection(position);
                    }
                }
            });

            selectedBinderId = boardId;
            adapter.setSelectedItemId(boardId);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        BoardItem3 item = (BoardItem3) adapter.getItem(position);
        if (item == null) {
            return;
        }
        // On tablets, tapping the highlighted binder again does nothing.
        if (AndroidUtils.isTablet(getActivity())) {
            if (TextUtils.equals(item.getBoardKey(), selectedBinderId)) {
                return;
            }
        }
        // Members of a board with no live session open it through the host's open-chat listener,
        // with target view 0. If no listener is set, nothing happens. Boards with a live session
        // open the meet info screen. Invited boards without a session do nothing.
        if (!item.isSessionActive() && item.getMemberStatus() == BinderTypes.BoardMemberStatus.BOARD_MEMBER) {
            Log.w(TAG, "onItemClick open chat");
            if (MXUICustomizer.getOpenChatEventListener() != null) {
                Bundle args = new Bundle();
                args.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
                MXUICustomizer.getOpenChatEventListener().intentToOpenBinder(item.getBoardKey(), args);
            }
        } else if (item.isSessionActive()) {
            MeetInfoFragment.setMeet(item);
            AppUtils.startStackActivity(getActivity(), MXStackActivity.class, MeetInfoFragment.class.getName(), null);
        }
    }

    @com.squareup.otto.Subscribe
    public void processEvent(Message msg) {
        switch (msg.getWhat()) {
            case 210:
                postBinderCount();
                break;
            case 147:
                ProgressHud.showEmpty(getActivity());
                CreateChatModel.getInstance().sendInvites();
                break;
            case 211:
                ProgressHud.showEmpty(getActivity());
                CreateChatModel.getInstance().inviteContacts();
                break;
            case 193:
                Bundle args = msg.getBundle();
                String boardId = null;
                String todoText = null;
                if (args != null) {
                    boardId = args.getString("board_id");
                    todoText = msg.getBundle().getString("textInput");
                }

                // Both the board id and the entered text are needed; an empty or missing one ends
                // the call.
                if (TextUtils.isEmpty(boardId) || TextUtils.isEmpty(todoText)) {
                    return;
                }

                // A short-lived feed manager: it opens the board, calls getTodoById with the
                // entered text, and cleans up at once.
                BoardBase feedManager = new BoardFeedManager(ApplicationDelegate.getClient());
                BoardItem3 board = UserContactModel.getInstance().getUserById(boardId);
                feedManager.openBoardDefault(null, board);
                feedManager.getTodoById(todoText);
                feedManager.cleanup();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.nav_slide_button) {
            getActivity().finish();
		} else if (id == R.id.create_conversation_button) {
			// The create screen gets the active filter's team group and plain category, so a new
			// binder can start in the current filter; each is null when not set.
			CreateBinderModel.getInstance().setOwner(findSelectedConversation());
			CreateBinderModel.getInstance().setSelectedCategory(getSelectedCategory());
			AppUtils.startStackActivity(getActivity(), MXStackActivity.class, AddTypeFragment.class.getName(), null);
        } else if (id == R.id.binder_filter) {
            onFilterButtonClicked(v);
        } else if (id == R.id.global_search_button) {
            MXSearchActivity.launch(getActivity(), null);
        }
    }

    /**
     * Returns the team group whose id equals the marked filter's label. It gives null for the
     * fixed filters, unmarked items, or when no group id matches.
     */
    private BinderGroup findSelectedConversation() {
        if (selectedFilter == ALL_FILTER || selectedFilter == FAVORITES_FILTER || selectedFilter == UNREAD_FILTER) {
            return null;
        }
        if (selectedFilter.isMarked()) {
            String groupId = selectedFilter.getLabel();
            for (BinderGroup group : UserContactModel.getInstance().getTeamGroupList()) {
                if (group.getGroupId().equals(groupId)) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Returns the active filter only when it is a plain category, neither selected nor marked,
     * which are view types 5 and 6 in FilterAdapter.
     */
    private ContactItem getSelectedCategory() {
        if (selectedFilter == ALL_FILTER || selectedFilter == FAVORITES_FILTER || selectedFilter == UNREAD_FILTER) {
            return null;
        }
        if (!selectedFilter.isMarked() && !selectedFilter.isSelected()) {
            return selectedFilter;
        }
        return null;
    }

    // when binder filter button was clicked
    private void onFilterButtonClicked(View source) {
        if (adapter == null) {
            Log.e(TAG, "binderFilterPressed(), adapter is null");
            return;
        }

        if (filterLayout != null) {

            if (filterLayout.getVisibility() == View.GONE) {
                FilterAdapter filterAdapter = new FilterAdapter(getActivity());
                filterAdapter.setSelectedFilter(selectedFilter);
                filterAdapter.addAll(CategoryManager.getInstance().getCategories());
                filterList.setAdapter(filterAdapter);
                filterLayout.setVisibility(View.VISIBLE);
            } else {
                filterLayout.setVisibility(View.GONE);
            }

        }

    }

    @Override
    public void update(Observable observable, Object data) {

    }

    /**
     * Keeps the field and the adapter's filter options in step; used for category filters before
     * mode 3 is set.
     */
    private void setSelectedFilter(ContactItem item) {
        selectedFilter = item;
        adapter.setFilterOptions(item);
    }

    /**
     * Returns the adapter's first non-member board, or null when there is none or no adapter.
     */
    public BoardItem3 getSelectedItem() {
        if (adapter != null && adapter.findFirstNonMember() != null) {

            return adapter.findFirstNonMember();
        }

        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @com.squareup.otto.Subscribe
    public void onBoardListViewEvent(PageEvent event) {
        switch (event.getCode()) {
            case 14:
                ContactItem droppedCategory = (ContactItem) event.getPayload();
                if (droppedCategory == selectedFilter) {
                    selectedFilter = ALL_FILTER;
                    selectedFilter.setPayload(getString(R.string.Binders));
                    adapter.setFilterMode(0);
                    updateFilterTitle();
                }
                break;
        }
    }
}
