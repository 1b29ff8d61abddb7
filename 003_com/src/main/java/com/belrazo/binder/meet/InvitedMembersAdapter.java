/*
 * Lists the contacts invited to a meeting, together with a fixed "Invite" entry that never leaves
 * the list. The constructor adds INVITE_PLACEHOLDER first, sortPlaceholderLast moves it to the
 * end, and getMembers returns every other item. containsItem detects duplicates by identity, by
 * label or by the secondary sort key. newView2 builds one row layout and stores a ViewHolder in
 * its tag, and bindView2 fills it, with one branch for the placeholder and one for real contacts.
 */
package com.belrazo.binder.meet;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.adapter.BaseObjectAdapter;
import com.belrazo.binder.board.BinderGroup;
import com.belrazo.binder.board.ContactProfile;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.widget.MXAvatarImageView;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InvitedMembersAdapter extends BaseObjectAdapter<ContactItem<?>> {

    public static class ViewHolder {
        public ContactItem<?> item;
        public MXAvatarImageView avatar;
        public TextView nameView;
        public TextView roleView;

    }

    /**
     * Recognised everywhere by identity; its data is null.
     */
    public static final ContactItem<String> INVITE_PLACEHOLDER = new ContactItem<String>(null);

    /**
     * Puts the placeholder after every item and treats all other pairs as equal. Collections.sort
     * is stable, so the other items keep their order.
     */
    private Comparator<ContactItem<?>> sortComparator = new Comparator<ContactItem<?>>() {
        @Override
        public int compare(ContactItem<?> lhs, ContactItem<?> rhs) {
            if (lhs == INVITE_PLACEHOLDER) {
                return 1;
            } else if (rhs == INVITE_PLACEHOLDER) {
                return -1;
            }
            return 0;
        }
    };

    /**
     * Static and always 0, giving the single view type that getViewTypeCount reports.
     */
    private static int viewType = 0;

    public InvitedMembersAdapter(Context context) {
        super(context);

        super.add(INVITE_PLACEHOLDER);
    }

    public void sortPlaceholderLast() {
        // Sorts the backing list in place; no notifyDataSetChanged is called here.
        Collections.sort(items, sortComparator);
    }

    @Override
    public void addAll(Collection<? extends ContactItem<?>> items) {
        super.addAll(items);
    }

    /**
     * When the probe has a label, only labels are compared, so a matching phone does not count;
     * the phone is compared only when the label is empty. A probe with no label and phone 555
     * matches any item whose phone is 555.
     */
    public boolean containsItem(ContactItem<?> item) {
        if (item == null) {
            return false;
        } else {
            int count = super.getCount();
            String email = item.getLabel();
            String phone = item.getSecondarySortKey();

            for (int i = 0; i < count; i++) {
                ContactItem<?> nItem = getItem(i);
                if (nItem == null) {
                    continue;
                }

                if (item == nItem) {
                    return true;
                }

                String nEmail = nItem.getLabel();
                String nPhone = nItem.getSecondarySortKey();

                if (!TextUtils.isEmpty(email)) {
                    if (TextUtils.equals(email, nEmail)) {
                        return true;
                    }

                } else {
                    if (!TextUtils.isEmpty(phone) && TextUtils.equals(phone, nPhone)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Returns a new list in adapter order with the placeholder left out.
     */
    public List<ContactItem<?>> getMembers() {
        List<ContactItem<?>> members = new ArrayList<ContactItem<?>>();

        int count = super.getCount();
        for (int i = 0; i < count; i++) {
            ContactItem<?> item = getItem(i);
            if (item == INVITE_PLACEHOLDER) {
                continue;
            }

            members.add(item);
        }

        return members;
    }

    @Override
    protected void bindView2(View view, Context context, int position) {
        ViewHolder holder = (ViewHolder) view.getTag();
        final ContactItem<?> item = getItem(position);
        holder.item = item;

        int type = getItemViewType(position);
        // The role line is hidden on every row.
        holder.roleView.setVisibility(View.GONE);

        if (type == viewType) {
            // The placeholder row gets blue text, the invite icon, no border and no indicator,
            // then returns early.
            if (item == INVITE_PLACEHOLDER) {
                holder.nameView.setText(R.string.Invite);
                holder.nameView.setTextColor(ApplicationDelegate.getColor2(R.color.belrazo_blue));
                holder.avatar.setAvatarPictureResource(R.drawable.invite_member);
                // Border width and indicator are set again for real members below, because a
                // recycled row keeps the values of its previous item.
                holder.avatar.setBorderWidth(0);
                holder.avatar.setIndicatorVisible(false);
                return;
            }

            String pictrueUrl = null;
            URI uri = item.getAvatarUri();
            if (uri != null) {
                // Only the path of the avatar URI is passed on as the picture URL.
                pictrueUrl = uri.getPath();
            }
            // Chooses the avatar from the data's type. Team boards and groups use the team picture
            // with no indicator, and data of any other type gets an empty avatar.
            Object contact = item.getData();
            if (contact instanceof ContactProfile) {
                ContactProfile cp = (ContactProfile) contact;
                holder.avatar.setAvatar(pictrueUrl, ContactItem.initialsOfContact(cp));
                holder.avatar.setIndicatorVisible(cp.isAvailable());
            } else if (contact instanceof UserProfile) {
                UserProfile up = (UserProfile) contact;
                if (up.isTeamBoard()) {
                    holder.avatar.setAvatarPictureResource(R.drawable.default_team_avatar);
                    holder.avatar.setIndicatorVisible(false);
                } else {
                    holder.avatar.setAvatar(pictrueUrl, ContactItem.initialsOfUser(up));
                    holder.avatar.setIndicatorVisible(up.isOnlineUser());
                }
            } else if (contact instanceof BinderGroup) {
                holder.avatar.setAvatarPictureResource(R.drawable.default_team_avatar);
                holder.avatar.setIndicatorVisible(false);
            } else {
                holder.avatar.setAvatar(null, null);
                holder.avatar.setIndicatorVisible(false);
            }

            holder.avatar.setBorderWidth(2);
            String name = item.getName();
            holder.nameView.setText(name);
            // Opaque black replaces the blue a recycled placeholder row may still show.
            holder.nameView.setTextColor(0xff000000);
        }
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    @Override
    protected View newView2(Context context, int position, ViewGroup parent, int itemViewType) {
        ViewHolder holder = new ViewHolder();

        // Inflated with no parent, so the layout params are set below from the cell width and
        // height dimensions.
        View view = View.inflate(context, R.layout.older_row_invited_member, null);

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
}
