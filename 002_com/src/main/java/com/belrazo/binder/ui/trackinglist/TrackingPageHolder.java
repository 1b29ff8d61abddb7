/*
 * Binds one tracking-list row whose flow carries a page, using the same pattern as the file row
 * with a PageFlowViewHolder as the embedded detail holder. The base binds the row, then the detail
 * holder receives the flow and its BinderPage and is bound at the same position. The holder is
 * also the detail holder's listener. A thumbnail tap opens the page view for that page inside its
 * binder, and switch changes are ignored.
 */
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

class TrackingPageHolder extends ViewHolder<PageFlowViewHolder> implements PageFlowViewHolder.OnPageFlowItemListener {

    private final Context context;

    private TrackingListAdapter trackingAdapter;

    TrackingPageHolder(TrackingListAdapter trackingAdapter, final Context context, final View itemView, FlowDetailsAdapter adapter) {
        // The same detail layout resource as the file row; only the detail holder type built into
        // detailLayout differs.
        super(trackingAdapter, itemView, R.layout.partial_file_details, adapter);
        this.context = context;
        this.trackingAdapter = trackingAdapter;
        // Created once here and wired to this holder before any bind happens.
        detailsHolder = new PageFlowViewHolder(context, detailLayout, null, null, true);
        detailsHolder.setOnPageFlowItemListener(this);
    }

    @Override
    public void onThumbnailClick(View view, BinderFlow flow, BinderPage page) {
        if (flow != null) {
            BinderObject binder = new BinderObject();
            binder.setObjectId(flow.getBinderId());

            // A fresh BinderPage is built holding only the tapped page's id and the flow's binder
            // id, and the BinderObject holds that same binder id. A null flow means nothing is
            // opened.
            BinderPage binderPage = new BinderPage();
            binderPage.setId(page.getId());
            binderPage.setObjectId(flow.getBinderId());

            Navigator.navigateToPageView(context, binder, binderPage);
        }
    }

    @Override
    public void onBindViewHolder(int position) {
        super.onBindViewHolder(position);
        // A non-null item needs a flow whose base object is a BinderPage, or the cast throws. When
        // the item is null the detail holder is not rebound and keeps its old content.
        UserFlow uFlow = trackingAdapter.getItem(position);
        if (uFlow != null) {
            BinderFlow flow = uFlow.getFlow();
            detailsHolder.setFlow(flow);
            detailsHolder.setBaseObject((BinderPage) flow.getBaseObject());
            detailsHolder.onBindViewHolder(position);
        }
    }

    @Override
    public void onSwitchCheckedChange(CompoundButton buttonView, boolean isChecked) {
    }
}
