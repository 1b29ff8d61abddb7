/*
 * Shows the steps of one approval group as a RecyclerView list, with each row showing the
 * assignee's avatar, full name, a subtitle and an optional status icon. Rows come only from
 * setSteps, which copies the given steps into the adapter's own list, so later changes to the
 * caller's collection do not appear until setSteps is called again. Each holder looks up its four
 * views once when it is created, and binding only sets their content.
 */
package com.belrazo.binder.ui.flow.transaction.detail;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.helper.MXCoverViewHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Collection;

final class GroupStepsAdapter extends RecyclerView.Adapter<GroupStepsAdapter.StepViewHolder> {

    /**
     * The adapter's own copy of the rows; the index in this list is the adapter position.
     */
    private final ArrayList<BinderTransaction.Step> steps = new ArrayList<>();

    @NonNull
    @Override
    public StepViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.layout_transaction_group_steps_item, parent, false);
        return new StepViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StepViewHolder holder, int position) {
        BinderTransaction.Step step = steps.get(position);
        UserObject assignee = step.getAssignee();
        // The assignee must be non-null. The subtitle falls back from job title to email and then
        // to a dash, so an assignee with neither shows "-".
        String jobTitle = assignee.getJobTitle();
        if (TextUtils.isEmpty(jobTitle)) {
            jobTitle = assignee.getEmail();
            if (TextUtils.isEmpty(jobTitle)) {
                jobTitle = "-";
            }
        }
        int stepStatus = step.getStatus();

        MXCoverViewHelper.loadAvatar(holder.avatar, step.getAssignee(), false);
        holder.title.setText(UserNameUtil.getActorFullName(assignee));
        holder.subtitle.setText(jobTitle);
        // Status 20 shows the checkmark and status 30 the closemark. Every other status hides the
        // icon with INVISIBLE, which keeps its layout space. Visibility is set in every branch, so
        // a recycled holder never keeps an old icon.
        if (20 == stepStatus) {
            holder.action.setImageResource(R.drawable.ic_checkmark);
            holder.action.setVisibility(View.VISIBLE);
        } else if (30 == stepStatus) {
            holder.action.setImageResource(R.drawable.ic_closemark);
            holder.action.setVisibility(View.VISIBLE);
        } else {
            holder.action.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return steps.size();
    }

    /**
     * Replaces all rows and redraws the whole list; passing an empty collection empties it.
     */
    void setSteps(Collection<BinderTransaction.Step> st) {
        steps.clear();
        steps.addAll(st);
        notifyDataSetChanged();
    }

    static class StepViewHolder extends RecyclerView.ViewHolder {

        final MXCoverView avatar;

        final TextView title;

        final TextView subtitle;

        final ImageView action;

        StepViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.step_assignee_avatar);
            title = itemView.findViewById(R.id.step_assignee_title);
            subtitle = itemView.findViewById(R.id.step_assignee_subtitle);
            action = itemView.findViewById(R.id.step_assignee_action);
        }
    }
}
