package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

/**
 * A VO of a UserContact (a contact of the user) handed on between screens.
 */
@Parcel(Parcel.Serialization.BEAN)
public class UserContactVO extends EntityVO {

    public UserContactVO() {
    }
}
