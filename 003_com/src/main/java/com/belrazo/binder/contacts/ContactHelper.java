package com.belrazo.binder.contacts;

import android.text.TextUtils;

import com.belrazo.binder.board.ClientInfoHolder;

/**
 * The 004 screens' name for ContactItem: the same list item, plus names and avatar initials of
 * binder members and meet participants.
 */
public class ContactHelper<T> extends ContactItem<T> {

    public ContactHelper(T data) {
        super(data);
    }

    /**
     * The member's display name; null for no member.
     */
    public static String getDisplayName(ClientInfoHolder member) {
        if (member == null)
            return null;
        return member.getDisplayName();
    }

    /**
     * Initials of first and last name, or of the email when both are empty; null for no member.
     */
    public static String getInitials(ClientInfoHolder member) {
        if (member == null)
            return null;
        String givenName = member.getFirstName();
        String familyName = member.getLastName();
        if (TextUtils.isEmpty(givenName) && TextUtils.isEmpty(familyName))
            return ContactItem.buildInitials(member.getEmail(), null);

        return ContactItem.buildInitials(givenName, familyName);
    }
}
