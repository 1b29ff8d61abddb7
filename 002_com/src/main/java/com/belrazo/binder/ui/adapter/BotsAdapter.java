/*
 * List adapter for binder members (bots) that can also show an "add bot" row. A shared sentinel
 * member, mock_add, marks that row and is matched by identity, not equality. The sentinel gets
 * view type 1 and its own layout, while every real member gets type 0. Because of this split, a
 * recycled view always carries the ViewHolder fields that bindView expects for its row. newView
 * inflates the layout and fills the holder, and bindView then sets the text, avatar and alpha.
 */
package com.belrazo.binder.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;

public class BotsAdapter extends EnhancedArrayAdapter<BinderMember> {

    /**
     * Sentinel item: putting this exact object in the list produces the "add bot" row.
     */
    public static final BinderMember mock_add = new BinderMember();

    public BotsAdapter(Context context) {
        super(context);
    }

    public int getItemPosition(BinderMember binderMember) {
        // indexOf matches with BinderMember.equals and returns -1 when the member is not in the
        // list.
        return mObjects.indexOf(binderMember);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The identity check keeps a real member that happens to equal the sentinel from becoming
        // the add row.
        return getItem(position) == mock_add ? 1 : 0;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        ViewHolder holder = (ViewHolder) view.getTag();
        BinderMember member = getItem(position);
        holder.mUserTag = member;
        if (member == mock_add) {
            // Add rows only set their title; their holder has no icon, name or divider views, so
            // those fields are never touched here.
            holder.mAddBotTv.setText(R.string.add_bot);
        } else {
            holder.mIconIv.setBorderWidth(2);
            holder.mIconIv.setAvatarPicture2x(UserAvatarUtil.getCachedAvatar2x(member), UserNameUtil.getInitials(member.getName(), ""));
            if (member.isDisabled()) {
                // Disabled members are dimmed to 20% opacity and their name is passed through the
                // "disabled" format string.
                holder.mIconIv.setAlpha(0.2f);
                holder.mBotNameTv.setAlpha(0.2f);
                String name = member.getName();
                holder.mBotNameTv.setText(String.format(context.getResources().getString(R.string.disabled), name));
            } else {
                // Opacity is reset to full here because a recycled view may still be dimmed from a
                // disabled member.
                holder.mIconIv.setAlpha(1.0f);
                holder.mBotNameTv.setAlpha(1.0f);
                holder.mBotNameTv.setText(member.getName());
            }
            // The divider is hidden only on the list's final row. If the sentinel is last, the
            // member before it keeps its divider.
            if (position == (getCount() - 1)) {
                holder.mDivideLineView.setVisibility(View.GONE);
            } else {
                holder.mDivideLineView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        View view;
        ViewHolder holder = new ViewHolder();
        if (getItem(position) == mock_add) {
            view = View.inflate(context, R.layout.row_invited_members_action_bar, null);
            holder.mAddBotTv = (TextView) view.findViewById(R.id.tv_title);
            view.setTag(holder);
        } else {
            view = View.inflate(context, R.layout.row_bot_members_for_settings, null);
            holder.mIconIv = (MXAvatarImageView) view.findViewById(R.id.iv_bot_avatar);
            holder.mBotNameTv = (TextView) view.findViewById(R.id.tv_bot_name);
            holder.mDivideLineView = view.findViewById(R.id.view_divide_line);
            view.setTag(holder);
        }
        return view;
    }

    public static class ViewHolder {
        public BinderMember mUserTag;
        public TextView mAddBotTv;
        public MXAvatarImageView mIconIv;
        public TextView mBotNameTv;
        public View mDivideLineView;
    }
}
