/*
 * Treats two user categories as equal when they are the same object or have equal non-empty ids; a
 * null argument or an empty id never matches.
 */
package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.UserCategory;

import org.apache.commons.lang3.StringUtils;

public class UserCategoryUtil {

    public static boolean isSameCategory(UserCategory c1, UserCategory c2) {
        if(c1 == null || c2 == null)
            return false;
        if(c1 == c2)
            return true;
        if(StringUtils.isEmpty(c1.getId()) || StringUtils.isEmpty(c2.getId()))
            return false;
        return c1.getId().equals(c2.getId());
    }
}
