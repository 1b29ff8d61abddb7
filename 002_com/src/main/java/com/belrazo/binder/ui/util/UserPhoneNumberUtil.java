package com.belrazo.binder.ui.util;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.vo.ContactInfo;

/**
 * Util for get the phone format of user
 */
public final class UserPhoneNumberUtil {
    private UserPhoneNumberUtil() {
    }



    /**
     * Get the display phone number of the specified user.
     *
     * @param user a {@link UserObject} object
     * @return the user's phone number, in international format when it is a valid number
     */
    public static String getDisplayPhoneNumber(@NonNull UserObject user) {
        // Null or empty input is returned unchanged.
        String phoneNum = user.getPhoneNum();
        if (TextUtils.isEmpty(phoneNum)) {
            // Do nothing here
        } else {
            // Format the phone number
            phoneNum = formatInternational(phoneNum);
        }
        return phoneNum;
    }

    /**
     * Reads the separate display phone field instead of the primary phone number.
     */
    public static String getFISDisplayPhoneNumber(@NonNull UserObject user) {
        String displayPhoneNum = user.getDisplayPhoneNum();
        if (TextUtils.isEmpty(displayPhoneNum)) {
            // Do nothing here
        } else {
            displayPhoneNum = formatInternational(displayPhoneNum);
        }
        return displayPhoneNum;
    }

    /**
     * Get the display phone number of the specified contact.
     * @param info a {@link ContactInfo} object
     * @return the contact's phone number, in international format when it is a valid number
     */
    public static String getDisplayPhoneNumber(@NonNull ContactInfo info) {
        String phoneNum = info.getPhoneNum();
        if (TextUtils.isEmpty(phoneNum)) {
            // Do nothing here
        } else {
            // Format the phone number
            phoneNum = formatInternational(phoneNum);
        }
        return phoneNum;
    }

    /**
     * Returns the input unchanged when it cannot be parsed or is not a valid number. The format
     * call only runs for valid numbers.
     */
    public static String formatInternational(@NonNull String phoneNum) {
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // With no default region, only numbers written with a leading '+' and a country code
            // can parse. Others throw and fall through to the unchanged return.
            Phonenumber.PhoneNumber phoneNumberProto = phoneUtil.parse(phoneNum, null);
            if (phoneUtil.isValidNumber(phoneNumberProto)) {
                // The international format keeps the '+' and country code and adds the standard
                // spacing for that region.
                return phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            }
        } catch (Exception ex) {
            // Do nothing here
        }
        return phoneNum;
    }
}
