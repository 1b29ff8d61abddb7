/*
 * Operations the mention list screen exposes to its presenter for filling the list, applying
 * pushed changes and navigating.
 */
package com.belrazo.binder.ui.highlights;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

public interface MentionMeView extends MvpView {

    void setListData(List<BinderFeed> data);

    void hideRefreshIndicator();

    /**
     * itemRemoved true removes the feeds from the list. False only marks them as deleted.
     */
    void notifyItemsDeleted(List<BinderFeed> bfs, boolean itemRemoved);

    void notifyItemsCreated(List<BinderFeed> bfs);

    void notifyItemsUpdated(List<BinderFeed> bfs);

    void openFlow(BinderFlow bf);

    void openBinder(UserBinder ub, BinderFeed feed);
}
