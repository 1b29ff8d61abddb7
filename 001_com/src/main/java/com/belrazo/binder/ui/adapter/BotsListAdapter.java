/*
 * Renders business group members as people-list rows with an avatar, a name, a subtitle and an
 * optional selection checkbox. bindView resets each optional view's visibility on every call
 * because rows are recycled. chatWithBot, set through setChatWithBot, decides whether the checkbox
 * shows, and a new value applies to rows bound afterwards.
 */
package com.belrazo.binder.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.ui.base.FilterableArrayAdapter;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

public class BotsListAdapter extends FilterableArrayAdapter<BizGroupMember> {
    /**
     * When true, rows hide their checkbox; it is false by default, so selection is shown.
     */
    private boolean chatWithBot = false;
    /**
     * Caches the row's child views once in newView so bindView reads them from the tag instead of
     * looking them up again.
     */
    private class BotsListViewHolder {
        TextView catalogTv;
        TextView titleTv;
        TextView subtitleTv;
        MXAvatarImageView avatarView;
        ImageButton callButton;
        CheckBox checkBox;
        TextView statusTv;
    }

    public BotsListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        BizGroupMember bizMember = super.getItem(position);
        BotsListViewHolder viewHolder = (BotsListViewHolder) view.getTag();
        // The catalog header, call button and status label are part of the shared row layout and
        // are always hidden here.
        viewHolder.catalogTv.setVisibility(View.GONE);
        viewHolder.titleTv.setText(bizMember.getName());
        viewHolder.avatarView.setShapeType(MXAvatarImageView.SHAPE_CIRCLE);
        viewHolder.avatarView.setAvatarPicture2x(bizMember.getPicture2x(), UserNameUtil.getInitials(bizMember));
        viewHolder.callButton.setVisibility(View.GONE);
        if(chatWithBot) {
            viewHolder.checkBox.setVisibility(View.GONE);
        } else {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
        }
        // The checked state is applied even when the checkbox is hidden, so it still matches the
        // member if the box is shown later.
        viewHolder.checkBox.setChecked(bizMember.isChecked());
        viewHolder.statusTv.setVisibility(View.GONE);
        // Show organization and/or title, otherwise email.
        String subtitle = null;
        String organization = bizMember.getOrgName();
        String title = bizMember.getJobTitle();
        if (!TextUtils.isEmpty(organization) && !TextUtils.isEmpty(title)) {
            // For example, organization "Sales" with title "Manager" gives "Sales | Manager"; with
            // neither, the email is used, and an empty email hides the subtitle.
            subtitle = String.format("%s | %s", organization, title);
        } else if (!TextUtils.isEmpty(organization)){
            subtitle = organization;
        } else if (!TextUtils.isEmpty(title)){
            subtitle = title;
        } else {
            subtitle = bizMember.getEmail();
        }
        if (!TextUtils.isEmpty(subtitle)) {
            viewHolder.subtitleTv.setVisibility(View.VISIBLE);
            viewHolder.subtitleTv.setText(subtitle);
        } else {
            viewHolder.subtitleTv.setVisibility(View.GONE);
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resource) {
        BotsListViewHolder viewHolder = new BotsListViewHolder();
        // The same people_list_item layout serves every row, so this adapter needs only one view
        // type.
        View view = LayoutInflater.from(context).inflate(R.layout.people_list_item, null);

        viewHolder.catalogTv = (TextView) view.findViewById(R.id.catalog);
        viewHolder.titleTv = (TextView) view.findViewById(R.id.tv_title);
        viewHolder.subtitleTv = (TextView) view.findViewById(R.id.tv_subtitle);
        viewHolder.avatarView = (MXAvatarImageView) view.findViewById(R.id.user_avatar);
        viewHolder.callButton = (ImageButton) view.findViewById(R.id.btn_call);
        viewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        viewHolder.statusTv = (TextView) view.findViewById(R.id.tv_status);
        // The status text is set once here, but bindView always hides the label.
        viewHolder.statusTv.setText(R.string.Pending);

        // Registers the new row with ImageRecycler together with this adapter before the holder is
        // attached.
        ImageRecycler.addAdapterView(this, view);
        view.setTag(viewHolder);

        return view;
    }

    /**
     * Affects rows as they are next bound; rows already drawn keep their old checkbox visibility
     * until they are bound again.
     */
    public void setChatWithBot(boolean chatWithBot) {
        this.chatWithBot = chatWithBot;
    }
}
