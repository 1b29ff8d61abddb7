/*
 * Loads the checklist templates of a flow for the existing-checklist screen and broadcasts the
 * user's choice. initialize registers on the event bus and binds a flow interactor, onViewCreate
 * subscribes to the templates and pushes each delivered list to the view, and cleanup releases the
 * interactor and unregisters. A selected template is posted on the bus as a
 * checklist-template-select event.
 */
package com.belrazo.binder.ui.flow;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.ChecklistTemplate;
import com.belrazo.binder.model.interactor.BinderFlowInteractor;
import com.belrazo.binder.model.interactor.BinderFlowInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;

import java.util.List;

public class ExistChecklistPresenterImpl extends MvpPresenterBase<ExistChecklistView, BinderFlow> implements ExistChecklistPresenter {

    private BinderFlowInteractor interactor;
    BinderFlow flow;

    /**
     * The only place the interactor is built; overriding this method changes the implementation
     * used.
     */
    BinderFlowInteractor createInteractor() {
        return new BinderFlowInteractorImpl();
    }

    @Override
    public void initialize(BinderFlow flow) {
        BusProvider.getInstance().register(this);
        // Bus registration happens even for a null flow, but then no interactor is created, so
        // onViewCreate needs initialize to have received a flow.
        if (flow == null) {
            return;
        }
        this.flow = flow;
        interactor = createInteractor();
        interactor.init(this.flow, null, null, null, null);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onViewCreate(ExistChecklistView view) {
        super.onViewCreate(view);
        mView = view;
        interactor.subscribeChecklistTemplates(new Interactor.Callback<List<ChecklistTemplate>>() {
            @Override
            public void onCompleted(List<ChecklistTemplate> list) {
                if (mView != null) {
                    mView.setListData(list);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    @Override
    public void onViewDestroy() {
        super.onViewDestroy();
    }

    @Override
    public void onTemplateSelect(ChecklistTemplate template) {
        // The template travels as the event source to whichever bus subscriber handles this
        // action.
        ActionEvent event = new ActionEvent(template, ActionEvent.ACTION_CHECKLIST_TEMPLATE_SELECT);
        BusProvider.getInstance().post(event);
    }

}
