/*
 * Declares the callbacks a flow details screen implements so it can receive list data, member and
 * bot lists, change notifications, dialogs and navigation requests. setListData supplies a full
 * feed list, while the notifyItems methods pass only the feeds that were added, updated or
 * deleted.
 */
package com.belrazo.binder.ui.flow;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * Description: View interface for Flow Details
 */
public interface FlowDetailsView extends MvpView {
    void setListData(List<BinderFeed> binderFeeds);

    void reloadBinderMembers(List<BinderMember> members);

    void reloadBots(List<Bot> bots);

    /**
     * Each of these three receives only the affected feeds, not the whole list.
     */
    void notifyItemsAdded(List<BinderFeed> feeds);

    void notifyItemsUpdated(List<BinderFeed> feeds);

    void notifyItemsDeleted(List<BinderFeed> feeds);

    void notifyChecklistUpdate();

    void navigateToBotAutoLink(String url);

    void notifyBaseObjectUpdate();

    void notifyBaseObjectDelete();

    void showLargerFileUploadAlert();

    void dismissLargerFileAlertDialog();

    void onWhiteboardCreatedSuccess(BinderFile file);

    void onClose();

    void onFlowDataReady(BinderFlow flow);

    void updateHeaderView();

    void updateViewsAfterRoleChange(boolean isOwner);

    void showBinderDeletedAlert();

    void showUploadFileErrorDialog(int errorCode, String message);

    void updateOwnerCapTags();
}
