package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.ui.util.UserNameUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Who has read a message, and when: one row per member with the member's name and read time.
 */
public class ReadReciptsAdapter extends RecyclerView.Adapter<ReadReciptsAdapter.ReadStatusHolder> {

    static class ReadStatusHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView timeText;

        ReadStatusHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(android.R.id.text1);
            timeText = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }

    private final Context context;
    private final List<BinderInteractor.ReadStatus> readStatuses = new ArrayList<>();

    public ReadReciptsAdapter(Context context) {
        this.context = context;
    }

    public void setReadStatuses(List<BinderInteractor.ReadStatus> items) {
        readStatuses.clear();
        if (items != null) {
            readStatuses.addAll(items);
        }
    }

    public void changeDataSet() {
        notifyDataSetChanged();
    }

    /**
     * The member has read up to now: the member's row takes the new status, or a row is added.
     */
    public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {
        if (readStatus == null || readStatus.member == null) {
            return;
        }
        for (int i = 0; i < readStatuses.size(); i++) {
            BinderInteractor.ReadStatus status = readStatuses.get(i);
            if (status.member != null && TextUtils.equals(status.member.getId(), readStatus.member.getId())) {
                readStatuses.set(i, readStatus);
                notifyItemChanged(i);
                return;
            }
        }
        readStatuses.add(readStatus);
        notifyItemInserted(readStatuses.size() - 1);
    }

    @Override
    public ReadStatusHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new ReadStatusHolder(view);
    }

    @Override
    public void onBindViewHolder(ReadStatusHolder holder, int position) {
        BinderInteractor.ReadStatus status = readStatuses.get(position);
        holder.nameText.setText(status.member == null ? "" : UserNameUtil.getDisplayName(status.member));
        holder.timeText.setText(DateUtils.formatDateTime(context, status.timestamp,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
    }

    @Override
    public int getItemCount() {
        return readStatuses.size();
    }
}
