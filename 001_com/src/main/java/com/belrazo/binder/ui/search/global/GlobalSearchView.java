/*
 * Screen contract the global search presenter drives, showing mention, starred, contact and binder
 * counts and opening a chosen feed.
 */
package com.belrazo.binder.ui.search.global;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.ui.base.MvpView;

public interface GlobalSearchView extends MvpView {
    void showMentionsCount(int count);

    void showStarredItemsCount(int count);

    void showContactsResultCount(int count);

    void showBindersResultCount(int count);

    void jumpToFeed(BinderFeed feed);
}
