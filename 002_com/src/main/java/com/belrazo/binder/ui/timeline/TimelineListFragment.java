/*
 * Shows the user's timeline of binders, chats and meets in a ListView, with a category filter
 * dropdown, a connection indicator, a popup for starting new chats or meets, and a context menu on
 * each row. onCreate builds the TimelinePresenterImpl and a TimelineListAdapter that takes the
 * presenter as both its data provider and its presenter. onViewCreated wires the views to that
 * adapter and then calls mPresenter.onViewCreate(this). From then on the presenter pushes rows in
 * through setListItems and the notifyItems methods, and it answers user actions through view
 * callbacks such as openBinder, showFilters and showBinderSettings. A DataSetObserver on the
 * adapter keeps the filter button in step with the list and removes the skeleton placeholder. The
 * adapter lives from onCreate to onDestroy, which is longer than the views it is attached to.
 */
package com.belrazo.binder.ui.timeline;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.calendar.MeetJoinFragment;
import com.belrazo.binder.ui.call.mxaudio.MXAudioCallManager;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.contacts.DirectMessageFragment;
import com.belrazo.binder.ui.conversation.settings.AbsBinderSettingsFragment;
import com.belrazo.binder.ui.conversation.settings.BinderSettingsFragment;
import com.belrazo.binder.ui.conversation.settings.ConversationSettingsFragment;
import com.belrazo.binder.ui.home.MainActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.notification.MXNotificationHelper;
import com.belrazo.binder.ui.timeline.filter.FilterListAdapter;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.L;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.core.webapp.SortedSubscriptionAppManager;
import com.belrazo.core.webapp.WebAppManagerFactory;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import icepick.Icepick;
import icepick.State;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.parceler.Parcels;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Implements TimelineView so the presenter can drive it, and TimeLineMeetListener so the adapter
 * can forward meet-row button presses here. It also acts as the shared click, long-click and
 * item-click listener for its own widgets.
 */
public class TimelineListFragment extends MvpFragment<TimelinePresenter> implements
        View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener,
        TimelineListAdapter.TimeLineMeetListener, TimelineView, Observer {

    private static final String TAG = TimelineListFragment.class.getSimpleName();
    private ListView mListView;
    private TimelineListAdapter mAdapter;
    private DataSetObserver mDataSetObserver;
    private TextView mBtnFilter;
    private View mTabBar;
    private ViewFlipper mFlipperConnection;
    private Handler mActionHandler = new Handler();
    private ImageView mLogo;
    private ImageButton mNewConversationBtn;
    private ImageButton mGlobalSearchBtn;
    private ListView mListViewFilters;
    private FilterListAdapter mFilterAdapter;
    private ViewGroup mFilterLayout;
    private ImageView mIconArrow;
    /**
     * Starts at the adapter's "all binders" mock category and is replaced on every filter pick. It
     * is handed to the filter adapter so that adapter can mark the checked row. onViewCreated also
     * reads it to relabel the button when the filter type is 3.
     */
    private UserCategory mCheckedCategory = FilterListAdapter.mock_all_binder;
    private PopupWindow mAddMenuPop;
    private View mEmptyView;
    private RelativeLayout mListLayout;
    private SkeletonScreen mSkeletonScreen;
    /**
     * Icepick saves and restores this across instance-state changes. It is only set or cleared on
     * tablets. It drives the highlighted row, and openBinder uses it to tell whether the binder
     * being opened is already the selected one.
     */
    @State
    public String mSelectedBinderId;
    /**
     * Taken once from the factory singleton when the fragment is constructed, and passed to the
     * presenter in onCreate.
     */
    private final SortedSubscriptionAppManager mSortedSubscriptionAppManager = WebAppManagerFactory
            .getInstance().getSortedSubscriptionAppManager();

    /**
     * Supplied by the host. It is only used by openSubscriptionList, and while it is null that
     * request is dropped.
     */
    private ActionListener mActionListener;

    public void setActionListener(ActionListener actionListener) {
        mActionListener = actionListener;
    }

    /**
     * Icepick state is restored first, so mSelectedBinderId is ready before onViewCreated reads
     * it. The presenter is built before the adapter because the adapter takes it in its
     * constructor. The adapter is created here rather than with the view, so onViewCreated
     * reattaches the same adapter, with its filter type, whenever the view is rebuilt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        mPresenter = new TimelinePresenterImpl(mSortedSubscriptionAppManager);
        mPresenter.initialize(null);
        mAdapter = new TimelineListAdapter(getActivity(), (TimelineProvider) mPresenter, mPresenter);
        mAdapter.setTimeLineMeetListener(this);
        // onChanged refreshes the filter button and drops the skeleton once data has been
        // delivered. onInvalidated keeps the skeleton up while profile data reports UPGRADING, and
        // it still refreshes the button.
        mDataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                updateFilterButton();
                if (mSkeletonScreen != null) {
                    mSkeletonScreen.hide();
                }
            }

            @Override
            public void onInvalidated() {
                if (MyProfileInteractorImpl.getInstance().getDataUpgradeStatus() !=
                        MyProfileInteractor.DataUpgradeStatus.UPGRADING) {
                    if (mSkeletonScreen != null) {
                        mSkeletonScreen.hide();
                    }
                }
                updateFilterButton();

            }
        };
        mAdapter.registerDataSetObserver(mDataSetObserver);
        mFilterAdapter = new FilterListAdapter(getActivity());
        Log.d(TAG, "onCreate done");
    }


    /**
     * The observer is unregistered and the row images are recycled before the adapter reference is
     * cleared. The later null checks on mAdapter in the callbacks depend on that reference
     * becoming null here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
            ImageRecycler.recycleAdapterView(mAdapter);
            mAdapter = null;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        mRootView = inflater.inflate(R.layout.fragment_timeline_list, container, false);

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTabBar = view.findViewById(R.id.header_view);
        // The background drawable is cleared first so the organisation's nav colour is not drawn
        // over by the layout's drawable.
        if (OrgBranding.getInstance().isNavCustomizeEnabled()) {
            mTabBar.setBackgroundDrawable(null);
            mTabBar.setBackgroundColor(OrgBranding.getInstance().getNavBgColor());
        }
        mLogo = (ImageView) view.findViewById(R.id.iv_logo);
        mFlipperConnection = (ViewFlipper) view.findViewById(R.id.flipper_network);
        // Child 2 is the same child updateConnectionStatus shows for status 1, so the indicator
        // starts in that state until the presenter reports otherwise.
        mFlipperConnection.setDisplayedChild(2);
        ImageView networkIndicator = (ImageView) view.findViewById(R.id.iv_network_indicator);
        // The indicator may be absent from some layouts, hence the null check. A tap shows the
        // lost-connection alert, and a long press sends logs.
        if (networkIndicator != null) {
            networkIndicator.setOnClickListener(this);
            networkIndicator.setOnLongClickListener(this);
        }

        mNewConversationBtn = (ImageButton) view.findViewById(R.id.create_conversation_button);
        mNewConversationBtn.setOnLongClickListener(this);
        mNewConversationBtn.setOnClickListener(this);

        mGlobalSearchBtn = (ImageButton) view.findViewById(R.id.global_search_button);
        // In two-pane mode the search button is hidden and gets no other handling here.
        mGlobalSearchBtn.setVisibility(AndroidUtils.isTwoPaneMode(getContext()) ? View.GONE : View.VISIBLE);
        mGlobalSearchBtn.setOnClickListener(this);

        mBtnFilter = (TextView) view.findViewById(R.id.binder_filter);
        CalligraphyUtils.applyFontToTextView(getActivity(), mBtnFilter, "fonts/ProximaNova-Bold.otf");
        mBtnFilter.setOnClickListener(this);
        // Because the adapter outlives the view, its current filter type is read back to relabel a
        // freshly inflated button. For type 3, the default category shows a localized label, while
        // any other category shows its own name.
        if (mAdapter != null) {
            // filter type: 0 all, 1 favorites, 2 unread, 3 category
            switch (mAdapter.getFilterType()) {
                case 0:
                    mBtnFilter.setText(R.string.All);
                    break;
                case 1:
                    mBtnFilter.setText(R.string.Favorites);
                    break;
                case 2:
                    mBtnFilter.setText(R.string.Unread);
                    break;
                case 3:
                    if (null != mCheckedCategory) {
                        if (mCheckedCategory.isDefault()) {
                            mBtnFilter.setText(R.string.Default_Category);
                        } else {
                            mBtnFilter.setText(mCheckedCategory.getName());
                        }
                    }
                    break;
            }
        }

        mIconArrow = (ImageView) view.findViewById(R.id.iv_binder_dropdown);
        mIconArrow.setOnClickListener(this);
        mListViewFilters = (ListView) view.findViewById(R.id.filter_list);
        // Rows of the filter dropdown are routed to onFilterItemClick, which is separate from the
        // main list's onItemClick.
        mListViewFilters.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onFilterItemClick(parent, view, position, id);
            }
        });
        mFilterLayout = (ViewGroup) view.findViewById(R.id.filter_layout);
        // A tap on the overlay outside the filter rows closes it, detaches the filter adapter and
        // turns the arrow back by a relative -180 degrees.
        mFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFilterLayout.setVisibility(View.GONE);
                mListViewFilters.setAdapter(null);
                if (mIconArrow != null) {
                    mIconArrow.animate().rotationBy(-180).start();
                }
            }
        });
        mListView = (ListView) view.findViewById(android.R.id.list);
        mEmptyView = view.findViewById(R.id.empty);
        // Long presses on rows build their menu in onCreateContextMenu, and the choice comes back
        // through onContextItemSelected.
        mListView.setOnCreateContextMenuListener(this);
        mListView.setRecyclerListener(new AbsListView.RecyclerListener() {

            @Override
            public void onMovedToScrapHeap(View view) {

            }
        });
        mListLayout = (RelativeLayout)view.findViewById(R.id.list_data_layout);
        mListView.setSelector(R.drawable.time_line_list_selector);
        mListView.setOnItemClickListener(this);
        // The shimmer placeholder covers the list layout immediately. It is hidden by the observer
        // or by showError, whichever comes first.
        mSkeletonScreen = Skeleton.bind(mListLayout)
                .load(R.layout.timeline_skeleton_view)
                .color(R.color.shimmer_color)
                .show();

        mListView.setAdapter(mAdapter);

        if (AndroidUtils.isTablet(getActivity())) {

        }
        // This runs after every view and the adapter are wired, so the presenter's first callbacks
        // find non-null widgets.
        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
        }
        updateFilterButton();

        // Restores the tablet highlight from the Icepick-restored id. On phones the saved id is
        // ignored here.
        if (AndroidUtils.isTablet(getActivity()) && mSelectedBinderId != null) {
            mAdapter.setSelectedBinderId(mSelectedBinderId);
            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * No menu is built when the view or adapter is gone, or when the row is a meet, has status 10,
     * or is a subscription row. In those cases the call is passed to super. Otherwise the header
     * is the binder's display title.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        if (mListView == null || mAdapter == null) {
            super.onCreateContextMenu(menu, v, menuInfo);
            return;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        UserBinder item = mAdapter.getItem(position);
        if (item == null || item.isMeet() || item.getStatus() == 10 || item instanceof SubscriptionsUserBinder) {
            super.onCreateContextMenu(menu, v, menuInfo);
            return;
        }
        menu.setHeaderTitle(BinderUtil.getDisplayTitle(item));

        // group 16; items: 3 mark as read, 5 favorite, 4 settings
        if (item.getUnreadFeedCount() > 0) {
            menu.add(16, 3, 0, R.string.Mark_As_Read);
        }

        boolean starred = item.isFavorite();
        // The label reflects the current state. doContextItemClicked then sends the negated value,
        // so the same item toggles favorite on and off.
        menu.add(16, 5, 0, starred ? R.string.Unfavorite
                : R.string.Favorite);

        menu.add(16, 4, 0, R.string.Settings);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * Only group 16 is handled here, so menu items of other groups pass straight to super. Super's
     * result is returned in both cases.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        if (groupId == 16) {
            doContextItemClicked(item);
        }
        return super.onContextItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    /**
     * Category counts in the filter adapter are refreshed from the full incoming list before the
     * main adapter is refilled. The empty view is attached only here, so before the first list
     * arrives an empty adapter shows no empty view beneath the skeleton.
     */
    @Override
    public void setListItems(List<UserBinder> userBinders) {
        if(mFilterAdapter != null) {
            mFilterAdapter.updateTotalNumbers(userBinders);
        }
        if (mAdapter != null) {
            // Per-call notification is switched off so clear() and addAll() don't each redraw the
            // list; applyFilter() then runs once over the new contents.
            mAdapter.setNotifyOnChange(false);
            mAdapter.clear();
            mAdapter.addAll(userBinders);
            mAdapter.applyFilter();
        }
        mListView.setEmptyView(mEmptyView);
    }

    @Override
    public void notifyItemsAdded(List<UserBinder> addedItems) {
        if (mAdapter == null) {
            return;
        }

        if (addedItems == null || addedItems.isEmpty()) {
            return;
        }
        mAdapter.setNotifyOnChange(false);
        mAdapter.addAll(addedItems);
        mAdapter.applyFilter();
    }

    @Override
    public void notifyItemsUpdated(List<UserBinder> updatedItems) {
        if (mAdapter != null) {
            mAdapter.applyFilter();
        }
    }

    @Override
    public void notifyItemsDeleted(List<UserBinder> deletedItems) {
        if (mAdapter == null) {
            return;
        }
        if (deletedItems == null || deletedItems.isEmpty()) {
            return;
        }
        // Deletions are batched into one notifyDataSetChanged at the end. Unlike adds, they do not
        // rerun applyFilter(), because removing rows cannot change which remaining rows pass it.
        mAdapter.setNotifyOnChange(false);
        // Each removal goes through the adapter's remove. With notification off, the list is
        // redrawn once, on the final notifyDataSetChanged.
        for (UserBinder item : deletedItems) {
            mAdapter.remove(item);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void notifySubscriptionsUpdated() {
        mAdapter.applyFilter();
    }

    @Override
    public void openSubscriptionList() {
        Log.d(TAG, "openSubscriptionList...");
        if (mActionListener != null) {
            mActionListener.onSwitchToSubscriptionList();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mAdapter == null) {
            return;
        }

        UserBinder userBinder = mAdapter.getItem(position);
        if (mPresenter != null) {
            mPresenter.onItemClick(userBinder);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.create_conversation_button) {
            onNewConversationButtonPressed(v);
        } else if (viewId == R.id.binder_filter || viewId == R.id.iv_binder_dropdown) {
            // When the dropdown is already open it is closed locally. Opening goes through the
            // presenter, and showFilters is the view method that fills and shows it.
            if (null != mFilterLayout && mFilterLayout.getVisibility() == View.VISIBLE) {
                mFilterLayout.setVisibility(View.GONE);
                updateFilterButton();
            } else {
                mPresenter.onFilterButtonClick();
            }
        } else if (viewId == R.id.global_search_button) {
            Navigator.navigateToGlobalSearch(getActivity());
        } else if (viewId == R.id.item_add_group_conversation) {
            mAddMenuPop.dismiss();
            onStartConversation();
        } else if (viewId == R.id.item_add_direct_message) {
            mAddMenuPop.dismiss();
            onStartDirectMessage();
        } else if (viewId == R.id.item_meet_now) {
            mAddMenuPop.dismiss();
            onStartMeetNow();
        } else if (viewId == R.id.iv_network_indicator) {
            MXAlertDialog.showAlert(getContext(), getString(R.string.No_Connection), getString(R.string.Connection_Lost), android.R.string.ok, null);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    @Override
    public boolean onLongClick(View view) {
        int viewId = view.getId();
        boolean ret = false;
        if (viewId == R.id.create_conversation_button || viewId == R.id.iv_network_indicator) {
            onLogButtonPressed();
            ret = true;
        }
        return ret;
    }

    @Override
    public void openBinder(UserBinder binder) {
        if (MXUICustomizer.getOpenChatEventListener() != null && binder != null) {
            Bundle arg = new Bundle();
            if (AndroidUtils.isTablet(getActivity()) && TextUtils.equals(binder.getBinderId(), mSelectedBinderId)) {
                arg.putInt("@BELRAZO_BINDER_TARGET_VIEW@", -1);
            } else {
                arg.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
            }
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(binder);
            arg.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
            MXUICustomizer.getOpenChatEventListener().intentToOpenBinder(binder.getBinderId(), arg);
        }
    }

    @Override
    public void openMeetInfo(UserBinder meet) {
        BinderUtil.showMeetDetail(getActivity(), this, meet);
    }

    @Override
    public void showBinderSettings(UserBinder binder) {
        Bundle arg = AbsBinderSettingsFragment.getStartArgumentsForTimeline(binder);
        if (binder.isConversation()) {
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), ConversationSettingsFragment.class.getName(), arg, "conversation_settings");
        } else {
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), BinderSettingsFragment.class.getName(), arg, "binder_settings");
        }
    }

    @Override
    public void onClickPositive(AlertDialogFragment fragment) {
        fragment.getTag();
    }

    @Override
    public void updateConnectionStatus(int status) {
        switch (status) {
            case 1:
                mFlipperConnection.setDisplayedChild(2);
                break;
            case 2:
                mFlipperConnection.setDisplayedChild(1);
                break;
            case 3:
                mFlipperConnection.setDisplayedChild(0);
                break;
        }

    }

    /**
     * Each branch reads the row position from the menu info and fetches the binder from the
     * adapter again, skipping the action if the adapter is gone. Mute and favorite send the
     * negation of the binder's current flag, so one menu item toggles.
     */
    private void doContextItemClicked(MenuItem menuItem) {
        int menuId = menuItem.getItemId();
        switch (menuId) {
            // Items 0 and 1 share the confirmation dialog that deletes or leaves the binder.
            case 0:
            case 1: {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem
                        .getMenuInfo();
                if (mAdapter != null) {
                    UserBinder binder = mAdapter.getItem(info.position);
                    showDeleteBinderDialog(binder);
                }
                break;
            }
            case 3: {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem
                        .getMenuInfo();
                if (mAdapter != null) {
                    UserBinder binder = mAdapter.getItem(info.position);
                    if (mPresenter != null) {
                        // After marking as read, any system notification still shown for this
                        // binder id is cleared as well.
                        mPresenter.markAsRead(binder);
                        MXNotificationHelper.clearNotificationByBinderId(binder.getBinderId());
                    }
                }
                break;
            }
            case 4: {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem
                        .getMenuInfo();
                if (mAdapter != null) {
                    UserBinder binder = mAdapter.getItem(info.position);
                    if (mPresenter != null) {
                        mPresenter.onMenuSettings(binder);
                    }
                }
                break;
            }
            case 6: {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem
                        .getMenuInfo();
                if (mAdapter != null) {
                    UserBinder binder = mAdapter.getItem(info.position);
                    if (mPresenter != null) {
                        mPresenter.mute(binder, !binder.isNotificationOff());
                    }
                }
                break;
            }
            case 5: {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem
                        .getMenuInfo();
                if (mAdapter != null) {
                    UserBinder binder = mAdapter.getItem(info.position);
                    if (mPresenter != null) {
                        mPresenter.markAsFavorite(binder, !binder.isFavorite());
                    }
                }
                break;
            }
        }
    }


    private void showDeleteBinderDialog(UserBinder binder) {
        // Owners are told the chat will be ended and its history deleted, and get a Delete button.
        // Everyone else is asked to leave, and gets a Leave button. This fragment is the
        // positive-button listener.
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        String title = null;
        int posBtnTitileId;
        if (binder.isOwner()) {
            title = ApplicationDelegate.getString(R.string.This_chat_will_be_ended_and_the_history_will_be_permanently_deleted_for_all_members_Do_you_want_to_continue);
            posBtnTitileId = R.string.Delete;
        } else {
            title = ApplicationDelegate.getString(R.string.Do_you_want_to_leave_chat);
            posBtnTitileId = R.string.Leave;
        }
        builder.setMessage(title);
        builder.setPositiveButton(posBtnTitileId, this);
        AlertDialogFragment dlg = builder.create();
        dlg.show(getFragmentManager(), "delete_confirm_dlg");
    }

    @Override
    public void showFilters(List<UserCategory> categories) {
        if (mAdapter == null) {
            Log.e(TAG, "binderFilterPressed(), adapter is null");
            return;
        }
        if (mFilterLayout != null) {
            if (mFilterLayout.getVisibility() == View.GONE) {
                if (mFilterAdapter != null) {
                    // Counts come from the adapter's original values when present, otherwise from
                    // its current items.
                    if (mAdapter.getOriginalValues() != null) {
                        mFilterAdapter.updateTotalNumbers(mAdapter.getOriginalValues());
                    }
                    else {
                        mFilterAdapter.updateTotalNumbers(mAdapter.getItems());
                    }
                    mFilterAdapter.setCheckedCategory(mCheckedCategory);
                    mFilterAdapter.addAll(categories);
                }
                mListViewFilters.setAdapter(mFilterAdapter);
                mFilterLayout.setVisibility(View.VISIBLE);
            } else {
                mFilterLayout.setVisibility(View.GONE);
            }
        }
        updateFilterButton();
    }

    /**
     * The dropdown is closed first and the picked row becomes mCheckedCategory whatever its type.
     * The row's view type is then mapped to a label and an adapter filter type. For example, view
     * type 5 sets the adapter's category, shows the Default_Category label and applies filter type
     * 3. View type 4 does the same but shows the category's own name.
     */
    private void onFilterItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != mFilterLayout) {
            mFilterLayout.setVisibility(View.GONE);
        }
        UserCategory category = (UserCategory) parent.getItemAtPosition(position);
        mCheckedCategory = category;
        int type = parent.getAdapter().getItemViewType(position);
        // view types: 0 all, 1 favorites, 2 unread, 5 default category, 3/4/6 other categories
        switch (type) {
            case 0:
                mBtnFilter.setText(R.string.All);
                mAdapter.setFilterType(0);
                break;
            case 1:
                mBtnFilter.setText(R.string.Favorites);
                mAdapter.setFilterType(1);
                break;
            case 2:
                mBtnFilter.setText(R.string.Unread);
                mAdapter.setFilterType(2);
                break;
            case 3:
            case 4:
            case 6:
                setSelectCategory(category);
                mBtnFilter.setText(category.getName());
                mAdapter.setFilterType(3);
                break;
            case 5:
                setSelectCategory(category);
                mBtnFilter.setText(R.string.Default_Category);
                mAdapter.setFilterType(3);
                break;
        }
        updateFilterButton();
    }

    /**
     * Keeps the fragment's copy and the adapter's selected category equal. Filter type 3 filters
     * on the adapter's copy.
     */
    private void setSelectCategory(UserCategory category) {
        mCheckedCategory = category;
        mAdapter.setSelectedCategory(category);
    }

    /**
     * Three outcomes. Empty list with filter 0: the label is blanked, a gray logo is shown on the
     * left, and the button becomes unclickable with the arrow hidden. Empty list with another
     * filter: it stays clickable with the arrow shown, so the user can switch back. Non-empty
     * list: it is clickable, and "All" is written only for filter 0, so other labels are kept.
     */
    private void updateFilterButton() {
        boolean empty = false;
        boolean drawableRight = false;
        int type = mAdapter.getFilterType();
        if (mAdapter == null || mAdapter.isEmpty()) {
            if (type == 0) {
                mBtnFilter.setText("");
                empty = true;
            } else {
                drawableRight = true;
            }
        } else {
            drawableRight = true;
            if (type == 0) {
                mBtnFilter.setText(R.string.All);
            }
        }
        mBtnFilter.setClickable(drawableRight);
        if (empty) {
            mBtnFilter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.common_belrazo_logo_gray, 0, 0, 0);
        } else {
            mBtnFilter.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        mIconArrow.setVisibility(drawableRight ? View.VISIBLE : View.GONE);
        if (drawableRight) {
            animateFilterArrow();
        }
    }

    /**
     * Uses absolute rotation, 180 when the dropdown is visible and 0 when it is not. Repeated
     * calls therefore settle on the same angle, unlike the relative turn in the overlay handler.
     */
    private void animateFilterArrow() {
        boolean expand = false;
        if (mFilterLayout != null) {
            expand = (mFilterLayout.getVisibility() == View.VISIBLE);
        }
        if (mIconArrow != null) {
            mIconArrow.setVisibility(View.VISIBLE);
            mIconArrow.animate().rotation(expand ? 180 : 0).start();
        }
    }

    /**
     * Builds a plain-text block with the app name, version, build, device model and OS release. It
     * stamps the subject with the current time in MM-dd-yyyy HH:mm:ss.SSS using the default locale
     * and time zone, then hands both to L.sendLogs.
     */
    private void onLogButtonPressed() {

        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS");
        String productInfo = String.format("Product Name: [%s]\n", ApplicationDelegate.getString(R.string.belrazo_app_name)) +
                String.format("Product Version: [%s]\n", "5.0.5") +
                String.format("Product Build Number: [%s]\n", 180405) +
                String.format("Device: [%s]\n", Build.MODEL) +
                String.format("OS Version: [%s]\n", Build.VERSION.RELEASE);

        L.sendLogs(getActivity(), "Examplesoft Production Logs At: " + sdf.format(System.currentTimeMillis()), productInfo);

    }

    /**
     * Returns null when the adapter is gone or has no first binder.
     */
    public UserBinder getFirstBinderOrChat() {
        if (mAdapter != null && mAdapter.getFirstBinder() != null)
            return mAdapter.getFirstBinder();
        else
            return null;
    }

    /**
     * Only acts on tablets. On phones the call does nothing.
     */
    public void clearSelection() {
        if (AndroidUtils.isTablet(getActivity()) && mAdapter != null) {
            mSelectedBinderId = null;
            mAdapter.setSelectedBinderId(null);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * On tablets it finds the binder and its position, and returns if the id is unknown. The list
     * update is posted so it runs after pending layout. A visible row is checked, and an
     * off-screen row is scrolled to with setSelection. The id is saved, and the adapter redraws to
     * show the highlight.
     */
    public void setSelectedBinder(String binderId) {
        if (AndroidUtils.isTablet(getActivity()) && mAdapter != null) {
            final UserBinder binder = mAdapter.getUserBoardByBoardId(binderId);
            final int pos = mAdapter.getPosition(binder);
            if (binder == null) {
                return;
            }
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    if (mListView != null) {
                        if (pos >= mListView.getFirstVisiblePosition() && pos <= mListView.getLastVisiblePosition()) {
                            mListView.setItemChecked(pos, true);
                        } else {
                            mListView.setSelection(pos);
                        }
                    }
                }
            });
            mSelectedBinderId = binderId;
            mAdapter.setSelectedBinderId(binderId);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDeclineBinderSuccess(InviteesVO inviteesVO) {
        String hint = getActivity().getString(R.string.do_you_want_to_leave_a_message_for_the_host);
        MainActivity.showLeaveMessageDialog(getActivity(), hint, inviteesVO);
    }


    @Override
    public void startRing(UserBinder binder) {
        Log.i(TAG, "startRing: meet={}", binder);
    }

    @Override
    public void onStartMeet(UserBinder binder) {
        LiveMeetManager.getInst().startScheduledMeet(binder, null, new LiveMeetManager.OnMeetStartCallback() {
            @Override
            public void onMeetStarted(String meetSessionKey) {
                Bundle arg = new Bundle();
                Navigator.navigateToMeet(getContext(), arg);
                MXProgressHUD.dismiss();
            }

            @Override
            public void onMeetStartFailed(int errorCode, String errorMessage) {
                MXProgressHUD.dismiss();
            }
        }, null);
        MXProgressHUD.show(getContext());
    }

    @Override
    public void onJoinMeet(UserBinder binder) {
        if (binder != null && binder.isUCMeet()) {
            joinUCMeet(binder);
        } else {
            BinderUtil.joinNormalMeet(getActivity(), binder);
        }
    }

    /**
     * Stops with a microphone alert while a system phone call is active. Otherwise it joins the
     * audio call. On completion the call session is stored in MXAudioCallManager before
     * navigating. The binder's owner is passed as the call peer.
     */
    private void joinUCMeet(final UserBinder userBinder) {
        if (AndroidUtils.isPhoneInUse(ApplicationDelegate.getContext())) {
            Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                    ApplicationDelegate.getString(R.string.Unable_to_access_microphone), null);
            return;
        }
        showProgress();
        final MeetImpl meet = new MeetImpl(userBinder);
        LiveMeetManager.getInst().joinAudioCall(meet, new ApiCallback() {
            public void joinAudioCallCompleted(CallSession callSession) {
                Log.i(TAG, "joinAudioCall: completed");
                MXAudioCallManager.getInstance().setCallSession(callSession);
                hideProgress();
                Bundle args = new Bundle();
                User peer = new UserImpl(userBinder.getOwner());
                args.putParcelable("call_peer_user", peer);
                Navigator.navigateToAudioCall(getContext(), meet, args);
            }

            @Override
            public void onError(final int errorCode, final String errorMsg) {
                // On failure the error is logged and the progress indicator is removed. No screen
                // is opened.
                Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                hideProgress();
            }

            // The generic completion result is cast to CallSession and sent through
            // joinAudioCallCompleted.
            @Override
            public void onCompleted(Object arg) {
                joinAudioCallCompleted((CallSession) arg);
            }
        });
    }

    @Override
    public void onReturnMeet(UserBinder binder) {
        Log.i(TAG, "onReturnMeet");
        UIDevice.exitFloating();
    }

    @Override
    public void showMeetInProgressAlert(boolean joinMeet) {
        MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                ApplicationDelegate.getString(joinMeet ? R.string.Msg_Unable_Join_Meet : R.string.Msg_Unable_Start_Meet), null);
    }

    /**
     * The popup is built once and reused. It is focusable and has a transparent background
     * drawable. Each show dims the activity to 0.5 alpha, and the dismiss listener restores 1.0,
     * so every way of closing it undoes the dim.
     */
    private void onNewConversationButtonPressed(View v) {
        if (mAddMenuPop == null) {
            View contentView = getActivity().getLayoutInflater().inflate(R.layout.layout_time_line_add_menu, null);

            mAddMenuPop = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mAddMenuPop.setBackgroundDrawable(new ColorDrawable(0));

            contentView.findViewById(R.id.item_add_group_conversation).setOnClickListener(this);
            contentView.findViewById(R.id.item_add_direct_message).setOnClickListener(this);
            contentView.findViewById(R.id.item_meet_now).setOnClickListener(this);

            mAddMenuPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    AndroidUtils.backgroundAlpha(getActivity(), 1.0f);
                }
            });
        }

        AndroidUtils.backgroundAlpha(getActivity(), 0.5f);
        mAddMenuPop.showAsDropDown(v);
    }

    private void onStartConversation() {
        // Opens the invite screen with invite_type 1.
        Bundle arg = new Bundle();
        arg.putInt("invite_type", 1);
        UIDevice.showAdaptiveUI(getActivity(),
                Navigator.getActivity(Navigator.INVITE_ACTIVITY), arg);
    }


    private void onStartDirectMessage() {
        // Org membership and org name are read at tap time and passed to the direct-message
        // screen.
        Bundle arg = new Bundle();
        arg.putBoolean("start_direct_message", true);
        arg.putBoolean("is_org_member", MyProfileInteractorImpl.getInstance().isOrgMember());
        arg.putString("org_name", MyProfileInteractorImpl.getInstance().getOrgName());
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), DirectMessageFragment.class.getName(), arg);
    }

    private void onStartMeetNow() {
        // Opens the meet-join screen with meet type 1, under the screen's own tag.
        Bundle arg = new Bundle();
        arg.putInt(MeetJoinFragment.ARG_MEET_TYPE, 1);
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), MeetJoinFragment.class.getName(), arg, MeetJoinFragment.TAG);
    }


    @Override
    public void showError(String msg) {
        super.showError(msg);
        if (mSkeletonScreen != null) {
            mSkeletonScreen.hide();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 133: join meet request
        if (requestCode == 133 && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (mPresenter != null) {
                UserBinderVO userBinderVO = (UserBinderVO) Parcels.unwrap(bundle.getParcelable("arg_meet_from_calendar"));
                if (userBinderVO != null) {
                    UserBinder userBinder = userBinderVO.toUserBinder();
                    onJoinMeet(userBinder);
                }
            }
        }
    }

    /**
     * Implemented by the host to switch the screen to the subscription list when the presenter
     * asks for it.
     */
    public interface ActionListener {
        void onSwitchToSubscriptionList();
    }
}
