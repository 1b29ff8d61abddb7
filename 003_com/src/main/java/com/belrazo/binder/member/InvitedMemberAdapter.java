/*
 * Lists the members of a binder as avatar cells, with a shared INVITE_PLACEHOLDER entry that is
 * added at construction and renders as the Invite cell. addMember and removeMember match entries
 * by identity or isSameUser, sortMembers orders them with the placeholder last, and bindView2
 * fills the holder that newView2 attaches to each row, showing a role label only when displayMode
 * is 1.
 */
package com.belrazo.binder.member;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.adapter.BaseObjectAdapter;
import com.belrazo.binder.board.BinderTypes.BoardAccess;
import com.belrazo.binder.board.BinderTypes.BoardMemberStatus;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.net.URI;
import java.util.Collections;
import java.util.Comparator;

public class InvitedMemberAdapter extends BaseObjectAdapter<UserProfile> {
    /**
     * One shared instance for every adapter; code tells it apart by reference comparison, never by
     * its fields.
     */
    public static final UserProfile INVITE_PLACEHOLDER = new UserProfile(null);

    /**
     * Only the value 1 shows role labels; the default 0 hides them.
     */
    private int displayMode;

    public void setDisplayMode(int mode) {
        this.displayMode = mode;
    }

    public InvitedMemberAdapter(Context context) {
        super(context);
        super.add(INVITE_PLACEHOLDER);
    }

    // invite entry last, then owner, then self, then by name
    private Comparator<UserProfile> memberComparator = new Comparator<UserProfile>() {
        @Override
        public int compare(UserProfile userOne, UserProfile userTwo) {
            // Example: Bob, owner Ann, the placeholder and self Carl sort to Ann, Carl, Bob, then
            // the placeholder.
            if (userOne == INVITE_PLACEHOLDER && userTwo != INVITE_PLACEHOLDER) {
                return 1;
            }
            if (userOne != INVITE_PLACEHOLDER && userTwo == INVITE_PLACEHOLDER) {
                return -1;
            }

            BoardAccess accessOne = userOne.getBoardAccess();
            BoardAccess accessTwo = userTwo.getBoardAccess();
            if (accessOne == BoardAccess.BOARD_OWNER &&
                accessTwo != BoardAccess.BOARD_OWNER) {
                return -1;
            }
            if (accessOne != BoardAccess.BOARD_OWNER &&
                accessTwo == BoardAccess.BOARD_OWNER) {
                return 1;
            }
            if (userOne.isSelf() && !userTwo.isSelf()) {
                return -1;
            }
            if (!userOne.isSelf() && userTwo.isSelf()) {
                return 1;
            }
            // Final tie-break by full name, ignoring case.
            return userOne.getFullName().compareToIgnoreCase(userTwo.getFullName());
        }
    };

    /**
     * addMember appends at the end without sorting, so this is needed to restore the order.
     */
    public void sortMembers() {
        Collections.sort(super.items, memberComparator);
    }

    public int indexOf(UserProfile inviteMemberDataItem) {
        return super.items.indexOf(inviteMemberDataItem);
    }

    /**
     * Returns true only when the profile was appended; null input or an entry matching by
     * reference or isSameUser returns false and leaves the list unchanged.
     */
    public boolean addMember(UserProfile inviteMemberDataItem) {
        if (inviteMemberDataItem == null)
            return false;
        boolean ret = false;
        for (UserProfile item : items) {
            if (item == null)
                continue;

            if (inviteMemberDataItem == item || item.isSameUser(inviteMemberDataItem)) {
                ret = true;
                break;
            }
        }
        if (!ret) {
            items.add(inviteMemberDataItem);
        }
        return !ret;
    }

    /**
     * Removes the first entry matching by reference or isSameUser and returns at once, so the loop
     * never continues over the changed list.
     */
    public boolean removeMember(UserProfile inviteMemberDataItem) {
        if (inviteMemberDataItem == null)
            return false;
        for (UserProfile item : items) {
            if (item == null)
                continue;

            if (inviteMemberDataItem == item || item.isSameUser(inviteMemberDataItem)) {
                items.remove(item);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void bindView2(View view, Context context, int index) {
        MemberViewHolder holder = (MemberViewHolder) view.getTag();
        UserProfile item = getItem(index);
        holder.member = item;

        // The placeholder row returns early with the Invite label, blue text, the invite icon and
        // no border or role.
        if (item == INVITE_PLACEHOLDER) {
            holder.nameView.setText(R.string.Invite);
            holder.nameView.setTextColor(ApplicationDelegate.getColor2(R.color.belrazo_blue));
            holder.roleView.setVisibility(View.GONE);
            holder.avatar.setAvatarPictureResource(R.drawable.invite_member);
            holder.avatar.setBorderWidth(0);
            holder.roleView.setText(R.string.Invite);
            return;
        }

        // Rows are recycled, so these lines undo the placeholder's hidden role, zero border and
        // blue text before filling in a member.
        holder.roleView.setVisibility(View.VISIBLE);
        String thumbPath = null;
        URI uri = item.getProfileImage2xUri();
        if (uri != null && uri.getPath() != null) {
            thumbPath = uri.getPath();
        }

        holder.avatar.setBorderWidth(2);
        // Team-board profiles get the default team avatar; others load the 2x profile image path
        // with initials as fallback.
        if (item.isTeamBoard()) {
            holder.avatar.setAvatarPictureResource(R.drawable.default_team_avatar);
        } else {
            holder.avatar.setAvatarPicture(thumbPath, ContactItem.initialsOfUser(item));
        }

        holder.avatar.showPresence(item.isOnlineUser());

        holder.nameView.setText(ContactItem.nameOfUser(item));
        holder.nameView.setTextColor(Color.BLACK);

        if (item != null && displayMode == 1) {
            String role = "";
            // Priority: the access role is replaced by Pending when the profile is not a full
            // board member, and by Team when it is the current user, so a pending owner shows
            // "(Pending)".
            switch (item.getBoardAccess()) {
                case BOARD_OWNER:
                    role = ApplicationDelegate.getString(R.string.Binder_Owner);
                    break;

                case BOARD_READ_WRITE:
                    role = ApplicationDelegate.getString(R.string.Editor);
                    break;

                default:
                    role = ApplicationDelegate.getString(R.string.Viewer);
                    break;
            }
            if (item.getMemberType() != BoardMemberStatus.BOARD_MEMBER) {
                role = ApplicationDelegate.getString(R.string.Pending);
            }
            if (item.isCurrentUser()) {
                role = ApplicationDelegate.getString(R.string.Team);
            }
            holder.roleView.setText(String.format("(%s)", role));
        } else {
            holder.roleView.setVisibility(View.GONE);
        }
    }

    @Override
    protected View newView2(Context context, int index, ViewGroup parent, int viewType) {
        MemberViewHolder holder = new MemberViewHolder();
        // Each row gets a fixed cell size from dimension resources, and the holder is stored as
        // the view's tag so bindView2 can read it back.
        View view = View.inflate(context, R.layout.row_invited_member, null);
        holder.avatar = (MXAvatarImageView) view.findViewById(R.id.iv_member_avatar);
        holder.nameView = (TextView) view.findViewById(R.id.tv_member_name);
        holder.nameView.setVisibility(View.VISIBLE);
        holder.roleView = (TextView) view.findViewById(R.id.tv_member_role);

        int width = ApplicationDelegate.getDimensionPixelSize2(R.dimen.member_avatar_cell_width);
        int height = ApplicationDelegate.getDimensionPixelSize2(R.dimen.member_avatar_cell_height);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(width, height);
        view.setLayoutParams(lp);
        view.setTag(holder);
        return view;
    }

    public static class MemberViewHolder {
        public TextView nameView;
        public TextView roleView;
        public MXAvatarImageView avatar;
        /**
         * Set on every bind, so it always refers to the profile currently shown in the row.
         */
        public UserProfile member;
    }
}
