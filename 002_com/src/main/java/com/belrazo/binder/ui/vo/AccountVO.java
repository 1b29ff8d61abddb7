/*
 * Parcelable view object for an Account. fromAccount copies the account's object id into objectId
 * and its id into itemId, while toAccount rebuilds an Account from objectId alone, so itemId is
 * lost on the way back.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Account;

import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class AccountVO extends EntityVO {
    public final static String NAME = "AccountVO";

    public static AccountVO fromAccount(Account account) {
        AccountVO vo = new AccountVO();
        vo.copyFrom(account);
        return vo;
    }

    public void copyFrom(Account account) {
        setObjectId(account.getObjectId());
        setItemId(account.getId());
    }

    public Account toAccount() {
        return new Account(getObjectId());
    }
}
