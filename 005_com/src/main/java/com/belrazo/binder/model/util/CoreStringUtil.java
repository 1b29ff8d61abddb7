package com.belrazo.binder.model.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.GroupObject;

/**
 * Builds the names and initials shown for users, meet rosters and organizations.
 */
public class CoreStringUtil {

    /**
     * True for a CJK ideograph.
     */
    public static boolean isChinese(char c) {
        return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
    }

    /**
     * First "Ann" and last "Lee" give "Ann Lee"; a last name starting with a Chinese character
     * comes first with no space. With one part empty the other is returned; with both empty the
     * name, then the email, then "".
     */
    public static String getFullName(String firstName, String lastName, String email, String name) {
        return getFullNameForSessionRoster(firstName, lastName, email, null, name);
    }

    /**
     * As getFullName, with the phone number as the last fallback after the email.
     */
    public static String getFullNameForSessionRoster(String firstName, String lastName, String email,
                                                     String phoneNum, String name) {
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            if (!TextUtils.isEmpty(name)) {
                return name.trim();
            }
            if (!TextUtils.isEmpty(email)) {
                return email.trim();
            }
            if (!TextUtils.isEmpty(phoneNum)) {
                return phoneNum.trim();
            }
            return "";
        } else if (TextUtils.isEmpty(firstName)) {
            return lastName.trim();
        } else if (TextUtils.isEmpty(lastName)) {
            return firstName.trim();
        }
        return (isChinese(lastName.charAt(0)) ? lastName + firstName : firstName + " " + lastName).trim();
    }

    /**
     * The first letters of the first two words of the organization's name, upper case ("Acme
     * Widgets Ltd" gives "AW"); "" without a name.
     */
    public static String getGroupInitials(GroupObject group) {
        if (group == null || TextUtils.isEmpty(group.getName())) {
            return "";
        }
        StringBuilder initials = new StringBuilder();
        for (String word : group.getName().trim().split("\\s+")) {
            if (!word.isEmpty()) {
                initials.appendCodePoint(word.codePointAt(0));
                if (initials.length() >= 2) {
                    break;
                }
            }
        }
        return initials.toString().toUpperCase();
    }
}
