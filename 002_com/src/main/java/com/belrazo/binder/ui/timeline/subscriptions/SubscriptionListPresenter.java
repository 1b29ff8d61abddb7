package com.belrazo.binder.ui.timeline.subscriptions;

import com.belrazo.core.webapp.SortedSubscriptionAppManager;
import com.belrazo.core.webapp.SubscriptionApp;

import java.util.List;

/**
 * Keeps a subscription list view showing the user's subscribed apps while it is shown.
 */
public class SubscriptionListPresenter implements SortedSubscriptionAppManager.OnSubscriptionAppUpdatedListener {

    public interface View {
        void setPresenter(SubscriptionListPresenter presenter);

        void showSubscriptionApps(List<SubscriptionApp> apps);
    }

    private final SortedSubscriptionAppManager appManager;
    private View view;

    public SubscriptionListPresenter(SortedSubscriptionAppManager appManager) {
        this.appManager = appManager;
    }

    public void setView(View view) {
        this.view = view;
        view.setPresenter(this);
    }

    /**
     * Called when the view shows: it gets the apps now and on every later change.
     */
    public void start() {
        appManager.addOnSubscriptionAppUpdatedListener(this);
        onSubscriptionAppUpdated();
    }

    /**
     * Called when the view hides.
     */
    public void stop() {
        appManager.removeOnSubscriptionAppUpdatedListener(this);
    }

    @Override
    public void onSubscriptionAppUpdated() {
        if (view != null) {
            view.showSubscriptionApps(appManager.getSubscribedApps());
        }
    }
}
