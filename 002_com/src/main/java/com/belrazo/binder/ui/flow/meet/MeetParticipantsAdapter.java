/*
 * RecyclerView adapter that inflates the invited-member row layout for each position and hands
 * binding to its inner holder, which sets up the avatar view. The row count comes from the list
 * given to setData, so that list decides how many rows appear.
 */
package com.belrazo.binder.ui.flow.meet;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.util.List;

public class MeetParticipantsAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    private List<T> items;

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_invited_members_for_settings, parent, false);
        return new MemberViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.onBindViewHolder(position);
    }

    @Override
    public int getItemCount() {
        return getDataCount();
    }

    protected int getDataCount() {
        // A null list, as before setData is first called, counts as zero rows.
        return items != null ? items.size() : 0;
    }

    /**
     * Keeps the caller's list by reference and does not notify the RecyclerView, so the shown row
     * count changes only once the adapter is refreshed.
     */
    public void setData(List<T> data) {
        this.items = data;
    }

    class MemberViewHolder extends BaseViewHolder {
        private MXAvatarImageView avatarView;

        public MemberViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder so each bind reuses the same avatar view.
            avatarView = (MXAvatarImageView) itemView.findViewById(R.id.iv_member_avatar);
        }

        @Override
        public void onBindViewHolder(int position) {
            avatarView.setAvatarPicture(null, "PJ");
            avatarView.setBorderWidth(2);
        }

        @Override
        public void onItemClick(View view, int position) {
            // do nothing
        }
    }
}
