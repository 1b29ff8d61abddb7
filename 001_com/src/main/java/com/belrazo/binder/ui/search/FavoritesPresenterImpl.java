/*
 * Loads the favorited feeds of a user or a binder, drives a FavoritesView, and supplies row titles
 * to the favorites adapter. initialize must run first to pick the interactor. onViewCreate then
 * shows progress and subscribes, and the callback hands the list to the view. After cleanup the
 * interactor is null, so subscribing and unfavoriting are skipped.
 */
package com.belrazo.binder.ui.search;

import android.content.Context;
import android.text.format.DateUtils;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.BinderFavoritesInteractorImpl;
import com.belrazo.binder.model.interactor.FavoritesInteractor;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserFavoritesInteractorImpl;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.util.Log;

import java.util.List;

public class FavoritesPresenterImpl implements FavoritesPresenter, PinFavoriteAdapter.OnPinFavoriteProvider {
    private final static String LOG_TAG = FavoritesPresenterImpl.class.getSimpleName();
    private FavoritesView mView;
    private FavoritesInteractor mInteractor;
    /**
     * False only after initializing with a BinderObject; it selects both the title format and the
     * jump behavior.
     */
    private boolean mIsUserFavorites;

    @Override
    public void initialize(EntityBase data) {
        if (data instanceof BinderObject) {
            mIsUserFavorites = false;
            mInteractor = new BinderFavoritesInteractorImpl();
        } else {
            mIsUserFavorites = true;
            mInteractor = new UserFavoritesInteractorImpl();
        }
        mInteractor.init(data, null);
    }

    @Override
    public void cleanup() {
        if (mInteractor != null) {
            mInteractor.cleanup();
            mInteractor = null;
        }
    }

    @Override
    public void onViewCreate(FavoritesView view) {
        mView = view;

        if (mView != null) {
            mView.showProgress();
        }

        if (mInteractor != null) {
            mInteractor.subscribe(new Interactor.Callback<List<BinderFeed>>() {
                @Override
                public void onCompleted(List<BinderFeed> response) {
                    onFeedsLoaded(response);
                }

                public void onFeedsLoaded(List<BinderFeed> response) {
                    // The view may have been cleared by onViewDestroy before the result arrives,
                    // so each callback checks it.
                    if (mView != null) {
                        mView.setListItems(response);
                        mView.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (mView != null) {
                        mView.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void onViewDestroy() {
        mView = null;
    }

    @Override
    public String getTitle(Context context, DecoratedFeed decoratedFeed) {
        BinderFeed feed = decoratedFeed.getOriginalFeed();
        // User favorites show the actor's first name, a bullet and the display title. Binder
        // favorites show the first name, a bullet and the favorited time, with date, year, AM/PM
        // capitalized and the hour flag from AndroidUtils.
        if (mIsUserFavorites) {
            return String.format("%s  \u2022  %s", BinderFeedUtil.getActorFirstName(feed), BinderUtil.getDisplayTitle(feed));
        } else {
            return String.format("%s  \u2022  %s", BinderFeedUtil.getActorFirstName(feed),
                    DateUtils.formatDateTime(context, feed.getFavoriteTimestamp(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_CAP_AMPM | AndroidUtils.getSystemHourFormat(context)));
        }
    }

    @Override
    public boolean hasThumbnail(DecoratedFeed feed) {
        return false;
    }

    @Override
    public void unfavoriteFeed(BinderFeed feed) {
        if (mInteractor != null) {
            // Both outcomes are ignored; the fragment has already removed the row.
            mInteractor.unfavoriteFeed(feed, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    onUnfavoriteSuccess(response);
                }

                public void onUnfavoriteSuccess(Void success) {
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
        }
    }

    @Override
    public void jumpToFeed(BinderFeed feed) {
        if (mView == null) {
            Log.w(LOG_TAG, "jumpToFeed(), <mView> cannot be null!");
            return;
        }
        // User favorites navigate to the feed's binder; binder favorites close the screen and post
        // a scroll-to-feed event carrying the feed on the shared bus.
        if (mIsUserFavorites) {
            mView.openBinder(feed);
        } else {
            mView.close();
            ActionEvent evt = new ActionEvent(feed, ActionEvent.ACTION_SCROLL_TO_FEED);
            BusProvider.getInstance().post(evt);
        }
    }
}
