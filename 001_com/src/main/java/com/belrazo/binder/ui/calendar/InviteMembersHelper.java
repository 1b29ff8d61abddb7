/*
 * Keeps a list of meeting attendees as rows inside a plain LinearLayout, using AttendeeListAdapter
 * only to build each row's view. Callers supply the container through setRootView and the data
 * through setMemberList or addMemberList; every change sorts the adapter and rebuilds all rows.
 * When inviting is enabled, a placeholder invite entry is added whose tap goes to the listener,
 * and long presses offer a Remove menu. In checkbox mode taps toggle selection within the session
 * user limit; otherwise taps open a profile.
 */
package com.belrazo.binder.ui.calendar;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.sdk.UserProfileCallback;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.profile.BinderMemberProfileFragment;
import com.belrazo.binder.ui.profile.ContactProfileFragment;
import com.belrazo.binder.ui.teams.profile.TeamProfileFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class InviteMembersHelper implements View.OnClickListener, View.OnLongClickListener {
    /**
     * These are the screen kinds passed as type. Here only MEMBER_TYPE_MEET_INFO changes behavior:
     * it shows member roles and subtracts the current user when counting against the limit.
     */
    public static final int MEMBER_TYPE_START_MEET = 0;
    public static final int MEMBER_TYPE_SCHEDULE_MEET = 1;
    public static final int MEMBER_TYPE_MEET_INFO = 2;
    public static final int MEMBER_TYPE_SCHEDULE_MEET_FROM_BINDER = 3;
    protected Context mContext;
    protected AttendeeListAdapter mMembersAdapter;
    protected LinearLayout mMemberGroupContainer;
    protected InviteListener mListener;
    /**
     * Decides whether addMemberView attaches the long-press remove handler. setMemberList
     * overwrites it.
     */
    protected boolean mInviteEnabled = true;
    private int mMemberType = MEMBER_TYPE_START_MEET;
    private boolean mCheckboxEnabled = false;

    public InviteMembersHelper(Context context, int type, InviteListener l) {
        initialize(context, type, false, l);
    }

    public InviteMembersHelper(Context context, int type, boolean checkboxEnabled, InviteListener l) {
        initialize(context, type, checkboxEnabled, l);
    }

    /**
     * Checkbox mode is fixed for the helper's lifetime, since only the constructors set it.
     */
    private void initialize(Context context, int type, boolean checkboxEnabled, InviteListener l) {
        mContext = context;
        mListener = l;
        mMembersAdapter = new AttendeeListAdapter(mContext);
        mMemberType = type;
        mCheckboxEnabled = checkboxEnabled;
        mMembersAdapter.setCheckboxType(mCheckboxEnabled);
        if (mMemberType == MEMBER_TYPE_MEET_INFO) {
            mMembersAdapter.setMemberRoleVisible(true);
        }
    }

    /**
     * Roles are only ever turned on here. Switching from MEMBER_TYPE_MEET_INFO to another type
     * leaves them visible.
     */
    public void setType(int type) {
        mMemberType = type;

        if (mMemberType == MEMBER_TYPE_MEET_INFO) {
            mMembersAdapter.setMemberRoleVisible(true);
        }
    }

    /**
     * This may be called before or after setMemberList. Rows appear once both the container and
     * the data are present.
     */
    public void setRootView(LinearLayout container) {
        mMemberGroupContainer = container;
        refreshMemberViews();
    }

    /**
     * Replaces the whole list, and a null list counts as empty. The old rows' drawables are
     * unbound before the rebuild. The invite placeholder is added before sorting, so its place is
     * wherever the adapter's sort puts it.
     */
    public void setMemberList(List<ContactInfo<?>> list, boolean inviteEnabled) {
        mInviteEnabled = inviteEnabled;
        if (mMembersAdapter != null) {
            mMembersAdapter.clear();
            AndroidUtils.unbindDrawables(mMemberGroupContainer);

            if (list == null) {
                list = new ArrayList<>();
            }

            mMembersAdapter.addAll(list);

            if (inviteEnabled) {
                mMembersAdapter.add(AttendeeListAdapter.mock_invite);
            }

            mMembersAdapter.sort();
            refreshMemberViews();
        }
    }

    /**
     * Every call removes all rows and builds a new view for each entry, passing null as
     * convertView, so nothing is reused. The last index is size - 1: 4 entries give 3, and an
     * empty list gives -1.
     */
    private void refreshMemberViews() {

        if (mMembersAdapter == null || mMemberGroupContainer == null)
            return;

        mMemberGroupContainer.removeAllViews();

        int size = mMembersAdapter.getCount();

        mMembersAdapter.setLastMembersIndex(size - 1);

        for (int i = 0; i < size; ++i) {
            addMemberView(i);
        }
    }

    /**
     * Out-of-range positions are ignored. Rows are appended at the end, so their order on screen
     * matches the adapter order.
     */
    private void addMemberView(int pos) {
        if (mMembersAdapter == null) {
            return;
        }

        int size = mMembersAdapter.getCount();
        if (pos < 0 || pos >= size)
            return;

        View view = mMembersAdapter.getView(pos, null, mMemberGroupContainer);
        view.setOnClickListener(this);
        if (mInviteEnabled) {
            view.setOnLongClickListener(this);
        }
        mMemberGroupContainer.addView(view, mMemberGroupContainer.getChildCount());
    }

    /**
     * Returns false for a null or empty input or when the limit would be passed, and true
     * otherwise, even if every entry was already present. The limit is checked on the raw input
     * size before duplicates are dropped. With 8 invitees and 3 incoming, 2 of them duplicates,
     * the check uses 11, not 9.
     */
    public boolean addMemberList(List<ContactInfo<?>> members) {
        if (members == null || members.isEmpty() || mMembersAdapter == null) {
            return false;
        }

        int inviteeCount = mMembersAdapter.getInvitees().size();
        int toInvite = members.size();

        if (isInviteLimitReached(inviteeCount + toInvite)) {
            return false;
        }

        List<ContactInfo<?>> newOnes = new ArrayList<>();

        for (ContactInfo<?> ci : members) {
            if (mMembersAdapter != null && !mMembersAdapter.exist(ci)) {
                newOnes.add(ci);
            }
        }

        mMembersAdapter.addAll(newOnes);
        mMembersAdapter.sort();
        refreshMemberViews();
        return true;
    }

    /**
     * On the meeting-info screen the current user is in the count, so one is taken off first: 10
     * becomes 9 before the session limit check.
     */
    private boolean isInviteLimitReached(int userCount) {
        if (mMemberType == MEMBER_TYPE_MEET_INFO) {
            --userCount; // Re-calculate the number of session (invitees) users
            // since the myself is included on this page
        }

        if (UserCapUtil.checkSessionUsersLimitation(true, userCount)) {
            return true;
        }

        return false;
    }

    /**
     * The row's tag holds its adapter view holder. The placeholder is recognized by identity with
     * the mock_invite instance.
     */
    protected void onItemClick(View v) {


        if (mMemberGroupContainer == null) {
            return;
        }

        AttendeeListAdapter.ViewHolder holder = (AttendeeListAdapter.ViewHolder) v.getTag();
        if (holder == null) {
            return;
        }

        if (holder.mUserTag == AttendeeListAdapter.mock_invite) {
            if (mListener != null) {
                mListener.clickOnInvite(v);
            }
        } else {
            if (mMembersAdapter != null) {
                if (mCheckboxEnabled) {
                    // The limit is checked only when a box goes from unchecked to checked;
                    // unchecking is always allowed. With 5 invitees, checking a new box tests 6.
                    if (!holder.mCheckbox.isChecked()) {
                        int inviteeCount = mMembersAdapter.getInvitees().size();
                        inviteeCount++; // new Invitee is added
                        if (isInviteLimitReached(inviteeCount)) {
                            return;
                        }
                    }
                    holder.mCheckbox.setChecked(!holder.mCheckbox.isChecked());
                    ContactInfo<?> item = holder.mUserTag;
                    // Copies the checkbox state onto the contact, so the adapter's invitee list
                    // reflects the selection.
                    item.setChecked(holder.mCheckbox.isChecked());
                } else {
                    ContactInfo<?> contact = holder.mUserTag;
                    if (contact != null) {
                        openContactProfile(v, contact);
                    }
                }
            }
        }
    }

    /**
     * The host app's profile callback gets the first chance, and only for user objects. After
     * that, the feature flag can block all profile pages. Teams, including binder members that are
     * teams, are handled before the plain user branch, so they open the read-only team profile.
     */
    private void openContactProfile(View view, ContactInfo<?> contact) {
        if (contact == null) {
            return;
        }
        Object userObject = contact.getUserObject();
        if(userObject instanceof UserObject && handleClickOnProfile((UserObject)userObject)){
            return;
        }

        if(!Flaggr.getInstance().isEnabled(R.bool.enable_user_profile_page)) {
            return;
        }

        Bundle bundle = new Bundle();
        if (userObject instanceof UserTeam || (userObject instanceof BinderMember && ((BinderMember)userObject).isTeam())) {
            UserTeam team;
            if (userObject instanceof BinderMember) {
                team = ((BinderMember) userObject).getTeam();
            } else {
                team = (UserTeam) userObject;
            }

            if (team != null) {
                EntityVO entityVO = new EntityVO();
                entityVO.setObjectId(team.getObjectId());
                entityVO.setItemId(team.getId());
                bundle.putParcelable("vo", Parcels.wrap(entityVO));
                bundle.putBoolean("read_only", true);
                UIDevice.showAdaptiveUI(mContext, Navigator.getActivity(Navigator.STACK_ACTIVITY), TeamProfileFragment.class.getName(), bundle, "team_profile_fragment", false);
            }
        } else if (userObject instanceof UserObject) {
            EntityVO entityVO = new EntityVO();
            entityVO.setObjectId(((UserObject) userObject).getObjectId());
            entityVO.setItemId(((UserObject)userObject).getId());
            bundle.putParcelable("vo", Parcels.wrap(entityVO));
            UIDevice.showAdaptiveUI(mContext, Navigator.getActivity(Navigator.STACK_ACTIVITY), BinderMemberProfileFragment.class.getName(), bundle);
        } else if (userObject instanceof UserContact) {
            UserObject user = contact.toUserObject();
            if (user != null) {
                EntityVO entityVO = new EntityVO();
                entityVO.setObjectId(user.getObjectId());
                entityVO.setItemId(user.getId());
                bundle.putParcelable("vo", Parcels.wrap(entityVO));
                bundle.putBoolean("show_remove_from_contacts", false);
                UIDevice.showAdaptiveUI(mContext, Navigator.getActivity(Navigator.STACK_ACTIVITY), ContactProfileFragment.class.getName(), bundle);
            }
        }
    }

    /**
     * Returns true only when the host app registered a profile callback. It is given the user's
     * unique id and null.
     */
    public boolean handleClickOnProfile(UserObject user)
    {
        boolean handled = false;
        if (user != null) {
            UserProfileCallback profileCallback = MXUICustomizer.getUserProfileCallback();
            if (profileCallback != null) {
                profileCallback.openUserProfile(user.getUniqueId(),null);
                handled = true;
            }
        }

        return handled;
    }

    /**
     * The menu item uses the Remove string resource id as its item id, which the click handler
     * then matches.
     */
    private void showRemoveMenu(View v, final ContactInfo<?> tag) {
        PopupMenu menu = new PopupMenu(mContext, v);
        menu.getMenu().add(Menu.NONE, R.string.Remove, Menu.NONE, R.string.Remove);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (R.string.Remove == id) {
                    removeContact(tag);
                }
                return false;
            }
        });
        menu.show();
    }

    /**
     * The listener is told before the adapter drops the contact, so it still sees the contact
     * while it is in the list. The rows are then rebuilt in sorted order.
     */
    private void removeContact(ContactInfo<?> contact) {
        if (mListener != null) {
            mListener.remove(contact);
        }

        mMembersAdapter.remove(contact);
        mMembersAdapter.sort();
        refreshMemberViews();
    }

    @Override
    public void onClick(View v) {
        onItemClick(v);
    }

    @Override
    public boolean onLongClick(View v) {
        // There is no remove menu in checkbox mode. The long press is reported as consumed only
        // when the remove menu is shown.
        if (!mCheckboxEnabled && mMemberGroupContainer != null) {
            AttendeeListAdapter.ViewHolder holder = (AttendeeListAdapter.ViewHolder) v.getTag();
            if (holder == null) {
                return false;
            }

            if (holder.mUserTag != AttendeeListAdapter.mock_invite) {
                ContactInfo<?> contact = holder.mUserTag;
                if (contact != null) {
                    Object userObject = contact.getUserObject();
                    // do not show context menu for the current login user
                    if (userObject instanceof UserObject) {
                        // A user counts as the current login when flagged as myself or when their
                        // user id equals the current profile's. A team entry that passes this
                        // check still gets the menu.
                        if (((UserObject) userObject).isMyself() || TextUtils.equals(((UserObject) userObject).getUserId(), MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId())) {
                            if (!(userObject instanceof BinderMember && ((BinderMember)userObject).isTeam()) && !(userObject instanceof UserTeam)) {
                                return false;
                            }
                        }

                    }

                    // delete invitee
                    showRemoveMenu(v, contact);
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Get the list of invitees from the adapter, or null if there is none.
     */
    public List<ContactInfo<?>> getInvitees() {
        if (mMembersAdapter != null) {
            return mMembersAdapter.getInvitees();
        } else {
            return null;
        }
    }

    /**
     * clickOnInvite fires on a tap of the placeholder row. remove fires from the Remove menu,
     * before the row leaves the list.
     */
    interface InviteListener {

        void clickOnInvite(View v);

        void remove(ContactInfo<?> contact);
    }
}
