/*
 * Turns a list of ContactInfo entries into attendee rows, where one shared placeholder entry
 * (mock_invite) becomes an invite row and every other entry becomes a person or team row. newView
 * inflates a layout that depends on whether the item is the placeholder and on checkbox mode, and
 * stores its views in a ViewHolder tag that bindView later fills using the flags set through the
 * setters. On the placeholder row, bindView also recomputes allSelected, which onClick negates
 * when it asks the listener to select or deselect everyone. getInvitees, exist and remove skip the
 * placeholder when they scan entries, and sort orders entries with memberComparator.
 */
package com.belrazo.binder.ui.calendar;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AttendeeListAdapter extends EnhancedArrayAdapter<ContactInfo> implements View.OnClickListener {

    /**
     * May be null, in which case invite and select-all clicks do nothing.
     */
    private ActionEventListener actionEventListener;
    /**
     * In checkbox mode the placeholder row gets the select-all layout, member rows show a checkbox
     * instead of the arrow, and getInvitees counts only checked entries.
     */
    private boolean checkboxType = false;
    private boolean memberRoleVisible = false;
    private boolean memberInfoVisible = true;
    private boolean arrowVisible = true;
    /**
     * bindView hides the divider on the row at this position; it defaults to 0 until
     * setLastMembersIndex is called.
     */
    private int lastMembersIndex;
    /**
     * bindView recomputes this only while binding a placeholder row that has select text; onClick
     * sends its negation to the listener.
     */
    private boolean allSelected = true;

    /**
     * Holds the views of a row and the {@link ContactInfo} bound to it.
     */
    public static class ViewHolder {
        /**
         * Filled only for member rows; placeholder rows leave this and the other member-row views
         * null.
         */
        public MXAvatarImageView mIconIv;

        public ImageView mArrowIv;

        public TextView mMemberNameTv;

        public TextView mMemberRoleTv;

        public TextView mTeamMembersCountTv;

        public View mDivideLineView;

        public CheckBox mCheckbox;

        /**
         * Set by bindView to the entry currently shown in the row.
         */
        public ContactInfo mUserTag;

        /**
         * Filled only for placeholder rows.
         */
        public ViewGroup mContentLayout;

        /**
         * Filled only for the checkbox-mode placeholder row; bindView uses its presence to choose
         * select-all handling over a plain invite click.
         */
        public TextView mSelectTv;

        /**
         * bindView checks this for null before it changes its visibility.
         */
        public ImageView mExtIndicator;
    }

    /**
     * Listener for invite clicks and select-all toggling
     */
    public interface ActionEventListener {

        /**
         * Receives the clicked view: the title, the invite icon or the content layout.
         */
        void clickOnInvite(View view);

        /**
         * Receives the requested new state, which is true when not every member entry is currently
         * checked; the adapter does not change any checked flags itself.
         */
        void setSelectAll(boolean select);
    }

    /**
     * Matched only by identity (==), so this single static instance marks the invite row in every
     * adapter whose list contains it.
     */
    public static final ContactInfo<String> mock_invite = new ContactInfo<>(null);

    /**
     * Returns true only for a UserObject entry that is flagged as the current user or whose user
     * id equals the current profile's id; any other kind of entry returns false.
     */
    private boolean isMyself2(final ContactInfo contactInfo) {
        Object o = contactInfo.getUserObject();
        if (o instanceof UserObject) {
            final UserObject userObject = (UserObject) o;
            if (userObject.isMyself()
                || TextUtils.equals(userObject.getUserId(),
                    MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId())) {
                return true;
            }
        }
        return false;
    }

    private void dispatchSelectAll(boolean isAllSelected) {
        if (actionEventListener != null) {
            actionEventListener.setSelectAll(isAllSelected);
        }
    }

    public AttendeeListAdapter(Context context) {
        super(context);
    }

    public void setActionEventListener(ActionEventListener actionEventListener) {
        this.actionEventListener = actionEventListener;
    }

    /**
     * Sorts the backing list in place; Collections.sort is stable, so entries the comparator rates
     * equal keep their relative order.
     */
    public void sort() {
        Collections.sort(mObjects, memberComparator);
    }

    // Invite row first, then owners, then the current user
    private Comparator<ContactInfo> memberComparator = new Comparator<ContactInfo>() {
        @Override
        public int compare(ContactInfo left, ContactInfo right) {
            // The placeholder is recognised by identity and always goes to the front.
            if (left == mock_invite) {
                return -1;
            }
            if (right == mock_invite) {
                return 1;
            }
            Object leftObj = left.getUserObject();
            Object rightObj = right.getUserObject();
            // Ownership decides the order only when both entries are BinderMembers; for example,
            // an owner compared with a UserContact falls through to the current-user check.
            if (leftObj instanceof BinderMember && rightObj instanceof BinderMember) {
                BinderMember leftMember = (BinderMember) leftObj;
                BinderMember rightMember = (BinderMember) rightObj;
                if (leftMember.isOwner() && !rightMember.isOwner()) {
                    return -1;
                }
                if (!leftMember.isOwner() && rightMember.isOwner()) {
                    return 1;
                }
            }
            // Example: for two non-owner members where only the right one is the current user, the
            // comparator returns 1, so the current user sorts first; otherwise 0 keeps the
            // existing order.
            if (isMyself2(left) && !isMyself2(right)) {
                return -1;
            }
            if (!isMyself2(left) && isMyself2(right)) {
                return 1;
            }
            return 0;
        }
    };

    /**
     * Marks each incoming entry checked before it is added, which changes the caller's objects;
     * null or empty lists go to super untouched.
     */
    public void addAll(List<ContactInfo> objects) {
        if (objects != null && !objects.isEmpty()) {
            for (ContactInfo info : objects) {
                info.setChecked(true);
            }
        }
        super.addAll(objects);
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        ContactInfo contactInfo = getItem(position);
        // The holder was built by newView for the item kind at that time, so placeholder holders
        // lack the member views.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.mUserTag = contactInfo;

        if (contactInfo == mock_invite) {
            if (viewHolder.mSelectTv != null) {
                // When the placeholder is the only entry, the select text is hidden and the whole
                // content area acts as the invite button; with members present, the content area
                // loses its click listener.
                if (getCount() <= 1) {
                    viewHolder.mSelectTv.setVisibility(View.GONE);
                    if (viewHolder.mContentLayout != null) {
                        viewHolder.mContentLayout.setOnClickListener(this);
                    }
                } else {
                    viewHolder.mSelectTv.setVisibility(View.VISIBLE);
                    if (viewHolder.mContentLayout != null) {
                        viewHolder.mContentLayout.setOnClickListener(null);
                    }
                }
                // Example: with a count of 4 (placeholder plus 3 members) and 3 checked,
                // allSelected becomes true and the label reads deselect-all; with 2 checked it
                // reads select-all. With only the placeholder, 0 equals 0, so allSelected is true.
                if (getInvitees().size() == (getCount() - 1)) {
                    allSelected = true;
                    viewHolder.mSelectTv.setText(ApplicationDelegate.getString(R.string.AGIPC_DeselectAll));
                } else {
                    allSelected = false;
                    viewHolder.mSelectTv.setText(ApplicationDelegate.getString(R.string.Select_All));
                }
                viewHolder.mSelectTv.setOnClickListener(this);
            } else {
                // Without select text (the non-checkbox layout), the content area always opens the
                // invite action.
                if (viewHolder.mContentLayout != null) {
                    viewHolder.mContentLayout.setOnClickListener(this);
                }
            }
            return;
        }
        viewHolder.mMemberRoleTv.setVisibility(memberRoleVisible ? View.VISIBLE : View.GONE);

        // The instanceof branches below fill these values, and the team-or-person block after them
        // uses them.
        boolean bTeam = false;
        String teamName = null;
        int memberCount = 0;

        Object obj = contactInfo.getUserObject();
        String avatarUrl = null;
        // Only UserObject entries get a cached avatar URL; the other branches pass null or use the
        // team drawable.
        if (obj instanceof UserObject) {
            avatarUrl = UserAvatarUtil.getCachedAvatar2x((UserObject) obj);
        }
        viewHolder.mIconIv.setBorderWidth(2);
        // The instanceof branches are tried in order, so the first matching type decides the
        // avatar and presence.
        if (obj instanceof UserContact) {
            UserContact userContact = (UserContact) obj;
            viewHolder.mIconIv.setAvatarPicture(avatarUrl, ContactInfo.getInitials(userContact));
            viewHolder.mIconIv.showPresence(userContact.isOnline() && MXUIFeatureConfig.hasOnLineIndicator());
        } else if (obj instanceof BinderMember) {
            BinderMember binderMember = (BinderMember) obj;
            if (binderMember.isTeam()) {
                bTeam = true;
                teamName = binderMember.getTeamName();
                // A team member without a loaded team counts as 0 members, which later leaves the
                // count text empty.
                memberCount = binderMember.getTeam() == null ? 0 : binderMember.getTeam().getMemberCount();
                viewHolder.mIconIv.setAvatarPictureResource(R.drawable.mx_team_avatar);
            } else {
                viewHolder.mIconIv.setAvatarPicture(avatarUrl, ContactInfo.getInitials(binderMember));
                viewHolder.mIconIv.showPresence(binderMember.isOnline() && MXUIFeatureConfig.hasOnLineIndicator());
            }

            // Owner takes priority for the role label; status 10 shows the pending label, and any
            // other status shows accepted.
            if (binderMember.isOwner()) {
                viewHolder.mMemberRoleTv.setText(String.format("%s", ApplicationDelegate.getString(R.string.Host)));
            } else if (binderMember.getStatus() == 10) {
                viewHolder.mMemberRoleTv.setText(String.format("%s", ApplicationDelegate.getString(R.string.Pending)));
            } else {
                viewHolder.mMemberRoleTv.setText(String.format("%s", ApplicationDelegate.getString(R.string.Accepted)));
            }
        } else if (obj instanceof UserObject) {
            UserObject userObject = (UserObject) obj;
            viewHolder.mIconIv.setAvatarPicture(avatarUrl, ContactInfo.getInitials(userObject));
            viewHolder.mIconIv.showPresence(userObject.isOnline() && MXUIFeatureConfig.hasOnLineIndicator());
        } else if (obj instanceof UserTeam) {
            bTeam = true;
            UserTeam userTeam = (UserTeam) obj;
            teamName = userTeam.getName();
            memberCount = userTeam.getMemberCount();
            viewHolder.mIconIv.setAvatarPictureResource(R.drawable.mx_team_avatar);
        } else if (obj instanceof BizGroupMember) {
            BizGroupMember bizGroupMember = (BizGroupMember) obj;
            viewHolder.mIconIv.setAvatarPicture(avatarUrl, ContactInfo.getInitials(bizGroupMember));
            viewHolder.mIconIv.showPresence(bizGroupMember.isOnline() && MXUIFeatureConfig.hasOnLineIndicator());
        } else {
            // Unrecognised objects get an empty avatar with no presence dot.
            viewHolder.mIconIv.setAvatarPicture(null, null);
            viewHolder.mIconIv.showPresence(false);
        }
        // Team rows always hide presence. The count line follows memberInfoVisible even when its
        // text is blanked for a zero count.
        if (bTeam) {
            viewHolder.mIconIv.showPresence(false);
            viewHolder.mMemberNameTv.setText(teamName);
            viewHolder.mTeamMembersCountTv.setVisibility(memberInfoVisible ? View.VISIBLE : View.GONE);
            if (memberCount != 0) {
                // Example: 3 members gives the plural string for 3, lowercased.
                viewHolder.mTeamMembersCountTv.setText(ApplicationDelegate.getQuantityString(R.plurals.x_Members, memberCount, memberCount).toLowerCase());
            } else {
                viewHolder.mTeamMembersCountTv.setText("");
            }
        } else {
            // For the current user, the name is formatted into the Me string, and the external
            // indicator is left as it is.
            if (isMyself2(contactInfo)) {
                viewHolder.mMemberNameTv.setText(ApplicationDelegate.getString(R.string.Me, contactInfo.getDisplayName()));
            } else {
                viewHolder.mMemberNameTv.setText(contactInfo.getDisplayName());
                if (viewHolder.mExtIndicator != null) {
                    viewHolder.mExtIndicator.setVisibility(isExternal(contactInfo) ? View.VISIBLE : View.GONE);
                }
            }
            // Builds the subtitle for UserObject entries: company X with job title Y gives "X |
            // Y", a single one is used alone, and otherwise the email is used. Entries that are
            // neither teams nor UserObjects leave the subtitle view as it was.
            if (obj instanceof UserObject) {
                String company = "";
                if (obj instanceof Me) {
                    company = ((Me)obj).getOrgName();
                } else {
                    company = ((UserObject)obj).getOrgName();
                }
                UserObject userObject = (UserObject) obj;
                String jobTitle = userObject.getJobTitle();
                String mark = "";
                if (!TextUtils.isEmpty(company) && !TextUtils.isEmpty(jobTitle)) {
                    mark = String.format("%s | %s", company, jobTitle);
                } else if (!TextUtils.isEmpty(company)) {
                    mark = company;
                } else if (!TextUtils.isEmpty(jobTitle)) {
                    mark = jobTitle;
                } else {
                    mark = userObject.getEmail();
                }
                // An empty subtitle hides the line whatever memberInfoVisible says.
                if (!TextUtils.isEmpty(mark)) {
                    viewHolder.mTeamMembersCountTv.setText(mark);
                    viewHolder.mTeamMembersCountTv.setVisibility(memberInfoVisible ? View.VISIBLE : View.GONE);
                } else {
                    viewHolder.mTeamMembersCountTv.setVisibility(View.GONE);
                }
            }
        }

        if (position == lastMembersIndex) {
            viewHolder.mDivideLineView.setVisibility(View.GONE);
        } else {
            viewHolder.mDivideLineView.setVisibility(View.VISIBLE);
        }

        // Both branches set the checkbox and the arrow so that each row's state follows the
        // current mode.
        if (checkboxType) {
            viewHolder.mCheckbox.setVisibility(View.VISIBLE);
            viewHolder.mArrowIv.setVisibility(View.GONE);

            viewHolder.mCheckbox.setChecked(contactInfo.isChecked());
        } else {
            viewHolder.mCheckbox.setVisibility(View.GONE);
            viewHolder.mArrowIv.setVisibility(arrowVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int type) {
        View view;
        ViewHolder holder = new ViewHolder();
        // The layout is chosen from the item at creation time and from checkboxType, which is why
        // the holder's filled views depend on the row kind.
        if (getItem(position) == mock_invite) {
            if (checkboxType) {
                view = View.inflate(context, R.layout.row_invited_members_action_bar_2, null);
                holder.mSelectTv = (TextView) view.findViewById(R.id.tv_select);
            } else {
                view = View.inflate(context, R.layout.row_invited_members_action_bar, null);
            }
            // The title, the invite icon and, in bindView, the content layout all route through
            // onClick to clickOnInvite.
            TextView invite = (TextView) view.findViewById(R.id.tv_title);
            invite.setText(R.string.Invite);
            invite.setOnClickListener(this);

            holder.mContentLayout = (ViewGroup) view.findViewById(R.id.layout_content);
            view.findViewById(R.id.invite_member_icon).setOnClickListener(this);
        } else {
            view = View.inflate(context, R.layout.row_invited_members_for_settings_old, null);
            holder.mIconIv = (MXAvatarImageView) view.findViewById(R.id.iv_member_avatar);
            holder.mMemberNameTv = (TextView) view.findViewById(R.id.tv_member_name);
            holder.mMemberNameTv.setVisibility(View.VISIBLE);
            holder.mMemberRoleTv = (TextView) view.findViewById(R.id.tv_member_role);
            holder.mArrowIv = (ImageView) view.findViewById(R.id.iv_arrow);
            holder.mTeamMembersCountTv = (TextView) view.findViewById(R.id.tv_team_members_count);
            holder.mDivideLineView = view.findViewById(R.id.view_divide_line);

            holder.mCheckbox = (CheckBox) view.findViewById(R.id.checkbox);
            holder.mExtIndicator = (ImageView) view.findViewById(R.id.external_indicator);
        }

        view.setTag(holder);
        return view;
    }

    public void setLastMembersIndex(int lastMembersIndex) {
        this.lastMembersIndex = lastMembersIndex;
    }

    /**
     * Builds a new list on each call, scanning every position: in checkbox mode only checked
     * non-placeholder entries are included, otherwise every non-placeholder entry.
     */
    public List<ContactInfo<?>> getInvitees() {
        List<ContactInfo<?>> invitees = new ArrayList<>();
        int count = super.getCount();
        for (int i = 0; i < count; i++) {
            ContactInfo item = getItem(i);
            if (checkboxType) {
                if (item != mock_invite && item.isChecked()) {
                    invitees.add(item);
                }
            } else {
                if (item != mock_invite) {
                    invitees.add(item);
                }
            }
        }
        return invitees;
    }

    /**
     * Match order: identity first, then email when both sides have one, else user id when both
     * have one, else EntityBase id. The chain picks one key by availability, so if both emails
     * exist but differ, user ids are never compared.
     */
    public boolean exist(ContactInfo contactInfo) {
        if (contactInfo == null)
            return false;

        int count = super.getCount();
        String invitee_email = contactInfo.getEmail();
        String invitee_userId = contactInfo.getUserId();
        String invitee_id = null;
        if (contactInfo.getUserObject() instanceof EntityBase) {
            invitee_id = ((EntityBase)contactInfo.getUserObject()).getId();
        }

        for (int i = 0; i < count; i++) {
            ContactInfo item = getItem(i);
            if (item == null || item == mock_invite)
                continue;

            if (contactInfo == item) {
                return true; // equal
            } else {
                String email = item.getEmail();
                String userId = item.getUserId();
                String id = null;
                if (item.getUserObject() instanceof EntityBase) {
                    id = ((EntityBase)item.getUserObject()).getId();
                }
                if (!TextUtils.isEmpty(invitee_email) && !TextUtils.isEmpty(email)) {
                    if (TextUtils.equals(invitee_email, email)) {
                        return true;
                    }
                } else if (!TextUtils.isEmpty(invitee_userId) && !TextUtils.isEmpty(userId)) {
                    if (TextUtils.equals(invitee_userId, userId)) {
                        return true;
                    }
                } else if (!TextUtils.isEmpty(invitee_id) && !TextUtils.isEmpty(id)) {
                    if (TextUtils.equals(invitee_id, id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses the same matching as exist but without the id fallback, and removes only the first
     * match; a null argument and the placeholder are never removed here.
     */
    @Override
    public void remove(ContactInfo contactInfo) {
        if (contactInfo == null)
            return;

        int count = super.getCount();
        String invitee_email = contactInfo.getEmail();
        String invitee_userId = contactInfo.getUserId();

        for (int i = 0; i < count; i++) {
            ContactInfo item = getItem(i);
            if (item == null || item == mock_invite)
                continue;
            if (contactInfo == item) {
                // Returns right after removing, because count and the indices used by the loop
                // would no longer match the list.
                super.remove(item);
                return; // equal, remove directly
            } else {
                String email = item.getEmail();
                String userId = item.getUserId();
                if (!TextUtils.isEmpty(invitee_email) && !TextUtils.isEmpty(email)) {
                    if (TextUtils.equals(invitee_email, email)) {
                        super.remove(item);
                        return;
                    }
                } else if (!TextUtils.isEmpty(invitee_userId) && !TextUtils.isEmpty(userId)) {
                    if (TextUtils.equals(invitee_userId, userId)) {
                        super.remove(item);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Protected so that subclasses choose the mode; call it before rows are created so newView
     * picks the matching placeholder layout.
     */
    protected void setCheckboxType(boolean type) {
        this.checkboxType = type;
    }

    public void setMemberRoleVisible(boolean visible) {
        this.memberRoleVisible = visible;
    }

    public void setArrowVisible(boolean visible) {
        this.arrowVisible = visible;
    }

    public void setMemberInfoVisible(boolean visible) {
        memberInfoVisible = visible;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_select) {
            // Sends the negation: if every entry is currently selected, the listener is asked to
            // deselect all.
            dispatchSelectAll(!allSelected);
        } else if (id == R.id.tv_title || id == R.id.invite_member_icon || id == R.id.layout_content) {
            if (actionEventListener != null) {
                actionEventListener.clickOnInvite(view);
            }
        }
    }

    /**
     * Returns true only when the feature flag is on, the current user belongs to an org, info is
     * not null, and the entry's org id differs from the current org id.
     */
    private boolean isExternal(final ContactInfo info) {
        if (Flaggr.getInstance().isEnabled(R.bool.enable_external_indicator) &&
                MyProfileInteractorImpl.getInstance().isOrgMember() &&
                info != null && !TextUtils.equals(info.getOrgId(),
                        MyProfileInteractorImpl.getInstance().getOrgId())) {
            return true;
        }
        return false;
    }
}
