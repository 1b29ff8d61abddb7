/*
 * Declares one lookup that maps a binder id to its user binder.
 */
package com.belrazo.binder.ui.trackinglist;

import com.belrazo.binder.model.entity.UserBinder;

public interface TrackingListProvider {

    /**
     * @return Provide UserBinder
     */
    UserBinder fetchUserBinder(String binder_id);

}
