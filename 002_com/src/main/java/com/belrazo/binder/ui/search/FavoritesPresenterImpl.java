/*
 * Loads the favorited feeds of either a binder or a user into a FavoritesView, and turns taps and
 * unfavorite requests into interactor calls or navigation. initialize chooses one of two
 * interactors from the entity's type and sets a mode flag that later decides each row's title and
 * where a tap leads. It has to run before onViewCreate, because the subscription is only made when
 * an interactor exists. The view is held only between onViewCreate and onViewDestroy, and every
 * callback checks it for null, so results that arrive after teardown are dropped.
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
    private static final String TAG = "FavoritesPresenterImpl";

    private FavoritesView mView;
    private FavoritesInteractor mInteractor;
    private boolean mUserMode;

    /**
     * Any entity that is not a BinderObject, null included, falls into user mode with the
     * user-favorites interactor.
     */
    public void initialize(EntityBase entity) {
        if (entity instanceof BinderObject) {
            mUserMode = false;
            mInteractor = new BinderFavoritesInteractorImpl();
        } else {
            mUserMode = true;
            mInteractor = new UserFavoritesInteractorImpl();
        }

        // initialize Interactor
        mInteractor.init(entity, null);
    }

    public void cleanup() {
        // Clearing the field makes repeated cleanup calls harmless, and makes later onViewCreate
        // and unfavoriteFeed calls skip their interactor work.
        if (mInteractor != null) {
            mInteractor.cleanup();
            mInteractor = null;
        }
    }

    @Override
    public void onViewCreate(FavoritesView view) {
        this.mView = view;

        if (mView != null) {
            // Progress is shown before subscribing and hidden in both callbacks, so a failed load
            // still clears the indicator, though it leaves the list unchanged.
            mView.showProgress();
        }

        if (mInteractor != null) {
            mInteractor.subscribe(new Interactor.Callback<List<BinderFeed>>() {
                @Override
                public void onCompleted(List<BinderFeed> favorites) {
                    if (mView != null) {
                        mView.setListItems(favorites);
                        mView.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (mView != null) {
                        mView.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void onViewDestroy() {
        // Subscription callbacks that are still pending test this null and do nothing.
        mView = null;
    }

    @Override
    public String getTitle(Context context, DecoratedFeed feed) {
        BinderFeed originalFeed = feed.getOriginalFeed();
        // User mode pairs the actor's first name with the binder's display title. Binder mode
        // pairs it with the time the feed was favorited, giving "first name • date and time".
        if (mUserMode) {
            return String.format("%s  \u2022  %s", BinderFeedUtil.getActorFirstName(originalFeed), BinderUtil.getDisplayTitle(originalFeed));
        } else {
            // Requests date, year and time with capitalised AM/PM, OR-ed with the hour-format flag
            // returned by AndroidUtils.getSystemHourFormat.
            String date = DateUtils.formatDateTime(context, originalFeed.getFavoriteTimestamp(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_CAP_AMPM | AndroidUtils.getSystemHourFormat(context));
            return String.format("%s  \u2022  %s", BinderFeedUtil.getActorFirstName(originalFeed), date);
        }
    }

    @Override
    public boolean hasThumbnail(DecoratedFeed feed) {
        return false;
    }

    @Override
    public void unfavoriteFeed(BinderFeed feed) {
        // Both results are ignored, so this method never updates the view on success or on
        // failure.
        if (mInteractor != null) {
            mInteractor.unfavoriteFeed(feed, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    // NOP
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // NOP
                }
            });
        }
    }

    @Override
    public void jumpToFeed(BinderFeed feed) {
        // Navigation needs the view, so a tap that comes after onViewDestroy is logged and
        // ignored.
        if (mView == null) {
            Log.w(TAG, "jumpToFeed(), <mView> cannot be null!");
            return;
        }

        // User mode opens the feed's binder through the view. Binder mode first closes the view
        // and then posts a scroll-to-feed event on the shared bus for any listener to act on.
        if (mUserMode) {
            mView.openBinder(feed);
        } else {
            mView.close();

            ActionEvent event = new ActionEvent(feed, ActionEvent.ACTION_SCROLL_TO_FEED);
            BusProvider.getInstance().post(event);
        }
    }
}
