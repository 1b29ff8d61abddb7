/*
 * Plain bean for a contact from the device, holding name, email, phone number and whether it was
 * invited. Parceler's BEAN mode serialises it through its getters and setters, and its wrapper
 * writes these four fields one by one. PhonePair pairs a phone string with an int type.
 */
package com.belrazo.binder.ui.vo;

import java.util.ArrayList;

import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class LocalContact {

    private String name;
    private String email;
    private String phoneNum;
    private boolean invited;

    public LocalContact() {
        new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public boolean isInvited() {
        return invited;
    }

    public void setInvited(boolean invited) {
        this.invited = invited;
    }

    public static class PhonePair {
        public String phone;
        public int type;
        public PhonePair(String phone, int type) {
            this.phone = phone;
            this.type = type;
        }
    }
}
