package com.belrazo.binder.ui.trackinglist;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flow.FlowDetailsAdapter;
import com.belrazo.binder.ui.flow.file.FileFlowViewHolder;

class FileTrackingViewHolder extends ViewHolder<FileFlowViewHolder>
        implements FileFlowViewHolder.OnFileFlowItemListener {

    private final Context context;
    private TrackingListAdapter trackingListAdapter;

    FileTrackingViewHolder(TrackingListAdapter adapter,
                           Context context, View itemView, FlowDetailsAdapter detailsAdapter) {
        super(adapter, itemView, R.layout.partial_file_details, detailsAdapter);
        this.context = context;
        this.trackingListAdapter = adapter;

        // The nested holder is built on the detail layout that the base constructor just inflated
        // from its stub, and this holder receives its thumbnail and switch callbacks.
        detailsHolder = new FileFlowViewHolder(context, detailLayout, null, null, true);
        detailsHolder.setOnFileFlowItemListener(this);
    }

    @Override
    public void onBindViewHolder(int position) {
        super.onBindViewHolder(position);
        UserFlow userFlow = trackingListAdapter.getItem(position);
        if (userFlow != null) {
            BinderFlow binderFlow = userFlow.getFlow();
            detailsHolder.setFlow(binderFlow);
            // The cast assumes that every flow routed to this holder has a BinderFile base object;
            // any other type throws ClassCastException here.
            detailsHolder.setBaseObject((BinderFile) binderFlow.getBaseObject());
            detailsHolder.onBindViewHolder(position);
        }
    }

    @Override
    public void onThumbnailClick(View view, BinderFlow flow, BinderFile baseObject) {
        if (flow != null) {
            BinderObject binder = new BinderObject();
            binder.setObjectId(flow.getBinderId());
            // Navigation gets a new file that carries only the file id and the flow's binder id,
            // not the shown object; baseObject must be non-null whenever flow is.
            BinderFile file = new BinderFile();
            file.setId(baseObject.getId());
            file.setObjectId(flow.getBinderId());
            Navigator.navigateToPageView(context, binder, file);
        }
    }

    @Override
    public void onSwitchCheckedChange(CompoundButton buttonView, boolean isChecked) {
    }
}
