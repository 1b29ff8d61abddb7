/*
 * Backs a grid of meeting invitees in which each cell is a ContactItem wrapping a contact, a user
 * or a group, and one shared inviteItem marks the Invite tile. newView2 builds a row and its
 * holder, and bindView2 fills the avatar, name and checkbox from the item's data. The select
 * helpers change every item's selected flag while holding the base adapter's lock. Every rule
 * about the Invite tile rests on identity checks against inviteItem, so sorting, selection queries
 * and view types all treat it apart from real members.
 */
package com.belrazo.binder.conversation;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.ColorPalette;
import com.belrazo.binder.R;
import com.belrazo.binder.adapter.BaseObjectAdapter;
import com.belrazo.binder.board.BinderGroup;
import com.belrazo.binder.board.ContactProfile;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.widget.MXAvatarImageView;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MeetMemberAdapter extends
        BaseObjectAdapter<ContactItem<?>> {

    public MeetMemberAdapter(Context context) {
        super(context);
    }

    /**
     * Sorts by name but always sinks inviteItem to the end, so the Invite tile stays last. Items
     * with a null name sort after named items, ahead of inviteItem.
     */
    private Comparator<ContactItem<?>> nameComparator = new Comparator<ContactItem<?>>() {

        // Both identity checks run before any name is read, so inviteItem's null name never
        // decides its place. The name comparison is case-sensitive, so "Zed" sorts before "amy".
        @Override
        public int compare(ContactItem<?> t1, ContactItem<?> t2) {

            if (t1 == inviteItem) {
                return 1;
            }

            if (t2 == inviteItem) {
                return -1;
            }

            String name1 = t1.getName();
            String name2 = t2.getName();
            return StringUtils.compare(name1, name2, false);
        }
    };

    /**
     * Builds a new list of checked members in display order. Null entries and the Invite tile are
     * left out even when selectAll has marked the tile selected, so callers can use the size as
     * the number of invitees.
     */
    public List<ContactItem<?>> getSelectedItems() {

        synchronized (lock) {

            List<ContactItem<?>> selectedItems = new ArrayList<ContactItem<?>>();
            int size = getCount();
            for (int i = 0; i < size; i++) {
                ContactItem<?> contactItem = super.getItem(i);
                if (contactItem != null && contactItem != inviteItem
                        && contactItem.isSelected()) {
                    selectedItems.add(contactItem);
                }
            }
            return selectedItems;
        }
    }

    /**
     * Reorders the items with nameComparator; the fragment calls this after adding items and then
     * calls notifyDataSetChanged itself.
     */
    public void sort() {
        super.sort(nameComparator);
    }

    /**
     * Fills a recycled row through the holder that newView2 stored as the view tag. The Invite
     * tile gets a fixed icon, a blue label and a hidden, unchecked box. Other items choose their
     * avatar by data type: contacts and non-team users show an image path with initials as the
     * fallback, team boards and groups show the team picture, and any other data clears the
     * avatar.
     */
    @Override
    protected void bindView2(View view, Context context, int position) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        ContactItem<?> contactItem = this.getItem(position);
        if (contactItem == inviteItem) {
            holder.avatar.setAvatarPictureResource(R.drawable.invite_member);
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setChecked(false);

            holder.title.setText(R.string.Invite);
            holder.title.setTextColor(ApplicationDelegate.getColor2(R.color.belrazo_blue));
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            Object data = contactItem.getData();
            if (data instanceof ContactProfile) {
                URI imageUri = ((ContactProfile) data).getMediumAvatarUri();
                String avatarFilePath = imageUri == null ? null : imageUri.getPath();
                String defaultAvatarText = ContactItem
                        .initialsOfContact((ContactProfile) data);
                holder.avatar.setAvatar(avatarFilePath, defaultAvatarText);
            } else if (data instanceof UserProfile) {
                //add border style for default team avatar with transparent background.
                holder.avatar.setBorder(1, 0xFFDDDDDD);
                if (((UserProfile) data).isTeamBoard()) {
                    holder.avatar.setAvatarPictureResource(R.drawable.default_team_avatar);
                } else {
                    URI imageUri = ((UserProfile) data).getProfileImage2xUri();
                    String avatarFilePath = imageUri == null ? null : imageUri.getPath();
                    String defaultAvatarText = ContactItem.initialsOfUser((UserProfile) data);
                    holder.avatar.setAvatar(avatarFilePath, defaultAvatarText);
                }
            } else if (data instanceof BinderGroup) {
                holder.avatar.setAvatarPictureResource(R.drawable.default_team_avatar);
            } else {
                holder.avatar.setAvatar(null, null);
            }
            // Binding forces the signed-in user's own item to selected, so the self entry shows
            // checked and is counted by getSelectedItems.
            if (data instanceof UserProfile && ((UserProfile) data).isSelf()) {
                contactItem.setSelected(true);
            }

            holder.title.setTextColor(Color.BLACK);
            holder.title.setText(contactItem.getName());
            holder.checkBox.setChecked(contactItem.isSelected());
        }
    }

    /**
     * Holds the three child views that newView2 looks up once, so bindView2 does not repeat
     * findViewById on every bind.
     */
    private class ViewHolder {
        public MXAvatarImageView avatar;
        public TextView title;
        public CheckBox checkBox;
    }

    /**
     * Inflates without a parent, so layout params from the XML root are not applied; setItemSize
     * then gives the row an explicit grid cell height.
     */
    @Override
    protected View newView2(Context context, int position, ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_meet_member, null);
        final ViewHolder holder = new ViewHolder();
        holder.avatar = (MXAvatarImageView) view.findViewById(R.id.iv_member_avatar);
        holder.checkBox = (CheckBox) view.findViewById(R.id.cb_indicator);
        holder.title = (TextView) view.findViewById(R.id.tv_member_name);
        view.setTag(holder);
        setItemSize(context, view);
        return view;
    }

    /**
     * The Invite tile is type 1 and every member is type 0, which matches the two types reported
     * by getViewTypeCount, so the list recycles each kind of row only into the same kind.
     */
    @Override
    public int getItemViewType(int position) {
        ContactItem<?> item = getItem(position);
        if (item == inviteItem) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Linear search that uses ContactItem.equals, so it can find an equal item rather than only
     * the same instance. It returns -1 when there is no match.
     */
    public int indexOf(ContactItem<?> item) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).equals(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Marks every item selected, the Invite tile included, but refreshes only when the base
     * adapter's notify-on-change flag is set. Callers that turned the flag off must notify
     * themselves, as the fragment does right after this call.
     */
    public void selectAll() {
        synchronized (lock) {
            Iterator<ContactItem<?>> iterator = items.iterator();
            while (iterator.hasNext()) {
                ContactItem<?> contactItem = iterator.next();
                contactItem.setSelected(true);
            }
            if (super.isNotifyOnChange()) {
                super.notifyDataSetChanged();
            }
        }
    }

    /**
     * Unlike selectAll, this always refreshes, whatever the notify-on-change flag is.
     */
    public void deselectAll() {
        synchronized (lock) {
            Iterator<ContactItem<?>> iterator = items.iterator();
            while (iterator.hasNext()) {
                ContactItem<?> contactItem = iterator.next();
                contactItem.setSelected(false);
            }
            super.notifyDataSetChanged();
        }
    }

    /**
     * Skips the Invite tile, and one unchecked member makes the result false. An empty list
     * returns true.
     */
    public boolean allSelected() {
        synchronized (lock) {
            Iterator<ContactItem<?>> iterator = items.iterator();
            while (iterator.hasNext()) {
                ContactItem<?> contactItem = iterator.next();
                if (!contactItem.isSelected() && contactItem != inviteItem) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Removes only the first item whose data is the very same object, compared by reference, and
     * returns whether it removed one. It does not notify, so the caller must refresh the view.
     */
    public boolean removeItemByData(Object data) {
        if (items == null) {
            return false;
        }
        Iterator<ContactItem<?>> iterator = items.iterator();
        while (iterator.hasNext()) {
            ContactItem<?> contactItem = iterator.next();
            if (contactItem != null && contactItem.getData() == data) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    @Override
    public void clear() {
        super.clear();
    }

    /**
     * Row height is badgeSize92[1] dp times density, e.g. 92 at density 2.0 gives 184 px. The
     * cast truncates.
     */
    private void setItemSize(Context context, View view) {
        float density = AppUtils.getDensity(context);
        int height;
        if (AndroidUtils.isTablet(context)) {
            height = (int) (ColorPalette.badgeSize92[1] * density);
        } else {
            height = (int) (ColorPalette.badgeSize92[1] * density);
        }
        view.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, height));
    }

    /**
     * Static, so every adapter instance shares this one sentinel. It carries null data, and every
     * test against it uses ==.
     */
    public static final ContactItem<String> inviteItem = new ContactItem<String>(null);
}
