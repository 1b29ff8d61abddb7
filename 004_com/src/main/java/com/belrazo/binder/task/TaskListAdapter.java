/*
 * Drives a filterable list of boards for the tasks screen. The comparator places a fixed "assigned
 * to me" marker first and orders the other items by board name, ignoring case. Each item maps to
 * one of three row layouts: the marker items and ordinary boards use the plain row, and template
 * boards with a member list use a single-avatar row (up to two members) or a four-slot
 * group-avatar row (more than two). newView builds the layout and a TaskViewHolder for the item's
 * type, and bindView fills it, reading the marker counts from an optional CountProvider.
 */
package com.belrazo.binder.task;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.adapter.DynamicFilterAdapter;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.util.BoardTitleFormatter;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.binder.widget.RoundedImageView;

import java.net.URI;
import java.util.Comparator;
import java.util.List;

public class TaskListAdapter extends DynamicFilterAdapter<BoardItem3> {

    private CountProvider countProvider = null;

    /**
     * Marker items recognised by identity (==) throughout; both are built around a null board.
     */
    public static final BoardItem3 assignedToMe = new BoardItem3(null);
    public static final BoardItem3 activities = new BoardItem3(null);

    private Comparator<BoardItem3> comparator = new Comparator<BoardItem3>() {

        @Override
        public int compare(BoardItem3 first, BoardItem3 second) {
            // The marker sorts ahead of the other item whichever argument it is; everything else,
            // including activities, compares by board name ignoring case.
            if (first == assignedToMe) {
                return -1;
            }
            if (second == assignedToMe) {
                return 1;
            }
            return first.getBoardName().compareToIgnoreCase(second.getBoardName());
        }

    };

    public TaskListAdapter(Context context, CountProvider countProvider) {
        super(context);
        // The marker is in the list before any real board is added.
        add(assignedToMe);
        this.countProvider = countProvider;
    }

    @Override
    public void sort2() {
        super.sort2();
    }

    @Override
    protected Comparator<? super BoardItem3> getComparator() {
        return comparator;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        BoardItem3 item = super.getItem(position);
        // A null item and both markers use the plain row, type 0.
        if (null == item || item == assignedToMe || item == activities) {
            return 0;
        }
        if (item.isTemplate()) {
            List<UserProfile> members = item.getMembers();

            // A template board picks its row by member count: 3 or more members give type 2 (group
            // avatars) and 0 to 2 give type 1; a template with a null member list, like any
            // non-template, falls through to type 0.
            if (null != members && members.size() > 2) {
                return 2;
            } else if (null != members) {
                return 1;
            }
        }

        return 0;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        BoardItem3 item = super.getItem(position);

        if (null == item) {
            return;
        }

        // newView built this holder for the same view type, so the avatar field used in each case
        // below is the one that layout filled.
        TaskViewHolder holder = (TaskViewHolder) view.getTag();

        switch (getItemViewType(position)) {
            case 0: {
                if (item == assignedToMe) {
                    holder.title.setText(R.string.Assigned_to_me);
                    holder.avatar.setImageResource(R.drawable.todo_assign_to_me);
                    if (null != countProvider) {
                        // Counts are read from the provider at bind time; without a provider the
                        // marker shows 0.
                        holder.subtitle.setText(String.valueOf(countProvider.getAssignedCount()));
                    } else {
                        holder.subtitle.setText("0");
                    }

                    holder.avatar.setBorderWidth(0);
                    holder.indicator.setVisibility(View.GONE);
                } else if (item == activities) {
                    holder.title.setText(R.string.Activities);
                    holder.avatar.setImageResource(R.drawable.todo_activities);

                    if (null != countProvider) {
                        holder.subtitle.setText(String.valueOf(countProvider.getActivityCount()));
                    } else {
                        holder.subtitle.setText("0");
                    }
                    holder.avatar.setBorderWidth(0);
                } else {
                    holder.title.setText(BoardTitleFormatter.getBoardTitle(item));
                    // Real boards get a 1-pixel border around their thumbnail, while the markers
                    // use 0.
                    holder.avatar.setBorderWidth(1);
                    holder.subtitle.setText(String.valueOf(item.getTodoCount()));
                    String url = item.getThumbnailUrl();
                    ImageLoader.loadTeamThumbnail(holder.avatar, url,item.isArchived());
                    // The indicator is set visible explicitly because a recycled row may come from
                    // the assigned-to-me marker, which hides it.
                    holder.indicator.setVisibility(View.VISIBLE);
                }
                break;
            }

            case 1: {
                setSingleAvatar(holder, item.getMembers());
                holder.title.setText(BoardTitleFormatter.getBoardTitle(item));
                holder.subtitle.setText(String.valueOf(item.getTodoCount()));
                break;
            }

            case 2: {
                setGroupAvatars(holder, item.getMembers());
                holder.title.setText(BoardTitleFormatter.getBoardTitle(item));
                holder.subtitle.setText(String.valueOf(item.getTodoCount()));
                break;
            }
        }
    }

    private void setSingleAvatar(TaskViewHolder holder, List<UserProfile> users) {

        holder.singleAvatar.setVisibility(View.VISIBLE);
        // Shows the first non-null member other than the current user, using the path of the 4x
        // profile image and the user's initials; if there is no such member, the default avatar
        // picture is used.
        boolean found = false;
        if (null != users) {
            for (UserProfile user : users) {
                if (null != user && !user.isSelf()) {
                    String defaultAvatar = null;
                    URI uri = user.getProfileImage4xUri();
                    if (uri != null) {
                        defaultAvatar = uri.getPath();
                    }

                    holder.singleAvatar.setAvatar(defaultAvatar, ContactItem.initialsOfUser(user));
                    holder.singleAvatar.setIndicatorVisible(user.isOnlineUser());
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            holder.singleAvatar.setAvatarPictureResource(R.drawable.user_default_avatar);
        }
    }

    public void setGroupAvatars(TaskViewHolder holder, List<UserProfile> users) {
        if (holder.groupAvatars == null) {
            return;
        }

        // All four slots are hidden first, so a recycled row shows only what this bind sets.
        for (int i = 0; i < holder.groupAvatars.length; i++) {
            holder.groupAvatars[i].setVisibility(View.GONE);
        }

        int count = 0;

        if (null != users) {
            for (UserProfile user : users) {
                if (null == user) {
                    continue;
                }
                if (!user.isSelf()) {
                    String avatarUrl = null;
                    URI uri = user.getProfileImageUri();
                    if (uri != null) {
                        avatarUrl = uri.getPath();
                    }

                    holder.groupAvatars[count].setVisibility(View.VISIBLE);
                    holder.groupAvatars[count].setAvatar(avatarUrl, ContactItem.initialsOfUser(user));
                    holder.groupAvatars[count].setIndicatorVisible(user.isOnlineUser());
                    count++;
                }

                // At most four members are drawn: after the fourth one, count is 4 and the loop
                // stops, so groupAvatars[count] stays within the four slots built in newView.
                if (count > 3) {
                    break;
                }
            }

            // Blank placeholders fill the slots from count up to min(4, users.size() - 1): with 4
            // members, one of them self and one null, 2 are drawn and slot 2 gets a blank avatar.
            for (int i=count;i< Math.min(4, users.size()-1);i++) {
                holder.groupAvatars[i].setVisibility(View.VISIBLE);
                holder.groupAvatars[i].setAvatar(null, null);
                holder.groupAvatars[i].setIndicatorVisible(false);
            }
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        View row = null;
        TaskViewHolder holder = new TaskViewHolder();
        switch (getItemViewType(position)) {
            case 0: {
                // Rows are inflated with a null parent; the view type chooses the layout and which
                // avatar field the holder receives.
                row = LayoutInflater.from(context).inflate(R.layout.main_tasks_list_item, null);
                holder.avatar = (RoundedImageView) row.findViewById(R.id.image);
                holder.indicator = (ImageView) row.findViewById(R.id.iv_todo_indicator);
                break;
            }
            case 1: {
                row = LayoutInflater.from(context).inflate(R.layout.chat_tasks_list_item, null);
                holder.singleAvatar = (MXAvatarImageView) row.findViewById(R.id.image);
                break;
            }

            case 2: {
                row = LayoutInflater.from(context).inflate(R.layout.groupchat_tasks_list_item, null);

                holder.groupAvatars = new MXAvatarImageView[4];
                holder.groupAvatars[0] = (MXAvatarImageView) row.findViewById(R.id.iv_avatar0);
                holder.groupAvatars[1] = (MXAvatarImageView) row.findViewById(R.id.iv_avatar1);
                holder.groupAvatars[2] = (MXAvatarImageView) row.findViewById(R.id.iv_avatar2);
                holder.groupAvatars[3] = (MXAvatarImageView) row.findViewById(R.id.iv_avatar3);

                break;
            }
        }

        // The title and subtitle are looked up by the same ids for all three layouts.
        holder.title = (TextView) row.findViewById(R.id.title);
        holder.subtitle = (TextView) row.findViewById(R.id.subtitle);

        row.setTag(holder);

        return row;
    }

    @Override
    public boolean matches(BoardItem3 item, String text) {
        String name = item.getBoardName();
        // Case-insensitive substring match on the board name; an item with an empty or null name
        // does not match.
        return (!TextUtils.isEmpty(name) && name.toLowerCase().contains(text.toLowerCase()));
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void filter(String text) {
        super.filter(text);

        // After the base filter runs, an empty query refills items from originalItems; a null
        // query is left entirely to the base class.
        if (text != null && text.equals("")) {
            // an empty filter shows every item again
            if (items != null) {
                items.clear();
                items.addAll(originalItems);
            }
        }
    }

    /**
     * Supplies the numbers shown on the two marker rows.
     */
    public interface CountProvider {

        int getAssignedCount();

        int getActivityCount();

    }

    /**
     * Row holder shared by all three layouts; title and subtitle are always set, but only the
     * avatar field that matches the row's type is.
     */
    public static class TaskViewHolder {

        public MXAvatarImageView[] groupAvatars;
        public TextView title;
        public TextView subtitle;
        public MXAvatarImageView singleAvatar;
        public RoundedImageView avatar;
        public ImageView indicator;
    }

}
