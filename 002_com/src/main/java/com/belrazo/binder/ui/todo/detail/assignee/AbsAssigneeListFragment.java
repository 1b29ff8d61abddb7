package com.belrazo.binder.ui.todo.detail.assignee;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.todo.detail.TodoDetailSubListFragment;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.util.MEPUIUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsAssigneeListFragment
        extends TodoDetailSubListFragment<TodoAssigneeListPresenter>
        implements TodoAssigneeListView, SimpleBarConfigurationFactory, View.OnClickListener {
    /**
     * These values come back from getItemViewType, so they must stay within 0 to
     * getViewTypeCount() - 1, which is how ListView indexes its recycled views per type.
     */
    private static int VIEW_TYPE_HEADER = 0;
    private static int VIEW_TYPE_ITEM = 1;
    protected AssigneeListAdapter mListAdapter;

    /**
     * True only for a BinderMember that stands for a team or an org; a TeamMember or
     * BizGroupMember gets false here, unlike in isGroupOrTeamMember.
     */
    private boolean isTeamOrOrgMember(UserObject user) {
        if (user instanceof BinderMember) {
            BinderMember member = (BinderMember)user;
            return member.isTeam() || member.isOrg();
        }

        return false;
    }

    /**
     * Decided purely by class, so it covers rows for people inside a team or group rather than the
     * team entry itself.
     */
    private boolean isGroupOrTeamMember(UserObject user) {
        return (user instanceof BizGroupMember) || (user instanceof TeamMember);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter exists before any view; initialize only stores the binder, which
        // showMembers later needs.
        mPresenter = new TodoAssigneeListPresenterImpl();
        mPresenter.initialize(mBinderObject);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_assignee_list, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListAdapter = new AssigneeListAdapter();
        // The adapter has to be in place before onViewCreate below, because the presenter calls
        // showUsers from it straight away and showUsers uses mListAdapter.
        getListView().setAdapter(mListAdapter);

        mPresenter.onViewCreate(this);
    }

    /**
     * Null-safe; subclasses use it to block selection, and bind uses it to add the viewer label.
     */
    protected boolean isViewer(BinderMember member) {
        return (member != null) && member.isViewer();
    }

    /**
     * Null-safe as well; a null member counts as neither viewer nor disabled.
     */
    protected boolean isDisabled(BinderMember member) {
        return (member != null) && member.isDisabled();
    }

    /**************************************************************************
     * TodoAssigneeListView Implementation
     **************************************************************************/
    @Override
    public void showUsers(List<UserObject> users) {
        // Replaces the contents rather than appending; a null list leaves only the header row.
        mListAdapter.clear();
        mListAdapter.addAll(users);
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean color) {
        // The bar has no left button and only a right button labelled Close.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView abv) {
                abv.hideLeftButton();
                abv.showRightButtonAsNormal(R.string.Close);
                abv.setTitle(R.string.Assign_to);
            }
        };
    }

    /**
     * Position 0 is always the "No one" header, and position n maps to items.get(n - 1).
     */
    private class AssigneeListAdapter extends BaseAdapter {
        private List<UserObject> items = new ArrayList<>();

        public void clear() {
            items.clear();
        }

        public void addAll(List<UserObject> users) {
            if (users != null) {
                items.addAll(users);
            }
        }

        @Override
        public int getCount() {
            // The extra slot is the header, so the count is 1 even with no users.
            return items.size() + 1;
        }

        @Override
        public Object getItem(int position) {

            if (items == null) {
                return null;
            }

            // Null at the header is how subclasses recognise the "No one" choice in
            // onListItemClick.
            if (position == 0) {
                return null;
            }

            // For example, position 3 becomes index 2, the third user.
            position--;

            return items.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return VIEW_TYPE_HEADER;
            return VIEW_TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0, so click handlers must rely on the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid uneccessary calls to findViewById() on each row
            AssigneeViewHolder holder;

            // A convertView that already carries a holder is reused; otherwise a new row is inflated.
            if (convertView == null
                    || !(convertView.getTag() instanceof AssigneeViewHolder)) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_todo_assignee_list, null);
                holder = new AssigneeViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (AssigneeViewHolder) convertView.getTag();
            }

            // Only the header takes bindNoOne; every other position is cast to UserObject.
            if(getItemViewType(position) == VIEW_TYPE_ITEM)
                holder.bind((UserObject)getItem(position));
            else
                holder.bindNoOne();

            return convertView;
        }
    }

    /**
     * Caches the row's child views so getView can rebind a recycled row without looking them up
     * again.
     */
    private class AssigneeViewHolder {
        public MXAvatarImageView avatar;
        public TextView subtitle;
        public TextView name;
        public Space spacer;

        public AssigneeViewHolder(View view) {
            avatar = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
            avatar.setBorder(1, Color.parseColor("#dddddd"));
            name = (TextView) view.findViewById(R.id.tv_title);
            subtitle = (TextView) view.findViewById(R.id.tv_subtitle);
            // The row's indicator is hidden on every row this holder is built for.
            view.findViewById(R.id.iv_indicator).setVisibility(View.GONE);
            spacer = (Space) view.findViewById(R.id.spacer);
        }

        /**
         * Team or org entries show the team name instead of the user name; all other users keep
         * getName().
         */
        public void bind(UserObject user) {

            String nameText = user.getName();
            if (isTeamOrOrgMember(user)) {
                BinderMember member = (BinderMember)user;
                nameText = member.getTeamName();
            }

            // The buffer is used only to build the subtitle text in the last branch.
            StringBuffer sb = new StringBuffer(10);
            String picPath = UserAvatarUtil.getCachedAvatar(user);
            // People inside a team or group get an avatar with initials, and the spacer is shown
            // for them.
            if (isGroupOrTeamMember(user)) {
                avatar.setAvatarPicture(picPath, ContactInfo.getInitials(user));
                spacer.setVisibility(View.VISIBLE);
            } else {
                // A team or org entry gets the fixed team drawable, while any other BinderMember
                // gets its cached picture with initials.
                if (isTeamOrOrgMember(user)) {
                    avatar.setAvatarPictureResource(R.drawable.mx_team_avatar);
                } else if (user instanceof BinderMember) {
                    avatar.setAvatarPicture(picPath, ContactInfo.getInitials(user));

                }
                if (user instanceof BinderMember) {
                    BinderMember me = (BinderMember)user;
                    // The labels stack: for example "Ann" becomes "Ann (Viewer)", and if that
                    // member is also disabled, the whole string is passed into the disabled
                    // format.
                    if( isViewer(me)) {
                        nameText = nameText + " (" + getString(R.string.Viewer) + ")";
                    }
                    if( isDisabled(me)) {
                        nameText = String.format(getString(R.string.disabled), nameText);
                    }
                }
                spacer.setVisibility(View.GONE);
            }

            name.setText(nameText);

            // The badge branch sets a start drawable with 6 dp of padding; the else branch clears
            // the drawables so a reused row does not keep a badge.
            if (MEPUIUtil.canShowExternalBadge(user)) {
                Drawable external = ApplicationDelegate.getDrawable(R.drawable.ic_external_badge);
                name.setCompoundDrawablesRelativeWithIntrinsicBounds(external, null, null, null);
                name.setCompoundDrawablePadding(UIDevice.dip2px(name.getContext(), 6.0f));
            } else {
                name.setCompoundDrawables(null, null, null, null);
            }

            // A team or org entry shows its member count through a plurals resource, with the
            // count passed both as the quantity and as the format argument.
            if(isTeamOrOrgMember(user)) {
                BinderMember me = (BinderMember)user;
                subtitle.setText(ApplicationDelegate.getQuantityString(R.plurals.team_members,
                    me.getTeam().getMemberCount(), me.getTeam().getMemberCount()));
            }
            else {
                subtitle.setVisibility(View.VISIBLE);
                sb.append(user.getSubtitle());
                subtitle.setText(sb.toString());
            }
        }

        /**
         * The header row has no subtitle, and its avatar and title come from fixed resources.
         */
        public void bindNoOne() {
            avatar.setAvatarPictureResource(R.drawable.todo_no_one);
            name.setText(R.string.No_one);
            subtitle.setVisibility(View.GONE);
        }

    }
}
