/*
 * Holds a UserBinder's objectId and its id as itemId. fromUserBinder and copyFrom fill those in,
 * and toUserBinder builds a fresh UserBinder from them.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserBinder;

import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class UserBinderVO extends EntityVO {

    public static final String KEY = "UserBinderVO";

    /**
     * Same mapping as copyFrom, applied to a new instance; userBinder must be non-null.
     */
    public static UserBinderVO fromUserBinder(UserBinder userBinder) {
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(userBinder);
        return userBinderVO;
    }

    public UserBinderVO() {
    }

    /**
     * Takes objectId first and itemId second, the reverse of the order used when parcelling.
     */
    public UserBinderVO(String objectId, String itemId) {
        super.setObjectId(objectId);
        super.setItemId(itemId);
    }

    public void copyFrom(UserBinder userBinder) {
        setObjectId(userBinder.getObjectId());
        setItemId(userBinder.getId());
    }

    public UserBinder toUserBinder() {
        UserBinder ret = new UserBinder();
        ret.setObjectId(getObjectId());
        ret.setId(getItemId());
        return ret;
    }

}
