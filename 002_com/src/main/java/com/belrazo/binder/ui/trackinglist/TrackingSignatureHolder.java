/*
 * Binds one tracking-list row whose flow is a signature request and turns the sign and decline
 * buttons of its embedded SignFlowViewHolder into notifications. The holder passes itself to that
 * detail holder as its signature listener. Each button tap looks up the UserFlow at the row's
 * adapter position and sends it, with the matching notification type, to the callback given at
 * construction.
 */
package com.belrazo.binder.ui.trackinglist;

import android.content.Context;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.binder.ui.flow.FlowDetailsAdapter;
import com.belrazo.binder.ui.flow.sign.SignFlowViewHolder;

class TrackingSignatureHolder extends ViewHolder<SignFlowViewHolder> implements SignFlowViewHolder.OnSignatureFlowListener {
    /**
     * May be null, in which case both button handlers do nothing.
     */
    private final FlowDetailsAdapter.FlowDetailsAdapterNotification callback;

    TrackingSignatureHolder(TrackingListAdapter trackingAdapter, final Context context, final View itemView, FlowDetailsAdapter adapter, FlowDetailsAdapter.FlowDetailsAdapterNotification callback) {
        super(trackingAdapter, itemView, R.layout.partial_signature_details, adapter);
        detailsHolder = new SignFlowViewHolder(context, detailLayout, null, this, true);
        this.callback = callback;
    }

    @Override
    public void onBindViewHolder(int position) {
        super.onBindViewHolder(position);
        // Reads from the inherited adapter field. A non-null item must carry a SignatureFile as
        // its flow's base object, or the cast throws.
        UserFlow uFlow = adapter.getItem(position);
        if (uFlow != null) {
            BinderFlow flow = uFlow.getFlow();
            detailsHolder.setFlow(flow);
            detailsHolder.setBaseObject((SignatureFile) flow.getBaseObject());
            detailsHolder.onBindViewHolder(position);
        }
    }

    @Override
    public void onDeclineClick(View view) {
        if (callback != null) {
            UserFlow uFlow = null;
            if (adapter != null) {
                // The position is read at tap time, not at bind time. If adapter is null, the
                // callback still fires, with a null flow.
                uFlow = adapter.getItem(getAdapterPosition());
            }
            callback.onItemClick(FlowDetailsAdapter.FlowDetailsAdapterNotificationType.DECLINE_SIGN, null, view, uFlow);
        }
    }

    @Override
    public void onSignClick(View view) {
        if (callback != null) {
            UserFlow uFlow = null;
            if (adapter != null) {
                uFlow = adapter.getItem(getAdapterPosition());
            }
            // Same lookup as onDeclineClick; only the notification type differs, and the second
            // argument is null in both.
            callback.onItemClick(FlowDetailsAdapter.FlowDetailsAdapterNotificationType.SIGN, null, view, uFlow);
        }
    }
}
