package com.belrazo.binder.entity;

import android.text.TextUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * A group member entity or a group entity
 * <p>Package: com.belrazo.binder.sdk.entity
 */

public class Assignee extends Entity {
    public Assignee() {
        super();
    }

    /**
     * Gets the member type of this assignee entity
     *
     * @return The type
     */
    public final int getMemberType() {
        return super.getIntProperty("member_type");
    }

    /**
     * User's email.
     *
     * @return User's email
     */
    public final String getEmail() {
        return super.getStringProperty("email");
    }

    /**
     * User's ID.
     *
     * @return User's ID
     */
    public final String getUserId() {
        return super.getStringProperty("user_id");
    }

    /**
     * Group ID.
     *
     * @return The group ID
     */
    public String getGroupId() {
        return  super.getStringProperty("group_id");
    }

    /**
     * Is this assignee myself
     *
     * @return true if this assignee is myself
     */
    public final boolean isMyself() {
        return super.getBoolProperty("is_myself");
    }

    /**
     * Entity status string
     *
     * @return The string of this entity
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("EntityBase{");
        sb.append("mId='").append(itemId).append('\'');
        sb.append(", mObjectId='").append(objectId).append('\'');
        sb.append(", name='");
        String firstName = super.getStringProperty("first_name");
        String lastName = super.getStringProperty("last_name");
        String email = super.getStringProperty("email");
        String name = super.getStringProperty("name");

        // Null name parts become empty strings so the formatted name never contains "null".
        if (firstName == null)
            firstName = "";
        if (lastName == null)
            lastName = "";

        boolean useLastFirst = false;
        if (!StringUtils.isEmpty(lastName)) {
            // Only the first character of the last name decides the order.
            Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(lastName.charAt(0));
            if (unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
                unicodeBlock == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
                unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
                unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B ||
                unicodeBlock == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||
                unicodeBlock == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS ||
                unicodeBlock == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
                // CJK names put the last name first
                useLastFirst = true;
            }
        }
        if(StringUtils.isNotEmpty(firstName) ||
           StringUtils.isNotEmpty(lastName)) {
            if (useLastFirst) {
                // CJK order joins the two parts with no space.
                name = String.format("%s%s", lastName, firstName);
            } else {
                // With one part empty the spare space is trimmed below, so "Ann " becomes "Ann".
                name = String.format("%s %s", firstName, lastName);
            }
        }

        // Falls back to the email and then to an empty string. A non-empty name is trimmed.
        if(StringUtils.isEmpty(name)){
            if (StringUtils.isNotEmpty(email)) {
                name = email;
            } else {
                name = "";
            }
        } else {
            name = name.trim();
        }


        sb.append(name);
        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Compare with other for equals.
     * Assignees are equal by email, or by unique ID together with group ID.
     */
    @Override
    public boolean equals(Object o) {
        // Same class and IDs is enough. Otherwise matching is by property values across any
        // Assignee subclass.
        if (super.equals(o)) return true;
        if (o == null || !(o instanceof Assignee)) return false;

        Assignee that = (Assignee) o;
        String email = this.getStringProperty("email");
        String thatEmail = that.getStringProperty("email");
        // Two equal non-empty emails make assignees equal whatever their IDs.
        if(StringUtils.isNotEmpty(email) &&
                StringUtils.isNotEmpty(thatEmail) &&
                email.equals(thatEmail) ){
            return true;
        }

        // Equal unique IDs count only when both group IDs are empty or both are equal. If only one
        // is set, the assignees are not equal.
        if(!TextUtils.isEmpty(this.getStringProperty("unique_id")) &&
                !TextUtils.isEmpty(that.getStringProperty("unique_id")) &&
                this.getStringProperty("unique_id").equals(that.getStringProperty("unique_id")) ){
            // getGroupId is overridable, so for a GroupMember this compares org_id or
            // board_user_group_id.
            if( TextUtils.isEmpty(this.getGroupId()) &&
                    TextUtils.isEmpty(that.getGroupId()) ){
                return true;
            } else if(!TextUtils.isEmpty(this.getGroupId()) &&
                    !TextUtils.isEmpty(that.getGroupId()) &&
                    this.getGroupId().equals(that.getGroupId()) ){
                return true;
            }
        }
        return false;
    }

    /**
     * Hash code consistent with {@link #equals(Object)}.
     * Assignees can be equal with different IDs, emails or unique IDs, so all share one hash code.
     */
    @Override
    public int hashCode() {
        return Assignee.class.hashCode();
    }
}
