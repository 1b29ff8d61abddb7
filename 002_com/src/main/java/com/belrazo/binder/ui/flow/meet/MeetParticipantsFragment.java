/*
 * Screen listing a meet's participants, driven by an MVP presenter. onCreate unwraps the meet from
 * the fragment arguments and initializes the presenter, then onViewCreated attaches this fragment
 * as the view so the presenter can push members through showAttendeeList. Members are drawn
 * read-only by InviteMembersHelper inside the members container, and the action bar title tracks
 * the participant count. A removal request goes back to the presenter as a minimal BinderMember
 * built from the contact.
 */
package com.belrazo.binder.ui.flow.meet;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.calendar.InviteMembersHelper;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.parceler.Parcels;

public class MeetParticipantsFragment extends MvpFragment<MeetParticipantsPresenter> implements
                                                        View.OnClickListener,
                                                        SimpleBarConfigurationFactory,
                                                        InviteMembersHelper.ClickEventListener,
                                                        MeetParticipantsView {
    public static final String TAG = MeetParticipantsFragment.class.getSimpleName();
    protected RecyclerView mRecyclerView;
    protected InviteMembersHelper mInviteHelper;
    protected LinearLayout mMemberGroupContainer;
    private UserBinder meet;
    private ActionBarView actionBar;
    /**
     * Last count from showAttendeeList, kept so the title can be rebuilt whenever the action bar
     * is configured, even if that happens after members arrive.
     */
    private int participantCount = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInviteHelper = new InviteMembersHelper(getActivity(), 1, this);
        // Rows are display-only: no click handling, no info or arrow, but each row shows the
        // member's role.
        mInviteHelper.setItemClickEnable(false);
        mInviteHelper.setItemInfoVisiable(false);
        mInviteHelper.setItemArrowVisiable(false);
        mInviteHelper.setItemMemberRoleVisiable(true);

        // Arguments must carry a Parceler-wrapped UserBinderVO under this key; vo is dereferenced
        // at once, so a missing entry throws here.
        UserBinderVO vo = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        mPresenter = new MeetParticipantsPresenterImpl();
        meet = vo.toUserBinder();
        // The presenter gets the meet before any view exists; members can only be shown after
        // onViewCreated attaches the view.
        mPresenter.initialize(meet);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_meet_participants, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMemberGroupContainer = view.findViewById(R.id.layout_members);
        // The helper builds its member rows inside this container, so it is set before the
        // presenter is allowed to deliver members.
        mInviteHelper.setRootView(mMemberGroupContainer);
        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
        }
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (R.id.btn_left_text == vId) {
            onClose();
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                // Stored so updateTitle can refresh the title whenever the count changes; until
                // this runs, updateTitle does nothing.
                actionBar = actionbar;
                actionbar.showLeftButton();
                actionbar.hideRightButton();
                // Shows the count already held if members arrived before the bar was configured.
                updateTitle();
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onClose() {
        UIDevice.popFragment(getActivity());
    }

    @Override
    public void clickOnInvite(View v) {
        Bundle arg = new Bundle();
        arg.putInt("invite_type", 7);
        // Opens the invite activity through UIDevice, passing the invite type in the argument
        // bundle.
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.INVITE_ACTIVITY), arg);
    }

    @Override
    public void remove(final ContactInfo<?> contact) {
        if (contact == null) {
            return;
        }
        Object entity = contact.getUserObject();
        if (entity instanceof EntityBase) {
            BinderMember userObject = new BinderMember();
            // Only the object id and id are copied from the entity, and that is all removeMembers
            // receives to identify the member; contacts whose user object is not an EntityBase are
            // ignored.
            userObject.setObjectId(((EntityBase) entity).getObjectId());
            userObject.setId(((EntityBase) entity).getId());
            if (mPresenter != null) {
                mPresenter.removeMembers(Arrays.asList(userObject));
            }
        }
    }

    @Override
    public void showAttendeeList(List<BinderMember> members) {
        if (mInviteHelper == null || members == null || meet == null) {
            return;
        }
        List<ContactInfo<?>> convertedMembers = new ArrayList<>();
        if (members != null) {
            for(BinderMember m : members) {
                convertedMembers.add(new ContactInfo(m));
            }
        }

        // Held at false, so an empty member list hides the whole container and a non-empty one is
        // shown without edit controls.
        boolean editable = false;
        if (mMemberGroupContainer != null) {
            if (members.isEmpty() && !editable) {
                mMemberGroupContainer.setVisibility(View.GONE);
            } else {
                mMemberGroupContainer.setVisibility(View.VISIBLE);
                if (mInviteHelper != null) {
                    mInviteHelper.setMemberList(convertedMembers, editable);
                }
            }
        }
        // Uses the raw list size, so an empty list sets the title count to 0.
        participantCount = members.size();
        updateTitle();
    }

    private void updateTitle() {
        if (actionBar != null) {
            // Appends the count in parentheses, e.g. three members give the Participants text
            // followed by (3).
            actionBar.setTitle(getString(R.string.Participants) + "(" + participantCount + ")");
        }
    }

    @Override
    public void notifyAttendeeItemsAdded(List<ContactInfo<?>> invitees) {
        // Null or empty input leaves the helper's list as it is.
        if (invitees == null || invitees.isEmpty()) {
            return;
        }

        if (mInviteHelper != null) {
            if (mInviteHelper.addMemberList(invitees)) {
            }
        }
    }
}
