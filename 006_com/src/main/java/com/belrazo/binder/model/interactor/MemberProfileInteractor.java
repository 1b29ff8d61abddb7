/*
 * Contract for actions on one member's profile: init binds an SDK and the member, then shared
 * binders, email status, contact removal and new conversations report through callbacks; cleanup
 * releases the SDK.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.isdk.MxBinderSdk;

import java.util.List;

public interface MemberProfileInteractor extends Interactor {
    void init(MxBinderSdk sdk, UserObject userObject);

    void cleanup();

    void fetchSharedBinders(Callback<List<UserBinder>> cb);

    void lookupEmailStatus(Callback<Integer> cb);

    void removeContact(Callback<UserObject> cb);

    void startConversation(UserObject userObject, final Callback<UserBinder> cb);
}
