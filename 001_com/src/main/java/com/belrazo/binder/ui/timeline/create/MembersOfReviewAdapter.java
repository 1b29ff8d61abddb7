/*
 * List adapter that shows invitees for review, each row with an avatar, a display name and a
 * warning icon. The constructor adds all given members and clears their error flags, so warnings
 * appear only when a flag is set later. newView inflates a row and attaches a ViewHolder as its
 * tag, and bindView reuses that holder to fill the row for the item at a given position.
 */
package com.belrazo.binder.ui.timeline.create;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.vo.Invitee;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.util.List;

public class MembersOfReviewAdapter extends EnhancedArrayAdapter<Invitee> {
    public static class ViewHolder {
        final private MXAvatarImageView avatarView;
        final private TextView nameView;
        final private ImageView warningView;

        public ViewHolder(View itemView) {
            avatarView = (MXAvatarImageView) itemView.findViewById(R.id.iv_member_avatar);
            avatarView.showPresence(false);
            nameView = (TextView) itemView.findViewById(R.id.tv_member_name);
            warningView = (ImageView) itemView.findViewById(R.id.iv_warning);
        }

        public void bind(Invitee user) {
            final String avatar_path = user.getAvatarPath();
            // Contact types 1 and 3 draw the invitee's picture with an initials fallback, and type
            // 3 also adds a thin grey border. Type 7 uses the fixed team avatar, and any other
            // type shows an empty avatar.
            if (user.getContactType() == 1) {
                avatarView.setAvatarPicture(avatar_path, user.getInitials());
            } else if (user.getContactType() == 3) {
                avatarView.setAvatarPicture(avatar_path, user.getInitials());
                avatarView.setBorder(1, 0xFFDDDDDD);
            } else if (user.getContactType() == 7) {
                avatarView.setAvatarPictureResource(R.drawable.mx_team_avatar);
                avatarView.setBorder(1, 0xFFDDDDDD);
            } else {
                avatarView.setAvatarPicture(null, null);
            }

            nameView.setText(user.getDisplayName());

            // Set on every bind because rows are reused and could otherwise show the previous
            // item's warning.
            warningView.setVisibility(user.hasErrorIndication() ? View.VISIBLE : View.GONE);
        }
    }

    public MembersOfReviewAdapter(Context context, List<Invitee> members) {
        super(context);

        if (members != null) {
            // The same Invitee objects are added and then reset, so the adapter's items end up
            // with cleared flags, and so do the caller's objects.
            super.addAll(members);
            for (Invitee m : members) {
                m.setErrorIndication(false);
            }
        }
    }

    @Override
    protected void bindView(View convertView, Context context, int position) {
        Invitee member = super.getItem(position);
        // Relies on newView having stored the holder as the view's tag.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.bind(member);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resource) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_invited_member_v2, parent, false);
        ViewHolder holder = new ViewHolder(itemView);
        itemView.setTag(holder);
        return itemView;
    }
}
