/*
 * Links binder loading to flow fetching for a clip save. When the user binder has loaded, it asks
 * the presenter's binderInteractor to fetch the flow of the entity given to save, and passes along
 * a FetchFlowCallback that carries this object forward. Every other binder event, including load
 * errors and failures, has an empty handler, so a failed load ends the save silently.
 */
package com.belrazo.binder.ui.pageview.preview;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.ui.vo.VideoClipVO;

import java.util.List;

class BinderLoadCallback implements BinderInteractor.OnBinderCallback {
    /**
     * These fields are package-visible so that FetchFlowCallback can reach the presenter and the
     * clip VO.
     */
    final EntityBase entity;
    final ClipPreviewPresenterImpl presenter;

    final VideoClipVO vo;

    BinderLoadCallback(ClipPreviewPresenterImpl clipPreviewPresenter, EntityBase entityBase, VideoClipVO clipVO) {
        super();
        presenter = clipPreviewPresenter;
        entity = entityBase;
        vo = clipVO;
    }

    public void onBinderLoadError(int errorCode, String errorMessage) {
    }

    public void onBinderLoadFailed(int errorCode, String errorMessage) {
    }

    public void onBinderLoadSuccess(boolean empty) {
        // The empty flag is not consulted; the flow of the entity is fetched whenever loading
        // succeeds.
        presenter.binderInteractor.fetchFlow(entity, new FetchFlowCallback(this));
    }

    public void onBinderMembersCreated(List<BinderMember> list) {
    }

    public void onBinderMembersDeleted(List<BinderMember> list) {
    }

    public void onBinderMembersUpdated(List<BinderMember> list) {
    }

    public void onBinderThumbnailUpdated() {
    }

    public void onBinderUpToDate() {
    }

    public void onBinderUpToDateFailed(int errorCode, String errorMessage) {
    }

    public void onBinderUpdated() {
    }

    public void onBinderDeleted(){

    }

    public void onBinderMemberTyping(BinderMember member, long timeStampMills) {
    }

    public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {
    }
}
