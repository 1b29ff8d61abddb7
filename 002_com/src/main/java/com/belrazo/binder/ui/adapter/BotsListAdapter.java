/*
 * Adapter that shows business-group members (bots) in the shared people_list_item layout. The
 * catalog header, call button and status label are always hidden. The checkbox is shown unless
 * chatWithBot is set, and it mirrors each bot's checked state. The subtitle is built from the
 * organisation name and job title, falling back to email, and is hidden when all of these are
 * empty.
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

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.adapter.FilterableArrayAdapter;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;

public class BotsListAdapter extends FilterableArrayAdapter<BizGroupMember> {

    private boolean chatWithBot = false;    // When set, the row checkbox is hidden.

    public BotsListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindView(final View view, final Context context, final int position) {
        BizGroupMember bot = getItem(position);
        RowHolder holder = (RowHolder) view.getTag();
        // Views are recycled, so every visibility is set on each bind rather than left at the
        // layout default.
        holder.catalogTv.setVisibility(View.GONE);
        holder.titleTv.setText(bot.getName());
        // Passes shape type 0 to the avatar view.
        holder.avatarIv.setShapeType(0);
        holder.avatarIv.setAvatarPicture2x(UserAvatarUtil.getCachedAvatar2x(bot), UserNameUtil.getInitials(bot));
        holder.callBtn.setVisibility(View.GONE);
        if (chatWithBot) {
            holder.checkBox.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
        }
        // The checked state is taken from the model on each bind, so a recycled row never shows
        // the previous bot's tick.
        holder.checkBox.setChecked(bot.isChecked());
        holder.statusTv.setVisibility(View.GONE);
        String orgName = bot.getOrgName();
        String title = bot.getJobTitle();

        // Subtitle fallback: org "Ops" with title "Bot" gives "Ops | Bot"; the org alone stays
        // "Ops"; the title alone gives "Bot"; with both empty the email is used.
        if (!TextUtils.isEmpty(orgName) && !TextUtils.isEmpty(title)) {
            orgName = String.format("%s | %s", orgName, title);
        } else if (!TextUtils.isEmpty(orgName)) {
            // orgName alone is shown as is
        } else if (!TextUtils.isEmpty(title)) {
            orgName = title;
        } else {
            orgName = bot.getEmail();
        }

        // If the email is empty too, the subtitle view is hidden instead of showing an empty line.
        if (!TextUtils.isEmpty(orgName)) {
            holder.subtitleTv.setVisibility(View.VISIBLE);
            holder.subtitleTv.setText(orgName);
        } else {
            holder.subtitleTv.setVisibility(View.GONE);
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        RowHolder holder = new RowHolder();
        View view = LayoutInflater.from(context).inflate(R.layout.people_list_item, null);
        View viewCard = view;
        holder.catalogTv = (TextView) viewCard.findViewById(R.id.catalog);
        holder.titleTv = (TextView) viewCard.findViewById(R.id.tv_title);
        holder.subtitleTv = (TextView) viewCard.findViewById(R.id.tv_subtitle);
        holder.avatarIv = (MXAvatarImageView) viewCard.findViewById(R.id.user_avatar);
        holder.callBtn = (ImageButton) viewCard.findViewById(R.id.btn_call);

        holder.checkBox = (CheckBox) viewCard.findViewById(R.id.checkbox);
        holder.statusTv = (TextView) viewCard.findViewById(R.id.tv_status);
        // The status label is given its "Pending" text once at creation, but bindView hides it on
        // every row.
        holder.statusTv.setText(R.string.Pending);

        // Registers the new row with ImageRecycler under this adapter.
        ImageRecycler.addAdapterView(this, viewCard);
        view.setTag(holder);
        return view;
    }

    private class RowHolder {
        TextView catalogTv;
        TextView titleTv;
        TextView subtitleTv;
        MXAvatarImageView avatarIv;
        ImageButton callBtn;
        CheckBox checkBox;
        TextView statusTv;
    }

    /**
     * The flag is read only in bindView, so rows already on screen change only after they are
     * rebound, such as after a data-set refresh.
     */
    public void setChatWithBot(boolean chatWithBot) {
        this.chatWithBot = chatWithBot;
    }
}
