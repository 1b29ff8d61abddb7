/*
 * Binds one tracking-list row whose flow carries a file. The inherited base binds the row first,
 * then the embedded FileFlowViewHolder, built inside the base's detailLayout, is given the flow
 * and its file and bound at the same position. The holder registers itself as that detail holder's
 * listener. A thumbnail tap comes back here and opens the page view for the file within its
 * binder, while switch changes are received and ignored.
 */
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

class TrackingFileHolder extends ViewHolder<FileFlowViewHolder> implements FileFlowViewHolder.OnFileFlowItemListener {

    private final Context context;

    /**
     * Kept as the concrete TrackingListAdapter so getItem can be called in onBindViewHolder; the
     * same instance is also passed to the base constructor.
     */
    private TrackingListAdapter trackingAdapter;

    TrackingFileHolder(TrackingListAdapter trackingAdapter, final Context context, final View itemView, FlowDetailsAdapter adapter) {
        super(trackingAdapter, itemView, R.layout.partial_file_details, adapter);
        this.context = context;
        this.trackingAdapter = trackingAdapter;
        // The detail holder is created once per row holder and must exist before the listener is
        // registered on it.
        detailsHolder = new FileFlowViewHolder(context, detailLayout, null, null, true);
        detailsHolder.setOnFileFlowItemListener(this);
    }

    @Override
    public void onBindViewHolder(int position) {
        super.onBindViewHolder(position);
        // A non-null item must have a non-null flow whose base object is a BinderFile, or the cast
        // throws ClassCastException. A null item skips the detail bind and leaves the previous
        // content in place.
        UserFlow uFlow = trackingAdapter.getItem(position);
        if (uFlow != null) {
            BinderFlow flow = uFlow.getFlow();
            detailsHolder.setFlow(flow);
            detailsHolder.setBaseObject((BinderFile) flow.getBaseObject());
            detailsHolder.onBindViewHolder(position);
        }
    }

    @Override
    public void onThumbnailClick(View view, BinderFlow flow, BinderFile file) {
        if (flow != null) {
            // Only ids travel to Navigator: the binder and the file both carry the flow's binder
            // id, and the file also carries the tapped file's id. A null flow makes the tap do
            // nothing.
            BinderObject binder = new BinderObject();
            binder.setObjectId(flow.getBinderId());

            BinderFile binderFile = new BinderFile();
            binderFile.setId(file.getId());
            binderFile.setObjectId(flow.getBinderId());

            Navigator.navigateToPageView(context, binder, binderFile);
        }
    }

    @Override
    public void onSwitchCheckedChange(CompoundButton buttonView, boolean isChecked) {
    }
}
