/*
 * A user search result that records which of three phone numbers matched; all three flags start
 * false and change only through their setters.
 */
package com.belrazo.binder.model.vo;

import com.belrazo.binder.model.entity.UserObject;

public class UserContactSearchItem extends UserObject {
    private boolean phoneNumMatched;
    private boolean extPhoneNumMatched;
    private boolean workPhoneNumMatched;

    /**
     * Copies only the id and object ID from the source user; other inherited fields keep whatever
     * the implicit superclass constructor sets.
     */
    public UserContactSearchItem(UserObject o) {
        super.setId(o.getId());
        super.setObjectId(o.getObjectId());
    }

    public boolean isPhoneNumMatched() {
        return phoneNumMatched;
    }

    public void setIsPhoneNumMatched(boolean phoneNumMatched) {
        this.phoneNumMatched = phoneNumMatched;
    }

    public boolean isExtPhoneNumMatched() {
        return extPhoneNumMatched;
    }

    public void setIsExtPhoneNumMatched(boolean extPhoneNumMatched) {
        this.extPhoneNumMatched = extPhoneNumMatched;
    }

    public boolean isWorkPhoneNumMatched() {
        return workPhoneNumMatched;
    }

    public void setIsWorkPhoneNumMatched(boolean workPhoneNumMatched) {
        this.workPhoneNumMatched = workPhoneNumMatched;
    }
}
