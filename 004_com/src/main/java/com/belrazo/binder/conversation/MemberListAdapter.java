/*
 * Backs a checkable member list in which each row shows an avatar, a name and a check box, plus
 * one invite row recognised by reference to the shared inviteItem instance. newView2 inflates a
 * row and stores a ViewHolder as its tag, and bindView2 reads that holder to fill the row from the
 * item's ContactProfile or BoardMember data. Selection is kept on the items themselves, so
 * selectAll, deselectAll, areAllSelected and getSelectedMembers read or write the same flags under
 * the adapter's lock. sortItems orders members by name and puts the invite row at the end.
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
import com.belrazo.binder.R;
import com.belrazo.binder.ThemeConstants;
import com.belrazo.binder.adapter.BaseObjectAdapter;
import com.belrazo.binder.contacts.ContactHelper;
import com.belrazo.binder.board.BoardMember;
import com.belrazo.binder.board.ContactProfile;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.widget.MXAvatarImageView;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * The Class MemberListAdapter.
 */
public class MemberListAdapter extends BaseObjectAdapter<ContactHelper<?>> {

    /**
     * The Class ViewHolder.
     */
    private class ViewHolder {

        /**
         * The avatar view.
         */
        public MXAvatarImageView avatarView;

        /**
         * The name view.
         */
        public TextView nameView;

        /**
         * The check box.
         */
        public CheckBox checkBox;

    }

    /**
     * The invite item.
     */
    public static final ContactHelper<String> inviteItem = new ContactHelper<String>(null);

    /**
     * The item comparator.
     */
    private Comparator<ContactHelper<?>> itemComparator = new Comparator<ContactHelper<?>>() {

        // Puts the invite row after the other items and orders the rest with String.compareTo, so
        // "Ann" sorts before "Bob" and "Zed" before "amy" because uppercase letters come first;
        // when either name is null the pair counts as equal.
        @Override
        public int compare(ContactHelper<?> item1, ContactHelper<?> item2) {
            // These are identity checks, not equals, so only the shared inviteItem instance is
            // treated as the invite entry.
            if (item1 == inviteItem) {
                return 1;
            }
            if (item2 == inviteItem) {
                return -1;
            }

            String name1 = item1.getName();
            String name2 = item2.getName();
            if (name1 != null && name2 != null) {
                return name1.compareTo(name2);
            }

            return 0;
        }

    };

    /**
     * Instantiates a new member list adapter.
     *
     * @param context the context
     */
    public MemberListAdapter(Context context) {
        super(context);
    }

    /**
     * Builds a new list on each call by walking every position under the lock. It skips null
     * entries and the invite row and keeps items whose selected flag is set, so with nothing
     * selected the result is an empty list rather than null. bindView2 marks the current user's
     * BoardMember as selected, so that member is included here once its row has been bound.
     */
    public List<ContactHelper<?>> getSelectedMembers() {
        List<ContactHelper<?>> list = null;
        synchronized (lock) {
            list = new ArrayList<ContactHelper<?>>();
            int count = getCount();
            for (int i = 0; i < count; ++i) {
                ContactHelper<?> item = super.getItem(i);
                if (item == null || item == inviteItem) {
                    continue;
                }
                if (item.isSelected()) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * Delegates to the base adapter's sort, so after this call the invite row, if present, is
     * last.
     */
    public void sortItems() {
        super.sort(itemComparator);
    }

    @Override
    protected void bindView2(View view, Context context, int position) {
        ViewHolder holder = (ViewHolder) view.getTag();
        ContactHelper<?> item = (ContactHelper<?>) getItem(position);
        // The invite row gets a fixed picture and label in blue, and its check box is hidden and
        // cleared.
        if (item == inviteItem) {
            holder.avatarView.setAvatarPictureResource(R.drawable.invite_member);
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setChecked(false);
            holder.nameView.setText(R.string.Invite);
            holder.nameView.setTextColor(ApplicationDelegate.getColor2(R.color.belrazo_blue));
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            Object data = item.getData();
            String picPath = null;
            // The avatar gets the picture URI's path when there is one; otherwise the path stays
            // null and only the initials passed alongside it describe the member.
            if (data instanceof ContactProfile) {
                URI pictureUri = ((ContactProfile) data).getMediumAvatarUri();
                if (pictureUri != null) {
                    picPath = pictureUri.getPath();
                }
                holder.avatarView.setAvatar(picPath, ContactItem.initialsOfContact((ContactProfile) data));
            } else if (data instanceof BoardMember) {
                URI pictureUri = ((BoardMember) data).getPictureUri();
                if (pictureUri != null) {
                    picPath = pictureUri.getPath();
                }
                holder.avatarView.setAvatar(picPath, ContactHelper.getInitials((BoardMember) data));
            } else {
                holder.avatarView.setAvatar(null, null);
            }

            // Marking the current user as selected during binding writes to the item itself, so
            // the check box below shows it checked and areAllSelected and getSelectedMembers count
            // it too.
            if (data instanceof BoardMember) {
                BoardMember member = (BoardMember) data;
                if (member.isMyself()) {
                    // mark the current user as selected
                    item.setSelected(true);
                }
            }

            holder.nameView.setTextColor(Color.BLACK);
            holder.nameView.setText(item.getName());
            holder.checkBox.setChecked(item.isSelected());
        }

    }

    /**
     * Inflates the row without a parent and caches its three child views in a ViewHolder set as
     * the view's tag for bindView2. It then applies the name font and replaces the layout params
     * with a full-width row of computed height.
     */
    @Override
    protected View newView2(Context context, int cursor, ViewGroup parent, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_meet_member, null);

        ViewHolder holder = new ViewHolder();
        holder.avatarView = (MXAvatarImageView) view.findViewById(R.id.iv_member_avatar);
        holder.checkBox = (CheckBox) view.findViewById(R.id.cb_indicator);
        holder.nameView = (TextView) view.findViewById(R.id.tv_member_name);
        CalligraphyUtils.applyFontToTextView(context, holder.nameView, "fonts/ProximaNova-Reg.otf");

        view.setTag(holder);
        applyRowHeight(context, view);
        return view;
    }

    /* (non-Javadoc)
     * @see android.widget.BaseAdapter#getItemViewType(int)
     */
    @Override
    public int getItemViewType(int position) {
        // Returns type 1 for the invite row and 0 for members, matching the two types reported by
        // getViewTypeCount, so the list only reuses a row for another row of the same kind.
        ContactHelper<?> item = (ContactHelper<?>) getItem(position);
        return (item == inviteItem) ? 1 : 0;
    }

    /* (non-Javadoc)
     * @see android.widget.BaseAdapter#getViewTypeCount()
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Marks every item selected, the invite row included. The change is announced only when the
     * base adapter's notify-on-change setting is on, whereas deselectAll notifies unconditionally.
     */
    public void selectAll() {
        synchronized (lock) {
            for (ContactHelper<?> item : items) {
                item.setSelected(true);
            }
            if (super.isNotifyOnChange()) {
                notifyDataSetChanged();
            }
        }
    }

    public void deselectAll() {
        synchronized (lock) {
            for (ContactHelper<?> item : items) {
                item.setSelected(false);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * The invite row is ignored, so a list holding only the invite row, or no items at all,
     * reports true.
     */
    public boolean areAllSelected() {
        synchronized (lock) {
            for (ContactHelper<?> item : items) {
                if (!item.isSelected() && (item != inviteItem)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The row height in pixels is the second circleRatio entry times the screen diagonal,
     * truncated to an int; for example, a factor of 0.08 on a diagonal of 1500 gives 120.
     */
    private void applyRowHeight(Context context, View view) {
        float hypotenuse = AppUtils.getScreenDiagonal(context);
        int rawH;
        if (AndroidUtils.isTablet(context)) {
            rawH = (int) (ThemeConstants.circleRatio[1] * hypotenuse);
        } else {
            rawH = (int) (ThemeConstants.circleRatio[1] * hypotenuse);
        }
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, rawH);

        view.setLayoutParams(lp);
    }

}
