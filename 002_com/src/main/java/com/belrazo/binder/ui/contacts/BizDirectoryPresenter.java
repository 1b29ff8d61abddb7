package com.belrazo.binder.ui.contacts;

import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.vo.ContactInfo;

/**
 * Presenter of the biz directory screen: what BizDirectoryFragment asks of it.
 */
public interface BizDirectoryPresenter extends MvpPresenter<BizDirectoryView, Void> {

    void clearSearchText();

    void searchUnitsAndUserByKeywords(String keywords);

    void loadMore(String keywords);

    void onBackBtnPressed();

    void notifyInviteeAdded(ContactInfo item);

    void notifyInviteeRemoved(ContactInfo item);

    void getSubLevelData(ContactInfo<?> item);

    void makeCall(ContactInfo item);

    void setExcludePendingMember(boolean excludePendingMember);
}
