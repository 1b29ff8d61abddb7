/*
 * Binds one tracking-list row holding a text comment and shows it through an embedded
 * TextMessageViewHolder, limited to two lines with the end truncated. The holder serves as both
 * the button listener and the root-click listener of that detail holder. A tap on the root view is
 * routed to the base's item click at the row's current position.
 */
package com.belrazo.binder.ui.trackinglist;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.binder.ui.flow.FlowDetailsAdapter;
import com.belrazo.binder.ui.flow.textmessage.TextMessageViewHolder;

class TrackingTextMessageHolder extends ViewHolder<TextMessageViewHolder> implements
        TextMessageViewHolder.OnMxButtonListener, TextMessageViewHolder.OnRootViewClickListener {

    TrackingTextMessageHolder(TrackingListAdapter trackingAdapter, final Context context, final View itemView, FlowDetailsAdapter adapter) {
        super(trackingAdapter, itemView, R.layout.partial_text_message_details, adapter);
        // Built once with this holder passed for both listener slots, so both callbacks below are
        // reached from the detail holder.
        detailsHolder = new TextMessageViewHolder(context, detailLayout, null, this, this, null, true);
    }

    @Override
    public void onBindViewHolder(int position) {
        super.onBindViewHolder(position);
        UserFlow userFlow = adapter.getItem(position);
        if (userFlow != null) {
            BinderFlow flow = userFlow.getFlow();
            detailsHolder.setFlow(flow);
            detailsHolder.setBaseObject((BinderComment) flow.getBaseObject());
            // Reapplied on every bind, before detailsHolder.onBindViewHolder runs. A non-null item
            // must carry a BinderComment as its flow's base object, or the cast throws.
            detailsHolder.setMaxLines(2);
            detailsHolder.setTruncateAt(TextUtils.TruncateAt.END);
            detailsHolder.onBindViewHolder(position);
        }
    }

    @Override
    public void onMxButtonClick(View view) {

    }

    @Override
    public void onRootViewClick(View view) {
        // The position is read when the click happens rather than captured during bind.
        onItemClick(view, getAdapterPosition());
    }
}
