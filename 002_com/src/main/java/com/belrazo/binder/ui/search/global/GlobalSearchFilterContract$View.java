/*
 * Filter view that receives the contact list for the shared-by choice.
 */
package com.belrazo.binder.ui.search.global;

import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

public interface GlobalSearchFilterContract$View extends MvpView {
    void updateSharedBy(List<ContactInfo> list);
}
