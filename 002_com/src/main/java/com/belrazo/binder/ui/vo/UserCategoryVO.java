/*
 * Carries a UserCategory's id as itemId along with its objectId, copying both in from a
 * UserCategory and building a new UserCategory back from them.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserCategory;

import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class UserCategoryVO extends EntityVO {

    public static final String KEY = "UserCategoryVO";

    public void copyFrom(UserCategory userCategory) {
        setObjectId(userCategory.getObjectId());
        setItemId(userCategory.getId());
    }

    public UserCategory toUserCategory() {
        UserCategory ret = new UserCategory();
        ret.setObjectId(getObjectId());
        ret.setId(getItemId());
        return ret;
    }

}
