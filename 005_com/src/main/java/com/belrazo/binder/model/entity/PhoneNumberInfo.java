package com.belrazo.binder.model.entity;

/**
 * A dial-in number of a meet's telephone conference: the number, its location and whether it is
 * the default one.
 */
public class PhoneNumberInfo {
    public String number;
    public String location;
    public boolean is_default;

    public void setNumber(String number) {
        this.number = number;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setIs_default(boolean is_default) {
        this.is_default = is_default;
    }
}
