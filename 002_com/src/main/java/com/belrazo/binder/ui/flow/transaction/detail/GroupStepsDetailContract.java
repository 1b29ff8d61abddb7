/*
 * Defines the presenter and view pair for a screen that shows one group step of a transaction. The
 * view renders the group's index, name and required count, a progress state or a declined or
 * canceled label, and the step list. The presenter takes no initial data (Void).
 */
package com.belrazo.binder.ui.flow.transaction.detail;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.base.MvpView;

import java.util.Collection;

interface GroupStepsDetailContract {

    interface Presenter extends MvpPresenter<View, Void> {
    }

    interface View extends MvpView {
        void showIndexAndName(int index, String name, int minimumRequired, int total);

        void showStartedProgress(int approved, int minimum);

        void showNotStartedProgress(int minimum, boolean involved);

        void showFinishedProgress(int minimum, boolean involved);

        void showDeclinedLabel(boolean involved);

        void showCanceledLabel(boolean involved);

        void showSteps(Collection<BinderTransaction.Step> steps);

        void close();
    }

}
