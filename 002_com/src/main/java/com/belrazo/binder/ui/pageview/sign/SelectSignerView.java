/*
 * View callbacks for the candidate list, the outcome of signee creation and whether the order
 * update succeeded.
 */
package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

public interface SelectSignerView extends MvpView {

    void setUsers(List<UserObject> users);
    void createSignerSuccess();
    void createSignerError();

    void setOrderResult(boolean byOrder);
}
