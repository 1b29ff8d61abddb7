package com.belrazo.binder.ui.timeline;

import com.belrazo.binder.R;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.InnerBinder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserCategoriesInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.ConnectionStatusHelp;
import com.belrazo.core.webapp.SortedSubscriptionAppManager;
import com.belrazo.core.webapp.WebAppManagerFactory;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class TimelinePresenterImpl extends MvpPresenterBase<TimelineView, Void> implements
        UserBindersInteractor.OnUserBinderCallback, TimelinePresenter, TimelineProvider {

    private final static String LOG_TAG = TimelinePresenterImpl.class.getSimpleName();
    private Map<String, Integer> badgeCounts = new HashMap<>();
    private UserContact userContact;
    private final SortedSubscriptionAppManager subscriptionAppManager;
    private final SubscriptionsUserBinder subscriptionsUserBinder;
    private final SortedSubscriptionAppManager.OnSubscriptionAppUpdatedListener subscriptionAppUpdatedListener = new SortedSubscriptionAppManager.OnSubscriptionAppUpdatedListener() {
        @Override
        public void onSubscriptionAppUpdated() {
            mView.notifySubscriptionsUpdated();

            final List<UserBinder> subs = new ArrayList(1);
            subs.add(subscriptionsUserBinder);
            updateBadges(subs);
        }
    };
    private UserBindersInteractor userBindersInteractor;
    private final ConnectionStatusHelp connectionStatusHelp = new ConnectionStatusHelp();

    public TimelinePresenterImpl() {
        this(WebAppManagerFactory.getInstance().getSortedSubscriptionAppManager());
    }

    TimelinePresenterImpl(final SortedSubscriptionAppManager sortedSubscriptionAppManager) {
        userContact = new UserContact();
        userContact.setObjectId(SdkFactory.getBinderSdk().getUserId());

        subscriptionAppManager = sortedSubscriptionAppManager;
        subscriptionsUserBinder = new SubscriptionsUserBinder(subscriptionAppManager);
    }

    @Override
    public void onItemClick(UserBinder item) {
        if (item.isMeet()) {
            if (null != mView) {
                mView.openMeetInfo(item);
            }
        } else if (item instanceof SubscriptionsUserBinder) {
            if (null != mView) {
                mView.openSubscriptionList();
            }
        } else if (item.getStatus() != 10) {
            if (null != mView) {
                mView.openBinder(item);
            }
        }

    }

    @Override
    public void onMenuSettings(UserBinder userBinder) {
        if (userBinder == null || userBinder.getInnerBinder().isDeleted()) {
            Log.w(LOG_TAG, "onMenuSettings(), the selected binder is not existing");
            return;
        }
        if (null == mView) {
            throw new IllegalStateException("mView must not be null");
        }
        mView.showBinderSettings(userBinder);
    }

    UserBindersInteractor createInteractor() {
        return new UserBindersInteractorImpl();
    }

    @Override
    public void initialize(Void data) {
        Log.i(LOG_TAG, "initialize");

        BusProvider.getInstance().register(this);

        userBindersInteractor = createInteractor();
        userBindersInteractor.setOnUserBinderCallback(this);
        connectionStatusHelp.registerConnectionStatusCallback(new Interactor.Callback<Integer>() {

            public void onSuccess(Integer response) {
                Log.i(LOG_TAG, "Connection status changed to {}", response);
                if (null != mView) {
                    mView.updateConnectionStatus(response);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(LOG_TAG, "Connection status errorCode = {}, message = {}", errorCode, message);
            }

            @Override
            public void onCompleted(Integer response) {
                onSuccess(response);
            }
        });
    }

    //////////////// OnUserBinderCallback ///////////////////////
    @Override
    public void onUserBindersCreated(List<UserBinder> items) {
        Log.i(LOG_TAG, "onUserBindersCreated()");
        if (items == null) {
            return;
        }
        updateBadges(items);

        if (null != mView) {
            mView.notifyItemsAdded(items);
        }
    }

    @Override
    public void onUserBindersUpdated(List<UserBinder> items) {
        Log.i(LOG_TAG, "onUserBindersUpdated()");
        updateBadges(items);

        if (null != mView) {
            mView.notifyItemsUpdated(items);
        }
    }

    @Override
    public void onUserBindersDeleted(List<UserBinder> items) {
        Log.i(LOG_TAG, "onUserBindersDeleted()");
        boolean postBadge = false;
        if (items != null) {
            Integer removed = null;
            for (UserBinder item : items) {
                removed = badgeCounts.remove(item.getBinderId());
                if (removed != null && removed > 0) {
                    postBadge = true;
                }
            }
            if (postBadge) {
                postTotalBadge();
            }
        }

        if (null != mView) {
            mView.notifyItemsDeleted(items);
        }

        ActionEvent event = new ActionEvent(items, ActionEvent.ACTION_ON_BINDER_DELETED);
        BusProvider.getInstance().post(event);
    }

    @Override
    public void markAsFavorite(UserBinder timeline, boolean favorite) {
        Log.i(LOG_TAG, "markAsFavorite(), favorite={}", favorite);
        showProgress();
        if (null != userBindersInteractor) {
            userBindersInteractor.markBinderAsFavorite(timeline, favorite, getCallbackWithHideProgressOnly(Void.class, LOG_TAG));
        }
    }

    @Override
    public void markAsRead(final UserBinder timeline) {
        showProgress();
        if (null != userBindersInteractor) {
            userBindersInteractor.markBinderAsRead(timeline, getCallbackWithHideProgressOnly(Void.class, LOG_TAG));
        }
    }

    @Override
    public void mute(UserBinder binder, boolean mute) {
        if (userBindersInteractor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }
        Log.i(LOG_TAG, "mute(), mute={}", mute);
        showProgress();
        userBindersInteractor.mute(binder, mute, getCallbackWithHideProgressOnly(Void.class, LOG_TAG));
    }

    @Override
    public void onViewCreate(TimelineView v) {
        super.onViewCreate(v);
        showProgress();
        if (null != userBindersInteractor) {
            userBindersInteractor.subscribe(false, new Interactor.Callback<Collection<UserBinder>>() {
                public void onSuccess(Collection<UserBinder> response) {
                    hideProgress();

                    final List<UserBinder> badges = new ArrayList(response);
                    badges.add(subscriptionsUserBinder);
                    updateBadges(badges);

                    if (null != mView) {
                        mView.setListItems(new ArrayList<UserBinder>(response));
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideProgress();
                    showError(message);
                }

                @Override
                public void onCompleted(Collection<UserBinder> response) {
                    onSuccess(response);
                }
            });
        }

        subscriptionAppManager.addOnSubscriptionAppUpdatedListener(subscriptionAppUpdatedListener);
    }

    @Override
    public void onViewDestroy() {
        super.onViewDestroy();

        subscriptionAppManager.removeOnSubscriptionAppUpdatedListener(subscriptionAppUpdatedListener);
    }

    @Override
    public void cleanup() {
        mView = null;
        if (userBindersInteractor != null) {
            userBindersInteractor.cleanup();
            userBindersInteractor = null;
        }
        connectionStatusHelp.cleanup();
        badgeCounts.clear();

        BusProvider.getInstance().unregister(this);
    }

    @Override
    public String getTitle(UserBinder timeline) {
        return BinderUtil.getDisplayTitle(timeline);
    }

    @Override
    public long getTimestamp(UserBinder timeline) {
        long timestamp = 0;
        InnerBinder innerBinder = timeline.getInnerBinder();
        if (innerBinder != null) {
            BinderFeed feed = innerBinder.getLastFeed();
            if (feed != null) {
                timestamp = feed.getTimestamp();
            } else {
                timestamp = innerBinder.getUpdatedTime();
            }
        }
        return timestamp;
    }

    @Override
    public String getLastContent(UserBinder timeline) {
        return BinderFeedUtil.getLastFeedContent(timeline);
    }

    @Override
    public void acceptBinder(final UserBinder binder) {

        showProgress();

        userBindersInteractor.acceptBinder(binder, new Interactor.Callback<Void>() {
            public void onSuccess(Void response) {

                if (null != binder && !binder.isMeet()) {
                    if (null != mView) {
                        mView.openBinder(binder);
                    }
                }

                hideProgress();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(LOG_TAG, "acceptBinder errorCode {} message {}", errorCode, message);
                hideProgress();
            }

            @Override
            public void onCompleted(Void response) {
                onSuccess(response);
            }
        });
    }

    @Override
    public void declineBinder(final UserBinder binder) {

        if (null == binder) {
            return;
        }

        final boolean isMeet = binder.isMeet();

        final InviteesVO invitees = new InviteesVO();
        if (isMeet) {
            final List<String> emails = new ArrayList<>();
            String ownerEmail = binder.getInnerBinder().getOwner().getEmail();
            if (!StringUtils.isEmpty(ownerEmail)) {
                emails.add(ownerEmail);
            }
            invitees.setEmails(emails);

            // Fall back to the owner's user id when there is no email
            if (emails.isEmpty()) {
                final List<String> userIds = new ArrayList<>();
                userIds.add(binder.getInnerBinder().getOwner().getUserId());
                invitees.setUserIds(userIds);
            }
        }

        showProgress();

        userBindersInteractor.declineBinder(binder, new Interactor.Callback<Void>() {
            public void onSuccess(Void response) {
                hideProgress();

                if (isMeet && null != mView) {
                    mView.onDeclineBinderSuccess(invitees);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                hideProgress();
            }

            @Override
            public void onCompleted(Void response) {
                onSuccess(response);
            }
        });
    }

    @Override
    public String getDefaultMeetTopic(UserBinder binder) {
        String topic = userContact.getFirstName();
        if (StringUtils.isEmpty(topic)) {
            topic = userContact.getLastName();
        }
        if (StringUtils.isEmpty(topic)) {
            topic = userContact.getName();
        }
        return ApplicationDelegate.getString(R.string._Meet, topic);
    }

    @Override
    public boolean isIndividualConversation(UserBinder binder) {
        return binder.isConversation() && (binder.getMemberCount() == 2);
    }

    @Override
    public void onFilterButtonClick() {
        loadCategories();
    }

    @Override
    public boolean hasSubscriptions() {
        return subscriptionAppManager.hasSubscribedApps();
    }

    @Override
    public SubscriptionsUserBinder getSubscriptionsUserBinder() {
        return subscriptionsUserBinder;
    }

    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        int id = event.getId();
        switch (id) {
            case 146:
            case 147:
                if (null != mView) {
                    mView.notifyItemsUpdated(null);
                }
                break;
            default:
                break;
        }
    }

    private void loadCategories() {
        final UserCategoriesInteractorImpl userCategoriesInteractor = new UserCategoriesInteractorImpl();
        userCategoriesInteractor.subscribeCategories(new Interactor.Callback<List<UserCategory>>() {
            public void onSuccess(List<UserCategory> response) {
                if (null != mView) {
                    mView.showFilters(response);
                }
                userCategoriesInteractor.cleanup();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(LOG_TAG, "subscribeCategories(), errorCode={}, message={}", errorCode, message);
                userCategoriesInteractor.cleanup();
            }

            @Override
            public void onCompleted(List<UserCategory> response) {
                onSuccess(response);
            }
        });
    }

    private void updateBadges(Collection<UserBinder> items) {
        if (items == null) {
            return;
        }
        boolean changed = false;
        for (UserBinder item : items) {
            if (item != null && !item.isMeet()) {
                int badge = item.getUnreadFeedCount();
                String itemId = item.getBinderId();
                if (badgeCounts.containsKey(itemId)) {
                    Integer oldBadge = badgeCounts.get(itemId);
                    if (oldBadge != null && oldBadge != badge) {
                        badgeCounts.put(itemId, badge);
                        changed = true;
                    }
                } else {
                    if (badge > 0) {
                        badgeCounts.put(itemId, badge);
                        changed = true;
                    }
                }
            }
        }
        if (changed) {
            postTotalBadge();
        }
    }

    private void postTotalBadge() {
        int total = 0;
        Set<String> keys = badgeCounts.keySet();
        for (String key : keys) {
            total += badgeCounts.get(key);
        }
        ActionEvent event = new ActionEvent(148);
        event.setTag(total);
        BusProvider.getInstance().post(event);
    }
}
