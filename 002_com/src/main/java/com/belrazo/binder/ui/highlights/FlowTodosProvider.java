/*
 * Declares one lookup that returns the user binder for a given binder id.
 */
package com.belrazo.binder.ui.highlights;

import com.belrazo.binder.model.entity.UserBinder;

public interface FlowTodosProvider {

    /**
     * @return Provide UserBinder
     */
    UserBinder fetchUserBinder(String binder_id);

}
