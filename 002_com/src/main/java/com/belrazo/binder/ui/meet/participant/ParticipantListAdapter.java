/*
 * Shows a meeting's participants in a grouped RecyclerView with three fixed groups at positions 0,
 * 1 and 2: rosters waiting to be admitted, rosters who joined, and rosters who were invited or
 * left. Callers feed rosters through groupingSessionRoster or through add, addAll, remove,
 * removeAll and update. Each of these rebuilds the groups from the flat rosters list after sorting
 * it with compareRosters, and the mutators then refresh the list while holding mLock. Group
 * position decides the child view type, and the view type decides both the layout and how the row
 * is bound. Approve and deny taps on waiting rows are passed to a WaitingUserUpdateListener.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.MXRosterAvatarView;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.VoipProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;
import org.apache.commons.lang3.StringUtils;

public class ParticipantListAdapter extends GroupedRecyclerViewAdapter {
    /**
     * Sentinel that getVoipResIdByRoster returns when a roster has no audio icon;
     * onBindChildViewHolder makes the indicator invisible when it sees this value.
     */
    public static final int INVALID_RESOURCE = -1;

    /**
     * Receives approve and deny taps from waiting rows; while it is null, those taps do nothing.
     */
    private WaitingUserUpdateListener waitingUserUpdateListener;

    public interface WaitingUserUpdateListener {
        void onApproved(SessionRoster roster);

        void onDenied(SessionRoster roster);
    }

    /**
     * Monitor held by add, addAll, update, remove, removeAll and sort, so a roster change, the
     * regrouping and the refresh happen as one step. Java monitors are reentrant, so sort can take
     * it again from inside groupingSessionRoster without blocking.
     */
    protected final Object mLock = new Object();

    /**
     * Backing list for the grouped view: index 0 is waiting, 1 is joined and 2 is invited. It is
     * empty when the last regrouping had no rosters.
     */
    private List<ParticipantGroupEntity> groups = new ArrayList<>();
    /**
     * Flat, sorted list of every roster, including rosters that fit no group.
     * groupingSessionRoster stores the caller's list itself, so later add and remove calls also
     * change that caller's list.
     */
    private List<SessionRoster> rosters = new ArrayList<>();

    /**
     * Comparator form of compareRosters, shared by all instances and passed to sort on each
     * regrouping.
     */
    private static Comparator<SessionRoster> rosterComparator = new Comparator<SessionRoster>() {
        @Override
        public int compare(SessionRoster roster1, SessionRoster roster2) {
            return compareRosters(roster1, roster2);
        }
    };

    public ParticipantListAdapter(Context context) {
        super(context);
    }

    /**
     * Orders rosters by myself first, then host, then presenter, then name. For example, a
     * non-host "Me" row comes before a host, and a host comes before a presenter. Rosters with a
     * null name come after named ones.
     */
    static int compareRosters(SessionRoster roster1, SessionRoster roster2) {
        // Put myself top of list
        if (roster1.isMyself() && !roster2.isMyself()) {
            // Each tier returns as soon as the two rosters differ on it; when they match, the next
            // tier decides. So two non-self hosts are ordered by presenter flag and then by name.
            return -1;
        } else if (!roster1.isMyself() && roster2.isMyself()) {
            return 1;
        }

        // Put host top of list
        if (roster1.isHost() && !roster2.isHost()) {
            return -1;
        } else if (!roster1.isHost() && roster2.isHost()) {
            return 1;
        }

        // Put presenter top of list
        if (roster1.isPresenter() && !roster2.isPresenter()) {
            return -1;
        } else if (!roster1.isPresenter() && roster2.isPresenter()) {
            return 1;
        }

        // Sort by name
        String name1 = roster1.getName();
        String name2 = roster2.getName();
        // The comparison is case-sensitive and goes by char code: "alice" against "Bob" compares
        // 'a' (97) with 'B' (66), so "Bob" sorts first. Two null names compare equal.
        return StringUtils.compare(name1, name2, false);
    }

    @Override
    public int getGroupCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List children = groups.get(groupPosition).getChildren();
        return children == null ? 0 : children.size();
    }

    @Override
    public boolean hasHeader(int groupPosition) {
        ParticipantGroupEntity entity = groups.get(groupPosition);
        List<SessionRoster> children = entity.getChildren();
        // An empty group gets no header, so a meeting with nobody waiting shows no waiting title.
        // Groups built by groupingSessionRoster always have a non-null children list.
        return children.size() > 0 ? true : false;
    }

    @Override
    public boolean hasFooter(int groupPosition) {
        return false;
    }

    @Override
    public int getHeaderLayout(int headerPosition) {
        return R.layout.layout_participant_type;
    }

    @Override
    public int getFooterLayout(int footerPosition) {
        return 0;
    }

    @Override
    public int getChildLayout(int viewType) {
        // 1: waiting, 2: joined, 3: invited
        if (viewType == 2) {
            return R.layout.item_meet_participant_list;
        } else if (viewType == 1) {
            // Waiting and invited rows share one layout that has approve and deny buttons;
            // onBindChildViewHolder hides those buttons for invited rows.
            return R.layout.item_meet_participant_list_waiting;
        } else if (viewType == 3) {
            return R.layout.item_meet_participant_list_waiting;
        }
        // Any other view type gets 0 as its layout id.
        return 0;
    }

    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        // The view type depends on group position alone and matches the group order built in
        // groupingSessionRoster: waiting rows are 1, joined rows are 2 and invited rows are 3.
        if (groupPosition == 0) {
            return 1;
        } else if (groupPosition == 1) {
            return 2;
        } else if (groupPosition == 2) {
            return 3;
        }
        return super.getChildViewType(groupPosition, childPosition);
    }

    @Override
    public void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition) {
        ParticipantGroupEntity entity = groups.get(groupPosition);
        TextView header = (TextView) holder.get(R.id.tv_header);
        // Sets the title only when the inflated header has a tv_header view.
        if (header != null) {
            holder.setText(R.id.tv_header, entity.getTitle());
        }
    }

    @Override
    public void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition) {

    }

    @Override
    public void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition) {
        // A null roster, or a layout without iv_avatar, leaves the row unbound.
        SessionRoster sessionRoster = groups.get(groupPosition).getChildren().get(childPosition);
        int viewType = getChildViewType(groupPosition, childPosition);
        if (sessionRoster == null) {
            return;
        }

        MXRosterAvatarView ivAvatar = (MXRosterAvatarView) holder.get(R.id.iv_avatar);
        if (ivAvatar == null) {
            return;
        }

        TextView tvTitle = (TextView) holder.get(R.id.tv_title);
        TextView tvSubTitle = (TextView) holder.get(R.id.tv_subtitle);

        // Team rosters show the team name, falling back to the Unknown string, with a fixed team
        // avatar and no subtitle. Other rosters get their cached avatar picture and their
        // initials.
        if (sessionRoster.isTeamRoster()) {
            String name = sessionRoster.getName();
            if (TextUtils.isEmpty(name)) {
                name = ApplicationDelegate.getString(R.string.Unknown);
            }
            tvTitle.setText(name);
            ivAvatar.setAvatarPictureResource(R.drawable.mx_team_avatar);
            tvSubTitle.setVisibility(View.GONE);
        } else {
            ivAvatar.setAvatarPicture(UserAvatarUtil.getCachedAvatar2x(sessionRoster), ContactInfo.getInitials(sessionRoster));

            // External user indicator
            String name = sessionRoster.getName();

            ImageView externalIndicator = (ImageView) holder.get(R.id.external_indicator);
            if (externalIndicator != null) {
                // The external badge shows only when the flag is on, the signed-in user belongs to
                // an org, and this roster's org id differs from that org. For example, a member of
                // org A sees it on a roster from org B but not on another roster from A.
                if (Flaggr.getInstance().isEnabled(R.bool.enable_external_indicator) &&  MyProfileInteractorImpl.getInstance().isOrgMember()
                        && !sessionRoster.getOrgId().equals(MyProfileInteractorImpl.getInstance().getOrgId())) {
                    externalIndicator.setVisibility(View.VISIBLE);
                } else {
                    externalIndicator.setVisibility(View.GONE);
                }
            }

            if (TextUtils.isEmpty(name)) {
                tvTitle.setText(R.string.Unknown);
            } else {
                // The signed-in user's own row shows the name formatted through the x_Me string.
                if (sessionRoster.isMyself()) {
                    tvTitle.setText(ApplicationDelegate.getString(R.string.x_Me, name));
                } else {
                    tvTitle.setText(name);
                }
            }
        }

        // Invited rows are drawn at half opacity. Their subtitle reads Invited for a pending or
        // unanswered invite and Left after the roster left. Approve and deny are hidden because
        // they apply only to waiting rows.
        if (viewType == 3) {
            ivAvatar.setAlpha(0.5F);
            tvTitle.setAlpha(0.5F);
            tvSubTitle.setAlpha(0.5F);

            if (sessionRoster.getInvitedState() == SessionRoster.InviteState.WAIT_FOR_RESPONSE) {
                tvSubTitle.setText(ApplicationDelegate.getString(R.string.Invited));

            } else if (sessionRoster.getInvitedState() == SessionRoster.InviteState.NO_RESPONSE) {
                tvSubTitle.setText(ApplicationDelegate.getString(R.string.Invited));

            } else if (sessionRoster.getInvitedState() == SessionRoster.InviteState.LEFT) {
                tvSubTitle.setText(ApplicationDelegate.getString(R.string.Left));
            }
            holder.get(R.id.iv_participant_deny).setVisibility(View.GONE);
            holder.get(R.id.iv_participant_participant_approve).setVisibility(View.GONE);
        } else if (viewType == 1) {
            ivAvatar.setAlpha(1.0F);
            tvTitle.setAlpha(1.0F);
            tvSubTitle.setAlpha(1.0F);

            tvSubTitle.setText(ApplicationDelegate.getString(R.string.Waiting_to_join));
            holder.get(R.id.iv_participant_deny).setVisibility(View.VISIBLE);
            holder.get(R.id.iv_participant_deny).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The deny handler captures the bound roster. When the waiting group has more
                    // than one entry, it calls onDenied for every waiting roster whose user id
                    // matches, using TextUtils.equals, so two null ids also match. For example,
                    // with waiting rosters for u1 and u2, tapping u2's row reports only u2's
                    // roster. With a single entry, it reports the bound roster directly.
                    if (waitingUserUpdateListener != null) {
                        ParticipantGroupEntity entity = groups.get(0);
                        List<SessionRoster> children = entity.getChildren();
                        if (children.size() > 1) {
                            for (SessionRoster roster : children) {
                                if (TextUtils.equals(roster.getUserId(), sessionRoster.getUserId()))
                                    waitingUserUpdateListener.onDenied(roster);
                            }
                        } else {
                            waitingUserUpdateListener.onDenied(sessionRoster);
                        }
                    }
                }
            });
            holder.get(R.id.iv_participant_participant_approve).setVisibility(View.VISIBLE);
            holder.get(R.id.iv_participant_participant_approve).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same user-id matching as the deny handler but calls onApproved
                    // instead.
                    if (waitingUserUpdateListener != null) {
                        ParticipantGroupEntity entity = groups.get(0);
                        List<SessionRoster> children = entity.getChildren();
                        if ( children.size() > 1) {
                            for (SessionRoster roster : children) {
                                if (TextUtils.equals(roster.getUserId(), sessionRoster.getUserId()))
                                    waitingUserUpdateListener.onApproved(roster);
                            }
                        } else {
                            waitingUserUpdateListener.onApproved(sessionRoster);
                        }
                    }
                }
            });
        } else {
            // On joined rows, the subtitle shows Host, or Host and Presenter joined by a comma, or
            // Presenter. It is hidden when the roster holds neither role.
            tvTitle.setTextColor(ApplicationDelegate.getColor(R.color.mxGrey90));
            tvSubTitle.setTextColor(ApplicationDelegate.getColor(R.color.mxGrey40));

            if (sessionRoster.isHost()) {
                tvSubTitle.setVisibility(View.VISIBLE);

                if (!sessionRoster.isPresenter()) {
                    tvSubTitle.setText(String.format("%s", ApplicationDelegate.getString(R.string.Host)));

                } else {
                    tvSubTitle.setText(String.format("%s, %s", ApplicationDelegate.getString(R.string.Host), ApplicationDelegate.getString(R.string.Presenter)));
                }
            } else {
                if (sessionRoster.isPresenter()) {
                    tvSubTitle.setVisibility(View.VISIBLE);
                    tvSubTitle.setText(String.format("%s", ApplicationDelegate.getString(R.string.Presenter)));

                } else {
                    tvSubTitle.setVisibility(View.GONE);
                }
            }
            holder.get(R.id.iv_indicator).setVisibility(View.VISIBLE);
            boolean inAudioChannel = sessionRoster.isInTelephonyChannel() || sessionRoster.isInVoipChannel();
            // With no VoIP or phone icon, the indicator goes INVISIBLE rather than GONE, so it
            // still takes up its space in the row.
            if (getVoipResIdByRoster(sessionRoster, false) == INVALID_RESOURCE) {
                ((ImageView) holder.get(R.id.iv_indicator)).setVisibility(View.INVISIBLE);
            } else {
                ((ImageView) holder.get(R.id.iv_indicator)).setVisibility(View.VISIBLE);
                ((ImageView) holder.get(R.id.iv_indicator)).setColorFilter(ApplicationDelegate.getColor(R.color.mxGrey40));
                ((ImageView) holder.get(R.id.iv_indicator)).setImageResource(getVoipResIdByRoster(sessionRoster, false));
            }

            // The bad-network badge shows only for a roster in the VoIP or phone channel whose
            // quality, looked up by participant id, is Bad. A roster with no audio never shows it.
            boolean isNetworkOk = !inAudioChannel
                    || LiveMeetManager.getInst().getQualityByParticipantId(sessionRoster.getParticipantId()) != VoipProvider.VoipQuality.Bad;
            holder.get(R.id.iv_network_indicator).setVisibility(isNetworkOk ? View.GONE : View.VISIBLE);
        }
    }

    public List<ParticipantGroupEntity> getGroups() {
        // Returns the live list that the adapter binds from.
        return groups;
    }

    public void setGroups(List<ParticipantGroupEntity> groups) {
        // The next groupingSessionRoster call clears and refills the list passed in here, in
        // place.
        this.groups = groups;
    }

    public void groupingSessionRoster(List<SessionRoster> sessionRosterList) {
        this.rosters = sessionRosterList;
        // Sorting before bucketing keeps each group in compareRosters order, because rosters are
        // appended to the buckets in list order.
        sort(rosterComparator);

        groups.clear();

        List<SessionRoster> joined = new ArrayList<>();
        List<SessionRoster> waitings = new ArrayList<>();
        List<SessionRoster> invites = new ArrayList<>();

        if (this.rosters != null && this.rosters.size() > 0) {
            for (SessionRoster sessionRoster : this.rosters) {
                // A pending waiting status wins over any invite state. A roster that is not
                // pending, not in one of the three invite states, and not JOINED with waiting
                // status none lands in no group, though it stays in rosters.
                if (sessionRoster.getWaitingStatus() == Constants.WaitingStatus.pending) {
                    waitings.add(sessionRoster);
                } else if (sessionRoster.getInvitedState() == SessionRoster.InviteState.WAIT_FOR_RESPONSE ||
                        sessionRoster.getInvitedState() == SessionRoster.InviteState.NO_RESPONSE ||
                        sessionRoster.getInvitedState() == SessionRoster.InviteState.LEFT) {
                    invites.add(sessionRoster);
                } else if (sessionRoster.getInvitedState() == SessionRoster.InviteState.JOINED
                        && sessionRoster.getWaitingStatus() == Constants.WaitingStatus.none) {
                    joined.add(sessionRoster);
                }
            }

            // All three groups are added even when empty, so positions 0, 1 and 2 always mean
            // waiting, joined and invited. With no rosters at all, groups stays empty and the list
            // shows nothing.
            groups.add(new ParticipantGroupEntity(ApplicationDelegate.getString(R.string.Waiting), waitings));
            groups.add(new ParticipantGroupEntity(ApplicationDelegate.getString(R.string.Joined), joined));
            groups.add(new ParticipantGroupEntity(ApplicationDelegate.getString(R.string.Invited), invites));
        }
    }

    public void add(SessionRoster sessionRoster) {
        synchronized (mLock) {
            // Insertion order does not matter, because the regrouping re-sorts the whole list
            // before bucketing.
            this.rosters.add(sessionRoster);
            groupingSessionRoster(this.rosters);
            changeDataSet();
        }
    }

    public void addAll(List<SessionRoster> sessionRosterList) {
        synchronized (mLock) {
            this.rosters.addAll(sessionRosterList);
            groupingSessionRoster(this.rosters);
            changeDataSet();
        }
    }

    /**
     * Regroups the current rosters without changing who is in the list, for when roster objects
     * changed state in place, such as leaving the waiting state.
     */
    public void update() {
        synchronized (mLock) {
            groupingSessionRoster(this.rosters);
            changeDataSet();
        }
    }

    public void remove(SessionRoster sessionRoster) {
        synchronized (mLock) {
            // Matches on participant id and removes every match; using Iterator.remove avoids a
            // ConcurrentModificationException during the loop.
            for (Iterator<SessionRoster> it = this.rosters.iterator(); it.hasNext(); ) {
                final SessionRoster s = it.next();
                if (s.getParticipantId().equals(sessionRoster.getParticipantId())) {
                    it.remove();
                }
            }
            groupingSessionRoster(this.rosters);
            changeDataSet();
        }
    }

    public void removeAll(List<SessionRoster> sessionRosterList) {
        synchronized (mLock) {
            for (SessionRoster removed : sessionRosterList) {
                for (Iterator<SessionRoster> it = this.rosters.iterator(); it.hasNext(); ) {
                    final SessionRoster s = it.next();
                    // Unlike remove, this matches on getId rather than participant id. Each passed
                    // roster scans the whole list, so the cost grows with both list sizes.
                    if (s.getId().equals(removed.getId())) {
                        it.remove();
                    }
                }
            }
            groupingSessionRoster(this.rosters);
            changeDataSet();
        }
    }

    public void sort(Comparator<? super SessionRoster> comparator) {
        synchronized (mLock) {
            if (this.rosters != null) {
                Collections.sort(this.rosters, comparator);
            }
        }
    }

    /**
     * Scans the flat rosters list in sorted order and returns the first roster with the given
     * SSRC, including rosters that belong to no group. Returns null when none match.
     */
    public SessionRoster getRosterBySSRC(long ssrc) {
        SessionRoster roster = null;
        final int count = rosters.size();
        for (int i = 0; i < count; i++) {
            roster = rosters.get(i);
            if (roster != null && ssrc == roster.getSsrc()) {
                return roster;
            }
        }
        return null;
    }

    protected int getVoipResIdByRoster(SessionRoster found, boolean mainStream) {
        // VoIP takes precedence over the phone channel, so a roster in both gets the VoIP icon. A
        // VoIP roster whose status is neither Mute nor Unmute gets INVALID_RESOURCE, and its phone
        // state is not checked.
        if (found.isInVoipChannel()) {
            if (found.getVoipStatus() == Participant.VoipStatus.Mute) {
                return R.drawable.audio_state_muted;
            } else if (found.getVoipStatus() == Participant.VoipStatus.Unmute) {
                return R.drawable.audio_state_unmuted;
            }
        } else if (found.isInTelephonyChannel()) {
            if (found.isTelephonyMuted()) {
                return R.drawable.phone_state_muted;
            } else {
                return R.drawable.phone_state_unmuted;
            }
        }
        return INVALID_RESOURCE;
    }

    public SessionRoster getSessionRosterByPosition(int position) {
        // 2: child item
        if (judgeType(position) == 2) {
            int groupPosition = getGroupPositionForPosition(position);
            int childPosition = getChildPositionForPosition(groupPosition, position);
            return groups.get(groupPosition).getChildren().get(childPosition);
        } else {
            return null;
        }
    }

    /**
     * Replaces any earlier listener; passing null makes approve and deny taps do nothing.
     */
    public void setWaitingUserUpdateListener(WaitingUserUpdateListener waitingUserUpdateListener) {
        this.waitingUserUpdateListener = waitingUserUpdateListener;
    }
}
