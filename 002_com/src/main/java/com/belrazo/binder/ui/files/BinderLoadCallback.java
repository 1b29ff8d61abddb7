/*
 * Reacts to binder load and change events for the files presenter. When the load succeeds it
 * starts three follow-up fetches: owner capabilities, members and bots. Each fetch has its own
 * small callback class that holds this object to reach the presenter. Then it opens the
 * presenter's current folder. Member and binder updates refresh role-dependent views. All other
 * events are ignored.
 */
package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.interactor.BinderInteractor;

import java.util.List;

class BinderLoadCallback implements BinderInteractor.OnBinderCallback {
    final FilesPresenterImpl presenter;

    BinderLoadCallback(FilesPresenterImpl presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onBinderLoadSuccess(boolean isSuccess) {
        // cleanup nulls binderInteractor. A load result that arrives after cleanup skips the
        // follow-up fetches but still opens the folder.
        if (presenter.binderInteractor != null) {
            presenter.binderInteractor.fetchOwnerCap(new OwnerCapCallback(this));
            presenter.binderInteractor.subscribeMembers(new MembersCallback(this));
            presenter.binderInteractor.fetchBots(new BotsCallback(this));
        }
        // currentFolder is null on the first load, so this opens the binder root. Later loads
        // reopen whatever folder is on screen.
        presenter.openFolder(presenter.currentFolder);
    }

    @Override
    public void onBinderLoadFailed(int code, String message) {

    }

    @Override
    public void onBinderUpToDate() {

    }

    @Override
    public void onBinderUpToDateFailed(int errorCode, String message) {

    }

    @Override
    public void onBinderMembersCreated(List<BinderMember> members) {

    }

    @Override
    public void onBinderMembersUpdated(List<BinderMember> members) {
        if (presenter.view != null) {
            presenter.view.updateViewsAfterRoleChange();
        }
        // Inside the sign folder, a change to my own membership can change which signature files
        // apply to me, so the folder is reloaded once. The loop stops at the first such member.
        if (presenter.currentFolder != null && presenter.currentFolder.isSignFolder()) {
            for (BinderMember member : members) {
                if (member.isMyself()) {
                    presenter.reloadCurrentFolder();
                    break;
                }
            }
        }
    }

    @Override
    public void onBinderMembersDeleted(List<BinderMember> members) {

    }

    @Override
    public void onBinderLoadError(int errorCode, String message) {

    }

    @Override
    public void onBinderThumbnailUpdated() {

    }

    @Override
    public void onBinderUpdated() {
        if (presenter.view != null) {
            presenter.view.updateViewsAfterRoleChange();
        }
    }

    @Override
    public void onBinderDeleted() {

    }

    @Override
    public void onBinderMemberTyping(BinderMember member, long time) {

    }

    @Override
    public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {

    }
}
