/*
 * Looks up user binders by id, serving repeat lookups from an in-memory map and otherwise asking
 * the binder interactor, caching only non-null results until invalidateCache empties the map.
 */
package com.belrazo.binder.ui.highlights;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import com.belrazo.binder.ui.trackinglist.TrackingListProvider;

public class TrackingListProviderImpl implements TrackingListProvider {
    private UserBindersInteractor binderInteractor = new UserBindersInteractorImpl();
    /**
     * Keyed by binder id and holds only non-null binders, so a missing key means a fresh fetch.
     */
    private Map<String, UserBinder> binderCache = new HashMap<>();

    @Override
    public UserBinder fetchUserBinder(String binderId) {
        UserBinder result = null;
        // Ids rejected by StringUtils.isEmpty return null without touching the cache or
        // interactor.
        if (!StringUtils.isEmpty(binderId)) {
            result = binderCache.get(binderId);
            if (result == null && binderInteractor != null) {
                // Starts null, so if onCompleted has not run by the time the interactor call
                // returns, or onError runs instead, null is returned.
                final AtomicReference<UserBinder> binder = new AtomicReference<>();
                binderInteractor.fetchUserBinder(binderId, new Interactor.Callback<UserBinder>() {
                    @Override
                    public void onCompleted(UserBinder response) {
                        binder.set(response);
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                    }
                });
                result = binder.get();
                // Null results are not stored, so a later call for the same id asks the interactor
                // again.
                if (result != null) {
                    binderCache.put(binderId, result);
                }
            }
        }
        return result;
    }

    public void invalidateCache() {
        binderCache.clear();
    }
}
