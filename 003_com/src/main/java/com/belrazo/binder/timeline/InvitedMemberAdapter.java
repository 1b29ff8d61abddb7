/*
 * Lists the contacts being invited, each row showing an avatar and a name. The constructor makes
 * sure the current user is in the list. newView2 inflates a row and attaches a ViewHolder as its
 * tag, and bindView2 reads that holder back to bind the item at the position.
 */
package com.belrazo.binder.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.adapter.BaseObjectAdapter;
import com.belrazo.binder.board.ContactProfile;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.board.UserProfileModel;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.widget.MXAvatarImageView;

import java.net.URI;
import java.util.List;

public class InvitedMemberAdapter extends BaseObjectAdapter<ContactItem> {

    /**
     * Caches the avatar and name views of one row; the avatar's indicator is switched off once,
     * when the holder is created.
     */
    public static class ViewHolder {
        private final MXAvatarImageView avatarView;

        private final TextView nameView;

        public ViewHolder(View view) {
            avatarView = (MXAvatarImageView) view.findViewById(R.id.iv_member_avatar);
            avatarView.setIndicatorVisible(false);
            nameView = (TextView) view.findViewById(R.id.tv_member_name);
        }

        public void bind(ContactItem<?> data2) {
            // The picture path comes from the item's URI when it has one; otherwise the avatar
            // gets a null path.
            String bitmapPath = null;
            URI uri = data2.getUri();
            if (uri != null) {
                bitmapPath = uri.getPath();
            }

            Object data = data2.getData();
            // The data type decides the look. Contacts get initials only, users get initials plus
            // a border of width 1, group items get a fixed team picture with the same border, and
            // anything else is cleared.
            if (data instanceof ContactProfile) {
                ContactProfile mb = (ContactProfile) data;
                avatarView.setAvatar(bitmapPath, ContactItem.initialsOfContact(mb));
            } else if (data instanceof UserProfile) {
                UserProfile mb = (UserProfile) data;
                avatarView.setAvatar(bitmapPath, ContactItem.initialsOfUser(mb));
                avatarView.setBorder(1, 0xFFDDDDDD);
            } else if (data2.isGroupItem()) {
                avatarView.setAvatarPictureResource(R.drawable.default_team_avatar);
                avatarView.setBorder(1, 0xFFDDDDDD);
            } else {
                avatarView.setAvatar(null, null);
            }

            nameView.setText(data2.getName());
        }
    }

    public InvitedMemberAdapter(Context context, List<ContactItem<?>> items) {
        super(context);

        // add the current user when no primary item is in the list
        if (items != null) {
            boolean found = false;
            // The scan stops at the first primary item, so at most one current-user item is
            // appended; a null list leaves the adapter empty.
            for (ContactItem item : items) {
                if (item.isPrimary()) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                ContactItem item = new ContactItem(UserProfileModel.getInstance().getCurrentUser());
                // The new item is appended to the caller's own list, which the caller therefore
                // sees changed.
                items.add(item);
            }
            super.addAll(items);
        }
    }

    @Override
    protected void bindView2(View view, Context context, int position) {
        ContactItem data = super.getItem(position);
        // The tag is set in newView2, so this cast relies on each row view having come from there.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.bind(data);
    }

    @Override
    protected View newView2(Context context, int position, ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.older_row_invited_member, parent, false);
        view.setTag(new ViewHolder(view));
        return view;
    }
}
