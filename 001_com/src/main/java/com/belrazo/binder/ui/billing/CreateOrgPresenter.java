package com.belrazo.binder.ui.billing;

import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

/**
 * Presenter of the create org screen: what CreateOrgFragment asks of it.
 */
public interface CreateOrgPresenter extends MvpPresenter<CreateOrgView, Void> {

    void createOrg(String orgName, List<ContactInfo<?>> invitees);
}
