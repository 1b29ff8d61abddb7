/*
 * Keeps the attendee list of a meeting as rows built by an AttendeeListAdapter and added by hand
 * to a LinearLayout set through setRootView. Each change to the members (replace, add, remove,
 * checkbox toggle, select-all) updates the adapter and then calls refreshMemberViews. That call
 * drops every child view and builds one row per adapter item. An invite placeholder entry may sit
 * in the adapter, and clicks on it are ignored here. Adds and checks are capped by a session user
 * limit, and invite and removal events go out through ClickEventListener.
 */
package com.belrazo.binder.ui.calendar;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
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

public class InviteMembersHelper implements View.OnClickListener, View.OnLongClickListener, AttendeeListAdapter.ActionEventListener {

    /**
     * Only MEMBER_TYPE_MEET_INFO changes behaviour here: it makes member roles visible and lets
     * isOverUserLimit count one person fewer.
     */
    public static final int MEMBER_TYPE_START_MEET = 0x00;
    public static final int MEMBER_TYPE_SCHEDULE_MEET = 0x01;
    public static final int MEMBER_TYPE_MEET_INFO = 0x02;
    public static final int MEMBER_TYPE_SCHEDULE_MEET_FROM_BINDER = 0x03;

    protected Context mContext;
    protected ClickEventListener mListener;
    protected LinearLayout mMemberGroupContainer;
    protected AttendeeListAdapter mMembersAdapter;
    /**
     * Set by setMemberList; it decides whether the invite placeholder is appended and whether rows
     * get the long-press remove menu.
     */
    protected boolean mInviteEnabled = true;

    private int memberType = MEMBER_TYPE_START_MEET;
    /**
     * Fixed at construction; when true, a tap toggles selection instead of opening a profile, and
     * a long press does nothing.
     */
    private boolean checkBoxEnabled = false;
    private boolean itemClickEnabled = true;

    /**
     * clickOnInvite is relayed from the adapter's invite action; remove is called before a contact
     * leaves the adapter.
     */
    public interface ClickEventListener {
        void clickOnInvite(View view);
        void remove(ContactInfo<?> contact);
    }

    public InviteMembersHelper(Context context, int type,
            ClickEventListener listener) {
        initHelper(context, type, false, listener);
    }

    public InviteMembersHelper(Context context, int type, boolean checkBoxEnable,
            ClickEventListener listener) {
        initHelper(context, type, checkBoxEnable, listener);
    }

    /**
     * Creates a fresh adapter and registers this helper as its action listener, so clickOnInvite
     * and setSelectAll come back here; no rows exist until setRootView.
     */
    private void initHelper(Context context, int type, boolean checkbox, ClickEventListener listener) {
        mContext = context;
        mListener = listener;

        mMembersAdapter = new AttendeeListAdapter(context);

        memberType = type;
        checkBoxEnabled = checkbox;
        mMembersAdapter.setCheckboxType(checkBoxEnabled);
        if(memberType == MEMBER_TYPE_MEET_INFO) {
            mMembersAdapter.setMemberRoleVisible(true);
        }
        mMembersAdapter.setActionEventListener(this);
    }

    public void setItemClickEnable(boolean enable) {
        itemClickEnabled = enable;
    }

    public void setItemInfoVisiable(boolean visible) {
        if(mMembersAdapter != null) {
            mMembersAdapter.setMemberInfoVisible(visible);
        }
    }

    public void setItemArrowVisiable(boolean visible) {
        if(mMembersAdapter != null) {
            mMembersAdapter.setArrowVisible(visible);
        }
    }

    public void setItemMemberRoleVisiable(boolean visible) {
        if(mMembersAdapter != null) {
            mMembersAdapter.setMemberRoleVisible(visible);
        }
    }

    /**
     * Only turns roles on for MEET_INFO; switching to another type leaves roles visible, and rows
     * are not rebuilt until the next refresh.
     */
    public void setType(int type) {
        memberType = type;
        if(memberType == MEMBER_TYPE_MEET_INFO) {
            mMembersAdapter.setMemberRoleVisible(true);
        }
    }

    /**
     * Until this is called, refreshMemberViews returns early, so list changes only update the
     * adapter.
     */
    public void setRootView(LinearLayout root) {
        mMemberGroupContainer = root;
        refreshMemberViews();
    }

    /**
     * Replaces the whole list: the adapter is cleared, a null list counts as empty, the
     * placeholder is added only when inviting is enabled, and the result is sorted before rows are
     * rebuilt.
     */
    public void setMemberList(List<ContactInfo<?>> members, boolean inviteEnabled) {
        mInviteEnabled = inviteEnabled;

        if (mMembersAdapter == null) {
            return;
        }

        mMembersAdapter.clear();
        // Runs on the old rows before refreshMemberViews removes them from the container.
        AndroidUtils.unbindDrawables(mMemberGroupContainer);

        if (members == null) {
            members = new ArrayList<ContactInfo<?>>();
        }

        mMembersAdapter.addAll(members);
        if (inviteEnabled) {
            mMembersAdapter.add(AttendeeListAdapter.mock_invite);
        }
        mMembersAdapter.sort();
        refreshMemberViews();
    }

    /**
     * A full rebuild, not a diff: all children are removed and every index is built again. The
     * adapter first gets the last index, count - 1, so five rows give 4 and an empty list gives
     * -1.
     */
    private void refreshMemberViews() {
        if (mMembersAdapter == null || mMemberGroupContainer == null) {
            return;
        }

        mMemberGroupContainer.removeAllViews();
        int count = mMembersAdapter.getCount();
        mMembersAdapter.setLastMembersIndex(count - 1);
        for (int i = 0; i < count; i++) {
            addMemberView(i);
        }
    }

    private void addMemberView(int index) {
        if (mMembersAdapter == null)
            return;

        int count = mMembersAdapter.getCount();
        if (index < 0 || index >= count)
            return;

        // A null convertView makes each row a new view; the click handlers read the adapter's
        // ViewHolder from this view's tag.
        View view = mMembersAdapter.getView(index, null, mMemberGroupContainer);
        view.setOnClickListener(this);
        // Long click (remove menu) is only offered when inviting is enabled.
        if (mInviteEnabled) {
            view.setOnLongClickListener(this);
        }
        // Appending at the current child count keeps rows in adapter order.
        mMemberGroupContainer.addView(view, mMemberGroupContainer.getChildCount());
    }

    /**
     * Returns false and changes nothing for null or empty input, or when existing invitees plus
     * all incoming contacts exceed the cap. Duplicates still count toward the cap: 3 existing plus
     * 2 incoming, one already present, is checked as 5. Contacts already present are skipped, and
     * true is returned even if nothing new was added.
     */
    public boolean addMemberList(List<ContactInfo<?>> contacts) {
        if (contacts == null || contacts.isEmpty() || mMembersAdapter == null) {
            return false;
        }

        final int added_size = contacts.size();
        List<ContactInfo<?>> invitees = mMembersAdapter.getInvitees();
        int exist_size = invitees.size();
        if(isOverUserLimit(added_size + exist_size)){
            return false;
        }
        final List<ContactInfo<?>> newInviteeList = new ArrayList<ContactInfo<?>>();
        for (ContactInfo<?> c : contacts) {
            if (mMembersAdapter != null && !mMembersAdapter.exist(c)) {
                newInviteeList.add(c);
            }
        }
        mMembersAdapter.addAll(newInviteeList);

        mMembersAdapter.sort();
        refreshMemberViews();

        return true;
    }

    /**
     * In MEET_INFO mode one is subtracted before the session cap check, so 10 is checked as 9; the
     * result is what UserCapUtil reports.
     */
    private boolean isOverUserLimit(int inviteeCount) {
        if(memberType == InviteMembersHelper.MEMBER_TYPE_MEET_INFO){
            inviteeCount --;
        }
        if (UserCapUtil.checkSessionUsersLimitation(true, inviteeCount)) {
            return true;
        }
        return false;
    }

    protected void onItemClick(final View view) {
        // Taps are ignored before setRootView, on rows without a holder, and on the invite
        // placeholder.
        if (mMemberGroupContainer == null) {
            return;
        }

        final AttendeeListAdapter.ViewHolder holder = (AttendeeListAdapter.ViewHolder) view.getTag();
        if (holder == null) {
            return;
        }

        if (holder.mUserTag == AttendeeListAdapter.mock_invite) {
            return;
        }

        if (mMembersAdapter == null) {
            return;
        }

        // Checking a row first tests the cap with the current invitees plus one, while unchecking
        // is never blocked. The checkbox and the contact's checked flag are kept equal, and then
        // the rows are rebuilt.
        if (checkBoxEnabled) {
            if(!holder.mCheckbox.isChecked()){
                int inviteeCount = mMembersAdapter.getInvitees().size() + 1;
                if(isOverUserLimit(inviteeCount)){
                    return;
                }
            }
            holder.mCheckbox.setChecked(!holder.mCheckbox.isChecked());
            final ContactInfo<?> contact = holder.mUserTag;
            contact.setChecked(holder.mCheckbox.isChecked());
            refreshMemberViews();
        }else {
            // Without checkbox mode, a tap opens a profile only while item clicks are enabled.
            if (itemClickEnabled) {
                final ContactInfo<?> contact = holder.mUserTag;
                if (contact != null) {
                    openProfile(view, contact);
                }
            }
        }
    }

    /**
     * A user-profile callback from MXUICustomizer takes over for UserObjects when one is set.
     * Otherwise the built-in page opens only if the profile feature flag is on. Teams, given
     * directly or as a team BinderMember, open a read-only team profile, other UserObjects open
     * the member profile, and UserContacts open the contact profile once converted to a user.
     */
    private void openProfile(View view, ContactInfo<?> contact) {
        if(contact == null) {
            return;
        }
        final Object contactObj = contact.getUserObject();
        if (contactObj instanceof UserObject && handleClickOnProfile((UserObject)contactObj)){
            return;
        }
        if (!Flaggr.getInstance().isEnabled(R.bool.enable_user_profile_page)) {
            return;
        }

        final Bundle bundle = new Bundle();
        // The team test runs before the UserObject branch, so a team BinderMember goes to the team
        // profile.
        if(contactObj instanceof UserTeam || (contactObj instanceof BinderMember && ((BinderMember)contactObj).isTeam())) {
            UserTeam userTeam = null;
            if (contactObj instanceof BinderMember) {
                userTeam = ((BinderMember) contactObj).getTeam();
            }else {
                userTeam = (UserTeam) contactObj;
            }
            if (userTeam != null) {
                EntityVO entityVO = new EntityVO();
                entityVO.setObjectId(userTeam.getObjectId());
                entityVO.setItemId(userTeam.getId());
                bundle.putParcelable("vo", Parcels.wrap(entityVO));
                bundle.putBoolean("read_only",true);
                UIDevice.showAdaptiveUI(mContext, Navigator.getActivity(Navigator.STACK_ACTIVITY), TeamProfileFragment.class.getName(), bundle, "team_profile_fragment", false);
            }
            return;
        }else if(contactObj instanceof UserObject) {
            EntityVO entityVO = new EntityVO();
            entityVO.setObjectId(((UserObject) contactObj).getObjectId());
            entityVO.setItemId(((UserObject) contactObj).getId());
            bundle.putParcelable("vo", Parcels.wrap(entityVO));
            UIDevice.showAdaptiveUI(mContext, Navigator.getActivity(Navigator.STACK_ACTIVITY), BinderMemberProfileFragment.class.getName(), bundle);
        }else if(contactObj instanceof UserContact) {
            final UserObject userObjectOfContact = contact.toUserObject();
            if(userObjectOfContact != null) {
                EntityVO entityVO = new EntityVO();
                entityVO.setObjectId(userObjectOfContact.getObjectId());
                entityVO.setItemId(userObjectOfContact.getId());
                bundle.putParcelable("vo", Parcels.wrap(entityVO));
                //Contact profile page will remove "Remove from contacts" button
                bundle.putBoolean("show_remove_from_contacts", false);
                UIDevice.showAdaptiveUI(mContext, Navigator.getActivity(Navigator.STACK_ACTIVITY), ContactProfileFragment.class.getName(), bundle);
            }
        }
    }

    /**
     * Returns true when a UserProfileCallback exists and has been given the user's unique id,
     * which makes openProfile stop; a null user or no callback gives false.
     */
    public boolean handleClickOnProfile(UserObject userObject){
        if(userObject == null) {
            return false;
        }
        boolean isDispatched = false;
        UserProfileCallback userProfileCallback = MXUICustomizer.getUserProfileCallback();
        if (userProfileCallback != null) {
            userProfileCallback.openUserProfile(userObject.getUniqueId(), null);
            isDispatched = true;
        }
        return isDispatched;
    }

    /**
     * The string resource id doubles as the menu item id, so the handler matches on
     * R.string.Remove; returning false leaves the menu event unconsumed.
     */
    private void showRemoveMenu(View view, final ContactInfo<?> contact) {
        PopupMenu popupMenu = new PopupMenu(this.mContext, view);
        popupMenu.getMenu().add(0, R.string.Remove, 0, R.string.Remove);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (R.string.Remove == id) {
                    removeContact(contact);
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * The listener hears about the removal before the adapter drops the contact, and then the list
     * is sorted again and rebuilt.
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
        // In checkbox mode a long press does nothing. The event is consumed only when the remove
        // menu is shown.
        if(!checkBoxEnabled) {
            if (mMemberGroupContainer == null)
                return false;

            final AttendeeListAdapter.ViewHolder holder = (AttendeeListAdapter.ViewHolder) v.getTag();
            if (holder == null) {
                return false;
            }
            if (holder.mUserTag == AttendeeListAdapter.mock_invite) {
                return false;
            }
            final ContactInfo<?> contact = holder.mUserTag;
            if (contact != null) {
                Object userObject = contact.getUserObject();
                // The signed-in user gets no menu, matched by isMyself or by a user id equal to
                // the current profile's; team entries skip this test and always get the menu.
                if (userObject instanceof UserObject && (((UserObject) userObject).isMyself() || TextUtils.equals(((UserObject) userObject).getUserId(), MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId())) && !((userObject instanceof BinderMember) && ((BinderMember)userObject).isTeam()) && !(userObject instanceof UserTeam)) {
                    return false;
                }
                showRemoveMenu(v, contact);
                return true;
            }
        }

        return false;
    }

    @Override
    public void clickOnInvite(View view) {
        if (mListener != null) {
            mListener.clickOnInvite(view);
        }
    }

    /**
     * Selecting all tests the cap with count - 1, so 6 rows are checked as 5; deselecting is never
     * blocked, and the placeholder's flag is never changed.
     */
    @Override
    public void setSelectAll(boolean isAll) {
        if(mMembersAdapter == null) {
            return;
        }
        int count = mMembersAdapter.getCount();
        if(isAll && isOverUserLimit(count - 1)) {
            return;
        }
        for (int i = 0; i < count; i++) {
            final ContactInfo<?> contact = (ContactInfo<?>) mMembersAdapter.getItem(i);
            if (contact != AttendeeListAdapter.mock_invite) {
                contact.setChecked(isAll);
            }
        }
        refreshMemberViews();
    }

    /**
     * Returns null only when no adapter exists; otherwise the adapter decides which entries are
     * invitees.
     */
    public List<ContactInfo<?>> getInvitees() {
        if(mMembersAdapter != null) {
            return mMembersAdapter.getInvitees();
        }
        return null;
    }
}
