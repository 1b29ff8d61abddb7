package com.belrazo.binder.ui.home;

import com.belrazo.binder.model.entity.UserObject;

/**
 * What the sliding menu shows of the current user.
 */
public interface LeftSlidingProvider {

    UserObject getUserObject();
}
