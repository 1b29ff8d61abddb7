/*
 * Shows the mentions of a user or a binder in an expandable list grouped by date, with a Close
 * button in the action bar and a Remove context item. onCreate unwraps the "entity" argument to
 * pick the mode and initialize a MentionsPresenterImpl, and it looks up two controllers by name
 * from ActionListenerManager. onViewCreated wires a MentionsAdapter and then tells the presenter
 * the view exists, after which setListItems pushes groups and feeds into the adapter. A child tap
 * passes a feed-limitation check and then goes to an open-feed listener, or falls back to closing
 * the activity in binder mode. onDestroyView and onDestroy detach the view and clean up the
 * presenter.
 */
package com.belrazo.binder.ui.search;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.base.MXListFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.search.global.GlobalSearchFragment;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.impl.GlobalSearchControllerImpl;
import com.belrazo.sdk.chat.impl.MentionsControllerImpl;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserBinderUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.parceler.Parcels;

public class MentionsFragment extends MXListFragment
        implements View.OnClickListener, ExpandableListView.OnChildClickListener, MentionsView, SimpleBarConfigurationFactory {
    protected MentionsPresenter mPresenter;
    protected MentionsAdapter mMentionsAdapter;

    /**
     * Set to true only for a UserObjectVO argument. It stays false when there are no arguments or
     * the entity is of another type, and openFeed reads it to decide whether the fallback tap
     * navigates.
     */
    private boolean mUserMode;

    /**
     * Both controllers are fetched in onCreate only when arguments exist. Otherwise they stay null
     * and onChildClick ends up with no listeners.
     */
    protected MentionsControllerImpl mMentionsController;
    protected GlobalSearchControllerImpl mGlobalSearchController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new MentionsPresenterImpl();

        // get entity passed in
        Bundle bundle = super.getArguments();
        if (bundle != null) {
            // The argument is wrapped with Parceler. An entity that is neither VO type leaves the
            // presenter uninitialized.
            Parcelable parcelable = bundle.getParcelable("entity");
            Object entity = Parcels.unwrap(parcelable);
            if (entity instanceof UserObjectVO) {
                mUserMode = true;
                UserObjectVO userVO = (UserObjectVO) entity;
                mPresenter.initialize(userVO.toUserObject());
            } else if (entity instanceof BinderObjectVO) {
                mUserMode = false;
                BinderObjectVO binderVO = (BinderObjectVO) entity;
                BinderObject binder = binderVO.toBinderObject();
                mPresenter.initialize(binder);
            }

            mMentionsController = (MentionsControllerImpl) ActionListenerManager.getInstance().getObject(null, "MentionsController");
            mGlobalSearchController = (GlobalSearchControllerImpl) ActionListenerManager.getInstance().getObject(null, "GlobalSearchController");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_mentioned_me_list, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View emptyView = view.findViewById(R.id.empty);
        // The empty view is attached before the adapter is set. It is then hidden just below, so
        // the hint stays off until setListItems decides otherwise.
        getListView().setEmptyView(emptyView);

        // initialize the adapter
        mMentionsAdapter = new MentionsAdapter();
        ((ExpandableListView)getListView()).setAdapter(mMentionsAdapter);
        ((ExpandableListView)getListView()).setGroupIndicator(null);
        ((ExpandableListView)getListView()).setOnChildClickListener(this);
        ((ExpandableListView)getListView()).setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // Returning true consumes the click, so date headers cannot be collapsed. This pairs
            // with the adapter expanding each group as it draws it.
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Disable listener for the dates group.
                return true;
            }
        });
        getListView().getEmptyView().setVisibility(View.GONE);

        // Let presenter know about view creation
        if (mPresenter != null) {
            // The adapter already exists at this point, so any list data pushed back through
            // setListItems has somewhere to go.
            mPresenter.onViewCreate(this);
        }
    }

    @Override
    public void onDestroyView() {
        if (mPresenter != null) {
            // Detaches the view from the presenter before the view hierarchy is torn down.
            mPresenter.onViewDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mPresenter != null) {
            // Releases the presenter's resources once the fragment itself is destroyed, which
            // comes after onDestroyView.
            mPresenter.cleanup();
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        final int vid = v.getId();
        // The right action-bar button, labelled Close in the bar configuration, tears down the
        // adaptive UI.
        if (vid == R.id.btn_right_text) {
            UIDevice.destroyAdaptiveUI(getActivity());
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean forDetail) {
        // The same configuration is returned whatever the value of forDetail.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(R.string.Mentions);

                // Hide the left button
                actionBar.hideLeftButton();

                // Show the right button
                actionBar.showRightButtonAsNormal(R.string.Close);

                // Set the ActionBar's background color
                actionBar.setHeaderbarBackgroundColor(ApplicationDelegate.getColor(R.color.search_action_bar_bg));
                actionBar.setTitleTextColor(Color.WHITE);
                actionBar.setRightButtonTextColor(Color.WHITE);
            }
        };
    }

    private void openFeed(BinderFeed feed) {
        // Does nothing in user mode. In binder mode the activity is finished first, and then a
        // scroll-to-feed event is posted on the shared bus.
        if (!mUserMode) {
            finishActivity();
            ActionEvent event = new ActionEvent(feed, ActionEvent.ACTION_SCROLL_TO_FEED);
            BusProvider.getInstance().post(event);
        }
    }

    private void finishActivity() {
        FragmentActivity activity = getActivity();
        // The soft keyboard is hidden before the activity finishes.
        UIDevice.hideSoftKeyboard(activity);
        activity.finish();
    }

    private View.OnCreateContextMenuListener mContextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Group 10 and item 100 are the values onContextItemSelected matches on.
            menu.add(10, 100, 0, getString(R.string.Remove));
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The packed position is decoded into group and child indexes to find the feed. Removal
        // changes only the adapter's collections and makes no presenter call. Every path still
        // returns whatever super.onContextItemSelected returns.
        if(item.getGroupId() == 10) {
            switch (item.getItemId()) {
                case 100:
                {
                    ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
                    int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                    int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
                    Object childInfo = null;
                    if (mMentionsAdapter != null) {
                        childInfo = mMentionsAdapter.getChild(groupPosition, childPosition);
                    }

                    if(childInfo instanceof DecoratedFeed) {
                        DecoratedFeed feed = (DecoratedFeed) childInfo;
                        if(mMentionsAdapter != null) {
                            mMentionsAdapter.remove(feed);
                            mMentionsAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Assumes the tapped child exists, because the feed is dereferenced without a null check.
        final DecoratedFeed feed = (DecoratedFeed) mMentionsAdapter.getChild(groupPosition, childPosition);
        BinderFeed originalFeed = feed.getOriginalFeed();

        EventListener messagesHistoryBeyondPermissionEventListener = null;
        ActionListener openFeedActionListener = null;
        // Inside a GlobalSearchFragment the global-search controller supplies both listeners;
        // everywhere else the mentions controller does. If the chosen controller is null, both
        // listeners stay null.
        Fragment parentFragment = this.getParentFragment();
        if(parentFragment != null && parentFragment instanceof GlobalSearchFragment) {
            if(mGlobalSearchController != null) {
                messagesHistoryBeyondPermissionEventListener = mGlobalSearchController.getMessageHistoryBeyondPermissionEventListener();
                openFeedActionListener = mGlobalSearchController.getOpenFeedActionListener();
            }
        } else {
            if(mMentionsController != null) {
                messagesHistoryBeyondPermissionEventListener = mMentionsController.getMessageHistoryBeyondPermissionEventListener();
                openFeedActionListener = mMentionsController.getOpenFeedActionListener();
            }
        }

        // When checkCObjectFeedLimitation returns true, given the possibly null history listener,
        // the tap is reported as not handled.
        if(UserCapUtil.checkCObjectFeedLimitation(originalFeed, messagesHistoryBeyondPermissionEventListener)) {
            return false;
        }
        if(openFeedActionListener != null) {
            // The chat wrapper is null when UserBinderUtils finds no binder for the feed's binder
            // id. The feed id is always sent.
            UserBinder binder = UserBinderUtils.getUserBinder(originalFeed.getBinderId());
            ChatImpl chat = binder == null ? null : new ChatImpl(binder);
            openFeedActionListener.onAction(v, new FeedData(chat , originalFeed.getId()));
            return true;
        }
        else if (getActivity() instanceof MXActivity) {
            openFeed(originalFeed);
            return true;
        }
        return true;
    }

    /**
     * Set list items to be displayed.
     * @param dates Date group list
     * @param feeds All children list
     */
    public void setListItems(Map<Date, List<DecoratedFeed>> feeds, List<Date> dates) {
        // If the adapter does not exist yet, only the empty-hint visibility is updated.
        if (mMentionsAdapter != null) {
            mMentionsAdapter.setAllFeeds(feeds, dates);
        }

        // If the list view is empty, we need to show a hint text.
        View emptyView = getListView().getEmptyView();
        // Visibility is judged from the map alone, not the dates list. A null or empty map shows
        // the hint, and anything else hides it.
        int visibility = (feeds == null || feeds.isEmpty()) ? View.VISIBLE :  View.GONE;
        emptyView.setVisibility(visibility);
    }
}
