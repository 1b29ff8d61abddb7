/*
 * Holds one invite candidate of any of several kinds (platform user, team, group unit, local
 * contact or Google contact) and answers name, email, id, avatar and type queries by checking the
 * held object's runtime class. convert builds the list from view-object inputs, turning the user,
 * team and group-unit view objects into their model objects first, so the query methods see the
 * model classes. A separate flag marks entries to be shown with an error.
 */
package com.belrazo.binder.ui.vo;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BizGroupUnit;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.util.UserNameUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The type parameter is not relied on: convert creates Invitee<Object> entries, and each getter
 * branches on the runtime class instead.
 */
public class Invitee<T> {

    private T object;
    private boolean errorIndication;

    /**
     * The output has one entry per input; an unrecognised or null element gives an entry whose
     * object is null, for which the getters return empty strings or false, getContactType returns
     * 0 and getInitials returns '#'.
     */
    public static List<Invitee> convert(List<Object> objects) {
        List<Invitee> list = new ArrayList<>();
        if (objects == null) {
            return list;
        }
        for (Object object : objects) {
            Invitee<Object> item = new Invitee<>();
            if (object instanceof UserObjectVO) {
                item.setObject(((UserObjectVO) object).toUserObject());
            } else if (object instanceof UserTeamVO) {
                item.setObject(((UserTeamVO) object).toUserTeam());
            } else if (object instanceof BizGroupUnitVO) {
                item.setObject(((BizGroupUnitVO) object).toBizGroupUnit());
            } else if (object instanceof LocalContact) {
                item.setObject(object);
            } else if (object instanceof GoogleContact) {
                item.setObject(object);
            }
            list.add(item);
        }
        return list;
    }

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }

    public boolean hasErrorIndication() {
        return errorIndication;
    }

    public void setErrorIndication(boolean errorIndication) {
        this.errorIndication = errorIndication;
    }

    /**
     * Differs from getDisplayName only for user objects, which use the first-name helper; unknown
     * kinds fall back to toString.
     */
    public String getFirstName() {
        if (object == null) {
            return "";
        }
        if (object instanceof UserObject) {
            return UserNameUtil.getActorFirstName((UserObject) object);
        }
        if (object instanceof UserTeam) {
            return ((UserTeam) object).getName();
        }
        if (object instanceof BizGroupUnit) {
            return ((BizGroupUnit) object).getName();
        }
        if (object instanceof LocalContact) {
            return ((LocalContact) object).getName();
        }
        if (object instanceof GoogleContact) {
            return ((GoogleContact) object).getName();
        }
        return object.toString();
    }

    /**
     * Teams and group units have no email here and return an empty string, as does a null object.
     */
    public String getEmail() {
        if (object instanceof UserObject) {
            return ((UserObject) object).getEmail();
        }
        if (object instanceof LocalContact) {
            return ((LocalContact) object).getEmail();
        }
        if (object instanceof GoogleContact) {
            return ((GoogleContact) object).getEmail();
        }
        return "";
    }

    public String getUserId() {
        if (object instanceof UserObject) {
            return ((UserObject) object).getUserId();
        }
        return "";
    }

    public boolean isMyself() {
        if (object == null) {
            return false;
        }
        if (object instanceof UserObject) {
            return ((UserObject) object).isMyself();
        }
        return false;
    }

    public String getAvatarPath() {
        if (object == null) {
            return "";
        }
        if (object instanceof UserObject) {
            return UserAvatarUtil.getCachedAvatar((UserObject) object);
        }
        return "";
    }

    /**
     * Codes by kind: user 3, team 7, group unit 5, local contact 1, Google contact 2, and none or
     * unknown 0.
     */
    public int getContactType() {
        if (object == null) {
            return 0;
        }
        if (object instanceof UserObject) {
            return 3;
        }
        if (object instanceof UserTeam) {
            return 7;
        }
        if (object instanceof BizGroupUnit) {
            return 5;
        }
        if (object instanceof LocalContact) {
            return 1;
        }
        if (object instanceof GoogleContact) {
            return 2;
        }
        return 0;
    }

    public String getDisplayName() {
        if (object == null) {
            return "";
        }
        if (object instanceof UserObject) {
            return UserNameUtil.getDisplayName((UserObject) object);
        }
        if (object instanceof UserTeam) {
            return ((UserTeam) object).getName();
        }
        if (object instanceof BizGroupUnit) {
            return ((BizGroupUnit) object).getName();
        }
        if (object instanceof LocalContact) {
            return ((LocalContact) object).getName();
        }
        if (object instanceof GoogleContact) {
            return ((GoogleContact) object).getName();
        }
        return object.toString();
    }

    public boolean isTeam() {
        if (object == null) {
            return false;
        }
        return object instanceof UserTeam;
    }

    /**
     * Takes the first character of the display name: an ASCII letter after uppercasing is
     * returned, e.g. 'bob' gives 'B'; a CJK ideograph in U+4E00 to U+9FA5 is mapped by
     * getChineseSortLetters; anything else, such as '7' or an empty name, gives '#'.
     */
    public String getInitials() {
        String displayName = getDisplayName();
        if (!TextUtils.isEmpty(displayName)) {
            String firstChar = displayName.substring(0, 1);
            firstChar = firstChar.toUpperCase();
            if (firstChar.matches("[A-Z]")) {
                return firstChar.toUpperCase();
            } else if (firstChar.matches("[\\u4E00-\\u9FA5]+")) {
                return UserNameUtil.getChineseSortLetters(firstChar);
            }
        }
        return "#";
    }
}
