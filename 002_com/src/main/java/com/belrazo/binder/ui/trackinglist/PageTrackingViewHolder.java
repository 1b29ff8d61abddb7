package com.belrazo.binder.ui.trackinglist;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flow.FlowDetailsAdapter;
import com.belrazo.binder.ui.flow.page.PageFlowViewHolder;

class PageTrackingViewHolder extends ViewHolder<PageFlowViewHolder>
        implements PageFlowViewHolder.OnPageFlowItemListener {

    private final Context context;
    private TrackingListAdapter trackingListAdapter;

    PageTrackingViewHolder(TrackingListAdapter adapter,
                           Context context,
                           View itemView,
                           FlowDetailsAdapter detailsAdapter) {
        // The same detail layout as the file rows is inflated into the stub, and the page holder
        // is then built on it.
        super(adapter, itemView, R.layout.partial_file_details, detailsAdapter);
        this.context = context;
        this.trackingListAdapter = adapter;

        detailsHolder = new PageFlowViewHolder(context, detailLayout, null, null, true);
        detailsHolder.setOnPageFlowItemListener(this);
    }

    @Override
    public void onThumbnailClick(View view, BinderFlow flow, BinderPage baseObject) {
        if (flow != null) {
            BinderObject binder = new BinderObject();
            binder.setObjectId(flow.getBinderId());
            // Navigation gets a new page that carries only the page id and the flow's binder id;
            // baseObject must be non-null whenever flow is.
            BinderPage page = new BinderPage();
            page.setId(baseObject.getId());
            page.setObjectId(flow.getBinderId());
            Navigator.navigateToPageView(context, binder, page);
        }
    }

    @Override
    public void onSwitchCheckedChange(CompoundButton buttonView, boolean isChecked) {
    }

    @Override
    public void onBindViewHolder(int position) {
        super.onBindViewHolder(position);
        UserFlow userFlow = trackingListAdapter.getItem(position);
        if (userFlow != null) {
            BinderFlow binderFlow = userFlow.getFlow();
            detailsHolder.setFlow(binderFlow);
            // The cast assumes that every flow routed to this holder has a BinderPage base object;
            // any other type throws ClassCastException.
            detailsHolder.setBaseObject((BinderPage) binderFlow.getBaseObject());
            detailsHolder.onBindViewHolder(position);
        }
    }
}
