/*
 * Shows a pickable list of assignees in one of two modes: the users of a board set through the
 * static source, or, when the team argument is true, the members of a team board picked from an
 * earlier list. Two static fields carry state between fragment instances. setAssigneeSource must
 * run before the first instance builds its view. Tapping a team that has members stores it in
 * selectedAssignee and pushes a new instance in team mode. A chosen row is posted on the EventBus
 * as a Message whose reply-to is the ContactItem, or null for the leading No one row. The activity
 * is then finished and both static fields are cleared.
 */
package com.belrazo.binder.member;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BinderGroup;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.MemberItem;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.BaseListFragment;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This is used to show the user list of the binder or user list of the team
 */
public class AssigneeListFragment extends BaseListFragment implements View.OnClickListener, ActionBarProvider {

    /**
     * Created anew in each onViewCreated, so a recreated view never keeps rows from an earlier
     * one.
     */
    private AssigneeAdapter adapter;
    /**
     * Static, so the team-mode instance pushed later shares it with the outer list;
     * finishSelection resets it to null.
     */
    private static BoardBase assigneeSource;
    /**
     * Team board tapped in the outer list; the team-mode instance reads its members from it and
     * uses its board access to decide whether member rows are read-only.
     */
    private static UserProfile selectedAssignee;

    /**
     * Must be called before the non-team instance creates its view, otherwise that list holds only
     * the No one row.
     */
    public static void setAssigneeSource(BoardBase source) {
        assigneeSource = source;
    }
    /**
     * Fixed once in onCreate from the fragment arguments and consulted by the adapter, the row
     * binder and the action bar.
     */
    private boolean teamMode = false; // true: show team's user list

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        teamMode = readTeamArgument();
    }

    /**
     * Reads the flag that onListItemClick sets when it pushes a team-mode instance; with no
     * arguments or no key the fragment lists the board's users.
     */
    private boolean readTeamArgument() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            return arguments.getBoolean("com.belrazo.binder.todo_assignee_team", false);
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_assignee_list, group, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new AssigneeAdapter();
        // Team mode lists members only while selectedAssignee is still a team board with a contact
        // group; otherwise the list stays empty.
        if (teamMode) {
            if (selectedAssignee != null && selectedAssignee.isTeamBoard()) {
                BinderGroup group = selectedAssignee.getBoardContact();
                if (group != null) {
                    List<MemberItem> models = group.getMembers();
                    // Wrapping each model in a ContactItem lets both modes share one adapter, and
                    // later code tells rows apart by the wrapped type: MemberItem in team mode,
                    // UserProfile otherwise.
                    List<ContactItem<?>> members = new ArrayList<>();
                    for (MemberItem m : models) {
                        members.add(new ContactItem<MemberItem>(m));
                    }
                    adapter.addItems(members);
                }
            }
        } else {
            if (assigneeSource != null) {
                List<UserProfile> models = assigneeSource.getUsers();
                List<ContactItem<?>> members = new ArrayList<>();
                for (UserProfile u : models) {
                    members.add(new ContactItem<UserProfile>(u));
                }
                adapter.addItems(members);
            }
        }
        getListView().setAdapter(adapter);
        // The adapter overrides notifyDataSetChanged to sort first, so this call puts team boards
        // ahead of other rows before the first draw.
        adapter.notifyDataSetChanged();
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean isLandscape) {
        // Back is shown only in team mode, because only then does an outer list sit beneath this
        // one; Close is shown in both modes.
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                if (teamMode) {
                    actionBarView.showLeftButtonAsNormal(R.string.Back);
                    actionBarView.showRightButtonAsNormal(R.string.Close);
                } else {
                    actionBarView.hideLeftButton();
                    actionBarView.showRightButtonAsNormal(R.string.Close);
                }
                actionBarView.setTitle(R.string.Assign_to);
            }
        };
    }

    private class AssigneeViewHolder {
        public MXAvatarImageView avatarView;
        public TextView titleView;
        public TextView subtitleView;

        public AssigneeViewHolder(View view) {
            avatarView = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
            avatarView.setBorder(1, 0xFFdddddd);
            titleView = (TextView) view.findViewById(R.id.tv_title);
            subtitleView = (TextView) view.findViewById(R.id.tv_subtitle);
            view.findViewById(R.id.iv_indicator).setVisibility(View.GONE);
        }

        /**
         * Member rows take their Viewer suffix from the team being browsed, because a member's own
         * access is not checked; user rows take it from their own UserProfile. For example, if the
         * team has BOARD_READ access, every member row reads "Name (Viewer)". Team boards get a
         * fixed team avatar instead of the contact's picture.
         */
        public void bind(ContactItem<?> contact) {
            String name = contact.getName();
            if (isAssigneeUser(contact)) {
                URI path = contact.getAvatarUri();
                // A missing avatar URI passes null, along with the name, to the avatar view.
                String avatarPath = (path == null) ? null : path.getPath();
                avatarView.setAvatarPicture(avatarPath, contact.getName());

                if (hasBoardReadPermission(selectedAssignee)) {
                    name += (" (" + getString(R.string.Viewer) + ")");
                }
            } else {
                if (isTeamAssignee(contact)) {
                    avatarView.setAvatarPictureResource(R.drawable.default_team_avatar);
                } else {
                    URI path = contact.getAvatarUri();
                    String avatarPath = (path == null) ? null : path.getPath();
                    avatarView.setAvatarPicture(avatarPath, contact.getName());
                }
                if ((contact.getData() instanceof UserProfile) && hasBoardReadPermission((UserProfile) contact.getData())) {
                    name += (" (" + getString(R.string.Viewer) + ")");
                }
            }
            titleView.setText(name);
            subtitleView.setText(contact.getLabel());
        }

        /**
         * Only the non-team list has this header row, so in team mode the view is left as it is.
         */
        public void bindNoOne() {
            if(!teamMode) {
                avatarView.setAvatarPictureResource(R.drawable.todo_no_one);
                titleView.setText(R.string.No_one);
                subtitleView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a UserProfile that is a team board; MemberItem rows never qualify.
     */
    private boolean isTeamAssignee(ContactItem<?> contact) {
        return (contact.getData() instanceof UserProfile && ((UserProfile) contact.getData()).isTeamBoard());
    }

    /**
     * MemberItem data appears only in the team-mode list, which is built from the team's members.
     */
    private boolean isAssigneeUser(ContactItem<?> contact) {
        return (contact.getData() instanceof MemberItem);
    }
    /**
     * Two view types keep the header and item rows in separate recycle pools, so the subtitle
     * hidden by bindNoOne never shows up on a reused item row.
     */
    private static int VIEW_TYPE_HEADER = 0;
    private static int VIEW_TYPE_ITEM = 1;

    private class AssigneeAdapter extends BaseAdapter {
        private List<ContactItem<?>> items = new ArrayList<>();


        public void addItems(List<ContactItem<?>> models) {
            items.addAll(models);
        }

        @Override
        public int getCount() {
            // Example: three users in the non-team list give a count of 4, and positions 1 to 3
            // map to items 0 to 2.
            return teamMode ? items.size() : items.size() + 1; // add first item - "No one"
        }

        @Override
        public Object getItem(int i) {
            if (items == null) return null;

            // Position 0 of the non-team list is No one and yields null; every later position is
            // shifted back by one.
            if (teamMode)
                return items.get(i);
            else
                return i == 0 ? null : items.get(i - 1);
        }

        @Override
        public int getItemViewType(int position) {
            if ((position == 0) && !teamMode) {
                return VIEW_TYPE_HEADER;
            }
            return VIEW_TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so clicks are resolved by position only.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            AssigneeViewHolder viewHolder;
            // A recycled view is reused only if it carries this holder; any other view is replaced
            // by a freshly inflated row.
            if ((view != null) && (view.getTag() instanceof AssigneeViewHolder)) {
                viewHolder = (AssigneeViewHolder) view.getTag();
            } else {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_participant_list, null);
                viewHolder = new AssigneeViewHolder(view);
                view.setTag(viewHolder);
            }

            // A clickable row view takes the touch itself, so read-only rows never reach
            // onListItemClick; team rows stay non-clickable so the list handles taps on them.
            if (getItemViewType(i) == VIEW_TYPE_ITEM) {
                ContactItem<?> contact = (ContactItem<?>) getItem(i);
                if (isAssigneeUser(contact)) {
                    view.setClickable(hasBoardReadPermission(selectedAssignee));
                } else if (isTeamAssignee(contact)) {
                    view.setClickable(false);
                } else { // User
                    view.setClickable(hasBoardReadPermission((UserProfile) contact.getData()));
                }
                viewHolder.bind(contact);
            } else {
                viewHolder.bindNoOne();
            }
            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            // Sorting happens on every refresh. Collections.sort is stable, so apart from moving
            // team boards ahead, the insertion order is kept.
            Collections.sort(items, itemComparator);
            super.notifyDataSetChanged();
        }

        Comparator<? super ContactItem<?>> itemComparator = new Comparator<ContactItem<?>>() {
            public int compareItems(ContactItem<?> item1, ContactItem<?> item2) {
                // Example: a team against a user gives 0 - 1 = -1, so the team sorts first; two
                // users give 0 and keep their order.
                return ((isTeamAssignee(item1) ? 0 : 1) - (isTeamAssignee(item2) ? 0 : 1));
            }

            @Override
            public int compare(ContactItem<?> contactItem, ContactItem<?> contactItem2) {
                return compareItems(contactItem, contactItem2);
            }
        };
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // One message code carries every outcome; the reply-to field holds the chosen ContactItem,
        // or null for No one.
        Message msg = new Message(189);
        if ((position == 0) && !teamMode) { // 'No one' item selected
            msg.setReplyTo(null);
            EventBus.getInstance().post(msg);
            finishSelection();
        } else {
            if (isTeamAssignee((ContactItem<?>) l.getAdapter().getItem(position))) {
                UserProfile assignee = ((ContactItem<UserProfile>) l.getAdapter().getItem(position)).getData();
                // A team with no contact group, or with zero members, has nothing to open, so it
                // is returned as the choice itself unless it is read-only, in which case the tap
                // is ignored.
                if (assignee.getBoardContact() == null || assignee.getBoardContact().getMemberCount() == 0) {
                    if(hasBoardReadPermission(assignee))
                        return;
                    msg.setReplyTo(l.getAdapter().getItem(position));
                    EventBus.getInstance().post(msg);
                    finishSelection();
                } else {
                    // Stored statically because the pushed instance is a new object that reads the
                    // team from this field in onViewCreated.
                    selectedAssignee = assignee;
                    Bundle args = new Bundle();
                    args.putBoolean("com.belrazo.binder.todo_assignee_team", true);
                    AppUtils.pushFragment(getActivity(), new AssigneeListFragment(), args, true);
                }
            } else {
                ContactItem item = (ContactItem)l.getAdapter().getItem(position);
                // A read-only user, or any member of a read-only team, cannot be chosen; the tap
                // is dropped and the screen stays open.
                if(item != null && item.getData() instanceof UserProfile && hasBoardReadPermission((UserProfile)item.getData())) {
                    return;
                }

                if(item != null && item.getData() instanceof MemberItem && hasBoardReadPermission(selectedAssignee)) {
                    return;
                }

                msg.setReplyTo(l.getAdapter().getItem(position));
                EventBus.getInstance().post(msg);
                finishSelection();
            }
        }
    }

    /**
     * Finishing the activity closes every stacked instance at once; resetting both statics keeps
     * this board and team from reaching the next picker.
     */
    private void finishSelection() {
        AppUtils.finishActivity(getActivity());
        assigneeSource = null;
        selectedAssignee = null;
    }

    @Override
    public void onClick(View view) {
        // Close ends the selection without posting any message. Back pops only the team list and
        // leaves the statics set for the outer list.
        int id = view.getId();
        if (id == R.id.btn_right_text) {
            finishSelection();
        } else if (id == R.id.btn_left_text) {
            AppUtils.popFragment(getActivity());
        }
    }

    /**
     * A null profile counts as not read-only; only BOARD_READ access marks a row as a viewer.
     */
    private boolean hasBoardReadPermission(UserProfile assignee) {
        if(assignee != null)
            return assignee.getBoardAccess() == BinderTypes.BoardAccess.BOARD_READ;

        return false;
    }
}
