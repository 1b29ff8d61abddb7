/*
 * Base view of a user-like record, whose getters each read one property from the store inherited
 * from EntityBase. They cover identity, contact details, organisation, status flags and picture
 * paths. Team members and contacts extend it with their own fields.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.util.CoreStringUtil;

public class UserObject extends EntityBase {

    public UserObject() {
    }

    public UserObject(String objectId, String id) {
        super(objectId, id);
    }

    /**
     * member_type and type are separate properties: getType reads the first and getLoginType reads
     * the second.
     */
    public int getType() {
        return getPropertyIntValue("member_type");
    }

    public int getLoginType() {
        return getPropertyIntValue("type");
    }

    public String getFirstName() {
        return getProperty("first_name");
    }

    public String getLastName() {
        return getProperty("last_name");
    }

    /**
     * Delegates to CoreStringUtil with the two name properties, unlike UserContact.getDisplayName,
     * which joins them itself.
     */
    public String getName() {
        return CoreStringUtil.getFullName(getFirstName(), getLastName());
    }

    public String getPhoneNum() {
        return getProperty("phone_number");
    }

    public String getEmail() {
        return getProperty("email");
    }

    public String getFacebookId() {
        return getProperty("facebook_id");
    }

    public String getTimezone() {
        return getProperty("timezone");
    }

    public String getDivision() {
        return getProperty("division");
    }

    public String getDepartment() {
        return getProperty("department");
    }

    public String getUserId() {
        return getProperty("user_id");
    }

    public String getUniqueId() {
        return getProperty("unique_id");
    }

    public boolean isDisabled() {
        return getPropertyBoolValue("is_disabled");
    }

    public boolean isEmailVerified() {
        return getPropertyBoolValue("is_email_verified");
    }

    /**
     * The three online flags are read from three different keys, and none is derived from another.
     */
    public boolean isOnline() {
        return getPropertyBoolValue("is_online");
    }

    public boolean isPushOnline() {
        return getPropertyBoolValue("is_push_Online");
    }

    public boolean isUserOnline() {
        return getPropertyBoolValue("is_user_online");
    }

    public boolean isMyself() {
        return getPropertyBoolValue("is_myself");
    }

    public boolean isBelrazoUser() {
        return getPropertyBoolValue("is_belrazo_user");
    }

    public String getPicture() {
        return getProperty("picture");
    }

    public String getPicture2x() {
        return getProperty("picture2x");
    }

    public String getPicture4x() {
        return getProperty("picture4x");
    }

    /**
     * Prints the id, the object id and the name built by getName, so the text follows the current
     * name properties.
     */
    @Override
    public String toString() {
        return "EntityBase{" +
                "mId='" + mId + '\'' +
                ", mObjectId='" + mObjectId + '\'' +
                ", name='" + getName() + '\'' +
                '}';
    }
}
