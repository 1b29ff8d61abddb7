/*
 * Holds a group unit's object id and id as a Parceler bean, copying them from a BizGroupUnit and
 * building a new BizGroupUnit from them.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BizGroupUnit;

import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class BizGroupUnitVO extends EntityVO {

    public static final String KEY = "BizGroupUnitVO";

    public BizGroupUnitVO() {
    }

    public void copyFrom(BizGroupUnit source) {
        this.setObjectId(source.getObjectId());
        this.setItemId(source.getId());
    }

    public BizGroupUnit toBizGroupUnit() {
        // Each call returns a newly created entity that holds the VO's two ids.
        BizGroupUnit groupUnit = new BizGroupUnit();
        groupUnit.setObjectId(getObjectId());
        groupUnit.setId(getItemId());

        return groupUnit;
    }
}
