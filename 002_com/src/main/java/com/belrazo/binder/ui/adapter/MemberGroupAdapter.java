/*
 * Backs a member list in which real members sit between two shared placeholder rows: an invite
 * entry that always sorts first and a "see all members" entry that always sorts last. Both
 * placeholders are recognised by reference identity, never by equals. Callers add or remove
 * members, call sort, and set lastMembersIndex and delegateEnabled so the next bind shows them.
 * newView picks a layout for each row and caches its views in a ViewHolder stored as the view tag.
 * bindView reads that tag back and fills the avatar, name, subtitle, role and divider for member
 * rows only.
 */
package com.belrazo.binder.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;

import java.util.Collections;
import java.util.Comparator;

public class MemberGroupAdapter extends EnhancedArrayAdapter<BinderMember> {
    /**
     * Position whose divider line bindView hides. It is 0 until setLastMembersIndex is called, so
     * by default the first row has no divider.
     */
    private int lastMembersIndex;
    /**
     * When true, an editor flagged as delegate is labelled with the delegate role instead of
     * Editor.
     */
    private boolean delegateEnabled;
    public static final int MEMBER_TYPE_CHAT = 0;
    public static final int MEMBER_TYPE_BINDER = 1;
    public static final int MEMBER_TYPE_START_MEET = 2;
    private int memberType;

    public MemberGroupAdapter(Context context) {
        super(context);
    }

    public int getMemberType() {
        return memberType;
    }

    public void setMemberType(int memberType) {
        this.memberType = memberType;
    }

    /**
     * Orders rows in tiers: invite, owner, myself, teams and orgs, everyone else by name, then
     * see-all. Each tier returns as soon as exactly one side qualifies. For example, the list
     * [Bob, team Ops, me, owner Ann] sorts to Ann, me, Ops, Bob. An owner who is also myself stays
     * in the owner tier.
     */
    private Comparator<BinderMember> memberComparator = new Comparator<BinderMember>() {

        @Override
        public int compare(BinderMember lhs, BinderMember rhs) {
            //Invite header entry always at first and "see all members" at last
            if (lhs == mock_invite && rhs != mock_invite) {
                return -1;
            }
            if (lhs != mock_invite && rhs == mock_invite) {
                return 1;
            }

            // Checked after the invite tests, so comparing invite with see-all still puts invite
            // first.
            if (lhs != mock_see_all_members && rhs == mock_see_all_members) {
                return -1;
            }
            if (lhs == mock_see_all_members && rhs != mock_see_all_members) {
                return 1;
            }

            //Owner always on top
            if (lhs.isOwner() && !rhs.isOwner()) {
                return -1;
            }

            if (!lhs.isOwner() && rhs.isOwner()) {
                return 1;
            }

            //Myself below the Owner
            if (lhs.isMyself() && !rhs.isMyself()) {
                return -1;
            }

            if (!lhs.isMyself() && rhs.isMyself()) {
                return 1;
            }

            //Team always below the Myself
            if ((lhs.isTeam() || lhs.isOrg()) && !(rhs.isTeam() || rhs.isOrg())) {
                return -1;
            }

            if (!(lhs.isTeam() || lhs.isOrg()) && (rhs.isTeam() || rhs.isOrg())) {
                return 1;
            }

            //Otherwise sort by name
            String lhsName = lhs.getName();
            String rhsName = rhs.getName();

            return lhsName.compareToIgnoreCase(rhsName);
        }
    };

    /**
     * Sorts in place. Collections.sort is stable, so members that compare equal keep their
     * insertion order.
     */
    public void sort() {
        Collections.sort(mObjects, memberComparator);
    }

    /**
     * Matches with equals, not identity. Returns -1 when the member is absent.
     */
    public int getItemPosition(BinderMember member) {
        return mObjects.indexOf(member);
    }

    /**
     * Linear scan with equals that skips null slots. A new member is appended at the end, not at
     * its sorted place, so call sort afterwards. Returns true only when the member was added;
     * returns false for null or a duplicate.
     */
    public boolean addMember (BinderMember newMember) {
        if (newMember == null) {
            return false;
        }

        boolean isExisting = false;
        for (BinderMember member : mObjects) {
            if (member != null && member.equals(newMember)) {
                isExisting = true;
                break;
            }
        }

        if (!isExisting) {
            mObjects.add(newMember);
        }

        return !isExisting;
    }

    /**
     * Removes only the first equal entry. Returning straight after remove matters: continuing the
     * for-each loop over a list that was just modified would throw
     * ConcurrentModificationException.
     */
    public boolean removeMember(BinderMember memberToRemove) {
        if (memberToRemove == null) {
            return false;
        }

        for (BinderMember member : mObjects) {
            if (member != null && member.equals(memberToRemove)) {
                mObjects.remove(member);
                return true;
            }
        }

        return false;
    }

    @Override
    public void bindView(View view, Context context, int position) {
        BinderMember item = getItem(position);
        BinderMember user = item;
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.mUserTag = user;
        // Placeholder rows only get mUserTag. Their holder fields were never filled in newView and
        // are null.
        if (user == mock_invite || user == mock_see_all_members) {
        } else {
            if (viewHolder.mMemberRoleTv != null) {
                viewHolder.mMemberRoleTv.setVisibility(View.VISIBLE);
            }

            String accessToken = null;
            if (user != null) {
                accessToken = UserAvatarUtil.getCachedAvatar2x(user);
            }
            viewHolder.mIconIv.setBorderWidth(2);
            // Team and org rows use a fixed team avatar. When a UserTeam is attached, the row
            // shows its member count, formatted with the x_Members plurals resource (the count
            // both picks the plural form and fills the format) and then lowercased.
            if (user.isTeam() || user.isOrg()) {
                viewHolder.mIconIv.setAvatarPictureResource(R.drawable.mx_team_avatar);
                viewHolder.mArrowIv.setVisibility(View.VISIBLE);

                UserTeam team = user.getTeam();
                viewHolder.mTeamMembersCountTv.setVisibility(team != null ? View.VISIBLE : View.GONE);
                if (team != null) {
                    viewHolder.mTeamMembersCountTv.setText(ApplicationDelegate.getContext()
                            .getResources()
                            .getQuantityString(R.plurals.x_Members,
                                    team.getMemberCount(),
                                    team.getMemberCount())
                            .toLowerCase());
                }
            } else {
                // Rows are recycled, so alpha must be set both ways. Otherwise a row that once
                // showed a disabled user would stay dimmed.
                if (user.isDisabled()) {
                    ((FrameLayout) viewHolder.mIconIv).setAlpha(0.2f);
                    viewHolder.mArrowIv.setAlpha(0.2f);
                    viewHolder.mMemberNameTv.setAlpha(0.2f);
                    viewHolder.mMemberRoleTv.setAlpha(0.2f);
                    viewHolder.mTeamMembersCountTv.setAlpha(0.2f);
                } else {
                    ((FrameLayout) viewHolder.mIconIv).setAlpha(1.0f);
                    viewHolder.mArrowIv.setAlpha(1.0f);
                    viewHolder.mMemberNameTv.setAlpha(1.0f);
                    viewHolder.mMemberRoleTv.setAlpha(1.0f);
                    viewHolder.mTeamMembersCountTv.setAlpha(1.0f);

                }
                // The external indicator shows only when the current user belongs to an org, this
                // member's org id differs from the current user's, and the
                // enable_external_indicator flag is on. The view may be absent from the layout.
                if (viewHolder.extIndicator != null) {
                    if (MyProfileInteractorImpl.getInstance().isOrgMember() &&
                            !user.getOrgId().equals(MyProfileInteractorImpl.getInstance().getOrgId())
                            && Flaggr.getInstance().isEnabled(R.bool.enable_external_indicator)) {
                        viewHolder.extIndicator.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.extIndicator.setVisibility(View.GONE);
                    }
                }

                viewHolder.mIconIv.setAvatarPicture(accessToken, UserNameUtil.getInitials(user));
                viewHolder.mArrowIv.setVisibility(View.VISIBLE);

                // Subtitle choice: with both org name and job title, for example "Sales" and
                // "Lead", it gives "Sales | Lead". With only the org name it gives the org name.
                // With only the job title the title stays. With neither it falls back to the
                // email.
                String title = user.getOrgName();
                String subTitle = user.getJobTitle();
                if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(subTitle)) {
                    subTitle = String.format("%s | %s", title, subTitle);
                } else if (!TextUtils.isEmpty(title)) {
                    subTitle = title;
                } else if(TextUtils.isEmpty(subTitle)){
                    subTitle = user.getEmail();
                }

                // If the email is empty too, the line is hidden instead of showing a blank.
                if (!TextUtils.isEmpty(subTitle)) {
                    viewHolder.mTeamMembersCountTv.setText(subTitle);
                    viewHolder.mTeamMembersCountTv.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.mTeamMembersCountTv.setVisibility(View.GONE);
                }
            }
            viewHolder.mIconIv.showPresence(false);

            // Disabled members get their display name wrapped by the disabled format string. For
            // the current user (when not a team) the localised " (Me)" suffix is added inside that
            // wrapper. Enabled current users use the x_Me format instead.
            if (user.isDisabled()) {
                if (!user.isTeam() && user.isMyself()) {
                    viewHolder.mMemberNameTv.setText(
                            String.format(context.getResources().getString(R.string.disabled),
                                    UserNameUtil.getDisplayName(user) + String.format(" (%s)", ApplicationDelegate.getString(R.string.Me))));
                } else {
                    viewHolder.mMemberNameTv.setText(
                            String.format(context.getResources().getString(R.string.disabled), UserNameUtil.getDisplayName(user)));
                }
            } else if (!user.isTeam() && user.isMyself()) {
                viewHolder.mMemberNameTv.setText(ApplicationDelegate.getString(R.string.x_Me,
                        UserNameUtil.getDisplayName(user)));
            } else {
                viewHolder.mMemberNameTv.setText(UserNameUtil.getDisplayName(user));
            }

            // Reset on every bind because the row view may be reused.
            viewHolder.mMemberNameTv.setTextColor(Color.BLACK);

            // Role precedence: owner, then editor (shown as delegate when delegateEnabled and the
            // member is a delegate), then viewer. Otherwise the role stays empty.
            String role = "";
            if (user != null) {
                if (user.isOwner()) {
                    role = ApplicationDelegate.getString(R.string.Owner);
                } else if (user.isEditor()) {
                    if (user.isDelegate() && delegateEnabled) {
                        role = ApplicationDelegate.getString(R.string.FR_Delegate);
                    } else {
                        role = ApplicationDelegate.getString(R.string.Editor);
                    }
                } else if (user.isViewer()) {
                    role = ApplicationDelegate.getString(R.string.Viewer);
                }
                // Any non-zero status overrides the role computed above, even Owner, with Pending.
                if (user.getStatus() != 0) {
                    role = ApplicationDelegate.getString(R.string.Pending);
                }
                // A hair space is always appended, so even an empty role produces non-empty text.
                viewHolder.mMemberRoleTv.setText(role + getContext().getString(R.string.hair_space));
            } else {
                viewHolder.mMemberRoleTv.setVisibility(View.GONE);
            }
            // Only the row at lastMembersIndex loses its divider; every other member row shows
            // one.
            if (position == lastMembersIndex) {
                viewHolder.mDivideLineView.setVisibility(View.GONE);
            } else {
                viewHolder.mDivideLineView.setVisibility(View.VISIBLE);
            }
        }
    }

    //The invite entry
    public static final BinderMember mock_invite = new BinderMember();
    //The "see all members" entry
    public static final BinderMember mock_see_all_members = new BinderMember();


    /**
     * Chooses the layout by the reference identity of the item at position. Placeholder rows get
     * an empty holder, but it is still set as the tag so bindView's cast and the mUserTag write
     * succeed.
     */
    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        View view;
        ViewHolder viewHolder = new ViewHolder();
        if (getItem(position) == mock_invite) {
            final int resId = R.layout.row_invited_members_action_bar;
            view = View.inflate(context, resId, null);
        } else if (getItem(position) == mock_see_all_members) {
            view = View.inflate(context, R.layout.row_see_all_members, null);
        } else {
            view = View.inflate(context, R.layout.row_invited_members_for_settings_old, null);
            viewHolder.mIconIv = (MXAvatarImageView) view.findViewById(R.id.iv_member_avatar);
            viewHolder.mMemberNameTv = (TextView) view.findViewById(R.id.tv_member_name);
            // Forced visible here because bindView never changes the name view's visibility.
            viewHolder.mMemberNameTv.setVisibility(View.VISIBLE);
            viewHolder.mMemberRoleTv = (TextView) view.findViewById(R.id.tv_member_role);
            viewHolder.mArrowIv = (ImageView) view.findViewById(R.id.iv_arrow);
            viewHolder.mTeamMembersCountTv = (TextView) view.findViewById(R.id.tv_team_members_count);
            viewHolder.mDivideLineView = view.findViewById(R.id.view_divide_line);
            viewHolder.extIndicator = (ImageView) view.findViewById(R.id.external_indicator);
        }

        view.setTag(viewHolder);
        return view;
    }

    /**
     * Views are looked up once in newView, and only for member rows. mUserTag is overwritten on
     * every bind with the row's current item.
     */
    public static class ViewHolder {
        public BinderMember mUserTag;
        public MXAvatarImageView mIconIv;
        public TextView mMemberNameTv;
        public TextView mMemberRoleTv;
        public ImageView mArrowIv;
        public TextView mTeamMembersCountTv;
        public View mDivideLineView;
        public ImageView extIndicator;
    }

    /**
     * Takes an adapter position, compared directly with bindView's position argument.
     */
    public void setLastMembersIndex(int index) {
        this.lastMembersIndex = index;
    }

    /**
     * Takes effect on rows bound afterwards; rows already on screen keep their label until
     * rebound.
     */
    public void setDelegateEnabled(boolean enabled) {
        this.delegateEnabled = enabled;
    }

}
