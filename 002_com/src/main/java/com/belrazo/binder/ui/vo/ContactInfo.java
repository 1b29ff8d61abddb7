/*
 * Wraps a contact-like entity (app user, org unit or member, team, local or Google contact) in one
 * generic list item that also carries UI state: a type code, checked, enabled and search flags, an
 * order number and a sort-index letter. The static wrap factories derive the sort letter from the
 * first character of the name and set the type code. Lazy getters then cache the display name, the
 * sort string and a starts-with-Chinese flag, and setDisplayName clears those caches. Accessors
 * branch on the runtime class of the wrapped object and fall back to empty strings or null.
 * Parceling writes only the wrapped entity as a VO and rebuilds the item through wrap, so the UI
 * flags come back at their defaults.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BizGroupUnit;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.ui.util.UserNameUtil;

import org.parceler.Parcels;

public class ContactInfo<T> implements Cloneable, Parcelable {

    /**
     * Type codes are set by the wrap factories; an item built directly through the constructor
     * keeps the int default 0, which equals CONTACT_TYPE_NONE.
     */
    public static final int CONTACT_TYPE_NONE = 0;
    public static final int CONTACT_TYPE_LOCAL = 1;
    public static final int CONTACT_TYPE_GOOGLE = 2;
    public static final int CONTACT_TYPE_BELRAZO = 3;
    public static final int CONTACT_TYPE_ORG_MEMBER = 4;
    public static final int CONTACT_TYPE_ORG = 5;
    public static final int CONTACT_TYPE_TEAM_MEMBER = 6;
    public static final int CONTACT_TYPE_TEAM = 7;
    private T userObject;
    /**
     * Tri-state cache for isStartWithChinese: -1 means not computed yet, 1 means yes and 0 means
     * no; setDisplayName resets it to -1.
     */
    public int mIsStartWithChinese = -1;
    // index letter used for sorting
    private String sortLetters;
    private int type;
    private boolean checked;
    private boolean enable = true;
    private String displayName;
    /**
     * Lazily derived from the display name; null means it has not been computed yet.
     */
    private String sortString;
    private boolean searchResult = false;
    /**
     * Only the org unit and org member factories overwrite this, so every other item keeps
     * Float.MAX_VALUE.
     */
    private float orderNumber = Float.MAX_VALUE;


    /**
     * Dispatches on the runtime type to the matching overload; only UserObject, BizGroupUnit and
     * UserTeam are handled, and null or any other type returns null.
     */
    public static ContactInfo wrap(EntityBase userObject) {
        if (userObject == null) {
            return null;
        }
        if (userObject instanceof UserObject) {
            return ContactInfo.wrap((UserObject) userObject);
        } else if (userObject instanceof BizGroupUnit) {
            return ContactInfo.wrap((BizGroupUnit) userObject);
        } else if (userObject instanceof UserTeam) {
            return ContactInfo.wrap((UserTeam) userObject);
        }

        return null;
    }

    /**
     * The name is used, or the email if the name is empty; then the first char picks the index.
     * For example "alice" gives "A", a name starting with a CJK ideograph goes through
     * getChineseSortLetters, and "3com" or an empty name gives "#". The argument must be non-null.
     */
    public static ContactInfo<UserObject> wrap(UserObject userObject) {
        ContactInfo<UserObject> contactInfo = new ContactInfo<UserObject>(userObject);
        String name = userObject.getName();
        if (TextUtils.isEmpty(name)) {
            name = userObject.getEmail();
        }

        if (TextUtils.isEmpty(name)) {
            contactInfo.setSortLetters("#");
        } else {
            // get the first letter of the Email/name as the index used by sort
            String firstLetter = name.substring(0, 1).toUpperCase();
            // if the modified string is still in A-Z, fill in the sortLetters
            if (firstLetter.matches("[A-Z]")) {
                contactInfo.setSortLetters(firstLetter.toUpperCase());
            }
            // otherwise, use the Chinese sort letters or '#'
            else {
                // substring(0, 1) takes one UTF-16 unit, so an accented Latin letter such as "é"
                // (upper-cased to "É") or half of a surrogate pair matches neither pattern and
                // falls through to "#".
                if (firstLetter.matches("[\u4E00-\u9FA5]+")) {
                    contactInfo.setSortLetters(getChineseSortLetters(firstLetter));
                } else {
                    contactInfo.setSortLetters("#");
                }
            }
        }
        contactInfo.setType(CONTACT_TYPE_BELRAZO);
        return contactInfo;
    }

    /**
     * An org unit gets an empty sort letter rather than "#", and it copies the unit's order
     * number.
     */
    public static ContactInfo<BizGroupUnit> wrap(BizGroupUnit unit) {
        ContactInfo<BizGroupUnit> contactInfo = new ContactInfo<BizGroupUnit>(unit);
        contactInfo.setSortLetters("");
        contactInfo.setType(CONTACT_TYPE_ORG);
        contactInfo.setOrderNumber(unit.getOrderNumber());
        return contactInfo;
    }

    public static String getChineseSortLetters(String name) {
        return UserNameUtil.getChineseSortLetters(name);
    }

    public static String getInitials(String s1, String s2) {
        return UserNameUtil.getInitials(s1, s2);
    }

    /**
     * When both first and last name are empty, the email is passed as the only part. Otherwise
     * both are passed even if one of them is empty. A null user gives null.
     */
    public static String getInitials(UserObject user) {
        if (user == null) {
            return null;
        }

        String firstName = user.getFirstName();
        String lastName = user.getLastName();

        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            return getInitials(user.getEmail(), null);
        }
        return getInitials(firstName, lastName);
    }

    /**
     * The fallback order is first/last name, then the nickname from getName(), then the email.
     * Each fallback is passed as a single part with null as the second.
     */
    public static String getInitials(SessionRoster sessionRoster) {
        if (sessionRoster == null) {
            return null;
        }

        String firstName = sessionRoster.getFirstName();
        String lastName = sessionRoster.getLastName();
        String nickName = sessionRoster.getName();

        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            if (TextUtils.isEmpty(nickName)) {
                return getInitials(sessionRoster.getEmail(), null);
            }
            return getInitials(nickName, null);
        }
        return getInitials(firstName, lastName);
    }

    /**
     * Uses the same sort-letter rules as the UserObject factory but has no email fallback, so an
     * empty name gives "#". It also copies the member's order number.
     */
    public static ContactInfo<BizGroupMember> wrap(BizGroupMember bizGroupMember) {
        ContactInfo<BizGroupMember> contactInfo = new ContactInfo<BizGroupMember>(bizGroupMember);
        String name = bizGroupMember.getName();
        if (TextUtils.isEmpty(name)) {
            contactInfo.setSortLetters("#");
        } else {
            // get the first letter of the name as the index used by sort
            String firstLetter = name.substring(0, 1).toUpperCase();
            // if the modified string is still in A-Z, fill in the sortLetters
            if (firstLetter.matches("[A-Z]")) {
                contactInfo.setSortLetters(firstLetter.toUpperCase());
            }
            // otherwise, use the Chinese sort letters or '#'
            else {
                if (firstLetter.matches("[\u4E00-\u9FA5]+")) {
                    contactInfo.setSortLetters(getChineseSortLetters(firstLetter));
                } else {
                    contactInfo.setSortLetters("#");
                }
            }
        }
        contactInfo.setType(CONTACT_TYPE_ORG_MEMBER);
        contactInfo.setOrderNumber(bizGroupMember.getOrderNumber());
        return contactInfo;
    }

    /**
     * Team items get no order number, so they keep Float.MAX_VALUE.
     */
    public static ContactInfo<UserTeam> wrap(UserTeam userTeam) {
        ContactInfo<UserTeam> contactInfo = new ContactInfo<UserTeam>(userTeam);
        String name = userTeam.getName();
        if (TextUtils.isEmpty(name)) {
            contactInfo.setSortLetters("#");
        } else {
            // get the first letter of the name as the index used by sort
            String firstLetter = name.substring(0, 1).toUpperCase();
            // if the modified string is still in A-Z, fill in the sortLetters
            if (firstLetter.matches("[A-Z]")) {
                contactInfo.setSortLetters(firstLetter.toUpperCase());
            }
            // otherwise, use the Chinese sort letters or '#'
            else {
                if (firstLetter.matches("[\u4E00-\u9FA5]+")) {
                    contactInfo.setSortLetters(getChineseSortLetters(firstLetter));
                } else {
                    contactInfo.setSortLetters("#");
                }
            }
        }
        contactInfo.setType(CONTACT_TYPE_TEAM);
        return contactInfo;
    }

    /**
     * Local-device contacts use the same name-based sort-letter rules, with no email fallback.
     */
    public static ContactInfo<LocalContact> wrap(LocalContact localContact) {
        ContactInfo<LocalContact> contactInfo = new ContactInfo<LocalContact>(localContact);
        String name = localContact.getName();
        if (TextUtils.isEmpty(name)) {
            contactInfo.setSortLetters("#");
        } else {
            // get the first letter of the name as the index used by sort
            String firstLetter = name.substring(0, 1).toUpperCase();
            // if the modified string is still in A-Z, fill in the sortLetters
            if (firstLetter.matches("[A-Z]")) {
                contactInfo.setSortLetters(firstLetter.toUpperCase());
            }
            // otherwise, use the Chinese sort letters or '#'
            else {
                if (firstLetter.matches("[\u4E00-\u9FA5]+")) {
                    contactInfo.setSortLetters(getChineseSortLetters(firstLetter));
                } else {
                    contactInfo.setSortLetters("#");
                }
            }
        }

        contactInfo.setType(CONTACT_TYPE_LOCAL);
        return contactInfo;
    }

    /**
     * Google contacts use the same name-based rules and get type CONTACT_TYPE_GOOGLE.
     */
    public static ContactInfo<GoogleContact> wrap(GoogleContact googleContact) {
        ContactInfo<GoogleContact> contactInfo = new ContactInfo<GoogleContact>(googleContact);
        String name = googleContact.getName();
        if (TextUtils.isEmpty(name)) {
            contactInfo.setSortLetters("#");
        } else {
            // get the first letter of the name as the index used by sort
            String firstLetter = name.substring(0, 1).toUpperCase();
            // if the modified string is still in A-Z, fill in the sortLetters
            if (firstLetter.matches("[A-Z]")) {
                contactInfo.setSortLetters(firstLetter.toUpperCase());
            }
            // otherwise, use the Chinese sort letters or '#'
            else {
                if (firstLetter.matches("[\u4E00-\u9FA5]+")) {
                    contactInfo.setSortLetters(getChineseSortLetters(firstLetter));
                } else {
                    contactInfo.setSortLetters("#");
                }
            }
        }

        contactInfo.setType(CONTACT_TYPE_GOOGLE);
        return contactInfo;
    }

    /**
     * Only stores the entity; type stays NONE and sortLetters stays null unless a factory sets
     * them.
     */
    public ContactInfo(T userObject) {
        setUserObject(userObject);
    }

    /**
     * Returns null for every wrapped type other than UserObject.
     */
    public UserObject toUserObject() {

        if (userObject instanceof UserObject) {
            return (UserObject) userObject;
        }

        return null;
    }

    /**
     * Clearing both caches makes getSortString and isStartWithChinese recompute from the new name.
     * Passing null makes getDisplayName derive the name from the entity again.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
        this.sortString = null;
        this.mIsStartWithChinese = -1;
    }

    /**
     * Computed once from getDisplayName(). If the entity's name changes, the value stays stale
     * until setDisplayName is called.
     */
    public String getSortString() {
        if (sortString != null) {
            return sortString;
        }

        this.sortString = UserNameUtil.getSortString(getDisplayName());
        return this.sortString;
    }

    public boolean isStartWithChinese() {
        if (mIsStartWithChinese == 1) {
            return true;
        } else if (mIsStartWithChinese == 0) {
            return false;
        } else {
            mIsStartWithChinese = UserNameUtil.isStartWithChinese(getDisplayName()) ? 1 : 0;
            return mIsStartWithChinese == 1;
        }
    }

    /**
     * The result is cached. A null entity caches "", and types with no branch use toString(). If
     * an entity's getName() returns null, nothing is cached and the lookup repeats on the next
     * call.
     */
    public String getDisplayName() {
        if (displayName != null) {
            return displayName;
        }
        if (userObject == null) {
            displayName = "";
        } else if (userObject instanceof UserObject) {
            displayName = UserNameUtil.getDisplayName((UserObject) userObject);
        } else if (userObject instanceof UserTeam) {
            displayName = ((UserTeam) userObject).getName();
        } else if (userObject instanceof BizGroupUnit) {
            displayName = ((BizGroupUnit) userObject).getName();
        } else if (userObject instanceof LocalContact) {
            displayName = ((LocalContact) userObject).getName();
        } else if (userObject instanceof GoogleContact) {
            displayName = ((GoogleContact) userObject).getName();
        } else {
            displayName = userObject.toString();
        }

        return displayName;
    }

    /**
     * For teams, units, local and Google contacts, the whole name is returned as the first name.
     * Users go through UserNameUtil, and unknown types use toString().
     */
    public String getFirstName() {
        if (userObject == null) {
            return "";
        }
        if (userObject instanceof UserObject) {
            return UserNameUtil.getActorFirstName((UserObject) userObject);
        } else if (userObject instanceof UserTeam) {
            return ((UserTeam) userObject).getName();
        } else if (userObject instanceof BizGroupUnit) {
            return ((BizGroupUnit) userObject).getName();
        } else if (userObject instanceof LocalContact) {
            return ((LocalContact) userObject).getName();
        } else if (userObject instanceof GoogleContact) {
            return ((GoogleContact) userObject).getName();
        }
        return userObject.toString();
    }

    /**
     * Only UserObject has a last name; every other type returns "".
     */
    public String getLastName() {
        if (userObject == null) {
            return "";
        }
        if (userObject instanceof UserObject) {
            return ((UserObject) userObject).getLastName();
        }
        return "";
    }

    /**
     * A null entity fails every instanceof check and yields "", unlike getUserId, which returns
     * null.
     */
    public String getEmail() {
        if (userObject instanceof UserObject) {
            return ((UserObject) userObject).getEmail();
        } else if (userObject instanceof LocalContact) {
            return ((LocalContact) userObject).getEmail();
        } else if (userObject instanceof GoogleContact) {
            return ((GoogleContact) userObject).getEmail();
        }
        return "";
    }

    /**
     * Only users and local contacts carry a phone number; Google contacts and every other type
     * return "".
     */
    public String getPhoneNum() {
        if (userObject instanceof UserObject) {
            return ((UserObject) userObject).getPhoneNum();
        } else if (userObject instanceof LocalContact) {
            return ((LocalContact) userObject).getPhoneNum();
        }
        return "";
    }

    public String getWorkPhoneNum() {
        if (userObject instanceof UserObject) {
            return ((UserObject) userObject).getWorkPhoneNum();
        }
        return "";
    }

    public String getExtPhoneNum() {
        if (userObject instanceof UserObject) {
            return ((UserObject) userObject).getExtPhoneNum();
        }
        return "";
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public T getUserObject() {
        return userObject;
    }

    public void setUserObject(T userObject) {
        this.userObject = userObject;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public void setOrderNumber(float orderNumber) {
        this.orderNumber = orderNumber;
    }

    public float getOrderNumber() {
        return orderNumber;
    }

    /**
     * Users, teams and units are copied into newly built VOs. Local and Google contacts are
     * returned as the same instance, not copied, and any other type gives null.
     */
    public Object toObject() {
        if (userObject == null) {
            return null;
        }

        if (userObject instanceof UserObject) {
            UserObjectVO userObjectVO = new UserObjectVO();
            userObjectVO.copyFrom((UserObject) userObject);
            return userObjectVO;
        } else if (userObject instanceof UserTeam) {
            UserTeamVO userTeamVO = new UserTeamVO();
            userTeamVO.copyFrom((UserTeam) userObject);
            return userTeamVO;
        } else if (userObject instanceof BizGroupUnit) {
            BizGroupUnitVO bizGroupUnitVO = new BizGroupUnitVO();
            bizGroupUnitVO.copyFrom((BizGroupUnit) userObject);
            return bizGroupUnitVO;
        }
        if (userObject instanceof LocalContact) {
            return (LocalContact) (userObject);
        }
        if (userObject instanceof GoogleContact) {
            return (GoogleContact) (userObject);
        }

        return null;
    }

    /**
     * The team check runs first, so a BinderMember that is a team reports its team id before the
     * UserObject or UserTeam branches are tried.
     */
    public String getUserId() {
        if (userObject == null) {
            return null;
        }
        if (userObject instanceof BinderMember) {
            if (((BinderMember) userObject).isTeam()) {
                return ((BinderMember) userObject).getTeam().getTeamId();
            }
        }
        if (userObject instanceof UserObject) {
            return ((UserObject) userObject).getUserId();
        } else if (userObject instanceof UserTeam) {
            return ((UserTeam) userObject).getTeamId();
        }
        return null;
    }

    /**
     * Only users have a unique id; other types give null.
     */
    public String getUniqueId() {
        if (userObject instanceof UserObject) {
            return ((UserObject) userObject).getUniqueId();
        }
        return null;
    }

    public String getOrgId() {
        if (userObject instanceof UserObject) {
            return ((UserObject) userObject).getOrgId();
        }
        return null;
    }

    public boolean isMyself() {
        if (userObject instanceof UserObject) {
            return ((UserObject) userObject).isMyself();
        }
        return false;
    }

    /**
     * This is a shallow copy: the clone shares the wrapped entity and copies the cached strings
     * and flags. Because the class implements Cloneable, super.clone() does not throw here, so the
     * null result is not reached.
     */
    @Override
    public Object clone() {
        ContactInfo cloneObject = null;
        try {
            cloneObject = (ContactInfo) super.clone();

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return cloneObject;
    }

    public void setIsSearchResult(boolean searchResult) {
        this.searchResult = searchResult;
    }

    public boolean isSearchResult() {
        return searchResult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the wrapped entity is written, as a Parceler-wrapped VO. checked, enable, displayName,
     * searchResult and orderNumber of other types are not written. Types outside these three
     * branches write a null entry, which is read back as a null ContactInfo.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The member branch comes before the user branch, so an object matching both is written as
        // a BizGroupMemberVO.
        if (userObject instanceof BizGroupUnit) {
            BizGroupUnitVO bizGroupUnitVO = new BizGroupUnitVO();
            bizGroupUnitVO.copyFrom((BizGroupUnit) userObject);
            dest.writeParcelable(Parcels.wrap(bizGroupUnitVO), flags);
        } else if (userObject instanceof BizGroupMember) {
            BizGroupMemberVO bizGroupMemberVO = new BizGroupMemberVO();
            bizGroupMemberVO.copyFrom((BizGroupMember) userObject);
            dest.writeParcelable(Parcels.wrap(bizGroupMemberVO), flags);
        } else if (userObject instanceof UserObject) {
            UserObjectVO userObjectVO = new UserObjectVO();
            userObjectVO.copyFrom((UserObject) userObject);
            dest.writeParcelable(Parcels.wrap(userObjectVO), flags);
        } else {
            dest.writeParcelable(null, flags);
        }
    }

    public static final Parcelable.Creator<ContactInfo> CREATOR = new Parcelable.Creator<ContactInfo>() {
        @Override
        public ContactInfo createFromParcel(Parcel source) {
            // Any entry that is not one of the three VO types yields null. The item is rebuilt
            // through wrap, so type, sort letters and order number are derived again, while
            // checked, enable, displayName and searchResult take their defaults.
            Object object = Parcels.unwrap(source.readParcelable(ContactInfo.class.getClassLoader()));
            if (object instanceof UserObjectVO) {
                return ContactInfo.wrap(((UserObjectVO) object).toUserObject());
            } else if (object instanceof BizGroupUnitVO) {
                return ContactInfo.wrap(((BizGroupUnitVO) object).toBizGroupUnit());
            } else if (object instanceof BizGroupMemberVO) {
                return ContactInfo.wrap(((BizGroupMemberVO) object).toBizGroupMember());
            }
            return null;
        }

        @Override
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }
    };

    /**
     * Defaults to true; it is not written to the parcel, so a parceled item always comes back
     * enabled.
     */
    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

}
