/*
 * Binds one tracking-list row whose flow carries a position comment. The flow and its
 * BinderPositionComment are passed to an embedded PositionFlowViewHolder built inside the base's
 * detailLayout. Unlike the file and page rows, this holder registers no listener of its own on the
 * detail holder.
 */
package com.belrazo.binder.ui.trackinglist;

import android.content.Context;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.binder.ui.flow.FlowDetailsAdapter;
import com.belrazo.binder.ui.flow.position.PositionFlowViewHolder;

class TrackingPositionHolder extends ViewHolder<PositionFlowViewHolder>{

    private final FlowDetailsAdapter.FlowDetailsAdapterNotification callback;

    private TrackingListAdapter trackingAdapter;

    TrackingPositionHolder(TrackingListAdapter trackingAdapter, final Context context, final View itemView, FlowDetailsAdapter adapter, FlowDetailsAdapter.FlowDetailsAdapterNotification callback) {
        super(trackingAdapter, itemView, R.layout.layout_position_details, adapter);
        this.trackingAdapter = trackingAdapter;
        // Built once per row holder, so every later bind reuses it.
        detailsHolder = new PositionFlowViewHolder(context, detailLayout, null, true);
        // Set only here, so the setting carries over to every later bind of this row.
        detailsHolder.setShowBg(false);
        this.callback = callback;
    }

    @Override
    public void onBindViewHolder(int position) {
        super.onBindViewHolder(position);
        // A non-null item must hold a flow whose base object is a BinderPositionComment, or the
        // cast fails. A null item skips the detail bind and leaves the old content.
        UserFlow uFlow = trackingAdapter.getItem(position);
        if (uFlow != null) {
            BinderFlow flow = uFlow.getFlow();
            detailsHolder.setFlow(flow);
            detailsHolder.setBaseObject((BinderPositionComment) flow.getBaseObject());
            detailsHolder.onBindViewHolder(position);
        }
    }
}
