/*
 * Holds a binder transaction's object id and id as a Parceler bean, and converts to and from the
 * BinderTransaction entity.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderTransaction;

import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class BinderTransactionVO extends EntityVO {

    public static final String KEY = "BinderTransactionVO";

    public BinderTransactionVO() {
    }

    public void copyFrom(BinderTransaction source) {
        this.setObjectId(source.getObjectId());
        this.setItemId(source.getId());
    }

    public BinderTransaction toBinderTransaction() {
        // fromBinder takes the object id as its first argument and the item id as its second.
        return BinderTransaction.fromBinder(getObjectId(), getItemId());
    }

}
