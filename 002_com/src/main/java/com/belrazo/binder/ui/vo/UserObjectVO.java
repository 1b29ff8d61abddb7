/*
 * Holds a UserObject's objectId and its id as itemId. from builds a new instance with them and
 * copyFrom refills an existing one. toUserObject builds a new UserObject from the two ids.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserObject;

import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class UserObjectVO extends EntityVO {
	public static final String KEY = "UserObjectVO";

	// -------------------------------------------
	// Static Constructor
	// -------------------------------------------	

	public static UserObjectVO from(UserObject userObject) {
		// Same mapping as copyFrom, applied to a fresh instance; userObject must be non-null.
		UserObjectVO vo = new UserObjectVO();
		vo.setObjectId(userObject.getObjectId());
		vo.setItemId(userObject.getId());
		return vo;
	}

	// -------------------------------------------
	// Instance Method
	// -------------------------------------------

	public UserObject toUserObject() {
		UserObject userObject = new UserObject();
		userObject.setId(getItemId());
		userObject.setObjectId(getObjectId());
		return userObject;
	}

	public void copyFrom(UserObject userObject) {
		setObjectId(userObject.getObjectId());
		setItemId(userObject.getId());
	}
}
