package com.belrazo.binder.ui.timeline;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.core.webapp.SortedSubscriptionAppManager;
import com.belrazo.core.webapp.SubscriptionApp;
import com.belrazo.core.webapp.SubscriptionArticle;

import java.util.List;

/**
 * The one timeline row that stands for all subscribed apps: it takes its time and summary from
 * the app with the latest activity, and is unread while any app has unread articles.
 */
public class SubscriptionsUserBinder extends UserBinder {

    private static final String BINDER_ID = "subscriptions";

    private final SortedSubscriptionAppManager mAppManager;

    public SubscriptionsUserBinder(SortedSubscriptionAppManager appManager) {
        mAppManager = appManager;
    }

    private SubscriptionApp getLatestApp() {
        // The manager keeps its apps latest first.
        List<SubscriptionApp> apps = mAppManager.getSubscribedApps();
        return apps.isEmpty() ? null : apps.get(0);
    }

    public long getTimestamp() {
        SubscriptionApp app = getLatestApp();
        return app != null ? SortedSubscriptionAppManager.getLastTimeStamp(app) : 0;
    }

    public String getSummary() {
        SubscriptionApp app = getLatestApp();
        if (app == null) {
            return null;
        }
        SubscriptionArticle article = app.getLastArticle();
        return article != null ? article.getTitle() : app.getName();
    }

    public boolean hasUnreadFeeds() {
        return mAppManager.hasUnreadArticles();
    }

    @Override
    public String getBinderId() {
        return BINDER_ID;
    }

    @Override
    public int getUnreadFeedCount() {
        int count = 0;
        for (SubscriptionApp app : mAppManager.getSubscribedApps()) {
            if (app.hasUnreadArticles()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean isMeet() {
        return false;
    }

    @Override
    public int getStatus() {
        return 0;
    }
}
