/*
 * Contract for the co-browse presenter. It supplies the control candidates and the current
 * controller, hands control to a roster entry, provides the shared content view and receives tool
 * choices as numeric ids.
 */
package com.belrazo.binder.ui.meet;

import android.support.annotation.NonNull;
import android.view.View;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.base.MvpPresenter;

import java.util.List;

public interface CoBrowseContract$Presenter extends MvpPresenter<CoBrowseContract$View, Void> {

    @NonNull
    List<SessionRoster> getControllerCandidates();

    @NonNull
    SessionRoster getController();

    void assignControl(SessionRoster roster);

    @NonNull
    View getContentView();

    void selectTool(int id);

    boolean isPresenter();
}
