/*
 * Connects the profile view to the shared MyProfileInteractor singleton. initialize fetches the
 * interactor. onViewCreate stores the view, pushes the current user, registers this object for
 * profile callbacks and pushes the joined units; onViewDestroy drops the view and unregisters.
 * Profile updates redraw the user info, and organization updates redraw only the org line; the
 * other callbacks do nothing.
 */
package com.belrazo.binder.ui.settings;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.MxTag;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;

import org.apache.commons.lang3.StringUtils;

public class MyProfilePresenterImpl implements MyProfileInteractor.OnMyProfileCallback, MyProfileContract.Presenter {
    private MyProfileInteractor interactor;
    /**
     * Null before onViewCreate and after onViewDestroy; the callbacks check it before drawing.
     */
    private MyProfileContract.View view;

    @Override
    public void initialize(Void data) {
        interactor = MyProfileInteractorImpl.getInstance();
    }

    @Override
    public void cleanup() {
        interactor = null;
    }

    @Override
    public void onViewCreate(MyProfileContract.View view) {
        this.view = view;
        // User info is drawn before the callback is registered, so the view shows current data
        // even if no update ever arrives.
        this.view.showUserInfo(interactor.getCurrentUser());
        interactor.addMyProfileCallback(this);
        updateUnits();
    }

    @Override
    public void onViewDestroy() {
        // The view is cleared first, so no callback can draw into a destroyed view while
        // unregistering.
        view = null;
        if (interactor != null) {
            interactor.removeMyProfileCallback(this);
        }
    }

    @Override
    public void onProfileUpdated() {
        if (view != null) {
            view.showUserInfo(interactor.getCurrentUser());
        }
    }

    @Override
    public void onEmailVerified() {

    }

    @Override
    public void onUserOrgUpdated() {
        updateOrgName();
    }

    public void onTagUpdated(MxTag mxTag) {

    }

    @Override
    public void onMeetRoomUpdated(BinderObject newRoom) {

    }

    @Override
    public void onUserUpgrading() {

    }

    @Override
    public void onUserUpgradeCompleted() {

    }

    @Override
    public void onOrgUpToDate() {
        updateOrgName();
    }

    private void updateUnits() {
        UserObject me = interactor.getCurrentUser();
        if (me == null || view == null) {
            return;
        }
        // Units are joined with ", ", so ["North", "East"] becomes "North, East". A null list
        // joins to null, which showUnits ignores.
        view.showUnits(StringUtils.join(me.getUnits(), ", "));
    }

    private void updateOrgName() {
        if (view != null) {
            // The user is taken straight from the singleton, not from the interactor field, so
            // this still works after cleanup has nulled that field.
            view.setOrgName(MyProfileInteractorImpl.getInstance().getCurrentUser());
        }
    }

    @Override
    public void onUserLoading() {
    }

    @Override
    public void onUserLoadCompleted() {
    }
}
