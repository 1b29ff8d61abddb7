/*
 * Links one binder load to an in-binder search for BindersResultPresenterImpl. When the load
 * succeeds, it searches that binder with the presenter's current keyword and hands the results to
 * a BinderSearchResultCallback built around this object. Every other binder event, including load
 * failures, is ignored, so a failed load produces no view callback.
 */
package com.belrazo.binder.ui.search.global;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;

import java.util.List;

class InBinderLoadCallback implements BinderInteractor.OnBinderCallback {
    /**
     * BinderSearchResultCallback reads both fields to reach the presenter's view and to tag
     * results with this binder.
     */
    final BindersResultPresenterImpl presenter;
    final UserBinder binder;

    InBinderLoadCallback(BindersResultPresenterImpl presenter, UserBinder binder) {
        this.presenter = presenter;
        this.binder = binder;
    }

    @Override
    public void onBinderLoadSuccess(boolean hasMore) {
        // The keyword is read when the load finishes, not when searchInBinder was called. A
        // search() that runs in between therefore changes what is searched.
        presenter.binderSearchInteractor.search(presenter.keyword, binder, new BinderSearchResultCallback(this));
    }

    @Override
    public void onBinderLoadFailed(int errCode, String errMessage) {

    }

    @Override
    public void onBinderUpToDate() {

    }

    @Override
    public void onBinderUpToDateFailed(int errCode, String errMessage) {

    }

    @Override
    public void onBinderMembersCreated(List<BinderMember> members) {

    }

    @Override
    public void onBinderMembersUpdated(List<BinderMember> members) {

    }

    @Override
    public void onBinderMembersDeleted(List<BinderMember> members) {

    }

    @Override
    public void onBinderThumbnailUpdated() {

    }

    @Override
    public void onBinderUpdated() {

    }

    @Override
    public void onBinderDeleted() {

    }

    @Override
    public void onBinderMemberTyping(BinderMember member, long typingUntil) {

    }

    @Override
    public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {

    }

    @Override
    public void onBinderLoadError(int errCode, String errMessage) {

    }
}
