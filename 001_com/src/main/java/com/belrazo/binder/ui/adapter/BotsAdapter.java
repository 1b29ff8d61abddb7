/*
 * Lists bot members in rows, with one shared placeholder member standing for an "add bot" row.
 * Both the view type and the layout are chosen by comparing an item to that placeholder by
 * reference. This keeps newView and bindView in agreement about which ViewHolder fields exist for
 * a row.
 */
package com.belrazo.binder.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

public class BotsAdapter extends EnhancedArrayAdapter<BinderMember> {

    /**
     * Identified by reference only: this exact object must be in the list to show the add row, and
     * another BinderMember with the same contents does not qualify.
     */
    public static final BinderMember mock_add;

    static {
        mock_add = new BinderMember();
    }

    public static class ViewHolder {
        public MXAvatarImageView mIconIv;
        public TextView mBotNameTv;
        public TextView mAddBotTv;
        public View mDivideLineView;
        public BinderMember mUserTag;
    }

    public BotsAdapter(Context context) {
        super(context);
    }

    public int getItemPosition(BinderMember bot) {
        // Returns -1 when the bot is absent; matching follows BinderMember.equals, unlike the
        // reference check used for mock_add.
        return mObjects.indexOf(bot);
    }

    @Override
    public int getViewTypeCount() {
        // Two types, 1 for the add row and 0 for bot rows, so a recycled view is only reused for a
        // row of the same kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) == mock_add ? 1 : 0;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        BinderMember botMember = getItem(position);
        holder.mUserTag = botMember;

        // The add-row holder only has mAddBotTv set, so the bot-row fields must not be touched on
        // this branch.
        if (botMember == mock_add) {
            holder.mAddBotTv.setText(R.string.add_bot);
        } else {
            holder.mIconIv.setBorderWidth(2);
            holder.mIconIv.setAvatarPicture2x(botMember.getPicture2x(), UserNameUtil.getInitials(botMember.getName(), ""));
            if (botMember.isDisabled()) {
                // Alpha is set on both branches because recycled rows keep the previous item's
                // values.
                holder.mIconIv.setAlpha(0.2F);
                holder.mBotNameTv.setAlpha(0.2F);
                holder.mBotNameTv.setText(String.format(context.getResources().getString(R.string.disabled), botMember.getName()));
            } else {
                holder.mIconIv.setAlpha(1.0F);
                holder.mBotNameTv.setAlpha(1.0F);
                holder.mBotNameTv.setText(botMember.getName());
            }
            // The divider is hidden under the last row, whose index is getCount() - 1; for
            // example, with 3 items, row 2 has no divider.
            if (position == getCount() - 1) {
                holder.mDivideLineView.setVisibility(View.GONE);
            } else {
                holder.mDivideLineView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resource) {
        ViewHolder holder = new ViewHolder();
        View view;
        BinderMember user = getItem(position);
        if (user == mock_add) {
            // The holder is stored as the view tag so bindView can read the fields set here.
            view = View.inflate(context, R.layout.row_invited_members_action_bar, null);
            holder.mAddBotTv = (TextView) view.findViewById(R.id.tv_title);
            view.setTag(holder);
        } else {
            view = View.inflate(context, R.layout.row_bot_members_for_settings, null);
            holder.mIconIv = (MXAvatarImageView) view.findViewById(R.id.iv_bot_avatar);
            holder.mBotNameTv = (TextView) view.findViewById(R.id.tv_bot_name);
            holder.mDivideLineView = (View) view.findViewById(R.id.view_divide_line);
            view.setTag(holder);
        }
        return view;
    }
}
