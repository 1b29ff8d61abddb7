/*
 * Lists to-do boards for filtering. It always holds the assignedToMeItem entry added by the
 * constructor and sorts it first, with the rest ordered by board name ignoring case.
 * getItemViewType picks one of three layouts per row: a plain row with image and indicator for the
 * sentinel entries and ordinary boards, a single-avatar row for template boards with at most two
 * members, and a four-avatar row for templates with more. newView builds the TaskItemHolder for
 * that layout and bindView fills it. Counts for the two sentinels come from the CountProvider, or
 * show 0 without one.
 */
package com.belrazo.binder.todo;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.adapter.DynamicFilterAdapter;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.binder.widget.RoundedImageView;

import java.net.URI;
import java.util.Comparator;
import java.util.List;

public class TaskListAdapter2 extends DynamicFilterAdapter<BoardItem3> {

    public static class TaskItemHolder {
        public TextView titleView;
        public TextView subtitleView;
        public RoundedImageView image;
        public MXAvatarImageView avatar;
        public MXAvatarImageView[] avatars;
        public ImageView indicator;
    }

    /**
     * Supplies the numbers shown as subtitles on the assigned-to-me and activities rows.
     */
    public interface CountProvider {
        int getAssignedCount();

        int getActivitiesCount();
    }

    private CountProvider countProvider = null;

    @Override
    public void sort2() {
        super.sort2();
    }

    @Override
    protected Comparator<? super BoardItem3> getComparator() {
        return nameComparator;
    }

    /**
     * Compares by identity with the sentinel, so it sorts ahead of every other entry whichever
     * argument it is.
     */
    private Comparator<BoardItem3> nameComparator = new Comparator<BoardItem3>() {

        @Override
        public int compare(BoardItem3 item1, BoardItem3 item2) {
            if (item1 == assignedToMeItem) {
                return -1;
            }

            if (item2 == assignedToMeItem) {
                return 1;
            }

            return item1.getBoardName().compareToIgnoreCase(item2.getBoardName());
        }
    };

    /**
     * Sentinel rows are recognized by reference, not by content. Only assignedToMeItem is added by
     * this class.
     */
    public static final BoardItem3 assignedToMeItem = new BoardItem3(null);
    public static final BoardItem3 activitiesItem = new BoardItem3(null);

    public TaskListAdapter2(Context context, CountProvider provider) {
        super(context);

        super.add(assignedToMeItem);
        this.countProvider = provider;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: a template board with three members gives 2, one with two members gives 1, and
        // a template whose members list is null gives 0 like any ordinary board.
        BoardItem3 item = super.getItem(position);
        if (item ==  null || item == assignedToMeItem || item == activitiesItem) {
            return 0;
        }

        if (item.isTemplate()) {
            List<UserProfile> members = item.getMembers();
            if (members != null && members.size() > 2) {
                return 2;
            } else if (members != null) {
                return 1;
            }
        }

        return 0;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        BoardItem3 item = super.getItem(position);
        if (item ==  null) {
           return;
        }

        TaskItemHolder holder = (TaskItemHolder) view.getTag();


        int itemViewType = getItemViewType(position);
        switch (itemViewType) {
            case 0: {
                // The assigned-to-me row hides the indicator; the activities branch does not set
                // its visibility.
                if (item == assignedToMeItem) {
                    holder.titleView.setText(R.string.Assigned_to_me);
                    holder.image.setImageResource(R.drawable.todo_assign_to_me);
                    if (countProvider != null)
                        holder.subtitleView.setText(String.valueOf(countProvider.getAssignedCount()));
                    else
                        holder.subtitleView.setText("0");
                    holder.image.setBorderWidth(0);
                    holder.indicator.setVisibility(View.GONE);
                } else if (item == activitiesItem) {
                    holder.titleView.setText(R.string.Activities);
                    holder.image.setImageResource(R.drawable.todo_activities);
                    if (countProvider != null)
                        holder.subtitleView.setText(String.valueOf(countProvider.getActivitiesCount()));
                    else
                        holder.subtitleView.setText("0");
                    holder.image.setBorderWidth(0);
                } else {
                    String title = BinderDisplayUtils.getBoardItemName(item);
                    holder.titleView.setText(title);
                    // Ordinary boards get a border, which both sentinel rows set to 0.
                    holder.image.setBorderWidth(1);

                    // Shows the to-do count as text.
                    holder.subtitleView.setText(String.valueOf(item.getTodoCount()));

                    String iconUrl = item.getThumbnailUrl();
                    // The archived state is passed to the loader together with the thumbnail URL.
                    ImageLoader.loadTeamThumbnail(holder.image, iconUrl, item.isArchived());

                    holder.indicator.setVisibility(View.VISIBLE);
                }
                break;
            }

            case 1: {
                bindSingleAvatar(holder, item.getMembers());
                String title = BinderDisplayUtils.getBoardItemName(item);
                holder.titleView.setText(title);
                holder.subtitleView.setText(String.valueOf(item.getTodoCount()));
                break;
            }

            case 2: {
                bindGroupAvatars(holder, item.getMembers());
                String title = BinderDisplayUtils.getBoardItemName(item);
                holder.titleView.setText(title);
                holder.subtitleView.setText(String.valueOf(item.getTodoCount()));
                break;
            }
        }
    }

    /**
     * Shows the first member that is neither null nor the current user, using the path of the 4x
     * profile image and the member's online state. With no such member the default avatar is
     * shown.
     */
    private void bindSingleAvatar(TaskItemHolder holder, List<UserProfile> members) {
        holder.avatar.setVisibility(View.VISIBLE);
        boolean isValid = false;
        if (members != null) {
            for (UserProfile member : members) {
                if (member == null) {
                    continue;
                }

                if (!member.isSelf()) {
                    URI uri = member.getProfileImage4xUri();
                    String path = null;
                    if (uri != null) {
                        path = uri.getPath();
                    }
                    holder.avatar.setAvatar(path, ContactItem.initialsOfUser((member)));
                    holder.avatar.setIndicatorVisible(member.isOnlineUser());
                    isValid = true;
                    break;
                }
            }
        }
        if (!isValid) {
            holder.avatar.setAvatarPictureResource(R.drawable.user_default_avatar);
        }
    }

    /**
     * Hides all four slots first, then fills them in order with up to four non-self members. It
     * uses the standard profile image rather than the 4x one.
     */
    public void bindGroupAvatars(TaskItemHolder holder, List<UserProfile> members) {
        if (holder.avatars == null) {
            return;
        }

        int index = 0;
        for (int i=0; i< holder.avatars.length; i++) {
            holder.avatars[i].setVisibility(View.GONE);
        }

        if (members != null) {
            for (UserProfile member : members) {
                if (member == null) {
                    continue;
                }

                if (!member.isSelf()) {
                    URI uri = member.getProfileImageUri();
                    String path = null;
                    if (uri != null) {
                        path = uri.getPath();
                    }
                    holder.avatars[index].setVisibility(View.VISIBLE);
                    holder.avatars[index].setAvatar(path, ContactItem.initialsOfUser(member));
                    holder.avatars[index].setIndicatorVisible(member.isOnlineUser());
                    index++;
                }
                // Stops once index reaches 4, after the fourth filled slot, which keeps writes
                // inside the four-slot array.
                if (index > 3) {
                    break;
                }
            }

            // empty placeholders for the remaining slots
            for (int i= index; i<Math.min(4, members.size() - 1); i++) {
                // The loop runs from index to min(4, members.size() - 1). Example: four members,
                // one null and one self, fill slots 0 and 1; the loop then covers only slot 2,
                // which shows a blank avatar, and slot 3 stays hidden.
                holder.avatars[i].setVisibility(View.VISIBLE);
                holder.avatars[i].setAvatar(null, null);
                holder.avatars[i].setIndicatorVisible(false);
            }
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        View view = null;
        TaskItemHolder holder = new TaskItemHolder();

        int itemViewType = getItemViewType(position);
        switch (itemViewType) {
            case 0: {
                view = LayoutInflater.from(context).inflate(R.layout.main_tasks_list_item, null);
                holder.image = (RoundedImageView) view.findViewById(R.id.image);
                holder.indicator = (ImageView) view.findViewById(R.id.iv_todo_indicator);
                break;
            }

            case 1: {
                view = LayoutInflater.from(context).inflate(R.layout.chat_tasks_list_item, null);
                holder.avatar = (MXAvatarImageView) view.findViewById(R.id.image);
                break;
            }

            case 2: {
                view = LayoutInflater.from(context).inflate(R.layout.groupchat_tasks_list_item, null);
                holder.avatars = new MXAvatarImageView[4];
                holder.avatars[0] = (MXAvatarImageView) view.findViewById(R.id.iv_avatar0);
                holder.avatars[1] = (MXAvatarImageView) view.findViewById(R.id.iv_avatar1);
                holder.avatars[2] = (MXAvatarImageView) view.findViewById(R.id.iv_avatar2);
                holder.avatars[3] = (MXAvatarImageView) view.findViewById(R.id.iv_avatar3);
                break;
            }
        }

        // Title and subtitle exist in all three layouts, so they are looked up once for any type.
        holder.titleView = (TextView) view.findViewById(R.id.title);
        holder.subtitleView = (TextView) view.findViewById(R.id.subtitle);
        view.setTag(holder);


        return view;
    }

    @Override
    public boolean matches(BoardItem3 item3, String term) {
        if (item3 == assignedToMeItem) {
            return true;
        }

        String name = BinderDisplayUtils.getBoardItemName(item3);
        return !TextUtils.isEmpty(name) && name.toLowerCase().contains(term.toLowerCase());
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void filter(String term) {
        // The base class filters first, and the reset below replaces its result when the term is
        // empty.
        super.filter(term);

        // an empty term restores the full, unfiltered list
        if (TextUtils.isEmpty(term) && items != null) {
            items.clear();
            items.addAll(originalItems);
        }
    }
}
